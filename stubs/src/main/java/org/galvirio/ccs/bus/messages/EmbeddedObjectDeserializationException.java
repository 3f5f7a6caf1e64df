package org.galvirio.ccs.bus.messages;

/**
 * Stand-in for the framework's exception: the value carried by a status message can't be read
 * back.
 */
public class EmbeddedObjectDeserializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public EmbeddedObjectDeserializationException(Throwable cause) {
        super(cause);
    }
}
