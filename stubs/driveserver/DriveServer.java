/*
 * Stand-in for Google Drive's servers, which can't be reached here: the part of the Drive v3 REST
 * API that the Drive client library sends for DriveSync and CloudBackupService (resumable create
 * and update uploads, list of the appDataFolder space with page tokens, get with alt=media, delete,
 * and the batch endpoint), on 127.0.0.1. Each file is kept in a folder as <id> (its bytes) and
 * <id>.json (its metadata). The setting "driveRootUrl" points the Drive client at rootUrl().
 */
package driveserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer {

    private static final Pattern FILE = Pattern.compile("/(upload/)?drive/v3/files(?:/([^/]+))?");
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private final HttpServer server;
    private final File dir;
    /** Resumable upload sessions by upload_id: the metadata, and the file id for an update. */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    /** An answer: status, content type, body and extra headers. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public DriveServer(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            // No Authorization header is looked at; Drive answers 401 to a request without a valid
            // token.
            r = handle(method != null ? method : ex.getRequestMethod(), ex.getRequestURI(),
                    ex.getRequestHeaders(), in.readAllBytes());
        } catch (RuntimeException e) {
            r = error(400, String.valueOf(e.getMessage()));
        }
        r.headers.forEach(ex.getResponseHeaders()::set);
        if (r.type != null) {
            ex.getResponseHeaders().set("Content-Type", r.type);
        }
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private synchronized Reply handle(String method, URI uri, Headers headers, byte[] body)
            throws IOException {
        Map<String, String> q = query(uri);
        if (uri.getPath().equals("/batch/drive/v3") && method.equals("POST")) {
            return batch(headers.getFirst("Content-Type"), body);
        }
        Matcher m = FILE.matcher(uri.getPath());
        if (!m.matches()) {
            return error(404, "Not found: " + uri.getPath());
        }
        boolean upload = m.group(1) != null;
        String id = m.group(2);
        if (upload && q.containsKey("upload_id")) {
            return uploadChunk(q.get("upload_id"), headers.getFirst("Content-Range"), body);
        }
        if (upload && "resumable".equals(q.get("uploadType"))
                && (id == null ? method.equals("POST") : method.equals("PATCH"))) {
            JsonObject session = new JsonObject();
            session.add("meta", body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
            if (id != null) {
                if (!meta(id).exists()) {
                    return notFound(id);
                }
                session.addProperty("id", id);
            }
            String uploadId = UUID.randomUUID().toString();
            sessions.put(uploadId, session);
            Reply r = new Reply(200, null, new byte[0]);
            r.headers.put("Location", rootUrl() + uri.getPath().substring(1)
                    + "?uploadType=resumable&upload_id=" + uploadId);
            return r;
        }
        if (upload) {
            // Only resumable uploads are served here; Drive also takes uploadType=media and
            // uploadType=multipart.
            return error(400, "Unsupported upload: " + uri);
        }
        if (id == null && method.equals("GET")) {
            return list(q);
        }
        if (id == null || !meta(id).exists()) {
            return notFound(id);
        }
        switch (method) {
            case "GET":
                // Without alt=media all stored metadata is returned, while Drive, given no fields
                // parameter, returns only kind, id, name and mimeType.
                return "media".equals(q.get("alt")) ? media(id, headers.getFirst("Range"))
                        : json(200, read(id));
            case "DELETE":
                Files.delete(meta(id).toPath());
                Files.deleteIfExists(new File(dir, id).toPath());
                return new Reply(204, null, new byte[0]);
            case "PATCH":
                JsonObject file = read(id);
                JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(e -> file.add(e.getKey(), e.getValue()));
                return json(200, write(id, file));
            default:
                return error(405, "Method not allowed: " + method);
        }
    }

    /** One chunk of a resumable upload; the last one stores the file and answers its metadata. */
    private Reply uploadChunk(String uploadId, String contentRange, byte[] body) throws IOException {
        JsonObject session = sessions.get(uploadId);
        if (session == null) {
            return error(404, "No such upload: " + uploadId);
        }
        File part = new File(dir, uploadId + ".part");
        long total = body.length;
        Matcher m = contentRange == null ? null : RANGE.matcher(contentRange);
        if (m != null && m.matches()) {
            total = Long.parseLong(m.group(3));
            try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
                raf.seek(Long.parseLong(m.group(1)));
                raf.write(body);
            }
        } else if (contentRange == null || !contentRange.startsWith("bytes */")) {
            Files.write(part.toPath(), body);
        }
        long have = part.length();
        if (have < total) {
            Reply r = new Reply(308, null, new byte[0]);
            r.headers.put("Range", "bytes=0-" + (have - 1));
            return r;
        }
        sessions.remove(uploadId);
        String id = session.has("id") ? session.get("id").getAsString()
                : UUID.randomUUID().toString().replace("-", "");
        JsonObject file = session.has("id") ? read(id) : new JsonObject();
        session.getAsJsonObject("meta").entrySet().forEach(e -> file.add(e.getKey(), e.getValue()));
        // Only kind, id and size are added; Drive also fills in fields such as mimeType,
        // createdTime, modifiedTime and md5Checksum.
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("size", String.valueOf(have));
        Files.move(part.toPath(), new File(dir, id).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return json(200, write(id, file));
    }

    /** Files of the appDataFolder space, in pages of pageSize (100 by default). */
    private Reply list(Map<String, String> q) throws IOException {
        JsonArray files = new JsonArray();
        // Every stored file counts as in appDataFolder and other spaces list nothing; q, orderBy
        // and fields are ignored, so all files come back in id order with full metadata, where
        // Drive filters, sorts and trims as asked.
        if (q.getOrDefault("spaces", "drive").contains("appDataFolder")) {
            File[] metas = dir.listFiles((d, n) -> n.endsWith(".json"));
            Arrays.sort(metas);
            for (File f : metas) {
                files.add(JsonParser.parseString(Files.readString(f.toPath())));
            }
        }
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int size = Integer.parseInt(q.getOrDefault("pageSize", "100"));
        JsonObject page = new JsonObject();
        page.addProperty("kind", "drive#fileList");
        JsonArray pageFiles = new JsonArray();
        for (int i = from; i < Math.min(files.size(), from + size); i++) {
            pageFiles.add(files.get(i));
        }
        page.add("files", pageFiles);
        if (from + size < files.size()) {
            page.addProperty("nextPageToken", String.valueOf(from + size));
        }
        return json(200, page);
    }

    /** The file's bytes, or the part a "Range: bytes=first-last" header asks for. */
    private Reply media(String id, String range) throws IOException {
        byte[] all = Files.readAllBytes(new File(dir, id).toPath());
        if (range == null || !range.startsWith("bytes=")) {
            return new Reply(200, "application/octet-stream", all);
        }
        String[] bounds = range.substring(6).split("-", -1);
        int first = Integer.parseInt(bounds[0]);
        int last = bounds[1].isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(bounds[1]), all.length - 1);
        Reply r = new Reply(206, "application/octet-stream", Arrays.copyOfRange(all, first, last + 1));
        r.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + all.length);
        return r;
    }

    /** A multipart/mixed batch: each part is one request, answered by one part in order. */
    private Reply batch(String contentType, byte[] body) throws IOException {
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String reply = "batch_" + UUID.randomUUID().toString().replace("-", "");
        String[] parts = text.split("--" + Pattern.quote(boundary));
        for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
            String[] request = parts[i].split("\r\n\r\n", 3);
            String[] lines = request[1].split("\r\n");
            String[] start = lines[0].split(" ");
            Headers h = new Headers();
            for (int j = 1; j < lines.length; j++) {
                String[] kv = lines[j].split(":", 2);
                h.add(kv[0].trim(), kv[1].trim());
            }
            byte[] content = request.length > 2
                    ? request[2].replaceAll("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1)
                    : new byte[0];
            Reply r = handle(start[0], URI.create(start[1]), h, content);
            // Answers are tagged response-1, response-2 and so on by position; Google's batch
            // endpoint instead echoes each request part's own Content-ID after response-.
            StringBuilder part = new StringBuilder("--" + reply + "\r\nContent-Type: application/http\r\n"
                    + "Content-ID: <response-" + i + ">\r\n\r\nHTTP/1.1 " + r.status + " \r\n");
            if (r.type != null) {
                part.append("Content-Type: ").append(r.type).append("\r\n");
            }
            part.append("Content-Length: ").append(r.body.length).append("\r\n\r\n");
            out.write(part.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(r.body);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write(("--" + reply + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return new Reply(200, "multipart/mixed; boundary=" + reply, out.toByteArray());
    }

    private File meta(String id) {
        return new File(dir, id + ".json");
    }

    private JsonObject read(String id) throws IOException {
        return JsonParser.parseString(Files.readString(meta(id).toPath())).getAsJsonObject();
    }

    private JsonObject write(String id, JsonObject file) throws IOException {
        Files.writeString(meta(id).toPath(), file.toString());
        return file;
    }

    private static Reply json(int status, JsonObject o) {
        return new Reply(status, "application/json; charset=UTF-8",
                o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound(String id) {
        return error(404, "File not found: " + id + ".");
    }

    /** Drive's error form: {"error": {"code", "message", "errors": [{"reason", "message"}]}}. */
    private static Reply error(int code, String message) {
        JsonObject item = new JsonObject();
        item.addProperty("reason", code == 404 ? "notFound" : "badRequest");
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        e.add("errors", errors);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return json(code, o);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String kv : uri.getRawQuery().split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                        p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }
}
