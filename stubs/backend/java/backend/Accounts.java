// Stand-in for the app's REST backend, auth part (/uaa-service): users, passwords, activation codes,
// access and refresh tokens, social and device logins, principal, profile and the mails the service would
// send (recorded in memory, readable through GET /stub/mails or BackendServer.mails()).
package backend;

import static backend.BackendServer.map;
import static backend.BackendServer.setting;

import backend.BackendServer.Auth;
import backend.BackendServer.Call;
import backend.BackendServer.HttpError;
import backend.BackendServer.Reply;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Accounts {
    static final class User {
        String id, accountId, name, email, pictureURL, provider;
        byte[] salt, hash;
        boolean active;
    }

    /** What an access, refresh or reset token stands for. */
    record Grant(String userId, String installationId, String platform, long expiresAt) {}

    /** A mail the auth service would send: an activation or reset link with its code, or an Instagram code. */
    public static final class Mail {
        public final String to, subject, link, code, sentOn;
        Mail(String to, String subject, String link, String code, String sentOn) {
            this.to = to; this.subject = subject; this.link = link; this.code = code; this.sentOn = sentOn;
        }
    }

    private final BackendServer server;
    final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> byEmail = new HashMap<>(), bySocial = new HashMap<>(), byDevice = new HashMap<>(),
            lastLogin = new HashMap<>(), activationCodes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>(), resetTokens = new HashMap<>();
    final List<Mail> mails = new ArrayList<>();

    Accounts(BackendServer server) { this.server = server; }

    void routes() {
        server.route("POST", "/uaa-service/register", Auth.CLIENT, this::register);
        server.route("POST", "/uaa-service/register/{code}/activate", Auth.CLIENT, c -> {
            String userId = activationCodes.remove(c.path(1));
            if (userId == null) throw new HttpError(404, "activation code unknown or used");
            users.get(userId).active = true;
            return map("id", userId, "active", true);
        });
        server.route("POST", "/uaa-service/token", Auth.CLIENT, this::login);
        server.route("PUT", "/uaa-service/token", Auth.CLIENT, this::refresh);
        server.route("POST", "/uaa-service/token/(facebook|google)", Auth.CLIENT, this::socialLogin);
        server.route("POST", "/uaa-service/token/(device|skip)", Auth.CLIENT, this::deviceLogin);
        server.route("GET", "/uaa-service/principal", Auth.USER, c -> map("platformId", c.grant.platform(),
                "installationId", c.grant.installationId(), "accountId", users.get(c.userId).accountId,
                "userId", c.userId, "tenantId", setting("tenant", "switcher")));
        server.route("GET", "/uaa-service/user/profile", Auth.USER, c -> profile(users.get(c.userId)));
        server.route("PUT", "/uaa-service/user/profile", Auth.USER, this::updateProfile);
        server.route("POST", "/uaa-service/password/forgot", Auth.CLIENT, this::forgotPassword);
        server.route("POST", "/uaa-service/password/reset", Auth.CLIENT, c -> {
            Grant grant = resetTokens.remove(c.required("resetToken"));
            if (grant == null || grant.expiresAt() < System.currentTimeMillis()) throw new HttpError(400, "reset token unknown or expired");
            setPassword(users.get(grant.userId()), c.required("password"));
            return map("id", grant.userId());
        });
    }

    /** The grant of a live access token, or null. */
    Grant accessGrant(String token) {
        Grant grant = accessTokens.get(token);
        if (grant != null && grant.expiresAt() < System.currentTimeMillis()) {
            accessTokens.remove(token);
            return null;
        }
        return grant;
    }

    String email(String userId) {
        User user = users.get(userId);
        return user != null ? user.email : null;
    }

    void mail(String to, String subject, String link, String code) { mails.add(new Mail(to, subject, link, code, BackendServer.now())); }

    private Object register(Call c) {
        String name = c.required("name"), email = c.required("identifier").trim(), password = c.required("password");
        if (byEmail.containsKey(email.toLowerCase(Locale.ROOT))) throw new HttpError(409, "an account with this email exists");
        User user = newUser(name, email, "password");
        setPassword(user, password);
        String code = BackendServer.random(32);
        activationCodes.put(code, user.id);
        mail(email, "Activate your account", setting("webUrl", "https://video-mixer.example") + "/activate-account?token=" + code, code);
        return new Reply(201, map("id", user.id));
    }

    private Object login(Call c) {
        User user = users.get(byEmail.get(c.required("identifier").trim().toLowerCase(Locale.ROOT)));
        // 400, not 401: a 401 would set the app's AccessTokenAuthenticator refreshing and retrying.
        if (user == null || user.hash == null || !MessageDigest.isEqual(user.hash, hash(c.required("password"), user.salt)))
            throw new HttpError(400, "invalid username or password");
        if (!user.active && Boolean.parseBoolean(setting("requireActivation", "false")))
            throw new HttpError(400, "account not activated");
        return issue(user, c);
    }

    private Object refresh(Call c) {
        Grant grant = refreshTokens.remove(c.required("refreshToken"));
        // 400 for a rejected refresh: the app then logs out (a 401 here would recurse in its authenticator).
        if (grant == null || grant.expiresAt() < System.currentTimeMillis()
                || (grant.installationId() != null && !grant.installationId().equals(c.str("installationId"))))
            throw new HttpError(400, "refresh token unknown, expired or from another installation");
        return issue(users.get(grant.userId()), c);
    }

    /**
     * The sign-in services can't be had, so the token is not checked with them: a JWT-shaped token (a
     * Google id token) gives sub, email, name and picture from its payload; any other token stands for
     * its user by itself. The user is found by provider and subject, else by email, else created.
     */
    private Object socialLogin(Call c) {
        String provider = c.path(1), token = c.required("token");
        String subject = token, email = null, name = null, picture = null;
        String[] parts = token.split("\\.");
        if (parts.length == 3) try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (claims.has("sub")) subject = claims.get("sub").getAsString();
            if (claims.has("email")) email = claims.get("email").getAsString();
            if (claims.has("name")) name = claims.get("name").getAsString();
            if (claims.has("picture")) picture = claims.get("picture").getAsString();
        } catch (RuntimeException notJwt) {
            // an opaque token after all
        }
        String key = provider + ":" + subject;
        User user = users.get(bySocial.get(key));
        if (user == null && email != null) user = users.get(byEmail.get(email.toLowerCase(Locale.ROOT)));
        if (user == null) {
            user = newUser(name != null ? name : provider + " user", email, provider);
            user.pictureURL = picture;
        }
        user.active = true;
        bySocial.put(key, user.id);
        return issue(user, c);
    }

    /** token/device: the installation's own guest user; token/skip: whoever last logged in there, else that guest. */
    private Object deviceLogin(Call c) {
        String installationId = c.required("installationId");
        User user = c.path(1).equals("skip") ? users.get(lastLogin.get(installationId)) : null;
        if (user == null) user = users.get(byDevice.get(installationId));
        if (user == null) {
            user = newUser("Guest", null, "device");
            user.active = true;
            byDevice.put(installationId, user.id);
        }
        return issue(user, c);
    }

    private Object updateProfile(Call c) {
        User user = users.get(c.userId);
        String email = c.str("email");
        if (email != null && !email.isBlank() && !email.equalsIgnoreCase(String.valueOf(user.email))) {
            if (byEmail.containsKey(email.toLowerCase(Locale.ROOT))) throw new HttpError(409, "an account with this email exists");
            if (user.email != null) byEmail.remove(user.email.toLowerCase(Locale.ROOT));
            byEmail.put(email.toLowerCase(Locale.ROOT), user.id);
            user.email = email;
        }
        if (c.str("name") != null && !c.str("name").isBlank()) user.name = c.str("name");
        if (c.str("pictureURL") != null) user.pictureURL = c.str("pictureURL");
        return profile(user);
    }

    private Object forgotPassword(Call c) {
        User user = users.get(byEmail.get(c.required("identifier").trim().toLowerCase(Locale.ROOT)));
        if (user == null) throw new HttpError(404, "no account with this email");
        String token = BackendServer.random(40);
        resetTokens.put(token, new Grant(user.id, null, null, System.currentTimeMillis() + 24 * 3600_000L));
        mail(user.email, "Reset your password", setting("webUrl", "https://video-mixer.example") + "/reset-password?token=" + token, token);
        return map("sent", true);
    }

    private Map<String, Object> profile(User user) {
        return map("id", user.id, "name", user.name, "email", user.email, "pictureURL", user.pictureURL);
    }

    private User newUser(String name, String email, String provider) {
        User user = new User();
        user.id = UUID.randomUUID().toString();
        user.accountId = UUID.randomUUID().toString();
        user.name = name;
        user.email = email;
        user.provider = provider;
        users.put(user.id, user);
        if (email != null) byEmail.put(email.toLowerCase(Locale.ROOT), user.id);
        return user;
    }

    private void setPassword(User user, String password) {
        user.salt = BackendServer.randomBytes(16);
        user.hash = hash(password, user.salt);
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** New access and refresh tokens; lifetimes from accessTokenSeconds / refreshTokenSeconds. */
    private Map<String, Object> issue(User user, Call c) {
        String installationId = c.str("installationId");
        String platform = c.client != null && c.client.has("pid") ? c.client.get("pid").getAsString() : "android";
        long now = System.currentTimeMillis(), life = setting("accessTokenSeconds", 3600L);
        String access = BackendServer.random(48), refresh = BackendServer.random(64);
        accessTokens.put(access, new Grant(user.id, installationId, platform, now + life * 1000));
        refreshTokens.put(refresh, new Grant(user.id, installationId, platform, now + setting("refreshTokenSeconds", 30 * 86400L) * 1000));
        if (installationId != null) lastLogin.put(installationId, user.id);
        return map("tokenType", "UserToken", "accessToken", access, "refreshToken", refresh, "expiresIn", life);
    }
}
