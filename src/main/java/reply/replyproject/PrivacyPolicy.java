/*
 * SHOWS THE PRIVACY POLICY LAYOUT WITH A BACK IMAGE THAT OPENS THE SIGN-UP SCREEN.
 */
package reply.replyproject;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class PrivacyPolicy extends AppCompatActivity {

    private ImageView imgBackToSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        imgBackToSignUp = (ImageView)findViewById(R.id.imgBackToSignUp);

        imgBackToSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // STARTS SignUpActivity WITHOUT CALLING finish(), SO THIS SCREEN STAYS ON THE BACK
                // STACK BEHIND IT.
                startActivity(new Intent(PrivacyPolicy.this, SignUpActivity.class));
            }
        });
    }
}
