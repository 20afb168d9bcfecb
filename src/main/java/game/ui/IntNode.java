package game.ui;

/**
 * List node carrying a start value, an end value and a step value.
 */
public final class IntNode extends Node {
	int start;
	int end;
	int step;

	IntNode(int start, int end, int step) {
		this.start = start;
		this.end = end;
		this.step = step;
	}
}
