package oracle.install.driver.oui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the machine's local inventory. The pointer file named by the system property
 * pilot.inventory.pointer (default /etc/oraInst.loc) gives the inventory folder as inventory_loc;
 * the homes are listed in ContentsXML/inventory.xml there.
 */
public class InventoryInfo {

	private static final InventoryInfo instance = new InventoryInfo();

	private static final Logger logger = Logger.getLogger(InventoryInfo.class.getName());

	public static InventoryInfo getInstance() {
		return instance;
	}

	/**
	 * Tells whether the local inventory lists a home at that location that is not marked removed.
	 * A missing pointer file or inventory lists no home.
	 */
	public boolean isHomeWithLocationExist(String location) {
		File pointer = new File(System.getProperty("pilot.inventory.pointer", "/etc/oraInst.loc"));
		if (!pointer.isFile()) {
			return false;
		}
		try {
			Properties pointerProperties = new Properties();
			try (FileInputStream inputStream = new FileInputStream(pointer)) {
				pointerProperties.load(inputStream);
			}
			String inventoryLocation = pointerProperties.getProperty("inventory_loc");
			if (inventoryLocation == null) {
				return false;
			}
			File inventory = new File(inventoryLocation, "ContentsXML/inventory.xml");
			if (!inventory.isFile()) {
				return false;
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Prevent Against XXE, as OracleHomeService does for homes.xml
			for (String feature : new String[] { XMLConstants.FEATURE_SECURE_PROCESSING,
					"http://apache.org/xml/features/disallow-doctype-decl" }) {
				try {
					dbf.setFeature(feature, true);
				} catch (ParserConfigurationException e) {
					logger.log(Level.WARNING, "Cannot set feature: " + feature, e);
				}
			}
			NodeList homes = dbf.newDocumentBuilder().parse(inventory).getElementsByTagName("HOME");
			for (int i = 0; i < homes.getLength(); i++) {
				Element home = (Element) homes.item(i);
				if (new File(home.getAttribute("LOC")).equals(new File(location))
						&& !"T".equals(home.getAttribute("REMOVED"))) {
					return true;
				}
			}
		} catch (IOException | SAXException | ParserConfigurationException e) {
			logger.log(Level.WARNING, "Cannot read the local inventory through " + pointer.getPath(), e);
		}
		return false;
	}
}
