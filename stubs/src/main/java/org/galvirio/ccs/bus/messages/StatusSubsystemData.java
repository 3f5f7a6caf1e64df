package org.galvirio.ccs.bus.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

/**
 * Stand-in for the framework's status message that carries one value of a subsystem under a key.
 * The value travels serialized and is turned back by getValue().
 */
public class StatusSubsystemData extends StatusMessage {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final KeyValueData data;

    public StatusSubsystemData(String key, Serializable value) {
        this.key = key;
        this.data = new KeyValueData(value);
    }

    public String getDataKey() {
        return key;
    }

    public KeyValueData getSubsystemData() {
        return data;
    }

    public static class KeyValueData implements Serializable {

        private static final long serialVersionUID = 1L;

        private final byte[] bytes;

        KeyValueData(Serializable value) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
                out.writeObject(value);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            bytes = buffer.toByteArray();
        }

        public Object getValue() throws EmbeddedObjectDeserializationException {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new EmbeddedObjectDeserializationException(e);
            }
        }
    }
}
