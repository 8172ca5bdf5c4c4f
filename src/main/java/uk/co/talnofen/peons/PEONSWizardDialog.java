/*
 * Builds a Swing form from a string description supplied by a wizard backend, collects the values
 * typed into it, and runs the backend's numbered stages against a copy of the loaded PE file. The
 * first character of each description entry selects a widget and the rest is its text, so the
 * order of entries fixes both the two-column grid layout and the index each value gets in
 * hexValues or strValues. Results are imported into the shared PEFile only when every stage and
 * the final consistency check succeed. The dialog holds a CodeSegmentationLock, which releaseLock
 * gives up when the window is closed or cancelled, when the form cannot be built, or when a
 * successful run closes the dialog.
 */
package uk.co.talnofen.peons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import uk.co.talnofen.peons.backends.IPEONSWizardBackend;
import uk.co.talnofen.peons.data.PEFile;

public class PEONSWizardDialog extends JFrame {
    // system
    public CodeSegmentationLock peLock;
    public PEFile peFile;
    public IPEONSWizardBackend wizardBackend;
    // values
    public int[] hexValues;
    /**
     * These are the parsed inputs handed to the backend: hexValues follows the order of the 'x'
     * and '?' entries, and strValues follows the order of the '+', '#', 'S' and '!' entries, so a
     * backend reads its first hex field as hexParams[0].
     */
    public String[] strValues;
    // sub-component handles
    public Component[] hexValueSelectors;
    /**
     * These widget arrays run parallel to the value arrays; a hex slot holds a JTextField for 'x'
     * or a JCheckBox for '?'.
     */
    public JTextField[] strValueSelectors;
    // other system
    public JFrame statsBeingShown = null;
    public PEONSControlJFrame backupMsgbox = null;
    /**
     * When set, a successful run closes the window instead of rebuilding the form; autoClosing
     * sets it.
     */
    public boolean autoClose = false;
    public PEONSWizardDialog(PEONSControlJFrame msgBox, IPEONSWizardBackend backend, CodeSegmentationLock peLockB, PEFile peFileB) {
        wizardBackend = backend;
        backupMsgbox = msgBox;
        // Closing the window through its frame also disposes any open stats window and releases
        // the lock, the same cleanup that Cancel does.
        addWindowListener(new OnCloseWindowListener(new Runnable() {
            @Override
            public void run() {
                closeStats();
                releaseLock();
            }
        }));
        peLock = peLockB;
        peFile = peFileB;
        // If the backend returns no description, the window is never shown and the lock is
        // released at once.
        if (buildUi(msgBox)) {
            setVisible(true);
            doLayout();
        } else {
            releaseLock();
            dispose();
        }
    }

    /**
     * Because of the null check, repeated calls unlock only once, but the dialog is removed from
     * the control frame's dialogues on every call.
     */
    private void releaseLock() {
        if (peLock != null) {
            peLock.unlock();
            peLock = null;
        }
        backupMsgbox.dialogues.remove(this);
    }

    /**
     * Returns false only when the backend yields null; otherwise it replaces the whole content
     * pane, which is how pressedOk refreshes the form after a run. Each entry must be non-empty
     * because its first character is read directly.
     */
    public boolean buildUi(Container msgBox) {
        String[] frameData = wizardBackend.getUIDescription(peFile, msgBox);
        if (frameData == null)
            return false;
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayout(0, 2));

        // work out data numbers
        int hexValueCount = 0;
        int strValueCount = 0;
        // This first pass only counts the entries that carry a value, so the arrays can be sized
        // before any widget is created; 's', 'D', '.', 'i', 'd' and 'g' carry none. For example,
        // {"+Name", "xSize", "?Flag"} gives two hex slots and one string slot.
        for (int i = 0; i < frameData.length; i++) {
            if (frameData[i].charAt(0) == 'x')
                hexValueCount++;
            if (frameData[i].charAt(0) == '?')
                hexValueCount++;
            if (frameData[i].charAt(0) == '+')
                strValueCount++;
            if (frameData[i].charAt(0) == '#')
                strValueCount++;
            if (frameData[i].charAt(0) == 'S')
                strValueCount++;
            if (frameData[i].charAt(0) == '!')
                strValueCount++;
        }
        hexValues = new int[hexValueCount];
        hexValueSelectors = new Component[hexValueCount];
        strValues = new String[strValueCount];
        strValueSelectors = new JTextField[strValueCount];
        // build UI
        int hexValueIndex = 0;
        int strValueIndex = 0;
        // defaultVal is set by 'D' or 'd' and becomes the starting text of every later 'x', '+'
        // and '#' field until it is replaced.
        String defaultVal = "";
        for (int i = 0; i < frameData.length; i++) {
            char t = frameData[i].charAt(0);
            // For example, "+Segment Name" gives type '+' and data "Segment Name".
            String data = frameData[i].substring(1);
            // 's' adds a section map that highlights the section named by data, plus a Stats
            // button; together they fill one grid row.
            if (t == 's') {
                mainPanel.add(new PEONSSecGraphicPanel(
                        peFile.getSections(0),
                        peFile.getImageSize(),
                        peFile.workData.limit(),
                        peFile.getSectionNumByName(data)));
                JButton toStats = new JButton("Stats");
                toStats.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        statsBeingShown = PEONSControlJFrame.showStats(peFile);
                    }
                });
                mainPanel.add(toStats);
            }
            // The checkbox starts ticked, and prepareHexValues later turns it into 1 or 0.
            if (t == '?')
                mainPanel.add(hexValueSelectors[hexValueIndex++] = new JCheckBox(data, true));
            // 'S' and '!' both create a section-name field that starts with data. The map
            // highlight follows the typed name, and when getSectionNumByName returns -1 the
            // address label shows <unknown>.
            if (t == 'S' || t == '!') {
                PEONSSecGraphicPanel gp = new PEONSSecGraphicPanel(
                        peFile.getSections(0),
                        peFile.getImageSize(),
                        peFile.workData.limit(),
                        peFile.getSectionNumByName(data));
                strValueSelectors[strValueIndex] = new JTextField(data);
                JLabel fileAddrA = new JLabel("File Address:");
                JLabel fileAddrB = new JLabel("<unknown>");
                final JTextField jtf = strValueSelectors[strValueIndex];
                jtf.addKeyListener(new KeyListener() {
                    @Override
                    public void keyTyped(KeyEvent keyEvent) {
                    }

                    @Override
                    public void keyPressed(KeyEvent keyEvent) {
                    }

                    @Override
                    public void keyReleased(KeyEvent keyEvent) {
                        // This runs on every key release, so the map and the address label track
                        // the current text.
                        gp.selectedSection = peFile.getSectionNumByName(jtf.getText());
                        if (gp.selectedSection == -1) {
                            fileAddrB.setText("<unknown>");
                        } else {
                            fileAddrB.setText(PEFile.hex(peFile.getSection(gp.selectedSection).fileAddr));
                        }
                        gp.repaint();
                    }
                });
                jtf.setMinimumSize(new Dimension(0, 48));
                // 'S' places the map before the field; '!' places the field first and then adds a
                // Stats button and the file address pair, six cells or three rows in all.
                if (t == 'S') {
                    mainPanel.add(gp);
                    mainPanel.add(strValueSelectors[strValueIndex++]);
                } else {
                    mainPanel.add(strValueSelectors[strValueIndex++]);
                    mainPanel.add(gp);
                    JButton toStats = new JButton("Stats");
                    toStats.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent actionEvent) {
                            statsBeingShown = PEONSControlJFrame.showStats(peFile);
                        }
                    });
                    mainPanel.add(toStats);
                    mainPanel.add(fileAddrA);
                    mainPanel.add(fileAddrB);
                }
            }
            // 'x' adds a label and a hex text field that starts with the current default.
            if (t == 'x') {
                mainPanel.add(new JLabel(data));
                hexValueSelectors[hexValueIndex] = new JTextField(defaultVal);
                hexValueSelectors[hexValueIndex].setMinimumSize(new Dimension(0, 32));
                mainPanel.add(hexValueSelectors[hexValueIndex++]);
            }
            // 'D' changes the default without showing anything, while 'd' below also shows its
            // text as a label.
            if (t == 'D')
                defaultVal = data;
            if (t == '.')
                mainPanel.add(new JPanel());
            if (t == '+' || t == '#') {
                mainPanel.add(new JLabel(data));
                strValueSelectors[strValueIndex] = new JTextField(defaultVal);
                strValueSelectors[strValueIndex].setMinimumSize(new Dimension(0, 32));
                mainPanel.add(strValueSelectors[strValueIndex++]);
            }
            if (t == 'i' || t == 'd') {
                JLabel label = new JLabel(data);
                label.setMinimumSize(new Dimension(0, 32));
                mainPanel.add(label);
                if (t == 'd')
                    defaultVal = data;
            }
            // 'g' adds the confirm button, labelled with data, followed by a Cancel button that
            // does the same cleanup as closing the window.
            if (t == 'g') {
                JButton button = new JButton(data);
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        pressedOk();
                    }
                });
                mainPanel.add(button);
                button = new JButton("Cancel");
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        closeStats();
                        releaseLock();
                        dispose();
                    }
                });
                mainPanel.add(button);
            }
        }

        // pack sizes the window to the new grid, which matters when buildUi runs again after a
        // completed run.
        setContentPane(mainPanel);
        pack();
        setResizable(true);
        return true;
    }

    /**
     * Input is validated first; if any hex field fails to parse, no stage runs.
     */
    public void pressedOk() {
        closeStats();
        if (prepareHexValues()) {
            // The stages work on a copy, so a failure partway through leaves peFile unchanged.
            PEFile f = peFile.makeCopy();
            Exception t = null;
            String stageName = "";
            try {
                int stage = 0;
                while (stage != -1) {
                    // This placeholder becomes the error title if the stage-name lookup itself
                    // throws, for instance when runStage returns an index past the end of the
                    // names array.
                    stageName = "Getting stageName " + stage;
                    stageName = wizardBackend.getStageNames()[stage];
                    System.out.println(stageName);
                    // Each stage returns the next stage index, or -1 to stop, so a backend can
                    // skip stages by returning a higher number.
                    stage = wizardBackend.runStage(stage, hexValues, strValues, f);
                }
                stageName = "Final consistency check";
                f.performConsistencyCheck();
                // This is reached only when every stage and the consistency check have passed.
                peFile.importFrom(f); // sort out everything
            } catch (Exception e) {
                t = e;
            }
            if (t != null) {
                t.printStackTrace();
                JOptionPane.showMessageDialog(null, t, "ERR:" + stageName, JOptionPane.ERROR_MESSAGE);
            } else {
                // Without autoClose, the form is rebuilt from the updated file, and a null
                // description from the backend then closes the window as well. In that case the
                // completion message is parented to the control frame because this window has been
                // disposed.
                boolean closeNow = autoClose;
                if (!closeNow)
                    closeNow = !buildUi(this);
                if (closeNow) {
                    releaseLock();
                    dispose();
                    JOptionPane.showMessageDialog(backupMsgbox, wizardBackend.completionText());
                } else {
                    JOptionPane.showMessageDialog(this, wizardBackend.completionText());
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "One of the hexadecimal values is not parsable. Please fix it.");
        }
    }

    /**
     * Disposes the stats window from the most recent Stats press, if there is one.
     */
    private void closeStats() {
        if (statsBeingShown != null) {
            statsBeingShown.dispose();
            statsBeingShown = null;
        }
    }

    /**
     * Every hex field is parsed even after one fails, so all the bad fields are marked at once.
     * For example, "1A" yields 26, while "0x1A" or an empty field fails and gets a red border.
     * String fields are copied as typed without any check, and a false result stops pressedOk from
     * running the stages.
     */
    private boolean prepareHexValues() {
        boolean ok = true;
        for (int i = 0; i < hexValues.length; i++) {
            Component selector = hexValueSelectors[i];
            if (selector instanceof JTextField) {
                JTextField jtf = (JTextField) selector;
                String txt = jtf.getText();
                try {
                    hexValues[i] = Integer.parseInt(txt, 16);
                    jtf.setBorder(null); // remove red border
                } catch (Exception e) {
                    jtf.setBorder(BorderFactory.createLineBorder(Color.red)); // red border
                    ok = false;
                }
            } else if (selector instanceof JCheckBox) {
                JCheckBox jcb = (JCheckBox) selector;
                hexValues[i] = 0;
                if (jcb.isSelected())
                    hexValues[i] = 1;
            }
        }
        for (int i = 0; i < strValues.length; i++)
            strValues[i] = strValueSelectors[i].getText();
        return ok;
    }

    /**
     * Returns this, so it can be chained directly onto the constructor call.
     */
    public PEONSWizardDialog autoClosing() {
        autoClose = true;
        return this;
    }
}
