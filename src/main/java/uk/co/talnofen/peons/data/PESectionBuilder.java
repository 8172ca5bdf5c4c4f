/*
 * Holds mutable section header fields, set either from a name, a code flag and four addresses or
 * copied from an existing PESection. read, write and execute OR permission bits into
 * characteristics and return the builder for chaining. toHeaderBuffer serializes the fields as one
 * 40-byte table entry, and finalBuild pairs that entry with the section's initialized bytes to
 * produce a standalone deep PESection.
 */
package uk.co.talnofen.peons.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * For making PESection headers.
 */
public class PESectionBuilder {
    /**
     * Eight bytes, zero-padded. The copy constructor shares the PESection's array, so editing it
     * here also changes that section's name.
     */
    public byte[] name;
    public int rVirtualSize;
    public int rVirtualAddr; // These MUST be section-aligned.
    public int fileSize;
    public int fileAddr; // These MUST be file-aligned.
    public int relocationsAddr; // Should be zero
    public int lineNumbersAddr; // Should be zero
    public short relocationsCount; // Should be zero
    public short lineNumbersCount; // Should be zero
    public int characteristics;

    /**
     * Note that the conglomeration of bytes MUST still meet all alignment criteria.
     * Also, do remember that code sections can also contain data.
     */
    public PESectionBuilder(String names, boolean code, int rva, int vs, int fa, int fs) {
        rVirtualAddr = rva;
        if (rva < 0)
            throw new IllegalArgumentException("RVA < 0");
        rVirtualSize = vs;
        if (vs < 0)
            throw new IllegalArgumentException("VS < 0");
        fileSize = fs;
        if (fs < 0)
            throw new IllegalArgumentException("FS < 0");
        fileAddr = fa;
        if (fa < 0)
            throw new IllegalArgumentException("FA < 0");
        name = new byte[8];
        for (int j = 0; j < 8; j++) {
            if (names.length() <= j)
                break;
            name[j] = (byte) names.charAt(j);
        }
        if (code) {
            characteristics = 0x00000020;
        } else {
            characteristics = 0x00000040;
        }
    }

    /**
     * Use this to alter an existing section.
     */
    public PESectionBuilder(PESection peSection) {
        name = peSection.name;
        rVirtualSize = peSection.rVirtualSize;
        rVirtualAddr = peSection.rVirtualAddr;
        fileSize = peSection.fileSize;
        fileAddr = peSection.fileAddr;
        relocationsAddr = peSection.relocationsAddr;
        lineNumbersAddr = peSection.lineNumbersAddr;
        relocationsCount = peSection.relocationsCount;
        lineNumbersCount = peSection.lineNumbersCount;
        characteristics = peSection.characteristics;
    }

    public PESectionBuilder read() {
        // OR keeps earlier flags, so these calls can repeat or chain in any order.
        characteristics |= 0x40000000;
        return this;
    }
    public PESectionBuilder write() {
        characteristics |= 0x80000000;
        return this;
    }
    public PESectionBuilder execute() {
        characteristics |= 0x20000000;
        return this;
    }

    public byte[] toHeaderBuffer() {
        byte[] data = new byte[PEFile.LEN_SECTION_HEADER];
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        putHeaderIntoBuffer(buffer);
        return data;
    }

    /**
     * Writes relative to the buffer's position, in the same order PESection's constructor reads,
     * and advances the position by 40 bytes.
     */
    public void putHeaderIntoBuffer(ByteBuffer buffer) {
        buffer.put(name);
        buffer.putInt(rVirtualSize);
        buffer.putInt(rVirtualAddr);
        buffer.putInt(fileSize);
        buffer.putInt(fileAddr);
        buffer.putInt(relocationsAddr);
        buffer.putInt(lineNumbersAddr);
        buffer.putShort(relocationsCount);
        buffer.putShort(lineNumbersCount);
        buffer.putInt(characteristics);
    }

    /**
     * Performs the final build step to a PESection.
     */
    public PESection finalBuild(byte[] data) {
        // The header sits at offset 0 with the data right after it. Passing deep and deepNext
        // makes PESection copy the bytes that follow the header instead of seeking to fileAddr.
        // The result is deep, so setByte on it throws, and PEFile.insertSection copies its data to
        // fileAddr.
        if (data.length != fileSize)
            throw new IllegalArgumentException("Initialized data array length must equal initialized data size");
        ByteBuffer res = ByteBuffer.allocate(PEFile.LEN_SECTION_HEADER + data.length).order(ByteOrder.LITTLE_ENDIAN);
        putHeaderIntoBuffer(res);
        res.put(data);
        return new PESection(0, res, true, true);
    }
}
