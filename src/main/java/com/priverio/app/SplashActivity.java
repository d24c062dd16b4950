/*
 * Plays an intro on the splash layout and then opens MainActivity. Glow, logo, shimmer line, title
 * and tagline animators all go into one AnimatorSet played together, and each child's own start
 * delay puts it at its place in the sequence. When the set ends, the root view fades out. The end
 * action of that fade starts MainActivity with a cross-fade and finishes the splash, unless the
 * splash is already finishing.
 */
package com.priverio.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.priverio.app.utils.ThemeManager;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draw system bar backgrounds
        Window window = getWindow();
        // setStatusBarColor and setNavigationBarColor only take effect when the window draws the
        // system bar backgrounds, so the flag is added before them.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#0a0a0f"));
        window.setNavigationBarColor(Color.parseColor("#0a0a0f"));

        setContentView(R.layout.activity_splash);

        // Views
        View glow = findViewById(R.id.splash_glow);
        ImageView logo = findViewById(R.id.splash_logo);
        TextView title = findViewById(R.id.splash_title);
        TextView tagline = findViewById(R.id.splash_tagline);
        View shimmer = findViewById(R.id.splash_shimmer);

        // Initial states
        ThemeManager.getAccent(this);
        glow.setBackground(getDrawable(R.drawable.splash_glow));
        shimmer.setBackground(getDrawable(R.drawable.splash_shimmer_line));

        // ── Animation Sequence ──────────────────────────────

        // 1. Glow fades in (0ms - 400ms)
        ObjectAnimator glowFadeIn = ObjectAnimator.ofFloat(glow, "alpha", 0f, 0.7f);
        glowFadeIn.setDuration(400);
        glowFadeIn.setInterpolator(new DecelerateInterpolator());

        // 2. Logo scales in with overshoot (200ms - 800ms)
        ObjectAnimator logoFadeIn = ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f);
        logoFadeIn.setDuration(500);

        ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logo, "scaleX", 0.5f, 1f);
        logoScaleX.setDuration(600);
        // With a tension of 1.5 the scale passes 1.0 briefly and then settles, giving the logo its
        // bounce.
        logoScaleX.setInterpolator(new OvershootInterpolator(1.5f));

        ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logo, "scaleY", 0.5f, 1f);
        logoScaleY.setDuration(600);
        logoScaleY.setInterpolator(new OvershootInterpolator(1.5f));

        AnimatorSet logoSet = new AnimatorSet();
        logoSet.playTogether(logoFadeIn, logoScaleX, logoScaleY);
        logoSet.setStartDelay(200);

        // 3. Shimmer line widens (600ms - 1000ms)
        int shimmerTargetWidth = dpToPx(120);
        ValueAnimator shimmerGrow = ValueAnimator.ofInt(0, shimmerTargetWidth);
        shimmerGrow.setDuration(400);
        shimmerGrow.setInterpolator(new AccelerateDecelerateInterpolator());
        // Width is a layout value rather than an animatable view property, so each frame writes it
        // into the layout params and calls requestLayout to apply it.
        shimmerGrow.addUpdateListener(a -> {
            int w = (int) a.getAnimatedValue();
            ViewGroup.LayoutParams lp = shimmer.getLayoutParams();
            lp.width = w;
            shimmer.requestLayout();
        });
        shimmerGrow.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Alpha is set to 1 only when the growth actually begins, which is after its 600
                // ms delay.
                shimmer.setAlpha(1f);
            }
        });

        // 4. Title slides up (700ms - 1100ms)
        ObjectAnimator titleFadeIn = ObjectAnimator.ofFloat(title, "alpha", 0f, 1f);
        titleFadeIn.setDuration(400);
        ObjectAnimator titleSlide = ObjectAnimator.ofFloat(title, "translationY", 30f, 0f);
        titleSlide.setDuration(400);
        titleSlide.setInterpolator(new DecelerateInterpolator());
        AnimatorSet titleSet = new AnimatorSet();
        titleSet.playTogether(titleFadeIn, titleSlide);
        titleSet.setStartDelay(700);

        // 5. Tagline fades in (900ms - 1300ms)
        ObjectAnimator tagFadeIn = ObjectAnimator.ofFloat(tagline, "alpha", 0f, 1f);
        tagFadeIn.setDuration(400);
        ObjectAnimator tagSlide = ObjectAnimator.ofFloat(tagline, "translationY", 20f, 0f);
        tagSlide.setDuration(400);
        tagSlide.setInterpolator(new DecelerateInterpolator());
        AnimatorSet tagSet = new AnimatorSet();
        tagSet.playTogether(tagFadeIn, tagSlide);
        tagSet.setStartDelay(900);

        // 6. Glow pulse before exit (1200ms - 2000ms)
        ObjectAnimator glowPulse = ObjectAnimator.ofFloat(glow, "alpha", 0.7f, 1f, 0.5f);
        glowPulse.setDuration(800);
        glowPulse.setStartDelay(1200);

        // Combine all
        AnimatorSet mainSet = new AnimatorSet();
        // playTogether starts every child at the same moment; the staggered timings come only from
        // each child's setStartDelay.
        mainSet.playTogether(glowFadeIn, logoSet, shimmerGrow, titleSet, tagSet, glowPulse);
        // The delay still applies here because it is set before mainSet.start() is called below.
        shimmerGrow.setStartDelay(600);

        // Start
        mainSet.start();

        // Navigate after animation completes
        mainSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Brief pause then fade out
                findViewById(R.id.splash_root).animate()
                        .alpha(0f)
                        .setDuration(300)
                        .setStartDelay(400)
                        .withEndAction(() -> {
                            // Back during the intro has already closed the splash: nothing opens.
                            if (isFinishing()) return;
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            // Replaces the default activity transition with a cross-fade; finish
                            // then takes the splash off the back stack so Back cannot return to
                            // it.
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                        })
                        .start();
            }
        });
    }

    /**
     * The cast truncates the result, so 120 dp at a density of 2.625 gives 315 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
