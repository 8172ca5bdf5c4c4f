/*
 * Holds a little-endian data block in memory. The block is an 8-byte magic value, the length of
 * the allocated data at offset 8, the patch count at offset 12, the allocated bytes from offset
 * 16, then each GSAImagePatch record. The constructor parses this layout and save writes it back
 * in the same order. getSize gives the byte count save needs. allocateData appends to the end of
 * the allocated bytes and deallocateData trims from the end.
 */
package uk.co.talnofen.peons.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

public class GSAImage {
	/**
	 * Patch records, kept in the order they are stored.
	 */
	public LinkedList<GSAImagePatch> images = new LinkedList<GSAImagePatch>();
	// [16,x)
	public byte[] allocatedData;
	// WARNING: DO NOT MODIFY! The magic number check depends on it.
	public static byte[] magic = new byte[] {'G', 'S', 'A', '2', 'C', 'S', 'T', 'S'};
	public GSAImage(byte[] initializedData) {
		// WARNING: magic should be in the exact same order.
		for (int i = 0; i < 8; i++)
			if (magic[i] != initializedData[i])
				throw new RuntimeException("Magic number not sane.\r\nEnsure .gsa2 was properly initialized and not corrupted.\r\n(This may show part-way through a patchset.)");

		ByteBuffer data = ByteBuffer.wrap(initializedData).order(ByteOrder.LITTLE_ENDIAN);
		// getInt with an index reads an absolute position and does not move the buffer position,
		// which is why position is set to 16 explicitly below.
		allocatedData = new byte[data.getInt(8)];
		int imageCount = data.getInt(12);
		data.position(16);
		data.get(allocatedData);
		for (int i = 0; i < imageCount; i++) {
			GSAImagePatch gip = new GSAImagePatch();
			// Each load reads from the current position, so the records are read one after
			// another.
			gip.load(data);
			images.add(gip);
		}
	}
	public GSAReversalCommand allocateData(byte[] data) {
		// With 0x20 bytes already allocated and 0x10 added, the new array has 0x30 bytes and the
		// new data starts at offset 0x20.
		byte[] newAllocatedData = new byte[allocatedData.length + data.length];
		System.arraycopy(allocatedData, 0, newAllocatedData, 0, allocatedData.length);
		System.arraycopy(data, 0, newAllocatedData, allocatedData.length, data.length);
		allocatedData = newAllocatedData;
		GSAReversalCommand grc = new GSAReversalCommand();
		// Records the appended length in targetValue, the same count deallocateData takes to
		// remove it.
		grc.targetVA = 0;
		grc.expectedValue = 0;
		grc.targetValue = data.length;
		return grc;
	}

	/**
	 * save does not set byte order, so the caller's buffer must already be little-endian and have
	 * at least getSize() bytes remaining.
	 */
	public void save(ByteBuffer buffer) {
		buffer.put(magic);
		buffer.putInt(allocatedData.length);
		buffer.putInt(images.size());
		buffer.put(allocatedData);
		for (GSAImagePatch gip : images) {
			buffer.put(gip.name);
			buffer.putInt(gip.reversalCommands.size());
			for (GSAReversalCommand grc : gip.reversalCommands) {
				buffer.putInt(grc.targetVA);
				buffer.putInt(grc.expectedValue);
				buffer.putInt(grc.targetValue);
				// The two extra ints exist only when targetVA is 0 and expectedValue is 1, the
				// same test used by GSAImagePatch.load and getSize.
				if ((grc.targetVA == 0) && (grc.expectedValue == 1)) {
					buffer.putInt(grc.hookIndHookspace);
					buffer.putInt(grc.hookIndAllocBlockVA);
				}
			}
		}
	}

	public void deallocateData(int targetValue) {
		// Drops the last targetValue bytes; a count larger than the array length makes the new
		// array size negative and throws NegativeArraySizeException.
		byte[] newAllocatedData = new byte[allocatedData.length - targetValue];
		System.arraycopy(allocatedData, 0, newAllocatedData, 0, allocatedData.length - targetValue);
		allocatedData = newAllocatedData;
	}
	public int getSize() {
		// 0x10 covers the 8 magic bytes plus the two length ints.
		int size = 0x10;
		size += allocatedData.length;
		for (GSAImagePatch gip : images)
			size += gip.getSize();
		return size;
	}
}
