// Stand-in for the GIPHY UI SDK's GiphyDialogFragment (not served by Maven Central; the GIF search
// service can't be had here). Written from the app's callers. It offers no search: the user enters
// the address of a GIF, and it is handed back as the selected Media (no title).
package com.giphy.sdk.ui.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Images;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;

/**
 * Unlike the GIPHY SDK's dialog, which searches GIPHY, this stub shows only an address field and
 * an OK button, never calls didSearchTerm, and returns a Media with a null title whose only
 * rendition is the entered address.
 */
public class GiphyDialogFragment extends DialogFragment {

    public interface GifSelectionListener {
        void onGifSelected(Media media, String searchTerm, GPHContentType selectedContentType);

        void onDismissed(GPHContentType selectedContentType);

        void didSearchTerm(String term);
    }

    private GifSelectionListener gifSelectionListener;

    public static GiphyDialogFragment newInstance() {
        return new GiphyDialogFragment();
    }

    public GifSelectionListener getGifSelectionListener() {
        return gifSelectionListener;
    }

    public void setGifSelectionListener(GifSelectionListener gifSelectionListener) {
        this.gifSelectionListener = gifSelectionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText address = new EditText(requireContext());
        address.setHint("GIF address (http or https)");
        address.setSingleLine(true);
        Button select = new Button(requireContext());
        select.setText(android.R.string.ok);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = address.getText().toString().trim();
                if (url.isEmpty()) return;
                if (gifSelectionListener != null) {
                    gifSelectionListener.onGifSelected(new Media(null, new Images(new Image(url))), null, GPHContentType.gif);
                }
                dismiss();
            }
        });
        layout.addView(address);
        layout.addView(select);
        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (gifSelectionListener != null) gifSelectionListener.onDismissed(GPHContentType.gif);
    }
}
