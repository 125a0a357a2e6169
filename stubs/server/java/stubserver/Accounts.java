package stubserver;

import static stubserver.RaceServer.el;
import static stubserver.RaceServer.md5;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubserver.RaceServer.Reply;
import stubserver.RaceServer.Req;

/**
 * Accounts (data/accounts.xml, then changed in memory; a password is kept only as its salted
 * PBKDF2WithHmacSHA256 hash, with a random salt per account), results history by identity, the
 * registration service (resend confirmation mail, password reset), push subscriptions, tracker
 * position uploads and beacon device pings. Nothing here is written back to disk.
 */
final class Accounts {
    /** The app's own placeholders for the registration secrets (ProfileLoginFragment). */
    static final String EVENT_ID = "YOUR_EVENT_ID", RESET_SECRET = "YOUR_RESET_SECRET", REG_SECRET = "YOUR_REGISTRATION_SECRET";

    /** Request parameter -> account field (the attribute names in accounts.xml). */
    private static final String[][] PARAMS = {{"email", "email"}, {"firstname", "first"}, {"lastname", "last"},
        {"gender", "gender"}, {"birthdate", "birth"}, {"nation", "nation"}, {"address", "address"}, {"city", "city"}};
    /** Answer element -> account field. */
    private static final String[][] FIELDS = {{"Email", "email"}, {"FirstName", "first"}, {"LastName", "last"},
        {"Gender", "gender"}, {"BirthDate", "birth"}, {"Nation", "nation"}, {"Address", "address"}, {"City", "city"}, {"MemberId", "member"}};
    /** PBKDF2 rounds of a kept password hash. */
    private static final int ROUNDS = 600_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Account {
        int id;
        final Map<String, String> f = new LinkedHashMap<>();
        boolean verified;
        int mailsSent, resets;

        String email() { return f.getOrDefault("email", ""); }

        /** Keeps a new random salt and the password's hash with it, not the password. */
        void setPassword(String password) throws GeneralSecurityException {
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            f.put("salt", HexFormat.of().formatHex(salt));
            f.put("password", hash(password, f.get("salt")));
        }

        boolean passwordIs(String password) throws GeneralSecurityException {
            return MessageDigest.isEqual(hash(password, f.get("salt")).getBytes(StandardCharsets.UTF_8),
                f.get("password").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** PBKDF2WithHmacSHA256 (256 bits) of the clear password with the hex salt, as lower-case hex. */
    static String hash(String password, String salt) throws GeneralSecurityException {
        return HexFormat.of().formatHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(password.toCharArray(), HexFormat.of().parseHex(salt), ROUNDS, 256)).getEncoded());
    }

    private final Races races;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    /** deviceid/eventid/onregid -> token, for subscriptions. */
    final Map<String, String> push = new ConcurrentHashMap<>();
    /** tracker id -> {lat, lng, epoch seconds, count} of the last upload. */
    private final Map<String, double[]> positions = new ConcurrentHashMap<>();
    final List<String> beaconPings = new ArrayList<>();

    Accounts(RaceServer srv, Races races) throws Exception {
        this.races = races;
        Document d = Races.parse(srv.read("accounts.xml"));
        for (Element e : Races.children(d.getDocumentElement(), "Account")) {
            Account a = new Account();
            a.id = Integer.parseInt(e.getAttribute("id"));
            a.verified = e.getAttribute("verified").equals("1");
            for (int i = 0; i < e.getAttributes().getLength(); i++)
                a.f.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
            accounts.put(a.id, a);
        }
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email().equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    // ---------------------------------------------------------------- /api/identity/

    synchronized Reply identity(Req q) throws GeneralSecurityException {
        String method = q.get("method").toLowerCase(Locale.ROOT);
        switch (method) {
            case "resultshistory": return races.history(q.get("identityid"), true);
            case "registrationshistory": return races.history(q.get("identityid"), false);
            case "login": {
                Account a = byEmail(q.get("email"));
                if (a == null || !a.passwordIs(q.get("password"))) return error("Wrong e-mail or password");
                return profile(a);
            }
            case "create": {
                String email = q.get("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("Invalid e-mail address");
                if (byEmail(email) != null) return error("Duplicate e-mail address");
                if (q.get("firstname").isBlank() || q.get("lastname").isBlank()) return error("Name missing");
                Account a = new Account();
                a.id = accounts.keySet().stream().mapToInt(Integer::intValue).max().orElse(5000) + 1;
                for (String[] pf : PARAMS) a.f.put(pf[1], q.get(pf[0]).trim());
                a.setPassword(q.get("password"));
                a.f.put("member", "SR-" + a.id);
                a.mailsSent = 1; // the confirmation mail
                accounts.put(a.id, a);
                return profile(a);
            }
            default:
        }
        Account a = accounts.get(q.num("id", -1));
        if (a == null) return error("Unknown account");
        switch (method) {
            case "view":
                return profile(a);
            case "update": {
                String email = q.p.containsKey("email") ? q.get("email").trim() : a.email();
                Account other = byEmail(email);
                if (other != null && other != a) return error("Duplicate e-mail address");
                if (!email.equalsIgnoreCase(a.email())) a.verified = false; // a changed address needs confirming
                else if (q.p.containsKey("emailverified")) a.verified = a.verified && q.get("emailverified").equals("1");
                for (String[] pf : PARAMS) if (q.p.containsKey(pf[0])) a.f.put(pf[1], q.get(pf[0]).trim());
                return profile(a);
            }
            case "password":
                if (q.p.containsKey("oldpassword") && !a.passwordIs(q.get("oldpassword"))) return error("Wrong password");
                a.setPassword(q.get("password"));
                return profile(a);
            case "confirm":
                a.verified = true;
                return profile(a);
            default:
                return Reply.xml(400, "<Data><Error>unknown method</Error></Data>");
        }
    }

    private static Reply error(String text) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data>");
        el(b, "Error", text);
        return Reply.xml(b.append("</Data>").toString());
    }

    private Reply profile(Account a) {
        long[] s = races.stats(String.valueOf(a.id));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Record>");
        el(b, "Id", a.id);
        el(b, "EmailVerified", a.verified ? 1 : 0);
        for (String[] fe : FIELDS) el(b, fe[0], a.f.getOrDefault(fe[1], ""));
        el(b, "RecordId", a.id);
        el(b, "TimeA", RaceServer.hms(s[0]));
        el(b, "Distance1", s[1]);
        el(b, "TimeB", RaceServer.hms(s[2]));
        el(b, "Distance2", s[3]);
        el(b, "Races", s[4]);
        return Reply.xml(b.append("</Record></Data>").toString());
    }

    // ---------------------------------------------------------------- /api/registration/

    /**
     * POST: the resend-confirmation XML (recordid = account id or e-mail, checksum =
     * md5("true" + md5(REG_SECRET))). GET method=reset: recordid = e-mail, recordkey =
     * md5(EVENT_ID + "@" + email + md5(RESET_SECRET)). 200 when done, 404 unknown, 403 bad key.
     */
    synchronized Reply registration(Req q) throws Exception {
        if (q.method.equals("POST")) {
            Element x = Races.parse(q.body).getDocumentElement();
            String id = x.getElementsByTagName("recordid").getLength() > 0 ? x.getElementsByTagName("recordid").item(0).getTextContent().trim() : "";
            String sum = x.getElementsByTagName("checksum").getLength() > 0 ? x.getElementsByTagName("checksum").item(0).getTextContent().trim() : "";
            Account a = id.matches("\\d+") ? accounts.get(Integer.parseInt(id)) : byEmail(id);
            if (a == null) return Reply.xml(404, "<Data><Error>unknown record</Error></Data>");
            if (!sum.equalsIgnoreCase(md5("true" + md5(REG_SECRET)))) return Reply.xml(403, "<Data><Error>bad checksum</Error></Data>");
            a.mailsSent++;
            return Reply.xml("<Data><IdentityID>" + a.id + "</IdentityID><Status>sent</Status></Data>");
        }
        if (q.get("method").equalsIgnoreCase("reset")) {
            String email = q.get("recordid");
            Account a = byEmail(email);
            if (a == null) return Reply.xml(404, "<Data><Error>unknown e-mail</Error></Data>");
            if (!q.get("recordkey").equalsIgnoreCase(md5(EVENT_ID + "@" + email + md5(RESET_SECRET))))
                return Reply.xml(403, "<Data><Error>bad key</Error></Data>");
            a.resets++;
            return Reply.xml("<Data><Status>sent</Status></Data>");
        }
        return Reply.xml(400, "<Data><Error>unknown request</Error></Data>");
    }

    // ---------------------------------------------------------------- push, tracker, beacons

    /** Push (un)subscribe; checksum = md5("ResultsService@AppPushRequest@sid@device@event@entry@method"). */
    Reply push(Req q) {
        String method = q.get("method");
        String sum = md5(String.format("ResultsService@AppPushRequest@%s@%s@%s@%s@%s",
                q.get("serviceid"), q.get("deviceid"), q.get("eventid"), q.get("entryid"), method));
        if (!sum.equalsIgnoreCase(q.get("checksum"))) return Reply.text(403, "error: bad checksum");
        boolean known = false;
        for (Races.Runner r : races.runners)
            known |= String.valueOf(r.ev.id).equals(q.get("eventid")) && String.valueOf(r.onreg).equals(q.get("onregid"));
        if (!known) return Reply.text(404, "error: unknown participant");
        String key = q.get("deviceid") + "/" + q.get("eventid") + "/" + q.get("onregid");
        if (method.equals("subscribe")) {
            if (q.get("token").isEmpty()) return Reply.text(400, "error: token missing");
            push.put(key, q.get("token"));
            return Reply.text(200, "subscribed");
        }
        if (method.equals("unsubscribe")) {
            push.remove(key);
            return Reply.text(200, "unsubscribed");
        }
        return Reply.text(400, "error: unknown method");
    }

    /**
     * Tracker position upload (GET or POST form): trackerid, lat, lng, time (unix seconds or
     * milliseconds; default now). Known tracker ids are the participants' and officials'.
     */
    Reply gps(Req q) {
        String id = q.get("trackerid").trim().toUpperCase(Locale.ROOT);
        boolean known = false;
        for (Races.Runner r : races.runners) known |= !r.tracker.isEmpty() && r.tracker.equals(id);
        for (Races.Ev e : races.evs) known |= e.officials.contains(id);
        if (!known) return Reply.xml(404, "<Data><Error>unknown tracker</Error></Data>");
        double lat, lng;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lng = Double.parseDouble(q.get("lng").isEmpty() ? q.get("lon") : q.get("lng"));
        } catch (NumberFormatException e) {
            return Reply.xml(400, "<Data><Error>lat/lng missing</Error></Data>");
        }
        long t = q.get("time").isEmpty() ? RaceServer.now() : Long.parseLong(q.get("time").trim());
        if (t > 100_000_000_000L) t /= 1000;
        double[] old = positions.get(id);
        double count = old == null ? 1 : old[3] + 1;
        positions.put(id, new double[] {lat, lng, t, count});
        return Reply.xml("<Data><Status>OK</Status><TrackerId>" + id + "</TrackerId><Points>" + (long) count + "</Points></Data>");
    }

    double[] lastPosition(String trackerId) {
        return trackerId.isEmpty() ? null : positions.get(trackerId);
    }

    /** A beacon's device registration ping (its URL + &os=&device=&pid=). */
    synchronized Reply beaconPing(Req q) {
        beaconPings.add(q.get("beaconid") + "/" + q.get("pid"));
        return Reply.text(200, "OK");
    }
}
