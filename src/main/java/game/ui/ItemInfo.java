/*
 * Holds one item's title, description, price, limit and unlocked flag, with no behavior.
 */
package game.ui;

final class ItemInfo {
	public String title = null;
	public String description = null;
	public int price = 0;
	public int limit = 0;
	public boolean unlocked = false;

	public ItemInfo() {
	}
}
