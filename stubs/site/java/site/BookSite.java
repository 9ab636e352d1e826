// Stand-in for the book site that the app reads (it can't be reached from here): a small HTTP
// server on 127.0.0.1 that builds every page the app's parsers read from stubs/site/catalog.txt,
// and serves the books' playlists, mp3 tracks and cover images.
// Start: java stubs/site/java/site/BookSite.java [port]   (tests call BookSite.start(0)).
// Links in pages keep the site's own origin, as the app cuts ids and names out of them; the
// playlist, track and cover addresses point at this server.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Loads a pipe-separated catalogue into ordered maps and a book list, then answers each request
 * through one handler that routes by path and query to builders of HTML pages, a JSON playlist,
 * silent audio or a generated PNG cover. The page builders share page() for the outer document,
 * articles() for paging at PAGE_SIZE books per page, and sidebar(); their book lists come from
 * filter() with a chosen order. The catalogue is loaded before the server binds, and origin() has
 * a value only once start() has bound a port. Request handling only reads the loaded catalogue.
 */
public class BookSite {
    /** The origin that the site's own links carry. */
    public static final String SITE = "https://audioknigi.zone";
    /**
     * Books per listing page; with 5 books a listing has (5 + 1) / 2 = 3 pages.
     */
    public static final int PAGE_SIZE = 2;
    /** One MPEG-1 Layer III frame, 128 kbit/s at 44.1 kHz: 417 bytes, 1152 samples. */
    private static final int FRAME = 417;

    /**
     * One catalogue book. section and series hold slugs, and authors and readers hold slug lists,
     * all of which are keys into the maps below; series is empty for a book outside any series.
     */
    static class Book {
        String id, title, section, series, date, description;
        List<String> authors, readers;
        int likes, dislikes;
        /**
         * Length of each track in seconds, in playing order; track n of the playlist is element n
         * - 1.
         */
        int[] trackSeconds;
    }

    /**
     * Slug-to-name maps, kept in catalogue order, which is the order of the sidebar and the series
     * index.
     */
    final Map<String, String> sections = new LinkedHashMap<>();
    final Map<String, String> authors = new LinkedHashMap<>();
    final Map<String, String> readers = new LinkedHashMap<>();
    final Map<String, String> series = new LinkedHashMap<>();
    final List<Book> books = new ArrayList<>();
    private HttpServer server;
    /**
     * This server's own origin, set in start() from the port actually bound, so port 0 still
     * yields a real address for covers, playlists and tracks.
     */
    private String self;

    public static void main(String[] args) throws IOException {
        BookSite site = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Book site stand-in at " + site.origin());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static BookSite start(int port) throws IOException {
        BookSite site = new BookSite();
        // The system property site.catalog replaces the default catalogue path. Loading first
        // means a bad catalogue throws before any port is bound.
        site.load(System.getProperty("site.catalog", "stubs/site/catalog.txt"));
        site.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        site.self = "http://127.0.0.1:" + site.server.getAddress().getPort();
        // A single context on "/" sends every path to handle(), which does its own routing.
        site.server.createContext("/", site::handle);
        site.server.start();
        return site;
    }

    public String origin() {
        return self;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Each line is kind|fields…; blank lines and lines starting with # are skipped, and any other
     * kind throws. A later line with the same slug replaces the earlier name.
     */
    void load(String path) throws IOException {
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit -1 keeps trailing empty fields, so a book line ending in "|" still has
            // f[11] as an empty description instead of a shorter array.
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "section": sections.put(f[1], f[2]); break;
                case "author": authors.put(f[1], f[2]); break;
                case "reader": readers.put(f[1], f[2]); break;
                case "series": series.put(f[1], f[2]); break;
                case "book": {
                    Book b = new Book();
                    b.id = f[1];
                    b.title = f[2];
                    b.section = f[3];
                    // Slug lists are comma-separated, e.g. "a,b" gives [a, b].
                    b.authors = Arrays.asList(f[4].split(","));
                    b.readers = Arrays.asList(f[5].split(","));
                    b.series = f[6];
                    b.likes = Integer.parseInt(f[7]);
                    b.dislikes = Integer.parseInt(f[8]);
                    b.date = f[9];
                    // Comma-separated seconds, e.g. "30,45" gives two tracks of 30 and 45 s; an
                    // empty field gives a book with no tracks, no playlist script and duration
                    // 00:00:00.
                    b.trackSeconds = f[10].isEmpty() ? new int[0] : Arrays.stream(f[10].split(",")).mapToInt(Integer::parseInt).toArray();
                    b.description = f[11];
                    books.add(b);
                    break;
                }
                default:
                    throw new IOException("Unknown catalogue line: " + line);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            int page = 1;
            // Strips a trailing /page/N before routing: "/category/x/page/3/" becomes path
            // "/category/x" with page 3, and "/page/2" becomes "/" with page 2.
            Matcher m = Pattern.compile("^(.*?)/page/(\\d+)/?$").matcher(path);
            if (m.matches()) {
                path = m.group(1).isEmpty() ? "/" : m.group(1);
                page = Integer.parseInt(m.group(2));
            }
            // Trims the outer slashes and splits: "/category/x" gives [category, x], while "/"
            // gives [""], so first is empty and second is "".
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            String first = parts[0];
            String second = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            // The order matters on the root path: ?p= (a book) wins over ?s= (search), and only a
            // root with neither gives the home page.
            if (path.equals("/") && query.containsKey("p")) {
                Book b = book(query.get("p"));
                send(ex, b == null ? 404 : 200, "text/html; charset=UTF-8", bookPage(b));
            } else if (path.equals("/") && query.containsKey("s")) {
                String s = query.get("s").toLowerCase(Locale.ROOT);
                send(ex, 200, "text/html; charset=UTF-8", searchPage(s, page));
            } else if (path.equals("/")) {
                send(ex, 200, "text/html; charset=UTF-8", homePage(page));
            } else if (first.equals("category") && sections.containsKey(second)) {
                send(ex, 200, "text/html; charset=UTF-8",
                        listing(sections.get(second), filter(b -> b.section.equals(second), byDate()), page));
            } else if (first.equals("rating") && sections.containsKey(second)) {
                send(ex, 200, "text/html; charset=UTF-8", listing("Рейтинг: " + sections.get(second),
                        filter(b -> b.section.equals(second), Comparator.comparingInt((Book b) -> -b.likes)), page));
            } else if (first.equals("tag") && person(authors, second) != null) {
                String slug = person(authors, second);
                send(ex, 200, "text/html; charset=UTF-8",
                        listing(authors.get(slug), filter(b -> b.authors.contains(slug), byDate()), page));
            } else if (first.equals("reader") && person(readers, second) != null) {
                String slug = person(readers, second);
                send(ex, 200, "text/html; charset=UTF-8",
                        listing(readers.get(slug), filter(b -> b.readers.contains(slug), byDate()), page));
            } else if (path.equals("/avtory_po_alfavitu")) {
                send(ex, 200, "text/html; charset=UTF-8", catalog("Авторы", authors, "tag"));
            } else if (path.equals("/readers")) {
                send(ex, 200, "text/html; charset=UTF-8", catalog("Чтецы", readers, "reader"));
            } else if (path.equals("/avtory_po_alfavitu/tsikly")) {
                send(ex, 200, "text/html; charset=UTF-8", seriesIndex());
            } else if (first.equals("tsikl") && series.containsKey(second)) {
                send(ex, 200, "text/html; charset=UTF-8", seriesPage(second));
            } else if (first.equals("playlist") && book(second) != null) {
                send(ex, 200, "application/json; charset=UTF-8", playlist(book(second)));
            } else if (first.equals("mp3") && parts.length == 3 && book(second) != null) {
                Book b = book(second);
                int n = Integer.parseInt(parts[2].replace(".mp3", ""));
                if (n < 1 || n > b.trackSeconds.length) {
                    send(ex, 404, "text/plain", "no such track");
                } else {
                    sendMedia(ex, mp3(b.trackSeconds[n - 1]));
                }
            } else if (first.equals("cover") && book(second.replace(".png", "")) != null) {
                byte[] png = cover(Integer.parseInt(second.replace(".png", "")));
                ex.getResponseHeaders().add("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
            } else {
                send(ex, 404, "text/html; charset=UTF-8", page("Страница не найдена", "<div id=\"content\"></div>"));
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Splits a raw query into decoded values; a pair with no "=" or with an empty name is dropped,
     * and a repeated name keeps its last value, e.g. "a=1&b&a=2" gives {a=2}. Names are not
     * decoded.
     */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** A person's slug, from the slug itself or from the name as the app writes it ("имя-фамилия"). */
    private static String person(Map<String, String> people, String key) {
        if (people.containsKey(key)) {
            return key;
        }
        for (Map.Entry<String, String> e : people.entrySet()) {
            if (e.getValue().replace(' ', '-').equalsIgnoreCase(key.trim())) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Linear search by exact id; null means no such book.
     */
    private Book book(String id) {
        for (Book b : books) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Orders by id compared as text, highest first, e.g. "12", "11", "10".
     */
    private static Comparator<Book> byDate() {
        return Comparator.comparing((Book b) -> b.id).reversed();
    }

    private List<Book> filter(Predicate<Book> which, Comparator<Book> order) {
        // Returns a new list, so sorting never reorders the books field.
        return books.stream().filter(which).sorted(order).collect(Collectors.toList());
    }

    private static String esc(String s) {
        // The ampersand is replaced first, so the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + "<div id=\"page\">" + body + "</div></body></html>";
    }

    /**
     * Gives nothing for a single page, so one-page listings carry no page counter.
     */
    private String pageNavi(int page, int pages) {
        return pages > 1 ? "<div class=\"wp-pagenavi\"><span class=\"pages\">Страница " + page + " из " + pages + "</span></div>" : "";
    }

    /**
     * Each slug gets a link to SITE/kind/slug labelled with its name from the map.
     */
    private String people(String cls, String kind, Map<String, String> names, List<String> slugs) {
        StringBuilder sb = new StringBuilder("<span class=\"" + cls + "\">");
        for (String slug : slugs) {
            sb.append("<a href=\"").append(SITE).append('/').append(kind).append('/').append(slug).append("\">")
                    .append(esc(names.get(slug))).append("</a> ");
        }
        return sb.append("</span>").toString();
    }

    private String footer(Book b) {
        return "<footer class=\"entry-meta\"><span class=\"cat-links\"><a href=\"" + SITE + "/category/" + b.section + "\">"
                + esc(sections.get(b.section)) + "</a></span> " + people("tag-links", "tag", authors, b.authors)
                + people("reader_list", "reader", readers, b.readers) + "</footer>";
    }

    /**
     * The date is written as stored, without escaping; the like and dislike counts sit in hidden
     * spans.
     */
    private String header(Book b) {
        return "<header class=\"entry-header\"><h1 class=\"entry-title\"><a href=\"" + SITE + "/?p=" + b.id + "\">"
                + esc(b.title) + "</a></h1><div class=\"entry-meta\"><p><time>" + b.date + "</time></p>"
                + "<div class=\"hiddenlike\"><span class=\"provolike\">" + b.likes + "</span><span class=\"provounlike\">"
                + b.dislikes + "</span></div></div></header>";
    }

    /**
     * Summary articles (search results) carry the description and the cover as a data attribute;
     * full articles show the cover as an image before the description.
     */
    private String article(Book b, boolean summary) {
        String cover = self + "/cover/" + b.id + ".png";
        String body = summary
                ? "<div class=\"entry-summary\"><p>" + esc(b.description) + "</p><span class=\"likebtn-wrapper\" data-item_image=\""
                + cover + "\"></span></div>"
                : "<div class=\"entry-content\"><p><img class=\"alignleft\" src=\"" + cover + "\">" + esc(b.description) + "</p></div>";
        return "<article id=\"post-" + b.id + "\" class=\"post\">" + header(b) + body + footer(b) + "</article>";
    }

    private String articles(List<Book> list, int page, boolean summary) {
        // Rounds up, with at least one page, so an empty list still reports page 1.
        int pages = Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        StringBuilder sb = new StringBuilder();
        // Both ends are clamped to the list size, so a page past the end yields no articles but
        // still the page counter, e.g. page 4 of 5 books gives subList(5, 5).
        for (Book b : list.subList(Math.min(list.size(), (page - 1) * PAGE_SIZE), Math.min(list.size(), page * PAGE_SIZE))) {
            sb.append(article(b, summary));
        }
        return sb.append(pageNavi(page, pages)).toString();
    }

    private String sidebar() {
        StringBuilder sb = new StringBuilder("<div id=\"secondary\"><aside class=\"widget widget_categories\"><h2>Рубрики</h2><ul>");
        for (Map.Entry<String, String> s : sections.entrySet()) {
            sb.append("<li class=\"cat-item\"><a href=\"").append(SITE).append("/category/").append(s.getKey()).append("\">")
                    .append(esc(s.getValue())).append("</a></li>");
        }
        sb.append("</ul></aside><aside class=\"widget likebtn_mlw\"><h2>Топ книг</h2><ul>");
        // Top books: all of them, by likes, highest first.
        for (Book b : filter(b -> true, Comparator.comparingInt((Book b) -> -b.likes))) {
            sb.append("<li id=\"post-").append(b.id).append("\" class=\"likebtn-mlw-item\"><a href=\"").append(SITE).append("/?p=")
                    .append(b.id).append("\"><img src=\"").append(self).append("/cover/").append(b.id).append(".png\">")
                    .append("<div class=\"likebtn-mlw-title\">").append(esc(b.title)).append(" <span class=\"likebtn-item-likes\">")
                    .append(b.likes).append("</span></div></a><div class=\"likebtn-mlw-excerpt\">").append(esc(b.description))
                    .append("</div></li>");
        }
        return sb.append("</ul></aside></div>").toString();
    }

    /**
     * The home page lists every book, newest id first, as full articles.
     */
    String homePage(int page) {
        return page("Аудиокниги", "<div id=\"main\"><div id=\"primary\"><div id=\"content\">"
                + articles(filter(b -> true, byDate()), page, false) + "</div></div>" + sidebar() + "</div>");
    }

    String listing(String title, List<Book> list, int page) {
        return page(title, "<div id=\"main\"><div id=\"primary\"><div id=\"content\"><h1 class=\"page-title\">" + esc(title)
                + "</h1>" + articles(list, page, false) + "</div></div>" + sidebar() + "</div>");
    }

    String searchPage(String s, int page) {
        // Matches the already lowercased query against title, description and author names,
        // lowercased; plus signs become spaces and the query is trimmed. An empty query matches
        // every book.
        List<Book> found = filter(b -> (b.title + " " + b.description + " " + b.authors.stream().map(authors::get)
                .collect(Collectors.joining(" "))).toLowerCase(Locale.ROOT).contains(s.replace('+', ' ').trim()), byDate());
        // With no match the page shows a "nothing found" article and no page counter.
        String content = found.isEmpty()
                ? "<article id=\"post-0\" class=\"no-results\"><header class=\"entry-header\"><h1 class=\"entry-title\">Ничего не найдено</h1></header>"
                + "<div class=\"entry-summary\"><p>Попробуйте другой запрос.</p></div></article>"
                : articles(found, page, true);
        return page("Поиск", "<div id=\"main\"><div id=\"primary\"><div id=\"content\">" + content + "</div></div>" + sidebar() + "</div>");
    }

    /**
     * People sorted by name, split into two columns with the first taking the extra entry: 5 names
     * give half = 3, so columns of 3 and 2.
     */
    String catalog(String title, Map<String, String> people, String kind) {
        List<Map.Entry<String, String>> sorted = new ArrayList<>(people.entrySet());
        sorted.sort(Map.Entry.comparingByValue());
        StringBuilder sb = new StringBuilder("<div id=\"catalog\">");
        int half = (sorted.size() + 1) / 2;
        for (int c = 0; c < 2; c++) {
            sb.append("<div class=\"column\">");
            for (Map.Entry<String, String> e : sorted.subList(c == 0 ? 0 : half, c == 0 ? half : sorted.size())) {
                sb.append("<p><a href=\"").append(SITE).append('/').append(kind).append('/').append(e.getKey()).append("\">")
                        .append(esc(e.getValue())).append("</a></p>");
            }
            sb.append("</div>");
        }
        return page(title, "<div id=\"main\"><div id=\"content\"><h1>" + esc(title) + "</h1>" + sb + "</div></div></div>");
    }

    String seriesIndex() {
        StringBuilder sb = new StringBuilder("<ul>");
        for (Map.Entry<String, String> s : series.entrySet()) {
            sb.append("<li><a href=\"").append(SITE).append("/tsikl/").append(s.getKey()).append("\">").append(esc(s.getValue()))
                    .append("</a></li>");
        }
        return page("Циклы", "<div id=\"main\"><div id=\"content\">" + sb.append("</ul>") + "</div></div>");
    }

    private String seriesList(String slug) {
        // Series members are ordered by id as text, lowest first.
        List<Book> list = filter(b -> b.series.equals(slug), Comparator.comparing((Book b) -> b.id));
        if (list.isEmpty()) {
            return "<p>В этом цикле пока нет книг.</p>";
        }
        StringBuilder sb = new StringBuilder("<p>Серия «" + esc(series.get(slug)) + "»:</p><ol>");
        for (Book b : list) {
            sb.append("<li><a href=\"").append(SITE).append("/?p=").append(b.id).append("\">").append(esc(b.title)).append("</a></li>");
        }
        return sb.append("</ol>").toString();
    }

    String seriesPage(String slug) {
        return page(series.get(slug), "<div id=\"main\"><div id=\"primary\"><div id=\"content\"><article id=\"series-" + slug + "\">"
                + "<header class=\"entry-header\"><h1>" + esc(series.get(slug)) + "</h1></header><div class=\"entry-content\">"
                + seriesList(slug) + "</div></article></div></div></div>");
    }

    String bookPage(Book b) {
        // A missing book gives a not-found page; handle() pairs it with status 404.
        if (b == null) {
            return page("Страница не найдена", "<div id=\"main\"></div>");
        }
        // Total duration formatted as hours, minutes and seconds, e.g. 3725 s gives 01:02:05.
        int total = Arrays.stream(b.trackSeconds).sum();
        String content = "<p><a href=\"" + self + "/cover/" + b.id + ".png\"><img src=\"" + self + "/cover/" + b.id + ".png\"></a>"
                + esc(b.description) + "</p>"
                + (b.series.isEmpty() ? "" : seriesList(b.series))
                + "<ul><li>Продолжительность: " + String.format(Locale.ROOT, "%02d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
                + "</li></ul>"
                + (b.trackSeconds.length == 0 ? "" : "<script>var xhr = new XMLHttpRequest(); xhr.open(\"get\", \"" + self
                + "/playlist/" + b.id + "\", true); xhr.send();</script>");
        return page(b.title, "<div id=\"main\"><div class=\"breadcrumb\"><a href=\"" + SITE + "/\">Главная</a> » <a href=\"" + SITE
                + "/category/" + b.section + "\">" + esc(sections.get(b.section)) + "</a></div><div id=\"primary\"><div id=\"content\">"
                + "<article id=\"post-" + b.id + "\">" + "<header class=\"entry-header\"><h1 class=\"entry-title\">" + esc(b.title)
                + "</h1></header><div class=\"evc-social-likes\" data-url=\"" + SITE + "/?p=" + b.id + "\"></div>"
                + "<div class=\"entry-content\">" + content + "</div>" + footer(b) + "</article></div></div></div>");
    }

    /**
     * JSON with one entry per track, numbered from 1; double quotes in the title become single
     * quotes, which is the only escaping done, so the string stays valid.
     */
    String playlist(Book b) {
        StringBuilder sb = new StringBuilder("{\"playlist\":[");
        for (int i = 1; i <= b.trackSeconds.length; i++) {
            sb.append(i > 1 ? "," : "").append("{\"comment\":\"").append(b.title.replace("\"", "'")).append(" - глава ").append(i)
                    .append("\",\"file\":\"").append(self).append("/mp3/").append(b.id).append('/').append(i).append(".mp3\"}");
        }
        return sb.append("]}").toString();
    }

    /** Silent constant-bitrate MPEG audio of about the given length. */
    static byte[] mp3(int seconds) {
        // Frames rounded up to cover the length: 60 s gives 2 646 000 / 1152 = 2296.875, so 2297
        // frames, or 2297 × 417 = 957 849 bytes. Zero seconds gives an empty array.
        int frames = (int) Math.ceil(seconds * 44100.0 / 1152);
        byte[] data = new byte[frames * FRAME];
        for (int i = 0; i < frames; i++) {
            // Only the first four bytes of each frame are set; the rest of the frame stays zero.
            int o = i * FRAME;
            data[o] = (byte) 0xFF;
            data[o + 1] = (byte) 0xFB;
            data[o + 2] = (byte) 0x90;
            data[o + 3] = (byte) 0x44;
        }
        return data;
    }

    /** A plain square cover in a colour of the book's own. */
    static byte[] cover(int id) throws IOException {
        int size = 64;
        // Hue steps by 0.13 per id and wraps at 1, e.g. id 7 gives 0.91, so neighbouring ids get
        // clearly different colours.
        int rgb = java.awt.Color.HSBtoRGB((id * 0.13f) % 1f, 0.6f, 0.8f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < size; y++) {
                // Each row starts with filter byte 0 (no filter), as PNG requires, followed by
                // size × 3 colour bytes.
                z.write(0);
                for (int x = 0; x < size; x++) {
                    // The top byte of the packed int is dropped; red, green and blue follow in
                    // that order.
                    z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width and height are written in the low byte of their 4-byte fields, which holds while
        // size stays below 256.
        byte[] ihdr = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        // The 4-byte big-endian length counts the data only; the CRC after it covers type and data
        // but not the length, per PNG.
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        // The exact body length is sent up front, so the exchange needs no chunked encoding.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Media with byte ranges, as players and downloaders ask for them. */
    private static void sendMedia(HttpExchange ex, byte[] data) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = data.length - 1;
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                // E.g. bytes=100-199 on 1000 bytes sends 100 bytes with Content-Range bytes
                // 100-199/1000.
                to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            ex.sendResponseHeaders(206, to - from + 1);
        } else {
            ex.sendResponseHeaders(200, data.length);
        }
        try (OutputStream out = ex.getResponseBody()) {
            // With no range from and to span the whole array, so this one write serves both the
            // 200 and the 206 replies.
            out.write(data, from, to - from + 1);
        }
    }
}
