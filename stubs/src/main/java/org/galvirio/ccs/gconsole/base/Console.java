package org.galvirio.ccs.gconsole.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.Bus;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;

/**
 * Stand-in for the graphical console, the host's part only: loads the plug-ins, links to the agent
 * at the bus address and opens each registered page that applies to it as a tab of one window.
 * Start: Console <host:port> <plug-in class>...
 */
public final class Console {

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            Class<?> pluginClass = Class.forName(args[i]);
            System.out.println("Loading plug-in: " + pluginClass.getAnnotation(Plugin.class).name());
            ((ConsolePlugin) pluginClass.getDeclaredConstructor().newInstance()).initialize();
        }
        JFrame frame = new JFrame("Console: " + args[0]);
        JTabbedPane tabs = new JTabbedPane();
        SwingUtilities.invokeAndWait(() -> {
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(tabs);
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
        List<OptionalPage> opened = new ArrayList<>(); // used on the bus events thread only
        Bus.Client bus = new Bus.Client(args[0]);
        bus.connect(new Bus.Listener() {
            @Override
            public void connected(String agent, Map<String, String> properties) {
                for (OptionalPage page : OptionalPage.getService()) {
                    JComponent component = opened.contains(page) ? null : page.open(agent, properties, bus);
                    if (component != null) {
                        opened.add(page);
                        SwingUtilities.invokeLater(() -> {
                            tabs.addTab(page.getTitle(), component);
                            frame.pack();
                        });
                    }
                }
                opened.forEach(page -> page.connected(agent, properties));
            }

            @Override
            public void disconnected() {
                opened.forEach(OptionalPage::disconnected);
            }

            @Override
            public void onStatusMessage(StatusMessage msg) {
                opened.forEach(page -> page.onStatusMessage(msg));
            }
        });
    }
}
