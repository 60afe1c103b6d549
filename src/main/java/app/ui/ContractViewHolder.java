/*
 * Holds the text views of one contract row and looks each one up lazily. Each getter calls
 * findViewById on the row root once and caches the result, so later calls return the same view
 * without searching again.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.fenvozo.orariGTT.R;

public class ContractViewHolder {

    /**
     * The row view that every lookup searches; each holder belongs to exactly one row.
     */
    private View rootView;
    private TextView contractNoText;
    private TextView contractTypeText;
    private TextView contractEndText;
    private TextView contractStartText;
    private TextView contractStatusText;
    private TextView validFromText;

    public ContractViewHolder(View rootView){
        this.rootView = rootView;
    }


    public TextView getContractEndText() {
        // If the id is missing, the result is null, so the field stays null and the search repeats
        // on each call.
        if (contractEndText == null){
            // The generic return type of findViewById is inferred as TextView here. A view of
            // another type with this id throws ClassCastException at this assignment.
            contractEndText = rootView.findViewById(R.id.textViewContractEnd);
        }
        return contractEndText;
    }

    public TextView getContractStartText() {
        if (contractStartText == null){
            contractStartText = rootView.findViewById(R.id.textViewContractStart);
        }
        return contractStartText;
    }

    public TextView getContractStatusText() {
        if (contractStatusText == null){
            contractStatusText = rootView.findViewById(R.id.textViewContractStatus);
        }
        return contractStatusText;
    }

    public TextView getContractNoText() {
        if (contractNoText == null){
            contractNoText = rootView.findViewById(R.id.textViewContractNo);
        }
        return contractNoText;
    }

    public TextView getContractTypeText() {
        if (contractTypeText == null){
            contractTypeText = rootView.findViewById(R.id.textViewContractType);
        }
        return contractTypeText;
    }

    public TextView getValidFromText() {
        if (validFromText == null){
            validFromText = rootView.findViewById(R.id.textViewValidFrom);
        }
        return validFromText;
    }
}
