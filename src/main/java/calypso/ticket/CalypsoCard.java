package calypso.ticket;

import app.core.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Calypso travel card read from its records. The dump holds the records of FILES in that order,
 * each RECORD_SIZE bytes (an absent record reads as zeros). Numbers are big-endian; dates are days
 * since the reference date (1 January 2005, local midnight) plus minutes of the day.
 * <ul>
 * <li>environment and holder: byte 28 is the card kind (read by CardReader);</li>
 * <li>event log, newest first: date 0-1, time 2-3, contract code 4-7 (0 = none), expiry date 8-9,
 * expiry time 10-11;</li>
 * <li>contracts: tariff 0-1 (0 = empty record), code 2-5, start date 6-7, start time 8-9, end
 * date 10-11, end time 12-13;</li>
 * <li>counter table: one 3-byte slot per contract record: flags (0x80 available, 0x40 enabled), the
 * 1-based index of its counter record, a spare byte;</li>
 * <li>counter records: 3 bytes each: primary (day units) in byte 0, secondary (rides) in bytes 1-2.</li>
 * </ul>
 */
public class CalypsoCard extends CardContext {
    /** Calypso application identifier ("1TIC.ICA"). */
    public static final byte[] AID = {0x31, 0x54, 0x49, 0x43, 0x2E, 0x49, 0x43, 0x41};
    public static final int RECORD_SIZE = 29;
    public static final int SFI_ICC = 0x02, SFI_ENVIRONMENT = 0x07, SFI_EVENT_LOG = 0x08, SFI_CONTRACTS = 0x09,
            SFI_COUNTER_TABLE = 0x1E, SFI_COUNTERS = 0x19;
    public static final int LOG_COUNT = 3, CONTRACT_COUNT = 9, COUNTER_SLOTS = 9;
    /** {SFI, record number} of each record of the dump, in dump order. */
    public static final int[][] FILES;
    private static final int FIRST_LOG = 2, FIRST_CONTRACT = FIRST_LOG + LOG_COUNT,
            COUNTER_TABLE = FIRST_CONTRACT + CONTRACT_COUNT, COUNTER_RECORDS = COUNTER_TABLE + 1;

    static {
        List<int[]> files = new ArrayList<>();
        files.add(new int[]{SFI_ICC, 1});
        files.add(new int[]{SFI_ENVIRONMENT, 1});
        for (int i = 1; i <= LOG_COUNT; i++) {
            files.add(new int[]{SFI_EVENT_LOG, i});
        }
        for (int i = 1; i <= CONTRACT_COUNT; i++) {
            files.add(new int[]{SFI_CONTRACTS, i});
        }
        files.add(new int[]{SFI_COUNTER_TABLE, 1});
        files.add(new int[]{SFI_COUNTERS, 1});
        FILES = files.toArray(new int[0][]);
    }

    public static final Companion Companion = new Companion();

    /** The tariff maps, keyed by tariff id: period passes and tickets. */
    public static final class Companion {
        private static final Map<Integer, String> PERIOD_TARIFFS = new LinkedHashMap<>();
        private static final Map<Integer, String> TICKET_TARIFFS = new LinkedHashMap<>();

        static {
            for (int tariff : new int[]{2, 3, 72, 101, 102, 103, 104, 105, 106, 107, 198, 199, 201, 202, 203, 204,
                    205, 206, 207, 292, 299, 741, 910, 993}) {
                PERIOD_TARIFFS.put(tariff, "Season pass");
            }
            for (int tariff : new int[]{300, 302, 370, 371, 712, 714, 719}) {
                TICKET_TARIFFS.put(tariff, "100-minute ticket");
            }
            for (int tariff : new int[]{303, 715, 716, 718, 720}) {
                TICKET_TARIFFS.put(tariff, "Day ticket");
            }
            for (int tariff : new int[]{650, 651}) {
                TICKET_TARIFFS.put(tariff, "Multi-ride ticket");
            }
        }

        private Companion() {
        }

        public Map<Integer, String> getPeriodTariffs() {
            return Collections.unmodifiableMap(PERIOD_TARIFFS);
        }

        public Map<Integer, String> getTicketTariffs() {
            return Collections.unmodifiableMap(TICKET_TARIFFS);
        }
    }

    /** One validation of the event log. */
    public static class CardLog {
        private final String code;
        private final Date date;
        private final Date expiry;

        public CardLog(String code, Date date, Date expiry) {
            this.code = code;
            this.date = date;
            this.expiry = expiry;
        }

        public String getCode() {
            return code;
        }

        public Date getDate() {
            return date;
        }

        public Date getExpiry() {
            return expiry;
        }
    }

    private final List<CardLog> logs = new ArrayList<>();

    public CalypsoCard(byte[][] content) {
        calypsoCard = this;
        for (int i = 0; i < LOG_COUNT; i++) {
            byte[] log = content[FIRST_LOG + i];
            logs.add(new CardLog(String.valueOf(u32(log, 4)), toCalendar(u16(log, 0), u16(log, 2)).getTime(),
                    toCalendar(u16(log, 8), u16(log, 10)).getTime()));
        }
        byte[] counterTable = content[COUNTER_TABLE];
        for (int i = 0; i < CONTRACT_COUNT; i++) {
            byte[] contract = content[FIRST_CONTRACT + i];
            int tariff = u16(contract, 0);
            if (tariff == 0) {
                continue;
            }
            contracts.add(new Contract(this, tariff, u32(contract, 2), toCalendar(u16(contract, 6), u16(contract, 8)),
                    toCalendar(u16(contract, 10), u16(contract, 12))));
            // the counter list stays aligned with the contract list
            int flags = counterTable[3 * i] & 0xFF;
            counters.add(new Counter((flags & 0x80) != 0, (flags & 0x40) != 0, counterTable[3 * i + 1] & 0xFF));
        }
        byte[] counterRecords = content[COUNTER_RECORDS];
        for (int i = 0; i < COUNTER_SLOTS; i++) {
            records.add(new Record(counterRecords[3 * i] & 0xFF, u16(counterRecords, 3 * i + 1)));
        }
    }

    /** Days since the reference date plus minutes, in the default time zone. */
    static Calendar toCalendar(int days, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeUtils.getReferenceDate());
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static long u32(byte[] data, int offset) {
        return ((long) u16(data, offset) << 16) | u16(data, offset + 2);
    }

    /** The event log, newest first; empty records have the code "0". */
    public List<CardLog> getLogs() {
        return logs;
    }

    /** The contract to show. */
    public Contract getContractStatus() {
        return TicketUtilsKt.getBestContract(this);
    }

    /** The contract of the newest validation, or null. */
    public Contract getLastContract() {
        String code = logs.get(0).getCode();
        for (Contract contract : contracts) {
            if (!code.equals("0") && code.equals(String.valueOf(contract.code))) {
                return contract;
            }
        }
        return null;
    }

    public Date getLastDate() {
        return logs.get(0).getDate();
    }

    /** Rides left on the contract shown. */
    public int getRemainingTickets() {
        Contract contract = getContractStatus();
        return contract != null ? TicketUtilsKt.getCounterValue(contract) : 0;
    }

    /** Newest validation of the contract shown, or the reference date when there is none. */
    public Date getLastValidationDate() {
        Contract contract = getContractStatus();
        if (contract != null) {
            for (CardLog log : logs) {
                if (log.getCode().equals(String.valueOf(contract.code))) {
                    return log.getDate();
                }
            }
        }
        return TimeUtils.getReferenceDate();
    }
}
