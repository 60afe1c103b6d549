package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data set of the stand-in (data.json beside it): stops, lines with their two patterns and
 * their trips through the day, and the timetable questions the servers answer from it.
 */
final class Timetable {
    static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    record Stop(String code, String name, String desc, double lat, double lon) {
        String gtfsId(String feed) {
            return feed + ":" + code;
        }
    }

    record Line(String shortName, String longName, String mode, int type, String color, String textColor,
                String first, String last, int headway, List<String> stops, List<Integer> minutes) {
        String gtfsId(String feed) {
            return feed + ":" + shortName + "U";
        }
    }

    /** One direction of a line: its stops in order and the minutes from the first stop to each. */
    record Pattern(Line line, int direction, List<Stop> stops, int[] offsets, String code, String headsign) {
    }

    /** A trip's call at one stop: serviceDay (epoch s of its midnight) and seconds after it. */
    record Call(Pattern pattern, int stopIndex, long serviceDay, int tripStart, int arrival, int departure) {
        long departureEpoch() {
            return serviceDay + departure;
        }

        String tripId() {
            return pattern.code.substring(0, pattern.code.lastIndexOf(':')) + "_" + String.format("%04d", tripStart / 3600 * 100 + tripStart % 3600 / 60);
        }
    }

    final String feed;
    final String agency;
    final ZoneId zone;
    final JsonNode raw;
    final Map<String, Stop> stops = new LinkedHashMap<>();
    final List<Line> lines = new ArrayList<>();
    final List<Pattern> patterns = new ArrayList<>();

    Timetable(InputStream data) throws IOException {
        raw = JSON.readTree(data);
        feed = raw.get("feed").asText();
        agency = raw.get("agency").asText();
        zone = ZoneId.of(raw.get("timeZone").asText());
        for (JsonNode s : raw.get("stops")) {
            Stop stop = JSON.treeToValue(s, Stop.class);
            stops.put(stop.code, stop);
        }
        for (JsonNode l : raw.get("lines")) {
            Line line = JSON.treeToValue(l, Line.class);
            lines.add(line);
            List<Stop> there = new ArrayList<>();
            for (String code : line.stops) there.add(stops.get(code));
            int n = there.size();
            int[] out = new int[n];
            int[] back = new int[n];
            for (int i = 0; i < n; i++) {
                out[i] = line.minutes.get(i);
                back[i] = line.minutes.get(n - 1) - line.minutes.get(n - 1 - i);
            }
            List<Stop> reversed = new ArrayList<>(there);
            Collections.reverse(reversed);
            patterns.add(new Pattern(line, 0, there, out, line.gtfsId(feed) + ":0:01", there.get(n - 1).name));
            patterns.add(new Pattern(line, 1, reversed, back, line.gtfsId(feed) + ":1:01", reversed.get(n - 1).name));
        }
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    List<Line> linesAt(Stop stop) {
        List<Line> out = new ArrayList<>();
        for (Line line : lines) if (line.stops.contains(stop.code)) out.add(line);
        return out;
    }

    List<Pattern> patternsOf(Line line) {
        List<Pattern> out = new ArrayList<>();
        for (Pattern p : patterns) if (p.line == line) out.add(p);
        return out;
    }

    Pattern pattern(String code) {
        for (Pattern p : patterns) if (p.code.equals(code)) return p;
        return null;
    }

    long serviceDay(LocalDate date) {
        return date.atStartOfDay(zone).toEpochSecond();
    }

    /**
     * The calls at stop index i of a pattern whose departure lies in [from, to] (epoch s): trips
     * leave the first stop every headway minutes from the line's first to its last departure, on
     * the service days around the interval. The last stop of a pattern has no departures.
     */
    List<Call> departures(Pattern p, int i, long from, long to) {
        List<Call> out = new ArrayList<>();
        if (i >= p.stops.size() - 1) return out;
        LocalDate day = java.time.Instant.ofEpochSecond(from).atZone(zone).toLocalDate().minusDays(1);
        for (; serviceDay(day) <= to; day = day.plusDays(1)) {
            long sd = serviceDay(day);
            for (int start = minutes(p.line.first); start <= minutes(p.line.last); start += p.line.headway) {
                int at = (start + p.offsets[i]) * 60;
                if (sd + at >= from && sd + at <= to) out.add(new Call(p, i, sd, start * 60, at, at));
            }
        }
        out.sort(Comparator.comparingLong(Call::departureEpoch));
        return out;
    }

    /** The next departures at a stop from startTime within timeRange seconds, at most n, in time order. */
    List<Call> stoptimes(Stop stop, long startTime, long timeRange, int n) {
        List<Call> out = new ArrayList<>();
        for (Pattern p : patterns) {
            int i = p.stops.indexOf(stop);
            if (i >= 0) out.addAll(departures(p, i, startTime, startTime + timeRange));
        }
        out.sort(Comparator.comparingLong(Call::departureEpoch));
        return out.size() > n ? out.subList(0, n) : out;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371008.8, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** Google's encoded polyline of the points (lat, lon pairs). */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lon - lastLon, sb);
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static String hhmm(LocalTime t) {
        return String.format("%02d:%02d", t.getHour(), t.getMinute());
    }
}
