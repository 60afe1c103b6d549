/*
 * Checks that DeviationFetcher turns the deviations page into a list of Deviazione, one entry per
 * line, with line names normalised and with dates, descriptions, direction and reason read out.
 * The first test reads the whole list and then inspects entries by their position in it. The
 * second makes the page fail in two ways and expects null each time.
 */
package app.arrivals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.loader.DataTest;

import com.fenvozo.orariGTT.Model.Deviazione;

import org.junit.Test;

import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** Line deviations scraped from the GTT deviations page (their attachment: ArrivalsSearcherTest). */
public class DeviationFetcherTest extends DataTest {

    @Test
    public void deviationsAreScrapedOnePerLineWithNormalisedNames() {
        List<Deviazione> deviations = new DeviationFetcher().getDeviations();
        List<String> lines = new ArrayList<>();
        // The names are collected in the fetcher's order, so the assertion below also fixes which
        // index holds which line.
        for (Deviazione d : deviations) lines.add(d.getRouteShortName());
        // "4 - 15" is split; a "b" suffix becomes " /"; special codes get their line names.
        assertEquals(List.of("4", "15", "56", "Circolare Collegno", "Venaria Express", "Night Buster 15 / rosa", "10 /"), lines);

        Deviazione tram = deviations.get(1), bus = deviations.get(2);
        // The expected start and presumed end are counted from today in Rome's zone, three days
        // back and twelve days ahead, so the check holds on any run day.
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Rome"));
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        assertEquals(today.minusDays(3).format(day) + " " + today.plusDays(12).format(day), tram.getInizio() + " " + tram.getFinePresunta());
        assertEquals("Per lavori in Piazza Castello i tram deviano in Via Pietro Micca. Fermata Castello sospesa.\n"
                + "Direzione Falchera: fermata provvisoria in Via Garibaldi.", tram.getDescrizione());
        assertEquals("Per una manifestazione i bus deviano in Corso Vittorio Emanuele II.\nSaltano le fermate di Via Po.",
                bus.getDescrizione());
        assertEquals("Direzione Corso Tortona / Manifestazione in città", bus.getDirezione() + " / " + bus.getMotivo());
        assertEquals("Per l'orario invernale le corse serali partono 10 minuti più tardi.", deviations.get(3).getDescrizione());
    }

    @Test
    public void aFailedPageGivesNoList() {
        // An HTTP error status and an unreachable host both give null, not an empty list.
        serverReplies(503, "<html><body>Service Unavailable</body></html>");
        assertNull(new DeviationFetcher().getDeviations());
        online(false);
        serverFails(new UnknownHostException("www.gtt.to.it"));
        assertNull(new DeviationFetcher().getDeviations());
    }
}
