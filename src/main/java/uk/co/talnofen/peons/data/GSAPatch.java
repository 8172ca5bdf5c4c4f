/*
 * Holds one parsed patch entry: its type, its addresses or allocation label, its assembly text and
 * its name; describeParameters formats a short summary for each type.
 */
package uk.co.talnofen.peons.data;

public class GSAPatch {
	/**
	 * GSAPatchSet fills the second slot only for Hook entries.
	 */
	public int[] virtualAddress = new int[2];
	public String allocLabel;
	public GSAPatchType patchType;
	public String assembly;
	public String name = "";
	public String describeParameters() {
		switch (patchType) {
		case Allocation:
			return "Allocation:" + allocLabel;
		case Patch:
			return "Patch:0x" + PEFile.hex(virtualAddress[0]);
		case Hook:
			return "Hook:0x" + PEFile.hex(virtualAddress[0]);
		}
		return "?";
	}
}
