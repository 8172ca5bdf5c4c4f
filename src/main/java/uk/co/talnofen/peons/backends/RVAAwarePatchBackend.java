/*
 * Writes user-supplied hex bytes into a PE file at an RVA, one byte at a time. The constructors
 * set a default address and hex text for the form. getUIDescription turns the stored address into
 * an RVA when it lies at or above the image base. After a successful run the used values become
 * the new defaults.
 */
package uk.co.talnofen.peons.backends;

import java.awt.Container;

import uk.co.talnofen.peons.data.PEFile;

public class RVAAwarePatchBackend extends IPEONSWizardBackend {
	private String defaultHexData;
	private int defaultAddr;
	/**
	 * Creates a basic custom patch item with default hex data and default RVA.
	 */
	public RVAAwarePatchBackend(String addr, String hexData) {
		// Parsed as base 16, so "401000" gives 0x401000; text that is not hex throws
		// NumberFormatException.
		defaultAddr = Integer.parseInt(addr, 16);
		defaultHexData = hexData;
	}
	public RVAAwarePatchBackend(int va, byte[] data) {
		this.defaultAddr = va;
		defaultHexData = "";
		// Concatenates PEFile.hexByte of each byte in order.
		for (byte b : data)
			defaultHexData += PEFile.hexByte(b);
	}
	@Override
	public String completionText() {
		return "The data was patched.";
	}
	@Override
	public String[] getUIDescription(PEFile inFile, Container container) {
		// With a default of 0x401000 and an image base of 0x400000 this gives 0x1000. An address
		// below the base would give a negative value, so it is taken as an RVA already.
		int addr = defaultAddr - inFile.getImageBase();
		if (addr < 0)
			addr = defaultAddr;
		return new String[] {"iRVA of patch:", "d" + PEFile.hex(addr), "xUse RVA:", "D" + defaultHexData, "+Hex Data:", "gApply"};
	}

	@Override
	public String[] getStageNames() {
		return new String[] {"Applying patch..."};
	}

	@Override
	public int runStage(int stageNum, int[] hexParams, String[] strValues, PEFile file) {
		// filter hex data
		String hxd = strValues[0].replaceAll(" ", "");
		// check hex data length
		if ((hxd.length() % 2) != 0)
			throw new RuntimeException("Hexadecimal data length should be divisible by 2.");
		// Once spaces are removed, "90 90 C3" becomes "9090C3" and yields three bytes.
		byte[] hexData = new byte[hxd.length() / 2];
		for (int i = 0; i < hexData.length; i++) {
			hexData[i] = (byte) (Integer.parseInt(hxd.substring(i * 2, i * 2 + 2), 16) & 0xFF);
		}
		for (int i = 0; i < hexData.length; i++) {
			// Stops at the first byte that setRVAByte rejects; bytes already written before it
			// remain changed.
			if (!file.setRVAByte(hexParams[0] + i, hexData[i]))
				throw new RuntimeException("Attempted to patch data that isn't even in the file.\r\nMake sure that the area you are patching is initialized data inside a valid segment.");
		}
		// Saved so the next getUIDescription shows this patch's address and text.
		defaultAddr = hexParams[0];
		defaultHexData = strValues[0];
		file.fixImageSize();
		return -1;
	}

}
