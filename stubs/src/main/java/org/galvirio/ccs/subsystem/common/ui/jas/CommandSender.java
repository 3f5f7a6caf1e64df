package org.galvirio.ccs.subsystem.common.ui.jas;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Stand-in for the framework's sender of commands to a subsystem (child: a component of it, or
 * null for the subsystem itself).
 */
public interface CommandSender {

    Logger LOG = Logger.getLogger(CommandSender.class.getName());

    /** Returns the reply, or throws the error the subsystem gave. */
    Object sendCommandRaw(String child, String command, Object... args) throws Exception;

    /** Returns the reply, or logs the error and returns null. */
    default Object sendCommand(String child, String command, Object... args) {
        try {
            return sendCommandRaw(child, command, args);
        } catch (Exception e) {
            LOG.error("Command error: ", e);
            return null;
        }
    }
}
