/*
 * Stand-in for the app's API server (which can't be had here): a small local HTTP server
 * that answers the app's /api/<name>.json calls from a catalogue (catalogue.json on the
 * class path) and a clock, keeps users in memory, and serves solid-colour PNG images and
 * tiny HLS playlists under /files/.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ApiServer {

    // ---- catalogue model (field names as in catalogue.json) ----

    static final class Catalogue {
        Map<String, List<Slot>> schedules;
        Map<String, List<Category>> types;
        List<Slide> slides;
        Slide banner;
        List<Product> products;
        List<User> users;
    }

    static final class Category {
        String name;
        List<Channel> channels;
    }

    static final class Channel {
        int id, epg_id, kind, archive;
        String name, icon, image, color, about, intro, schedule;
        List<String> qualities;
    }

    /** One entry of a day's schedule template. */
    static final class Slot {
        String start, name, summary, full;
        int program, kind, repeat;
    }

    static final class Slide {
        String image, color, link, title;
    }

    static final class Product {
        String id, name, stream;
    }

    static final class User {
        int id;
        String email, name;
        int birthyear, gender, credit;
        transient String token, code;
        transient boolean codeUsed;
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final Catalogue cat;
    private final Map<String, Channel> channelsById = new HashMap<>();
    private final Map<Integer, Channel> channelsByEpg = new HashMap<>();
    private final Map<String, String> imageColors = new HashMap<>();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersByDevice = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile Clock clock = Clock.systemDefaultZone();

    private ApiServer(HttpServer server) throws IOException {
        this.server = server;
        try (Reader in = new InputStreamReader(
                ApiServer.class.getResourceAsStream("/catalogue.json"), StandardCharsets.UTF_8)) {
            cat = GSON.fromJson(in, Catalogue.class);
        }
        for (List<Category> categories : cat.types.values()) {
            for (Category c : categories) {
                for (Channel ch : c.channels) {
                    channelsById.put(String.valueOf(ch.id), ch);
                    channelsByEpg.put(ch.epg_id, ch);
                    imageColors.put(ch.image, ch.color);
                }
            }
        }
        for (Slide s : cat.slides) {
            imageColors.put(s.image, s.color);
        }
        imageColors.put(cat.banner.image, cat.banner.color);
        for (User u : cat.users) {
            usersByEmail.put(u.email, u);
        }
        server.createContext("/", this::handle);
    }

    // ---- public API ----

    /** Binds to 127.0.0.1:port (0 = any free port) and starts serving. */
    public static ApiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiServer api = new ApiServer(http);
        http.start();
        return api;
    }

    /** Base address without a trailing slash, e.g. "http://127.0.0.1:54321". */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets the clock used for "now". */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** The one-time code last issued for that e-mail, or null. */
    public synchronized String codeFor(String email) {
        User u = usersByEmail.get(email == null ? null : email.trim().toLowerCase(Locale.ROOT));
        return u == null ? null : u.code;
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API server on " + api.address());
        Thread.currentThread().join();
    }

    // ---- dispatch ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.matches("/api/\\w+\\.json")) {
                Map<String, String> p = params(ex);
                Map<String, Object> answer = api(path.substring(5, path.length() - 5), p);
                if (answer != null) {
                    send(ex, "application/json; charset=utf-8",
                            GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (path.matches("/files/images/[\\w.-]+\\.png")) {
                String name = path.substring(14, path.length() - 4);
                send(ex, "image/png", png(64, 36, imageColors.getOrDefault(name, colorOf(name))));
                return;
            } else if (path.matches("/files/streams/[\\w.-]+\\.m3u8")) {
                String name = path.substring(15, path.length() - 5);
                String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                        + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n" + name + "-0.ts\n";
                send(ex, "application/vnd.apple.mpegurl",
                        playlist.getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.sendResponseHeaders(404, -1);
        }
    }

    /** Answers one API call, or null for an unknown endpoint. */
    private Map<String, Object> api(String name, Map<String, String> p) {
        switch (name) {
            case "getiptvchannels": return channels(p.get("type"), p.get("cat"));
            case "getiribarchive": return archive(p.get("id"));
            case "getconductor": return conductor(p.get("channel_id"), p.get("date"));
            case "getintro": return intro(p.get("product"));
            case "getadbanner": return obj("status", true,
                    "banner", obj("image", image(cat.banner.image), "link", cat.banner.link));
            case "sendotp": return sendOtp(p.get("email"));
            case "login": return login(p.get("email"), p.get("code"), p.get("identifier"));
            case "updateprofile": return updateProfile(p);
            case "checksession": {
                User u = session(p.get("user"), p.get("token"));
                return u == null ? needLogin() : profile(u);
            }
            case "getuserinfo": {
                User u = usersByDevice.get(p.get("identifier"));
                return u == null ? fail("No user for this device") : profile(u);
            }
            default: return null;
        }
    }

    // ---- channels and programmes ----

    private Map<String, Object> channels(String type, String catNo) {
        List<Category> categories = cat.types.get(type);
        if (categories == null) {
            return fail("Unknown type");
        }
        int index = parseInt(catNo, 0) - 1;
        List<Object> list = new ArrayList<>();
        if (index >= 0 && index < categories.size()) {
            for (Channel ch : categories.get(index).channels) {
                list.add(channelJson(ch));
            }
        }
        List<Object> slides = new ArrayList<>();
        for (Slide s : cat.slides) {
            slides.add(obj("image", image(s.image), "link", s.link, "title", s.title));
        }
        return obj("status", true, "channels", list, "slides", slides, "slidetime", 4000);
    }

    private Map<String, Object> channelJson(Channel ch) {
        return obj("id", ch.id, "epg_id", ch.epg_id, "name", ch.name, "icon", ch.icon,
                "image", image(ch.image), "q_adaptive", stream(ch.icon), "color", ch.color);
    }

    private Map<String, Object> archive(String id) {
        Channel ch = channelsById.get(id);
        if (ch == null) {
            return fail("Unknown channel");
        }
        Map<String, Object> m = channelJson(ch);
        m.put("about", ch.about);
        m.put("intro", ch.intro);
        m.put("kind", ch.kind);
        for (String q : new String[] {"low", "medium", "high"}) {
            m.put("q_" + q, ch.qualities.contains(q) ? stream(ch.icon + "-" + q) : "");
        }
        m.put("enable_archive", ch.archive);
        List<Object> dates = new ArrayList<>();
        LocalDate today = LocalDate.now(clock);
        for (LocalDate d : epgDates(today)) {
            String label = d.equals(today) ? "Today"
                    : d.equals(today.minusDays(1)) ? "Yesterday"
                    : d.equals(today.plusDays(1)) ? "Tomorrow"
                    : d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            dates.add(obj("date", d.toString(), "label", label));
        }
        m.put("epg_dates", dates);
        return obj("status", true, "channel", m);
    }

    /** Two days back to tomorrow, in date order. */
    private static List<LocalDate> epgDates(LocalDate today) {
        return List.of(today.minusDays(2), today.minusDays(1), today, today.plusDays(1));
    }

    private Map<String, Object> conductor(String epgId, String dateText) {
        Channel ch = channelsByEpg.get(parseInt(epgId, -1));
        if (ch == null) {
            return fail("Unknown channel");
        }
        LocalDate date;
        try {
            date = LocalDate.parse(dateText == null ? "" : dateText);
        } catch (RuntimeException e) {
            return fail("Bad date");
        }
        LocalDate today = LocalDate.now(clock);
        LocalTime now = LocalTime.now(clock);
        List<Object> list = new ArrayList<>();
        if (epgDates(today).contains(date)) {
            List<Slot> slots = cat.schedules.get(ch.schedule);
            for (int i = 0; i < slots.size(); i++) {
                Slot s = slots.get(i);
                LocalTime start = LocalTime.parse(s.start);
                LocalTime end = i + 1 < slots.size()
                        ? LocalTime.parse(slots.get(i + 1).start) : LocalTime.of(23, 59, 59);
                boolean ended = date.isBefore(today) || (date.equals(today) && end.isBefore(now));
                boolean archived = ended && ch.archive == 1;
                int kId = ch.epg_id * 1_000_000 + (int) (date.toEpochDay() % 10_000) * 100 + i;
                LocalTime length = LocalTime.MIDNIGHT.plus(Duration.between(start, end));
                list.add(obj("k_id", kId, "id_channel", ch.id, "id_program", s.program,
                        "name", s.name, "time_start", start.format(TIME),
                        "time_end", end.format(TIME), "length", length.format(TIME),
                        "desc_summary", s.summary, "desc_full", s.full, "id_kind", s.kind,
                        "repeat", s.repeat, "c_status", archived ? 2 : 0,
                        "link", archived ? stream("archive-" + kId) : ""));
            }
        }
        return obj("status", true, "today", date.equals(today), "passed", false,
                "time", now.format(TIME), "list", list);
    }

    private Map<String, Object> intro(String productId) {
        for (Product pr : cat.products) {
            if (pr.id.equals(productId)) {
                return obj("status", true,
                        "product", obj("id", pr.id, "name", pr.name, "link", stream(pr.stream)));
            }
        }
        return fail("Unknown product");
    }

    // ---- profile ----

    private Map<String, Object> sendOtp(String email) {
        String e = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("Please enter a valid e-mail address");
        }
        User u = usersByEmail.get(e);
        if (u == null) {
            u = new User();
            u.id = cat.users.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            u.email = e;
            u.name = "";
            cat.users.add(u);
            usersByEmail.put(e, u);
        }
        u.code = String.valueOf(10000 + random.nextInt(90000));
        u.codeUsed = false;
        System.out.println("OTP for " + e + ": " + u.code);
        return obj("status", true, "msg", "A login code was sent to " + e);
    }

    private Map<String, Object> login(String email, String code, String identifier) {
        User u = usersByEmail.get(email == null ? null : email.trim().toLowerCase(Locale.ROOT));
        if (u == null || u.code == null || u.codeUsed || !u.code.equals(code)) {
            return fail("Wrong code");
        }
        u.codeUsed = true;
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        u.token = HexFormat.of().formatHex(bytes);
        if (identifier != null && !identifier.isEmpty()) {
            usersByDevice.put(identifier, u);
        }
        return profile(u);
    }

    private Map<String, Object> updateProfile(Map<String, String> p) {
        User u = session(p.get("user"), p.get("token"));
        if (u == null) {
            return needLogin();
        }
        if (p.get("name") != null) {
            u.name = p.get("name");
        }
        u.birthyear = parseInt(p.get("birthyear"), u.birthyear);
        u.gender = parseInt(p.get("gender"), u.gender);
        return profile(u);
    }

    /** The user whose current token this is, or null. */
    private User session(String userId, String token) {
        for (User u : cat.users) {
            if (String.valueOf(u.id).equals(userId) && u.token != null && u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private static Map<String, Object> profile(User u) {
        return obj("status", true, "id", String.valueOf(u.id), "_token", u.token, "name", u.name,
                "birthyear", u.birthyear, "gender", u.gender, "credit", u.credit);
    }

    // ---- answer helpers ----

    /** A JSON object from key, value, key, value, ... in that order. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> fail(String msg) {
        return obj("status", false, "msg", msg);
    }

    private static Map<String, Object> needLogin() {
        return obj("status", false, "needlogin", 1, "msg", "Please log in again");
    }

    private String image(String name) {
        return address() + "/files/images/" + name + ".png";
    }

    private String stream(String name) {
        return address() + "/files/streams/" + name + ".m3u8";
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- HTTP helpers ----

    /** Query-string and form-body parameters (the body wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- images ----

    /** A colour "#rrggbb" derived from the name, for images the catalogue doesn't name. */
    private static String colorOf(String name) {
        return String.format("#%06x", name.hashCode() & 0x7f7f7f);
    }

    /** A solid-colour RGB PNG, written by hand. */
    static byte[] png(int width, int height, String color) throws IOException {
        int rgb = Integer.parseInt(color.substring(1), 16);
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        }
        // IHDR: size, 8-bit RGB, deflate, no filter, no interlace
        byte[] header = ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put(new byte[] {8, 2, 0, 0, 0}).array();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(d, "IHDR", header);
        chunk(d, "IDAT", idat.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
