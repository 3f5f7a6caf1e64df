package org.galvirio.ccs.subsystem.common.ui.jas;

import java.util.Map;

import javax.swing.JComponent;

import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;

/**
 * Stand-in for the framework's console page of a subsystem: for an agent with the given property
 * it creates a page of the given class, passes it the agent's status messages, initializes it
 * each time the link comes up and disables it when the link drops.
 */
public class MonOptionalPage implements OptionalPage {

    private final String agentProperty;
    @SuppressWarnings("rawtypes")
    private final Class pageClass;
    private final String title;
    // kept as given; the stand-in console has no use for them
    private final boolean flag1;
    private final boolean flag2;
    private final String[] names;
    private ControlPanel page;

    @SuppressWarnings("rawtypes")
    public MonOptionalPage(String agentProperty, Class pageClass, String title, boolean flag1, boolean flag2,
            String[] names) {
        this.agentProperty = agentProperty;
        this.pageClass = pageClass;
        this.title = title;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.names = names;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JComponent open(String agent, Map<String, String> properties, CommandSender sender) {
        if (!properties.containsKey(agentProperty)) {
            return null;
        }
        try {
            page = (ControlPanel) pageClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        page.setSubsystems(agent);
        return page.getControlPanel(sender);
    }

    @Override
    public void connected(String agent, Map<String, String> properties) {
        page.initControlPanel();
    }

    @Override
    public void disconnected() {
        page.disableSystem();
    }

    @Override
    public void onStatusMessage(StatusMessage msg) {
        page.getListener().onStatusMessage(msg);
    }
}
