package game.ui;

/**
 * Search node carrying a tile column, a tile row and its depth from the search's start.
 */
public final class IntNode extends Node {
	int col;
	int row;
	int depth;

	IntNode(int col, int row, int depth) {
		this.col = col;
		this.row = row;
		this.depth = depth;
	}
}
