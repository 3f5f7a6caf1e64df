package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.StatusMessage;

/**
 * Stand-in for the framework's listener of the status messages an agent publishes.
 */
public interface StatusMessageListener {

    void onStatusMessage(StatusMessage msg);
}
