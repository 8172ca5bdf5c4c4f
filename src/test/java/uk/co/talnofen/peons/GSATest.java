/*
 * Exercises the GSA patch path on the sample: a file is linearised, given a .gsa2 section by the
 * automatic backend and initialised, then patch sets in a text format are assembled with nasm,
 * applied through GSAPatchBackend and taken out again through GSAPatchReverserBackend. Results are
 * checked on raw bytes read by RVA, with callTarget decoding the relative jumps and calls that
 * hooks write, and on the GSAImage that records what was applied.
 */
package uk.co.talnofen.peons;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.talnofen.peons.backends.AutomaticPatchBackend;
import uk.co.talnofen.peons.backends.GSA2InitializerBackend;
import uk.co.talnofen.peons.backends.GSAPatchBackend;
import uk.co.talnofen.peons.backends.GSAPatchReverserBackend;
import uk.co.talnofen.peons.backends.LinearizeBackend;
import uk.co.talnofen.peons.backends.RVAAwarePatchBackend;
import uk.co.talnofen.peons.data.GSAImage;
import uk.co.talnofen.peons.data.GSAPatchSet;
import uk.co.talnofen.peons.data.GSAPatchType;
import uk.co.talnofen.peons.data.PEFile;

public class GSATest {
	/**
	 * A %define header, then four patches: an allocation labelled mybuf, a patch at 401010 reading
	 * it, one at 401020, and a hook over 401034 to 401039, which covers the five-byte call
	 * SamplePE puts there.
	 */
	static final String SET = "%define RETVAL 0x2A\n"
			+ "--buffer\n@mybuf\ntimes 16 db 0\n"
			+ "--reader\n401010\nmov eax, [mybuf]\n"
			+ "--skipped\n401020\nmov eax, RETVAL\n"
			+ "--hook\n401034!401039\nmov dword [mybuf], eax\njmp OldHook\n";

	@BeforeClass
	public static void findNasm() {
		// A failure here fails every test in the class up front.
		assertTrue("nasm must be on PATH", NasmInterface.detect());
	}

	/**
	 * The order is required: GSA2InitializerBackend refuses a file with no .gsa2 section, and the
	 * automatic backend refuses a non-linear one.
	 */
	static PEFile gsaFile() {
		PEFile pe = SamplePE.file();
		SamplePE.run(new LinearizeBackend(), pe);
		SamplePE.run(new AutomaticPatchBackend(), pe);
		SamplePE.run(new GSA2InitializerBackend(), pe);
		return pe;
	}

	static GSAPatchSet set(String text) throws IOException {
		return new GSAPatchSet(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(text.getBytes()))));
	}

	static GSAImage image(PEFile pe) {
		return new GSAImage(pe.getSectionByName(".gsa2").getInitializedData());
	}

	/**
	 * Decodes a five-byte rel32 jump or call at va: the target is va + 5 plus the displacement at
	 * va + 1. For SamplePE's call at 0x401034 the displacement is 0x401000 - 0x401039, giving back
	 * 0x401000.
	 */
	static int callTarget(PEFile pe, int va) {
		return SamplePE.readInt(pe, va + 1 - SamplePE.BASE) + va + 5;
	}

	@Test
	public void initWritesAHeaderThatGSAImageLoads() {
		PEFile pe = SamplePE.file();
		SamplePE.run(new LinearizeBackend(), pe);
		SectionTest.assertRefused(new GSA2InitializerBackend(), pe, "No .gsa2 segment. Use Automatic.");
		SamplePE.run(new AutomaticPatchBackend(), pe);
		SamplePE.run(new GSA2InitializerBackend(), pe);
		GSAImage image = image(pe);
		assertEquals(0, image.images.size());
		assertEquals(0, image.allocatedData.length);
	}

	@Test
	public void nasmAssemblesAndItsBytesArePatchedIn() {
		assertArrayEquals(new byte[] { (byte) 0x90 }, NasmInterface.assemble(0x401000, "nop"));
		// Bad source yields null, with nasm's message kept in lastError.
		assertNull(NasmInterface.assemble(0x401000, "mov eax,"));
		assertTrue(NasmInterface.lastError, NasmInterface.lastError.contains("error"));

		// Assembled for 0x401010, so the relative displacement is only right when written at that
		// address.
		byte[] call = NasmInterface.assemble(0x401010, "call 0x401000");
		PEFile pe = SamplePE.file();
		SamplePE.run(new RVAAwarePatchBackend(0x401010, call), pe);
		assertEquals(0x401000, callTarget(pe, 0x401010));
	}

	@Test
	public void editorColoursRegistersNumbersCommentsAndStrings() throws Exception {
		final PEONSFancyNASMEditing editor = new PEONSFancyNASMEditing();
		final String text = "mov eax, 0x1F ; note\ndb 'hi'";
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				editor.mainPane.setText(text);
			}
		});
		// An empty task on the event queue, so that anything queued while the text was set has run
		// before the styles are read.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		StyledDocument doc = editor.mainPane.getStyledDocument();
		// Expected colours by token kind: mnemonic, register, hex number, comment and string, each
		// read at the first character of its token.
		Color[] expected = { Color.cyan, Color.red, new Color(0, 96, 0), Color.lightGray, Color.green };
		String[] at = { "mov", "eax", "0x1F", "; note", "'hi'" };
		for (int i = 0; i < at.length; i++)
			assertEquals(at[i], expected[i], StyleConstants.getForeground(doc.getCharacterElement(text.indexOf(at[i])).getAttributes()));
	}

	@Test
	public void patchSetReadsHeaderPatchAllocationAndHook() throws IOException {
		GSAPatchSet set = set(SET);
		// Lines read with \n come back ending in \r\n.
		assertEquals("%define RETVAL 0x2A\r\n", set.definesHeader);
		assertEquals(4, set.patchSet.length);
		assertEquals(GSAPatchType.Allocation, set.patchSet[0].patchType);
		assertEquals("mybuf", set.patchSet[0].allocLabel);
		assertEquals("reader", set.patchSet[1].name);
		assertEquals(GSAPatchType.Patch, set.patchSet[1].patchType);
		assertEquals(0x401010, set.patchSet[1].virtualAddress[0]);
		assertEquals("mov eax, [mybuf]\r\n", set.patchSet[1].assembly);
		assertEquals(GSAPatchType.Hook, set.patchSet[3].patchType);
		assertArrayEquals(new int[] { 0x401034, 0x401039 }, set.patchSet[3].virtualAddress);
	}

	@Test
	public void applyWritesPatchesAllocationsAndHookAndSkipsUnticked() throws IOException {
		PEFile pe = gsaFile();
		// The third form field is set to 0 and, as the checks show, the third patch, skipped, is
		// neither written nor recorded.
		SamplePE.run(new GSAPatchBackend(set(SET)), pe, null, null, "0", null);
		// reader: mov eax, [0x404010]
		assertEquals((byte) 0xA1, (byte) pe.getRVAByte(0x1010));
		assertEquals(0x404010, SamplePE.readInt(pe, 0x1011));
		assertEquals(0, SamplePE.readInt(pe, 0x1020));
		// The site jumps past the block's own jump, to the moved call, which still calls 401000.
		assertEquals((byte) 0xE9, (byte) pe.getRVAByte(0x1034));
		// 0x404025 is five bytes past the block start at 0x404020, which holds the jump back to
		// 0x401039; the hook's own code follows the moved call at 0x40402A.
		assertEquals(0x404025, callTarget(pe, 0x401034));
		assertEquals((byte) 0xE9, (byte) pe.getRVAByte(0x4020));
		assertEquals(0x401039, callTarget(pe, 0x404020));
		assertEquals((byte) 0xE8, (byte) pe.getRVAByte(0x4025));
		assertEquals(0x401000, callTarget(pe, 0x404025));
		// mov [0x404010], eax
		assertEquals((byte) 0xA3, (byte) pe.getRVAByte(0x402A));
		assertEquals(0x404010, SamplePE.readInt(pe, 0x402B));
		// Three images: buffer, reader and hook.
		assertEquals(3, image(pe).images.size());
	}

	@Test
	public void removingEveryPatchGivesTheFileBack() throws IOException {
		PEFile pe = gsaFile();
		byte[] before = pe.workData.array().clone();
		SamplePE.run(new GSAPatchBackend(set(SET)), pe);
		assertEquals(4, image(pe).images.size());

		// 0xFFFFFFC7 is -0x39, so the restored call at 0x401034 again targets 0x401034 + 5 - 0x39
		// = 0x401000.
		SamplePE.run(new GSAPatchReverserBackend(3, "hook"), pe);
		assertArrayEquals(new byte[] { (byte) 0xE8, (byte) 0xC7, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF },
				bytes(pe, 0x1034, 5));
		// Index 2 now holds skipped, not hook, so this reverser has no form to give.
		assertNull(new GSAPatchReverserBackend(2, "hook").getUIDescription(pe, null));
		// Each removal shifts later images down, so the rest are taken from index 0 in order.
		for (String name : new String[] { "buffer", "reader", "skipped" })
			SamplePE.run(new GSAPatchReverserBackend(0, name), pe);
		assertArrayEquals(before, pe.workData.array());
	}

	@Test
	public void hooksOnOneSiteChainAndUnchain() throws IOException {
		PEFile pe = gsaFile();
		byte[] before = pe.workData.array().clone();
		// Both hooks cover the same call: the site enters h2's block at block2 + 5, the moved call
		// there still targets 0x401000, and the jump at block2 leads into h1's block at block1 +
		// 10.
		SamplePE.run(new GSAPatchBackend(set("--h1\n401034!401039\njmp OldHook\n--h2\n401034!401039\njmp OldHook\n")), pe);
		int block1 = image(pe).images.get(0).reversalCommands.getLast().hookIndAllocBlockVA;
		int block2 = image(pe).images.get(1).reversalCommands.getLast().hookIndAllocBlockVA;
		assertEquals(block2 + 5, callTarget(pe, 0x401034));
		assertEquals(0x401000, callTarget(pe, block2 + 5));
		assertEquals(block1 + 10, callTarget(pe, block2));
		// A hook over 401030 to 401035 overlaps the hooked call at 401034 and is refused.
		SectionTest.assertRefused(new GSAPatchBackend(set("--in\n401030!401035\njmp OldHook\n")), pe, "hook inside hook");

		SamplePE.run(new GSAPatchReverserBackend(0, "h1"), pe);
		// With h1 gone, h2's leading jump returns straight to 0x401039 and the site is unchanged.
		assertEquals(0x401039, callTarget(pe, block2));
		assertEquals(block2 + 5, callTarget(pe, 0x401034));
		SamplePE.run(new GSAPatchReverserBackend(0, "h2"), pe);
		assertArrayEquals(before, pe.workData.array());
	}

	@Test
	public void aPatchOverwrittenSinceIsNotRemoved() throws IOException {
		PEFile pe = gsaFile();
		SamplePE.run(new GSAPatchBackend(set("--nops\n401010\nnop\nnop\n")), pe);
		// 0xCC over the second nop makes the bytes differ from what the patch wrote, so its
		// removal is refused and nothing changes.
		SamplePE.run(new RVAAwarePatchBackend("401011", "CC"), pe);
		SectionTest.assertRefused(new GSAPatchReverserBackend(0, "nops"), pe, "overwritten since");
	}

	static byte[] bytes(PEFile pe, int rva, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = pe.getRVAByte(rva + i);
		return b;
	}
}
