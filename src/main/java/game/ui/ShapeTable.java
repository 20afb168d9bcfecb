package game.ui;

public final class ShapeTable {
	public int[] frameCounts = { 11, 11, 6, 16, 12, 4, 4, 4, 6, 7, 7, 7, 6 };
	public int[][] shapeArray = null;
	public int[] shape1 = { 3, 3, 4, 4 };
	public int[] shape2 = { 5, 5, 5, 5 };
	public int[] shape3 = { 6, 6, 7, 7 };

	/**
	 * Values 0..2 in styles select rows that share the same array instance. Any other value
	 * leaves a zero row. styles must not be longer than rowCount.
	 */
	public ShapeTable(int rowCount, int[] styles) {
		shapeArray = new int[rowCount][4];
		for (int i = 0; i < styles.length; i++) {
			switch (styles[i]) {
			case 0:
				shapeArray[i] = shape1;
				break;
			case 1:
				shapeArray[i] = shape2;
				break;
			case 2:
				shapeArray[i] = shape3;
				break;
			}
		}
	}
}
