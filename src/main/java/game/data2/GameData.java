/*
 * Holds the program's shared state as public static fields: screen size and its halves, a small
 * system font, a sprite image, per-group skill name tables, party levels, experience, hit points
 * and skill tables, starting inventory and equipment lists, and equipment ids and levels. The
 * static initializer sets every field once, when the class is first used. The non-final fields are
 * plain mutable globals that any code can read or overwrite, so all readers and writers share one
 * copy with no synchronization. The class is final and has no instance members.
 */
package game.data2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameData {
    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenWidth;
    public static int halfScreenHeight;
    public static long startTime;
    /**
     * Created once; Font.getFont returns a device system font, so its metrics vary from device to
     * device.
     */
    public static final Font smallFont;
    public static Image spriteSheet;
    /**
     * final fixes only the outer array reference; its rows and their entries can still be
     * replaced.
     */
    public static final String[][] skillNames;
    public static int weaponKind;
    public static int partySize;
    public static int[] skillCounts;
    public static int[] partyMembers;
    public static int[] allySkillCounts;
    public static int[] levels;
    public static int[] experience;
    public static int[] hitPoints;
    public static int[][] skillUses;
    public static int[][] skillLevels;
    public static int[][] skills;
    public static int[][] allySkills;
    public static int difficulty;
    public static int stealthSteps;
    public static int[][] allySkillLevels;
    public static int[][] tileMap;
    public static int[][] startInventory;
    public static int[][] gloves;
    public static int[][] startGloves;
    public static int[][] blades;
    public static int[][] startBlades;
    public static int[][] spears;
    public static int[][] startSpears;
    public static int[][] armors;
    public static int[][] startArmors;
    public static int weaponId;
    public static int armorId;
    public static int weaponLevel;
    public static int armorLevel;
    public static final int[][] tilesetSizes;
    
    static {
        GameData.screenWidth = 176;
        GameData.screenHeight = 208;
        // Right shift by one halves the size, so 176 >> 1 gives 88 and 208 >> 1 gives 104; the
        // halves are computed only here, so changing screenWidth or screenHeight later leaves them
        // stale.
        GameData.halfScreenWidth = GameData.screenWidth >> 1;
        GameData.halfScreenHeight = GameData.screenHeight >> 1;
        GameData.startTime = 0L;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameData.spriteSheet = null;
        // One row of 13 names per group; empty strings keep every row at 13 entries, matching the
        // 13 columns of skillUses, skillLevels and allySkillLevels.
        skillNames = new String[3][];
        skillNames[0] = new String[] { "伏式气功", "金钟罩", "三界妖灵", "幻魔步法", "无影脚", "旋风脚", "太极拳", "骨架击", "少林长拳", "如来金刚拳",
                "琵琶势", "如封似闭", "暗器" };
        skillNames[1] = new String[] { "伏式气功", "金钟罩", "三界妖灵", "幻魔步法", "断刀法", "神古土", "半月式", "长枪刀法", "应龙大天神", "花郎徒结",
                "三环套月", "", "暗器" };
        skillNames[2] = new String[] { "伏式气功", "金钟罩", "三界妖灵", "幻魔步法", "回转天飞", "跃人千墙", "地狱大血式", "龙王槌法", "闪光槌法", "无击阵",
                "", "", "暗器" };
        GameData.weaponKind = 1;
        GameData.partySize = 3;
        GameData.skillCounts = new int[] { 2, 2, 2 };
        GameData.partyMembers = new int[] { 1, 2, 3 };
        GameData.allySkillCounts = new int[] { 2, 2, 2 };
        // These four arrays have four slots while partyMembers holds 1, 2 and 3, so each of those
        // values is a valid index into them.
        GameData.levels = new int[] { 15, 15, 15, 15 };
        GameData.experience = new int[] { 0, 0, 0, 0 };
        GameData.hitPoints = new int[] { 0, 0, 0, 0 };
        // Three rows of 13 zeros, one row per skillNames group and one column per name.
        GameData.skillUses = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
        GameData.skillLevels = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
        // Each row has 11 entries and every value lies between 0 and 12, inside the 13 indices of
        // a skillNames row; allySkills keeps the same range with 6 entries per row.
        GameData.skills = new int[][] { { 12, 0, 8, 9, 6, 4, 5, 6, 7, 8, 9 }, { 12, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 12, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } };
        GameData.allySkills = new int[][] { { 12, 0, 4, 5, 6, 10 }, { 12, 0, 4, 5, 6, 10 }, { 12, 0, 4, 5, 6, 11 } };
        GameData.difficulty = 1;
        GameData.stealthSteps = 0;
        // Unlike skillLevels, these rows start with nonzero entries, so ally skill levels are not
        // all zero at start.
        GameData.allySkillLevels = new int[][] { { 1, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 0, 0 }, { 2, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 0, 0 }, { 1, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0 } };
        GameData.tileMap = null;
        // Two rows of two ints each.
        GameData.startInventory = new int[][] { { 1, 2000 }, { 71, 2 } };
        GameData.gloves = null;
        // Zero-length arrays rather than null, so their length can be read before any rows are
        // loaded; the owned lists stay null until assigned.
        GameData.startGloves = new int[0][];
        GameData.blades = null;
        GameData.startBlades = new int[0][];
        GameData.spears = null;
        GameData.startSpears = new int[0][];
        GameData.armors = null;
        GameData.startArmors = new int[0][];
        GameData.weaponId = 16;
        GameData.armorId = 32;
        GameData.weaponLevel = 0;
        GameData.armorLevel = 0;
        // Four rows of two ints each; as with skillNames, final does not stop the inner values
        // from changing.
        tilesetSizes = new int[][] { { 9, 33 }, { 7, 30 }, { 4, 30 }, { 3, 30 } };
    }
}
