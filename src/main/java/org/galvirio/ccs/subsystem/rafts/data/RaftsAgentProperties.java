package org.galvirio.ccs.subsystem.rafts.data;

/**
 * Agent properties of the rafts subsystem.
 */
public class RaftsAgentProperties {

    /** The property that marks an agent as a rafts subsystem. */
    public static final String RAFT_TYPE_AGENT_PROPERTY = "raftType";
}
