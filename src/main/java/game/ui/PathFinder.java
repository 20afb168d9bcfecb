package game.ui;

public final class PathFinder {
	int[][] pathFlag = null;

	int nextX;

	int nextY;

	int currSign;

	int xyLength = 0;

	int stepLength = 0;

	int moveStep = 0;

	int[][] xyArray = null;

	int[][] pathArray = null;

	/**
	 * Breadth-first flood over map[y][x], where any nonzero cell blocks. pathArray holds [y, x]
	 * pairs ordered from the start outward. On failure it holds only the start cell.
	 */
	public final boolean findPath(int length, int startX, int startY, int endX, int endY, boolean jump, short[][] map) {

		pathFlag = null;
		xyArray = null;
		System.gc();

		pathFlag = new int[map.length][map[0].length];
		// Holds at most 90 backtracked cells, so longer paths overflow it.
		xyArray = new int[90][2];

		// 100: 起点, 101: 终点, 103: 障碍
		pathFlag[startY][startX] = 100;
		// Obstacle marking comes afterwards and overrides these marks. The flood never overwrites
		// a nonzero cell, so the start and end never get a distance.
		pathFlag[endY][endX] = 101;
		pathArray = null;

		for (int x = 0; x < map[0].length; x++) {
			for (int y = 0; y < map.length; y++) {
				if (map[y][x] != 0) {
					pathFlag[y][x] = 103;
				}
			}
		}

		doFindPath(startY, startX, 0, map);
		// Only cells with distance below 20 are expanded. Targets farther away are not reached.
		for (int distance = 1; distance < 20; distance++) {
			for (int y = 0; y < map.length; y++) {
				for (int x = 0; x < map[0].length; x++) {
					if (pathFlag[y][x] == distance) {
						doFindPath(y, x, distance, map);
					}
				}
			}
		}

		// True when any neighbour of the end carries a distance or the start mark (100).
		if (isReachable(endY, endX, map)) {
			// Walks back from the end cell by cell down to distance 1, so xyArray runs from the
			// end side toward the start and is read in reverse below.
			goBack(endY, endX, map);
			walkBack(nextY, nextX, currSign, map);

			// Adds xyLength to stepLength.
			for (int i = xyLength - 1; i >= 0; i--) {
				stepLength = stepLength + 1;
			}

			if (!jump) {
				int k = length < stepLength ? length : stepLength;
				pathArray = new int[k][2];
				for (int i = xyLength - 1; i > xyLength - 1 - k; i--) {
					pathArray[moveStep][0] = xyArray[i][0];
					pathArray[moveStep][1] = xyArray[i][1];
					moveStep++;
				}

			} else if (length < stepLength) {
				pathArray = new int[length][2];
				for (int i = xyLength - 1; i > xyLength - 1 - length; i--) {
					pathArray[moveStep][0] = xyArray[i][0];
					pathArray[moveStep][1] = xyArray[i][1];
					moveStep++;
				}

			} else {
				// The extra slot appends the end cell itself, which the backtrack never records.
				pathArray = new int[stepLength + 1][2];
				for (int i = xyLength - 1; i > xyLength - 1 - stepLength; i--) {
					pathArray[moveStep][0] = xyArray[i][0];
					pathArray[moveStep][1] = xyArray[i][1];
					moveStep++;
				}
				pathArray[pathArray.length - 1][0] = endY;
				pathArray[pathArray.length - 1][1] = endX;

			}
			return true;
		}

		pathArray = null;
		pathArray = new int[1][2];
		pathArray[0][0] = startY;
		pathArray[0][1] = startX;
		
		return false;
	}

	private void doFindPath(int y, int x, int markIndex, short[][] map) {
		if (y - 1 >= 0) {
			if (pathFlag[y - 1][x] == 0) {
				pathFlag[y - 1][x] = markIndex + 1;
			}
		}
		if (y + 1 < map.length) {
			if (pathFlag[y + 1][x] == 0) {
				pathFlag[y + 1][x] = markIndex + 1;
			}
		}
		if (x - 1 >= 0) {
			if (pathFlag[y][x - 1] == 0) {
				pathFlag[y][x - 1] = markIndex + 1;
			}
		}
		if (x + 1 < map[0].length) {
			if (pathFlag[y][x + 1] == 0) {
				pathFlag[y][x + 1] = markIndex + 1;
			}
		}
	}

	private boolean isReachable(int y, int x, short[][] map) {
		boolean rtn = false;
		if (y - 1 >= 0) {
			if (pathFlag[y - 1][x] != 0 && pathFlag[y - 1][x] != 103) {
				rtn = true;
			}
		}

		if (y + 1 < map.length) {
			if (pathFlag[y + 1][x] != 0 && pathFlag[y + 1][x] != 103) {
				rtn = true;
			}
		}
		if (x - 1 >= 0) {
			if (pathFlag[y][x - 1] != 0 && pathFlag[y][x - 1] != 103) {
				rtn = true;
			}
		}

		if (x + 1 < map[0].length) {
			if (pathFlag[y][x + 1] != 0 && pathFlag[y][x + 1] != 103) {
				rtn = true;
			}
		}
		return rtn;
	}

	private void goBack(int y, int x, short[][] map) {
		int count = 0;
		int[] signArray = new int[4];
		if (y - 1 >= 0) {
			if (pathFlag[y - 1][x] != 0 && pathFlag[y - 1][x] != 103) {
				signArray[0] = pathFlag[y - 1][x];
				count++;
			}
		}
		if (y + 1 < map.length) {
			if (pathFlag[y + 1][x] != 0 && pathFlag[y + 1][x] != 103) {
				signArray[count] = pathFlag[y + 1][x];
				count++;
			}
		}
		if (x - 1 >= 0) {
			if (pathFlag[y][x - 1] != 0 && pathFlag[y][x - 1] != 103) {
				signArray[count] = pathFlag[y][x - 1];
				count++;
			}
		}
		if (x + 1 < map[0].length) {
			if (pathFlag[y][x + 1] != 0 && pathFlag[y][x + 1] != 103) {
				signArray[count] = pathFlag[y][x + 1];
			}
		}

		// Takes the smallest nonzero neighbour mark, i.e. the nearest step back toward the start.
		int signNumMin = signArray[0];
		for (int i = 0; i < 4; i++) {
			if (signNumMin > signArray[i] && signArray[i] != 0) {
				signNumMin = signArray[i];
			}
		}
		currSign = signNumMin;

		// Neighbours are tried in the order up, down, left. If none matches, the cell to the right
		// is chosen without checking it.
		if (y - 1 >= 0) {
			if (pathFlag[y - 1][x] == currSign) {
				nextY = y - 1;
				nextX = x;
			} else if (y + 1 < map.length) {
				if (pathFlag[y + 1][x] == currSign) {
					nextY = y + 1;
					nextX = x;
				} else {
					if (x - 1 >= 0) {
						if (pathFlag[y][x - 1] == currSign) {
							nextY = y;
							nextX = x - 1;
						} else {
							nextY = y;
							nextX = x + 1;
						}
					} else {
						nextY = y;
						nextX = x + 1;
					}
				}
			} else {
				if (x - 1 >= 0) {
					if (pathFlag[y][x - 1] == currSign) {
						nextY = y;
						nextX = x - 1;
					} else {
						nextY = y;
						nextX = x + 1;
					}
				} else {
					nextY = y;
					nextX = x + 1;
				}
			}
		} else if (y + 1 < map.length) {
			if (pathFlag[y + 1][x] == currSign) {
				nextY = y + 1;
				nextX = x;
			} else {
				if (x - 1 >= 0) {
					if (pathFlag[y][x - 1] == currSign) {
						nextY = y;
						nextX = x - 1;
					} else {
						nextY = y;
						nextX = x + 1;
					}
				} else {
					nextY = y;
					nextX = x + 1;
				}
			}
		} else {
			if (x - 1 >= 0) {
				if (pathFlag[y][x - 1] == currSign) {
					nextY = y;
					nextX = x - 1;
				} else {
					nextY = y;
					nextX = x + 1;
				}
			} else {
				nextY = y;
				nextX = x + 1;
			}
		}

		xyArray[xyLength][0] = nextY;
		xyArray[xyLength][1] = nextX;
		xyLength++;
	}

	/**
	 * Stops at mark 1, the cell next to the start, or at the start itself (mark 100) when the end
	 * lies next to it. Each call steps to the neighbour marked one lower and records it.
	 */
	private void walkBack(int y, int x, int markIndex, short[][] map) {
		if (markIndex == 1 || markIndex == 100) {
			return;
		} else {
			if (y - 1 >= 0) {
				if (pathFlag[y - 1][x] == markIndex - 1) {
					nextY = y - 1;
					nextX = x;
				} else if (y + 1 < map.length) {
					if (pathFlag[y + 1][x] == markIndex - 1) {
						nextY = y + 1;
						nextX = x;
					} else {
						if (x - 1 >= 0) {
							if (pathFlag[y][x - 1] == markIndex - 1) {
								nextY = y;
								nextX = x - 1;
							} else {
								nextY = y;
								nextX = x + 1;
							}
						} else {
							nextY = y;
							nextX = x + 1;
						}
					}
				} else {
					if (x - 1 >= 0) {
						if (pathFlag[y][x - 1] == markIndex - 1) {
							nextY = y;
							nextX = x - 1;
						} else {
							nextY = y;
							nextX = x + 1;
						}
					} else {
						nextY = y;
						nextX = x + 1;
					}
				}
			} else if (y + 1 < map.length) {
				if (pathFlag[y + 1][x] == markIndex - 1) {
					nextY = y + 1;
					nextX = x;
				} else {
					if (x - 1 >= 0) {
						if (pathFlag[y][x - 1] == markIndex - 1) {
							nextY = y;
							nextX = x - 1;
						} else {
							nextY = y;
							nextX = x + 1;
						}
					} else {
						nextY = y;
						nextX = x + 1;
					}
				}
			} else {
				if (x - 1 >= 0) {
					if (pathFlag[y][x - 1] == markIndex - 1) {
						nextY = y;
						nextX = x - 1;
					} else {
						nextY = y;
						nextX = x + 1;
					}
				} else {
					nextY = y;
					nextX = x + 1;
				}
			}

			currSign = markIndex - 1;
		}
		xyArray[xyLength][0] = nextY;
		xyArray[xyLength][1] = nextX;
		xyLength++;
		walkBack(nextY, nextX, currSign, map);
	}
}
