/*
 * Deletes the section named in the wizard's single 'S' field, and fails if no section has that
 * name. If the removed section started at the resource directory address, that directory entry is
 * cleared, and the image size is recomputed afterwards.
 */
package uk.co.talnofen.peons.backends;

import java.awt.Container;

import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;

public class DelSegmentBackend extends IPEONSWizardBackend {
    @Override
    public String[] getUIDescription(PEFile inFile, Container c) {
        return new String[]{
                "iSegment to remove:", ".", "S",
                "gDelete Segment",
        };
    }

    @Override
    public String[] getStageNames() {
        return new String[]{
                "Deleting segment..."
        };
    }

    @Override
    public int runStage(int stageNum, int[] hexParams, String[] strValues, PEFile file) {
        // strValues[0] holds the text of the 'S' field.
        int s = file.getSectionNumByName(strValues[0]);
        if (s == -1)
            throw new RuntimeException("The segment doesn't exist.");
        PESection pes = file.deleteSection(s);
        if (pes.rVirtualAddr == file.getResourcesRVA()) {
            file.setResourcesRVA(0);
            file.setResourcesLen(0);
        }
        file.fixImageSize();
        return -1;
    }
}
