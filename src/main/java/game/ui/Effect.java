package game.ui;

/**
 * One walk order of a cutscene (script event 17): the NPC named target walks repeatCount tiles
 * towards type ("up", "down", "left" or "right"), four pixels a frame. CartoonScene.moveEffect
 * counts frame and sets done when the walk is over.
 */
final class Effect
{
	String type;
	String target;
	int repeatCount;
	int frame;
	boolean done;
}
