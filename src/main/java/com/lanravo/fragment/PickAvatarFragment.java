package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.UiThreadUtil;
import com.google.gson.Gson;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.UploadAvatarTarget;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Edit-profile screen: shows the user's avatar and lets the user pick a new picture, which is
 * uploaded as the avatar.
 */
public class PickAvatarFragment extends BaseHomeFragment {
    private static final String ARG_LAYOUT = "layout";
    private static final String ARG_AVATAR_BACKGROUND = "avatar_background";
    private static final String ARG_SHOW_USERNAME = "show_username";
    /**
     * Request code of the image picker. Results with any other code are ignored.
     */
    private static final int PICK_IMAGE = 1;

    private ImageView mAvatar;
    // Picasso holds its targets weakly, so the upload target is kept until it has answered.
    private UploadAvatarTarget mUploadTarget;

    /**
     * @param layoutResId   layout holding the views below (fragment_edit_profile)
     * @param drawableResId background behind the avatar
     * @param showUsername  whether the user name is shown under the avatar
     */
    public static Fragment newInstance(int layoutResId, int drawableResId, boolean showUsername) {
        PickAvatarFragment fragment = new PickAvatarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutResId);
        args.putInt(ARG_AVATAR_BACKGROUND, drawableResId);
        args.putBoolean(ARG_SHOW_USERNAME, showUsername);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.scr_edit_profile_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The layout must hold edit_profile_avatar, edit_profile_username and edit_profile_pick.
        View view = inflater.inflate(args.getInt(ARG_LAYOUT), container, false);
        User user = LanravoUserPreferences.instance(requireContext()).getUser();
        mAvatar = byId(view, R.id.edit_profile_avatar);
        // A background id of 0 leaves the avatar with no background.
        mAvatar.setBackgroundResource(args.getInt(ARG_AVATAR_BACKGROUND));
        showAvatar(user);
        TextView username = byId(view, R.id.edit_profile_username);
        // The name is hidden when the flag is off or no user is stored.
        if (args.getBoolean(ARG_SHOW_USERNAME) && user != null) {
            username.setText(user.getUsername());
        } else {
            username.setVisibility(View.GONE);
        }
        byIdWithClick(view, R.id.edit_profile_pick, v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE));
        return view;
    }

    private void showAvatar(User user) {
        if (user != null && user.getAvatarUrl() != null && !user.getAvatarUrl().isEmpty()) {
            Picasso.get().load(user.getAvatarUrl()).into(mAvatar);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an empty result ends here with no feedback.
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The upload may answer after this fragment is gone. The application context outlives it
        // and serves the preferences and the toast.
        final Context context = requireContext().getApplicationContext();
        // Every pick uses the same cache path.
        File imageFile = new File(context.getCacheDir(), "avatar.jpg");
        // No blocking modal; UploadAvatarTarget answers below, also when the picture cannot be loaded.
        mUploadTarget = new UploadAvatarTarget(imageFile.getPath(), data.getData().toString(),
                LanravoPreferences.instance(context).getCurrentUserId(),
                LanravoApplicationDelegate.getApiClient().user(),
                new Callback() {
                    // Answers (userJson, null) on success and (null, message) on failure.
                    @Override
                    public void invoke(Object... args) {
                        // The answer may come off the main thread, so the handling is moved to the
                        // UI thread before any view or toast is touched.
                        UiThreadUtil.runOnUiThread(() -> onUploaded((String) args[0], (String) args[1], context));
                    }
                },
                context);
        mUploadTarget.uploadAvatar();
    }

    private void onUploaded(String userJson, String error, Context context) {
        // Once answered, the target no longer needs to be held.
        mUploadTarget = null;
        if (userJson != null) {
            // UploadAvatarTarget writes the user with a default Gson, so it is read back the same way.
            User user = new Gson().fromJson(userJson, User.class);
            // The stored user and the React side are updated even if the screen has closed. Only
            // the avatar refresh needs it attached.
            LanravoUserPreferences.instance(context).updateUser(user);
            LanravoModule.updateUser();
            if (isAdded()) {
                showAvatar(user);
            }
        } else {
            // The toast uses the application context, so it still shows after the fragment has
            // gone.
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }
    }
}
