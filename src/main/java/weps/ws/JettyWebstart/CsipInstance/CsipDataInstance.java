/*
 * Serves a data folder over HTTP on localhost under one context path. It answers the routes a CSIP
 * data client uses: a service list at the root, the data handler's version (any method but POST),
 * its requests (POST), a settings store at /c/conf, and raw file downloads under /q/. handle()
 * dispatches each exchange by path and method, dataRequest() builds the JSON answers from the
 * folder, and send() writes every reply. Nothing is answered before start(), and stop() releases
 * the port.
 */
package weps.ws.JettyWebstart.CsipInstance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A local CSIP WEPS data endpoint: serves the packages of a data folder (one sub-folder a package,
 * version.txt holding the data version) to CsipDownloadInterface.
 */
public class CsipDataInstance {

    /**
     * Context path the server is bound under; clients prepend the host and port.
     */
    public static final String endpointExtData = "/csip-weps-dataHandler";
    /**
     * Path of the data handler service, relative to the context path.
     */
    public static final String dataHandlerPath = "/d/dataHandler/1.1";

    private final Path dataDir;
    private final int port;
    /**
     * Settings posted to /c/conf, merged key by key across posts and returned whole; they last
     * only as long as this instance.
     */
    private final JSONObject settings = new JSONObject();
    private HttpServer server;

    public CsipDataInstance(String dataDirName, int port) {
        // Absolute and normalized, so the later startsWith checks compare paths of the same form.
        this.dataDir = Paths.get(dataDirName).toAbsolutePath().normalize();
        this.port = port;
    }

    public void start() throws IOException {
        // Binds the loopback name only. A backlog of 0 leaves the system default, and a port
        // already in use makes this throw.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(endpointExtData, this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 stops at once, without waiting for exchanges in progress.
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The raw path after the context, with escapes such as %20 left encoded. For example,
            // /csip-weps-dataHandler/q/NRCSDailyID/cfg/cfg.zip gives /q/NRCSDailyID/cfg/cfg.zip.
            String path = ex.getRequestURI().getRawPath().substring(endpointExtData.length());
            // Urls in the answers are built from the Host header the client sent, so they point
            // back to the address the client used.
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + endpointExtData;
            if (path.isEmpty() || path.equals("/")) {
                JSONObject service = new JSONObject().put("name", "WEPS-DataHandler").put("version", "1.1")
                        .put("service_url", base + dataHandlerPath);
                send(ex, 200, new JSONArray().put(service).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(dataHandlerPath) && ex.getRequestMethod().equals("POST")) {
                JSONObject req = new JSONObject(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
                sendJson(ex, dataRequest(req.getJSONArray("parameter"), base));
            } else if (path.equals(dataHandlerPath)) {
                sendJson(ex, new JSONObject().put("metainfo", new JSONObject().put("version", "1.1 data version:" + dataVersion())));
            } else if (path.equals("/c/conf") && ex.getRequestMethod().equals("POST")) {
                JSONObject conf = new JSONObject(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
                for (Iterator<?> keys = conf.keys(); keys.hasNext();) {
                    String key = (String) keys.next();
                    settings.put(key, conf.get(key));
                }
                sendJson(ex, settings);
            } else if (path.startsWith("/q/")) {
                // The resolved path is normalized and must lie inside the data folder, so ../
                // segments that leave it get a 404.
                Path file = dataDir.resolve(path.substring(3)).normalize();
                if (file.startsWith(dataDir) && Files.isRegularFile(file)) {
                    send(ex, 200, Files.readAllBytes(file));
                } else {
                    send(ex, 404, new byte[0]);
                }
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (JSONException | RuntimeException e) {
            Logger.getLogger(CsipDataInstance.class.getName()).log(Level.WARNING, "data request failed", e);
            send(ex, 500, new byte[0]);
        } finally {
            // Closes the exchange on every path, including when an exception stopped the reply.
            ex.close();
        }
    }

    // answers listAllPackages, listPackageFiles and getPackageFile; anything else gets an error answer
    private JSONObject dataRequest(JSONArray parameters, String base) throws JSONException, IOException {
        // Parameters arrive as a list of name/value objects and are flattened into one map; a
        // later duplicate name replaces an earlier one.
        JSONObject parms = new JSONObject();
        for (int i = 0; i < parameters.length(); i++) {
            parms.put(parameters.getJSONObject(i).getString("name"), parameters.getJSONObject(i).get("value"));
        }
        String request = parms.optString("dataRequest");
        String packageId = parms.optString("packageId");
        Path packageDir = dataDir.resolve(packageId).normalize();
        // A package counts only when the id is non-empty and names a direct sub-folder of the data
        // folder, so ids like a/b or ../x are refused.
        boolean knownPackage = !packageId.isEmpty() && packageDir.getParent().equals(dataDir) && Files.isDirectory(packageDir);
        String fileName = parms.optString("fileName");
        // Checked in the getPackageFile branch to stay inside the package folder.
        Path file = packageDir.resolve(fileName).normalize();
        JSONArray value = new JSONArray();
        String name;
        if (request.equals("listAllPackages")) {
            name = "packages";
            // Only the top-level sub-folders, sorted by name; each name serves as both the package
            // name and its resource id.
            for (String p : list(dataDir, 1).stream().filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList())) {
                value.put(new JSONObject().put("packageName", p).put("resourceID", p));
            }
        } else if (request.equals("listPackageFiles") && knownPackage) {
            name = "files";
            // Walks the whole package tree and gives each file relative to the package with
            // forward slashes, e.g. cfg/cfg.zip.
            for (Path f : list(packageDir, Integer.MAX_VALUE)) {
                if (Files.isRegularFile(f)) {
                    value.put(new JSONObject().put("value", packageDir.relativize(f).toString().replace(File.separatorChar, '/')));
                }
            }
        } else if (request.equals("getPackageFile") && knownPackage && file.startsWith(packageDir) && Files.isRegularFile(file)) {
            // The answer is a /q/ url to fetch, not the content itself. Its name is the last path
            // segment, e.g. tables/tables.zip gives tables.zip.
            return new JSONObject().put("result", new JSONArray().put(new JSONObject()
                    .put("name", fileName.substring(fileName.lastIndexOf('/') + 1))
                    .put("value", base + "/q/" + packageId + "/" + fileName)));
        } else {
            // A refused request still goes out with HTTP 200, because sendJson always sends 200;
            // the failure is marked by a Failed status in the metainfo.
            return new JSONObject().put("metainfo", new JSONObject().put("status", "Failed")
                    .put("error", "unknown request, package or file: " + parms));
        }
        // Both list answers share one shape: result holds a single object whose value is the
        // array.
        return new JSONObject().put("result", new JSONArray().put(new JSONObject().put("name", name).put("value", value)));
    }

    private List<Path> list(Path dir, int depth) throws IOException {
        try (Stream<Path> files = Files.walk(dir, depth)) {
            // Files.walk includes the start folder itself, which is dropped; the rest is sorted by
            // path.
            return files.filter(p -> !p.equals(dir)).sorted().collect(Collectors.toList());
        }
    }

    private String dataVersion() throws IOException {
        // Only the first line, trimmed, is the version, and an empty file gives "". A missing file
        // throws an IOException.
        List<String> lines = Files.readAllLines(dataDir.resolve("version.txt"));
        return lines.isEmpty() ? "" : lines.get(0).trim();
    }

    private void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, byte[] body) throws IOException {
        // A HEAD request gets the status and headers only; -1 declares that no body follows.
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        // In the HttpServer API, -1 means no body and 0 would mean chunked, so an empty body must
        // be sent as -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
