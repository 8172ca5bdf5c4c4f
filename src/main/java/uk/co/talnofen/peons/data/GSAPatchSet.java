/*
 * Parses patch-set text with a three-state line reader. Lines before the first one starting with
 * "--" form the defines header. Each "--name" line starts a patch, and the line after it gives the
 * patch's address spec. Lines after that become the patch's assembly until the next "--" line.
 */
package uk.co.talnofen.peons.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedList;

public class GSAPatchSet {
	public final GSAPatch[] patchSet;
	public final String definesHeader;
	public GSAPatchSet(BufferedReader br) throws IOException {
		String patchNameBuf = null;
		// 0: header, 1: patch-pre-asm, 2: patch
		int state = 0;

		GSAPatch workingPatch = null;
	
		String defHeader = "";
		
		LinkedList<GSAPatch> patches = new LinkedList<GSAPatch>();
		
		while (br.ready()) {
			switch (state) {
			case 0:
				patchNameBuf = br.readLine();
				// The loop continues without reading another line, so this "--" line stays in
				// patchNameBuf and becomes the first patch's name.
				if (patchNameBuf.startsWith("--")) {
					state = 1;
					continue;
				}
				defHeader += patchNameBuf + "\r\n";
				break;
			case 1:
				workingPatch = new GSAPatch();
				// substring(2) strips the leading "--".
				workingPatch.name = patchNameBuf.substring(2);
				String dataBuf = br.readLine();
				// "401000!402000" makes a Hook with two hex addresses, "@label" makes an
				// Allocation, and anything else is read as one hex address, e.g. "401000".
				if (dataBuf.contains("!")) {
					String[] parts = dataBuf.split("!");
					workingPatch.patchType = GSAPatchType.Hook;
					workingPatch.virtualAddress[0] = Integer.parseInt(parts[0], 16);
					workingPatch.virtualAddress[1] = Integer.parseInt(parts[1], 16);
				} else if (dataBuf.startsWith("@")) {
					workingPatch.patchType = GSAPatchType.Allocation;
					workingPatch.allocLabel = dataBuf.substring(1);
				} else {
					workingPatch.patchType = GSAPatchType.Patch;
					workingPatch.virtualAddress[0] = Integer.parseInt(dataBuf, 16);
				}
				workingPatch.assembly = "";
				state = 2;
				break;
			case 2:
				patchNameBuf = br.readLine();
				if (patchNameBuf.startsWith("--")) {
					patches.add(workingPatch);
					workingPatch = null;
					state = 1;
					continue;
				}
				workingPatch.assembly += patchNameBuf + "\r\n";
				break;
			}
		}
		// The last patch has no "--" line after it, so it is added once input ends.
		if (workingPatch != null)
			patches.add(workingPatch);
		definesHeader = defHeader;
		patchSet = patches.toArray(new GSAPatch[0]);
	}
}
