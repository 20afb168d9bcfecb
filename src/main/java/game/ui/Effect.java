package game.ui;

/**
 * One walk order of a cutscene (script event 17): the NPC named target walks steps tiles towards
 * direction ("up", "down", "left" or "right"), four pixels a frame. CartoonScene.moveEffect counts
 * frame and sets done when the walk is over.
 */
final class Effect
{
	String direction;
	String target;
	int steps;
	int frame;
	boolean done;
}
