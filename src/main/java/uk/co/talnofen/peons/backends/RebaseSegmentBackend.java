/*
 * Moves an existing section to a new file offset in two stages. Stage 0 removes the named section
 * and keeps it in a field. Stage 1 rebuilds it with the new file address and its old data, then
 * inserts it. Stage 1 therefore needs stage 0 to have run first on the same instance.
 */
package uk.co.talnofen.peons.backends;

import java.awt.Container;

import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;
import uk.co.talnofen.peons.data.PESectionBuilder;

public class RebaseSegmentBackend extends IPEONSWizardBackend {
	private PESection deletedSegment;

	@Override
	public String[] getUIDescription(PEFile inFile, Container container) {
		return new String[] {"iTarget Segment:", "!", "D00001000", "xNew FileAddr", "gChange FileAddr Of Segment"};
	}

	@Override
	public String[] getStageNames() {
		return new String[] {"Deleting segment...", "Putting back segment..."};
	}

	@Override
	public int runStage(int stageNum, int[] hexParams, String[] strValues, PEFile file) {
		if (stageNum == 0) {
			int sectionNum = file.getSectionNumByName(strValues[0]);
			if (sectionNum == -1)
				throw new RuntimeException("Segment doesn't exist!");
			deletedSegment = file.deleteSection(sectionNum);
			// Returning 1 makes stage 1 the next stage to run.
			return 1;
		} else if (stageNum == 1) {
			PESectionBuilder relocatedSegment = new PESectionBuilder(deletedSegment);
			// Only the file address changes; every other value is copied from the removed section.
			relocatedSegment.fileAddr = hexParams[0];
			file.insertSection(relocatedSegment.finalBuild(deletedSegment.getInitializedData()));
			return -1;
		}
		throw new RuntimeException("stage number weird");
	}

}
