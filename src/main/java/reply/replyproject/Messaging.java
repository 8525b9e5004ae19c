/*
 * RUNS A ONE-TO-ONE CHAT SCREEN BETWEEN THE SIGNED-IN USER AND THE FRIEND WHOSE ID ARRIVES IN THE
 * INTENT, BACKED BY FIREBASE REALTIME DATABASE AND FIREBASE STORAGE. A VALUE LISTENER ON THE
 * USER'S SHARED CONVERSATION ID DECIDES THE MODE. WITH NO ID, SEND AND PHOTO CLICKS CREATE A NEW
 * CONVERSATION. WITH AN ID, THE CLICKS APPEND TO IT, MESSAGES ARE LOADED IN PAGES OF TEN BY
 * PULL-TO-REFRESH, AND A LastSender LISTENER LOCKS SENDING UNTIL THE FRIEND REPLIES. PHOTO SENDS
 * GO THROUGH THE GALLERY PICKER AND onActivityResult, WHICH UPLOADS THE FILE AND STORES ITS
 * DOWNLOAD URL AS THE MESSAGE VALUE. EVERY SUCCESSFUL SEND ALSO UPDATES BOTH USERS' DateMessaged
 * AND THE SENDER'S MessageCount.
 */
package reply.replyproject;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Messaging extends AppCompatActivity {

    private ListView lstMessages;

    private EditText edtMessage;

    private ImageButton btnSend;
    private ImageView imgSendPhoto, imgProfileImage, imgLock;
    private ImageView imgBackToUserActivity;

    /**
     * CONVERSATION ID READ FROM THE USER'S MessageID NODE. THE MESSAGE QUERY, THE LastSender
     * LISTENER, THE PHOTO STORAGE FOLDER AND onChildRemoved ALL READ IT, SO IT IS SET BEFORE ANY
     * OF THEM ARE REGISTERED.
     */
    private String messagesForArrayAdapter;
    /**
     * KEPT IN STEP WITH THE CONVERSATION'S LastSender. WHILE IT IS TRUE, THE SEND BUTTON SHOWS
     * "WAIT FOR A REPLY" AND THE PHOTO BUTTON DOES NOTHING.
     */
    private boolean senderIsCurrentUser = false;
    private String friendID, currentUserID;

    /**
     * SET BY THE MessageID LISTENER. onActivityResult USES IT TO CHOOSE BETWEEN CREATING A NEW
     * CONVERSATION AND APPENDING A PHOTO TO THE EXISTING ONE.
     */
    private Boolean firstMessage = true;
    /**
     * PUSH KEY THAT IS BOTH THE STORAGE FOLDER OF THE FIRST PHOTO AND THE NEW CONVERSATION ID
     * WRITTEN FOR BOTH USERS AFTER THAT PHOTO UPLOADS.
     */
    private String randomPhotoMessages;

    /**
     * SET BY A PHOTO CLICK JUST BEFORE THE PICKER RETURNS, THEN READ IN onActivityResult AS THE
     * UPLOAD TARGET.
     */
    private StorageReference imagePath;

    /**
     * REQUEST CODE OF THE GALLERY PICK. onActivityResult UPLOADS ONLY WHEN THE RESULT CARRIES THIS
     * CODE.
     */
    private static final int GALLERY_INT = 2;
    /**
     * ONE PUSH KEY THAT NAMES THE UPLOADED FILE IN STORAGE AND ALSO THE NEW MESSAGE NODE IN AN
     * EXISTING CONVERSATION.
     */
    private String imagePushValue;
    private ProgressDialog uploadingImage;

    //SERVICES
    private FirebaseAuth auth;
    private FirebaseDatabase dbGeneral;
    private FirebaseStorage imageStorage;

    //MESSAGE LOADING
    private SwipeRefreshLayout swipeLayout;
    /**
     * PAGE SIZE. THE QUERY WINDOW IS mCurrentPage * 10, SO PAGE 1 SHOWS THE LAST 10 MESSAGES AND
     * PAGE 3 THE LAST 30.
     */
    private static final int TOTAL_ITEMS_LOAD = 10;
    /**
     * STARTS AT 1. EACH PULL-TO-REFRESH RAISES IT BY ONE, WIDENING THE WINDOW.
     */
    private int mCurrentPage = 1;
    /**
     * EVERY MESSAGE KEY DELIVERED BY onChildAdded, IN ARRIVAL ORDER. ITS LAST ENTRY IS THE endAt
     * ANCHOR FOR THE NEXT REFRESH.
     */
    private List<String> lastKeysList = new ArrayList<>();
    private String mPrevKey = "";
    private String mLastKey = "";
    /**
     * SAME PATHS AS refMessages AND refMessagesOfFriend. THEY ARE FIELDS SO onActivityResult CAN
     * STORE A NEW CONVERSATION ID FOR BOTH USERS.
     */
    DatabaseReference refFirstPhoto;
    DatabaseReference refFirstPhotoFriend;
    /**
     * COLLECTS THE DATABASE LISTENERS REGISTERED HERE SO onDestroy CAN CLEAR THEM TOGETHER.
     */
    private final DatabaseListeners listeners = new DatabaseListeners();

    @Override
    public void onBackPressed() {
         //THE BACK BUTTON IS DISABLED ON THIS SCREEN.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);

        // THE FRIEND'S USER ID. THE STARTING INTENT MUST CARRY EXTRAS, BECAUSE getExtras() RETURNS
        // NULL WITHOUT THEM AND THIS LINE THEN THROWS.
        friendID = getIntent().getExtras().getString("userValues");

        auth = FirebaseAuth.getInstance();
        dbGeneral = FirebaseDatabase.getInstance();
        imageStorage = FirebaseStorage.getInstance();

        // NEEDS A SIGNED-IN USER. getCurrentUser() RETURNS NULL WHEN NOBODY IS SIGNED IN.
        currentUserID = auth.getCurrentUser().getUid();

        edtMessage = (EditText)findViewById(R.id.edtMessage);
        imgProfileImage = (ImageView)findViewById(R.id.imgProfileImage);
        imgLock = (ImageView)findViewById(R.id.imgLock);
        imgSendPhoto = (ImageView)findViewById(R.id.imgSendPhoto);

        btnSend = (ImageButton)findViewById(R.id.btnSend);

        uploadingImage = new ProgressDialog(this);

        //FRIENDS IMAGE
        DatabaseReference refFriendProfileImage = dbGeneral.getReference().child("Users").child(friendID).child("ProfileImage");
        // KEEPS THIS NODE CACHED IN THE LOCAL DATABASE, SO THE IMAGE URL IS AVAILABLE OFFLINE TOO.
        refFriendProfileImage.keepSynced(true);

        listeners.add(refFriendProfileImage, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //SET OTHER USER'S PROFILE IMAGE
                if(dataSnapshot.getValue() != null){
                    final String friendPhotoID = dataSnapshot.getValue().toString();
                    // TRIES PICASSO'S LOCAL CACHE ONLY, BECAUSE NetworkPolicy.OFFLINE FORBIDS THE
                    // NETWORK. ON A CACHE MISS, onError LOADS THE SAME URL AGAIN OVER THE NETWORK.
                    Picasso.with(Messaging.this).load(friendPhotoID).networkPolicy(NetworkPolicy.OFFLINE).tag(Messaging.this).placeholder(R.drawable.defaultusericon).fit().into(imgProfileImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            Picasso.with(Messaging.this).load(friendPhotoID).fit().into(imgProfileImage);
                        }
                    });
                }
                else{
                    // NO ProfileImage VALUE STORED, SO THE DEFAULT ICON IS SHOWN INSTEAD.
                    Picasso.with(Messaging.this).load(R.drawable.defaultusericon).fit().into(imgProfileImage);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //LIST OF THE MESSAGES
        lstMessages = (ListView)findViewById(R.id.lstMessages);
        // EACH ITEM ADDED TO THIS ADAPTER IS THE STRING friendID + MESSAGE KEY BUILT IN
        // loadMessages.
        final ArrayAdapter messageAdapter = new MessageArrayAdapter(this);
        lstMessages.setAdapter(messageAdapter);

        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);

        //DATABASE REFERENCES
        final DatabaseReference refMessages = dbGeneral.getReference().child("Users").child(currentUserID).child("Friends").child(friendID).child("Messages").child("MessageID");
        refMessages.keepSynced(true);
        final DatabaseReference refMessagesOfFriend = dbGeneral.getReference().child("Users").child(friendID).child("Friends").child(currentUserID).child("Messages").child("MessageID");
        refMessagesOfFriend.keepSynced(true);
        final DatabaseReference refMessageStorage = dbGeneral.getReference().child("Messages");
        refMessageStorage.keepSynced(true);
        final DatabaseReference refDateMessaged = dbGeneral.getReference().child("Users").child(currentUserID).child("Friends").child(friendID).child("DateMessaged");

        refFirstPhoto = dbGeneral.getReference().child("Users").child(currentUserID).child("Friends").child(friendID).child("Messages").child("MessageID");
        refFirstPhotoFriend = dbGeneral.getReference().child("Users").child(friendID).child("Friends").child(currentUserID).child("Messages").child("MessageID");

    /*
    DETERMINES WHETHER THERE ARE ANY MESSAGES BETWEEN THE TWO USERS.
    IF THERE ARE NONE, THE FIRST MESSAGE CREATES A NEW MESSAGE ID.
     */
        listeners.add(refMessages, new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // THIS FIRES ONCE WITH THE CURRENT VALUE AND AGAIN ON EVERY CHANGE. EACH TIME IT
                // INSTALLS NEW CLICK HANDLERS, AND setOnClickListener REPLACES THE PREVIOUS ONES.
                // SO WHEN THE FIRST SEND WRITES refMessages, THIS RUNS AGAIN WITH A VALUE AND
                // SWITCHES THE SCREEN TO THE EXISTING-CONVERSATION HANDLERS.
                if(dataSnapshot.getValue() == null){
                    firstMessage = true;

                    imgSendPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(ContextCompat.checkSelfPermission(Messaging.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                                //REFERENCE FOR THE PHOTOS FOR MESSAGES FOR THE STORAGE.
                                randomPhotoMessages = refFirstPhoto.push().getKey();
                                // A SECOND PUSH KEY, USED AS THE FILE NAME INSIDE THE NEW
                                // CONVERSATION'S FOLDER.
                                String randomKeyPhoto = refFirstPhoto.push().getKey();
                                imagePath = imageStorage.getReference().child("PhotosForMessages").child(randomPhotoMessages).child(randomKeyPhoto);

                                // imagePath IS ALREADY SET HERE, SO THE UPLOAD IN onActivityResult
                                // HAS A TARGET.
                                InvokeGallarey();
                            }
                            else if(ContextCompat.checkSelfPermission(Messaging.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                                // ONLY ASKS FOR THE PERMISSION, WITH REQUEST CODE 1. THE GALLERY
                                // DOES NOT OPEN ON THIS CLICK.
                                ActivityCompat.requestPermissions(Messaging.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                            }
                        }
                    });

                    btnSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // TEXT OF SPACES ONLY IS NOT EMPTY AND PASSES THIS CHECK.
                            if(edtMessage.getText() == null || edtMessage.getText().toString().equals("")){
                                Toast.makeText(Messaging.this, "Please enter a message.", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                //NEW MESSAGE ID SHARED BY BOTH USERS.
                                String randomMessage = refMessages.push().getKey();
                                // STORES THE SAME NEW ID FOR BOTH USERS. THIS WRITE ALSO
                                // RE-TRIGGERS THE ENCLOSING LISTENER, WHICH THEN TAKES THE ELSE
                                // BRANCH.
                                refMessages.setValue(randomMessage);
                                refMessagesOfFriend.setValue(randomMessage);

                                // KEY OF THE MESSAGE NODE UNDER Messages/<CONVERSATION>/Messages.
                                String messagePushValue = refMessageStorage.push().getKey();
                                final String message = edtMessage.getText().toString();
                                // dateMessaged RUNS ONLY AFTER THE TEXT IS CONFIRMED WRITTEN. A
                                // FAILED WRITE LEAVES BOTH DateMessaged VALUES UNCHANGED.
                                refMessageStorage.child(randomMessage).child("Messages").child(messagePushValue).child("Value").setValue(message).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if(task.isSuccessful()){
                                            dateMessaged();
                                        }
                                    }
                                });
                                refMessageStorage.child(randomMessage).child("Messages").child(messagePushValue).child("Sender").setValue(currentUserID);

                                // MARKING THIS USER AS LastSender LOCKS FURTHER SENDS THROUGH THE
                                // LastSender LISTENER UNTIL THE FRIEND SENDS.
                                refMessageStorage.child(randomMessage).child("LastSender").setValue(currentUserID);
                                // THE CONVERSATION STARTS WITH A COUNT OF 1. LATER SENDS RAISE IT
                                // BY TRANSACTION.
                                refMessageStorage.child(randomMessage).child("MessageCount").setValue(1);

                                // RAISES THE SENDER'S OWN TOTAL AT Users/<ID>/MessageCount. THIS
                                // RUNS RIGHT AWAY, NOT AFTER THE WRITE COMPLETES.
                                messageIncrease();

                                edtMessage.setText("");
                            }
                        }
                    });
                }
                else{
                    firstMessage = false;

                    //SUCH VALUE WILL CONTAIN THE MESSAGE ID WHERE THE TWO USERS ARE MESSAGING EACH OTHER.
                    messagesForArrayAdapter = dataSnapshot.getValue().toString();

                    // THE LOCK ICON AND senderIsCurrentUser FOLLOW WHOEVER SENT LAST. A MISSING
                    // LastSender LEAVES BOTH AS THEY WERE.
                    listeners.add(refMessageStorage.child(messagesForArrayAdapter).child("LastSender"), new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.getValue() != null){
                                final String lastSender = dataSnapshot.getValue().toString();
                                if(lastSender.equals(currentUserID)){
                                    imgLock.setImageResource(R.drawable.lockedicon);
                                    senderIsCurrentUser = true;
                                }
                                else{
                                    imgLock.setImageResource(R.drawable.unlockedicon);
                                    senderIsCurrentUser = false;
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    //DATABASE REFERENCE FOR THE SPECIFIC MESSAGES BETWEEN USERS.
                    final DatabaseReference refMessageLoad = refMessageStorage.child(messagesForArrayAdapter).child("Messages");
                    // DOES NOT CHANGE WHAT THE QUERY RETURNS. IT ONLY KEEPS THE CONVERSATION'S
                    // MESSAGES CACHED LOCALLY.
                    refMessageLoad.keepSynced(true);

                    //QUERY TO GET THE LATEST MESSAGES.
                    Query messageQuery = refMessageLoad.limitToLast(mCurrentPage * TOTAL_ITEMS_LOAD);
                    messageQuery.keepSynced(true);

                    // THE FIRST PAGE, WITH mCurrentPage AT 1, SO THE WINDOW IS THE LAST 10
                    // MESSAGES.
                    loadMessages(messageAdapter, messageQuery);
                    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // FOR EXAMPLE, GOING FROM PAGE 1 TO PAGE 2 RAISES THE WINDOW FROM 10
                            // TO 20 MESSAGES.
                            mCurrentPage++;
                            // THE NEW QUERY DELIVERS ITS WHOLE WINDOW AGAIN THROUGH onChildAdded.
                            // WITHOUT THIS CLEAR, THE ROWS ALREADY SHOWN WOULD APPEAR TWICE.
                            messageAdapter.clear();

                            // THE LAST KEY RECEIVED IS THE ANCHOR. endAt
                            // INCLUDES THAT KEY. THIS NEEDS AT LEAST ONE LOADED MESSAGE, BECAUSE
                            // WITH AN EMPTY lastKeysList, get(size() - 1) THROWS.
                            Query messageQuery = refMessageLoad.orderByKey().endAt(lastKeysList.get(lastKeysList.size() - 1)).limitToLast(mCurrentPage*TOTAL_ITEMS_LOAD);
                            messageQuery.keepSynced(true);

                            loadMessages(messageAdapter, messageQuery);
                        }
                    });

                    imgSendPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(ContextCompat.checkSelfPermission(Messaging.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                                // WHILE LOCKED BECAUSE THIS USER SENT LAST, A PHOTO CLICK DOES
                                // NOTHING.
                                if(senderIsCurrentUser){

                                }
                                else{
                                    // THE PICKER RETURNS ASYNCHRONOUSLY, SO THE TWO ASSIGNMENTS
                                    // BELOW STILL FINISH BEFORE onActivityResult READS imagePath
                                    // AND imagePushValue.
                                    InvokeGallarey();

                                    //RANDOM KEY FOR THE IMAGE
                                    imagePushValue = refMessageStorage.push().getKey();

                                    //STORAGE REFERENCE FOR THE PHOTOS USED BETWEEN THE TWO USERS TALKING WITH EACH OTHER
                                    imagePath = imageStorage.getReference().child("PhotosForMessages").child(messagesForArrayAdapter).child(imagePushValue);
                                }
                            }
                            else if(ContextCompat.checkSelfPermission(Messaging.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                                ActivityCompat.requestPermissions(Messaging.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                            }
                        }
                    });

                    btnSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // THE LOCK IS CHECKED BEFORE EMPTINESS, SO A LOCKED USER WITH EMPTY
                            // TEXT SEES "WAIT FOR A REPLY".
                            if(edtMessage.getText() == null || edtMessage.getText().toString().equals("") || senderIsCurrentUser){
                                if(senderIsCurrentUser){
                                    Toast.makeText(Messaging.this, "Wait for a reply", Toast.LENGTH_SHORT).show();
                                }
                                else if(edtMessage.getText().toString().equals("")){
                                    Toast.makeText(Messaging.this, "Please enter a message.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            else{
                                //SCROLL TO THE BOTTOM OF THE LISTVIEW SO THE USER WILL SEE THE NEW MESSAGES
                                lstMessages.smoothScrollToPosition(lstMessages.getCount() - 1);

                                // THE CONVERSATION ID FROM THE SNAPSHOT CAPTURED WHEN THESE
                                // HANDLERS WERE INSTALLED, THE SAME VALUE AS
                                // messagesForArrayAdapter.
                                String messageID = dataSnapshot.getValue().toString();
                                String messagePushValue = refMessageStorage.push().getKey();
                                final String message = edtMessage.getText().toString();
                                // THE DATE AND THE SENDER'S TOTAL CHANGE ONLY AFTER THE TEXT IS
                                // CONFIRMED WRITTEN.
                                refMessageStorage.child(messageID).child("Messages").child(messagePushValue).child("Value").setValue(message).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if(task.isSuccessful()){
                                            dateMessaged();
                                            messageIncrease();
                                        }
                                    }
                                });
                                //KEEP THE NEW MESSAGE SYNCED
                                refMessageStorage.child(messageID).child("Messages").child(messagePushValue).child("Value").keepSynced(true);
                                refMessageStorage.child(messageID).child("Messages").child(messagePushValue).child("Sender").setValue(currentUserID);
                                refMessageStorage.child(messageID).child("Messages").child(messagePushValue).child("Sender").keepSynced(true);

                                // LOCKS THIS USER UNTIL THE FRIEND REPLIES.
                                refMessageStorage.child(messageID).child("LastSender").setValue(currentUserID);
                                // THE TRANSACTION READS AND WRITES THE CONVERSATION COUNT
                                // ATOMICALLY, SO SENDS FROM BOTH USERS AT ONCE ARE BOTH COUNTED. A
                                // STORED 4 BECOMES 5, AND A MISSING VALUE IS SET TO 0.
                                refMessageStorage.child(messageID).child("MessageCount").runTransaction(new Transaction.Handler() {
                                    @Override
                                    public Transaction.Result doTransaction(MutableData mutableData) {
                                        Long value = mutableData.getValue(Long.class);

                                        if(value == null){
                                            mutableData.setValue(0);
                                        }
                                        else{
                                            mutableData.setValue(value + 1);
                                        }

                                        return Transaction.success(mutableData);
                                    }

                                    @Override
                                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                                    }
                                });

                                edtMessage.setText("");
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // THE BACK KEY IS DISABLED, SO THIS IMAGE IS THE WAY OUT. IT OPENS UserActivity AND
        // FINISHES THIS SCREEN.
        imgBackToUserActivity = (ImageView)findViewById(R.id.imgBackToUserActivity);
        imgBackToUserActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Messaging.this, UserActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // RUNS BEFORE super.onDestroy(), SO THE REGISTERED LISTENERS ARE CLEARED WHILE THE
        // ACTIVITY IS STILL VALID.
        listeners.clear();
        super.onDestroy();
    }

    /**
     * ATTACHES A CHILD LISTENER TO THE QUERY. EACH MESSAGE IS ADDED TO THE ADAPTER AS friendID
     * FOLLOWED BY THE MESSAGE KEY. THE FIRST PAGE'S LISTENER STAYS FOR NEW MESSAGES, AND EACH
     * PULL REPLACES THE LISTENER OF THE PULL BEFORE IT.
     */
    private void loadMessages(final ArrayAdapter messageAdapter, Query messageQuery){
        // THE FLAG IS TRUE ONLY FOR REFRESH PAGES, FROM PAGE 2 UP. THE INITIAL LOAD PASSES FALSE.
        listeners.add(mCurrentPage > 1, messageQuery, new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getValue() != null){
                    String messageKey = dataSnapshot.getKey().toString();

                    // EVERY DELIVERED KEY IS APPENDED. AFTER A REFRESH THE SAME KEYS ARE ADDED
                    // AGAIN, AND THE LAST ENTRY IS THE NEWEST KEY RECEIVED.
                    lastKeysList.add(messageKey);

                    mLastKey = messageKey;
                    mPrevKey = messageKey;

                    System.out.println(lastKeysList.get(lastKeysList.size() - 1));

                    // THE ROW TEXT JOINS THE FRIEND ID AND THE MESSAGE KEY. FOR EXAMPLE, FRIEND
                    // "f1" AND KEY "-k9" GIVE "f1-k9". onChildRemoved REMOVES BY THE SAME STRING.
                    messageAdapter.add(friendID + messageKey);

                    // ONLY PAGE 1 SCROLLS TO THE NEWEST ROW, SO AFTER A REFRESH THE USER STAYS
                    // AMONG THE OLDER MESSAGES.
                    if(mCurrentPage <= 1){
                        lstMessages.smoothScrollToPosition(lstMessages.getCount() - 1);
                    }

                    // STOPS THE PULL-TO-REFRESH SPINNER ONCE ANY CHILD ARRIVES.
                    swipeLayout.setRefreshing(false);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //READS THE REMOVED MESSAGE VALUE FROM THE DATABASE ONCE. A MESSAGE THAT ONLY LEFT
                //THE QUERY'S WINDOW STILL HAS ONE, AND ITS ROW IS REMOVED.
                String messageRemoved = dataSnapshot.getKey().toString();

                // THE LOOKUP USES messagesForArrayAdapter, SO IT TARGETS THE CONVERSATION LOADED
                // LAST.
                final DatabaseReference refRemovedMessage = dbGeneral.getReference().child("Messages").child(messagesForArrayAdapter).child("Messages").child(messageRemoved).child("Value");
                refRemovedMessage.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.getValue() != null){
                            // ArrayAdapter.remove DROPS THE FIRST MATCHING ROW AND REFRESHES THE
                            // LIST.
                            messageAdapter.remove(friendID + messageRemoved);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * OPENS A PICKER LIMITED TO IMAGES. THE CHOSEN URI COMES BACK IN onActivityResult WITH REQUEST
     * CODE GALLERY_INT.
     */
    private void InvokeGallarey(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        startActivityForResult(intent, GALLERY_INT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // THE DIALOG IS SHOWN FOR EVERY RESULT, INCLUDING A CANCELLED PICK. EACH BRANCH BELOW
        // DISMISSES IT.
        uploadingImage.setTitle("Sending");
        uploadingImage.setMessage("We're sending the image!");
        uploadingImage.show();

        // BOTH MUST HOLD. A CANCELLED PICK OR ANOTHER REQUEST CODE ONLY CLOSES THE DIALOG.
        if(resultCode == RESULT_OK && requestCode == GALLERY_INT) {
            Uri uri = data.getData();

            // UPLOADS TO THE STORAGE PATH SET BY THE PHOTO CLICK THAT OPENED THE PICKER.
            imagePath.putFile(uri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                    if(task.isSuccessful()){
                        // THE DOWNLOAD URL, NOT THE IMAGE, IS STORED AS THE MESSAGE Value. A PHOTO
                        // IS THEREFORE A NORMAL MESSAGE WHOSE TEXT IS A URL.
                        String imageUrl = task.getResult().getDownloadUrl().toString();
                        if(firstMessage){
                            //SAVE THE NEW MESSAGE ID FOR BOTH USERS.
                            refFirstPhoto.setValue(randomPhotoMessages);
                            // THESE WRITES FIRE THE MessageID LISTENER IN onCreate, WHICH THEN
                            // LOADS THE NEW CONVERSATION.
                            refFirstPhotoFriend.setValue(randomPhotoMessages);

                            //WHEN THERE IS NO MESSAGE, A NEW CHILD UNDER MESSAGES WILL BE FORMED USING THE CHILDS KEY.
                            DatabaseReference refFirstPhotoMessage = dbGeneral.getReference().child("Messages");
                            // KEY OF THE PHOTO'S MESSAGE NODE, SEPARATE FROM THE STORAGE FILE
                            // NAME.
                            String photoPushValue = refFirstPhotoMessage.push().getKey();

                            // THE CONVERSATION ID IS THE SAME KEY AS THE STORAGE FOLDER, SO THE
                            // UPLOADED FILE AND THE CONVERSATION SHARE ONE NAME.
                            refFirstPhotoMessage.child(randomPhotoMessages).child("Messages").child(photoPushValue).child("Value").setValue(imageUrl).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful()){
                                        dateMessaged();
                                    }
                                }
                            });
                            refFirstPhotoMessage.child(randomPhotoMessages).child("Messages").child(photoPushValue).child("Sender").setValue(currentUserID);
                            // LastSender AND A COUNT OF 1 MATCH THE FIRST TEXT MESSAGE PATH, SO A
                            // CONVERSATION STARTED BY A PHOTO IS LOCKED IN THE SAME WAY.
                            refFirstPhotoMessage.child(randomPhotoMessages).child("LastSender").setValue(currentUserID);
                            refFirstPhotoMessage.child(randomPhotoMessages).child("MessageCount").setValue(1);
                            messageIncrease();

                            uploadingImage.dismiss();
                        }
                        else{
                            final DatabaseReference refPhotoMessage = dbGeneral.getReference().child("Messages");
                            // imagePushValue IS REUSED AS THE MESSAGE KEY, SO THE NODE AND THE
                            // STORED FILE SHARE ONE NAME.
                            refPhotoMessage.child(messagesForArrayAdapter).child("Messages").child(imagePushValue).child("Value").setValue(imageUrl).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful()){
                                        dateMessaged();
                                        messageIncrease();
                                    }
                                }
                            });
                            refPhotoMessage.child(messagesForArrayAdapter).child("Messages").child(imagePushValue).child("Sender").setValue(currentUserID);

                            // LOCKS THIS USER UNTIL THE FRIEND REPLIES, AS A TEXT SEND DOES.
                            refPhotoMessage.child(messagesForArrayAdapter).child("LastSender").setValue(currentUserID);

                            //COUNT OF THE MESSAGES IN THE MESSAGEAREA, INCREMENTED BY ONE.
                            dbGeneral.getReference().child("Messages").child(messagesForArrayAdapter).child("MessageCount").runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(MutableData mutableData) {
                                    Long value = mutableData.getValue(Long.class);

                                    if(value == null){
                                        // A MISSING COUNT BECOMES 0, AND AN EXISTING ONE GOES UP
                                        // BY ONE, FOR EXAMPLE 7 TO 8.
                                        mutableData.setValue(0);
                                    }
                                    else{
                                        mutableData.setValue(value + 1);
                                    }

                                    return Transaction.success(mutableData);
                                }

                                @Override
                                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                                }
                            });

                            uploadingImage.dismiss();
                        }

                    }
                    else{
                        // ON A FAILED UPLOAD NOTHING IS WRITTEN TO THE DATABASE, AND THE USER SEES
                        // A TOAST.
                        uploadingImage.dismiss();
                        Toast.makeText(Messaging.this, "The image could not be sent.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else{
            uploadingImage.dismiss();
        }
    }

    /**
     * CALLED ONLY FROM SUCCESSFUL MESSAGE WRITES. IT STAMPS BOTH USERS' COPIES OF THE FRIENDSHIP
     * WITH THE SAME FORMATTED STRING.
     */
    private void dateMessaged(){
        DatabaseReference refCurrentUserDateMessaged = dbGeneral.getReference().child("Users").child(currentUserID).child("Friends").child(friendID).child("Messages").child("DateMessaged");
        DatabaseReference refFriendDateMessaged = dbGeneral.getReference().child("Users").child(friendID).child("Friends").child(currentUserID).child("Messages").child("DateMessaged");

        //THE TIMESTAMP IS NEGATED BEFORE IT IS FORMATTED AND SAVED FOR BOTH USERS. THE NEGATED TIME IS
        //THE MAIN PAGE'S SORT KEY: IT PUTS THE CONVERSATION MESSAGED LAST FIRST.
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Long timeStamp = -1 * new Date().getTime();

        // SimpleDateFormat.format(Object) ACCEPTS A Number AND TREATS IT AS MILLISECONDS SINCE THE
        // EPOCH. THE NEGATIVE VALUE IS FORMATTED AS A DATE BEFORE 1970.
        String date = sdfDate.format(timeStamp);

        refCurrentUserDateMessaged.setValue(date);
        // THE TWO WRITES ARE INDEPENDENT. ONE CAN SUCCEED WHILE THE OTHER FAILS.
        refFriendDateMessaged.setValue(date);
    }

    /**
     * RAISES A PER-USER TOTAL OF SENT MESSAGES, KEPT APART FROM THE PER-CONVERSATION MessageCount.
     */
    private void messageIncrease(){
        DatabaseReference refCurrentUserMessageCount = dbGeneral.getReference().child("Users").child(currentUserID).child("MessageCount");

        // A TRANSACTION, SO SENDS FROM SEVERAL DEVICES DO NOT OVERWRITE EACH OTHER'S INCREMENTS.
        refCurrentUserMessageCount.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long value = mutableData.getValue(Long.class);
                if(value == null){
                    // UNLIKE THE CONVERSATION COUNT, A MISSING TOTAL STARTS AT 1, SO THE FIRST
                    // CALL RECORDS ONE MESSAGE. A STORED 7 BECOMES 8.
                    mutableData.setValue(1);
                }
                else{
                    mutableData.setValue(value + 1);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

            }
        });
    }
}
