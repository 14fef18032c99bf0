package oracle.install.commons.pilot.bean;

import java.util.List;

/**
 * A registered home as stored in homes.xml: its path, its product and the nodes it is on.
 */
public class HomeInfo {

	/**
	 * The products a home can hold.
	 */
	public enum ProductType {
		DATABASE, GRID
	}

	private String path;

	private ProductType product;

	private List<String> nodes;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public ProductType getProduct() {
		return product;
	}

	public void setProduct(ProductType product) {
		this.product = product;
	}

	public List<String> getNodes() {
		return nodes;
	}

	public void setNodes(List<String> nodes) {
		this.nodes = nodes;
	}
}
