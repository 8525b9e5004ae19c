/*
 * Renders each friend's username as a row with a reply counter and a profile photo, filled in
 * asynchronously from the Realtime Database. For a row, the name is resolved once through
 * Usernames/<name> to a user id; with that id a live listener on the current user's
 * Friends/<id>/Messages/MessageID drives the counter, and another on Users/<id>/ProfileImage
 * drives the photo, loaded with Picasso. Live listeners go into the DatabaseListeners object
 * passed in by the owning screen, which clears it in its onDestroy.
 */
package reply.replyproject;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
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

public class FriendsListArrayAdapter extends ArrayAdapter<String> {

    private TextView txtFriendUsername;
    private FirebaseDatabase dbgeneral;
    private DatabaseReference refUsersIdDatabase, refFriendDatabase, refMessagerList;
    private DatabaseReference refMessages;
    private String friendsID;
    private Typeface msyi, typo;
    /**
     * Supplied by the caller and shared with it; this adapter only adds to it.
     */
    private final DatabaseListeners listeners;

    public FriendsListArrayAdapter (@NonNull Context context, DatabaseListeners listeners) {
        super ( context, R.layout.custom_friendslist_row );
        this.listeners = listeners;
    }

    @NonNull
    @Override
    public View getView ( int position, View convertView, ViewGroup parent ) {
        // Each call inflates a new row, and its listeners replace those of the earlier row for the
        // same friend. convertView is ignored.
        View customView = LayoutInflater.from ( getContext () ).inflate ( R.layout.custom_friendslist_row, parent, false );

        msyi = Typeface.createFromAsset ( customView.getContext ().getAssets (), "fonts/msyi.ttf" );

        typo = Typeface.createFromAsset ( customView.getContext ().getAssets (), "fonts/typo.otf" );

        txtFriendUsername = ( TextView ) customView.findViewById ( R.id.txtFriendUsername );
        txtFriendUsername.setTypeface ( typo );

        // Final locals, because the callbacks below write to this row's views after getView has
        // returned.
        final TextView txtMessageCount = ( TextView ) customView.findViewById ( R.id.txtMessageCount );
        txtMessageCount.setTypeface ( msyi );

        final ImageView imgFriendList = ( ImageView ) customView.findViewById ( R.id.imgFriendList );

        // The username added by FriendsActivity; it doubles as a database key in the read below.
        String currentFriendUsername = getItem ( position );

        final FirebaseAuth auth = FirebaseAuth.getInstance ();

        // Read on every call and requires a signed-in user, since getCurrentUser returns null
        // otherwise.
        final String currentUserId = auth.getCurrentUser ().getUid ();

        dbgeneral = FirebaseDatabase.getInstance ();

        txtFriendUsername.setText ( currentFriendUsername );

        refUsersIdDatabase = dbgeneral.getReference ().child ( "Usernames" ).child ( currentFriendUsername );

        // The chain is name -> id -> message id -> reply count, and name -> id -> photo. The id is
        // read once; the inner levels stay attached until the screen is destroyed.
        refUsersIdDatabase.addListenerForSingleValueEvent ( new ValueEventListener () {
            @Override
            public void onDataChange ( DataSnapshot dataSnapshot ) {
                // A username with no Usernames entry leaves the row as it is.
                if ( dataSnapshot.getValue () == null ) {
                    return;
                }
                // friendsID and the ref fields are shared by all rows, but each is read within the
                // same callback that set it, so one row's lookup does not carry into another's.
                friendsID = dataSnapshot.getValue ().toString ();



                refMessages = dbgeneral.getReference ().child ( "Users" ).child ( currentUserId ).child ( "Friends" ).child ( friendsID )
                        .child ( "Messages" ).child ( "MessageID" );

                listeners.add ( refMessages, new ValueEventListener () {
                    @Override
                    public void onDataChange ( DataSnapshot dataSnapshot ) {

                        // While no message id is stored the row says "No Messages"; this listener
                        // stays registered and updates the row when one appears.
                        if ( dataSnapshot.getValue () == null ) {
                            txtMessageCount.setText ( "No Messages" );
                        } else {
                            final String messageID = dataSnapshot.getValue ().toString ();
                            // The message id is shown until the count read below arrives and
                            // replaces it.
                            txtMessageCount.setText ( messageID );

                            // Trace: MessageID "m5" leads here to Messages/m5/MessageCount; a
                            // value of 3 shows "3 Replies", a missing value "No Replies".
                            refMessagerList = dbgeneral.getReference ().child ( "Messages" ).child(messageID).child ( "MessageCount" );

                            listeners.add ( refMessagerList, new ValueEventListener () {
                                @Override
                                public void onDataChange ( DataSnapshot dataSnapshot ) {
                                    if ( dataSnapshot.getValue () == null ) {
                                        txtMessageCount.setText ( "No Replies" );
                                    } else {
                                        String messageCount = dataSnapshot.getValue ().toString ();
                                        txtMessageCount.setText ( messageCount + " Replies" );
                                    }

                                }

                                @Override
                                public void onCancelled ( DatabaseError databaseError ) {

                                }
                            } );
                        }
                    }

                    @Override
                    public void onCancelled ( DatabaseError databaseError ) {

                    }
                } );

                refFriendDatabase = dbgeneral.getReference ().child ( "Users" ).child ( friendsID ).child ( "ProfileImage" );
                // Keeps this friend's photo path cached locally even when no listener is attached.
                refFriendDatabase.keepSynced ( true );
                listeners.add ( refFriendDatabase, new ValueEventListener () {
                    @Override
                    public void onDataChange ( DataSnapshot dataSnapshot ) {
                        // With no ProfileImage the ImageView is left as it is.
                        if ( dataSnapshot.getValue () == null ) {

                        } else {
                            // The stored value is passed straight to Picasso.load, so it must be a
                            // URL or path Picasso can load.
                            final String photoID = dataSnapshot.getValue ().toString ();

                            // Try the cached image first, fall back to the network on a miss
                            Picasso.with ( getContext () ).load ( photoID )
                                    .networkPolicy ( NetworkPolicy.OFFLINE )
                                    .tag ( getContext () )
                                    .placeholder ( R.drawable.defaultusericon )
                                    .fit ()
                                    .into ( imgFriendList, new Callback () {
                                        @Override
                                        public void onSuccess () {

                                        }

                                        @Override
                                        public void onError () {
                                            // The retry drops the OFFLINE policy, so Picasso may
                                            // fetch over the network; it has no callback, so a
                                            // second failure is not reported.
                                            Picasso.with ( getContext () ).load ( photoID )
                                                    .placeholder ( R.drawable.defaultusericon )
                                                    .fit ()
                                                    .into ( imgFriendList );
                                        }
                                    } );
                        }
                    }

                    @Override
                    public void onCancelled ( DatabaseError databaseError ) {

                    }
                } );


            }

            @Override
            public void onCancelled ( DatabaseError databaseError ) {

            }
        } );

        // The row is returned at once with only the name and fonts set; the counter and photo fill
        // in as the reads complete.
        return customView;
    }
}
