package uk.co.talnofen.peons;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Runs the given action when the user closes the window by its frame control. Only windowClosing
 * is used: a dispose() in code, which hands the lock on elsewhere, must not run it.
 */
public class OnCloseWindowListener extends WindowAdapter {
	private final Runnable onClose;

	public OnCloseWindowListener(Runnable onClose) {
		this.onClose = onClose;
	}

	@Override
	public void windowClosing(WindowEvent windowEvent) {
		onClose.run();
	}
}
