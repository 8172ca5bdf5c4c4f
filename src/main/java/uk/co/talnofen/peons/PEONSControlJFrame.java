/*
 * Main control window. It lays out four titled groups of buttons, and each button sends its group
 * title and position to a perform*Action method. Most actions take peLock through lockFile and
 * then open a wizard or manager window that is handed peLock, so that window ends the operation.
 * Every window opened this way is recorded in dialogues; if an action throws, all of them are
 * hidden and the lock is forced open. The NASM patcher is the only action that skips the lock, and
 * it takes the lock later only when its assembled bytes are turned into a patch.
 */
package uk.co.talnofen.peons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;

import uk.co.talnofen.peons.backends.AutomaticPatchBackend;
import uk.co.talnofen.peons.backends.DelSegmentBackend;
import uk.co.talnofen.peons.backends.GSA2InitializerBackend;
import uk.co.talnofen.peons.backends.GSAPatchBackend;
import uk.co.talnofen.peons.backends.LinearizeBackend;
import uk.co.talnofen.peons.backends.NewSegmentBackend;
import uk.co.talnofen.peons.backends.RVAAwarePatchBackend;
import uk.co.talnofen.peons.backends.RebaseSegmentBackend;
import uk.co.talnofen.peons.backends.ResourceRelocationBackend;
import uk.co.talnofen.peons.data.GSAPatchSet;
import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;

/**
 * peLock allows one file-changing operation at a time; each action that takes it must release
 * it itself or pass peLock to the dialog it opens.
 */
public class PEONSControlJFrame extends JFrame {
	public PEFile peFile;
	public CodeSegmentationLock peLock = new CodeSegmentationLock();
	private JFileChooser jfc;
	public boolean nasmAvailable;
	public File openedFile;
	/**
	 * Windows opened by actions; they are hidden and the list is cleared if a button handler
	 * throws.
	 */
	public LinkedList<JFrame> dialogues = new LinkedList<JFrame>();
	public PEONSControlJFrame(PEFile file, File openedFile, boolean nasmAvailable) {
		super("PE Object-NewSegments/Control");
		this.nasmAvailable = nasmAvailable;
		this.openedFile = openedFile;
		peFile = file;
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		JPanel groupsPanel = new JPanel();
		groupsPanel.setLayout(new GridLayout(2, 2));
		// In each row, element 0 is the group title and the rest are buttons. A button's action
		// number is its index, so "Stats" is File action 2 and "Manage GSA2" is NASM & GSA2 action
		// 4.
		final String[][] categories = { { "File", "Save", "Stats", "HexPatch", "HexPatch/File" },
				{ "Section Manipulation", "Move .rsrc", "Add. Seg.", "Move FilePos", "Del. Seg." },
				{ "Tools", "Automatic", "Linearize" } , {"NASM & GSA2", "NASM", "GSA2", "Init. GSA2", "Manage GSA2"} };
		for (final String[] category : categories) {
			JPanel panel = new JPanel();
			panel.setLayout(new GridLayout(2, 3));
			for (int i = 1; i < category.length; i++) {
				if (category[i] != null) {
					// A final copy of the loop index, so each listener keeps its own button's
					// number.
					final int action = i;
					JButton b = new JButton(category[i]);
					b.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent arg0) {
							// Dispatch compares the group title string, so renaming a title in
							// categories also needs the matching check changed.
							try {
								if (category[0].equals("File"))
									performFileAction(action);
								if (category[0].equals("Section Manipulation"))
									performSMAction(action);
								if (category[0].equals("NASM & GSA2"))
									performNIAction(action);
								if (category[0].equals("Tools"))
									performTAction(action);
							} catch (Exception e) {
								// Recovery after an exception: without forceUnlock, a lock left
								// taken by the failed action would block every later action.
								e.printStackTrace();
								// The kill-all safety
								ensureAllDialoguesDown();
								// And unlock the lock for releasing problems
								peLock.forceUnlock();
							}
						}
						
						private void ensureAllDialoguesDown() {
							for (JFrame jf : dialogues)
								jf.setVisible(false);
							dialogues.clear();
						}
					});
					b.setMargin(new Insets(8,8,8,8));
					b.setMinimumSize(b.getPreferredSize());
					panel.add(b);
				}
			}
			panel.setBorder(BorderFactory.createTitledBorder(category[0]));
			panel.doLayout();
			panel.setMaximumSize(panel.getPreferredSize());
			panel.setMinimumSize(panel.getPreferredSize());
			groupsPanel.add(panel);
		}
		mainPanel.add(groupsPanel, BorderLayout.CENTER);
		
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BorderLayout());
		labelPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		JLabel label = new JLabel("MAKISE/PEONS v0.1-B");
		label.setHorizontalAlignment(JLabel.LEFT);
		labelPanel.add(label,BorderLayout.WEST);
		mainPanel.add(labelPanel, BorderLayout.SOUTH);
		
		mainPanel.doLayout();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
		mainPanel.setSize(getMinimumSize());
		setContentPane(mainPanel);
		mainPanel.setSize(mainPanel.getMinimumSize());
		pack();
		setResizable(true);
	}

	private void initializeJFC() {
		if (jfc == null) {
			jfc = new JFileChooser();
			jfc.setCurrentDirectory(new File("."));
		}
	}

	private static String calculateEXEStats(PEFile peFile) {
		int actualData = 0, totalData = 0;
		for (PESection s : peFile.getSections(0)) {
			actualData += s.fileSize;
			totalData += s.rVirtualSize;
		}
		return "I/UI/T/F: " + (actualData / 1024) + "/"
				+ ((totalData - actualData) / 1024) + "/"
				+ (totalData / 1024) + "/"
				+ (peFile.workData.limit()/1024)
				+ " KIB";
	}

	private void performFileAction(int action) {
		if (!lockFile())
			return;
		// Save writes the whole array behind workData to the chosen file, then releases the lock
		// whether or not the write succeeded.
		if (action == 1) {
			try {
				initializeJFC();
				jfc.setSelectedFile(openedFile);
				if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					try (FileOutputStream fos = new FileOutputStream(jfc
							.getSelectedFile())) {
						fos.write(peFile.workData.array());
					}
					JOptionPane.showMessageDialog(this, "Savvvvvved!");
				}
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe);
			}
			peLock.unlock();
		} else if (action == 2) {
			// Stats keeps the lock until its window is closed, through the close listener.
			JFrame jf = showStats(peFile);
			dialogues.add(jf);
			jf.addWindowListener(new OnCloseWindowListener(new Runnable() {
				@Override
				public void run() {
					peLock.unlock();
				}
			}));
		} else if (action == 3) {
			// The hex patch wizard starts prefilled with NewSegmentBackend.userAssistanceLastRVA
			// and four 0x90 bytes. The wizard owns the lock from here.
			dialogues
					.add(new PEONSWizardDialog(
							this,
							new RVAAwarePatchBackend(PEFile
									.hex(NewSegmentBackend.userAssistanceLastRVA),
									"90 90 90 90"), peLock, peFile));
		} else if (action == 4) {
			// done records whether a wizard took over the lock. If the chooser is cancelled or
			// reading fails, the lock is released here instead.
			boolean done = false;
			initializeJFC();
			jfc.setDialogTitle("Choose an exported DA hexfile");
			if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				try (FileInputStream fis = new FileInputStream(jfc.getSelectedFile())) {
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					String addr = "";
					String hexData = "";
					// The first non-empty line is the address, and every following line is joined
					// with its spaces removed. For lines "4517F0", "90 90" and "C3" this gives
					// address "4517F0" and data "9090C3".
					while (br.ready()) {
						if (addr.length() == 0) {
							addr = br.readLine().trim();
						} else {
							hexData += br.readLine().trim().replaceAll(" ", "");
						}
					}
					dialogues
						.add(new PEONSWizardDialog(
								this,
								new RVAAwarePatchBackend(addr,
										hexData), peLock, peFile));
					done = true;
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, e);
				}
			}
			if (!done) {
				peLock.unlock();
			}
		} else {
			JOptionPane.showMessageDialog(this, "Oh well.");
			peLock.unlock();
		}
	}

	private void performSMAction(int action) {
		if (!lockFile())
			return;
		if (action == 1) {
			dialogues.add(new PEONSWizardDialog(this,
					new ResourceRelocationBackend(), peLock, peFile));
		} else if (action == 2) {
			dialogues.add(new PEONSWizardDialog(this,
					new NewSegmentBackend(), peLock, peFile));
		} else if (action == 3) {
			dialogues.add(new PEONSWizardDialog(this,
					new RebaseSegmentBackend(), peLock, peFile));
		} else if (action == 4) {
			dialogues.add(new PEONSWizardDialog(this,
					new DelSegmentBackend(), peLock, peFile));
		} else {
			JOptionPane.showMessageDialog(this, "Oh well.");
			peLock.unlock();
		}
	}

	// Builds a panel with an address field and a code editor; assembling the code offers a hex patch at that address.
	private JPanel showNASMPatcher(String addr, String text) {
		JPanel patcher = new JPanel();
		patcher.setLayout(new BorderLayout());
		final PEONSFancyNASMEditing fne = new PEONSFancyNASMEditing();
		fne.mainPane.setText(text);
		JPanel buttonBar = new JPanel();
		buttonBar.setLayout(new BoxLayout(buttonBar, BoxLayout.X_AXIS));
		final JTextField rvaTxt = new JTextField(addr);

		JButton b = new JButton("Assemble This");

		b.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int va = 0;
				try {
					// The field is read as hex, so "4517F0" becomes 0x4517F0. That value is used
					// as the origin for nasm and as the patch address.
					va = Integer.parseInt(rvaTxt.getText(), 16);
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(fne,
							"Memory Address was bad.");
					return;
				}

				// A null result means nasm or its setup failed, and lastError then explains why.
				byte[] data = NasmInterface.assemble(va,
						fne.mainPane.getText());

				if (data == null) {
					JOptionPane
							.showMessageDialog(fne,
									"There was an error (note, line numbers are off by 2):\r\n"
											+ NasmInterface.lastError);
				} else {
					showHexPatch(va, data);
				}
			}

		});

		buttonBar
				.add(new JLabel("Memory Addr (RVA+0x" + PEFile.hex(peFile.getImageBase()) + ") (hex):"));
		buttonBar.add(rvaTxt);

		buttonBar.add(b);

		patcher.add(fne, BorderLayout.CENTER);
		patcher.add(buttonBar, BorderLayout.NORTH);
		return patcher;
	}

	private void performNIAction(int action) {
		// The NASM patcher is a free-standing window that takes no lock; its output goes through
		// showHexPatch, which does.
		if (action == 1) {
			JFrame patcher = new JFrame("NASM Patcher");
			patcher.setLayout(new BorderLayout());
			patcher.add(showNASMPatcher("4517F0", "; Code can go here!"),
					BorderLayout.CENTER);
			patcher.pack();
			patcher.setSize(320, 240);
			patcher.setVisible(true);
			return;
		}
		if (!lockFile())
			return;
		// GSA2 follows the same done-flag pattern as HexPatch/File: the file is parsed into a
		// GSAPatchSet before the wizard opens, and a parse failure releases the lock.
		if (action == 2) {
			boolean done = false;
			initializeJFC();
			jfc.setDialogTitle("Choose a Gigantic-Set-of-Assembly v2 patchfile");
			if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				try (FileInputStream fis = new FileInputStream(jfc.getSelectedFile())) {
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					GSAPatchSet gps = new GSAPatchSet(br);
					dialogues
						.add(new PEONSWizardDialog(
								this,
								new GSAPatchBackend(gps), peLock, peFile));
					done = true;
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, e);
				}
			}
			if (!done) {
				peLock.unlock();
			}
		} else if (action == 3) {
			dialogues
					.add(new PEONSWizardDialog(
							this,
							new GSA2InitializerBackend(), peLock, peFile));
			
		} else if (action == 4) {
			// The GSA manager is given peLock in place of a wizard.
			dialogues.add(new PEONSGSAManagerJFrame(this, peFile, peLock));
		} else {
			JOptionPane.showMessageDialog(this, "Oh well.");
		}
	}
	private void performTAction(int action) {
		if (!lockFile())
			return;
		if (action == 1) {
			// Automatic needs a linear file. Otherwise the Linearize wizard opens instead, still
			// holding the lock, and the user must press Automatic again afterwards.
			if(!peFile.isLinear())
			{
				JOptionPane.showMessageDialog(this, "Unfortunately, the file is not linear. Linearize it first.");
				dialogues.add(new PEONSWizardDialog(this,
				new LinearizeBackend(), peLock, peFile));
			}else{
				
			dialogues.add(new PEONSWizardDialog(this,
					new AutomaticPatchBackend(), peLock, peFile));
			}
		} else if (action == 2) {
			dialogues.add(new PEONSWizardDialog(this,
					new LinearizeBackend(), peLock, peFile));
		} else {
			JOptionPane.showMessageDialog(this, "Oh well.");
			peLock.unlock();
		}
	}
	
	/**
	 * When another operation holds the lock (lockFile has already said so), the bytes are shown as
	 * text in their own window instead of opening a patch wizard. The text is the address, a blank
	 * line, then 40 bytes per line.
	 */
	private void showHexPatch(int va, byte[] data) {
		if (!lockFile()) {
			String hexPatch = PEFile.hex(va) + "\r\n\r\n";
			int chars = 40;
			for (byte b : data) {
				chars--;
				hexPatch = hexPatch + PEFile.hexByte(b);
				if (chars == 0) {
					hexPatch = hexPatch + "\r\n";
					chars = 40;
				}
			}
			JFrame patcher = new JFrame("HexPatch Output");
			final PEONSFancyNASMEditing fne = new PEONSFancyNASMEditing();
			fne.mainPane.setText(hexPatch);
			patcher.setContentPane(fne);
			patcher.pack();
			patcher.setVisible(true);
		} else {
			dialogues
					.add(new PEONSWizardDialog(this,
							new RVAAwarePatchBackend(va, data),
							peLock, peFile));
		}
	}

	/**
	 * Opens a window with a section graphic and a text listing, and returns it so the caller can
	 * react when it closes.
	 */
	public static JFrame showStats(PEFile peFile) {
		JFrame f = new JFrame("PEONS/Stats");

		JPanel graphicsPanel = new PEONSSecGraphicPanel(peFile
				.getSections(0), peFile.getImageSize(), peFile.workData
				.limit(), -1);
		JPanel masterPanel = new JPanel();
		masterPanel.setLayout(new BorderLayout());
		masterPanel.add(graphicsPanel, BorderLayout.CENTER);

		// Both running ends start at the header size and then advance to the end of each section
		// in its virtual and file layouts.
		int lastEndV = peFile.getHeaderSize(), lastEndF = lastEndV;
		String resText = "";
		for (PESection s : peFile.getSections(0)) {
			int spareV = s.rVirtualAddr - lastEndV;
			int spareF = s.fileAddr - lastEndF;
			// A gap line is written only when both the virtual and the file gap are nonzero. If
			// the first section is at RVA 0x1000 and file offset 0x400 with a header size of
			// 0x1000, the virtual gap is 0 and no line is added.
			if (spareV != 0 && spareF != 0) {
				// Gap before this section.
				// no-seg: RVA 401000 len 4000, FA 4000 len 400
				resText += "no-seg: "
						+ "RVA "
						+ PEFile.hex(lastEndV)
						+ " len "
						+ PEFile.hex(spareV)
						+ ", FA "
						+ PEFile.hex(lastEndF)
						+ " len "
						+ PEFile.hex(spareF)
						+ "\r\n";
			}
			resText += s.toString() + " ; In-memory address "
					+ PEFile.hex(s.rVirtualAddr + peFile.getImageBase()) 
					+ "\r\n";
			lastEndV = s.rVirtualAddr + s.rVirtualSize;
			lastEndF = s.fileAddr + s.fileSize;
		}
		resText += calculateEXEStats(peFile);
		JTextPane jtp = new JTextPane();
		jtp.setText(resText);
		jtp.setMaximumSize(new Dimension(0, 0));
		jtp.setSize(new Dimension(0, 0));
		jtp.setEditable(false);
		masterPanel.add(jtp,BorderLayout.SOUTH);
		// Now we need to set the size of the graphicsPanel and the masterPanel.
		graphicsPanel.setMinimumSize(new Dimension(0, 128));
		graphicsPanel.setSize(new Dimension(0, 128));
		// ...that should handle the graphicsPanel, now the masterPanel
		f.setContentPane(masterPanel);
		f.setMinimumSize(masterPanel.getMinimumSize());
		f.pack();
		f.setVisible(true);
		
		return f;
	}
	
	/**
	 * Takes peLock or tells the user that an operation is already running. On true, the caller
	 * owns the lock and must release it or pass it on.
	 */
	private boolean lockFile() {
		if (peLock.tryLock())
			return true;
		JOptionPane.showMessageDialog(this,
				"An operation is already in progress.");
		return false;
	}
}
