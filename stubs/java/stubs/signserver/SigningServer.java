package stubs.signserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the VR store signing server (the app's config key VR_PLAYER_SIGN_URI points at it): on 127.0.0.1 it
 * answers GET {@code <any base>/visitor/vrfile?device_id=..&device_name=..} with the device's file from its data
 * folder (one file a device, named by its device id), as {device_id, device_name, device_file} with device_file in
 * the signing SDK's Base64 alphabet; 404 for a device it has no file for.
 * Run: java stubs.signserver.SigningServer {dir} [port]
 */
public class SigningServer {

    private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /** the alphabet of com.nd.vrstore.signaturesdk.apk.Base64Decoder */
    private static final String ALPHABET = "A#CDEFGHIJKLMN@PQRSTUVWXYZmbcdef$ihjk?anopqrstuvgxyz0213456789+/";

    private final HttpServer server;
    private final File dataDir;

    public SigningServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String deviceId = query.get("device_id");
        File deviceFile = deviceId == null ? null : new File(dataDir, new File(deviceId).getName());
        int status = 404;
        byte[] body = new byte[0];
        if (exchange.getRequestURI().getPath().endsWith("/visitor/vrfile") && deviceFile != null && deviceFile.isFile()) {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("device_id", deviceId);
            info.put("device_name", query.get("device_name"));
            info.put("device_file", encode(Files.readAllBytes(deviceFile.toPath())));
            body = new ObjectMapper().writeValueAsBytes(info);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        System.out.println("signing server: " + exchange.getRequestURI() + " orgname=" + exchange.getRequestHeaders().getFirst("orgname") + " -> " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String encode(byte[] data) {
        StringBuilder encoded = new StringBuilder(Base64.getEncoder().encodeToString(data));
        for (int i = 0; i < encoded.length(); i++) {
            int index = STANDARD.indexOf(encoded.charAt(i));
            if (index >= 0) {
                encoded.setCharAt(i, ALPHABET.charAt(index));
            }
        }
        return encoded.toString();
    }

    public static void main(String[] args) throws IOException {
        SigningServer server = new SigningServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("signing server on " + server.baseUrl() + ", device files in " + args[0]);
    }
}
