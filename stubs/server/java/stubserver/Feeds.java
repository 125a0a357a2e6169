package stubserver;

import static stubserver.Races.children;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import stubserver.RaceServer.Reply;
import stubserver.RaceServer.Req;

/**
 * config.xml, content files and pages, and the social feeds (data/feeds.xml) in the JSON shapes
 * the app reads: Facebook Graph posts, Instagram media, YouTube search, Flickr collections /
 * photoset info / photoset photos, and Twitter's application-only token and tweet search for
 * twitter4j.
 */
final class Feeds {
    private final RaceServer srv;
    private final Element feeds;
    private final Set<String> bearerTokens = ConcurrentHashMap.newKeySet();

    Feeds(RaceServer srv) throws Exception {
        this.srv = srv;
        feeds = Races.parse(srv.read("feeds.xml")).getDocumentElement();
    }

    Reply config() throws Exception {
        String xml = srv.read("config.xml");
        String v = System.getProperty("stubserver.configVersion");
        if (v != null && !v.isEmpty()) xml = xml.replaceFirst("<Version>[^<]*</Version>", "<Version>" + RaceServer.esc(v) + "</Version>");
        return Reply.xml(xml);
    }

    /** A file under data/content or data/pages, date tokens filled. */
    Reply file(String path) throws Exception {
        String rel = path.substring(1);
        Path f = srv.data.resolve(rel).normalize();
        if (rel.contains("..") || !Files.isRegularFile(f)) return Reply.notFound();
        String type = rel.endsWith(".html") ? "text/html" : rel.endsWith(".csv") ? "text/csv"
                : rel.endsWith(".rss") ? "application/rss+xml" : "text/xml";
        return new Reply(200, type + "; charset=utf-8", srv.read(rel).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- social

    private List<Element> items(String source, String item) {
        List<Element> l = new ArrayList<>();
        for (Element s : children(feeds, source)) l.addAll(children(s, item));
        return l;
    }

    private static String attr(Element e, String name) { return e.getAttribute(name); }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static int limit(Req q, String key, int size) {
        int n = q.num(key, size);
        return n <= 0 ? size : Math.min(n, size);
    }

    Reply social(String name, Req q) {
        StringBuilder b = new StringBuilder();
        switch (name) {
            case "facebook.json": {
                List<Element> posts = items("Facebook", "Post");
                b.append("{\"data\":[");
                for (int i = 0; i < limit(q, "limit", posts.size()); i++) {
                    Element p = posts.get(i);
                    if (i > 0) b.append(',');
                    b.append("{\"id\":").append(q(attr(p, "id"))).append(",\"message\":").append(q(p.getTextContent().trim()))
                            .append(",\"created_time\":").append(q(attr(p, "time")))
                            .append(",\"from\":{\"name\":").append(q(attr(p, "from"))).append(",\"id\":").append(q(attr(p, "fromid"))).append('}');
                    if (!attr(p, "picture").isEmpty()) b.append(",\"full_picture\":").append(q(attr(p, "picture")));
                    b.append('}');
                }
                return Reply.json(b.append("]}").toString());
            }
            case "instagram.json": {
                List<Element> posts = items("Instagram", "Post");
                b.append("{\"data\":[");
                for (int i = 0; i < limit(q, "limit", posts.size()); i++) {
                    Element p = posts.get(i);
                    if (i > 0) b.append(',');
                    b.append("{\"id\":").append(q(attr(p, "id"))).append(",\"media_type\":").append(q(attr(p, "type")))
                            .append(",\"media_url\":").append(q(attr(p, "media"))).append(",\"permalink\":").append(q(attr(p, "link")))
                            .append(",\"caption\":").append(q(p.getTextContent().trim())).append(",\"timestamp\":").append(q(attr(p, "time"))).append('}');
                }
                return Reply.json(b.append("]}").toString());
            }
            case "youtube.json": {
                List<Element> vids = items("YouTube", "Video");
                b.append("{\"kind\":\"youtube#searchListResponse\",\"items\":[");
                // When no maxResults is given, every video is returned, while YouTube's search
                // returns five by default.
                for (int i = 0; i < limit(q, "maxresults", vids.size()); i++) {
                    Element v = vids.get(i);
                    String channel = ((Element) v.getParentNode()).getAttribute("channel");
                    if (i > 0) b.append(',');
                    b.append("{\"id\":{\"kind\":\"youtube#video\",\"videoId\":").append(q(attr(v, "id"))).append("},\"snippet\":{")
                            .append("\"publishedAt\":").append(q(attr(v, "time"))).append(",\"title\":").append(q(attr(v, "title")))
                            .append(",\"description\":").append(q(v.getTextContent().trim())).append(",\"channelTitle\":").append(q(channel))
                            .append(",\"thumbnails\":{\"medium\":{\"url\":").append(q(attr(v, "thumb"))).append("}}}}");
                }
                return Reply.json(b.append("]}").toString());
            }
            case "flickr.json": {
                b.append("{\"collections\":{\"collection\":[");
                List<Element> cols = items("Flickr", "Collection");
                for (int i = 0; i < cols.size(); i++) {
                    if (i > 0) b.append(',');
                    b.append("{\"id\":").append(q(String.valueOf(i + 1))).append(",\"title\":").append(q(attr(cols.get(i), "title"))).append(",\"set\":[");
                    List<Element> sets = children(cols.get(i), "Set");
                    for (int k = 0; k < sets.size(); k++) {
                        Element s = sets.get(k);
                        if (k > 0) b.append(',');
                        b.append("{\"id\":").append(q(attr(s, "id"))).append(",\"title\":").append(q(attr(s, "title")))
                                .append(",\"description\":").append(q(attr(s, "description"))).append('}');
                    }
                    b.append("]}");
                }
                return Reply.json(b.append("]},\"stat\":\"ok\"}").toString());
            }
            case "flickr_set.json": case "flickr_photos.json": {
                Element set = null;
                for (Element s : items("Flickr", "Collection")) for (Element x : children(s, "Set")) if (attr(x, "id").equals(q.get("photoset_id"))) set = x;
                if (set == null) return Reply.json("{\"stat\":\"fail\",\"code\":1,\"message\":\"Photoset not found\"}");
                String user = ((Element) set.getParentNode().getParentNode()).getAttribute("user");
                List<Element> photos = children(set, "Photo");
                String primary = photos.isEmpty() ? "0" : attr(photos.get(0), "id");
                // Secret, server and farm are the same fixed values for every set and every photo,
                // whereas Flickr returns each photo's own values.
                b.append("{\"photoset\":{\"id\":").append(q(attr(set, "id"))).append(",\"primary\":").append(q(primary))
                        .append(",\"secret\":\"5ec2e7\",\"server\":\"65535\",\"farm\":\"66\",\"username\":").append(q(user))
                        .append(",\"owner\":").append(q(user)).append(",\"title\":{\"_content\":").append(q(attr(set, "title"))).append('}');
                if (name.equals("flickr_set.json")) {
                    b.append(",\"count_photos\":").append(photos.size()).append(",\"count_views\":").append(Races.toInt(attr(set, "views")))
                            .append(",\"date_create\":").append(q(attr(set, "created")));
                } else {
                    b.append(",\"photo\":[");
                    for (int i = 0; i < photos.size(); i++) {
                        Element p = photos.get(i);
                        if (i > 0) b.append(',');
                        b.append("{\"id\":").append(q(attr(p, "id"))).append(",\"secret\":\"5ec2e7\",\"server\":\"65535\",\"farm\":66,\"title\":")
                                .append(q(attr(p, "title"))).append(",\"isprimary\":").append(q(i == 0 ? "1" : "0"))
                                .append(",\"url_m\":").append(q("https://results.example/img/flickr_" + attr(p, "id") + ".jpg")).append('}');
                    }
                    // The page and per_page arguments are ignored, so all photos come back as page
                    // 1 of 1.
                    b.append("],\"page\":1,\"pages\":1,\"perpage\":500,\"total\":").append(photos.size());
                }
                return Reply.json(b.append("},\"stat\":\"ok\"}").toString());
            }
            default:
                return Reply.notFound();
        }
    }

    // ---------------------------------------------------------------- twitter (twitter4j)

    Reply twitter(String path, Req q) {
        if (path.equals("oauth2/token")) {
            String auth = q.headers.getOrDefault("authorization", "");
            String cred = "";
            try {
                if (auth.startsWith("Basic ")) cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
            // Basic credentials "key:secret" are asked for but not checked, like every key here:
            // the app's default remote-config keys are empty, which gives ":".
            if (!q.method.equals("POST") || !q.get("grant_type").equals("client_credentials") || cred.indexOf(':') < 0)
                return new Reply(403, "application/json", "{\"errors\":[{\"code\":99,\"message\":\"Unable to verify your credentials\"}]}".getBytes(StandardCharsets.UTF_8));
            // Each call issues a new random token, and every token stays valid for the server's
            // lifetime. Twitter instead returns the same bearer token for an application until
            // that token is invalidated.
            String token = "AAAA" + UUID.randomUUID().toString().replace("-", "");
            bearerTokens.add(token);
            return Reply.json("{\"token_type\":\"bearer\",\"access_token\":" + q(token) + "}");
        }
        if (!path.equals("1.1/search/tweets.json")) return Reply.notFound();
        String auth = q.headers.getOrDefault("authorization", "");
        if (!auth.startsWith("Bearer ") || !bearerTokens.contains(auth.substring(7).trim()))
            return new Reply(401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}".getBytes(StandardCharsets.UTF_8));
        // every plain word must occur; a word with '-' must not (so "-RT" drops retweets)
        List<Element> hits = new ArrayList<>();
        for (Element t : items("Twitter", "Tweet")) {
            String text = " " + t.getTextContent().trim().toLowerCase(Locale.ROOT) + " ";
            boolean ok = true;
            // Each plain word is matched as a substring, so "run" also hits "running". OR and
            // quoted phrases have no operator meaning and are simply required as text. Twitter
            // search, unlike this, matches whole terms and supports both operators.
            for (String w : q.get("q").toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                if (w.isEmpty()) continue;
                if (w.startsWith("-")) ok &= !text.matches("(?s).*[\\s\\p{Punct}]" + java.util.regex.Pattern.quote(w.substring(1)) + "[\\s\\p{Punct}].*");
                else ok &= text.contains(w);
            }
            if (ok) hits.add(t);
        }
        // When no count is given, all hits are returned, whereas Twitter's standard search returns
        // 15 per request. Arguments such as since_id and max_id are ignored here.
        int n = limit(q, "count", hits.size());
        StringBuilder b = new StringBuilder("{\"statuses\":[");
        long max = 0;
        for (int i = 0; i < n; i++) {
            Element t = hits.get(i);
            max = Math.max(max, Long.parseLong(attr(t, "id")));
            if (i > 0) b.append(',');
            String avatar = "https://results.example/img/avatar_" + attr(t, "user") + ".png";
            // retweet_count, favorite_count and lang are fixed values. The hashtag, mention and
            // URL entities stay empty even when the text contains them, unlike Twitter, which
            // fills them from the tweet.
            b.append("{\"created_at\":").append(q(attr(t, "time"))).append(",\"id\":").append(attr(t, "id")).append(",\"id_str\":").append(q(attr(t, "id")))
                    .append(",\"text\":").append(q(t.getTextContent().trim())).append(",\"truncated\":false,\"lang\":\"en\",\"retweet_count\":0,\"favorite_count\":0")
                    .append(",\"entities\":{\"hashtags\":[],\"symbols\":[],\"user_mentions\":[],\"urls\":[]");
            if (!attr(t, "media").isEmpty()) {
                String mid = attr(t, "id") + "1";
                b.append(",\"media\":[{\"id\":").append(mid).append(",\"id_str\":").append(q(mid)).append(",\"indices\":[0,0],\"type\":\"photo\"")
                        .append(",\"media_url\":").append(q(attr(t, "media"))).append(",\"media_url_https\":").append(q(attr(t, "media")))
                        .append(",\"url\":").append(q(attr(t, "media"))).append(",\"display_url\":").append(q(attr(t, "media")))
                        .append(",\"expanded_url\":").append(q(attr(t, "media")))
                        .append(",\"sizes\":{\"medium\":{\"w\":64,\"h\":64,\"resize\":\"fit\"}}}]");
            }
            b.append("},\"user\":{\"id\":").append(attr(t, "userid")).append(",\"id_str\":").append(q(attr(t, "userid")))
                    .append(",\"name\":").append(q(attr(t, "name"))).append(",\"screen_name\":").append(q(attr(t, "user")))
                    .append(",\"profile_image_url\":").append(q(avatar)).append(",\"profile_image_url_https\":").append(q(avatar))
                    .append(",\"created_at\":").append(q(attr(t, "time"))).append("}}");
        }
        b.append("],\"search_metadata\":{\"completed_in\":0.001,\"max_id\":").append(max).append(",\"max_id_str\":").append(q(String.valueOf(max)))
                .append(",\"query\":").append(q(java.net.URLEncoder.encode(q.get("q"), StandardCharsets.UTF_8)))
                .append(",\"refresh_url\":").append(q("?since_id=" + max)).append(",\"count\":").append(n)
                .append(",\"since_id\":0,\"since_id_str\":\"0\"}}");
        return Reply.json(b.toString());
    }
}
