package fr.jalvolio.tables;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app as its users reach it: TableActivity starts the server, requests go to 127.0.0.1:8500. */
@RunWith(RobolectricTestRunner.class)
public class TableActivityTest {
    /**
     * Host header the server treats as local; other hosts get different answers, 403 for a foreign
     * name and an empty address list for a LAN address.
     */
    private static final String LOCAL = "127.0.0.1:8500";
    private ActivityController<TableActivity> controller;

    @After
    public void leave() {
        // Pause, stop and destroy in lifecycle order reach onDestroy, which shuts the server down;
        // clearing controller makes a second call, as in tests that leave on their own, do
        // nothing.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    @Test
    public void startShowsTheGameAndLeavingStopsTheServer() throws Exception {
        // launch must come first: only it starts the server that the later requests reach.
        assertEquals("http://127.0.0.1:8500/carnage/", loaded(launch("carnage")));
        JSONObject host = open("carnage");
        BufferedReader stream = events("carnage", host);
        // The first event on a fresh stream is the current snapshot, here at revision 0.
        assertEquals(0, next(stream).getLong("revision"));
        leave();
        // Once the server stops, the stream reaches end of input, so next returns null instead of
        // timing out.
        assertNull(next(stream));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8500).close());
    }

    @Test
    public void launcherWithoutAGameOffersTheChooser() {
        TableActivity activity = launch(null);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The items are the GAMES array in order, so index 1 is inspectres.
        assertEquals(Arrays.asList("polaris", "inspectres", "carnage"), Arrays.asList(chooser.getItems()));
        chooser.clickOnItem(1);
        assertEquals("http://127.0.0.1:8500/inspectres/", loaded(activity));
    }

    @Test
    public void tablesComeBackAtTheNextStart() throws Exception {
        launch("polaris");
        String code = code(open("polaris"));
        leave();
        launch("polaris");
        // The table opened before leave is found after a fresh launch, so tables outlive the
        // server that created them.
        assertEquals("Mardi soir", get("/api/polaris/" + code).json().getString("title"));
    }

    @Test
    public void unreadableTablesStopTheStartWithoutBeingOverwritten() throws Exception {
        // tables.json in the app's files directory is the store the server reads at start.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tables.json");
        Files.writeString(store.toPath(), "{pas du JSON");
        // Unreadable content takes the toast-and-finish path of TableActivity.open.
        assertTrue(launch("polaris").isFinishing());
        assertEquals("La table ne peut pas démarrer : Les tables ne peuvent pas être relues.", ShadowToast.getTextOfLatestToast());
        // A failed start must leave the stored text exactly as it was.
        assertEquals("{pas du JSON", Files.readString(store.toPath()));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8500).close());
    }

    @Test
    public void gamePageAndItsFilesAreServed() throws Exception {
        launch("inspectres");
        // 308 redirects send both the bare root and the game path without its slash to
        // /inspectres/.
        assertEquals(308, get("/").status);
        assertEquals("/inspectres/", get("/").header("location"));
        assertEquals("/inspectres/", get("/inspectres").header("location"));
        Reply page = get("/inspectres/");
        assertTrue(page.body.contains("<title>Table 500NDG · Table de jeu</title>"));
        assertTrue(page.body.contains("data-game=\"inspectres\" data-platform=\"android\""));
        assertFalse(page.body.contains("__"));
        assertEquals("text/javascript; charset=utf-8", get("/table.js").header("content-type"));
        assertEquals("text/css; charset=utf-8", get("/table.css").header("content-type"));
        // The index under its own name, a path inside the www folder, another game's page and a
        // path with .. all give 404.
        assertEquals(404, get("/index.html").status);
        assertEquals(404, get("/www/index.txt").status);
        assertEquals(404, get("/polaris/").status);
        assertEquals(404, get("/../AndroidManifest.xml").status);
    }

    @Test
    public void healthAndEveryAnswerCarrySecurityHeaders() throws Exception {
        launch("polaris");
        Reply health = get("/health");
        assertTrue(health.json().getBoolean("ok"));
        // The headers are checked on a success and on a 404 alike.
        for (Reply reply : new Reply[] {health, get("/nulle-part.js")}) {
            assertEquals("nosniff", reply.header("x-content-type-options"));
            assertEquals("same-origin", reply.header("referrer-policy"));
            assertTrue(reply.header("content-security-policy").startsWith("default-src 'self'"));
            assertEquals("no-store", reply.header("cache-control"));
        }
    }

    @Test
    public void connectionListsAddressesForTheEmbeddedClientOnly() throws Exception {
        launch("polaris");
        JSONObject embedded = get("/api/connection").json();
        assertTrue(embedded.getBoolean("android"));
        JSONArray addresses = embedded.getJSONArray("addresses");
        assertTrue(addresses.length() > 0);
        // The first listed address is a LAN URL; used as the Host header, it makes the same
        // request get what a non-embedded client gets: no addresses, and no android-engine.js.
        String lan = addresses.getString(0).substring("http://".length());
        assertTrue(lan.endsWith(":8500"));
        assertEquals(0, send("GET", "/api/connection", lan, null, null, null).json().getJSONArray("addresses").length());
        assertEquals(404, send("GET", "/android-engine.js", lan, null, null, null).status);
    }

    @Test
    public void openingATableGivesTheHostsKey() throws Exception {
        launch("polaris");
        JSONObject created = open("polaris");
        JSONObject credentials = created.getJSONObject("credentials");
        assertTrue(credentials.getBoolean("isHost"));
        // The snapshot test reuses this length to build a well-formed but wrong key.
        assertEquals(43, credentials.getString("token").length());
        JSONObject table = created.getJSONObject("table");
        // Six characters from A to Z and 2 to 9, without I, O, 0 and 1.
        assertTrue(table.getString("code").matches("[A-HJ-NP-Z2-9]{6}"));
        assertTrue(table.getJSONObject("state").isNull("roll"));
        assertEquals("Table ouverte.", table.getJSONArray("journal").getJSONObject(0).getString("message"));
    }

    @Test
    public void lobbySummaryShowsSeatsAndCapacity() throws Exception {
        launch("carnage");
        String code = code(open("carnage"));
        JSONObject summary = get("/api/carnage/" + code).json();
        assertEquals("Mardi soir", summary.getString("title"));
        assertEquals(1, summary.getInt("seats"));
        // Capacity depends on the game: carnage allows 10 seats, while polaris is full at 6 in the
        // joining test.
        assertEquals(10, summary.getInt("capacity"));
        // A code of the right length but holding 1, which the code alphabet leaves out, matches no
        // table.
        assertEquals(404, get("/api/carnage/ABCDE1").status);
    }

    @Test
    public void joiningRefusesATakenNameAndAFullTable() throws Exception {
        launch("polaris");
        String code = code(open("polaris"));
        Reply joined = post("/api/polaris/" + code + "/join", null, "{\"name\":\"Élise\"}");
        assertEquals(201, joined.status);
        assertFalse(joined.json().getJSONObject("credentials").getBoolean("isHost"));
        assertEquals(2, joined.json().getJSONObject("table").getJSONArray("players").length());
        // Names clash regardless of case and accents: elise is refused after Élise.
        assertEquals(409, post("/api/polaris/" + code + "/join", null, "{\"name\":\"elise\"}").status);
        // Seats 3 to 6 fill the table, so the seventh join is the one refused.
        for (int seat = 3; seat <= 6; seat++) {
            assertEquals(201, post("/api/polaris/" + code + "/join", null, "{\"name\":\"Joueur " + seat + "\"}").status);
        }
        Reply full = post("/api/polaris/" + code + "/join", null, "{\"name\":\"Septième\"}");
        assertEquals(409, full.status);
        assertEquals("Toutes les places sont prises.", full.json().getString("error"));
    }

    @Test
    public void snapshotNeedsTheSeatsKey() throws Exception {
        launch("polaris");
        JSONObject host = open("polaris");
        String code = code(host);
        JSONObject table = send("GET", "/api/polaris/" + code, LOCAL, token(host), null, null).json();
        assertEquals("Ana", table.getJSONArray("players").getJSONObject(0).getString("name"));
        assertEquals(0, table.getLong("revision"));
        String wrong = "A".repeat(43);
        // Both a key of the right length with the wrong value and a short key get 401.
        assertEquals(401, send("GET", "/api/polaris/" + code, LOCAL, wrong, null, null).status);
        assertEquals(401, send("GET", "/api/polaris/" + code, LOCAL, "court", null, null).status);
    }

    @Test
    public void eventStreamFollowsTheTableAndWhoIsOnline() throws Exception {
        launch("polaris");
        JSONObject host = open("polaris");
        String code = code(host);
        BufferedReader hostStream = events("polaris", host);
        // The host's own open stream already counts the host as online.
        assertTrue(next(hostStream).getJSONArray("players").getJSONObject(0).getBoolean("online"));
        JSONObject guest = post("/api/polaris/" + code + "/join", null, "{\"name\":\"Bruno\"}").json();
        JSONArray players = next(hostStream).getJSONArray("players");
        // A joined player is offline until a stream opens for that seat; opening one pushes a new
        // snapshot to the host.
        assertFalse(players.getJSONObject(1).getBoolean("online"));
        events("polaris", guest);
        assertTrue(next(hostStream).getJSONArray("players").getJSONObject(1).getBoolean("online"));
        // Lines starting with ":" are event-stream comments; the server sends ": connexion" among
        // the data lines, and this loop skips ahead to it.
        String idle = hostStream.readLine();
        while (!idle.startsWith(":")) idle = hostStream.readLine();
        assertEquals(": connexion", idle);
    }

    @Test
    public void actionGoesThroughTheRulesAndTheJournal() throws Exception {
        launch("polaris");
        JSONObject host = open("polaris");
        String path = "/api/polaris/" + code(host) + "/action";
        // The action names the revision it was built on; 0 matches the fresh table, and success
        // moves it to 1.
        Reply rolled = post(path, token(host), "{\"revision\":0,\"type\":\"roll\",\"data\":{\"dice\":3}}");
        assertEquals(200, rolled.status);
        JSONObject roll = rolled.json().getJSONObject("state").getJSONObject("roll");
        assertEquals("Ana", roll.getString("name"));
        JSONArray dice = roll.getJSONArray("dice");
        assertEquals(3, dice.length());
        for (int i = 0; i < 3; i++) assertTrue(dice.getInt(i) >= 1 && dice.getInt(i) <= 6);
        JSONArray journal = rolled.json().getJSONArray("journal");
        // The journal's last entry is the rules' message, built from the same dice as the state.
        assertEquals("a lancé 3d6 : " + dice.join(", ") + ".", journal.getJSONObject(journal.length() - 1).getString("message"));
        assertEquals(1, rolled.json().getLong("revision"));

        // Revision 0 is stale after the roll: the answer is 409 with the current table, at
        // revision 1, attached.
        Reply stale = post(path, token(host), "{\"revision\":0,\"type\":\"roll\",\"data\":{\"dice\":1}}");
        assertEquals(409, stale.status);
        assertEquals(1, stale.json().getJSONObject("table").getLong("revision"));
    }

    @Test
    public void movesTheRulesRefuseGet422() throws Exception {
        launch("polaris");
        JSONObject host = open("polaris");
        String path = "/api/polaris/" + code(host) + "/action";
        // 11 is out of range, 2.5 is not whole and the string is not a number; each gets 422 with
        // the RulesEngine refusal text.
        for (String dice : new String[] {"11", "2.5", "\"trois\""}) {
            Reply refused = post(path, token(host), "{\"revision\":0,\"type\":\"roll\",\"data\":{\"dice\":" + dice + "}}");
            assertEquals(422, refused.status);
            assertEquals("Le nombre de dés doit aller de 1 à 10.", refused.json().getString("error"));
        }
        Reply unknown = post(path, token(host), "{\"revision\":0,\"type\":\"danse\",\"data\":{}}");
        assertEquals("Cette action est indisponible.", unknown.json().getString("error"));
        // An array for dice gets 400 rather than the rules' 422.
        assertEquals(400, post(path, token(host), "{\"revision\":0,\"type\":\"roll\",\"data\":{\"dice\":[1]}}").status);
    }

    @Test
    public void requestsOutsideTheRulesAreRefused() throws Exception {
        launch("polaris");
        String table = "{\"name\":\"Ana\",\"title\":\"Mardi soir\"}";
        // A foreign Host is refused even for health.
        assertEquals(403, send("GET", "/health", "exemple.fr:8500", null, null, null).status);
        assertEquals(415, send("POST", "/api/polaris", LOCAL, null, "text/plain", table).status);
        // Content-Length 24001 with no body sent still gets 413, so the size is judged from the
        // header.
        String tooLong = "POST /api/polaris HTTP/1.1\r\nHost: " + LOCAL + "\r\nContent-Type: application/json\r\nContent-Length: 24001\r\n";
        assertEquals(413, exchange(tooLong, new byte[0]).status);
        // Broken JSON and a body without a title both get 400.
        assertEquals(400, post("/api/polaris", null, "{\"name\":").status);
        assertEquals(400, post("/api/polaris", null, "{\"name\":\"Ana\"}").status);
        assertEquals(405, send("DELETE", "/api/polaris", LOCAL, null, null, null).status);
        assertEquals(405, send("PUT", "/health", LOCAL, null, null, null).status);
    }

    @Test
    public void pageOpensATableKeptLiveThatAReloadBringsBack() throws Exception {
        launch("polaris");
        try (Browser page = new Browser("http://127.0.0.1:8500/polaris/")) {
            // Each when polls in the page until its expression is truthy; $ is not defined by the
            // poll, so it comes from the page itself.
            page.when("!$('lobby').hidden && $('addresses').textContent.includes(':8500/polaris/')");
            page.when("fill('open', {name: 'Ana', title: 'Mardi soir'})");
            // The value returned is the code text, read once the table view shows.
            String code = (String) page.when("!$('table').hidden && $('code').textContent");
            String table = "/api/polaris/" + code;
            JSONObject guest = post(table + "/join", null, "{\"name\":\"Bruno\"}").json();
            page.when("$('players').textContent.includes('Bruno · hors ligne')");
            // Revision 1 because the join moved the table on from 0.
            post(table + "/action", token(guest), "{\"revision\":1,\"type\":\"roll\",\"data\":{\"dice\":2}}");
            page.when("$('roll').textContent.startsWith('Bruno : ') && $('journal').firstChild.textContent.includes('Bruno a lancé 2d6')");
            page.when("fill('act', {dice: '4'})");
            page.when("/^Ana : \\d, \\d, \\d, \\d$/.test($('roll').textContent)");
            // After a reload the page shows the same table without a new open, so it keeps the
            // seat across loads; leaving clears that, and the next reload lands on the lobby.
            page.reload();
            page.when("!$('table').hidden && $('title').textContent === 'Mardi soir'");
            // click() returns undefined, so the expression only becomes true once the lobby shows.
            page.when("$('leave').click() || !$('lobby').hidden");
            page.reload();
            page.when("!$('lobby').hidden && $('table').hidden");
        }
    }

    @Test
    public void pageFindsATableByCodeAndJoinsIt() throws Exception {
        launch("polaris");
        String code = code(open("polaris"));
        try (Browser page = new Browser("http://127.0.0.1:8500/polaris/")) {
            // The code is typed in lowercase and the table is still found.
            page.when("fill('find', {code: '" + code.toLowerCase(Locale.ROOT) + "'})");
            page.when("$('found').textContent === 'Mardi soir · 1 / 6 places prises'");
            page.when("fill('join', {name: 'ana'})");
            // "ana" clashes with the host's name, and the page shows the server's refusal.
            page.when("$('error').textContent === 'Ce prénom ou pseudo est déjà utilisé à cette table.'");
            page.when("fill('join', {name: 'Bruno'})");
            page.when("!$('table').hidden && $('players').children.length === 2");
        }
    }

    private TableActivity launch(String game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableActivity.class);
        if (game != null) intent.putExtra("game", game);
        // setup runs the activity through create, start and resume, so by its return onCreate has
        // started the server or shown the chooser.
        controller = Robolectric.buildActivity(TableActivity.class, intent).setup();
        return controller.get();
    }

    private static String loaded(TableActivity activity) {
        // The content view is the WebView set in open; its last loaded URL is the game page.
        return shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
    }

    private static JSONObject open(String game) throws Exception {
        Reply created = post("/api/" + game, null, "{\"name\":\"Ana\",\"title\":\"Mardi soir\"}");
        assertEquals(201, created.status);
        return created.json();
    }

    private static String code(JSONObject seat) throws Exception {
        return seat.getJSONObject("table").getString("code");
    }

    private static String token(JSONObject seat) throws Exception {
        return seat.getJSONObject("credentials").getString("token");
    }

    private static Reply get(String path) throws IOException {
        return send("GET", path, LOCAL, null, null, null);
    }

    private static Reply post(String path, String token, String body) throws IOException {
        return send("POST", path, LOCAL, token, "application/json", body);
    }

    private static Reply send(String method, String path, String host, String token, String type, String body) throws IOException {
        // Content-Type and Content-Length go out only when a type is given; without one, any body
        // bytes are sent with no length.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
        return exchange(method + " " + path + " HTTP/1.1\r\nHost: " + host + "\r\n"
                + (token == null ? "" : "Authorization: Bearer " + token + "\r\n")
                + (type == null ? "" : "Content-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\n"), bytes);
    }

    /** One request on its own connection, written at once; the answer is read to its end. */
    private static Reply exchange(String head, byte[] body) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", 8500)) {
            // A ten-second read timeout makes a server that never answers fail the test instead of
            // hanging it.
            socket.setSoTimeout(10_000);
            // Connection: close makes the server end the connection after its answer, which is
            // what lets readAllBytes return.
            byte[] start = (head + "Connection: close\r\n\r\n").getBytes(UTF_8);
            byte[] request = Arrays.copyOf(start, start.length + body.length);
            System.arraycopy(body, 0, request, start.length, body.length);
            socket.getOutputStream().write(request);
            return new Reply(new String(socket.getInputStream().readAllBytes(), UTF_8));
        }
    }

    /** Opens the seat's event stream; the server closes it on shutdown. */
    private static BufferedReader events(String game, JSONObject seat) throws Exception {
        Socket socket = new Socket("127.0.0.1", 8500);
        // A 15-second read timeout turns an event that never comes into an exception rather than a
        // hang.
        socket.setSoTimeout(15_000);
        socket.getOutputStream().write(("GET /api/" + game + "/" + code(seat)
                + "/events HTTP/1.1\r\nHost: " + LOCAL + "\r\nAuthorization: Bearer " + token(seat) + "\r\n\r\n").getBytes(UTF_8));
        // The socket is not closed here; the reader wraps it for later next calls, and it ends
        // when the server stops.
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
    }

    /** The next snapshot of an event stream, or null once the stream has ended. */
    private static JSONObject next(BufferedReader stream) throws Exception {
        for (String line; (line = stream.readLine()) != null; ) {
            // Only data lines carry snapshots; event names, comments and blank separators are
            // skipped, and 6 is the length of "data: ".
            if (line.startsWith("data: ")) return new JSONObject(line.substring(6));
        }
        return null;
    }

    /** Headless Chromium driven over its DevTools protocol: a player's browser on this device. */
    private static final class Browser implements AutoCloseable {
        /**
         * Pending DevTools commands by id; the listener completes and removes each one when its
         * reply arrives.
         */
        private final Map<Integer, CompletableFuture<JSONObject>> answers = new ConcurrentHashMap<>();
        private final AtomicInteger ids = new AtomicInteger();
        /**
         * A throwaway profile per browser, which is also where Chromium reports its debugging
         * port.
         */
        private final Path profile = Files.createTempDirectory("navigateur");
        private final Process chromium;
        private final WebSocket socket;

        Browser(String url) throws Exception {
            // --remote-debugging-port=0 lets Chromium pick a free port, written later to
            // DevToolsActivePort.
            chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                    "--disable-component-update", "--disable-sync", "--no-first-run", "--remote-debugging-port=0",
                    "--user-data-dir=" + profile, url).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Path active = profile.resolve("DevToolsActivePort");
            HttpClient client = HttpClient.newHttpClient();
            String address = null;
            // Chromium writes its port to the profile, then lists its first page.
            for (int wait = 0; address == null; wait++) {
                // About 300 tries 50 ms apart, some 15 seconds, before giving up.
                if (wait > 300) throw new IOException("Chromium n’a pas démarré.");
                Thread.sleep(50);
                // The port file may exist but still be empty while Chromium writes it.
                if (!Files.exists(active) || Files.size(active) == 0) continue;
                URI list = URI.create("http://127.0.0.1:" + Files.readAllLines(active).get(0) + "/json/list");
                JSONArray targets = new JSONArray(client.send(HttpRequest.newBuilder(list).build(), HttpResponse.BodyHandlers.ofString()).body());
                for (int i = 0; i < targets.length(); i++) {
                    // If several pages are listed, the last one wins.
                    if ("page".equals(targets.getJSONObject(i).getString("type"))) address = targets.getJSONObject(i).getString("webSocketDebuggerUrl");
                }
            }
            socket = client.newWebSocketBuilder().buildAsync(URI.create(address), new WebSocket.Listener() {
                final StringBuilder text = new StringBuilder();

                @Override
                public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                    // A message may arrive in parts; text gathers them until last, then parses
                    // them as one JSON reply and starts empty again.
                    text.append(data);
                    if (last) {
                        try {
                            JSONObject message = new JSONObject(text.toString());
                            // Events without an id get optInt's 0, which no command uses since ids
                            // start at 1, so they are dropped.
                            CompletableFuture<JSONObject> answer = answers.remove(message.optInt("id"));
                            if (answer != null) answer.complete(message);
                        } catch (JSONException unreadable) {
                            throw new IllegalStateException(unreadable);
                        }
                        text.setLength(0);
                    }
                    // The java.net.http WebSocket delivers the next message only after request(1);
                    // without it the listener would receive nothing more.
                    webSocket.request(1);
                    return null;
                }
            }).join();
        }

        JSONObject command(String method, JSONObject params) throws Exception {
            int id = ids.incrementAndGet();
            CompletableFuture<JSONObject> answer = new CompletableFuture<>();
            answers.put(id, answer);
            socket.sendText(new JSONObject().put("id", id).put("method", method).put("params", params).toString(), true).join();
            // Waits at most 15 seconds for the reply with the same id.
            return answer.get(15, TimeUnit.SECONDS);
        }

        /**
         * Waits until the expression is true in the loaded page and returns its value. fill(form,
         * values) sets a form's fields and submits it.
         */
        Object when(String condition) throws Exception {
            // The poll runs inside the page: it retries the condition every 50 ms, swallowing
            // exceptions from elements not yet there, and resolves with the first truthy value;
            // the readyState and window.stale checks keep it off a page still loading or about to
            // be replaced.
            String poll = "new Promise(done => { const fill = (form, values) => { for (const name in values) $(form).elements[name].value = values[name];"
                    + " $(form).requestSubmit(); return true; }; const check = () => { let value; try { value = document.readyState === 'complete'"
                    + " && !window.stale && (" + condition + "); } catch (notYet) {} value ? done(value) : setTimeout(check, 50); }; check(); })";
            for (int attempt = 0; ; attempt++) {
                // awaitPromise holds the DevTools reply until the poll resolves, and returnByValue
                // sends back the value itself, such as the code string.
                JSONObject reply = command("Runtime.evaluate", new JSONObject().put("expression", poll).put("awaitPromise", true).put("returnByValue", true));
                JSONObject result = reply.optJSONObject("result");
                // A reply without a result, or with exceptionDetails, is retried, 21 tries in all,
                // 50 ms apart.
                if (result != null && !result.has("exceptionDetails")) return result.getJSONObject("result").opt("value");
                // A navigation replaced the page while it was being asked: ask the new one.
                if (attempt == 20) throw new AssertionError(condition + " : " + reply);
                Thread.sleep(50);
            }
        }

        void reload() throws Exception {
            // Marking the old page stale makes later polls skip it until the reloaded page, which
            // lacks the flag, is ready.
            when("(window.stale = true)");
            command("Page.reload", new JSONObject());
        }

        @Override
        public void close() throws Exception {
            socket.abort();
            // Child processes go first so none outlive the test; the main process is awaited
            // before its profile is removed.
            chromium.descendants().forEach(ProcessHandle::destroy);
            chromium.destroy();
            chromium.waitFor();
            try (Stream<Path> files = Files.walk(profile)) {
                // Reverse order deletes files before the directories that hold them.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    private static final class Reply {
        final int status;
        final String head;
        final String body;

        Reply(String text) {
            // The answer is split at its first blank line into head and body.
            int split = text.indexOf("\r\n\r\n");
            head = text.substring(0, split);
            body = text.substring(split + 4);
            // Characters 9 to 11 of a status line such as "HTTP/1.1 200 OK" are the status code.
            status = Integer.parseInt(head.substring(9, 12));
        }

        String header(String name) {
            for (String line : head.split("\r\n")) {
                // Only the header line is lowercased, so name must be given in lowercase:
                // "content-type" matches "Content-Type: text/css".
                if (line.toLowerCase(Locale.ROOT).startsWith(name + ":")) return line.substring(name.length() + 1).trim();
            }
            return null;
        }

        JSONObject json() throws JSONException {
            return new JSONObject(body);
        }
    }
}
