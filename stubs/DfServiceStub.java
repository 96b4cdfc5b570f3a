/*
 * Stand-in for the product's web service and its file storage, for running and testing the
 * downloader on this machine. Not the real service: each sub-folder of the given folder is a
 * project, and the manifest is built from that folder's tree.
 *
 *   java [settings] stubs/DfServiceStub.java <folder> <port>
 *
 * It answers on 127.0.0.1:
 *   /go/im/<project>?jsonDownloadUrl=true  the URL of the project's manifest (a page link
 *                                          .../pub...?key=<project> reaches this too)
 *   /manifest/<project>.json               the manifest: the project, its sub-folders as setups,
 *                                          each file with "name" and a signed, expiring "url"
 *   /file/<project>/<path>?Expires=..      the file's bytes, with its Content-Length
 *
 * Settings (system properties):
 *   -Dlink.lifetime=<seconds>  how long a file URL works; after that storage answers
 *                              "Request has expired" (default 3600)
 *   -Dcold=<name>,<name>       files in cold storage: storage answers InvalidObjectState
 *   -Drate=<bytes per second>  limits each transfer, so progress and Pause can be seen (0: no limit)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class DfServiceStub {
    static File root;
    static String base;
    static final long lifetime = Long.getLong("link.lifetime", 3600);
    static final List<String> cold = Arrays.asList(System.getProperty("cold", "").split(","));
    static final long rate = Long.getLong("rate", 0);

    public static void main(String[] args) throws IOException {
        root = new File(args[0]).getCanonicalFile();
        int port = Integer.parseInt(args[1]);
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/go/im/", DfServiceStub::messenger);
        server.createContext("/manifest/", DfServiceStub::manifest);
        server.createContext("/file/", DfServiceStub::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        for (File project : listSorted(root))
            if (project.isDirectory())
                System.out.println(base + "/go/im/" + encode(project.getName()));
        System.out.println("Serving " + root + " on " + base);
    }

    static void messenger(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/go/im/".length());
        String query = ex.getRequestURI().getQuery();
        if (query == null || !query.contains("jsonDownloadUrl=true") || !project(key).isDirectory()) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        send(ex, 200, "text/plain", base + "/manifest/" + encode(key) + ".json");
    }

    static void manifest(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String key = path.substring("/manifest/".length(), path.length() - ".json".length());
        File project = project(key);
        if (!path.endsWith(".json") || !project.isDirectory()) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        long expires = System.currentTimeMillis() / 1000 + lifetime;
        send(ex, 200, "application/json", folder(project, "setups", encode(key), expires));
    }

    /**
     * A folder as JSON: "name" first, then its files, then its sub-folders under childKey.
     */
    static String folder(File dir, String childKey, String urlPath, long expires) {
        StringBuilder files = new StringBuilder();
        StringBuilder folders = new StringBuilder();
        for (File f : listSorted(dir)) {
            String childPath = urlPath + "/" + encode(f.getName());
            if (f.isDirectory()) {
                folders.append(folders.length() > 0 ? "," : "").append(folder(f, "folders", childPath, expires));
            } else {
                files.append(files.length() > 0 ? "," : "").append("{\"name\":").append(quote(f.getName()))
                        .append(",\"url\":").append(quote(base + "/file/" + childPath + "?Expires=" + expires
                                + "&Signature=" + Long.toHexString(childPath.hashCode() * 31L + expires))).append("}");
            }
        }
        return "{\"name\":" + quote(dir.getName()) + ",\"files\":[" + files + "],\"" + childKey + "\":[" + folders + "]}";
    }

    static void file(HttpExchange ex) throws IOException {
        File file = new File(root, ex.getRequestURI().getPath().substring("/file/".length())).getCanonicalFile();
        String query = ex.getRequestURI().getQuery();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile() || query == null) {
            send(ex, 404, "application/xml", error("NoSuchKey", "The specified key does not exist."));
            return;
        }
        long expires = Long.parseLong(query.replaceAll(".*Expires=(\\d+).*", "$1"));
        if (System.currentTimeMillis() / 1000 > expires) {
            send(ex, 403, "application/xml", error("AccessDenied", "Request has expired"));
            return;
        }
        if (cold.contains(file.getName())) {
            send(ex, 403, "application/xml", error("InvalidObjectState", "The operation is not valid for the object's storage class"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = ex.getResponseBody()) {
            byte[] buffer = new byte[rate > 0 ? (int) Math.max(1, Math.min(8192, rate / 10)) : 8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                out.flush();
                if (rate > 0) sleep(read * 1000L / rate);
            }
        } catch (IOException ignore) {
            // the downloader closed the connection
        }
    }

    static String error(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>";
    }

    static File project(String key) {
        File project = new File(root, key);
        return project.getParentFile().equals(root) ? project : new File(root, "\0");
    }

    static File[] listSorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
