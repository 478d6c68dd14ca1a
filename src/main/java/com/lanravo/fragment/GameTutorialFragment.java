package com.lanravo.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.react.modules.ReactVersusManagerModule;
import com.lanravo.storage.LanravoPreferences;
import com.squareup.picasso.Picasso;

/**
 * Full-screen tutorial image shown before a match. It is added by tag without a container, so it
 * is a DialogFragment. Closing it (button or back) starts the game when asked to.
 */
public class GameTutorialFragment extends DialogFragment {
    private static final String ARG_START_GAME = "start_game_on_dismiss";
    private static final String ARG_IMAGE_URL = "image_url";

    private boolean mGameStarted;

    /**
     * Shows the game-wide tutorial, whose image URL is the "tutorial_image_url" setting.
     */
    public static GameTutorialFragment newInstance(boolean startGameOnDismiss) {
        return newInstance(startGameOnDismiss, null);
    }

    public static GameTutorialFragment newInstance(boolean startGameOnDismiss, String imageUrl) {
        GameTutorialFragment fragment = new GameTutorialFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_START_GAME, startGameOnDismiss);
        // A null URL means the "tutorial_image_url" setting is used when the view is built.
        args.putString(ARG_IMAGE_URL, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This uses a full-screen theme with no title, so the image covers the whole screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_tutorial, container, false);
        String imageUrl = requireArguments().getString(ARG_IMAGE_URL);
        // Only null falls back to the setting. An empty URL passed in shows no image at all.
        if (imageUrl == null) {
            imageUrl = LanravoPreferences.instance(requireContext()).getSettings().get("tutorial_image_url");
        }
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.get().load(imageUrl).into((ImageView) view.findViewById(R.id.tutorial_image));
        }
        view.findViewById(R.id.tutorial_play).setOnClickListener(v -> {
            // The dismiss does not throw if state is already saved. A dismiss does not call
            // onCancel, so the game is started here.
            dismissAllowingStateLoss();
            startGame();
        });
        return view;
    }

    // Only the user's back press cancels; onDismiss would also run when the activity is destroyed.
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        startGame();
    }

    private void startGame() {
        // mGameStarted keeps the start runnable from running twice, for example after a tap and
        // then a back press. It is not saved with the instance state.
        if (!mGameStarted && requireArguments().getBoolean(ARG_START_GAME)) {
            mGameStarted = true;
            ReactVersusManagerModule.executeGameStartRunnable();
        }
    }
}
