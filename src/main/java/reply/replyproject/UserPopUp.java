/*
 * Shows another user's profile in a window sized to 80% of the screen and lets the signed-in user
 * manage a friendship with them. onCreate turns the clicked name into a UID with a one-time read
 * of Usernames, then attaches lasting listeners for the description, reply count and photo. Unless
 * the UID is the viewer's own, it also attaches a nested chain of friendship checks: friends
 * first, then a request received, then a request sent. Each check sets the friend button's text
 * and click action. The outer results are kept in fields so inner listeners stay quiet while a
 * higher state holds, and onDestroy clears the registered listeners.
 */
package reply.replyproject;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Runs as a plain Activity with a layout shaped like a dialog; tapping outside the inner content
 * finishes it.
 */
public class UserPopUp extends Activity {

    private FirebaseAuth auth;
    private String currentUserID; //required to send the notification to the user.

    private TextView txtUserName;
    private TextView txtMessageCount;
    private TextView txtPopUpDescription;

    private ImageView imgUserPhoto;
    private Button btnFriendRequest;
    private Button btnDeclineFriendRequest;

    private ConstraintLayout constraintTestTouch;
    private ConstraintLayout ConstraintOutSide;

    private FirebaseDatabase generalDatabase;
    private DatabaseReference dbClickedUserID;

    private String userName;
    private String friendID;
    // What the outer checks last saw; listeners of a lower check that are still attached leave
    // the button alone while a higher one holds.
    private boolean alreadyFriends, requestReceived;
    private Typeface typo;
    private Typeface msyi;
    /**
     * Every long-lived ValueEventListener is registered here so onDestroy can clear them all in
     * one call; the one-time reads in onCreate and in the remove-friend click are not added.
     */
    private final DatabaseListeners listeners = new DatabaseListeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userpopup);

        // typo is used for the name, the reply count and both buttons; msyi is used only for the
        // description.
        typo = Typeface.createFromAsset(this.getAssets(), "fonts/typo.otf");
        msyi = Typeface.createFromAsset(this.getAssets(), "fonts/msyi.ttf");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Takes 80% of each screen dimension, so a 1080x1920 display gives an 864x1536 window.
        getWindow().setLayout((int)(width*.8),(int)(height*.8));

        auth = FirebaseAuth.getInstance();
        // Assumes a signed-in user, since getCurrentUser() returns null when nobody is signed in
        // and this line would then throw.
        currentUserID = auth.getCurrentUser().getUid().toString();

        // The starting intent must carry a "userValues" extra with the clicked username, which is
        // also used as a database key below; with no extras at all, getExtras() returns null and
        // this throws.
        userName = getIntent().getExtras().getString("userValues");

        txtUserName = findViewById(R.id.txtPopUpUsername);
        txtUserName.setTypeface(typo);
        txtUserName.setText(userName);

        txtMessageCount = findViewById(R.id.txtMessageCount);
        txtMessageCount.setTypeface(typo);

        imgUserPhoto = findViewById(R.id.imgPopUp);
        btnFriendRequest = findViewById(R.id.btnAddFriend);
        btnFriendRequest.setTypeface(typo);

        btnDeclineFriendRequest = findViewById(R.id.btnDeclineFriendRequest);
        btnDeclineFriendRequest.setTypeface(typo);
        // Stays hidden unless the clicked user has sent the viewer a request, which is the only
        // branch that shows it.
        btnDeclineFriendRequest.setVisibility(View.INVISIBLE);

        txtPopUpDescription = findViewById(R.id.txtPopUpDescription);
        txtPopUpDescription.setTypeface(msyi);

        generalDatabase = FirebaseDatabase.getInstance();

        ConstraintOutSide = findViewById(R.id.ConstraintOutSide);

        ConstraintOutSide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //First gets the clicked user's ID from the Usernames node.

        dbClickedUserID = generalDatabase.getReference().child("Usernames").child(userName);

        // Read once. The profile and friend-button listeners below stay attached until the pop-up
        // is destroyed.
        dbClickedUserID.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {

                // Usernames/<name> holds the clicked user's UID. It is kept in friendID for
                // sendNotification and drives every lookup below. A name with no entry offers no
                // friend button.
                if (dataSnapshot.getValue() == null) {
                    // GONE rather than INVISIBLE, so the button gives up its space in the layout.
                    btnFriendRequest.setVisibility(View.GONE);
                    return;
                }
                friendID = dataSnapshot.getValue().toString();

                // Holds the same UID as friendID but is final, so the anonymous listeners below
                // can capture it.
                final String clickedUserID = dataSnapshot.getValue().toString();

                //These next few blocks read the clicked user's details from their Users entry.

                //Firstly grab their description
                final DatabaseReference dbClickedUserDescription = generalDatabase.getReference().child("Users").child(clickedUserID).child("Description");
                listeners.add(dbClickedUserDescription, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if(dataSnapshot.getValue() == null){
                            // A missing or deleted Description falls back to this placeholder
                            // text, and a later value replaces it because the listener stays
                            // attached.
                            txtPopUpDescription.setText("About Me!");
                        }else{
                            String clickedUserDescritiption = dataSnapshot.getValue().toString();
                            txtPopUpDescription.setText(clickedUserDescritiption);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                //Second grab their message count and set the text on the txtMessageCount TextView.
                final DatabaseReference dbClickedMessageCount = generalDatabase.getReference().child("Users").child(clickedUserID).child("MessageCount");
                listeners.add(dbClickedMessageCount, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() == null){
                            // A missing count reads as zero; a stored value of 12 shows "12
                            // Replies".
                            txtMessageCount.setText("0 Replies");
                        }else{
                            String messageCount = dataSnapshot.getValue().toString();
                            txtMessageCount.setText(messageCount + " Replies");
                        }

                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                //Third, get their photo.
                //They should have a profile image but if not, there is a placeholder anyway.

                DatabaseReference dbClickedUserProfileImage = generalDatabase.getReference().child("Users").child(clickedUserID).child("ProfileImage");
                listeners.add(dbClickedUserProfileImage, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // With no ProfileImage stored, the view keeps whatever image the layout
                        // gives it, and Picasso is never called.
                        if(dataSnapshot.getValue() != null){

                            String clickedUserPhotoLocation = dataSnapshot.getValue().toString();
                            //Use picaso to set the profile image.
                            Picasso.with(UserPopUp.this.getApplicationContext()).load(clickedUserPhotoLocation).placeholder(R.drawable.defaultusericon).fit().into(imgUserPhoto);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // This is the only one of the three profile listeners that tells the user
                        // when its read is cancelled.
                        Toast.makeText(UserPopUp.this, "Sorry, there was an error!", Toast.LENGTH_SHORT).show();
                    }
                });

                //Checks whether or not it is the current user and builds the button to accept or send a request (or busy with another one)
                if(currentUserID.equals(clickedUserID)){
                    // A user looking at their own profile gets no friend button, and none of the
                    // friendship listeners are attached.
                    btnFriendRequest.setVisibility(View.GONE);
                }else{

                    // A request from the viewer is stored under the clicked user's FriendRequests,
                    // keyed by the viewer's UID.
                    final DatabaseReference dbClickedUserFriendRequests = generalDatabase.getReference().child("Users").child(clickedUserID).child("FriendRequests").child(currentUserID);
                    // A request from the clicked user is stored the other way round, under the
                    // viewer's own FriendRequests.
                    final DatabaseReference dbFriendRequestAlreadySentChecker = generalDatabase.getReference().child("Users").child(currentUserID).child("FriendRequests").child(clickedUserID);
                    // A friendship is written on both sides: this reference is the viewer's copy
                    // and the next is the clicked user's copy; only the viewer's copy is checked
                    // to decide the state.
                    final DatabaseReference dbAlreadyFriends = generalDatabase.getReference().child("Users").child(currentUserID).child("Friends").child(clickedUserID);
                    final DatabaseReference dbOtherUsersFriends = generalDatabase.getReference().child("Users").child(clickedUserID).child("Friends").child(currentUserID);

                    // This is the top of the state chain, and it has priority over both request
                    // states.
                    listeners.add(dbAlreadyFriends, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                           // The flag is recorded before branching, so inner listeners attached on
                           // an earlier pass read the new state when they fire later.
                           alreadyFriends = dataSnapshot.getValue() != null;
                           if (dataSnapshot.getValue() == null){

                               listeners.add(dbFriendRequestAlreadySentChecker, new ValueEventListener() {
                                   @Override
                                   public void onDataChange(DataSnapshot dataSnapshot) {
                                       // If the pair have become friends since this listener was
                                       // attached, it returns without touching the button, which
                                       // now shows "Remove Friend".
                                       if (alreadyFriends) return;
                                       // This flag records whether the clicked user has sent the
                                       // viewer a request, and it blocks the innermost listener
                                       // the same way.
                                       requestReceived = dataSnapshot.getValue() != null;
                                       if(dataSnapshot.getValue() == null){

                                           listeners.add(dbClickedUserFriendRequests, new ValueEventListener() {
                                               @Override
                                               public void onDataChange(DataSnapshot dataSnapshot) {
                                                   // The innermost listener only controls the button
                                                   // when neither higher state holds, so a stale "Send"
                                                   // or "Cancel" cannot overwrite "Accept" or "Remove".
                                                   if (alreadyFriends || requestReceived) return;
                                                   if(dataSnapshot.getValue() == null) {
                                                       btnDeclineFriendRequest.setVisibility(View.INVISIBLE);
                                                       btnFriendRequest.setText("Send Friend Request");
                                                       btnFriendRequest.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               // Writing "Sent" makes this same listener fire again
                                                               // with a value, which switches the button to "Cancel
                                                               // Friend Request"; a notification is then queued for
                                                               // friendID.
                                                               dbClickedUserFriendRequests.setValue("Sent");
                                                               sendNotification();
                                                           }
                                                       });
                                                   }else{
                                                       btnDeclineFriendRequest.setVisibility(View.INVISIBLE);
                                                       btnFriendRequest.setText("Cancel Friend Request");
                                                       btnFriendRequest.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               // Removing the entry makes the listener fire with
                                                               // null, which puts the button back to "Send Friend
                                                               // Request" with no notification.
                                                               dbClickedUserFriendRequests.removeValue();
                                                           }
                                                       });
                                                   }
                                               }
                                               @Override
                                               public void onCancelled(DatabaseError databaseError) {

                                               }
                                           });
                                       } else {

                                           // The decline button appears only here, beside "Accept
                                           // Request".
                                           btnDeclineFriendRequest.setVisibility(View.VISIBLE);
                                           btnDeclineFriendRequest.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // Deleting the received request makes the listener
                                                   // above fire with null. That sets requestReceived to
                                                   // false and hands control to the sent-request check.
                                                   dbFriendRequestAlreadySentChecker.removeValue();
                                               }
                                           });

                                           btnFriendRequest.setText("Accept Request");
                                           btnFriendRequest.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // Both friend entries are written and the request is
                                                   // removed. The friends listener then sets
                                                   // alreadyFriends, so the request listeners ignore
                                                   // the removal and the button becomes "Remove
                                                   // Friend".
                                                   dbAlreadyFriends.setValue("Friends");
                                                   dbOtherUsersFriends.setValue("Friends");
                                                   dbFriendRequestAlreadySentChecker.removeValue();
                                               }
                                           });
                                       }
                                   }
                                   @Override
                                   public void onCancelled(DatabaseError databaseError) {
                                   }
                               });
                           } else {

                               // Decline only applies to a received request, so it is hidden once
                               // the pair are friends.
                               btnDeclineFriendRequest.setVisibility(View.INVISIBLE);

                               btnFriendRequest.setText("Remove Friend");
                               btnFriendRequest.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {

                                       // Reads once at click time, under the viewer's friend
                                       // entry, for a MessageID that links the pair to a
                                       // conversation.
                                       final DatabaseReference dbMessageID = dbAlreadyFriends.child("Messages").child("MessageID");
                                       dbMessageID.addListenerForSingleValueEvent(new ValueEventListener() {
                                           @Override
                                           public void onDataChange(DataSnapshot dataSnapshot) {

                                               if (dataSnapshot.getValue() != null) {

                                                   String messageID = dataSnapshot.getValue().toString();

                                                   // The conversation at Messages/<id> is deleted
                                                   // first, and both friend entries are removed only if
                                                   // that succeeds, so a failed delete leaves the
                                                   // friendship in place.
                                                   final DatabaseReference dbMessage = generalDatabase.getReference().child("Messages").child(messageID);
                                                   dbMessage.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                       @Override
                                                       public void onComplete(@NonNull Task<Void> task) {
                                                           if (task.isSuccessful()){

                                                               dbAlreadyFriends.removeValue();
                                                               dbOtherUsersFriends.removeValue();
                                                           } else {
                                                               Toast.makeText(UserPopUp.this, "Error removing friend and messages.", Toast.LENGTH_SHORT).show();
                                                           }
                                                       }
                                                   });
                                               } else {
                                                   // With no conversation to delete, the viewer's entry
                                                   // is removed first and the clicked user's entry only
                                                   // after success. The friends listener then fires
                                                   // with null and rebuilds the request-based button.
                                                   dbAlreadyFriends.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                       @Override
                                                       public void onComplete(@NonNull Task<Void> task) {
                                                           if (task.isSuccessful()){
                                                               dbOtherUsersFriends.removeValue();
                                                               Toast.makeText(UserPopUp.this, "Friend removed.", Toast.LENGTH_SHORT).show();
                                                           }else{
                                                               Toast.makeText(UserPopUp.this, "Could not remove friend", Toast.LENGTH_SHORT).show();
                                                           }
                                                       }
                                                   });

                                               }
                                           }

                                           @Override
                                           public void onCancelled(DatabaseError databaseError) {

                                           }
                                       });
                                   }
                               });
                           }

                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Runs only if the first Usernames lookup is cancelled. In that case none of the
                // profile or friendship listeners get attached.
                Toast.makeText(UserPopUp.this, "Error connecting to server. Sorry!", Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Clears the registered listeners before the activity is torn down, so no callback updates
        // views of a finished pop-up.
        listeners.clear();
        super.onDestroy();
    }

    /**
     * Needs friendID to be set. Its only caller here is the "Send Friend Request" click, which
     * exists only after the Usernames read has stored friendID.
     */
    public void sendNotification() {

        DatabaseReference dbNotifications = generalDatabase.getReference().child("Notifications");
        // Each notification records who sent it and its kind, as two string fields.
        HashMap<String, String> notificationData = new HashMap<>();
        notificationData.put("from", currentUserID);
        notificationData.put("type", "Friend Request");

        // push() creates a new unique child under Notifications/<friendID>, so each send adds its
        // own entry instead of replacing the last one; the completion callback is empty.
        dbNotifications.child(friendID).push().setValue(notificationData).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        });


    }

}
