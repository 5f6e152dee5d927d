package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's backend server (https://api-balancer.example:8080/db/rest/...) and for its push and mail hosts:
 * in memory on port 8080 of the loopback address api-balancer.example points at (127.0.0.1 by default), over TLS with
 * the key of the certificate the app bundles (backend.p12 beside this file). Pushes wait per device token at GET /standin/pushes?token=T (handed out and emptied),
 * confirmation codes are logged and readable at GET /standin/mail?email=E; GET /standin/confirm?email=E is the mail's
 * link, confirming outside the app.
 */
public class BackendServer {

    public static final int PORT = 8080;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /** Radius of the helpers told about a new aid request; the app searches requests within the same. */
    private static final double NOTIFY_DISTANCE_KM = 10;

    private static HttpsServer server;
    /** Kept across stop() and start(): a restarted stand-in still holds its data. */
    private static BackendServer backend;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, AidRequest> aids = new LinkedHashMap<>();
    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private final Map<Integer, EventChat> eventChats = new LinkedHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, JsonArray> pushes = new HashMap<>();
    private final Map<String, String> mails = new HashMap<>();
    private int lastId;
    private long lastMessageId;

    private static class User {
        int id;
        String authKey, name, type, email, password, facebookUserId, regId, code;
        JsonElement facebookHash;
        boolean confirmed, active;
        Double latitude, longitude;
        List<String> languages = new ArrayList<>();
        Set<Integer> subCategories = new LinkedHashSet<>();
    }

    private static class AidRequest {
        int id, subcategoryId, refugeeId, volunteerId;
        double latitude, longitude;
        String additionalInfo, infoLanguageCode, refugeeLanguage, volunteerLanguage;
        long postTime;
        Set<Integer> notified = new LinkedHashSet<>(), declined = new LinkedHashSet<>();
    }

    private static class Event {
        int id, organisationId, durationInMinutes, maxParticipants;
        String name, description, infoLink, locationString;
        long date;
        double latitude, longitude;
        Set<Integer> participants = new LinkedHashSet<>();
    }

    private static class EventChat {
        int id, eventId, organisationId, userId;
        String organisationLanguageCode, userLanguageCode;
    }

    /** An answer other than 2xx. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    /** The loopback address api-balancer.example points at in this JVM (the hosts-file setting), else 127.0.0.1. */
    private static InetAddress address() {
        try {
            InetAddress address = InetAddress.getByName("api-balancer.example");
            if (address.isLoopbackAddress()) return address;
        } catch (UnknownHostException unset) {
            // no setting: the plain loopback address
        }
        return InetAddress.getLoopbackAddress();
    }

    public static synchronized void start() {
        if (server != null) return;
        try (Socket ignored = new Socket(address(), PORT)) {
            return;
        } catch (IOException free) {
            // nobody serves the port yet
        }
        try {
            if (backend == null) backend = new BackendServer();
            server = HttpsServer.create(new InetSocketAddress(address(), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server.createContext("/db/rest/", backend::handle);
            server.createContext("/standin/", backend::handleStandin);
            server.start();
            System.out.println("Backend stand-in listening on https://" + address().getHostAddress() + ":" + PORT + "/db/rest/");
        } catch (BindException e) {
            server = null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** TLS with the key pair in backend.p12, whose certificate the app bundles as its only trust anchor. */
    private static SSLContext tls() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("backend.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "standin".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            // One engine now sets up the JDK's TLS tables before Robolectric adds its own security provider.
            context.createSSLEngine();
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) {
        start();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String answer;
        int code = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement in = body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
            JsonElement out = route(ex.getRequestMethod(), ex.getRequestURI().getPath().split("/"),
                    query(ex.getRequestURI().getRawQuery()), in);
            answer = out == null ? "" : gson.toJson(out);
        } catch (Status s) {
            code = s.code;
            answer = "";
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 400;
            answer = "";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        send(ex, code, answer);
    }

    /** The push host's and mail host's part: GET /standin/pushes?token=T, GET /standin/mail?email=E, GET /standin/confirm?email=E. */
    private synchronized void handleStandin(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        if (path.equals("/standin/pushes")) {
            JsonArray queued = pushes.remove(q.get("token"));
            send(ex, 200, gson.toJson(queued == null ? new JsonArray() : queued));
        } else if (path.equals("/standin/mail") && mails.containsKey(q.get("email"))) {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            send(ex, 200, mails.get(q.get("email")));
        } else if (path.equals("/standin/confirm") && byEmail(q.get("email")) != null && byEmail(q.get("email")).code != null) {
            // the mail's confirmation link: confirmed outside the app, which learns it by push
            User u = byEmail(q.get("email"));
            u.confirmed = true;
            u.code = null;
            push(u, "USER_CONFIRMED", JsonNull.INSTANCE);
            send(ex, 200, "");
        } else {
            send(ex, 404, "");
        }
    }

    private static void send(HttpExchange ex, int code, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().putIfAbsent("Content-Type", List.of("application/json; charset=utf-8"));
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** path is "", "db", "rest", then the resource, an id or name, a method. */
    private JsonElement route(String method, String[] path, Map<String, String> q, JsonElement in) {
        String resource = path.length > 3 ? path[3] : "";
        String id = path.length > 4 ? path[4] : null;
        String sub = path.length > 5 ? path[5] : null;
        String key = method + " " + resource + (id == null ? "" : isInt(id) ? "/{id}" : "/" + id) + (sub == null ? "" : isInt(sub) ? "/{id}" : "/" + sub);
        switch (key) {
            case "POST user": return createUser(in.getAsJsonObject());
            case "PUT user/checkEmail": return new JsonPrimitive(byEmail(str(in, "email")) == null);
            case "PUT user/login": return login(in.getAsJsonObject());
            case "PUT user/facebook-login": return facebookLogin(in.getAsJsonObject());
            case "PUT user/{id}/confirmEmail": return confirmEmail(user(id), in.getAsJsonObject());
            case "GET user/{id}/resendEmail": mail(authorized(id, q));
                return null;
            case "PUT user/{id}/changeEmail": return changeEmail(authorized(id, q), str(in, "email"));
            case "PUT user/{id}/changeType": authorized(id, q).type = in.getAsString();
                return null;
            case "PUT user/{id}/regId": authorized(id, q).regId = str(in, "regId");
                return null;
            case "PUT user/{id}/location": return setLocation(authorized(id, q), in.getAsJsonObject());
            case "PUT user/{id}/active": return setActive(authorized(id, q), in.getAsBoolean());
            case "POST user/{id}/language":
            case "DELETE user/{id}/language":
            case "PUT user/{id}/language": return languages(method, authorized(id, q), in);
            case "POST user/{id}/category": authorized(id, q).subCategories.add(in.getAsInt());
                return null;
            case "DELETE user/{id}/category": authorized(id, q).subCategories.remove(in.getAsInt());
                return null;
            case "POST aid": return createAid(byKey(q.get("key")), in.getAsJsonObject());
            case "GET aid": return searchAids(authorized(q.get("userId"), q), q);
            case "PUT aid/{id}": return answerAid(authorized(q.get("userId"), q), aids.get(Integer.parseInt(id)),
                    in.getAsString());
            case "DELETE aid/{id}": return deleteAid(authorized(q.get("userId"), q), Integer.parseInt(id));
            case "POST chat": return chatMessage(authorized(q.get("userId"), q), in.getAsJsonObject());
            case "POST chat/{id}/location": return chatLocation(authorized(q.get("userId"), q), Integer.parseInt(id), in);
            case "DELETE chat/eventChat/{id}": return deleteEventChat(authorized(q.get("userId"), q), Integer.parseInt(sub));
            case "POST event": return saveEvent(byKey(q.get("key")), new Event(), in.getAsJsonObject());
            case "PUT event/{id}": return updateEvent(authorized(q.get("userId"), q), event(id), in.getAsJsonObject());
            case "GET event": return searchEvents(q);
            case "DELETE event/{id}": return deleteEvent(authorized(q.get("userId"), q), event(id));
            case "POST event/{id}/participation": return participate(bodyUser(in), event(id));
            case "DELETE event/{id}/participation": return unregister(bodyUser(in), event(id));
            case "POST event/{id}/chat": return eventChatJson(eventChatOf(event(id), bodyUser(in)));
            case "POST event/{id}/broadcast": return broadcast(authorized(q.get("userId"), q), event(id), in.getAsJsonObject());
            default: throw new Status(404);
        }
    }

    private static boolean isInt(String s) {
        return s.matches("-?\\d+");
    }

    private static String str(JsonElement o, String name) {
        JsonElement e = o.getAsJsonObject().get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    // ---- users

    private User user(String id) {
        User u = users.get(Integer.parseInt(id));
        if (u == null) throw new Status(404);
        return u;
    }

    private User authorized(String id, Map<String, String> q) {
        User u = users.get(id == null ? -1 : Integer.parseInt(id));
        if (u == null || !u.authKey.equals(q.get("key"))) throw new Status(401);
        return u;
    }

    private User byKey(String key) {
        for (User u : users.values()) if (u.authKey.equals(key)) return u;
        throw new Status(401);
    }

    private User bodyUser(JsonElement in) {
        JsonObject o = in.getAsJsonObject();
        return authorized(str(o, "id"), Map.of("key", String.valueOf(str(o, "authKey"))));
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private User byFacebook(JsonObject login) {
        for (User u : users.values()) {
            if (u.facebookUserId != null && u.facebookUserId.equals(str(login, "facebookUserId"))
                    && u.facebookHash.equals(login.get("authenticationHash"))) return u;
        }
        return null;
    }

    private JsonElement createUser(JsonObject in) {
        User u = new User();
        JsonElement facebook = in.get("facebookLoginData");
        if (facebook != null && !facebook.isJsonNull()) {
            if (byFacebook(facebook.getAsJsonObject()) != null) throw new Status(418);
            u.facebookUserId = str(facebook, "facebookUserId");
            u.facebookHash = facebook.getAsJsonObject().get("authenticationHash");
            u.confirmed = true;
        } else {
            u.email = str(in, "email");
            u.password = str(in, "password");
        }
        u.id = ++lastId;
        u.authKey = UUID.randomUUID().toString();
        u.name = str(in, "userName");
        u.type = str(in, "userType");
        u.regId = str(in, "regId");
        users.put(u.id, u);
        if (u.email != null) mail(u);
        return userJson(u);
    }

    private void mail(User u) {
        u.code = String.format("%06d", random.nextInt(1000000));
        mails.put(u.email, u.code);
        System.out.println("MAIL to " + u.email + ": confirmation code " + u.code);
    }

    private JsonElement confirmEmail(User u, JsonObject in) {
        if (u.code == null || !u.code.equals(str(in, "code"))) throw new Status(401);
        u.confirmed = true;
        u.code = null;
        return null;
    }

    private JsonElement changeEmail(User u, String email) {
        User holder = byEmail(email);
        if (holder != null && holder != u) return new JsonPrimitive(false);
        u.email = email;
        u.confirmed = false;
        mail(u);
        return new JsonPrimitive(true);
    }

    private JsonElement login(JsonObject in) {
        User u = byEmail(str(in, "email"));
        if (u == null || !u.password.equals(str(in, "password"))) throw new Status(401);
        return userData(u);
    }

    private JsonElement facebookLogin(JsonObject in) {
        User u = byFacebook(in);
        if (u == null) throw new Status(401);
        return userData(u);
    }

    private JsonElement setLocation(User u, JsonObject in) {
        u.latitude = num(in, "latitude");
        u.longitude = num(in, "longitude");
        return null;
    }

    private JsonElement setActive(User u, boolean active) {
        if (u.latitude == null) throw new Status(404);
        u.active = active;
        return null;
    }

    private JsonElement languages(String method, User u, JsonElement in) {
        if (method.equals("PUT")) {
            u.languages.clear();
            for (JsonElement l : in.getAsJsonArray()) u.languages.add(str(l, "code"));
        } else if (method.equals("POST")) {
            if (!u.languages.contains(str(in, "code"))) u.languages.add(str(in, "code"));
        } else {
            u.languages.remove(str(in, "code"));
        }
        return null;
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("authKey", u.authKey);
        o.addProperty("userName", u.name);
        o.addProperty("userType", u.type);
        o.addProperty("confirmed", u.confirmed);
        return o;
    }

    private JsonObject userData(User u) {
        JsonObject o = new JsonObject();
        o.add("user", userJson(u));
        if (u.latitude != null) {
            JsonObject l = new JsonObject();
            l.addProperty("latitude", u.latitude);
            l.addProperty("longitude", u.longitude);
            l.addProperty("active", u.active);
            o.add("location", l);
        }
        JsonArray languages = new JsonArray();
        for (String code : u.languages) languages.add(language(code));
        o.add("languages", languages);
        JsonArray own = new JsonArray();
        for (Event e : events.values()) {
            if (e.organisationId == u.id || e.participants.contains(u.id)) own.add(eventInfo(e));
        }
        o.add("events", own);
        o.add("subCategories", gson.toJsonTree(u.subCategories));
        JsonArray infos = new JsonArray();
        for (AidRequest a : aids.values()) if (a.refugeeId == u.id || a.volunteerId == u.id) infos.add(aidInfo(a));
        o.add("aidRequestInfos", infos);
        JsonArray chats = new JsonArray();
        for (EventChat c : eventChats.values()) {
            if (c.organisationId == u.id || c.userId == u.id) chats.add(eventChatInfo(c));
        }
        o.add("eventChats", chats);
        JsonArray received = new JsonArray();
        for (JsonObject msg : messages) {
            if (partners(msg.get("chatId").getAsInt(), msg.get("eventMessage").getAsBoolean()).contains(u.id)) {
                received.add(msg);
            }
        }
        o.add("chatMessages", received);
        return o;
    }

    private static JsonObject language(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    /** A language both speak, else the own first one (or the fallback). */
    private static String commonOrFirst(User own, User other, String fallback) {
        for (String code : own.languages) if (other != null && other.languages.contains(code)) return code;
        return own.languages.isEmpty() ? fallback : own.languages.get(0);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    // ---- pushes

    private void push(User receiver, String type, JsonElement data) {
        if (receiver == null || receiver.regId == null) return;
        JsonObject p = new JsonObject();
        p.addProperty("messageType", type);
        p.addProperty("receiverId", String.valueOf(receiver.id));
        p.addProperty("dataJson", gson.toJson(pushDates(data.deepCopy())));
        pushes.computeIfAbsent(receiver.regId, t -> new JsonArray()).add(p);
    }

    /** Push payloads carry dates as strings, REST answers as epoch millis. */
    private static JsonElement pushDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if ((m.getKey().equals("date") || m.getKey().equals("sendTime")) && m.getValue().isJsonPrimitive()) {
                    m.setValue(new JsonPrimitive(new SimpleDateFormat(DATE_FORMAT).format(m.getValue().getAsLong())));
                } else {
                    pushDates(m.getValue());
                }
            }
        } else if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) pushDates(c);
        }
        return e;
    }

    // ---- aid requests

    private JsonObject aidInfo(AidRequest a) {
        User refugee = users.get(a.refugeeId), volunteer = users.get(a.volunteerId);
        JsonObject o = new JsonObject();
        o.addProperty("requestId", a.id);
        o.addProperty("refugeeId", a.refugeeId);
        o.addProperty("volunteerId", a.volunteerId);
        o.addProperty("refugeeName", refugee == null ? null : refugee.name);
        o.addProperty("volunteerName", volunteer == null ? null : volunteer.name);
        o.addProperty("subCategoryId", a.subcategoryId);
        JsonObject l = new JsonObject();
        l.addProperty("latitude", a.latitude);
        l.addProperty("longitude", a.longitude);
        o.add("location", l);
        if (a.refugeeLanguage != null) o.add("refugeeLanguage", language(a.refugeeLanguage));
        if (a.volunteerLanguage != null) o.add("volunteerLanguage", language(a.volunteerLanguage));
        o.addProperty("additionalInfo", a.additionalInfo);
        return o;
    }

    private JsonElement createAid(User refugee, JsonObject in) {
        AidRequest a = new AidRequest();
        a.id = ++lastId;
        a.refugeeId = refugee.id;
        a.subcategoryId = in.get("subcategoryId").getAsInt();
        a.latitude = num(in, "latitude");
        a.longitude = num(in, "longitude");
        a.additionalInfo = str(in, "additionalInfo");
        a.infoLanguageCode = str(in, "infoLanguageCode");
        a.refugeeLanguage = commonOrFirst(refugee, null, a.infoLanguageCode);
        a.postTime = System.currentTimeMillis();
        aids.put(a.id, a);
        JsonObject info = aidInfo(a);
        for (User h : users.values()) {
            if (h.id != refugee.id && !"REFUGEE".equals(h.type) && h.active && h.latitude != null
                    && h.subCategories.contains(a.subcategoryId)
                    && distanceKm(h.latitude, h.longitude, a.latitude, a.longitude) <= NOTIFY_DISTANCE_KM) {
                a.notified.add(h.id);
                push(h, "NEW_AID_REQUEST", info);
            }
        }
        return info;
    }

    private JsonElement searchAids(User u, Map<String, String> q) {
        double lat = Double.parseDouble(q.get("latitude")), lng = Double.parseDouble(q.get("longitude"));
        double distance = Double.parseDouble(q.get("distance"));
        JsonArray list = new JsonArray();
        for (AidRequest a : aids.values()) {
            if (a.volunteerId == 0 && a.refugeeId != u.id && !a.declined.contains(u.id)
                    && distanceKm(lat, lng, a.latitude, a.longitude) <= distance) {
                JsonObject o = new JsonObject();
                o.addProperty("id", a.id);
                o.addProperty("subcategoryId", a.subcategoryId);
                o.addProperty("refugeeId", a.refugeeId);
                o.addProperty("volunteerId", a.volunteerId);
                o.addProperty("latitude", a.latitude);
                o.addProperty("longitude", a.longitude);
                o.addProperty("additionalInfo", a.additionalInfo);
                o.addProperty("infoLanguageCode", a.infoLanguageCode);
                o.addProperty("postTime", a.postTime);
                list.add(o);
            }
        }
        return list;
    }

    private JsonElement answerAid(User u, AidRequest a, String status) {
        if (a == null) return null;
        if (status.equals("DECLINED")) {
            a.declined.add(u.id);
            return aidInfo(a);
        }
        if (!status.equals("ACCEPTED") || a.volunteerId != 0 || a.refugeeId == u.id) return null;
        User refugee = users.get(a.refugeeId);
        a.volunteerId = u.id;
        a.refugeeLanguage = commonOrFirst(refugee, u, a.refugeeLanguage);
        a.volunteerLanguage = commonOrFirst(u, refugee, a.refugeeLanguage);
        JsonObject info = aidInfo(a);
        push(refugee, "AID_REQUEST_INFO", info);
        for (int other : a.notified) if (other != u.id) push(users.get(other), "AID_REQUEST_GONE", new JsonPrimitive(a.id));
        return info;
    }

    private JsonElement deleteAid(User u, int id) {
        AidRequest a = aids.get(id);
        if (a == null) return null;
        if (a.refugeeId != u.id && a.volunteerId != u.id) throw new Status(401);
        aids.remove(id);
        messages.removeIf(msg -> msg.get("chatId").getAsInt() == id && !msg.get("eventMessage").getAsBoolean());
        if (a.volunteerId == 0) {
            for (int h : a.notified) push(users.get(h), "AID_REQUEST_GONE", new JsonPrimitive(id));
        } else {
            push(users.get(a.refugeeId == u.id ? a.volunteerId : a.refugeeId), "DELETE_AID_REQUEST", new JsonPrimitive(id));
        }
        return null;
    }

    // ---- chats

    /** The two parties of an aid chat (an accepted request) or an event chat; empty if none. */
    private List<Integer> partners(int chatId, boolean event) {
        if (event) {
            EventChat c = eventChats.get(chatId);
            return c == null ? List.of() : List.of(c.organisationId, c.userId);
        }
        AidRequest a = aids.get(chatId);
        return a == null || a.volunteerId == 0 ? List.of() : List.of(a.refugeeId, a.volunteerId);
    }

    private User partner(User u, int chatId, boolean event) {
        List<Integer> parties = partners(chatId, event);
        if (!parties.contains(u.id)) throw new Status(404);
        return users.get(parties.get(0) == u.id ? parties.get(1) : parties.get(0));
    }

    private JsonObject storeMessage(int chatId, boolean event, User sender, String content, String languageCode) {
        JsonObject msg = new JsonObject();
        msg.addProperty("chatId", chatId);
        msg.addProperty("eventMessage", event);
        msg.addProperty("messageId", ++lastMessageId);
        msg.addProperty("content", content);
        msg.addProperty("senderId", sender.id);
        msg.addProperty("languageCode", languageCode);
        msg.addProperty("sendTime", System.currentTimeMillis());
        messages.add(msg);
        return msg;
    }

    private JsonElement chatMessage(User u, JsonObject in) {
        int chatId = in.get("chatId").getAsInt();
        boolean event = in.has("eventMessage") && in.get("eventMessage").getAsBoolean();
        User other = partner(u, chatId, event);
        JsonElement language = in.get("language");
        JsonObject msg = storeMessage(chatId, event, u, str(in, "content"),
                language == null || language.isJsonNull() ? null : str(language, "code"));
        push(other, "CHAT_MESSAGE", msg);
        push(u, "CHAT_MESSAGE", msg);
        return msg;
    }

    private JsonElement chatLocation(User u, int chatId, JsonElement location) {
        User other = partner(u, chatId, false);
        JsonObject o = new JsonObject();
        o.addProperty("chatId", chatId);
        o.add("location", location);
        push(other, "CHAT_LOCATION", o);
        return null;
    }

    private JsonElement deleteEventChat(User u, int chatId) {
        User other = partner(u, chatId, true);
        removeEventChat(eventChats.get(chatId));
        push(other, "DELETE_EVENT_CHAT", new JsonPrimitive(chatId));
        return null;
    }

    private void removeEventChat(EventChat c) {
        eventChats.remove(c.id);
        messages.removeIf(msg -> msg.get("chatId").getAsInt() == c.id && msg.get("eventMessage").getAsBoolean());
    }

    // ---- events

    private Event event(String id) {
        Event e = events.get(Integer.parseInt(id));
        if (e == null) throw new Status(404);
        return e;
    }

    private JsonObject eventJson(Event e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("description", e.description);
        o.addProperty("date", e.date);
        o.addProperty("durationInMinutes", e.durationInMinutes);
        o.addProperty("latitude", e.latitude);
        o.addProperty("longitude", e.longitude);
        o.addProperty("locationString", e.locationString);
        o.addProperty("maxParticipants", e.maxParticipants);
        o.addProperty("currentParticipants", e.participants.size());
        o.addProperty("infoLink", e.infoLink);
        return o;
    }

    private JsonObject eventInfo(Event e) {
        JsonObject o = new JsonObject();
        o.add("event", eventJson(e));
        o.addProperty("organisationName", users.get(e.organisationId).name);
        return o;
    }

    private JsonElement saveEvent(User org, Event e, JsonObject in) {
        if (e.id == 0) {
            e.id = ++lastId;
            e.organisationId = org.id;
            events.put(e.id, e);
        }
        e.name = str(in, "name");
        e.description = str(in, "description");
        try {
            e.date = new SimpleDateFormat(DATE_FORMAT).parse(str(in, "date")).getTime();
        } catch (ParseException | NullPointerException x) {
            throw new Status(400);
        }
        e.durationInMinutes = in.get("durationInMinutes").getAsInt();
        JsonObject location = in.get("location").getAsJsonObject();
        e.latitude = num(location, "latitude");
        e.longitude = num(location, "longitude");
        e.locationString = str(location, "textForm");
        e.maxParticipants = in.get("maxParticipants").getAsInt();
        e.infoLink = str(in, "infoLink");
        return eventJson(e);
    }

    private JsonElement updateEvent(User org, Event e, JsonObject in) {
        if (e.organisationId != org.id) throw new Status(401);
        JsonElement answer = saveEvent(org, e, in);
        for (int p : e.participants) push(users.get(p), "UPDATE_EVENT", eventInfo(e));
        return answer;
    }

    private JsonElement searchEvents(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("latitude")), lng = Double.parseDouble(q.get("longitude"));
        JsonArray list = new JsonArray();
        for (Event e : events.values()) {
            if (distanceKm(lat, lng, e.latitude, e.longitude)
                    <= Double.parseDouble(q.get("distance"))) list.add(eventInfo(e));
        }
        return list;
    }

    private JsonElement deleteEvent(User org, Event e) {
        if (e.organisationId != org.id) throw new Status(401);
        JsonObject info = eventInfo(e);
        events.remove(e.id);
        for (EventChat c : new ArrayList<>(eventChats.values())) if (c.eventId == e.id) removeEventChat(c);
        for (int p : e.participants) push(users.get(p), "DELETE_EVENT", info);
        return info;
    }

    private EventChat eventChatOf(Event e, User u) {
        for (EventChat c : eventChats.values()) if (c.eventId == e.id && c.userId == u.id) return c;
        User org = users.get(e.organisationId);
        EventChat c = new EventChat();
        c.id = ++lastId;
        c.eventId = e.id;
        c.organisationId = org.id;
        c.userId = u.id;
        c.organisationLanguageCode = commonOrFirst(org, u, null);
        c.userLanguageCode = commonOrFirst(u, org, c.organisationLanguageCode);
        if (c.organisationLanguageCode == null) c.organisationLanguageCode = c.userLanguageCode;
        eventChats.put(c.id, c);
        return c;
    }

    private static JsonObject eventChatJson(EventChat c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("eventId", c.eventId);
        o.addProperty("organisationId", c.organisationId);
        o.addProperty("userId", c.userId);
        o.addProperty("organisationLanguageCode", c.organisationLanguageCode);
        o.addProperty("userLanguageCode", c.userLanguageCode);
        return o;
    }

    private JsonObject eventChatInfo(EventChat c) {
        JsonObject o = new JsonObject();
        o.add("eventChat", eventChatJson(c));
        o.addProperty("userName", users.get(c.userId).name);
        o.addProperty("organisationName", users.get(c.organisationId).name);
        return o;
    }

    private JsonElement participate(User u, Event e) {
        if (!e.participants.contains(u.id)) {
            if (e.maxParticipants >= 0 && e.participants.size() >= e.maxParticipants) throw new Status(409);
            e.participants.add(u.id);
        }
        EventChat c = eventChatOf(e, u);
        push(users.get(e.organisationId), "EVENT_CHAT", eventChatInfo(c));
        JsonObject o = new JsonObject();
        o.add("event", eventInfo(e));
        o.add("eventChat", eventChatJson(c));
        return o;
    }

    private JsonElement unregister(User u, Event e) {
        e.participants.remove(u.id);
        for (EventChat c : new ArrayList<>(eventChats.values())) {
            if (c.eventId == e.id && c.userId == u.id) {
                removeEventChat(c);
                push(users.get(c.organisationId), "DELETE_EVENT_CHAT", new JsonPrimitive(c.id));
            }
        }
        return eventInfo(e);
    }

    private JsonElement broadcast(User org, Event e, JsonObject in) {
        if (e.organisationId != org.id) throw new Status(401);
        String to = str(in, "type");
        JsonElement language = in.get("language");
        for (int p : e.participants) {
            User u = users.get(p);
            if ("TO_REFUGEES".equals(to) && !"REFUGEE".equals(u.type)
                    || "TO_VOLUNTEERS".equals(to) && !"VOLUNTEER".equals(u.type)) continue;
            EventChat c = eventChatOf(e, u);
            JsonObject msg = storeMessage(c.id, true, org, str(in, "content"),
                    language == null || language.isJsonNull() ? null : str(language, "code"));
            push(u, "CHAT_MESSAGE", msg);
            push(org, "CHAT_MESSAGE", msg);
        }
        return null;
    }
}
