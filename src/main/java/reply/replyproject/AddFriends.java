/*
 * Lets the signed-in user search other users by username, open one of them, or share an invite.
 * The current user's username is read into a field for the invite text. Every key under
 * "Usernames" is added to the adapter, and the search box filters that adapter and shows the list
 * only while the query has text. Clicking a row opens UserPopUp with the username in the
 * "userValues" extra. All database listeners go through one DatabaseListeners object that is
 * shared with the adapter and cleared in onDestroy.
 */
package reply.replyproject;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class AddFriends extends AppCompatActivity {

    private FirebaseDatabase userDatabase;
    private Query usersReference;
    private ListView lstSearchFriends;
    private SearchView searchUsers;
    private String username;
    private Button btnInviteFriends;
    private ImageView imgBack;
    /**
     * Passed to AddFriendsAdapter too, so the photo listeners the rows register are cleared
     * together with this activity's own in onDestroy.
     */
    private final DatabaseListeners listeners = new DatabaseListeners();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_friends);

        userDatabase = FirebaseDatabase.getInstance();
        // Assumes a user is signed in; the uid picks the "Users" node whose Username feeds the
        // invite text.
        String currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        final ArrayAdapter<String> searchUsersAdapter = new AddFriendsAdapter(AddFriends.this, listeners);
        lstSearchFriends = (ListView) findViewById(R.id.lstSearchFriends);
        lstSearchFriends.setAdapter(searchUsersAdapter);
        // The list starts hidden and is shown only once the search box holds text.
        lstSearchFriends.setVisibility(lstSearchFriends.GONE);

        final DatabaseReference refCurrentUserName = userDatabase.getReference().child("Users").child(currentUserID).child("Username");
        listeners.add(refCurrentUserName, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Until this callback first fires, username stays null, and the invite text is
                // built from whatever it holds at click time.
                username = dataSnapshot.getValue().toString();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // With no orderBy, Firebase orders children by key, so every username reaches the adapter
        // and the search in key order.
        usersReference = userDatabase.getReference().child("Usernames");
        // keepSynced keeps this node cached on the device, so the list can fill from local data.
        usersReference.keepSynced(true);
        listeners.add(usersReference, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Only the key, which is the username, is added here; the child's value is what
                // the adapter later reads as the user ID.
                final String usersSnapShot = dataSnapshot.getKey().toString();

                searchUsersAdapter.add(usersSnapShot);
                // This is set again on each added child, and each call replaces the previous
                // listener. Because it looks the row up by position in the adapter, one listener
                // serves every row, filtered or not.
                lstSearchFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String clickedUsername = searchUsersAdapter.getItem(position).toString();
                        Intent userValueIntent = new Intent(getBaseContext(), UserPopUp.class);
                        userValueIntent.putExtra("userValues", clickedUsername);
                        startActivity(userValueIntent);
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        searchUsers = (SearchView) findViewById(R.id.searchFriendList);
        searchUsers.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Returning false leaves the SearchView's default submit handling in place.
                searchUsersAdapter.getFilter().filter(text);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // The filter runs asynchronously, but visibility switches at once. Typing "a"
                // shows the list, and clearing the query hides it again.
                searchUsersAdapter.getFilter().filter(text);

                    if(text.isEmpty()){
                        lstSearchFriends.setVisibility(lstSearchFriends.GONE);
                    }else {
                        lstSearchFriends.setVisibility(lstSearchFriends.VISIBLE);
                    }

                return false;
            }
        });

        btnInviteFriends = (Button) findViewById(R.id.btnInviteFriends);
        btnInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inviteFriendsIntent = new Intent(android.content.Intent.ACTION_SEND);
                inviteFriendsIntent.setType("text/plain");

                String shareSubject = "Join me on Reply.";
                // The text carries the username so the invited person can find this user through
                // the same search.
                String shareBody = "Lets message on Reply my username is: "+username;

                inviteFriendsIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
                inviteFriendsIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

                    // The chooser offers any app that accepts a text/plain send.
                    startActivity(Intent.createChooser(inviteFriendsIntent, "Share using"));
            }
        });

        imgBack = (ImageView) findViewById(R.id.imgBackToFriends);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This starts a new FriendsActivity and finishes this one.
                Intent back = new Intent(AddFriends.this, FriendsActivity.class);
                startActivity(back);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The clear runs before super.onDestroy and also covers the listeners the adapter added.
        listeners.clear();
        super.onDestroy();
    }
}
