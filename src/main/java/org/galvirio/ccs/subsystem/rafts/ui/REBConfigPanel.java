package org.galvirio.ccs.subsystem.rafts.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The configuration of one REB: a label and a text field per parameter, shown in a dialog; the
 * changed values are sent to the subsystem on OK.
 */
public class REBConfigPanel extends JPanel {

    /** The panel that owns the dialog: sends commands to the subsystem and shows messages. */
    public interface Parent {

        Object sendCommand(String name, String command, Object... params);

        void display(String message);
    }

    private final Map<String, JTextField> fields = new LinkedHashMap<>();

    private static final long serialVersionUID = 1L;

    private REBConfigPanel(Map<String, Object> config) {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 5, 2, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            JTextField field = new JTextField(String.valueOf(entry.getValue()), 10);
            fields.put(entry.getKey(), field);
            gbc.gridx = 0;
            add(new JLabel(entry.getKey()), gbc);
            gbc.gridx = 1;
            add(field, gbc);
            gbc.gridy++;
        }
    }

    /**
     * Nothing opens when the parameters can't be had; errors of the changes reach the message area
     * through the parent.
     */
    public static void edit(Window owner, String name, Parent parent) {
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) parent.sendCommand(name, "getConfig");
        if (config == null) {
            return;
        }
        REBConfigPanel panel = new REBConfigPanel(config);
        if (JOptionPane.showConfirmDialog(owner, panel, name, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        for (Map.Entry<String, JTextField> entry : panel.fields.entrySet()) {
            String text = entry.getValue().getText();
            if (!text.equals(String.valueOf(config.get(entry.getKey())))) {
                Object reply = parent.sendCommand(name, "setConfig", entry.getKey(), text);
                if (reply != null) {
                    parent.display(name + ": " + entry.getKey() + " = " + reply);
                }
            }
        }
    }
}
