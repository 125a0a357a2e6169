/*
 * Stand-in race server for the app's tests and the start command. It is not part of the app and
 * no real service: it answers the requests the app sends to its race-results host, computing every
 * answer from the request and the data files in stubs/server/data (events, participants, accounts,
 * beacons, video streams, content XML, RSS, social feeds). JDK only (com.sun.net.httpserver).
 *
 * Hosts: results.example, beacons.example and farm66.staticflickr.com (the Flickr set covers the
 * app builds from the photoset answer), mapped to 127.0.0.1 by the JDK hosts file
 * stubs/server/hosts (-Djdk.net.hosts.file=stubs/server/hosts). HTTP on port 80, HTTPS on 443
 * (system properties stubserver.httpPort / stubserver.httpsPort), same handlers on both. The
 * HTTPS certificate is self-signed (CN=results.example, SAN: the three hosts),
 * made with keytool at first start in the PKCS12 file named by stubserver.keystore (default
 * target/stub-server.p12), password "changeit". A client JVM trusts it with
 * -Djavax.net.ssl.trustStore=<that file> -Djavax.net.ssl.trustStorePassword=changeit
 * -Djavax.net.ssl.trustStoreType=PKCS12. Data dir: stubserver.data (default stubs/server/data).
 * Served config.xml Version: stubserver.configVersion (default: the value in data/config.xml).
 * Twitter (twitter4j): -Dtwitter4j.restBaseURL=https://results.example/twitter/1.1/
 * -Dtwitter4j.oauth2.tokenURL=https://results.example/twitter/oauth2/token
 *
 * Remote-config key            URL (the app appends "&name=value" to those with "?")
 * UL_BASE_URL                  https://results.example/api/data/?type=xml      results API
 * UL_DATA_URL                  https://results.example/api/identity/?type=xml  history + accounts
 * UL_GPS_URL                   https://results.example/api/gps/?type=xml       tracker positions
 * BL_CFG1_URL / BL_CFG2_URL    https://results.example/app/config.xml / http://results.example/app/config.xml
 * UL_REG_DATA_URL              https://results.example/api/registration/?type=xml  (POST resend mail)
 * UL_REG_RST_URL               https://results.example/api/registration/?type=xml&method=reset
 * UL_REG_TERMS_URL             https://results.example/pages/terms.html?lang=[lang]
 * UL_REG_URL                   https://results.example/pages/register.html?eventid=[eventid]
 * UL_APU / UL_MAPU / UL_APK / UL_MAPK / UL_SID / UL_COMPANY: any value (keys are not checked;
 * UL_COMPANY filters events and beacons by company, the data uses 2; UL_SID enters the push checksum).
 *
 * Paths: /api/data/ (method=eventlist|eventlist_all|eventlist_upcoming|eventinfo|lateststandings|
 * timingpointstandings|search|resultsinfo|videostreams|trackerauth|apphomepage|ibeacons),
 * /api/identity/ (method=login|create|view|update|password|confirm|resultshistory|
 * registrationshistory), /api/registration/, /api/gps/, /api/push/, /api/beacon/, /api/video/,
 * /desktop/front/certificate.php, /app/config.xml, /content/<file>, /pages/<file>, /img/<name>,
 * /social/<source>.json, /twitter/oauth2/token, /twitter/1.1/search/tweets.json.
 * Account API (POST on UL_DATA_URL, the parameters in its form-encoded body; password = the clear
 * password, which the server keeps only as a salted PBKDF2WithHmacSHA256 hash):
 *   method=login&email=E&password=P | method=create&email=E&password=P&firstname=&lastname=&gender=
 *   &birthdate=yyyy-MM-dd&nation= | method=view&id=N | method=update&id=N[&email=&firstname=&lastname=
 *   &gender=&birthdate=&nation=&address=&city=&emailverified=0|1] | method=password&id=N&password=P
 *   [&oldpassword=P] | method=confirm&id=N (the link a confirmation mail would carry).
 *   Answer: <Data><Record><Id/><Email/><EmailVerified>1|0</EmailVerified><FirstName/><LastName/>
 *   <Gender/><BirthDate>yyyy-MM-dd</BirthDate><Nation/><Address/><City/><MemberId/><RecordId/>
 *   <TimeA/><Distance1/><TimeB/><Distance2/><Races/></Record></Data> or <Data><Error>text</Error></Data>
 *   (HTTP 200 both); TimeA/Distance1 = race time (h:mm:ss) / metres finished this year, TimeB/
 *   Distance2 = all years; a taken e-mail gives "Duplicate e-mail address".
 *
 * Run alone: java -cp <classes> stubserver.RaceServer (until killed). In tests ServerListener
 * starts it. State changed at run time (accounts, push, tracker positions) lives in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RaceServer {
    /** Zone of every date the server writes; the events say TimeZoneInternet 60 to match. */
    static final ZoneOffset ZONE = ZoneOffset.ofHours(1);
    /** Server start, whole minutes: the base of the "T" date tokens (the live event). */
    static final long T0 = System.currentTimeMillis() / 60000 * 60;

    private static RaceServer running;
    private static boolean tried;
    private HttpServer http;
    private HttpsServer https;

    final Path data;
    final Races races;
    final Accounts accounts;
    final Feeds feeds;

    private RaceServer(Path data) throws Exception {
        this.data = data;
        races = new Races(this);
        accounts = new Accounts(this, races);
        feeds = new Feeds(this);
    }

    /** Starts the server once per JVM (later calls do nothing); a port already served is not an error. */
    public static synchronized void start() throws Exception {
        if (tried) return;
        tried = true;
        Path dataDir = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
        Path store = Paths.get(System.getProperty("stubserver.keystore", "target/stub-server.p12"));
        ensureKeystore(store);
        RaceServer s = new RaceServer(dataDir);
        int httpPort = Integer.getInteger("stubserver.httpPort", 80);
        int httpsPort = Integer.getInteger("stubserver.httpsPort", 443);
        InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        try {
            s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        } catch (BindException e) {
            System.out.println("stub server: port " + httpPort + " already served, not starting");
            return;
        }
        try {
            s.https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
            s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext(store)));
        } catch (BindException e) {
            System.out.println("stub server: port " + httpsPort + " already served, HTTP only");
            s.https = null;
        }
        for (HttpServer h : new HttpServer[] {s.http, s.https}) {
            if (h == null) continue;
            h.createContext("/", s::handle);
            h.setExecutor(pool);
        }
        // HttpServer's dispatcher thread inherits the daemon flag of the thread that starts it,
        // so starting from a daemon thread lets a test JVM end without stopping the server.
        Thread starter = new Thread(() -> {
            s.http.start();
            if (s.https != null) s.https.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        running = s;
        System.out.println("stub server: http " + httpPort + ", https " + httpsPort + ", data " + dataDir.toAbsolutePath());
    }

    public static synchronized void stop() {
        tried = false;
        if (running == null) return;
        running.http.stop(0);
        if (running.https != null) running.https.stop(0);
        running = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        if (running == null) System.exit(1);
        Thread.currentThread().join();
    }

    static void ensureKeystore(Path store) throws Exception {
        if (Files.exists(store)) return;
        if (store.toAbsolutePath().getParent() != null) Files.createDirectories(store.toAbsolutePath().getParent());
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=results.example",
                "-ext", "SAN=dns:results.example,dns:beacons.example,dns:farm66.staticflickr.com", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private static SSLContext sslContext(Path store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- requests and replies

    /** One request: path, query and form parameters (first value wins), raw body. */
    static final class Req {
        String method, path, body = "";
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();

        String get(String k) { return p.getOrDefault(k, ""); }
        int num(String k, int dflt) {
            try { return Integer.parseInt(get(k).trim()); } catch (NumberFormatException e) { return dflt; }
        }
    }

    /** One reply. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Reply xml(String s) { return xml(200, s); }
        static Reply xml(int status, String s) { return new Reply(status, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply json(String s) { return new Reply(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply notFound() { return text(404, "not found"); }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getRawPath();
            parseParams(ex.getRequestURI().getRawQuery(), q.p);
            ex.getRequestHeaders().forEach((k, v) -> q.headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            q.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (q.headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded"))
                parseParams(q.body, q.p);
            r = route(q);
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.text(500, "error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(r.status, head ? -1 : r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(r.body);
        }
    }

    private Reply route(Req q) throws Exception {
        String path = q.path;
        if (path.startsWith("/api/data/")) return races.api(q);
        if (path.startsWith("/api/identity/")) return accounts.identity(q);
        if (path.startsWith("/api/registration/")) return accounts.registration(q);
        if (path.startsWith("/api/push/")) return accounts.push(q);
        if (path.startsWith("/api/gps/")) return accounts.gps(q);
        if (path.startsWith("/api/beacon/")) return accounts.beaconPing(q);
        if (path.startsWith("/api/video/")) return races.videoLink(q);
        if (path.equals("/desktop/front/certificate.php")) return races.certificate(q);
        if (path.equals("/app/config.xml")) return feeds.config();
        if (path.equals("/content/route.csv")) return races.routeCsv(q);
        if (path.startsWith("/content/") || path.startsWith("/pages/")) return feeds.file(path);
        if (path.startsWith("/img/")) return image(path.substring(5), q);
        if (q.headers.getOrDefault("host", "").startsWith("farm66.")) return image(path.substring(path.lastIndexOf('/') + 1), q);
        if (path.startsWith("/social/")) return feeds.social(path.substring(8), q);
        if (path.startsWith("/twitter/")) return feeds.twitter(path.substring(9), q);
        return Reply.notFound();
    }

    static void parseParams(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.putIfAbsent(decode(k).toLowerCase(Locale.ROOT), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%' stays as it is
        }
    }

    // ---------------------------------------------------------------- data files and dates

    /** Reads a data file and fills its date tokens. */
    String read(String name) throws IOException {
        return fill(Files.readString(data.resolve(name), StandardCharsets.UTF_8));
    }

    private static final Pattern TOKEN = Pattern.compile("\\{\\{([DT])([+-]\\d+)(?: (\\d\\d:\\d\\d(?::\\d\\d)?))? (\\w+)}}");

    /**
     * Date tokens in data files keep the data current: {{D-30 09:00 dmy}} is 09:00 thirty days
     * before today, {{T-80 dmy}} is 80 minutes before the server started (the live event).
     * Formats: dmy (dd-MM-yyyy HH:mm:ss), ymd (yyyy-MM-dd HH:mm:ss), iso (yyyy-MM-dd'T'HH:mm:ss),
     * isoz (iso with +0100), rfc (RSS pubDate), tw (twitter created_at), hms (time of day),
     * date (yyyy-MM-dd), unix (seconds). All in UTC+1.
     */
    static String fill(String text) {
        Matcher m = TOKEN.matcher(text);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            int n = Integer.parseInt(m.group(2));
            ZonedDateTime t;
            if (m.group(1).equals("T")) {
                t = Instant.ofEpochSecond(T0 + n * 60L).atZone(ZONE);
            } else {
                LocalTime tod = m.group(3) == null ? LocalTime.MIDNIGHT : LocalTime.parse(m.group(3));
                t = LocalDate.now(ZONE).plusDays(n).atTime(tod).atZone(ZONE);
            }
            m.appendReplacement(b, Matcher.quoteReplacement(format(t, m.group(4))));
        }
        m.appendTail(b);
        return b.toString();
    }

    static String format(ZonedDateTime t, String fmt) {
        switch (fmt) {
            case "unix": return Long.toString(t.toEpochSecond());
            case "dmy": return t.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"));
            case "ymd": return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            case "iso": return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
            case "isoz": return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
            case "rfc": return t.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH));
            case "tw": return t.format(DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH));
            case "hms": return t.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            case "date": return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            default: throw new IllegalArgumentException("date format " + fmt);
        }
    }

    static long parseDmy(String s) {
        if (s == null || s.isEmpty()) return 0;
        String p = s.length() > 12 ? "dd-MM-yyyy HH:mm:ss" : "dd-MM-yyyy";
        DateTimeFormatter f = DateTimeFormatter.ofPattern(p).withZone(ZONE);
        return s.length() > 12 ? ZonedDateTime.parse(s, f).toEpochSecond()
                : LocalDate.parse(s, f).atStartOfDay(ZONE).toEpochSecond();
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    /** h:mm:ss for a number of seconds (negative gives ""). */
    static String hms(long s) {
        if (s < 0) return "";
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** HH:mm:ss time of day in the server zone. */
    static String clock(long epoch) {
        return Instant.ofEpochSecond(epoch).atZone(ZONE).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    static String dmy(long epoch) {
        return format(Instant.ofEpochSecond(epoch).atZone(ZONE), "dmy");
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(Object o) {
        String s = String.valueOf(o);
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Appends <name>value</name>; a null value writes nothing. */
    static void el(StringBuilder b, String name, Object value) {
        if (value != null) b.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    // ---------------------------------------------------------------- images

    /** Any /img/<name> is a solid-colour PNG (colour from the name, size from w/h, default 64). */
    private static Reply image(String name, Req q) {
        int w = Math.max(1, Math.min(1024, q.num("w", 64)));
        int h = Math.max(1, Math.min(1024, q.num("h", w)));
        int hash = name.replaceAll("\\.[a-z]+$", "").hashCode();
        int[] palette = {0xd9534f, 0xf0ad4e, 0x5cb85c, 0x5bc0de, 0x337ab7, 0x9b59b6, 0x16a085, 0x7f8c8d};
        int rgb = palette[Math.floorMod(hash, palette.length)];
        return new Reply(200, "image/png", png(w, h, rgb));
    }

    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        int n = body.length;
        out.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(t);
        out.writeBytes(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long c = crc.getValue();
        out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
