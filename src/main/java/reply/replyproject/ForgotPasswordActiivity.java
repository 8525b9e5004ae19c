/*
 * Asks for an account email and requests a Firebase password-reset message for it. The send button
 * checks only that the field is non-empty before calling sendPasswordResetEmail, then reports the
 * outcome asynchronously with a toast; the link text opens LoginActivity.
 */
package reply.replyproject;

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
import com.google.firebase.auth.FirebaseAuth;

public class ForgotPasswordActiivity extends AppCompatActivity {

    private Typeface msyi, typo;
    private String email, explainPassword;
    private TextView txtHeaderForgotPassword, txtBackToLogin, txtExplainPassword;
    private EditText edtEmail;
    private Button btnSendEmail;

    private FirebaseAuth auth;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_forgot_password_actiivity );

        auth = FirebaseAuth.getInstance ();

        msyi = Typeface.createFromAsset ( getAssets (), "fonts/msyi.ttf" );

        typo = Typeface.createFromAsset ( getAssets (), "fonts/typo.otf" );

        txtHeaderForgotPassword = ( TextView ) findViewById ( R.id.txtHeaderForgotPassword );
        txtBackToLogin = ( TextView ) findViewById ( R.id.txtBackToLoginFromForgotPassword );
        txtHeaderForgotPassword.setTypeface ( typo );
        txtBackToLogin.setTypeface ( msyi );
        edtEmail = ( EditText ) findViewById ( R.id.edtEmailForgot );
        edtEmail.setTypeface ( msyi );

        btnSendEmail = ( Button ) findViewById ( R.id.btnSendPassword );
        btnSendEmail.setTypeface ( typo );

        explainPassword = "Please enter the email associated with your account.  We will then send you" +
                " you\'re password.  Thank you for your patience.";

        txtExplainPassword = ( TextView ) findViewById ( R.id.txtExplainPassword );
        txtExplainPassword.setTypeface ( msyi );
        txtExplainPassword.setText ( explainPassword );

        btnSendEmail.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                // The text is not trimmed, so a field holding only spaces passes the isEmpty check
                // and is sent as typed.
                email = edtEmail.getText ().toString ();
                if ( !email.isEmpty () ) {
                        // The call returns at once; the result arrives later in onComplete, which
                        // only shows a toast and does not tell failure causes apart.
                        auth.sendPasswordResetEmail ( email ).addOnCompleteListener ( new OnCompleteListener<Void> () {
                            @Override
                            public void onComplete ( @NonNull Task<Void> task ) {
                                // Any failure, whatever its cause, ends in the same message.
                                if ( task.isSuccessful () ) {
                                    Toast.makeText ( ForgotPasswordActiivity.this,
                                            "Email has been sent.", Toast.LENGTH_SHORT ).show ();
                                } else {
                                    Toast.makeText ( ForgotPasswordActiivity.this,
                                            "Something went wrong with the email.", Toast.LENGTH_SHORT ).show ();
                                }
                            }
                        } );
                } else {
                    // An empty field never reaches Firebase; only this toast is shown.
                    Toast.makeText ( ForgotPasswordActiivity.this, "Please fill out the email field", Toast.LENGTH_SHORT ).show ();
                }

            }
        } );

        txtBackToLogin.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                // Starts LoginActivity without finishing this screen, so it stays on the back
                // stack below the login screen.
                startActivity ( new Intent ( ForgotPasswordActiivity.this, LoginActivity.class ) );
            }
        } );

    }
}
