package reply.replyproject;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Launcher screen: the intro slides from CustomSwipeAdapter and a button that opens LoginActivity.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager slidesPager;
    private Button btnToLogin;
    private Typeface typo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        typo = Typeface.createFromAsset(getAssets(), "fonts/typo.otf");

        //feeding the intro slides to the pager
        slidesPager = (ViewPager) findViewById(R.id.slidesPager);
        slidesPager.setAdapter(new CustomSwipeAdapter(this));

        //the button takes you to login, which skips itself for a user who is already signed in
        btnToLogin = (Button) findViewById(R.id.btnToLogin);
        btnToLogin.setTypeface(typo);
        btnToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });
    }
}
