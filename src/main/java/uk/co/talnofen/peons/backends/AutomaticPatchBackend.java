/*
 * Adds, resizes or removes a named section in a linear PE image, moving a trailing resource
 * section out of the way when the new section would overlap it. runStage works as a state machine:
 * stage 0 validates the file, backs up and deletes any existing section of that name, and plans
 * the addresses; stage 1 checks and removes the resource section; stage 2 relocates it and inserts
 * it again; stage 3 inserts the new section and fixes the image size. The public fields carry the
 * plan from one stage to the next, so the stages must run in order on the same instance.
 */
package uk.co.talnofen.peons.backends;

import java.awt.Container;

import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;
import uk.co.talnofen.peons.data.PESectionBuilder;
import uk.co.talnofen.peons.data.ResourceImage;

public class AutomaticPatchBackend extends IPEONSWizardBackend {
    public int segmentVA = 0;
    public byte[] segmentContents = null;
    public PESection sectionToMove;
    public int sectionMoveTargetRVA = 0;
    public boolean segmentMoveRequired = false;

    @Override
    public String[] getUIDescription(PEFile inFile, Container c) {
        String defSeg = ".gsa2";
        // The default size is the existing section's virtual size, or 65536 when that section is
        // missing. hexParams[0] and strValues[0] come from the 'x' and '+' entries respectively.
        PESection oldMakise = inFile.getSectionByName(defSeg);
        // worst case
        int makiseSize = 65536;
        if (oldMakise != null)
            makiseSize = oldMakise.rVirtualSize;
        return new String[]{
                "s", "D" + defSeg, "+Segment Name", "iDo not call the segment .gsa2 unless you are using GSA2. Thanks!",
                ".", "D" + PEFile.hex(makiseSize), "xSegment Size (hex)",
                "gAdd/Resize Segment",
        };
    }

    @Override
    public String[] getStageNames() {
        return new String[]{
                "Backing up any old segment contents...",
                "Moving resources", "Moving resources...", "Re-inserting segment..."
        };
    }

    @Override
    public String completionText() {
        if (segmentContents.length == 0)
            return "The segment was deleted.";
        return "Done!\r\nThe segment memory address is " + PEFile.hex(segmentVA) + " - note this down! It will be useful.\r\nAs this executable has been linearized, you can use Doukutsu Assembler with the new segment.";
    }

    @Override
    public int runStage(int stageNum, int[] hexParams, String[] strValues, PEFile file) {
        int paramSegSize = hexParams[0];
        String paramSegName = strValues[0];
        int reqA = file.getSectionAlignment();
        int reqF = file.getFileAlignment();
        // When the file alignment is the larger of the two, the values are swapped and must divide
        // evenly. For example, a file alignment of 0x1000 and a section alignment of 0x200 become
        // reqA 0x1000 and reqF 0x200, and pass because 0x1000 % 0x200 is 0.
        if (reqF > reqA) {
            // swap them
            reqF = reqA;
            reqA = file.getFileAlignment();
            if ((reqA % reqF) != 0)
                throw new RuntimeException("Incompatible alignment settings in file???");
        }
        switch (stageNum) {
            case 0: {
                boolean cannotSafelyMove = false;
                // check
                for (PESection pes : file.getSections(0))
                    if (pes.rVirtualAddr != pes.fileAddr)
                        throw new RuntimeException("Non-linear executable.\r\nThis could be automatically handled, but you probably want it to be linear anyway for Doukutsu Assembler support.");
                // backup
                segmentContents = new byte[0];
                // An existing section with this name is saved and then removed, and its address is
                // reused for the new section. The section that followed it, if any, becomes the
                // candidate to move, and if more than one section followed, moving is ruled out.
                PESection oldSeg = file.getSectionByName(paramSegName);
                if (oldSeg != null) {
                    segmentContents = oldSeg.getInitializedData();
                    // segment VA should be preserved
                    segmentVA = oldSeg.rVirtualAddr + file.getImageBase();
                    // no need to take two steps here
                    // delete now, preserve step within the current phase afterwards
                    int id = file.idOfSection(oldSeg);
                    file.deleteSection(id);
                    // was it the last section?
                    if (file.getSectionCount() > id) {
                        sectionToMove = file.getSection(id);
                        // and was this section directly before the last section?
                        if (file.getSectionCount() != (id + 1))
                            cannotSafelyMove = true;
                    }
                } else {
                    // get nearest VA
                    int lastRVA = 0;
                    int lastPrevRVA = 0;
                    boolean found = false;
                    // found and sectionToMove are reset on every pass, so only the final section
                    // counts. If the final section is the resource section, the new segment takes
                    // its start address and the resources move after it; otherwise the segment
                    // goes after the last section. A .csmap section is treated as 16384 bytes
                    // longer.
                    for (PESection pes : file.getSections(0)) {
                        found = false;
                        sectionToMove = null;
                        if (pes.rVirtualAddr == file.getResourcesRVA()) {
                            found = true;
                            sectionToMove = pes;
                        }
                        lastPrevRVA = lastRVA;
                        int vs = pes.rVirtualSize;
                        if (pes.getName().equals(".csmap"))
                            vs += 16384;
                        lastRVA = PEFile.reAlign(pes.rVirtualAddr + vs, reqA);
                    }
                    if (found) {
                        // DOUKUTSU.EXE - move last, but overwrite invalid resource data
                        segmentVA = lastPrevRVA + file.getImageBase();
                    } else {
                        // doesn't have a resource section, so can stand
                        segmentVA = lastRVA + file.getImageBase();
                    }
                }
                // fix up what is contents now
                int fs = PEFile.reAlign(paramSegSize, reqA);
                byte[] idata = new byte[fs];
                // This copy pads with zeros or truncates: 0x800 old bytes placed in a 0x2000
                // buffer keep their values followed by zeros, while a smaller buffer keeps only
                // its own length.
                for (int i = 0; (i < segmentContents.length) && (i < idata.length); i++)
                    idata[i] = segmentContents[i];
                segmentContents = idata;
                // fix up movement targets
                if (sectionToMove == null)
                    return 3; // no movement needed
                sectionMoveTargetRVA = PEFile.reAlign(segmentVA + paramSegSize, reqA) - file.getImageBase();
                // movement needed or not?
                segmentMoveRequired = sectionToMove.rVirtualAddr < sectionMoveTargetRVA;
                // When more than one section followed the deleted one, only the no-move case can
                // go on, and it goes straight to insertion.
                if (cannotSafelyMove) {
                    if (segmentMoveRequired)
                        throw new RuntimeException("Something unmovable in front of segment, can't do anything about it.");
                    // well we can handle it afterwards
                    return 3;
                }
                return 1;
            }
            case 1: {
                // Make Sure
                if (sectionToMove.rVirtualAddr != file.getResourcesRVA()) {
                    if (!segmentMoveRequired)
                        return 3;
                    throw new RuntimeException("Cannot move section: " + sectionToMove.getName());
                }
                if (sectionToMove.rVirtualSize != file.getResourcesLen()) {
                    if (!segmentMoveRequired)
                        return 3;
                    throw new RuntimeException("Resources length doesn't match up");
                }
                // kill
                sectionToMove = file.deleteSection(file.idOfSection(sectionToMove));
                return 2;
            }
            case 2: {
                // The resource data is rebuilt for the new address, and the new section uses the
                // same value for its virtual and file address, so the image stays linear.
                ResourceImage resources = new ResourceImage(sectionToMove.rVirtualAddr, sectionToMove.getInitializedData());
                resources.relocate(0, sectionMoveTargetRVA);
                byte[] resourceImageBuf = resources.toBuffer();
                // and insert the new section
                file.insertSection(
                        new PESectionBuilder(sectionToMove.getName(), false, sectionMoveTargetRVA, sectionToMove.rVirtualSize, sectionMoveTargetRVA, sectionToMove.fileSize)
                                .read().finalBuild(resourceImageBuf));
                // now fix resources pointer
                file.setResourcesRVA(sectionMoveTargetRVA);
                return 3;
            }
            case 3: {
                // An empty buffer inserts no section, so the old section stays deleted and
                // completionText reports that.
                if (segmentContents.length != 0) {
                    int rva = segmentVA - file.getImageBase();
                    PESectionBuilder peb = new PESectionBuilder(paramSegName, false, rva, segmentContents.length, rva, segmentContents.length)
                            .read().write().execute();
                    file.insertSection(peb.finalBuild(segmentContents));
                }
                file.fixImageSize();
                return -1;
            }
        }
        // Any other stage number ends the run.
        return -1;
    }
}
