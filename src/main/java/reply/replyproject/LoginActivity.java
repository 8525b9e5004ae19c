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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Login screen: after a successful sign-in it stores this device's messaging token under
 * Users/<uid>/DeviceToken, and only then opens UserActivity.
 */
public class LoginActivity extends AppCompatActivity {


    private TextView txtLoginHeader;
    private TextView txtToSignUp;
    private TextView txtForgotPassword;
    private EditText edtEmail;
    private EditText edtPassword;
    private Button btnLogin;
    /**
     * Package-private, unlike the other fields, so code in this package can reach the same
     * FirebaseAuth instance.
     */
    FirebaseAuth auth;
    private String email;
    private Typeface typo;
    private Typeface msyi;
    private String password;
    private ProgressDialog loggingUserIn;
    private FirebaseDatabase dbMainToken;
    private DatabaseReference refTokenStorage;
    private String currentUserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //setting the main firebaseauth instance
        auth = FirebaseAuth.getInstance();

        //setting the main FirebaseDatabase object
        dbMainToken = FirebaseDatabase.getInstance();

        //setting database reference to store token based on what user is logging in
        refTokenStorage = dbMainToken.getReference().child("Users");

        // Each font is loaded once and shared by several views: typo for the header and button,
        // msyi for the links and input fields.
        msyi = Typeface.createFromAsset(getAssets(), "fonts/msyi.ttf");
        typo = Typeface.createFromAsset(getAssets(), "fonts/typo.otf");

        //setting textviews text towards the header in login activity
        txtLoginHeader = (TextView) findViewById(R.id.txtLoginHeader);
        txtLoginHeader.setTypeface(typo);

        //setting texviews text towards (like an tab to move to sign up)
        txtToSignUp = (TextView) findViewById(R.id.txtToSignUp);
        txtToSignUp.setTypeface(msyi);

        //setting textviews text towards (like an tab to move to forgot password feature in login activity)
        txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
        txtForgotPassword.setTypeface(msyi);

        //setting the edittexts text(like you type your email here) in the login activity
        edtEmail = (EditText) findViewById(R.id.edtEmailLogin);
        edtEmail.setTypeface(msyi);

        //setting the edittexts text(like you type your password here) in the login activity
        edtPassword = (EditText) findViewById(R.id.edtPasswordLogin);
        edtPassword.setTypeface(msyi);

        //setting the login buttons text in the login activity
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setTypeface(typo);

        //now that the buttons etc are set lets set the dialog box that will appear when thee button is being processed
        loggingUserIn = new ProgressDialog(this);
        // The dialog is only built here and shown on each login press; every path that ends an
        // attempt dismisses it again.
        loggingUserIn.setTitle("Logging In");
        loggingUserIn.setMessage("We're currently logging you in.");

        //if you click 'Sign Up' you'll be taken to our Signup acticviti
        txtToSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
            }
        });

        //next line checks if user is already login in. if he is he wont be taken to the login activity it'll skip and take you to the user  activity
        if (auth.getCurrentUser() != null) {
            // An already signed-in user goes straight to UserActivity without entering
            // credentials, and this screen is finished; the listeners above are attached either way.
            startActivity(new Intent(this, UserActivity.class));
            finish();
        }

        //this is what happens when we click the button  login
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shown before validation, so the empty-field branches below must dismiss it
                // themselves.
                loggingUserIn.show();

                //getting email and password text
                email = edtEmail.getText().toString();
                // Text is read as typed and not trimmed, so a value made only of spaces passes the
                // emptiness checks.
                password = edtPassword.getText().toString();

                //condtion to make suer the email is not empty
                if (edtEmail.getText().toString().isEmpty()) {

                    //alerting the user seth email is empty and dismissing the dialog box
                    Toast.makeText(LoginActivity.this, "Make sure you enter your email", Toast.LENGTH_SHORT).show();
                    loggingUserIn.dismiss();

                    //condition to make sure the password is not empty
                } else if (edtPassword.getText().toString().isEmpty()) {

                    //alerting the user seth passowrd is empty and dismissing the dialog box
                    Toast.makeText(LoginActivity.this, "Make sure to ent your password", Toast.LENGTH_SHORT).show();
                    // The branch after this one runs only when both fields are non-empty.
                    loggingUserIn.dismiss();

                    //condtions to make suer the email and password isnt empty
                } else if (!email.isEmpty() && !password.isEmpty()) {

                    //getting instance of firebase auth and signing in with email and password
                    auth.signInWithEmailAndPassword(email, password)

                            //when sign in completes
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                // On failure the dialog is dismissed and a message is shown; the
                                // typed fields stay as they are.
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {

                                    //if task was set to false meaning the user failded to properly loggin in then
                                    if (!task.isSuccessful()) {

                                        //dismiss the dialog box and tell the user
                                        loggingUserIn.dismiss();
                                        Toast.makeText(LoginActivity.this, "We couldn't log you in. Check your email, password and connection.", Toast.LENGTH_SHORT).show();

                                        //condition if the task was successful meaning user sucessfully loggedin
                                    } else {

                                        //dismiss teh dialog box and retrieve the token and set it to devicetoken
                                        loggingUserIn.dismiss();
                                        // Read synchronously at sign-in time; the library returns
                                        // null if no token has been generated yet.
                                        String deviceToken = FirebaseInstanceId.getInstance().getToken();

                                        //getting the currentuserid and moving to that object and setting the  token there
                                        String currentUserId = auth.getCurrentUser().getUid();

                                        // Users/<uid> is the same node that friends and usernames
                                        // are read from elsewhere, so only the DeviceToken child
                                        // is overwritten.
                                        refTokenStorage.child(currentUserId).child("DeviceToken").setValue(deviceToken)
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        // Navigation waits for the token write; if the write
                                                        // fails the user is told and stays on this screen.
                                                        if (task.isSuccessful()) {
                                                            startActivity(new Intent(LoginActivity.this, UserActivity.class));
                                                            // Removes the login screen from the back stack, so
                                                            // Back from UserActivity does not return here.
                                                            finish();
                                                        } else {
                                                            Toast.makeText(LoginActivity.this, "We couldn't get your device ID", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });
                }
            }
        });

        //if you click forgot password this will happen
        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //lets you go to forgot password activity
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActiivity.class));
            }
        });
    }
}
