/*
 * Undoes one applied patch in a single stage; the patch is identified by its index in the .gsa2
 * image and checked against its displayed name. Its reversal commands are replayed newest-first.
 * Commands with a nonzero targetVA restore a dword that still holds the patched value. Marker
 * commands, which have targetVA 0, either release an allocation or unhook. Hooks on the same
 * address form a chain through the image's patch list, so fixupHook looks at the neighbouring
 * patches to splice this one out. Finally the image without this patch is written back over the
 * section.
 */
package uk.co.talnofen.peons.backends;

import java.awt.Container;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import uk.co.talnofen.peons.data.GSAImage;
import uk.co.talnofen.peons.data.GSAImagePatch;
import uk.co.talnofen.peons.data.GSAReversalCommand;
import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;

public class GSAPatchReverserBackend extends IPEONSWizardBackend {
	/**
	 * The name expected at patchId. getUIDescription fails with null if the section is missing,
	 * the index is out of range or the name differs, which rejects a stale selection.
	 */
	public String uiText = null;
	public int patchId;
	public GSAPatchReverserBackend(int selectedIndex, String selectedValue) {
		patchId = selectedIndex;
		uiText = selectedValue;
	}
	@Override
	public String[] getUIDescription(PEFile inFile, Container c) {
		PESection gsa = inFile.getSectionByName(".gsa2");
		if (gsa == null)
			return null;
		GSAImage workingImage = new GSAImage(gsa.getInitializedData());
		if (workingImage.images.size() <= patchId)
			return null;
		GSAImagePatch p = workingImage.images.get(patchId);
		if (!p.getName().equals(uiText))
			return null;
		return new String[] { "iPatch:", "i" + uiText, "gUndo Patch" };
	}

	@Override
	public String[] getStageNames() {
		return new String[] {"Removing patch..."};
	}

	@Override
	public int runStage(int stageNum, int[] hexParams, String[] strValues,
			PEFile file) {
		PESection gsa = file.getSectionByName(".gsa2");
		if (gsa == null)
			throw new RuntimeException("Please initialize GSA2 section using Automatic & Init. GSA2.");
		GSAImage workingImage = new GSAImage(gsa.getInitializedData());
		GSAImagePatch p = workingImage.images.get(patchId);
		// Replaying newest-first means that when edits overlap, the value restored last is the one
		// recorded first.
		Iterator<GSAReversalCommand> grci = p.reversalCommands.descendingIterator();
		while (grci.hasNext()) {
			GSAReversalCommand grc = grci.next();
			if (grc.targetVA == 0) {
				switch (grc.expectedValue) {
				case 0:
					/* Deallocation. */
					deallocator(grc, workingImage);
					break;
				case 1:/* Hook. */
					fixupHook(grc, workingImage, gsa.rVirtualAddr + file.getImageBase(), file);
					break;
				default:
					throw new RuntimeException("Cannot handle special case " + grc.expectedValue);
				}
			} else {
				// The dword must still equal the value the patch wrote. Otherwise a later change
				// overlaps it and removal stops.
				int dword = readDword(file, grc.targetVA);
				if (dword != grc.expectedValue)
					throw new RuntimeException("Areas of the patch have been overwritten since, so this patch cannot be safely removed.\r\n" +
							"Undo the patch near " + PEFile.hex(grc.targetVA) + " to continue.");
				writeDword(file, grc.targetVA, grc.targetValue);
			}
		}
		workingImage.images.remove(patchId);
		byte[] gsa2ImageTarg = new byte[gsa.fileSize];
		ByteBuffer bbg2iTarg = ByteBuffer.wrap(gsa2ImageTarg).order(ByteOrder.LITTLE_ENDIAN);
		workingImage.save(bbg2iTarg);
		file.workData.position(gsa.fileAddr);
		file.workData.put(gsa2ImageTarg);
		file.workData.position(0);
		return -1;
	}
	/**
	 * Blocks are appended in patch order, so any later allocation sits after this one. The first
	 * later allocation marker found absorbs this block's size, so the space is freed together with
	 * it. For example, 0x20 added to a later 0x10 gives 0x30. Only when no later allocation exists
	 * is the size handed to deallocateData.
	 */
	private void deallocator(GSAReversalCommand grc, GSAImage workingImage) {
		/* Special handling required. */
		// Find the next deallocation & adjust it.

		for (int i = patchId + 1; i < workingImage.images.size(); i++) {
			GSAImagePatch gip = workingImage.images.get(i);
			for (GSAReversalCommand grc2 : gip.reversalCommands) {
				if (grc2.targetVA == 0) {
					if (grc2.expectedValue == 0) {
						// Adjust that one.
						grc2.targetValue += grc.targetValue;
						return;
					}
				}
			}
		}
		// If we're still here, no later allocation took over the size.
		workingImage.deallocateData(grc.targetValue);
	}

	private void fixupHook(GSAReversalCommand grc,
			GSAImage workingImage, int gsaBase, PEFile file) {
		int imageBase = file.getImageBase();
		int beforeHookAddress = 0;
		int afterHookAddress = 0;
		// The destination of the jump now at the hooked address is its rel32 plus the address just
		// after it. For example, a jump at 0x401000 with displacement 0x4030 lands at 0x405035.
		int originalJmpAddr = readDword(file, grc.targetValue+1) + (grc.targetValue+5);
		boolean lastHook = true;
		boolean firstHook = true;
		// The nearest later hook on the same address gives afterHookAddress, and the nearest
		// earlier one gives beforeHookAddress. Either may be absent.
		for (int i = patchId + 1; i < workingImage.images.size(); i++) {
			GSAImagePatch gip = workingImage.images.get(i);
			for (GSAReversalCommand grc2 : gip.reversalCommands) {
				if (grc2.targetVA == 0) {
					if (grc2.expectedValue == 1) {
						if (grc2.targetValue == grc.targetValue) {
							// Conflict!
							lastHook = false;
							afterHookAddress = grc2.hookIndAllocBlockVA;
							break;
						}
					}
				}
			}
			if (!lastHook)
				break;
		}
		for (int i = patchId - 1; i >= 0; i--) {
			GSAImagePatch gip = workingImage.images.get(i);
			for (GSAReversalCommand grc2 : gip.reversalCommands) {
				if (grc2.targetVA == 0) {
					if (grc2.expectedValue == 1) {
						if (grc2.targetValue == grc.targetValue) {
							// Conflict!
							firstHook = false;
							beforeHookAddress = grc2.hookIndAllocBlockVA;
							break;
						}
					}
				}
			}
			if (!firstHook)
				break;
		}
		// As the last hook in its chain, this hook's block must be the target of the hooked jump,
		// 5 bytes into the block, as createHookHeader wrote it.
		if (lastHook)
			if (originalJmpAddr != grc.hookIndAllocBlockVA + 5)
				throw new RuntimeException("Supposedly last hook but the jump address doesn't point in the right place.\r\n" +
						"Possible conflict going on, try undoing later patches.");
		// If this is the only hook, the original bytes are copied back from its block's VA+5 to
		// the hooked address, with a leading call or jump relocated back.
		if (lastHook)
			if (firstHook) {
				// Copy the hookspace backup back from the image.
				byte[] data = new byte[grc.hookIndHookspace];
				for (int i = 0; i < grc.hookIndHookspace; i++) {
					Byte b = file.getRVAByte(grc.hookIndAllocBlockVA + 5 + i - imageBase);
					if (b == null)
						throw new RuntimeException("Could not revert hook - Backup data is in memory that doesn't exist, somehow.");
					data[i] = b.byteValue();
				}
				GSAPatchBackend.potentiallyRelocateHookspace(data, grc.targetValue - (grc.hookIndAllocBlockVA + 5));
				for (int i = 0; i < grc.hookIndHookspace; i++)
					if (!file.setRVAByte(grc.targetValue + i - imageBase, data[i]))
						throw new RuntimeException("Could not revert hook - Hook target is in memory that doesn't exist, somehow.");
			} else {
				// Get the new target.
				int newTarget = beforeHookAddress + 5;
				// If this is the last hook but not the first, the hooked jump is redirected to the
				// previous hook's copied bytes.
				writeDword(file, grc.targetValue + 1, newTarget - (grc.targetValue + 5));
			}
		else // A later hook chains through this one.
		{
			// Get the correct produced target.
			int newTarget = grc.targetValue + grc.hookIndHookspace;
			if (!firstHook)
				newTarget = beforeHookAddress + 5 + grc.hookIndHookspace;
			// A later hook's OldHook jump returns into this hook's copy. It is retargeted past the
			// original range if this hook is first, or past the previous hook's copy otherwise.
			// Its displacement sits at afterHookAddress+1 and is measured from afterHookAddress+5.
			writeGSADword(workingImage, gsaBase, afterHookAddress + 1, newTarget - (afterHookAddress + 5));
		}
	}
	private void writeGSADword(GSAImage workingImage, int gsaBase, int offset,
			int data) {
		// The VA becomes an index into allocatedData, for example 0x405031 with gsaBase 0x405000
		// gives 0x21. The bound check requires all four bytes to fit, and they are written
		// least-significant first.
		offset -= gsaBase + 16;
		if ((offset >= 0) && (offset < workingImage.allocatedData.length - 3)) {
			workingImage.allocatedData[offset] = (byte)(data & 255);
			workingImage.allocatedData[offset + 1] = (byte)((data >> 8) & 255);
			workingImage.allocatedData[offset + 2] = (byte)((data >> 16) & 255);
			workingImage.allocatedData[offset + 3] = (byte)((data >> 24) & 255);
			return;
		}
		throw new RuntimeException("Attempted to write into GSA section, but value wasn't in the GSA section.");
	}
	private int readDword(PEFile file, int targetVA) {
		int imageBase = file.getImageBase();
		String uhoh = "Some part of the reversal instructions are broken, as they point to addresses which don't exist.\r\nRecovery is not possible.";
		// Each of the four bytes must exist in the file. They are combined by
		// GSAImagePatch.construct4b.
		Byte byte0 = file.getRVAByte(targetVA - imageBase);
		if (byte0 == null)
			throw new RuntimeException(uhoh);
		Byte byte1 = file.getRVAByte(targetVA - imageBase + 1);
		if (byte1 == null)
			throw new RuntimeException(uhoh);
		Byte byte2 = file.getRVAByte(targetVA - imageBase + 2);
		if (byte2 == null)
			throw new RuntimeException(uhoh);
		Byte byte3 = file.getRVAByte(targetVA - imageBase + 3);
		if (byte3 == null)
			throw new RuntimeException(uhoh);
		return GSAImagePatch.construct4b(byte0, byte1, byte2, byte3);

	}
	private void writeDword(PEFile file, int targetVA, int data) {
		int imageBase = file.getImageBase();
		String uhoh = "Some part of the reversal instructions are broken, as they point to addresses which don't exist.\r\nRecovery is not possible.";
		// Written least-significant byte first. A byte outside the file stops with the same error
		// as readDword.
		boolean ok = file.setRVAByte(targetVA - imageBase, (byte) (data & 255));
		if (!ok)
			throw new RuntimeException(uhoh);
		ok = file.setRVAByte(targetVA - imageBase + 1, (byte) ((data >> 8) & 255));
		if (!ok)
			throw new RuntimeException(uhoh);
		ok = file.setRVAByte(targetVA - imageBase + 2, (byte) ((data >> 16) & 255));
		if (!ok)
			throw new RuntimeException(uhoh);
		ok = file.setRVAByte(targetVA - imageBase + 3, (byte) ((data >> 24) & 255));
		if (!ok)
			throw new RuntimeException(uhoh);
	}

}
