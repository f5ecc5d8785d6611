/*
 * Stand-in for the back-end servers the app talks to (GAPS.md section 6): the door/robot/coach API
 * (demo.api.example, api.example, smartgym.example over HTTP and HTTPS), the member sync API
 * (sync.example), the update API (update.example, app-server.example), the Baidu cloud face API
 * (aip.baidubce.com), EasyGym (api.easygym.example), S3 and its Cognito sign-in (cn-north-1).
 * One server on 127.0.0.1:443 (HTTPS) and :80 (HTTP) routes by Host header and path. It keeps
 * shops, terminals, members, sync changes, access records, call-backs, orders, tokens and stored
 * objects in memory, loaded at start from data/backend.json, and answers from them and from the
 * request. Host names reach it through the JVM hosts file (jdk.net.hosts.file); its certificate
 * comes from target/stubs/server.p12, made by build/certs.sh.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import stubs.face.FaceFeature;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    public static final String S3_HOST = "s3.cn-north-1.amazonaws.com.cn";
    public static final String FACE_BUCKET = "ocmgym";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final File dataDir;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    // state
    final Set<String> keys = new HashSet<>();
    JsonArray baiduAccount = new JsonArray();
    float matchScore;
    final Map<String, JsonObject> shops = new LinkedHashMap<>();
    private final List<JsonObject> terminals = new ArrayList<>();
    final Map<String, JsonObject> members = new LinkedHashMap<>();
    private final Map<String, Integer> syncNo = new HashMap<>();
    private final List<JsonObject> changes = new ArrayList<>();
    final Set<String> coupons = new HashSet<>();
    final List<JsonObject> trainers = new ArrayList<>();
    final List<JsonObject> lessons = new ArrayList<>();
    final List<JsonObject> apps = new ArrayList<>();
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    final Map<String, String> bracelets = new HashMap<>();
    final Map<String, String> issuedCodes = new HashMap<>();
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private final Map<String, float[]> features = new HashMap<>();
    final Set<String> tokens = new HashSet<>();
    private final Set<String> identities = new HashSet<>();
    private final Set<String> accessKeys = new HashSet<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    final List<Map<String, String>> accessRecords = new ArrayList<>();
    final List<Map<String, String>> callbacks = new ArrayList<>();
    private long logId = System.currentTimeMillis() % 1000000 * 1000;

    public BackendServer() {
        this(new File(System.getProperty("stubs.server.data", "stubs/stubs/server/data")));
    }

    public BackendServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Loads the data file and listens on 127.0.0.1 (HTTPS on 443, HTTP on 80 unless set otherwise). */
    public synchronized void start() throws Exception {
        load();
        InetAddress lo = InetAddress.getByName(System.getProperty("stubs.server.address", "127.0.0.1"));
        executor = Executors.newCachedThreadPool();
        https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("stubs.server.https.port", 443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("stubs.server.http.port", 80)), 50);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this::handle);
            s.setExecutor(executor);
            s.start();
        }
    }

    public synchronized void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        https = null;
        http = null;
    }

    private SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("stubs.server.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.server.keystore", "target/stubs/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void load() throws IOException {
        JsonObject d = JsonParser.parseString(Files.readString(new File(dataDir, "backend.json").toPath())).getAsJsonObject();
        d.getAsJsonArray("keys").forEach(k -> keys.add(k.getAsString()));
        baiduAccount = d.getAsJsonArray("baidu_account");
        matchScore = d.get("match_score").getAsFloat();
        for (JsonElement e : d.getAsJsonArray("shops")) {
            JsonObject s = e.getAsJsonObject();
            shops.put(s.get("shop_id").getAsString(), s);
            syncNo.put(s.get("shop_id").getAsString(), 1);
        }
        d.getAsJsonArray("terminals").forEach(e -> terminals.add(e.getAsJsonObject()));
        d.getAsJsonArray("coupons").forEach(e -> coupons.add(e.getAsString()));
        d.getAsJsonArray("trainers").forEach(e -> trainers.add(e.getAsJsonObject()));
        d.getAsJsonArray("lessons").forEach(e -> lessons.add(e.getAsJsonObject()));
        for (JsonElement e : d.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            List<String> urls = new ArrayList<>();
            for (JsonElement f : m.remove("faces").getAsJsonArray()) {
                String key = "faces/" + f.getAsString();
                putObject(FACE_BUCKET, key, Files.readAllBytes(new File(dataDir, f.getAsString()).toPath()));
                urls.add(objectUrl(FACE_BUCKET, key));
            }
            m.addProperty("face", String.join(",", urls));
            members.put(m.get("card_no").getAsString(), m);
        }
        for (JsonElement e : d.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            String key = a.get("name").getAsString() + "/" + a.get("file").getAsString();
            putObject("ocmapp", key, Files.readAllBytes(new File(dataDir, a.get("file").getAsString()).toPath()));
            a.addProperty("url", objectUrl("ocmapp", key));
            apps.add(a);
        }
    }

    // ---------------------------------------------------------------- getters for tests

    public synchronized List<Map<String, String>> getRequests() { return new ArrayList<>(requests); }

    /** Passes asked for (door swipes, check-ins, QR/NFC/coupon/face entries) with "result" pass or deny. */
    public synchronized List<Map<String, String>> getAccessRecords() { return new ArrayList<>(accessRecords); }

    /** Push call-backs, bracelet/order call-backs, lessons, logs, uploads reported by the app; "type" names them. */
    public synchronized List<Map<String, String>> getCallbacks() { return new ArrayList<>(callbacks); }

    public synchronized Set<String> getObjectKeys() { return new HashSet<>(objects.keySet()); }

    public synchronized byte[] getObject(String bucket, String key) { return objects.get(bucket + "/" + key); }

    public synchronized void putObject(String bucket, String key, byte[] data) {
        objects.put(bucket + "/" + key, data);
        features.remove(bucket + "/" + key);
    }

    public static String objectUrl(String bucket, String key) { return "https://" + S3_HOST + "/" + bucket + "/" + key; }

    /** Live terminal records; tests may change their "config" (e.g. access_type). */
    public synchronized List<JsonObject> getTerminals() { return terminals; }

    /** The app versions the update API offers (live: change a version). */
    public synchronized List<JsonObject> getApps() { return apps; }

    public synchronized JsonObject getMember(String cardNo) { return members.get(cardNo); }

    public synchronized int getSyncNo(String shopId) { return syncNo.getOrDefault(shopId, 0); }

    public synchronized Map<String, JsonObject> getOrders() { return new LinkedHashMap<>(orders); }

    /** Marks a WeChat order paid, as the payment platform would. */
    public synchronized void payOrder(String orderNo) { orders.get(orderNo).addProperty("pay_status", 2); }

    /** Adds or replaces a member with the given pictures; the change reaches the terminals by sync. */
    public synchronized void putMember(String shopId, String cardNo, String name, String mobile, byte[]... pictures) {
        JsonObject m = members.containsKey(cardNo) ? members.get(cardNo) : new JsonObject();
        int opt = members.containsKey(cardNo) ? 2 : 1;
        m.addProperty("card_no", cardNo);
        m.addProperty("shop_id", shopId);
        m.addProperty("name", name);
        m.addProperty("mobile", mobile);
        if (opt == 1) {
            m.addProperty("card_name", "");
            m.addProperty("owner_type", 1);
        }
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pictures.length; i++) {
            String key = "faces/" + cardNo + "_" + System.nanoTime() + "_" + i + ".jpg";
            putObject(FACE_BUCKET, key, pictures[i]);
            urls.add(objectUrl(FACE_BUCKET, key));
        }
        m.addProperty("face", String.join(",", urls));
        members.put(cardNo, m);
        change(m, opt);
    }

    public synchronized void deleteMember(String cardNo) {
        JsonObject m = members.remove(cardNo);
        if (m != null) change(m, 3);
    }

    private void change(JsonObject m, int opt) {
        String shop = m.get("shop_id").getAsString();
        int no = syncNo.merge(shop, 1, Integer::sum);
        JsonObject c = syncMember(m, opt);
        c.addProperty("_shop", shop);
        c.addProperty("_seq", no);
        changes.add(c);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Req {
        String method, host, path, scheme;
        Map<String, String> f = new LinkedHashMap<>();
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        String f(String name) { return f.get(name); }

        String f(String name, String def) { return f.getOrDefault(name, def); }

        String header(String name) { return headers.get(name.toLowerCase()); }

        JsonObject json() { return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
    }

    static final class Reply {
        int status;
        String type;
        byte[] body;
        Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
            r.host = r.header("host") == null ? "" : r.header("host").replaceAll(":\\d+$", "").toLowerCase();
            r.path = ex.getRequestURI().getRawPath();
            parseForm(r.f, ex.getRequestURI().getRawQuery());
            r.body = ex.getRequestBody().readAllBytes();
            String ct = r.header("content-type") == null ? "" : r.header("content-type");
            if (ct.startsWith("application/x-www-form-urlencoded")) parseForm(r.f, new String(r.body, StandardCharsets.UTF_8));
            else if (ct.startsWith("multipart/form-data")) parseMultipart(r, ct);
            Reply rep;
            try {
                rep = route(r);
            } catch (Exception e) {
                rep = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            rep.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (rep.type != null) ex.getResponseHeaders().set("Content-Type", rep.type);
            boolean noBody = r.method.equals("HEAD") || rep.body.length == 0;
            if (r.method.equals("HEAD")) ex.getResponseHeaders().set("Content-Length", String.valueOf(rep.body.length));
            ex.sendResponseHeaders(rep.status, noBody ? -1 : rep.body.length);
            if (!noBody) ex.getResponseBody().write(rep.body);
        }
    }

    private static void parseForm(Map<String, String> into, String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(Req r, String ct) {
        String boundary = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(r.body, StandardCharsets.UTF_8).split(boundary)) {
            int h = part.indexOf("\r\n\r\n");
            int n = part.indexOf("name=\"");
            if (h < 0 || n < 0 || n > h) continue;
            String value = part.substring(h + 4);
            r.f.put(part.substring(n + 6, part.indexOf('"', n + 6)), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
    }

    synchronized Reply route(Req r) throws Exception {
        Map<String, String> rec = new LinkedHashMap<>(r.f);
        rec.put("_method", r.method);
        rec.put("_host", r.host);
        rec.put("_path", r.path);
        requests.add(rec);
        String h = r.host;
        if (h.startsWith("cognito-identity.")) return cognito(r);
        if (h.endsWith(S3_HOST)) return s3(r);
        if (h.equals("aip.baidubce.com")) return BaiduApi.handle(this, r);
        if (h.endsWith("easygym.example")) return BaiduApi.easyGym(this, r);
        if (h.equals("update.example") || h.equals("app-server.example")) return appUpdate(r);
        return DoorApi.handle(this, r);
    }

    /** Answers a GET of any URL on the hosts served here, without going through the network. */
    synchronized byte[] fetch(String url) throws Exception {
        URI u = URI.create(url);
        Req r = new Req();
        r.method = "GET";
        r.host = u.getHost();
        r.path = u.getRawPath();
        r.scheme = u.getScheme();
        parseForm(r.f, u.getRawQuery());
        Reply rep = route(r);
        return rep.status == 200 ? rep.body : null;
    }

    static Reply json(int status, Object o) {
        return new Reply(status, "application/json;charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(Object o) { return json(200, o); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) { return md5(s.getBytes(StandardCharsets.UTF_8)); }

    String newLogId() { return String.valueOf(++logId); }

    Map<String, String> record(List<Map<String, String>> list, String type, Req r, String... kv) {
        Map<String, String> m = new LinkedHashMap<>(r.f);
        m.put("type", type);
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        list.add(m);
        return m;
    }

    // ---------------------------------------------------------------- state used by the APIs

    JsonObject terminalByMac(String mac) {
        if (mac == null || mac.isEmpty()) return null;
        for (JsonObject t : terminals) if (mac.equalsIgnoreCase(t.get("mac").getAsString())) return t;
        return null;
    }

    /** The terminal of this MAC; a new MAC takes the first terminal of the data file not yet bound to one. */
    JsonObject bindTerminal(String mac) {
        JsonObject t = terminalByMac(mac);
        if (t != null || mac == null || mac.isEmpty()) return t;
        for (JsonObject free : terminals)
            if (free.get("mac").getAsString().isEmpty()) {
                free.addProperty("mac", mac);
                return free;
            }
        return null;
    }

    List<JsonObject> shopMembers(String shopId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : members.values()) if (m.get("shop_id").getAsString().equals(shopId)) list.add(m);
        return list;
    }

    static JsonObject syncMember(JsonObject m, int opt) {
        return obj("card_no", m.get("card_no").getAsString(), "face", m.get("face").getAsString(),
                "name", m.get("name").getAsString(), "mobile", m.get("mobile").getAsString(), "opt_type", opt);
    }

    /** Changes of a shop after syncNo, the latest per member. */
    List<JsonObject> changesAfter(String shopId, int after) {
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject c : changes)
            if (c.get("_shop").getAsString().equals(shopId) && c.get("_seq").getAsInt() > after) {
                JsonObject out = c.deepCopy();
                out.remove("_shop");
                out.remove("_seq");
                latest.remove(out.get("card_no").getAsString());
                latest.put(out.get("card_no").getAsString(), out);
            }
        return new ArrayList<>(latest.values());
    }

    /** Feature of a BASE64 or raw JPEG/PNG picture, or null when it holds no region that stands out. */
    static float[] feature(byte[] picture) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(picture));
            if (img == null) return null;
            int w = img.getWidth(), h = img.getHeight();
            return FaceFeature.of(FaceFeature.grey(img.getRGB(0, 0, w, h, null, 0, w)), w, h);
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] decodeBase64(String s) {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Members of a shop best first, each with its best score 0..100 against the picture; null = no face. */
    List<Map.Entry<JsonObject, Double>> faceSearch(String shopId, byte[] picture) {
        float[] probe = picture == null ? null : feature(picture);
        if (probe == null) return null;
        List<Map.Entry<JsonObject, Double>> found = new ArrayList<>();
        for (JsonObject m : shopMembers(shopId)) {
            float best = 0;
            for (String url : m.get("face").getAsString().split(",")) {
                String key = url.startsWith("https://" + S3_HOST + "/") ? url.substring(S3_HOST.length() + 9) : url;
                if (!objects.containsKey(key)) continue;
                float[] f = features.computeIfAbsent(key, k -> feature(objects.get(k)));
                best = Math.max(best, FaceFeature.similarity(probe, f) * 100);
            }
            if (best > 0) found.add(Map.entry(m, Math.round(best * 100) / 100.0));
        }
        found.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        return found;
    }

    // ---------------------------------------------------------------- update check

    private Reply appUpdate(Req r) {
        if (!r.path.toLowerCase().endsWith("/api/appupdate/update")) return json(404, obj("update", "No"));
        record(callbacks, "AppUpdate", r);
        JsonObject app = null;
        for (JsonObject a : apps) if (a.get("name").getAsString().equals(r.f("name", ""))) app = a;
        if (app == null || app.get("version").getAsString().equals(r.f("version"))) return json(obj("update", "No"));
        byte[] apk = objects.get(app.get("url").getAsString().substring(S3_HOST.length() + 9));
        return json(obj("update", "Yes", "new_version", app.get("version").getAsString(),
                "apk_file_url", app.get("url").getAsString(), "update_log", app.get("update_log").getAsString(),
                "target_size", String.valueOf(apk.length), "constraint", app.get("constraint").getAsBoolean(),
                "new_md5", md5(apk)));
    }

    // ---------------------------------------------------------------- S3 and Cognito

    private Reply s3(Req r) {
        String bucket, key;
        if (r.host.equals(S3_HOST)) {
            String p = r.path.substring(1);
            int i = p.indexOf('/');
            bucket = i < 0 ? p : p.substring(0, i);
            key = i < 0 ? "" : p.substring(i + 1);
        } else {
            bucket = r.host.substring(0, r.host.length() - S3_HOST.length() - 1);
            key = r.path.substring(1);
        }
        key = URLDecoder.decode(key.replace("+", "%2B"), StandardCharsets.UTF_8);
        String id = bucket + "/" + key;
        if (r.method.equals("PUT")) {
            String auth = r.header("authorization");
            String akid = auth == null ? null : auth.replaceAll(".*Credential=([^/]+)/.*", "$1");
            if (akid == null || !accessKeys.contains(akid))
                return s3Error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
            byte[] data = r.body;
            String sha = r.header("x-amz-content-sha256");
            if (sha != null && sha.startsWith("STREAMING-")) data = unchunk(data);
            // The object is stored under any bucket name, and the Content-Type sent with the
            // upload is not kept. S3 instead answers NoSuchBucket for a bucket that does not
            // exist, and stores the upload's Content-Type.
            putObject(bucket, key, data);
            record(callbacks, "S3Upload", r, "bucket", bucket, "key", key, "size", String.valueOf(data.length));
            Reply rep = new Reply(200, null, new byte[0]);
            rep.headers.put("ETag", "\"" + md5(data) + "\"");
            return rep;
        }
        byte[] data = objects.get(id);
        // A GET from a bucket that does not exist also gets NoSuchKey here, whereas S3 answers
        // NoSuchBucket.
        if (data == null) return s3Error(404, "NoSuchKey", "The specified key does not exist.");
        // The type returned is guessed from the key's ending, unlike S3, which returns the
        // Content-Type given when the object was uploaded.
        String type = key.endsWith(".jpg") ? "image/jpeg" : key.endsWith(".png") ? "image/png" : "application/octet-stream";
        Reply rep = new Reply(200, type, data);
        rep.headers.put("ETag", "\"" + md5(data) + "\"");
        return rep;
    }

    private static Reply s3Error(int status, String code, String msg) {
        return new Reply(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + msg + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    /** Data of an aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with size 0. */
    private static byte[] unchunk(byte[] b) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int p = 0;
        while (p < b.length) {
            int eol = p;
            while (eol + 1 < b.length && !(b[eol] == '\r' && b[eol + 1] == '\n')) eol++;
            String head = new String(b, p, eol - p, StandardCharsets.US_ASCII);
            // Only the hex size before ';' is read, and the chunk-signature after it is ignored.
            // S3 verifies each chunk's signature against the previous one.
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(b, eol + 2, size);
            p = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private Reply cognito(Req r) {
        String target = r.header("x-amz-target") == null ? "" : r.header("x-amz-target");
        JsonObject in = r.json();
        Reply rep;
        // Each GetId call makes a fresh identity and ignores any Logins map. Cognito instead
        // returns the identity already linked to those logins.
        if (target.endsWith(".GetId") && in.has("IdentityPoolId")) {
            String pool = in.get("IdentityPoolId").getAsString();
            String identity = pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID();
            identities.add(identity);
            rep = json(obj("IdentityId", identity));
        } else if (target.endsWith(".GetCredentialsForIdentity") && identities.contains(in.get("IdentityId").getAsString())) {
            String akid = "ASIA" + md5(UUID.randomUUID().toString()).substring(0, 16).toUpperCase();
            accessKeys.add(akid);
            rep = json(obj("IdentityId", in.get("IdentityId").getAsString(), "Credentials", obj("AccessKeyId", akid,
                    "SecretKey", md5(akid + "secret"), "SessionToken", md5(akid + "session"),
                    "Expiration", System.currentTimeMillis() / 1000 + 3600)));
        } else {
            rep = json(400, obj("__type", "ResourceNotFoundException", "message", "Identity or operation not found: " + target));
        }
        rep.type = "application/x-amz-json-1.1";
        return rep;
    }

    // ---------------------------------------------------------------- run on its own

    /** Runs the server until the process ends (for trying it by hand). */
    public static void main(String[] args) throws Exception {
        BackendServer s = new BackendServer();
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in back-end listening on 127.0.0.1");
        Thread.currentThread().join();
    }
}
