/*
 * Shows one row per contract of a card, in list order: the sale code, the tariff description, the
 * start and end dates formatted by the CardReader, and a status worked out from the contract and
 * the card. Only VALID is coloured green; every other status is red.
 */
package app.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;

import com.fenvozo.orariGTT.R;

import java.util.List;

import app.card.CardReader;
import app.ui.ContractViewHolder;
import calypso.ticket.CardContext.Contract;
import calypso.ticket.TicketUtilsKt;

/**
 * Lists the contracts of a card: sale number, type, start and end date, validity.
 */
public class ContractsAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; positions index straight into it.
     */
    private final List<Contract> contracts;
    private final int rowLayoutRes;
    /**
     * Formats both dates and supplies the card against which each contract's validity is judged.
     */
    private final CardReader card;

    public ContractsAdapter(List<Contract> contracts, @LayoutRes int rowLayoutRes, CardReader card) {
        this.contracts = contracts;
        this.rowLayoutRes = rowLayoutRes;
        this.card = card;
    }

    @Override
    public int getCount() {
        return contracts.size();
    }

    @Override
    public Contract getItem(int position) {
        return contracts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a contract if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContractViewHolder holder;
        // Inflates and makes a holder only for a new row; a recycled row brings its holder back
        // through its tag.
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false);
            holder = new ContractViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ContractViewHolder) row.getTag();
        }
        Contract contract = getItem(position);
        // Null when the contract has no tariff or the tariff has no description; the type column
        // then shows the raw tariffId instead, e.g. a missing tariff with tariffId 5 shows "5".
        String description = contract.getTariff() != null ? contract.getTariff().getDescription() : null;
        holder.getContractNoText().setText(String.valueOf(contract.code));
        holder.getContractTypeText().setText(description != null ? description : String.valueOf(contract.tariffId));
        // Both labels sit in front of the same start date: period contracts read it as the start
        // of validity, the others as the issue date.
        holder.getValidFromText().setText(TicketUtilsKt.isPeriodType(contract) ? R.string.validFrom : R.string.issuedOn);
        holder.getContractStartText().setText(card.formatDate(contract.startDate.getTime()));
        holder.getContractEndText().setText(card.formatDate(contract.endDate.getTime()));
        CardReader.ValidityStatus validity = TicketUtilsKt.getValidity(contract, card.getCard());
        int status;
        // Any status besides VALID, NOT_YET_VALID and EXPIRED falls to the default and shows as
        // not valid.
        switch (validity) {
            case VALID:
                status = R.string.contractValid;
                break;
            case NOT_YET_VALID:
                status = R.string.contractNotYetValid;
                break;
            case EXPIRED:
                status = R.string.contractExpired;
                break;
            default:
                status = R.string.contractNotValid;
                break;
        }
        holder.getContractStatusText().setText(status);
        // Both branches set a colour, so a recycled row never keeps the green of a valid contract.
        holder.getContractStatusText().setTextColor(validity == CardReader.ValidityStatus.VALID
                ? ContextCompat.getColor(parent.getContext(), R.color.green_700) : Color.RED);
        return row;
    }
}
