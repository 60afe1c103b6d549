package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app calls, which cannot be reached from here: MATO's GraphQL API
 * (mapi.5t.torino.it), the GTT deviations page and service feed (www.gtt.to.it), the 5T RSS
 * feeds, journey planner and resellers (www.5t.torino.it) and the update-check content
 * (www.vendor.example). It listens on 80 (http) and 443 (https, certificate tls/server.p12 for
 * those names) and tells the hosts apart by the Host header; every answer is computed from the
 * request and the data set data.json. The app reaches it through a JVM hosts file (hosts) and a
 * trust store (tls/truststore.p12), see README.
 */
public final class TransitServer {
    private static final String TOMCAT_404 = "<html><head><title>Apache Tomcat - Error report</title></head><body>"
            + "<h1>HTTP Status 404 - </h1><p><b>type</b> Status report</p><p><b>description</b> "
            + "<u>The requested resource is not available.</u></p></body></html>";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    private final Timetable tt;
    private final Mato mato;
    private final Planner planner;

    TransitServer(Timetable tt) {
        this.tt = tt;
        this.mato = new Mato(tt);
        this.planner = new Planner(tt);
    }

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.getInteger("standin.http.port", 80);
        int httpsPort = Integer.getInteger("standin.https.port", 443);
        String keystore = System.getProperty("standin.keystore", "tls/server.p12");
        char[] password = "standin".toCharArray();
        TransitServer server;
        try (InputStream data = TransitServer.class.getResourceAsStream("/data.json")) {
            server = new TransitServer(new Timetable(data));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(http, https)) {
            boolean secure = s == https;
            s.createContext("/", exchange -> server.handle(exchange, secure));
            s.setExecutor(Executors.newFixedThreadPool(8));
            s.start();
        }
        System.out.println("Transit stand-in listening on " + httpPort + " and " + httpsPort);
    }

    private void handle(HttpExchange exchange, boolean secure) throws IOException {
        Mato.Reply reply;
        try {
            reply = answer(exchange, secure);
        } catch (RuntimeException e) {
            reply = new Mato.Reply(500, "text/plain; charset=utf-8", e.toString());
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Mato.Reply answer(HttpExchange exchange, boolean secure) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        Matcher m;
        switch (host) {
            case "mapi.5t.torino.it":
                if (secure && method.equals("POST") && path.equals("/routing/v1/routers/mato/index/graphql")) {
                    return mato.execute(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
                break;
            case "www.gtt.to.it":
                if (secure && path.equals("/cms/variazioni")) return html(deviations());
                if (secure && path.equals("/cms/avvisi-e-informazioni-di-servizio") && "feed".equals(query.get("format"))
                        && "rss".equals(query.get("type"))) {
                    return rss("servizio", "https://www.gtt.to.it/cms/avvisi/");
                }
                if ((m = java.util.regex.Pattern.compile("/cms/avvisi/(\\d+)").matcher(path)).matches()) return item(m.group(1));
                break;
            case "www.5t.torino.it":
                if (secure && (m = java.util.regex.Pattern.compile("/rss/(\\w+)\\.rss").matcher(path)).matches()
                        && tt.raw.get("feeds").has(m.group(1))) {
                    return rss(m.group(1), "https://www.5t.torino.it/notizie/");
                }
                if ((m = java.util.regex.Pattern.compile("/notizie/(\\d+)").matcher(path)).matches()) return item(m.group(1));
                if (!secure && path.equals("/ws2.1/rest/journey")) return planner.plan(query);
                if (!secure && path.equals("/ws2.1/rest/rivendite/all")) {
                    return new Mato.Reply(200, "application/json; charset=utf-8", tt.raw.get("resellers").toString());
                }
                break;
            case "www.vendor.example":
                if ((m = java.util.regex.Pattern.compile("/apps_things/timetable/version_content(?:_(\\w+))?").matcher(path)).matches()) {
                    JsonNode content = tt.raw.get("versionContent");
                    String locale = m.group(1) != null && content.has(m.group(1)) ? m.group(1) : "";
                    Map<String, Object> version = Map.of("version_code", tt.raw.get("versionCode").asInt(),
                            "content", content.get(locale).asText());
                    return new Mato.Reply(200, "application/json; charset=utf-8", Timetable.JSON.writeValueAsString(version));
                }
                break;
            default:
                break;
        }
        return new Mato.Reply(404, "text/html; charset=utf-8", TOMCAT_404);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static Mato.Reply html(String body) {
        return new Mato.Reply(200, "text/html; charset=utf-8", body);
    }

    /** HTML text as the GTT site writes it: markup escaped, accented vowels and ’ as entities. */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("à", "&agrave;").replace("è", "&egrave;").replace("ì", "&igrave;")
                .replace("ò", "&ograve;").replace("ù", "&ugrave;").replace("'", "&rsquo;")
                .replace("\n", "<br />");
    }

    /** The deviations in force today, one table row each, in the Fabrik list markup of the GTT site. */
    private String deviations() {
        LocalDate today = LocalDate.now(tt.zone);
        String cell = " fabrik_element fabrik_list_10_group_9\">";
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html lang=\"it\"><head><meta charset=\"utf-8\">"
                + "<title>Variazioni di servizio - GTT</title></head><body>\n<table class=\"fabrikList\">\n<thead><tr>"
                + "<th>Linea</th><th>Inizio</th><th>Fine presunta</th><th>Direzione</th><th>Descrizione</th><th>Motivo</th>"
                + "</tr></thead>\n<tbody>\n");
        for (JsonNode d : tt.raw.get("deviations")) {
            LocalDate from = today.plusDays(d.get("fromDays").asInt()), to = today.plusDays(d.get("toDays").asInt());
            if (today.isBefore(from) || today.isAfter(to)) continue;
            sb.append("<tr class=\"fabrik_row\">\n")
                    .append("\t<td class=\"variazioni___desclinea").append(cell).append(escape(d.get("lines").asText())).append("</td>\n")
                    .append("\t<td class=\"variazioni___data_inizio").append(cell).append(from.format(DAY)).append("</td>\n")
                    .append("\t<td class=\"variazioni___data_fine").append(cell).append(to.format(DAY)).append("</td>\n")
                    .append("\t<td class=\"variazioni___direzione").append(cell).append(escape(d.get("direction").asText())).append("</td>\n")
                    .append("\t<td class=\"variazioni___descrizione").append(cell).append(escape(d.get("description").asText())).append("</td>\n")
                    .append("\t<td class=\"variazioni___motivo").append(cell).append(escape(d.get("reason").asText())).append("</td>\n")
                    .append("</tr>\n");
        }
        return sb.append("</tbody>\n</table>\n</body></html>\n").toString();
    }

    private ZonedDateTime published(JsonNode item) {
        return LocalDate.now(tt.zone).minusDays(item.get("daysAgo").asInt())
                .atTime(LocalTime.parse(item.get("hour").asText())).atZone(tt.zone);
    }

    /** An RSS 2.0 feed of the data set's items, newest first, each linking to its page. */
    private Mato.Reply rss(String feed, String linkBase) {
        List<JsonNode> items = new ArrayList<>();
        tt.raw.get("feeds").get(feed).forEach(items::add);
        items.sort((a, b) -> published(b).compareTo(published(a)));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>").append(feed).append("</title>\n<link>").append(linkBase).append("</link>\n")
                .append("<description>Avvisi e notizie</description>\n<language>it-it</language>\n");
        for (JsonNode item : items) {
            String link = linkBase + item.get("id").asText();
            sb.append("<item>\n<title>").append(item.get("title").asText().replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</title>\n<link>").append(link).append("</link>\n<guid>").append(link).append("</guid>\n")
                    .append("<description><![CDATA[").append(item.get("description").asText()).append("]]></description>\n")
                    .append("<pubDate>").append(published(item).format(RFC822)).append("</pubDate>\n</item>\n");
        }
        return new Mato.Reply(200, "application/rss+xml; charset=utf-8", sb.append("</channel>\n</rss>\n").toString());
    }

    /** The page an RSS item links to. */
    private Mato.Reply item(String id) {
        for (JsonNode items : tt.raw.get("feeds")) {
            for (JsonNode item : items) {
                if (item.get("id").asText().equals(id)) {
                    // An item page here holds only the escaped title and the description's HTML,
                    // while the real sites' article pages sit inside their full site layout.
                    return html("<!DOCTYPE html>\n<html lang=\"it\"><head><meta charset=\"utf-8\"><title>" + escape(item.get("title").asText())
                            + "</title></head><body><h1>" + escape(item.get("title").asText()) + "</h1>"
                            + item.get("description").asText() + "</body></html>\n");
                }
            }
        }
        return new Mato.Reply(404, "text/html; charset=utf-8", TOMCAT_404);
    }
}
