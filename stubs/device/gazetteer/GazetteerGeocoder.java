package gazetteer;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's geocoding service (Android's Geocoder asks the platform's provider,
 * which a Robolectric device lacks): a Robolectric shadow of android.location.Geocoder answering
 * from the small gazetteer of central Turin beside it (torino.tsv). Tests and the launcher install
 * it with {@code @Config(shadows = GazetteerGeocoder.class)} or the robolectric.properties line
 * {@code shadows=gazetteer.GazetteerGeocoder}.
 * Forward: the places whose name, street, city, region or country hold every word of the query
 * (numbers aside). Reverse: the places nearest to the point, within 2 km.
 */
@Implements(Geocoder.class)
public class GazetteerGeocoder {
    private static final double MAX_DISTANCE_DEGREES = 0.02;
    private static List<String[]> places;

    @Implementation
    protected static boolean isPresent() {
        // Always true here, whatever the device; the platform's method reports whether a geocoding
        // provider is installed.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        if (locationName == null) throw new IllegalArgumentException("locationName == null");
        List<Address> found = new ArrayList<>();
        for (String[] place : places()) {
            String text = plain(place[0] + " " + place[1] + " Torino Piemonte Italia");
            boolean all = true;
            for (String word : plain(locationName).split("[^a-z0-9]+")) {
                if (!word.isEmpty() && !word.matches("[0-9]+") && !(" " + text + " ").contains(" " + word + " ")) all = false;
            }
            if (all && found.size() < maxResults) found.add(address(place));
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // Latitude and longitude are not range-checked here, unlike Geocoder, which throws
        // IllegalArgumentException outside ±90 and ±180.
        List<String[]> near = new ArrayList<>();
        for (String[] place : places()) {
            if (distance(place, latitude, longitude) <= MAX_DISTANCE_DEGREES) near.add(place);
        }
        near.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        List<Address> found = new ArrayList<>();
        for (String[] place : near.subList(0, Math.min(maxResults, near.size()))) found.add(address(place));
        return found;
    }

    private static double distance(String[] place, double latitude, double longitude) {
        double dLat = Double.parseDouble(place[2]) - latitude;
        double dLon = (Double.parseDouble(place[3]) - longitude) * Math.cos(Math.toRadians(latitude));
        return Math.sqrt(dLat * dLat + dLon * dLon);
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static Address address(String[] place) {
        // Addresses always carry Locale.ITALY, whatever locale the Geocoder was built with.
        Address address = new Address(Locale.ITALY);
        address.setFeatureName(place[0]);
        if (!place[1].isEmpty()) address.setThoroughfare(place[1]);
        address.setLocality("Torino");
        address.setAdminArea("Piemonte");
        address.setCountryName("Italia");
        address.setCountryCode("IT");
        address.setAddressLine(0, place[0] + ", Torino");
        address.setLatitude(Double.parseDouble(place[2]));
        address.setLongitude(Double.parseDouble(place[3]));
        return address;
    }

    private static synchronized List<String[]> places() throws IOException {
        if (places == null) {
            List<String[]> read = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    GazetteerGeocoder.class.getResourceAsStream("torino.tsv"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isEmpty() && !line.startsWith("#")) read.add(line.split("\t", -1));
                }
            }
            places = read;
        }
        return places;
    }
}
