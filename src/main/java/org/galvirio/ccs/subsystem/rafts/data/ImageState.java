package org.galvirio.ccs.subsystem.rafts.data;

import java.io.Serializable;

/**
 * The image the rafts subsystem has acquired: when, and how many pixels per REB.
 */
public class ImageState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long timestamp;
    private final int length;

    public ImageState(long timestamp, int length) {
        this.timestamp = timestamp;
        this.length = length;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLength() {
        return length;
    }
}
