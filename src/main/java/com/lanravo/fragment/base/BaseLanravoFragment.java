package com.lanravo.fragment.base;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the SDK's fragments: typed view look-ups on an inflated root.
 */
public abstract class BaseLanravoFragment extends Fragment {

    /**
     * Null when the root holds no such id. The type is only checked where the caller assigns the
     * result.
     */
    protected <T extends View> T byId(View root, int id) {
        return root.findViewById(id);
    }

    protected <T extends View> T byIdWithClick(View root, int id, View.OnClickListener listener) {
        // The view must exist; a missing id throws a NullPointerException.
        T view = byId(root, id);
        view.setOnClickListener(listener);
        return view;
    }
}
