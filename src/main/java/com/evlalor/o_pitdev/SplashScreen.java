/*
 * Startup activity that shows the logo and then either a login form or a status view, chosen by
 * whether a token is stored in the private "vault" preferences. Both views live in one layout and
 * are swapped by alpha values and fade animations, while the logo slides up a different distance
 * for each. A single internet helper receives the connectivity test, the typed credentials and,
 * after a delay, the stored token.
 */
package com.evlalor.o_pitdev;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.evlalor.o_pitdev.helpers.internet;

public class SplashScreen extends AppCompatActivity {
    // Splash screen timer
    private final int SPLASH_DISPLAY_LENGTH = 2000;

    public ImageView splashimage;
    EditText loginemail, loginpassword;
    public View emailunderline, passwordunderline;
    public CircularProgressButton loginButton;
    public TextView statusText, versionText;
    public ProgressBar statusProgress;
    public String token;
    internet mNet;
    Intent serviceIntent;

    /**
     * Hides the status widgets at once, then fades all login views in together from 1000 ms to
     * 1500 ms; setFillAfter keeps them opaque afterwards. The logo rises 300 px starting at 500
     * ms.
     */
    public void displayLogin() {
        this.statusProgress.setAlpha(0.0f);
        this.statusText.setAlpha(0.0f);
        AlphaAnimation fadeInLogin = new AlphaAnimation(0.0f, 1.0f);
        fadeInLogin.setDuration(500);
        fadeInLogin.setStartOffset(1000);
        fadeInLogin.setFillAfter(true);
        this.loginemail.startAnimation(fadeInLogin);
        this.loginpassword.startAnimation(fadeInLogin);
        this.emailunderline.startAnimation(fadeInLogin);
        this.passwordunderline.startAnimation(fadeInLogin);
        this.loginButton.startAnimation(fadeInLogin);
        this.splashimage.animate().translationY(-300).setDuration(1000).setStartDelay(500);
    }

    /**
     * Login views get alpha 1 back first, because displayStatus zeroed it and a fade-in alone
     * cannot show a view whose own alpha is 0. The fade starts immediately and the logo settles at
     * -200.
     */
    public void statusToLogin(){
        this.loginemail.setAlpha(1.0f);
        this.loginpassword.setAlpha(1.0f);
        this.emailunderline.setAlpha(1.0f);
        this.passwordunderline.setAlpha(1.0f);
        this.loginButton.setAlpha(1.0f);
        this.statusProgress.setAlpha(0.0f);
        this.statusText.setAlpha(0.0f);
        AlphaAnimation fadeInLogin = new AlphaAnimation(0.0f, 1.0f);
        fadeInLogin.setDuration(500);
        fadeInLogin.setStartOffset(0);
        fadeInLogin.setFillAfter(true);
        this.loginemail.startAnimation(fadeInLogin);
        this.loginpassword.startAnimation(fadeInLogin);
        this.emailunderline.startAnimation(fadeInLogin);
        this.passwordunderline.startAnimation(fadeInLogin);
        this.loginButton.startAnimation(fadeInLogin);
        this.splashimage.animate().translationY(-200).setDuration(1000).setStartDelay(0);
    }
    /**
     * Zeroes the login views directly, fades the status widgets in from 1000 ms to 1500 ms and
     * moves the logo to -100.
     */
    public void displayStatus() {
        this.loginemail.setAlpha(0.0f);
        this.loginpassword.setAlpha(0.0f);
        this.emailunderline.setAlpha(0.0f);
        this.passwordunderline.setAlpha(0.0f);
        this.loginButton.setAlpha(0.0f);

        AlphaAnimation fadeInStatus = new AlphaAnimation(0.0f, 1.0f);
        fadeInStatus.setDuration(500);
        fadeInStatus.setStartOffset(1000);
        fadeInStatus.setFillAfter(true);
        this.splashimage.animate().translationY(-100).setDuration(1000).setStartDelay(500);
        this.statusProgress.startAnimation(fadeInStatus);
        this.statusText.startAnimation(fadeInStatus);

        // The check is posted 2000 ms later on this thread's looper, so it runs after the 1500 ms
        // fade ends and uses the token read in onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mNet.check_status(token);
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // ---- LAYOUT START ----

        mNet = new internet(this);
        // Runs before any view is looked up; the same helper later handles login and the token
        // check.
        mNet.testInternet();

        splashimage = findViewById(R.id.splash_image);
        loginemail = findViewById(R.id.et_email);
        loginpassword = findViewById(R.id.et_password);
        emailunderline = findViewById(R.id.v_email_underline);
        passwordunderline = findViewById(R.id.v_password_underline);
        loginButton = findViewById(R.id.bt_login);
        statusText = findViewById(R.id.login_text);
        versionText = findViewById(R.id.tv_version);
        statusProgress = findViewById(R.id.login_progress);

        // If the package is not found, the trace is printed and the label keeps its layout text.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            this.versionText.setText("Version: " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences vault = getSharedPreferences("vault", Context.MODE_PRIVATE);
        // A missing key gives null, which selects the login path below.
        token = vault.getString("token", null);

        if (token == null) {
            displayLogin();
        } else {
            //verify logon by token
            displayStatus();
        }

        // Sends the typed email and password as they are, untrimmed and unchecked, then starts the
        // button's progress animation.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNet.login(loginemail.getText().toString(), loginpassword.getText().toString());
                loginButton.startAnimation();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
