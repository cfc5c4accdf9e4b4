import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest {
	@BeforeClass
	public static void open() {
		Main.main(new String[0]);
	}

	@Test
	public void windowOpens() {
		assertTrue(Main.frame.isShowing());
		assertEquals("DXT5", Main.dxt1.getText());
		assertTrue(Main.vtflibFolder.isShowing());
		assertEquals("256", Main.resizecap.getText());
		assertEquals("START", Main.button.getText());
	}
}
