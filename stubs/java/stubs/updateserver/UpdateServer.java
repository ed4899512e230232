/*
 * Runs a loopback HTTP server that starts in the constructor. handle records each request in the
 * shared requests list and then routes it. Version-check paths go to answerCheck, which reads
 * {package}/{env}.properties and replies with JSON describing the APK. /files/ paths go to
 * serveFile, which sends only regular files inside the data folder. Any other path, and any
 * missing data or file, gets a JSON 404 from error. The patch URL and checksum are filled only
 * when the client's version code equals patch_from; otherwise they are empty strings. An
 * IOException while replying is swallowed, and the finally block closes the exchange.
 */
package stubs.updateserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static stubs.StubHttp.md5;
import static stubs.StubHttp.send;

import stubs.StubHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app-update server, on 127.0.0.1. It answers the version check
 * GET /v0.3/manage/android/{package}/{env}/{versionCode} from its data folder, and serves the APK and
 * patch files under /files/{package}/{name}, honouring Range.
 *
 * Data: {dir}/{package}/{env}.properties holds version_code, version_name, is_force_update,
 * version_describe, apk (a file beside it) and, optionally, patch with patch_from (the version code
 * the patch applies to; the patch is offered only to that version). Size and MD5 are computed from
 * the files. A package or environment without data gets 404.
 *
 * Run: java stubs.updateserver.UpdateServer {dir} [port]
 */
public final class UpdateServer {

    private static final Pattern CHECK = Pattern.compile("/v0\\.3/manage/android/([^/]+)/([^/]*)/(-?\\d+)");

    private final File dataDir;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public UpdateServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests received so far: "GET /path", with the Range header after it when one was sent. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        String request = exchange.getRequestMethod() + " " + path + (range != null ? " " + range : "");
        requests.add(request);
        System.out.println("update server: " + request);
        try {
            Matcher check = CHECK.matcher(path);
            if (check.matches()) {
                answerCheck(exchange, check.group(1), check.group(2), Integer.parseInt(check.group(3)));
            } else if (path.startsWith("/files/")) {
                serveFile(exchange, new File(dataDir, path.substring("/files/".length())));
            } else {
                error(exchange, 404, "no such resource: " + path);
            }
        } catch (IOException e) {
            // the client closed the connection before reading the whole body
        } finally {
            exchange.close();
        }
    }

    private void answerCheck(HttpExchange exchange, String pkg, String env, int clientCode) throws IOException {
        File pkgDir = new File(dataDir, pkg);
        File versionFile = new File(pkgDir, env + ".properties");
        if (!versionFile.isFile()) {
            error(exchange, 404, "no version of " + pkg + " for " + env);
            return;
        }
        Properties version = new Properties();
        try (InputStream in = new FileInputStream(versionFile)) {
            version.load(in);
        }
        File apk = new File(pkgDir, version.getProperty("apk", ""));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("id", pkg + "-" + version.getProperty("version_code"));
        data.put("size", String.valueOf(apk.length()));
        data.put("version_name", version.getProperty("version_name", ""));
        data.put("version_code", version.getProperty("version_code", ""));
        data.put("is_force_update", version.getProperty("is_force_update", "0"));
        data.put("download_url", baseUrl() + "/files/" + pkg + "/" + apk.getName());
        data.put("checksum", md5(apk));
        data.put("version_describe", version.getProperty("version_describe", ""));
        String patch = version.getProperty("patch");
        boolean offerPatch = patch != null && String.valueOf(clientCode).equals(version.getProperty("patch_from"));
        data.put("patch_download_url", offerPatch ? baseUrl() + "/files/" + pkg + "/" + patch : "");
        data.put("patch_checksum", offerPatch ? md5(new File(pkgDir, patch)) : "");
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("code", "0");
        body.put("msg", "");
        body.put("data", data);
        send(exchange, 200, new ObjectMapper().writeValueAsBytes(body));
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
            error(exchange, 404, "no such file");
            return;
        }
        StubHttp.sendFile(exchange, file);
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("code", "UPDATE/NOT_FOUND");
        body.put("message", message);
        body.put("request_id", Long.toHexString(System.nanoTime()));
        body.put("host_id", "127.0.0.1");
        body.put("server_time", java.time.OffsetDateTime.now().toString());
        send(exchange, status, new ObjectMapper().writeValueAsBytes(body));
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("update server on " + server.baseUrl() + ", data " + new File(args[0]).getAbsolutePath());
    }
}
