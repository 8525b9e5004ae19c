/*
 * Builds the signed-in user's main page. It saves the device token under the user's DeviceToken
 * node, then attaches database listeners that keep the friend-request icon, profile photo, reply
 * count and friend list up to date. Every listener is registered through one shared
 * DatabaseListeners instance, which is also given to the list adapter and cleared in onDestroy.
 * Friend ids arrive in the order of each friend's Messages/DateMessaged and are appended to
 * UserMainPageListArrayAdapter, which draws each row. Tapping a row opens Messaging, and the icons
 * open SettingsActivity, FriendsActivity, or UserPopUp with the username read on tap.
 */
package reply.replyproject;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UserActivity extends AppCompatActivity {

    private ImageView imgProfile;
    private Typeface msyi;
    private Typeface typo;
    private TextView txtReply;
    private ListView lstMessages;
    private FirebaseAuth auth;
    private FirebaseDatabase userDatabase;
    private String currentUserId;
    private ImageView imgSettings;
    private ImageView imgFriendPage;
    /**
     * Holds the key of the friend added most recently; setDate builds both DateMessaged paths from
     * it, so it must be set before setDate runs.
     */
    private String idOfFriend;
    private ArrayList<String> friendIDAndDateMessaged = new ArrayList<String>();
    private DatabaseReference userPhotoReference;
    private DatabaseReference refTokenReference;
    /**
     * One registry for every listener attached here and in the adapter's rows; onDestroy calls
     * clear on it.
     */
    private final DatabaseListeners listeners = new DatabaseListeners();
    /**
     * Counts FriendRequests children seen by the listener below: onChildAdded adds one,
     * onChildRemoved subtracts one, and reaching zero restores the plain friend icon.
     */
    private int friendRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        msyi = Typeface.createFromAsset(getAssets(), "fonts/msyi.ttf");
        typo = Typeface.createFromAsset(getAssets(), "fonts/typo.otf");
        imgProfile = (ImageView) findViewById(R.id.imgProfileImage);
        imgSettings = (ImageView) findViewById(R.id.imgSettings);
        imgFriendPage = (ImageView) findViewById(R.id.imgFriendPage);
        txtReply = (TextView) findViewById(R.id.txtYourReplyCount);
        txtReply.setTypeface(msyi);
        auth = FirebaseAuth.getInstance();
        // getCurrentUser() is dereferenced directly, so a user must be signed in before this
        // activity starts.
        currentUserId = auth.getCurrentUser().getUid().toString();
        userDatabase = FirebaseDatabase.getInstance();
        // Points at the whole user node, so the photo listener below fires on any change under it,
        // not only on ProfileImage.
        userPhotoReference = userDatabase.getReference().child("Users").child(currentUserId);

        //Save the device token
        refTokenReference = userDatabase.getReference().child("Users").child(currentUserId).child("DeviceToken");
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        // Only a failed write is reported, with a toast; a successful write shows nothing.
        refTokenReference.setValue(deviceToken).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(!task.isSuccessful()) {
                    Toast.makeText(UserActivity.this, "We couldn't get your device ID", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //Update the friend icon depending on whether there are friend requests
        DatabaseReference dbFriendRequests = userDatabase.getReference().child("Users").child(currentUserId).child("FriendRequests");
        // onChildAdded fires once for each existing request and again for each new one, so any
        // request switches to the "with request" icon. Removing the last one switches it back.
        listeners.add(dbFriendRequests, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The count goes up for every added child, whether or not its value is null.
                friendRequests++;
                if(dataSnapshot.getValue() != null) {
                    imgFriendPage.setImageResource(R.drawable.friendwithfriendrequest);
                }
                else  {
                    imgFriendPage.setImageResource(R.drawable.friendsnofriendrequest);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Pre-decrement: with one request left, removing it gives 0 and shows the plain
                // icon; with two left, it gives 1 and the request icon stays.
                if(--friendRequests == 0) {
                    imgFriendPage.setImageResource(R.drawable.friendsnofriendrequest);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //Assign the users photo to the imageView
        listeners.add(userPhotoReference, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When ProfileImage is absent nothing is loaded, so the layout's own image stays.
                if(dataSnapshot.child("ProfileImage").getValue() != null) {
                    final String photoValue = dataSnapshot.child("ProfileImage").getValue().toString();
                    // NetworkPolicy.OFFLINE makes the first load use only Picasso's local cache;
                    // on a cache miss onError loads the same URL again with the network allowed
                    // and the default icon as placeholder.
                    Picasso.with(UserActivity.this).load(photoValue).networkPolicy(NetworkPolicy.OFFLINE).placeholder(null).fit().into(imgProfile,
                            new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    Picasso.with(UserActivity.this).load(photoValue).placeholder(R.drawable.defaultusericon).fit().into(imgProfile);
                                }
                            });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        lstMessages = (ListView) this.findViewById(R.id.lstMessages);
        // The adapter gets the same registry, so its per-row listeners sit alongside the
        // activity's and are cleared with them in onDestroy.
        final ArrayAdapter mainPageArrayAdapater = new UserMainPageListArrayAdapter(this, listeners);
        lstMessages.setAdapter(mainPageArrayAdapater);

        //Get the users friends
        final Query refFriendsList = userDatabase.getReference().child("Users").child(currentUserId).child("Friends").orderByChild("Messages/DateMessaged");

        // keepSynced keeps a local copy of the ordered Friends list current, so the list can fill
        // from cache.
        refFriendsList.keepSynced(true);
        listeners.add(refFriendsList, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getValue() != null) {
                    // Each child key under Friends is a friend's user id; adapter.add appends it,
                    // so the rows follow the order in which onChildAdded delivers children.
                    String friendId = dataSnapshot.getKey().toString();
                    idOfFriend = friendId;
                    mainPageArrayAdapater.add(friendId);
                        // A new click listener replaces the old one for each added friend; each
                        // one reads the id at the tapped position from the adapter, so it serves
                        // every row.
                        lstMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String clickedId = mainPageArrayAdapater.getItem(position).toString();
                                    final Intent userValueIntent = new Intent(getBaseContext(), Messaging.class);
                                    // Messaging receives the tapped friend's id under the extra
                                    // key userValues.
                                    userValueIntent.putExtra("userValues", clickedId);
                                    startActivity(userValueIntent);
                                }
                          });
                }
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

        //Put the users reply count at the top
        DatabaseReference dbReplyCount = userDatabase.getReference().child("Users").child(currentUserId).child("MessageCount");
        listeners.add(dbReplyCount, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing MessageCount shows 0 Replies; a stored value of 12 shows as 12
                // Replies.
                if(dataSnapshot.getValue() != null) {
                    String replieCount = dataSnapshot.getValue().toString();
                    txtReply.setText(replieCount + " Replies");
                }
                else {
                    txtReply.setText("0 Replies");
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        //Go to the settings page
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserActivity.this, SettingsActivity.class));
            }
        });

        //Go to the friend page
        imgFriendPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserActivity.this, FriendsActivity.class));
            }
        });
        //Open the pop up menu
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is read once when the photo is tapped and is passed to UserPopUp as
                // the "userValues" extra.
                final DatabaseReference refCurrentUserName = userDatabase.getReference().child("Users").child(currentUserId).child("Username");
                refCurrentUserName.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Username is read with getValue().toString(), so this expects the node to
                        // exist; UserPopUp gets it under the same userValues key that Messaging
                        // uses for a friend id.
                        String currentUserName = dataSnapshot.getValue().toString();
                        final Intent userValueIntent = new Intent(getBaseContext(), UserPopUp.class);
                        userValueIntent.putExtra("userValues", currentUserName);
                        startActivity(userValueIntent);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Clears the shared registry, which holds both the activity's listeners and those the
        // adapter added for its rows.
        listeners.clear();
        super.onDestroy();
    }

        /**
         * Writes a DateMessaged stamp to both sides of the friendship with idOfFriend, under each
         * user's Friends entry for the other, only when the current user's side has none yet.
         */
        private void setDate() {
        final DatabaseReference refFriendDate = userDatabase.getReference().child("Users").child(idOfFriend).child("Friends").child(currentUserId).child("DateMessaged");
        final DatabaseReference refCurrentUserDate = userDatabase.getReference().child("Users").child(currentUserId).child("Friends").child(idOfFriend).child("DateMessaged");
            // This listener stays attached, so the check runs again each time the current user's
            // DateMessaged changes.
            refCurrentUserDate.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getValue() == null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        // The epoch milliseconds are negated before formatting. The negated time is
                        // the main page's sort key: it puts the conversation messaged last first.
                        final String currentDate = dateFormat.format(-1 * new Date().getTime());
                        // The friend's copy is written first, then the current user's; that second
                        // write fires this listener again, which now sees a value and writes
                        // nothing more.
                        refFriendDate.setValue(currentDate);
                        refCurrentUserDate.setValue(currentDate);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }
