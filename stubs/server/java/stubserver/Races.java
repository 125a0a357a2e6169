package stubserver;

import static stubserver.RaceServer.el;
import static stubserver.RaceServer.esc;
import static stubserver.RaceServer.hms;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import stubserver.RaceServer.Reply;
import stubserver.RaceServer.Req;

/**
 * Events, participants, beacons and video streams, and the results API (/api/data/) computed
 * from them. events.xml is in the app's event format with server-only Srv* elements; a
 * participant's times are race (net) times at the timing points, and what a request sees of
 * them depends on the time now (the live event started 80 minutes before the server did).
 */
final class Races {
    static final String FIN = "FIN";

    static final class Ev {
        int id, company, status;
        String title = "", tracker = "";
        long date, end;
        Element rec;
        final List<Dist> dists = new ArrayList<>();
        final List<String> genders = new ArrayList<>();
        final Set<String> officials = new HashSet<>();
    }

    static final class Dist {
        Ev ev;
        String id, title, seg = "";
        int length;
        long start, end;
        final List<Pt> pts = new ArrayList<>();
        final List<String[]> cats = new ArrayList<>(); // id, title, sex, min, max
        final List<String[]> nc = new ArrayList<>(); // id, title
        final List<double[]> track = new ArrayList<>();
        double[] cum = new double[0];
    }

    static final class Pt {
        String id, title, seg;
        int length;
    }

    static final class Runner {
        Ev ev;
        Dist d;
        String[] cat;
        int entry, onreg, born, start, photos;
        String bib, first, last, sex, club, team, city, nation, nc, sg, status, pin, tracker, identity;
        final LinkedHashMap<String, Integer> times = new LinkedHashMap<>();
    }

    private final RaceServer srv;
    private final Document events, beacons, videos;
    final List<Ev> evs = new ArrayList<>();
    final List<Runner> runners = new ArrayList<>();
    final int mainEvent;

    Races(RaceServer srv) throws Exception {
        this.srv = srv;
        events = parse(srv.read("events.xml"));
        beacons = parse(srv.read("beacons.xml"));
        videos = parse(srv.read("videostreams.xml"));
        mainEvent = Integer.parseInt(text(events.getDocumentElement(), "MainEventId"));
        for (Element rec : children(events.getDocumentElement(), "Record")) evs.add(event(rec));
        for (Element p : children(parse(srv.read("participants.xml")).getDocumentElement(), "P")) runners.add(runner(p));
    }

    // ---------------------------------------------------------------- loading

    private Ev event(Element rec) {
        Ev e = new Ev();
        e.rec = rec;
        e.id = Integer.parseInt(text(rec, "EventId"));
        e.title = text(rec, "Title");
        e.date = RaceServer.parseDmy(text(rec, "Date"));
        e.status = toInt(text(rec, "Status"));
        e.tracker = text(rec, "TrackerID");
        e.company = toInt(text(rec, "SrvCompany"));
        for (String o : text(rec, "SrvOfficials").split(",")) if (!o.isBlank()) e.officials.add(o.trim().toUpperCase(Locale.ROOT));
        for (Element g : children(rec, "GenderID")) e.genders.add(g.getTextContent());
        e.end = RaceServer.parseDmy(text(rec, "EndDate"));
        for (Element de : children(rec, "Distance")) {
            Dist d = new Dist();
            d.ev = e;
            d.id = text(de, "DistanceID");
            d.title = text(de, "DistanceTitle");
            d.length = toInt(text(de, "DistanceLength"));
            d.start = RaceServer.parseDmy(text(de, "DistanceStartDate"));
            d.end = RaceServer.parseDmy(text(de, "DistanceEndDate"));
            e.end = Math.max(e.end, d.end);
            for (Element c : children(de, "Category"))
                d.cats.add(new String[] {text(c, "Id"), text(c, "WebTitle"), text(c, "Sex"), text(c, "MinAge"), text(c, "MaxAge")});
            for (Element c : children(de, "NCCategory")) d.nc.add(new String[] {text(c, "Id"), text(c, "WebTitle")});
            for (Element t : children(de, "Time")) {
                Pt p = new Pt();
                p.id = text(t, "Id");
                p.title = text(t, "Title");
                p.seg = text(t, "Segment");
                p.length = toInt(text(t, "Length"));
                d.pts.add(p);
            }
            for (Element s : children(de, "Segment")) {
                if (d.seg.isEmpty()) d.seg = text(s, "Id");
                for (String pair : text(s, "GPSTrack").trim().split("\\s+")) {
                    String[] ll = pair.split(",");
                    if (ll.length == 2) d.track.add(new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
                }
            }
            d.cum = new double[d.track.size()];
            for (int i = 1; i < d.track.size(); i++) d.cum[i] = d.cum[i - 1] + metres(d.track.get(i - 1), d.track.get(i));
            e.dists.add(d);
        }
        return e;
    }

    private Runner runner(Element p) {
        Runner r = new Runner();
        r.ev = find(toInt(p.getAttribute("event")));
        r.d = r.ev.dists.stream().filter(d -> d.id.equals(p.getAttribute("distance"))).findFirst().orElseThrow();
        r.entry = toInt(p.getAttribute("id"));
        r.onreg = toInt(p.getAttribute("onregid"));
        r.bib = p.getAttribute("bib");
        r.first = p.getAttribute("first");
        r.last = p.getAttribute("last");
        r.sex = p.getAttribute("sex");
        r.born = toInt(p.getAttribute("born"));
        r.club = p.getAttribute("club");
        r.team = p.getAttribute("team");
        r.city = p.getAttribute("city");
        r.nation = p.getAttribute("nation");
        r.nc = p.getAttribute("nc");
        r.sg = p.getAttribute("sg");
        r.status = p.getAttribute("status");
        r.pin = p.getAttribute("pin");
        r.tracker = p.getAttribute("tracker").toUpperCase(Locale.ROOT);
        r.identity = p.getAttribute("identity");
        r.start = toInt(p.getAttribute("start"));
        r.photos = toInt(p.getAttribute("photos"));
        for (String t : p.getAttribute("times").trim().split("\\s+")) {
            int eq = t.indexOf('=');
            if (eq > 0) r.times.put(t.substring(0, eq), seconds(t.substring(eq + 1)));
        }
        int age = Instant.ofEpochSecond(r.ev.date).atZone(RaceServer.ZONE).getYear() - r.born;
        for (String[] c : r.d.cats) {
            if (c[2].equalsIgnoreCase(r.sex) && age >= toInt(c[3]) && age <= toInt(c[4])) {
                r.cat = c;
                break;
            }
        }
        return r;
    }

    Ev find(int id) {
        for (Ev e : evs) if (e.id == id) return e;
        return null;
    }

    // ---------------------------------------------------------------- race state at a time

    /** Seconds since the runner's own start (negative before it). */
    static long elapsed(Runner r, long now) { return now - (r.d.start + r.start); }

    static boolean out(Runner r) { return !r.status.isEmpty(); }

    /** Race time at a timing point (or FIN) if passed by now, else null. */
    static Integer at(Runner r, String pid, long now) {
        Integer t = r.times.get(pid);
        return t != null && t <= elapsed(r, now) ? t : null;
    }

    /** 0 = no point passed, i+1 = point i passed last, pts.size()+1 = finished. */
    static int level(Runner r, long now) {
        if (!out(r) && at(r, FIN, now) != null) return r.d.pts.size() + 1;
        for (int i = r.d.pts.size() - 1; i >= 0; i--) if (at(r, r.d.pts.get(i).id, now) != null) return i + 1;
        return 0;
    }

    static int levelTime(Runner r, int level) {
        if (level == 0) return 0;
        Integer t = r.times.get(level > r.d.pts.size() ? FIN : r.d.pts.get(level - 1).id);
        return t == null ? 0 : t;
    }

    static int levelLength(Runner r, int level) {
        return level == 0 ? 0 : level > r.d.pts.size() ? r.d.length : r.d.pts.get(level - 1).length;
    }

    /** Order of the live standings: still in the race, furthest point, time there, bib. */
    static Comparator<Runner> progress(long now) {
        return Comparator.comparing((Runner r) -> out(r))
                .thenComparing(r -> r.ev.dists.indexOf(r.d))
                .thenComparing(r -> -level(r, now))
                .thenComparing(r -> levelTime(r, level(r, now)))
                .thenComparing(r -> toInt(r.bib));
    }

    /** Per-request cache of ranks: key distance id + point ("" = standings). */
    final class Ctx {
        final long now = RaceServer.now();
        final Map<String, Map<Runner, int[]>> cache = new HashMap<>();

        /** rank all/sex/cat/startgroup (0 = none), starters all/sex/cat/startgroup */
        int[] ranks(Runner r, String pid) {
            return cache.computeIfAbsent(r.ev.id + "/" + r.d.id + "/" + pid, k -> compute(r.d, pid))
                    .getOrDefault(r, new int[8]);
        }

        private Map<Runner, int[]> compute(Dist d, String pid) {
            List<Runner> all = new ArrayList<>(), ranked = new ArrayList<>();
            for (Runner r : runners) {
                if (r.d != d || r.status.equals("DNS")) continue;
                all.add(r);
                if (!out(r) && (pid.isEmpty() ? level(r, now) > 0 : at(r, pid, now) != null)) ranked.add(r);
            }
            ranked.sort(pid.isEmpty() ? progress(now) : Comparator.comparing((Runner r) -> at(r, pid, now)));
            Map<Runner, int[]> m = new HashMap<>();
            for (Runner r : all) {
                int[] x = new int[8];
                x[4] = all.size();
                for (Runner o : all) {
                    if (o.sex.equals(r.sex)) x[5]++;
                    if (r.cat != null && o.cat == r.cat) x[6]++;
                    if (!r.sg.isEmpty() && o.sg.equals(r.sg)) x[7]++;
                }
                int i = ranked.indexOf(r);
                if (i >= 0) {
                    x[0] = i + 1;
                    x[1] = 1;
                    x[2] = r.cat == null ? 0 : 1;
                    x[3] = r.sg.isEmpty() ? 0 : 1;
                    for (Runner o : ranked.subList(0, i)) {
                        if (o.sex.equals(r.sex)) x[1]++;
                        if (x[2] > 0 && o.cat == r.cat) x[2]++;
                        if (x[3] > 0 && o.sg.equals(r.sg)) x[3]++;
                    }
                }
                m.put(r, x);
            }
            return m;
        }
    }

    /** Metres covered now, interpolated between the known times; -1 before the start. */
    static double covered(Runner r, long now) {
        long el = elapsed(r, now);
        if (el < 0 || r.times.isEmpty()) return -1;
        double len0 = 0, t0 = 0;
        List<Object[]> marks = new ArrayList<>();
        for (Pt p : r.d.pts) if (r.times.containsKey(p.id)) marks.add(new Object[] {p.length, r.times.get(p.id)});
        if (r.times.containsKey(FIN)) marks.add(new Object[] {r.d.length, r.times.get(FIN)});
        for (Object[] mk : marks) {
            int len = (Integer) mk[0], t = (Integer) mk[1];
            if (t >= el) return len0 + (len - len0) * (el - t0) / Math.max(1, t - t0);
            len0 = len;
            t0 = t;
        }
        return len0; // finished, or stopped after the last known point
    }

    /** Position at a distance along the course (the track is scaled to the course length). */
    static double[] position(Dist d, double m) {
        if (d.track.size() < 2) return null;
        double total = d.cum[d.cum.length - 1];
        double target = Math.max(0, Math.min(1, m / Math.max(1, d.length))) * total;
        for (int i = 1; i < d.cum.length; i++) {
            if (target <= d.cum[i] || i == d.cum.length - 1) {
                double f = (target - d.cum[i - 1]) / Math.max(1e-9, d.cum[i] - d.cum[i - 1]);
                double[] a = d.track.get(i - 1), b = d.track.get(i);
                return new double[] {a[0] + (b[0] - a[0]) * f, a[1] + (b[1] - a[1]) * f};
            }
        }
        return d.track.get(0);
    }

    static double metres(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]);
        double dp = p2 - p1, dl = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static String latLng(double[] p) { return String.format(Locale.ROOT, "%.6f,%.6f", p[0], p[1]); }

    static String pace(double secondsPerKm) {
        long s = Math.round(secondsPerKm);
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    // ---------------------------------------------------------------- /api/data/

    Reply api(Req q) throws Exception {
        String method = q.get("method").toLowerCase(Locale.ROOT);
        switch (method) {
            case "eventlist": case "eventlist_all": case "eventlist_upcoming": case "eventinfo":
                return eventXml(q, method);
            case "ibeacons":
                return Reply.xml(filtered(beacons, "company", q.get("company")));
            default:
        }
        Ev ev = find(q.num("eventid", 0));
        switch (method) {
            case "lateststandings": case "timingpointstandings": case "search": case "resultsinfo":
                return Reply.xml(results(q, ev, method));
            case "videostreams":
                return Reply.xml(ev == null ? "<records/>" : filtered(videos, "event", String.valueOf(ev.id)));
            case "trackerauth":
                return Reply.xml(trackerAuth(ev, q.get("trackerid").trim().toUpperCase(Locale.ROOT)));
            case "apphomepage":
                return Reply.xml(homePage(ev, q.num("onregid", 0)));
            default:
                return Reply.xml(400, "<Data><Error>unknown method " + esc(method) + "</Error></Data>");
        }
    }

    private Reply eventXml(Req q, String method) throws Exception {
        long now = RaceServer.now();
        List<Ev> sel = new ArrayList<>();
        for (Ev e : evs) {
            if (!q.get("company").isEmpty() && !q.get("company").equals(String.valueOf(e.company))) continue;
            boolean take;
            switch (method) {
                case "eventinfo": take = e.id == q.num("eventid", -1); break;
                case "eventlist": take = e.end >= now - 180 * 86400L; break;
                case "eventlist_upcoming": take = e.end >= now; break;
                default: take = true;
            }
            if (take) sel.add(e);
        }
        sel.sort(Comparator.comparingLong((Ev e) -> -e.date));
        boolean full = q.get("fullinfo").equalsIgnoreCase("true") || q.get("fullinfo").equals("1");
        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element data = out.createElement("Data");
        out.appendChild(data);
        for (Node n = events.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !((Element) n).getTagName().equals("Record")) data.appendChild(out.importNode(n, true));
        }
        List<Element> defaults = children(events.getDocumentElement(), "SrvDefaults");
        for (Ev e : sel) {
            Element rec = (Element) data.appendChild(out.importNode(e.rec, true));
            // events without their own result-list fields get the shared ones
            if (!defaults.isEmpty()) for (Element dflt : children(defaults.get(0), "*"))
                if (children(rec, dflt.getTagName()).isEmpty()) rec.appendChild(out.importNode(dflt, true));
        }
        // server-only data never goes out; every list carries MapInfo, the tracks and objects only with fullinfo
        List<String> drop = new ArrayList<>(full ? List.of() : List.of("GPSTrack", "GPSObject"));
        NodeList all = out.getElementsByTagName("*");
        List<Element> gone = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) {
            Element x = (Element) all.item(i);
            if (x.getTagName().startsWith("Srv") || drop.contains(x.getTagName())) gone.add(x);
        }
        for (Element x : gone) if (x.getParentNode() != null) x.getParentNode().removeChild(x);
        return Reply.xml(serialize(out));
    }

    private String results(Req q, Ev ev, String method) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Info>");
        el(b, "Event", ev == null ? "" : ev.title);
        b.append("</Info>");
        if (ev == null) return b.append("</Data>").toString();
        Ctx c = new Ctx();
        String pin = q.get("publicpin");
        List<Runner> pool = new ArrayList<>();
        for (Runner r : runners) {
            if (r.ev != ev) continue;
            if (!q.get("distance").isEmpty() && !r.d.id.equalsIgnoreCase(q.get("distance"))) continue;
            if (!q.get("sex").isEmpty() && !r.sex.equalsIgnoreCase(q.get("sex"))) continue;
            String cat = q.get("category");
            if (!cat.isEmpty() && (r.cat == null || !(r.cat[0].equalsIgnoreCase(cat) || r.cat[1].equalsIgnoreCase(cat)))) continue;
            if (!q.get("nccategory").isEmpty() && !r.nc.equalsIgnoreCase(q.get("nccategory"))) continue;
            pool.add(r);
        }
        String pid = null;
        boolean standings = false;
        int limit = q.num("records", 0);
        switch (method) {
            case "timingpointstandings":
                String p = q.get("time");
                pid = p;
                pool.removeIf(r -> out(r) || at(r, p, c.now) == null);
                pool.sort(Comparator.comparing((Runner r) -> at(r, p, c.now)));
                standings = true;
                break;
            case "lateststandings":
                pool.sort(progress(c.now));
                standings = true;
                break;
            case "search":
                pool = search(q, pool);
                if (q.get("sortby").toLowerCase(Locale.ROOT).contains("pid")) pool.sort(Comparator.comparingInt(r -> r.entry));
                else pool.sort(Comparator.comparing((Runner r) -> r.last.toLowerCase(Locale.ROOT)).thenComparing(r -> r.first));
                break;
            default: // resultsinfo
                String ids = q.get("search_onregid");
                pool = ids.equalsIgnoreCase("leaders") ? leaders(q, ev, c.now) : byOnRegId(pool, ids);
                if (!pin.isEmpty()) pool.removeIf(r -> !r.pin.isEmpty() && !r.pin.equals(pin));
        }
        if (limit > 0 && pool.size() > limit) pool = pool.subList(0, limit);
        int listRank = 0;
        for (Runner r : pool) {
            boolean ranked = standings && !out(r) && (pid != null || level(r, c.now) > 0);
            record(b, r, c, pid, ranked ? ++listRank : 0, r.pin.isEmpty() || r.pin.equals(pin));
        }
        return b.append("</Data>").toString();
    }

    private List<Runner> search(Req q, List<Runner> pool) {
        List<Runner> hits = new ArrayList<>();
        String ids = q.get("search_onregid"), bib = q.get("search_bib"), text = q.get("search_bibnameclub");
        if (!ids.isEmpty()) return byOnRegId(pool, ids);
        Pattern pb = like(bib), pt = like(text);
        for (Runner r : pool) {
            boolean ok = bib.isEmpty() || pb.matcher(r.bib).matches();
            if (!text.isEmpty()) {
                ok = false;
                for (String s : new String[] {r.bib, r.first, r.last, r.first + " " + r.last, r.last + " " + r.first, r.club, r.team})
                    ok |= pt.matcher(s).matches();
            }
            if (ok) hits.add(r);
        }
        return hits;
    }

    /** SQL LIKE: % any text, _ one character, case-insensitive. */
    static Pattern like(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray())
            b.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        return Pattern.compile(b.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static List<Runner> byOnRegId(List<Runner> pool, String ids) {
        List<Runner> hits = new ArrayList<>();
        for (String id : ids.split("[,;\\s]+"))
            for (Runner r : pool) if (String.valueOf(r.onreg).equals(id.trim()) && !hits.contains(r)) hits.add(r);
        return hits;
    }

    /**
     * leaders=1:1|S_M*1|S_W: groups split by '*'; in each the first part gives the count (the
     * number after ':' if any), S_x a sex, D_x a distance, C_x a category. Without D_ the
     * request's distance or the event's first one.
     */
    private List<Runner> leaders(Req q, Ev ev, long now) {
        Set<Runner> hits = new LinkedHashSet<>();
        for (String group : q.get("leaders").split("\\*")) {
            String[] parts = group.split("\\|");
            String first = parts[0];
            int count = toInt(first.contains(":") ? first.substring(first.indexOf(':') + 1) : first);
            String sex = "", dist = q.get("distance"), cat = "";
            for (String part : parts) {
                if (part.startsWith("S_")) sex = part.substring(2);
                if (part.startsWith("D_")) dist = part.substring(2);
                if (part.startsWith("C_")) cat = part.substring(2);
            }
            if (dist.isEmpty() && !ev.dists.isEmpty()) dist = ev.dists.get(0).id;
            List<Runner> pool = new ArrayList<>();
            for (Runner r : runners) {
                if (r.ev == ev && r.d.id.equalsIgnoreCase(dist) && !out(r) && level(r, now) > 0
                        && (sex.isEmpty() || r.sex.equalsIgnoreCase(sex)) && (cat.isEmpty() || (r.cat != null && r.cat[0].equalsIgnoreCase(cat))))
                    pool.add(r);
            }
            pool.sort(progress(now));
            hits.addAll(pool.subList(0, Math.min(Math.max(count, 0), pool.size())));
        }
        return new ArrayList<>(hits);
    }

    /** One participant in the results format; private details only when open. */
    private void record(StringBuilder b, Runner r, Ctx c, String pid, int listRank, boolean open) {
        long now = c.now, el = elapsed(r, now);
        int lv = level(r, now);
        boolean started = el >= 0 && !r.status.equals("DNS");
        Integer fin = out(r) ? null : at(r, FIN, now);
        int[] k = c.ranks(r, pid == null ? "" : pid);
        b.append("<Record>");
        el(b, "EntryID", r.entry);
        el(b, "OnRegId", r.onreg);
        el(b, "AllowPublic", open ? 1 : 0);
        el(b, "FirstName", r.first);
        el(b, "LastName", r.last);
        el(b, "Bib", r.bib);
        el(b, "Gender", r.sex);
        el(b, "BirthYear", r.born);
        el(b, "Team", r.team);
        el(b, "Club", r.club);
        el(b, "City", r.city);
        el(b, "Nation", r.nation);
        el(b, "NationCode", r.nc);
        el(b, "Distance", r.d.id);
        el(b, "Category", r.cat == null ? "" : r.cat[0]);
        el(b, "StartGroup", r.sg);
        el(b, "DistanceTitle", r.d.title);
        el(b, "CategoryTitle", r.cat == null ? "" : r.cat[1]);
        el(b, "StartGroupTitle", r.sg.isEmpty() ? "" : "Wave " + r.sg);
        Pt point = null;
        for (Pt p : r.d.pts) if (p.id.equals(pid)) point = p;
        el(b, "TimingPoint", point != null ? point.title : fin != null ? "Finish" : lv > 0 ? r.d.pts.get(lv - 1).title : "");
        if (open && r.photos > 0) el(b, "PhotoUrl", "https://results.example/img/runner_" + r.bib + ".png");
        if (out(r) && el > r.times.values().stream().mapToInt(Integer::intValue).max().orElse(0)) el(b, "Status", r.status);
        if (listRank > 0) el(b, "Rank", listRank);
        String[] rk = {"RankAll", "RankSex", "RankCat", "RankStgr", "StartersAll", "StartersSex", "StartersCat", "StartersStgr"};
        for (int i = 0; i < 8; i++) if (k[i] > 0) el(b, rk[i], k[i]);
        if (point != null) {
            el(b, "Time", hms(at(r, pid, now)));
            el(b, "DistanceCompleted", point.length);
        } else if (lv > 0) {
            el(b, "Time", hms(levelTime(r, lv)));
            el(b, "DistanceCompleted", levelLength(r, lv));
        }
        el(b, "DistanceStartDate", RaceServer.dmy(r.d.start));
        el(b, "DistanceEndDate", RaceServer.dmy(r.d.end));
        if (lv > 0) {
            int t = levelTime(r, lv);
            el(b, "LastTime", hms(t));
            if (fin != null) el(b, "LastTimeNet", hms(t));
            el(b, "LastTimeGross", hms(t + r.start));
        }
        if (fin != null) {
            el(b, "TimeFinish", hms(fin));
            el(b, "TimeFinishNet", hms(fin));
            el(b, "TimeFinishGross", hms(fin + r.start));
        }
        el(b, "ClockGun", RaceServer.clock(r.d.start));
        if (started) el(b, "ClockStart", RaceServer.clock(r.d.start + r.start));
        if (open && started) {
            b.append("<Times>");
            int prevT = 0, prevLen = 0;
            List<Pt> points = new ArrayList<>(r.d.pts);
            if (fin != null) { // the finish is the last timing point of a runner who has finished
                Pt p = new Pt();
                p.id = FIN;
                p.title = "Finish";
                p.seg = r.d.seg;
                p.length = r.d.length;
                points.add(p);
            }
            for (Pt p : points) {
                Integer t = at(r, p.id, now);
                if (t == null) continue;
                int[] pk = c.ranks(r, p.id);
                b.append("<Time>");
                el(b, "Id", p.id);
                el(b, "Segment", p.seg);
                el(b, "DistanceLength", p.length);
                el(b, "DistanceTitle", p.title);
                el(b, "TimeRaceRankDistance", pk[0]);
                el(b, "TimeRaceRankDistanceSex", pk[1]);
                el(b, "TimeRaceRankDistanceCategory", pk[2]);
                el(b, "TimeRaceRankDistanceStartGroup", pk[3]);
                el(b, "TimeRace", hms(t));
                el(b, "TimeSplit", hms(t - prevT));
                el(b, "TimeSegment", hms(t));
                el(b, "TimeOfDay", RaceServer.clock(r.d.start + r.start + t));
                el(b, "AvgSplit", pace((t - prevT) * 1000.0 / Math.max(1, p.length - prevLen)));
                el(b, "AvgSegment", pace(t * 1000.0 / Math.max(1, p.length)));
                b.append("</Time>");
                prevT = t;
                prevLen = p.length;
            }
            b.append("</Times>");
        }
        if (open && started && r.ev.status > 0 && !out(r) && !r.times.isEmpty()) tracking(b, r, now, fin != null);
        if (open && fin != null && r.photos > 0) {
            b.append("<Pictures>");
            for (int i = 1; i <= r.photos; i++) el(b, "PictureUrl", "https://results.example/img/photo_" + r.bib + "_" + i + ".jpg");
            b.append("</Pictures>");
        }
        b.append("</Record>");
    }

    private void tracking(StringBuilder b, Runner r, long now, boolean finished) {
        long el = elapsed(r, now);
        double m = finished ? r.d.length : covered(r, now);
        long timer = finished ? r.times.get(FIN) : el;
        double pace = timer * 1000.0 / Math.max(1, m);
        double[] pos = position(r.d, m);
        long age = 5000;
        double[] up = srv.accounts.lastPosition(r.tracker);
        if (up != null && up[2] >= r.d.start + r.start) {
            pos = new double[] {up[0], up[1]};
            age = Math.max(0, now - (long) up[2]) * 1000;
        }
        b.append("<Tracking>");
        el(b, "Segment", r.d.seg);
        el(b, "DistanceCompleted", Math.round(m));
        el(b, "AvgHHMMSS", "00:" + pace(pace));
        el(b, "RaceTimerHHMMSS", hms(timer));
        el(b, "SlowDownWarning", "No");
        el(b, "GPSUpdatedMillisecs", age);
        if (pos != null) el(b, "GPSPosition", latLng(pos));
        b.append("</Tracking>");
        if (finished) return;
        b.append("<TimesEstimated>");
        List<Object[]> ahead = new ArrayList<>();
        for (Pt p : r.d.pts) if (p.length > m) ahead.add(new Object[] {p.length, p.title, p.seg});
        ahead.add(new Object[] {r.d.length, "Finish", r.d.seg});
        for (Object[] a : ahead) {
            int len = (Integer) a[0];
            long t = Math.round(el + (len - m) * pace / 1000);
            b.append("<EstimatedTime>");
            el(b, "DistanceLength", len);
            el(b, "DistanceTitle", a[1]);
            el(b, "Segment", a[2]);
            el(b, "TimeRace", hms(t));
            el(b, "TimeOfDay", RaceServer.clock(r.d.start + r.start + t));
            el(b, "AvgSplit", pace(pace));
            b.append("</EstimatedTime>");
        }
        b.append("</TimesEstimated>");
        if (r.d.track.size() < 2) return;
        b.append("<GPSEstimated>");
        int seq = 0;
        for (int mark = ((int) m / 1000 + 1) * 1000; mark < r.d.length && seq < 5; mark += 1000) {
            el(b, "GPSSequence", ++seq);
            el(b, "GPSDistance", mark);
            el(b, "GPSEstimate", latLng(position(r.d, mark)));
        }
        el(b, "GPSSequence", ++seq);
        el(b, "GPSDistance", r.d.length);
        el(b, "GPSEstimate", latLng(position(r.d, r.d.length)));
        b.append("</GPSEstimated>");
    }

    private String trackerAuth(Ev ev, String trackerId) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Info>");
        el(b, "Event", ev == null ? "" : ev.title);
        b.append("</Info>");
        List<Runner> hits = new ArrayList<>();
        if (ev != null && !trackerId.isEmpty() && ev.officials.contains(trackerId)) {
            Runner o = new Runner(); // a technical official: no participant, the first distance
            o.ev = ev;
            o.d = ev.dists.get(0);
            o.first = "Technical";
            o.last = "Official";
            o.bib = o.club = o.nc = o.sg = "";
            o.tracker = trackerId;
            hits.add(o);
        }
        for (Runner r : runners) if (r.ev == ev && !trackerId.isEmpty() && r.tracker.equals(trackerId)) hits.add(r);
        for (Runner r : hits) {
            b.append("<Record>");
            el(b, "EntryID", r.entry);
            el(b, "OnRegId", r.onreg);
            el(b, "FirstName", r.first);
            el(b, "LastName", r.last);
            el(b, "Bib", r.bib);
            el(b, "Club", r.club);
            el(b, "NationCode", r.nc);
            el(b, "Distance", r.d.title);
            el(b, "Category", r.cat == null ? "" : r.cat[1]);
            el(b, "StartGroup", r.sg);
            el(b, "TrackerId", r.tracker);
            el(b, "UpdateInterval", "00:00:30");
            el(b, "DataInterval", "00:00:05");
            el(b, "TimeZoneInternet", 60);
            el(b, "StartTime", RaceServer.clock(r.d.start + r.start));
            el(b, "StartDate", RaceServer.dmy(r.d.start));
            el(b, "EndDate", RaceServer.dmy(r.d.end));
            b.append("</Record>");
        }
        return b.append("</Data>").toString();
    }

    /** Home overlay: the participant's own state (ENTRY) or the event's date and place (EVENT). */
    private String homePage(Ev ev, int onreg) {
        if (ev == null) return "<Data/>";
        long now = RaceServer.now();
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Record>");
        Runner me = null;
        for (Runner r : runners) if (r.ev == ev && r.onreg == onreg) me = r;
        el(b, "BackgroundPath", "https://results.example/img/home_" + ev.id + ".png");
        if (me == null) {
            el(b, "RecordType", "EVENT");
            el(b, "TextLine1", ev.title);
            el(b, "TextLine2", RaceServer.format(Instant.ofEpochSecond(ev.date).atZone(RaceServer.ZONE), "date"));
            el(b, "TextLine3", text(ev.rec, "Location"));
        } else {
            int lv = level(me, now);
            String state;
            if (out(me) && me.status.equals("DNS")) state = me.status;
            else if (lv > me.d.pts.size()) state = "Finish " + hms(me.times.get(FIN)) + " (#" + new Ctx().ranks(me, "")[0] + ")";
            else if (lv > 0) state = me.d.pts.get(lv - 1).title + " " + hms(levelTime(me, lv));
            else state = "Start " + RaceServer.clock(me.d.start + me.start);
            el(b, "RecordType", "ENTRY");
            el(b, "TextLine1", me.first + " " + me.last);
            el(b, "TextLine2", "Bib " + me.bib + " - " + me.d.title);
            el(b, "TextLine3", state);
        }
        el(b, "TextSize1", 28);
        el(b, "TextSize2", 18);
        el(b, "TextSize3", 16);
        return b.append("</Record></Data>").toString();
    }

    // ---------------------------------------------------------------- history and stats

    /** Results (finished or stopped, newest first) or all registrations of one identity. */
    Reply history(String identity, boolean results) {
        long now = RaceServer.now();
        Ctx c = new Ctx();
        List<Runner> mine = new ArrayList<>();
        for (Runner r : runners) {
            if (identity.isEmpty() || !r.identity.equals(identity)) continue;
            if (results && !(level(r, now) > r.d.pts.size() || (out(r) && r.ev.end < now))) continue;
            mine.add(r);
        }
        mine.sort(Comparator.comparingLong((Runner r) -> -r.d.start));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Records>");
        for (Runner r : mine) {
            int[] k = c.ranks(r, "");
            b.append("<Record>");
            el(b, "EventId", r.ev.id);
            el(b, "EntryId", r.entry);
            el(b, "OnRegId", r.onreg);
            el(b, "EventName", r.ev.title);
            el(b, "EventDate", RaceServer.dmy(r.d.start));
            el(b, "Distance", r.d.title);
            el(b, "Category", r.cat == null ? "" : r.cat[1]);
            if (results && !out(r)) {
                el(b, "TimeRace", hms(r.times.get(FIN)));
                el(b, "PosAll", k[0]);
                el(b, "PosSex", k[1]);
                el(b, "PosCat", k[2]);
            }
            b.append("</Record>");
        }
        return Reply.xml(b.append("</Records>").toString());
    }

    /** {time this year, metres this year, time all years, metres all years, races finished}. */
    long[] stats(String identity) {
        long now = RaceServer.now();
        int year = Instant.ofEpochSecond(now).atZone(RaceServer.ZONE).getYear();
        long[] s = new long[5];
        for (Runner r : runners) {
            if (identity.isEmpty() || !r.identity.equals(identity) || level(r, now) <= r.d.pts.size()) continue;
            int t = r.times.get(FIN);
            if (Instant.ofEpochSecond(r.d.start).atZone(RaceServer.ZONE).getYear() == year) {
                s[0] += t;
                s[1] += r.d.length;
            }
            s[2] += t;
            s[3] += r.d.length;
            s[4]++;
        }
        return s;
    }

    // ---------------------------------------------------------------- other answers

    /** route.csv for the map: lat;lng;0;metres along the course (default: main event, first distance). */
    Reply routeCsv(Req q) {
        Ev ev = find(q.num("eventid", mainEvent));
        if (ev == null || ev.dists.isEmpty()) return Reply.notFound();
        Dist d = ev.dists.get(0);
        for (Dist x : ev.dists) if (x.id.equalsIgnoreCase(q.get("distance"))) d = x;
        StringBuilder b = new StringBuilder();
        double total = d.cum.length == 0 ? 1 : d.cum[d.cum.length - 1];
        for (int i = 0; i < d.track.size(); i++)
            b.append(String.format(Locale.ROOT, "%.6f;%.6f;0;%d%n", d.track.get(i)[0], d.track.get(i)[1], Math.round(d.cum[i] / total * d.length)));
        return new Reply(200, "text/csv; charset=utf-8", b.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The event's VideoConfigUrl: text URL of the finish video covering the runner's finish. */
    Reply videoLink(Req q) {
        long now = RaceServer.now();
        for (Runner r : runners) {
            if (r.ev.id != q.num("eventid", 0) || !r.bib.equals(q.get("bib")) || out(r) || at(r, FIN, now) == null) continue;
            long tod = Math.floorMod(r.d.start + r.start + r.times.get(FIN) + 3600, 86400); // UTC+1
            for (Element v : children(videos.getDocumentElement(), "Record")) {
                if (!v.getAttribute("event").equals(String.valueOf(r.ev.id)) || !text(v, "ResultsField").equals("Finish")) continue;
                if (!text(v, "DistanceId").isEmpty() && !text(v, "DistanceId").equals(r.d.id)) continue;
                if (tod >= seconds(text(v, "TimeFrom")) && tod <= seconds(text(v, "TimeTo")))
                    return Reply.text(200, text(v, "HttpServer") + text(v, "Url").replace("mp4:", ""));
            }
        }
        return Reply.notFound();
    }

    /** Diploma page for a finisher (eventid, pid = EntryID). */
    Reply certificate(Req q) {
        long now = RaceServer.now();
        for (Runner r : runners) {
            if (r.ev.id != q.num("eventid", 0) || r.entry != q.num("pid", 0) || out(r) || at(r, FIN, now) == null) continue;
            String html = "<html><body><h1>" + esc(r.ev.title) + "</h1><h2>" + esc(r.first + " " + r.last) + "</h2><p>"
                    + esc(r.d.title) + ": " + hms(r.times.get(FIN)) + ", place " + new Ctx().ranks(r, "")[0] + "</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return Reply.notFound();
    }

    // ---------------------------------------------------------------- XML helpers

    /** Copy of a document keeping only the top-level children whose attribute matches (empty value = all). */
    private static String filtered(Document src, String attr, String value) throws Exception {
        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) out.importNode(src.getDocumentElement(), false);
        out.appendChild(root);
        for (Node n = src.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            if (!value.isEmpty() && e.hasAttribute(attr) && !e.getAttribute(attr).equals(value)) continue;
            Element copy = (Element) out.importNode(e, true);
            copy.removeAttribute(attr);
            root.appendChild(copy);
        }
        return serialize(out);
    }

    /** Builds every node at once: the handler threads read the shared documents together. */
    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static String serialize(Document d) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(d), new StreamResult(w));
        return w.toString();
    }

    static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name.equals("*") || ((Element) n).getTagName().equals(name))) l.add((Element) n);
        return l;
    }

    /** Text of the first direct child with that name, or "". */
    static String text(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? "" : l.get(0).getTextContent();
    }

    static int toInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** h:mm:ss, mm:ss or ss to seconds. */
    static int seconds(String s) {
        int t = 0;
        for (String part : s.trim().split(":")) t = t * 60 + toInt(part);
        return t;
    }
}
