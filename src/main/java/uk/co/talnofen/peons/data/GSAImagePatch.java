/*
 * Represents one named patch record inside a GSAImage: a 64-byte name and a list of reversal
 * commands. addEdit turns a one-byte change at an RVA into a command on the 4-byte word that
 * contains it, storing the word before and after the change. load and getSize follow the record
 * layout that GSAImage.save writes.
 */
package uk.co.talnofen.peons.data;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class GSAImagePatch {
	/**
	 * Always 64 bytes; stored and read as-is, with zero padding.
	 */
	public byte[] name = new byte[64];
	public LinkedList<GSAReversalCommand> reversalCommands = new LinkedList<GSAReversalCommand>();
	public String getName() {
		StringBuilder sb = new StringBuilder();
		for (byte c : name) {
			if (c == 0)
				break;
			sb.append((char) c);
		}
		return sb.toString();
	}
	public void setName(String names) {
		name = new byte[64];
		// Names longer than 64 chars are cut off, and each char keeps only its low 8 bits. A name
		// of exactly 64 chars has no zero byte, and getName then stops at the end of the array.
		for (int i = 0; (i < 64) && (names.length() > i); i++) {
			name[i] = (byte) names.charAt(i);
		}
	}
	public void addEdit(int rva, int imgBase, PEFile file, byte newV) {
		// align down to the containing dword
		int dwordAddr = rva & ~3;
		// For rva 0x1005 the word address is 0x1004, and with an image base of 0x400000 va is
		// 0x401004.
		int va = dwordAddr + imgBase;
		// dataA-D represent the bytes of the data they hold at the time of going into this.
		Byte dataA = file.getRVAByte(dwordAddr);
		Byte dataB = file.getRVAByte(dwordAddr + 1);
		Byte dataC = file.getRVAByte(dwordAddr + 2);
		Byte dataD = file.getRVAByte(dwordAddr + 3);
		// Bytes that getRVAByte cannot supply count as zero in the word.
		if (dataA == null) dataA = 0;
		if (dataB == null) dataB = 0;
		if (dataC == null) dataC = 0;
		if (dataD == null) dataD = 0;
		int dwordPreVal = construct4b(dataA, dataB, dataC, dataD);
		// now work out where we are
		int shiftAmount = (rva & 3) * 8;
		int mask = 0xFF << shiftAmount;
		int dwordPostVal = dwordPreVal & ~ mask;
		dwordPostVal |= (newV & 0xFF) << shiftAmount & mask;

		// Join them up if same address.
		if ((reversalCommands.size() > 0) && (reversalCommands.getLast().targetVA == va)) {
			dwordPreVal = reversalCommands.getLast().targetValue;
			reversalCommands.removeLast();
		}
		GSAReversalCommand grc = new GSAReversalCommand();
		grc.targetVA = va;
		// targetValue holds the word before the edit(s) and expectedValue the word after.
		grc.targetValue = dwordPreVal;
		grc.expectedValue = dwordPostVal;
		reversalCommands.add(grc);
	}
	public static int construct4b(byte byteA, byte byteB, byte byteC, byte byteD) {
		// little-endian: byteA is the least significant byte
		int lowerShort = (byteA & 0xFF) | ((byteB << 8) & 0xFF00);
		int upperShort = (byteC & 0xFF) | ((byteD << 8) & 0xFF00);
		return lowerShort | ((upperShort << 16) & 0xFFFF0000);
	}
	public void load(ByteBuffer buffer) {
		// Reads exactly 64 name bytes and replaces any existing command list.
		buffer.get(name);
		reversalCommands = new LinkedList<GSAReversalCommand>();
		int len = buffer.getInt();
		for (int i = 0; i < len; i++) {
			GSAReversalCommand rc = new GSAReversalCommand();
			rc.targetVA = buffer.getInt();
			rc.expectedValue = buffer.getInt();
			rc.targetValue = buffer.getInt();
			if ((rc.targetVA == 0) && (rc.expectedValue == 1)) {
				rc.hookIndHookspace = buffer.getInt();
				rc.hookIndAllocBlockVA = buffer.getInt();
			}
			reversalCommands.add(rc);
		}
	}

	public int getSize() {
		// 68 is the 64-byte name plus the 4-byte count; each command adds 12 bytes, plus 8 in the
		// extended case.
		int size = 68;
		for (GSAReversalCommand grc : reversalCommands) {
			size += 12;
			if ((grc.targetVA == 0) && (grc.expectedValue == 1)) {
				size += 8;
			}
		}
		return size;
	}
}
