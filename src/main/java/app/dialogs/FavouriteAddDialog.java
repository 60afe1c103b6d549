/*
 * Lets the user save a favourite stop under a chosen name. showAddFavourite() stores the activity
 * and a source EditText in statics, and the constructor then builds the view. Building loads every
 * stop code containing a letter from Realm and wires both the name field's Done action and the
 * Save button to saveFavourite(). It also enables the pick-current button only when the source
 * text passes the code check. saveFavourite() validates name and code, writes the favourite to a
 * private SharedPreferences file keyed by the upper-cased code, requests a backup and dismisses
 * the dialog. Each outcome is reported through a single toast that replaces the previous one.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.loader.RealmManager;
import app.menu.AndroidUtils;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.util.BackupAgent;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class FavouriteAddDialog extends MaterialDialog {
    /**
     * The dialog actually shown and dismissed. It is replaced on every showAddFavourite() call.
     */
    private static MaterialDialog dialog;
    private static FragmentActivity activity;
    private EditText idInput = null;
    private EditText nameInput = null;
    /**
     * Static, set by showAddFavourite() before the constructor reads it. A later call replaces it.
     */
    private static EditText sourceText;

    /**
     * Codes of stops containing a letter, filled in by buildDialog(). Any other code is accepted
     * only if it parses as an int.
     */
    private String[] validStopCodes = null;
    /**
     * The last toast shown. It is cancelled before a new one is made, so messages replace each
     * other rather than queue.
     */
    private Toast toast = null;



    protected FavouriteAddDialog(MaterialDialog.Builder builder) {
        super(builder);
        dialog = buildDialog(builder);
    }

    /**
     * With both fields non-empty, spaces are stripped from the ID. The ID is accepted if it
     * matches a letter code ignoring case or parses as an int, so "12 34" becomes "1234" and
     * passes, while "AB1" passes only if it is a stored code. Any exception in that branch shows
     * the not-valid-ID toast and leaves the dialog open. Otherwise the toast names the empty field
     * or fields.
     */
    private void saveFavourite(){

        if(activity != null) {
            //If user inserts a name and a correct ID - save favourite and dismiss dialog
            SharedPreferences sp = activity.getSharedPreferences(activity.getString(R.string.USER_FAVOURITES_STOPS), Context.MODE_PRIVATE);
            String favName = nameInput.getText().toString();

            // Length is checked on the raw text, so an ID of only spaces gets through here. It
            // then becomes "", matches no letter code and fails parseInt, giving the not-valid-ID
            // toast.
            if(favName.length() > 0 && idInput != null && idInput.getText().length() > 0){

                try{

                    String stopIdToCheck = idInput.getText().toString().replaceAll(" ", "");
                    boolean valid = false;
                    for(String id : validStopCodes){
                        if(id.equalsIgnoreCase(stopIdToCheck) ){
                            valid = true;
                        }

                    }
                    // Codes without letters must be numeric, otherwise this throws
                    if(! valid){
                        Integer.parseInt(stopIdToCheck);
                    }

                    SharedPreferences.Editor editor = sp.edit();
                    // Upper-casing makes "ab1" and "AB1" the same key, so saving a code again
                    // overwrites its earlier name.
                    editor.putString(stopIdToCheck.toUpperCase(),favName);
                    editor.apply();
                    BackupAgent.requestBackup();
                    // Dismisses the static dialog, the one that showAddFavourite() displayed.
                    dialog.dismiss();

                    if(toast != null){
                        toast.cancel();
                    }
                    toast = Toast.makeText(activity, R.string.newFavouriteSaved, Toast.LENGTH_SHORT);
                    toast.show();
                }
                catch(Exception e){
                    if(toast != null){
                        toast.cancel();
                    }
                    toast = Toast.makeText(activity, R.string.newFavouriteNotValidID, Toast.LENGTH_SHORT);
                    toast.show();
                }

                //Else - no name and id, or only no id, or only no name
            }else if(favName.length() == 0 && idInput != null && idInput.getText().length() == 0){

                if(toast != null){
                    toast.cancel();
                }
                toast = Toast.makeText(activity, R.string.newFavouriteNoIDNoName, Toast.LENGTH_SHORT);
                toast.show();

            }else if(favName.length() == 0){

                if(toast != null){
                    toast.cancel();
                }
                toast = Toast.makeText(activity, R.string.newFavouriteInsertName, Toast.LENGTH_SHORT);
                toast.show();

            }else if(idInput != null && idInput.getText().length() == 0){

                if(toast != null){
                    toast.cancel();
                }
                toast = Toast.makeText(activity, R.string.newFavouriteInsertID, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

    }

    /**
     * The statics must be set before the constructor runs, because buildDialog() reads activity
     * and sourceText while building.
     */
    public static void showAddFavourite(final FragmentActivity act, EditText editText){
        activity = act;
        sourceText = editText;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        new FavouriteAddDialog(builder);
        FavouriteAddDialog.dialog.show();
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder){
        if(activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.dialog_favourite_add, null);

            builder.title(R.string.dialogFavouriteAddTitle);
            builder.customView(v, true);

            //Get all stops containing letter in code
            validStopCodes = RealmManager.queryWithTransaction(realm -> queryStopCodes(realm));

            //Set input box

            idInput = v.findViewById(R.id.editTextInsertFavouriteID);
            nameInput = v.findViewById(R.id.editTextInsertFavouriteName);
            // Capitalises the start of each sentence typed into the name.
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // Pressing Done in the name field saves, just like the Save button.
            nameInput.setOnEditorActionListener((textView, actionId, event) -> onEditorAction(textView, actionId, event));

            Button button = v.findViewById(R.id.buttonPickCurrent);
            // The pick-current button is greyed out if the source field is empty or null, or if
            // its code fails the same check saveFavourite() uses. For example, "1234" enables it,
            // while "XYZ" disables it unless XYZ is a stored letter code.
            if(sourceText != null && sourceText.getText().length() == 0){
                button.setEnabled(false);
                button.setTextColor(Color.GRAY);
            }else{
                try{

                    if(sourceText != null){
                        String stopIdToCheck = sourceText.getText().toString().replaceAll(" ", "");
                        boolean valid = false;
                        for(String id : validStopCodes){
                            if(id.equalsIgnoreCase(stopIdToCheck) ){
                                valid = true;
                            }
                        }
                        // Codes without letters must be numeric, otherwise this throws
                        if(! valid){
                            // A parse failure jumps to the catch below, which disables the button.
                            Integer.parseInt(stopIdToCheck);
                        }

                        button.setEnabled(true);
                    }else{
                        button.setEnabled(false);
                        button.setTextColor(Color.GRAY);
                    }

                }
                catch(Exception e){
                    button.setEnabled(false);
                    button.setTextColor(Color.GRAY);
                }
            }

            // The click copies the source text into the ID field, moves focus to the name field
            // and opens the keyboard.
            button.setOnClickListener(view -> pickCurrentId(view));

            Button saveButton = v.findViewById(R.id.buttonSave);
            saveButton.setOnClickListener(view -> onSaveClicked(view));

        }
        return builder.build();
    }


    private static String[] queryStopCodes(Realm realm){
        // Realm's like filter selects stops by code, and freeze() turns the results into an
        // immutable snapshot before the codes are copied out. The array is empty when nothing
        // matches.
        RealmResults<Stop> result = realm.where(Stop.class).like("code", "*[A-Za-z]*").findAll().freeze();
        // subList over the full size gives a List view of every result for the indexed loop below.
        List<Stop> stops = result.subList(0, result.size());
        String[] stopCodesContainingLetters = new String[stops.size()];
        for(int i = 0; i < stops.size();i++){
            stopCodesContainingLetters[i] = stops.get(i).realmGet$code();
        }
        return stopCodesContainingLetters;
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean doneClicked = false;
        // Returning true consumes only the Done action. Any other action is left for the default
        // handling.
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            doneClicked = true;
            saveFavourite();
        }
        return doneClicked;
    }

    // ----------Interactions----------//

    private void pickCurrentId(View v){
        // Any exception from copying the text or showing the keyboard is caught and ignored.
        try{
            if(sourceText != null) {
                idInput.setText(sourceText.getText());
                nameInput.requestFocus();
                // The keyboard is opened for the application's current activity, focused on the
                // name field.
                AndroidUtils.showKeyboard(MyApplication.getInstance().getActivity(), nameInput);
            }
        }
        catch (Exception e){
            e.toString();
        }
    }

    private void onSaveClicked(View v){
        // Takes the same path as the keyboard's Done action.
        saveFavourite();
    }
}
