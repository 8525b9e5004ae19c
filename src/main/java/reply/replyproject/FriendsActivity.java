/*
 * Shows the signed-in user's pending friend requests and friends as two lists, kept live by child
 * listeners on Users/<uid>/FriendRequests and Users/<uid>/Friends. Each child key is a user id
 * that is turned into a display name by a one-time read of Users/<id>/Username, and the adapters
 * hold the name, not the id; removals repeat that read and remove by name. Tapping a row opens
 * UserPopUp with a name under the extra "userValues". Both child listeners, and the friends
 * adapter's row listeners, are registered through one shared listeners object that onDestroy
 * clears.
 */
package reply.replyproject;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FriendsActivity extends AppCompatActivity {

    private ListView lstFriendRequests;
    private ListView lstFriends;
    private ImageView imgBack, imgSearchFriends;
    private TextView txtFriendRequests, txtFriends;
    private LinearLayout friendRequestGreyLine;

    private FirebaseDatabase dbGeneral;
    private DatabaseReference refCurrentUserFriendRequests;
    private DatabaseReference refCurrentUserFriends;

    private Typeface typo, msyi;

    private AdView mAdView;

    private FirebaseAuth auth;

    private String currentUserID;

    /**
     * Shared with FriendsListArrayAdapter, so listeners added for list rows are cleared together
     * with this screen's in onDestroy.
     */
    private final DatabaseListeners listeners = new DatabaseListeners();

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_friends );

        typo = Typeface.createFromAsset ( getAssets (), "fonts/typo.otf" );
        msyi = Typeface.createFromAsset ( getAssets (), "fonts/msyi.ttf" );

        auth = FirebaseAuth.getInstance ();
        // Requires a signed-in user; getCurrentUser returns null when nobody is signed in, and
        // this line would then throw.
        currentUserID = auth.getCurrentUser ().getUid ().toString ();

        dbGeneral = FirebaseDatabase.getInstance ();
        // Requester ids are the keys under this node; their values are only checked for being
        // non-null.
        refCurrentUserFriendRequests = dbGeneral.getReference ().child ( "Users" ).child ( currentUserID ).child ( "FriendRequests" );

        refCurrentUserFriends = dbGeneral.getReference ().child ( "Users" ).child ( currentUserID ).child ( "Friends" );

        imgSearchFriends = ( ImageView ) findViewById ( R.id.imgSearchFriends );

        txtFriendRequests = ( TextView ) findViewById ( R.id.txtFriendRequests );
        txtFriendRequests.setTypeface ( msyi );

        txtFriends = ( TextView ) findViewById ( R.id.txtFriends );
        txtFriends.setTypeface ( msyi );

        mAdView = ( AdView ) findViewById ( R.id.adView );
        AdRequest adRequest = new AdRequest.Builder ().build ();
        mAdView.loadAd ( adRequest );

        // Raw ArrayAdapter type, so getItem returns Object and the click handlers call toString on
        // it.
        final ArrayAdapter friendRequestsAdapter = new FriendRequestsAdapter ( this );

        lstFriendRequests = ( ListView ) findViewById ( R.id.lstFriendRequests );
        lstFriendRequests.setAdapter ( friendRequestsAdapter );

        // The request header, list and grey line start hidden, are shown together once a request
        // arrives, and are hidden together once the adapter becomes empty.
        txtFriendRequests.setVisibility ( View.GONE );
        lstFriendRequests.setVisibility ( View.GONE );

        friendRequestGreyLine = ( LinearLayout ) findViewById ( R.id.friendRequestGreyLine );

        friendRequestGreyLine.setVisibility ( View.GONE );

        // keepSynced keeps a local copy of this node up to date even without an active listener,
        // so the list can fill from cache on a later start.
        refCurrentUserFriendRequests.keepSynced ( true );
        // onChildAdded fires once for each request already stored when the listener attaches and
        // again for each new one, so the list builds up one request at a time.
        listeners.add ( refCurrentUserFriendRequests, new ChildEventListener () {
            @Override
            public void onChildAdded ( DataSnapshot dataSnapshot, String s ) {
                if ( dataSnapshot.getValue () == null ) {
                        txtFriendRequests.setVisibility ( View.GONE );
                        lstFriendRequests.setVisibility ( View.GONE );
                        friendRequestGreyLine.setVisibility ( View.GONE );
                } else {
                    txtFriendRequests.setVisibility ( View.VISIBLE );
                    lstFriendRequests.setVisibility ( View.VISIBLE );
                    friendRequestGreyLine.setVisibility ( View.VISIBLE );
                        // For example, a child FriendRequests/id7 gives friendRequestsID "id7",
                        // whose name is then read from Users/id7/Username.
                        String friendRequestsID = dataSnapshot.getKey ().toString ();

                        DatabaseReference clickedUserNameTransfer = dbGeneral.getReference ().child ( "Users" ).child ( friendRequestsID )
                                .child ( "Username" );

                        // Read once, so each request adds one item. A requester with no Username
                        // adds none.
                        clickedUserNameTransfer.addListenerForSingleValueEvent ( new ValueEventListener () {
                            @Override
                            public void onDataChange ( DataSnapshot dataSnapshot ) {
                                if ( dataSnapshot.getValue () != null ) {
                                    String userNameTransfer = dataSnapshot.getValue ().toString ();
                                    friendRequestsAdapter.add ( userNameTransfer );
                                }

                            }

                            @Override
                            public void onCancelled ( DatabaseError databaseError ) {

                            }
                        } );

                    // Set again on every added request; each call replaces the previous listener,
                    // which behaves the same, so one handler serves the whole list.
                    lstFriendRequests.setOnItemClickListener ( new AdapterView.OnItemClickListener () {
                        @Override
                        public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {
                            // The position indexes the adapter's current items, whose order
                            // follows the order in which the username reads completed, not the
                            // order of keys under FriendRequests.
                            String friendRequestersUsername = friendRequestsAdapter.getItem ( position ).toString ();

                            // Reads the node at Username/<name> once; only its key is used below,
                            // so the popup opens even if that node holds no value.
                            final DatabaseReference clickedOnUsersUserName = dbGeneral.getReference ().child ( "Username" ).child ( friendRequestersUsername );

                            clickedOnUsersUserName.addListenerForSingleValueEvent ( new ValueEventListener () {
                                @Override
                                public void onDataChange ( DataSnapshot dataSnapshot ) {
                                    // getKey() returns the last path segment, so userValues equals
                                    // friendRequestersUsername. For example, Username/name1 gives
                                    // "name1". It is read once, so each tap opens one popup.
                                    String userValues = dataSnapshot.getKey ().toString ();

                                    // The popup receives only the name, not the requester's id.
                                    Intent userValueIntent = new Intent ( getBaseContext (), UserPopUp.class );

                                    userValueIntent.putExtra ( "userValues", userValues );

                                    startActivity ( userValueIntent );
                                }

                                @Override
                                public void onCancelled ( DatabaseError databaseError ) {

                                }
                            } );
                        }
                    } );
                }
            }

            // Changes to an existing request's value are ignored, and so is a later change to
            // Users/<id>/Username, since the name was read only once.
            @Override
            public void onChildChanged ( DataSnapshot dataSnapshot, String s ) {

            }

            @Override
            public void onChildRemoved ( DataSnapshot dataSnapshot ) {

                // Removal fetches the username once more and removes by string. A requester
                // with no Username had no item.
                String friendRequestsID = dataSnapshot.getKey ().toString ();

                DatabaseReference removedUsersUsername = dbGeneral.getReference ().child ( "Users" ).child ( friendRequestsID ).child ( "Username" );

                removedUsersUsername.addListenerForSingleValueEvent ( new ValueEventListener () {
                    @Override
                    public void onDataChange ( DataSnapshot dataSnapshot ) {
                        // If the requester's Username has changed since it was added, or is now
                        // missing, the fetched value does not match the stored item and nothing is
                        // removed.
                        String userNameToRemove = dataSnapshot.getValue ( String.class );

                        // ArrayAdapter.remove drops only the first equal string, so two requesters
                        // sharing a name lose one entry per removal.
                        friendRequestsAdapter.remove ( userNameToRemove );

                        // Only this path hides the section again, and only after the removal read
                        // has completed.
                        if ( friendRequestsAdapter.isEmpty () ) {
                            txtFriendRequests.setVisibility ( View.GONE );
                            lstFriendRequests.setVisibility ( View.GONE );
                            friendRequestGreyLine.setVisibility ( View.GONE );
                        }
                    }

                    @Override
                    public void onCancelled ( DatabaseError databaseError ) {

                    }
                } );
            }

            @Override
            public void onChildMoved ( DataSnapshot dataSnapshot, String s ) {

            }

            @Override
            public void onCancelled ( DatabaseError databaseError ) {

            }
        } );

        // Receives the shared listeners so the per-row listeners it adds are cleared along with
        // this screen's.
        final ArrayAdapter friendsAdapter = new FriendsListArrayAdapter ( this, listeners );

        lstFriends = ( ListView ) findViewById ( R.id.lstFriends );

        lstFriends.setAdapter ( friendsAdapter );

        refCurrentUserFriends.keepSynced ( true );
        // Same pattern as the requests listener, but the friends list has no header to show or
        // hide.
        listeners.add ( refCurrentUserFriends, new ChildEventListener () {
            @Override
            public void onChildAdded ( DataSnapshot dataSnapshot, String s ) {
                // Children with a null value are skipped; names appear in the order their username
                // reads complete.
                if ( dataSnapshot.getValue () != null ) {
                    String friendsId = dataSnapshot.getKey ().toString ();

                    final DatabaseReference refFriendsUserName = dbGeneral.getReference ().child ( "Users" ).child ( friendsId ).child ( "Username" );
                    refFriendsUserName.addListenerForSingleValueEvent ( new ValueEventListener () {
                        @Override
                        public void onDataChange ( DataSnapshot dataSnapshot ) {
                            // getValue(String.class) yields null for a missing Username, and such
                            // a friend adds no item.
                            String friendsUserName = dataSnapshot.getValue ( String.class );
                            if ( friendsUserName != null ) {
                                friendsAdapter.add ( friendsUserName );
                            }
                        }

                        @Override
                        public void onCancelled ( DatabaseError databaseError ) {

                        }
                    } );



                    // Unlike the requests list, a tap passes the stored name straight to UserPopUp
                    // without another read.
                    lstFriends.setOnItemClickListener ( new AdapterView.OnItemClickListener () {
                        @Override
                        public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {
                            String friendUsername = friendsAdapter.getItem ( position ).toString ();
                            Intent userValueIntent = new Intent ( getBaseContext (), UserPopUp.class );
                            userValueIntent.putExtra ( "userValues", friendUsername );
                            startActivity ( userValueIntent );
                        }
                    } );
                }
            }

            @Override
            public void onChildChanged ( DataSnapshot dataSnapshot, String s ) {

            }

            @Override
            public void onChildRemoved ( DataSnapshot dataSnapshot ) {
                // Removes by the name read now, under the same rules as for requests: a changed or
                // missing Username leaves the old item in place, and only the first equal name is
                // removed.
                String removedFriendsId = dataSnapshot.getKey ().toString ();
                DatabaseReference removedUsersUsername = dbGeneral.getReference ().child ( "Users" ).child ( removedFriendsId ).child ( "Username" );
                removedUsersUsername.addListenerForSingleValueEvent ( new ValueEventListener () {
                    @Override
                    public void onDataChange ( DataSnapshot dataSnapshot ) {
                        String removedFriendsUsername = dataSnapshot.getValue ( String.class );
                        friendsAdapter.remove ( removedFriendsUsername );
                    }

                    @Override
                    public void onCancelled ( DatabaseError databaseError ) {

                    }
                } );  
            }

            @Override
            public void onChildMoved ( DataSnapshot dataSnapshot, String s ) {

            }

            @Override
            public void onCancelled ( DatabaseError databaseError ) {

            }
        } );

        imgSearchFriends.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                startActivity ( new Intent ( FriendsActivity.this, AddFriends.class ) );
            }
        } );

        imgBack = ( ImageView ) findViewById ( R.id.imgBackToUser );

        imgBack.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                // This starts a new UserActivity and finishes this screen.
                startActivity ( new Intent ( FriendsActivity.this, UserActivity.class ) );
                finish ();
            }
        } );
    }

    @Override
    protected void onDestroy () {
        // Clears the shared listeners object, which holds both child listeners added here and
        // those the friends adapter adds for its rows.
        listeners.clear ();
        super.onDestroy ();
    }

}
