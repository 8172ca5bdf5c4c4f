/*
 * Picks a PE executable from the single command-line argument or a file chooser, reads it fully
 * into memory, parses it into a PEFile and opens the control window over it. Whether NASM could
 * run is detected once here and passed to that window.
 */
package uk.co.talnofen.peons;

import java.io.File;
import java.io.FileInputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import uk.co.talnofen.peons.data.PEFile;

public class Main {

	public static void main(String[] args) throws Exception {
		String fileName = "Doukutsu.exe";

		// Exactly one argument is taken as the path; any other count falls back to the chooser.
		if (args.length == 1) {
			fileName = args[0];
		} else {
			// Use JFileChooser. With a custom init.
			JFileChooser jfc = new JFileChooser("EXE File");
			jfc.setCurrentDirectory(new File("."));
			jfc.setSelectedFile(new File("./Doukutsu.exe"));
			// Closing or cancelling the chooser ends the program before anything is read.
			if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return;
			fileName = jfc.getSelectedFile().getAbsolutePath();
		}

		// Besides testing for NASM, a successful detect creates the temp files that every later
		// assemble call writes to.
		boolean nasm = NasmInterface.detect();

		if (nasm)
			System.out.println("NASM is installed");

		byte[] data = null;

		// A failed read leaves data null, so the same path is retried until the user cancels.
		while (data == null) {
			try (FileInputStream fis = new FileInputStream(fileName)) {
				// The buffer is sized from available(), and a short read is treated as an error.
				data = new byte[fis.available()];
				if (fis.read(data) != data.length)
					throw new RuntimeException(
							"Java available() & read() quirks are not implemented on this JVM and I'm lazy");
			} catch (Exception e) {
				// Only Cancel exits; Yes, No or closing the dialog retries the same file name.
				if (JOptionPane
						.showConfirmDialog(null,
								"Doukutsu.exe missing, put it back then try again.") == JOptionPane.CANCEL_OPTION)
					return;
			}
		}

		// Try and select a sensible Look And Feel.
		try {
			// GTK+
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
		} catch (Exception gtkError) {
			// Each look and feel is tried only if the one before it threw, and the default stays
			// if all three fail.
			try {
				// Windows
				UIManager
						.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch (Exception windowsError) {
				try {
					// Use the system L&F
					UIManager.setLookAndFeel(UIManager
							.getSystemLookAndFeelClassName());
				} catch (Exception systemError) {
					// Oh well.
				}
			}
		}

		// Any parse or window setup failure is shown in a dialog and the program returns.
		try {
			PEFile peFile = new PEFile(data);
			PEONSControlJFrame pcjf = new PEONSControlJFrame(peFile, new File(
					fileName), nasm);

			pcjf.setVisible(true);
			pcjf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e, "Error at start",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

	}

}
