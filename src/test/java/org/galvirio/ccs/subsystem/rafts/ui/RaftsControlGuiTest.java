/*
 * Tests the control GUI against subsystems started in the same JVM. One subsystem with two REBs
 * and one GUI, both started once in startRunning, are shared by setsUp, drivesTheSequencer and
 * savesImages. Each other test opens its own GUI on a fresh port, with no agent or with agents
 * that it starts and closes itself. ask reads the subsystem directly to confirm what the GUI's
 * commands did; its results hold one entry per REB.
 */
package org.galvirio.ccs.subsystem.rafts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.rafts.RaftsSubsystem;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RaftsControlGuiTest {

    private static RaftsSubsystem subsystem;
    private static Frame frame;

    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startRunning() throws Exception {
        subsystem = new RaftsSubsystem("rafts", 200, "REB0", "REB1");
        frame = startGui(subsystem.start(0, true));
        // The shared tests begin only after the GUI shows RUNNING and has a REB1 button, which
        // means it has linked.
        Gui.await("RUNNING", () -> Gui.label(frame, "RUNNING") != null && Gui.button(frame, "REB1...") != null);
    }

    private static Frame startGui(int port) throws Exception {
        RaftsControlGui.main(new String[] {"Rafts " + port, "localhost:" + port, "rafts"});
        return Gui.frame("Rafts " + port);
    }

    /**
     * Checked exceptions are wrapped in AssertionError so that ask can be used inside
     * BooleanSupplier lambdas. A null child addresses the whole subsystem.
     */
    private static Object ask(String command) {
        try {
            return subsystem.execute(null, command, new Object[0]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The file is selected and approved on the event thread, and the method then waits until the
     * chooser is gone so the next click does not find it.
     */
    private static void choose(File file) throws InterruptedException {
        JFileChooser chooser = Gui.find(Gui.dialog(), JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        Gui.await("the chooser to close", () -> !chooser.isShowing());
    }

    @Test
    public void followsTheSubsystem() throws Exception {
        int port = Gui.freePort();
        Frame gui = startGui(port);
        // Nothing listens on the port yet, so the GUI must show STOPPED with Load DACs disabled.
        Gui.await("STOPPED", () -> Gui.label(gui, "STOPPED") != null && !Gui.button(gui, "Load DACs").isEnabled());
        RaftsSubsystem rafts = new RaftsSubsystem("rafts", 200, "REB0", "REB1", "REB2");
        rafts.start(port, true);
        // Each REB name is preceded by a space in the names label, and a button appears for each
        // of the three REBs.
        Gui.await("RUNNING", () -> Gui.label(gui, "RUNNING") != null && Gui.label(gui, " REB0 REB1 REB2") != null
                && Gui.button(gui, "REB2...") != null && Gui.button(gui, "Load DACs").isEnabled());
        rafts.close();
        // After the agent closes, the REB2 button stays in place but is disabled.
        Gui.await("STOPPED", () -> Gui.label(gui, "STOPPED") != null && !Gui.button(gui, "REB2...").isEnabled());
        // A new agent on the same port must bring the GUI back to RUNNING without restarting it.
        rafts = new RaftsSubsystem("rafts", 200, "REB0", "REB1", "REB2");
        rafts.start(port, true);
        Gui.await("RUNNING again", () -> Gui.label(gui, "RUNNING") != null && Gui.button(gui, "REB2...").isEnabled());
        rafts.close();
    }

    @Test
    public void goesOnWhenTheREBNamesFail() throws Exception {
        int port = Gui.freePort();
        Frame gui = startGui(port);
        // Only the REB-name query fails. The GUI must report the error and still read the other
        // settings.
        RaftsSubsystem rafts = new RaftsSubsystem("rafts", 200, "REB0") {
            @Override
            public synchronized Object execute(String child, String command, Object[] args) throws Exception {
                if (command.equals("getREBDeviceNames")) {
                    throw new IllegalStateException("No REBs");
                }
                return super.execute(child, command, args);
            }
        };
        // Scan is enabled before the agent starts, so a selected Scan Mode box proves the GUI read
        // the settings after the names failed.
        rafts.execute(null, "enableScan", new Object[] {true});
        rafts.start(port, true);
        Gui.await("the other settings", () -> Gui.messages(gui).contains("No REBs") && Gui.button(gui, "Scan Mode").isSelected());
        rafts.close();
    }

    @Test
    public void refusesCommandsWhileStopped() throws Exception {
        Frame gui = startGui(Gui.freePort());
        RaftsControlPanel panel = Gui.find(gui, RaftsControlPanel.class, p -> true);
        // With no agent on the port, sendCommand returns null and the refusal shows in the message
        // area.
        assertNull(panel.sendCommand(null, "loadDacs", true));
        assertTrue(Gui.messages(gui).contains("Rafts system not running"));
    }

    @Test
    public void setsUp() throws Exception {
        Gui.click(frame, "Load DACs");
        Gui.awaitMessage(frame, "12 DACs loaded\n8 bias DACs loaded\n");
        Gui.click(frame, "Load ASPICs");
        Gui.awaitMessage(frame, "6 ASPICs loaded: no errors\n");
        Gui.click(frame, "Back Bias");
        // Back bias is on for both REBs, and the check box then follows the subsystem.
        Gui.await("back bias on", () -> ask("isBackBiasOn").equals(List.of(true, true)));
        Gui.await("the box to follow", () -> Gui.button(frame, "Back Bias").isSelected());
    }

    @Test
    public void drivesTheSequencer() throws Exception {
        File sequencer = tmp.newFile("test.seq");
        // The file has three non-blank lines among empty and whitespace-only lines. The expected
        // count of 3 for each REB means those blank lines are not counted.
        Files.writeString(sequencer.toPath(), "slice 1\n\nslice 2\n  \nslice 3\n");
        Gui.click(frame, "Load...");
        choose(sequencer);
        Gui.awaitMessage(frame, "Slice counts = 3, 3\n");
        Gui.click(frame, "Load...");
        choose(new File(tmp.getRoot(), "missing.seq"));
        Gui.awaitMessage(frame, "Can't read the sequencer file " + tmp.getRoot().getCanonicalPath() + "/missing.seq");
        // Queued clicks run in this order on the event thread. Scan Mode and Pattern end up on,
        // with data source 1 on both REBs.
        for (String button : new String[] {"Start", "Stop", "Step", "Reset Scan", "Scan Mode", "Pattern"}) {
            Gui.click(frame, button);
        }
        Gui.await("scan and pattern", () -> ask("isScanEnabled").equals(List.of(true, true))
                && ask("getDataSource").equals(List.of(1, 1)) && Gui.button(frame, "Pattern").isSelected());
        Gui.click(frame, "Reset FE");
        // Reset FE clears both toggles in the subsystem and in the GUI. No message containing
        // "Unknown" may appear for any of these commands.
        Gui.await("reset", () -> !Gui.button(frame, "Scan Mode").isSelected() && !Gui.button(frame, "Pattern").isSelected());
        assertEquals(List.of(false, false), ask("isScanEnabled"));
        assertFalse(Gui.messages(frame).contains("Unknown"));
    }

    @Test
    public void savesImages() throws Exception {
        // Saving before a directory is chosen only gives a message.
        Gui.click(frame, "Save Raw");
        Gui.awaitMessage(frame, "Image directory hasn't been set\n");
        Gui.click(frame, "Acquire");
        Gui.click(frame, "Directory...");
        choose(tmp.getRoot());
        Gui.click(frame, "Save Raw");
        Gui.click(frame, "Save FITS");
        // Four files are expected, and each must be listed in the messages on its own line
        // indented by two spaces.
        Gui.await("the files", () -> tmp.getRoot().list().length == 4 && Arrays.stream(tmp.getRoot().listFiles())
                .allMatch(file -> Gui.messages(frame).contains("  " + file.getPath() + "\n")));
        assertTrue(Gui.messages(frame).contains("The following files were created:\n"));
    }
}
