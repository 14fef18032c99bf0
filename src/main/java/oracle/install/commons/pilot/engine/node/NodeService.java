package oracle.install.commons.pilot.engine.node;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.install.commons.util.StringUtils;

/**
 * Knows this machine's node name and the cluster nodes known to the application, which are read
 * from the system property pilot.nodes (comma-separated) on each call.
 */
public class NodeService {

	private static final NodeService instance = new NodeService();

	private static final Logger logger = Logger.getLogger(NodeService.class.getName());

	public static NodeService getInstance() {
		return instance;
	}

	/**
	 * Returns this machine's host name, or null if it cannot be had.
	 */
	public String getlocalNodeName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.log(Level.WARNING, "Cannot get the local host name", e);
			return null;
		}
	}

	/**
	 * Tells whether the node name resolves to a loopback address or to an address of one of this
	 * machine's network interfaces.
	 */
	public boolean isLocalHost(String node) {
		try {
			for (InetAddress address : InetAddress.getAllByName(node)) {
				if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
					return true;
				}
			}
		} catch (UnknownHostException | SocketException e) {
			logger.log(Level.FINE, "Cannot resolve node " + node, e);
		}
		return false;
	}

	/**
	 * Tells whether the node is one of the cluster nodes in pilot.nodes, ignoring case.
	 */
	public boolean containsNode(String node) {
		String nodes = System.getProperty("pilot.nodes", "");
		return StringUtils.containsIgnoreCase(Arrays.asList(nodes.trim().split("\\s*,\\s*")), node);
	}
}
