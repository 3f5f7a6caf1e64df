package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

/**
 * Stand-in for the framework's status message: what an agent publishes on the bus.
 */
public abstract class StatusMessage implements Serializable {

    private static final long serialVersionUID = 1L;
}
