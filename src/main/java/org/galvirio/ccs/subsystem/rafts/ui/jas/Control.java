/*
 * Declares what a Swing control panel component provides: a panel built from a command sender,
 * updates from untyped objects, disabling, subsystem selection and a status message listener.
 */
package org.galvirio.ccs.subsystem.rafts.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

public interface Control {

    /**
     * The parameter is typed Object, so each implementation must check the runtime type of what it
     * receives.
     */
    public void updateControlPanel(Object obj);

    public void disableSystem();

    JPanel getControlPanel(CommandSender cs);

    
    public void setSubsystems(String subsystems);

    
    public StatusMessageListener getListener();
    
}
