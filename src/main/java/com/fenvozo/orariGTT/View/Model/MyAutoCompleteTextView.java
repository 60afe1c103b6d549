/*
 * Autocomplete field whose dropdown shows a search history stored as one comma-joined string in
 * SharedPreferences under a single key. setHistoryStore posts a load that records prefs and key in
 * static fields shared by every instance and builds the adapter from them. addHistoryEntry and
 * removeHistoryEntry rewrite the stored string, request a backup, then reload. All three public
 * mutators post their work to the main looper. An optional clear button at the end of the field
 * empties the text when tapped.
 */
package com.fenvozo.orariGTT.View.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import com.fenvozo.orariGTT.util.BackupAgent;

import java.util.ArrayList;
import java.util.Arrays;

public class MyAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Static, so setHistorySize on any instance changes the limit for all; it counts the newest
     * entry too.
     */
    protected static int maxHistorySize = 10;
    /**
     * Set only inside loadHistory, so until the first posted load has run, add and remove calls
     * are dropped; the last store loaded on any instance applies to all.
     */
    protected static SharedPreferences historyPrefs = null;
    protected static String historyKey = null;
    protected ArrayAdapter historyAdapter = null;
    protected Handler uiHandler = null;
    protected Drawable clearButton = null;

    public MyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyAutoCompleteTextView(Context context) {
        super(context);
    }

    public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning AUTOFILL_TYPE_NONE keeps the autofill framework from filling or saving this field.
     */
    @Override
    public int getAutofillType() {
        return AUTOFILL_TYPE_NONE;
    }

    public void setHistorySize(int size) {
        this.maxHistorySize = size;
    }

    public SharedPreferences getHistoryPrefs() {
        return historyPrefs;
    }

    public String getHistoryPrefsKey() {
        return historyKey;
    }

    /**
     * Runs on the main thread via setHistoryStore. A missing or empty stored value splits into one
     * empty string, so the adapter then holds a single blank item.
     */
    private void loadHistory(SharedPreferences prefs, String key) {
        MyAutoCompleteTextView.historyPrefs = prefs;
        MyAutoCompleteTextView.historyKey = key;
        String historyValue = prefs.getString(key, "");
        String[] historyArray = historyValue.split(",");
        historyAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, historyArray);
        setAdapter(historyAdapter);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * A store that isn't set and a single blank entry both give an empty list; stored "b,a" gives
     * [b, a], newest first.
     */
    public ArrayList<String> getHistory() {
        String[] historyArray = MyAutoCompleteTextView.HistoryStore.getEntries();
        ArrayList<String> historyList = new ArrayList<>();
        if (historyArray != null) {
            if ((historyArray.length == 1) && (historyArray[0].equals(""))) {
                return historyList;
            }
            historyList.addAll(Arrays.asList(historyArray));
        }
        return historyList;
    }

    /**
     * The order is write, backup request, then reload; the reload goes through setHistoryStore, so
     * the adapter refresh happens in a later main-thread message.
     */
    private void storeHistoryEntry(String value) {
        HistoryStore.addEntry(value);
        BackupAgent.requestBackup();
        setHistoryStore(historyPrefs, historyKey);
    }

    private void deleteHistoryEntry(String value) {

        HistoryStore.removeEntry(value);
        BackupAgent.requestBackup();
        setHistoryStore(historyPrefs, historyKey);
    }

    /**
     * Static helpers over the static prefs and key; declared abstract so it is never instantiated.
     */
    abstract private static class HistoryStore {

        private static String[] splitEntries(String entries) {
            if (entries != null) {
                return entries.split(",");
            } else
                return new String[]{};
        }

        /**
         * Returns null when no store is set and an empty array when the key is absent.
         */
        public static String[] getEntries() {
            if ((historyPrefs != null) && (historyKey != null)) {
                String entries = readRawEntries(historyPrefs, historyKey, null);
                if (entries != null)
                    return splitEntries(entries);
                else
                    return new String[]{};
            } else {
                return null;
            }
        }

        private static String readRawEntries(SharedPreferences prefs, String key, String defVal) {
            return prefs.getString(key, defVal);
        }

        private static boolean writeRawEntries(SharedPreferences prefs, String key, String entries) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, entries);
            // apply writes to disk in the background but updates the in-memory prefs at once, so
            // the next read sees the new string; the method reports true in every case.
            editor.apply();
            return true;
        }

        /**
         * Puts the new value, with commas stripped, first and then appends the old entries minus
         * any equal one, up to maxHistorySize in total. Example: stored "b,a,c", limit 3, add "a":
         * start "a"; "b" added (count 2); "a" skipped; "c" added (count 3); result "a,b,c".
         */
        public static boolean addEntry(String value) {
            if ((historyPrefs != null) && (historyKey != null)) {
                String entries = readRawEntries(historyPrefs, historyKey, null);
                String newEntries = value.replaceAll(",", "");
                int entriesCount = 1;

                if (entries != null) {
                    //
                    // If the saved string already contains the new entry then
                    // we skip it in order to pop it to the top of the list
                    //
                    for (String entry : splitEntries(entries)) {

                        // The limit is checked before each old entry, so the result never exceeds
                        // maxHistorySize items.
                        if (entriesCount >= maxHistorySize)
                            break;

                        if (!entry.equals(value.replaceAll(",", ""))) {
                            newEntries += "," + entry;
                            entriesCount++;
                        }
                    }
                }
                return writeRawEntries(historyPrefs, historyKey, newEntries);
            } else {
                return false;
            }
        }

        /**
         * Compares the value exactly, without stripping commas. Stored "a,b,c" minus "b" gives
         * "a,c"; if the whole stored string equals the value, or the key is absent, an empty
         * string is written.
         */
        public static boolean removeEntry(String value) {
            if ((historyPrefs != null) && (historyKey != null)) {
                String entries = readRawEntries(historyPrefs, historyKey, null);
                String newEntries = "";

                if (entries != null && !entries.equals(value)) {
                    for (String entry : splitEntries(entries))
                        if (!entry.equals(value))
                            newEntries = newEntries.isEmpty() ? entry : newEntries + "," + entry;
                }
                return writeRawEntries(historyPrefs, historyKey, newEntries);
            } else {
                return false;
            }
        }
    }

    /**
     * The returned filter produces empty results and publishes nothing.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

            }
        };
    }

    /**
     * Null until the first posted loadHistory has run.
     */
    @Override
    public ArrayAdapter getAdapter() {
        return historyAdapter;
    }

    /**
     * Null prefs or key do nothing. The load is posted even when called on the main thread, so the
     * adapter appears in a later message.
     */
    public void setHistoryStore(SharedPreferences prefs, String prefsKey) {
        if ((prefs != null) && (prefsKey != null)) {
            if (uiHandler == null)
                uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() -> MyAutoCompleteTextView.this.loadHistory(prefs, prefsKey));
        }
    }

    /**
     * The guard reads the static fields, so calls made before any store is loaded are ignored
     * rather than queued.
     */
    public void addHistoryEntry(String value) {
        if ((historyPrefs != null) && (historyKey != null)) {
            if (uiHandler == null)
                uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() -> MyAutoCompleteTextView.this.storeHistoryEntry(value));
        }
    }

    public void removeHistoryEntry(String value) {
        if ((historyPrefs != null) && (historyKey != null)) {
            if (uiHandler == null)
                uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() -> MyAutoCompleteTextView.this.deleteHistoryEntry(value));
        }
    }

    /**
     * WRAP_CONTENT sizes the dropdown to its items, while collapseDropDown's height of 0 leaves it
     * with no visible rows.
     */
    public void expandDropDown() {
        setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void collapseDropDown() {
        setDropDownHeight(0);
    }

    /**
     * Shows a clear (x) button at the end of the field; tapping it empties the field.
     */
    public void showClearButton() {
        // Relative drawables come in start, top, end, bottom order; only the end slot is replaced,
        // and the intrinsic-bounds setter gives the icon the bounds used for hit testing.
        Drawable[] drawables = getCompoundDrawablesRelative();
        clearButton = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], clearButton, drawables[3]);
    }

    public void hideClearButton() {
        Drawable[] drawables = getCompoundDrawablesRelative();
        clearButton = null;
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], null, drawables[3]);
    }

    /**
     * Only ACTION_UP is tested, so down and move events reach super. The hit zone is the icon
     * width plus drawable padding, measured in from the end edge (left in RTL). Example: width
     * 400, right padding 16, icon 48, padding 8, so x ≥ 400 − 16 − 56 = 328 clears the text.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearButton != null && event.getAction() == MotionEvent.ACTION_UP) {
            int buttonWidth = clearButton.getBounds().width() + getCompoundDrawablePadding();
            boolean onButton = getLayoutDirection() == LAYOUT_DIRECTION_RTL
                    ? event.getX() <= getPaddingLeft() + buttonWidth
                    : event.getX() >= getWidth() - getPaddingRight() - buttonWidth;
            if (onButton) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

}
