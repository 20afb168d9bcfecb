package game.ui;

/**
 * Base link for NodeList, holding the next node and the node it was reached from.
 */
public class Node {
	public Node next = null;
	public Node parent = null;

	public Node() {
	}
}
