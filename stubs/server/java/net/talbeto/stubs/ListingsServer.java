// Stand-in for the listings API (GeneratedQueries' URLs), the click log, the page-view hit and the
// picture host: a small HTTP server on 127.0.0.1 that answers each query from its data file
// (stubs/server/sales.json), records posted bodies and serves a plain image for pictures.
// StubNetwork sends the app's https requests here.
package net.talbeto.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ListingsServer {
    // The app's date text: the 'Z' is a literal, local dates and the query window are local time.
    private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    // Read by Jackson's default Date handling in the device's zone (directions).
    private static final DateTimeFormatter LOCAL_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final int[] PICTURE_COLOURS = {0x5B8DD6, 0xD68F5B, 0x6FB36A, 0xB86AB3, 0xCFB84E, 0x4EB5B0};

    private final ObjectMapper om = new ObjectMapper();
    private final JsonNode data;
    private final HttpServer server;
    // Each entry: host + path, then the posted body.
    private final List<String[]> posted = new CopyOnWriteArrayList<>();

    public static ListingsServer start(int port, Path dataFile) throws IOException {
        return new ListingsServer(port, dataFile);
    }

    private ListingsServer(int port, Path dataFile) throws IOException {
        data = om.readTree(dataFile.toFile());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Bodies posted to URLs whose host + path starts with the prefix, e.g. "www.google-analytics.com/collect". */
    public List<String> postedBodies(String prefix) {
        return posted.stream().filter(p -> p[0].startsWith(prefix)).map(p -> p[1]).collect(Collectors.toList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("X-Stub-Host");
        if (host == null) host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                posted.add(new String[] {host + path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
                // Every POST, whatever its path, gets an empty 200, and its body is only kept for
                // postedBodies; nothing in the answer depends on it.
                send(exchange, 200, "text/plain", new byte[0]);
            } else if (host.startsWith("pictures.") || path.endsWith(".jpg") || path.endsWith(".png")) {
                // No pictures are stored: any non-POST request to a pictures host or a .jpg or
                // .png path gets a solid 160 by 120 PNG whose colour is chosen from the six by the
                // path's hash, so one path always gets the same colour.
                send(exchange, 200, "image/png", picture(path));
            } else {
                String query = exchange.getRequestURI().getRawQuery().replaceFirst("^query=", "");
                JsonNode answer = answer(path.substring(path.lastIndexOf('/') + 1), om.readTree(URLDecoder.decode(query, StandardCharsets.UTF_8)));
                if (answer == null) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, "application/json", om.writeValueAsBytes(answer));
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Null (404) for an unknown endpoint or sale id.
    private JsonNode answer(String endpoint, JsonNode query) {
        switch (endpoint) {
            case "sales":
                return sales(query);
            case "postal-code":
                for (JsonNode code : data.get("postalCodes")) {
                    if (code.get("postalCodeNumber").asText().equals(query.get("postalCodeNumber").asText())) return code;
                }
                return NullNode.getInstance();
            case "postal-code-number":
                double latitude = query.get("latitude").asDouble(), longitude = query.get("longitude").asDouble();
                JsonNode nearest = null;
                for (JsonNode code : data.get("postalCodes")) {
                    if (nearest == null || miles(latitude, longitude, code) < miles(latitude, longitude, nearest)) nearest = code;
                }
                return nearest;
        }
        JsonNode entry = null;
        for (JsonNode sale : data.get("sales")) {
            if (sale.get("sale").get("id").asInt() == query.path("saleId").asInt(-1)) entry = sale;
        }
        if (entry == null) return null;
        switch (endpoint) {
            case "sale-pictures":
                return om.createObjectNode().set("salePictures", entry.get("pictures"));
            case "sale-description":
                return om.createObjectNode().set("description", entry.get("description"));
            case "sale-terms":
                return om.createObjectNode().set("terms", entry.get("terms"));
            case "sale-owner-details":
                return entry.get("owner");
            case "sale-directions":
                ObjectNode directions = entry.get("directions").deepCopy();
                JsonNode available = directions.remove("addressAvailable");
                if (available != null) {
                    directions.put("localDateAddressAvailable", LOCAL_DATE.format(at(available.get("dayOffset"), available.get("time"))));
                }
                return directions;
        }
        return null;
    }

    // The sales within distance miles of the point, with a date inside the window and a type
    // whose bit is in saleTypeBitField, nearest first.
    private JsonNode sales(JsonNode query) {
        double latitude = query.get("latitude").asDouble(), longitude = query.get("longitude").asDouble();
        LocalDateTime min = LocalDateTime.parse(query.get("minLocalDate").asText(), APP_DATE);
        LocalDateTime max = LocalDateTime.parse(query.get("maxLocalDate").asText(), APP_DATE);
        int saleTypes = query.get("saleTypeBitField").asInt();
        List<ObjectNode> found = new ArrayList<>();
        for (JsonNode entry : data.get("sales")) {
            ObjectNode sale = entry.get("sale").deepCopy();
            ArrayNode dates = om.createArrayNode();
            boolean inWindow = false;
            for (JsonNode day : entry.get("sale").get("dates")) {
                LocalDateTime start = at(day.get("dayOffset"), day.get("start"));
                LocalDateTime end = at(day.has("endDayOffset") ? day.get("endDayOffset") : day.get("dayOffset"), day.get("end"));
                inWindow |= !end.isBefore(min) && !start.isAfter(max);
                ObjectNode date = dates.addObject();
                date.put("localStartDate", APP_DATE.format(start));
                date.put("localEndDate", APP_DATE.format(end));
                date.put("utcStartDate", APP_DATE.format(start.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)));
                date.put("utcEndDate", APP_DATE.format(end.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)));
                date.put("showEndTime", day.get("showEndTime").asBoolean());
                if (day.has("lineNumber")) {
                    ObjectNode lineNumber = day.get("lineNumber").deepCopy();
                    // Registration open and close times are not fixed in the data file: they are
                    // the current UTC time, cut to whole seconds, plus the file's minute offsets,
                    // so they move with each request.
                    LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
                    lineNumber.put("utcDateRegistrationOpens", APP_DATE.format(now.plusMinutes(lineNumber.remove("opensInMinutes").asLong())));
                    lineNumber.put("utcDateRegistrationCloses", APP_DATE.format(now.plusMinutes(lineNumber.remove("closesInMinutes").asLong())));
                    date.set("lineNumber", lineNumber);
                }
            }
            double distance = miles(latitude, longitude, sale);
            if (inWindow && distance <= query.get("distance").asDouble() && (sale.get("type").asInt() & saleTypes) != 0) {
                sale.put("distance", distance);
                sale.set("dates", dates);
                found.add(sale);
            }
        }
        found.sort(Comparator.comparingDouble(sale -> sale.get("distance").asDouble()));
        ObjectNode answer = om.createObjectNode();
        answer.putArray("sales").addAll(found);
        return answer;
    }

    private static LocalDateTime at(JsonNode dayOffset, JsonNode time) {
        // Days in the data file are offsets from today's local date, so the same file puts its
        // sales at the same distance from any run day.
        return LocalDate.now().plusDays(dayOffset.asLong()).atTime(LocalTime.parse(time.asText()));
    }

    // Haversine distance in miles to a node with latitude and longitude.
    private static double miles(double latitude, double longitude, JsonNode to) {
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(to.get("latitude").asDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(to.get("longitude").asDouble() - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    // A solid 160x120 PNG whose colour follows the path, so pictures can be told apart.
    private static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int colour = PICTURE_COLOURS[Math.floorMod(path.hashCode(), PICTURE_COLOURS.length)];
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
