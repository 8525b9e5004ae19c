/*
 * Lets the signed-in user replace the profile photo from the gallery, and opens the screens for
 * changing the description, changing the password or going back to UserActivity. onCreate reads
 * the user id once and wires the four click handlers. The photo handler starts a pick for result.
 * onActivityResult takes that pick, shows the progress dialog and uploads the picked content to
 * storage under the user id. On success it writes the download URL into the database. The dialog
 * is dismissed when the upload ends either way, and a failed upload only shows a toast.
 */
package reply.replyproject;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

/**
 * Settings of the signed-in user: the profile photo, the description and the password. The photo
 * is uploaded to ProfileImages/<uid> and its download URL stored in Users/<uid>/ProfileImage.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code that ties the gallery pick started in onCreate to the check in
     * onActivityResult; a result with any other request code is ignored there.
     */
    private static final int GALLERY_INT = 2;

    private TextView txtChangePhoto;
    private TextView txtToChangeDescription;
    private TextView txtToChangePassword;
    private ImageView imgBackToUser;
    private ProgressDialog uploadingPhoto;

    private Typeface typo;
    /**
     * Read once in onCreate and used later by the upload callback for both the storage path and
     * the database path, so both always name the same user.
     */
    private String currentUserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        typo = Typeface.createFromAsset(getAssets(), "fonts/typo.otf");

        // A signed-in user is required, because getCurrentUser() is null otherwise.
        currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // Built once here and shown only while an upload runs: onActivityResult shows it and the
        // completion callback dismisses it.
        uploadingPhoto = new ProgressDialog(this);
        uploadingPhoto.setTitle("Uploading");
        uploadingPhoto.setMessage("We're uploading your photo!");

        txtChangePhoto = (TextView) findViewById(R.id.txtChangePhoto);
        txtChangePhoto.setTypeface(typo);
        txtChangePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, GALLERY_INT);
            }
        });

        txtToChangeDescription = (TextView) findViewById(R.id.txtToChangeDescription);
        txtToChangeDescription.setTypeface(typo);
        txtToChangeDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ChangeDescription.class));
            }
        });

        txtToChangePassword = (TextView) findViewById(R.id.txtToChangePassword);
        txtToChangePassword.setTypeface(typo);
        txtToChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ChangePasswordActivity.class));
            }
        });

        imgBackToUser = (ImageView) findViewById(R.id.imgBackToUser);
        imgBackToUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new UserActivity on top rather than finishing this screen.
                startActivity(new Intent(SettingsActivity.this, UserActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick writes nothing.
        if (resultCode == RESULT_OK && requestCode == GALLERY_INT) {
            uploadingPhoto.show();

            // The storage object is named by the uid alone, so each new photo is written to the
            // same path as the user's earlier one.
            FirebaseStorage.getInstance().getReference().child("ProfileImages").child(currentUserID)
                    .putFile(data.getData()).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                    // Dismissed before the result is checked, so the dialog goes away after a
                    // failed upload as well.
                    uploadingPhoto.dismiss();

                    // Every screen that shows this user's photo listens to ProfileImage.
                    if (task.isSuccessful()) {
                        // The download URL of the finished upload is what gets stored, not the
                        // storage path.
                        String imageUrl = task.getResult().getDownloadUrl().toString();
                        FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserID)
                                .child("ProfileImage").setValue(imageUrl);
                    } else {
                        Toast.makeText(SettingsActivity.this, "We couldn't upload your photo.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
