/*
 * Stand-in for the host that devices talk to (it can't be had here): a plain-Java TCP server,
 * speaking Wire's format with the native library's stand-in. It accepts devices (or refuses those
 * whose app name is not among the accepted ones), answers each request with its own header and
 * payload, prints plain messages and replies, serves directories for mapping and synchronizing,
 * and tells devices when a directory they mapped changes. Every event is printed.
 *
 * java -cp target/classes standin.Host [--port N] [--name NAME] [--dir ID=PATH]...
 *     [--accept APP,APP...]
 * Standard input: "msg TEXT" sends a plain message, "req TEXT" a request, "quit" stops.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class Host implements Closeable {
    public static final int DEFAULT_PORT = 47010;
    private static final String COMMANDS = "commands: msg TEXT | req TEXT | quit";
    private final String name;
    private final Map<Integer, File> directories;
    private final Set<String> accepted;
    private final Consumer<String> events;
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    private ServerSocket server;

    /** accepted: the app names let in; empty lets every app in. */
    public Host(String name, Map<Integer, File> directories, Set<String> accepted,
                Consumer<String> events) {
        this.name = name;
        this.directories = directories;
        this.accepted = accepted;
        this.events = events;
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        String name = "orderman-host";
        Map<Integer, File> directories = new TreeMap<>();
        Set<String> accepted = new HashSet<>();
        for (int i = 0; i < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--name": name = value; break;
                case "--dir":
                    String[] pair = value.split("=", 2);
                    directories.put(Integer.parseInt(pair[0]), new File(pair[1]));
                    break;
                case "--accept": accepted.addAll(Arrays.asList(value.split(","))); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Host host = new Host(name, directories, accepted, System.out::println);
        System.out.println("host " + name + " listening on port " + host.start(port)
                + ", serving " + directories + "\n" + COMMANDS);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = input.readLine()) != null && !line.equals("quit"); ) {
            if (line.startsWith("msg ")) {
                host.sendPlain(line.substring(4));
            } else if (line.startsWith("req ")) {
                host.sendRequest(line.substring(4));
            } else {
                System.out.println(COMMANDS);
            }
        }
        host.close();
    }

    /** Listens on port, 0 for any free one, and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port);
        daemon("host-accept", this::accept);
        Map<Integer, Map<String, String>> seen = new HashMap<>();
        rescan(seen);
        daemon("host-watch", () -> watch(seen));
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Device device : devices) {
            device.socket.close();
        }
    }

    public void sendPlain(String text) {
        send(0, text);
    }

    /** Sends a request with a header of 64 to 127; the device's reply is printed. */
    public void sendRequest(String text) {
        send(64 + requests.getAndIncrement() % 64, text);
    }

    private void send(int header, String text) {
        byte[] payload = text.getBytes(UTF_8);
        byte[] frame = new byte[payload.length + 1];
        frame[0] = (byte) header;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        send(frame);
        events.accept("sent " + (header == 0 ? "plain message" : "request " + header) + ": " + text);
    }

    /** Sends one frame as it is to every device. */
    public void send(byte[] frame) {
        for (Device device : devices) {
            device.send(Wire.FRAME, out -> Wire.writeBytes(out, frame));
        }
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        try {
            while (true) {
                Device device = new Device(server.accept());
                daemon("host-device", device::run);
            }
        } catch (IOException e) {
            events.accept("host closed");
        }
    }

    /** About once a second, re-reads each served directory and tells who mapped a changed one. */
    private void watch(Map<Integer, Map<String, String>> seen) {
        while (!server.isClosed()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            rescan(seen);
        }
    }

    private void rescan(Map<Integer, Map<String, String>> seen) {
        for (Map.Entry<Integer, File> directory : directories.entrySet()) {
            int id = directory.getKey();
            try {
                Map<String, String> now = Wire.digests(directory.getValue());
                Map<String, String> before = seen.put(id, now);
                if (before != null && !before.equals(now)) {
                    events.accept("directory " + id + " changed");
                    for (Device device : devices) {
                        if (device.mapped.contains(id)) {
                            device.send(Wire.CHANGED, out -> out.writeInt(id));
                        }
                    }
                }
            } catch (IOException e) {
                events.accept("directory " + id + " unreadable: " + e);
            }
        }
    }

    private final class Device {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private final Set<Integer> mapped = ConcurrentHashMap.newKeySet();
        private String app = "a device";

        Device(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void run() {
            try (Socket link = socket) {
                if (in.readByte() != Wire.HELLO) {
                    throw new IOException("No hello");
                }
                app = in.readUTF();
                if (!accepted.isEmpty() && !accepted.contains(app)) {
                    String message = "Application " + app + " is not accepted by " + name;
                    Wire.send(out, Wire.REFUSE, o -> {
                        o.writeUTF(name);
                        o.writeInt(100);
                        o.writeUTF(message);
                    });
                    events.accept("refused " + app + ": " + message);
                    return;
                }
                Wire.send(out, Wire.ACCEPT, o -> o.writeUTF(name));
                devices.add(this);
                events.accept(app + " connected");
                while (receive(in.readByte())) {
                    // Each packet is handled by receive.
                }
            } catch (IOException e) {
                // The link is gone.
            } finally {
                if (devices.remove(this)) {
                    events.accept(app + " disconnected");
                }
            }
        }

        /** Returns false when the device ends the session. */
        private boolean receive(int type) throws IOException {
            switch (type) {
                case Wire.FRAME: frame(Wire.readBytes(in)); return true;
                case Wire.MAP: map(in.readInt()); return true;
                case Wire.SYNC: synchronize(in.readInt()); return true;
                case Wire.REJECT:
                    events.accept(app + " rejected the session: " + in.readUTF());
                    return false;
                default: throw new IOException("Unknown packet " + type);
            }
        }

        private void frame(byte[] frame) throws IOException {
            if (frame.length == 0) {
                events.accept(app + " sent an empty frame");
                return;
            }
            int header = frame[0] & 0x7f;
            String text = new String(frame, 1, frame.length - 1, UTF_8);
            if (header == 0) {
                events.accept(app + " plain message: " + text);
            } else if (header < 64) {
                Wire.send(out, Wire.FRAME, o -> Wire.writeBytes(o, frame));
                events.accept(app + " request " + header + " answered: " + text);
            } else {
                events.accept(app + " reply to request " + header + ": " + text);
            }
        }

        private void map(int id) throws IOException {
            File directory = directories.get(id);
            if (directory == null || !directory.isDirectory()) {
                String message = "No directory " + id + " on " + name;
                Wire.send(out, Wire.MAPPED, o -> {
                    o.writeBoolean(false);
                    o.writeUTF(message);
                });
                events.accept(app + " could not map: " + message);
                return;
            }
            Map<String, String> digests = Wire.digests(directory);
            mapped.add(id);
            Wire.send(out, Wire.MAPPED, o -> {
                o.writeBoolean(true);
                Wire.writeStrings(o, digests);
            });
            events.accept(app + " mapped directory " + id + ": " + digests.keySet());
        }

        private void synchronize(int id) throws IOException {
            Map<String, byte[]> files = new TreeMap<>();
            for (File file : Wire.files(directories.get(id))) {
                files.put(file.getName(), Files.readAllBytes(file.toPath()));
            }
            Wire.send(out, Wire.FILES, o -> {
                o.writeInt(files.size());
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    o.writeUTF(file.getKey());
                    Wire.writeBytes(o, file.getValue());
                }
            });
            events.accept(app + " synchronized directory " + id + ": " + files.keySet());
        }

        void send(int type, Wire.Packet packet) {
            try {
                Wire.send(out, type, packet);
            } catch (IOException e) {
                events.accept("could not send to " + app + ": " + e);
            }
        }
    }
}
