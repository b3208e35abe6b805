/*
 * Stands for the app's sign-in server (Promt Passport) and the cloud copy of a user's favourites,
 * which can't be had. Registered at PATH (/passport; the app's API is ConfigFile.getPassportApiUrl()
 * = server + "/passport/api"). The accounts come from data/users.txt; the tokens it issues and
 * each account's favourites are kept in memory for the life of the server.
 *
 *   POST /passport/api/Token      form grant_type=password, username, password, device_id
 *                                 -> {"access_token":"..","token_type":"bearer","refresh_token":"..",
 *                                     "user_id":"..","userName":".."}   (this field order: the app
 *                                     reads access_token and refresh_token by pattern)
 *                                 form grant_type=refresh_token, refresh_token -> a new pair, same form
 *                                 unknown user or wrong password: 400 {"error":"invalid_data",..}
 *   POST /passport/api/Favorites  header "Authorization: Bearer <access_token>", JSON body
 *                                 {"merge":true|false,"favorites":[{"key","translation",
 *                                  "short_translation","srcId","trgId","template","provider","word"}..]}
 *                                 merge: the entries the account lacks are added after its own;
 *                                 else the posted list replaces the account's list. Entries are
 *                                 the same when key, srcId, trgId and template are (the later one
 *                                 is kept); at most MAX_FAVORITES, the oldest go first.
 *                                 -> {"favorites":[..]} the account's list, oldest first
 *                                 no or unknown token: 401 {"error":"invalid_token"}
 * Errors are {"error":".."} with status 400/401/404/405/500. Plain Java, no android classes.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PassportService implements HttpHandler {

    public static final String PATH = "/passport";
    static final String API = "/api";

    /** The favourites limit of the app (HistorySimpleAdapter.favLimitExceeded). */
    static final int MAX_FAVORITES = 1000;

    /** The fields of a favourite, in the order they are answered. */
    private static final String[] FAVORITE_FIELDS = {"key", "translation", "short_translation",
            "srcId", "trgId", "template", "provider", "word"};

    static class User {
        final String id;
        final String login;
        final String password;
        final String name;

        User(String id, String login, String password, String name) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.name = name;
        }
    }

    private final List<User> users = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** access token -> user id */
    private final Map<String, String> accessTokens = new HashMap<>();
    /** refresh token -> user id */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** user id -> the account's favourites, oldest first */
    private final Map<String, List<Map<String, Object>>> favorites = new HashMap<>();

    public PassportService() throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(LocalServer.openData("users.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\\|", -1);
                if (f.length < 4)
                    throw new IOException("users.txt: bad line " + line);
                users.add(new User(f[0].trim(), f[1].trim(), f[2], f[3].trim()));
            }
        }
    }

    //-----------------------------------------------------
    // accounts and tokens

    private User findUser(String login) {
        for (User u : users)
            if (u.login.equalsIgnoreCase(login))
                return u;
        return null;
    }

    private User findUserById(String id) {
        for (User u : users)
            if (u.id.equals(id))
                return u;
        return null;
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    /** Issues a new token pair for the user and answers it. */
    private synchronized String issueTokens(User u) {
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, u.id);
        refreshTokens.put(refresh, u.id);
        return "{\"access_token\":" + TranslationService.quote(access)
                + ",\"token_type\":\"bearer\""
                + ",\"refresh_token\":" + TranslationService.quote(refresh)
                + ",\"user_id\":" + TranslationService.quote(u.id)
                + ",\"userName\":" + TranslationService.quote(u.name) + "}";
    }

    /** The id of the user the request's bearer token was issued to, or null. */
    private synchronized String bearerUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7))
            return null;
        return accessTokens.get(auth.substring(7).trim());
    }

    //-----------------------------------------------------
    // HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(PATH.length());
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                TranslationService.error(ex, 405, "POST only");
                return;
            }
            switch (path) {
                case API + "/Token":
                    token(ex);
                    break;
                case API + "/Favorites":
                    favorites(ex);
                    break;
                default:
                    TranslationService.error(ex, 404, "No such request: " + path);
            }
        } catch (RuntimeException e) {
            TranslationService.error(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(body(ex));
        String grant = form.getOrDefault("grant_type", "");
        User u;
        if ("password".equals(grant)) {
            u = findUser(form.getOrDefault("username", ""));
            if (u == null || !u.password.equals(form.getOrDefault("password", ""))) {
                sendJson(ex, 400, "{\"error\":\"invalid_data\",\"error_description\":\"The user name or password is incorrect.\"}");
                return;
            }
        } else if ("refresh_token".equals(grant)) {
            String id;
            synchronized (this) {
                id = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            }
            u = id == null ? null : findUserById(id);
            if (u == null) {
                sendJson(ex, 400, "{\"error\":\"invalid_data\",\"error_description\":\"The refresh token is not valid.\"}");
                return;
            }
        } else {
            TranslationService.error(ex, 400, "unsupported_grant_type");
            return;
        }
        sendJson(ex, 200, issueTokens(u));
    }

    @SuppressWarnings("unchecked")
    private void favorites(HttpExchange ex) throws IOException {
        String userId = bearerUser(ex);
        if (userId == null) {
            TranslationService.error(ex, 401, "invalid_token");
            return;
        }
        Object request;
        try {
            request = new JsonReader(body(ex)).read();
        } catch (IllegalArgumentException e) {
            TranslationService.error(ex, 400, "Bad JSON: " + e.getMessage());
            return;
        }
        if (!(request instanceof Map) || !(((Map<String, Object>) request).get("favorites") instanceof List)) {
            TranslationService.error(ex, 400, "No favorites list");
            return;
        }
        Map<String, Object> req = (Map<String, Object>) request;
        boolean merge = Boolean.TRUE.equals(req.get("merge"));

        StringBuilder answer = new StringBuilder("{\"favorites\":[");
        synchronized (this) {
            List<Map<String, Object>> list = merge && favorites.containsKey(userId)
                    ? favorites.get(userId) : new ArrayList<>();
            for (Object o : (List<Object>) req.get("favorites")) {
                if (!(o instanceof Map))
                    continue;
                Map<String, Object> posted = (Map<String, Object>) o;
                Map<String, Object> fav = new LinkedHashMap<>();
                for (String field : FAVORITE_FIELDS)
                    if (posted.containsKey(field))
                        fav.put(field, posted.get(field));
                // One entry per source, direction and template: the later one wins (as History.add).
                for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext(); )
                    if (sameEntry(it.next(), fav))
                        it.remove();
                list.add(fav);
            }
            while (list.size() > MAX_FAVORITES)
                list.remove(0);
            favorites.put(userId, list);

            for (int i = 0; i < list.size(); i++) {
                if (i > 0)
                    answer.append(',');
                JsonReader.write(list.get(i), answer);
            }
        }
        sendJson(ex, 200, answer.append("]}").toString());
    }

    private static boolean sameEntry(Map<String, Object> a, Map<String, Object> b) {
        for (String field : new String[]{"key", "srcId", "trgId", "template"}) {
            Object x = a.get(field), y = b.get(field);
            if (x instanceof Number && y instanceof Number) {
                if (((Number) x).longValue() != ((Number) y).longValue())
                    return false;
            } else if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        TranslationService.send(ex, status, "application/json; charset=utf-8", json);
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0)
            buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty())
            return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * A small JSON reader and writer: objects become LinkedHashMaps, arrays ArrayLists, numbers
     * Long or Double, true/false Booleans, null null. Malformed text: IllegalArgumentException.
     */
    static class JsonReader {
        private final String s;
        private int pos;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            Object v = value();
            skipSpace();
            if (pos != s.length())
                throw fail("text after the value");
            return v;
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException(what + " at " + pos);
        }

        private void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                pos++;
        }

        private Object value() {
            skipSpace();
            if (pos >= s.length())
                throw fail("no value");
            char c = s.charAt(pos);
            if (c == '{')
                return object();
            if (c == '[')
                return array();
            if (c == '"')
                return string();
            if (s.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            return number();
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == '}') {
                pos++;
                return m;
            }
            while (true) {
                skipSpace();
                if (pos >= s.length() || s.charAt(pos) != '"')
                    throw fail("no name");
                String name = string();
                skipSpace();
                if (pos >= s.length() || s.charAt(pos) != ':')
                    throw fail("no ':'");
                pos++;
                m.put(name, value());
                skipSpace();
                if (pos >= s.length())
                    throw fail("unclosed object");
                char c = s.charAt(pos++);
                if (c == '}')
                    return m;
                if (c != ',')
                    throw fail("no ',' or '}'");
            }
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            pos++;
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == ']') {
                pos++;
                return l;
            }
            while (true) {
                l.add(value());
                skipSpace();
                if (pos >= s.length())
                    throw fail("unclosed array");
                char c = s.charAt(pos++);
                if (c == ']')
                    return l;
                if (c != ',')
                    throw fail("no ',' or ']'");
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '"')
                    return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= s.length())
                    break;
                char e = s.charAt(pos++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > s.length())
                            throw fail("bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException x) {
                            throw fail("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            }
            throw fail("unclosed string");
        }

        private Number number() {
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0)
                pos++;
            String n = s.substring(start, pos);
            try {
                if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0)
                    return Long.parseLong(n);
                return Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw fail("bad value");
            }
        }

        @SuppressWarnings("unchecked")
        static void write(Object v, StringBuilder out) {
            if (v == null) {
                out.append("null");
            } else if (v instanceof String) {
                out.append(TranslationService.quote((String) v));
            } else if (v instanceof Number || v instanceof Boolean) {
                out.append(v);
            } else if (v instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    if (!first)
                        out.append(',');
                    first = false;
                    out.append(TranslationService.quote(e.getKey())).append(':');
                    write(e.getValue(), out);
                }
                out.append('}');
            } else if (v instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object o : (List<Object>) v) {
                    if (!first)
                        out.append(',');
                    first = false;
                    write(o, out);
                }
                out.append(']');
            } else {
                out.append(TranslationService.quote(v.toString()));
            }
        }
    }
}
