// Stand-in for the app's record server and licence host (see the class comment below); its licence endpoints always refuse.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's record server and its licence host, which cannot be had here: one small
 * JDK HttpServer on 127.0.0.1. It keeps accounts (register, login) and, per account and in memory,
 * every record uploaded to it (clients, farms, fields, crop seasons, vehicles, guidance tasks,
 * markers and their images, and scout tasks and their details, which only another client of the
 * account uploads), gives each a new server id, marks deletes, and sends back in a sync download
 * what changed since the posted last_sync_date, every table the app's sync reads (empty when
 * nothing changed), in the shapes ApiParams, SyncParser, UpdateDataParser and
 * AccountResponseHandler use. Lists only the server knows (crops, vehicle types and groups, task
 * types, vehicle icons) come from data.json beside this file. JSON is read and written with Gson.
 * Its licence endpoints (under guideUrl) always refuse: they never hand out a key.
 */
public class StubServer implements HttpHandler {

    /**
     * Per uploaded table: table, id key, old and new key of its update_data pair, key of the pair
     * array in update_data, and the keys each record carries in a sync download.
     */
    private static final String[][] TABLES = {
            {"fp_client", "client_id", "client_id", "new_client_id", "fp_client",
                    "client_id client_name account_id"},
            {"fp_farm", "farm_id", "farm_id", "new_farm_id", "fp_farm",
                    "farm_id farm_name client_id account_id"},
            {"fp_field", "field_id", "field_id", "new_field_id", "fp_field",
                    "field_id field_name farm_id boundary_area tilable_area shape_data is_del account_id"},
            {"fp_crop_season", "crop_season_id", "old_crop_season_id", "new_crop_season_id", "fp_crop_season",
                    "crop_season_id crop_id year activity_start activity_end account_id"},
            {"fp_vehicle", "vehicle_id", "old_vehicle_id_id", "new_vehicle_id_id", "fp_vehicle",
                    "vehicle_id name vehicle_type_id vehicle_group_id unit_cost icon width is_del account_id"},
            {"fp_guidance_task", "g_task_id", "old_guidance_task_id", "new_guidance_task_id", "fp_guidance_task",
                    "g_task_id account_id track_name creation_datetime worker_name crop_season_id crop_season_name"
                            + " field_name field_id vehicle_name vehicle_id worked_time worked_area max_speed avg_speed"
                            + " task_type_id task_type_name scout_task_id v_width is_straight left_count right_count"
                            + " route note"},
            {"fp_guidance_task_custom_marker", "g_task_marker_id", "old_g_task_marker_id", "new_g_task_marker_id",
                    "fp_guidance_task_custom_marker_update_data",
                    "g_task_marker_id name latitude longitude notes image_url account_id g_task_id"},
            {"fp_scout_task", "scout_task_id", "old_scout_task_id", "new_scout_task_id", "fp_scout_task",
                    "scout_task_id task_name field_id account_id"},
            {"fp_scout_task_sub_details", "scout_task_sub_id", "old_scout_task_sub_id", "new_scout_task_sub_id",
                    "fp_scout_task_sub_details", "scout_task_sub_id scout_task_id name geometry account_id"},
    };
    private static final String[] LISTS = {"fp_crop", "fp_vehicle_type", "fp_vehicle_group", "fp_task_type"};
    private static final String FULL_SYNC = "0000-00-00 00:00:00";
    /** Numbers are kept as their text, so a value goes back down as it came up. */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

    /** One stored record: the keys as uploaded, plus when it was created and last changed. */
    private static class Rec {
        final String table, id, account;
        final Map<String, Object> data = new LinkedHashMap<String, Object>();
        long created, changed;
        boolean deleted;

        Rec(String table, String id, String account) {
            this.table = table;
            this.id = id;
            this.account = account;
        }
    }

    private final HttpServer server;
    private final Map<String, Object> lists;
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Rec> records = new LinkedHashMap<String, Rec>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, Map<String, String>> forms = new HashMap<String, Map<String, String>>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private long nextId = 1;
    private long lastChange, issued;
    private String nextLicenceRefusal;

    private StubServer(int port) throws IOException {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setLenient(false);
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) GSON.fromJson(readData(), Object.class);
        lists = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the server on the port (0 = any free port), bound to 127.0.0.1 only. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The record server, without a trailing slash: the app's paths begin with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The licence host, with a trailing slash: the app's licence paths have none in front. */
    public String guideUrl() {
        return baseUrl() + "/guide/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Method and path of every request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** The decoded form (or multipart text parts, or query) of the last request to this path, or null. */
    public synchronized Map<String, String> lastForm(String path) {
        return forms.get(path);
    }

    /** For tests only: the next licence endpoint call refuses with this msg (need_off, need_change_device...). */
    public synchronized void setNextLicenceRefusal(String msg) {
        nextLicenceRefusal = msg;
    }

    /** Registers an account; returns its new account id, or null when the e-mail is empty or taken. */
    public synchronized String addAccount(String firstName, String lastName, String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty() || findAccount(email) != null)
            return null;
        String id = String.valueOf(nextId++);
        Map<String, String> a = new LinkedHashMap<String, String>();
        a.put("account_id", id);
        a.put("email", email.trim());
        a.put("firstname", firstName == null ? "" : firstName);
        a.put("lastname", lastName == null ? "" : lastName);
        a.put("password", password);
        accounts.put(id, a);
        return id;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        synchronized (this) {
            Map<String, String> form = new LinkedHashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            requests.add(ex.getRequestMethod() + " " + path);
            Object reply;
            try {
                parseQuery(ex.getRequestURI().getRawQuery(), "UTF-8", form);
                parseBody(ex.getRequestHeaders().getFirst("Content-Type"), body, form, files);
                forms.put(path, form);
                reply = route(path, form, files);
            } catch (Exception e) {
                status = 400;
                reply = map("flag", 0, "success", false, "msg", "Bad request: " + e.getMessage());
            }
            if (reply == null) {
                status = 404;
                type = "text/plain";
                out = "Not found".getBytes("ISO-8859-1");
            } else if (reply instanceof byte[]) {
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                out = (byte[]) reply;
            } else if (reply instanceof String) {
                type = "text/html";
                out = ((String) reply).getBytes("ISO-8859-1");
            } else {
                out = GSON.toJson(reply).getBytes("UTF-8");
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(String path, Map<String, String> form, Map<String, byte[]> files) throws IOException {
        if (path.equals("/api/user/user/user_registration")) return register(form);
        if (path.equals("/api/user/user/user_login")) return login(form);
        if (path.equals("/api/sync-download/sync_download/download_data")) return sync(form);
        if (path.equals("/api/upload/upload_data")) return upload(form, files);
        if (path.equals("/api/user/user/delete_fields")) return delete("fp_field", "field_id", form);
        if (path.equals("/api/user/user/delete_vehicle")) return delete("fp_vehicle", "vehicle_id", form);
        if (path.equals("/guide/api/code/responseCheckout.html") || path.equals("/guide/api/code/checkKey.html")
                || path.equals("/guide/api/code/request_client")) return licence();
        if (path.startsWith("/guide/checkout/"))
            return page("Checkout", "No licence can be bought here: this host is a stand-in and gives out no key.");
        if (path.startsWith("/guide/order/"))
            return page("Order", "No order is known here: this host is a stand-in and gives out no key.");
        // Each listed icon path gets a 32-pixel square of one colour taken from the path's hash,
        // not drawn icon art as a real host sends.
        if (((List<?>) lists.get("fp_vehicle_icons")).contains(path)) return png(path.hashCode() & 0xffffff);
        return images.get(path);
    }

    // ------------------------------------------------------------------ accounts

    private Object register(Map<String, String> form) {
        String id = addAccount(form.get("firstname"), form.get("lastname"), form.get("email"), form.get("password"));
        if (id == null) return map("flag", 0, "msg", "E-mail missing or already registered");
        return map("flag", 1, "msg", "Registered", "register_details", details(accounts.get(id)));
    }

    private Object login(Map<String, String> form) {
        Map<String, String> a = findAccount(form.get("email"));
        if (a == null || !a.get("password").equals(form.get("password")))
            return map("flag", 0, "msg", "Wrong e-mail or password");
        return map("flag", 1, "msg", "Logged in", "login_detail", details(a));
    }

    private Map<String, String> findAccount(String email) {
        for (Map<String, String> a : accounts.values())
            if (email != null && a.get("email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private static Map<String, Object> details(Map<String, String> a) {
        return map("account_id", a.get("account_id"), "email", a.get("email"),
                "firstname", a.get("firstname"), "lastname", a.get("lastname"));
    }

    private void requireAccount(String account) {
        if (account == null || !accounts.containsKey(account))
            throw new IllegalArgumentException("unknown account " + account);
    }

    // ------------------------------------------------------------------ records

    /** Stores each record of sync_data (plain records, or {action, records} entries) and pairs old and new ids. */
    @SuppressWarnings("unchecked")
    private Object upload(Map<String, String> form, Map<String, byte[]> files) {
        Map<String, Object> tables = (Map<String, Object>) ((Map<String, Object>) GSON.fromJson(form.get("sync_data"), Object.class)).get("sync_data");
        Map<String, Object> update = new LinkedHashMap<String, Object>();
        for (String[] t : TABLES) {
            if (!(tables.get(t[0]) instanceof List)) continue;
            List<Object> pairs = new ArrayList<Object>();
            for (Object o : (List<Object>) tables.get(t[0])) {
                Map<String, Object> entry = (Map<String, Object>) o;
                Object recs = entry.containsKey("records") ? entry.get("records") : Collections.singletonList(entry);
                for (Object r : (List<Object>) recs) pairs.add(store(t, (Map<String, Object>) r, form.get("account_id"), files));
            }
            update.put(t[4], pairs);
        }
        return map("flag", 1, "msg", "Success", "update_data", update);
    }

    /** A record whose id is a server id of this account updates it; any other gets a new server id. */
    private Map<String, Object> store(String[] t, Map<String, Object> in, String formAccount, Map<String, byte[]> files) {
        String account = in.containsKey("account_id") ? text(in.get("account_id")) : formAccount;
        requireAccount(account);
        String oldId = text(in.get(t[1]));
        Rec r = find(t[0], oldId, account);
        boolean isNew = r == null;
        if (isNew) {
            r = new Rec(t[0], String.valueOf(nextId++), account);
            records.put(t[0] + " " + r.id, r);
        }
        r.data.putAll(in);
        r.deleted = "1".equals(text(in.get("is_del")));
        byte[] image = files.get(text(in.get("image_key")));
        if (t[0].equals("fp_guidance_task_custom_marker") && image != null) {
            images.put("/images/" + r.id + ".jpg", image);
            r.data.put("image_url", baseUrl() + "/images/" + r.id + ".jpg");
        }
        long when = touch(r);
        if (isNew) r.created = when;
        return map(t[2], oldId, t[3], r.id);
    }

    /** Marks the listed records deleted: their ids joined with commas. */
    private Object delete(String table, String key, Map<String, String> form) {
        String account = form.get("account_id");
        requireAccount(account);
        List<Object> done = new ArrayList<Object>();
        for (String id : text(form.get(key)).split(",")) {
            Rec r = find(table, id, account);
            if (r == null) continue;
            r.deleted = true;
            r.data.put("is_del", "1");
            touch(r);
            done.add(r.id);
        }
        return map("flag", 1, "msg", "Success", "deleted", done);
    }

    private Rec find(String table, String id, String account) {
        Rec r = records.get(table + " " + id);
        return r != null && r.account.equals(account) ? r : null;
    }

    /**
     * Change times are whole seconds, as last_sync_date is; a change made after a sync reply gets a
     * time later than the date that reply gave, even within the same second.
     */
    private long touch(Rec r) {
        r.changed = Math.max(System.currentTimeMillis() / 1000, issued + 1);
        lastChange = Math.max(lastChange, r.changed);
        return r.changed;
    }

    // ------------------------------------------------------------------ sync download

    private Object sync(Map<String, String> form) {
        String account = form.get("account_id");
        requireAccount(account);
        long since = parseDate(form.get("last_sync_date"));
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        boolean full = since == Long.MIN_VALUE;
        for (String table : LISTS)
            out.put(table, full ? Collections.singletonList(map("action", "INSERT", "records", lists.get(table))) : new ArrayList<Object>());
        List<Object> urls = new ArrayList<Object>();
        if (full) for (Object p : (List<?>) lists.get("fp_vehicle_icons")) urls.add(baseUrl() + p);
        out.put("fp_vehicle_icons", Collections.singletonList(map("records", urls)));
        for (String[] t : TABLES) {
            Map<String, List<Object>> byAction = new LinkedHashMap<String, List<Object>>();
            for (Rec r : records.values()) {
                if (!r.table.equals(t[0]) || !r.account.equals(account) || r.changed <= since) continue;
                String action = r.deleted ? "DELETE" : r.created > since ? "INSERT" : "UPDATE";
                // the app inserts unknown ids only: a record changed since it was made (full sync) also goes as UPDATE
                for (String a : action.equals("INSERT") && r.changed > r.created ? new String[]{action, "UPDATE"} : new String[]{action}) {
                    if (!byAction.containsKey(a)) byAction.put(a, new ArrayList<Object>());
                    byAction.get(a).add(down(t, r));
                }
            }
            List<Object> changes = new ArrayList<Object>();
            for (Map.Entry<String, List<Object>> e : byAction.entrySet())
                changes.add(map("action", e.getKey(), "records", e.getValue()));
            out.put(t[0], changes);
        }
        issued = Math.max(Math.max(System.currentTimeMillis() / 1000, lastChange), issued);
        return map("msg", "Success", "last_sync_date", dateFormat.format(new Date(issued * 1000)), "sync_data", out);
    }

    /** A record under the keys the app's parsers read, every value as text. */
    private Map<String, Object> down(String[] t, Rec r) {
        Map<String, Object> d = r.data;
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        for (String k : t[5].split(" ")) o.put(k, text(d.get(k)));
        o.put(t[1], r.id);
        o.put("account_id", r.account);
        if (o.containsKey("is_del")) o.put("is_del", r.deleted ? "1" : "0");
        if (t[0].equals("fp_field")) {
            o.put("field_name", text(d.get("name")));
            if (!d.containsKey("tilable_area")) o.put("tilable_area", text(d.get("boundary_area")));
        } else if (t[0].equals("fp_crop_season")) {
            o.put("activity_start", text(d.get("startActivity")));
            o.put("activity_end", text(d.get("endActivity")));
        } else if (t[0].equals("fp_vehicle")) {
            String icon = text(d.get("icon"));
            o.put("icon", icon.isEmpty() || icon.contains("http") ? icon : baseUrl() + "/icons/" + icon);
        } else if (t[0].equals("fp_guidance_task")) {
            Map<String, String> a = accounts.get(r.account);
            o.put("worker_name", (a.get("firstname") + " " + a.get("lastname")).trim());
            Rec season = find("fp_crop_season", text(d.get("crop_season_id")), r.account);
            o.put("crop_season_name", season == null ? ""
                    : listName("fp_crop", "crop_id", text(season.data.get("crop_id")), "crop_name"));
            o.put("field_name", recName("fp_field", text(d.get("field_id")), r.account));
            o.put("vehicle_name", recName("fp_vehicle", text(d.get("vehicle_id")), r.account));
            o.put("task_type_name", listName("fp_task_type", "task_type_id", text(d.get("task_type_id")), "task_type"));
            if (text(d.get("creation_datetime")).isEmpty())
                o.put("creation_datetime", dateFormat.format(new Date(r.created * 1000)));
        }
        return o;
    }

    private String recName(String table, String id, String account) {
        Rec r = find(table, id, account);
        return r == null ? "" : text(r.data.get("name"));
    }

    @SuppressWarnings("unchecked")
    private String listName(String list, String idKey, String id, String nameKey) {
        for (Object o : (List<Object>) lists.get(list)) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (text(m.get(idKey)).equals(id)) return text(m.get(nameKey));
        }
        return "";
    }

    /** Seconds since 1970 (UTC), or Long.MIN_VALUE for "0000-00-00 00:00:00", none or unreadable: everything. */
    private long parseDate(String date) {
        if (date == null || date.equals(FULL_SYNC)) return Long.MIN_VALUE;
        try {
            return dateFormat.parse(date).getTime() / 1000;
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    // ------------------------------------------------------------------ licence host

    private Object licence() {
        String msg = nextLicenceRefusal == null ? "No licence is given out here" : nextLicenceRefusal;
        nextLicenceRefusal = null;
        return map("success", false, "msg", msg);
    }

    private static String page(String title, String text) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    // ------------------------------------------------------------------ plumbing

    /** A value as the app's getString would see it: text as is, numbers as written, JSON for the rest, "" for none. */
    private static String text(Object v) {
        if (v == null) return "";
        if (v instanceof String) return (String) v;
        if (v instanceof Map || v instanceof List) return GSON.toJson(v);
        return String.valueOf(v);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void parseQuery(String text, String charset, Map<String, String> form) throws IOException {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
    }

    /** A url-encoded form or multipart parts, their text in UTF-8: text parts to form, file parts to files. */
    private static void parseBody(String type, byte[] body, Map<String, String> form, Map<String, byte[]> files) throws IOException {
        String text = new String(body, "ISO-8859-1");
        if (type == null || !type.toLowerCase().startsWith("multipart/")) {
            parseQuery(text.trim(), "UTF-8", form);
            return;
        }
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) throw new IllegalArgumentException("no multipart boundary");
        for (String part : text.split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) continue;
            String content = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, h).contains("filename=")) files.put(n.group(1), content.getBytes("ISO-8859-1"));
            else form.put(n.group(1), new String(content.getBytes("ISO-8859-1"), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** A plain square icon of one colour. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** data.json from the class path, else from stubs/server/stubserver beside the build or the working folder. */
    private static String readData() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("data.json");
        if (in == null) {
            List<File> tries = new ArrayList<File>(Arrays.asList(new File("stubs/server/stubserver/data.json"),
                    new File("stubserver/data.json")));
            try {
                File classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                tries.add(new File(classes, "../../stubs/server/stubserver/data.json"));
            } catch (Exception e) {
                // no code location: the other places only
            }
            for (File f : tries) if (in == null && f.isFile()) in = new FileInputStream(f);
        }
        if (in == null) throw new IOException("stubserver/data.json not found");
        return new String(readAll(in), "UTF-8");
    }
}
