/*
 * Shows the rafts status as a coloured word and the publishing period in two rows, framed in an
 * inner panel that sits centred in this one. It starts as a red STOPPED with the period "unknown".
 * updateControlPanel turns the status to a green RUNNING and shows the state's period, and
 * disableSystem turns it back to STOPPED. Both methods may be called from any thread, because the
 * label changes are queued onto the Swing event thread.
 */
package org.galvirio.ccs.subsystem.rafts.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.rafts.data.RaftState;

/**
 * Monitor panel for the rafts subsystem: whether it runs, and the period at which it publishes its
 * state. It only shows what it is given and sends no commands.
 */
public class RaftsMonitorPanel extends JPanel {

    /**
     * Each colour has one channel at 150 of 255, so both are darker than Color.RED and
     * Color.GREEN.
     */
    private static final Color RED = new Color(150, 0, 0);
    private static final Color GREEN = new Color(0, 150, 0);

    /**
     * The inner panel holds both rows and carries the border, while the outer panel only centres
     * it.
     */
    private final JPanel mainPanel = new JPanel();
    private final JPanel raftsStPanel = new JPanel();
    private final JLabel lblStName = new JLabel("Rafts Status: ");
    private final JLabel lblStValue = new JLabel();
    private final JPanel periodPanel = new JPanel();
    private final JLabel lblPdName = new JLabel("Update Period: ");
    /**
     * The period keeps its last text when disableSystem runs, so after a stop it still shows the
     * last known period.
     */
    private final JLabel lblPdValue = new JLabel("unknown");

    private static final long serialVersionUID = 1L;

    public RaftsMonitorPanel(CommandSender gui) {
        raftsStPanel.add(lblStName);
        lblStValue.setForeground(RED);
        lblStValue.setText("STOPPED");
        raftsStPanel.add(lblStValue);
        periodPanel.add(lblPdName);
        periodPanel.add(lblPdValue);
        // An empty title makes the titled border draw only its frame.
        mainPanel.setBorder(new TitledBorder(""));
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        // The first row gets 10 pixels above it and on both sides.
        gbc.insets = new Insets(10, 10, 0, 10);
        gbc.gridx = 0;
        gbc.gridy = 0;
        mainPanel.add(raftsStPanel, gbc);
        // The second row gets no gap above, so the two rows sit together, and it gets 10 pixels
        // below, which closes the padding around the pair.
        gbc.insets.top = 0;
        gbc.insets.bottom = 10;
        gbc.gridy++;
        mainPanel.add(periodPanel, gbc);
        setLayout(new GridBagLayout());
        // Default constraints give zero weight, so the inner panel keeps its preferred size and
        // stays centred as this panel grows.
        add(mainPanel, new GridBagConstraints());
    }

    /** A null state, from a failed getFullState command, leaves the panel as it is. */
    public void updateControlPanel(RaftState state) {
        if (state == null) {
            return;
        }
        // Swing components must be changed on the event thread, and invokeLater queues the change
        // there. For example, a state with tickMillis 150 shows "150 ms".
        SwingUtilities.invokeLater(() -> {
            lblStValue.setText("RUNNING");
            lblStValue.setForeground(GREEN);
            lblPdValue.setText(state.getTickMillis() + " ms");
        });
    }

    public void disableSystem() {
        SwingUtilities.invokeLater(() -> {
            lblStValue.setText("STOPPED");
            lblStValue.setForeground(RED);
        });
    }
}
