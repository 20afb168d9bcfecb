/*
 * Turns a level into six stat columns for each of four slots, one integer formula per slot and
 * column, and writes each result to both static tables, baseStats and maxStats, so all instances
 * share them. Slot 0 then has weapon and armor bonuses from owner.propertyFile added to baseStats
 * only, leaving maxStats at the bare values. The static init methods rebuild slot 0's columns 2
 * and 3 from GameData.levels[0] with a given bonus, again in baseStats alone.
 */
package game.ui;

import game.data2.GameData;

public final class Hero {
	private GameScreen owner = null;
	public int[] levels = new int[4];
	public static int[][] baseStats = new int[4][6];
	public static int[][] maxStats = new int[4][6];

	/**
	 * owner must be set before the loop, since slot 0's setLevel reads owner.propertyFile.
	 */
	Hero(int[] startLevels, GameScreen owner) {
		this.owner = owner;

		for (int i = 0; i < 4; ++i) {
			this.setLevel(i, startLevels[i]);
		}

	}

	/**
	 * Indexes outside 0 to 3 return before levels changes. Slot 0 at level 10: column 0 is 700 /
	 * 10 - 100 + 70 = 40, column 2 is 30, column 4 is 11.
	 */
	public final void setLevel(int index, int level) {
		if (index == 0) {
			maxStats[index][0] = baseStats[index][0] = level * level * 7 / 10 - level * 10 + 70;
			maxStats[index][1] = baseStats[index][1] = 4;
			maxStats[index][2] = baseStats[index][2] = level * level / 10 + level * 2;
			maxStats[index][3] = baseStats[index][3] = level * 2 + 10;
			maxStats[index][4] = baseStats[index][4] = 10 + level / 10;
			maxStats[index][5] = baseStats[index][5] = 4;
		} else if (index == 1) {
			maxStats[index][0] = baseStats[index][0] = level * level * 5 / 10 - level * 10 + 100;
			maxStats[index][1] = baseStats[index][1] = 4;
			maxStats[index][2] = baseStats[index][2] = level * level / 10 + level * 5;
			maxStats[index][3] = baseStats[index][3] = level * 25 / 10 + 10;
			maxStats[index][4] = baseStats[index][4] = 20;
			maxStats[index][5] = baseStats[index][5] = 4;
		} else if (index == 2) {
			maxStats[index][0] = baseStats[index][0] = level * level - 100;
			maxStats[index][1] = baseStats[index][1] = 4;
			maxStats[index][2] = baseStats[index][2] = level * level / 9 + 37;
			maxStats[index][3] = baseStats[index][3] = level * 3 + 20;
			maxStats[index][4] = baseStats[index][4] = 5;
			maxStats[index][5] = baseStats[index][5] = 4;
		} else if (index == 3) {
			maxStats[index][0] = baseStats[index][0] = level * level * 7 / 10 - level * 10 + 70;
			maxStats[index][1] = baseStats[index][1] = 4;
			maxStats[index][2] = baseStats[index][2] = level * level / 10 + level * 3 + 35;
			maxStats[index][3] = baseStats[index][3] = level * 3 + 10;
			maxStats[index][4] = baseStats[index][4] = 10 + level / 10;
			maxStats[index][5] = baseStats[index][5] = 4;
		} else {
			return;
		}

		this.levels[index] = level;
		// Bonuses come after the writes, as they add onto the fresh columns 2 and 3.
		if (index == 0) {
			this.applyAttackBonus();
			this.applyDefenseBonus();
		}

	}

	/**
	 * Adds the item bonus once, then each of weaponLevel rounds adds a tenth of it with rounding down.
	 * For example, 30 with a bonus of 20 becomes 50, then 52.
	 */
	private void applyAttackBonus() {
		baseStats[0][2] += this.owner.propertyFile.props[GameData.weaponId - 8][4];

		for (int i = 0; i < GameData.weaponLevel; ++i) {
			baseStats[0][2] = (baseStats[0][2] * 100
					+ this.owner.propertyFile.props[GameData.weaponId - 8][4] * 10) / 100;
		}

	}

	/**
	 * Same rounds as the attack bonus, for column 3 with column 5 of the armor's props row.
	 */
	private void applyDefenseBonus() {
		baseStats[0][3] += this.owner.propertyFile.props[GameData.armorId - 8][5];

		for (int i = 0; i < GameData.armorLevel; ++i) {
			baseStats[0][3] = (baseStats[0][3] * 100
					+ this.owner.propertyFile.props[GameData.armorId - 8][5] * 10) / 100;
		}

	}

	/**
	 * Uses the same column 2 formula as slot 0 in setLevel, with the level taken from
	 * GameData.levels[0].
	 */
	public static void initAttackStat(int bonus, int times) {
		int level = GameData.levels[0];
		baseStats[0][2] = level * level / 10 + level * 2 + bonus;

		for (int i = 0; i < times; ++i) {
			baseStats[0][2] = (baseStats[0][2] * 100 + bonus * 10) / 100;
		}

	}

	/**
	 * A bonus under 10 adds nothing per round: level 10 and bonus 5 give 35, and (3500 + 50) / 100
	 * is 35 again.
	 */
	public static void initDefenseStat(int bonus, int times) {
		int level = GameData.levels[0];
		baseStats[0][3] = level * 2 + 10 + bonus;

		for (int i = 0; i < times; ++i) {
			baseStats[0][3] = (baseStats[0][3] * 100 + bonus * 10) / 100;
		}

	}
}
