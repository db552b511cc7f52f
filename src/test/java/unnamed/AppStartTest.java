package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class AppStartTest {
	/** A1: the MIDlet starts and reaches the home screen with its two tabs and the command bar 菜单/退出. */
	@Test
	public void startsOnTheHomeScreen() throws Exception {
		Emulator.start();
		AppContext home = AppContext.getInstance();
		assertSame(home, MainCanvas.getInstance().getCurrentScreen());
		// tabTitles is private and is read by reflection; each entry is an array whose first
		// element is the title.
		Field f = TabPanel.class.getDeclaredField("tabTitles");
		f.setAccessible(true);
		Vector titles = (Vector) f.get(home.tabs);
		assertEquals("我的书架", ((Object[]) titles.elementAt(0))[0]);
		assertEquals("QQ书城", ((Object[]) titles.elementAt(1))[0]);
		assertEquals(0, TabPanel.selectedTab);
		assertEquals("菜单", home.getLeftLabel());
		assertEquals("退出", home.getRightLabel());
	}
}
