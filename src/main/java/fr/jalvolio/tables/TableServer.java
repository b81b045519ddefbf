package fr.jalvolio.tables;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serveur de table local ; l’état persistant reste dans la zone protégée de l’application. */
final class TableServer extends NanoHTTPD {
    private static final Pattern CODE = Pattern.compile("[A-HJ-NP-Z2-9]{6}");
    /**
     * 43 characters is the unpadded URL-safe Base64 length of the 32-byte token made in newSeat
     * (256 bits / 6 rounded up). "Bearer " is 7 characters, matching substring(7) in authorize.
     */
    private static final Pattern AUTH = Pattern.compile("Bearer [A-Za-z0-9_-]{43}");
    /**
     * Segments allow only letters, digits, underscore and hyphen, and the path must end in at
     * least one extension. "/img/logo.webp" matches; "/a/../b.js" fails because a dot can only
     * appear in the final extension part.
     */
    private static final Pattern ASSET = Pattern.compile("/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*(?:\\.[A-Za-z0-9]+)+");
    /**
     * Upper bound in bytes on the declared Content-Length of a POST body; larger bodies get 413
     * before any buffer is allocated.
     */
    private static final int BODY_LIMIT = 24_000;
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String POLICY = "default-src 'self'; img-src 'self' data:; style-src 'self'; frame-ancestors 'none'; base-uri 'self'; form-action 'self'";
    /**
     * An SSE comment frame that Events.read emits when no snapshot arrives within its 12-second
     * wait.
     */
    private static final byte[] HEARTBEAT = ": connexion\n\n".getBytes(StandardCharsets.UTF_8);

    private final SecureRandom secure = new SecureRandom();
    private final AssetManager assets;
    private final AtomicFile store;
    private final RulesEngine engine;
    private final String game;
    private final int port;
    /**
     * index.html with its placeholders substituted once at construction; route serves it at
     * "/<game>/".
     */
    private final String page;
    /**
     * Guards rooms and streams; held by api for each API call and by Events.close while it
     * unregisters a stream.
     */
    private final Object mutex = new Object();
    /**
     * Open event streams by table code; a code's entry is removed as soon as its set becomes
     * empty.
     */
    private final Map<String, Set<Events>> streams = new HashMap<>();
    /**
     * Map from table code to room object, mirroring tables.json; save replaces it with a new
     * object rather than editing it.
     */
    private JSONObject rooms;
    /**
     * Volatile because shutdown writes it while request threads and Events.read check it without
     * the mutex.
     */
    private volatile boolean stopping;

    /**
     * The page template is read first, then the stored tables; an unreadable or unparsable store
     * fails construction with an IOException instead of starting with empty tables.
     */
    TableServer(Context context, String game, int port, RulesEngine engine) throws IOException {
        super(port);
        assets = context.getAssets();
        this.game = game;
        this.port = port;
        this.engine = engine;
        store = new AtomicFile(new File(context.getFilesDir(), "tables.json"));
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        String title = label == null ? "Table 500NDG" : label.toString();
        page = readAsset("www/index.html")
                .replace("__BASE__", "")
                .replace("__GAME__", game)
                .replace("__PLATFORM__", "android")
                .replace("__TITLE__", title + " · Table de jeu");
        try {
            rooms = new JSONObject(new String(store.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException missing) {
            // A missing file counts as a first run only when the base file is really absent;
            // otherwise the read error is rethrown.
            if (store.getBaseFile().exists()) throw missing;
            rooms = new JSONObject();
        } catch (JSONException invalid) {
            throw new IOException("Les tables ne peuvent pas être relues.", invalid);
        }
    }

    /**
     * True only for the three listed game identifiers; capacity() gives "carnage" 10 seats and the
     * others 6.
     */
    static boolean isGame(String game) {
        return "polaris".equals(game) || "inspectres".equals(game) || "carnage".equals(game);
    }

    /**
     * Every outcome is wrapped by withHeaders. An Issue keeps its own status, a storage
     * IOException becomes 503, and JSON or runtime failures become 500; each is answered as
     * {"error": message}.
     */
    @Override
    public Response serve(IHTTPSession session) {
        try {
            return withHeaders(route(session));
        } catch (Issue issue) {
            return withHeaders(problem(issue.code, issue.getMessage()));
        } catch (IOException storage) {
            Log.w("Tables500NDG", "Commande locale incomplète", storage);
            return withHeaders(problem(503, "Le serveur de table est momentanément indisponible."));
        } catch (JSONException | RuntimeException internal) {
            Log.e("Tables500NDG", "Erreur du serveur de table", internal);
            return withHeaders(problem(500, "La table a rencontré une erreur."));
        }
    }

    private Response route(IHTTPSession session) throws IOException, JSONException, Issue {
        String host = session.getHeaders().get("host");
        boolean embedded = ("127.0.0.1:" + port).equals(host) && "127.0.0.1".equals(session.getRemoteIpAddress());
        if (!embedded && !lanAddresses().contains(host)) throw new Issue(403, "Adresse de table locale attendue.");
        if (stopping) throw new Issue(503, "Serveur en cours d’arrêt.");

        String path = session.getUri();
        Method method = session.getMethod();
        boolean readable = method == Method.GET || method == Method.HEAD;
        // "/" and "/<game>" redirect with 308 to the trailing-slash form where the page is served.
        if (readable && ("/".equals(path) || ("/" + game).equals(path))) {
            Response redirect = newFixedLengthResponse(status(308), "text/plain", "");
            redirect.addHeader("Location", "/" + game + "/");
            return redirect;
        }
        if (readable && ("/" + game + "/").equals(path)) {
            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page);
        }
        if (readable && "/health".equals(path)) {
            return json(200, new JSONObject().put("ok", true).put("service", "tables-500ndg-android"));
        }
        if (readable && "/api/connection".equals(path)) {
            JSONArray addresses = new JSONArray();
            // Only the embedded client learns the LAN URLs; other clients get an empty list.
            if (embedded) for (String address : lanAddresses()) addresses.put("http://" + address);
            return json(200, new JSONObject().put("publicOrigin", JSONObject.NULL)
                    .put("addresses", addresses).put("android", true));
        }
        // HEAD is rejected here with 405, because only POST and GET reach api; GET or HEAD of
        // /api/connection was answered above.
        if (path.startsWith("/api/")) {
            if (method != Method.POST && method != Method.GET) throw new Issue(405, "Méthode indisponible.");
            return api(session, path);
        }
        if (!readable) throw new Issue(405, "Méthode indisponible.");
        // The engine page and script are hidden from LAN clients by answering 404.
        if (("/android-engine.html".equals(path) || "/android-engine.js".equals(path)) && !embedded) {
            throw new Issue(404, "Page introuvable.");
        }
        // "/index.html" is refused so the raw template with its placeholders is never served. The
        // mime check below limits files to the seven extensions that mime() knows.
        if (!ASSET.matcher(path).matches() || "/index.html".equals(path)) throw new Issue(404, "Page introuvable.");
        String contentType = mime(path);
        if (contentType == null) throw new Issue(404, "Page introuvable.");
        try {
            return newChunkedResponse(Response.Status.OK, contentType, assets.open("www" + path));
        } catch (FileNotFoundException missing) {
            throw new Issue(404, "Page introuvable.");
        }
    }

    /**
     * split with -1 keeps trailing empty parts. "/api/polaris" gives 3 parts,
     * "/api/polaris/ABC234/join" gives 5, and "/api/polaris/" gives 4 with an empty code, which
     * fails CODE and returns 404. The body is read before the mutex is taken, so reading it does
     * not hold the lock.
     */
    private Response api(IHTTPSession session, String path) throws IOException, JSONException, Issue {
        String[] parts = path.split("/", -1);
        if (parts.length < 3 || parts.length > 5 || !game.equals(parts[2])) {
            throw new Issue(404, "Table introuvable.");
        }
        Method method = session.getMethod();
        JSONObject body = method == Method.POST ? body(session) : null;
        synchronized (mutex) {
            // Only a POST to "/api/<game>" creates; a GET there falls through with an empty code
            // and gets 404.
            if (parts.length == 3 && method == Method.POST) return create(body);
            String code = parts.length > 3 ? parts[3] : "";
            JSONObject room = CODE.matcher(code).matches() ? rooms.optJSONObject(code) : null;
            if (room == null || !game.equals(room.optString("game"))) throw new Issue(404, "Cette table est introuvable pour ce jeu.");
            String action = parts.length == 5 ? parts[4] : "";
            String auth = session.getHeaders().get("authorization");
            // A GET without an Authorization header returns only the public summary. Once the
            // header is present, the call goes through authorize and gets the full snapshot.
            if (action.isEmpty() && method == Method.GET && auth == null) {
                return json(200, new JSONObject().put("game", game).put("code", code).put("title", room.getString("title"))
                        .put("seats", room.getJSONArray("players").length())
                        .put("capacity", capacity()));
            }
            // Joining needs no token; every later action goes through authorize, which throws 401
            // for a missing or unknown token.
            if ("join".equals(action) && method == Method.POST) return join(room, body);
            JSONObject player = authorize(room, auth);
            if ("events".equals(action) && method == Method.GET) return eventStream(room, player);
            if (action.isEmpty() && method == Method.GET) return json(200, snapshot(room, player));
            if ("action".equals(action) && method == Method.POST) return action(room, player, body);
            throw new Issue(404, "Action introuvable.");
        }
    }

    /**
     * Validates name and title, picks an unused code, asks the engine for the initial state and
     * builds the room at revision 0 with the host as its only player. The host's view is computed
     * before save, so an engine failure leaves nothing stored. The 201 reply carries the host's
     * token, which is stored nowhere else.
     */
    private Response create(JSONObject body) throws JSONException, IOException, Issue {
        String name = shortText(body, "name", 36, "Le prénom ou pseudo");
        String title = shortText(body, "title", 72, "Le nom de la table");
        Seat host = newSeat(name, true);
        String code;
        // 32^6 = 1,073,741,824 possible codes; the loop redraws until the code is not already a
        // key of rooms.
        do {
            StringBuilder value = new StringBuilder(6);
            for (int i = 0; i < 6; i++) value.append(ALPHABET.charAt(secure.nextInt(ALPHABET.length())));
            code = value.toString();
        } while (rooms.has(code));
        // A failed "create" reply becomes an IOException in rules, which serve answers with 503.
        JSONObject initial = rules("create", null, null, null).getJSONObject("state");
        JSONObject room = new JSONObject().put("code", code).put("game", game).put("title", title)
                .put("revision", 0).put("players", new JSONArray().put(host.actor)).put("state", initial)
                .put("journal", new JSONArray());
        journal(room, name, "Table ouverte.");
        JSONObject view = snapshot(room, host.actor);
        save(room);
        return json(201, new JSONObject().put("credentials", host.credentials).put("table", view));
    }

    /**
     * Checks capacity, then name uniqueness, then appends the new seat on a copy at revision + 1.
     * The copy is saved and broadcast to open streams, and the newcomer gets its token with its
     * own view.
     */
    private Response join(JSONObject room, JSONObject body) throws JSONException, IOException, Issue {
        String name = shortText(body, "name", 36, "Le prénom ou pseudo");
        JSONArray players = room.getJSONArray("players");
        if (players.length() >= capacity()) throw new Issue(409, "Toutes les places sont prises.");
        Collator collator = Collator.getInstance(Locale.FRENCH);
        // PRIMARY strength ignores case and accents, so "Élodie" and "elodie" count as the same
        // name.
        collator.setStrength(Collator.PRIMARY);
        for (int i = 0; i < players.length(); i++) {
            if (collator.compare(name, players.getJSONObject(i).getString("name")) == 0) {
                throw new Issue(409, "Ce prénom ou pseudo est déjà utilisé à cette table.");
            }
        }
        Seat player = newSeat(name, false);
        // Round-tripping through toString gives an independent copy, so the stored room stays
        // untouched if save fails.
        JSONObject next = new JSONObject(room.toString());
        next.getJSONArray("players").put(player.actor);
        next.put("revision", room.getLong("revision") + 1);
        journal(next, name, "A rejoint la table.");
        JSONObject view = snapshot(next, player.actor);
        save(next);
        broadcast(next);
        return json(201, new JSONObject().put("credentials", player.credentials).put("table", view));
    }

    /**
     * Optimistic concurrency: the client must send the revision it last saw. If it sends 4 while
     * the room is at 5, the reply is 409 with the current snapshot at revision 5. Comparison is
     * numeric, so 5.0 matches 5, while the string "5" is rejected.
     */
    private Response action(JSONObject room, JSONObject actor, JSONObject body) throws JSONException, IOException, Issue {
        Object revision = body.opt("revision");
        if (!(revision instanceof Number) || ((Number) revision).doubleValue() != room.getLong("revision")) {
            return json(409, new JSONObject().put("error", "La table a changé. Vérifiez les nouvelles instructions puis réessayez.")
                    .put("table", snapshot(room, actor)));
        }
        String type = shortText(body, "type", 55, "Le type d’action");
        JSONObject data = body.optJSONObject("data");
        if (data == null) throw new Issue(400, "Les données de la commande sont invalides.");
        // Every value in data must be a string or a number; nested objects, arrays, booleans and
        // JSON null all give 400.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            Object value = data.get(keys.next());
            if (!(value instanceof String) && !(value instanceof Number)) throw new Issue(400, "Les données de la commande sont invalides.");
        }
        JSONObject next = new JSONObject(room.toString());
        // The engine receives the unmodified state and player context; a refused action becomes
        // 422 with the engine's error text.
        JSONObject result = rules("apply", room.getJSONObject("state"), new JSONObject().put("type", type).put("data", data),
                playerContext(room, actor));
        next.put("state", result.getJSONObject("state")).put("revision", room.getLong("revision") + 1);
        // isNull is true for both an absent and a null message, so no journal entry is written in
        // either case.
        if (!result.isNull("message")) journal(next, actor.getString("name"), result.getString("message"));
        JSONObject view = snapshot(next, actor);
        save(next);
        broadcast(next);
        return json(200, view);
    }

    /**
     * Wraps each engine call in one envelope of operation, game, state, action and context. When
     * ok is false, "apply" becomes a 422 Issue, while "create" and "view" become IOExceptions
     * answered with 503.
     */
    private JSONObject rules(String operation, JSONObject state, JSONObject action, JSONObject context)
            throws JSONException, IOException, Issue {
        JSONObject reply = engine.call(new JSONObject().put("operation", operation).put("game", game)
                .put("state", state).put("action", action).put("context", context));
        if (!reply.optBoolean("ok")) {
            if ("apply".equals(operation)) throw new Issue(422, reply.optString("error", "Cette action est indisponible."));
            throw new IOException("Le moteur de jeu n’a pas renvoyé un état valide.");
        }
        return reply;
    }

    /**
     * Registers a stream for the caller, capped per table at three times capacity: 18 for six-seat
     * games and 30 for carnage. The stream is added before the first snapshot, so the caller
     * already appears online in its own first frame. Other streams are then refreshed to show the
     * new online flag. Any failure undoes the registration before rethrowing.
     */
    private Response eventStream(JSONObject room, JSONObject actor) throws JSONException, IOException, Issue {
        String code = room.getString("code");
        Set<Events> own = streams.computeIfAbsent(code, ignored -> new LinkedHashSet<>());
        if (own.size() >= capacity() * 3) throw new Issue(429, "Trop de connexions sont ouvertes pour cette table.");
        Events events = new Events(code, actor);
        own.add(events);
        try {
            events.offer(snapshot(room, actor));
            broadcastExcept(room, events);
        } catch (IOException | JSONException | Issue failure) {
            own.remove(events);
            if (own.isEmpty()) streams.remove(code);
            throw failure;
        }
        // The Events stream is the response body; NanoHTTPD keeps reading it until read returns
        // -1.
        Response response = newChunkedResponse(Response.Status.OK, "text/event-stream; charset=utf-8", events);
        response.addHeader("X-Accel-Buffering", "no");
        response.addHeader("Cache-Control", "no-store, no-transform");
        return response;
    }

    private void broadcast(JSONObject room) throws JSONException {
        broadcastExcept(room, null);
    }

    /**
     * Each recipient gets its own snapshot because the engine's view depends on the viewing
     * player. A failed view is logged and skipped, so the other streams are still served.
     */
    private void broadcastExcept(JSONObject room, Events sender) throws JSONException {
        Set<Events> own = streams.get(room.getString("code"));
        if (own == null) return;
        for (Events events : own) {
            if (events == sender) continue;
            try {
                events.offer(snapshot(room, events.actor));
            } catch (JSONException | IOException | Issue failure) {
                Log.w("Tables500NDG", "Instantané de table indisponible", failure);
            }
        }
    }

    /**
     * A player is online when any open stream of this table carries the same player id. The state
     * comes from the engine's "view" for self, and the whole journal is included.
     */
    private JSONObject snapshot(JSONObject room, JSONObject self) throws JSONException, IOException, Issue {
        String code = room.getString("code");
        Set<Events> own = streams.getOrDefault(code, Collections.emptySet());
        JSONArray players = room.getJSONArray("players");
        JSONArray summary = new JSONArray();
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.getJSONObject(i);
            String identity = player.getString("id");
            boolean online = own.stream().anyMatch(events -> identity.equals(events.actor.optString("id")));
            summary.put(identity(player).put("isHost", player.getBoolean("isHost")).put("online", online));
        }
        JSONObject view = rules("view", room.getJSONObject("state"), null, playerContext(room, self));
        return new JSONObject().put("code", code).put("game", game).put("title", room.getString("title"))
                .put("revision", room.getLong("revision")).put("players", summary)
                .put("state", view.getJSONObject("state")).put("journal", room.getJSONArray("journal"));
    }

    /**
     * The engine sees only the ids and names of players plus the actor's host flag, never the
     * stored hash.
     */
    private JSONObject playerContext(JSONObject room, JSONObject actor) throws JSONException {
        JSONArray players = room.getJSONArray("players");
        JSONArray identities = new JSONArray();
        for (int i = 0; i < players.length(); i++) identities.put(identity(players.getJSONObject(i)));
        return new JSONObject().put("players", identities).put("actor", identity(actor)).put("isHost", actor.getBoolean("isHost"));
    }

    /**
     * Copies only id and name, so hash and isHost stay out of the result.
     */
    private static JSONObject identity(JSONObject player) throws JSONException {
        return new JSONObject().put("id", player.getString("id")).put("name", player.getString("name"));
    }

    /**
     * Writes the whole map, with this room replaced, through AtomicFile's startWrite, finishWrite
     * and failWrite sequence. If writing throws, the write is abandoned, the error is rethrown and
     * rooms keeps its old value.
     */
    private void save(JSONObject room) throws IOException, JSONException {
        JSONObject next = new JSONObject(rooms.toString()).put(room.getString("code"), room);
        FileOutputStream output = store.startWrite();
        try {
            output.write(next.toString().getBytes(StandardCharsets.UTF_8));
            store.finishWrite(output);
        } catch (IOException | RuntimeException failure) {
            store.failWrite(output);
            throw failure;
        }
        rooms = next;
    }

    private static void journal(JSONObject room, String name, String message) throws JSONException {
        JSONArray journal = room.getJSONArray("journal");
        // The journal timestamp is formatted in UTC in ISO-8601 form with milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        journal.put(new JSONObject().put("name", name).put("message", message).put("at", format.format(new Date())));
        // Appending first and then dropping index 0 keeps at most the 120 newest entries.
        if (journal.length() > 120) journal.remove(0);
    }

    private int capacity() {
        return "carnage".equals(game) ? 10 : 6;
    }

    /**
     * Makes a 43-character token from 32 random bytes. The client copy is taken before the hash is
     * added, so the credentials carry the token but no hash, and the stored actor carries the
     * SHA-256 hash of the token but not the token itself.
     */
    private Seat newSeat(String name, boolean host) throws JSONException {
        byte[] token = new byte[32];
        secure.nextBytes(token);
        String secret = Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        JSONObject actor = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("isHost", host);
        JSONObject client = new JSONObject(actor.toString()).put("token", secret);
        actor.put("hash", Base64.encodeToString(digest(secret), Base64.NO_WRAP));
        return new Seat(actor, client);
    }

    /**
     * Hashes the token after "Bearer " and compares it with each seat's stored hash using
     * MessageDigest.isEqual. A malformed header, a missing header and an unknown token all get the
     * same 401.
     */
    private static JSONObject authorize(JSONObject room, String auth) throws JSONException, Issue {
        if (auth != null && AUTH.matcher(auth).matches()) {
            byte[] presented = digest(auth.substring(7));
            JSONArray players = room.getJSONArray("players");
            for (int i = 0; i < players.length(); i++) {
                JSONObject player = players.getJSONObject(i);
                if (MessageDigest.isEqual(presented, Base64.decode(player.getString("hash"), Base64.NO_WRAP))) return player;
            }
        }
        throw new Issue(401, "Cette place ne peut plus être ouverte avec cette clé.");
    }

    private static byte[] digest(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Rebuilt on every call to route, as "ip:port" strings in the same form as a Host header. Only
     * IPv4 addresses that are up, non-loopback and non-link-local are kept. An enumeration failure
     * is logged, and the addresses collected so far are returned.
     */
    private Set<String> lanAddresses() {
        Set<String> addresses = new LinkedHashSet<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                String name = networkInterface.getName().toLowerCase(Locale.ROOT);
                // Seuls les adaptateurs Wi-Fi, point d’accès, Ethernet, USB et ponts sont retenus.
                if (!name.matches("(?:wlan|swlan|ap|softap|eth|usb|rndis|bridge|br-|en).*")) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        addresses.add(address.getHostAddress() + ":" + port);
                    }
                }
            }
        } catch (IOException | SecurityException interfacesUnavailable) {
            Log.w("Tables500NDG", "Adresses locales indisponibles", interfacesUnavailable);
        }
        return addresses;
    }

    /**
     * A missing or non-string value counts as empty. The length is checked after trimming and
     * counted in UTF-16 units; for example, a 37-character name against limit 36 gives 400.
     */
    private static String shortText(JSONObject body, String key, int limit, String label) throws Issue {
        Object value = body.opt(key);
        String text = value instanceof String ? ((String) value).trim() : "";
        if (text.isEmpty() || text.length() > limit) {
            throw new Issue(400, label + " doit contenir de 1 à " + limit + " caractères.");
        }
        return text;
    }

    private static JSONObject body(IHTTPSession session) throws Issue, IOException {
        String type = session.getHeaders().get("content-type");
        // The Content-Type check ignores case and allows parameters such as "; charset=utf-8".
        if (type == null || !type.toLowerCase(Locale.ROOT).matches("application/json(?:\\s*;.*)?")) {
            throw new Issue(415, "La commande doit être au format JSON.");
        }
        try {
            // A missing Content-Length reaches parseInt as null and throws NumberFormatException,
            // which is answered as 400.
            int length = Integer.parseInt(session.getHeaders().get("content-length"));
            if (length > BODY_LIMIT) throw new Issue(413, "La commande est trop longue.");
            if (length <= 0) throw new Issue(400, "La commande est illisible.");
            byte[] raw = new byte[length];
            InputStream input = session.getInputStream();
            // read may return fewer bytes than asked, so the loop continues until exactly length
            // bytes are in place; an early end of stream gives 400.
            for (int offset = 0; offset < length; ) {
                int read = input.read(raw, offset, length - offset);
                if (read < 0) throw new Issue(400, "La commande est incomplète.");
                offset += read;
            }
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (NumberFormatException | JSONException invalid) {
            throw new Issue(400, "La commande est illisible.");
        }
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8.
     */
    private String readAsset(String path) throws IOException {
        try (InputStream input = assets.open(path); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A null result makes route answer 404, so only these seven extensions are ever served.
     */
    private static String mime(String path) {
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (path.endsWith(".css")) return "text/css; charset=utf-8";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".woff2")) return "font/woff2";
        return null;
    }

    /**
     * Adds the shared security headers to every response. no-store is added only when the response
     * has no Cache-Control yet; the event stream sets its own.
     */
    private static Response withHeaders(Response response) {
        response.addHeader("X-Content-Type-Options", "nosniff");
        response.addHeader("Referrer-Policy", "same-origin");
        response.addHeader("Content-Security-Policy", POLICY);
        if (response.getHeader("Cache-Control") == null) response.addHeader("Cache-Control", "no-store");
        return response;
    }

    private static Response json(int code, JSONObject body) {
        return newFixedLengthResponse(status(code), "application/json; charset=utf-8", body.toString());
    }

    /**
     * JSONObject.quote escapes the message, so quotes or newlines in it keep the body valid JSON.
     */
    private static Response problem(int code, String message) {
        return newFixedLengthResponse(status(code), "application/json; charset=utf-8",
                "{\"error\":" + JSONObject.quote(message) + "}");
    }

    /**
     * When NanoHTTPD's lookup returns null, an ad-hoc status is built; for example, 429 is
     * described as "429 Too Many Requests".
     */
    private static Response.IStatus status(int code) {
        // Les codes inconnus de NanoHTTPD reçoivent un statut construit à la volée.
        Response.Status known = Response.Status.lookup(code);
        if (known != null) return known;
        String description = code == 308 ? "Permanent Redirect"
                : code == 422 ? "Unprocessable Entity"
                : code == 429 ? "Too Many Requests"
                : "Error";
        return new Response.IStatus() {
            @Override
            public int getRequestStatus() {
                return code;
            }

            @Override
            public String getDescription() {
                return code + " " + description;
            }
        };
    }

    /**
     * stopping is set before stop(), so new requests get 503 and open Events streams return -1 at
     * their next check. Events.close also skips its stream bookkeeping while stopping.
     */
    void shutdown() {
        stopping = true;
        stop();
    }

    @Override
    protected boolean useGzipWhenAccepted(Response response) {
        return false;
    }

    /**
     * Pairs the stored player record (with hash) with the credentials returned to the client (with
     * token).
     */
    private static final class Seat {
        final JSONObject actor;
        final JSONObject credentials;

        Seat(JSONObject actor, JSONObject credentials) {
            this.actor = actor;
            this.credentials = credentials;
        }
    }

    /**
     * Checked exception whose code becomes the HTTP status in serve.
     */
    private static final class Issue extends Exception {
        final int code;

        Issue(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Byte source for one SSE response. It holds at most one pending frame, and a new offer
     * replaces an unread one, so a slow reader only receives the latest snapshot. current is the
     * frame being copied out and offset its position.
     */
    private final class Events extends InputStream {
        final String code;
        final JSONObject actor;
        private byte[] pending;
        private byte[] current;
        private int offset;
        private boolean closed;

        Events(String code, JSONObject actor) {
            this.code = code;
            this.actor = actor;
        }

        /**
         * Ignored after close; otherwise it replaces any unread frame and wakes a reader blocked
         * in wait.
         */
        synchronized void offer(JSONObject snapshot) {
            if (closed) return;
            pending = ("data: " + snapshot + "\n\n").getBytes(StandardCharsets.UTF_8);
            notifyAll();
        }

        @Override
        public synchronized int read(byte[] target, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (closed || stopping) return -1;
            if (current == null || offset == current.length) {
                if (pending == null) {
                    try {
                        wait(12_000);
                    } catch (InterruptedException interrupted) {
                        // The interrupt flag is restored and the interruption is reported as an
                        // IOException, which ends the stream.
                        Thread.currentThread().interrupt();
                        throw new IOException(interrupted);
                    }
                }
                // Checked again after waking, because close or shutdown may have happened during
                // the wait.
                if (closed || stopping) return -1;
                current = pending != null ? pending : HEARTBEAT;
                pending = null;
                offset = 0;
            }
            int count = Math.min(len, current.length - offset);
            System.arraycopy(current, offset, target, off, count);
            offset += count;
            return count;
        }

        @Override
        public int read() throws IOException {
            byte[] value = new byte[1];
            // Masking with 0xff maps the byte to 0 to 255, so -1 is kept for end of stream.
            return read(value, 0, 1) < 0 ? -1 : value[0] & 0xff;
        }

        @Override
        public void close() {
            synchronized (this) {
                if (closed) return;
                closed = true;
                notifyAll();
            }
            if (stopping) return;
            synchronized (mutex) {
                Set<Events> own = streams.get(code);
                if (own == null) return;
                own.remove(this);
                if (own.isEmpty()) {
                    streams.remove(code);
                } else {
                    try {
                        // rooms holds the last saved version of the table, which is the one
                        // broadcast.
                        broadcast(rooms.getJSONObject(code));
                    } catch (JSONException failure) {
                        Log.w("Tables500NDG", "État de connexion indisponible", failure);
                    }
                }
            }
        }
    }
}
