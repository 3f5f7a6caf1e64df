/*
 * Starts a full console for each test with Console.main, giving it an agent address and this
 * plug-in. The tests check that the plug-in adds Monitor and Control pages only for agents started
 * as rafts agents. The monitor must follow its agent through a stop and a restart on the same
 * port. The control page must report an acquired image.
 */
package org.galvirio.ccs.subsystem.rafts.ui.jas;

import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.JTabbedPane;

import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.subsystem.rafts.RaftsSubsystem;
import org.galvirio.ccs.subsystem.rafts.ui.Gui;
import org.junit.Test;

public class RaftsConsolePluginTest {

    private static JTabbedPane console(int port) throws Exception {
        OptionalPage.getService().clear(); // a console per JVM in use: each test's console loads the plug-in anew
        Console.main(new String[] {"localhost:" + port, RaftsConsolePlugin.class.getName()});
        Frame frame = Gui.frame("Console: localhost:" + port);
        // Pages are added after the agent links, so callers get them through page, which waits for
        // both.
        return Gui.find(frame, JTabbedPane.class, t -> true);
    }

    private static Container page(JTabbedPane tabs, int index) throws InterruptedException {
        // Waiting for two tabs ensures that both index 0 and index 1 exist.
        Gui.await("both pages", () -> tabs.getTabCount() == 2);
        return (Container) tabs.getComponentAt(index);
    }

    @Test
    public void opensBothPagesForRaftsAgentsOnly() throws Exception {
        RaftsSubsystem other = new RaftsSubsystem("other", 200, "REB0");
        // Started with false, this agent is not marked as rafts, so its console is expected to get
        // no pages.
        JTabbedPane plain = console(other.start(0, false));
        RaftsSubsystem rafts = new RaftsSubsystem("rafts", 200, "REB0");
        JTabbedPane tabs = console(rafts.start(0, true));
        Container monitor = page(tabs, 0);
        Container control = page(tabs, 1);
        Gui.await("RUNNING", () -> Gui.label(monitor, "RUNNING") != null && Gui.label(control, "RUNNING") != null);
        assertEquals("Monitor", tabs.getTitleAt(0));
        assertEquals("Control", tabs.getTitleAt(1));
        // This is checked only after the rafts console has its pages, which gives the plain
        // console time to have added any.
        assertEquals(0, plain.getTabCount());
        other.close();
        rafts.close();
    }

    @Test
    public void monitorFollowsTheSubsystem() throws Exception {
        RaftsSubsystem rafts = new RaftsSubsystem("rafts", 150, "REB0");
        int port = rafts.start(0, true);
        JTabbedPane tabs = console(port);
        Container monitor = page(tabs, 0);
        Container control = page(tabs, 1);
        // An agent with a 150 ms tick shows "150 ms". The restart below uses 300 ms, so the new
        // value proves the monitor relinked to the new agent.
        Gui.await("RUNNING, 150 ms", () -> Gui.label(monitor, "RUNNING") != null && Gui.label(monitor, "150 ms") != null);
        rafts.close();
        Gui.await("STOPPED", () -> Gui.label(monitor, "STOPPED") != null && Gui.label(control, "STOPPED") != null);
        rafts = new RaftsSubsystem("rafts", 300, "REB0");
        rafts.start(port, true);
        Gui.await("RUNNING, 300 ms", () -> Gui.label(monitor, "RUNNING") != null && Gui.label(monitor, "300 ms") != null
                && Gui.label(control, "RUNNING") != null);
        rafts.close();
    }

    @Test
    public void controlPageReportsImages() throws Exception {
        RaftsSubsystem rafts = new RaftsSubsystem("rafts", 200, "REB0", "REB1");
        Container control = page(console(rafts.start(0, true)), 1);
        Gui.await("RUNNING", () -> Gui.label(control, "RUNNING") != null);
        Gui.click(control, "Acquire");
        Gui.await("the image report", () -> Gui.messages(control)
                .matches("(?s)Received image: timestamp = [0-9a-f]{16}, length = 8192\n"));
        rafts.close();
    }
}
