package game.ui;

/**
 * Base link for NodeList, holding forward and backward references.
 */
public class Node {
	public Node next = null;
	public Node prev = null;

	public Node() {
	}
}
