/*
 * Opens the about screen from the main activity and collects every non-empty TextView of its
 * fragment, in layout order. It then checks the title with its version, the body text, the text of
 * the thanks dialog and the title of the ads consent dialog. collect walks the view tree depth
 * first. tap clicks every text equal to a label and then idles, so the dialog is up before it is
 * read.
 */
package app.findroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testsupport.AppTest;

public class AboutFragmentTest extends AppTest {

    @Test
    public void aboutShowsNameVersionTextThanksAndAdsSettings() {
        MainActivity activity = startApp().get();
        activity.findViewById(R.id.about).performClick();
        // Lets the fragment transaction and its layout finish before its views are read.
        idle(500);
        List<TextView> texts = new ArrayList<>();
        collect(activity.getSupportFragmentManager().findFragmentByTag(app().getString(R.string.aboutFragmentTag)).getView(), texts);
        // Indexes 0 and 1 rely on collect's depth-first order: the title comes first and the body
        // text second.
        assertEquals("Turin Timetables v.1.0", texts.get(0).getText().toString());
        assertEquals(app().getString(R.string.aboutActivityText), texts.get(1).getText().toString());

        // The clickable labels end with a full stop, so the bare string resource would not match.
        tap(texts, app().getString(R.string.aboutActivityRingraziamenti) + ".");
        MaterialDialog thanks = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        assertEquals("\n\n" + app().getString(R.string.aboutActivityDedicaG) + "\n\n" + app().getString(R.string.aboutActivityDedicaT) + "\n\n",
                thanks.getContentView().getText().toString());
        thanks.dismiss();

        tap(texts, app().getString(R.string.aboutActivityAdsSettings) + ".");
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        assertEquals("Ads and your data", shadowOf(consent).getTitle().toString());
    }

    private static void tap(List<TextView> texts, String label) {
        // Every text equal to the label is clicked, so if several are equal each one fires.
        for (TextView text : texts) if (text.getText().toString().equals(label)) text.performClick();
        idle(500);
    }

    private static void collect(View view, List<TextView> texts) {
        // Empty texts are skipped, so the indexes used above count only texts with content.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
