/*
 * Adds an empty section to a PE file as a one-stage wizard step. getUIDescription proposes an RVA,
 * a file position and a size; it prefers a gap between existing sections and otherwise uses the
 * space after the last one. runStage checks the user's hex values, builds a zero-filled section,
 * inserts it and recomputes the image size. It then stores the chosen RVA in a public static field
 * that any code can read.
 */
package uk.co.talnofen.peons.backends;

import java.awt.Container;

import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;
import uk.co.talnofen.peons.data.PESectionBuilder;

public class NewSegmentBackend extends IPEONSWizardBackend {
	/**
	 * Shared by all instances. It starts at 0x400000 and is overwritten by each successful
	 * runStage with the new section's RVA.
	 */
	public static int userAssistanceLastRVA = 0x400000;
	@Override
	public String[] getUIDescription(PEFile inFile, Container container) {
		PESection[] sections = inFile.getSections(0);
		// Fallback placement: the end of the last section in memory and on disk, each passed
		// through PEFile.reAlign with the matching alignment.
		int recommendSegmentRVA = PEFile.reAlign(sections[sections.length - 1].rVirtualAddr + sections[sections.length - 1].rVirtualSize, inFile.getSectionAlignment());
		int recommendSegmentFPO = PEFile.reAlign(sections[sections.length - 1].fileAddr + sections[sections.length - 1].fileSize, inFile.getFileAlignment());
		// Default size, used only when no usable gap between sections is found.
		int recommendSegmentSize = 0x10000;
		// Try to find a gap between sections - the last section is only used as the fallback above.
		for (int i = 0; i < sections.length - 1; i++) {
			int pSegmentRVA = PEFile.reAlign(sections[i].rVirtualAddr + sections[i].rVirtualSize, inFile.getSectionAlignment());
			int pSegmentFPO = PEFile.reAlign(sections[i].fileAddr + sections[i].fileSize, inFile.getFileAlignment());
			int nextSegRVA = sections[i + 1].rVirtualAddr;
			int nextSegFPO = sections[i + 1].fileAddr;
			// Plain arithmetic: if the next section starts at file offset 0x2000 and this one
			// ends, aligned, at 0x1800, the file gap is 0x800.
			int theoreticalSpaceF = nextSegFPO - pSegmentFPO;
			int theoreticalSpaceV = nextSegRVA - pSegmentRVA;
			// A gap counts only if it is positive both on disk and in memory, so sections that
			// touch or overlap are skipped.
			if ((theoreticalSpaceF > 0) && (theoreticalSpaceV > 0)) {
				// The size is bounded by both the file gap (after PEFile.deAlign) and the virtual
				// gap.
				int pSegmentSize = Math.min(PEFile.deAlign(theoreticalSpaceF, inFile.getFileAlignment()), theoreticalSpaceV);
				if (pSegmentSize > 0) {
					// you can use that
					recommendSegmentRVA = pSegmentRVA;
					recommendSegmentFPO = pSegmentFPO;
					recommendSegmentSize = pSegmentSize;
				}
			}
		}
		// The hex entries appear in the order runStage reads them: RVA as hexParams[0], file
		// position [1], virtual size [2], data size [3]. The name arrives as strParams[0]. Both
		// sizes share the same proposed value.
		return new String[] {"s", "D.makise", "+Name:",
						"D" + PEFile.hex(recommendSegmentRVA), "xRVA (hex):",
						"D" + PEFile.hex(recommendSegmentFPO), "xFile Position (hex):",
						"D" + PEFile.hex(recommendSegmentSize), "xVirtual Size (...):",
						"D" + PEFile.hex(recommendSegmentSize), "xData Size (...):",
						"gNew Segment"};
	}

	@Override
	public String[] getStageNames() {
		return new String[] {"Creating new segment..."};
	}

	@Override
	public int runStage(int stageNum, int[] hexParams, String[] strParams, PEFile file) {
		if (hexParams[0] < 0) throw new RuntimeException("Bad RVA");
		if (hexParams[1] < 0) throw new RuntimeException("Bad FLoc");
		if (hexParams[2] < 0) throw new RuntimeException("Bad VSize");
		if (hexParams[3] < 0) throw new RuntimeException("Bad FSize");
		// In int arithmetic the sum turns negative once it passes 0x7FFFFFFF, e.g. 0x7FFFF000 +
		// 0x2000, which catches a section end that wraps.
		if (hexParams[0] + hexParams[2] < 0) throw new RuntimeException("Overflow");
		if (hexParams[1] + hexParams[3] < 0) throw new RuntimeException("Overflow");
		// Builder arguments are name, false, RVA, virtual size, file position and file size. The
		// body is new byte[fileSize], which Java fills with zeros.
		PESection fabricatedSection = (new PESectionBuilder(strParams[0], false, hexParams[0], hexParams[2], hexParams[1], hexParams[3])).read().write().execute().finalBuild(new byte[hexParams[3]]);
		file.insertSection(fabricatedSection);
		file.fixImageSize();
		userAssistanceLastRVA = hexParams[0];
		// -1 means no further stage; the multi-stage backends here return the next stage index
		// instead.
		return -1;
	}
}
