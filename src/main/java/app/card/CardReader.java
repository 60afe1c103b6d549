/*
 * Wraps the raw blocks of a card, held as a two-dimensional byte array, and builds a CalypsoCard
 * from the same array. The card kind is read straight from one byte of the raw data and mapped
 * first to an enum, then to a drawable. Contract status comes from the CalypsoCard, and dates are
 * formatted with Italian locale patterns.
 */
package app.card;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;

import com.fenvozo.orariGTT.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import calypso.ticket.CalypsoCard;
import calypso.ticket.CardContext;

public final class CardReader {
    private final byte[][] content;
    private final CalypsoCard card;

    public enum CardType {
        UNKNOWN, BIP, PYOU, EDISU;

        private static final EnumEntries<CardType> LOOKUP = EnumEntriesKt.enumEntries(values());
    }

    public enum ValidityStatus {
        NOT_VALID, NOT_YET_VALID, EXPIRED, VALID;

        private static final EnumEntries<ValidityStatus> LOOKUP = EnumEntriesKt.enumEntries(values());
    }

    /**
     * The array reference is stored as given rather than copied, and the same reference is handed
     * to CalypsoCard.
     */
    public CardReader(byte[][] content) {
        Intrinsics.checkNotNullParameter(content, "content");
        this.content = content;
        this.card = new CalypsoCard(content);
    }

    public final CalypsoCard getCard() {
        return this.card;
    }

    public final CardType getCardType() {
        // the card kind is stored in byte 28 of the second block
        byte kind = this.content[1][28];
        // This needs at least two blocks, with at least 29 bytes in the second, or the indexing
        // throws. Bytes are signed, so -64 maps to BIP, -63 to PYOU, -62 to EDISU, and any other
        // value to UNKNOWN.
        return kind == -64 ? CardType.BIP : kind == -63 ? CardType.PYOU : kind == -62 ? CardType.EDISU : CardType.UNKNOWN;
    }

    public final int getCardDrawable() {
        // UNKNOWN falls to the default branch and gets the placeholder drawable.
        switch (getCardType()) {
            case BIP:
                return R.drawable.bip_card;
            case PYOU:
                return R.drawable.bip_pyou_card;
            case EDISU:
                return R.drawable.bip_edisu;
            default:
                return R.drawable.bip_carnet_placeholder;
        }
    }

    public final CardContext.Contract getStatus() {
        return this.card.getContractStatus();
    }

    public final String formatDate(Date date) {
        Intrinsics.checkNotNullParameter(date, "date");
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // output is a two-digit day, an Italian short month name and a four-digit year.
        String format = new SimpleDateFormat("dd MMM yyyy", Locale.ITALY).format(Long.valueOf(date.getTime()));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    public final String formatTime(Date date) {
        Intrinsics.checkNotNullParameter(date, "date");
        // The output is the 24-hour hour and minute, each as two digits.
        String format = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Long.valueOf(date.getTime()));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }
}
