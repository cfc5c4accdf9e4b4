/*
 * Builds a small Swing window that, on START, finds each .vtf file under the folder holding the
 * running code and re-encodes it through an external command-line tool. startProcess drives the
 * work in stages: folderScan fills the shared texlist with extensionless paths and counts them,
 * the tool exports each to .png, getImageSize and resizeImage shrink any png whose longer side
 * exceeds the cap, the tool converts the png back in the chosen format, and the png files are
 * deleted. Static fields hold the widgets, the counters and the appRunning flag checked by the
 * START handler.
 */
import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.NumberFormatter;

public class Main {
	/**
	 * Set for the length of startProcess and cleared when it finishes or when a stage throws; the
	 * START handler returns at once while it is true.
	 */
	public static boolean appRunning = false;
	public static JButton button;	public static JFrame frame;
	public static JFormattedTextField resizecap;
	public static JTextField vtfCmdPath;
	public static JCheckBox dxt5;
	
	/**
	 * Both counters are zeroed at the start of each run: amt_process counts .vtf files found by
	 * folderScan, and amt_resized counts pngs shrunk in the resize stage.
	 */
	public static int amt_process = 0;		//statistics
	public static int amt_resized = 0;		//statistics

	/**
	 * Absolute paths with forward slashes and the .vtf cut off, so each stage appends its own
	 * extension; cleared before each scan.
	 */
	public static ArrayList<String> texlist=new ArrayList<>();
	public static void main(String[] args) {
		frame = new JFrame("VtfOptimizer - Jane Doe (2021)");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JLabel label = new JLabel("<html>This app is used to mass-optimize vtf files in the folders/subfolders next to this .jar file<br/>"+
								  "DXT1 is lower filesize with no support for alpha.<br/>"+
								  "DXT5 is higher filesize with support for alpha.<br/>"+
								  "Power of 2 is: 2 > 4 > 8 > 16 > 32 > 64 > 128 > 256 > 512 > 1024 > 2048.<br/><br/>"+
								  "&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp[HOW TO USE]<br/>"+
								  "- Create a backup of your original .vtf files, so you can revert to the original/HQ variant if needed.<br/>"+
								  "- (^And for backup-reasons in general, better safe than sorry, you have been warned).<br/>"+
								  "- Place this .jar file at the top of a folder structure with .vtf-files that you want to optimize.<br/>"+
								  "- (^Example, put your .vtf's in: 'desktop/vtfopti/csgo/...' and move this jar into 'desktop/vtfopti/').<br/>"+
								  "- Run the .jar file that you placed at the top of this folder-structure^.<br/>"+
								  "- Select the DXT mode (unchecked for DXT1, checked for DXT5)<br/>"+
								  "- Write the path to VTFCmd.exe. --- example: C:/VTFEDIT/VTFlib/bin/64/VTFCmd.exe<br/>"+
								  "- Write in the desired resize-cap (must be integer-numbers only, power of two^).<br/>"+
								  "- Click on the 'START' button to start the process.<br/>"+
								  "- The .jar-app will then scan all folders + sub-folders next to itself, optimizing all .vtf's it finds.<br/>"+
								  "- All .vtf files found will be re-saved with the set DXT-mode (and resized if larger than the resize-cap).<br/>"+
								  "- If the resize-cap is 256, and a .vtf is 512x512, it'll resize it to 256x256.<br/>"+
								  "- You may finally move the .vtf's to your project. Avoid running it directly in your project, for safety.<br/>"+
								  "<br/>&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp[DXT-mode]&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp - Check for DXT5, leave unchecked for DXT1"+
								  "<br/>&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp[VTFCmd.exe path]&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp - Must be a full/valid path"+
								  "<br/>&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp[Resize-cap]&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp - Must be integer + power of 2"+
								  "</html>");
		frame.add(label, BorderLayout.NORTH);
		// Grouping is off so the field never shows separators like 1,024 in the text that
		// startProcess hands to Integer.parseInt; the value is held to whole numbers from 0 to
		// 4096, and edits that break this are rejected as typed.
		NumberFormat format = NumberFormat.getInstance();
		format.setGroupingUsed(false);
		NumberFormatter formatter = new NumberFormatter(format);
		formatter.setValueClass(Integer.class);
		formatter.setMinimum(0);
		formatter.setMaximum(4096);
		formatter.setAllowsInvalid(false);
		formatter.setCommitsOnValidEdit(true);
		//---------------------------
		JPanel panel=new JPanel();
		// GridLayout ignores the BorderLayout constraints passed to panel.add below, so the three
		// rows follow add order: checkbox, tool path, resize cap.
		panel.setLayout(new GridLayout(3, 1, 1, 1));
		frame.add(panel, BorderLayout.CENTER);
		//---------------------------
		dxt5 = new JCheckBox("DXT5");
		panel.add(dxt5,BorderLayout.CENTER);
		
		vtfCmdPath = new JTextField("C:/VTFEDIT/VTFlib/bin/64/VTFCmd.exe");
		panel.add(vtfCmdPath, BorderLayout.NORTH);
		
		resizecap = new JFormattedTextField(formatter);
		// Default cap of 256, so a 512x512 texture is halved unless the user changes it.
		resizecap.setValue(256);
		panel.add(resizecap,BorderLayout.SOUTH);
		//---------------------------
		button = new JButton("START");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(appRunning==true) {return;}
				// The prompt shows the folder from getJarPath; any answer but Yes, including
				// closing the dialog, cancels before anything runs.
				int confirm = JOptionPane.showConfirmDialog(null, "Clicking 'Yes' will scan+convert ALL .vtf files in folders/subfolders next to this .jar file:\n"+getJarPath()+"<everything_under_here>\nIs that OK?",
																  "Warning", JOptionPane.YES_NO_OPTION); if(confirm!=JOptionPane.YES_OPTION) {return;}
				startProcess();
			}
		});
		frame.add(button, BorderLayout.SOUTH);
		//---------------------------
		frame.pack();
		frame.setSize(640, 520);
		frame.setLocationRelativeTo(null);//Center on screen
		JFrame.setDefaultLookAndFeelDecorated(true);
		frame.setVisible(true);
	}
	//--------------------------------------------------------------------- START PROCESS
	public static void startProcess() {
		appRunning=true;
		System.out.println("STARTING PROCESS");
			//--------------------------- RESET STATS
		amt_process=0;	//reset vtf counter
		amt_resized=0;	//reset resize counter
			//--------------------------- SELECTED DXT MODE
		String vt_format = "dxt1";
		// An unchecked box keeps dxt1; the same string is later passed as both -format and
		// -alphaformat.
		if (dxt5.isSelected()) {vt_format = "dxt5";}
			//--------------------------- SCAN STAGE 1 [MASS SCAN DIR + SUBDIR's]
		texlist.clear();
		System.out.println("--------------------------------------------------");
		// The scan root is the folder that contains the running jar or class folder, so every
		// subfolder below it is included.
		File dir = new File(Main.getJarPath());
		if(dir.exists()==true && dir.isDirectory()) {
			folderScan(dir.listFiles(),0,0);
		}
			//--------------------------- CONVERT STAGE 2 [MASS CONVERT .VTF to .PNG]
		for(int t=0; t<texlist.size(); t++) {
			// waitFor makes each export finish before the next one starts; stage 3 then reads the
			// png from the same base path. Any exception ends the run and clears appRunning, and
			// no later stage runs.
			try{new ProcessBuilder(vtfCmdPath.getText(), "-file", texlist.get(t)+".vtf", "-exportformat", "png").start().waitFor();}
			catch(Exception ex) {System.out.println("ERROR #2: "+ex); appRunning=false; return;}
		}try {Thread.sleep(1000);} catch (Exception ex) {System.out.println("ERROR #3: "+ex);} // SLEEP
			//--------------------------- CONVERT STAGE 3 [RESIZE PNG's IF MORE THAN CAP]
		for(int t=0; t<texlist.size(); t++) {
			try{
				// With cap 256, a 512x300 png measures 512 and is redrawn at 256x256; a 256x256
				// png is left alone because the test is strictly greater.
				if(Main.getImageSize(texlist.get(t)+".png") > Integer.parseInt(resizecap.getText())) {
					amt_resized++;
					Main.resizeImage(texlist.get(t)+".png", texlist.get(t)+".png", Integer.parseInt(resizecap.getText()), Integer.parseInt(resizecap.getText()));
				}
			}catch(Exception ex) {System.out.println("ERROR #4: "+ex); appRunning=false; return;}
		}try {Thread.sleep(1000);} catch (Exception ex) {System.out.println("ERROR #5: "+ex);} // SLEEP
			//--------------------------- CONVERT STAGE 4 [MASS CONVERT .PNG to .VTF (DXT1/DXT5)]
		for(int t=0; t<texlist.size(); t++) {
			// Each png is converted back with vt_format given for both color and alpha, and
			// waitFor again serialises the calls.
			try{new ProcessBuilder(vtfCmdPath.getText(), "-file", texlist.get(t)+".png", "-nomipmaps", "-resize", "-format", vt_format, "-alphaformat", vt_format).start().waitFor();}
			catch(Exception ex) {System.out.println("ERROR #6: "+ex); appRunning=false; return;}
		}try {Thread.sleep(1000);} catch (Exception ex) {System.out.println("ERROR #7: "+ex);} // SLEEP
			//--------------------------- CONVERT STAGE 5 [MASS CLEANUP .png]
		for(int t=0; t<texlist.size(); t++) {
			// Deletion errors are ignored, so a png that cannot be removed stays on disk and the
			// summary dialog still appears.
			try {Files.deleteIfExists(new File(texlist.get(t)+".png").toPath());}catch(Exception ex) {} // cleanup time!
		}
		System.out.println("--------------------------------------------------");
		System.out.println("FINISHED PROCESS");
		// amt_process counts every .vtf found, even when it was not resized.
		JOptionPane.showMessageDialog(null,Integer.toString(amt_process)+" vtf's were processed. \n"+Integer.toString(amt_resized)+" vtf's were resized.\nAll vtf's were converted to "+vt_format+".");
		appRunning=false;
	}
	//---------------------------------------------------------------------
	public static void folderScan(File[] files, int c, int depth)
	{
		// A loop walks the array by index; a folder that can't be listed or is empty returns at once,
		// and each subfolder is fully scanned before the next sibling.
		if (files==null){return;}
		for (; c<files.length; c++) {
			// The suffix test is case-sensitive, so a file named WALL.VTF is skipped.
			if (files[c].isFile()==true && files[c].getName().trim().endsWith(".vtf")) {
				String basePath = files[c].getAbsolutePath().replace("\\", "/");
				// Drops the last four characters, e.g. C:/maps/wall.vtf becomes C:/maps/wall.
				basePath = basePath.substring(0, basePath.length() - 4);	//cut off .vtf
				amt_process++;								//count found vtf
				texlist.add(basePath);						//add to texture-list
				System.out.println(basePath);
			}
			else if (files[c].isDirectory()==true) {
				// The depth argument only tracks nesting; it does not affect which files are
				// collected.
				folderScan(files[c].listFiles(), 0, depth+1);
			}
		}
		return;
	}
	//---------------------------------------------------------------------
	public static String getJarPath() {
		try {
			// The code-source location goes through a URI so escapes such as %20 are decoded, and
			// backslashes become forward slashes for the split below.
			final String jarFile=new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath().replace("\\","/");
			String[] segments = jarFile.split("/");
			String folder = "";
			// Rejoins every segment except the last, each followed by a slash: C:/tools/app.jar
			// gives C:/tools/. Any exception makes the method return null.
			for(int i=0; i<segments.length-1; i++) {
				folder=folder+segments[i]+"/";
			}
			return folder;
		}
		catch(Exception ex) {return null;}
	}
	public static int getImageSize(String filename) throws IOException {
		// Returns the longer side of the image: a 300x512 png gives 512, which startProcess
		// compares with the cap.
		BufferedImage img = ImageIO.read(new File(filename));
		int ww=img.getWidth();
		int hh=img.getHeight();
		if(hh>ww){ww=hh;}
		return ww;
	}
	//---------------------------------------------------------------------
	public static void resizeImage(String sourcePath, String targetPath, int newWidth, int newHeight) throws IOException {
	    BufferedImage sourceImage = ImageIO.read(new File(sourcePath));
	    // The output keeps the source's pixel type, and drawImage scales the whole source to
	    // exactly newWidth by newHeight, ignoring the original aspect ratio.
	    BufferedImage outputImage = new BufferedImage(newWidth, newHeight, sourceImage.getType());
	    Graphics2D g2d = outputImage.createGraphics();
	    g2d.drawImage(sourceImage, 0, 0, newWidth, newHeight, null);
	    g2d.dispose();
	    // The format name is the text after the last dot, png here; startProcess passes the same
	    // path as source and target, so the file is overwritten in place.
	    ImageIO.write(outputImage, targetPath.substring(targetPath.lastIndexOf(".")+1), new File(targetPath));
	}	
}
