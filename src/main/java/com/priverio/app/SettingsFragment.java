/*
 * Builds the settings screen from its inflated layout and colors each section with the current
 * theme from ThemeManager. The account card is filled from the shared auth manager's stored
 * username, email and access state. The membership badge is drawn once straight away, then redrawn
 * on the UI thread after a worker thread calls verifyAccess. Logout also runs on a worker thread
 * and then opens LoginActivity in a cleared task. The theme picker rows are built in code, one per
 * theme name; tapping a row saves that index and recreates the activity so every screen rereads
 * its colors.
 */
package com.priverio.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.priverio.app.utils.SupabaseAuth;
import com.priverio.app.utils.ThemeManager;

public class SettingsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        view.findViewById(R.id.settings_root).setBackgroundColor(ThemeManager.getBackground(getContext()));

        // Theme the title
        TextView title = view.findViewById(R.id.settings_title);
        title.setTextColor(ThemeManager.getTextPrimary(getContext()));

        // Account header
        TextView accentTitle = view.findViewById(R.id.account_section_title);
        accentTitle.setTextColor(ThemeManager.getAccent(getContext()));

        LinearLayout accountContainer = view.findViewById(R.id.account_container);
        accountContainer.setBackground(ThemeManager.createCardDrawable(getContext(), 12));

        // The same auth instance is used by the badge refresh thread, the premium button label and
        // the logout handler below.
        SupabaseAuth authManager = SupabaseAuth.getInstance(getContext());

        // ── User Info in Card ───────────────────────────
        TextView avatar = view.findViewById(R.id.account_avatar);
        TextView usernameText = view.findViewById(R.id.account_username);
        TextView emailText = view.findViewById(R.id.account_email);
        TextView badgeText = view.findViewById(R.id.account_badge);
        TextView trialInfoText = view.findViewById(R.id.account_trial_info);

        String username = authManager.getUsername();
        // Takes the first character upper-cased, so "alice" gives "A"; null or empty gives "U". An
        // empty name therefore shows "U" in the avatar but an empty name line, because the "User"
        // fallback below covers only null.
        String initial = (username != null && !username.isEmpty())
                ? username.substring(0, 1).toUpperCase() : "U";
        avatar.setText(initial);
        // A fresh oval drawable filled with the accent color turns the square TextView background
        // into a circle behind the initial.
        android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
        circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circle.setColor(ThemeManager.getAccent(getContext()));
        avatar.setBackground(circle);

        usernameText.setText(username != null ? username : "User");
        usernameText.setTextColor(ThemeManager.getTextPrimary(getContext()));
        // A null email shows as empty text rather than the string "null".
        emailText.setText(authManager.getEmail() != null ? authManager.getEmail() : "");
        emailText.setTextColor(ThemeManager.getTextSecondary(getContext()));

        // Membership badge with trial info
        updateBadge(badgeText, trialInfoText, authManager);

        // Re-verify access in background to get fresh trial info
        new Thread(() -> {
            // Runs on the worker thread so the main thread does not wait for it. The badge is then
            // redrawn through runOnUiThread because views may only be changed on the UI thread. If
            // the fragment has lost its activity by then, getActivity is null and no redraw is
            // posted.
            authManager.verifyAccess();
            android.app.Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> updateBadge(badgeText, trialInfoText, authManager));
            }
        }).start();

        // ── Premium Button ──────────────────────────────
        TextView premiumBtn = view.findViewById(R.id.account_premium_btn);
        // Read once when the view is created, so the background verification above refreshes only
        // the badge, not this label.
        boolean isPremium = authManager.isPremium();

        if (isPremium) {
            premiumBtn.setText("⭐  Manage Premium");
        } else {
            premiumBtn.setText("⭐  Upgrade to Premium");
        }
        // Both labels lead to the same PremiumActivity.
        premiumBtn.setOnClickListener(v -> {
            startActivity(new Intent(getContext(), PremiumActivity.class));
        });

        // ── Logout ──────────────────────────────────────
        view.findViewById(R.id.account_logout_btn).setOnClickListener(v -> {
            new Thread(() -> {
                // getActivity is read only after logout returns, so a fragment detached while
                // logout ran posts nothing.
                authManager.logout();
                android.app.Activity activity = getActivity();
                if (activity != null) {
                    // The activity, not the fragment, opens the login screen, as the fragment may
                    // have been detached by then.
                    activity.runOnUiThread(() -> {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                        // Back from the login screen cannot return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    });
                }
            }).start();
        });

        // ── Themes Section ───────────────────────────
        TextView themeAccent = view.findViewById(R.id.theme_section_title);
        themeAccent.setTextColor(ThemeManager.getAccent(getContext()));

        // Community section
        TextView commAccent = view.findViewById(R.id.community_section_title);
        commAccent.setTextColor(ThemeManager.getAccent(getContext()));

        LinearLayout commContainer = view.findViewById(R.id.community_container);
        commContainer.setBackground(ThemeManager.createCardDrawable(getContext(), 12));

        view.findViewById(R.id.community_channel_btn).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel"))));

        view.findViewById(R.id.community_group_btn).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleGroup"))));

        view.findViewById(R.id.community_contact_btn).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleBot"))));
        // Casts each id to TextView, so all three buttons must be TextViews or subclasses in the
        // layout.
        for (int id : new int[]{R.id.community_channel_btn, R.id.community_group_btn, R.id.community_contact_btn}) {
            ((TextView) view.findViewById(id)).setTextColor(ThemeManager.getTextPrimary(getContext()));
        }

        TextView aboutAccent = view.findViewById(R.id.about_section_title);
        aboutAccent.setTextColor(ThemeManager.getAccent(getContext()));

        LinearLayout themeContainer = view.findViewById(R.id.theme_container);
        themeContainer.setBackground(ThemeManager.createCardDrawable(getContext(), 12));
        buildThemePicker(themeContainer);

        // ── About Section ───────────────────────────────
        LinearLayout aboutContainer = view.findViewById(R.id.about_container);
        aboutContainer.setBackground(ThemeManager.createCardDrawable(getContext(), 12));

        TextView arbTitle = view.findViewById(R.id.app_version);
        arbTitle.setTextColor(ThemeManager.getTextPrimary(getContext()));
        TextView arbDesc = view.findViewById(R.id.app_desc);
        arbDesc.setTextColor(ThemeManager.getTextSecondary(getContext()));

        // If looking up the package info throws, the version view keeps the text from the layout.
        try {
            android.content.pm.PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            arbTitle.setText("PriveRio v" + info.versionName);
        } catch (Exception ignored) {}

        return view;
    }

    /**
     * Adds one row per THEME_NAMES entry and reads ACCENT_COLORS with the same index, so that
     * array needs at least as many entries. Pixel sizes are dp values times density; at density
     * 2.0 that gives 24 px vertical padding, a 64 px swatch with 32 px right margin and a 6 px
     * stroke. The row whose index equals the stored theme gets a white ring, a bold accent-colored
     * name and a check mark.
     */
    private void buildThemePicker(LinearLayout container) {
        float density = getResources().getDisplayMetrics().density;
        int current = ThemeManager.getTheme(getContext());

        for (int i = 0; i < ThemeManager.THEME_NAMES.length; i++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padV = (int)(12 * density);
            row.setPadding(0, padV, 0, padV);

            // Swatch
            FrameLayout swatch = new FrameLayout(getContext());
            int swatchSize = (int)(32 * density);
            LinearLayout.LayoutParams swatchLp = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            swatchLp.rightMargin = (int)(16 * density);
            swatch.setLayoutParams(swatchLp);
            android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
            circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            circle.setColor(android.graphics.Color.parseColor(ThemeManager.ACCENT_COLORS[i]));
            // Only the selected swatch gets a white ring; the others are plain filled circles.
            if (i == current) circle.setStroke((int)(3 * density), 0xFFFFFFFF);
            swatch.setBackground(circle);
            row.addView(swatch);

            // Name
            TextView name = new TextView(getContext());
            name.setText(ThemeManager.THEME_NAMES[i]);
            name.setTextSize(16);
            name.setTextColor(i == current
                    ? android.graphics.Color.parseColor(ThemeManager.ACCENT_COLORS[i])
                    : ThemeManager.getTextPrimary(getContext()));
            if (i == current) name.setTypeface(null, Typeface.BOLD);
            // Zero width with weight 1 lets the name fill the space left after the swatch, which
            // pushes the check mark to the row's right edge.
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            name.setLayoutParams(nameLp);
            row.addView(name);

            // Check
            if (i == current) {
                TextView check = new TextView(getContext());
                check.setText("✓");
                check.setTextSize(18);
                check.setTextColor(android.graphics.Color.parseColor(ThemeManager.ACCENT_COLORS[i]));
                row.addView(check);
            }

            // The loop variable is copied into a final local so the click lambda can capture it.
            final int index = i;
            row.setOnClickListener(v -> {
                // The index is stored first so that recreate rebuilds the activity and this
                // fragment with the new theme's colors.
                ThemeManager.setTheme(getContext(), index);
                // Recreate activity to apply new theme
                if (getActivity() != null) getActivity().recreate();
            });

            container.addView(row);
        }
    }

    /**
     * Chooses one of three badge states. A premium flag or a "premium" reason always shows
     * PREMIUM; otherwise a "trial" reason shows TRIAL with the days left; anything else shows
     * FREE. The early return guards the call posted from the worker thread, which can run after
     * the fragment is detached, when getColor would have no context.
     */
    private void updateBadge(TextView badge, TextView trialInfo, SupabaseAuth auth) {
        if (getContext() == null) return;
        String reason = auth.getAccessReason();

        if (auth.isPremium() || "premium".equals(reason)) {
            badge.setText("PREMIUM");
            badge.setTextColor(0xFF000000);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(10);
            bg.setColor(getContext().getColor(R.color.star));
            badge.setBackground(bg);
            // The trial line is hidden here and in the FREE case, so text shown by an earlier call
            // does not linger after the state changes.
            trialInfo.setVisibility(View.GONE);

        } else if ("trial".equals(reason)) {
            int daysLeft = auth.getTrialDaysLeft();
            badge.setText("TRIAL");
            badge.setTextColor(0xFF000000);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(10);
            bg.setColor(getContext().getColor(R.color.star));
            badge.setBackground(bg);

            // The plural depends on the count: 1 gives "1 day", while 0 or 3 give "0 days" and "3
            // days".
            trialInfo.setText("⏳ " + daysLeft + " day" + (daysLeft != 1 ? "s" : "") + " remaining in free trial");
            trialInfo.setVisibility(View.VISIBLE);

        } else {
            badge.setText("FREE");
            badge.setTextColor(ThemeManager.getTextSecondary(getContext()));
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(10);
            bg.setColor(getContext().getColor(R.color.divider));
            badge.setBackground(bg);

            if ("expired".equals(reason)) {
                // The expired message is set in red; the other branches leave the trial line's
                // text color as it already is.
                trialInfo.setText("🔒 Trial expired — Subscribe for unlimited access");
                trialInfo.setTextColor(0xFFFF5252);
                trialInfo.setVisibility(View.VISIBLE);
            } else {
                trialInfo.setVisibility(View.GONE);
            }
        }
    }
}
