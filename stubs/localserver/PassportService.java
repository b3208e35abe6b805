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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
    private final Map<String, List<JsonObject>> favorites = new HashMap<>();

    public PassportService() throws IOException {
        for (String line : TranslationService.readLines("users.txt")) {
            String[] f = line.split("\\|", -1);
            if (f.length < 4)
                throw new IOException("users.txt: bad line " + line);
            users.add(new User(f[0].trim(), f[1].trim(), f[2], f[3].trim()));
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
        Map<String, String> form = new HashMap<>();
        TranslationService.parseForm(body(ex), form);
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

    private void favorites(HttpExchange ex) throws IOException {
        String userId = bearerUser(ex);
        if (userId == null) {
            TranslationService.error(ex, 401, "invalid_token");
            return;
        }
        JsonElement request;
        try {
            request = JsonParser.parseString(body(ex));
        } catch (JsonParseException e) {
            TranslationService.error(ex, 400, "Bad JSON: " + e.getMessage());
            return;
        }
        if (!request.isJsonObject() || !(request.getAsJsonObject().get("favorites") instanceof JsonArray)) {
            TranslationService.error(ex, 400, "No favorites list");
            return;
        }
        JsonObject req = request.getAsJsonObject();
        boolean merge = new JsonPrimitive(true).equals(req.get("merge"));

        JsonArray answer = new JsonArray();
        synchronized (this) {
            List<JsonObject> list = merge && favorites.containsKey(userId)
                    ? favorites.get(userId) : new ArrayList<>();
            for (JsonElement o : req.getAsJsonArray("favorites")) {
                if (!o.isJsonObject())
                    continue;
                JsonObject posted = o.getAsJsonObject();
                JsonObject fav = new JsonObject();
                for (String field : FAVORITE_FIELDS)
                    if (posted.has(field))
                        fav.add(field, posted.get(field));
                // One entry per source, direction and template: the later one wins (as History.add).
                for (Iterator<JsonObject> it = list.iterator(); it.hasNext(); )
                    if (sameEntry(it.next(), fav))
                        it.remove();
                list.add(fav);
            }
            while (list.size() > MAX_FAVORITES)
                list.remove(0);
            favorites.put(userId, list);
            for (JsonObject fav : list)
                answer.add(fav);
        }
        JsonObject result = new JsonObject();
        result.add("favorites", answer);
        sendJson(ex, 200, result.toString());
    }

    private static boolean sameEntry(JsonObject a, JsonObject b) {
        for (String field : new String[]{"key", "srcId", "trgId", "template"})
            if (!Objects.equals(a.get(field), b.get(field)))
                return false;
        return true;
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        TranslationService.send(ex, status, "application/json; charset=utf-8", json);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
