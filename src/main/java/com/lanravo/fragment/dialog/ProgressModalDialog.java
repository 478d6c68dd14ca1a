package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A blocking spinner, one at a time, opened and closed through the static calls. Each call is safe
 * to repeat and safe when no spinner shows.
 */
public class ProgressModalDialog extends DialogFragment {
    private static final String TAG = ProgressModalDialog.class.getName();
    private static final String ARG_MESSAGE = ".message";

    /**
     * Static, so at most one spinner is tracked across all managers.
     */
    private static ProgressModalDialog sShown;
    private static FragmentManager sManager;

    public static void show(FragmentManager manager) {
        show(null, manager);
    }

    public static void show(String message, FragmentManager manager) {
        // Any spinner already showing is closed first, so a new show replaces it.
        cancel();
        // With no usable manager nothing shows, and nothing is tracked, since cancel has just
        // cleared the fields.
        if (manager == null || manager.isDestroyed()) {
            return;
        }
        ProgressModalDialog dialog = new ProgressModalDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        // Back cannot close it; only dismiss or cancel can.
        dialog.setCancelable(false);
        // Allowing state loss: callers show it from server callbacks that may come after onSaveInstanceState.
        manager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
        sShown = dialog;
        sManager = manager;
    }

    /** Closes the spinner if it shows through this manager. */
    public static void dismiss(FragmentManager manager) {
        // Compared by reference, so a manager that did not show the spinner leaves it open.
        if (manager != null && manager == sManager) {
            cancel();
        }
    }

    /** Closes the spinner, whichever manager shows it. */
    public static void cancel() {
        // A destroyed manager has already taken the spinner down with its activity.
        if (sShown != null && !sManager.isDestroyed()) {
            sShown.dismissAllowingStateLoss();
        }
        // Cleared even when nothing was dismissed, so a later dismiss never reaches a stale
        // spinner.
        sShown = null;
        sManager = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt with a recreated activity: this copy is the one the next dismiss must close.
        if (savedInstanceState != null) {
            sShown = this;
            sManager = getParentFragmentManager();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // Null for the one-argument show.
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        return dialog;
    }
}
