// Stands in for the app's backend, the five *.example hosts it calls: one HTTPS server on 127.0.0.1:443 that answers
// from /standin-data.json filtered by the request and keeps what is posted for the tests (paths don't overlap).
package com.velrozo.muell.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import com.velrozo.muell.ApplicationDefines;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final String KEY = "standin.server.stop";
    private static final Pattern IMG = Pattern.compile("/img/(towns/2|containers)/(\\w+)\\.png");
    private static StandInServer instance;

    public final List<JsonObject> feedback = new CopyOnWriteArrayList<>();
    public final Map<String, JsonObject> registeredDevices = new ConcurrentHashMap<>(); // token -> posted data
    public final List<JsonObject> newsPushRegistrations = new CopyOnWriteArrayList<>();
    public final List<JsonObject> smsReminders = new CopyOnWriteArrayList<>();
    public final List<JsonObject> emailReminders = new CopyOnWriteArrayList<>();
    public final Map<String, String> pins = new ConcurrentHashMap<>(); // phone -> PIN
    public final List<String> requests = new CopyOnWriteArrayList<>(); // "GET host/path user-agent"
    public volatile String calendarSource; // "source" of the last calendar call
    public volatile boolean failAll; // true: 500 to everything

    private final Map<String, JsonObject> towns = new LinkedHashMap<>(); // id -> entry in the data file
    private final Map<String, JsonObject[]> addresses = new HashMap<>(); // id -> {town, street, house or null}
    private final Set<String> containerIds = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final byte[] png;
    private final Runnable stopper;

    /** Starts the server once; a copy that another Robolectric sandbox (class loader) started is replaced. */
    public static synchronized StandInServer start() {
        if (instance == null || System.getProperties().get(KEY) != instance.stopper) {
            Object other = System.getProperties().get(KEY);
            if (other instanceof Runnable) ((Runnable) other).run();
            try {
                instance = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) instance.server.stop(0);
        instance = null;
        System.getProperties().remove(KEY);
    }

    /** Forgets what was kept and switches failAll off. */
    public void clear() {
        feedback.clear(); registeredDevices.clear(); newsPushRegistrations.clear(); smsReminders.clear();
        emailReminders.clear(); pins.clear(); requests.clear(); calendarSource = null; failAll = false;
    }

    private StandInServer() throws Exception {
        InputStream data = StandInServer.class.getResourceAsStream("/standin-data.json");
        if (data == null) data = new FileInputStream("stubs/standin-data.json");
        try (Reader r = new InputStreamReader(data, UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("towns")) {
                JsonObject t = e.getAsJsonObject();
                towns.put(str(t.getAsJsonObject("town"), "id"), t);
                for (JsonObject s : objs(t, "streets")) {
                    addresses.put(str(s, "id"), new JsonObject[]{t, s, null});
                    for (JsonObject h : objs(s, "house_numbers")) addresses.put(str(h, "id"), new JsonObject[]{t, s, h});
                }
                for (JsonObject type : objs(t, "container_types"))
                    for (JsonObject c : objs(type, "containers")) containerIds.add(str(c, "id"));
            }
        }
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) img.setRGB(i % 4, i / 4, 0x2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        png = out.toByteArray();

        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(System.getProperty("standin.keystore", "target/stubs/server.p12")), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        // the first provider's: Conscrypt under Robolectric (SunJSSE's engine fails to start once Conscrypt is installed)
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        stopper = () -> server.stop(0);
        System.getProperties().put(KEY, stopper);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + ex.getRequestHeaders().getFirst("User-Agent"));
            Matcher img = IMG.matcher(path);
            Object r;
            if (failAll) {
                r = 500;
            } else if (img.matches()) {
                boolean known = (img.group(1).equals("containers") ? containerIds : towns.keySet()).contains(img.group(2));
                send(ex, known ? 200 : 404, "image/png", known ? png : new byte[0]);
                return;
            } else {
                try {
                    r = path.startsWith("/api/") ? route(ex, path.substring(5).split("/")) : 404;
                } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                    r = 400; // unreadable body or fields of the wrong JSON type
                }
            }
            String json = r instanceof Integer ? "{\"status\":" + r + "}" : r.toString();
            send(ex, r instanceof Integer ? (Integer) r : 200, "application/json; charset=utf-8", json.getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** The JSON to answer with 200, or an Integer status. */
    private Object route(HttpExchange ex, String[] p) throws Exception {
        String arg = p.length > 1 ? p[1] : "";
        JsonObject in = body(ex), t = towns.get(arg);
        JsonArray list = new JsonArray();
        switch (p[0]) {
            case "towns":
                if (p.length == 1) for (JsonObject town : towns.values()) list.add(town.get("town"));
                else if (t != null) list.add(t.get("town"));
                else return 404;
                return wrap("partner", list);
            case "news":
                if (t == null) return 404;
                Set<String> areas = strs(in, "area_ids");
                for (JsonObject n : objs(t, "news"))
                    if ("1".equals(str(n, "is_area_limited")) ? areas.contains(str(n, "area_id"))
                            : !"1".equals(str(n, "is_address_limited"))
                            || String.valueOf(str(n, "address")).equals(str(in, "address_id")))
                        list.add(n);
                JsonObject news = wrap("news", list);
                news.add("categories", t.get("categories"));
                return news;
            case "containers":
                if (!ApplicationDefines.CONTAINER_AUTHORIZATION.equals(ex.getRequestHeaders().getFirst("Authorization"))) return 401;
                // fall through
            case "feedback_reasons": case "waste_separation": case "faq": case "poi_with_types":
                String key = p[0].equals("containers") ? "container_types" : p[0].equals("poi_with_types") ? "poi" : p[0];
                if (t == null || !t.has(key)) return 404;
                return key.equals("poi") ? t.get(key) : wrap(key, t.get(key));
            case "calendar":
                if (t == null) return 404;
                calendarSource = str(in, "source");
                Set<String> wanted = strs(in, "area_ids");
                for (JsonObject d : objs(t, "dates")) if (wanted.contains(str(d, "area_id"))) list.add(d);
                return wrap("dates", list);
            case "register_device":
                if (str(in, "token") == null) return 400;
                registeredDevices.put(str(in, "token"), in);
                return 200;
            case "feedback":
                feedback.add(in);
                return 200;
            case "news_categories":
                for (String id : strs(in, "town_ids"))
                    if (towns.containsKey(id) && towns.get(id).has("categories")) {
                        JsonObject sub = wrap("id", new JsonPrimitive(Integer.parseInt(id)));
                        sub.add("categories", towns.get(id).get("categories"));
                        list.add(sub);
                    }
                return wrap("towns", list);
            case "news_push_register":
                if (str(in, "token") == null) return 400;
                newsPushRegistrations.add(in);
                return 200;
            case "address":
                if (t == null) return 404;
                for (JsonObject s : objs(t, "streets")) list.add(address(s, s.get("sub").getAsInt()));
                return wrap("address", list);
            case "address_detail":
                JsonObject[] a = addresses.get(arg); // {town entry, street, house number or null}
                if (a == null) return 404;
                JsonObject d = new JsonObject();
                d.addProperty("full_address", str(a[1], "name") + (a[2] != null ? " " + str(a[2], "name") : ""));
                d.addProperty("town", str(a[0].getAsJsonObject("town"), "name"));
                if (a[2] == null) for (JsonObject h : objs(a[1], "house_numbers")) list.add(address(h, 0));
                d.add("house_numbers", list);
                JsonArray trash = new JsonArray();
                for (JsonObject tr : objs(a[0], "trash"))
                    if (strs(a[1], "areas").contains(str(tr, "area_id"))) trash.add(tr);
                d.add("trash", trash);
                return wrap("address", d);
            case "check_phone":
                String phone = str(in, "phone");
                if (phone == null || !phone.matches("\\+?[0-9]+") || !"1".equals(str(in, "consent"))) return 400;
                pins.put(phone, String.format("%04d", random.nextInt(10000)));
                return 200;
            case "add_notification":
                String pin = pins.get(String.valueOf(str(in, "phone")));
                if (pin == null || !pin.equals(str(in, "pin"))) return 403;
                smsReminders.add(in);
                return 200;
            case "add_email_notification":
                if (!String.valueOf(str(in, "email")).contains("@")) return 400;
                emailReminders.add(in);
                return 200;
            default:
                return 404;
        }
    }

    /** The posted JSON: form field "data" or the whole (JSON) body; {} if none. */
    private static JsonObject body(HttpExchange ex) throws Exception {
        String s = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("form-urlencoded")) {
            String data = "";
            for (String kv : s.split("&")) if (kv.startsWith("data=")) data = URLDecoder.decode(kv.substring(5), UTF_8);
            s = data;
        }
        return s.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static JsonObject address(JsonObject src, int sub) {
        JsonObject a = wrap("id", src.get("id"));
        a.add("name", src.get("name"));
        a.addProperty("sub", sub);
        return a;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Set<String> strs(JsonObject o, String key) {
        Set<String> set = new HashSet<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) set.add(e.getAsString());
        return set;
    }

    private static List<JsonObject> objs(JsonObject o, String key) {
        List<JsonObject> l = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) l.add(e.getAsJsonObject());
        return l;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
