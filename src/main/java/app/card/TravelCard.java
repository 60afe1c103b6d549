/*
 * Classifies a ticket record by its numeric code, which it inherits from its superclass. The
 * constructor fixes a category, an expected count and a drawable once, and the getters just return
 * those fields. The superclass constructor must run first, because code, date, getCount and
 * getTypeName all come from it. isInvalid then checks the record against the expected count, or
 * against a fixed date string when no count is expected.
 */
package app.card;

import kotlin.jvm.internal.Intrinsics;

import com.fenvozo.orariGTT.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class TravelCard extends TicketRecord {
    private final int category;
    private final byte[][] content;
    private final int drawableRes;
    private final Integer expectedValue;
    private final String typeName;

    public TravelCard(byte[][] content) {
        super(content);
        Intrinsics.checkNotNullParameter(content, "content");
        this.content = content;
        // The name is computed once here, so getCachedTypeName returns this value without calling
        // getTypeName again.
        String typeName = getTypeName();
        Intrinsics.checkNotNullExpressionValue(typeName, "getTypeName(...)");
        this.typeName = typeName;
        int code = this.code;

        // Codes 288 and 289 give category 1, and 650, 651, 701 and 702 give 2. Codes 300 and 9521
        // give 4, while 301 to 305, 705 and 706 give 2. Any other code gives 1, so 702 yields 2
        // and 704 yields 1.
        if (code != 288 && code != 289) {
            if (code != 650 && code != 651 && code != 701 && code != 702) {
                switch (code) {
                    case 300:
                    case 9521:
                        this.category = 4;
                        break;
                    case 301:
                    case 302:
                    case 303:
                    case 304:
                    case 305:
                    case 705:
                    case 706:
                        this.category = 2;
                        break;
                    default:
                        this.category = 1;
                        break;
                }
            } else {
                this.category = 2;
            }
        } else {
            this.category = 1;
        }
        // The expected count is null for 288, 289, 303, 305 and 704. It is 6 for 650 and 651, 15
        // for 701 and 705, 5 for 702 and 706, and 1 for any other code, so 705 expects 15.
        Integer expected;
        switch (code) {
            case 288:
            case 289:
            case 303:
            case 305:
            case 704:
                expected = null;
                break;
            case 650:
            case 651:
                expected = 6;
                break;
            case 701:
            case 705:
                expected = 15;
                break;
            case 702:
            case 706:
                expected = 5;
                break;
            default:
                expected = 1;
                break;
        }
        this.expectedValue = expected;
        // Each listed code gets its own drawable, and several codes share one. Any code not listed
        // falls back to the carnet placeholder.
        switch (code) {
            case 288:
            case 289:
            case 704:
                this.drawableRes = R.drawable.bip_speciale_tour;
                break;
            case 650:
                this.drawableRes = R.drawable.bip_multi_city_100;
                break;
            case 651:
                this.drawableRes = R.drawable.cop_651;
                break;
            case 701:
            case 705:
                this.drawableRes = R.drawable.bip_carnet_15;
                break;
            case 702:
            case 706:
                this.drawableRes = R.drawable.bip_carnet_5;
                break;
            case 9521:
                this.drawableRes = R.drawable.cop_9521;
                break;
            case 300:
                this.drawableRes = R.drawable.bip_extraurbano_1;
                break;
            case 301:
                this.drawableRes = R.drawable.bip_extraurbano_6;
                break;
            case 302:
            case 304:
                this.drawableRes = R.drawable.bip_city_100;
                break;
            case 303:
                this.drawableRes = R.drawable.cop_303;
                break;
            case 305:
                this.drawableRes = R.drawable.bip_daily;
                break;
            default:
                this.drawableRes = R.drawable.bip_carnet_placeholder;
                break;
        }
    }

    public final int getDrawableRes() {
        return this.drawableRes;
    }

    public final String formatExpiryDate() {
        // Formats the inherited date with the same pattern and locale as CardReader.formatDate:
        // day, Italian short month and year.
        String format = new SimpleDateFormat("dd MMM yyyy", Locale.ITALY).format(Long.valueOf(this.date.getTime()));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    public final String formatTime() {
        // Formats the inherited date as a 24-hour hour and minute.
        String format = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Long.valueOf(this.date.getTime()));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    public final String getCachedTypeName() {
        return this.typeName;
    }

    public final Integer getExpectedValue() {
        return this.expectedValue;
    }

    public final int getCategory() {
        return this.category;
    }

    public final boolean isInvalid() {
        Integer expected = this.expectedValue;
        if (expected == null) {
            // This branch is reached only for the five codes with a null expected count, and all
            // five appear in this list. Such a record is therefore invalid unless its date prints
            // exactly as the fixed string.
            if ((code == 288 || code == 289 || code == 301 || code == 303 || code == 305 || code == 704 || code == 650 || code == 651) && !Intrinsics.areEqual(this.date.toString(), "Sat Jan 01 00:00:00 GMT+01:00 2005")) {
                return true;
            }
        } else if (getCount() != expected.intValue()) {
            return true;
        }
        return false;
    }
}
