package app.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.TimeUtils;

import org.junit.Test;

/** The rules of a chip-on-paper ticket read as NfcReader hands it over (four pages a block). */
public class TravelCardTest {
    private static final long MINUTE = 60_000;

    /** Product, minutes a validation lasts, rides left, last validation (0: never). */
    private static TravelCard ticket(int product, int minutes, int rides, long validated) {
        byte[][] blocks = new byte[TicketRecord.PAGE_COUNT / 4][16];
        blocks[1][0] = (byte) (product >> 8);
        blocks[1][1] = (byte) product;
        blocks[1][3] = (byte) minutes;
        blocks[1][4] = (byte) rides;
        long since = validated == 0 ? 0 : (validated - TimeUtils.getReferenceDate().getTime()) / MINUTE;
        for (int i = 0; i < 4; i++) blocks[1][8 + i] = (byte) (since >> (24 - 8 * i));
        return new TravelCard(blocks);
    }

    @Test
    public void minutesLeftRunFromTheLastValidationAndAnUnusedCarnetIsNew() {
        long now = System.currentTimeMillis();
        TravelCard validated = ticket(702, 100, 3, now - 30 * MINUTE);
        assertEquals("Carnet 5", validated.getCachedTypeName());
        assertEquals(3, validated.remainingTickets());
        long minutes = validated.remainingMinutes();
        assertTrue(minutes + "", minutes == 69 || minutes == 70);
        assertTrue(validated.isInvalid()); // the screen shows its last validation
        assertEquals(0, ticket(702, 100, 3, now - 101 * MINUTE).remainingMinutes());

        TravelCard unused = ticket(702, 100, 5, 0);
        assertEquals(0, unused.remainingMinutes());
        assertFalse(unused.isInvalid()); // the screen tells it has not been validated yet
    }
}
