/*
 * Tests OracleHomeService against a fresh temporary base folder in each test, with the homes kept
 * in conf/jobs/homes.xml. The tests cover registering, reloading, merging nodes, unregistering, a
 * corrupt file and validation against a local inventory. Events are recorded as their types by one
 * listener on the shared handler. Most tests check persisted state by reloading a new service
 * rather than trusting the one that wrote it.
 */
package oracle.install.commons.pilot.engine.oh;

import static oracle.install.commons.pilot.PilotApplicationEvent.Type.HOME_NODES_UPDATED;
import static oracle.install.commons.pilot.PilotApplicationEvent.Type.HOME_REGISTERED;
import static oracle.install.commons.pilot.PilotApplicationEvent.Type.HOME_REMOVED;
import static oracle.install.commons.pilot.bean.HomeInfo.ProductType.DATABASE;
import static oracle.install.commons.pilot.bean.HomeInfo.ProductType.GRID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.install.commons.pilot.PilotApplicationEvent;
import oracle.install.commons.pilot.PilotApplicationHandler;
import oracle.install.commons.pilot.bean.HomeInfo;
import oracle.install.commons.pilot.exception.PilotException;
import oracle.install.commons.pilot.resource.PilotErrorCode;

public class OracleHomeServiceTest {

	/**
	 * The list is static because the listener that fills it is added once for the whole class and
	 * stays on the singleton handler; each test clears it in its setup.
	 */
	private static final List<PilotApplicationEvent.Type> events = new ArrayList<PilotApplicationEvent.Type>();

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File homesFile;

	@BeforeClass
	public static void listen() {
		// This runs once per class, because adding the listener before each test would add it
		// again to the shared handler and record every event several times.
		PilotApplicationHandler.getInstance().addPilotApplicationListener(event -> events.add(event.getType()));
	}

	@Before
	public void pointSettingsAtTempFolder() {
		// The helpers read these properties on each call, so setting them here sends homes.xml,
		// the lock folder and the inventory pointer into this test's folder.
		System.setProperty("pilot.base.dir", temp.getRoot().getPath());
		// The value is split on commas with their surrounding spaces, giving node1 and node2 as
		// known cluster nodes; the match ignores case, so NODE2 counts as known.
		System.setProperty("pilot.nodes", "node1, node2");
		// The pointer file exists only when a test writes it; until then the inventory lists no
		// home.
		System.setProperty("pilot.inventory.pointer", new File(temp.getRoot(), "oraInst.loc").getPath());
		homesFile = new File(temp.getRoot(), "conf/jobs/homes.xml");
		events.clear();
	}

	private static HomeInfo home(String path, HomeInfo.ProductType product, String... nodes) {
		HomeInfo home = new HomeInfo();
		home.setPath(path);
		home.setProduct(product);
		// Passing (String[]) null as the varargs gives a null array, so a home can be built with
		// null nodes, which the test uses to unregister a whole home.
		home.setNodes(nodes == null ? null : new ArrayList<String>(Arrays.asList(nodes)));
		return home;
	}

	/**
	 * Each entry of /proc/self/fd is a link to a file this JVM holds open, so a link resolving to
	 * homes.xml shows a stream left open; the check assumes a /proc file system.
	 */
	private static boolean homesFileOpen() throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().contains("homes.xml")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new service that only loads homes.xml proves that the state was written to disk and not
	 * just kept in memory.
	 */
	private static OracleHomeService reload() throws PilotException {
		OracleHomeService service = new OracleHomeService();
		service.initialize();
		return service;
	}

	@Test
	public void registersHomesAndReloadsThem() throws Exception {
		// When no homes.xml exists, the loaded homes are null rather than an empty list.
		assertNull(reload().getRegisteredHomes());

		OracleHomeService service = new OracleHomeService();
		service.registerHome(home("/u01/app/home", DATABASE, "node1"));
		// The same folder registered with GRID is a second entry, so the reload finds two homes
		// and both calls fire HOME_REGISTERED.
		service.registerHome(home("/u01/app/home/", GRID, "node2"));

		assertTrue(homesFile.isFile());
		assertFalse(homesFileOpen());
		assertEquals(Arrays.asList(HOME_REGISTERED, HOME_REGISTERED), events);
		OracleHomeService reloaded = reload();
		assertEquals(2, reloaded.getRegisteredHomes().size());
		List<HomeInfo> grid = reloaded.getRegisteredHomes(EnumSet.of(GRID));
		assertEquals(1, grid.size());
		assertEquals(Arrays.asList("node2"), grid.get(0).getNodes());
	}

	@Test
	public void addsKnownAndLocalNodesToARegisteredHome() throws Exception {
		OracleHomeService service = new OracleHomeService();
		service.registerHome(home("/u01/app/home", DATABASE, "node1"));
		// The file content before the update is kept to compare with the backup at the end of the
		// test.
		String before = new String(Files.readAllBytes(homesFile.toPath()), StandardCharsets.UTF_8);

		// A matching path and product merges nodes into the existing entry. NODE2 is kept with its
		// own case because it is a known node, unknown is dropped, and the local host name is
		// stored as localnode. Only HOME_NODES_UPDATED fires, and homes.xml_pilotbak holds the
		// file as it was before this call.
		service.registerHome(home("/u01/app/home", DATABASE, "NODE2", "unknown", InetAddress.getLocalHost().getHostName()));

		assertEquals(Arrays.asList("node1", "NODE2", "localnode"), reload().getRegisteredHomes().get(0).getNodes());
		assertEquals(Arrays.asList(HOME_REGISTERED, HOME_NODES_UPDATED), events);
		assertEquals(before, new String(Files.readAllBytes(new File(homesFile.getPath() + "_pilotbak").toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void unregistersNodesThenTheHome() throws Exception {
		OracleHomeService service = new OracleHomeService();
		service.registerHome(home("/u01/app/home", DATABASE, "node1", "node2"));
		service.registerHome(home("/u01/app/home", GRID, "node1"));
		// The events from registering are cleared, so the assertion below counts only the events
		// from unregistering.
		events.clear();

		// Removing one of the two nodes leaves the entry with node1 and fires HOME_NODES_UPDATED.
		service.unRegisterHome(home("/u01/app/home", DATABASE, "node2"));
		assertEquals(Arrays.asList("node1"), reload().getRegisteredHomes(EnumSet.of(DATABASE)).get(0).getNodes());
		// Null nodes remove the whole DATABASE entry and fire HOME_REMOVED, while the GRID entry
		// at the same path stays.
		service.unRegisterHome(home("/u01/app/home", DATABASE, (String[]) null));
		assertFalse(homesFileOpen());

		assertEquals(Arrays.asList(HOME_NODES_UPDATED, HOME_REMOVED), events);
		List<HomeInfo> left = reload().getRegisteredHomes();
		assertEquals(1, left.size());
		assertEquals(GRID, left.get(0).getProduct());
		PilotException e = assertThrows(PilotException.class,
				() -> service.unRegisterHome(home("/u01/app/other", DATABASE, "node1")));
		assertEquals(PilotErrorCode.UNABLE_TO_FIND_HOME_TO_UNREGISTER_ERR, e.getErrorCode());
	}

	@Test
	public void corruptHomesFileFailsToLoad() throws Exception {
		homesFile.getParentFile().mkdirs();
		// Two opening tags that are never closed make the XML not well-formed, so loading fails
		// with the load error code.
		Files.write(homesFile.toPath(), "<registeredHomes><registeredHomes>".getBytes(StandardCharsets.UTF_8));

		PilotException e = assertThrows(PilotException.class, () -> reload());
		assertEquals(PilotErrorCode.UNABLE_TO_LOAD_REGISTERED_HOMES_ERR, e.getErrorCode());
	}

	@Test
	public void validatesLocalHomesAgainstTheInventory() throws Exception {
		File inventory = new File(temp.getRoot(), "oraInventory");
		new File(inventory, "ContentsXML").mkdirs();
		// The pointer file gives the inventory folder through inventory_loc, which is the only key
		// the reader uses.
		Files.write(new File(temp.getRoot(), "oraInst.loc").toPath(),
				("inventory_loc=" + inventory.getPath() + "\ninst_group=oinstall\n").getBytes(StandardCharsets.UTF_8));
		// There is one live home and one marked REMOVED="T"; a removed home must count as missing.
		Files.write(new File(inventory, "ContentsXML/inventory.xml").toPath(),
				("<?xml version=\"1.0\" standalone=\"yes\" ?>\n<INVENTORY><HOME_LIST>"
						+ "<HOME NAME=\"db\" LOC=\"/u01/app/home\" TYPE=\"O\" IDX=\"1\"/>"
						+ "<HOME NAME=\"old\" LOC=\"/u01/app/old\" TYPE=\"O\" IDX=\"2\" REMOVED=\"T\"/>"
						+ "</HOME_LIST></INVENTORY>").getBytes(StandardCharsets.UTF_8));
		OracleHomeService service = new OracleHomeService();
		String host = InetAddress.getLocalHost().getHostName();

		// The trailing slash still matches because java.io.File drops it. The remote node, under
		// the reserved .invalid domain, never resolves to this machine, and only the local host is
		// checked against the inventory.
		service.validateHomeInfo(home("/u01/app/home/", DATABASE, "remotenode.invalid", host));
		// With no local node listed, nothing is checked against the inventory, so even a missing
		// home passes.
		service.validateHomeInfo(home("/u01/app/missing", DATABASE, "remotenode.invalid"));
		// Once the local host is a node, both a home that is absent and a home marked removed fail
		// with the home-does-not-exist code.
		for (String missing : new String[] { "/u01/app/missing", "/u01/app/old" }) {
			PilotException e = assertThrows(PilotException.class,
					() -> service.validateHomeInfo(home(missing, DATABASE, host)));
			assertEquals(PilotErrorCode.HOME_WITH_LOCATION_DOES_NOT_EXIST_ON_NODE_ERR, e.getErrorCode());
		}
	}
}
