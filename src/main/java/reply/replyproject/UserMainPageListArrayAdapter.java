/*
 * Draws one main-page row for each friend id the adapter holds, with the friend's username,
 * profile photo and a locked or unlocked icon. Each getView call inflates a fresh row and attaches
 * value listeners for the friend's Username and ProfileImage and for the current user's MessageID
 * with that friend. When a MessageID is present, a further listener on that message's LastSender
 * picks the icon. Every listener is registered through the DatabaseListeners instance passed in by
 * the activity.
 */
package reply.replyproject;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class UserMainPageListArrayAdapter extends ArrayAdapter<String> {
    private Typeface msyi;
    private Typeface typo;
    private FirebaseDatabase dbGeneral;
    private final DatabaseListeners listeners;
    /**
     * The registry is supplied by the caller and kept rather than created here; the row layout
     * passed to super is the same one getView inflates itself.
     */
    public UserMainPageListArrayAdapter(Context context, DatabaseListeners listeners) {
        super(context, R.layout.custom_go_to_messages_row);
        this.listeners = listeners;
    }
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The listeners below capture widgets from this newly inflated view. They replace those
        // of the earlier row for the same friend, so later database changes update this row only.
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.custom_go_to_messages_row, parent, false);
        // Both fonts are loaded from assets on every getView call and stored in fields; only typo
        // is applied, to the username.
        msyi = Typeface.createFromAsset(customView.getContext().getAssets(), "fonts/msyi.ttf");
        typo = Typeface.createFromAsset(customView.getContext().getAssets(), "fonts/typo.otf");
        final TextView txtUserName = (TextView) customView.findViewById(R.id.txtFriendUserName);
        txtUserName.setTypeface(typo);
        final ImageView imgProfileImage = (ImageView) customView.findViewById(R.id.imgProfileImage);
        final ImageView imgLockedOrUnlocked = (ImageView) customView.findViewById(R.id.imgLockedOrUnlocked);
        // The item at this position is a friend's user id, as appended by the activity.
        final String currentFriendID = getItem(position);
        final String currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid().toString();
        dbGeneral = FirebaseDatabase.getInstance();
        final DatabaseReference refCurrentFriendUserName = dbGeneral.getReference().child("Users").child(currentFriendID).child("Username");
        // keepSynced keeps a local copy of the friend's username current, so the row can fill from
        // cache.
        refCurrentFriendUserName.keepSynced(true);
        listeners.add(refCurrentFriendUserName, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    String userName = dataSnapshot.getValue().toString();
                    txtUserName.setText(userName);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        DatabaseReference refCurrentFriendProfileImage = dbGeneral.getReference().child("Users").child(currentFriendID).child("ProfileImage");
        refCurrentFriendProfileImage.keepSynced(true);
        listeners.add(refCurrentFriendProfileImage, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    final String photoID = dataSnapshot.getValue().toString();
                    // Loads from Picasso's cache only at first and falls back to a network load in
                    // onError; unlike the activity's photo, this request is tagged with the
                    // context and shows the default icon while loading.
                    Picasso.with(getContext()).load(photoID).networkPolicy(NetworkPolicy.OFFLINE).tag(getContext()).placeholder(R.drawable.defaultusericon).fit().into(imgProfileImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            Picasso.with(getContext())
                                    .load(photoID)
                                    .placeholder(R.drawable.defaultusericon)
                                    .fit().into(imgProfileImage);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        //Get the message ID, to know the message being written in
        DatabaseReference refMessageId = dbGeneral.getReference().child("Users").child(currentUserID).child("Friends").child(currentFriendID).child("Messages").child("MessageID");
        // MessageID under the current user's entry for this friend names the conversation node
        // under the top-level Messages path.
        listeners.add(refMessageId, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    String mesageID = dataSnapshot.getValue().toString();
                    // LastSender is read from the shared Messages node, so it reflects whichever
                    // of the two users wrote last.
                    final DatabaseReference refLastSenderID = dbGeneral.getReference().child("Messages").child(mesageID).child("LastSender");
                    // Attached again every time MessageID fires, replacing the earlier one.
                    listeners.add(refLastSenderID, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.getValue() != null) {
                                String lastSender = dataSnapshot.getValue().toString();
                                //Locked while the current user sent the last message
                                if(lastSender.equals(currentUserID)) {
                                    imgLockedOrUnlocked.setImageResource(R.drawable.lockedicon);
                                }
                                else {
                                    imgLockedOrUnlocked.setImageResource(R.drawable.unlockedicon);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
                else {
                    // With no MessageID yet, the row shows unlocked, just as it does when the
                    // friend sent the last message.
                    imgLockedOrUnlocked.setImageResource(R.drawable.unlockedicon);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // The row is returned before any listener fires, so its text and images fill in later as
        // the database answers.
        return customView;
    }
}
