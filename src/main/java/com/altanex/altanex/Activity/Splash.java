/*
 * Shows a start screen that waits 4 seconds while SplashPref reports a first launch, then opens
 * UserArea; on later launches it opens UserArea at once. The wait runs on a plain background
 * thread. The first-time flag is cleared only after that delayed hand-off.
 */
package com.altanex.altanex.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altanex.altanex.Preferences.SplashPref;
import com.altanex.altanex.R;

import java.util.Calendar;

public class Splash extends AppCompatActivity {
    private ProgressBar progressBar;
    private SplashPref splashPref;
    TextView copyRight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        progressBar = findViewById(R.id.splashProgress);
        copyRight = findViewById(R.id.tvCopyRight);

        // The footer text is built from a fixed prefix and the current year, read at launch.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String copy_right = "Example Apps, Inc. \u00A9 "+ String.valueOf(year);
        copyRight.setText(copy_right);

        splashPref = new SplashPref(this);
        // Only the delayed branch clears the flag, so a first launch that is left before the wait
        // ends will wait again next time.
        if (splashPref.isFirstTimeSplash()){
            progressBar.setVisibility(ProgressBar.VISIBLE);
            Thread myThread = new Thread(){
                @Override
                public void run() {
                    try {
                        // sleep blocks only this worker thread, so the progress bar keeps
                        // animating on the UI thread.
                        sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }finally {
                        // Inside finally, so navigation and the flag update still happen if the
                        // sleep is interrupted. A splash left by Back, or replaced on rotation by
                        // one with its own wait, opens nothing.
                        if (!isFinishing() && !isChangingConfigurations()) {
                            Intent intent = new Intent(Splash.this, UserArea.class);
                            startActivity(intent);
                            splashPref.setFirstTimeSplash(false);
                            Splash.this.finish();
                        }
                    }
                }
            };
            myThread.start();
        }else {
            // There is no wait and no flag change here. The screen finishes right after starting
            // UserArea.
            Intent intent = new Intent(Splash.this, UserArea.class);
            startActivity(intent);
            this.finish();
        }
    }
}
