/*
 * Robolectric tests of the friend features: searching usernames, the profile pop-up, friend
 * requests and friendships, the friends page, the main page rows and listener cleanup. Tests often
 * keep one user's screen open while logging in as the other user, then click on the older screen
 * and check the newer one. So they depend on open screens following database changes without being
 * reopened. set() writes database values directly to stage states, such as a shared conversation
 * or users with missing entries, that the screens only read.
 */
package reply.replyproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static reply.replyproject.Screens.click;
import static reply.replyproject.Screens.clickRow;
import static reply.replyproject.Screens.image;
import static reply.replyproject.Screens.logIn;
import static reply.replyproject.Screens.makeFriends;
import static reply.replyproject.Screens.next;
import static reply.replyproject.Screens.popUp;
import static reply.replyproject.Screens.row;
import static reply.replyproject.Screens.set;
import static reply.replyproject.Screens.signUp;
import static reply.replyproject.Screens.start;
import static reply.replyproject.Screens.text;
import static reply.replyproject.Screens.type;
import static reply.replyproject.Screens.value;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.gms.ads.AdView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * JUnit runs this before every test, so each test signs its users up again.
     */
    @Before
    public void freshServer() throws Exception {
        Screens.reset();
    }

    @Test
    public void addFriendsSearchesUsernamesAndInvites() {
        signUp("alice");
        UserActivity main = signUp("bob");
        click(main, R.id.imgFriendPage);
        FriendsActivity friends = next(main, FriendsActivity.class);
        click(friends, R.id.imgSearchFriends);
        AddFriends add = next(friends, AddFriends.class);
        ListView list = add.findViewById(R.id.lstSearchFriends);
        SearchView search = add.findViewById(R.id.searchFriendList);
        // The result list stays hidden until a query is typed. It shows the one match for the
        // prefix "ali" and hides again when the query is cleared.
        assertEquals(View.GONE, list.getVisibility());

        search.setQuery("ali", false);
        Screens.idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        UserPopUp alice = clickRow(add, R.id.lstSearchFriends, 0, UserPopUp.class);
        // The clicked row opens UserPopUp with the username, not the uid, in the userValues extra.
        assertEquals("alice", alice.getIntent().getStringExtra("userValues"));
        search.setQuery("", false);
        assertEquals(View.GONE, list.getVisibility());

        click(add, R.id.btnInviteFriends);
        // The invite button starts a chooser wrapping an ACTION_SEND text/plain intent. Its text
        // ends with the sender's own username, bob here.
        Intent chooser = shadowOf(add).getNextStartedActivity();
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("bob"));

        click(add, R.id.imgBackToFriends);
        next(add, FriendsActivity.class);
    }

    @Test
    public void addFriendsListsEveryUsername() {
        signUp("alice");
        // Ten usernames are written straight under Usernames with made-up uids. The search must
        // list all ten for "zed" and only alice for "alice".
        for (int i = 0; i < 10; i++) {
            set("Usernames/zed" + i, "uid" + i);
        }
        AddFriends add = start(AddFriends.class, null);
        SearchView search = add.findViewById(R.id.searchFriendList);
        search.setQuery("zed", false);
        Screens.idle();
        assertEquals(10, ((ListView) add.findViewById(R.id.lstSearchFriends)).getAdapter().getCount());
        search.setQuery("alice", false);
        Screens.idle();
        assertEquals(1, ((ListView) add.findViewById(R.id.lstSearchFriends)).getAdapter().getCount());
    }

    @Test
    public void popUpShowsAProfileAndClosesOnATapOutside() {
        signUp("alice");
        String alice = Screens.uid();
        UserActivity main = signUp("bob");
        click(main, R.id.imgProfileImage);
        UserPopUp own = next(main, UserPopUp.class);
        // On the user's own pop-up, with no Description or MessageCount stored yet, the defaults
        // About Me! and 0 Replies show and there is no friend button.
        assertEquals("bob", text(own.getWindow().getDecorView(), R.id.txtPopUpUsername));
        assertEquals("About Me!", text(own.getWindow().getDecorView(), R.id.txtPopUpDescription));
        assertEquals("0 Replies", text(own.getWindow().getDecorView(), R.id.txtMessageCount));
        assertEquals(View.GONE, own.findViewById(R.id.btnAddFriend).getVisibility());
        // A tap on the outside layout finishes the pop-up.
        click(own, R.id.ConstraintOutSide);
        assertTrue(own.isFinishing());

        set("Users/" + alice + "/Description", "Hi from Alice");
        set("Users/" + alice + "/MessageCount", 3);
        // Another user's pop-up shows the values set just above. An unknown username gets no
        // friend button.
        View other = popUp("alice").getWindow().getDecorView();
        assertEquals("Hi from Alice", text(other, R.id.txtPopUpDescription));
        assertEquals("3 Replies", text(other, R.id.txtMessageCount));
        assertEquals(View.VISIBLE, other.findViewById(R.id.btnAddFriend).getVisibility());
        assertEquals(View.GONE, popUp("nobody").findViewById(R.id.btnAddFriend).getVisibility());
    }

    @Test
    public void friendRequestsAreSentCancelledDeclinedAcceptedAndRemoved() throws Exception {
        signUp("bob");
        String bob = Screens.uid();
        signUp("alice");
        String alice = Screens.uid();
        UserPopUp aliceSees = popUp("bob");
        Button aliceButton = aliceSees.findViewById(R.id.btnAddFriend);
        // Alice's button walks the request states. Send Friend Request writes Sent under bob's
        // FriendRequests and exactly one Friend Request notification from alice under
        // Notifications/<bob>. Cancel Friend Request then removes the request again.
        assertEquals("Send Friend Request", aliceButton.getText().toString());
        click(aliceSees, R.id.btnAddFriend);
        assertEquals("Sent", value("Users/" + bob + "/FriendRequests/" + alice));
        Map<?, ?> notifications = (Map<?, ?>) value("Notifications/" + bob);
        assertEquals(1, notifications.size());
        Map<?, ?> notification = (Map<?, ?>) notifications.values().iterator().next();
        assertEquals(alice, notification.get("from"));
        assertEquals("Friend Request", notification.get("type"));
        assertEquals("Cancel Friend Request", aliceButton.getText().toString());
        click(aliceSees, R.id.btnAddFriend);
        assertNull(value("Users/" + bob + "/FriendRequests"));

        // The request is resent and seen from bob's side: Accept Request, with a visible decline
        // button, and declining removes the request.
        click(aliceSees, R.id.btnAddFriend);
        UserActivity bobMain = logIn("bob");
        UserPopUp bobSees = popUp("alice");
        Button bobButton = bobSees.findViewById(R.id.btnAddFriend);
        assertEquals("Accept Request", bobButton.getText().toString());
        assertEquals(View.VISIBLE, bobSees.findViewById(R.id.btnDeclineFriendRequest).getVisibility());
        click(bobSees, R.id.btnDeclineFriendRequest);
        assertNull(value("Users/" + bob + "/FriendRequests"));

        // Resending and accepting gives each user a Friends entry for the other and removes the
        // request. Both open pop-ups switch to Remove Friend.
        click(aliceSees, R.id.btnAddFriend);
        click(bobSees, R.id.btnAddFriend);
        assertEquals("Friends", value("Users/" + bob + "/Friends/" + alice));
        assertEquals("Friends", value("Users/" + alice + "/Friends/" + bob));
        assertNull(value("Users/" + bob + "/FriendRequests"));
        assertEquals("Remove Friend", bobButton.getText().toString());
        assertEquals("Remove Friend", aliceButton.getText().toString());

        set("Users/" + bob + "/Friends/" + alice + "/Messages/MessageID", "talk");
        set("Messages/talk/LastSender", alice);
        click(bobSees, R.id.btnAddFriend);
        assertNull(value("Messages/talk"));
        assertNull(value("Users/" + bob + "/Friends"));
        assertNull(value("Users/" + alice + "/Friends"));

        // After they become friends again, bob's main page row opens Messaging. Sending stores one
        // MessageID under both users' friend entries, and its conversation records bob as
        // LastSender.
        click(aliceSees, R.id.btnAddFriend);
        click(bobSees, R.id.btnAddFriend);
        Messaging chat = clickRow(bobMain, R.id.lstMessages, 0, Messaging.class);
        type(chat, R.id.edtMessage, "Friends again");
        click(chat, R.id.btnSend);
        Object id = value("Users/" + bob + "/Friends/" + alice + "/Messages/MessageID");
        assertEquals(id, value("Users/" + alice + "/Friends/" + bob + "/Messages/MessageID"));
        assertEquals(bob, value("Messages/" + id + "/LastSender"));
    }

    @Test
    public void friendsPageShowsRequestsFriendsAndTheBanner() throws Exception {
        signUp("alice");
        signUp("bob");
        String bob = Screens.uid();
        logIn("alice");
        UserPopUp aliceSees = popUp("bob");
        UserActivity main = logIn("bob");
        click(main, R.id.imgFriendPage);
        FriendsActivity friends = next(main, FriendsActivity.class);
        // The three request views are hidden while bob has no request. They show once alice's
        // request arrives and hide again when she cancels, all on the same open page.
        int[] requestViews = {R.id.txtFriendRequests, R.id.lstFriendRequests, R.id.friendRequestGreyLine};
        for (int id : requestViews) {
            assertEquals(View.GONE, friends.findViewById(id).getVisibility());
        }
        // The banner ad is expected to be loading as soon as the page opens.
        assertTrue(((AdView) friends.findViewById(R.id.adView)).isLoading());

        click(aliceSees, R.id.btnAddFriend);
        for (int id : requestViews) {
            assertEquals(View.VISIBLE, friends.findViewById(id).getVisibility());
        }
        // The request row shows the requester's username and opens the pop-up for that username.
        assertEquals("alice", text(row(friends, R.id.lstFriendRequests, 0), R.id.txtFriendRequesterID));
        assertEquals("alice", clickRow(friends, R.id.lstFriendRequests, 0, UserPopUp.class).getIntent().getStringExtra("userValues"));
        click(aliceSees, R.id.btnAddFriend);
        for (int id : requestViews) {
            assertEquals(View.GONE, friends.findViewById(id).getVisibility());
        }

        click(aliceSees, R.id.btnAddFriend);
        // Bob is the one logged in, so this click on a fresh pop-up for alice accepts her request.
        click(popUp("alice"), R.id.btnAddFriend);
        View friend = row(friends, R.id.lstFriends, 0);
        assertEquals("alice", text(friend, R.id.txtFriendUsername));
        // With no MessageID the friend row says No Messages. Once one points at a conversation
        // whose MessageCount is 2, it shows 2 Replies.
        assertEquals("No Messages", text(friend, R.id.txtMessageCount));
        set("Users/" + bob + "/Friends/" + Screens.value("Usernames/alice") + "/Messages/MessageID", "talk");
        set("Messages/talk/MessageCount", 2);
        assertEquals("2 Replies", text(friend, R.id.txtMessageCount));
        assertEquals("alice", clickRow(friends, R.id.lstFriends, 0, UserPopUp.class).getIntent().getStringExtra("userValues"));

        // Users with no Username, or whose Username has no Usernames entry, break nothing.
        set("Users/ghost/Username", "ghost");
        set("Users/" + bob + "/Friends/ghost", "Friends");
        set("Users/" + bob + "/Friends/nobody", "Friends");
        set("Users/" + bob + "/FriendRequests/nobody", "Sent");
        // Bob now has three friend entries, alice, ghost and nobody, and the list holds two: ghost
        // shows under its Username even without a Usernames entry, while nobody, having no
        // Username, gets no row. The request from nobody gives no row either.
        assertEquals(2, ((ListView) friends.findViewById(R.id.lstFriends)).getAdapter().getCount());
        assertEquals("ghost", text(row(friends, R.id.lstFriends, 1), R.id.txtFriendUsername));
        assertEquals(0, ((ListView) friends.findViewById(R.id.lstFriendRequests)).getAdapter().getCount());

        click(friends, R.id.imgBackToUser);
        // The back image finishes the friends page and also starts UserActivity.
        assertTrue(friends.isFinishing());
        next(friends, UserActivity.class);
    }

    @Test
    public void screensLetGoOfTheirListeners() throws Exception {
        // makeFriends leaves alice signed in as bob's friend, so uid() below is alice's.
        UserActivity main = makeFriends("alice", "bob");
        String bob = (String) value("Usernames/bob");
        set("Users/" + Screens.uid() + "/Friends/" + bob + "/Messages/MessageID", "talk");
        set("Messages/talk/Messages/m1/Value", "Hi");
        set("Messages/talk/Messages/m1/Sender", bob);
        // The count is taken after the conversation is staged, and clicking the profile image must
        // leave it unchanged.
        int before = Screens.listeners();
        click(main, R.id.imgProfileImage);
        assertEquals(before, Screens.listeners());

        // Each call gets the screen class, its start intent and a list id, or 0 where there is no
        // list. The pop-up takes a username in userValues, while Messaging takes a uid.
        Screens.leavesNoListeners(UserActivity.class, null, R.id.lstMessages);
        Screens.leavesNoListeners(FriendsActivity.class, null, R.id.lstFriends);
        Screens.leavesNoListeners(AddFriends.class, null, R.id.lstSearchFriends);
        Screens.leavesNoListeners(UserPopUp.class, new Intent().putExtra("userValues", "bob"), 0);
        Screens.leavesNoListeners(Messaging.class, new Intent().putExtra("userValues", bob), R.id.lstMessages);
        Screens.leavesNoListeners(ChangeDescription.class, null, 0);
    }

    @Test
    public void mainPageShowsRepliesRequestsAndFriendsWithTheirLock() throws Exception {
        UserActivity main = makeFriends("alice", "bob");
        String alice = Screens.uid();
        String bob = (String) value("Usernames/bob");
        // The reply counter follows the user's MessageCount live and shows 0 while it is unset.
        assertEquals("0 Replies", text(main.getWindow().getDecorView(), R.id.txtYourReplyCount));
        set("Users/" + alice + "/MessageCount", 4);
        assertEquals("4 Replies", text(main.getWindow().getDecorView(), R.id.txtYourReplyCount));

        View friend = row(main, R.id.lstMessages, 0);
        assertEquals(1, ((ListView) main.findViewById(R.id.lstMessages)).getAdapter().getCount());
        assertEquals("bob", text(friend, R.id.txtFriendUserName));
        // The lock icon shows unlocked until the shared conversation's LastSender is alice, the
        // signed-in user; then it shows locked.
        assertEquals(R.drawable.unlockedicon, image(friend, R.id.imgLockedOrUnlocked));
        set("Users/" + alice + "/Friends/" + bob + "/Messages/MessageID", "talk");
        set("Messages/talk/LastSender", alice);
        assertEquals(R.drawable.lockedicon, image(friend, R.id.imgLockedOrUnlocked));

        Messaging messaging = clickRow(main, R.id.lstMessages, 0, Messaging.class);
        // The main page row opens Messaging with the friend's uid, not the username, in
        // userValues.
        assertEquals(bob, messaging.getIntent().getStringExtra("userValues"));

        // Carol's main page stays open while alice logs in and sends her a request. Its friends
        // icon must switch to the request image without a reopen.
        View carolMain = signUp("carol").getWindow().getDecorView();
        assertEquals(R.drawable.friendsnofriendrequest, image(carolMain, R.id.imgFriendPage));
        logIn("alice");
        click(popUp("carol"), R.id.btnAddFriend);
        assertEquals(R.drawable.friendwithfriendrequest, image(carolMain, R.id.imgFriendPage));
    }
}
