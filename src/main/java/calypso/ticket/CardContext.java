package calypso.ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * What a Calypso card holds for the ticket rules: its contracts, one counter per contract (matched
 * by list position) and the counter records the counters point at.
 */
public abstract class CardContext {
    public final List<Contract> contracts = new ArrayList<>();
    public final List<Counter> counters = new ArrayList<>();
    public final List<Record> records = new ArrayList<>();
    public CalypsoCard calypsoCard;

    /** A contract (a ticket or a period pass) stored on the card. */
    public static class Contract {
        public final CardContext card;
        public final int tariffId;
        /** Sale number of the contract; the validator writes it into the event log. */
        public final long code;
        public final Calendar startDate;
        public final Calendar endDate;

        public Contract(CardContext card, int tariffId, long code, Calendar startDate, Calendar endDate) {
            this.card = card;
            this.tariffId = tariffId;
            this.code = code;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public TariffId getTariff() {
            return TariffId.fromValue(tariffId);
        }
    }

    /** State of the counter that belongs to a contract, and the 1-based index of its record. */
    public static class Counter {
        private final boolean available;
        public final boolean enabled;
        public final int recordIndex;

        public Counter(boolean available, boolean enabled, int recordIndex) {
            this.available = available;
            this.enabled = enabled;
            this.recordIndex = recordIndex;
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isUsable() {
            return available && enabled;
        }
    }

    /** A counter record: day units in primary, rides in secondary. */
    public static class Record {
        public final int primary;
        public final int secondary;

        public Record(int primary, int secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    public enum TariffId {
        tid_2(2), tid_3(3), tid_72(72),
        tid_101(101), tid_102(102), tid_103(103), tid_104(104), tid_105(105), tid_106(106), tid_107(107),
        tid_198(198), tid_199(199),
        tid_201(201), tid_202(202), tid_203(203), tid_204(204), tid_205(205), tid_206(206), tid_207(207),
        tid_292(292), tid_299(299), tid_300(300), tid_302(302), tid_303(303), tid_370(370), tid_371(371),
        tid_650(650), tid_651(651), tid_712(712), tid_714(714), tid_715(715), tid_716(716), tid_718(718),
        tid_719(719), tid_720(720), tid_741(741), tid_910(910), tid_993(993);

        private final int value;

        TariffId(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The contract's display name, from the tariff maps of CalypsoCard. */
        public String getDescription() {
            String description = CalypsoCard.Companion.getTicketTariffs().get(value);
            return description != null ? description : CalypsoCard.Companion.getPeriodTariffs().get(value);
        }

        public static TariffId fromValue(int value) {
            for (TariffId tariff : values()) {
                if (tariff.value == value) {
                    return tariff;
                }
            }
            return null;
        }
    }
}
