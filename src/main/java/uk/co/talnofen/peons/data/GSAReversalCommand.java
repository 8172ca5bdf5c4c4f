package uk.co.talnofen.peons.data;

/**
 * A command is serialized as 12 bytes, or 20 when the two hook fields follow.
 */
public class GSAReversalCommand {
	public int targetVA;
	public int expectedValue;
	public int targetValue;
	// only present if TargetVA = 0 and expectedValue is 1,
	public int hookIndHookspace;
	public int hookIndAllocBlockVA;
}
