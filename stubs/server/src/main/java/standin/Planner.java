package standin;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The 5T journey planner: the earliest walk-ride-walk trips between two coordinates after a
 * time, over the timetable's patterns, in the JSON shape of the service (journey, routes, partial
 * routes). No trip within walking reach gives the service's TripRequestException answer.
 */
final class Planner {
    static final double MAX_WALK_METRES = 1200;
    static final double WALK_METRES_PER_MINUTE = 75;
    static final int ALTERNATIVES = 3;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final Timetable tt;

    Planner(Timetable tt) {
        this.tt = tt;
    }

    private record Option(Timetable.Call board, int alight, int walk1, int walk2, double w1, double w2, long end) {
    }

    Mato.Reply plan(Map<String, String> q) {
        double oLat, oLng, dLat, dLng;
        LocalDateTime when;
        try {
            oLat = Double.parseDouble(q.get("originLat"));
            oLng = Double.parseDouble(q.get("originLng"));
            dLat = Double.parseDouble(q.get("destinationLat"));
            dLng = Double.parseDouble(q.get("destinationLng"));
            when = LocalDateTime.parse(q.get("dateTime"));
        } catch (RuntimeException e) {
            return new Mato.Reply(400, "text/plain; charset=utf-8", "Bad request: " + e);
        }
        long t0 = when.atZone(tt.zone).toEpochSecond();
        List<Option> best = new ArrayList<>();
        for (Timetable.Pattern p : tt.patterns) {
            Option chosen = null;
            for (int i = 0; i < p.stops().size() - 1; i++) {
                Timetable.Stop from = p.stops().get(i);
                double w1 = Timetable.distance(oLat, oLng, from.lat(), from.lon());
                if (w1 > MAX_WALK_METRES) continue;
                int walk1 = (int) Math.ceil(w1 / WALK_METRES_PER_MINUTE);
                List<Timetable.Call> next = tt.departures(p, i, t0 + walk1 * 60L, t0 + walk1 * 60L + 86400);
                if (next.isEmpty()) continue;
                Timetable.Call board = next.get(0);
                for (int j = i + 1; j < p.stops().size(); j++) {
                    Timetable.Stop to = p.stops().get(j);
                    double w2 = Timetable.distance(to.lat(), to.lon(), dLat, dLng);
                    if (w2 > MAX_WALK_METRES) continue;
                    int walk2 = (int) Math.ceil(w2 / WALK_METRES_PER_MINUTE);
                    long end = board.serviceDay() + board.departure() + (p.offsets()[j] - p.offsets()[i]) * 60L + walk2 * 60L;
                    if (chosen == null || end < chosen.end || end == chosen.end && walk1 + walk2 < chosen.walk1 + chosen.walk2) {
                        chosen = new Option(board, j, walk1, walk2, w1, w2, end);
                    }
                }
            }
            if (chosen != null) best.add(chosen);
        }
        if (best.isEmpty()) {
            return new Mato.Reply(500, "text/plain; charset=utf-8",
                    "it.fivet.journey.TripRequestException: error -4000 no connection found between the given points");
        }
        best.sort(Comparator.comparingLong(Option::end).thenComparingInt(o -> o.walk1 + o.walk2));
        List<Object> routes = new ArrayList<>();
        for (Option o : best.subList(0, Math.min(ALTERNATIVES, best.size()))) {
            routes.add(route(o, oLat, oLng, dLat, dLng));
        }
        Map<String, Object> journey = new LinkedHashMap<>();
        journey.put("originStartName", "");
        journey.put("originAddress", "");
        journey.put("originEndName", "");
        journey.put("destinationAddress", "");
        journey.put("departureTime", Timetable.hhmm(when.toLocalTime()));
        journey.put("departureDate", when.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        journey.put("errorMessage", null);
        journey.put("routes", routes);
        try {
            return new Mato.Reply(200, "application/json; charset=utf-8", Timetable.JSON.writeValueAsString(journey));
        } catch (Exception e) {
            return new Mato.Reply(500, "text/plain; charset=utf-8", e.toString());
        }
    }

    private Map<String, Object> route(Option o, double oLat, double oLng, double dLat, double dLng) {
        Timetable.Pattern p = o.board.pattern();
        int i = o.board.stopIndex(), j = o.alight;
        Timetable.Stop from = p.stops().get(i), to = p.stops().get(j);
        long boardAt = o.board.serviceDay() + o.board.departure();
        long alightAt = boardAt + (p.offsets()[j] - p.offsets()[i]) * 60L;
        long leave = boardAt - o.walk1 * 60L;
        Map<String, Object> origin = point(place(oLat, oLng), "Partenza", leave);
        Map<String, Object> boarding = point(stop(from), from.name(), boardAt);
        Map<String, Object> alighting = point(stop(to), to.name(), alightAt);
        Map<String, Object> destination = point(place(dLat, dLng), "Arrivo", o.end);

        List<double[]> ridePath = new ArrayList<>();
        double rideMetres = 0;
        for (int k = i; k <= j; k++) {
            Timetable.Stop s = p.stops().get(k);
            if (k > i) {
                Timetable.Stop prev = p.stops().get(k - 1);
                rideMetres += Timetable.distance(prev.lat(), prev.lon(), s.lat(), s.lon());
            }
            ridePath.add(new double[]{s.lat(), s.lon()});
        }
        String product = switch (p.line().mode()) {
            case "TRAM" -> "Tram";
            case "SUBWAY" -> "Metro";
            default -> "Bus urbano";
        };
        List<Object> legs = new ArrayList<>();
        // Each walking leg here is a straight two-point path with its great-circle distance, while
        // the real planner routes walks along streets.
        legs.add(leg(origin, boarding, means("A piedi", "WALK", "", ""), o.w1, o.walk1,
                List.of(new double[]{oLat, oLng}, new double[]{from.lat(), from.lon()}), 0));
        legs.add(leg(boarding, alighting, means(product, p.line().mode(), p.line().shortName(), p.headsign()), rideMetres,
                p.offsets()[j] - p.offsets()[i], ridePath, j - i));
        legs.add(leg(alighting, destination, means("A piedi", "WALK", "", ""), o.w2, o.walk2,
                List.of(new double[]{to.lat(), to.lon()}, new double[]{dLat, dLng}), 0));

        Map<String, Object> r = new LinkedHashMap<>();
        r.put("distance", 0);
        r.put("duration", (int) ((o.end - leave) / 60));
        // Every journey here is a single ride with "changes" fixed at "0", because each pattern
        // gives at most one boarding and alighting. The real planner can also return journeys that
        // change vehicles.
        r.put("changes", "0");
        r.put("departureTime", Timetable.hhmm(at(leave).toLocalTime()));
        r.put("arrivalTime", Timetable.hhmm(at(o.end).toLocalTime()));
        r.put("partialRoutes", legs);
        return r;
    }

    private ZonedDateTime at(long epochSecond) {
        return Instant.ofEpochSecond(epochSecond).atZone(tt.zone);
    }

    private Map<String, Object> point(Map<String, Object> stopPoint, String name, long epochSecond) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("stopPoint", stopPoint);
        m.put("name", name);
        m.put("dateTime", at(epochSecond).format(STAMP));
        return m;
    }

    private static Map<String, Object> place(double lat, double lng) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", "");
        m.put("type", "");
        m.put("name", "");
        m.put("lat", String.valueOf(lat));
        m.put("lng", String.valueOf(lng));
        m.put("lines", "");
        m.put("location", "");
        m.put("placeName", "Torino");
        return m;
    }

    private Map<String, Object> stop(Timetable.Stop s) {
        StringJoiner lines = new StringJoiner(", ");
        boolean metro = false;
        for (Timetable.Line line : tt.linesAt(s)) {
            lines.add(line.shortName());
            metro |= line.mode().equals("SUBWAY");
        }
        Map<String, Object> m = place(s.lat(), s.lon());
        m.put("id", s.code());
        m.put("type", metro ? "METRO" : "BUS");
        m.put("name", s.name());
        m.put("lines", lines.toString());
        m.put("location", s.desc());
        return m;
    }

    private static Map<String, Object> means(String product, String mode, String shortName, String headsign) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("productName", product);
        m.put("motType", mode);
        m.put("shortname", shortName);
        m.put("destination", headsign);
        m.put("direction", headsign);
        m.put("type", mode);
        return m;
    }

    private static Map<String, Object> leg(Map<String, Object> from, Map<String, Object> to, Map<String, Object> means,
                                           double metres, int minutes, List<double[]> path, int stops) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("departurePoint", from);
        m.put("arrivalPoint", to);
        m.put("meansOfTransport", means);
        m.put("distance", String.valueOf(Math.round(metres)));
        m.put("timeMinute", String.valueOf(minutes));
        m.put("path", Timetable.encode(path));
        m.put("numberOfStops", String.valueOf(stops));
        return m;
    }
}
