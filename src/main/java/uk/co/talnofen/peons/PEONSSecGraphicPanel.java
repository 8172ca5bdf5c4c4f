/*
 * Draws a PE file's sections as coloured blocks in two rows. The top half places each section by
 * its virtual address scaled against imageSize, and the bottom half places it by its file offset
 * scaled against dataSize. Positions are recomputed from the current width on every paint, so the
 * bars stretch with the panel.
 */
package uk.co.talnofen.peons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

import uk.co.talnofen.peons.data.PESection;

/**
 * Displays the sections of a PE file, human-friendly-style.
 */
public class PEONSSecGraphicPanel extends JPanel {
	public int selectedSection;
	public int imageSize;
	public int dataSize;
	public PESection[] displayedSections;
	
	public PEONSSecGraphicPanel(PESection[] sections, int imageSz, int dataSz,  int selected) {
		displayedSections = sections;
		imageSize = imageSz;
		dataSize = dataSz;
		selectedSection = selected;
		setMinimumSize(new Dimension(1, 32));
	}
	
	@Override
	public void paint(Graphics graphics) {
		// A: image (virtual) layout, B: file layout; IUs marks the end of initialized data
		int[] sectionBeginA = new int[displayedSections.length];
		int[] sectionBeginB = new int[displayedSections.length];
		int[] sectionEndA = new int[displayedSections.length];
		int[] sectionEndB = new int[displayedSections.length];
		int[] sectionIUsA = new int[displayedSections.length];
		int[] sectionIUsB = new int[displayedSections.length];
		for (int i = 0; i < displayedSections.length; i++) {
			sectionBeginA[i] = scaleUp(displayedSections[i].rVirtualAddr);
			sectionBeginB[i] = scaleUpB(displayedSections[i].fileAddr);
			sectionEndA[i] = scaleUp(displayedSections[i].rVirtualSize + displayedSections[i].rVirtualAddr);
			sectionEndB[i] = scaleUpB(displayedSections[i].fileSize + displayedSections[i].fileAddr);
			sectionIUsA[i] = scaleUp(displayedSections[i].fileSize + displayedSections[i].rVirtualAddr);
			// The magenta marker shows where the section's file data ends inside its virtual size;
			// it is dropped (-1) when the data reaches or passes the virtual end, and the file row
			// never gets one.
			if (sectionIUsA[i] >= sectionEndA[i])
				sectionIUsA[i] = -1;
			sectionIUsB[i] = -1;
		}
		int h = getHeight() / 2;
		graphics.setColor(Color.black);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		performLineDisplay(0, h, sectionBeginA, sectionEndA, sectionIUsA, graphics);
		performLineDisplay(h, getHeight() - h, sectionBeginB, sectionEndB, sectionIUsB, graphics);
	}

	private int scaleUpB(int offset) {
		double value = offset;
		value /= dataSize;
		value *= getWidth();
		return (int) Math.floor(value);
	}

	/**
	 * Floors offset / imageSize * width: with a width of 400 and an imageSize of 65536, address
	 * 16384 maps to x 100.
	 */
	private int scaleUp(int offset) {
		double value = offset;
		value /= imageSize;
		value *= getWidth();
		return (int) Math.floor(value);
	}
	
	private void performLineDisplay(int y, int h, int[] sectionBegin, int[] sectionEnd, int[] sectionIUs, Graphics g) {
		for (int i = 0; i < displayedSections.length; i++) {
			// The PE section flags for write, read and execute drive the red, green and blue
			// channels, so a readable executable section is cyan.
			boolean write = (displayedSections[i].characteristics & 0x80000000) != 0;
			boolean read = (displayedSections[i].characteristics & 0x40000000) != 0;
			boolean execute = (displayedSections[i].characteristics & 0x20000000) != 0;
			Color fillCol = new Color(write ? 255 : 0, read ? 255 : 0, execute ? 255 : 0);
			g.setColor(fillCol);
			// fillRect covers end - begin - 1 pixels, while drawRect with the same width spans one
			// more, so the darker outline closes at end - 1 and adjacent sections touch without
			// overlapping.
			g.fillRect(sectionBegin[i], y, sectionEnd[i] - sectionBegin[i] - 1, h - 1);
			if (sectionIUs[i] != -1) {
				g.setColor(Color.magenta);
				g.drawLine(sectionIUs[i], y, sectionIUs[i], y + (h - 1));
			}
			g.setColor(fillCol.darker());
			g.drawRect(sectionBegin[i], y, sectionEnd[i] - sectionBegin[i] - 1, h - 1);
			g.setColor(Color.black);
			// The selected section gets an extra black rectangle inset one pixel on every side.
			if (i == selectedSection)
				g.drawRect(sectionBegin[i] + 1, y + 1, sectionEnd[i] - sectionBegin[i] - 3, h - 3);
			g.drawString(displayedSections[i].getName(), sectionBegin[i] + 4, y + 12);
		}
	}
}
