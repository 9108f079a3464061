/*
 * The wire format between the native library's stand-in (Link and the shadows) and the host
 * stand-in (Host), both standing for parts that can't be had here. Each packet is a type byte
 * followed by its fields, written with DataOutputStream.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class Wire {
    static final int HELLO = 1;    // device: app name
    static final int ACCEPT = 2;   // host: host name
    static final int REFUSE = 3;   // host: host name, code, message
    static final int FRAME = 4;    // both: session bytes
    static final int REJECT = 5;   // device: reason
    static final int MAP = 6;      // device: directory id
    static final int MAPPED = 7;   // host: ok, then files (name, digest) or a message
    static final int SYNC = 8;     // device: directory id
    static final int FILES = 9;    // host: files (name, content)
    static final int CHANGED = 10; // host: directory id

    interface Packet {
        void write(DataOutputStream out) throws IOException;
    }

    private Wire() {
    }

    /** Writes one packet whole; links and hosts write from several threads. */
    static void send(DataOutputStream out, int type, Packet packet) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            packet.write(out);
            out.flush();
        }
    }

    static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    static void writeStrings(DataOutputStream out, Map<String, String> map) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }
    }

    static Map<String, String> readStrings(DataInputStream in) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            map.put(in.readUTF(), in.readUTF());
        }
        return map;
    }

    /** The directory's top-level files; none when it can't be read. */
    static File[] files(File directory) {
        File[] files = directory.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    /** The directory's top-level files, each name with the SHA-256 of its content in hex. */
    static Map<String, String> digests(File directory) throws IOException {
        Map<String, String> digests = new TreeMap<>();
        for (File file : files(directory)) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256")
                        .digest(Files.readAllBytes(file.toPath()))) {
                    hex.append(String.format("%02x", b));
                }
                digests.put(file.getName(), hex.toString());
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        return digests;
    }
}
