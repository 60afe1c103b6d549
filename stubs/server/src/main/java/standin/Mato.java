package standin;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLContext;
import graphql.GraphQLError;
import graphql.execution.CoercedVariables;
import graphql.ExceptionWhileDataFetching;
import graphql.language.IntValue;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.DataFetcher;
import graphql.schema.GraphQLScalarType;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The MATO GraphQL endpoint: the query text is executed as sent against schema.graphqls, over
 * the timetable's stops, lines and patterns. A malformed or invalid query gets the engine's errors
 * and no data.
 */
final class Mato {
    /** The reply of a request: HTTP status and body. */
    record Reply(int status, String contentType, String body) {
    }

    private final Timetable tt;
    private final GraphQL graphQL;
    private final Map<String, Map<String, Object>> stops = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> routes = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> patterns = new LinkedHashMap<>();

    Mato(Timetable tt) {
        this.tt = tt;
        for (Timetable.Line line : tt.lines) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", relayId("Route", line.gtfsId(tt.feed)));
            r.put("gtfsId", line.gtfsId(tt.feed));
            r.put("agency", Map.of("gtfsId", tt.agency));
            r.put("shortName", line.shortName());
            r.put("longName", line.longName());
            r.put("type", line.type());
            r.put("mode", line.mode());
            r.put("desc", line.longName());
            r.put("color", line.color());
            r.put("textColor", line.textColor());
            // Every route here carries an empty alerts list, while the live API can attach service
            // alerts to routes.
            r.put("alerts", List.of());
            r.put("patterns", new ArrayList<>());
            routes.put(line.shortName(), r);
        }
        for (Timetable.Stop s : tt.stops.values()) {
            List<Timetable.Line> lines = tt.linesAt(s);
            Timetable.Line main = lines.isEmpty() ? null : lines.get(0);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", relayId("Stop", s.gtfsId(tt.feed)));
            m.put("gtfsId", s.gtfsId(tt.feed));
            m.put("code", s.code());
            m.put("name", s.name());
            m.put("desc", s.desc());
            m.put("lat", s.lat());
            m.put("lon", s.lon());
            // Every stop gets the same fare zone "U" and wheelchair value "POSSIBLE", while the
            // live API takes both from each stop's own feed data.
            m.put("zoneId", "U");
            m.put("wheelchairBoarding", "POSSIBLE");
            m.put("vehicleType", main == null ? 3 : main.type());
            m.put("vehicleMode", main == null ? "BUS" : main.mode());
            m.put("locationType", "STOP");
            List<Object> at = new ArrayList<>();
            for (Timetable.Line line : lines) at.add(routes.get(line.shortName()));
            m.put("routes", at);
            m.put("stop", s);
            stops.put(s.gtfsId(tt.feed), m);
        }
        for (Timetable.Pattern p : tt.patterns) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", relayId("Pattern", p.code()));
            m.put("code", p.code());
            Timetable.Stop last = p.stops().get(p.stops().size() - 1);
            m.put("name", p.line().shortName() + " to " + p.headsign() + " (" + last.gtfsId(tt.feed) + ")");
            m.put("headsign", p.headsign());
            List<Object> on = new ArrayList<>();
            List<double[]> points = new ArrayList<>();
            for (Timetable.Stop s : p.stops()) {
                on.add(stops.get(s.gtfsId(tt.feed)));
                points.add(new double[]{s.lat(), s.lon()});
            }
            m.put("stops", on);
            m.put("patternGeometry", Map.of("length", points.size(), "points", Timetable.encode(points)));
            m.put("route", routes.get(p.line().shortName()));
            patterns.put(p.code(), m);
            ((List<Object>) routes.get(p.line().shortName()).get("patterns")).add(m);
        }

        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                .scalar(GraphQLScalarType.newScalar().name("Long").coercing(new LongCoercing()).build())
                .type("Query", t -> t
                        .dataFetcher("stops", env -> inFeeds(env.getArgument("feeds")) ? new ArrayList<>(stops.values()) : List.of())
                        .dataFetcher("stop", env -> stops.get((String) env.getArgument("id")))
                        .dataFetcher("routes", env -> inFeeds(env.getArgument("feeds")) ? new ArrayList<>(routes.values()) : List.of())
                        .dataFetcher("pattern", env -> patterns.get((String) env.getArgument("id"))))
                .type("Stop", t -> t.dataFetcher("stoptimesWithoutPatterns", stoptimes()))
                .build();
        graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(
                new InputStreamReader(Mato.class.getResourceAsStream("/schema.graphqls"), StandardCharsets.UTF_8)), wiring)).build();
    }

    private boolean inFeeds(List<String> feeds) {
        return feeds == null || feeds.contains(tt.feed);
    }

    private static String relayId(String type, String id) {
        return Base64.getEncoder().encodeToString((type + ":" + id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * OTP's defaults: from now, 24 hours, 5 departures. A stop that no pattern serves fails as the
     * real server does (an uncaught IndexOutOfBoundsException on its empty pattern list).
     */
    private DataFetcher<Object> stoptimes() {
        return env -> {
            Map<String, Object> source = env.getSource();
            Timetable.Stop stop = (Timetable.Stop) source.get("stop");
            if (tt.linesAt(stop).isEmpty()) throw new IndexOutOfBoundsException("Index: 0, Size: 0");
            Long start = env.getArgument("startTime");
            Integer range = env.getArgument("timeRange");
            Integer n = env.getArgument("numberOfDepartures");
            List<Object> out = new ArrayList<>();
            for (Timetable.Call c : tt.stoptimes(stop, start == null || start == 0 ? System.currentTimeMillis() / 1000 : start,
                    range == null ? 86400 : range, n == null ? 5 : n)) {
                Map<String, Object> trip = new LinkedHashMap<>();
                trip.put("gtfsId", c.tripId());
                trip.put("id", relayId("Trip", c.tripId()));
                trip.put("route", routes.get(c.pattern().line().shortName()));
                trip.put("pattern", patterns.get(c.pattern().code()));
                Map<String, Object> m = new LinkedHashMap<>();
                // The realtime fields are fixed: the state is always SCHEDULED, realtime is false,
                // and the realtime times equal the scheduled ones. The live API reports delays and
                // realtime states whenever it has realtime updates.
                m.put("realtimeState", "SCHEDULED");
                m.put("realtime", false);
                m.put("scheduledArrival", c.arrival());
                m.put("realtimeArrival", c.arrival());
                m.put("scheduledDeparture", c.departure());
                m.put("realtimeDeparture", c.departure());
                m.put("serviceDay", c.serviceDay());
                m.put("pickupType", "SCHEDULED");
                m.put("stopHeadsign", c.pattern().headsign());
                m.put("trip", trip);
                out.add(m);
            }
            return out;
        };
    }

    Reply execute(String requestBody) {
        Map<String, Object> request;
        try {
            request = Timetable.JSON.readValue(requestBody, Map.class);
        } catch (Exception e) {
            return new Reply(400, "text/plain; charset=utf-8", "Invalid JSON body: " + e.getMessage());
        }
        Object query = request.get("query");
        Map<String, Object> variables = request.get("variables") instanceof Map ? (Map<String, Object>) request.get("variables") : Map.of();
        ExecutionResult result = graphQL.execute(ExecutionInput.newExecutionInput()
                .query(query == null ? "" : query.toString()).variables(variables).build());
        for (GraphQLError error : result.getErrors()) {
            if (error instanceof ExceptionWhileDataFetching e && e.getException() instanceof IndexOutOfBoundsException) {
                return new Reply(500, "text/plain; charset=utf-8", e.getException().toString());
            }
        }
        try {
            return new Reply(200, "application/json; charset=utf-8", Timetable.JSON.writeValueAsString(result.toSpecification()));
        } catch (Exception e) {
            return new Reply(500, "text/plain; charset=utf-8", e.toString());
        }
    }

    /** OTP's Long scalar: a 64-bit integer, from a number or a numeric string. */
    private static final class LongCoercing implements Coercing<Long, Long> {
        @Override
        public Long serialize(Object value, GraphQLContext context, Locale locale) {
            return ((Number) value).longValue();
        }

        @Override
        public Long parseValue(Object input, GraphQLContext context, Locale locale) {
            return input instanceof Number n ? n.longValue() : Long.parseLong(input.toString());
        }

        @Override
        public Long parseLiteral(Value<?> input, CoercedVariables variables, GraphQLContext context, Locale locale) {
            if (input instanceof IntValue i) return i.getValue().longValue();
            if (input instanceof StringValue s) return Long.parseLong(s.getValue());
            throw new CoercingParseLiteralException("Expected a Long");
        }
    }
}
