/*
 * Checks that Menu has seven items and that up and down wrap at both ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void selectionMovesAndWrapsBothWays()
	{
		Menu menu = new Menu();
		assertEquals(7, menu.getCount());
		assertEquals("play", menu.getItem(menu.getSelected()));
		menu.up();
		// up from index 0 wraps to index 6.
		assertEquals("exit", menu.getItem(menu.getSelected()));
		menu.down();
		menu.down();
		assertEquals("submit score", menu.getItem(menu.getSelected()));
		// From index 1, six steps reach 7, which wraps to 0.
		for (int i = 0; i < 6; i++)
		{
			menu.down();
		}
		assertEquals("play", menu.getItem(menu.getSelected()));
	}
}
