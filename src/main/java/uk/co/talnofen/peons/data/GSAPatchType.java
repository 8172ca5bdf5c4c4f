package uk.co.talnofen.peons.data;

/**
 * Patch and Hook use virtualAddress, while Allocation uses allocLabel.
 */
public enum GSAPatchType {
	// For patching something
	Patch,
	// For allocating something
	Allocation,
	// For hooking into something
	Hook
}
