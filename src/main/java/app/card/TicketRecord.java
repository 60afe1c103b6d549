package app.card;

import app.core.TimeUtils;
import app.search.TimeUtils.Clock;

import java.util.Date;

/**
 * A chip-on-paper ticket (MIFARE Ultralight) read from its pages, given in blocks of four 4-byte
 * pages. Pages 0-2 hold the serial number (bytes 0-2 and 4-7) and the lock bytes, page 3 the OTP.
 * User data, big-endian: page 4 the product code (bytes 0-1) and the minutes one validation lasts
 * (bytes 2-3); page 5 the rides left (byte 0); page 6 the last validation in minutes since the
 * reference date (1 January 2005, local midnight; 0 = never validated).
 */
public class TicketRecord {
    public static final int PAGE_COUNT = 16;
    private static final int PAGE_SIZE = 4;

    protected final int code;
    protected final Date date;
    private final int validityMinutes;
    private final int count;
    private final long cardNumber;

    public TicketRecord(byte[][] blocks) {
        byte[] data = new byte[PAGE_COUNT * PAGE_SIZE];
        int length = 0;
        for (byte[] block : blocks) {
            System.arraycopy(block, 0, data, length, Math.min(block.length, data.length - length));
            length += block.length;
        }
        long number = 0;
        for (int i : new int[]{0, 1, 2, 4, 5, 6, 7}) {
            number = (number << 8) | (data[i] & 0xFF);
        }
        this.cardNumber = number;
        this.code = u16(data, 4 * PAGE_SIZE);
        this.validityMinutes = u16(data, 4 * PAGE_SIZE + 2);
        this.count = data[5 * PAGE_SIZE] & 0xFF;
        long minutes = ((long) u16(data, 6 * PAGE_SIZE) << 16) | u16(data, 6 * PAGE_SIZE + 2);
        this.date = TimeUtils.addMinutes(minutes, TimeUtils.getReferenceDate());
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /** A ticket with no product written on it is blank. */
    public boolean isActive() {
        return code != 0;
    }

    public Object getCardNumber() {
        return cardNumber;
    }

    public int getCount() {
        return count;
    }

    public int remainingTickets() {
        return count;
    }

    /** Minutes left of the last validation, 0 when it has run out or there is none. */
    public long remainingMinutes() {
        if (date.getTime() == TimeUtils.getReferenceDate().getTime()) {
            return 0;
        }
        long remaining = date.getTime() / 60000 + validityMinutes - Clock.now() / 60000;
        return remaining > 0 ? remaining : 0;
    }

    public String getTypeName() {
        switch (code) {
            case 288:
            case 289:
            case 704:
                return "Special tour";
            case 300:
                return "Extra-urban 1";
            case 301:
                return "Extra-urban 6";
            case 302:
            case 304:
                return "City 100";
            case 305:
                return "Daily";
            case 650:
                return "Multi City 100";
            case 701:
            case 705:
                return "Carnet 15";
            case 702:
            case 706:
                return "Carnet 5";
            default:
                return "Ticket " + code;
        }
    }
}
