package reply.replyproject;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Each item is a message ID of the form "<friendUid>-<messageKey>". A row's sender, username and
 * text are filled in by database callbacks that run after getView has returned.
 */
public class MessageArrayAdapter extends ArrayAdapter<String> {

    //calling the the parent constructor (context) with the custom message row layout
    public MessageArrayAdapter(Context context) {
        super(context, R.layout.custom_message_row);
    }


    //inflating the custom message row so the message shows on the screen
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        //getting the current layout and inflating it into the parent
        LayoutInflater messageArrayLayoutInflator = LayoutInflater.from(getContext());
        // A new view is inflated on every call and convertView is never reused. Each call reads
        // the row's values once, so no listener outlives it.
        final View customView = messageArrayLayoutInflator.inflate(R.layout.custom_message_row, parent, false);

        //getting the message using position passed to find the correct message/messageid
        final String retrievedMessageID = getItem(position);

        //setting  string of messageid and what random string will come from it
        String friendID = "";
        String messagerId = "";


        //getting the current user id to know if message sent was received/sent by current user
        final String currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        //getting length of the uid
        int lengthofUserID = 0;

        //setting the 2 layouts that change based on who send the message to whom
        final LinearLayout blueLayout = (LinearLayout) customView.findViewById(R.id.viewBlue);
        final LinearLayout greenLayout = (LinearLayout) customView.findViewById(R.id.viewGreen);

        //setting the message itself
        final TextView txtMessage = (TextView) customView.findViewById(R.id.txtMessage);

        //setting the header of the message (which is the sender)
        final TextView txtSender = (TextView) customView.findViewById(R.id.txtSender);

        //in case the message which has a https link
        final ImageView messageImage = (ImageView) customView.findViewById(R.id.imgMessage);


        //fomrat of the message id is followed by uid dash messagerid
        for (int i = 0; i < retrievedMessageID.length(); i++) {

            //condition to know it has reached the dash of the messageid
            if (retrievedMessageID.charAt(i) == '-') {

                //once the dash is reached friendID contains the uid part
                break;

                //summing the length of each character/itertaion until dash is met
            } else {
                // Copies characters up to the first dash. For "abc-xyz", friendID becomes "abc"
                // and lengthofUserID 3. With no dash, the whole ID ends up in friendID.
                friendID = friendID + retrievedMessageID.charAt(i);
                lengthofUserID++;
            }
        }

        //continuing from the dash and loading the rest of the message id in
        for (int i = lengthofUserID + 1; i <= retrievedMessageID.length(); i++) {
            // The index is offset by one, so reading starts at the character after the dash.
            // "abc-xyz" gives "xyz", and any later dashes stay in messagerId. With no dash,
            // lengthofUserID equals the length and messagerId stays "".
            messagerId = messagerId + retrievedMessageID.charAt(i - 1);
        }

        //getting an instance of the main firebase database
        final FirebaseDatabase dbGeneral = FirebaseDatabase.getInstance();
        // Final copy so the anonymous listeners below can capture it.
        final String finalMessagerId = messagerId;
        // This row's own sender flag. The sender callback writes it, and the image branch reads
        // it; before that callback it is true.
        final boolean[] currentUser = {true};


        //setting database refernece towards representation of message id (like which 2 people are exchanging messages in general)
        //we're trying to find what message is from who. we know current user and friend id so it saves extra effort to find it this way
        DatabaseReference refMessagingID = dbGeneral.getReference().child("Users")
                .child(currentUserId).child("Friends").child(friendID).child("Messages").child("MessageID");
        // Keeps this node cached locally so the lookup still resolves while offline.
        refMessagingID.keepSynced(true);

        refMessagingID.addListenerForSingleValueEvent(new ValueEventListener() {
            // The stored MessageID names the conversation node under Messages. Nothing in the row
            // fills in until this value is non-null.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                //make sure the snapshot is not null
                if (dataSnapshot.getValue() != null) {

                    //find the message list
                    final String currentMessageList = dataSnapshot.getValue().toString();

                    //find the sender reference of the message
                    DatabaseReference refCurrentSender = dbGeneral.getReference().child("Messages")
                            .child(currentMessageList).child("Messages").child(finalMessagerId).child("Sender");

                    // Sender and text are read inside this callback, once each.
                    refCurrentSender.keepSynced(true);
                    //get the user
                    refCurrentSender.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            //make sure the snapshot this alwya runs is not null
                            if (dataSnapshot.getValue() != null) {

                                //get the sender's uid
                                final String messageSender = dataSnapshot.getValue().toString();

                                //using the uid to get the username of the sender so other users know who said what
                                DatabaseReference refUsernameOfSender = dbGeneral.getReference().child("Users")
                                        .child(messageSender).child("Username");

                                // Not kept synced, unlike the other lookups; a rename shows when the
                                // row is drawn again. A sender with no Username leaves it empty.
                                refUsernameOfSender.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        //get the sender of the message
                                        String usernameOfSender = dataSnapshot.getValue(String.class);

                                        //set it to the txtSender
                                        txtSender.setText(usernameOfSender);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                                //if the messageSender's is also currently loggd in
                                if (messageSender.equals(currentUserId)) {

                                    //make the green layout visible for messages sent by the current user
                                    greenLayout.setVisibility(View.VISIBLE);

                                    //also alter the text towards the right side to differentiate who send it
                                    txtMessage.setGravity(Gravity.RIGHT);
                                    txtSender.setGravity(Gravity.RIGHT);
                                    // The current user's messages align right with a green header.
                                    // Other messages keep default gravity and use the blue layout.
                                    txtSender.setTextColor(customView.getResources().getColor(R.color.colorLightGreen));

                                    // Read by the image branch to decide on right-aligned scaling.
                                    currentUser[0] = true;

                                    //condition to know the target/sender isnt current user
                                } else {

                                    txtSender.setTextColor(customView.getResources().getColor(R.color.colorlightBlue));
                                    blueLayout.setVisibility(View.VISIBLE);


                                    currentUser[0] = false;
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


                    //create a reference towards what the message is in general
                    DatabaseReference refCurrentMessageList = dbGeneral.getReference().child("Messages")
                            .child(currentMessageList).child("Messages").child(finalMessagerId).child("Value");
                    refCurrentMessageList.keepSynced(true);
                    //get the current message
                    refCurrentMessageList.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            //make sure it's not null
                            if (dataSnapshot.getValue() != null) {

                                //set current message object value to message
                                final String message = dataSnapshot.getValue().toString();

                                //set the textview to the message
                                txtMessage.setText(message);

                                // Only text containing this storage host is shown as an image. Any
                                // other text, links included, stays in txtMessage.
                                if (message.contains("https://firebasestorage.googleapis.com")) {

                                    //hide the textview and show the message as an image instead
                                    txtMessage.setVisibility(View.GONE);

                                    ViewGroup.LayoutParams layoutParams = messageImage.getLayoutParams();
                                    // Layout params are in pixels, so the image is a fixed 450×450
                                    // square at every screen density.
                                    layoutParams.width = 450;
                                    layoutParams.height = 450;
                                    messageImage.setLayoutParams(layoutParams);

                                    //setting its scale type based on who sent it


                                    if (currentUser[0]) {
                                        // FIT_END matches the right alignment of the current
                                        // user's own text. The result depends on the sender
                                        // callback having run before this one.
                                        messageImage.setScaleType(ImageView.ScaleType.FIT_END);

                                    } else {
                                        messageImage.setScaleType(ImageView.ScaleType.FIT_START);
                                    }

                                    // Glide loads asynchronously and fills the view when the
                                    // download completes.
                                    Glide.with(getContext()).load(message).into(messageImage);

                                } else {

                                    // Hidden so the text-only rows don't reserve space for an
                                    // image.
                                    messageImage.setVisibility(View.GONE);
                                }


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

            }
        });


        // Returned before any database callback has run; the texts and layouts are filled in
        // afterwards.
        return customView;
    }
}
