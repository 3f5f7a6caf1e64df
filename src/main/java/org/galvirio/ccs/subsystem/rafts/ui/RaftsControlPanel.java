/*
 * Builds a Swing control panel for a rafts subsystem: status labels on top, then Config, Setup,
 * Sequencer and Images panels in a row, then a read-only message area. Every button and checkbox
 * sends its request through sendCommand, which forwards to the CommandSender only while the active
 * flag is set; otherwise it writes an error line instead. enableSystem and disableSystem set that
 * flag and queue an UpdateStatus run and a button enable or disable on the event dispatch thread.
 * When running, UpdateStatus fetches the REB device names, rebuilds or relabels the per-REB config
 * buttons, and re-reads back bias, pattern and scan mode into the checkboxes.
 */
package org.galvirio.ccs.subsystem.rafts.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.rafts.data.ImageState;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Implements REBConfigPanel.Parent so the REB config dialog opened from cfgREB sends its commands
 * and messages back through this panel's sendCommand and display.
 */
public class RaftsControlPanel extends javax.swing.JPanel implements REBConfigPanel.Parent {

    /**
     * The status label is drawn in RED while stopped and in GREEN while running.
     */
    private static final Color RED = new Color(150, 0, 0);
    private static final Color GREEN = new Color(0, 150, 0);
    /**
     * Appended after each message so every entry in the message area occupies its own line.
     */
    private static final String LF = "\n";

    // main sub-panels
    private final JPanel mainPanel = new JPanel();
    /**
     * Holds the four control panels side by side; it is nested inside mainPanel below the status
     * rows.
     */
    private final JPanel subMainPanel = new JPanel();

    // status display
    private final JPanel raftsStPanel = new JPanel();
    private final JLabel lblStName = new JLabel("Rafts Status: ");
    private final JLabel lblStValue = new JLabel();
    private final JPanel rebStPanel = new JPanel();
    private final JLabel lblRbName = new JLabel("Connected REBs:");
    private final JLabel lblRebs = new JLabel();

    // config panel
    private final JPanel cfgPanel = new JPanel();
    /**
     * Starts empty and is replaced by initConfigPanel with one button per entry of rebNames; its
     * length is compared with rebNames in updateConfig to decide whether the panel must be
     * rebuilt.
     */
    private JButton[] btnCfgREB = new JButton[0];
    private final JButton btnCfgSave = new JButton("Save");

    // set-up panel
    private final JPanel setPanel = new JPanel();
    private final JButton btnLoadDacs = new JButton("Load DACs");
    private final JButton btnLoadAspics = new JButton("Load ASPICs");
    private final JCheckBox cbxBackBias = new JCheckBox("Back Bias");

    // sequencer panel
    private final JPanel seqPanel = new JPanel();
    private final JButton btnSeqLoad = new JButton("Load...");
    private final JButton btnSeqStart = new JButton("Start");
    private final JButton btnSeqStop = new JButton("Stop");
    private final JButton btnSeqStep = new JButton("Step");
    private final JCheckBox cbxScanMode = new JCheckBox("Scan Mode");
    private final JButton btnResetScan = new JButton("Reset Scan");
    private final JCheckBox cbxPattern = new JCheckBox("Pattern");
    private final JButton btnResetFE = new JButton("Reset FE");

    // image panel
    private final JPanel imgPanel = new JPanel();
    private final JButton btnAcquire = new JButton("Acquire");
    private final JButton btnSetDir = new JButton("Directory...");
    private final JButton btnSaveRaw = new JButton("Save Raw");
    private final JButton btnSaveFits = new JButton("Save FITS");

    // message panel
    private final JPanel msgPanel = new JPanel();
    private final JTextArea taMessage = new JTextArea(8, 40);
    private final JScrollPane spMessage = new JScrollPane(taMessage);

    // subsystem properties
    private static final Logger LOG = Logger.getLogger(RaftsControlPanel.class.getName());

    private final CommandSender gui;
    /**
     * Replaced on each running UpdateStatus by the reply to getREBDeviceNames; index j names the
     * REB behind btnCfgREB[j].
     */
    private List<String> rebNames = new ArrayList<>();
    /**
     * Stays null until a directory is chosen; saveImage refuses to save while it is null.
     */
    private String imageDir;
    /**
     * Gates sendCommand; written only by enableSystem and disableSystem and read again when
     * UpdateStatus runs.
     */
    private boolean active;

    private static final long serialVersionUID = 1L;

    /**
     * At construction rebNames is empty, so the Config panel holds only the Save button, and the
     * status shows STOPPED until enableSystem or disableSystem is called.
     */
    public RaftsControlPanel(CommandSender gui) {
        super();
        this.gui = gui;
        initStatusPanels();
        initConfigPanel();
        initSetupPanel();
        initSequencerPanel();
        initImagePanel();
        initSubMainPanel();
        initMessagePanel();
        initMainPanel();
        initTopPanel();
    }

    /**
     * Returns the subsystem reply, or null when the system is inactive, the command threw, or the
     * reply itself was null; callers treat null as nothing to report.
     */
    @Override
    public Object sendCommand(String name, String command, Object... params) {
        if (active) {
            return sendSubsysCommand(name, command, params);
        }
        displayError("Rafts system not running");
        return null;
    }

    /**
     * Appends directly to the text area, so it must run on the event dispatch thread;
     * updateMessage is the path for other threads.
     */
    @Override
    public void display(String message) {
        taMessage.append(message + LF);
    }

    private void initStatusPanels() {
        raftsStPanel.add(lblStName);
        lblStValue.setForeground(RED);
        lblStValue.setText("STOPPED");
        raftsStPanel.add(lblStValue);
        rebStPanel.add(lblRbName);
        lblRebs.setText("none");
        rebStPanel.add(lblRebs);
    }

    /**
     * Lays out one button per REB name in a single column with Save beneath; with three names the
     * REB buttons take rows 0 to 2 and Save row 3. updateConfig calls this again after removeAll,
     * creating fresh REB buttons each time while reusing the same Save button.
     */
    private void initConfigPanel() {
        TitledBorder border = new TitledBorder("Config");
        border.setTitleJustification(TitledBorder.CENTER);
        cfgPanel.setBorder(border);
        cfgPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        btnCfgREB = new JButton[rebNames.size()];
        for (int j = 0; j < btnCfgREB.length; j++) {
            JButton btn = new JButton(rebNames.get(j) + "...");
            btnCfgREB[j] = btn;
            cfgPanel.add(btn, gbc);
            btn.setFocusable(false);
            btn.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    cfgREB(e);
                }
            });
            gbc.gridy++;
        }
        cfgPanel.add(btnCfgSave, gbc);
        btnCfgSave.setFocusable(false);
        // the panel may be rebuilt, so register the save listener only once
        if (btnCfgSave.getActionListeners().length == 0) {
            btnCfgSave.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Sends saveNamedConfig to the top-level target (null child) with an empty
                    // string argument.
                    sendCommand(null, "saveNamedConfig", "");
                }
            });
        }
    }

    private void initSetupPanel() {
        TitledBorder border = new TitledBorder("Setup");
        border.setTitleJustification(TitledBorder.CENTER);
        setPanel.setBorder(border);
        setPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        setPanel.add(btnLoadDacs, gbc);
        btnLoadDacs.setFocusable(false);
        btnLoadDacs.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Loads the DACs and then the bias DACs; the second command is sent even if the
                // first returned null, and each non-null reply is shown as a count.
                Object reply = sendCommand(null, "loadDacs", true);
                if (reply != null) {
                    display(reply + " DACs loaded");
                }
                reply = sendCommand(null, "loadBiasDacs", true);
                if (reply != null) {
                    display(reply + " bias DACs loaded");
                }
            }
        });
        gbc.gridy++;
        setPanel.add(btnLoadAspics, gbc);
        btnLoadAspics.setFocusable(false);
        btnLoadAspics.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // A null count means the load failed or the system is stopped, so the ASPIC check
                // is skipped; otherwise the returned masks are summarised by getResult.
                Integer count = (Integer) sendCommand(null, "loadAspics", true);
                if (count == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                List<Integer> masks = (List<Integer>) sendCommand(null, "checkAspics");
                display(count + " ASPICs loaded: " + getResult(masks));
            }
        });
        gbc.gridy++;
        setPanel.add(cbxBackBias, gbc);
        cbxBackBias.setFocusable(false);
        cbxBackBias.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // After sending, the checkbox is re-read from the subsystem so it shows the
                // reported state rather than the click; a failed command leaves it unchecked.
                sendCommand(null, "setBackBias", cbxBackBias.isSelected());
                setBackBiasCB();
            }
        });
    }

    private void initSequencerPanel() {
        TitledBorder border = new TitledBorder("Sequencer");
        border.setTitleJustification(TitledBorder.CENTER);
        seqPanel.setBorder(border);
        seqPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        // Two columns: column 0 holds Load, Start, Stop and Step, and column 1, restarted at row
        // 0, holds Scan Mode, Reset Scan, Pattern and Reset FE.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        seqPanel.add(btnSeqLoad, gbc);
        btnSeqLoad.setFocusable(false);
        btnSeqLoad.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                seqLoad();
            }
        });
        gbc.gridy++;
        seqPanel.add(btnSeqStart, gbc);
        btnSeqStart.setFocusable(false);
        btnSeqStart.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendCommand(null, "startSequencer");
            }
        });
        gbc.gridy++;
        seqPanel.add(btnSeqStop, gbc);
        btnSeqStop.setFocusable(false);
        btnSeqStop.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendCommand(null, "stopSequencer");
            }
        });
        gbc.gridy++;
        seqPanel.add(btnSeqStep, gbc);
        btnSeqStep.setFocusable(false);
        btnSeqStep.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendCommand(null, "stepSequencer");
            }
        });
        gbc.gridx = 1;
        gbc.gridy = 0;
        seqPanel.add(cbxScanMode, gbc);
        cbxScanMode.setFocusable(false);
        cbxScanMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendCommand(null, "enableScan", cbxScanMode.isSelected());
                setScanModeCB();
            }
        });
        gbc.gridy++;
        seqPanel.add(btnResetScan, gbc);
        btnResetScan.setFocusable(false);
        btnResetScan.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendCommand(null, "resetScan");
            }
        });
        gbc.gridy++;
        seqPanel.add(cbxPattern, gbc);
        cbxPattern.setFocusable(false);
        cbxPattern.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Checked selects data source 1 and unchecked selects 0.
                sendCommand(null, "setDataSource", cbxPattern.isSelected() ? 1 : 0);
                setPatternCB();
            }
        });
        gbc.gridy++;
        seqPanel.add(btnResetFE, gbc);
        btnResetFE.setFocusable(false);
        btnResetFE.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // After the firmware reset both the scan mode and pattern checkboxes are refreshed
                // from what the subsystem reports.
                sendCommand(null, "resetFirmware");
                setScanModeCB();
                setPatternCB();
            }
        });
    }

    private void initImagePanel() {
        TitledBorder border = new TitledBorder("Images");
        border.setTitleJustification(TitledBorder.CENTER);
        imgPanel.setBorder(border);
        imgPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        imgPanel.add(btnAcquire, gbc);
        btnAcquire.setFocusable(false);
        btnAcquire.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendCommand(null, "acquireImage");
            }
        });
        gbc.gridy++;
        imgPanel.add(btnSetDir, gbc);
        btnSetDir.setFocusable(false);
        btnSetDir.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setImageDir();
            }
        });
        gbc.gridy++;
        imgPanel.add(btnSaveRaw, gbc);
        btnSaveRaw.setFocusable(false);
        btnSaveRaw.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Both save buttons share saveImage and differ only in the command name sent.
                saveImage("saveImage");
            }
        });
        gbc.gridy++;
        imgPanel.add(btnSaveFits, gbc);
        btnSaveFits.setFocusable(false);
        btnSaveFits.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                saveImage("saveFitsImage");
            }
        });
    }

    private void initSubMainPanel() {
        subMainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Right inset 10 on cfgPanel, 10 on both sides of setPanel and seqPanel, left 10 and right
        // 0 on imgPanel, giving 20 pixels between neighbouring panels and none at the outer edges.
        gbc.insets = new Insets(0, 0, 0, 10);
        subMainPanel.add(cfgPanel, gbc);
        gbc.gridx++;
        gbc.insets.left = 10;
        subMainPanel.add(setPanel, gbc);
        gbc.gridx++;
        subMainPanel.add(seqPanel, gbc);
        gbc.gridx++;
        gbc.insets.right = 0;
        subMainPanel.add(imgPanel, gbc);
    }

    private void initMessagePanel() {
        TitledBorder border = new TitledBorder("Messages");
        border.setTitleJustification(TitledBorder.CENTER);
        msgPanel.setBorder(border);
        msgPanel.add(spMessage);
        // Pins the minimum size to the preferred 8 by 40 area so layouts that fall back to minimum
        // sizes do not shrink the message area.
        spMessage.setMinimumSize(spMessage.getPreferredSize());
        taMessage.setEditable(false);
    }

    private void initMainPanel() {
        mainPanel.setBorder(new TitledBorder(""));
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        // The status row gets 10 above and 5 below, the REB row 0 above and 10 below, and the two
        // lower panels 10 above and below.
        gbc.insets = new Insets(10, 10, 5, 10);
        gbc.gridx = 0;
        gbc.gridy = 0;
        mainPanel.add(raftsStPanel, gbc);
        gbc.insets.top = 0;
        gbc.insets.bottom = 10;
        gbc.gridy++;
        mainPanel.add(rebStPanel, gbc);
        gbc.insets.top = 10;
        gbc.gridy++;
        mainPanel.add(subMainPanel, gbc);
        gbc.gridy++;
        mainPanel.add(msgPanel, gbc);
    }

    private void initTopPanel() {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        add(mainPanel, gbc);
    }

    /**
     * Finds the index of the clicked button and opens the config dialog for the REB name at that
     * index, with this panel as the dialog's parent for its commands.
     */
    private void cfgREB(java.awt.event.ActionEvent e) {
        for (int id = 0; id < rebNames.size(); id++) {
            if (e.getSource().equals(btnCfgREB[id])) {
                String name = rebNames.get(id);
                REBConfigPanel.edit(SwingUtilities.getWindowAncestor(this), name, this);
                return;
            }
        }
    }

    /**
     * ORs all masks together; a zero total means every mask is zero. Example: [0, 0x10] gives
     * 0x10, so the result is "mismatches = 00000000 00000010". An empty list gives "no errors" and
     * a null list "check not done".
     */
    private String getResult(List<Integer> masks) {
        if (masks == null) {
            return "check not done";
        }
        int sum = 0;
        for (int mask : masks) {
            sum |= mask;
        }
        if (sum == 0) {
            return "no errors";
        }
        StringBuilder result = new StringBuilder("mismatches =");
        for (int mask : masks) {
            result.append(String.format(" %08x", mask));
        }
        return result.toString();
    }

    /**
     * Offers files ending in xml, seq or sif, resolves the choice to its canonical path, and
     * reports an IOException in the message area. A reply of [3, 5] is shown as "Slice counts = 3,
     * 5".
     */
    private void seqLoad() {
        JFileChooser fc = new JFileChooser("./");
        fc.setFileFilter(new FileNameExtensionFilter(null, "xml", "seq", "sif"));
        if (fc.showOpenDialog(getTopFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        String fn;
        try {
            fn = fc.getSelectedFile().getCanonicalPath();
        } catch (IOException e) {
            displayError(e.toString());
            return;
        }
        @SuppressWarnings("unchecked")
        List<Integer> nSlice = (List<Integer>) sendCommand(null, "loadSequencer", fn);
        if (nSlice != null) {
            StringBuilder msg = new StringBuilder("Slice counts = ");
            boolean first = true;
            for (int count : nSlice) {
                msg.append(first ? "" : ", ").append(count);
                first = false;
            }
            display(msg.toString());
        }
    }

    /**
     * Checked only when the reply is non-null and every entry is true: [true, false] unchecks it,
     * null unchecks it, and an empty list leaves it checked.
     */
    private void setBackBiasCB() {
        @SuppressWarnings("unchecked")
        List<Boolean> values = (List<Boolean>) sendCommand(null, "isBackBiasOn");
        boolean on = values != null;
        if (on) {
            for (boolean val : values) {
                if (!val) {
                    on = false;
                }
            }
        }
        cbxBackBias.setSelected(on);
    }

    /**
     * Same rule as setBackBiasCB: checked only when every REB reports scan enabled and the reply
     * is non-null.
     */
    private void setScanModeCB() {
        @SuppressWarnings("unchecked")
        List<Boolean> values = (List<Boolean>) sendCommand(null, "isScanEnabled");
        boolean scanMode = values != null;
        if (scanMode) {
            for (boolean val : values) {
                if (!val) {
                    scanMode = false;
                }
            }
        }
        cbxScanMode.setSelected(scanMode);
    }

    /**
     * Checked only when every value has its low bit set: [1, 3] checks it, [1, 2] unchecks it,
     * null unchecks it.
     */
    private void setPatternCB() {
        @SuppressWarnings("unchecked")
        List<Integer> values = (List<Integer>) sendCommand(null, "getDataSource");
        boolean pattern = values != null;
        if (pattern) {
            for (int val : values) {
                if ((val & 1) == 0) {
                    pattern = false;
                }
            }
        }
        cbxPattern.setSelected(pattern);
    }

    private void setImageDir() {
        // Opens at the last chosen directory, or at the working directory the first time;
        // cancelling keeps the previous choice.
        JFileChooser fc = new JFileChooser(imageDir == null ? "./" : imageDir);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(getTopFrame()) == JFileChooser.APPROVE_OPTION) {
            imageDir = fc.getSelectedFile().getPath();
        }
    }

    /**
     * Sends the chosen directory with the given command and lists each returned file name on its
     * own indented line.
     */
    private void saveImage(String cmnd) {
        if (imageDir != null) {

            @SuppressWarnings("unchecked")
            List<String> names = (List<String>) sendCommand(null, cmnd, imageDir);
            if (names != null) {
                display("The following files were created:");
                for (String name : names) {
                    display("  " + name);
                }
            }
        } else {
            displayError("Image directory hasn't been set");
        }
    }

    /**
     * Rebuilds the Config panel only when the number of REBs changed; with the same count the
     * existing buttons keep their listeners and only their labels are updated.
     */
    private void updateConfig() {
        if (rebNames.size() != btnCfgREB.length) {
            cfgPanel.removeAll();
            initConfigPanel();
        } else {
            for (int j = 0; j < btnCfgREB.length; j++) {
                btnCfgREB[j].setText(rebNames.get(j) + "...");
            }
        }
    }

    private void updateSetup() {
        setBackBiasCB();
    }

    /**
     * Any exception is logged and shown; a null or empty exception message falls back to the
     * exception's toString, and null is returned so callers skip their reporting.
     */
    private Object sendSubsysCommand(String child, String name, Object... params) {
        try {
            return gui.sendCommandRaw(child, name, params);
        } catch (Exception e) {
            LOG.error("Command error: ", e);
            String text = e.getMessage();
            displayError(text != null && !text.isEmpty() ? text : e.toString());
            return null;
        }
    }

    /**
     * Walks up the parent chain until a JFrame, JWindow or JDialog or a component with no parent,
     * and returns it as the owner for file dialogs; an unparented panel returns itself.
     */
    private Component getTopFrame() {
        Component c = this;
        while (!(c instanceof javax.swing.JFrame) && !(c instanceof javax.swing.JWindow) &&
                !(c instanceof javax.swing.JDialog) && c.getParent() != null) {
            c = c.getParent();
        }
        return c;
    }

    /**
     * Posts the text to the event dispatch thread so it can be called from any thread.
     */
    private void updateMessage(String msg) {
        SwingUtilities.invokeLater(new UpdateMessage(msg));
    }

    /**
     * Writes the error text the same way as display, one line per message.
     */
    private void displayError(String message) {
        taMessage.append(message + LF);
    }

    /**
     * The flag is set before queuing so UpdateStatus sees it and its commands pass the gate;
     * UpdateStatus is queued first, so buttons created by a rebuild exist when enableButtons runs.
     */
    public void enableSystem() {
        active = true;
        SwingUtilities.invokeLater(new UpdateStatus());
        SwingUtilities.invokeLater(() -> enableButtons(true));
    }

    /**
     * When UpdateStatus runs with the flag clear it only resets the status label; REB names,
     * button labels and checkbox states are left as they were.
     */
    public void disableSystem() {
        active = false;
        SwingUtilities.invokeLater(new UpdateStatus());
        SwingUtilities.invokeLater(() -> enableButtons(false));
    }

    /**
     * The timestamp is shown as 16 zero-padded hex digits and the length through its string form;
     * the text reaches the message area via updateMessage.
     */
    public void reportImage(ImageState state) {
        String message = String.format("Received image: timestamp = %016x, length = %s",
                state.getTimestamp(), state.getLength());
        updateMessage(message);
    }

    // classes to update the GUI in the event dispatching thread
    class UpdateStatus implements Runnable {

        /**
         * Reads active when it runs, not when it was queued, so a disable that lands in between
         * shows STOPPED.
         */
        @Override
        public void run() {
            if (active) {
                lblStValue.setText("RUNNING");
                lblStValue.setForeground(GREEN);
                @SuppressWarnings("unchecked")
                List<String> names = (List<String>) sendCommand(null, "getREBDeviceNames");
                // A null reply becomes an empty list, which leaves the REB label blank and the
                // Config panel with only Save.
                rebNames = names != null ? names : new ArrayList<>();
                StringBuilder text = new StringBuilder();
                for (String name : rebNames) {
                    text.append(" ").append(name);
                }
                lblRebs.setText(text.toString());
                updateConfig();
                updateSetup();
                setPatternCB();
                setScanModeCB();
            } else {
                lblStValue.setText("STOPPED");
                lblStValue.setForeground(RED);
            }
        }

    }

    /**
     * Carries one message text to be appended later on the event dispatch thread.
     */
    class UpdateMessage implements Runnable {

        String message;

        UpdateMessage(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            RaftsControlPanel.this.display(message);
        }

    }

    /**
     * Walks the current btnCfgREB array, so buttons from the latest rebuild are included; the
     * Directory button is not in this set and stays usable while stopped.
     */
    private void enableButtons(boolean enable) {
        for (JButton b : btnCfgREB) {
            b.setEnabled(enable);
        }
        btnCfgSave.setEnabled(enable);
        btnLoadDacs.setEnabled(enable);
        btnLoadAspics.setEnabled(enable);
        cbxBackBias.setEnabled(enable);
        btnSeqLoad.setEnabled(enable);
        btnSeqStart.setEnabled(enable);
        btnSeqStop.setEnabled(enable);
        btnSeqStep.setEnabled(enable);
        cbxScanMode.setEnabled(enable);
        btnResetScan.setEnabled(enable);
        cbxPattern.setEnabled(enable);
        btnResetFE.setEnabled(enable);
        btnAcquire.setEnabled(enable);
        btnSaveRaw.setEnabled(enable);
        btnSaveFits.setEnabled(enable);
    }

}
