/*
 * Shows a dialog listing the contracts on a card read through a CardReader. show() stores the
 * activity and reader in statics before the constructor builds the view. Contracts whose tariffId
 * is a ticket tariff come first, newest start first, followed by period-tariff contracts, latest
 * end first. A contract whose tariff is in both maps appears in both groups. The header shows the
 * combined count, and a ContractsAdapter lists the contracts.
 */
package app.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvozo.orariGTT.R;

import java.util.ArrayList;
import java.util.Collections;

import app.adapters.ContractsAdapter;
import app.card.CardReader;
import calypso.ticket.CalypsoCard;
import calypso.ticket.CardContext.Contract;

import com.afollestad.materialdialogs.MaterialDialog;

public class NfcCardInfoDialog extends MaterialDialog {

    /**
     * The dialog actually shown. It is replaced on every show().
     */
    private static MaterialDialog dialog;
    private static FragmentActivity activity;
    /**
     * Contracts are read through getCard().
     */
    private static CardReader cardReader;

    /**
     * Compares start times in epoch milliseconds, ascending. Long.compare avoids the overflow a
     * subtraction could cause.
     */
    private static int compareStart(Contract c1, Contract c2){
        return Long.compare(c1.startDate.getTimeInMillis(), c2.startDate.getTimeInMillis());
    }

    private static int compareEnd(Contract c1, Contract c2){
        return Long.compare(c1.endDate.getTimeInMillis(), c2.endDate.getTimeInMillis());
    }

    protected NfcCardInfoDialog(MaterialDialog.Builder builder) {
        super(builder);
        dialog = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder){
        if(activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.dialog_nfc_card_info, null);

            builder.title(R.string.dialogNfcCardInfoTitle);
            builder.customView(v, true);

            ArrayList<Contract> contractsIssued = new ArrayList<>();
            // Ticket group: a contract is kept when its tariffId is a key of getTicketTariffs().
            for (Contract contract : cardReader.getCard().contracts) {
                if(CalypsoCard.Companion.getTicketTariffs().containsKey(contract.tariffId)) {
                    contractsIssued.add(contract);
                }
            }
            // sort
            Collections.sort(contractsIssued, (c1, c2) -> compareStart(c1, c2));
            // invert
            Collections.reverse(contractsIssued);

            // Period group: the same filter against getPeriodTariffs(), sorted ascending by end
            // time and then reversed. For example, end millis 100, 300 and 200 become 300, 200,
            // 100.
            ArrayList<Contract> contractsExpire = new ArrayList<>();

            for (Contract contract : cardReader.getCard().contracts) {
                if(CalypsoCard.Companion.getPeriodTariffs().containsKey(contract.tariffId)) {
                    contractsExpire.add(contract);
                }
            }
            // sort
            Collections.sort(contractsExpire, (c1, c2) -> compareEnd(c1, c2));
            // invert
            Collections.reverse(contractsExpire);

            // join lists
            contractsIssued.addAll(contractsExpire);


            TextView textView = v.findViewById(R.id.textViewContracts);
            // The count covers both groups, so 2 ticket and 3 period contracts show "5".
            textView.setText(Integer.toString(contractsIssued.size()));

            ListView listView = v.findViewById(R.id.contractsListView);
            // The adapter also receives the reader, alongside the joined list.
            listView.setAdapter(new ContractsAdapter(contractsIssued, R.layout.listview_contract_items, cardReader));
        }
        return builder.build();
    }

    /**
     * The statics must be set before constructing, since buildDialog() reads them. They stay set
     * after the dialog is shown.
     */
    public static void show(FragmentActivity act, CardReader cardReader){
        activity = act;
        NfcCardInfoDialog.cardReader = cardReader;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        new NfcCardInfoDialog(builder);
        NfcCardInfoDialog.dialog.show();
    }

}
