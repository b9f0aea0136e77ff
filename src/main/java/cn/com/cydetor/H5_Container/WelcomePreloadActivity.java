/*
 * Shows a welcome layout while a WebFragment loads its page underneath, then cross-fades from the
 * welcome layout to the web container. The fragment is added at once, so page loading overlaps the
 * welcome delay. Back presses go to the fragment first, and a double press is needed to exit.
 */
package cn.com.cydetor.H5_Container;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

public class WelcomePreloadActivity extends AppCompatActivity {
    private WebFragment mWebFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_preload);
        initView();
    }

    private void initView() {
        final ViewGroup layout_container = findViewById(R.id.layout_container);
        final ViewGroup layout_welcome = findViewById(R.id.layout_welcome);
        mWebFragment = new WebFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.layout_container, mWebFragment).commit();
        // After 1500 ms the container fades in and the welcome layout fades out, each over
        // ANIMATION_DURATION (500 ms), so the swap ends about 2000 ms after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation alphaAnimationOpen = new AlphaAnimation(0, 1);
                alphaAnimationOpen.setDuration(ANIMATION_DURATION);
                layout_container.setVisibility(View.VISIBLE);
                layout_container.startAnimation(alphaAnimationOpen);
                Animation alphaAnimationClose = new AlphaAnimation(1, 0);
                alphaAnimationClose.setDuration(ANIMATION_DURATION);
                layout_welcome.startAnimation(alphaAnimationClose);
                alphaAnimationClose.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Without fillAfter the view returns to full opacity when the animation
                        // ends, so it is hidden here to keep it from showing again.
                        layout_welcome.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }, 1500);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the key first; the exit logic runs only when the WebView has no
        // history left to go back through.
        if (mWebFragment == null || !mWebFragment.onBackPressed()) {
            // mLastClickTime starts at 0, so the first press always shows the toast. Presses at t
            // and t+1500 ms exit; presses at t and t+2500 ms only show the toast again.
            if (System.currentTimeMillis() - mLastClickTime < 2000) {
                finish();
            } else {
                mLastClickTime = System.currentTimeMillis();
                Toast.makeText(WelcomePreloadActivity.this, R.string.click_to_exit_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private long mLastClickTime;
    private static final long ANIMATION_DURATION = 500;
}
