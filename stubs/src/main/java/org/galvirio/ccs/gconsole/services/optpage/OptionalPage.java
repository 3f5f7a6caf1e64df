package org.galvirio.ccs.gconsole.services.optpage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import org.galvirio.ccs.bus.Bus;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

/**
 * Stand-in for the graphical console's optional pages: a page that plug-ins register and that the
 * console opens for the agents it applies to. Once open, it follows the agent's link.
 */
public interface OptionalPage extends Bus.Listener {

    List<OptionalPage> PAGES = new CopyOnWriteArrayList<>();

    static List<OptionalPage> getService() {
        return PAGES;
    }

    String getTitle();

    /** The page for this agent, or null where it does not apply. */
    JComponent open(String agent, Map<String, String> properties, CommandSender sender);
}
