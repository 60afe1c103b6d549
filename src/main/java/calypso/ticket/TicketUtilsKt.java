/*
 * Helpers over a card's contracts that sort them into period contracts and ticket contracts by
 * tariff, work out each one's validity, remaining minutes and counter value, and pick the contract
 * to use. getBestContract goes through selectBestContract, which combines the filter methods with
 * the first card log entry. The filters call getValidity for each contract. For ticket contracts,
 * getValidity uses getCounter, getCounterValue and getRemainingTime, and getRemainingTime in turn
 * uses getDurationLimit. Contracts and counters are matched by their position in the card's two
 * lists, and every time check reads the clock at the moment it is called.
 */
package calypso.ticket;

import app.card.CardReader;
import app.core.TimeUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Only static members are declared, and the class is abstract, so it is used without creating an
 * instance.
 */
public abstract class TicketUtilsKt {
    public static final CardContext.Contract getBestContract(CardContext card) {
        return TicketUtilsKt.selectBestContract(card);
    }

    /**
     * Finds the counter stored at the same position as the contract in card.counters. It returns
     * null when the position is at or beyond CONTRACT_COUNT, when the counter list is too short,
     * or when that counter is not available.
     */
    public static final CardContext.Counter getCounter(CardContext card, CardContext.Contract contract) {
        Intrinsics.checkNotNullParameter(card, "<this>");
        Intrinsics.checkNotNullParameter(contract, "contract");
        // Contracts are compared with areEqual, which uses equals. With duplicates, the first
        // equal contract decides the position.
        Iterator<CardContext.Contract> iterator = card.contracts.iterator();
        int index = 0;
        while (iterator.hasNext() && !Intrinsics.areEqual(iterator.next(), contract)) {
            ++index;
        }
        return index >= 0 && index < CalypsoCard.CONTRACT_COUNT && card.counters.size() > index && card.counters.get(index).isAvailable() ? card.counters.get(index) : null;
    }

    /**
     * Works in two stages. First it may choose a period contract, and that choice raises
     * newExpiryDate above the reference date. Then a ticket contract can replace that choice or
     * return at once. A ticket therefore wins over any period choice whenever one of its
     * conditions holds. The result is null when no stage picks anything.
     */
    private static final CardContext.Contract selectBestContract(CardContext card) {
        // newExpiryDate is the bar that later expiry dates must pass. If a period contract is
        // chosen, the bar rises to that contract's expiry. A ticket matched through the log must
        // then expire after it, not just after the reference date.
        Date newExpiryDate = TimeUtils.getReferenceDate();
        boolean hasPeriod = TicketUtilsKt.hasPeriodContract(card);
        CardContext.Contract bestContract = null;
        // Both stages read the first entry of getLogs(), so an empty log list skips them.
        if (hasPeriod && card.calypsoCard.getLogs().size() > 0) {
            // Prefer a current period contract matching the last log entry
            for (CardContext.Contract contract : TicketUtilsKt.filterPeriodContracts(card,
                    new CardReader.ValidityStatus[]{CardReader.ValidityStatus.NOT_YET_VALID, CardReader.ValidityStatus.VALID, CardReader.ValidityStatus.EXPIRED})) {
                // The filter also accepts NOT_YET_VALID and EXPIRED contracts, but this check
                // drops any contract whose start is not yet past or whose end is no longer in the
                // future. Only contracts current at this moment go on.
                if (!app.search.TimeUtils.isPast(contract.startDate) || !app.search.TimeUtils.isFuture(contract.endDate)) {
                    continue;
                }
                CalypsoCard.CardLog log = card.calypsoCard.getLogs().get(0);
                // Log code "0" never matches. Otherwise the contract code, turned into a String,
                // must equal the log code exactly.
                if (Intrinsics.areEqual(log.getCode(), "0") || !Intrinsics.areEqual(String.valueOf(contract.code), log.getCode())) {
                    continue;
                }
                Intrinsics.checkNotNull(newExpiryDate);
                // The first matching contract whose log expiry is after the reference date wins,
                // and break stops the search. If the expiry is not later, the loop moves on and
                // compares the same log with the next contract.
                if (newExpiryDate.before(log.getExpiry())) {
                    newExpiryDate = log.getExpiry();
                    bestContract = contract;
                    break;
                }
            }
            // Otherwise take the period contract that ends last
            if (newExpiryDate.getTime() == TimeUtils.getReferenceDate().getTime()) {
                // Only end dates strictly after the current bar count. Because before() is strict,
                // a tie keeps the contract that came earlier in the list.
                for (CardContext.Contract contract : TicketUtilsKt.filterPeriodContracts(card,
                        new CardReader.ValidityStatus[]{CardReader.ValidityStatus.NOT_YET_VALID, CardReader.ValidityStatus.VALID, CardReader.ValidityStatus.EXPIRED})) {
                    Intrinsics.checkNotNull(newExpiryDate);
                    if (newExpiryDate.before(contract.endDate.getTime())) {
                        newExpiryDate = contract.endDate.getTime();
                        bestContract = contract;
                    }
                }
            }
        }
        if (TicketUtilsKt.hasTicketContract(card) && card.calypsoCard.getLogs().size() > 0) {
            CalypsoCard.CardLog log = card.calypsoCard.getLogs().get(0);
            // A log code other than "0" means the most recent entry names a specific contract
            // code. A "0" code sends the search to the tariff-based rules in the else branch.
            if (!Intrinsics.areEqual(log.getCode(), "0")) {
                for (CardContext.Contract contract : TicketUtilsKt.filterTicketContracts(card,
                        new CardReader.ValidityStatus[]{CardReader.ValidityStatus.VALID, CardReader.ValidityStatus.EXPIRED})) {
                    if (Intrinsics.areEqual(String.valueOf(contract.code), log.getCode())) {
                        Intrinsics.checkNotNull(newExpiryDate);
                        // Example: the period stage chose an expiry of 18:00. A ticket whose log
                        // expires at 17:00 is not returned, and the period choice stays.
                        if (newExpiryDate.before(log.getExpiry())) {
                            return contract;
                        }
                    }
                }
            } else {
                for (CardContext.Contract contract : TicketUtilsKt.filterTicketContracts(card,
                        new CardReader.ValidityStatus[]{CardReader.ValidityStatus.VALID, CardReader.ValidityStatus.EXPIRED})) {
                    int tariffId = contract.tariffId;
                    // For tariffs 302, 714 and 719, a contract is returned only when its counter
                    // is enabled and its counter value is exactly 0. Otherwise the loop moves on
                    // without recording the contract.
                    if (tariffId == CardContext.TariffId.tid_302.getValue() || tariffId == CardContext.TariffId.tid_714.getValue() || tariffId == CardContext.TariffId.tid_719.getValue()) {
                        CalypsoCard calypsoCard = card.calypsoCard;
                        Intrinsics.checkNotNullExpressionValue(calypsoCard, "myCalypsoCard");
                        Intrinsics.checkNotNull(contract);
                        CardContext.Counter counter = TicketUtilsKt.getCounter(calypsoCard, contract);
                        if (counter != null && counter.enabled && TicketUtilsKt.getCounterValue(contract) == 0) {
                            return contract;
                        }
                        continue;
                    }
                    // For tariffs 303, 715 and 720, an enabled counter returns the contract at
                    // once. Without one, the contract becomes the fallback result and replaces any
                    // earlier period choice. The last such contract in the list is the one kept.
                    if (tariffId == CardContext.TariffId.tid_303.getValue() || tariffId == CardContext.TariffId.tid_715.getValue() || tariffId == CardContext.TariffId.tid_720.getValue()) {
                        CalypsoCard calypsoCard = card.calypsoCard;
                        Intrinsics.checkNotNullExpressionValue(calypsoCard, "myCalypsoCard");
                        Intrinsics.checkNotNull(contract);
                        CardContext.Counter counter = TicketUtilsKt.getCounter(calypsoCard, contract);
                        if (counter != null && counter.enabled) {
                            return contract;
                        }
                        bestContract = contract;
                    }
                }
            }
        }
        return bestContract;
    }

    /**
     * Returns whole minutes left. Period contracts use their end date. Ticket contracts use either
     * minutes until the next cutoff or a fixed duration counted from the last use. The result is 0
     * when nothing applies or the time has passed.
     */
    public static final int getRemainingTime(CardContext.Contract contract, CalypsoCard calypsoCard) {
        Intrinsics.checkNotNullParameter(contract, "<this>");
        Intrinsics.checkNotNullParameter(calypsoCard, "calypsoCard");
        Date now = app.search.TimeUtils.Moment.create().date;
        boolean periodType = TicketUtilsKt.isPeriodType(contract);
        int result = 0;
        if (periodType) {
            // getValidity calls back into this method only for non-period contracts, so this call
            // cannot loop.
            CardReader.ValidityStatus validity = TicketUtilsKt.getValidity(contract, calypsoCard);
            switch (validity) {
                case NOT_VALID:
                case NOT_YET_VALID:
                case EXPIRED:
                    break;
                case VALID:
                    // Example: an end date 90.5 minutes ahead gives 5430000 ms, and integer
                    // division by 60000 gives 90 minutes.
                    result = (int) ((contract.endDate.getTime().getTime() - now.getTime()) / 60000);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        } else {
            CardContext.Counter counter = TicketUtilsKt.getCounter(calypsoCard, contract);
            if (counter != null && counter.isUsable()) {
                // Every log entry is scanned, not just the first. A matching entry returns a value
                // only for the cutoff tariffs. For other tariffs the loop keeps going and falls
                // through to the last-use check below.
                for (CalypsoCard.CardLog log : calypsoCard.getLogs()) {
                    if (!Intrinsics.areEqual(log.getCode(), "0") && Intrinsics.areEqual(String.valueOf(contract.code), log.getCode())) {
                        Date date = log.getDate();
                        int tariffId = contract.tariffId;
                        if (tariffId == CardContext.TariffId.tid_303.getValue() || tariffId == CardContext.TariffId.tid_650.getValue() || tariffId == CardContext.TariffId.tid_651.getValue()
                                || tariffId == CardContext.TariffId.tid_715.getValue() || tariffId == CardContext.TariffId.tid_716.getValue()
                                || tariffId == CardContext.TariffId.tid_718.getValue() || tariffId == CardContext.TariffId.tid_720.getValue()) {
                            // A cutoff already reached, or a negative number of minutes, gives 0,
                            // because result is still 0 here.
                            int minutes = (int) TimeUtils.minutesUntilNextCutoff(date);
                            return minutes > 0 ? minutes : result;
                        }
                    }
                }
                // The fallback applies only when this contract is the card's last contract, and it
                // uses the card's last date.
                if (calypsoCard.getLastContract() != null && Intrinsics.areEqual(contract, calypsoCard.getLastContract())) {
                    Date date = calypsoCard.getLastDate();
                    int tariffId = contract.tariffId;
                    if (tariffId == CardContext.TariffId.tid_303.getValue() || tariffId == CardContext.TariffId.tid_650.getValue() || tariffId == CardContext.TariffId.tid_651.getValue()
                            || tariffId == CardContext.TariffId.tid_715.getValue() || tariffId == CardContext.TariffId.tid_716.getValue() || tariffId == CardContext.TariffId.tid_718.getValue()
                            || tariffId == CardContext.TariffId.tid_720.getValue()) {
                        int minutes = (int) TimeUtils.minutesUntilNextCutoff(date);
                        return minutes > 0 ? minutes : result;
                    }
                    long time = date.getTime();
                    long minuteMillis = 60000;
                    // Both instants are cut to whole minutes before subtracting. Example: last use
                    // 30 minutes ago with a 100-minute limit gives 70. A tariff with limit 0
                    // always gives a value of 0 or less, and so a result of 0.
                    long remaining = time / minuteMillis + TicketUtilsKt.getDurationLimit(contract) - now.getTime() / minuteMillis;
                    if (remaining > 0L) {
                        result = (int) remaining;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 for period contracts, for a missing counter, and for a recordIndex that is 0 or
     * negative or larger than the number of records.
     */
    public static final int getCounterValue(CardContext.Contract contract) {
        Intrinsics.checkNotNullParameter(contract, "<this>");
        boolean periodType = TicketUtilsKt.isPeriodType(contract);
        int value = 0;
        if (!periodType) {
            CardContext card = contract.card;
            Intrinsics.checkNotNullExpressionValue(card, "card");
            CardContext.Counter counter = TicketUtilsKt.getCounter(card, contract);
            if (counter != null) {
                // recordIndex counts from 1. Example: recordIndex 3 needs at least 3 records and
                // reads records.get(2).
                int recordIndex = counter.recordIndex;
                if (recordIndex > 0) {
                    int tariffId = contract.tariffId;
                    // The cutoff tariffs take the record's primary value, and all other ticket
                    // tariffs take the secondary value.
                    if (tariffId == CardContext.TariffId.tid_303.getValue() || tariffId == CardContext.TariffId.tid_650.getValue() || tariffId == CardContext.TariffId.tid_651.getValue()
                            || tariffId == CardContext.TariffId.tid_715.getValue() || tariffId == CardContext.TariffId.tid_716.getValue() || tariffId == CardContext.TariffId.tid_718.getValue()
                            || tariffId == CardContext.TariffId.tid_720.getValue()) {
                        if (contract.card.records.size() >= recordIndex) {
                            List<CardContext.Record> records = contract.card.records;
                            recordIndex--;
                            value = records.get(recordIndex).primary;
                        }
                    } else if (contract.card.records.size() >= recordIndex) {
                        List<CardContext.Record> records = contract.card.records;
                        recordIndex--;
                        value = records.get(recordIndex).secondary;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Gives minutes of validity after a use. It is 100 for the first tariff group, 1620 for the
     * second, and 0 for period contracts and any other tariff. Tariffs 650 and 651 fall in the
     * first group, because that test runs first.
     */
    public static final int getDurationLimit(CardContext.Contract contract) {
        Intrinsics.checkNotNullParameter(contract, "<this>");
        boolean periodType = TicketUtilsKt.isPeriodType(contract);
        int limit = 0;
        if (!periodType) {
            int tariffId = contract.tariffId;
            if (tariffId == CardContext.TariffId.tid_300.getValue() || tariffId == CardContext.TariffId.tid_302.getValue() || tariffId == CardContext.TariffId.tid_370.getValue()
                    || tariffId == CardContext.TariffId.tid_371.getValue() || tariffId == CardContext.TariffId.tid_650.getValue() || tariffId == CardContext.TariffId.tid_651.getValue()
                    || tariffId == CardContext.TariffId.tid_712.getValue() || tariffId == CardContext.TariffId.tid_714.getValue() || tariffId == CardContext.TariffId.tid_719.getValue()) {
                limit = 100;
            } else if (tariffId == CardContext.TariffId.tid_303.getValue() || tariffId == CardContext.TariffId.tid_715.getValue() || tariffId == CardContext.TariffId.tid_716.getValue()
                    || tariffId == CardContext.TariffId.tid_718.getValue() || tariffId == CardContext.TariffId.tid_720.getValue()) {
                limit = 1620;
            }
        }
        return limit;
    }

    /**
     * Keeps contracts in their card order. Each validity is computed with the card's calypsoCard,
     * so it reflects the clock at this call.
     */
    public static final ArrayList<CardContext.Contract> filterByValidity(CardContext card, CardReader.ValidityStatus[] acceptedValidities) {
        Intrinsics.checkNotNullParameter(card, "<this>");
        Intrinsics.checkNotNullParameter(acceptedValidities, "acceptedValidities");
        ArrayList<CardContext.Contract> result = new ArrayList<>();
        for (CardContext.Contract contract : card.contracts) {
            Intrinsics.checkNotNull(contract);
            CalypsoCard calypsoCard = card.calypsoCard;
            Intrinsics.checkNotNullExpressionValue(calypsoCard, "myCalypsoCard");
            if (ArraysKt.contains(acceptedValidities, TicketUtilsKt.getValidity(contract, calypsoCard))) {
                result.add(contract);
            }
        }
        return result;
    }

    // Without explicit validities, every contract except NOT_VALID ones is accepted
    public static ArrayList<CardContext.Contract> filterByValidity$default(CardContext cardContext, CardReader.ValidityStatus[] validityStatusArray, int mask, Object unused) {
        // Bit 0 of mask set means the caller gave no array; whatever array was passed is then
        // ignored.
        return TicketUtilsKt.filterByValidity(cardContext,
                (mask & 1) != 0 ? new CardReader.ValidityStatus[]{CardReader.ValidityStatus.NOT_YET_VALID, CardReader.ValidityStatus.VALID, CardReader.ValidityStatus.EXPIRED} : validityStatusArray);
    }

    /**
     * The validity filter runs first, and then only tariffs found in the period tariff map are
     * kept.
     */
    public static final ArrayList<CardContext.Contract> filterPeriodContracts(CardContext card, CardReader.ValidityStatus[] acceptedValidities) {
        Intrinsics.checkNotNullParameter(card, "<this>");
        Intrinsics.checkNotNullParameter(acceptedValidities, "acceptedValidities");
        ArrayList<CardContext.Contract> result = new ArrayList<>();
        for (CardContext.Contract contract : TicketUtilsKt.filterByValidity(card, acceptedValidities)) {
            Intrinsics.checkNotNull(contract);
            if (TicketUtilsKt.isPeriodType(contract)) {
                result.add(contract);
            }
        }
        return result;
    }

    /**
     * Same as filterPeriodContracts, but it keeps tariffs found in the ticket tariff map.
     */
    public static final ArrayList<CardContext.Contract> filterTicketContracts(CardContext card, CardReader.ValidityStatus[] acceptedValidities) {
        Intrinsics.checkNotNullParameter(card, "<this>");
        Intrinsics.checkNotNullParameter(acceptedValidities, "acceptedValidities");
        ArrayList<CardContext.Contract> result = new ArrayList<>();
        for (CardContext.Contract contract : TicketUtilsKt.filterByValidity(card, acceptedValidities)) {
            Intrinsics.checkNotNull(contract);
            if (TicketUtilsKt.isTicketType(contract)) {
                result.add(contract);
            }
        }
        return result;
    }

    /**
     * Period contracts use only their dates, with both endpoints counting as VALID. Ticket
     * contracts use their counter. No counter gives NOT_VALID. A disabled counter gives EXPIRED.
     * An enabled counter gives EXPIRED only when both the counter value and the remaining time are
     * zero or less.
     */
    public static final CardReader.ValidityStatus getValidity(CardContext.Contract contract, CalypsoCard calypsoCard) {
        Intrinsics.checkNotNullParameter(contract, "<this>");
        Intrinsics.checkNotNullParameter(calypsoCard, "calypsoCard");
        if (TicketUtilsKt.isPeriodType(contract)) {
            Long now = app.search.TimeUtils.Clock.now();
            Intrinsics.checkNotNull(now);
            return now.longValue() < contract.startDate.getTimeInMillis() ? CardReader.ValidityStatus.NOT_YET_VALID
                    : now.longValue() > contract.endDate.getTimeInMillis() ? CardReader.ValidityStatus.EXPIRED : CardReader.ValidityStatus.VALID;
        }
        CardContext.Counter counter = TicketUtilsKt.getCounter(calypsoCard, contract);
        if (counter != null && counter.isAvailable()) {
            // Example: counter value 0 with 12 minutes left is still VALID.
            return counter.enabled ? (TicketUtilsKt.getCounterValue(contract) <= 0 && TicketUtilsKt.getRemainingTime(contract, calypsoCard) <= 0 ? CardReader.ValidityStatus.EXPIRED : CardReader.ValidityStatus.VALID)
                    : CardReader.ValidityStatus.EXPIRED;
        }
        return CardReader.ValidityStatus.NOT_VALID;
    }

    /**
     * Maps tariffs to a small code. tid_101 to tid_107 and tid_201 to tid_207 map to 1 to 7 by
     * their last digit. The other listed tariffs map to 1, and any tariff not listed gives null.
     */
    public static final Integer getTariffCode(CardContext.Contract contract) {
        Intrinsics.checkNotNullParameter(contract, "<this>");
        CardContext.TariffId tariff = contract.getTariff();
        Integer code = null;
        // A switch on a null enum throws NullPointerException, so a missing tariff has to return
        // here first.
        if (tariff == null) {
            return code;
        }
        switch (tariff) {
            case tid_101:
                code = 1;
                break;
            case tid_102:
                code = 2;
                break;
            case tid_103:
                code = 3;
                break;
            case tid_104:
                code = 4;
                break;
            case tid_105:
                code = 5;
                break;
            case tid_106:
                code = 6;
                break;
            case tid_107:
                code = 7;
                break;
            case tid_198:
                code = 1;
                break;
            case tid_199:
                code = 1;
                break;
            case tid_2:
                code = 1;
                break;
            case tid_201:
                code = 1;
                break;
            case tid_202:
                code = 2;
                break;
            case tid_203:
                code = 3;
                break;
            case tid_204:
                code = 4;
                break;
            case tid_205:
                code = 5;
                break;
            case tid_206:
                code = 6;
                break;
            case tid_207:
                code = 7;
                break;
            case tid_292:
                code = 1;
                break;
            case tid_299:
                code = 1;
                break;
            case tid_3:
                code = 1;
                break;
            case tid_302:
                code = 1;
                break;
            case tid_303:
                code = 1;
                break;
            case tid_650:
                code = 1;
                break;
            case tid_651:
                code = 1;
                break;
            case tid_72:
                code = 1;
                break;
            case tid_712:
                code = 1;
                break;
            case tid_714:
                code = 1;
                break;
            case tid_715:
                code = 1;
                break;
            case tid_716:
                code = 1;
                break;
            case tid_718:
                code = 1;
                break;
            case tid_719:
                code = 1;
                break;
            case tid_720:
                code = 1;
                break;
            case tid_741:
                code = 1;
                break;
            case tid_910:
                code = 1;
                break;
            case tid_993:
                code = 1;
                break;
            default:
                break;
        }
        return code;
    }

    public static final boolean hasPeriodContract(CardContext card) {
        Intrinsics.checkNotNullParameter(card, "<this>");
        // Passing mask 1 uses the default validity set, so a NOT_VALID period contract does not
        // count.
        for (CardContext.Contract contract : TicketUtilsKt.filterByValidity$default(card, null, 1, null)) {
            Intrinsics.checkNotNull(contract);
            if (TicketUtilsKt.isPeriodType(contract)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean hasTicketContract(CardContext card) {
        Intrinsics.checkNotNullParameter(card, "<this>");
        for (CardContext.Contract contract : TicketUtilsKt.filterByValidity$default(card, null, 1, null)) {
            Intrinsics.checkNotNull(contract);
            if (TicketUtilsKt.isTicketType(contract)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tariff counts as a period tariff only by being a key in the map. A tariff found in neither
     * map is dropped by both type filters.
     */
    public static final boolean isPeriodType(CardContext.Contract contract) {
        Intrinsics.checkNotNullParameter(contract, "<this>");
        return CalypsoCard.Companion.getPeriodTariffs().containsKey(contract.tariffId);
    }

    public static final boolean isTicketType(CardContext.Contract contract) {
        Intrinsics.checkNotNullParameter(contract, "<this>");
        return CalypsoCard.Companion.getTicketTariffs().containsKey(contract.tariffId);
    }

    /**
     * Returns the card's own list object, so changes made through the result change the card's
     * contracts.
     */
    public static final List<CardContext.Contract> getContracts(CalypsoCard card) {
        return card.contracts;
    }

    /**
     * ByteBuffer writes in big-endian order by default. For example, 258L becomes six zero bytes
     * followed by 0x01 and 0x02.
     */
    public static final byte[] toBytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(value);
        byte[] bytes = buffer.array();
        Intrinsics.checkNotNullExpressionValue(bytes, "array(...)");
        return bytes;
    }
}
