package stubs.teacher;

import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.network.NetworkMessageConverter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the teacher's PC, the machine that commands the student pads. It listens on
 * 127.0.0.1 for the link of the native stand-in stubs/native/adhoc_sdk (frames as adhoc_sdk.h
 * describes them), plays a script of teacher actions, acknowledges what the student sends and
 * prints one line for each command, data or file the student sends (activity type, properties)
 * and for each heartbeat (the student's CPU, memory, traffic and link speed).
 * Commands and descriptors are the app's own NetworkMessageConverter bytes.
 *
 * <pre>
 * java stubs.teacher.TeacherStandIn [port, default 5666] [script]
 * </pre>
 * Script lines (relative files are taken from the script's folder; # starts a comment):
 * <pre>
 * cmd   TYPE ACTIVITY_ID [BLOCK_FILE] PROPERTIES_JSON  send a command (with the file as its data block)
 * data  TYPE ACTIVITY_ID PAYLOAD_FILE PROPERTIES_JSON  send data: the payload with its descriptor
 * file  TYPE ACTIVITY_ID FILE PROPERTIES_JSON          send a file with its descriptor
 * drop | restore                                     close the link and stop listening | listen again
 * wait SECONDS | await TYPE                          pause | wait until the student sends TYPE
 * ack on|off                                         acknowledge the student's sends or not
 * rate KIB_PER_SECOND                                pace data and files, sent and read (0: at full speed)
 * cast WIDTH HEIGHT FPS H264_FILE                    cast the teacher's screen: the file's NAL units at FPS
 * capture WIDTH HEIGHT FPS BIT_RATE | capture stop   ask for the student's screen (printed per frame) | stop
 * mouse BUTTON X Y                                   a remote mouse event on the student's screen
 * </pre>
 * ${TYPE.FIELD} in a line stands for that field of the properties of the last frame of that type the
 * student sent, such as the uuid a login reply echoes: ${203.uuid}.
 * Tests use it in-process: start, the send methods (they return the student's answer), awaitFrame, stop.
 */
public class TeacherStandIn {
    static final int CMD = 1, CMD_EX = 2, BROADCAST = 3, DATA = 4, FILE = 5, CHUNK = 6, ACK = 7, REFUSE = 8, CANCEL = 9, HEARTBEAT = 10;
    static final int CAST_BEGIN = 11, SCREEN = 12, CAST_END = 13, CAPTURE_START = 14, CAPTURE_STOP = 15, MOUSE = 16;
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final long ANSWER_WAIT_MILLIS = 10000;

    /** A command, data or file the student sent; payload: the data, the file, or the command's first data block. */
    public static class Received {
        public final String kind;
        public final long sessionId;
        public final NetworkMessage message;
        public final byte[] payload;
        public final String name;

        Received(String kind, long sessionId, NetworkMessage message, byte[] payload, String name) {
            this.kind = kind;
            this.sessionId = sessionId;
            this.message = message;
            this.payload = payload;
            this.name = name;
        }
    }

    /** Data or a file from the student, until its last chunk. */
    private static class Incoming {
        final int type;
        final byte[] info;
        final int size;
        final String name;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Incoming(int type, byte[] info, int size, String name) {
            this.type = type;
            this.info = info;
            this.size = size;
            this.name = name;
        }
    }

    private int port;
    private ServerSocket server;
    private Socket link;
    private DataOutputStream out;
    private final List<Received> received = new ArrayList<>();
    private final Map<Long, String> answers = new HashMap<>();
    private final Map<Long, Incoming> incoming = new HashMap<>();
    private final Map<Integer, NetworkMessage> lastFrames = new HashMap<>();
    private long lastSessionId;
    private boolean acknowledging = true;
    private int rateKiB;
    private int[] heartbeat;
    private final List<byte[]> screenFrames = new ArrayList<>();

    public TeacherStandIn(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        TeacherStandIn teacher = new TeacherStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 5666);
        teacher.start();
        if (args.length > 1) {
            teacher.play(new File(args[1]));
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    public static NetworkMessage message(int activityType, String activityId, String properties) {
        NetworkMessage message = new NetworkMessage();
        message.setActivityType(activityType);
        message.setActivityId(activityId);
        message.setProperties(properties);
        return message;
    }

    /** Listens on 127.0.0.1 at the port given (0: any free one); returns the port. */
    public synchronized int start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        // after a drop, the port is free again once the student has closed its end of the link
        for (int tries = 1; !server.isBound(); tries++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            } catch (BindException e) {
                if (tries == 50) {
                    throw e;
                }
                sleep(100);
            }
        }
        port = server.getLocalPort();
        final ServerSocket listening = server;
        daemon("teacher-accept", () -> accept(listening));
        print("listening on 127.0.0.1:" + port);
        return port;
    }

    public synchronized void stop() {
        drop();
    }

    /** Closes the link to the student and stops listening, until restore. */
    public synchronized void drop() {
        close(server);
        close(link);
        server = null;
        link = null;
        out = null;
        notifyAll();
        print("link dropped");
    }

    public synchronized void restore() throws IOException {
        if (server == null) {
            start();
        }
    }

    public synchronized void setAcknowledging(boolean acknowledging) {
        this.acknowledging = acknowledging;
    }

    public synchronized void setRate(int kibPerSecond) {
        rateKiB = kibPerSecond;
    }

    /** Sends a command; returns the student's answer: "ack", "refused CODE", or "no answer". */
    public String sendCommand(NetworkMessage command) throws IOException, InterruptedException {
        long sessionId = nextSessionId();
        write(CMD, sessionId, 0, new byte[0], NetworkMessageConverter.toBytes(command));
        print("sent cmd " + describe(command));
        return awaitAnswer(sessionId);
    }

    /** Sends data with its descriptor; returns "ack", "refused CODE", "cancelled" or "no answer". */
    public String sendData(NetworkMessage descriptor, byte[] payload) throws IOException, InterruptedException {
        return sendTransfer(DATA, descriptor, "", payload);
    }

    public String sendFile(NetworkMessage descriptor, File file) throws IOException, InterruptedException {
        return sendTransfer(FILE, descriptor, file.getName(), Files.readAllBytes(file.toPath()));
    }

    private String sendTransfer(int type, NetworkMessage descriptor, String name, byte[] payload)
            throws IOException, InterruptedException {
        long sessionId = nextSessionId();
        write(type, sessionId, payload.length, NetworkMessageConverter.toBytes(descriptor), name.getBytes(StandardCharsets.UTF_8));
        print("sent " + (type == DATA ? "data " : "file " + name + " ") + describe(descriptor) + " (" + payload.length + " bytes)");
        for (int offset = 0; offset < payload.length && !answered(sessionId); offset += CHUNK_SIZE) {
            int length = Math.min(CHUNK_SIZE, payload.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(payload, offset, chunk, 0, length);
            write(CHUNK, sessionId, offset, new byte[0], chunk);
            pace(sessionId, length);
        }
        return awaitAnswer(sessionId);
    }

    /** Waits for the next command, data or file of that activity type the student sends; null if none comes. */
    public synchronized Received awaitFrame(int activityType, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Iterator<Received> it = received.iterator(); it.hasNext(); ) {
                Received frame = it.next();
                if (frame.message.getActivityType() == activityType) {
                    it.remove();
                    return frame;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Waits for the student's next heartbeat: cpu %, free memory MB, upload and download KB/s, link Mbps; null if none comes. */
    public synchronized int[] awaitHeartbeat(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        heartbeat = null;
        while (heartbeat == null && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return heartbeat;
    }

    /** Waits until a student is linked (or, linked false, until none is); false if that does not come in time. */
    public synchronized boolean awaitLink(boolean linked, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while ((out != null) != linked && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return (out != null) == linked;
    }

    // screen cast

    public void castBegin(int width, int height, int frameRate) throws IOException {
        write(CAST_BEGIN, 0, 0, new byte[0], ints(width, height, frameRate));
        print("cast begins, " + width + "x" + height + " at " + frameRate + " fps");
    }

    /** One H.264 NAL unit of the teacher's screen, with its 4-byte start code. */
    public void castFrame(byte[] nal) throws IOException {
        write(SCREEN, 0, 0, new byte[0], nal);
    }

    public void castEnd() throws IOException {
        write(CAST_END, 0, 0, new byte[0], new byte[0]);
        print("cast ends");
    }

    public void captureStart(int width, int height, int frameRate, int bitRate) throws IOException {
        write(CAPTURE_START, 0, 0, new byte[0], ints(width, height, frameRate, bitRate));
        print("asked for the student's screen, " + width + "x" + height + " at " + frameRate + " fps, " + bitRate + " bit/s");
    }

    public void captureStop() throws IOException {
        write(CAPTURE_STOP, 0, 0, new byte[0], new byte[0]);
        print("stopped the student's screen");
    }

    public void mouse(int button, float x, float y, long timestamp) throws IOException {
        write(MOUSE, 0, 0, new byte[0], ByteBuffer.allocate(20).putInt(button).putFloat(x).putFloat(y).putLong(timestamp).array());
        print("mouse " + button + " at " + x + "," + y);
    }

    /** Waits for the next encoded buffer of the student's screen; null if none comes. */
    public synchronized byte[] awaitScreenFrame(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (screenFrames.isEmpty() && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return screenFrames.isEmpty() ? null : screenFrames.remove(0);
    }

    private static byte[] ints(int... values) {
        ByteBuffer bytes = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            bytes.putInt(value);
        }
        return bytes.array();
    }

    /** Casts an H.264 stream (Annex B, 4-byte start codes): its NAL units at the frame rate, then the end. */
    private void cast(int width, int height, int frameRate, byte[] stream) throws IOException, InterruptedException {
        castBegin(width, height, frameRate);
        int start = 0;
        for (int i = 1; i <= stream.length; i++) {
            if (i == stream.length || i + 4 <= stream.length && stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 0 && stream[i + 3] == 1) {
                castFrame(Arrays.copyOfRange(stream, start, i));
                start = i;
                Thread.sleep(1000 / frameRate);
            }
        }
        castEnd();
    }

    public void play(File script) throws IOException, InterruptedException {
        try (Reader reader = new FileReader(script, StandardCharsets.UTF_8)) {
            play(new BufferedReader(reader), script.getAbsoluteFile().getParentFile());
        }
    }

    public void play(BufferedReader script, File folder) throws IOException, InterruptedException {
        for (String line; (line = script.readLine()) != null; ) {
            line = fill(line);
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "cmd": {
                    String[] args = rest.split("\\s+", 3);
                    String[] block = args[2].startsWith("{") ? null : args[2].split("\\s+", 2);
                    NetworkMessage command = message(Integer.parseInt(args[0]), args[1], block == null ? args[2] : block[1]);
                    if (block != null) {
                        File file = new File(block[0]).isAbsolute() ? new File(block[0]) : new File(folder, block[0]);
                        command.setData(new byte[][] {Files.readAllBytes(file.toPath())});
                    }
                    awaitLink(true, ANSWER_WAIT_MILLIS);
                    print("answer " + sendCommand(command));
                    break;
                }
                case "data":
                case "file": {
                    String[] args = rest.split("\\s+", 4);
                    NetworkMessage descriptor = message(Integer.parseInt(args[0]), args[1], args[3]);
                    File file = new File(args[2]).isAbsolute() ? new File(args[2]) : new File(folder, args[2]);
                    awaitLink(true, ANSWER_WAIT_MILLIS);
                    print("answer " + (words[0].equals("data")
                            ? sendData(descriptor, Files.readAllBytes(file.toPath())) : sendFile(descriptor, file)));
                    break;
                }
                case "drop":
                    drop();
                    break;
                case "restore":
                    restore();
                    break;
                case "wait":
                    Thread.sleep((long) (Double.parseDouble(rest) * 1000));
                    break;
                case "await":
                    Received frame = awaitFrame(Integer.parseInt(rest), 60000);
                    print(frame == null ? "no " + rest + " came" : "got " + rest);
                    break;
                case "ack":
                    setAcknowledging(rest.equals("on"));
                    break;
                case "rate":
                    setRate(Integer.parseInt(rest));
                    break;
                case "cast": {
                    String[] args = rest.split("\\s+", 4);
                    File file = new File(args[3]).isAbsolute() ? new File(args[3]) : new File(folder, args[3]);
                    awaitLink(true, ANSWER_WAIT_MILLIS);
                    cast(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Files.readAllBytes(file.toPath()));
                    break;
                }
                case "capture": {
                    int[] args = rest.equals("stop") ? null : Arrays.stream(rest.split("\\s+")).mapToInt(Integer::parseInt).toArray();
                    awaitLink(true, ANSWER_WAIT_MILLIS);
                    if (args == null) {
                        captureStop();
                    } else {
                        captureStart(args[0], args[1], args[2], args[3]);
                    }
                    break;
                }
                case "mouse": {
                    String[] args = rest.split("\\s+");
                    awaitLink(true, ANSWER_WAIT_MILLIS);
                    mouse(Integer.parseInt(args[0]), Float.parseFloat(args[1]), Float.parseFloat(args[2]), System.currentTimeMillis());
                    break;
                }
                default:
                    if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                        print("unknown script line: " + line);
                    }
            }
        }
    }

    private void accept(ServerSocket listening) {
        try {
            while (true) {
                final Socket socket = listening.accept();
                socket.setTcpNoDelay(true);
                synchronized (this) {
                    close(link);
                    link = socket;
                    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    notifyAll();
                }
                print("student joined");
                daemon("teacher-read", () -> read(socket));
            }
        } catch (IOException e) {
            // closed by drop or stop
        }
    }

    private void read(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                in.readInt();
                int type = in.readUnsignedByte();
                long sessionId = in.readLong();
                int code = in.readInt();
                byte[] info = new byte[in.readInt()];
                in.readFully(info);
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                handle(type, sessionId, code, info, data);
            }
        } catch (IOException e) {
            synchronized (this) {
                if (link == socket) {
                    link = null;
                    out = null;
                    print("student left");
                }
                notifyAll();
            }
        }
    }

    private void handle(int type, long sessionId, int code, byte[] info, byte[] data) throws IOException {
        switch (type) {
            case CMD:
            case CMD_EX:
                NetworkMessage command = decode(data);
                byte[][] blocks = command.getData();
                receive(new Received("cmd", sessionId, command, blocks == null || blocks.length == 0 ? null : blocks[0], null));
                break;
            case DATA:
            case FILE:
                incoming.put(sessionId, new Incoming(type, info, code, new String(data, StandardCharsets.UTF_8)));
                if (code == 0) {
                    handle(CHUNK, sessionId, 0, info, new byte[0]);
                }
                break;
            case CHUNK:
                Incoming transfer = incoming.get(sessionId);
                if (transfer != null) {
                    transfer.bytes.write(data);
                    paceReading(data.length);
                    if (transfer.bytes.size() >= transfer.size) {
                        incoming.remove(sessionId);
                        receive(new Received(transfer.type == DATA ? "data" : "file", sessionId, decode(transfer.info),
                                transfer.bytes.toByteArray(), transfer.name));
                    }
                }
                break;
            case ACK:
            case REFUSE:
            case CANCEL:
                incoming.remove(sessionId);
                String answer = type == ACK ? "ack" : type == REFUSE ? "refused " + code : "cancelled";
                print("student " + answer + " session " + sessionId);
                synchronized (this) {
                    answers.put(sessionId, answer);
                    notifyAll();
                }
                break;
            case HEARTBEAT:
                ByteBuffer figures = ByteBuffer.wrap(data);
                int[] beat = {figures.getInt(), figures.getInt(), figures.getInt(), figures.getInt(), figures.getInt()};
                print("student heartbeat: cpu " + beat[0] + "%, free memory " + beat[1] + " MB, up " + beat[2]
                        + " KB/s, down " + beat[3] + " KB/s, link " + beat[4] + " Mbps");
                synchronized (this) {
                    heartbeat = beat;
                    notifyAll();
                }
                break;
            case SCREEN:
                print("student screen frame (" + data.length + " bytes)");
                synchronized (this) {
                    screenFrames.add(data);
                    notifyAll();
                }
                break;
            default:
                print("unknown frame type " + type);
        }
    }

    private void receive(Received frame) throws IOException {
        print("student " + frame.kind + " " + describe(frame.message)
                + (frame.payload == null ? "" : " (" + frame.payload.length + " bytes)"));
        boolean acknowledge;
        synchronized (this) {
            received.add(frame);
            lastFrames.put(frame.message.getActivityType(), frame.message);
            notifyAll();
            acknowledge = acknowledging;
        }
        if (acknowledge) {
            write(ACK, frame.sessionId, 0, new byte[0], new byte[0]);
        }
    }

    /** The app's converter decodes it; of a message it turns down (no id or properties) the type, properties and data blocks are read. */
    private static NetworkMessage decode(byte[] bytes) {
        NetworkMessage message = NetworkMessageConverter.fromBytes(bytes);
        if (message == null) {
            ByteBuffer frame = ByteBuffer.wrap(bytes);
            message = message(bytes.length >= 4 ? frame.getInt() : 0, null, null);
            try {
                int idLength = frame.getInt();
                frame.position(frame.position() + idLength);
                byte[] properties = new byte[frame.getInt()];
                frame.get(properties);
                message.setProperties(properties.length == 0 ? null : new String(properties, StandardCharsets.UTF_8));
                byte[][] blocks = new byte[frame.getInt()][];
                for (int i = 0; i < blocks.length; i++) {
                    blocks[i] = new byte[frame.getInt()];
                    frame.get(blocks[i]);
                }
                message.setData(blocks);
            } catch (RuntimeException e) {
                // shorter than its header says: the type alone
            }
        }
        return message;
    }

    /** Puts for each ${TYPE.FIELD} that field of the last frame of that type the student sent ("" if none). */
    private synchronized String fill(String line) {
        Matcher field = Pattern.compile("\\$\\{(\\d+)\\.(\\w+)}").matcher(line);
        StringBuffer filled = new StringBuffer();
        while (field.find()) {
            NetworkMessage frame = lastFrames.get(Integer.parseInt(field.group(1)));
            Object value = null;
            try {
                value = new ObjectMapper().readValue(frame.getProperties(), Map.class).get(field.group(2));
            } catch (IOException | RuntimeException e) {
                // no such frame, properties or field
            }
            field.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        field.appendTail(filled);
        return filled.toString();
    }

    private static String describe(NetworkMessage message) {
        return message.getActivityType() + " " + (message.getProperties() == null ? "" : message.getProperties());
    }

    private synchronized long nextSessionId() {
        return ++lastSessionId;
    }

    private synchronized boolean answered(long sessionId) {
        return answers.containsKey(sessionId);
    }

    private synchronized String awaitAnswer(long sessionId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ANSWER_WAIT_MILLIS;
        while (!answers.containsKey(sessionId) && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return answers.containsKey(sessionId) ? answers.get(sessionId) : "no answer";
    }

    /** At a set rate, waits as long as the chunk takes on such a link, or until the student answers. */
    private synchronized void pace(long sessionId, int length) throws InterruptedException {
        if (rateKiB > 0 && !answers.containsKey(sessionId)) {
            wait(Math.max(1, length * 1000L / (rateKiB * 1024L)));
        }
    }

    /** At a set rate, takes as long over a chunk the student sends as such a link would. */
    private void paceReading(int length) throws IOException {
        int rate;
        synchronized (this) {
            rate = rateKiB;
        }
        if (rate > 0) {
            sleep(Math.max(1, length * 1000L / (rate * 1024L)));
        }
    }

    private synchronized void write(int type, long sessionId, int code, byte[] info, byte[] data) throws IOException {
        if (out == null) {
            throw new IOException("no student is linked");
        }
        out.writeInt(21 + info.length + data.length);
        out.writeByte(type);
        out.writeLong(sessionId);
        out.writeInt(code);
        out.writeInt(info.length);
        out.write(info);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private static void print(String line) {
        System.out.println("teacher: " + line);
    }
}
