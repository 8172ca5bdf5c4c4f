package uk.co.talnofen.peons.backends;

import java.awt.Container;

import uk.co.talnofen.peons.data.PEFile;

/**
 * Base for wizard actions. runStage is called again with each number it returns until -1.
 */
public abstract class IPEONSWizardBackend {
	/**
	 * Description of what's going to happen,
	 * one entry per line, each prefixed by a control character.
	 * Return null to fail.
	 */
	public abstract String[] getUIDescription(PEFile inFile, Container c);
	/**
	 * The stages in the process.
	 */
	public abstract String[] getStageNames();
	/**
	 * Run a stage.
	 * Returns the next stage number, or -1 when done.
	 */
	public abstract int runStage(int stageNum, int[] hexParams, String[] strValues, PEFile file);
	public String completionText() {
		return "Done!";
	}
}
