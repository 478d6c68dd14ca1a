/*
 * Drives the user module the way JS calls it, through callbacks and a promise, after booting to
 * home. Identity answers are compared with the current user id kept in LanravoPreferences. The
 * stored password is checked before and after an account is saved through AccountAuthController
 * and renamed. The avatar upload writes a real PNG, sends it to the test server and fetches the
 * resulting URL back to check it.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.lanravo.Host;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * ReactUserManagerModule as the JS side calls it: the player's identity, the stored password of a
 * saved account, and the avatar upload to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactUserManagerModuleTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void identityAndStoredCredentials() {
        // launch() boots to home and returns the module from the live React context.
        ReactUserManagerModule module = launch();
        String userId = LanravoPreferences.instance(host.app).getCurrentUserId();
        // getUserId answers with the error in the first slot and the id in the second, so success
        // reads {null, id}.
        assertArrayEquals(new Object[] {null, userId}, answer(module::getUserId));
        Object[] identifier = {null};
        // The anonymous Promise keeps only a resolved value, so a rejection leaves null and fails
        // the check. The check follows with no waiting, so the promise has to resolve before the
        // call returns.
        module.getUserIdentifier(new Promise() {
            public void resolve(Object value) {
                identifier[0] = value;
            }

            public void reject(String code, String message) {
            }

            public void reject(String message) {
            }
        });
        assertEquals(userId, identifier[0]);

        // A player who saved no account has no password to give; a saved one keeps it through a rename.
        assertArrayEquals(new Object[] {"Could not get password", null}, answer(module::getUserPass));
        // The "Could not get password" message arrives in the first slot, the same error-first
        // order getUserId uses.
        User user = LanravoUserPreferences.instance(host.app).getUser();
        // The password is saved under the current username. The rename has to carry it to the new
        // name, and the last assertion shows the old name's credential is gone, so it moves rather
        // than being copied.
        AccountAuthController.getInstance(host.app).addAccount(user, "pa55word");
        module.updateStoredUsername(user.getUsername(), "renamed");
        assertEquals("renamed", LanravoUserPreferences.instance(host.app).getUser().getUsername());
        assertArrayEquals(new Object[] {null, "pa55word"}, answer(module::getUserPass));
        assertNull(AccountAuthController.getInstance(host.app).getUserCredential(user.getUsername()));
    }

    @Test
    public void uploadAvatarSendsThePickedImageToTheServer() throws Exception {
        ReactUserManagerModule module = launch();
        String userId = LanravoPreferences.instance(host.app).getCurrentUserId();
        // The picked image goes to the server as the player's avatar.
        File picked = new File(host.app.getCacheDir(), "picked.png");
        // A real 64×64 PNG is written so the module has a decodable image to load from the picked
        // URI.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first argument names a cache path for the upload file. The test creates nothing at
        // that path.
        File upload = new File(host.app.getCacheDir(), "avatar.jpg");
        // answer() keeps running the host until uploadAvatar's callback fires.
        Object[] answer = answer(cb -> module.uploadAvatar(upload.getPath(), Uri.fromFile(picked).toString(), cb));
        // For uploadAvatar the order is reversed: the server's JSON reply as a string comes first,
        // and the error slot second is null on success.
        assertNull(answer[1]);
        String avatarUrl = new JSONObject((String) answer[0]).getString("avatarUrl");
        // startsWith is used because the URL may carry more after the user id.
        assertTrue(avatarUrl.startsWith(host.server.url() + "/avatars/" + userId));
        // Fetching the URL back shows the server stored a non-empty image.
        try (InputStream in = new URL(avatarUrl).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        // A picked image that cannot be loaded (gone meanwhile) is answered with the error.
        File gone = new File(host.app.getCacheDir(), "gone.png");
        // The localized message lands in the second slot, the error slot for this method.
        assertArrayEquals(new Object[] {null, host.app.getString(R.string.skz_unable_to_process_image_message)},
                answer(cb -> module.uploadAvatar(upload.getPath(), Uri.fromFile(gone).toString(), cb)));
    }

    private ReactUserManagerModule launch() {
        host.launchToHome();
        return LanravoApplicationDelegate.getReactController().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(ReactUserManagerModule.class);
    }

    /**
     * Calls a callback-taking module method with a callback that captures its argument array, then
     * runs the host for up to 5000 ms until it arrives. The result of runUntil is ignored, so on a
     * timeout null is returned and the caller's assertion fails.
     */
    private Object[] answer(java.util.function.Consumer<com.facebook.react.bridge.Callback> method) {
        // A holder array is needed because the lambda cannot assign a local variable.
        Object[][] args = {null};
        method.accept(a -> args[0] = a);
        host.runUntil(() -> args[0] != null, 5000);
        return args[0];
    }
}
