/*
 * Stands in for Google Drive (the Drive v3 REST service) that GenCloudBackupManager talks to through
 * the Drive client. It keeps the uploaded files in memory and answers just the calls the backup and
 * restore screens make: files.create with a multipart upload (metadata with appProperties, then the
 * content), files.list (spaces and orderBy "createdTime desc" honoured), files.get with alt=media.
 * No credentials are asked for or checked.
 */
package com.valvodex.host;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveStandIn {

    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();

    private static HttpServer server;
    // Kept files by id, in creation order: metadata and content
    private static final Map<String, File> files = new LinkedHashMap<>();
    private static final Map<String, byte[]> contents = new HashMap<>();
    private static int nextId = 1;

    /** Listens on localhost:port until stop(); the files stay until the JVM ends. */
    public static synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", DriveStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

            if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
                create(exchange);
            } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
                list(exchange, query);
            } else if (method.equals("GET") && path.startsWith("/drive/v3/files/") && "media".equals(query.get("alt"))) {
                media(exchange, path.substring("/drive/v3/files/".length()));
            } else {
                error(exchange, 404, "Not found: " + method + " " + path);
            }
        } finally {
            exchange.close();
        }
    }

    /** multipart/related: the first part is the metadata JSON, the second the content. */
    private static void create(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readBody(exchange);
        int ofs = contentType == null ? -1 : contentType.indexOf("boundary=");
        // Simple media uploads and resumable uploads carry no multipart boundary, so they get 400
        // here, whereas Drive accepts them.
        if (ofs < 0) {
            error(exchange, 400, "Only multipart uploads are supported");
            return;
        }
        String boundary = contentType.substring(ofs + "boundary=".length()).replace("\"", "");
        List<byte[]> parts = splitMultipart(body, boundary);
        if (parts.size() != 2) {
            error(exchange, 400, "Expected metadata and content parts");
            return;
        }

        File file;
        synchronized (DriveStandIn.class) {
            file = JSON.fromString(new String(parts.get(0), StandardCharsets.UTF_8), File.class);
            file.setId("standin" + nextId++);
            file.setCreatedTime(new DateTime(System.currentTimeMillis()));
            file.setModifiedTime(file.getCreatedTime());
            file.setSize((long) parts.get(1).length);
            files.put(file.getId(), file);
            contents.put(file.getId(), parts.get(1));
        }
        // Every metadata field is returned and the fields parameter is ignored. Drive v3 returns
        // only kind, id, name and mimeType unless fields asks for more.
        json(exchange, JSON.toString(file));
    }

    private static void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        // The q, pageSize and pageToken parameters are ignored. All matches come back in one page
        // with no nextPageToken.
        boolean appData = query.getOrDefault("spaces", "drive").contains("appDataFolder");
        List<File> result = new ArrayList<>();
        synchronized (DriveStandIn.class) {
            for (File file : files.values()) {
                boolean inAppData = file.getParents() != null && file.getParents().contains("appDataFolder");
                if (inAppData == appData)
                    result.add(file);
            }
        }
        // Any orderBy other than "createdTime desc" leaves creation order, whereas Drive sorts by
        // the key it is given.
        if ("createdTime desc".equals(query.get("orderBy")))
            Collections.reverse(result);
        json(exchange, JSON.toString(new FileList().setFiles(result)));
    }

    private static void media(HttpExchange exchange, String id) throws IOException {
        byte[] content;
        synchronized (DriveStandIn.class) {
            content = contents.get(id);
        }
        if (content == null) {
            error(exchange, 404, "File not found: " + id);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    /** The part bodies between "--boundary" lines, without their headers. */
    private static List<byte[]> splitMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            // "--" right after the delimiter closes the body
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-')
                break;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            // The content ends with the CRLF that precedes the next delimiter
            parts.add(Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int ofs = pair.indexOf('=');
            if (ofs > 0)
                query.put(URLDecoder.decode(pair.substring(0, ofs), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(ofs + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void json(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, text);
    }

    /** Drive's error body: {"error": {"code": ..., "message": ...}} */
    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("code", code);
        inner.put("message", message);
        send(exchange, code, JSON.toString(Collections.singletonMap("error", inner)));
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
