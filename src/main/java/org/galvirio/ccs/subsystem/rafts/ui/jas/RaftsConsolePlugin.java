/*
 * Registers two console pages for agents carrying the raft type property: a monitor page and a
 * control page, which differ in panel class, title and the fourth constructor flag. The console
 * obtains each page's Swing panel through getControlPanel, which must run first because it stores
 * the command sender and panel that the other methods use. initControlPanel then pulls the agent's
 * full state with a "getFullState" command and pushes it through updateControlPanel, after which
 * status messages keep the panel current.
 */
package org.galvirio.ccs.subsystem.rafts.ui.jas;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.EmbeddedObjectDeserializationException;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.common.ui.jas.MonOptionalPage;
import org.galvirio.ccs.subsystem.rafts.data.ImageState;
import org.galvirio.ccs.subsystem.rafts.data.RaftState;
import org.galvirio.ccs.subsystem.rafts.data.RaftsAgentProperties;
import org.galvirio.ccs.subsystem.rafts.ui.RaftsControlPanel;
import org.galvirio.ccs.subsystem.rafts.ui.RaftsMonitorPanel;
import org.galvirio.ccs.utilities.logging.Logger;

@Plugin(name = "Rafts Console Plugin", description = "Rafts Console Plugin")
public class RaftsConsolePlugin extends ConsolePlugin {

    /**
     * Shared by both nested page classes to log status data that cannot be read.
     */
    private static final Logger LOG = Logger.getLogger(RaftsConsolePlugin.class.getName());
    
    
    @Override
    public void initialize() { 
        OptionalPage.getService().add(new MonOptionalPage(RaftsAgentProperties.RAFT_TYPE_AGENT_PROPERTY, RaftsMonitor.class, "Monitor", false,false,new String[0]));
        OptionalPage.getService().add(new MonOptionalPage(RaftsAgentProperties.RAFT_TYPE_AGENT_PROPERTY, RaftsControl.class, "Control", true,false,new String[0]));
    }
    
    /**
     * Control page; it reacts to both raft state and image state messages.
     */
    public static class RaftsControl extends ControlPanel implements StatusMessageListener{
        
        private CommandSender cmdSender;
        private RaftsControlPanel ctrlPanel;
        
        @Override
        public void onStatusMessage(StatusMessage msg) {  
            StatusSubsystemData sd;
            try {
                sd = (StatusSubsystemData) msg;
                // Status data is routed by its key; messages with any other key are ignored.
                if (sd.getDataKey().equals("RaftState")) {
                    this.updateControlPanel(sd.getSubsystemData().getValue());
                }else if (sd.getDataKey().equals("ImageState")) {
                    // Image state goes straight to the panel without passing through
                    // updateControlPanel.
                    ctrlPanel.reportImage((ImageState) sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                LOG.error("Can't read the status data: ", e);
            }
        }

        @Override
        public JPanel getControlPanel(CommandSender sndr) {
            cmdSender = sndr;
            ctrlPanel = new RaftsControlPanel(sndr);
            return ctrlPanel;
        }

        @Override
        public void initControlPanel() {
            // The reply takes the same path as a RaftState status message.
            Object raftInfo = cmdSender.sendCommand(null, "getFullState");
            updateControlPanel(raftInfo);
            
        }

        @Override
        public void updateControlPanel(Object obj) {
            // The state object is not read here, so both the initial full state and every
            // RaftState message only re-enable the panel.
            ctrlPanel.enableSystem();            
        }

        @Override
        public void disableSystem() {
            ctrlPanel.disableSystem();
        }

        @Override
        public StatusMessageListener getListener() {
            // The page itself receives the status messages, so the listener works on the panel
            // that getControlPanel created.
            return this;
        }
    }
    
    /**
     * Monitor page; it follows the same flow as the control page but handles only RaftState
     * messages, and it shows the state instead of just re-enabling the panel.
     */
    public static class RaftsMonitor extends ControlPanel implements StatusMessageListener{
        
        private CommandSender cmdSender;
        private RaftsMonitorPanel ctrlPanel;
        
        @Override
        public void onStatusMessage(StatusMessage msg) {  
            StatusSubsystemData sd;
            try {
                sd = (StatusSubsystemData) msg;
                if (sd.getDataKey().equals("RaftState")) {
                    this.updateControlPanel(sd.getSubsystemData().getValue());
                }
            } catch (EmbeddedObjectDeserializationException e) {
                LOG.error("Can't read the status data: ", e);
            }
        }

        @Override
        public JPanel getControlPanel(CommandSender sndr) {
            cmdSender = sndr;
            ctrlPanel = new RaftsMonitorPanel(sndr);
            return ctrlPanel;
        }

        @Override
        public void initControlPanel() {
            Object raftInfo = cmdSender.sendCommand(null, "getFullState");
            updateControlPanel(raftInfo);
            
        }

        @Override
        public void updateControlPanel(Object obj) {
            // The value must be a RaftState, whether it comes from getFullState or from a
            // RaftState status message; any other type fails the cast.
            ctrlPanel.updateControlPanel((RaftState)obj);            
        }

        @Override
        public void disableSystem() {
            ctrlPanel.disableSystem();
        }

        @Override
        public StatusMessageListener getListener() {
            return this;
        }
    }
    
}
