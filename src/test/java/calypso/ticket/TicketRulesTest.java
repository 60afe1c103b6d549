/*
 * Tests ticket rules on CalypsoCard instances built from synthetic record dumps. Dump keeps one
 * fixed-size byte array per entry of CalypsoCard.FILES and writes contracts, the counter table,
 * counters and event logs into them at fixed big-endian offsets. Each date is written as a day
 * count followed by minutes from the start of that day. card() passes the arrays to CalypsoCard.
 * The tests then check which contract getContractStatus picks, the minutes getRemainingTime
 * returns, the status getValidity gives and the rides getCounterValue reads.
 */
package calypso.ticket;

import static calypso.ticket.TicketUtilsKt.getCounterValue;
import static calypso.ticket.TicketUtilsKt.getRemainingTime;
import static calypso.ticket.TicketUtilsKt.getValidity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.card.CardReader.ValidityStatus;
import app.core.TimeUtils;

import org.junit.Test;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

/** The ticket rules the card screen rests on, over smart cards read as NfcReader hands them over. */
public class TicketRulesTest {
    /**
     * Durations in milliseconds; DAY is 1440 minutes.
     */
    private static final long MINUTE = 60_000, DAY = 1440 * MINUTE;
    /**
     * Read once per test instance, so every offset in a test is relative to the same instant; the
     * remaining-time checks allow a minute of slack because the clock moves on while they run.
     */
    private final long now = System.currentTimeMillis();

    /** A card's records in the order of CalypsoCard.FILES. */
    private static final class Dump {
        /**
         * records[i] is the record for FILES[i]; record() finds the index whose SFI and record
         * number both match.
         */
        final byte[][] records = new byte[CalypsoCard.FILES.length][CalypsoCard.RECORD_SIZE];
        /**
         * Counters of records written so far; pre-incremented, they give the 1-based number of the
         * next log or contract record.
         */
        int logs;
        int contracts;

        byte[] record(int sfi, int number) {
            for (int i = 0; i < CalypsoCard.FILES.length; i++) {
                if (CalypsoCard.FILES[i][0] == sfi && CalypsoCard.FILES[i][1] == number) return records[i];
            }
            // An SFI/record pair not listed in FILES fails the setup at once.
            throw new IllegalArgumentException(sfi + "/" + number);
        }

        static void put(byte[] record, int offset, long value, int length) {
            // Writes the value big-endian by filling from the last byte and shifting right by 8
            // each step; for example, 0x0102 with length 2 gives bytes 01 02, and bytes above
            // length are dropped.
            for (int i = length - 1; i >= 0; i--, value >>= 8) record[offset + i] = (byte) value;
        }

        /** Days since 1 January 2005 (local midnight), then minutes. */
        static void date(byte[] record, int offset, long millis) {
            // The day count uses the calendar date of millis in the system zone, so the length of
            // individual days does not affect it.
            long days = ChronoUnit.DAYS.between(LocalDate.of(2005, 1, 1),
                    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate());
            Calendar day = Calendar.getInstance();
            // Adds the days to TimeUtils.getReferenceDate() to get the start of that day, so the
            // minute field is measured from the same base as the day field.
            day.setTime(TimeUtils.getReferenceDate());
            day.add(Calendar.DAY_OF_MONTH, (int) days);
            put(record, offset, days, 2);
            // Whole minutes from that day's start; for example, 09:30 gives 570 when the reference
            // date falls on a local midnight.
            put(record, offset + 2, (millis - day.getTimeInMillis()) / MINUTE, 2);
        }

        /** A validation; the first one given is the newest. */
        Dump log(long code, long at, long until) {
            // A log record holds the validation time at offset 0, the contract code in 4 bytes at
            // offset 4, and the end of validity at offset 8.
            byte[] log = record(CalypsoCard.SFI_EVENT_LOG, ++logs);
            date(log, 0, at);
            put(log, 4, code, 4);
            date(log, 8, until);
            return this;
        }

        /** A contract and its counter: flags 0x80 available, 0x40 enabled; the 1-based counter record. */
        Dump contract(int tariff, long code, long start, long end, int flags, int counterRecord) {
            // A contract record holds the tariff in 2 bytes at offset 0 and the code in 4 bytes at
            // offset 2, then the start date at offset 6 and the end date at offset 10, each 4
            // bytes.
            byte[] contract = record(CalypsoCard.SFI_CONTRACTS, ++contracts);
            put(contract, 0, tariff, 2);
            put(contract, 2, code, 4);
            date(contract, 6, start);
            date(contract, 10, end);
            byte[] table = record(CalypsoCard.SFI_COUNTER_TABLE, 1);
            // The counter table has three bytes per contract, in contract order: flags, then
            // counter record number, with the third byte left zero; flags 0 and record 0 give a
            // contract with no usable counter.
            table[3 * (contracts - 1)] = (byte) flags;
            table[3 * (contracts - 1) + 1] = (byte) counterRecord;
            return this;
        }

        /** A counter record: day units (primary) and rides (secondary). */
        Dump counter(int number, int primary, int secondary) {
            byte[] counters = record(CalypsoCard.SFI_COUNTERS, 1);
            // Each counter slot is three bytes at 3 × (number − 1): one primary byte, then a
            // two-byte secondary value.
            put(counters, 3 * (number - 1), primary, 1);
            put(counters, 3 * (number - 1) + 1, secondary, 2);
            return this;
        }

        CalypsoCard card() {
            return new CalypsoCard(records);
        }
    }

    /**
     * Looks up a contract by its code rather than its position, so the order of contract() calls
     * does not affect the lookup.
     */
    private static CardContext.Contract contract(CalypsoCard card, long code) {
        for (CardContext.Contract contract : card.contracts) {
            if (contract.code == code) return contract;
        }
        throw new AssertionError("no contract " + code);
    }

    private static void assertBetween(long low, long high, long value) {
        // An inclusive range, used where the clock moves on between building a card and reading
        // it.
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    @Test
    public void bestContractIsTheOneOfTheNewestValidation() {
        // a season pass validated last, beside a ticket with rides
        CalypsoCard card = new Dump().contract(302, 1, now - 10 * DAY, now + 300 * DAY, 0xC0, 1).counter(1, 0, 5)
                .contract(103, 2, now - 10 * DAY, now + 20 * DAY, 0, 0)
                .log(2, now - 20 * MINUTE, now + 80 * MINUTE).log(1, now - DAY, now - DAY + 100 * MINUTE).card();
        // The newest log names contract 2, so it is chosen even though contract 1 still has five
        // rides.
        assertEquals(2, card.getContractStatus().code);
        // tickets only
        card = new Dump().contract(303, 3, now - 10 * DAY, now + 300 * DAY, 0xC0, 1).counter(1, 2, 0)
                .contract(302, 1, now - 10 * DAY, now + 300 * DAY, 0xC0, 2).counter(2, 0, 5)
                .log(1, now - 20 * MINUTE, now + 80 * MINUTE).log(3, now - DAY, now).card();
        // Contract 1 has the newest validation and wins, although contract 3 still has day units.
        assertEquals(1, card.getContractStatus().code);
        // never validated: a day ticket with an enabled counter
        card = new Dump().contract(303, 3, now - DAY, now + 300 * DAY, 0xC0, 1).counter(1, 2, 0).card();
        // With no logs at all, the day ticket whose counter is flagged 0xC0 and has units left is
        // chosen.
        assertEquals(3, card.getContractStatus().code);
        // none: a ticket whose counter is not available
        card = new Dump().contract(302, 1, now - DAY, now + 300 * DAY, 0, 1).counter(1, 0, 5)
                .log(1, now - 20 * MINUTE, now + 80 * MINUTE).card();
        // With flags 0 the counter is not available, so even a recent validation gives NOT_VALID
        // and no contract is picked.
        assertEquals(ValidityStatus.NOT_VALID, getValidity(contract(card, 1), card));
        assertNull(card.getContractStatus());
    }

    @Test
    public void remainingMinutesRunFromTheValidationOrToTheThreeOClockCutOff() {
        CalypsoCard card = new Dump().contract(302, 1, now - 10 * DAY, now + 300 * DAY, 0xC0, 1).counter(1, 0, 4)
                .log(1, now - 30 * MINUTE, now + 70 * MINUTE).card();
        // Validity ends 70 minutes after now; the 69..70 range covers truncation and a minute
        // passing.
        assertBetween(69, 70, getRemainingTime(contract(card, 1), card));
        assertEquals(ValidityStatus.VALID, getValidity(contract(card, 1), card));
        // over, and no rides left: the ticket has expired
        card = new Dump().contract(302, 1, now - 10 * DAY, now + 300 * DAY, 0xC0, 1).counter(1, 0, 0)
                .log(1, now - 150 * MINUTE, now - 50 * MINUTE).card();
        // Validity ended 50 minutes ago and the counter is 0, so the remaining time is 0 and the
        // status is EXPIRED.
        assertEquals(0, getRemainingTime(contract(card, 1), card));
        assertEquals(ValidityStatus.EXPIRED, getValidity(contract(card, 1), card));
        // a day ticket runs until 03:00 of the day after its validation
        long validated = now - 60 * MINUTE;
        ZoneId zone = ZoneId.systemDefault();
        // The cut-off is 03:00 on the day after the validation date, taken in the system zone that
        // date() also uses.
        long cutOff = Instant.ofEpochMilli(validated).atZone(zone).toLocalDate().plusDays(1).atTime(3, 0)
                .atZone(zone).toInstant().toEpochMilli();
        card = new Dump().contract(303, 3, now - 10 * DAY, now + 300 * DAY, 0xC0, 1).counter(1, 1, 0)
                .log(3, validated, cutOff).card();
        // The expected value is the whole minutes from now to the cut-off, with one minute less
        // allowed for truncation.
        assertBetween((cutOff - now) / MINUTE - 1, (cutOff - now) / MINUTE, getRemainingTime(contract(card, 3), card));
    }

    @Test
    public void ridesLeftComeFromTheCounterRecordOfTheContract() {
        // tickets count rides in the secondary field, day tickets in the primary one; a counter may
        // use any record, the last one too
        CalypsoCard card = new Dump().contract(302, 1, now - DAY, now + 300 * DAY, 0xC0, 2)
                .contract(303, 3, now - DAY, now + 300 * DAY, 0xC0, CalypsoCard.COUNTER_SLOTS)
                .counter(1, 9, 9).counter(2, 1, 6).counter(CalypsoCard.COUNTER_SLOTS, 3, 0).card();
        // Contract 1 (tariff 302) points at record 2, whose secondary is 6, so record 1's values
        // must be ignored; contract 3 (tariff 303) points at the last slot, COUNTER_SLOTS, whose
        // primary is 3.
        assertEquals(6, getCounterValue(contract(card, 1)));
        assertEquals(3, getCounterValue(contract(card, 3)));
    }

    @Test
    public void periodPassIsValidBetweenItsDatesAndShownAlsoWhenExpiredOrNotYetValid() {
        // A period pass with no counter entry (flags 0, record 0) and no logs.
        CalypsoCard card = new Dump().contract(103, 2, now - DAY, now + DAY, 0, 0).card();
        assertEquals(ValidityStatus.VALID, getValidity(card.getContractStatus(), card));
        // One day ahead is 1440 minutes; the range allows two minutes of drift.
        assertBetween(1438, 1440, getRemainingTime(card.getContractStatus(), card));
        // the pass that ends last is the one shown
        card = new Dump().contract(103, 2, now - 10 * DAY, now - DAY, 0, 0)
                .contract(104, 4, now + DAY, now + 10 * DAY, 0, 0).card();
        // Between an expired pass and a future one, the later-ending future pass is chosen even
        // though it is not yet valid.
        assertEquals(4, card.getContractStatus().code);
        assertEquals(ValidityStatus.NOT_YET_VALID, getValidity(contract(card, 4), card));
        assertEquals(ValidityStatus.EXPIRED, getValidity(contract(card, 2), card));
        assertEquals(0, getRemainingTime(contract(card, 2), card));
    }
}
