/*
 * Moves the .rsrc section to a new RVA and file offset. getUIDescription first requires the
 * header's resource directory RVA and length to match that section; otherwise it returns null,
 * with a message if a container is given. runStage then runs three ordered stages: remove the
 * section, rebuild the resource image relocated to the new RVA, and insert it again while updating
 * the header. The fields carry data from one stage to the next, so all three must run in order on
 * one instance.
 */
package uk.co.talnofen.peons.backends;

import java.awt.Container;

import javax.swing.JOptionPane;

import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;
import uk.co.talnofen.peons.data.PESectionBuilder;
import uk.co.talnofen.peons.data.ResourceImage;

public class ResourceRelocationBackend extends IPEONSWizardBackend {
	private PESection resourceSeg;
	private byte[] resourceImageBuf;
	@Override
	public String[] getUIDescription(PEFile peFile, Container msgBox) {
		PESection resourceSection = peFile.getSectionByName(".rsrc");
		if (resourceSection == null) {
			if (msgBox != null)
				JOptionPane.showMessageDialog(msgBox, "No .rsrc segment exists.");
			return null;
		}
		// The header's resource RVA and length must both equal the section's, because stage 1
		// rebuilds the whole section as a single resource image.
		if (peFile.getResourcesRVA() != resourceSection.rVirtualAddr) {
			if (msgBox != null)
				JOptionPane.showMessageDialog(msgBox, "Resource setup in PE header inconsistent with segment. RVA\r\nTry exporting all resources at once (.rc export in your resource editor), deleting resource segment, then putting them back in.");
			return null;
		}
		if (peFile.getResourcesLen() != resourceSection.rVirtualSize) {
			if (msgBox != null)
				JOptionPane.showMessageDialog(msgBox, "Resource setup in PE header inconsistent with segment. LEN\r\nTry exporting all resources at once (.rc export in your resource editor), deleting resource segment, then putting them back in.");
			return null;
		}
		// As stage 2 reads them, the new RVA arrives as hexParams[0] and the new file address as
		// hexParams[1].
		return new String[] {"s.rsrc", "iOld RVA:", "d" + PEFile.hex(peFile.getResourcesRVA()), "xNew RVA:", "iOld FA:", "d" + PEFile.hex(resourceSection.fileAddr), "xNew FA:", "gRelocate Resources"};
	}

	@Override
	public String[] getStageNames() {
		return new String[] {"Removing .rsrc", "Relocating RVAs", "Re-inserting .rsrc"};
	}

	@Override
	public int runStage(int stageNum, int[] hexParams, String[] strValues, PEFile file) {
		if (stageNum == 0) {
			int resourceSegInd = file.getSectionNumByName(".rsrc");
			if (resourceSegInd == -1)
				throw new RuntimeException("Resource section took a vacation.");
			resourceSeg = file.deleteSection(resourceSegInd);
			return 1;
		} else if (stageNum == 1) {
			// The image is read from the section's old RVA and its initialized data, both saved in
			// stage 0.
			ResourceImage resources = new ResourceImage(resourceSeg.rVirtualAddr, resourceSeg.getInitializedData());
			resources.relocate(0, hexParams[0]);
			resourceImageBuf = resources.toBuffer();
			return 2;
		} else if (stageNum == 2) {
			// Virtual and file sizes are kept from the old section; only the two addresses change.
			file.insertSection((new PESectionBuilder(".rsrc", false, hexParams[0], resourceSeg.rVirtualSize, hexParams[1], resourceSeg.fileSize)).read().finalBuild(resourceImageBuf));
			// Points the header at the new RVA so it matches the section again, which is the check
			// getUIDescription makes.
			file.setResourcesRVA(hexParams[0]);
			file.fixImageSize();
			return -1;
		}
		throw new RuntimeException("invalid stageNum");
	}

}
