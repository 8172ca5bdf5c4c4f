package uk.co.talnofen.peons;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import uk.co.talnofen.peons.backends.IPEONSWizardBackend;
import uk.co.talnofen.peons.data.PEFile;

/**
 * Test helper: builds a small, non-linear PE32 image in memory, and runs a wizard backend the way
 * PEONSWizardDialog does.
 */
public class SamplePE {
	public static final int BASE = 0x400000;
	public static final int RSRC = 0x4000;

	/** .text RVA 1000 FA 400, .data RVA 3000 FA 800 (a gap before it), .rsrc RVA 4000 FA A00. */
	public static byte[] bytes() {
		ByteBuffer b = ByteBuffer.allocate(0xC00).order(ByteOrder.LITTLE_ENDIAN);
		b.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3C, 0x80);
		b.put(0x80, (byte) 'P').put(0x81, (byte) 'E');
		b.putShort(0x84, (short) 0x14C).putShort(0x86, (short) 3).putShort(0x94, (short) 0xE0);
		int opt = 0x98;
		b.putShort(opt, (short) 0x10B).putInt(opt + 0x1C, BASE).putInt(opt + 0x20, 0x1000).putInt(opt + 0x24, 0x200);
		b.putInt(opt + 0x38, 0x5000).putInt(opt + 0x3C, 0x400).putInt(opt + 0x5C, 16);
		b.putInt(opt + 0x70, RSRC).putInt(opt + 0x74, 0x100);
		section(b, 0, ".text", 0x1000, 0x200, 0x400, 0x60000020);
		section(b, 1, ".data", 0x3000, 0x200, 0x800, 0xC0000040);
		section(b, 2, ".rsrc", RSRC, 0x100, 0xA00, 0x40000040);
		// .text: ret at 401000, call 401000 at 401034 (the call of the hook example).
		b.put(0x400, (byte) 0xC3);
		b.put(0x434, (byte) 0xE8).putInt(0x435, 0x401000 - 0x401039);
		// .rsrc: root -> name directory -> two language directories -> two data entries.
		int r = 0xA00;
		directory(b, r, 0x80000018);
		directory(b, r + 0x18, 0x80000038, 0x80000050);
		directory(b, r + 0x38, 0x68);
		directory(b, r + 0x50, 0x78);
		b.putInt(r + 0x68, RSRC + 0x88).putInt(r + 0x6C, 4);
		b.putInt(r + 0x78, RSRC + 0x90).putInt(r + 0x7C, 4);
		return b.array();
	}

	public static PEFile file() {
		return new PEFile(bytes());
	}

	private static void section(ByteBuffer b, int i, String name, int rva, int size, int fa, int flags) {
		int h = 0x178 + i * 40;
		for (int j = 0; j < name.length(); j++)
			b.put(h + j, (byte) name.charAt(j));
		b.putInt(h + 8, size).putInt(h + 12, rva).putInt(h + 16, 0x200).putInt(h + 20, fa).putInt(h + 36, flags);
	}

	private static void directory(ByteBuffer b, int at, int... targets) {
		b.putShort(at + 0xE, (short) targets.length);
		for (int i = 0; i < targets.length; i++)
			b.putInt(at + 0x10 + i * 8, i + 1).putInt(at + 0x14 + i * 8, targets[i]);
	}

	/** The data entry RVAs of the sample's resource tree, read through the header's resource RVA. */
	public static int[] resourceEntryRVAs(PEFile f) {
		int rva = f.getResourcesRVA();
		return new int[] { readInt(f, rva + 0x68), readInt(f, rva + 0x78) };
	}

	public static int readInt(PEFile f, int rva) {
		int v = 0;
		for (int i = 3; i >= 0; i--)
			v = (v << 8) | (f.getRVAByte(rva + i) & 0xFF);
		return v;
	}

	/**
	 * Fills the backend's form with the defaults it shows, replacing field n by typed[n] where
	 * that is not null, then runs it as PEONSWizardDialog.pressedOk does.
	 */
	public static void run(IPEONSWizardBackend backend, PEFile peFile, String... typed) {
		String[] form = backend.getUIDescription(peFile, null);
		List<Integer> hex = new ArrayList<Integer>();
		List<String> str = new ArrayList<String>();
		String defaultVal = "";
		int field = 0;
		for (String entry : form) {
			char t = entry.charAt(0);
			String data = entry.substring(1);
			if (t == 'D' || t == 'd')
				defaultVal = data;
			String value = (t == 'x' || t == '+') ? defaultVal : (t == 'S' || t == '!') ? data : (t == '?') ? "1" : null;
			if (value == null)
				continue;
			if (field < typed.length && typed[field] != null)
				value = typed[field];
			field++;
			if (t == 'x' || t == '?')
				hex.add(Integer.parseInt(value, 16));
			else
				str.add(value);
		}
		int[] hexValues = new int[hex.size()];
		for (int i = 0; i < hexValues.length; i++)
			hexValues[i] = hex.get(i);
		PEFile f = peFile.makeCopy();
		int stage = 0;
		while (stage != -1)
			stage = backend.runStage(stage, hexValues, str.toArray(new String[0]), f);
		f.performConsistencyCheck();
		peFile.importFrom(f);
	}
}
