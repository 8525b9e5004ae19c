/*
 * Renders a list of requester usernames as rows of custom_friendrequests_row, each row's TextView
 * set to the string at that position in the typo typeface. Items arrive only through add and
 * remove calls made by the owner, since the constructor passes no initial list.
 */
package reply.replyproject;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FriendRequestsAdapter extends ArrayAdapter<String>{

    private TextView txtFriendRequesterID;
    private DatabaseReference refRequesterUsersName;
    private FirebaseDatabase dbGeneralDatabase;
    private Typeface msyi, typo;

    public FriendRequestsAdapter ( Context context) {
        super ( context, R.layout.custom_friendrequests_row );

    }

    @NonNull
    @Override
    public View getView ( int position, View convertView, ViewGroup parent ) {
        // A new row is inflated on every call and convertView is not reused, so the row fields
        // only hold the most recent row.
        View customView = LayoutInflater.from ( getContext () ).inflate ( R.layout.custom_friendrequests_row, parent, false );

        msyi = Typeface.createFromAsset ( customView.getContext ().getAssets (), "fonts/msyi.ttf" );

        typo = Typeface.createFromAsset ( customView.getContext ().getAssets (), "fonts/typo.otf" );


        // The item is the displayed username string itself, not a user id.
        String requesterUsername = getItem ( position );

        txtFriendRequesterID = ( TextView ) customView.findViewById ( R.id.txtFriendRequesterID );

        dbGeneralDatabase = FirebaseDatabase.getInstance ();

            txtFriendRequesterID.setText ( requesterUsername );

        txtFriendRequesterID.setTypeface ( typo );
        return customView ;
    }
}
