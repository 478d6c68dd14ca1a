/*
 * Builds a one-button alert for a claimed promo code from values copied into the fragment
 * arguments at creation, so the dialog can be rebuilt from them alone. A missing title falls back
 * to a default title string and a missing message to the code itself, and an image is added only
 * when a URL was given.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.model.PromoCode;
import com.squareup.picasso.Picasso;

/** Congratulations on a claimed promo code: its title, message and image as the JS side sent them. */
public class PromoClaimedDialog extends DialogFragment {
    private static final String ARG_CODE = ".code";
    private static final String ARG_TITLE = ".title";
    private static final String ARG_MESSAGE = ".message";
    private static final String ARG_IMAGE_URL = ".imageUrl";

    public static PromoClaimedDialog newInstance(PromoCode promoCode) {
        Bundle args = new Bundle();
        args.putString(ARG_CODE, promoCode.getCode());
        args.putString(ARG_TITLE, promoCode.getTitle());
        args.putString(ARG_MESSAGE, promoCode.getMessage());
        args.putString(ARG_IMAGE_URL, promoCode.getImageUrl());
        PromoClaimedDialog dialog = new PromoClaimedDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        // A null message shows the bare code instead; the OK button has no listener, so it only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title != null ? title : getString(R.string.dialog_promo_claimed_title))
                .setMessage(message != null ? message : args.getString(ARG_CODE))
                .setPositiveButton(R.string.skz_ok, null);
        String imageUrl = args.getString(ARG_IMAGE_URL);
        // Both a null and an empty URL skip the image, leaving a text-only dialog.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView image = new ImageView(getActivity());
            image.setAdjustViewBounds(true);
            // Picasso loads the image in the background and sets it on the view once it arrives.
            Picasso.get().load(imageUrl).into(image);
            builder.setView(image);
        }
        return builder.create();
    }
}
