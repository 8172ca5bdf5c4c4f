/*
 * Lists the patches stored in a PE file's ".gsa2" section and lets the user remove one. The
 * constructor runs with the caller's lock held. If the section is missing or fails to parse, it
 * unlocks and returns before building or showing the window. Otherwise the lock stays held until
 * the window closes or is handed to the removal wizard, and both of those paths take the frame off
 * the parent's dialogues list.
 */
package uk.co.talnofen.peons;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.co.talnofen.peons.backends.GSAPatchReverserBackend;
import uk.co.talnofen.peons.data.GSAImage;
import uk.co.talnofen.peons.data.GSAImagePatch;
import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;

public class PEONSGSAManagerJFrame extends JFrame {
	public PEFile peFile;
	public CodeSegmentationLock peLock;
	public GSAImage image;
	public PEONSControlJFrame parent;
	
	public PEONSGSAManagerJFrame(PEONSControlJFrame control, PEFile file, CodeSegmentationLock lock) {
		parent = control;
		peFile = file;
		peLock = lock;
		
		PESection gsa = peFile.getSectionByName(".gsa2");
		if (gsa == null) {
			JOptionPane.showMessageDialog(null, "Need to Linearize->Automatic->Init.GSA2");
			lock.unlock();
			return;
		}
		
		try {
			image = new GSAImage(gsa.getInitializedData());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Corrupt or missing GSA2 data - may need to Init.GSA2.\r\n("+e+" during GSA2 load)\r\nIf GSA2 was already inited, do not re-init.");
			lock.unlock();
			return;
		}
		addWindowListener(new OnCloseWindowListener(new Runnable() {
			@Override
			public void run() {
				// peLock is nulled after unlocking so that a second close notification cannot
				// unlock it twice.
				if (peLock != null) {
					peLock.unlock();
					peLock = null;
				}
				removeMe();
			}
		}));
		setLayout(new BorderLayout());
		
		DefaultListModel patchList = new DefaultListModel();
		final JList jPatchList = new JList(patchList);
		jPatchList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// List positions follow image.images order, so the selected index given to
		// GSAPatchReverserBackend is that patch's position in the image.
		for (GSAImagePatch patch : image.images) {
			patchList.addElement(patch.getName());
		}

		add(jPatchList, BorderLayout.CENTER);
		
		JPanel buttonBar = new JPanel();
		buttonBar.setLayout(new BoxLayout(buttonBar, BoxLayout.X_AXIS));
		final JButton removeButton = new JButton("Remove Patch");
		removeButton.setEnabled(false);
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// The lock passes to the wizard instead of being released here, so the PE file
				// stays locked while the reversal runs.
				parent.dialogues.add(new PEONSWizardDialog(parent,
						new GSAPatchReverserBackend(jPatchList.getSelectedIndex(), (String) jPatchList.getSelectedValue()), peLock, peFile).autoClosing());
				removeMe();
				dispose();
			}
		});
		buttonBar.add(removeButton);
		
		int usedSize = image.getSize();
		double fraction = usedSize;
		fraction /= gsa.fileSize;
		// Share of the section's file size in use, rounded up to one decimal: 300 of 4096 bytes
		// gives 0.0732, which times 1000 is 73.24, ceil 74, shown as 7.4%.
		buttonBar.add(new JLabel(" " + ((Math.ceil(fraction * 1000)) / 10.0) + "% "));
		JProgressBar usedSpace = new JProgressBar();
		usedSpace.setToolTipText("Used Space In GSA Segment");
		usedSpace.setMinimum(0);
		usedSpace.setMaximum(gsa.fileSize);
		usedSpace.setValue(usedSize);
		buttonBar.add(usedSpace);
		
		jPatchList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent listSelectionEvent) {
				int selectedIndex = jPatchList.getSelectedIndex();
				// getSelectedIndex is -1 when nothing is selected, which keeps the button
				// disabled.
				removeButton.setEnabled(selectedIndex != -1);
			}
		});
		add(buttonBar, BorderLayout.SOUTH);
		
		setSize(256, 256);
		pack();
		setVisible(true);
	}

	private void removeMe() {
		parent.dialogues.remove(this);
	}
}
