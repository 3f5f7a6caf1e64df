package org.galvirio.ccs.subsystem.monitor.ui;

import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.Bus;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

/**
 * Stand-in for the framework's monitoring GUI: a window holding the panel, linked over the bus to
 * one subsystem, to which the panel's commands go. The subclass is told when the subsystem can be
 * reached and when it can't.
 */
public abstract class MonitorGui implements CommandSender {

    protected JPanel panel;
    private String subsysName;
    private int subsysId;
    private StatusMessageListener listener;
    private Bus.Client bus;

    public void addSubsys(String name, int id, StatusMessageListener listener) {
        this.subsysName = name;
        this.subsysId = id;
        this.listener = listener;
    }

    public void startGui(String title, String busAddress) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame(title);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);
        });
        disableSystem(subsysId);
        bus = new Bus.Client(busAddress);
        bus.connect(new Bus.Listener() {
            @Override
            public void connected(String agent, Map<String, String> properties) {
                if (agent.equals(subsysName)) {
                    enableSystem(subsysId);
                }
            }

            @Override
            public void disconnected() {
                disableSystem(subsysId);
            }

            @Override
            public void onStatusMessage(StatusMessage msg) {
                if (listener != null) {
                    listener.onStatusMessage(msg);
                }
            }
        });
    }

    protected abstract void enableSystem(int id);

    protected abstract void disableSystem(int id);

    @Override
    public Object sendCommandRaw(String child, String command, Object... args) throws Exception {
        return bus.sendCommandRaw(child, command, args);
    }
}
