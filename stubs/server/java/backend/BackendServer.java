/*
 * Stand-in for the app's backend server: a small working replacement that answers every URL the app
 * calls (api/...), serves the FAQ page (faq.html, from stubs/server/faq.html) and the city and avatar
 * images (images/<name>). It keeps its state in memory, starts from stubs/server/seed.json and serves
 * the placeholder images in stubs/server/images.
 * Tests start it in-process with BackendServer.start(port); on its own it runs through main.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {

    private static final String SUCCESS = "1111";
    private static final String FAILURE = "0000";
    /** The calls that need a user key besides the access key. */
    private static final Set<String> USER_CALLS = new HashSet<>(Arrays.asList("get_fares", "get_history",
            "set_history", "feedback", "logout", "update_profile", "change_password"));
    /** The calls whose refusals the app reads from an "error" array. */
    private static final Set<String> ERROR_ARRAY_CALLS = new HashSet<>(Arrays.asList("set_history", "feedback"));

    private final HttpServer mServer;
    private final File mRoot = new File("stubs/server");
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    private String mPublicKey;
    private final List<Map<String, String>> mCities = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> mFares = new HashMap<>();
    private final List<Map<String, String>> mUsers = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> mHistory = new HashMap<>();
    private final List<Map<String, String>> mFeedback = new ArrayList<>();
    private final List<Map<String, String>> mAppVersions = new ArrayList<>();
    private final List<String> mPasswordResets = new ArrayList<>();
    private final Set<String> mAccessKeys = new HashSet<>();
    /** Issued user key -> user id. */
    private final Map<String, String> mUserKeys = new HashMap<>();
    private final Map<String, byte[]> mAvatars = new HashMap<>();

    private BackendServer(int port) throws IOException {
        reset();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) and returns it running. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.mServer.start();
        return backend;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in listening on http://localhost:" + backend.getPort() + "/");
    }

    // ---------------------------------------------------------------------------------------------
    // What the server holds, for tests
    // ---------------------------------------------------------------------------------------------

    /** Drops everything the server learned and loads seed.json again. */
    public synchronized void reset() throws IOException {
        mCities.clear();
        mFares.clear();
        mUsers.clear();
        mHistory.clear();
        mFeedback.clear();
        mAppVersions.clear();
        mPasswordResets.clear();
        mAccessKeys.clear();
        mUserKeys.clear();
        mAvatars.clear();
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File(mRoot, "seed.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        mPublicKey = seed.get("public_key").getAsString();
        for (JsonElement element : seed.getAsJsonArray("cities")) {
            JsonObject city = element.getAsJsonObject();
            List<Map<String, String>> fares = new ArrayList<>();
            for (JsonElement fare : city.getAsJsonArray("fares")) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("id", fare.getAsJsonObject().get("id").getAsString());
                row.put("city_slug", city.get("city_slug").getAsString());
                row.putAll(toMap(fare.getAsJsonObject()));
                fares.add(row);
            }
            city.remove("fares");
            mCities.add(toMap(city));
            mFares.put(city.get("city_slug").getAsString(), fares);
        }
        for (JsonElement user : seed.getAsJsonArray("users")) {
            mUsers.add(toMap(user.getAsJsonObject()));
        }
    }

    /** The history rows stored for a user id, in the order they came. */
    public synchronized List<Map<String, String>> getHistory(String userId) {
        return copy(mHistory.getOrDefault(userId, Collections.emptyList()));
    }

    /** Each feedback as user_id, user_email and feedback. */
    public synchronized List<Map<String, String>> getFeedback() {
        return copy(mFeedback);
    }

    /** Each app version report as unique_id, device_token, version and city_slug. */
    public synchronized List<Map<String, String>> getAppVersions() {
        return copy(mAppVersions);
    }

    /** The e-mails a password reset was recorded for. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(mPasswordResets);
    }

    /** A copy of the user with this e-mail (id, email, password, full_name, mobile, avatar, ...), or null. */
    public synchronized Map<String, String> getUserByEmail(String email) {
        Map<String, String> user = findUser("email", email);
        return user == null ? null : new LinkedHashMap<>(user);
    }

    /**
     * Gives a city a new update_fares_id and replaces its fares with rows of kilometer,
     * start_meter_point, end_meter_point, day_fare and night_fare (ids and dates are added).
     */
    public synchronized void setCityFares(String citySlug, String updateFaresId, List<Map<String, String>> rows) {
        findCity(citySlug).put("update_fares_id", updateFaresId);
        int id = 0;
        for (List<Map<String, String>> fares : mFares.values()) {
            for (Map<String, String> fare : fares) {
                id = Math.max(id, Integer.parseInt(fare.get("id")));
            }
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        List<Map<String, String>> fares = new ArrayList<>();
        for (Map<String, String> row : rows) {
            Map<String, String> fare = new LinkedHashMap<>();
            fare.put("id", String.valueOf(++id));
            fare.put("city_slug", citySlug);
            fare.putAll(row);
            fare.put("created", now);
            fare.put("modified", now);
            fares.add(fare);
        }
        mFares.put(citySlug, fares);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                serveImage(exchange, path.substring("/images/".length()));
                return;
            }
            if (path.equals("/faq.html")) {
                send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(mRoot, "faq.html").toPath()));
                return;
            }
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> fields = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, fields, files);
            } else {
                fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String call = path.startsWith("/api/") ? path.substring("/api/".length()) : "";
            Map<String, Object> reply = answer(call, query, fields, files);
            if (ERROR_ARRAY_CALLS.contains(call) && !SUCCESS.equals(reply.get("response_code"))) {
                reply.put("error", Collections.singletonList(reply.get("response_message")));
            }
            send(exchange, 200, "application/json; charset=utf-8", mGson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "application/json; charset=utf-8",
                    mGson.toJson(failure("Server error: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveImage(HttpExchange exchange, String name) throws IOException {
        byte[] data = mAvatars.get(name);
        File file = new File(new File(mRoot, "images"), name);
        if (data == null && !name.contains("/") && !name.contains("..") && file.isFile()) {
            data = Files.readAllBytes(file.toPath());
        }
        if (data == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", data);
        }
    }

    private void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private Map<String, Object> answer(String call, Map<String, String> query, Map<String, String> fields,
                                       Map<String, byte[]> files) {
        if (call.equals("get_access_key")) {
            if (!mPublicKey.equals(query.get("public_key"))) {
                return failure("Invalid public key.");
            }
            String accessKey = newKey();
            mAccessKeys.add(accessKey);
            Map<String, Object> reply = success("Access key issued.");
            reply.put("access_key", accessKey);
            return reply;
        }
        if (!mAccessKeys.contains(query.get("access_key"))) {
            return failure("Invalid access key.");
        }
        Map<String, String> user = null;
        if (USER_CALLS.contains(call)) {
            String userId = mUserKeys.get(query.get("user_key"));
            user = userId == null ? null : findUser("id", userId);
            if (user == null) {
                return failure("Your session has ended. Please log in again.");
            }
        }
        switch (call) {
            case "get_cities":
                return getCities();
            case "update_app_version":
                return updateAppVersion(fields);
            case "login":
                return login(fields);
            case "register":
                return register(fields);
            case "forgot_password":
                return forgotPassword(fields);
            case "get_fares":
                return getFares(user, fields);
            case "get_history":
                return getHistory(user);
            case "set_history":
                return setHistory(user, fields);
            case "feedback":
                return feedback(user, fields);
            case "logout":
                mUserKeys.remove(query.get("user_key"));
                return success("You have been logged out.");
            case "update_profile":
                return updateProfile(user, query.get("user_key"), fields, files);
            case "change_password":
                return changePassword(user, fields);
            default:
                return failure("Unknown call: " + call);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Calls
    // ---------------------------------------------------------------------------------------------

    private Map<String, Object> getCities() {
        List<Map<String, Object>> allCities = new ArrayList<>();
        for (Map<String, String> city : mCities) {
            allCities.add(Collections.singletonMap("City", city));
        }
        Map<String, Object> reply = success("Cities found.");
        reply.put("image_path", imagePath());
        reply.put("all_cities", allCities);
        return reply;
    }

    private Map<String, Object> updateAppVersion(Map<String, String> fields) {
        Map<String, String> city = findCity(fields.get("city_slug"));
        if (city == null) {
            return failure("Unknown city.");
        }
        Map<String, String> version = new LinkedHashMap<>();
        for (String key : new String[]{"unique_id", "device_token", "version", "city_slug"}) {
            version.put(key, value(fields, key));
        }
        mAppVersions.add(version);
        Map<String, Object> reply = success("App version updated.");
        reply.put("updated_city_fares_id", city.get("update_fares_id"));
        return reply;
    }

    private Map<String, Object> login(Map<String, String> fields) {
        Map<String, String> user = findUser("email", value(fields, "username"));
        if (user == null || user.get("password").isEmpty() || !user.get("password").equals(fields.get("password"))) {
            return failure("Invalid e-mail or password.");
        }
        Map<String, Object> reply = success("Login successful.");
        reply.put("user_data", Collections.singletonMap("User", userReply(user, newUserKey(user))));
        return reply;
    }

    private Map<String, Object> register(Map<String, String> fields) {
        String email = value(fields, "email");
        Map<String, String> user;
        if ("Y".equals(fields.get("social"))) {
            String socialType = value(fields, "social_type");
            String socialId = value(fields, "social_id");
            if (socialId.isEmpty()) {
                return failure("The social account has no id.");
            }
            user = null;
            for (Map<String, String> each : mUsers) {
                if (each.get("social_type").equals(socialType) && each.get("social_id").equals(socialId)) {
                    user = each;
                }
            }
            if (user == null && !email.isEmpty()) {
                user = findUser("email", email);
            }
            if (user == null) {
                user = newUser(email, "", value(fields, "full_name"), "", value(fields, "url"));
            }
            user.put("social_type", socialType);
            user.put("social_id", socialId);
        } else {
            if (email.isEmpty() || value(fields, "password").isEmpty() || value(fields, "full_name").isEmpty()
                    || value(fields, "mobile").isEmpty()) {
                return failure("Full name, e-mail, password and mobile are required.");
            }
            if (findUser("email", email) != null) {
                return failure("This e-mail is already registered.");
            }
            user = newUser(email, fields.get("password"), fields.get("full_name"), fields.get("mobile"), "");
        }
        Map<String, Object> reply = success("Registration successful.");
        reply.put("userDetails", userReply(user, newUserKey(user)));
        return reply;
    }

    private Map<String, Object> forgotPassword(Map<String, String> fields) {
        if (findUser("email", value(fields, "email")) == null) {
            return failure("No account is registered with this e-mail.");
        }
        mPasswordResets.add(fields.get("email"));
        return success("Password reset instructions have been sent to your e-mail.");
    }

    private Map<String, Object> getFares(Map<String, String> user, Map<String, String> fields) {
        String citySlug = value(fields, "city_slug");
        if (findCity(citySlug) == null) {
            return failure("Unknown city.");
        }
        user.put("selected_city", citySlug);
        List<Map<String, Object>> cityFare = new ArrayList<>();
        for (Map<String, String> fare : mFares.get(citySlug)) {
            cityFare.add(Collections.singletonMap("Fare", fare));
        }
        Map<String, Object> reply = success("Fares found.");
        reply.put("city_fare", cityFare);
        return reply;
    }

    private Map<String, Object> getHistory(Map<String, String> user) {
        Map<String, Object> reply = success("History found.");
        reply.put("History", mHistory.getOrDefault(user.get("id"), Collections.emptyList()));
        return reply;
    }

    private Map<String, Object> setHistory(Map<String, String> user, Map<String, String> fields) {
        List<Map<String, String>> history = mHistory.computeIfAbsent(user.get("id"), id -> new ArrayList<>());
        List<Map<String, String>> rows = new ArrayList<>();
        try {
            for (JsonElement element : JsonParser.parseString(value(fields, "fare_data")).getAsJsonObject()
                    .getAsJsonArray("History")) {
                JsonObject row = element.getAsJsonObject();
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("id", String.valueOf(history.size() + rows.size() + 1));
                for (String key : new String[]{"app_history_id", "kilometer", "meterpoint", "fare", "time", "type", "city_slug"}) {
                    JsonElement item = row.get(key);
                    entry.put(key, item == null || item.isJsonNull() ? "" : item.getAsString());
                }
                rows.add(entry);
            }
        } catch (RuntimeException e) {
            return failure("The fare data could not be read.");
        }
        history.addAll(rows);
        return success("History saved.");
    }

    private Map<String, Object> feedback(Map<String, String> user, Map<String, String> fields) {
        if (value(fields, "feedback").trim().isEmpty()) {
            return failure("Please enter your feedback.");
        }
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("user_id", user.get("id"));
        entry.put("user_email", value(fields, "user_email"));
        entry.put("feedback", fields.get("feedback"));
        mFeedback.add(entry);
        return success("Thanks for your feedback.");
    }

    private Map<String, Object> updateProfile(Map<String, String> user, String userKey, Map<String, String> fields,
                                              Map<String, byte[]> files) {
        if (value(fields, "full_name").trim().isEmpty() || value(fields, "mobile").trim().isEmpty()) {
            return failure("Full name and mobile are required.");
        }
        user.put("full_name", fields.get("full_name"));
        user.put("mobile", fields.get("mobile"));
        if (files.containsKey("avatar")) {
            String extension = fields.getOrDefault("avatar", "").toLowerCase().endsWith(".png") ? ".png" : ".jpg";
            String name = "avatar_" + user.get("id") + "_" + (mAvatars.size() + 1) + extension;
            mAvatars.put(name, files.get("avatar"));
            user.put("avatar", name);
        }
        Map<String, Object> reply = success("Profile updated.");
        reply.put("userUpdatedDetail", Collections.singletonMap("User", userReply(user, userKey)));
        return reply;
    }

    private Map<String, Object> changePassword(Map<String, String> user, Map<String, String> fields) {
        if (!user.get("password").equals(value(fields, "old_password"))) {
            return failure("The old password is wrong.");
        }
        if (value(fields, "new_password").isEmpty()) {
            return failure("The new password is empty.");
        }
        user.put("password", fields.get("new_password"));
        return success("Your password has been changed.");
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private String imagePath() {
        return "http://localhost:" + getPort() + "/images/";
    }

    private Map<String, Object> success(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("response_code", SUCCESS);
        reply.put("response_message", message);
        return reply;
    }

    private Map<String, Object> failure(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("response_code", FAILURE);
        reply.put("response_message", message);
        return reply;
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String newUserKey(Map<String, String> user) {
        String userKey = newKey();
        mUserKeys.put(userKey, user.get("id"));
        return userKey;
    }

    private Map<String, String> newUser(String email, String password, String fullName, String mobile, String avatar) {
        int id = 0;
        for (Map<String, String> each : mUsers) {
            id = Math.max(id, Integer.parseInt(each.get("id")));
        }
        Map<String, String> user = new LinkedHashMap<>();
        user.put("id", String.valueOf(id + 1));
        user.put("email", email);
        user.put("password", password);
        user.put("full_name", fullName);
        user.put("mobile", mobile);
        user.put("avatar", avatar);
        user.put("selected_city", "");
        user.put("social_type", "");
        user.put("social_id", "");
        mUsers.add(user);
        return user;
    }

    /** The User shape the app reads; the avatar is a full URL (an uploaded or seeded one lives under image_path). */
    private Map<String, String> userReply(Map<String, String> user, String userKey) {
        String avatar = user.get("avatar");
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("id", user.get("id"));
        reply.put("user_key", userKey);
        reply.put("email", user.get("email"));
        reply.put("full_name", user.get("full_name"));
        reply.put("avatar", avatar.isEmpty() || avatar.startsWith("http") ? avatar : imagePath() + avatar);
        reply.put("mobile", user.get("mobile"));
        reply.put("selected_city", user.get("selected_city"));
        return reply;
    }

    private Map<String, String> findUser(String key, String value) {
        for (Map<String, String> user : mUsers) {
            if (user.get(key).equalsIgnoreCase(value)) {
                return user;
            }
        }
        return null;
    }

    private Map<String, String> findCity(String citySlug) {
        for (Map<String, String> city : mCities) {
            if (city.get("city_slug").equals(citySlug)) {
                return city;
            }
        }
        return null;
    }

    private static String value(Map<String, String> fields, String key) {
        return fields.getOrDefault(key, "");
    }

    private static Map<String, String> toMap(JsonObject object) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            map.put(entry.getKey(), entry.getValue().getAsString());
        }
        return map;
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> rows) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> row : rows) {
            list.add(new LinkedHashMap<>(row));
        }
        return list;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Decodes name=value pairs of a query string or a form-encoded body (UTF-8). */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Splits a multipart/form-data body at its boundary. Text parts go to fields; a file part's
     * bytes go to files and its file name to fields under the part's name.
     */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        if (boundary.contains(";")) {
            boundary = boundary.substring(0, boundary.indexOf(';'));
        }
        byte[] delimiter = ("--" + boundary.replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0 || (body.length > partStart + 1 && body[partStart] == '-' && body[partStart + 1] == '-')) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (fileName != null) {
                files.put(name, content);
                fields.put(name, fileName);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerParam(String headers, String param) {
        String marker = " " + param + "=\"";
        int index = headers.indexOf(marker);
        if (index < 0) {
            marker = ";" + param + "=\"";
            index = headers.indexOf(marker);
        }
        if (index < 0) {
            return null;
        }
        int from = index + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
