package com.lanravo.fragment.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.fragment.dialog.ProgressModalDialog;

/**
 * Base of the native screens pushed over the React home: a title and a blocking progress modal.
 * A layout that holds {@code R.id.screen_title} shows the title there, and one that holds
 * {@code R.id.screen_back} gets a back button.
 */
public abstract class BaseHomeFragment extends BaseLanravoFragment {

    /**
     * Called from onViewCreated, when the fragment is attached, so it may read resources.
     */
    public abstract String getTitle();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = byId(view, R.id.screen_title);
        // The title view is optional; a layout without it gets no title.
        if (title != null) {
            title.setText(getTitle());
        }
        // Checked first, because byIdWithClick throws when the view is missing.
        if (view.findViewById(R.id.screen_back) != null) {
            byIdWithClick(view, R.id.screen_back, v -> requireActivity().onBackPressed());
        }
    }

    /**
     * With no activity attached, nothing shows.
     */
    public void showProgressModal() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ProgressModalDialog.show(activity.getSupportFragmentManager());
        }
    }

    // Callbacks may land after the screen has gone; without an activity there is no modal left.
    public void hideProgressModal() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ProgressModalDialog.dismiss(activity.getSupportFragmentManager());
        }
    }
}
