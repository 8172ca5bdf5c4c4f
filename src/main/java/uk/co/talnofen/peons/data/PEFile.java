/*
 * Wraps a PE image's bytes in one little-endian buffer and reads or edits header fields at
 * absolute offsets derived from the PE header pointer. Section headers are parsed on demand into
 * PESection views that share that buffer, so reads and writes through them reach the same bytes.
 * The constructor checks the signature, the optional header size and the stored image size, so
 * each new instance starts with sections in ascending order. insertSection and deleteSection
 * rewrite the section table but leave the stored image size stale until fixImageSize is called
 * after all of them.
 */
package uk.co.talnofen.peons.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PE file wrapper.
 * Note that this does security checks to prevent someone accessing stuff out of bounds.
 * Some error checks are also available.
 */
public class PEFile {
    /**
     * Holds the whole image. Accessors use absolute offsets, so the position only matters to
     * relative puts, which reset it to 0. insertSection, fixImageSize and importFrom can replace
     * this object, and PESection views taken earlier keep pointing at the old buffer.
     */
    public ByteBuffer workData;
    /**
     * One section table entry holds 8 name bytes, six ints, two shorts and one int: 8+24+4+4 = 40,
     * matching what PESectionBuilder writes.
     */
    public static final int LEN_SECTION_HEADER = 40;
    /**
     * The highest optional header field read here is the resource size at 0x74, which ends at 0x78
     * = 120, so the check keeps those reads inside the declared optional header.
     */
    public static final int MINLEN_OPTIONAL_HEADER = 120;

    public PEFile(byte[] data) {
        workData = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        performConsistencyCheck();
    }

    public int getPEHeaderAddress() {
        // The 32-bit pointer at 0x3C gives the file offset of the PE signature; every other header
        // address is derived from it.
        return workData.getInt(0x3C);
    }

    public int getOptionalHeaderAddress() {
        // 0x18 skips the 4-byte signature and the 20-byte file header.
        return getPEHeaderAddress() + 0x18;
    }

    public int getSectionHeadersAddress() {
        int peHeader = getPEHeaderAddress();
        // The section table follows the optional header, whose length is the 16-bit field at
        // PE+0x14; e.g. PE at 0x80 with size 0xE0 gives 0x80+0x18+0xE0 = 0x178.
        return peHeader + 0x18 + workData.getShort(peHeader + 0x14);
    }

    public int getImageBase() {
        return workData.getInt(getOptionalHeaderAddress() + 0x1C);
    }

    public int getSectionAlignment() {
        return workData.getInt(getOptionalHeaderAddress() + 0x20);
    }

    public int getFileAlignment() {
        return workData.getInt(getOptionalHeaderAddress() + 0x24);
    }

    public int getImageSize() {
        return workData.getInt(getOptionalHeaderAddress() + 0x38);
    }

    public int getHeaderSize() {
        return workData.getInt(getOptionalHeaderAddress() + 0x3C);
    }

    public int getResourcesRVA() {
        return workData.getInt(getOptionalHeaderAddress() + 0x70);
    }

    public void setResourcesRVA(int value) {
        workData.putInt(getOptionalHeaderAddress() + 0x70, value);
    }

    public int getResourcesLen() {
        return workData.getInt(getOptionalHeaderAddress() + 0x74);
    }

    public void setResourcesLen(int value) {
        workData.putInt(getOptionalHeaderAddress() + 0x74, value);
    }

    /**
     * Walks the sections in table order and requires each to start at or after the previous one's
     * end, in both virtual and file space. It returns the last virtual end rounded up to section
     * alignment: RVA 0x3000 with size 0x1234 and alignment 0x1000 gives 0x4234, rounded to 0x5000.
     * With no sections the result is 0.
     */
    public int calculateImageSize() {
        int lastSegRVA = 0, lastSegLen = 0;
        int lastSegFA = 0, lastSegFS = 0;
        for (PESection s : getSections(0)) {
            if (s.rVirtualAddr < (lastSegRVA + lastSegLen))
                throw new RuntimeException("Sections aren't in order in virtual memory.");
            if (s.fileAddr < (lastSegFA + lastSegFS))
                throw new RuntimeException("Sections aren't in order in file memory.");
            lastSegRVA = s.rVirtualAddr;
            lastSegLen = s.rVirtualSize;
            lastSegFA = s.fileAddr;
            lastSegFS = s.fileSize;
        }
        return reAlign(lastSegRVA + lastSegLen, getSectionAlignment());
    }

    public int getSectionCount() {
        return workData.getShort(getPEHeaderAddress() + 6);
    }

    public PESection[] getSections(int startingWith) {
        if (startingWith < 0) throw new ArrayIndexOutOfBoundsException("Cannot start with < 0");
        // Sections before startingWith are skipped by moving the table base; each view built is
        // shallow and reads its data straight from workData.
        int count = getSectionCount() - startingWith;
        int base = getSectionHeadersAddress() + (startingWith * LEN_SECTION_HEADER);
        PESection[] sections = new PESection[count];
        for (int i = 0; i < count; i++) {
            sections[i] = new PESection(base, workData, false, false);
            base += LEN_SECTION_HEADER;
        }
        return sections;
    }

    public PESection getSection(int idx) {
        if (idx < 0) throw new ArrayIndexOutOfBoundsException("Cannot start with < 0");
        if (idx >= getSectionCount()) throw new ArrayIndexOutOfBoundsException("Cannot start with >= sectionCount");
        int base = getSectionHeadersAddress() + (idx * LEN_SECTION_HEADER);
        return new PESection(base, workData, false, false);
    }

    /**
     * Header RVAs below the header size map one to one to file offsets. Otherwise the RVA is made
     * relative to its section: RVA 0x2010 in a section at RVA 0x2000 reads section byte 0x10,
     * which is file byte fileAddr+0x10. Null means no section holds the RVA, or it falls in the
     * virtual tail past the section's file data.
     */
    public Byte getRVAByte(int addr) {
        if (addr < getHeaderSize())
            return workData.get(addr);
        PESection s = getRVASection(addr);
        if (s == null)
            return null;
        return s.getByte(addr - s.rVirtualAddr);
    }

    /**
     * Mirrors getRVAByte; false when no section holds the address or it lies past the section's
     * file data, where there is no byte to store.
     */
    public boolean setRVAByte(int addr, byte value) {
        if (addr < getHeaderSize()) {
            workData.put(addr, value);
            return true;
        }
        PESection s = getRVASection(addr);
        if (s == null)
            return false;
        return s.setByte(addr - s.rVirtualAddr, value);
    }

    /**
     * Returns the first section in table order whose half-open range [RVA, RVA+virtual size) holds
     * addr.
     */
    private PESection getRVASection(int addr) {
        for (PESection s : getSections(0)) {
            if (s.containsRVA(addr)) {
                return s;
            }
        }
        return null;
    }

    public PESection getSectionByName(String name) {
        // Compares the name up to its first zero byte, so an 8-character name with no terminator
        // still matches; the first match in table order wins.
        for (PESection s : getSections(0))
            if (s.getName().equals(name))
                return s;
        return null;
    }

    /**
     * Returns -1 for "no section number"
     */
    public int getSectionNumByName(String str) {
        PESection s = getSectionByName(str);
        if (s == null)
            return -1;
        return idOfSection(s);
    }

    /**
     * Finds the index at which a section with the given RVA should be inserted,
     * i.e. the index of the first section with a greater RVA.
     */
    public int findSectionIndex(int newRva) {
        // Sections are expected to be in order.
        // For an empty file, this is 0.
        int correctInd = 0;
        // Counts the sections whose RVA is not greater than newRva. With RVAs 0x1000, 0x2000 and
        // 0x4000 and newRva 0x3000 it returns 2, so the new header goes before the 0x4000 one. An
        // equal RVA lands after the existing section.
        for (PESection s : getSections(0)) {
            if (s.rVirtualAddr > newRva)
                break;
            correctInd++;
        }
        return correctInd;
    }

    /**
     * Returns the ID of a section in the file
     */
    public int idOfSection(PESection fromFile) {
        if (fromFile.sourceHdr == -1)
            throw new IllegalArgumentException("Section is deep");
        // The header's byte offset from the table start divided by 40 gives its index, so a header
        // 0x50 bytes in is section 2. Only shallow sections keep sourceHdr, which is why deep ones
        // are rejected.
        return (fromFile.sourceHdr - getSectionHeadersAddress()) / LEN_SECTION_HEADER;
    }

    /**
     * Returns 'true' if DiskFileAddress == RAM address
     */
    public boolean isLinear() {
        // With no sections this returns true.
        for (PESection s : getSections(0))
            if (s.rVirtualAddr != s.fileAddr)
                return false;
        return true;
    }

    // Maintenance functions
    public static String hex(int i) {
        // Negative values already give eight digits, since toHexString prints the two's
        // complement: -1 gives ffffffff.
        String r = Integer.toHexString(i);
        while (r.length() < 8)
            r = "0" + r;
        return r;
    }
    public static String hexByte(byte i) {
        // Masking with 0xFF stops sign extension, so (byte) -1 prints as ff rather than ffffffff.
        String r = Integer.toHexString(i & 0xFF);
        while (r.length() < 2)
            r = "0" + r;
        return r;
    }
    public static int deAlign(int i, int fileAlignment) {
        // Rounds down to a multiple: 0x1234 with alignment 0x200 gives 0x1200.
        return i - (i % fileAlignment);
    }
    public static int reAlign(int i, int alignment) {
        // Rounds up only when not already aligned: 0x1201 with 0x200 gives 0x1201+0x200-0x1 =
        // 0x1400, while 0x1200 stays as it is.
        if ((i % alignment) != 0)
            i = (i + alignment) - (i % alignment);
        return i;
    }
    private static ByteBuffer ensureDataSize(ByteBuffer input, int inputSize) {
        // Compares against the limit, not the backing array length. A grown buffer gets the bytes
        // up to the old limit from offset 0, with the rest zeroed.
        if (input.limit() >= inputSize)
            return input;
        ByteBuffer resized = ByteBuffer.allocate(inputSize).order(ByteOrder.LITTLE_ENDIAN);
        resized.put(input.array(), 0, input.limit());
        resized.position(0);
        return resized;
    }

    /**
     * Remember to fix image size after doing ALL section changes again!
     */
    private void changeSectionHeaders(byte[][] newSections) {
        // The count is the 16-bit field at PE+6. Writing it does not move the table, whose address
        // depends only on the optional header size.
        workData.putShort(getPEHeaderAddress() + 6, (short) newSections.length);
        // Headers are written back to back with relative puts, so each array must be exactly 40
        // bytes for the next one to land in its slot.
        workData.position(getSectionHeadersAddress());
        for (int i = 0; i < newSections.length; i++)
            workData.put(newSections[i]);
        workData.position(0);
    }

    /**
     * Uses calculateImageSize, and resizes workData to fit.
     */
    public void fixImageSize() {
        // Stores the recomputed size first, then rewraps the same array with its limit at the
        // furthest of the header size and each section's file end. Only the limit moves and the
        // array is not shrunk, so workData.array() still returns every byte, including any past
        // the limit.
        workData.putInt(getOptionalHeaderAddress() + 0x38, calculateImageSize());
        byte[] semiFinalArray = workData.array();
        int actualImageSize = getHeaderSize();
        for (PESection s : getSections(0)) {
            int iv = s.fileAddr + s.fileSize;
            if (iv > actualImageSize)
                actualImageSize = iv;
        }
        workData = ByteBuffer.wrap(semiFinalArray, 0, actualImageSize).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Check a few things just to check this is actually a PE file.
     */
    public void performConsistencyCheck() {
        // The signature bytes are checked first so later offsets come from a real PE header. The
        // image size test runs calculateImageSize, so sections out of order also fail here.
        int hdrAddr = getPEHeaderAddress();
        if (workData.get(hdrAddr) != 'P')
            throw new RuntimeException("Consistency tests failed. 'PE'/P");
        if (workData.get(hdrAddr + 1) != 'E')
            throw new RuntimeException("Consistency tests failed. 'PE'/E");
        if (workData.getShort(hdrAddr + 20) < MINLEN_OPTIONAL_HEADER)
            throw new RuntimeException("Consistency tests failed. Optional Header size is too small.");
        if (getImageSize() != calculateImageSize())
            throw new RuntimeException("Consistency tests failed. Image Size is incorrect (Stored: " + hex(getImageSize()) + ", calculated: " + hex(calculateImageSize()) + ")");
    }

    /**
     * Inserts post-processed section s into the PEFile, growing workData if needed.
     * You can then call fixImageSize to shrink to correct size.
     */
    public void insertSection(PESection s) {
        // Alignment is checked against the file's own header values before anything is written, so
        // a rejected section leaves the file unchanged.
        if ((s.rVirtualAddr % getSectionAlignment()) != 0)
            throw new IllegalArgumentException("Section RVAs must be aligned.");
        if ((s.fileAddr % getFileAlignment()) != 0)
            throw new IllegalArgumentException("Section file pointers must be aligned.");
        // Grows the buffer to hold the section's file data; when it grows, PESection views
        // obtained earlier still reference the old buffer.
        workData = ensureDataSize(workData, s.fileAddr + s.fileSize);
        byte[] header = s.toHeaderBuffer();
        byte[] data = s.getInitializedData();

        workData.position(s.fileAddr);
        workData.put(data);
        workData.position(0);

        // The header is placed in RVA order. The stored image size is not touched, so call
        // fixImageSize after all inserts.
        insertSectionHeader(findSectionIndex(s.rVirtualAddr), header);
    }

    /**
     * Remember to fix image size after doing ALL section changes again!
     */
    private void insertSectionHeader(int num, byte[] sectionHeader) {
        if (num < 0)
            throw new ArrayIndexOutOfBoundsException("Section number < 0.");
        if (sectionHeader.length < PEFile.LEN_SECTION_HEADER)
            throw new IllegalArgumentException("Section headers have to be the right size!");
        PESection[] oldSections = getSections(0);
        // num may equal the old count, which appends. With three sections and num 1, the new table
        // is old0, new, old1, old2.
        if (oldSections.length < num)
            throw new ArrayIndexOutOfBoundsException("Section number > oldSections.length (Insert)");
        byte[][] newSections = new byte[oldSections.length + 1][];
        int wp = 0;
        for (int i = 0; i < oldSections.length; i++) {
            if (i == num)
                newSections[wp++] = sectionHeader;
            newSections[wp++] = oldSections[i].toHeaderBuffer();
        }
        if (oldSections.length == num)
            newSections[wp++] = sectionHeader;
        changeSectionHeaders(newSections);
    }

    /**
     * Zeroes the section's file data and removes its header.
     * Remember to fix image size after using this!
     */
    public PESection deleteSection(int idx) {
        PESection[] oldSections = getSections(0);
        if (idx >= oldSections.length)
            throw new ArrayIndexOutOfBoundsException("Section number > oldSections.length (Delete)");

        // A deep copy is taken before zeroing, so the returned section still holds the original
        // bytes. A negative idx fails on the array access.
        PESection s = oldSections[idx].makeDeep();
        for (int i = 0; i < s.fileSize; i++)
            workData.put(s.fileAddr + i, (byte) 0x00);

        // The remaining sections' headers are re-serialized in their old order.
        byte[][] newSections = new byte[oldSections.length - 1][];
        int wp = 0;
        for (int i = 0; i < oldSections.length; i++) {
            if (i != idx) {
                newSections[wp++] = oldSections[i].toHeaderBuffer();
            }
        }
        changeSectionHeaders(newSections);
        return s;
    }

    /**
     * Creates a deep copy of the file. The bytes are separated from this file.
     */
    public PEFile makeCopy() {
        // Copies the whole backing array, not just the bytes up to the limit, and the new PEFile
        // repeats the consistency check.
        byte[] original = workData.array();
        byte[] copy = new byte[original.length];
        System.arraycopy(original, 0, copy, 0, original.length);
        return new PEFile(copy);
    }

    public void importFrom(PEFile newFile) {
        // Adopts the other file's buffer object rather than copying its bytes, so both instances
        // then read and write the same data.
        this.workData = newFile.workData;
    }
}
