package org.galvirio.ccs.subsystem.rafts;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import nom.tam.fits.Fits;

import org.galvirio.ccs.bus.Bus;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.subsystem.rafts.data.ImageState;
import org.galvirio.ccs.subsystem.rafts.data.RaftState;
import org.galvirio.ccs.subsystem.rafts.data.RaftsAgentProperties;

/**
 * Stand-in for the rafts subsystem: a bus agent that keeps the state of a raft's REBs, answers the
 * GUI's commands from it and publishes its RaftState every tick.
 * Start: RaftsSubsystem <port, 0 for any free one> <agent name> <tick millis> <REB name>...
 * With -Drafts.untyped=true the agent lacks the rafts type property.
 */
public class RaftsSubsystem implements Bus.Agent {

    private static final String[] PARAMETERS = {"dac.sclkHigh", "dac.sclkLow", "dac.pclkHigh", "dac.pclkLow",
        "dac.rgHigh", "dac.rgLow", "bias.od", "bias.gd", "bias.rd", "bias.og", "aspic.gain", "aspic.rc",
        "aspic.clamp"};
    private static final double[] DEFAULTS = {5, -5, 2, -8, 8, -2, 26, 24, 13, -2, 1, 14, 0};
    private static final int ROWS = 64;
    private static final int COLUMNS = 128;

    private static class Reb {
        final Map<String, Double> config = new LinkedHashMap<>();
        final Map<String, Double> loaded = new LinkedHashMap<>();
        boolean backBias;
        boolean scan;
        int dataSource;
        int slices;
        int[] image;
    }

    private final String name;
    private final int tickMillis;
    private final Map<String, Reb> rebs = new LinkedHashMap<>();
    private final Random random = new Random();
    private boolean running;
    private long timestamp;
    private Bus bus;
    private Timer timer;

    public RaftsSubsystem(String name, int tickMillis, String... rebNames) {
        this.name = name;
        this.tickMillis = tickMillis;
        for (String rebName : rebNames) {
            Reb reb = new Reb();
            for (int i = 0; i < PARAMETERS.length; i++) {
                reb.config.put(PARAMETERS[i], DEFAULTS[i]);
            }
            rebs.put(rebName, reb);
        }
    }

    /** Serves on the port, with or without the rafts type property; returns the port. */
    public int start(int port, boolean typed) throws IOException {
        bus = new Bus(port, name, typed ? Map.of(RaftsAgentProperties.RAFT_TYPE_AGENT_PROPERTY, "rafts") : Map.of(),
                this);
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                bus.publish(new StatusSubsystemData("RaftState", new RaftState(tickMillis)));
            }
        }, tickMillis, tickMillis);
        return bus.getPort();
    }

    public void close() throws IOException {
        timer.cancel();
        bus.close();
    }

    @Override
    public synchronized Object execute(String child, String command, Object[] args) throws Exception {
        if (child != null) {
            Reb reb = rebs.get(child);
            if (reb == null) {
                throw new IllegalArgumentException("Unknown REB: " + child);
            }
            return switch (command) {
                case "getConfig" -> new LinkedHashMap<>(reb.config);
                case "setConfig" -> setConfig(reb, (String) args[0], (String) args[1]);
                default -> throw new IllegalArgumentException("Unknown REB command: " + command);
            };
        }
        return switch (command) {
            case "getFullState" -> new RaftState(tickMillis);
            case "getREBDeviceNames" -> new ArrayList<>(rebs.keySet());
            case "loadDacs" -> load("dac.");
            case "loadBiasDacs" -> load("bias.");
            case "loadAspics" -> load("aspic.");
            case "checkAspics" -> each(reb -> {
                int mask = 0;
                int bit = 0;
                for (Map.Entry<String, Double> entry : reb.config.entrySet()) {
                    if (entry.getKey().startsWith("aspic.")) {
                        mask |= entry.getValue().equals(reb.loaded.get(entry.getKey())) ? 0 : 1 << bit;
                        bit++;
                    }
                }
                return mask;
            });
            case "setBackBias" -> {
                rebs.values().forEach(reb -> reb.backBias = (Boolean) args[0]);
                yield null;
            }
            case "isBackBiasOn" -> each(reb -> reb.backBias);
            case "loadSequencer" -> {
                int slices = readSlices((String) args[0]);
                rebs.values().forEach(reb -> reb.slices = slices);
                yield each(reb -> reb.slices);
            }
            case "startSequencer" -> {
                running = true;
                yield null;
            }
            case "stopSequencer", "stepSequencer" -> {
                running = false; // a step runs one slice, then stops
                yield null;
            }
            case "enableScan" -> {
                rebs.values().forEach(reb -> reb.scan = (Boolean) args[0]);
                yield null;
            }
            case "isScanEnabled" -> each(reb -> reb.scan);
            case "resetScan" -> null; // restarts the scan where it begins: nothing kept here changes
            case "setDataSource" -> {
                rebs.values().forEach(reb -> reb.dataSource = (Integer) args[0]);
                yield null;
            }
            case "getDataSource" -> each(reb -> reb.dataSource);
            case "resetFirmware" -> {
                rebs.values().forEach(reb -> {
                    reb.scan = false;
                    reb.dataSource = 0;
                });
                running = false;
                yield null;
            }
            case "acquireImage" -> {
                acquireImage();
                yield null;
            }
            case "saveImage" -> saveImage((String) args[0], false);
            case "saveFitsImage" -> saveImage((String) args[0], true);
            case "saveNamedConfig" -> {
                saveConfig((String) args[0]);
                yield null;
            }
            default -> throw new IllegalArgumentException("Unknown command: " + command);
        };
    }

    private <T> ArrayList<T> each(Function<Reb, T> value) {
        ArrayList<T> values = new ArrayList<>();
        rebs.values().forEach(reb -> values.add(value.apply(reb)));
        return values;
    }

    private Double setConfig(Reb reb, String parameter, String text) {
        if (!reb.config.containsKey(parameter)) {
            throw new IllegalArgumentException("Unknown parameter: " + parameter);
        }
        try {
            reb.config.put(parameter, Double.parseDouble(text));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad value for " + parameter + ": \"" + text + "\"");
        }
        return reb.config.get(parameter);
    }

    private int load(String prefix) {
        int count = 0;
        for (Reb reb : rebs.values()) {
            for (Map.Entry<String, Double> entry : reb.config.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    reb.loaded.put(entry.getKey(), entry.getValue());
                    count++;
                }
            }
        }
        return count;
    }

    private static int readSlices(String file) throws IOException {
        try {
            return (int) Files.readAllLines(Path.of(file)).stream().filter(line -> !line.isBlank()).count();
        } catch (IOException e) {
            throw new IOException("Can't read the sequencer file " + file, e);
        }
    }

    private void acquireImage() {
        timestamp = System.currentTimeMillis();
        for (Reb reb : rebs.values()) {
            reb.image = new int[ROWS * COLUMNS];
            for (int i = 0; i < reb.image.length; i++) {
                reb.image[i] = (reb.dataSource & 1) != 0 ? i % COLUMNS : 1000 + random.nextInt(20);
            }
        }
        bus.publish(new StatusSubsystemData("ImageState", new ImageState(timestamp, ROWS * COLUMNS)));
    }

    private List<String> saveImage(String directory, boolean fits) throws Exception {
        if (timestamp == 0) {
            throw new IllegalStateException("No image has been acquired");
        }
        List<String> files = new ArrayList<>();
        for (Map.Entry<String, Reb> entry : rebs.entrySet()) {
            int[] image = entry.getValue().image;
            Path file = Path.of(directory, String.format("%s_%016x.%s", entry.getKey(), timestamp, fits ? "fits" : "raw"));
            if (fits) {
                int[][] data = new int[ROWS][];
                for (int row = 0; row < ROWS; row++) {
                    data[row] = Arrays.copyOfRange(image, row * COLUMNS, (row + 1) * COLUMNS);
                }
                try (Fits out = new Fits()) {
                    out.addHDU(Fits.makeHDU(data));
                    out.write(file.toFile());
                }
            } else {
                ByteBuffer buffer = ByteBuffer.allocate(4 * image.length);
                buffer.asIntBuffer().put(image);
                Files.write(file, buffer.array());
            }
            files.add(file.toString());
        }
        return files;
    }

    private void saveConfig(String configName) throws IOException {
        Properties properties = new Properties();
        rebs.forEach((rebName, reb) -> reb.config.forEach((key, value) -> properties.put(rebName + "." + key,
                value.toString())));
        String file = name + (configName.isEmpty() ? "" : "_" + configName) + ".properties";
        try (Writer out = Files.newBufferedWriter(Path.of(file))) {
            properties.store(out, "Configuration of " + name);
        }
    }

    public static void main(String[] args) throws IOException {
        RaftsSubsystem subsystem = new RaftsSubsystem(args[1], Integer.parseInt(args[2]),
                Arrays.copyOfRange(args, 3, args.length));
        int port = subsystem.start(Integer.parseInt(args[0]), !Boolean.getBoolean("rafts.untyped"));
        System.out.println("Rafts subsystem " + args[1] + " serving on port " + port);
    }
}
