/*
 * Draws each username row in the add-friends list with the name and the user's profile photo.
 * getView inflates a row and sets the name. It then reads "Usernames/<name>" once to get the user
 * ID, and after that attaches a lasting listener on "Users/<id>/ProfileImage" that loads the photo
 * URL with Picasso. The lasting listeners are registered with the DatabaseListeners passed in by
 * the activity. The fields written in getView are shared by all rows, while the callbacks draw
 * into the ImageView captured for their own row.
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

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class AddFriendsAdapter extends ArrayAdapter<String> {

    /**
     * Overwritten by every row's lookup; each callback reads it right after setting it.
     */
    private String userID;

    private FirebaseDatabase userDatabase;
    private DatabaseReference userIdReference;

    private TextView userIdentificationText;

    private Typeface msyi;
    private Typeface typo;
    private final DatabaseListeners listeners;

    /**
     * The row layout is handed to ArrayAdapter, but getView is overridden and inflates it itself.
     */
    public AddFriendsAdapter(Context context, DatabaseListeners listeners) {
        super(context, R.layout.custom_addfriend_row);
        this.listeners = listeners;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // convertView is never reused, so every call inflates a new row. Its photo listener
        // replaces the one of the earlier row for the same username.
        final View customView = inflater.inflate(R.layout.custom_addfriend_row, parent, false);

       // Both fonts are loaded from assets on every getView call; only typo is applied to the row.
       msyi = Typeface.createFromAsset(customView.getContext().getAssets(), "fonts/msyi.ttf");
       typo = Typeface.createFromAsset(customView.getContext().getAssets(), "fonts/typo.otf");

        // getItem reads the current, possibly filtered, list, so the row matches what the search
        // shows.
        String userName = getItem(position);

        userDatabase = FirebaseDatabase.getInstance();
        userIdReference = userDatabase.getReference().child("Usernames").child(userName);

        final ImageView imgUserPhoto = (ImageView) customView.findViewById(R.id.imgCustomUserImage);

        userIdentificationText = (TextView) customView.findViewById(R.id.txtUsernameSearch);
        userIdentificationText.setTypeface(typo);
        userIdentificationText.setText(userName);



            userIdReference.keepSynced(true);
            // A one-time read, so the name-to-ID mapping is fetched once each time a row is drawn.
            userIdReference.addListenerForSingleValueEvent(new ValueEventListener() {
              @Override
              public void onDataChange(DataSnapshot dataSnapshot) {

                  // The value under "Usernames/<name>" is taken as the user ID, and it leads to
                  // "Users/<id>". A name with no entry gets no photo.
                  if (dataSnapshot.getValue() == null) {
                      return;
                  }
                  userID = dataSnapshot.getValue().toString();

                  final DatabaseReference userPhotoReference = userDatabase.getReference().child("Users").child(userID).child("ProfileImage");

                  userPhotoReference.keepSynced(true);
                  // Unlike the lookup, this listener stays attached and reloads the photo whenever
                  // ProfileImage changes, until the activity clears its listeners.
                  listeners.add(userPhotoReference, new ValueEventListener() {
                      @Override
                      public void onDataChange(DataSnapshot dataSnapshot) {

                          if(dataSnapshot.getValue() != null) {
                              final String photoReference = dataSnapshot.getValue().toString();

                              // First tries only Picasso's local cache, with the default icon as
                              // placeholder and the image fitted to the view.
                              Picasso.with(getContext()).load(photoReference).networkPolicy(NetworkPolicy.OFFLINE)
                                      .tag(getContext()).placeholder(R.drawable.defaultusericon).fit()
                                      .into(imgUserPhoto, new Callback() {
                                          @Override
                                          public void onSuccess() {

                                          }

                                          @Override
                                          public void onError() {
                                              // On a cache miss the same URL is loaded again with
                                              // network access allowed.
                                              Picasso.with(getContext()).load(photoReference)
                                                      .placeholder(R.drawable.defaultusericon).fit().into(imgUserPhoto);
                                          }
                                      });
                          }
                      }

                      @Override
                      public void onCancelled(DatabaseError databaseError) {

                      }
                  });
              }

              @Override
              public void onCancelled(DatabaseError databaseError) {

                  }
              });
        return customView;
        }
    }
