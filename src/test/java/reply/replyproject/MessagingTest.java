/*
 * Robolectric tests of the chat screen between two friends, each starting from the setup below
 * with alice signed in. A test acts on real views through the Screens helpers. Their clicks and
 * writes idle the main looper, so database listeners have fired before any assertion. Results are
 * then read back from the in-memory database by path with value(). Switching users goes through
 * logIn, which signs out first, so a chat screen opened earlier keeps running across the switch.
 */
package reply.replyproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static reply.replyproject.Screens.clickRow;
import static reply.replyproject.Screens.image;
import static reply.replyproject.Screens.row;
import static reply.replyproject.Screens.set;
import static reply.replyproject.Screens.signUp;
import static reply.replyproject.Screens.text;
import static reply.replyproject.Screens.click;
import static reply.replyproject.Screens.logIn;
import static reply.replyproject.Screens.popUp;
import static reply.replyproject.Screens.makeFriends;
import static reply.replyproject.Screens.next;
import static reply.replyproject.Screens.toast;
import static reply.replyproject.Screens.type;
import static reply.replyproject.Screens.value;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A screen tall enough for every row: the clock stands still, so a smooth scroll would never end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MessagingTest {

    private String alice;
    private String bob;
    private UserActivity aliceMain;

    /** alice and bob are friends, and alice is signed in on her main page. */
    @Before
    public void friends() throws Exception {
        // This must run first because the services are process-wide singletons: accounts left from
        // an earlier test would make signing alice up again fail as an email already in use.
        Screens.reset();
        aliceMain = makeFriends("alice", "bob");
        // makeFriends ends with alice logged in, so the current account is hers.
        alice = Screens.uid();
        // The Usernames node maps a username to its user id.
        bob = (String) value("Usernames/bob");
    }

    private Messaging chat(UserActivity main) {
        // Opens the conversation on the main page's first list row and returns the Messaging
        // screen it started; with one friend that row is bob.
        return clickRow(main, R.id.lstMessages, 0, Messaging.class);
    }

    /**
     * Types into the message field and presses send; click idles the looper, so the send's
     * database writes are done when this returns.
     */
    private static void send(Activity chat, String message) {
        type(chat, R.id.edtMessage, message);
        click(chat, R.id.btnSend);
    }

    private static int count(Activity chat) {
        return ((ListView) chat.findViewById(R.id.lstMessages)).getAdapter().getCount();
    }

    private Map<?, ?> messages() {
        // Two reads: the conversation id kept under alice's entry for bob, then that
        // conversation's message map.
        return (Map<?, ?>) value("Messages/" + value("Users/" + alice + "/Friends/" + bob + "/Messages/MessageID") + "/Messages");
    }

    @Test
    public void theFirstMessageStartsAConversationOnBothSides() {
        Messaging chat = chat(aliceMain);
        // An empty field is refused with a toast and writes nothing, so the whole Messages node is
        // still absent.
        click(chat, R.id.btnSend);
        assertEquals("Please enter a message.", toast());
        assertNull(value("Messages"));

        send(chat, "Hi Bob");
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.edtMessage));
        Object id = value("Users/" + alice + "/Friends/" + bob + "/Messages/MessageID");
        // Both friend entries point at the same conversation id.
        assertEquals(id, value("Users/" + bob + "/Friends/" + alice + "/Messages/MessageID"));
        // The map has one entry here, so the first value is the message just sent.
        Map<?, ?> message = (Map<?, ?>) messages().values().iterator().next();
        assertEquals(1, messages().size());
        assertEquals("Hi Bob", message.get("Value"));
        assertEquals(alice, message.get("Sender"));
        assertEquals(alice, value("Messages/" + id + "/LastSender"));
        assertEquals(1L, value("Messages/" + id + "/MessageCount"));
        // The conversation's MessageCount counts all its messages, while the one under Users
        // counts only those the user sent, as friendsTakeTurns shows with 2 against bob's 1.
        assertEquals(1L, value("Users/" + alice + "/MessageCount"));
        Object date = value("Users/" + alice + "/Friends/" + bob + "/Messages/DateMessaged");
        assertEquals(date, value("Users/" + bob + "/Friends/" + alice + "/Messages/DateMessaged"));

        View row = row(chat, R.id.lstMessages, 0);
        TextView sender = row.findViewById(R.id.txtSender);
        TextView text = row.findViewById(R.id.txtMessage);
        assertEquals("alice", sender.getText().toString());
        assertEquals("Hi Bob", text.getText().toString());
        // The mask drops the vertical bits of the gravity, so only the right alignment of alice's
        // own message is compared.
        assertEquals(Gravity.RIGHT, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(chat.getResources().getColor(R.color.colorLightGreen), sender.getCurrentTextColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.viewGreen).getVisibility());
        set("Users/" + alice + "/Username", null);
        // With alice's Username deleted just above, a newly drawn row shows an empty sender, so
        // the name is read from the database when the row is built.
        assertEquals("", text(row(chat, R.id.lstMessages, 0), R.id.txtSender));
    }

    /** The date is kept to the second, so carol's message waits for the next one. */
    @Test
    public void theConversationMessagedLastIsTheMainPagesFirstRow() throws Exception {
        send(chat(aliceMain), "Hi Bob");
        // carol signs up and asks alice to be friends; then alice logs in and accepts through
        // carol's pop-up.
        signUp("carol");
        click(popUp("alice"), R.id.btnAddFriend);
        logIn("alice");
        click(popUp("carol"), R.id.btnAddFriend);
        // If both sends fell in one second, DateMessaged would tie and the row order could not
        // show which came last.
        Thread.sleep(1000);
        send(chat(logIn("alice")), "Hi Carol");

        UserActivity main = logIn("alice");
        // A fresh main page lists the newest DateMessaged first, so carol is above bob.
        assertEquals("carol", text(row(main, R.id.lstMessages, 0), R.id.txtFriendUserName));
        assertEquals("bob", text(row(main, R.id.lstMessages, 1), R.id.txtFriendUserName));
    }

    @Test
    public void friendsTakeTurns() throws Exception {
        Messaging aliceChat = chat(aliceMain);
        send(aliceChat, "Hi Bob");
        assertEquals(R.drawable.lockedicon, image(aliceChat.getWindow().getDecorView(), R.id.imgLock));
        send(aliceChat, "Again");
        // A second message before bob replies is refused with this toast, and nothing is stored.
        assertEquals("Wait for a reply", toast());
        assertEquals(1, messages().size());

        // logIn signs alice out and opens bob's main page; aliceChat stays alive meanwhile.
        Messaging bobChat = chat(logIn("bob"));
        assertEquals(R.drawable.unlockedicon, image(bobChat.getWindow().getDecorView(), R.id.imgLock));
        send(bobChat, "Hey Alice");
        assertEquals("", text(bobChat.getWindow().getDecorView(), R.id.edtMessage));
        // alice's screen is never reopened, yet it turns unlocked once bob replies.
        assertEquals(R.drawable.unlockedicon, image(aliceChat.getWindow().getDecorView(), R.id.imgLock));
        assertEquals(2L, value("Messages/" + value("Users/" + bob + "/Friends/" + alice + "/Messages/MessageID") + "/MessageCount"));
        assertEquals(1L, value("Users/" + bob + "/MessageCount"));

        // alice is signed in again before her old chat is read, so the rows below are drawn while
        // she is the current user.
        logIn("alice");
        assertEquals(2, count(aliceChat));
        View reply = row(aliceChat, R.id.lstMessages, 1);
        assertEquals("bob", text(reply, R.id.txtSender));
        assertEquals("Hey Alice", text(reply, R.id.txtMessage));
        // A message from bob shows the blue bar and hides the green one.
        assertEquals(View.VISIBLE, reply.findViewById(R.id.viewBlue).getVisibility());
        assertEquals(View.GONE, reply.findViewById(R.id.viewGreen).getVisibility());
    }

    @Test
    public void theListShowsTheLatestTenAndAPullLoadsMore() throws Exception {
        // The conversation is written straight to the database under the id talk rather than
        // through the screen, which would demand a turn after each message.
        DatabaseReference talk = FirebaseDatabase.getInstance().getReference().child("Messages/talk");
        List<String> keys = new ArrayList<>();
        // This writes twenty-five messages, m0 to m24, with even ones from alice and odd ones from
        // bob. Push keys sort in creation order, so keys.get(i) is the i-th oldest.
        for (int i = 0; i < 25; i++) {
            DatabaseReference message = talk.child("Messages").push();
            keys.add(message.getKey());
            message.child("Value").setValue("m" + i);
            message.child("Sender").setValue(i % 2 == 0 ? alice : bob);
        }
        // bob spoke last, so alice may send further down.
        talk.child("LastSender").setValue(bob);
        set("Users/" + alice + "/Friends/" + bob + "/Messages/MessageID", "talk");
        set("Users/" + bob + "/Friends/" + alice + "/Messages/MessageID", "talk");

        Messaging chat = chat(aliceMain);
        ListView list = chat.findViewById(R.id.lstMessages);
        assertEquals(10, count(chat));
        // Each adapter item is bob's id followed by a push key, whoever sent the message. The
        // newest ten are m15 to m24, so item 0 is keys.get(15), and m15 is odd, so bob's name
        // shows.
        assertEquals(bob + keys.get(15), list.getAdapter().getItem(0));
        View first = row(chat, R.id.lstMessages, 0);
        assertEquals("bob", text(first, R.id.txtSender));
        assertEquals("m15", text(first, R.id.txtMessage));

        send(chat, "m25");
        // alice's m25 makes 26 messages. The window stays at ten and moves on by one, so item 0 is
        // now m16.
        assertEquals(10, count(chat));
        assertEquals(bob + keys.get(16), list.getAdapter().getItem(0));

        SwipeRefreshLayout swipe = chat.findViewById(R.id.swipeLayout);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it lets
        // the test call onRefresh as a pull would, with no touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        pull.onRefresh();
        Screens.idle();
        // A pull adds ten older messages: 20 of the 26, m6 to m25.
        assertEquals(20, count(chat));
        // Only 19 items are checked because item i is keys.get(i + 6), covering m6 to m24. Item 19
        // is alice's m25, whose key the list does not hold.
        for (int i = 0; i < 19; i++) {
            assertEquals(bob + keys.get(i + 6), list.getAdapter().getItem(i));
        }
        // A second pull must leave the number of live database listeners unchanged.
        int pulled = Screens.listeners();
        pull.onRefresh();
        Screens.idle();
        assertEquals(pulled, Screens.listeners());
    }

    @Test
    public void photosAreSentAsMessages() throws Exception {
        Messaging chat = chat(aliceMain);
        // Without the storage permission, the click only requests READ_EXTERNAL_STORAGE.
        click(chat, R.id.imgSendPhoto);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        // Takes off the queue whatever this first click may have started, so the next read sees
        // only the second click's picker.
        shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        click(chat, R.id.imgSendPhoto);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The photo Uri gets a one-byte stream in the content resolver so it can be opened. The
        // Uri ending in 8, used later, gets none.
        Uri photo = Uri.parse("content://media/external/images/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(new byte[] {7}));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // Idling lets the upload and the database writes that follow it finish.
        Screens.idle();
        Object id = value("Users/" + bob + "/Friends/" + alice + "/Messages/MessageID");
        String url = (String) ((Map<?, ?>) messages().values().iterator().next()).get("Value");
        // The stored Value is the photo's storage download URL: PhotosForMessages, then the
        // conversation id, then a name starting with a dash, where %2F is an encoded slash.
        assertTrue(url.startsWith("https://firebasestorage.googleapis.com/v0/b/reply-app.appspot.com/o/PhotosForMessages%2F" + id + "%2F-"));
        assertEquals(1L, value("Users/" + alice + "/MessageCount"));

        View row = row(chat, R.id.lstMessages, 0);
        // Photo rows hide the text and show the image at 450 by 450.
        assertEquals(View.GONE, row.findViewById(R.id.txtMessage).getVisibility());
        ViewGroup.LayoutParams size = row.findViewById(R.id.imgMessage).getLayoutParams();
        assertEquals(450, size.width);
        assertEquals(450, size.height);

        click(chat, R.id.imgSendPhoto);
        // With alice the last sender, this click starts no picker.
        assertNull(shadowOf(chat).getNextStartedActivityForResult());

        Messaging bobChat = chat(logIn("bob"));
        click(bobChat, R.id.imgSendPhoto);
        pick = shadowOf(bobChat).getNextStartedActivityForResult().intent;
        // bob cancels the picker, and no dialog is left showing.
        shadowOf(bobChat).receiveResult(pick, Activity.RESULT_CANCELED, null);
        Screens.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(bobChat, R.id.imgSendPhoto);
        pick = shadowOf(bobChat).getNextStartedActivityForResult().intent;
        // This Uri has no stream, so the send fails: the dialog closes, a toast reports it and no
        // message is added.
        shadowOf(bobChat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/8")));
        Screens.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The image could not be sent.", toast());
        assertEquals(1, messages().size());

        set("Users/" + bob + "/Friends/" + alice + "/Messages/DateMessaged", "before");
        // bob sends the registered photo. It adds the second message, counts once for bob and
        // replaces the DateMessaged set to before just above.
        click(bobChat, R.id.imgSendPhoto);
        pick = shadowOf(bobChat).getNextStartedActivityForResult().intent;
        shadowOf(bobChat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Screens.idle();
        assertEquals(2, messages().size());
        assertEquals(1L, value("Users/" + bob + "/MessageCount"));
        assertNotEquals("before", value("Users/" + bob + "/Friends/" + alice + "/Messages/DateMessaged"));
    }

    @Test
    public void onlyTheBackArrowLeaves() {
        Messaging chat = chat(aliceMain);
        // A back press is ignored; only the arrow finishes the chat and opens UserActivity.
        chat.onBackPressed();
        assertFalse(chat.isFinishing());
        click(chat, R.id.imgBackToUserActivity);
        assertTrue(chat.isFinishing());
        next(chat, UserActivity.class);
    }
}
