/*
 * Stand-in for the RS485 canteen terminals (a device, not rebuilt here). It opens the terminals'
 * end of the serial line (a socat pty), prints every frame the router sends to the addresses it
 * serves but the polls, decoded, and answers a poll ("U") of an address with the next queued
 * event of that address as a terminal frame.
 *
 * Run:   java stubs/TerminalStandIn.java /tmp/ttyS80-terminals 17 [18 ...] [address:event ...]
 * Event: chip=01020304  a chip read (4 chip bytes, reader side 81)
 *        key=0a         a key press (key code as the first chip byte, reader side 01)
 *        repeat         the previous frame of that address again, marked as repeated (first byte 51)
 * Events may also be typed while it runs, one "address:event" a line, so it runs in the
 * foreground of a terminal of its own.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class TerminalStandIn {

    private static final Map<Integer, Queue<byte[]>> queues = new HashMap<>();
    private static final Map<Integer, byte[]> lastSent = new HashMap<>();

    public static void main(String[] args) throws Exception {
        InputStream in = new FileInputStream(args[0]);
        OutputStream out = new FileOutputStream(args[0]);
        for (int i = 1; i < args.length; i++) {
            add(args[i]);
        }
        Thread typed = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (!line.isBlank()) {
                        add(line.trim());
                    }
                }
            } catch (IOException ignored) {
            }
        });
        typed.setDaemon(true);
        typed.start();
        System.out.println("Terminals " + queues.keySet() + " listening on " + args[0]);

        // bytes left in the line from before are dropped; a frame that does not add up (start
        // lost, bad CRC) is skipped one byte at a time until the frames line up again
        in.read(new byte[in.available()]);
        byte[] buf = new byte[4096];
        int have = 0;
        while (true) {
            if (have < 2 || have < (buf[1] & 0xff)) {
                int n = in.read(buf, have, buf.length - have);
                if (n < 0) {
                    return;
                }
                have += n;
                continue;
            }
            int length = buf[1] & 0xff;
            int sum = 0;
            for (int i = 0; i < length - 1; i++) {
                sum += buf[i] & 0xff;
            }
            boolean ok = length >= 4 && length <= 64 && (sum & 0xff) == (buf[length - 1] & 0xff);
            byte[] frame = java.util.Arrays.copyOf(buf, ok ? length : 1);
            have -= frame.length;
            System.arraycopy(buf, frame.length, buf, 0, have);
            int address = frame[0] & 0xff;
            if (!ok) {
                continue;
            }
            if (!queues.containsKey(address)) {
                continue;
            }
            String order = new String(frame, 2, 1, "ISO-8859-1");
            if (order.equals("U")) {
                byte[] answer;
                synchronized (queues) {
                    answer = queues.get(address).poll();
                }
                if (answer != null && answer.length == 0 && lastSent.containsKey(address)) {
                    answer = lastSent.get(address).clone();
                    answer[0] = 51;
                    answer = withCrc(answer);
                }
                if (answer != null && answer.length > 0) {
                    // the router listens only after it has switched RTS off
                    Thread.sleep(15);
                    out.write(answer);
                    out.flush();
                    lastSent.put(address, answer);
                    System.out.println("[" + address + "] sent " + hex(answer, 0, answer.length));
                }
            } else {
                System.out.println("[" + address + "] " + decode(frame));
            }
        }
    }

    /** Queues "address:event" or, with no event, only serves the address. */
    private static void add(String spec) {
        String[] parts = spec.split(":", 2);
        int address = Integer.parseInt(parts[0]);
        synchronized (queues) {
            Queue<byte[]> queue = queues.computeIfAbsent(address, a -> new ArrayDeque<>());
            if (parts.length == 2) {
                queue.add(event(address, parts[1]));
            }
        }
    }

    private static byte[] event(int address, String event) {
        if (event.equals("repeat")) {
            return new byte[0];
        }
        byte[] frame = new byte[10];
        {
            String[] kv = event.split("=", 2);
            frame[0] = 1;
            frame[1] = 10;
            frame[2] = 'H';
            if (kv[0].equals("chip")) {
                for (int i = 0; i < 4; i++) {
                    frame[3 + i] = (byte) Integer.parseInt(kv[1].substring(2 * i, 2 * i + 2), 16);
                }
                frame[7] = (byte) 0x81;
            } else if (kv[0].equals("key")) {
                frame[3] = (byte) Integer.parseInt(kv[1], 16);
                frame[7] = 0x01;
            } else {
                throw new IllegalArgumentException("unknown event " + event);
            }
            frame[8] = (byte) address;
        }
        return withCrc(frame);
    }

    private static byte[] withCrc(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xff;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private static String decode(byte[] f) {
        int end = f.length - 1;
        if (f[2] == 'I') {
            // payload: 01, segment, 01, 05, then (beep length, 01) per beep
            int beeps = 0;
            for (int i = 7; i + 1 < end && f[i] != 0; i += 2) {
                beeps++;
            }
            return "answer: segment " + f[4] + ", beeps " + beeps
                    + (beeps > 0 ? ", beep length " + hex(f, 7, 8) : "");
        }
        if (f[2] != 'E') {
            return "order " + (char) f[2] + " " + hex(f, 3, end);
        }
        char sub = (char) f[3];
        String text = text(f, 4, end);
        switch (sub) {
            case 'c': return "clear display";
            case 'k': return "logout";
            case 'h': return "volume " + text;
            case 'r': return "locked: " + text;
            case 'T': return "clock 20" + text.substring(0, 2) + "-" + text.substring(2, 4) + "-" + text.substring(4, 6)
                    + " weekday " + text.substring(6, 8) + " " + text.substring(8, 10) + ":" + text.substring(10, 12)
                    + ":" + text.substring(12, 14);
            default: return "row " + sub + ": \"" + text + "\"";
        }
    }

    /** Text up to the closing 04; other control bytes (the segment byte in row 3) as <xx>. */
    private static String text(byte[] f, int from, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < end && f[i] != 4; i++) {
            int c = f[i] & 0xff;
            sb.append(c >= 32 && c < 127 ? String.valueOf((char) c) : String.format("<%02x>", c));
        }
        return sb.toString();
    }

    private static String hex(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }
}
