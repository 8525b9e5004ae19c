package reply.replyproject;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Sign-up screen: creates the Firebase account, then writes Users/<uid>/Username and
 * Usernames/<username> = uid, the two entries every other screen finds users through.
 */
public class SignUpActivity extends AppCompatActivity {

    private EditText edtUsername;
    private EditText edtEmail;
    private EditText edtPassword;
    private Button btnSignUp;
    private TextView txtToLogin;
    private TextView txtToPrivacyPolicy;
    private Typeface typo;
    private Typeface msyi;
    private String username;
    private String email;
    private String password;
    private ProgressDialog signingUserUp;
    private FirebaseAuth auth;
    private FirebaseDatabase dbGeneral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        //setting the main firebaseauth instance and database object
        auth = FirebaseAuth.getInstance();
        dbGeneral = FirebaseDatabase.getInstance();

        //typo for the button, msyi for the links and input fields, as in login
        msyi = Typeface.createFromAsset(getAssets(), "fonts/msyi.ttf");
        typo = Typeface.createFromAsset(getAssets(), "fonts/typo.otf");

        edtUsername = (EditText) findViewById(R.id.edtUsernameSignUp);
        edtUsername.setTypeface(msyi);
        edtEmail = (EditText) findViewById(R.id.edtEmailSignUp);
        edtEmail.setTypeface(msyi);
        edtPassword = (EditText) findViewById(R.id.edtPasswordSignUp);
        edtPassword.setTypeface(msyi);

        btnSignUp = (Button) findViewById(R.id.btnSignUp);
        btnSignUp.setTypeface(typo);

        txtToLogin = (TextView) findViewById(R.id.txtToLogin);
        txtToLogin.setTypeface(msyi);
        txtToPrivacyPolicy = (TextView) findViewById(R.id.txtToPrivacyPolicy);
        txtToPrivacyPolicy.setTypeface(msyi);

        //the dialog box that shows while the account is being made
        signingUserUp = new ProgressDialog(this);
        signingUserUp.setTitle("Signing Up");
        signingUserUp.setMessage("We're creating your account.");

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                username = edtUsername.getText().toString();
                email = edtEmail.getText().toString();
                password = edtPassword.getText().toString();

                //every field is needed, nothing is sent while one is empty
                if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(SignUpActivity.this, "Please fill out every field.", Toast.LENGTH_SHORT).show();
                    return;
                }

                signingUserUp.show();

                //usernames are keys under Usernames, so a taken one is refused before the account is made
                dbGeneral.getReference().child("Usernames").child(username).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            signingUserUp.dismiss();
                            Toast.makeText(SignUpActivity.this, "That username is taken.", Toast.LENGTH_SHORT).show();
                        } else {
                            createAccount();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        signingUserUp.dismiss();
                    }
                });
            }
        });

        //if you click the link you'll be taken back to login
        txtToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignUpActivity.this, LoginActivity.class));
            }
        });

        txtToPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignUpActivity.this, PrivacyPolicy.class));
            }
        });
    }

    /**
     * Creates the account, which also signs it in, then stores the username both ways and opens
     * UserActivity.
     */
    private void createAccount() {
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                signingUserUp.dismiss();

                //a used email or a password under 6 characters is refused by firebase
                if (!task.isSuccessful()) {
                    Toast.makeText(SignUpActivity.this, "We couldn't sign you up.", Toast.LENGTH_SHORT).show();
                } else {
                    String currentUserId = auth.getCurrentUser().getUid();
                    DatabaseReference refRoot = dbGeneral.getReference();
                    refRoot.child("Users").child(currentUserId).child("Username").setValue(username);
                    refRoot.child("Usernames").child(username).setValue(currentUserId);

                    startActivity(new Intent(SignUpActivity.this, UserActivity.class));
                    finish();
                }
            }
        });
    }
}
