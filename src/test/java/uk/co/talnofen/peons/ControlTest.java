/*
 * Checks the control side against the in-memory sample from SamplePE: PEFile parsing and its
 * refusal of broken headers, reloading of edited bytes, the text of the stats window, and the lock
 * on the loaded file that a stats or wizard window holds until its frame is closed. Windows are
 * searched with find, which walks the Swing component tree, so no references to the widgets inside
 * them are needed.
 */
package uk.co.talnofen.peons;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.Test;

import uk.co.talnofen.peons.backends.IPEONSWizardBackend;
import uk.co.talnofen.peons.backends.LinearizeBackend;
import uk.co.talnofen.peons.data.PEFile;

public class ControlTest {
	@Test
	public void startLoadsThePEFileAndRefusesBrokenOnes() {
		PEFile pe = SamplePE.file();
		assertEquals(3, pe.getSectionCount());
		assertEquals(".rsrc", pe.getSection(2).getName());
		assertFalse(pe.isLinear());

		byte[] noSignature = SamplePE.bytes();
		// SamplePE stores 0x80 at 0x3C and puts the PE signature there, so this breaks the
		// signature.
		noSignature[0x80] = 'X';
		assertRefused(noSignature, "'PE'/P");
		byte[] wrongSize = SamplePE.bytes();
		// SamplePE's optional header starts at 0x98 and holds the image size 0x5000 at +0x38;
		// 0x6000 makes the stored size wrong.
		ByteBuffer.wrap(wrongSize).order(ByteOrder.LITTLE_ENDIAN).putInt(0x98 + 0x38, 0x6000);
		assertRefused(wrongSize, "Image Size is incorrect");
	}

	/**
	 * Passes only when the constructor throws a RuntimeException whose message contains why; fail
	 * raises an AssertionError, which this catch does not take, so an accepted file still fails.
	 */
	private static void assertRefused(byte[] data, String why) {
		try {
			new PEFile(data);
			fail("accepted");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(why));
		}
	}

	@Test
	public void savedBytesLoadAgainWithTheChange() {
		PEFile pe = SamplePE.file();
		SamplePE.run(new LinearizeBackend(), pe);
		// Parsing the work buffer afresh shows the linear layout is in the bytes themselves, not
		// only in the loaded section objects.
		PEFile saved = new PEFile(pe.workData.array().clone());
		assertTrue(saved.isLinear());
		assertEquals(0x3000, saved.getSectionByName(".data").fileAddr);
	}

	@Test
	public void statsListsSectionsGapsAndFigures() {
		JFrame stats = PEONSControlJFrame.showStats(SamplePE.file());
		String text = find(stats, JTextPane.class).get(0).getText();
		stats.dispose();
		assertTrue(text, text.contains(".text: RVA 00001000 VS 00000200 VE 00001200 ; FA 00000400 FS 00000200 FE 00000600 ; In-memory address 00401000"));
		assertFalse(text, text.contains("no-seg: RVA 00000400"));
		// The gap runs from .text's end at RVA 0x1200 to .data at 0x3000, 0x1E00 long; in the file
		// it is 0x600 to 0x800.
		assertTrue(text, text.contains("no-seg: RVA 00001200 len 00001e00, FA 00000600 len 00000200\r\n.data: RVA 00003000"));
		assertTrue(text, text.contains(".rsrc: RVA 00004000 VS 00000100 VE 00004100 ; FA 00000a00 FS 00000200 FE 00000c00 ; In-memory address 00404000"));
		assertTrue(text, text.endsWith("I/UI/T/F: 1/0/1/3 KIB"));
	}

	@Test
	public void closingStatsOrAWizardByTheFrameFreesTheLock() {
		PEONSControlJFrame control = new PEONSControlJFrame(SamplePE.file(), new File("sample.exe"), false);
		List<AbstractButton> buttons = find(control, AbstractButton.class);
		assertEquals(14, buttons.size());
		for (String job : new String[] { "Stats", "Linearize" }) {
			button(buttons, job).doClick();
			// While the window is open the lock cannot be taken from here.
			assertFalse(job, control.peLock.tryLock());
			JFrame window = control.dialogues.getLast();
			if (job.equals("Linearize"))
				assertTrue(window instanceof PEONSWizardDialog);
			// A dispatched WINDOW_CLOSING reaches windowClosing listeners as the frame control
			// would, and that is what releases the lock; dispose alone would not.
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			assertTrue(job, control.peLock.tryLock());
			// The successful tryLock must be undone so the next job can take the lock.
			control.peLock.unlock();
			window.dispose();
		}
		control.dispose();
	}

	@Test
	public void aWizardFormGivesEachStringEntryItsOwnField() {
		IPEONSWizardBackend backend = new IPEONSWizardBackend() {
			public String[] getUIDescription(PEFile inFile, Container c) {
				// The dialog reads this form entry by entry; the checks below expect two text
				// fields from it, held in the same order in strValueSelectors.
				return new String[] { "#Note:", "+Name:", "gOK" };
			}

			public String[] getStageNames() {
				return new String[0];
			}

			public int runStage(int stageNum, int[] hexParams, String[] strValues, PEFile file) {
				return -1;
			}
		};
		PEONSControlJFrame control = new PEONSControlJFrame(SamplePE.file(), new File("sample.exe"), false);
		PEONSWizardDialog wizard = new PEONSWizardDialog(control, backend, control.peLock, control.peFile);
		List<JTextField> fields = find(wizard, JTextField.class);
		wizard.dispose();
		control.dispose();
		assertEquals(2, fields.size());
		assertArrayEquals(fields.toArray(), wizard.strValueSelectors);
	}

	private static AbstractButton button(List<AbstractButton> buttons, String text) {
		for (AbstractButton b : buttons)
			if (b.getText().equals(text))
				return b;
		throw new AssertionError(text);
	}

	/**
	 * Depth-first in getComponents order; a child that matches is collected but not searched
	 * further, so matches nested inside a match are not returned.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			else if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
}
