package reply.replyproject;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the job tests share: fresh stand-ins, the main looper, moving between screens as the system
 * would, and one way to sign a user up or in from the program's start.
 */
final class Screens {

    static final String PASSWORD = "secret1";

    /** Empties the in-memory "server", which lives as long as the test JVM. */
    static void reset() throws Exception {
        for (Class<?> service : new Class<?>[] {FirebaseAuth.class, FirebaseDatabase.class, FirebaseStorage.class}) {
            setField(service, null, "instance", null);
        }
    }

    /** Signs the current user out; the app itself has no sign-out. */
    static void signOut() throws Exception {
        setField(FirebaseAuth.class, FirebaseAuth.getInstance(), "currentUser", null);
    }

    private static void setField(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** How many live listeners the in-memory "server" holds. */
    static int listeners() throws Exception {
        Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        return ((java.util.List<?>) registrations.get(FirebaseDatabase.getInstance())).size();
    }

        /**
     * Starts a screen, draws the first row of its list (if any) twice, then destroys it: the second
     * drawing adds no listener, and the screen leaves none behind.
     */
    static void leavesNoListeners(Class<? extends Activity> type, Intent intent, int list) throws Exception {
        int before = listeners();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        if (list != 0) {
            row(screen.get(), list, 0);
            int drawn = listeners();
            row(screen.get(), list, 0);
            assertEquals(drawn, listeners());
        }
        screen.destroy();
        assertEquals(before, listeners());
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that `from` opened last, checking that it is a `type`. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The newest comes first; older ones (such as LoginActivity's skip) are dropped.
        Intent opened = shadowOf(from).getNextStartedActivity();
        shadowOf(from).clearNextStartedActivities();
        assertEquals(type.getName(), opened.getComponent().getClassName());
        return start(type, opened);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The value stored at a path, or null. */
    static Object value(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /** MainActivity, then LoginActivity, then its sign-up link; the new user is signed in. */
    static SignUpActivity signUpScreen() {
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.btnToLogin);
        LoginActivity login = next(main, LoginActivity.class);
        click(login, R.id.txtToSignUp);
        return next(login, SignUpActivity.class);
    }

    static UserActivity signUp(String username) {
        SignUpActivity signUp = signUpScreen();
        type(signUp, R.id.edtUsernameSignUp, username);
        type(signUp, R.id.edtEmailSignUp, username + "@mail.com");
        type(signUp, R.id.edtPasswordSignUp, PASSWORD);
        click(signUp, R.id.btnSignUp);
        return next(signUp, UserActivity.class);
    }

    static LoginActivity loginScreen() throws Exception {
        signOut();
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.btnToLogin);
        return next(main, LoginActivity.class);
    }

    static UserActivity logIn(String username) throws Exception {
        return logIn(loginScreen(), username);
    }

    static UserActivity logIn(LoginActivity login, String username) {
        type(login, R.id.edtEmailLogin, username + "@mail.com");
        type(login, R.id.edtPasswordLogin, PASSWORD);
        click(login, R.id.btnLogin);
        return next(login, UserActivity.class);
    }

    /** The pop-up that AddFriends, FriendsActivity and UserActivity open for a username. */
    static UserPopUp popUp(String username) {
        return start(UserPopUp.class, new Intent().putExtra("userValues", username));
    }

    /** a and b sign up, b asks a to be friends and a accepts; a stays signed in. */
    static UserActivity makeFriends(String a, String b) throws Exception {
        signUp(a);
        signUp(b);
        click(popUp(a), R.id.btnAddFriend);
        UserActivity main = logIn(a);
        click(popUp(b), R.id.btnAddFriend);
        return main;
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int image(View screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle();
    }

    static View row(Activity screen, int list, int position) {
        ListView listView = screen.findViewById(list);
        View row = listView.getAdapter().getView(position, null, listView);
        idle();
        return row;
    }

    static <T extends Activity> T clickRow(Activity screen, int list, int position, Class<T> opened) {
        ((ListView) screen.findViewById(list)).performItemClick(null, position, position);
        idle();
        return next(screen, opened);
    }
}
