/*
 * Test helpers that drive the windows the programs open. Each wait polls a condition every 50 ms
 * and fails the test after about 10 seconds. Frames are found by title, dialogs as the first
 * showing one, and components by a depth-first search of a container. Clicks are queued on the
 * event thread so that the test thread stays free to wait on what they bring up.
 */
package org.galvirio.ccs.subsystem.rafts.ui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Finds and works the components of the windows the programs open. */
public final class Gui {

    /**
     * Port 0 makes the system pick a free port. The socket is closed before returning, so the
     * number is only likely to be free when it is used later.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each sleep, so a condition that already holds returns at
        // once. fail throws an AssertionError, which ends the loop.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }

    public static Frame frame(String title) throws InterruptedException {
        // Frame.getFrames also lists frames that are not visible yet. A title match may therefore
        // be a frame still being built, and the first match wins.
        await("frame " + title, () -> Arrays.stream(Frame.getFrames()).anyMatch(f -> title.equals(f.getTitle())));
        return Arrays.stream(Frame.getFrames()).filter(f -> title.equals(f.getTitle())).findFirst().get();
    }

    public static JDialog dialog() throws InterruptedException {
        await("a dialog", () -> openDialog() != null);
        return openDialog();
    }

    /**
     * The first showing JDialog is taken in the order Window.getWindows gives, so the helper
     * assumes a single open dialog.
     */
    private static JDialog openDialog() {
        return (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .findFirst().orElse(null);
    }

    /**
     * The search is pre-order: a component is tested before its children, and the first match in
     * component order is returned. It returns null when nothing matches.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    public static JLabel label(Container root, String text) {
        return find(root, JLabel.class, l -> text.equals(l.getText()));
    }

    public static String messages(Container root) {
        // The first JTextArea in the tree is taken as the message area. When there is none, find
        // gives null and getText throws.
        return find(root, JTextArea.class, t -> true).getText();
    }

    /** Clicks later on the event thread, so that a modal dialog the click opens doesn't block. */
    public static void click(Container root, String text) {
        AbstractButton button = button(root, text);
        // The method reference binds the button now, so a missing button fails here on the test
        // thread rather than later on the event thread.
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void awaitMessage(Container root, String text) throws InterruptedException {
        // This is a substring check on the whole text, so a message left by an earlier step can
        // also satisfy it.
        await("message " + text, () -> messages(root).contains(text));
    }
}
