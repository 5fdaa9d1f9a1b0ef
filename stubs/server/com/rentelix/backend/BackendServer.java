/*
 * Stand-in for the carrier's account back end that the app reaches through PagePlusAPI (the
 * "/hootly" OAuth and v2 REST paths). The real service is not available, so this small HTTP server
 * (the JDK's com.sun.net.httpserver) answers the paths the app calls, for real, from an in-memory
 * store seeded from stubs/server/backend-data.json: OAuth tokens (client credentials and password
 * grants), rate plans, the customer (read, update with password check, create), the customer's
 * lines, dealers nearest a point, and a line's orders (list and place). Dates in the data file are
 * days from today, so the seeded plans and balances stay current.
 *
 * Run: main(port) (0 picks a free port) prints the URL it listens on. From tests:
 * BackendServer server = BackendServer.start(0); server.getUrl(); ... server.stop();
 */
package com.rentelix.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** The seed data, relative to the project directory (the working directory of Maven runs). */
    public static final String DATA_FILE = "stubs/server/backend-data.json";

    private static final Pattern ORDERS_PATH = Pattern.compile("/hootly/v2/user/phones/([^/]+)/orders");
    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);
    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final HttpServer mServer;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();

    private final Map<String, String> mClients = new HashMap<>();
    private final JsonArray mRatePlans;
    private final Map<String, JsonObject> mCustomers = new LinkedHashMap<>();
    private final JsonArray mDealers;
    /** Issued access token -> user name of the password grant, or "" for a client token. */
    private final Map<String, String> mTokens = new HashMap<>();
    private long mNextOrderId = 1000;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port);
        System.out.println("Back end stand-in listening on " + server.getUrl());
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = a free one), seeded from DATA_FILE. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, Paths.get(DATA_FILE));
    }

    private BackendServer(int port, Path dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = mGson.fromJson(reader, JsonObject.class);
        }
        for (JsonElement element : data.getAsJsonArray("clients")) {
            JsonObject client = element.getAsJsonObject();
            mClients.put(client.get("clientId").getAsString(), client.get("clientSecret").getAsString());
        }
        mRatePlans = data.getAsJsonArray("ratePlans");
        mDealers = data.getAsJsonArray("dealers");
        for (JsonElement element : data.getAsJsonArray("customers")) {
            JsonObject customer = element.getAsJsonObject();
            for (JsonElement line : customer.getAsJsonArray("lines")) {
                JsonArray orders = new JsonArray();
                if (line.getAsJsonObject().has("orders")) {
                    for (JsonElement seeded : line.getAsJsonObject().getAsJsonArray("orders")) {
                        JsonObject order = seeded.getAsJsonObject();
                        order.addProperty("id", mNextOrderId++);
                        order.addProperty("createdAt", epochMillis(order.get("createdAt").getAsInt()));
                        orders.add(order);
                    }
                }
                line.getAsJsonObject().add("orders", orders);
            }
            mCustomers.put(customer.get("username").getAsString(), customer);
        }

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/hootly/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The base URL to give the app, ending in "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    //---- Routing ----//

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status;
            try {
                synchronized (this) {
                    status = route(exchange);
                }
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                    | NumberFormatException e) {
                status = send(exchange, 400, error("invalid_request", "Unreadable request: " + e.getMessage()));
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        } finally {
            exchange.close();
        }
    }

    private int route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();

        if (path.equals("/hootly/oauth/token")) {
            return method.equals("POST") ? issueToken(exchange) : notAllowed(exchange);
        }

        // The plan list is public: the app asks for it at start, before anyone has signed in,
        // with whatever user token it holds.
        if (path.equals("/hootly/v2/plans")) {
            return method.equals("GET") ? plans(exchange) : notAllowed(exchange);
        }

        String owner = tokenOwner(exchange);
        if (owner == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            return send(exchange, 401, error("invalid_token", "Access token missing or not issued here"));
        }

        if (path.equals("/hootly/v2/locateDealer")) {
            return method.equals("GET") ? locateDealer(exchange) : notAllowed(exchange);
        }
        if (path.equals("/hootly/v2/user") && method.equals("POST")) {
            return createCustomer(exchange);
        }

        Matcher orders = ORDERS_PATH.matcher(path);
        boolean userPath = path.equals("/hootly/v2/user") || path.equals("/hootly/v2/user/phones") || orders.matches();
        if (!userPath) {
            return send(exchange, 404, error("not_found", "No such resource: " + path));
        }
        JsonObject customer = mCustomers.get(owner);
        if (customer == null) {
            return send(exchange, 403, error("insufficient_scope", "This needs a customer's token"));
        }

        if (path.equals("/hootly/v2/user")) {
            if (method.equals("GET")) {
                return getCustomer(exchange, customer);
            }
            return method.equals("PUT") ? updateCustomer(exchange, customer) : notAllowed(exchange);
        }
        if (path.equals("/hootly/v2/user/phones")) {
            return method.equals("GET") ? lines(exchange, customer) : notAllowed(exchange);
        }
        JsonObject line = findLine(customer, orders.group(1));
        if (line == null) {
            return send(exchange, 404, error("not_found", "No line " + orders.group(1) + " on this account"));
        }
        if (method.equals("GET")) {
            return listOrders(exchange, line);
        }
        return method.equals("POST") ? placeOrder(exchange, line) : notAllowed(exchange);
    }

    //---- OAuth ----//

    private int issueToken(HttpExchange exchange) throws IOException {
        String[] client = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        if (client == null || !client[1].equals(mClients.get(client[0]))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic");
            return send(exchange, 401, error("invalid_client", "Unknown client or wrong secret"));
        }

        Map<String, String> form = parseForm(readBody(exchange));
        String grantType = form.get("grant_type");
        String owner;
        if ("client_credentials".equals(grantType)) {
            owner = "";
        } else if ("password".equals(grantType)) {
            String username = form.get("username");
            JsonObject customer = username == null ? null : mCustomers.get(username);
            if (customer == null || !customer.get("password").getAsString().equals(form.get("password"))) {
                return send(exchange, 400, error("invalid_grant", "Bad user name or password"));
            }
            owner = username;
        } else {
            return send(exchange, 400, error("unsupported_grant_type", "Grant type " + grantType + " is not supported"));
        }

        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        mTokens.put(token, owner);

        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "bearer");
        return send(exchange, 200, reply);
    }

    /** The owner of the request's bearer token ("" for a client token), or null if not issued here. */
    private String tokenOwner(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        return mTokens.get(header.substring("Bearer ".length()).trim());
    }

    private static String[] basicCredentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring("Basic ".length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    //---- Plans and dealers ----//

    private int plans(HttpExchange exchange) throws IOException {
        JsonObject embedded = new JsonObject();
        embedded.add("ratePlans", mRatePlans.deepCopy());
        JsonObject reply = new JsonObject();
        reply.add("_embedded", embedded);
        return send(exchange, 200, reply);
    }

    private int locateDealer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        if (query.get("latitude") == null || query.get("longitude") == null) {
            return send(exchange, 400, error("invalid_request", "latitude and longitude are required"));
        }
        double latitude = Double.parseDouble(query.get("latitude"));
        double longitude = Double.parseDouble(query.get("longitude"));

        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : mDealers) {
            JsonObject dealer = element.getAsJsonObject();
            double miles = distanceMiles(latitude, longitude,
                    dealer.get("latitude").getAsDouble(), dealer.get("longitude").getAsDouble());

            JsonObject address = new JsonObject();
            for (String key : new String[]{"company", "address1", "city", "state", "postalCode"}) {
                address.add(key, dealer.get(key));
            }
            JsonObject content = new JsonObject();
            content.add("address", address);
            content.add("phoneNumber", dealer.get("phoneNumber"));
            content.add("latitude", dealer.get("latitude"));
            content.add("longitude", dealer.get("longitude"));
            content.addProperty("distance", BigDecimal.valueOf(miles).setScale(1, RoundingMode.HALF_UP));
            found.add(content);
        }
        found.sort(Comparator.comparingDouble(c -> c.get("distance").getAsDouble()));

        JsonArray content = new JsonArray();
        found.forEach(content::add);
        JsonObject reply = new JsonObject();
        reply.add("content", content);
        reply.addProperty("totalElements", found.size());
        return send(exchange, 200, reply);
    }

    /** Great-circle distance in miles (haversine). */
    private static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    //---- Customer ----//

    private int getCustomer(HttpExchange exchange, JsonObject customer) throws IOException {
        JsonObject reply = new JsonObject();
        reply.add("customer", customerJson(customer));
        return send(exchange, 200, reply);
    }

    /** Changes the stored customer when the password sent matches; 204 then, 400 if it does not. */
    private int updateCustomer(HttpExchange exchange, JsonObject customer) throws IOException {
        JsonObject body = readJson(exchange);
        JsonElement password = body.get("password");
        if (password == null || password.isJsonNull()
                || !password.getAsString().equals(customer.get("password").getAsString())) {
            return send(exchange, 400, error("invalid_password", "The password does not match"));
        }
        if (body.has("address") && body.get("address").isJsonObject()) {
            customer.add("address", body.getAsJsonObject("address").deepCopy());
        }
        for (String key : new String[]{"contactNumber", "email", "wantsCommunication"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) {
                customer.add(key, body.get(key));
            }
        }
        return send(exchange, 204, null);
    }

    /** Adds a customer with no lines; the user name is the one sent, or else the e-mail address. */
    private int createCustomer(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        String email = stringOrNull(body, "email");
        String password = stringOrNull(body, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return send(exchange, 400, error("invalid_request", "email and password are required"));
        }
        String username = stringOrNull(body, "username");
        if (username == null || username.isEmpty()) {
            username = email;
        }
        if (mCustomers.containsKey(username)) {
            return send(exchange, 409, error("conflict", "User " + username + " already exists"));
        }

        JsonObject customer = new JsonObject();
        customer.addProperty("username", username);
        customer.addProperty("password", password);
        customer.addProperty("email", email);
        for (String key : new String[]{"contactNumber", "wantsCommunication", "address"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) {
                customer.add(key, body.get(key).deepCopy());
            }
        }
        customer.add("lines", new JsonArray());
        mCustomers.put(username, customer);

        JsonObject reply = new JsonObject();
        reply.add("customer", customerJson(customer));
        return send(exchange, 201, reply);
    }

    private static JsonObject customerJson(JsonObject customer) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"username", "address", "contactNumber", "email", "wantsCommunication"}) {
            if (customer.has(key)) {
                json.add(key, customer.get(key).deepCopy());
            }
        }
        return json;
    }

    //---- Lines ----//

    private int lines(HttpExchange exchange, JsonObject customer) throws IOException {
        boolean withLine = !"false".equals(parseForm(exchange.getRequestURI().getRawQuery()).get("withLine"));

        JsonArray resources = new JsonArray();
        for (JsonElement element : customer.getAsJsonArray("lines")) {
            JsonObject line = element.getAsJsonObject();
            JsonObject account = new JsonObject();
            account.add("mdn", line.get("mdn"));
            JsonObject resource = new JsonObject();
            resource.add("account", account);
            if (withLine) {
                resource.add("line", lineJson(line));
            }
            resources.add(resource);
        }
        JsonObject embedded = new JsonObject();
        embedded.add("customerAccountResources", resources);
        JsonObject reply = new JsonObject();
        reply.add("_embedded", embedded);
        return send(exchange, 200, reply);
    }

    /** A stored line in the shape the app reads: plan, balance, its bundle and its data usage. */
    private static JsonObject lineJson(JsonObject line) {
        JsonObject json = new JsonObject();
        json.add("mdn", line.get("mdn"));
        json.add("status", line.get("status"));
        json.add("ratePlan", line.get("ratePlan"));
        json.add("balance", line.get("balance"));
        if (line.has("expiresOn")) {
            json.addProperty("expiresOn", epochMillis(line.get("expiresOn").getAsInt()));
        }

        if (line.has("bundle")) {
            JsonObject stored = line.getAsJsonObject("bundle");
            JsonObject bundle = new JsonObject();
            bundle.add("formattedVoiceBalance", stored.get("voice"));
            bundle.add("formattedSmsBalance", stored.get("sms"));
            bundle.add("formattedMmsBalance", stored.get("mms"));
            bundle.addProperty("endDate", epochMillis(stored.get("endDate").getAsInt()));
            JsonArray bundles = new JsonArray();
            bundles.add(bundle);
            json.add("bundles", bundles);
        }

        if (line.has("data")) {
            JsonObject data = line.getAsJsonObject("data");
            long base = data.get("baseBytes").getAsLong();
            long used = data.get("usedBytes").getAsLong();

            JsonObject usage = new JsonObject();
            usage.addProperty("formatted", formatBytes(used));
            usage.addProperty("inBytes", used);
            JsonObject remaining = new JsonObject();
            remaining.addProperty("formatted", formatBytes(Math.max(0, base - used)));
            remaining.addProperty("inBytes", Math.max(0, base - used));
            JsonObject baseBalance = new JsonObject();
            baseBalance.addProperty("formatted", formatBytes(base));
            baseBalance.addProperty("inBytes", base);

            JsonObject dataInfo = new JsonObject();
            dataInfo.add("usage", usage);
            dataInfo.add("remainingBalance", remaining);
            dataInfo.add("baseBalance", baseBalance);
            dataInfo.addProperty("lastUpdate", epochMillis(data.get("updated").getAsInt()));
            json.add("dataInfo", dataInfo);
        }
        return json;
    }

    /** Decimal units as the carrier counts them: 375000000 -> "375 MB", 2250000000 -> "2.25 GB". */
    private static String formatBytes(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        BigDecimal value = BigDecimal.valueOf(bytes);
        int unit = 0;
        while (value.compareTo(THOUSAND) >= 0 && unit < units.length - 1) {
            value = value.divide(THOUSAND);
            unit++;
        }
        return value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + " " + units[unit];
    }

    /** The customer's line with this number, written with or without punctuation or a leading 1. */
    private static JsonObject findLine(JsonObject customer, String mdn) {
        String digits = mdn.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        for (JsonElement element : customer.getAsJsonArray("lines")) {
            if (element.getAsJsonObject().get("mdn").getAsString().equals(digits)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    //---- Orders ----//

    private int listOrders(HttpExchange exchange, JsonObject line) throws IOException {
        List<JsonObject> orders = new ArrayList<>();
        for (JsonElement order : line.getAsJsonArray("orders")) {
            orders.add(order.getAsJsonObject());
        }
        orders.sort(Comparator.comparingLong((JsonObject o) -> o.get("createdAt").getAsLong()).reversed());
        JsonArray reply = new JsonArray();
        orders.forEach(o -> reply.add(o.deepCopy()));
        return send(exchange, 200, reply);
    }

    /** Stores an order for the plan named by its product code, priced at the plan's standard price. */
    private int placeOrder(HttpExchange exchange, JsonObject line) throws IOException {
        String productCode = stringOrNull(readJson(exchange), "productCode");
        JsonObject plan = null;
        for (JsonElement element : mRatePlans) {
            if (element.getAsJsonObject().get("code").getAsString().equals(productCode)) {
                plan = element.getAsJsonObject();
            }
        }
        if (plan == null) {
            return send(exchange, 400, error("invalid_request", "Unknown product code " + productCode));
        }

        JsonObject order = new JsonObject();
        order.addProperty("id", mNextOrderId++);
        order.addProperty("createdAt", System.currentTimeMillis());
        order.add("totalAmount", plan.get("standardPrice"));
        order.addProperty("status", "complete");
        order.addProperty("productCode", productCode);
        line.getAsJsonArray("orders").add(order);
        return send(exchange, 201, order.deepCopy());
    }

    //---- Helpers ----//

    /**
     * A date of the seed data, given in days from today (negative: in the past), as epoch
     * milliseconds at noon UTC, so that it is the same calendar day in the US.
     */
    private static long epochMillis(int daysFromToday) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(daysFromToday).atTime(12, 0)
                .toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static String stringOrNull(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private JsonObject readJson(HttpExchange exchange) throws IOException {
        JsonObject body = mGson.fromJson(readBody(exchange), JsonObject.class);
        if (body == null) {
            throw new JsonParseException("empty body");
        }
        return body;
    }

    /** Parses "a=1&b=2" (a form body or a query string), URL-decoding names and values. */
    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static JsonObject error(String code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        error.addProperty("error_description", description);
        return error;
    }

    private int notAllowed(HttpExchange exchange) throws IOException {
        return send(exchange, 405, error("method_not_allowed", exchange.getRequestMethod() + " is not allowed here"));
    }

    private int send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return status;
        }
        byte[] bytes = mGson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        return status;
    }
}
