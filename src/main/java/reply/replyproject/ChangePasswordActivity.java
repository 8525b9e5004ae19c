/*
 * Changes the signed-in user's password in Firebase Auth. On each click it checks the new
 * password's length, reauthenticates with the account email and the typed current password, and
 * calls updatePassword only if that succeeds. A progress dialog opens at the start of each attempt
 * and is dismissed on every outcome, with a toast for each result. The back arrow opens
 * SettingsActivity without finishing this screen.
 */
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class ChangePasswordActivity extends AppCompatActivity {

    private Button btnChangePassword;

    private EditText edtChangePassword;
    private EditText edtCurrentPassword;
    private ImageView imgBackToSettings;
    private TextView txtChangePasswordHeader;
    private ProgressDialog changePasswordDialog;

    private FirebaseAuth auth;
    private FirebaseUser user;
    /**
     * Built fresh on each attempt from the account email and the typed current password.
     */
    private AuthCredential userCredentials;

    private Typeface msyi;
    private Typeface typo;

    private String password;
    private String currentPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        auth = FirebaseAuth.getInstance();
        // Read once at creation; every attempt acts on this same user object.
        user = auth.getCurrentUser();

        msyi = Typeface.createFromAsset(getAssets(), "fonts/msyi.ttf");
        typo = Typeface.createFromAsset(getAssets(), "fonts/typo.otf");

        edtChangePassword = (EditText) findViewById(R.id.edtChangePassword);
        edtCurrentPassword = (EditText) findViewById(R.id.edtPreviousPassword);

        edtChangePassword.setTypeface(msyi);
        edtCurrentPassword.setTypeface(msyi);

        btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        btnChangePassword.setTypeface(typo);

        changePasswordDialog = new ProgressDialog(ChangePasswordActivity.this);

        changePasswordDialog.setTitle("Changing Password");
        changePasswordDialog.setMessage("We're updating your password!");

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shown before validation, so the short-password branch has to dismiss it too.
                changePasswordDialog.show();

                password = edtChangePassword.getText().toString();
                currentPassword = edtCurrentPassword.getText().toString();

                // Lengths below 6 are refused without any network call. For example, "abc12" (5
                // characters) stops here, while "abc123" (6) goes on.
                if (password.length() < 6) {
                    changePasswordDialog.dismiss();
                    Toast.makeText(ChangePasswordActivity.this, "Your password must be longer than 6 characters.", Toast.LENGTH_SHORT).show();
                } else {
                    // Reauthenticating first gives a fresh sign-in, which Firebase Auth requires
                    // before a sensitive change such as a password update.
                    userCredentials = EmailAuthProvider.getCredential(user.getEmail(), currentPassword);
                    user.reauthenticate(userCredentials).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            // A wrong current password ends the attempt here, and the new password
                            // is never sent.
                            if (task.isSuccessful()) {

                                user.updatePassword(password).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        // This outcome is updatePassword's own result, which can
                                        // still fail after reauthentication has succeeded.
                                        if (task.isSuccessful()) {
                                            Toast.makeText(ChangePasswordActivity.this, "Password changed.", Toast.LENGTH_SHORT).show();
                                            changePasswordDialog.dismiss();
                                        } else {
                                            changePasswordDialog.dismiss();
                                            Toast.makeText(ChangePasswordActivity.this, "Could not change your password.", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                });

                            } else {
                                changePasswordDialog.dismiss();
                                Toast.makeText(ChangePasswordActivity.this, "There was an error changing your password.", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }

            }
        });

        txtChangePasswordHeader = (TextView) findViewById(R.id.txtChangePasswordPage);
        txtChangePasswordHeader.setTypeface(typo);

        imgBackToSettings = (ImageView) findViewById(R.id.imgBackToSettings);
        imgBackToSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent backToSettings = new Intent(ChangePasswordActivity.this, SettingsActivity.class);
                // There is no finish call, so this activity stays on the back stack below the new
                // SettingsActivity.
                startActivity(backToSettings);
            }
        });
    }
}
