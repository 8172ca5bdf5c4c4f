/*
 * Writes a fixed 16-byte header at the start of an existing .gsa2 section, overwriting whatever
 * was there. If the section does not exist, it fails with advice that depends on whether the image
 * is already linear.
 */
package uk.co.talnofen.peons.backends;

import java.awt.Container;

import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;

public class GSA2InitializerBackend extends IPEONSWizardBackend {
    @Override
    public String[] getUIDescription(PEFile inFile, Container c) {
        return new String[]{
                "iInitialize the .gsa2 segment",
                "iHighly toxic to existing GSA2 data",
                "gInitialize GSA2",
        };
    }

    @Override
    public String[] getStageNames() {
        return new String[]{
                "Initializing GSA2"
        };
    }

    @Override
    public int runStage(int stageNum, int[] hexParams, String[] strValues, PEFile file) {
        PESection gsa = file.getSectionByName(".gsa2");
        if (gsa == null) {
            if (file.isLinear())
                throw new RuntimeException("No .gsa2 segment. Use Automatic.");
            else
                throw new RuntimeException("No .gsa2 segment. Use Linearize, then Automatic.");
        }
        // The header is eight ASCII bytes followed by eight zero bytes, and the loop writes
        // exactly these sixteen bytes through setByte at offsets 0 to 15.
        byte[] data = {'G', 'S', 'A', '2', 'C', 'S', 'T', 'S', // header
                0, 0, 0, 0, 0, 0, 0, 0}; // no last fix
        for (int i = 0; i < 16; i++)
            gsa.setByte(i, data[i]);
        return -1;
    }
}
