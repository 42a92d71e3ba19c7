/**
 * The main menu's items and the selected one. The order is the one RoadblockCanvas.handleInput acts on.
 */
public final class Menu
{
	private String[] items = { "play", "submit score", "about", "hall of fame", "sound  on", "help", "exit" };
	private int selected = 0;

	public int getCount()
	{
		return this.items.length;
	}

	public String getItem(int index)
	{
		return this.items[index];
	}

	public void setItem(int index, String item)
	{
		this.items[index] = item;
	}

	public int getSelected()
	{
		return this.selected;
	}

	/**
	 * Selects the item above, wrapping from the first to the last.
	 */
	public void up()
	{
		this.selected = (this.selected + this.items.length - 1) % this.items.length;
	}

	/**
	 * Selects the item below, wrapping from the last to the first.
	 */
	public void down()
	{
		this.selected = (this.selected + 1) % this.items.length;
	}
}
