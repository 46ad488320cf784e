/*
 * Shows a splash GIF and starts Initializer and a 3-second timer at the same time. MainActivity
 * opens only after both have finished, with the incoming "order_state" extra passed on. Each
 * completion sets its own flag and then calls doAction, so whichever finishes second triggers the
 * move.
 */
package com.drarevan.golgift;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.drarevan.golgift.util.Initializer;

public class SplashActivity extends AppCompatActivity implements
        Initializer.InitializerInteraction {
    /**
     * Minimum splash time in milliseconds.
     */
    private static int SPLASH_TIME_OUT = 3000;
    private boolean timePassed = false;
    private boolean initializePassed = false;
    private String orderState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //Set Immersive
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        //Loading
        ImageView loadingImageView = (ImageView) findViewById(R.id.activity_splash_simple_loading);
        Glide.with(this).load(R.drawable.simple_loading)
                .asGif()
                .into(loadingImageView);

        //Initialize
        Initializer initializer = new Initializer();
        initializer.setListener(this);
        initializer.init();

        // Null when the launching intent has no such extra; passed on to MainActivity unchanged.
        orderState = getIntent().getStringExtra("order_state");

        //Delay
        new Handler().postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

            @Override
            public void run() {
                // The Handler is created on the main thread, so this runs on the UI thread along
                // with the flag checks.
                timePassed = true;
                doAction();
            }
        }, SPLASH_TIME_OUT);
    }

    //Initializer Interaction
    @Override
    public void initializeFinished() {
        initializePassed = true;
        doAction();
    }

    //Go To Next Page (once, and not after the splash is finished or closed)
    private void doAction() {
        // Example: init finishes at 1 s and does nothing because the timer has not fired. At 3 s
        // the timer fires, both flags are true and MainActivity starts. finish() makes isFinishing
        // true, so any later call does nothing.
        if (timePassed && initializePassed && !isFinishing()) {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            i.putExtra("order_state", orderState);
            startActivity(i);
            finish();
        }
    }

}
