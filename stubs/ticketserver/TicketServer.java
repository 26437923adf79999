/*
 * Loads the whole catalogue into maps once, in the constructor, then serves each request on the
 * JDK HTTP server. handle routes image paths and the chartaproxy path, Params decodes the query,
 * and the synchronized answer method dispatches on cmd to one builder per command, each returning
 * reply text from Xml. Any failure travels as a ReplyError whose xml() becomes the body, so
 * command errors still answer HTTP 200; only unknown paths get 404. Held seats are recomputed from
 * unexpired bookings on each request, and expired bookings are never removed from the map.
 */
package ticketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

/**
 * A small working replacement of the ticketing server the app talks to, for runs and tests.
 *
 * It reads a catalogue (categories, venues, titles with their shows, seat plans of macrozones,
 * zones and reductions) from a data file whose show days are offsets from the day the server
 * starts, and answers every command of the app's VivaTicketServer on
 * {@code GET /chartaproxy/?id=APP_ID&cmd=...} with an XML {@code <reply>} computed from it.
 * {@code bestseat} holds seats for the requested timeout; no payment ever reaches this server, so
 * {@code StatoTran} reports a booking as processing while its hold lasts and as failed (100)
 * afterwards. Push tokens and profiles are kept in memory. Each image path the catalogue names
 * ({@code img}, {@code img_mini}) is answered under {@code /img/} with one placeholder PNG kept
 * beside the catalogue ({@code event-image.png}); any other path is 404. JDK only; binds to 127.0.0.1.
 *
 * Run on its own: {@code java -cp target/classes ticketserver.TicketServer 8080 stubs/catalogue.xml}
 */
public final class TicketServer {

    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH.mm");
    private static final DateTimeFormatter PDATA = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final double AROUND_ME_KM = 50;
    private static final int DEFAULT_HOLD_SECONDS = 180;
    private static final int MAX_HOLD_SECONDS = 3600;
    private static final int STATUS_PROCESSING = 10;
    private static final int STATUS_FAILED = 100;
    private static final AtomicInteger BOOKINGS = new AtomicInteger();
    private static final String[] LOC_INFO = {"code", "nome", "tipologia", "indirizzo", "comune", "provincia", "cap",
            "descrizione", "telefono", "fax", "email", "raggiungibilita", "info_parcheggio", "info_disabili",
            "orari_apertura", "sito", "id_org", "immagine"};
    private static final String[] TITOLO = {"vcode", "vname", "vcity", "titolo_editato", "numperf", "cat", "sottocat",
            "descrizione", "img", "img_mini", "datainizio", "datafine", "artista", "lat", "lon", "fasceOrarie"};
    private static final String[] AMOUNTS = {"price", "presale", "commission", "iva"};

    private final HttpServer http;
    private final Map<String, String> categories = new LinkedHashMap<>();
    private final Map<String, Entry> venues = new LinkedHashMap<>();
    private final Map<String, Entry> titles = new LinkedHashMap<>();
    private final Map<String, Show> shows = new LinkedHashMap<>();
    private final Map<String, Booking> bookings = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    private final Set<String> images = new HashSet<>();
    private byte[] placeholderImage;
    /**
     * Seconds since the epoch, taken modulo 2,000,000 and written in upper-case base 36; bestseat
     * appends a four-digit counter, so booking 7 gets this prefix plus 0007, and counts past 9999
     * just grow wider.
     */
    private final String referencePrefix =
            "VT" + Long.toString(System.currentTimeMillis() / 1000 % 2_000_000, 36).toUpperCase(Locale.ROOT);
    private int profileSequence;

    private TicketServer(int port, File catalogue) throws Exception {
        load(catalogue);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 with the given catalogue; port 0 takes a free port. */
    public static TicketServer start(int port, File catalogue) {
        try {
            return new TicketServer(port, catalogue);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalArgumentException("Catalogo non valido: " + catalogue + ": " + e.getMessage(), e);
        }
    }

    /** The base URL the app is given as {@code vivaticket.server}. */
    public String url() {
        return base() + "chartaproxy/?id=APP_ID";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("uso: java ticketserver.TicketServer <porta> <catalogo>");
            System.exit(2);
        }
        System.out.println("Server biglietteria in ascolto su " + start(Integer.parseInt(args[0]), new File(args[1])).url());
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ------------------------------------------------------------------ catalogue

    /** A venue or a title: the attributes and child texts of its catalogue element, named as in the replies. */
    private static final class Entry {
        final Map<String, String> info = new HashMap<>();
        final List<Show> shows = new ArrayList<>();

        Entry(Element element) {
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                info.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue().trim());
            }
            for (Element child : children(element, null)) {
                info.put(child.getTagName(), child.getTextContent().trim());
            }
        }

        String get(String key) {
            return info.getOrDefault(key, "");
        }

        double coordinate(String key) {
            return Double.parseDouble(get(key));
        }
    }

    /** A show; its seat plan is a catalogue plan element with macrozone, zone and reduction children. */
    private static final class Show {
        final String pcode;
        final Entry title;
        final LocalDateTime when;
        final boolean retired;
        final Set<String> lists;
        final Element plan;

        Show(Element element, Entry title, LocalDate firstDay, Element plan) {
            pcode = element.getAttribute("pcode");
            this.title = title;
            // The day attribute is an offset from the server's start date: a show with day 2 and
            // time 21.00, on a server started on a Monday, plays on Wednesday at 21:00.
            when = firstDay.plusDays(number(element, "day")).atTime(LocalTime.parse(element.getAttribute("time"), HM));
            retired = Boolean.parseBoolean(element.getAttribute("retired"));
            // An empty lists attribute yields a set holding only the empty string, so that show
            // appears in no list.
            lists = new HashSet<>(Arrays.asList(element.getAttribute("lists").trim().split("\\s+")));
            this.plan = plan;
        }

        boolean upcoming() {
            // A show dated today stays upcoming even after its time has passed.
            return !when.toLocalDate().isBefore(LocalDate.now());
        }
    }

    /** Seats held in one zone of a show until {@code expires}. */
    private static final class Booking {
        final List<Integer> seats = new ArrayList<>();
        Show show;
        Element zone;
        long expires;
        String[] buyer;
    }

    private void load(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        placeholderImage = Files.readAllBytes(new File(file.getAbsoluteFile().getParentFile(), "event-image.png").toPath());
        LocalDate firstDay = LocalDate.now();
        // Categories, plans and venues are all read before any title, whatever their order in the
        // file, because each title looks them up.
        for (Element e : children(root, "categoria")) {
            categories.put(String.valueOf(number(e, "id")), e.getAttribute("nome"));
        }
        Map<String, Element> plans = new HashMap<>();
        for (Element e : children(root, "plan")) {
            plans.put(e.getAttribute("id"), e);
        }
        for (Element e : children(root, "venue")) {
            Entry venue = new Entry(e);
            venues.put(venue.get("code"), venue);
        }
        for (Element e : children(root, "titolo")) {
            Entry title = new Entry(e);
            Entry venue = Objects.requireNonNull(venues.get(title.get("vcode")), "luogo sconosciuto");
            title.info.put("id", String.valueOf(number(e, "id")));
            title.info.put("vname", venue.get("nome"));
            title.info.put("vcity", venue.get("comune"));
            title.info.put("provincia", venue.get("provincia"));
            title.info.put("lat", venue.get("lat"));
            title.info.put("lon", venue.get("lon"));
            title.info.put("cat", Objects.requireNonNull(categories.get(title.get("catid")), "categoria sconosciuta"));
            images.add(title.get("img"));
            images.add(title.get("img_mini"));
            for (Element s : children(e, "show")) {
                // A show's own plan attribute overrides the plan given on its title.
                String plan = s.hasAttribute("plan") ? s.getAttribute("plan") : title.get("plan");
                Show show = new Show(s, title, firstDay, Objects.requireNonNull(plans.get(plan), "pianta sconosciuta"));
                if (shows.put(show.pcode, show) != null) {
                    throw new IllegalArgumentException("pcode ripetuto " + show.pcode);
                }
                title.shows.add(show);
            }
            // Sorting makes datainizio and datafine the first and last shows, past and retired
            // ones included.
            title.shows.sort(Comparator.comparing(show -> show.when));
            title.info.put("numperf", String.valueOf(title.shows.size()));
            if (!title.shows.isEmpty()) {
                title.info.put("datainizio", title.shows.get(0).when.format(DMY));
                title.info.put("datafine", title.shows.get(title.shows.size() - 1).when.format(DMY));
            }
            titles.put(title.get("id"), title);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Element child(Element parent, String name, int id) {
        for (Element e : children(parent, name)) {
            if (number(e, "id") == id) {
                return e;
            }
        }
        return null;
    }

    private static int number(Element e, String attribute) {
        return Integer.parseInt(e.getAttribute(attribute).trim());
    }

    // ------------------------------------------------------------------ requests and replies

    /** An error reply, or a bestseat warning when {@code warning} is set. */
    private static final class ReplyError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final boolean warning;

        ReplyError(int code, String text, boolean warning) {
            super(text);
            this.code = code;
            this.warning = warning;
        }

        ReplyError(int code, String text) {
            this(code, text, false);
        }

        String xml() {
            return warning ? new Xml().empty("warning", "code_warn", code, "text_warn", getMessage()).end()
                    : Xml.HEAD + "<reply errcode=\"" + code + "\" errstring=\"" + Xml.escape(getMessage()) + "\"/>";
        }
    }

    /** The decoded query parameters of a request; an empty value counts as missing. */
    private static final class Params {
        private final Map<String, List<String>> values = new HashMap<>();

        Params(String raw) throws ReplyError {
            try {
                // A null query gives no parameters; a malformed percent escape makes URLDecoder
                // throw, which is answered as error 6.
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    int equals = pair.indexOf('=');
                    String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                    String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value.trim());
                }
            } catch (IllegalArgumentException e) {
                throw new ReplyError(6, "Richiesta non valida");
            }
        }

        String get(String key) {
            List<String> list = values.get(key);
            // Only the first value of a repeated key counts here; all() returns every value.
            return list == null || list.get(0).isEmpty() ? null : list.get(0);
        }

        String need(String key) throws ReplyError {
            String value = get(key);
            if (value == null) {
                throw new ReplyError(2, "Parametro mancante: " + key);
            }
            return value;
        }

        Integer integer(String key) throws ReplyError {
            return get(key) == null ? null : toInt(get(key), key);
        }

        int needInt(String key) throws ReplyError {
            return toInt(need(key), key);
        }

        double needDouble(String key) throws ReplyError {
            try {
                return Double.parseDouble(need(key));
            } catch (NumberFormatException e) {
                throw invalid(key);
            }
        }

        /** The values of a repeated parameter such as {@code pcode[]}. */
        List<String> all(String key) throws ReplyError {
            List<String> list = values.getOrDefault(key, List.of());
            if (list.isEmpty()) {
                throw new ReplyError(2, "Parametro mancante: " + key);
            }
            return list;
        }
    }

    private static int toInt(String value, String key) throws ReplyError {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw invalid(key);
        }
    }

    private static ReplyError invalid(String key) {
        return new ReplyError(6, "Valore non valido per il parametro " + key);
    }

    /** Builds a reply document with no whitespace between elements. */
    private static final class Xml {
        static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        private static final String START = HEAD + "<reply>";
        private final StringBuilder out = new StringBuilder(START);

        Xml open(String name, Object... attributes) {
            out.append('<').append(name);
            // Attributes come as name/value pairs; an odd trailing argument is ignored.
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                out.append(' ').append(attributes[i]).append("=\"").append(escape(String.valueOf(attributes[i + 1])))
                        .append('"');
            }
            out.append('>');
            return this;
        }

        Xml empty(String name, Object... attributes) {
            open(name, attributes);
            // Reuses open and swaps its closing '>' for '/>'.
            out.replace(out.length() - 1, out.length(), "/>");
            return this;
        }

        Xml leaf(String name, Object text) {
            String value = text == null ? "" : text.toString();
            if (value.isEmpty()) {
                return empty(name);
            }
            open(name).out.append(escape(value));
            return close(name);
        }

        Xml close(String name) {
            out.append("</").append(name).append('>');
            return this;
        }

        String end() {
            // If nothing was added after the reply start, the reply is written as an empty reply
            // element.
            return out.length() == START.length() ? HEAD + "<reply/>" : out.append("</reply>").toString();
        }

        static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/") && images.contains(path.substring("/img/".length()))) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, placeholderImage.length);
                exchange.getResponseBody().write(placeholderImage);
                return;
            }
            if (!path.equals("/chartaproxy/") && !path.equals("/chartaproxy")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String xml;
            try {
                xml = answer(new Params(exchange.getRequestURI().getRawQuery()));
            } catch (ReplyError e) {
                xml = e.xml();
            } catch (RuntimeException e) {
                e.printStackTrace();
                xml = new ReplyError(9, "Errore interno del server").xml();
            }
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /**
     * Synchronized so that concurrent requests never interleave their reads and writes of
     * bookings, tokens, profiles and the counters.
     */
    private synchronized String answer(Params q) throws ReplyError {
        q.need("id");
        String command = q.need("cmd");
        return switch (command) {
            case "HotList", "News", "LastMinute" -> performs(command);
            case "CityList" -> cities();
            case "Cat" -> categories();
            case "LocInfoListDistinct" -> venueNames(q);
            case "LocInfoList" -> venueInfo(q);
            case "TitoliShort" -> titoli(findTitles(q));
            case "AroundMe" -> aroundMe(q);
            case "Spettacoli" -> spettacoli(q);
            case "availability" -> availability(q);
            case "prices" -> prices(q);
            case "bestseat" -> bestseat(q);
            case "customer" -> customer(q);
            case "StatoTran" -> transactionStatus(q);
            case "RegToken" -> registerToken(q);
            case "DelRegToken" -> deleteToken(q);
            case "Profila" -> profile(q);
            case "DelProfila" -> deleteProfile(q);
            default -> throw new ReplyError(1, "Comando sconosciuto: " + command);
        };
    }

    // ------------------------------------------------------------------ catalogue lists

    private String performs(String list) {
        Xml xml = new Xml().leaf("baseimagepath", base() + "img/");
        List<Show> sorted = new ArrayList<>(shows.values());
        sorted.sort(Comparator.comparing(show -> show.when));
        for (Show show : sorted) {
            if (show.lists.contains(list) && show.upcoming()) {
                Entry t = show.title;
                xml.empty("perform", "vcode", t.get("vcode"), "code", show.pcode, "titolo", t.get("titolo_editato"),
                        "id_evento", t.get("id"), "nome_teatro", t.get("vname"), "categoria", t.get("cat"),
                        "comune", t.get("vcity"), "provincia", t.get("provincia"), "img", t.get("img"),
                        "data", show.when.format(YMD), "ora", show.when.format(HM));
            }
        }
        return xml.end();
    }

    private String cities() {
        Set<String> names = new TreeSet<>();
        venues.values().forEach(venue -> names.add(venue.get("comune")));
        Xml xml = new Xml();
        names.forEach(name -> xml.leaf("City", name));
        return xml.end();
    }

    private String categories() {
        Xml xml = new Xml();
        categories.forEach((id, name) -> xml.open("categoria", "id", id).leaf("nome", name).close("categoria"));
        return xml.end();
    }

    /** The codes of a {@code ;}-separated list, or null when it names none. */
    private static Set<String> codes(String list) {
        Set<String> result = new HashSet<>();
        for (String code : list == null ? new String[0] : list.split(";")) {
            if (!code.trim().isEmpty()) {
                result.add(code.trim());
            }
        }
        return result.isEmpty() ? null : result;
    }

    private List<Entry> findVenues(Params q) {
        Set<String> wanted = codes(q.get("vcode"));
        String city = q.get("comune");
        List<Entry> result = new ArrayList<>();
        for (Entry venue : venues.values()) {
            if ((wanted == null || wanted.contains(venue.get("code")))
                    && (city == null || city.equalsIgnoreCase(venue.get("comune")))) {
                result.add(venue);
            }
        }
        return result;
    }

    private String venueNames(Params q) {
        Map<List<String>, List<String>> codesByNameAndCity = new LinkedHashMap<>();
        for (Entry venue : findVenues(q)) {
            codesByNameAndCity.computeIfAbsent(List.of(venue.get("nome"), venue.get("comune")), k -> new ArrayList<>())
                    .add(venue.get("code"));
        }
        Xml xml = new Xml();
        codesByNameAndCity.forEach((key, list) -> {
            xml.open("N", "n", key.get(0), "com", key.get(1));
            list.forEach(code -> xml.leaf("c", code));
            xml.close("N");
        });
        return xml.end();
    }

    private String venueInfo(Params q) {
        Xml xml = new Xml();
        for (Entry venue : findVenues(q)) {
            xml.open("LocInfo");
            for (String key : LOC_INFO) {
                xml.leaf(key, venue.get(key));
            }
            xml.close("LocInfo");
        }
        return xml.end();
    }

    // ------------------------------------------------------------------ titles and shows

    private List<Entry> findTitles(Params q) throws ReplyError {
        Integer id = q.integer("idtitolo");
        Integer category = q.integer("catid");
        String pcode = q.get("pcode");
        String city = q.get("citta");
        Set<String> vcodes = codes(q.get("vcode"));
        String text = q.get("titolo_artista");
        LocalDate from = LocalDate.now();
        LocalDate to = null;
        if (q.get("quando") != null) {
            to = from.plusDays(switch (q.get("quando")) {
                case "oggi" -> 0;
                case "7gg" -> 7;
                case "30gg" -> 30;
                default -> throw invalid("quando");
            });
        } else if (q.get("pdata") != null) {
            try {
                from = LocalDate.parse(q.get("pdata"), PDATA);
                to = from;
            } catch (DateTimeParseException e) {
                throw invalid("pdata");
            }
        }
        List<Entry> result = new ArrayList<>();
        for (Entry t : titles.values()) {
            if ((id == null || t.get("id").equals(id.toString()))
                    && (category == null || t.get("catid").equals(category.toString()))
                    && (pcode == null || t.shows.stream().anyMatch(show -> show.pcode.equals(pcode)))
                    && (vcodes == null || vcodes.contains(t.get("vcode")))
                    && (city == null || city.equalsIgnoreCase(t.get("vcity")))
                    && (to == null || playsBetween(t, from, to))
                    && (text == null || contains(t.get("titolo_editato"), text) || contains(t.get("artista"), text))) {
                result.add(t);
            }
        }
        return result;
    }

    private static boolean playsBetween(Entry title, LocalDate from, LocalDate to) {
        for (Show show : title.shows) {
            LocalDate day = show.when.toLocalDate();
            if (!show.retired && !day.isBefore(from) && !day.isAfter(to)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String value, String part) {
        return value.toLowerCase(Locale.ITALIAN).contains(part.toLowerCase(Locale.ITALIAN));
    }

    private String aroundMe(Params q) throws ReplyError {
        double lat = q.needDouble("lat");
        double lon = q.needDouble("lon");
        Map<Entry, Double> distances = new LinkedHashMap<>();
        for (Entry t : titles.values()) {
            // A title whose venue has no lat or lon fails to parse here, which handle answers as
            // error 9.
            double km = distanceKm(lat, lon, t.coordinate("lat"), t.coordinate("lon"));
            if (km <= AROUND_ME_KM) {
                distances.put(t, km);
            }
        }
        List<Entry> result = new ArrayList<>(distances.keySet());
        result.sort(Comparator.comparing(distances::get));
        return titoli(result);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String titoli(List<Entry> list) {
        Xml xml = new Xml().open("titoli");
        for (Entry t : list) {
            xml.open("titolo", "id", t.get("id"));
            for (String key : TITOLO) {
                xml.leaf(key, t.get(key));
            }
            xml.close("titolo");
        }
        return xml.leaf("baseimagepath", base() + "img/").close("titoli").end();
    }

    private String spettacoli(Params q) throws ReplyError {
        Entry t = titles.get(String.valueOf(q.needInt("idtitolo")));
        if (t == null) {
            throw new ReplyError(3, "Titolo inesistente");
        }
        Xml xml = new Xml();
        for (Show show : t.shows) {
            if (show.upcoming()) {
                xml.open("Spteccolo", "pcode", show.pcode).leaf("retired", show.retired).leaf("vcode", t.get("vcode"))
                        .leaf("date", show.when.format(YMD)).leaf("time", show.when.format(HM)).close("Spteccolo");
            }
        }
        return xml.end();
    }

    // ------------------------------------------------------------------ seats and bookings

    private boolean[] heldSeats(Show show, Element zone) {
        // Indexes are seat numbers 0 to seats-1; an unexpired booking of the same show and zone
        // marks its seats.
        boolean[] held = new boolean[number(zone, "seats")];
        long now = System.currentTimeMillis();
        for (Booking booking : bookings.values()) {
            if (booking.show == show && booking.zone == zone && booking.expires > now) {
                booking.seats.forEach(seat -> held[seat] = true);
            }
        }
        return held;
    }

    private int freeSeats(Show show, Element zone) {
        int free = 0;
        for (boolean held : heldSeats(show, zone)) {
            free += held || show.retired ? 0 : 1;
        }
        return free;
    }

    private Show show(Params q) throws ReplyError {
        String vcode = q.need("vcode");
        Show show = shows.get(q.need("pcode"));
        if (show == null || !show.title.get("vcode").equals(vcode)) {
            throw new ReplyError(3, "Spettacolo inesistente");
        }
        return show;
    }

    private String availability(Params q) throws ReplyError {
        List<String> vcodes = q.all("vcode[]");
        List<String> pcodes = q.all("pcode[]");
        if (pcodes.size() != vcodes.size()) {
            throw new ReplyError(6, "Il numero di vcode e di pcode non coincide");
        }
        Xml xml = new Xml();
        for (int i = 0; i < pcodes.size(); i++) {
            Show show = shows.get(pcodes.get(i));
            if (show != null && show.title.get("vcode").equals(vcodes.get(i))) {
                int free = 0;
                for (Element macrozone : children(show.plan, "macrozone")) {
                    for (Element zone : children(macrozone, "zone")) {
                        free += freeSeats(show, zone);
                    }
                }
                xml.open("perform", "pcode", show.pcode, "vcode", vcodes.get(i)).leaf("available", free).close("perform");
            }
        }
        return xml.end();
    }

    private String prices(Params q) throws ReplyError {
        Show show = show(q);
        Xml xml = new Xml().leaf("title", show.title.get("titolo_editato")).leaf("date", show.when.format(DMY))
                .leaf("time", show.when.format(HM));
        // A retired show lists no macrozones at all.
        for (Element macrozone : show.retired ? List.<Element>of() : children(show.plan, "macrozone")) {
            xml.open("macrozone", "id", number(macrozone, "id")).leaf("description", macrozone.getAttribute("description"));
            for (Element zone : children(macrozone, "zone")) {
                xml.open("zone", "id", number(zone, "id"), "numbered", numbered(zone))
                        .leaf("description", zone.getAttribute("description"))
                        .leaf("availability", freeSeats(show, zone)).leaf("maxbuy", number(zone, "maxbuy"));
                for (Element r : children(zone, "reduction")) {
                    xml.open("reduction", "id", number(r, "id")).leaf("description", r.getAttribute("description"));
                    amounts(xml, r).leaf("minbuy", number(r, "minbuy")).leaf("maxbuy", number(r, "maxbuy"))
                            .leaf("explanation", r.getAttribute("explanation")).close("reduction");
                }
                xml.close("zone");
            }
            xml.close("macrozone");
        }
        return xml.end();
    }

    private static Xml amounts(Xml xml, Element reduction) {
        for (String key : AMOUNTS) {
            xml.leaf(key, number(reduction, key));
        }
        return xml;
    }

    private static boolean numbered(Element zone) {
        return Boolean.parseBoolean(zone.getAttribute("numbered"));
    }

    private static ReplyError warning(int code, String text) {
        return new ReplyError(code, text, true);
    }

    private String bestseat(Params q) throws ReplyError {
        Show show = show(q);
        int macrozoneId = q.needInt("macrozone");
        int zoneId = q.needInt("zone");
        Integer timeout = q.integer("timeout");
        List<String> counts = q.all("nTickets[]");
        List<String> reductionIds = q.all("reduction[]");
        if (counts.size() != reductionIds.size()) {
            throw new ReplyError(6, "Il numero di nTickets e di reduction non coincide");
        }
        Element macrozone = child(show.plan, "macrozone", macrozoneId);
        Element zone = macrozone == null ? null : child(macrozone, "zone", zoneId);
        if (zone == null) {
            throw warning(4, "La zona richiesta non esiste");
        }
        if (show.retired) {
            throw warning(5, "Lo spettacolo non è più in vendita");
        }
        List<Element> perSeat = new ArrayList<>();
        for (int i = 0; i < counts.size(); i++) {
            int count = toInt(counts.get(i), "nTickets[]");
            Element reduction = child(zone, "reduction", toInt(reductionIds.get(i), "reduction[]"));
            if (reduction == null) {
                throw warning(4, "La riduzione richiesta non esiste in questa zona");
            }
            int min = number(reduction, "minbuy");
            int max = number(reduction, "maxbuy");
            // At least one ticket is needed even when minbuy is 0.
            if (count < Math.max(1, min) || count > max) {
                throw warning(2, String.format("Per la riduzione %s si possono acquistare da %d a %d biglietti",
                        reduction.getAttribute("description"), min, max));
            }
            perSeat.addAll(Collections.nCopies(count, reduction));
        }
        if (perSeat.size() > number(zone, "maxbuy")) {
            throw warning(3, "In questa zona si possono acquistare al massimo " + number(zone, "maxbuy") + " biglietti");
        }
        boolean[] held = heldSeats(show, zone);
        Booking booking = new Booking();
        // Takes the lowest free seat numbers, which need not be adjacent.
        for (int seat = 0; seat < held.length && booking.seats.size() < perSeat.size(); seat++) {
            if (!held[seat]) {
                booking.seats.add(seat);
            }
        }
        if (booking.seats.size() < perSeat.size()) {
            throw warning(1, "Posti insufficienti: in questa zona ne restano " + booking.seats.size());
        }
        String reference = referencePrefix + String.format("%04d", BOOKINGS.incrementAndGet());
        booking.show = show;
        booking.zone = zone;
        // The hold is clamped to 1..3600 seconds: a timeout of 0 holds 1 second, 5000 holds 3600,
        // and no timeout holds 180.
        int seconds = timeout == null ? DEFAULT_HOLD_SECONDS : Math.max(1, Math.min(timeout, MAX_HOLD_SECONDS));
        booking.expires = System.currentTimeMillis() + 1000L * seconds;
        bookings.put(reference, booking);
        // Sums all four amounts over every ticket: two tickets with price 20, presale 2,
        // commission 1 and iva 0 give 46.
        int amount = 0;
        for (Element r : perSeat) {
            for (String key : AMOUNTS) {
                amount += number(r, key);
            }
        }
        Xml xml = new Xml().open("transaction", "custref", reference, "amount", amount);
        for (int i = 0; i < perSeat.size(); i++) {
            int seat = booking.seats.get(i);
            Element r = perSeat.get(i);
            xml.open("seat", "id", show.pcode + "-" + macrozoneId + "-" + zoneId + "-" + (seat + 1))
                    .leaf("description", seatName(zone, seat)).leaf("zone", zone.getAttribute("description"))
                    .open("reduction", "id", number(r, "id")).leaf("description", r.getAttribute("description"))
                    .close("reduction");
            amounts(xml, r).close("seat");
        }
        return xml.close("transaction").end();
    }

    private static String seatName(Element zone, int seat) {
        if (!numbered(zone)) {
            return "Posto non numerato n. " + (seat + 1);
        }
        // Rows of ten seats, lettered A to Z and then numbered: seat 0 is Fila A posto 1, and seat
        // 263 is Fila 27 posto 4.
        int row = seat / 10;
        return "Fila " + (row < 26 ? String.valueOf((char) ('A' + row)) : String.valueOf(row + 1))
                + " posto " + (seat % 10 + 1);
    }

    private Booking booking(Params q) throws ReplyError {
        Booking booking = bookings.get(q.need("custref"));
        if (booking == null) {
            throw new ReplyError(4, "Prenotazione inesistente");
        }
        return booking;
    }

    private String customer(Params q) throws ReplyError {
        Booking booking = booking(q);
        String[] buyer = {q.need("lastname"), q.need("firstname"), q.need("telephone"), q.need("email")};
        // All four buyer fields are required before expiry is checked, so a missing one reports
        // error 2 even on an expired booking.
        if (booking.expires <= System.currentTimeMillis()) {
            throw new ReplyError(5, "La prenotazione è scaduta: i posti sono stati rilasciati");
        }
        if (!buyer[3].contains("@")) {
            throw new ReplyError(6, "Indirizzo email non valido");
        }
        booking.buyer = buyer;
        return new Xml().end();
    }

    private String transactionStatus(Params q) throws ReplyError {
        boolean holding = booking(q).expires > System.currentTimeMillis();
        return new Xml().leaf("StatoTran", holding ? STATUS_PROCESSING : STATUS_FAILED).end();
    }

    // ------------------------------------------------------------------ push registration

    private String registerToken(Params q) throws ReplyError {
        String token = q.need("device_token");
        q.need("tipo_device");
        q.need("prod");
        tokens.add(token);
        return new Xml().end();
    }

    private String deleteToken(Params q) throws ReplyError {
        String token = q.need("device_token");
        tokens.remove(token);
        // Dropping a token also drops every profile registered with it.
        profiles.values().removeIf(profile -> profile.get("device_token").equals(token));
        return new Xml().end();
    }

    private String profile(Params q) throws ReplyError {
        Map<String, String> profile = new HashMap<>();
        for (String key : new String[] {"device_token", "tipo_device", "prod"}) {
            profile.put(key, q.need(key));
        }
        // Only checks that catid is an integer, throwing error 6 otherwise.
        q.integer("catid");
        for (String key : new String[] {"citta", "luogo", "catid"}) {
            if (q.get(key) != null) {
                profile.put(key, q.get(key));
            }
        }
        // Size 3 means only the three required keys were stored.
        if (profile.size() == 3) {
            throw new ReplyError(2, "Indicare almeno un criterio tra citta, luogo e catid");
        }
        String id = q.get("idprofila");
        if (id == null) {
            id = String.valueOf(++profileSequence);
        } else if (!ownProfile(id, profile.get("device_token"))) {
            throw new ReplyError(4, "Profilazione inesistente");
        }
        profiles.put(id, profile);
        return new Xml().leaf("Profilazione", id).end();
    }

    private String deleteProfile(Params q) throws ReplyError {
        String token = q.need("device_token");
        String id = q.need("idprofila");
        if (!ownProfile(id, token)) {
            throw new ReplyError(4, "Profilazione inesistente");
        }
        profiles.remove(id);
        return new Xml().end();
    }

    private boolean ownProfile(String id, String token) {
        return profiles.containsKey(id) && profiles.get(id).get("device_token").equals(token);
    }
}
