package game.ui;

public final class ShapeTable {
	public int[] frameCounts = { 11, 11, 6, 16, 12, 4, 4, 4, 6, 7, 7, 7, 6 };
	public int[][] shapeArray = null;
	public int[] shape1 = { 3, 3, 4, 4 };
	public int[] shape2 = { 5, 5, 5, 5 };
	public int[] shape3 = { 6, 6, 7, 7 };

	/**
	 * Values 0..2 in shapeRes select rows that share the same array instance. Any other value
	 * leaves a zero row. shapeRes must not be longer than diffNum.
	 */
	public ShapeTable(int diffNum, int[] shapeRes) {
		shapeArray = new int[diffNum][4];
		for (int i = 0; i < shapeRes.length; i++) {
			switch (shapeRes[i]) {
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
