/*
 * Stands for the app's content server (language packs, offline directions, the offline
 * dictionary, phrase books, OCR data), which can't be had. Registered at PATH (/content, the
 * app's ConfigFile.getContentUrl()), it serves the files under stubs/localserver/content at the
 * paths below it (/content/offlinedict/android/... is content/offlinedict/android/...;
 * content/README.txt describes them), GET and HEAD, honouring
 * "Range: bytes=N-" and "bytes=N-M" (206 with Content-Range, 416 past the end).
 *
 * What is not kept as a file is made on the fly:
 *   GET .../X.zip with no such file:
 *     - X is a file or folder under the content root: a zip of it (a file as its own name, a
 *       folder as X/ with its contents below it);
 *     - else X.sql is there: the SQLite database X built from that script (sqlite-jdbc), zipped;
 *     - else X ends with .traineddata: the system's Tesseract file of that name
 *       (/usr/share/tesseract-ocr/<version>/tessdata, Debian's tesseract-ocr-eng / -rus), zipped.
 *     Zips are made with fixed entry times and kept for the life of the server, so the bytes of
 *     a resumed download match the first part.
 *   XML files may hold ${size:PATH} (bytes of the unzipped file or folder PATH, made by the rules
 *   above if need be), ${zipped:PATH} (bytes of the zip served for PATH, e.g. en.db.zip), PATH
 *   relative to the XML file's folder, and ${base} (http://host:port of the request).
 * Plain Java, no android classes.
 */
package localserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.sqlite.JDBC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentService implements HttpHandler {

    public static final String PATH = "/content";

    private static final String TESSDATA_ROOT = "/usr/share/tesseract-ocr";
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2020, 1, 1, 0, 0);
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(size|zipped):([^}]+)\\}|\\$\\{base\\}");

    private final File root;
    /** Zips made on the fly, by path under the content root. */
    private final Map<String, byte[]> zips = new HashMap<>();
    /** Databases built from .sql scripts, by path under the content root. */
    private final Map<String, File> databases = new HashMap<>();
    private File buildDir;

    /** Serves stubs/localserver/content under the working folder. */
    public ContentService() {
        this.root = new File("stubs/localserver/content");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String rel = relativePath(exchange.getHttpContext().getPath(), exchange.getRequestURI());
            byte[] body = rel != null ? resolve(rel, baseUrl(exchange)) : null;
            if (body == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            sendRange(exchange, contentType(rel), body);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The request path below the handler's context path as a path under the content root, or
     * null when it leaves the root.
     */
    static String relativePath(String context, URI uri) {
        String path = uri.getPath();
        if (path == null)
            return null;
        if (context != null && path.startsWith(context))
            path = path.substring(context.length());
        while (path.startsWith("/"))
            path = path.substring(1);
        for (String part : path.split("/"))
            if (part.equals("..") || part.equals("."))
                return null;
        return path.isEmpty() ? null : path;
    }

    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        return "http://" + host;
    }

    private static String contentType(String rel) {
        if (rel.endsWith(".xml"))
            return "text/xml; charset=utf-8";
        if (rel.endsWith(".zip"))
            return "application/zip";
        if (rel.endsWith(".txt"))
            return "text/plain; charset=utf-8";
        if (rel.endsWith(".html"))
            return "text/html; charset=utf-8";
        if (rel.endsWith(".png"))
            return "image/png";
        return "application/octet-stream";
    }

    /** The bytes served for a path: a file (XML with its placeholders filled in) or a made zip. */
    byte[] resolve(String rel, String base) throws Exception {
        File file = new File(root, rel);
        if (file.isFile()) {
            byte[] data = Files.readAllBytes(file.toPath());
            if (rel.endsWith(".xml"))
                data = fillPlaceholders(new String(data, StandardCharsets.UTF_8), parentOf(rel), base).getBytes(StandardCharsets.UTF_8);
            return data;
        }
        if (rel.endsWith(".zip"))
            return zipOf(rel.substring(0, rel.length() - ".zip".length()));
        return null;
    }

    private static String parentOf(String rel) {
        int slash = rel.lastIndexOf('/');
        return slash < 0 ? "" : rel.substring(0, slash + 1);
    }

    private String fillPlaceholders(String text, String folder, String base) throws Exception {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value;
            if (m.group(1) == null) {
                value = base;
            } else {
                String path = folder + m.group(2).trim();
                if (m.group(1).equals("size")) {
                    File f = unzipped(path);
                    if (f == null)
                        throw new IOException("no file for " + m.group());
                    value = String.valueOf(sizeOf(f));
                } else {
                    byte[] zip = resolve(path, base);
                    if (zip == null)
                        throw new IOException("no zip for " + m.group());
                    value = String.valueOf(zip.length);
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static long sizeOf(File f) {
        if (f.isFile())
            return f.length();
        long size = 0;
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                size += sizeOf(c);
        return size;
    }

    /**
     * The file or folder that path stands for unzipped: the file itself, the database built from
     * path.sql, or the system's Tesseract file; null when there is none.
     */
    File unzipped(String path) throws Exception {
        File file = new File(root, path);
        if (file.exists())
            return file;
        File sql = new File(root, path + ".sql");
        if (sql.isFile())
            return database(path, sql);
        String name = file.getName();
        if (name.endsWith(".traineddata"))
            return tessdata(name);
        return null;
    }

    /** A zip of what path stands for (see unzipped), made once; null when there is nothing. */
    synchronized byte[] zipOf(String path) throws Exception {
        byte[] zip = zips.get(path);
        if (zip != null)
            return zip;
        File src = unzipped(path);
        if (src == null)
            return null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(buffer)) {
            out.setLevel(Deflater.BEST_COMPRESSION);
            String name = new File(path).getName();
            addToZip(out, src, src.isDirectory() ? name + "/" : name);
        }
        zip = buffer.toByteArray();
        zips.put(path, zip);
        return zip;
    }

    private static void addToZip(ZipOutputStream out, File src, String name) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTimeLocal(ZIP_TIME);
        if (src.isDirectory()) {
            out.putNextEntry(entry);
            out.closeEntry();
            File[] children = src.listFiles();
            if (children == null)
                return;
            Arrays.sort(children);
            for (File c : children)
                addToZip(out, c, name + c.getName() + (c.isDirectory() ? "/" : ""));
            return;
        }
        out.putNextEntry(entry);
        try (InputStream in = new FileInputStream(src)) {
            in.transferTo(out);
        }
        out.closeEntry();
    }

    /** Builds the SQLite database path from its script, once per server. */
    private synchronized File database(String path, File sql) throws Exception {
        File db = databases.get(path);
        if (db != null && db.isFile())
            return db;
        if (buildDir == null) {
            buildDir = Files.createTempDirectory("contentservice").toFile();
            buildDir.deleteOnExit();
        }
        db = new File(buildDir, path);
        db.getParentFile().mkdirs();
        File tmp = new File(db.getPath() + ".building");
        tmp.delete();
        String script = new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8);
        // The driver itself, not DriverManager: that one hands a driver only to the class loader that
        // registered it, and each Robolectric sandbox loads this class anew.
        try (Connection c = new JDBC().connect("jdbc:sqlite:" + tmp.getPath(), new Properties());
             Statement st = c.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode = OFF");
            st.executeUpdate(script);
        }
        Files.move(tmp.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        db.deleteOnExit();
        databases.put(path, db);
        return db;
    }

    /** The system's Tesseract data file of that name, newest Tesseract version first. */
    static File tessdata(String name) {
        File[] versions = new File(TESSDATA_ROOT).listFiles();
        if (versions == null)
            return null;
        List<File> dirs = new ArrayList<>(Arrays.asList(versions));
        dirs.sort((a, b) -> b.getName().compareTo(a.getName()));
        for (File v : dirs) {
            File f = new File(v, "tessdata/" + name);
            if (f.isFile())
                return f;
        }
        return null;
    }

    private static void sendRange(HttpExchange exchange, String type, byte[] body) throws IOException {
        Headers h = exchange.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        long total = body.length;
        if (range == null) {
            send(exchange, 200, type, body);
            return;
        }
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(exchange, 200, type, body);
            return;
        }
        long start, end;
        if (m.group(1).isEmpty()) {
            // the last N bytes
            long n = Long.parseLong(m.group(2));
            start = Math.max(0, total - n);
            end = total - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
        }
        if (start >= total || start > end) {
            h.set("Content-Range", "bytes */" + total);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        h.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        send(exchange, 206, type, Arrays.copyOfRange(body, (int) start, (int) end + 1));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (head || status == 416) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
