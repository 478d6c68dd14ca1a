package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.api.LanravoCallback;

import retrofit.LanravoError;

/**
 * Base of the small text-entry dialogs: a titled form of text fields whose OK button keeps the
 * dialog open until the server accepts the request, so a wrong entry can be corrected in place.
 */
abstract class FormDialog extends DialogFragment {
    /**
     * Created in onCreateDialog, so addField works only from addFields onwards.
     */
    private LinearLayout mFields;

    protected abstract int getTitleRes();

    /** Adds the form's fields with {@link #addField}. */
    protected abstract void addFields();

    /** Called by OK. */
    protected abstract void submit();

    protected EditText addField(int hintRes, boolean password) {
        EditText field = new EditText(getActivity());
        field.setHint(hintRes);
        field.setSingleLine();
        if (password) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        mFields.addView(field);
        return field;
    }

    /** The field's text, or null (and the field marked) when it is empty. */
    protected String required(EditText field) {
        String text = field.getText().toString();
        // Text of only spaces counts as empty. The text returned is not trimmed, so callers trim
        // it where needed.
        if (text.trim().isEmpty()) {
            field.setError(getString(R.string.dialog_field_required));
            return null;
        }
        return text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mFields = new LinearLayout(getActivity());
        mFields.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels, e.g. 32 px at density 2.0. The bottom padding stays 0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        mFields.setPadding(padding, padding, padding, 0);
        // Fields are added once the container exists and before the dialog takes it as its view.
        addFields();
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getTitleRes())
                .setView(mFields)
                .setPositiveButton(android.R.string.ok, null)
                // cancel() rather than the default dismiss, so that onCancel runs
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .create();
        // Set once shown, as the builder's listener would close the dialog before the answer.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> submit()));
        return dialog;
    }

    /**
     * A request's callback: the spinner shows until the answer; success runs {@link #done} and
     * closes the form, failure shows the server's error and leaves the form open.
     */
    abstract class Request<T> extends LanravoCallback<T> {
        /**
         * Held from construction, so done can use the activity even when the dialog has since
         * gone.
         */
        final FragmentActivity activity;
        private final FragmentManager mManager;

        Request(FragmentActivity activity) {
            super(activity);
            this.activity = activity;
            mManager = activity.getSupportFragmentManager();
            // Building a Request shows the spinner at once, so build one only as the request is
            // sent.
            ProgressModalDialog.show(mManager);
        }

        abstract void done(T result);

        @Override
        public void success(T result) {
            ProgressModalDialog.dismiss(mManager);
            done(result);
            // The answer may come after the form has closed. State loss is allowed, as the
            // callback may arrive after the state is saved.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void failure(LanravoError error) {
            ProgressModalDialog.dismiss(mManager);
            // The form stays open, so the entry can be corrected and sent again.
            GeneralAlertDialog.newInstance(error).show(mManager);
        }
    }
}
