/*
 * Robolectric tests of the account screens, driven through the Screens helpers: sign-up, log-in,
 * skipping login when already signed in, the forgotten password screen, and the three settings
 * entries for password, description and photo. Each test types into fields and clicks views. It
 * then checks the toast text, the next started activity and the values stored at database paths
 * such as Users/<uid>/Username. Signing up "alice" is the usual setup, and uid() is read after it
 * to build the paths that belong to that account.
 */
package reply.replyproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static reply.replyproject.Screens.click;
import static reply.replyproject.Screens.loginScreen;
import static reply.replyproject.Screens.next;
import static reply.replyproject.Screens.signUp;
import static reply.replyproject.Screens.signUpScreen;
import static reply.replyproject.Screens.start;
import static reply.replyproject.Screens.toast;
import static reply.replyproject.Screens.type;
import static reply.replyproject.Screens.uid;
import static reply.replyproject.Screens.value;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit runs this before every test, and each test signs "alice" up again, so they rely on the
     * state Screens.reset() leaves behind.
     */
    @Before
    public void freshServer() throws Exception {
        Screens.reset();
    }

    @Test
    public void signUpStoresTheUsernameBothWaysAndOpensTheMainPage() {
        signUp("alice");
        assertEquals("alice", value("Users/" + uid() + "/Username"));
        assertEquals(uid(), value("Usernames/alice"));
    }

    @Test
    public void signUpMistakesShowAToastAndMakeNoAccount() {
        signUp("alice");
        String alice = uid();
        // Each row is username, email, password and the expected toast. The rows cover an empty
        // email, a username alice already holds, and a five-character password that account
        // creation refuses. Alice must exist first for the second row to fail.
        String[][] mistakes = {
                {"bob", "", Screens.PASSWORD, "Please fill out every field."},
                {"alice", "other@mail.com", Screens.PASSWORD, "That username is taken."},
                {"bob", "bob@mail.com", "12345", "We couldn't sign you up."}};
        for (String[] mistake : mistakes) {
            SignUpActivity signUp = signUpScreen();
            type(signUp, R.id.edtUsernameSignUp, mistake[0]);
            type(signUp, R.id.edtEmailSignUp, mistake[1]);
            type(signUp, R.id.edtPasswordSignUp, mistake[2]);
            click(signUp, R.id.btnSignUp);
            assertEquals(mistake[3], toast());
            // After every mistake no screen is started, the current user is still alice, and bob
            // never gets a Usernames entry, so a refused sign-up leaves nothing behind.
            assertNull(shadowOf(signUp).getNextStartedActivity());
            assertEquals(alice, uid());
            assertNull(value("Usernames/bob"));
        }
    }

    @Test
    public void privacyPolicyOpensFromSignUpAndGoesBack() {
        SignUpActivity signUp = signUpScreen();
        click(signUp, R.id.txtToPrivacyPolicy);
        PrivacyPolicy policy = next(signUp, PrivacyPolicy.class);
        click(policy, R.id.imgBackToSignUp);
        next(policy, SignUpActivity.class);
    }

    @Test
    public void logInStoresTheTokenAndOpensTheMainPage() throws Exception {
        signUp("alice");
        LoginActivity login = loginScreen();
        Screens.logIn(login, "alice");
        assertTrue(login.isFinishing());
        // Log-in is expected to write this device's instance id token under the user's
        // DeviceToken.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), value("Users/" + uid() + "/DeviceToken"));
    }

    @Test
    public void logInMistakesKeepTheScreen() throws Exception {
        signUp("alice");
        LoginActivity login = loginScreen();
        // Checks run in order on one screen: with both fields empty the email toast shows, with
        // only an email the password toast, and with a wrong password the sign-in failure. The
        // expected strings must match the screen's text character for character.
        click(login, R.id.btnLogin);
        assertEquals("Make sure you enter your email", toast());
        type(login, R.id.edtEmailLogin, "alice@mail.com");
        click(login, R.id.btnLogin);
        assertEquals("Make sure to ent your password", toast());
        type(login, R.id.edtPasswordLogin, "wrong1");
        click(login, R.id.btnLogin);
        assertEquals("We couldn't log you in. Check your email, password and connection.", toast());
        // After the failed sign-in the progress dialog must be closed, and the screen neither
        // finishes nor starts another.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        click(login, R.id.txtForgotPassword);
        next(login, ForgotPasswordActiivity.class);
    }

    @Test
    public void aSignedInUserSkipsTheLogInScreen() {
        signUp("alice");
        // signUp left alice signed in, so LoginActivity is expected to finish itself and start
        // UserActivity without any input.
        LoginActivity login = start(LoginActivity.class, null);
        assertTrue(login.isFinishing());
        next(login, UserActivity.class);
    }

    @Test
    public void forgotPasswordSendsOnlyToAKnownEmail() {
        signUp("alice");
        ForgotPasswordActiivity forgot = start(ForgotPasswordActiivity.class, null);
        // Only the address of a signed-up account gets the sent message. An unknown address shows
        // the error toast, and an empty field its own toast.
        String[][] cases = {
                {"alice@mail.com", "Email has been sent."},
                {"nobody@mail.com", "Something went wrong with the email."},
                {"", "Please fill out the email field"}};
        for (String[] forgotten : cases) {
            type(forgot, R.id.edtEmailForgot, forgotten[0]);
            click(forgot, R.id.btnSendPassword);
            assertEquals(forgotten[1], toast());
        }
        click(forgot, R.id.txtBackToLoginFromForgotPassword);
        next(forgot, LoginActivity.class);
    }

    /**
     * Signs up alice, opens settings from the main screen, clicks the given entry and returns the
     * screen that entry must start.
     */
    private static Activity settingsEntry(int entry, Class<? extends Activity> screen) {
        UserActivity main = signUp("alice");
        click(main, R.id.imgSettings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        click(settings, entry);
        return next(settings, screen);
    }

    @Test
    public void changePasswordChecksTheCurrentOne() {
        Activity change = settingsEntry(R.id.txtToChangePassword, ChangePasswordActivity.class);
        // Rows run in sequence on one screen, and their order matters. A five-character new
        // password is refused, and a wrong current one fails. The right one then changes it to
        // newpass1. After that the old PASSWORD no longer works and newpass1 does.
        String[][] attempts = {
                {Screens.PASSWORD, "short", "Your password must be longer than 6 characters."},
                {"wrong1", "newpass1", "There was an error changing your password."},
                {Screens.PASSWORD, "newpass1", "Password changed."},
                {Screens.PASSWORD, "newpass2", "There was an error changing your password."},
                {"newpass1", "newpass2", "Password changed."}};
        for (String[] attempt : attempts) {
            type(change, R.id.edtPreviousPassword, attempt[0]);
            type(change, R.id.edtChangePassword, attempt[1]);
            click(change, R.id.btnChangePassword);
            assertEquals(attempt[2], toast());
        }
        click(change, R.id.imgBackToSettings);
        next(change, SettingsActivity.class);
    }

    @Test
    public void changeDescriptionCountsAndStores() {
        Activity change = settingsEntry(R.id.txtToChangeDescription, ChangeDescription.class);
        TextView header = change.findViewById(R.id.txtDescription);
        TextView count = change.findViewById(R.id.txtCount);
        assertEquals("About Me!", header.getText().toString());

        type(change, R.id.edtChangeDescription, "");
        click(change, R.id.btnChangeDescription);
        assertEquals("Please enter a new description.", toast());

        // 51 characters is over the limit: the counter reads Too Long. in the teal-red color, and
        // saving is refused.
        type(change, R.id.edtChangeDescription, "x".repeat(51));
        assertEquals("Too Long.", count.getText().toString());
        assertEquals(change.getResources().getColor(R.color.colorTealRed), count.getCurrentTextColor());
        click(change, R.id.btnChangeDescription);
        assertEquals("Your description is too long.", toast());

        type(change, R.id.edtChangeDescription, "Hello there");
        // The counter shows characters left: "Hello there" has 11, and 50 - 11 = 39, which
        // together with 51 being too long puts the limit at 50.
        assertEquals("39", count.getText().toString());
        click(change, R.id.btnChangeDescription);
        // Saving writes the user's Description and updates the header on the same screen without
        // reopening it.
        assertEquals("Hello there", value("Users/" + uid() + "/Description"));
        assertEquals("Hello there", header.getText().toString());

        click(change, R.id.imgBackToSettings);
        next(change, SettingsActivity.class);
    }

    @Test
    public void settingsUploadsAPickedPhoto() {
        UserActivity main = signUp("alice");
        click(main, R.id.imgSettings);
        SettingsActivity settings = next(main, SettingsActivity.class);

        click(settings, R.id.txtChangePhoto);
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled pick with null data must store no ProfileImage.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_CANCELED, null);
        Screens.idle();
        assertNull(value("Users/" + uid() + "/ProfileImage"));

        Uri photo = Uri.parse("content://media/external/images/1");
        // The shadow content resolver serves three bytes for the picked URI, so putFile has
        // content to upload.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Screens.idle();
        // The stored value is the download URL of ProfileImages/<uid>, with the slash in the
        // object name written as %2F.
        assertEquals("https://firebasestorage.googleapis.com/v0/b/reply-app.appspot.com/o/ProfileImages%2F"
                + uid() + "?alt=media", value("Users/" + uid() + "/ProfileImage"));

        click(settings, R.id.imgBackToUser);
        next(settings, UserActivity.class);
    }
}
