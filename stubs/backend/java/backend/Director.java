// Stand-in for the app's REST backend, director part (/l2s-service): client-app-version, plans and usage,
// billing (recorded, the plan stays unpaid unless a test set it), outputs (custom RTMP, Facebook, YouTube, Instagram with its
// confirmation, LinkedIn and Twitch with the OAuth pages their WebView opens, local file), notes, the
// template lists and files (from stubs/backend/data, also under the CDN path /switcher/...), invite codes,
// and streaming initialize/start/stop with live comments and views. All kept in memory per user.
package backend;

import static backend.BackendServer.GSON;
import static backend.BackendServer.map;
import static backend.BackendServer.random;
import static backend.BackendServer.setting;

import backend.BackendServer.Auth;
import backend.BackendServer.Call;
import backend.BackendServer.HttpError;
import backend.BackendServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Director {
    static final class Output {
        String id, status = "active", title, socialMediaAccountType, createdOn, streamingStatus, identifier;
        boolean enabled;
    }

    static final class Rtmp {
        String id, title, url, streamKey, username, password;
        boolean authenticationRequired;
    }

    static final class Note { String id, value, createdOn; }

    static final class NoteWrapper {
        String id, title, createdOn;
        Long order;
        final List<Note> items = new ArrayList<>();
    }

    static final class Invite {
        String code, userId, name, sessionId;
        final Map<String, String> tokens = new HashMap<>();
        final Set<String> disconnected = new LinkedHashSet<>();
    }

    static final class Stream {
        String id, status, title, description, orientation, privacy, ingestUrl;
        List<Map<String, Object>> destinations;
        boolean comments;
        transient long startedAt;
    }

    /** One user's director data. */
    static final class Data {
        final Map<String, Output> outputs = new LinkedHashMap<>();
        final Map<String, Rtmp> rtmp = new LinkedHashMap<>();
        final Map<String, NoteWrapper> notes = new LinkedHashMap<>();
        final Map<String, String> instagramCodes = new HashMap<>();
        Invite invite;
        Stream stream;
        double minutesUsed;
    }

    private static final String L2S = "/l2s-service";
    private final BackendServer server;
    private final Map<String, Data> data = new HashMap<>();
    private final Map<String, Invite> invites = new HashMap<>(), sessions = new HashMap<>();
    private final Map<String, String[]> oauthCodes = new HashMap<>();
    final List<Map<String, Object>> purchases = new ArrayList<>();
    /** Set by tests alone (BackendServer.paidPlan, freeMinutes): no setting or start reaches them. */
    volatile String paidPlan = "";
    volatile Double freeMinutes;
    private final Path dataDir;
    private final JsonObject catalog;

    Director(BackendServer server) throws IOException {
        this.server = server;
        dataDir = Paths.get(setting("dataDir", "stubs/backend/data")).toAbsolutePath().normalize();
        catalog = JsonParser.parseString(Files.readString(dataDir.resolve("catalog.json"))).getAsJsonObject();
    }

    void routes() {
        server.route("GET", L2S + "/client-app-version", Auth.CLIENT, c -> map("versionNumber", setting("clientVersion", 1L),
                "storeUrl", setting("storeUrl", "https://play.google.com/store/apps/details?id=" + c.query("packageName"))));

        server.route("GET", L2S + "/plans", Auth.USER, c -> plans());
        server.route("GET", L2S + "/plans/current", Auth.USER, c -> freePlan());
        server.route("GET", L2S + "/plans/usage", Auth.USER, c -> {
            Data d = of(c);
            // With the setting usageMissing=true, a user who has not streamed yet has no usage record.
            if (d.stream == null && Boolean.parseBoolean(setting("usageMissing", "false"))) throw new HttpError(404, "no usage recorded yet");
            double used = d.minutesUsed + liveMinutes(d), total = freePlan().get("totalMinutes").getAsDouble();
            return map("minutesUsed", Math.round(used * 100) / 100.0, "minutesLeft", Math.round((total - used) * 100) / 100.0);
        });
        server.route("POST", L2S + "/billing/inapp/user/android", Auth.USER, c -> {
            Map<?, ?> purchase = GSON.fromJson(c.body, Map.class);
            purchases.add(map("userId", c.userId, "receivedOn", BackendServer.now(), "purchase", purchase));
            // Only a test makes the store's answer paid: with paidPlan naming the product bought.
            if (!paidPlan.equals(purchase.get("productId")))
                throw new HttpError(402, "purchase recorded, not verified: the store can't be reached, the plan stays unpaid");
            return map("productId", purchase.get("productId"));
        });

        for (String list : List.of("images/default", "images", "lower-thirds", "sound-effects", "combinations"))
            server.route("GET", L2S + "/sources/" + list, Auth.USER, c -> withBase(catalog.get(list), c));
        server.route("GET", L2S + "/sources/combinations/{id}", Auth.USER, c -> {
            JsonElement combination = catalog.getAsJsonObject("combinationDetails").get(c.path(1));
            if (combination == null) throw new HttpError(404, "no combination " + c.path(1));
            return withBase(combination, c);
        });
        server.route("GET", "/switcher/(.+)", Auth.NONE, this::cdn);

        outputRoutes();
        noteRoutes();
        inviteRoutes();
        streamingRoutes();
    }

    private void outputRoutes() {
        server.route("GET", L2S + "/social-media-accounts/types", Auth.USER, c -> catalog.get("outputTypes"));
        server.route("GET", L2S + "/social-media-accounts", Auth.USER, c -> new ArrayList<>(of(c).outputs.values()));
        server.route("DELETE", L2S + "/social-media-accounts/{id}", Auth.USER, c -> {
            Data d = of(c);
            Output o = output(d, c.path(1));
            d.outputs.remove(o.id);
            if (o.socialMediaAccountType.equals("rtmp")) d.rtmp.remove(o.identifier);
            return map("id", o.id);
        });
        server.route("PUT", L2S + "/social-media-accounts/{id}/toggle", Auth.USER, c -> {
            Data d = of(c);
            Output o = output(d, c.path(1));
            if (!o.enabled && enabledCount(d) >= outputsLimit()) throw new HttpError(409, "the plan's limit of enabled outputs is reached");
            o.enabled = !o.enabled;
            return o;
        });

        server.route("POST", L2S + "/rtmp", Auth.USER, c -> {
            Rtmp r = new Rtmp();
            r.id = UUID.randomUUID().toString();
            fill(r, c);
            of(c).rtmp.put(r.id, r);
            return new Reply(201, addOutput(of(c), "rtmp", r.title, r.id));
        });
        server.route("PUT", L2S + "/rtmp/{id}", Auth.USER, c -> {
            Rtmp r = rtmp(of(c), c.path(1));
            fill(r, c);
            addOutput(of(c), "rtmp", r.title, r.id);
            return r;
        });
        server.route("GET", L2S + "/rtmp/{id}", Auth.USER, c -> rtmp(of(c), c.path(1)));

        server.route("POST", L2S + "/facebook", Auth.USER, c -> {
            String id = c.required("identifier");
            c.required("secret");
            boolean pages = "true".equals(c.query("addPages"));
            return new Reply(201, addOutput(of(c), "facebook", pages ? "Facebook pages of " + id : "Facebook " + id, pages ? id + "/pages" : id));
        });
        server.route("POST", L2S + "/youtube", Auth.USER, c -> {
            c.required("secret");
            return new Reply(201, addOutput(of(c), "youtube", "YouTube " + c.required("identifier"), c.required("identifier")));
        });
        server.route("POST", L2S + "/local", Auth.USER, c -> {
            String type = c.required("type");
            if (!type.equals("local-video-file") && !type.equals("local-audio-file")) throw new HttpError(400, "unknown local file type " + type);
            return new Reply(201, addOutput(of(c), type, c.required("name"), type));
        });

        // Instagram: with the setting instagramStep (two_factor_required, verify_code, challenge_required)
        // the add answers with that step and mails a code, which the step's confirmation path accepts
        // (challenge for challenge_required, two-factor-auth for the others).
        server.route("POST", L2S + "/instagram", Auth.USER, c -> {
            String username = c.required("identifier"), step = setting("instagramStep", "");
            c.required("secret");
            Data d = of(c);
            if (step.isBlank()) {
                addOutput(d, "instagram", username, username);
                return map("status", "ok", "username", username);
            }
            String code = String.valueOf(100000 + (int) (Math.random() * 900000));
            d.instagramCodes.put(username, code);
            String email = server.accounts.email(c.userId);
            server.accounts.mail(email != null ? email : username, "Instagram security code", null, code);
            return map("status", "fail", "step", step, "username", username);
        });
        server.route("POST", L2S + "/instagram/(challenge|two-factor-auth)", Auth.USER, c -> {
            Data d = of(c);
            String username = c.required("username"), expected = d.instagramCodes.get(username);
            if (expected == null) throw new HttpError(404, "no Instagram confirmation pending for " + username);
            if (!c.path(1).equals(setting("instagramStep", "").equals("challenge_required") ? "challenge" : "two-factor-auth"))
                throw new HttpError(400, "confirmation path does not match the step " + setting("instagramStep", ""));
            if (!expected.equals(c.required("code").trim())) throw new HttpError(400, "wrong confirmation code");
            d.instagramCodes.remove(username);
            addOutput(d, "instagram", username, username);
            return map("status", "ok", "username", username);
        });

        // Twitch and LinkedIn: the app opens the provider's authorize URL built from these parameters;
        // this server answers those authorize paths too and redirects to redirectUri with a code.
        server.route("GET", L2S + "/twitch/parameters", Auth.USER, c -> map("clientId", clientId("twitch"),
                "redirectUri", redirectUri("twitch"), "scope", "channel:read:stream_key user:read:email",
                "claims", "{\"id_token\":{\"email\":null,\"preferred_username\":null}}"));
        server.route("POST", L2S + "/twitch", Auth.USER, c -> {
            c.required("scope");
            String account = redeem(c.required("code"), "twitch");
            return new Reply(201, addOutput(of(c), "twitch", "Twitch " + account, account));
        });
        server.route("GET", L2S + "/linkedin/parameters", Auth.USER, c -> map("clientId", clientId("linkedin"),
                "redirectUri", redirectUri("linkedin"), "scope", "true".equals(c.query("addCompanyPages"))
                        ? "r_liteprofile w_member_social rw_organization_admin w_organization_social" : "r_liteprofile w_member_social"));
        server.route("POST", L2S + "/linkedin", Auth.USER, c -> {
            String account = redeem(c.required("secret"), "linkedin");
            List<String> allowed = new ArrayList<>();
            allowed.add(addOutput(of(c), "linkedin", "LinkedIn " + account, account).title);
            if ("true".equals(c.query("addCompanyPages")))
                allowed.add(addOutput(of(c), "linkedin", "LinkedIn pages of " + account, account + "/pages").title);
            return map("allowedAccounts", allowed, "notAllowedAccounts", List.of());
        });
        server.route("GET", "/oauth2/authorize", Auth.NONE, c -> authorize(c, "twitch"));
        server.route("GET", "/oauth/v2/authorization", Auth.NONE, c -> authorize(c, "linkedin"));
    }

    private void noteRoutes() {
        server.route("GET", L2S + "/notes", Auth.USER, c -> {
            List<NoteWrapper> list = new ArrayList<>(of(c).notes.values());
            String key = String.valueOf(c.query("key"));
            Comparator<NoteWrapper> order = key.equals("title") ? Comparator.comparing(w -> w.title, String.CASE_INSENSITIVE_ORDER)
                    : key.equals("order") ? Comparator.comparing(w -> w.order == null ? 0L : w.order)
                    : Comparator.comparing(w -> w.createdOn);
            list.sort("desc".equalsIgnoreCase(c.query("direction")) ? order.reversed() : order);
            return list;
        });
        server.route("GET", L2S + "/notes/{id}", Auth.USER, c -> note(of(c), c.path(1)));
        server.route("POST", L2S + "/notes", Auth.USER, c -> {
            NoteWrapper w = new NoteWrapper();
            w.id = UUID.randomUUID().toString();
            w.title = c.required("title");
            w.order = c.body.has("order") && !c.body.get("order").isJsonNull() ? c.body.get("order").getAsLong() : null;
            w.createdOn = BackendServer.now();
            JsonArray items = c.body.has("items") && c.body.get("items").isJsonArray() ? c.body.getAsJsonArray("items") : new JsonArray();
            for (JsonElement item : items) addItem(w, item.getAsJsonObject().get("value").getAsString());
            of(c).notes.put(w.id, w);
            return new Reply(201, w);
        });
        server.route("PUT", L2S + "/notes/{id}", Auth.USER, c -> {
            // Only the wrapper: the app sends new and edited items through /notes/items.
            NoteWrapper w = note(of(c), c.path(1));
            w.title = c.required("title");
            if (c.body.has("order") && !c.body.get("order").isJsonNull()) w.order = c.body.get("order").getAsLong();
            return w;
        });
        server.route("DELETE", L2S + "/notes/{id}", Auth.USER, c -> {
            NoteWrapper w = note(of(c), c.path(1));
            of(c).notes.remove(w.id);
            return map("id", w.id);
        });
        server.route("POST", L2S + "/notes/items", Auth.USER,
                c -> new Reply(201, addItem(note(of(c), c.required("noteId")), c.required("value"))));
        server.route("PUT", L2S + "/notes/items/{id}", Auth.USER, c -> {
            Note n = item(of(c), c.path(1), false);
            n.value = c.required("value");
            return n;
        });
        server.route("DELETE", L2S + "/notes/items/{id}", Auth.USER, c -> item(of(c), c.path(1), true));
    }

    /** The director's invite code (one per user) names a video session; guests join it with the code. */
    private void inviteRoutes() {
        server.route("GET", L2S + "/invite-codes", Auth.USER, c -> {
            Invite invite = of(c).invite;
            if (invite == null) throw new HttpError(404, "no invite code generated yet");
            if ("true".equals(c.query("forceSessionIdRefresh"))) newSession(invite);
            return sessionParams(invite, "director");
        });
        server.route("GET", L2S + "/invite-codes/generate", Auth.USER, c -> {
            Data d = of(c);
            if (d.invite != null) {
                invites.remove(d.invite.code);
                sessions.remove(d.invite.sessionId);
            }
            Invite invite = new Invite();
            invite.code = random(10);
            invite.userId = c.userId;
            invite.name = c.query("name");
            invites.put(invite.code, invite);
            newSession(invite);
            d.invite = invite;
            return sessionParams(invite, "director");
        });
        server.route("POST", L2S + "/invite-codes/validate", Auth.USER, c -> {
            Invite invite = invites.get(c.required("inviteCodeValue").trim());
            if (invite == null) throw new HttpError(404, "invitation code unknown or expired");
            return sessionParams(invite, c.required("name"));
        });
        server.route("PUT", L2S + "/invite-codes/disconnect/sessions/{id}", Auth.USER, c -> {
            Invite invite = sessions.get(c.path(1));
            if (invite == null || !invite.userId.equals(c.userId)) throw new HttpError(404, "no session " + c.path(1));
            if (c.body.has("connectionIds") && c.body.get("connectionIds").isJsonArray())
                c.body.getAsJsonArray("connectionIds").forEach(e -> invite.disconnected.add(e.getAsString()));
            return map("sessionId", invite.sessionId, "disconnected", invite.disconnected);
        });
    }

    /**
     * initialize pushes (to the user's topic) "start-rtmp-stream" with the ingest URL the app publishes
     * its mix to, then "device-ready-go-live"; its body lists the enabled outputs with their RTMP URLs.
     * Stopping a live stream adds its minutes to the plan usage.
     */
    private void streamingRoutes() {
        server.route("POST", L2S + "/streaming/initialize", Auth.USER, c -> {
            Data d = of(c);
            if (d.stream != null && d.stream.status.equals("live")) throw new HttpError(409, "a stream of this account is live");
            List<Map<String, Object>> destinations = new ArrayList<>();
            for (Output o : d.outputs.values()) if (o.enabled && !o.socialMediaAccountType.startsWith("local-")) {
                Rtmp r = o.socialMediaAccountType.equals("rtmp") ? d.rtmp.get(o.identifier) : null;
                destinations.add(map("outputId", o.id, "type", o.socialMediaAccountType, "title", o.title,
                        "url", r != null ? r.url.replaceAll("/+$", "") + "/" + r.streamKey : null));
            }
            if (destinations.isEmpty()) throw new HttpError(400, "no enabled output to stream to");
            Stream s = new Stream();
            s.id = UUID.randomUUID().toString();
            s.status = "initialized";
            s.title = c.str("title");
            s.description = c.str("description");
            s.orientation = c.str("orientation");
            s.privacy = c.str("privacy");
            s.destinations = destinations;
            s.ingestUrl = setting("ingestUrl", "rtmp://127.0.0.1:1935/live") + "/" + random(16);
            d.stream = s;
            server.push(c.userId, Map.of("type", "start-rtmp-stream", "url", s.ingestUrl));
            server.push(c.userId, Map.of("type", "device-ready-go-live"));
            return s;
        });
        server.route("POST", L2S + "/streaming/live/start", Auth.USER, c -> {
            Data d = of(c);
            if (d.stream == null || !d.stream.status.equals("initialized")) throw new HttpError(409, "no initialized stream to start");
            d.stream.status = "live";
            d.stream.startedAt = System.currentTimeMillis();
            for (Map<String, Object> dest : d.stream.destinations) {
                Output o = d.outputs.get((String) dest.get("outputId"));
                if (o != null) o.streamingStatus = "live";
            }
            return d.stream;
        });
        server.route("POST", L2S + "/streaming/live/stop", Auth.USER, c -> {
            Data d = of(c);
            d.minutesUsed += liveMinutes(d);
            if (d.stream != null) d.stream.status = "stopped";
            d.outputs.values().forEach(o -> o.streamingStatus = null);
            return d.stream;
        });
        server.route("GET", L2S + "/streaming/live/comments", Auth.USER, c -> {
            Stream s = of(c).stream;
            if (s == null || !s.status.equals("live")) throw new HttpError(409, "no live stream");
            s.comments = true;
            return map("streamId", s.id, "comments", true);
        });
        server.route("GET", L2S + "/streaming/live/views", Auth.USER, c -> {
            Stream s = of(c).stream;
            List<Map<String, Object>> views = new ArrayList<>();
            if (s != null && s.status.equals("live"))
                for (Map<String, Object> dest : s.destinations) views.add(map("socialMediaAccountId", dest.get("outputId"), "views", 0));
            return views;
        });
    }

    // --- helpers ---

    private Data of(Call c) { return data.computeIfAbsent(c.userId, k -> new Data()); }

    private JsonArray plans() {
        JsonArray plans = catalog.getAsJsonArray("plans").deepCopy();
        Double minutes = freeMinutes;
        for (JsonElement p : plans)
            if (minutes != null && p.getAsJsonObject().get("playStoreId").getAsString().isBlank())
                p.getAsJsonObject().addProperty("totalMinutes", minutes);
        return plans;
    }

    /**
     * Every user is on the free plan (the one without a Play Store id): purchases are never verified here.
     * A test's paidPlan (a plan's Play Store id) puts every user on that plan instead.
     */
    private JsonObject freePlan() {
        for (JsonElement p : plans()) if (p.getAsJsonObject().get("playStoreId").getAsString().equals(paidPlan)) return p.getAsJsonObject();
        throw new HttpError(500, "no free plan in catalog.json");
    }

    private int outputsLimit() { return freePlan().get("outputsLimit").getAsInt(); }

    private static double liveMinutes(Data d) {
        return d.stream != null && d.stream.status.equals("live") ? (System.currentTimeMillis() - d.stream.startedAt) / 60000.0 : 0;
    }

    private static long enabledCount(Data d) { return d.outputs.values().stream().filter(o -> o.enabled).count(); }

    /** Adds an output, or renames the one of the same type and identifier; new ones are enabled while the plan allows. */
    private Output addOutput(Data d, String type, String title, String identifier) {
        for (Output o : d.outputs.values())
            if (o.socialMediaAccountType.equals(type) && o.identifier.equals(identifier)) {
                o.title = title;
                return o;
            }
        Output o = new Output();
        o.id = UUID.randomUUID().toString();
        o.socialMediaAccountType = type;
        o.title = title;
        o.identifier = identifier;
        o.createdOn = BackendServer.now();
        o.enabled = enabledCount(d) < outputsLimit();
        d.outputs.put(o.id, o);
        return o;
    }

    private static Output output(Data d, String id) {
        Output o = d.outputs.get(id);
        if (o == null) throw new HttpError(404, "no output " + id);
        return o;
    }

    private static Rtmp rtmp(Data d, String id) {
        Rtmp r = d.rtmp.get(id);
        if (r == null) throw new HttpError(404, "no RTMP destination " + id);
        return r;
    }

    private static void fill(Rtmp r, Call c) {
        r.title = c.required("title");
        r.url = c.required("url");
        r.streamKey = c.required("streamKey");
        r.authenticationRequired = c.bool("authenticationRequired");
        r.username = r.authenticationRequired ? c.str("username") : null;
        r.password = r.authenticationRequired ? c.str("password") : null;
    }

    private static NoteWrapper note(Data d, String id) {
        NoteWrapper w = d.notes.get(id);
        if (w == null) throw new HttpError(404, "no note " + id);
        return w;
    }

    private static Note addItem(NoteWrapper w, String value) {
        Note n = new Note();
        n.id = UUID.randomUUID().toString();
        n.value = value;
        n.createdOn = BackendServer.now();
        w.items.add(n);
        return n;
    }

    private static Note item(Data d, String id, boolean remove) {
        for (NoteWrapper w : d.notes.values())
            for (Note n : w.items)
                if (n.id.equals(id)) {
                    if (remove) w.items.remove(n);
                    return n;
                }
        throw new HttpError(404, "no note item " + id);
    }

    private void newSession(Invite invite) {
        sessions.remove(invite.sessionId);
        invite.sessionId = "session-" + random(24);
        invite.tokens.clear();
        invite.disconnected.clear();
        sessions.put(invite.sessionId, invite);
    }

    /** VonageSessionParams: the video session service can't be had, so its tokens are recorded stand-ins. */
    private Map<String, Object> sessionParams(Invite invite, String participant) {
        String token = "T1==" + random(40);
        invite.tokens.put(token, participant);
        return map("appId", setting("vonageAppId", "stand-in-app"), "code", invite.code, "sessionId", invite.sessionId, "token", token);
    }

    private static String clientId(String platform) { return setting(platform + "ClientId", "stand-in-" + platform); }

    private static String redirectUri(String platform) {
        return setting(platform + "RedirectUri", setting("webUrl", "https://video-mixer.example") + "/social-media-accounts/" + platform + "/auth");
    }

    /** The provider's authorize page: grants at once and redirects to redirect_uri with code (and scope, state). */
    private Object authorize(Call c, String platform) {
        String redirect = c.query("redirect_uri");
        if (!redirectUri(platform).equals(redirect) || !clientId(platform).equals(c.query("client_id")))
            throw new HttpError(400, "unknown client_id or redirect_uri");
        String code = random(24), account = platform + "-" + random(6).toLowerCase();
        oauthCodes.put(code, new String[] {platform, account});
        StringBuilder location = new StringBuilder(redirect).append("?code=").append(code);
        for (String name : List.of("scope", "state"))
            if (c.query(name) != null) location.append('&').append(name).append('=').append(URLEncoder.encode(c.query(name), StandardCharsets.UTF_8).replace("+", "%20"));
        Reply reply = new Reply(302, "<a href=\"" + location + "\">continue</a>");
        reply.type = "text/html; charset=utf-8";
        reply.headers.put("Location", location.toString());
        return reply;
    }

    private String redeem(String code, String platform) {
        String[] grant = oauthCodes.remove(code);
        if (grant == null || !grant[0].equals(platform)) throw new HttpError(400, "authorization code unknown or used");
        return grant[1];
    }

    /** Template data with "{base}" turned into this server's URL as the app reached it. */
    private static String withBase(JsonElement json, Call c) { return GSON.toJson(json).replace("{base}", c.base()); }

    private Object cdn(Call c) throws IOException {
        String path = c.path(1);
        JsonElement template = catalog.getAsJsonObject("cdn").get(path);
        if (template != null) return withBase(template, c);
        // One page draws every template kind; it tells them apart by its file name.
        Path file = dataDir.resolve(path.matches("templates/[\\w-]+\\.html") ? "template.html" : path).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) throw new HttpError(404, "no file " + path);
        Reply reply = new Reply(200, Files.readAllBytes(file));
        reply.type = path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav"
                : path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        return reply;
    }
}
