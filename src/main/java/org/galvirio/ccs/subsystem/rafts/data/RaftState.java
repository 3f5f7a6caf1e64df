package org.galvirio.ccs.subsystem.rafts.data;

import java.io.Serializable;

/**
 * The state of the rafts subsystem: the period at which it publishes it.
 */
public class RaftState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int tickMillis;

    public RaftState(int tickMillis) {
        this.tickMillis = tickMillis;
    }

    public int getTickMillis() {
        return tickMillis;
    }
}
