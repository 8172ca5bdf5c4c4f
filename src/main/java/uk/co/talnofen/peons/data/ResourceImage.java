package uk.co.talnofen.peons.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * A simple class to help with resources.
 *
 * This is dependent on the INDIVIDUAL layout of EACH resource.
 * In particular, a section can have resources in it's ENTIRETY
 * or nothing, but if it is the case that something else is in
 * the section, you'll end up having to relocate to elsewhere.
 * (Similarly, due to the problem with relocating a resource
 *  image once assembled, we will have to store it as a seperate
 *  buffer and dodge around in it quite a bit).
 */
public class ResourceImage {
    // RVA of the ORIGINAL resource image.
    public int rVirtualAddress;
    /**
     * Offsets passed to relocate are relative to the start of this buffer.
     */
    public ByteBuffer resourceImage;

    public ResourceImage(int rva, byte[] resourceImage) {
        this.rVirtualAddress = rva;
        this.resourceImage  = ByteBuffer.wrap(resourceImage).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Relocates a resource directory.
      */
    public void relocate(int directoryAddr, int newRva) {
        // Only a walk from the root (offset 0) rebases every entry, so only then does the stored
        // RVA change.
        Set<Integer> visited = new HashSet<Integer>();
        Deque<Integer> pending = new ArrayDeque<Integer>();
        // An iterative walk, where the visited set stops cycles and repeated directories.
        pending.push(directoryAddr);
        while (!pending.isEmpty()) {
            int dir = pending.pop();
            if (!visited.add(dir))
                continue;
            // Entry counts sit at 0xC and 0xE, and the 8-byte entries follow at 0x10.
            resourceImage.position(dir + 0xC);
            // Scan this directory.
            short namedEntries = resourceImage.getShort();
            short idEntries = resourceImage.getShort();
            int[] results = new int[namedEntries + idEntries];
            for (int i = 0; i < results.length; i++) {
                resourceImage.getInt(); // Ignored.
                results[i] = resourceImage.getInt();
            }
            // Scan through the relocation list.
            resourceImage.position(0);
            for (int i = 0; i < results.length; i++) {
                // A set high bit means the offset is a subdirectory. Otherwise it points to a data
                // entry whose first dword is an RVA.
                if ((results[i] & 0x80000000) != 0) {
                    pending.push(results[i] & 0x7FFFFFFF);
                } else {
                    // Rebased by the difference, e.g. 0x5230 with old base 0x5000 and new base
                    // 0x8000 becomes 0x8230.
                    int rva = resourceImage.getInt(results[i]);
                    rva -= rVirtualAddress;
                    rva += newRva;
                    resourceImage.putInt(results[i], rva);
                }
            }
        }

        // Update virtual address.
        if (directoryAddr == 0)
            rVirtualAddress = newRva;
    }

    public byte[] toBuffer() {
        // Returns the backing array, so edits to it affect this image.
        return resourceImage.array();
    }
}
