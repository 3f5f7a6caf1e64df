package org.galvirio.ccs.bus;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;

/**
 * Stand-in for the message bus. An agent serves on a loopback TCP port; a Client linked to
 * "host:port" learns the agent's name and properties, sends it commands and gets back the reply
 * or the error thrown, and receives the status messages the agent publishes.
 */
public final class Bus implements Closeable {

    /** What an agent does with a command. */
    public interface Agent {
        Object execute(String child, String command, Object[] args) throws Exception;
    }

    /** Link events and status messages, delivered in order on a thread of the client's own. */
    public interface Listener extends StatusMessageListener {
        void connected(String agent, Map<String, String> properties);

        void disconnected();
    }

    private final ServerSocket server;
    private final Map<Socket, ObjectOutputStream> clients = new ConcurrentHashMap<>();

    public Bus(int port, String name, Map<String, String> properties, Agent agent) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, name, properties, agent), "bus-agent").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "bus-accept").start();
    }

    private void serve(Socket socket, String name, Map<String, String> properties, Agent agent) {
        try (socket) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            send(out, new Object[] {name, properties});
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            clients.put(socket, out);
            while (true) {
                Object[] command = (Object[]) in.readObject(); // id, child, command, arguments
                Object reply = null;
                Exception error = null;
                try {
                    reply = agent.execute((String) command[1], (String) command[2], (Object[]) command[3]);
                } catch (Exception e) {
                    error = e;
                }
                send(out, new Object[] {command[0], reply, error});
            }
        } catch (IOException | ClassNotFoundException e) {
            // the client went away
        } finally {
            clients.remove(socket);
        }
    }

    private static void send(ObjectOutputStream out, Object message) throws IOException {
        synchronized (out) {
            out.writeObject(message);
            out.reset();
            out.flush();
        }
    }

    public void publish(StatusMessage message) {
        for (ObjectOutputStream out : clients.values()) {
            try {
                send(out, message);
            } catch (IOException e) {
                // its reader drops the client
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : clients.keySet()) {
            socket.close();
        }
    }

    /** The link of one program to the agent at an address. */
    public static final class Client implements CommandSender {

        private final String host;
        private final int port;
        private final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "bus-events"));
        private final Map<Long, CompletableFuture<Object[]>> pending = new ConcurrentHashMap<>();
        private final AtomicLong ids = new AtomicLong();
        private volatile ObjectOutputStream out;

        public Client(String address) {
            int colon = address.lastIndexOf(':');
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        }

        /** Links to the agent in the background, and again each time the link drops. */
        public void connect(Listener listener) {
            daemon(() -> {
                while (true) {
                    link(listener);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "bus-client").start();
        }

        @SuppressWarnings("unchecked")
        private void link(Listener listener) {
            try (Socket socket = new Socket(host, port)) {
                ObjectOutputStream o = new ObjectOutputStream(socket.getOutputStream());
                o.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                Object[] hello = (Object[]) in.readObject();
                out = o;
                events.execute(() -> listener.connected((String) hello[0], (Map<String, String>) hello[1]));
                while (true) {
                    Object message = in.readObject();
                    if (message instanceof StatusMessage) {
                        events.execute(() -> listener.onStatusMessage((StatusMessage) message));
                    } else {
                        Object[] reply = (Object[]) message;
                        CompletableFuture<Object[]> waiting = pending.remove((Long) reply[0]);
                        if (waiting != null) {
                            waiting.complete(reply);
                        }
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                if (out != null) {
                    out = null;
                    pending.values().forEach(waiting -> waiting.completeExceptionally(e));
                    pending.clear();
                    events.execute(listener::disconnected);
                }
            }
        }

        @Override
        public Object sendCommandRaw(String child, String command, Object... args) throws Exception {
            long id = ids.incrementAndGet();
            CompletableFuture<Object[]> waiting = new CompletableFuture<>();
            pending.put(id, waiting);
            try {
                ObjectOutputStream o = out;
                if (o == null) {
                    throw new IOException("Not linked to the agent at " + host + ":" + port);
                }
                send(o, new Object[] {id, child, command, args});
                Object[] reply = waiting.get();
                if (reply[2] != null) {
                    throw (Exception) reply[2];
                }
                return reply[1];
            } catch (ExecutionException e) {
                throw (Exception) e.getCause();
            } finally {
                pending.remove(id);
            }
        }

        private static Thread daemon(Runnable run, String name) {
            Thread thread = new Thread(run, name);
            thread.setDaemon(true);
            return thread;
        }
    }
}
