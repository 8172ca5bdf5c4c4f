/*
 * Rebuilds every section so its file offset equals its RVA, in one stage.
 */
package uk.co.talnofen.peons.backends;

import java.awt.Container;

import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;
import uk.co.talnofen.peons.data.PESectionBuilder;

public class LinearizeBackend extends IPEONSWizardBackend {

	@Override
	public String[] getUIDescription(PEFile inFile, Container c) {
		return new String[] { "s", "iLinearization makes RVA equal FA.", "iDoukutsu Assembler & co. expect this.", "gLinearize" };
	}

	@Override
	public String[] getStageNames() {
		return new String[] { "Linearizing..." };
	}

	@Override
	public int runStage(int stageNum, int[] hexParams, String[] strValues,
			PEFile file) {
		// All sections are removed by always deleting index 0, which keeps their original order.
		// Each is then rebuilt with fileAddr set to rVirtualAddr and reinserted with its
		// initialized data.
		PESection[] deletedSections = new PESection[file.getSectionCount()];
		for (int i = 0; i < deletedSections.length; i++)
			deletedSections[i] = file.deleteSection(0);
		for (int i = 0; i < deletedSections.length; i++) {
			PESectionBuilder peb = new PESectionBuilder(deletedSections[i]);
			peb.fileAddr = peb.rVirtualAddr;
			file.insertSection(peb.finalBuild(deletedSections[i].getInitializedData()));
		}
		file.fixImageSize(); // Those sections might have widened.
		return -1; //done
	}

}
