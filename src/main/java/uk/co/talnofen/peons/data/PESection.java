package uk.co.talnofen.peons.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A PE Section header. The sourceData is normally accessed via PEFile,
 *  so is final.
 */
public class PESection {
    /**
     * Header fields are read once in the constructor, and later edits to the header bytes don't
     * change them.
     */
    public final byte[] name = new byte[8];
    public final int rVirtualSize;
    public final int rVirtualAddr;
    public final int fileSize;
    public final int fileAddr;
    public final int relocationsAddr; // Should be zero
    public final int lineNumbersAddr; // Should be zero
    public final short relocationsCount; // Should be zero
    public final short lineNumbersCount; // Should be zero
    public final int characteristics;

    private final ByteBuffer sourceData;
    private final int sourceDataAddr;
    public final int sourceHdr;

    /**
     * Parses section
     * @param sectionHdr Address of the section header in the buffer.
     * @param buffer Buffer containing the section header.
     * @param deep If true, creates a "deep" section header, which is not dependent on the PEFile and uses
     *             new memory, yet is still compatible.
     * @param deepNext Used if deep is true, if true, uses the next contents of the buffer with no jump as
     *                 the section data - this effectively parses the builder.
     */
    public PESection(int sectionHdr, ByteBuffer buffer, boolean deep, boolean deepNext) {
        // The caller's buffer position is restored at the end.
        int oldP = buffer.position();

        buffer.position(sectionHdr);
        // Read in the order of the 40-byte section header.
        buffer.get(name);
        rVirtualSize = buffer.getInt();
        rVirtualAddr = buffer.getInt();
        fileSize = buffer.getInt();
        fileAddr = buffer.getInt();
        relocationsAddr = buffer.getInt();
        lineNumbersAddr = buffer.getInt();
        relocationsCount = buffer.getShort();
        lineNumbersCount = buffer.getShort();
        characteristics = buffer.getInt();

        // Deep copies fileSize bytes. With deepNext they are read right after the header, the
        // layout finalBuild produces; otherwise they come from fileAddr.
        if (deep) {
            byte[] fileData = new byte[fileSize];
            if (!deepNext)
                buffer.position(fileAddr);
            buffer.get(fileData);
            sourceData = ByteBuffer.wrap(fileData).order(ByteOrder.LITTLE_ENDIAN);
            // -1 marks a deep section, whose data starts at index 0.
            sourceDataAddr = -1;
            sourceHdr = -1;
        } else {
            sourceData = buffer;
            sourceDataAddr = fileAddr;
            sourceHdr = sectionHdr;
        }
        buffer.position(oldP);
    }
    public String getName() {
        StringBuilder sb = new StringBuilder();
        for (byte c : name) {
            // Names stop at the first NUL, and an 8-byte name has none.
            if (c == 0)
                break;
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Get Byte at position.
     * Return null if beyond the file area but within the VS region.
     * @param pos Position.
     */
    public Byte getByte(int pos) {
        // pos is relative to the section start and must be below the virtual size. Past fileSize
        // the byte is uninitialized and gives null.
        if (pos < 0)
            throw new ArrayIndexOutOfBoundsException("Requested byte < 0");
        if (pos >= rVirtualSize)
            throw new ArrayIndexOutOfBoundsException("Requested byte >= virtualSize");
        if (pos >= fileSize)
            return null;

        if (sourceDataAddr == -1)
            return sourceData.get(pos);
        return sourceData.get(pos + sourceDataAddr);
    }
    public boolean setByte(int addr, byte b) {
        // Out-of-range writes return false, but any write to a deep section throws.
        if (addr < 0)
            return false;
        if (addr >= fileSize)
            return false;
        if (sourceDataAddr == -1)
            throw new IllegalArgumentException("This is a deep PESection, it is immutable");
        sourceData.put(sourceDataAddr + addr, b);
        return true;
    }

    public boolean containsRVA(int addr) {
        if (addr < rVirtualAddr)
            return false;
        // Subtracting avoids overflow of RVA + VS. The range is [RVA, RVA + VS), so a zero virtual
        // size contains nothing.
        if ((addr - rVirtualAddr) < rVirtualSize)
            return true;
        return false;
    }

    public byte[] toHeaderBuffer() {
        return new PESectionBuilder(this).toHeaderBuffer();
    }

    /**
     * Returns 'true' if this section is 'unpopulated'.
     */
    public boolean containsUninitializedData() {
        // E.g. VS 0x2000 with FS 0x1000 leaves 0x1000 bytes with no file data.
        return rVirtualSize > fileSize;
    }

    /**
     * Creates a deep copy of this section.
     */
    public PESection makeDeep() {
        // A deep section returns itself, not a copy.
        if (sourceDataAddr == -1)
            return this;
        return new PESection(sourceHdr, sourceData, true, false);
    }

    @Override
    public String toString() {
        return getName() + ": RVA " + PEFile.hex(rVirtualAddr) + " VS " + PEFile.hex(rVirtualSize) + " VE " + PEFile.hex(rVirtualAddr + rVirtualSize) +
                " ; FA " + PEFile.hex(fileAddr) + " FS " + PEFile.hex(fileSize) + " FE " + PEFile.hex(fileAddr + fileSize);
    }

    /**
     * Creates a new initialized data array.
     */
    public byte[] getInitializedData() {
        byte[] data = new byte[this.fileSize];
        if (sourceDataAddr == -1)
            sourceData.position(0);
        else
            sourceData.position(sourceDataAddr);
        sourceData.get(data);
        // The position ends at 0, not where it was before.
        sourceData.position(0);
        return data;
    }
}
