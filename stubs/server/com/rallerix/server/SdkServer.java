/*
 * Stand-in for the server of the Wi-Fi connection library (com.rallerix.library.Server's peer).
 * The real service is not available, so this small HTTP server (the JDK's com.sun.net.httpserver)
 * answers the library's requests, for real, from state kept in memory and seeded from
 * stubs/server/sdk-data.json: settings, approved networks, traders, signatures and assets.
 *
 * Protocol (see the top comment of Server.java): one JSON POST per request, "typ" its type and
 * "tok" the host's app token, which names the client; every 200 reply carries the server's time
 * "zul" (s) and the client's "key" and "iv" for the values it sends encrypted (xpwd, xold, xnew).
 * A refusal is a 4xx status with {"err": reason}. GET /assets/<name> serves an asset's bytes (the
 * speed-test downloads that type 17 hands out).
 *
 * From tests: SdkServer server = SdkServer.start(0); server.getUrl();
 */
package com.rallerix.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SdkServer {

    /** The seed data, relative to the project directory (the working directory of Maven runs). */
    public static final String DATA_FILE = "stubs/server/sdk-data.json";

    private static final double EARTH_RADIUS_M = 6371000.0;
    /** The SMS message ids: code issued, code confirmed, wrong code. */
    private static final int SMS_ISSUED = 1000;
    private static final int SMS_CONFIRMED = 1001;
    private static final int SMS_WRONG = 1002;

    private final HttpServer mServer;
    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private final long mStartSeconds = System.currentTimeMillis() / 1000L;

    /** The settings handed out, with the revision at which each was last set. */
    private final JsonObject mSettings = new JsonObject();
    private final Map<String, Long> mSettingRevisions = new HashMap<>();
    private long mRevision = 0;
    private final List<JsonObject> mNetworks = new ArrayList<>();
    private final Map<Long, JsonObject> mTraders = new HashMap<>();
    private final Map<Long, JsonObject> mSignatures = new HashMap<>();
    /** Asset name -> size in bytes. */
    private final Map<String, Integer> mAssets = new LinkedHashMap<>();
    /** User name -> account {aid, nam, ema, usr, pwd}. */
    private final Map<String, JsonObject> mAccounts = new HashMap<>();
    private long mNextAccountId = 1;
    /** App token -> the client's state. */
    private final Map<String, Client> mClients = new HashMap<>();

    /** What the server keeps of one client (one app token). */
    private final class Client {
        final String key = randomHex(16);
        final String iv = randomHex(16);
        /** The revision of the settings last sent, -1 before any. */
        long settingsRevision = -1;
        /** The user name of the account provisioned from this client, or null. */
        String account = null;
        final Map<String, Integer> smsCodes = new HashMap<>();
        final JsonArray pendingActions = new JsonArray();
        /** "type/key" -> the items uploaded under that key. */
        final Map<String, List<JsonObject>> stored = new HashMap<>();
        /** Transaction id -> the last test result reported (type 2 or 3). */
        final Map<Long, JsonObject> results = new LinkedHashMap<>();

        List<JsonObject> stored(int type, String key) {
            return stored.computeIfAbsent(type + "/" + key, k -> new ArrayList<>());
        }
    }

    /** A request the server refuses: answered with status and {"err": reason}. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = a free one), seeded from DATA_FILE. */
    public static SdkServer start(int port) throws IOException {
        return new SdkServer(port);
    }

    private SdkServer(int port) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            data = mGson.fromJson(reader, JsonObject.class);
        }
        for (Map.Entry<String, JsonElement> setting : data.getAsJsonObject("settings").entrySet()) {
            putSetting(setting.getKey(), setting.getValue());
        }
        for (JsonElement network : data.getAsJsonArray("networks")) {
            mNetworks.add(network.getAsJsonObject());
        }
        for (JsonElement trader : data.getAsJsonArray("traders")) {
            mTraders.put(trader.getAsJsonObject().get("sin").getAsLong(), trader.getAsJsonObject());
        }
        for (JsonElement signature : data.getAsJsonArray("signatures")) {
            mSignatures.put(signature.getAsJsonObject().get("sin").getAsLong(), signature.getAsJsonObject());
        }
        for (JsonElement asset : data.getAsJsonArray("assets")) {
            mAssets.put(asset.getAsJsonObject().get("nam").getAsString(), asset.getAsJsonObject().get("siz").getAsInt());
        }

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The URL to give the library (its persisted "URL"), ending in "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Sets one of the settings the server hands out (as its operator would); sent with the next type 36. */
    public synchronized void setSetting(int number, Object value) {
        putSetting(Integer.toString(number), mGson.toJsonTree(value));
    }

    /** Queues an action ({"act": name, "oid": id, ...args}) for the client of token; type 4 hands it over. */
    public synchronized void queueAction(String token, String action) {
        client(token).pendingActions.add(mGson.fromJson(action, JsonObject.class));
    }

    /** The items the client of token uploaded with requests of type under key (e.g. 9, "wif"). */
    public synchronized List<JsonObject> stored(String token, int type, String key) {
        return new ArrayList<>(client(token).stored(type, key));
    }

    /** The test result (type 2 or 3, as "typ") last reported for a transaction, or null. */
    public synchronized JsonObject result(String token, long transactionId) {
        return client(token).results.get(transactionId);
    }

    //---- Routing ----//

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status;
            try {
                if (exchange.getRequestMethod().equals("GET")) {
                    status = asset(exchange);
                } else if (exchange.getRequestMethod().equals("POST")) {
                    JsonObject body;
                    try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                        body = mGson.fromJson(reader, JsonObject.class);
                    }
                    JsonObject reply;
                    synchronized (this) {
                        reply = answer(body);
                    }
                    status = send(exchange, 200, reply);
                } else {
                    status = send(exchange, 405, error("POST requests only"));
                }
            } catch (Refusal refusal) {
                status = send(exchange, refusal.status, error(refusal.getMessage()));
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                    | NumberFormatException | NullPointerException e) {
                status = send(exchange, 400, error("Unreadable request: " + e));
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        } finally {
            exchange.close();
        }
    }

    /** The reply to one request: its type's own fields and what every reply carries. */
    private JsonObject answer(JsonObject body) throws Refusal {
        if (body == null) {
            throw new Refusal(400, "Empty request");
        }
        String token = body.has("tok") ? body.get("tok").getAsString() : "";
        if (token.isEmpty()) {
            throw new Refusal(401, "No app token");
        }
        Client client = client(token);
        int type = body.get("typ").getAsInt();
        JsonObject reply;
        switch (type) {
            case 1: reply = new JsonObject(); break;
            case 2: case 3: reply = testResult(client, type, body); break;
            case 4: reply = actions(client, body); break;
            case 6: reply = provision(client, body); break;
            case 7: reply = changePassword(client, body); break;
            case 10: reply = resetPassword(client, body); break;
            case 9: reply = store(client, type, body, "wif", "cel"); break;
            case 11: reply = store(client, type, body, "wif"); break;
            case 12: reply = frequents(client, body); break;
            case 13: reply = store(client, type, body, "fbs"); break;
            case 14: reply = preapproval(body); break;
            case 15: reply = store(client, type, body, "dia"); break;
            case 16: reply = store(client, type, body, "spes"); break;
            case 17: reply = assets(body); break;
            case 18: reply = store(client, type, body, "use"); break;
            case 19: reply = echo(mTraders, "trd", body); break;
            case 20: reply = store(client, type, body, "ana"); break;
            case 21: reply = store(client, type, body, "spa"); break;
            case 33: reply = settings(client, true); break;
            case 36: reply = settings(client, false); break;
            case 38: reply = smsCode(client, body); break;
            case 39: reply = echo(mSignatures, "sig", body); break;
            default: throw new Refusal(400, "Unknown request type " + type);
        }
        reply.addProperty("zul", System.currentTimeMillis() / 1000L);
        reply.addProperty("key", client.key);
        reply.addProperty("iv", client.iv);
        return reply;
    }

    //---- Requests ----//

    /** 36: the settings changed since the client's last settings reply; 33 (restore): all of them. */
    private JsonObject settings(Client client, boolean all) {
        JsonObject changed = new JsonObject();
        for (Map.Entry<String, JsonElement> setting : mSettings.entrySet()) {
            if (all || mSettingRevisions.get(setting.getKey()) > client.settingsRevision) {
                changed.add(setting.getKey(), setting.getValue());
            }
        }
        client.settingsRevision = mRevision;
        JsonObject reply = new JsonObject();
        reply.add("set", changed);
        return reply;
    }

    /** 6: a new account from "pro" {nam, ema, usr, xpwd}; the user name must be free. */
    private JsonObject provision(Client client, JsonObject body) throws Refusal {
        JsonObject profile = object(body, "pro");
        String user = text(profile, "usr");
        if (user.isEmpty()) {
            throw new Refusal(400, "No user name");
        }
        String password = decrypt(client, profile, "xpwd");
        if (password.isEmpty()) {
            throw new Refusal(400, "No password");
        }
        if (mAccounts.containsKey(user)) {
            throw new Refusal(409, "User name taken: " + user);
        }
        JsonObject account = new JsonObject();
        account.addProperty("aid", mNextAccountId++);
        account.addProperty("nam", text(profile, "nam"));
        account.addProperty("ema", text(profile, "ema"));
        account.addProperty("usr", user);
        account.addProperty("pwd", password);
        mAccounts.put(user, account);
        client.account = user;
        return accountReply(account);
    }

    /** 7: "pas" {xold, xnew}; the old password must be the account's. */
    private JsonObject changePassword(Client client, JsonObject body) throws Refusal {
        JsonObject account = account(client);
        JsonObject passwords = object(body, "pas");
        String oldPassword = decrypt(client, passwords, "xold");
        String newPassword = decrypt(client, passwords, "xnew");
        if (!oldPassword.equals(account.get("pwd").getAsString())) {
            throw new Refusal(403, "Wrong password");
        }
        if (newPassword.isEmpty()) {
            throw new Refusal(400, "No new password");
        }
        account.addProperty("pwd", newPassword);
        return accountReply(account);
    }

    /** 10: the account's password becomes "pri". */
    private JsonObject resetPassword(Client client, JsonObject body) throws Refusal {
        JsonObject account = account(client);
        String password = text(body, "pri");
        if (password.isEmpty()) {
            throw new Refusal(400, "No password");
        }
        account.addProperty("pwd", password);
        return accountReply(account);
    }

    /** Stores the items of each key as uploaded; the reply counts them per key. */
    private JsonObject store(Client client, int type, JsonObject body, String... keys) throws Refusal {
        JsonObject reply = new JsonObject();
        for (String key : keys) {
            JsonArray items = array(body, key);
            for (JsonElement item : items) {
                client.stored(type, key).add(item.getAsJsonObject());
            }
            reply.addProperty(key, items.size());
        }
        return reply;
    }

    /** 12: the whole table of frequent networks, replacing the last one. */
    private JsonObject frequents(Client client, JsonObject body) throws Refusal {
        client.stored(12, "fre").clear();
        return store(client, 12, body, "fre");
    }

    /** 2 (update) and 3 (final): the result "app" of transaction "tid", replacing an earlier one. */
    private JsonObject testResult(Client client, int type, JsonObject body) throws Refusal {
        JsonObject result = object(body, "app");
        if (!result.has("tid")) {
            throw new Refusal(400, "No transaction id");
        }
        long transactionId = result.get("tid").getAsLong();
        JsonObject kept = result.deepCopy();
        kept.addProperty("typ", type);
        client.results.put(transactionId, kept);
        JsonObject reply = new JsonObject();
        reply.addProperty("tid", transactionId);
        return reply;
    }

    /** 4: hands over the actions queued for the client ("why": sync or check). */
    private JsonObject actions(Client client, JsonObject body) throws Refusal {
        String why = text(body, "why");
        if (!why.equals("sync") && !why.equals("check")) {
            throw new Refusal(400, "Unknown reason: " + why);
        }
        JsonObject reply = new JsonObject();
        reply.add("acts", client.pendingActions.deepCopy());
        while (client.pendingActions.size() > 0) {
            client.pendingActions.remove(0);
        }
        return reply;
    }

    /**
     * 14: the approved networks within "ran" m of lat/lng, nearest first, "seg.siz" of them after
     * the "seg.cur" already received.
     */
    private JsonObject preapproval(JsonObject body) throws Refusal {
        double latitude = body.get("lat").getAsDouble();
        double longitude = body.get("lng").getAsDouble();
        double range = body.get("ran").getAsDouble();
        JsonObject segment = object(body, "seg");
        int skip = segment.get("cur").getAsInt();
        int size = segment.get("siz").getAsInt();
        List<JsonObject> inRange = new ArrayList<>();
        for (JsonObject network : mNetworks) {
            if (network.get("sta").getAsInt() == 1 && distance(latitude, longitude, network) <= range) {
                inRange.add(network);
            }
        }
        inRange.sort((a, b) -> Double.compare(distance(latitude, longitude, a), distance(latitude, longitude, b)));
        JsonArray networks = new JsonArray();
        for (int i = skip; i < inRange.size() && i < skip + size; i++) {
            networks.add(inRange.get(i).deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("pre", networks);
        return reply;
    }

    /** 17: the assets changed after "lst" (s), 0 for all, each with the URL this server serves it at. */
    private JsonObject assets(JsonObject body) {
        long since = body.get("lst").getAsLong();
        JsonArray assets = new JsonArray();
        if (since < mStartSeconds) {
            for (String name : mAssets.keySet()) {
                JsonObject asset = new JsonObject();
                asset.addProperty("nam", name);
                asset.addProperty("url", getUrl() + "assets/" + name);
                assets.add(asset);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("ast", assets);
        return reply;
    }

    /** 19 and 39: the stored trader or signature "sin", under key. */
    private JsonObject echo(Map<Long, JsonObject> items, String key, JsonObject body) throws Refusal {
        if (!body.has("sin")) {
            throw new Refusal(400, "No id");
        }
        JsonObject item = items.get(body.get("sin").getAsLong());
        if (item == null) {
            throw new Refusal(404, "No " + key + " " + body.get("sin").getAsLong());
        }
        JsonObject reply = new JsonObject();
        reply.add(key, item.deepCopy());
        return reply;
    }

    /**
     * 38: for the phone number "ter", issues a code when "qua" is empty ("mid" 1000, "sms"), else
     * checks "qua" against the code issued ("mid" 1001 confirmed, 1002 wrong).
     */
    private JsonObject smsCode(Client client, JsonObject body) throws Refusal {
        String phone = text(body, "ter");
        String code = text(body, "qua");
        if (phone.isEmpty()) {
            throw new Refusal(400, "No phone number");
        }
        JsonObject reply = new JsonObject();
        if (code.isEmpty()) {
            int issued = 100000 + mRandom.nextInt(900000);
            client.smsCodes.put(phone, issued);
            reply.addProperty("mid", SMS_ISSUED);
            reply.addProperty("sms", issued);
        } else if (client.smsCodes.containsKey(phone) && Integer.toString(client.smsCodes.get(phone)).equals(code)) {
            client.smsCodes.remove(phone);
            reply.addProperty("mid", SMS_CONFIRMED);
        } else {
            reply.addProperty("mid", SMS_WRONG);
        }
        return reply;
    }

    //---- Helpers ----//

    private Client client(String token) {
        return mClients.computeIfAbsent(token, t -> new Client());
    }

    private void putSetting(String number, JsonElement value) {
        mSettings.add(number, value);
        mSettingRevisions.put(number, ++mRevision);
    }

    private JsonObject account(Client client) throws Refusal {
        if (client.account == null) {
            throw new Refusal(404, "No account provisioned from this client");
        }
        return mAccounts.get(client.account);
    }

    private static JsonObject accountReply(JsonObject account) {
        JsonObject reply = new JsonObject();
        reply.add("aid", account.get("aid"));
        reply.add("usr", account.get("usr"));
        return reply;
    }

    /** A value the library encrypted under the client's key and IV (BxCrypto's server form). */
    private static String decrypt(Client client, JsonObject holder, String name) throws Refusal {
        if (!holder.has(name)) {
            throw new Refusal(400, "No " + name);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256(client.key), "AES"),
                    new IvParameterSpec(Arrays.copyOf(sha256(client.iv), 16)));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(holder.get(name).getAsString()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Refusal(400, "Cannot decrypt " + name + " with this client's key");
        }
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Great-circle distance in m from a position to a network's lat/lng (haversine). */
    private static double distance(double latitude, double longitude, JsonObject network) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(network.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(network.get("lng").getAsDouble() - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    private static JsonObject object(JsonObject body, String name) throws Refusal {
        if (!body.has(name) || !body.get(name).isJsonObject()) {
            throw new Refusal(400, "No " + name);
        }
        return body.getAsJsonObject(name);
    }

    private static JsonArray array(JsonObject body, String name) throws Refusal {
        if (!body.has(name) || !body.get(name).isJsonArray()) {
            throw new Refusal(400, "No " + name);
        }
        return body.getAsJsonArray(name);
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    /** GET /assets/<name>: the asset's bytes, as many as its size. */
    private int asset(HttpExchange exchange) throws IOException, Refusal {
        String path = exchange.getRequestURI().getPath();
        Integer size = path.startsWith("/assets/") ? mAssets.get(path.substring("/assets/".length())) : null;
        if (size == null) {
            throw new Refusal(404, "No asset at " + path);
        }
        byte[] bytes = new byte[size];
        mRandom.nextBytes(bytes);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return 200;
    }

    private static JsonObject error(String reason) {
        JsonObject error = new JsonObject();
        error.add("err", new JsonPrimitive(reason));
        return error;
    }

    private int send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = mGson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }
}
