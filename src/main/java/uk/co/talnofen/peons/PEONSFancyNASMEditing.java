/*
 * Colours NASM-style assembly text in a black text pane as the user edits it. Each caret update
 * queues a recolour on the Swing event queue. Only the most recently queued request runs, and it
 * returns early when the text equals what the last pass started from, so moving the caret alone
 * restyles nothing. The recolour walks the document one character at a time, using the current
 * style name as the lexer state. The ptr/tknBuf pair tracks the span that still needs a style, and
 * restyle returns the offset just past each span it colours.
 */
package uk.co.talnofen.peons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Does fancy NASM-specific editing.
 */
public class PEONSFancyNASMEditing extends JPanel {
	public JTextPane mainPane;
	private int recolourTextTaskId = 0;
	private String lastStyledText = "";
	
	public PEONSFancyNASMEditing() {
		mainPane = new JTextPane();
		mainPane.setBackground(Color.black);
		
		// the classic fancy NASM editing stuff

		Style def = StyleContext.getDefaultStyleContext().getStyle(
				StyleContext.DEFAULT_STYLE);
		StyledDocument sd = mainPane.getStyledDocument();
		
        // Every named style derives from the default style and only its foreground is set; restyle
        // replaces attributes wholesale, so one token's colour never leaks into the next.
        Style style = sd.addStyle("default", def);
        StyleConstants.setForeground(style, Color.white);

        style = sd.addStyle("comment", def);
        StyleConstants.setForeground(style, Color.lightGray);
        style = sd.addStyle("sfc", def);
        StyleConstants.setForeground(style, Color.gray);
        style = sd.addStyle("id", def);
        StyleConstants.setForeground(style, Color.cyan);
        style = sd.addStyle("id_reg", def);
        StyleConstants.setForeground(style, Color.red);
        style = sd.addStyle("string", def);
        StyleConstants.setForeground(style, Color.green);
        style = sd.addStyle("number", def);
        StyleConstants.setForeground(style, new Color(0, 96, 0));

		mainPane.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent caretEvent) {
				recolourTextLater();
			}
		});
		JScrollPane jsp = new JScrollPane(mainPane);
		mainPane.setAutoscrolls(true);
		setLayout(new BorderLayout());
		add(jsp, BorderLayout.CENTER);

		recolourTextLater();
	}

	private void recolourTextLater() {
		// Each request gets a fresh id, and the queued task compares its copy on the event thread:
		// three caret events queue ids 1, 2 and 3, and only task 3 calls recolourText.
		final int newId = ++recolourTextTaskId;

		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (newId == recolourTextTaskId)
					recolourText();
			}
		});
	}

	private void recolourText() {
		String allText = mainPane.getText();
		if (allText.equals(lastStyledText)) return;
		lastStyledText = allText;
		try {
			int ptr = 0; // Start of text not yet styled
			String tknBuf = ""; // Current token not yet processed
			int linePtr = 0; // Start of line
			// Style (name) to use at start (during no-token period)
			String defaultStyle = "default"; 
			char currentStringType = 0;
			char lastChar = 0;
			
			StyledDocument sd = mainPane.getStyledDocument();
			int len = sd.getLength();
			// At the top of each iteration ptr + tknBuf.length() equals charIdx, because every
			// restyle advances ptr by exactly the span taken out of tknBuf.
			for (int charIdx = 0; charIdx < len; charIdx++) {
				char c = sd.getText(charIdx, 1).charAt(0);
				if (c == '\r')
					c = '\n';
				if (c == '\n') {
					// By that invariant this is charIdx - linePtr + 1, the whole line including
					// its break; for "pop ebp\n" starting at 0 it is 8.
					int lineLength = (ptr + tknBuf.length() - linePtr) + 1;
					String lineBuf = sd.getText(linePtr, lineLength);
					if (lineBuf.trim().equals("push ebp")) defaultStyle = "sfc";
					if (lineBuf.trim().equals("pop ebp")) defaultStyle = "sfc";
					if (lineBuf.trim().equals("mov ebp, esp")) defaultStyle = "sfc";
					if (lineBuf.trim().equals("mov esp, ebp")) defaultStyle = "sfc";
					// An "sfc" line is coloured from its start, overwriting any styling already
					// given to its tokens; otherwise only the pending token plus the break gets
					// the current style.
					if (defaultStyle.equals("sfc"))
						restyle(linePtr, lineBuf, sd.getStyle(defaultStyle));
					else
						restyle(ptr, tknBuf + c, sd.getStyle(defaultStyle));
					// All state resets at a line break, so an unclosed string or a comment stops
					// there; lastChar 0 lets a digit at line start begin a number.
					ptr = linePtr = charIdx + 1;
					tknBuf = "";
					defaultStyle = "default";
					lastChar = 0;
				} else {
					boolean addChar = true;
					boolean potentialId = 
							(c >= 'a' && c <= 'z') ||
							(c >= '0' && c <= '9') ||
							(c >= 'A' && c <= 'Z') ||
							(c > 128) ||
							(c == '_') ||
							(c == '.');
					boolean reprocess = true;
					// A state that ends on this character flushes its token, drops to "default"
					// and sets reprocess, so the same character is examined again as the start of
					// the next token.
					while (reprocess) {
						addChar = true;
						reprocess = false;
						if (defaultStyle.equals("string")) {
							// The closing quote must match the opening one, so "it's" stays one
							// string; the quote joins the styled span instead of being buffered.
							if (c == currentStringType) {
								addChar = false;
								ptr = restyle(ptr, tknBuf + c, sd.getStyle(defaultStyle));
								tknBuf = "";
								defaultStyle = "default";
							}
						} else if (defaultStyle.equals("number")) {
							// Example "0x1F": '0' starts the number, 'x' is accepted after '0',
							// and '1' and 'F' are hex digits.
							if ((c >= '0' && c <= '9') ||
									(c >= 'a' && c <= 'f') ||
									(c >= 'A' && c <= 'F') ||
									(lastChar == '0' && c == 'x')) {
								
							} else {
								ptr = restyle(ptr, tknBuf, sd.getStyle(defaultStyle));
								tknBuf = "";
								defaultStyle = "default";
								reprocess = true;
								continue;
							}
						} else if (defaultStyle.equals("id") ||
								defaultStyle.equals("id_reg")) {
							// The character is appended before the register test, so "ea" is id,
							// "eax" becomes id_reg and "eaxx" falls back to id.
							if (potentialId) {
								addChar = false;
								tknBuf = tknBuf + c;
								if (tknBuf.equalsIgnoreCase("eax") ||
								    tknBuf.equalsIgnoreCase("ebx") ||
								    tknBuf.equalsIgnoreCase("ecx") ||
								    tknBuf.equalsIgnoreCase("edx") ||
								    tknBuf.equalsIgnoreCase("esi") ||
								    tknBuf.equalsIgnoreCase("edi") ||
								    tknBuf.equalsIgnoreCase("esp") ||
								    tknBuf.equalsIgnoreCase("ebp")) {
									defaultStyle = "id_reg";
								} else {
									defaultStyle = "id";
								}
							} else {
								ptr = restyle(ptr, tknBuf, sd.getStyle(defaultStyle));
								tknBuf = "";
								defaultStyle = "default";
								reprocess = true;
								continue;
							}
						} else if (defaultStyle.equals("comment")) {
						} else if (defaultStyle.equals("sfc")) {
						} else if (c == '"' || c == '\'') { 
							ptr = restyle(ptr, tknBuf, sd.getStyle(defaultStyle));
							tknBuf = "";
							defaultStyle = "string";
							currentStringType = c;
						} else if (c == ';') {
							ptr = restyle(ptr, tknBuf, sd.getStyle(defaultStyle));
							tknBuf = "";
							defaultStyle = "comment";
						} else if (c >= '0' && c <= '9') {
							// After any other character, such as ')', a digit stays in the default
							// span; digits inside an identifier are handled by the id branch
							// instead.
							boolean ok = false;
							if (lastChar == 0) ok = true;
							if (lastChar == ' ') ok = true;
							if (lastChar == ',') ok = true;
							if (lastChar == '+') ok = true;
							if (lastChar == '-') ok = true;
							if (lastChar == '[') ok = true;
							if (lastChar == ':') ok = true;
							if (ok) {
								ptr = restyle(ptr, tknBuf, sd.getStyle(defaultStyle));
								tknBuf = "";
								defaultStyle = "number";
							}
						} else if (potentialId) {
							ptr = restyle(ptr, tknBuf, sd.getStyle(defaultStyle));
							tknBuf = "";
							defaultStyle = "id";
						}
					}
					if (addChar)
						tknBuf = tknBuf + c;
					lastChar = c;
				}
			}
			// Styles the trailing token when the text does not end in a line break.
			restyle(ptr, tknBuf, sd.getStyle(defaultStyle));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Styles s.length() characters at ptr and returns the offset just past them; s supplies only a
	 * length and is not compared with the document's text.
	 */
	private int restyle(int ptr, String s, Style style)
			throws BadLocationException {
		// throws if the range lies outside the document
		mainPane.getStyledDocument().getText(ptr, s.length());
		mainPane.getStyledDocument().setCharacterAttributes(ptr, s.length(),
				style, true);
		return ptr + s.length();
	}
}
