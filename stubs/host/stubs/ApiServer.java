// Stand-in for the HTTPS API at https://voicekeyboard.api.example that LanClient calls: a small
// server on 127.0.0.1:443 doing the real work for accounts, sessions, Google sign-in, plans and
// dictations. stubs/hosts points the name at it and the build's trust store trusts its certificate.
// Speech-to-text and tone rewriting can't be had here: they answer text built from what they
// received. Google's token check is a plain stand-in that reads the credential stand-in's tokens,
// and billing is one too: every account is on the free plan.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    public static final String VERSION = "stand-in 1.0";
    public static final String GOOGLE_CLIENT_ID = "voicekey-stand-in.apps.example";
    static final long SESSION_SECONDS = 30L * 24 * 3600;
    static final int FREE_CREDITS = 50;
    /** Each dictation request costs a quarter of a credit, counted in hundredths. */
    static final int DICTATION_COST = 25;
    private static final Pattern DICTATION = Pattern.compile("/v1/dictations/([^/]+)/(revisions|tone|accept)");

    private static ApiServer running;

    private HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, Dictation> dictations = new HashMap<>();
    private final Map<String, JSONObject> answered = new HashMap<>();
    private int nextId;
    private String lastAccepted = "";

    static final class User {
        final String id, username;
        byte[] salt, hash;
        String google;
        int usedHundredths;
        User(String id, String username) { this.id = id; this.username = username; }
    }

    static final class Session {
        final User user;
        final long expiresAt;
        Session(User user, long expiresAt) { this.user = user; this.expiresAt = expiresAt; }
    }

    static final class Dictation {
        final String id;
        final User owner;
        final List<String> texts = new ArrayList<>();
        final List<String> tones = new ArrayList<>();
        Dictation(String id, User owner) { this.id = id; this.owner = owner; }
        int revision() { return texts.size(); }
    }

    static final class Failure extends Exception {
        final int status;
        final JSONObject body;
        Failure(int status, String message, String code, boolean retryable) {
            super(message);
            this.status = status;
            try {
                body = new JSONObject().put("message", message).put("code", code).put("retryable", retryable);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * Starts the server once for this process, with the host's HTTP stack (AndroidHttp); later
     * calls return the running one, listening again after stop() with its accounts kept.
     */
    public static synchronized ApiServer start() throws Exception {
        AndroidHttp.install();
        if (running == null) running = new ApiServer();
        if (running.server == null) running.listen();
        return running;
    }

    /** Stops listening, as when the server is down. */
    public static synchronized void stop() {
        if (running == null || running.server == null) return;
        running.server.stop(0);
        running.server = null;
    }

    private ApiServer() {
    }

    private void listen() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.setExecutor(Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, "api-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The TLS side of the server: its self-signed pair made by the build, which every run trusts. */
    public static SSLContext tls() throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("api.keystore", "target/tls/api.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            synchronized (this) {
                answer = route(exchange, body);
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = failure.body;
        } catch (JSONException badRequest) {
            status = 400;
            answer = new Failure(400, "The request could not be read.", "bad_request", false).body;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject route(HttpExchange exchange, byte[] body) throws Failure, JSONException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.equals("/health")) return new JSONObject().put("ready", true).put("server_version", VERSION);
        if (path.equals("/v1/auth/me")) return session(bearer(exchange));
        if (path.equals("/v1/auth/plan")) return plan(sessions.get(bearer(exchange)).user);
        if (!post) throw new Failure(404, "Not found.", "not_found", false);
        switch (path) {
            case "/v1/auth/register": return register(new JSONObject(text(body)));
            case "/v1/auth/login": return login(new JSONObject(text(body)));
            case "/v1/auth/logout": {
                sessions.remove(bearer(exchange));
                return new JSONObject().put("ok", true);
            }
            case "/v1/auth/delete": {
                User user = sessions.get(bearer(exchange)).user;
                users.remove(user.username);
                sessions.values().removeIf(session -> session.user == user);
                dictations.values().removeIf(dictation -> dictation.owner == user);
                return new JSONObject().put("ok", true).put("pending", false);
            }
            case "/v1/auth/google/challenge": {
                String nonce = token();
                nonces.add(nonce);
                return new JSONObject().put("client_id", GOOGLE_CLIENT_ID).put("nonce", nonce);
            }
            case "/v1/auth/google": return google(googleAccount(new JSONObject(text(body))));
            case "/v1/auth/google/link": {
                String token = bearer(exchange);
                String account = googleAccount(new JSONObject(text(body)));
                User user = sessions.get(token).user;
                for (User other : users.values())
                    if (other != user && account.equals(other.google))
                        throw new Failure(409, "That Google account belongs to another account.", "google_taken", false);
                user.google = account;
                return session(token).put("message", "Google account linked.");
            }
            case "/v1/dictations": return dictate(exchange, body, null);
            default: break;
        }
        Matcher matcher = DICTATION.matcher(path);
        if (!matcher.matches()) throw new Failure(404, "Not found.", "not_found", false);
        String token = bearer(exchange);
        Dictation dictation = dictations.get(matcher.group(1));
        if (dictation == null || dictation.owner != sessions.get(token).user)
            throw new Failure(404, "That dictation does not exist.", "not_found", false);
        switch (matcher.group(2)) {
            case "revisions": return dictate(exchange, body, dictation);
            case "tone": return restyle(exchange, dictation);
            default: {
                int revision = new JSONObject(text(body)).getInt("revision");
                if (revision < 1 || revision > dictation.revision())
                    throw new Failure(409, "That revision does not exist.", "stale_revision", false);
                lastAccepted = dictation.id + "@" + revision;
                return new JSONObject().put("ok", true);
            }
        }
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private String token() {
        byte[] value = new byte[24];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** The live session token of the request; 401 when it is missing, revoked or expired. */
    private String bearer(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        Session session = sessions.get(token);
        if (session != null && session.expiresAt <= System.currentTimeMillis() / 1000) {
            sessions.remove(token);
            session = null;
        }
        if (session == null || !users.containsKey(session.user.username))
            throw new Failure(401, "This session is no longer valid. Sign in again.", "unauthorized", false);
        return token;
    }

    private JSONObject session(String token) throws JSONException {
        Session session = sessions.get(token);
        return new JSONObject()
                .put("token", token)
                .put("user_id", session.user.id)
                .put("username", session.user.username)
                .put("expires_at", session.expiresAt)
                .put("google_linked", session.user.google != null);
    }

    private JSONObject signIn(User user) throws JSONException {
        String token = token();
        sessions.put(token, new Session(user, System.currentTimeMillis() / 1000 + SESSION_SECONDS));
        return session(token);
    }

    private User newUser(String username) {
        User user = new User("u" + (++nextId), username);
        users.put(username, user);
        return user;
    }

    private JSONObject register(JSONObject request) throws Failure, JSONException {
        String username = request.getString("username");
        String password = request.getString("password");
        int length = password.codePointCount(0, password.length());
        if (!username.matches("[A-Za-z0-9._-]{3,64}") || length < 10 || length > 128)
            throw new Failure(422, "Usernames have 3 to 64 letters, digits, dots, underscores or hyphens; passwords 10 to 128 characters.", "invalid_account", false);
        if (users.containsKey(username))
            throw new Failure(409, "That username is taken.", "username_taken", false);
        User user = newUser(username);
        user.salt = new byte[16];
        random.nextBytes(user.salt);
        user.hash = hash(password, user.salt);
        return signIn(user).put("message", "Account created.");
    }

    private JSONObject login(JSONObject request) throws Failure, JSONException {
        User user = users.get(request.getString("username"));
        String password = request.getString("password");
        if (user == null || user.hash == null || !MessageDigest.isEqual(user.hash, hash(password, user.salt)))
            throw new Failure(401, "Wrong username or password.", "invalid_credentials", false);
        return signIn(user);
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (Exception unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    /** Reads the credential stand-in's ID token: this server's client id and an unused nonce it issued. */
    private String googleAccount(JSONObject request) throws Failure {
        try {
            String[] parts = request.getString("id_token").split("\\.");
            JSONObject claims = new JSONObject(text(Base64.getUrlDecoder().decode(parts[1])));
            if ("credential-stand-in".equals(claims.getString("iss"))
                    && GOOGLE_CLIENT_ID.equals(claims.getString("aud"))
                    && nonces.remove(claims.getString("nonce"))) {
                return claims.getString("sub");
            }
        } catch (RuntimeException | JSONException unreadable) {
            // Falls through to the refusal below.
        }
        throw new Failure(401, "The Google sign-in could not be verified.", "google_rejected", false);
    }

    private JSONObject google(String account) throws JSONException {
        for (User user : users.values()) if (account.equals(user.google)) return signIn(user);
        String base = account.replaceAll("@.*", "").replaceAll("[^A-Za-z0-9._-]", "");
        if (base.length() < 3) base = "google-" + base;
        String username = base;
        for (int n = 2; users.containsKey(username); n++) username = base + n;
        User user = newUser(username);
        user.google = account;
        return signIn(user);
    }

    private JSONObject plan(User user) throws JSONException {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return new JSONObject()
                .put("plan", "free")
                .put("used_percent", Math.min(100, user.usedHundredths / FREE_CREDITS))
                .put("used_credit_hundredths", user.usedHundredths)
                .put("credit_limit", FREE_CREDITS)
                .put("resets_on", today.withDayOfMonth(1).plusMonths(1).toString())
                .put("catalog", new JSONArray()
                        .put(new JSONObject().put("id", "free").put("monthly_price_cents", 0).put("credit_limit", FREE_CREDITS))
                        .put(new JSONObject().put("id", "standard").put("monthly_price_cents", 500).put("credit_limit", 1000))
                        .put(new JSONObject().put("id", "unlimited").put("monthly_price_cents", 1500).put("credit_limit", JSONObject.NULL)));
    }

    /** A repeated X-Request-Id of the same account answers its first result again. */
    private JSONObject once(HttpExchange exchange, User user, Producer producer) throws Failure, JSONException {
        String requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
        String key = user.id + "/" + requestId;
        if (requestId != null && answered.containsKey(key)) return answered.get(key);
        if (user.usedHundredths + DICTATION_COST > FREE_CREDITS * 100)
            throw new Failure(402, "This month's free credits are used up.", "quota", false);
        JSONObject answer = producer.produce();
        user.usedHundredths += DICTATION_COST;
        if (requestId != null) answered.put(key, answer);
        return answer;
    }

    private interface Producer {
        JSONObject produce() throws Failure, JSONException;
    }

    private static String tone(HttpExchange exchange) {
        String tone = exchange.getRequestHeaders().getFirst("X-Writing-Tone");
        return tone == null || tone.isEmpty() ? "original" : tone;
    }

    private static String styled(String text, String tone) {
        return tone.equals("original") ? text : "(" + tone + ") " + text;
    }

    /** The index of the follow-up's base: any existing revision of the dictation, not only the latest. */
    private static int base(HttpExchange exchange, Dictation dictation) throws Failure {
        String base = exchange.getRequestHeaders().getFirst("X-Base-Revision");
        int revision = base != null && base.matches("[0-9]{1,9}") ? Integer.parseInt(base) : 0;
        if (revision < 1 || revision > dictation.revision())
            throw new Failure(409, "That revision does not exist.", "stale_revision", false);
        return revision - 1;
    }

    private JSONObject draft(Dictation dictation) throws JSONException {
        int last = dictation.revision() - 1;
        return new JSONObject()
                .put("dictation_id", dictation.id)
                .put("revision", dictation.revision())
                .put("text", styled(dictation.texts.get(last), dictation.tones.get(last)))
                .put("tone", dictation.tones.get(last));
    }

    /** Transcribes an upload: a new dictation, or with a base dictation its next revision. */
    private JSONObject dictate(HttpExchange exchange, byte[] audio, Dictation base) throws Failure, JSONException {
        User user = sessions.get(bearer(exchange)).user;
        return once(exchange, user, () -> {
            String heard = audio.length + " bytes of " + exchange.getRequestHeaders().getFirst("Content-Type");
            Dictation dictation = base;
            if (dictation == null) {
                dictation = new Dictation("d" + (++nextId), user);
                dictations.put(dictation.id, dictation);
                dictation.texts.add("Heard " + heard);
                dictation.tones.add(tone(exchange));
            } else {
                int from = base(exchange, dictation);
                dictation.texts.add(dictation.texts.get(from) + ", edited with " + heard);
                dictation.tones.add(dictation.tones.get(from));
            }
            return draft(dictation);
        });
    }

    private JSONObject restyle(HttpExchange exchange, Dictation dictation) throws Failure, JSONException {
        return once(exchange, dictation.owner, () -> {
            dictation.texts.add(dictation.texts.get(base(exchange, dictation)));
            dictation.tones.add(tone(exchange));
            return draft(dictation);
        });
    }

    /** The last acceptance the server took, as dictation id@revision: what it saw of an insert. */
    public synchronized String lastAccepted() {
        return lastAccepted;
    }
}
