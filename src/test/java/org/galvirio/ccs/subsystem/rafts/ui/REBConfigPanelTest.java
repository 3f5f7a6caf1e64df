/*
 * Runs a subsystem with two REBs and the control GUI linked to it. The test edits REB0 through its
 * dialog and checks what the subsystem accepted and reported. It checks that Cancel changes
 * nothing and that REB1 stays apart, then saves the configuration and loads DACs and ASPICs. edit
 * and close share the dialog field, so close acts on the dialog opened last.
 */
package org.galvirio.ccs.subsystem.rafts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.rafts.RaftsSubsystem;
import org.junit.Test;

public class REBConfigPanelTest {

    private JDialog dialog;

    /** Opens the REB's dialog and returns its fields by parameter. */
    private Map<String, JTextField> edit(Frame frame, String reb) throws InterruptedException {
        Gui.click(frame, reb + "...");
        dialog = Gui.dialog();
        assertEquals(reb, dialog.getTitle());
        Component[] components = Gui.find(dialog, REBConfigPanel.class, p -> true).getComponents();
        Map<String, JTextField> fields = new LinkedHashMap<>();
        // The panel adds a label and then a field for each parameter, so even indexes hold labels
        // and odd indexes hold fields. The label text becomes the key.
        for (int i = 0; i < components.length; i += 2) {
            fields.put(((JLabel) components[i]).getText(), (JTextField) components[i + 1]);
        }
        return fields;
    }

    private void close(String button) throws InterruptedException {
        Gui.click(dialog, button);
        // Waiting until the dialog is hidden keeps the next Gui.dialog call from finding this one
        // again.
        Gui.await("the dialog to close", () -> !dialog.isShowing());
    }

    @Test
    public void editsAndSavesTheConfiguration() throws Exception {
        RaftsSubsystem subsystem = new RaftsSubsystem("rebconfig", 200, "REB0", "REB1");
        int port = subsystem.start(0, true);
        // The test expects Save to write this file in the working directory, which is why the
        // finally block deletes it.
        Path saved = Path.of("rebconfig.properties");
        try {
            RaftsControlGui.main(new String[] {"Config " + port, "localhost:" + port, "rebconfig"});
            Frame frame = Gui.frame("Config " + port);
            // An enabled REB1 button shows that the GUI has linked and listed both REBs.
            Gui.await("REB1...", () -> Gui.button(frame, "REB1...") != null && Gui.button(frame, "REB1...").isEnabled());

            Map<String, JTextField> fields = edit(frame, "REB0");
            assertEquals("5.0", fields.get("dac.sclkHigh").getText());
            // Swing fields are changed on the event thread, and invokeAndWait makes sure the edits
            // are in place before OK is clicked.
            SwingUtilities.invokeAndWait(() -> {
                fields.get("dac.sclkHigh").setText("6");
                fields.get("bias.od").setText("abc");
                fields.get("aspic.gain").setText("");
                fields.get("aspic.rc").setText("15");
            });
            close("OK");
            // Accepted values come back as doubles, so "6" is echoed as 6.0. The two unreadable
            // values are reported as errors in the message area.
            Gui.awaitMessage(frame, "REB0: dac.sclkHigh = 6.0\n");
            Gui.awaitMessage(frame, "Bad value for bias.od: \"abc\"\n");
            Gui.awaitMessage(frame, "Bad value for aspic.gain: \"\"\n");
            Gui.awaitMessage(frame, "REB0: aspic.rc = 15.0\n");

            Map<String, JTextField> again = edit(frame, "REB0");
            assertEquals("6.0", again.get("dac.sclkHigh").getText());
            // bias.od still holds 26.0 because its bad value was refused.
            assertEquals("26.0", again.get("bias.od").getText());
            // This change is followed by Cancel, so no command is sent and sclkLow is still -5.0
            // at the check below.
            SwingUtilities.invokeAndWait(() -> again.get("dac.sclkLow").setText("-9"));
            close("Cancel");
            assertEquals("5.0", edit(frame, "REB1").get("dac.sclkHigh").getText());
            close("Cancel");
            assertEquals(-5.0, ((Map<?, ?>) subsystem.execute("REB0", "getConfig", null)).get("dac.sclkLow"));

            Gui.click(frame, "Save");
            Gui.await("the saved file", () -> Files.exists(saved));
            subsystem.execute(null, "getFullState", null); // waits for the save to end
            String text = Files.readString(saved);
            // Saved keys are prefixed with the REB name, and REB1 keeps its own 5.0.
            assertTrue(text.contains("REB0.dac.sclkHigh=6.0") && text.contains("REB1.dac.sclkHigh=5.0"));
            Gui.click(frame, "Load DACs");
            Gui.click(frame, "Load ASPICs");
            Gui.awaitMessage(frame, "6 ASPICs loaded: no errors\n");
        } finally {
            // The finally block runs even when the test fails, so the agent's port is freed and no
            // saved file is left behind.
            subsystem.close();
            Files.deleteIfExists(saved);
        }
    }
}
