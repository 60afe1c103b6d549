package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment whose content is built by the subclass in {@link #createContent(Content)}.
 * The built view becomes the fragment's view, so child fragments can be placed in its containers.
 */
public abstract class BaseDialog extends DialogFragment {

    public abstract Content createContent(Content content);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContent(new Content()).contentView;
    }

    /** Builder of the dialog's content. */
    public static class Content {
        private View contentView;

        public Content setContentView(View view) {
            contentView = view;
            return this;
        }
    }
}
