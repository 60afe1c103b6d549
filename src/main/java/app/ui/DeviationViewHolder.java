/*
 * Caches the views of one deviation row: texts for line number, direction, time and type, a
 * FrameLayout for the indicator, and a plain View for the description. Each getter searches the
 * row root by id only while its field is null, and afterwards returns the stored reference.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvozo.orariGTT.R;

public class DeviationViewHolder {

    private View rootView;
    private TextView lineNumberText;
    private TextView directionText;
    private TextView directionLabel;
    private FrameLayout deviationIndicatorContainer;
    private TextView timeText;
    private TextView typeText;
    /**
     * Typed as View, so a caller must cast it before setting text or calling anything beyond View
     * methods.
     */
    private View descriptionView;

    public DeviationViewHolder(View rootView){
        this.rootView = rootView;
    }

    public FrameLayout getDeviationIndicatorContainer() {
        // The container is returned as a FrameLayout, so the id must belong to a FrameLayout or a
        // subclass, otherwise the assignment throws ClassCastException.
        if (deviationIndicatorContainer == null){
            deviationIndicatorContainer = rootView.findViewById(R.id.deviationIndicatorContainer);
        }
        return deviationIndicatorContainer;
    }

    public TextView getDirectionLabel() {
        if (directionLabel == null){
            directionLabel = rootView.findViewById(R.id.tvDirectionLabel);
        }
        return directionLabel;
    }

    public TextView getDirectionText() {
        if (directionText == null){
            // The direction value and its label are separate views with separate getters, and each
            // is cached on its own.
            directionText = rootView.findViewById(R.id.tvDirectionText);
        }
        return directionText;
    }

    public TextView getLineNumberText() {
        if (lineNumberText == null){
            lineNumberText = rootView.findViewById(R.id.numeroLinea);
        }
        return lineNumberText;
    }

    public TextView getTimeText() {
        if (timeText == null){
            timeText = rootView.findViewById(R.id.orario);
        }
        return timeText;
    }

    public TextView getTypeText() {
        if (typeText == null){
            typeText = rootView.findViewById(R.id.tipoText);
        }
        return typeText;
    }

    public View getDescriptionView() {
        // A missing id leaves the field null, so the search repeats on every call instead of being
        // cached.
        if (descriptionView == null){
            descriptionView = rootView.findViewById(R.id.descrizionePassaggio);
        }
        return descriptionView;
    }
}
