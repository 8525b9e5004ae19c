/*
 * Lets the signed-in user edit their profile description stored at "Users/<uid>/Description". A
 * value listener keeps the header text equal to the stored description and shows "About Me!" when
 * none is set, so a successful save appears there without more code. A text watcher shows how many
 * of 50 characters remain. The button writes the text only when it is non-empty and at most 50
 * characters long. The listener is registered through DatabaseListeners and cleared in onDestroy.
 */
package reply.replyproject;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ChangeDescription extends AppCompatActivity {

    private Button btnChangeDescription;

    private EditText edtChangeDescription;
    private TextView txtDescription;
    private TextView txtChangeDescription;
    private TextView txtCount;

    private ImageView imgBackToSettings;

    private String currentUserID;
    private String newDescription;

    private Typeface msyi;
    private Typeface typo;

    private FirebaseAuth auth;
    private DatabaseReference refUserDescription;
    private FirebaseDatabase dbGeneral;

    /**
     * Characters left out of 50; it goes negative once the text is too long.
     */
    private Integer textCount;
    private final DatabaseListeners listeners = new DatabaseListeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_description);

        msyi = Typeface.createFromAsset(getAssets(), "fonts/msyi.ttf");
        typo = Typeface.createFromAsset(getAssets(), "fonts/typo.otf");

        auth = FirebaseAuth.getInstance();
        dbGeneral = FirebaseDatabase.getInstance();
        currentUserID = auth.getCurrentUser().getUid();

        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtChangeDescription = (TextView) findViewById(R.id.txtChangeDescription);
        txtCount = (TextView) findViewById(R.id.txtCount);

        txtDescription.setTypeface(msyi);
        txtChangeDescription.setTypeface(typo);

        edtChangeDescription = (EditText) findViewById(R.id.edtChangeDescription);

        btnChangeDescription = (Button) findViewById(R.id.btnChangeDescription);
        btnChangeDescription.setTypeface(typo);

        imgBackToSettings = (ImageView) findViewById(R.id.imgBackToSettings);

        refUserDescription = dbGeneral.getReference().child("Users").child(currentUserID).child("Description");
        // Fires with the current value and then on each change, including writes made from this
        // screen.
        listeners.add(refUserDescription, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getValue() == null) {
                    txtDescription.setText("About Me!");
                } else {
                    String userDescription = dataSnapshot.getValue().toString();
                    txtDescription.setText(userDescription);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        edtChangeDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With 12 characters typed this shows 38 in light blue. At 53 characters it is -3,
                // and the text becomes "Too Long." in red.
                textCount = 50 - edtChangeDescription.getText().length();
                txtCount.setText(String.valueOf(textCount));
                txtCount.setTextColor(getResources().getColor(R.color.colorlightBlue));

                if (textCount < 0) {
                    txtCount.setTextColor(getResources().getColor(R.color.colorTealRed));
                    txtCount.setText("Too Long.");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnChangeDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                newDescription = edtChangeDescription.getText().toString();

                // These checks match the counter: empty text is refused, exactly 50 characters is
                // saved, and 51 is refused. The text is saved as typed, without trimming, so a
                // single space counts as a description.
                if (newDescription.equals("")) {
                    Toast.makeText(ChangeDescription.this, "Please enter a new description.", Toast.LENGTH_SHORT).show();
                } else if (newDescription.length() > 50) {
                    Toast.makeText(ChangeDescription.this, "Your description is too long.", Toast.LENGTH_SHORT).show();
                } else {
                    // No completion listener is attached. Success shows only through the
                    // description listener updating txtDescription, and a failed write shows no
                    // message.
                    refUserDescription.setValue(newDescription);
                }
            }
        });

        imgBackToSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent backToSettings = new Intent(ChangeDescription.this, SettingsActivity.class);
                startActivity(backToSettings);
                // Finishing after starting SettingsActivity takes this screen off the back stack.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing before super.onDestroy stops the description listener from writing to this
        // activity's views after it is gone.
        listeners.clear();
        super.onDestroy();
    }
}
