/*
 * Runs a monitor GUI for a single subsystem, with a RaftsControlPanel as its panel and
 * enable/disable events passed to that panel.
 */
package org.galvirio.ccs.subsystem.rafts.ui;

import org.galvirio.ccs.subsystem.monitor.ui.MonitorGui;

public class RaftsControlGui extends MonitorGui {

    static final int ID_RAFTS = 0;

    public RaftsControlGui(String mainName) {
        panel = new RaftsControlPanel(this);
        addSubsys(mainName, ID_RAFTS, null);
    }

    public static void main(String[] args) throws Exception {
        // Needs at least three arguments: args[2] names the subsystem, and args[0] and args[1] go
        // to startGui.
        new RaftsControlGui(args[2]).startGui(args[0], args[1]);
    }

    @Override
    protected void enableSystem(int id) {
        ((RaftsControlPanel) panel).enableSystem();
    }

    @Override
    protected void disableSystem(int id) {
        ((RaftsControlPanel) panel).disableSystem();
    }
}
