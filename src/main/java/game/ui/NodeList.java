/*
 * Singly linked list of Node objects joined through next; append adds at the tail, and size counts
 * nodes minus one, starting at -1.
 */
package game.ui;

public final class NodeList {
	public Node head = null;
	public Node tail = null;
	public int size = -1;

	public final void append(Node node) {
		if (this.head == null) {
			this.tail = node;
			this.head = node;
		} else {
			this.tail.next = node;
			this.tail = this.tail.next;
		}

		++this.size;
	}

	public final void clear() {
		this.head.next = null;
		this.tail = null;
		this.head = null;
		this.size = -1;
	}
}
