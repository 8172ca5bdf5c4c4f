/*
 * Applies a set of assembly patches to a PE file, one wizard stage per patch, and records how to
 * undo each one in the file's .gsa2 section. runStage picks where to assemble by patch type. A
 * Patch is assembled over the bytes at its own address. Hook and Allocation patches are assembled
 * into space appended to the section's allocated data, and a hook also gets a jump over the hooked
 * bytes from createHookHeader. Each stage reparses the GSA image from the section, adds one image
 * patch and writes the image back, so stages must run in order from 0.
 */
package uk.co.talnofen.peons.backends;

import java.awt.Container;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedList;

import uk.co.talnofen.peons.NasmInterface;
import uk.co.talnofen.peons.data.GSAImage;
import uk.co.talnofen.peons.data.GSAImagePatch;
import uk.co.talnofen.peons.data.GSAPatch;
import uk.co.talnofen.peons.data.GSAPatchSet;
import uk.co.talnofen.peons.data.GSAPatchType;
import uk.co.talnofen.peons.data.GSAReversalCommand;
import uk.co.talnofen.peons.data.PEFile;
import uk.co.talnofen.peons.data.PESection;

public class GSAPatchBackend extends IPEONSWizardBackend {
	/**
	 * NASM %define lines, one per Allocation patch applied in this run, each mapping the patch's
	 * allocLabel to its block's virtual address. They are prepended to every later patch's source,
	 * so later patches can refer to earlier allocations.
	 */
	public String labelCache = "";
	public final GSAPatchSet patchSet;
	public GSAPatchBackend(GSAPatchSet set) {
		patchSet = set;
	}
	@Override
	public String[] getUIDescription(PEFile inFile, Container c) {
		if (patchSet.patchSet.length == 0) {
			return new String[] { "iNo patches found in GSA2 file.", "iGSA2 files use '--' at line-start.", "iThe next line is a hex memory address.", "iFurther lines are NASM assembly."};
		}
		if (patchSet.patchSet.length == 1)
			return new String[] { "i" + patchSet.patchSet[0].patchType+" Name:", "i" + patchSet.patchSet[0].name, "iPatch Parameters:", "i" + patchSet.patchSet[0].describeParameters(), "gApply" };
		LinkedList<String> patches = new LinkedList<String>();
		patches.add("i"+patchSet.patchSet.length+" patches:");
		patches.add(".");
		for (GSAPatch patch : patchSet.patchSet) {
			patches.add("i"+patch.name);
			patches.add("?"+patch.describeParameters());
		}
		patches.add("i(If 'Alloc' patches exist,");
		patches.add("itreat the file as a unit.)");
		patches.add("gApply Patches");
		return patches.toArray(new String[0]);
	}

	@Override
	public String[] getStageNames() {
		// One stage per patch, so a stage number indexes patchSet.patchSet directly.
		String[] addresses = new String[patchSet.patchSet.length];
		for (int i = 0; i < addresses.length; i++)
			addresses[i] = patchSet.patchSet[i].name;
		return addresses;
	}

	@Override
	public int runStage(int stageNum, int[] hexParams, String[] strValues,
			PEFile file) {
		// Stage 0 clears allocation labels left from an earlier run, even when its patch is not
		// ticked. They then build up across the later stages of this run.
		if (stageNum == 0)
			labelCache = "";
		if (patchSet.patchSet.length == 0)
			return nextStage(stageNum, file);
		// With several patches, a stage runs only when its hexParams entry is exactly 1, and is
		// skipped otherwise. A lone patch always runs.
		if (patchSet.patchSet.length != 1)
			if (hexParams[stageNum] != 1)
				return nextStage(stageNum, file);
		int compileRVA = 0;
		int imageBase = file.getImageBase();
		boolean compileAllocation = false;
		String addHeader = "";
		PESection gsa = file.getSectionByName(".gsa2");
		if (gsa == null)
			throw new RuntimeException("Please initialize GSA2 section using Automatic & Init. GSA2.");
		GSAImage workingImage = new GSAImage(gsa.getInitializedData());
		GSAPatch patch = patchSet.patchSet[stageNum];
		switch (patch.patchType) {
		case Patch:
			// In-place patch: for example VA 0x401000 with image base 0x400000 compiles at RVA
			// 0x1000.
			compileRVA = patch.virtualAddress[0] - imageBase;
			break;
		case Hook:
			compileAllocation = true;
			// Allocated data begins 16 bytes past the section's RVA, and new blocks go at its end.
			// For example, section RVA 0x5000 with 0x20 bytes already allocated gives 0x5030.
			compileRVA = gsa.rVirtualAddr + 16 + workingImage.allocatedData.length;
			if (patch.virtualAddress[1] < patch.virtualAddress[0])
				throw new RuntimeException("A hook was in reverse.");
			// This runs before assembly because it writes the jump over the hooked range and
			// returns the source that opens the block.
			addHeader = createHookHeader(patch.virtualAddress[0],patch.virtualAddress[1],compileRVA+imageBase,workingImage, file);
			break;
		case Allocation:
			compileAllocation = true;
			compileRVA = gsa.rVirtualAddr + 16 + workingImage.allocatedData.length;
			break;
		default:
			throw new RuntimeException("TODO");
		}
		if (compileRVA < 0)
			throw new RuntimeException(patch.name+"\r\nRVA < 0?");
		// Order matters: earlier allocation labels, then the hook header, whose bytes must sit at
		// the block start, then shared defines, then the patch's own code.
		String asm = labelCache + addHeader + patchSet.definesHeader + patch.assembly;
		// Assembled at the absolute VA, so absolute references and relative jumps resolve for the
		// final location.
		byte[] data = NasmInterface.assemble(compileRVA + imageBase, asm);
		if (data == null) {
			// The exact combined source is saved in the working directory, so line numbers in
			// NASM's error match this file.
			try (FileOutputStream fos = new FileOutputStream("PEONSerr.asm")) {
				fos.write(asm.getBytes("UTF-8"));
			} catch (Exception ex) {
			}
			throw new RuntimeException(patch.name+"\r\n" + NasmInterface.lastError + "\r\nCheck PEONSerr.asm for line number.");
		}
		GSAImagePatch imgPatch = new GSAImagePatch();
		imgPatch.setName(patch.name);
		if (compileAllocation) {
			// Note that this also includes hooks!
			// [Since hooks are an allocation of themselves.]
			imgPatch.reversalCommands.add(workingImage.allocateData(data));
			if (patch.patchType == GSAPatchType.Allocation)
				labelCache = labelCache + "%define " + patch.allocLabel + " 0x" + PEFile.hex(compileRVA + imageBase) + "\r\n"; 
			if (patch.patchType == GSAPatchType.Hook) // Need to grab the hookspace for later.
			{
				// A marker with targetVA 0 and expectedValue 1 identifies a hook. createHookHeader
				// reads these markers to chain later hooks, and the reverser reads them to unhook.
				GSAReversalCommand grc = new GSAReversalCommand();
				grc.targetVA = 0;
				grc.expectedValue = 1;
				grc.targetValue = patch.virtualAddress[0]; // The correct VA for the block.
				grc.hookIndHookspace = patch.virtualAddress[1] -  patch.virtualAddress[0];
				grc.hookIndAllocBlockVA = compileRVA + imageBase; // NOTE: Includes GSA header.
				imgPatch.reversalCommands.add(grc);
			}
		} else {
			// Each byte is recorded through addEdit before it is overwritten, so the reverser can
			// restore it. A byte outside the file's data aborts the stage.
			for (int i = 0; i < data.length; i++) {
				Byte fileByte = file.getRVAByte(compileRVA + i);
				if (fileByte == null)
					throw new RuntimeException(patch.name+"\r\nAttempted to patch data that isn't even in the file.\r\nMake sure that the area you are patching is initialized data inside a valid segment.");
				imgPatch.addEdit(compileRVA + i, imageBase, file, data[i]);
				if (file.setRVAByte(compileRVA + i, data[i]) == false)
					throw new RuntimeException(patch.name+"\r\nPatching oddity, contact patchdev.");
			}
		}
		workingImage.images.add(imgPatch);
		// The image is serialised into a buffer exactly the section's file size, then copied over
		// the section in workData.
		byte[] gsa2ImageTarg = new byte[gsa.fileSize];
		ByteBuffer bbg2iTarg = ByteBuffer.wrap(gsa2ImageTarg).order(ByteOrder.LITTLE_ENDIAN);
		workingImage.save(bbg2iTarg);
		file.workData.position(gsa.fileAddr);
		file.workData.put(gsa2ImageTarg);
		file.workData.position(0);
		return nextStage(stageNum, file);
	}

	/**
	 * After the last patch the image size is fixed and -1 ends the wizard.
	 */
	private int nextStage(int stageNum, PEFile file) {
		if (stageNum < patchSet.patchSet.length - 1)
			return stageNum + 1;
		file.fixImageSize();
		return -1;
	}

	/**
	 * Writes a 5-byte jump over the hooked range (virtualAddress2 is exclusive) and builds the
	 * source that opens the hook's block. If an earlier hook marker starts at the same address
	 * with the same length, the original bytes now live in that hook's block at its VA+5. The new
	 * hook copies them from there and returns past them. A marker that starts inside the range, or
	 * one with a different length, is rejected.
	 */
	private String createHookHeader(int virtualAddress, int virtualAddress2,
			int allocTarget, GSAImage workingImage, PEFile file) { // virtualAddress2 - exclusive :)
		int imageBase = file.getImageBase();
		Iterator<GSAImagePatch> gip = workingImage.images.descendingIterator();
		int lastHookspaceAddress = virtualAddress; // replaced later if hooks present
		int lastHookRetAddress = virtualAddress2; // replaced later if hooks present
		// However, this will be correct if there are no hooks present here.
		byte[] hookSpace = new byte[virtualAddress2 - virtualAddress];
		if (hookSpace.length < 5)
			throw new RuntimeException("GSA2 file formatted incorrectly - a hook needs 5 bytes of space, the start and end of which must be instruction boundaries.");
		// Previous hook detection.
		while (gip.hasNext()) {
			GSAImagePatch ip = gip.next();
			Iterator<GSAReversalCommand> grc = ip.reversalCommands.descendingIterator();
			while (grc.hasNext()) {
				GSAReversalCommand rc = grc.next();
				if (rc.targetVA == 0) {
					if (rc.expectedValue == 1) {
						if (rc.targetValue >= virtualAddress)
							if (rc.targetValue < virtualAddress2) {
								// A collision.
								if (rc.targetValue != virtualAddress)
									throw new RuntimeException("Hook conflict, hook inside hook.");
								if (rc.hookIndHookspace != (virtualAddress2 - virtualAddress))
									throw new RuntimeException("Hook conflict, different hookspaces.");
								// The scan runs newest-first and each match overwrites both
								// addresses, so the oldest matching hook supplies them.
								lastHookspaceAddress = rc.hookIndAllocBlockVA + 5;
								lastHookRetAddress = rc.hookIndAllocBlockVA + 5 + rc.hookIndHookspace;
							}
					}
				}
			}
		}
		// Grab the old hookspace.
		for (int i = 0; i< hookSpace.length; i++) {
			Byte b = file.getRVAByte(lastHookspaceAddress + i - imageBase);
			if (b == null)
				throw new RuntimeException("Hook not in memory.");
			hookSpace[i] = b.byteValue();
		}
		// ******** RELOCATE THE HOOKSPACE ********
		potentiallyRelocateHookspace(hookSpace, (allocTarget + 5) - lastHookspaceAddress);
		String hexData = "";
		for (int i = 0; i< hookSpace.length; i++) {
			char c = ' ';
			if (i != 0)
				c = ',';
			hexData = hexData + c + "0x" + PEFile.hexByte(hookSpace[i]);
		}
		// Create the target which to place over the hook.
		byte[] finalPatch = new byte[5];
		finalPatch[0] = (byte) 0xE9;
		ByteBuffer finalPatchBB = ByteBuffer.wrap(finalPatch).order(ByteOrder.LITTLE_ENDIAN);
		// The displacement is measured from virtualAddress, not from the end of the jump
		// instruction. The jump therefore lands at allocTarget+5, past the OldHook jump, where the
		// copied original bytes run first.
		finalPatchBB.putInt(1, allocTarget - virtualAddress);
		for (int i = 0; i < finalPatch.length; i++) {
			boolean ok = file.setRVAByte(virtualAddress - imageBase + i, finalPatch[i]);
			if (!ok)
				throw new RuntimeException("Hook was OOB in memory");
		}
		// OldHook is a jmp rel32 to lastHookRetAddress, relative to allocTarget+5 where it ends.
		// It is followed by the relocated copy of the hooked bytes.
		return "OldHook: db 0xE9\r\ndd (0x" + PEFile.hex(lastHookRetAddress) + " - 0x" + PEFile.hex(allocTarget + 5) + ")\r\ndb" + hexData + "\r\n";
	}
	// Splitted off for universal functionality.
	public static void potentiallyRelocateHookspace(byte[] hookspace, int diff) {
		// Only the first instruction is inspected, and only a leading E8 (call rel32) or E9 (jmp
		// rel32) is rewritten. The reverser calls this with a negative distance to move bytes
		// back.
		ByteBuffer bb = ByteBuffer.wrap(hookspace).order(ByteOrder.LITTLE_ENDIAN);
		if ((hookspace[0] == (byte)0xE8) || (hookspace[0] == (byte)0xE9)) {
			// it's a call/jump, so relocate it.
			if (hookspace.length < 5)
				throw new RuntimeException("Hookspace is too short yet it begins with E8/E9. " +
						"(This should never happen, as there is another trigger for the same error elsewhere.)");
			// For example, displacement 0x100 moved forward by 0x4005 becomes -0x3F05, so it
			// reaches the same absolute target.
			bb.putInt(1,bb.getInt(1) - diff);
		}
	}
}
