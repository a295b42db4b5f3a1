/*
 * Stand-in for the two servers WebApi talks to and that cannot be reached here: the studio's word
 * API (settings, languages, word updates, card upload, voting and reports) and the IP location
 * service asked by WebApi.downloadConsentCountry. It is a working server with in-memory state: a
 * submitted card shows up for approval, a vote changes that card's counts, a report is recorded.
 *
 * Word API: any path whose last ".php" segment names the endpoint, so point taboom.site at
 * "http://127.0.0.1:PORT" ("/x/data/getdata.php/3/" is served as getdata.php). Bodies are read as
 * JSON (what Volley's JsonObjectRequest posts) or as form-urlencoded.
 * Location: everything under /geo/, so set taboom.geo to "http://127.0.0.1:PORT/geo/json/" (the
 * caller's address) or "http://127.0.0.1:PORT/geo/192.0.2.10/json/" (that address), as the real
 * service takes /<address>/json/. Addresses come from a table file, see geo.tsv.
 *
 * Data: words.tsv (system property taboom.words) and geo.tsv (taboom.geo.table), both relative to
 * the working directory by default. Run alone: java -cp DIR server.WordServer 8080
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WordServer {
    private static class Word {
        String lang, flag, creator, main;
        int id, diff, voteUp, voteDown;
        long created, modified;
        String[] words;
    }

    private final HttpServer http;
    private final Map<String, String> langs = new LinkedHashMap<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final List<Word> words = new ArrayList<>();
    private final List<Word> pending = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final Map<String, String[]> geo = new LinkedHashMap<>();

    public static WordServer start(int port) throws IOException {
        return start(port, System.getProperty("taboom.geo.table", "stubs/server/geo.tsv"));
    }

    /** port 0 picks a free port; geoTable is the location table file to answer from. */
    public static WordServer start(int port, String geoTable) throws IOException {
        WordServer server = new WordServer(port, System.getProperty("taboom.words", "stubs/server/words.tsv"), geoTable);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        WordServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("taboom.site=http://127.0.0.1:" + server.getPort());
        System.out.println("taboom.geo=http://127.0.0.1:" + server.getPort() + "/geo/json/");
    }

    private WordServer(int port, String wordsFile, String geoTable) throws IOException {
        for (String line : Files.readAllLines(Paths.get(wordsFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 3) continue;
            if (f[0].equals("lang")) {
                this.langs.put(f[1], f[2]);
            } else if (f[0].equals("setting")) {
                this.settings.put(f[1], f[2].equals("true") || f[2].equals("false") ? (Object) Boolean.valueOf(f[2]) : (Object) Integer.valueOf(f[2]));
            } else if (f[0].equals("word")) {
                Word w = card(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[7], f[8], Arrays.copyOfRange(f, 9, 14));
                w.created = Long.parseLong(f[4]);
                w.modified = Long.parseLong(f[5]);
                w.flag = f[6];
                this.words.add(w);
            } else if (f[0].equals("pending")) {
                Word w = card(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[6], f[7], Arrays.copyOfRange(f, 8, 13));
                w.voteUp = Integer.parseInt(f[4]);
                w.voteDown = Integer.parseInt(f[5]);
                this.pending.add(w);
            }
        }
        for (String line : Files.readAllLines(Paths.get(geoTable), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.contains("\t")) this.geo.put(line.split("\t")[0], line.split("\t"));
        }
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.http.createContext("/", this::api);
        this.http.createContext("/geo/", this::location);
    }

    public int getPort() {
        return this.http.getAddress().getPort();
    }

    public void stop() {
        this.http.stop(0);
    }

    /** The reports received so far, each as its posted fields. */
    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(this.reports);
    }

    private static Word card(String lang, int id, int diff, String creator, String main, String[] taboo) {
        Word w = new Word();
        w.lang = lang;
        w.id = id;
        w.diff = diff;
        w.creator = creator;
        w.main = main;
        w.words = taboo;
        return w;
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String name = "";
        for (String seg : ex.getRequestURI().getPath().split("/")) {
            if (seg.endsWith(".php")) name = seg;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        switch (name) {
            case "get_app_settings.php":
                out.put("respArray", map("settings", this.settings));
                break;
            case "get_web_langs.php": {
                Map<String, Object> resp = map("langs", langList(new ArrayList<>()));
                resp.put("settings", this.settings);
                out.put("lang_response", resp);
                break;
            }
            case "get_string_data_update_info.php": {
                List<String> posted = new ArrayList<>();
                for (String code : p.getOrDefault("languages", "").split(",")) posted.add(code.replace("'", "").trim());
                String[] times = p.getOrDefault("lastUpdates", "").split(",");
                List<Object> counts = new ArrayList<>();
                for (int i = 0; i < posted.size(); i++) {
                    counts.add(changes(posted.get(i), i < times.length ? number(times[i]) : 0).size());
                }
                List<Object> names = langList(posted);
                for (Object lang : names) counts.add(changes((String) ((Map<?, ?>) lang).get("web"), 0).size());
                out.put("response", Arrays.asList(map("names", names), counts));
                break;
            }
            case "getdata.php":
                out.put("words", changes(p.getOrDefault("wordscount", ""), number(p.getOrDefault("lastUpdate", "0"))));
                break;
            case "create_from_app.php": {
                String lang = p.get("lang");
                int id = 0;
                for (Word w : this.words) if (w.lang.equals(lang)) id = Math.max(id, w.id);
                for (Word w : this.pending) if (w.lang.equals(lang)) id = Math.max(id, w.id);
                this.pending.add(card(lang, id + 1, Integer.parseInt(p.get("diff")), p.get("creator"), p.get("main"),
                        new String[]{p.get("word1"), p.get("word2"), p.get("word3"), p.get("word4"), p.get("word5")}));
                out.put("status", "ok");
                out.put("id", id + 1);
                break;
            }
            case "get_data_for_approve.php": {
                // "approve" is the client's list of ids it already voted on ("3,7,"): those cards are
                // left out, and send_response gives back the ones still pending ("0" when none).
                List<String> voted = Arrays.asList(p.getOrDefault("approve", "").split(","));
                List<Object> cards = new ArrayList<>();
                StringBuilder still = new StringBuilder();
                for (Word w : this.pending) {
                    if (!w.lang.equals(p.get("lang"))) continue;
                    if (voted.contains(String.valueOf(w.id))) {
                        still.append(w.id).append(",");
                        continue;
                    }
                    Map<String, Object> c = wordJson(w);
                    c.put("vote_up", w.voteUp);
                    c.put("vote_down", w.voteDown);
                    cards.add(c);
                }
                Map<String, Object> resp = map("cards", cards);
                resp.put("send_response", p.getOrDefault("approve", "").isEmpty() ? "" : still.length() == 0 ? "0" : still.toString());
                out.put("respArray", resp);
                break;
            }
            case "card_vote.php": {
                Word card = null;
                for (Word w : this.pending) if (w.lang.equals(p.get("lang")) && String.valueOf(w.id).equals(p.get("id"))) card = w;
                if (card == null) {
                    send(ex, 404, map("error", "no such card"));
                    return;
                }
                if (p.get("vote").equals("1")) card.voteUp++; else card.voteDown++;
                out.put("status", "ok");
                out.put("vote_up", card.voteUp);
                out.put("vote_down", card.voteDown);
                break;
            }
            case "create_report.php":
                this.reports.add(p);
                out.put("status", "ok");
                out.put("reports", this.reports.size());
                break;
            default:
                send(ex, 404, map("error", "unknown endpoint " + ex.getRequestURI().getPath()));
                return;
        }
        send(ex, 200, out);
    }

    private synchronized void location(HttpExchange ex) throws IOException {
        // /geo/json/ asks about the caller, /geo/<address>/json/ about that address
        String[] path = ex.getRequestURI().getPath().split("/");
        String address = path.length > 3 ? path[2] : ex.getRemoteAddress().getAddress().getHostAddress();
        String[] row = this.geo.get(address);
        Map<String, Object> out = map("ip", address);
        if (row == null) {
            out.put("error", true);
            out.put("reason", "Address not found");
        } else {
            out.put("continent_code", row[1]);
            out.put("region", row[2]);
            out.put("country_code", row[3]);
            out.put("country_name", row[4]);
        }
        send(ex, 200, out);
    }

    /** The languages not in the given list, as {name, web} objects. */
    private List<Object> langList(List<String> except) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> e : this.langs.entrySet()) {
            if (except.contains(e.getKey())) continue;
            Map<String, Object> lang = map("name", e.getValue());
            lang.put("web", e.getKey());
            list.add(lang);
        }
        return list;
    }

    /**
     * The words of lang changed after the client's last update, flagged as the client must apply
     * them: a word created since then is "new" to it, and a word deleted before it ever had it is
     * left out.
     */
    private List<Object> changes(String lang, long since) {
        List<Object> list = new ArrayList<>();
        for (Word w : this.words) {
            if (!w.lang.equals(lang) || w.modified <= since) continue;
            boolean fresh = w.created > since;
            if (fresh && w.flag.equals("delete")) continue;
            Map<String, Object> o = wordJson(w);
            o.put("last_modified", w.modified);
            o.put("flag", fresh ? "new" : w.flag);
            list.add(o);
        }
        return list;
    }

    private static Map<String, Object> wordJson(Word w) {
        Map<String, Object> o = map("id", w.id);
        o.put("main", w.main);
        for (int i = 0; i < 5; i++) o.put("word" + (i + 1), w.words[i]);
        o.put("creator", w.creator);
        o.put("diff", w.diff);
        return o;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static long number(String s) {
        return s.trim().isEmpty() ? 0 : Long.parseLong(s.trim());
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        StringBuilder sb = new StringBuilder();
        write(sb, body);
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                write(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            String sep = "[";
            for (Object item : (List<?>) o) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(o);
        }
    }

    /** The query string and the body's fields: a flat JSON object, or a form-urlencoded body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String query = ex.getRequestURI().getRawQuery();
        if (body.startsWith("{")) {
            readJson(body, p);
            body = "";
        }
        for (String s : new String[]{query, body}) {
            if (s == null || s.isEmpty()) continue;
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return p;
    }

    /** Reads a flat JSON object (string, number, boolean or null values) into p, values as text. */
    private static void readJson(String s, Map<String, String> p) {
        int i = 1;
        String key = null;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("bfnrt".indexOf(d) >= 0) {
                            d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
                        }
                    }
                    sb.append(d);
                }
                i++;
                if (key == null) key = sb.toString(); else p.put(key, sb.toString());
            } else if (c == ',' || c == '}') {
                key = null;
                i++;
            } else if (key != null && !Character.isWhitespace(c) && c != ':') {
                int end = i;
                while (end < s.length() && ",}".indexOf(s.charAt(end)) < 0) end++;
                p.put(key, s.substring(i, end).trim());
                i = end;
            } else {
                i++;
            }
        }
    }
}
