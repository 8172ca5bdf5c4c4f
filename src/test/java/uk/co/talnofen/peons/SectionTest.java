/*
 * Tests the section-editing backends on SamplePE's file, whose .text, .data and .rsrc sit at RVAs
 * 0x1000, 0x3000 and 0x4000 and file addresses 0x400, 0x800 and 0xA00: patching by VA, moving
 * .rsrc with its resource tree, adding, moving and deleting sections, linearising, and the
 * automatic sizing of .gsa2. Each backend runs through SamplePE.run with typed form values, and
 * assertRefused checks both the error and that a refused run leaves the bytes as they were.
 */
package uk.co.talnofen.peons;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import uk.co.talnofen.peons.backends.AutomaticPatchBackend;
import uk.co.talnofen.peons.backends.DelSegmentBackend;
import uk.co.talnofen.peons.backends.IPEONSWizardBackend;
import uk.co.talnofen.peons.backends.LinearizeBackend;
import uk.co.talnofen.peons.backends.NewSegmentBackend;
import uk.co.talnofen.peons.backends.RVAAwarePatchBackend;
import uk.co.talnofen.peons.backends.RebaseSegmentBackend;
import uk.co.talnofen.peons.backends.ResourceRelocationBackend;
import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;
import uk.co.talnofen.peons.data.PESectionBuilder;

public class SectionTest {
	/**
	 * SamplePE.run edits a copy and imports it only after every stage and the consistency check,
	 * so a throw must leave workData byte-for-byte as snapshotted.
	 */
	static void assertRefused(IPEONSWizardBackend backend, PEFile pe, String why, String... typed) {
		byte[] before = pe.workData.array().clone();
		try {
			SamplePE.run(backend, pe, typed);
			fail("accepted");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(why));
		}
		assertArrayEquals(before, pe.workData.array());
	}

	@Test
	public void hexPatchWritesAtTheRVAOfAVA() {
		PEFile pe = SamplePE.file();
		RVAAwarePatchBackend patch = new RVAAwarePatchBackend("401010", "90 90 90 90");
		// The default shown for the address is its RVA, 0x401010 - 0x400000 = 0x1010.
		assertEquals("d00001010", patch.getUIDescription(pe, null)[1]);
		// Field one keeps its default and field two is replaced; the bytes CC 0B read back
		// little-endian as 0x0BCC.
		SamplePE.run(patch, pe, null, "CC 0B");
		assertEquals(0x0BCC, SamplePE.readInt(pe, 0x1010));
		// The file is not yet linear, so RVA 0x1010 in .text is at file offset 0x400 + 0x10 =
		// 0x410.
		assertEquals((byte) 0xCC, pe.workData.get(0x410));

		assertRefused(new RVAAwarePatchBackend("401010", "909"), pe, "divisible by 2");
		// Four bytes from RVA 0x11FE reach 0x1202, past the end of .text's 0x200 bytes at 0x1200.
		assertRefused(new RVAAwarePatchBackend("4011fe", "90909090"), pe, "isn't even in the file");
	}

	@Test
	public void moveRsrcRebasesTheResources() {
		PEFile pe = SamplePE.file();
		// New RVA 0x6000 and file address 0xC00, the old end of the file; each resource entry RVA
		// moves by the same 0x2000, and the image size becomes 0x6000 plus one 0x1000
		// section-alignment page.
		SamplePE.run(new ResourceRelocationBackend(), pe, "6000", "c00");
		PESection rsrc = pe.getSectionByName(".rsrc");
		assertEquals(0x6000, rsrc.rVirtualAddr);
		assertEquals(0xC00, rsrc.fileAddr);
		assertEquals(0x6000, pe.getResourcesRVA());
		assertArrayEquals(new int[] { 0x6088, 0x6090 }, SamplePE.resourceEntryRVAs(pe));
		assertEquals(0x7000, pe.getImageSize());

		SamplePE.run(new DelSegmentBackend(), pe, ".rsrc");
		// With no .rsrc section the backend offers no form.
		assertNull(new ResourceRelocationBackend().getUIDescription(pe, null));
	}

	@Test
	public void addSegmentFillsTheGapThenGoesAfterTheLast() {
		PEFile pe = SamplePE.file();
		// The first free RVA after .text, 0x1200 rounded up to 0x2000, with file data at 0x600
		// where .text's ends; the new section goes in at index 1.
		SamplePE.run(new NewSegmentBackend(), pe);
		PESection made = pe.getSection(1);
		assertEquals(".makise", made.getName());
		assertEquals(0x2000, made.rVirtualAddr);
		assertEquals(0x600, made.fileAddr);
		assertEquals(0x200, made.rVirtualSize);
		// A static field, so it holds whatever the latest run in this JVM set.
		assertEquals(0x2000, NewSegmentBackend.userAssistanceLastRVA);

		// No gap remains, so it goes after .rsrc at RVA 0x5000 and at the file end 0xC00; the
		// image size of 0x15000 means it takes 0x10000 of address space.
		SamplePE.run(new NewSegmentBackend(), pe, ".more");
		PESection last = pe.getSection(4);
		assertEquals(".more", last.getName());
		assertEquals(0x5000, last.rVirtualAddr);
		assertEquals(0xC00, last.fileAddr);
		assertEquals(0x15000, pe.getImageSize());
		assertEquals(0x5000, NewSegmentBackend.userAssistanceLastRVA);
	}

	@Test
	public void moveFilePosKeepsRVAAndData() {
		PEFile pe = SamplePE.file();
		byte[] data = pe.getSectionByName(".rsrc").getInitializedData();
		// Only the file position changes, from 0xA00 to 0x1000, past the old 0xC00 end, while RVA
		// and contents stay.
		SamplePE.run(new RebaseSegmentBackend(), pe, ".rsrc", "1000");
		PESection rsrc = pe.getSectionByName(".rsrc");
		assertEquals(0x1000, rsrc.fileAddr);
		assertEquals(0x4000, rsrc.rVirtualAddr);
		assertArrayEquals(data, rsrc.getInitializedData());
		assertRefused(new RebaseSegmentBackend(), pe, "Segment doesn't exist", ".nope");
	}

	@Test
	public void deleteSegmentRemovesItAndClearsTheResourceEntry() {
		PEFile pe = SamplePE.file();
		SamplePE.run(new DelSegmentBackend(), pe, ".data");
		assertNull(pe.getSectionByName(".data"));
		// Deleting .data leaves the resource directory pointing at .rsrc.
		assertEquals(SamplePE.RSRC, pe.getResourcesRVA());
		SamplePE.run(new DelSegmentBackend(), pe, ".rsrc");
		assertEquals(1, pe.getSectionCount());
		assertEquals(0, pe.getResourcesRVA());
		assertEquals(0, pe.getResourcesLen());
		// .text ends at RVA 0x1200, rounded up to one 0x1000 page gives 0x2000.
		assertEquals(0x2000, pe.getImageSize());
		assertRefused(new DelSegmentBackend(), pe, "doesn't exist", ".data");
		// The file now ends at .text, before the old .rsrc bytes; a section put back at 800 must fit.
		pe.insertSection(new PESectionBuilder(".data", false, 0x3000, 0x200, 0x800, 0x200).read().finalBuild(new byte[0x200]));
		// The buffer grows to cover the section: 0x800 + 0x200 = 0xA00.
		assertEquals(0xA00, pe.workData.limit());
	}

	@Test
	public void linearizeMakesFileAddressesEqualRVAs() {
		PEFile pe = SamplePE.file();
		PESection[] before = pe.getSections(0);
		SamplePE.run(new LinearizeBackend(), pe);
		assertTrue(pe.isLinear());
		for (PESection s : before) {
			PESection now = pe.getSectionByName(s.getName());
			// Linear means each section's file address equals its old RVA, with contents
			// unchanged.
			assertEquals(s.rVirtualAddr, now.fileAddr);
			assertArrayEquals(s.getInitializedData(), now.getInitializedData());
		}
	}

	@Test
	public void automaticAddsGsa2BeforeRsrcAndDeletesItAtSizeZero() {
		PEFile pe = SamplePE.file();
		assertRefused(new AutomaticPatchBackend(), pe, "Non-linear");
		SamplePE.run(new LinearizeBackend(), pe);
		AutomaticPatchBackend automatic = new AutomaticPatchBackend();
		// .gsa2 takes .rsrc's RVA 0x4000 with 0x10000 bytes, pushing .rsrc to 0x14000 and every
		// resource entry up by 0x10000; the completion text reports VA 0x404000.
		SamplePE.run(automatic, pe);
		assertTrue(automatic.completionText().contains("00404000"));
		PESection gsa = pe.getSectionByName(".gsa2");
		assertEquals(0x4000, gsa.rVirtualAddr);
		assertEquals(0x10000, gsa.fileSize);
		assertEquals(0x14000, pe.getSectionByName(".rsrc").rVirtualAddr);
		assertEquals(0x14000, pe.getResourcesRVA());
		assertArrayEquals(new int[] { 0x14088, 0x14090 }, SamplePE.resourceEntryRVAs(pe));
		assertTrue(pe.isLinear());

		automatic = new AutomaticPatchBackend();
		// A size of 0 deletes .gsa2, and .rsrc returns to 0x4000 with its entries.
		SamplePE.run(automatic, pe, null, "0");
		assertEquals("The segment was deleted.", automatic.completionText());
		assertNull(pe.getSectionByName(".gsa2"));
		assertEquals(SamplePE.RSRC, pe.getResourcesRVA());
		assertArrayEquals(new int[] { 0x4088, 0x4090 }, SamplePE.resourceEntryRVAs(pe));
	}

	@Test
	public void automaticResizesBeforeANonResourceSectionOnlyWhenItNeedsNoMove() {
		PEFile pe = SamplePE.file();
		SamplePE.run(new LinearizeBackend(), pe);
		SamplePE.run(new DelSegmentBackend(), pe, ".rsrc");
		SamplePE.run(new AutomaticPatchBackend(), pe);
		// .extra starts at 0x14000, right where the 0x10000-byte .gsa2 from 0x4000 ends.
		SamplePE.run(new NewSegmentBackend(), pe, ".extra", "14000", "14000", "1000", "1000");
		assertEquals(0x14000, pe.getSectionByName(".extra").rVirtualAddr);
		AutomaticPatchBackend automatic = new AutomaticPatchBackend();
		// Shrinking to 0x8000 needs no move, so .extra stays; growing to 0x20000 below would have
		// to move it and is refused.
		SamplePE.run(automatic, pe, null, "8000");
		assertTrue(automatic.completionText(), automatic.completionText().contains("00404000"));
		assertEquals(0x8000, pe.getSectionByName(".gsa2").fileSize);
		assertEquals(0x14000, pe.getSectionByName(".extra").rVirtualAddr);
		assertRefused(new AutomaticPatchBackend(), pe, "Cannot move section: .extra", null, "20000");
	}

	@Test
	public void automaticKeepsTheCsmapReserve() {
		PEFile pe = SamplePE.file();
		SamplePE.run(new LinearizeBackend(), pe);
		SamplePE.run(new NewSegmentBackend(), pe, ".csmap", "6000", "6000", "1000", "1000");
		AutomaticPatchBackend automatic = new AutomaticPatchBackend();
		// With .csmap at 0x6000 present, .gsa2 goes to RVA 0xB000, which the completion text gives
		// as VA 0x40B000.
		SamplePE.run(automatic, pe, null, "1000");
		assertTrue(automatic.completionText(), automatic.completionText().contains("0040b000"));
		assertEquals(0xB000, pe.getSectionByName(".gsa2").rVirtualAddr);
	}
}
