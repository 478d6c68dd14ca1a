/*
 * Exercises the welcome and sign-in flows against the test server. createAccount makes accounts
 * through the server's HTTP API before the SDK starts. Sign-in tests fill the form fields and read
 * errors either from the latest AlertDialog or, through alertText, from the SDK's
 * GeneralAlertDialog. The account-store tests add accounts to LanravoAccountManager while the
 * loading screen is up, so the store is filled before the welcome screen reads it. They then check
 * the files written to disk, the picker's items or the automatic sign-in.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Host;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.sso.LanravoAccount.LanravoAccountManager;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

/** Welcome screen, sign-in, the stored-account picker, automatic sign-in and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void signInWithNameAndPasswordReachesHomeAsThatUser() throws Exception {
        createAccount("ada", "secret1");
        WelcomeActivity welcome = launchToWelcome();
        // The button opens the sign-in form; 300 ms of run time lets it appear before signIn looks
        // up its fields.
        welcome.findViewById(R.id.welcome_sign_in).performClick();
        host.runFor(300);

        signIn(welcome, "ada", "wrong");
        // A wrong password must raise an AlertDialog titled with the sign-in error string and
        // leave welcome on top.
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertEquals(welcome.getString(R.string.skz_sign_in_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(host.top() instanceof WelcomeActivity);

        signIn(welcome, "ada", "secret1");
        assertTrue(host.runUntilTop(HomeActivity.class, 10000));
        // After sign-in, the stored user must be the account created above, checked by username.
        assertEquals("ada", LanravoUserPreferences.instance(host.app).getUser().getUsername());
    }

    @Test
    public void forgottenPasswordSendsTheReset() throws Exception {
        createAccount("ada", "secret1");
        WelcomeActivity welcome = launchToWelcome();
        welcome.findViewById(R.id.welcome_sign_in).performClick();
        host.runFor(300);
        welcome.findViewById(R.id.sign_in_forgot).performClick();
        host.runFor(300);
        // The forgot dialog is found by its fragment tag; it is an AlertDialog whose custom view
        // has the login field as its first child.
        AlertDialog form = (AlertDialog) ((DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("forgot_login_dialog")).getDialog();
        EditText login = (EditText) ((ViewGroup) shadowOf(form).getView()).getChildAt(0);

        // An unknown login gets the server's refusal and the form stays open to correct it.
        login.setText("nobody");
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> alertText(welcome) != null, 5000));
        // Any alert text other than the reset-sent string counts as the server's refusal.
        assertFalse(welcome.getString(R.string.skz_password_reset_sent).equals(alertText(welcome)));
        assertTrue(form.isShowing());

        login.setText("ada");
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> welcome.getString(R.string.skz_password_reset_sent).equals(alertText(welcome)), 5000));
        // Only the accepted request closes the form.
        assertFalse(form.isShowing());
    }

    @Test
    public void storedAccountsAreEncryptedAndOfferedInThePicker() throws Exception {
        // The picker shows in the sandbox even for a single account; two are stored here. With the storage
        // permission they go to the shared Documents folder, none to the private folder that a fresh
        // install of the game wipes, so the picker below finds them as a fresh install would.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // bob is created first so that ada's id can be created inline; the varargs run name, id,
        // password for each account.
        String bobId = createAccount("bob", "secret2");
        storeAccountsWhileLoading("ada", createAccount("ada", "secret1"), "secret1", "bob", bobId, "secret2");

        assertFalse(new File(host.app.getFilesDir(), ".lanravo_cache").exists());
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".lanravo_cache").listFiles();
        // At least one file must exist, and none may hold a password or bob's name in plain text;
        // checking "secret" covers both passwords.
        assertTrue(files.length > 0);
        for (File file : files) {
            String onDisk = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertFalse(onDisk.contains("secret") || onDisk.contains("bob"));
        }

        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The picker's items follow the order in which the accounts were stored: ada first, then
        // bob.
        assertEquals("ada", picker.getItems()[0].toString());
        assertEquals("bob", picker.getItems()[1].toString());
        // Signing in with the password read back from the file reaches home as the chosen user.
        picker.clickOnItem(1);
        assertTrue(host.runUntilTop(HomeActivity.class, 10000));
        assertEquals("bob", LanravoUserPreferences.instance(host.app).getUser().getUsername());
    }

    @Test
    public void oneStoredAccountSignsInAutomaticallyOutsideTheSandbox() throws Exception {
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData.putString("lanravo_environment", "production");
        storeAccountsWhileLoading("ada", createAccount("ada", "secret1"), "secret1");

        // No picker: home is reached as the stored user without a choice.
        assertTrue(host.runUntilTop(HomeActivity.class, 30000));
        assertEquals("ada", LanravoUserPreferences.instance(host.app).getUser().getUsername());
    }

    @Test
    public void theNewestAccountFileIsTheOneRead() throws Exception {
        // An older file (ada only) lies beside the current one (ada and bob) in the account folder.
        storeAccountsWhileLoading("ada", createAccount("ada", "secret1"), "secret1");
        // At this point the file holds ada only; its bytes are kept so they can be planted as an
        // older copy.
        File current = new File(host.app.getFilesDir(), ".lanravo_cache").listFiles()[0];
        byte[] adaOnly = Files.readAllBytes(current.toPath());
        LanravoAccountManager manager = LanravoAccountManager.getInstance(host.app);
        // Adding bob updates the current file, which then holds ada and bob.
        manager.addAccount(manager.createAccount("bob", createAccount("bob", "secret2"), host.app), "secret2");
        File older = new File(current.getParentFile(), ".cache-zolder.txt");
        Files.write(older.toPath(), adaOnly);
        // The older copy has its own name in the same folder and a time 60 s before the current
        // file, so modification time is what sets them apart.
        older.setLastModified(current.lastModified() - 60000);

        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // Both names appear, so the newer file was read and the ada-only copy was ignored.
        assertEquals("[ada, bob]", Arrays.toString(items));
    }

    /** Makes an account on the server; returns its user id. */
    private String createAccount(String username, String password) throws Exception {
        // POSTs a JSON username and password to /v1/users, then reads the id from user.id in the
        // JSON reply.
        HttpURLConnection connection = (HttpURLConnection) new URL(host.server.url() + "/v1/users").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes Scanner return the whole body as a single token.
        String answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("user").get("id").getAsString();
    }

    /** Launches the SDK and stores accounts (name, user id, password, ...) on the device before the welcome screen. */
    private void storeAccountsWhileLoading(String... accounts) {
        host.start(new Intent(host.app, ExampleGameActivity.class));
        // Adding accounts during loading fills the store before the welcome screen reads it.
        assertTrue(host.runUntilTop(LoadingActivity.class, 30000));
        LanravoAccountManager manager = LanravoAccountManager.getInstance(host.app);
        // Accounts come in triples, so the loop steps by 3; a length that is not a multiple of
        // three ends in ArrayIndexOutOfBoundsException.
        for (int i = 0; i < accounts.length; i += 3) {
            manager.addAccount(manager.createAccount(accounts[i], accounts[i + 1], host.app), accounts[i + 2]);
        }
    }

    private WelcomeActivity launchToWelcome() {
        host.start(new Intent(host.app, ExampleGameActivity.class));
        assertTrue(host.runUntilTop(WelcomeActivity.class, 30000));
        // The sign-in button is waited for separately, after welcome reaches the top.
        assertTrue(host.runUntil(() -> host.top().findViewById(R.id.welcome_sign_in) != null, 5000));
        return (WelcomeActivity) host.top();
    }

    private void signIn(FragmentActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.sign_in_username)).setText(username);
        ((EditText) activity.findViewById(R.id.sign_in_password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    /** The message of the SDK's alert dialog shown over the activity, or null. */
    private static String alertText(FragmentActivity activity) {
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        // Returns null both when no alert fragment exists and when its dialog is not yet created,
        // so callers can poll until text appears.
        if (alert == null || alert.getDialog() == null) {
            return null;
        }
        return ((TextView) alert.getDialog().findViewById(R.id.skz_error_text)).getText().toString();
    }
}
