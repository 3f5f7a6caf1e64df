package org.galvirio.ccs.subsystem.common.ui.jas;

import org.galvirio.ccs.subsystem.rafts.ui.jas.Control;

/**
 * Stand-in for the framework's base of a console page: a Control that the console initializes
 * each time the link to its agent comes up.
 */
public abstract class ControlPanel implements Control {

    /** The agent's name, as the console gives it. */
    protected String subsystems;

    @Override
    public void setSubsystems(String subsystems) {
        this.subsystems = subsystems;
    }

    public abstract void initControlPanel();
}
