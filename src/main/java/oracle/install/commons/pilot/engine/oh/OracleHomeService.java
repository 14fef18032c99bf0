/*
 * Keeps the list of registered Oracle homes in memory and mirrors it to a homes.xml file in the
 * base configuration jobs directory. initialize loads the file through a hardened DOM parser and
 * JAXB. registerHome and unRegisterHome change the list, keep the previous file as
 * homes.xml_pilotbak, rewrite the file and fire application events. Readers take the read lock and
 * mutators take the write lock of one shared ReentrantReadWriteLock, so a change never overlaps a
 * read. Node names are resolved through NodeService, and the local host is stored under the name
 * "localnode".
 */
package oracle.install.commons.pilot.engine.oh;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.install.commons.pilot.PilotApplicationEvent;
import oracle.install.commons.pilot.PilotApplicationHandler;
import oracle.install.commons.pilot.PilotApplicationHelper;
import oracle.install.commons.pilot.bean.HomeInfo;
import oracle.install.commons.pilot.engine.node.NodeService;
import oracle.install.commons.pilot.exception.PilotException;
import oracle.install.commons.pilot.resource.PilotErrorCode;
import oracle.install.commons.util.StringUtils;
import oracle.install.driver.oui.InventoryInfo;

import org.w3c.dom.Document;

/**
 * The Oracle Home Service used to manage oracle homes across the applications.
 * 
 */
public class OracleHomeService {

	/**
	 * Lazily created single instance, built under the class lock by getInstance.
	 */
	private static OracleHomeService instance;

	private static final Logger logger = Logger.getLogger(OracleHomeService.class.getName());

	/**
	 * Stays null until initialize finds a file or the first registerHome call creates it, so every
	 * reader checks it for null.
	 */
	private RegisteredHomes homes;

	/**
	 * Guards homes and the file writes: shared by the two getters, exclusive for initialize,
	 * registerHome and unRegisterHome; validateHomeInfo does not take it.
	 */
	final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	public static OracleHomeService getInstance() {

		if (instance == null) {
			synchronized (OracleHomeService.class) {
				if (instance == null) {
					instance = new OracleHomeService();
				}
			}
		}

		return instance;
	}

	

	/**
	 * JAXB root type wrapping the home list, so the whole list marshals to and from homes.xml as
	 * one document.
	 */
	@XmlRootElement
	static class RegisteredHomes {

		private List<HomeInfo> registeredHomes;

		public List<HomeInfo> getRegisteredHomes() {
			return registeredHomes;
		}

		public void setRegisteredHomes(List<HomeInfo> registeredHomes) {
			this.registeredHomes = registeredHomes;
		}
	}

	public void initialize() throws PilotException {

		try {
			readWriteLock.writeLock().lock();

			File homesFile = new File(PilotApplicationHelper.getInstance().getBaseConfJobsDir(), "homes.xml");

			// homes is replaced only when the file exists; a missing file leaves the current list
			// untouched, so a fresh start keeps it null.
			if (homesFile.exists()) {
				DocumentBuilderFactory dbf;
				try {
					// Create the DocumentBuilderFactory
					dbf = DocumentBuilderFactory.newInstance();
					// Prevent Against XXE
					try {
						// Each hardening feature is optional: if the parser rejects it, the
						// failure is logged and parsing goes on without it.
						dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,
								true);
					} catch (ParserConfigurationException e) {
						logger.log(Level.WARNING,
								"Cannot set feature: "
										+ XMLConstants.FEATURE_SECURE_PROCESSING,
								e);
					}
					try {
						// Rejecting any DOCTYPE keeps DTDs and external entities from being read
						// while parsing homes.xml.
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
								true);
					} catch (ParserConfigurationException e) {
						logger.log(Level.WARNING,
								"Cannot set feature: "
										+ "http://apache.org/xml/features/disallow-doctype-decl",
								e);
					}
					DocumentBuilder db = dbf.newDocumentBuilder();

					// Parse the XML File
					Document document = db.parse(homesFile);

					// Unmarshalling from the already parsed Document means JAXB does not read the
					// file with its own parser.
					JAXBContext context = JAXBContext
							.newInstance(RegisteredHomes.class);
					Unmarshaller um = context.createUnmarshaller();
					homes = (RegisteredHomes) um.unmarshal(document);

				} catch (Exception e) {
					logger.log(
							Level.WARNING,
							"Exception occurred while loading registered homes info from file" + homesFile.getPath(),
							e);
					// Any parse or mapping error is wrapped with the file path, and homes keeps
					// its previous value.
					throw new PilotException(e, PilotErrorCode.UNABLE_TO_LOAD_REGISTERED_HOMES_ERR, homesFile.getPath());
				}
			}
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a read-only view of the live list, or null when nothing is loaded or registered;
	 * being a view, it shows later registrations too.
	 */
	public List<HomeInfo> getRegisteredHomes() {

		try {
			readWriteLock.readLock().lock();
			if (homes != null && homes.getRegisteredHomes() != null) {
				return Collections.unmodifiableList(homes.getRegisteredHomes());
			}

			return null;
		} finally {
			readWriteLock.readLock().unlock();
		}
	}

	/**
	 * Filters by product into a new list on each call; returns null when nothing is loaded or
	 * products is null, and an empty list when no home matches.
	 */
	public List<HomeInfo> getRegisteredHomes(EnumSet<HomeInfo.ProductType> products) {

		try {
			readWriteLock.readLock().lock();
			if (homes != null && homes.getRegisteredHomes() != null && products != null) {
				List<HomeInfo> homeList = new ArrayList<HomeInfo>();

				for (HomeInfo homeInfo : homes.getRegisteredHomes()) {
					if (products.contains(homeInfo.getProduct())) {
						homeList.add(homeInfo);
					}
				}

				return homeList;
			}

			return null;
		} finally {
			readWriteLock.readLock().unlock();
		}
	}

	/**
	 * Adds a new home, or merges nodes into an already registered one, then persists the list and
	 * notifies listeners.
	 */
	public boolean registerHome(HomeInfo homeInfo) throws PilotException {

		try {

			readWriteLock.writeLock().lock();

			if (homeInfo != null) {

				boolean homeAdded = false;
				boolean nodesUpdated = false;

				if (homes != null && homes.getRegisteredHomes() != null) {
					boolean homeFound = false;
					for (HomeInfo home : homes.getRegisteredHomes()) {
						File existingHomePath = new File(home.getPath());
						File newHomePath = new File(homeInfo.getPath());

						// Homes match on both path, compared as File objects, and product; the
						// same path under another product is a separate entry.
						if (existingHomePath.equals(newHomePath) && home.getProduct() == homeInfo.getProduct()) {
							homeFound = true;

							// With a null node list the match changes nothing, so no file is
							// written and no event fires.
							if (homeInfo.getNodes() != null) {

								for (String node : homeInfo.getNodes()) {

									// Any spelling of the local host is stored once as
									// "localnode". Example: requesting ["LocalNode","node1"] on a
									// home with ["node2"] adds "localnode", and adds "node1" only
									// if NodeService knows it.
									if (node.equalsIgnoreCase("localnode")
											|| NodeService.getInstance().isLocalHost(node)) {
										if (!StringUtils.containsIgnoreCase(home.getNodes(), "localnode")) {
											home.getNodes().add("localnode");
										}
									} else {
										// Nodes unknown to NodeService are only logged and
										// skipped.
										if (NodeService.getInstance().containsNode(node)) {
											if (!StringUtils.containsIgnoreCase(home.getNodes(), node)) {
												home.getNodes().add(node);
											} else {
												logger.log(Level.INFO, "Node is already registered:" + node);
											}
										} else {
											logger.log(Level.INFO,
													"Node is not registered for pilot application:" + node);
										}
									}
								}
								// Set whenever a node list was supplied, even if every node was a
								// duplicate or unknown, so the file is rewritten anyway.
								nodesUpdated = true;
							}
							break;
						}
					}
					// Add the home only when no matching home is registered yet
					if (!homeFound) {
						logger.log(Level.INFO,
								"Adding home to registered homes list:" + homeInfo.getPath() + "  product:"
										+ homeInfo.getProduct() + " nodes:" + homeInfo.getNodes());
						homes.getRegisteredHomes().add(homeInfo);
						homeAdded = true;
					}
				} else {
					// First registration of all: the list is created here with the new home as its
					// only entry.
					homes = new RegisteredHomes();

					List<HomeInfo> registeredHomes = new ArrayList<HomeInfo>();
					registeredHomes.add(homeInfo);
					homes.setRegisteredHomes(registeredHomes);
					homeAdded = true;
				}

				if (homeAdded || nodesUpdated) {
					// The in-memory list is already changed here; if the write below throws, the
					// change stays in memory and no event is fired.
					File homesFile = new File(PilotApplicationHelper.getInstance().getBaseConfJobsDir(), "homes.xml");

					if (homesFile.exists()) {
						logger.log(Level.INFO, "Homes registration file already present. So creating backup file",
								homesFile.getPath());
						// Only one backup is kept: an older backup is deleted before the current
						// file is renamed over it.
						File backupFile = new File(homesFile.getPath() + "_pilotbak");
						if (backupFile.exists()) {
							logger.log(Level.INFO,
									"Homes registration backup file already present. So deleting it before taking backup",
									backupFile.getPath());
							backupFile.delete();
						}
						homesFile.renameTo(backupFile);
					}
					try (FileOutputStream outputStream = new FileOutputStream(homesFile)) {
						JAXBContext context = JAXBContext.newInstance(RegisteredHomes.class);
						Marshaller mr = context.createMarshaller();

						mr.marshal(homes, outputStream);
					} catch (Exception e) {
						logger.log(
								Level.WARNING,
								"Exception occurred while storing registered homes info from file" + homesFile.getPath(),
								e);
						throw new PilotException(e, PilotErrorCode.UNABLE_TO_REGISTER_HOME_ERR, homeInfo.getPath(),
								homesFile.getPath());
					}

					// A new home takes precedence: HOME_NODES_UPDATED fires only when an existing
					// home was merged.
					if (homeAdded) {
						PilotApplicationHandler.getInstance().firePilotApplicationEvent(
								new PilotApplicationEvent(PilotApplicationHandler.getInstance(),
										PilotApplicationEvent.Type.HOME_REGISTERED, homeInfo));
					} else if (nodesUpdated) {
						PilotApplicationHandler.getInstance().firePilotApplicationEvent(
								new PilotApplicationEvent(PilotApplicationHandler.getInstance(),
										PilotApplicationEvent.Type.HOME_NODES_UPDATED, homeInfo));
					}

				}
			}
		} finally {
			readWriteLock.writeLock().unlock();
		}
		return false;
	}

	/**
	 * Removes the given nodes from a matching home, or the whole home when every node it has is
	 * named; nothing happens when homes is not loaded.
	 */
	public boolean unRegisterHome(HomeInfo homeInfo) throws PilotException {

		try {

			readWriteLock.writeLock().lock();

			if (homeInfo != null) {

				if (homes != null && homes.getRegisteredHomes() != null) {

					HomeInfo foundHome = null;

					List<String> nodesToRemove = new ArrayList<String>();

					for (HomeInfo home : homes.getRegisteredHomes()) {
						File existingHomePath = new File(home.getPath());
						File newHomePath = new File(homeInfo.getPath());

						if (existingHomePath.equals(newHomePath) && home.getProduct() == homeInfo.getProduct()) {
							foundHome = home;
							// A requested node counts when the home already lists it, ignoring
							// case; otherwise a local host name maps to "localnode". A null node
							// list removes all of the home's nodes.
							if (homeInfo.getNodes() != null) {
								for (String node : homeInfo.getNodes()) {
									if (StringUtils.containsIgnoreCase(home.getNodes(), node)) {
										nodesToRemove.add(node);
									} else if (NodeService.getInstance().isLocalHost(node)) {
										nodesToRemove.add("localnode");
									}
								}
							} else {
								nodesToRemove.addAll(home.getNodes());
							}

							break;
						}
					}

					if (foundHome != null) {

						boolean homeRemoved = false;
						boolean nodesUpdated = false;

						logger.log(Level.INFO,
								"Unregistering home:" + foundHome.getPath() + " and updating homes registration file");

						// Example: home nodes ["localnode","node2"] and request ["myhost"], where
						// myhost is the local host, give ["localnode"]; that is not every node, so
						// only "localnode" goes and ["node2"] remains. A home with an empty node
						// list is removed outright.
						if (nodesToRemove.containsAll(foundHome.getNodes())) {
							logger.log(Level.INFO,
									"All the nodes are mentioned as removal nodes for unregister home:"
											+ foundHome.getPath() + ". So removing the home.");
							homes.getRegisteredHomes().remove(foundHome);
							homeRemoved = true;
							// Events here fire before the file is written, so listeners are told
							// of a change even if the write then throws.
							PilotApplicationHandler.getInstance().firePilotApplicationEvent(
									new PilotApplicationEvent(PilotApplicationHandler.getInstance(),
											PilotApplicationEvent.Type.HOME_REMOVED, foundHome));
						} else {
							logger.log(Level.INFO,
									"Only partial list of nodes are specfied for unregister home:"
											+ foundHome.getPath() + ". So removing only those nodes:" + nodesToRemove);
							foundHome.getNodes().removeAll(nodesToRemove);
							nodesUpdated = true;
							PilotApplicationHandler.getInstance().firePilotApplicationEvent(
									new PilotApplicationEvent(PilotApplicationHandler.getInstance(),
											PilotApplicationEvent.Type.HOME_NODES_UPDATED, foundHome));
						}

						if (homeRemoved || nodesUpdated) {
							File homesFile = new File(PilotApplicationHelper.getInstance().getBaseConfJobsDir(),
									"homes.xml");

							if (homesFile.exists()) {
								logger.log(Level.INFO, "Homes registration file already present. So creating backup file",
										homesFile.getPath());
								File backupFile = new File(homesFile.getPath() + "_pilotbak");
								if (backupFile.exists()) {
									logger.log(Level.INFO,
											"Homes registration backup file already present. So deleting it before taking backup",
											backupFile.getPath());
									backupFile.delete();
								}
								homesFile.renameTo(backupFile);
							}
							try (FileOutputStream outputStream = new FileOutputStream(homesFile)) {
								JAXBContext context = JAXBContext.newInstance(RegisteredHomes.class);
								Marshaller mr = context.createMarshaller();

								mr.marshal(homes, outputStream);
							} catch (Exception e) {
								logger.log(Level.WARNING,
										"Exception occurred while storing registered homes info from file"
												+ homesFile.getPath(),
										e);
								throw new PilotException(e, PilotErrorCode.UNABLE_TO_UNREGISTER_HOME_ERR,
										homeInfo.getPath(), homesFile.getPath());
							}
						} else {
							throw new PilotException(PilotErrorCode.UNABLE_TO_FIND_HOME_TO_UNREGISTER_ERR,
									homeInfo.getPath());
						}

					} else {
						// A path and product that match no registered home raise an error instead
						// of being ignored.
						throw new PilotException(PilotErrorCode.UNABLE_TO_FIND_HOME_TO_UNREGISTER_ERR,
								homeInfo.getPath());
					}
				}
			}

		} finally {
			readWriteLock.writeLock().unlock();
		}
		return false;
	}

	/**
	 * Only the first node that NodeService reports as the local host is checked, against the local
	 * inventory; remote nodes, a null home and an empty node list pass unchecked.
	 */
	public boolean validateHomeInfo(HomeInfo homeInfo) throws PilotException {

		if (homeInfo != null) {
			File oracleHome = new File(homeInfo.getPath());

			if (homeInfo.getNodes() != null && !homeInfo.getNodes().isEmpty()) {

				NodeService nodeService = NodeService.getInstance();

				boolean localHostFound = false;

				for (String node : homeInfo.getNodes()) {

					if (!localHostFound && nodeService.isLocalHost(node)) {
						localHostFound = true;
						InventoryInfo inventoryInfo = InventoryInfo.getInstance();

						// A path that the local inventory does not list throws, naming the path
						// and the node.
						if (!inventoryInfo.isHomeWithLocationExist(oracleHome.getPath())) {
							throw new PilotException(
									PilotErrorCode.HOME_WITH_LOCATION_DOES_NOT_EXIST_ON_NODE_ERR, oracleHome.getPath(), node);
						}

						// Once the local host information is validated, break
						// the loop
						break;
					}

				}
			}
		}

		return false;

	}
}
