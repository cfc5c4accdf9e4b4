/*
 * Drives the program's Swing window end to end: it opens the window once, lays a fresh folder of
 * generated VTF files plus one text file before each test, sets the VTFCmd path, size cap and DXT5
 * box, then clicks START and answers the dialogs that follow. start and awaitDialog find the
 * confirmation and summary panes by polling the open windows, and start returns the summary text.
 * lay writes the input textures and header reads them back, so each test checks both the summary
 * and the rewritten files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest {
	// The scan starts from the folder above Main's classes, target/ while the tests run.
	static final File tree = new File(Main.getJarPath(), "vtftree");

	@BeforeClass
	public static void open() {
		Main.main(new String[0]);
	}

	@Before
	public void layTree() throws Exception {
		// Sorting paths in reverse order puts each child before its parent, for example
		// vtftree/sub before vtftree, so each folder is already empty when File.delete reaches it.
		if(tree.exists()) {Files.walk(tree.toPath()).map(p -> p.toFile()).sorted((a, b) -> b.getPath().compareTo(a.getPath())).forEach(File::delete);}
		new File(tree, "sub").mkdirs();
		Files.write(new File(tree, "notes.txt").toPath(), "not a texture".getBytes());
		// invokeAndWait finishes these changes on the event thread before the test goes on to read
		// or click.
		SwingUtilities.invokeAndWait(() -> {
			Main.vtfCmdPath.setText(new File("stubs/VTFCmd").getAbsolutePath());
			Main.resizecap.setValue(256);
			Main.dxt5.setSelected(true);
		});
	}

	@Test
	public void windowOpens() {
		assertTrue(Main.frame.isShowing());
		assertEquals("DXT5", Main.dxt5.getText());
		assertTrue(Main.vtfCmdPath.isShowing());
		assertEquals("256", Main.resizecap.getText());
		assertEquals("START", Main.button.getText());
	}

	@Test
	public void yesOptimizesTheTree() throws Exception {
		lay("sub/big", 512, 512);
		lay("small", 64, 64);
		// The 512x512 texture is over the 256 cap and gets resized, while the 64x64 one stays the
		// same.
		assertEquals("2 vtf's were processed. \n1 vtf's were resized.\nAll vtf's were converted to dxt5.", start(JOptionPane.YES_OPTION));
		assertArrayEquals(new int[] {256, 256, 15}, header("sub/big"));
		assertArrayEquals(new int[] {64, 64, 15}, header("small"));
		assertFalse(new File(tree, "small.png").exists() || new File(tree, "sub/big.png").exists());
		assertTrue(new File(tree, "notes.txt").exists());

		// A VTFCmd slower than the program's one-second pauses: each of its runs has to be waited for.
		File slow = new File(Main.getJarPath(), "slowVTFCmd");
		Files.write(slow.toPath(), ("#!/bin/sh\nsleep 1.5\nexec '"+Main.vtfCmdPath.getText()+"' \"$@\"\n").getBytes());
		slow.setExecutable(true);
		SwingUtilities.invokeAndWait(() -> {Main.dxt5.setSelected(false); Main.vtfCmdPath.setText(slow.getPath());});
		// The tree has already been processed once, so big is now 256 and nothing is resized; with
		// the DXT5 box cleared, the summary names dxt1.
		assertEquals("2 vtf's were processed. \n0 vtf's were resized.\nAll vtf's were converted to dxt1.", start(JOptionPane.YES_OPTION));
		assertArrayEquals(new int[] {256, 256, 13}, header("sub/big"));
		assertArrayEquals(new int[] {64, 64, 13}, header("small"));
	}

	@Test
	public void noChangesNothing() throws Exception {
		byte[] before = lay("small", 512, 512);
		assertNull(start(JOptionPane.NO_OPTION));
		assertArrayEquals(before, Files.readAllBytes(new File(tree, "small.vtf").toPath()));
		// Only notes.txt, sub and small.vtf remain, so no PNG or other file was left behind.
		assertEquals(3, tree.list().length);
	}

	@Test
	public void capOf1024ResizesTheLongerSide() throws Exception {
		lay("wide", 2048, 512);
		SwingUtilities.invokeAndWait(() -> Main.resizecap.setValue(1024));
		assertEquals("1 vtf's were processed. \n1 vtf's were resized.\nAll vtf's were converted to dxt5.", start(JOptionPane.YES_OPTION));
		assertArrayEquals(new int[] {1024, 1024, 15}, header("wide"));
	}

	@Test
	public void startWorksAgainOnceTheWrongPathIsPutRight() throws Exception {
		String stub = Main.vtfCmdPath.getText();
		byte[] before = lay("small", 64, 64);
		// No VTFCmd exists at this path, so no summary is expected and the texture must stay byte
		// for byte the same.
		SwingUtilities.invokeAndWait(() -> Main.vtfCmdPath.setText(new File(tree, "VTFCmd").getPath()));
		assertNull(start(JOptionPane.YES_OPTION));
		assertArrayEquals(before, Files.readAllBytes(new File(tree, "small.vtf").toPath()));

		SwingUtilities.invokeAndWait(() -> Main.vtfCmdPath.setText(stub));
		assertEquals("1 vtf's were processed. \n0 vtf's were resized.\nAll vtf's were converted to dxt5.", start(JOptionPane.YES_OPTION));
		assertArrayEquals(new int[] {64, 64, 15}, header("small"));
	}

	/** Clicks START, gives the confirmation this answer and returns the summary dialog's text, or null when none shows. */
	static String start(int answer) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// doClick blocks inside the modal dialogs, so done counts down only once the click handler
		// returns.
		SwingUtilities.invokeLater(() -> {Main.button.doClick(); done.countDown();});
		JOptionPane confirm = awaitDialog(null, null);
		SwingUtilities.invokeLater(() -> confirm.setValue(answer));
		// The confirmation may still be showing, so it is skipped. A latch at zero means the
		// handler ended without showing a second dialog.
		JOptionPane summary = awaitDialog(confirm, done);
		if(summary == null) {return null;}
		SwingUtilities.invokeLater(() -> summary.setValue(JOptionPane.OK_OPTION));
		done.await();
		return (String) summary.getMessage();
	}

	static JOptionPane awaitDialog(JOptionPane previous, CountDownLatch done) throws Exception {
		// 1200 polls of 50 ms give each dialog about a minute to appear.
		for(int i=0; i<1200; i++) {
			for(Window w : Window.getWindows()) {
				if(w.isShowing() && w instanceof JDialog) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					if(pane != previous) {return pane;}
				}
			}
			if(done != null && done.getCount() == 0) {return null;}
			Thread.sleep(50);
		}
		fail("no dialog showed");
		return null;
	}

	/** Writes an opaque RGBA8888 VTF 7.2 with one frame and one mipmap. */
	static byte[] lay(String name, int w, int h) throws Exception {
		// The size is an 80-byte header plus 4 bytes per pixel, so 64x64 gives 80 + 16384 = 16464
		// bytes.
		ByteBuffer b = ByteBuffer.allocate(80 + w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
		// The width and height land at offsets 16 and 18, where header reads them.
		b.put("VTF\0".getBytes()).putInt(7).putInt(2).putInt(80).putShort((short) w).putShort((short) h);
		// The int at offset 52 is the image format that header reads back, and it is written as 0.
		b.putShort(24, (short) 1).putFloat(48, 1).putInt(52, 0).put(56, (byte) 1).putInt(57, -1).putShort(63, (short) 1);
		// Every fourth byte is 255, which keeps alpha opaque, while the colour bytes vary with i *
		// 7.
		for(int i=80; i<b.capacity(); i++) {b.put(i, (byte) (i % 4 == 3 ? 255 : i * 7));}
		Files.write(new File(tree, name+".vtf").toPath(), b.array());
		return b.array();
	}

	/** Width, height and image format of a VTF. */
	static int[] header(String name) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(tree, name+".vtf").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// getShort is signed, which is enough for the sizes these tests use.
		return new int[] {b.getShort(16), b.getShort(18), b.getInt(52)};
	}
}
