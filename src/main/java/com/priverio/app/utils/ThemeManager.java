package com.priverio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.cardview.widget.CardView;

import com.priverio.app.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

/**
 * Theme Manager with 8 themes and glowing UI elements.
 * Every theme defines colors for background, surface, accent, text, glow and navigation.
 */
public class ThemeManager {

    private static final String PREF_NAME = "priverio_theme";
    private static final String KEY_THEME = "selected_theme";

    // Theme IDs
    public static final int THEME_DARK     = 0;
    public static final int THEME_MIDNIGHT = 1;
    public static final int THEME_OCEAN    = 2;
    public static final int THEME_FOREST   = 3;
    public static final int THEME_SUNSET   = 4;
    public static final int THEME_NEBULA   = 5;
    public static final int THEME_ROSE_GOLD = 6;
    public static final int THEME_ARCTIC   = 7;
    public static final String[] THEME_NAMES = {
            "Dark", "Midnight", "Ocean", "Forest", "Sunset", "Nebula", "Rose Gold", "Arctic"
    };

    /**
     * Columns: [0]background, [1]surface/card, [2]accent, [3]textPrimary,
     *          [4]textSecondary, [5]accentGlow (translucent accent), [6]navBarColor
     * 7 values per theme.
     */
    private static final String[][] THEME_COLORS = {
        // THEME 0: DARK — deep charcoal, violet accent, white text
        {"#0a0a0f", "#16161f", "#6c5ce7", "#eeeef0", "#8b8b9e", "#4D6c5ce7", "#12121a"},

        // THEME 1: MIDNIGHT — dark gray-blue, blue accent, light text
        {"#0d1117", "#1c2128", "#58a6ff", "#e6edf3", "#7d8590", "#4058a6ff", "#161b22"},

        // THEME 2: OCEAN — deep navy, cyan accent, near-white text
        {"#0a1628", "#14253e", "#00d2ff", "#e0eaff", "#7b93b8", "#4000d2ff", "#0e1e36"},

        // THEME 3: FOREST — dark green, green accent, mint text
        {"#0a1410", "#142820", "#2ed573", "#d8f0e0", "#7baa8d", "#402ed573", "#0e1e18"},

        // THEME 4: SUNSET — dark wine, coral accent, warm white text
        {"#1a0a0a", "#2e1515", "#ff6b6b", "#ffe8e0", "#b87a6a", "#40ff6b6b", "#221010"},

        // THEME 5: NEBULA — deep purple, purple accent, lavender text
        {"#0f0a1a", "#221636", "#bf5af2", "#e8dff0", "#9b7fb8", "#4Dbf5af2", "#1a1028"},

        // THEME 6: ROSE GOLD — dark rose, pink accent, rose-white text
        {"#141010", "#281e22", "#f7a8b8", "#f0e0e5", "#b08090", "#40f7a8b8", "#1e161a"},

        // THEME 7: ARCTIC — LIGHT theme!
        // light gray-blue bg, white cards, blue accent, DARK text for contrast
        {"#f0f4f8", "#ffffff", "#4299e1", "#1a202c", "#4a5568", "#404299e1", "#e8edf2"},
    };

    public static final String[] ACCENT_COLORS = {
        "#6c5ce7", "#58a6ff", "#00d2ff", "#2ed573",
        "#ff6b6b", "#bf5af2", "#f7a8b8", "#4299e1"
    };

    // ----------------------------------------------------------------
    // Core getters
    // ----------------------------------------------------------------
    public static int getTheme(Context context) {
        // The stored id indexes THEME_COLORS directly, so only 0 to 7 are valid; any other stored
        // value makes every color getter throw ArrayIndexOutOfBoundsException.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_THEME, THEME_DARK);
    }

    /**
     * The id is stored without a range check, and apply() writes asynchronously, so a getTheme
     * call right after this returns the new id from memory even before it reaches disk.
     */
    public static void setTheme(Context context, int id) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_THEME, id).apply();
    }

    public static int getBackground(Context c)      { return Color.parseColor(THEME_COLORS[getTheme(c)][0]); }
    public static int getSurface(Context c)         { return Color.parseColor(THEME_COLORS[getTheme(c)][1]); }
    public static int getAccent(Context c)          { return Color.parseColor(THEME_COLORS[getTheme(c)][2]); }
    public static int getTextPrimary(Context c)     { return Color.parseColor(THEME_COLORS[getTheme(c)][3]); }
    public static int getTextSecondary(Context c)   { return Color.parseColor(THEME_COLORS[getTheme(c)][4]); }
    /**
     * The "#AARRGGBB" form puts alpha first, so "#4D6c5ce7" is the Dark accent at alpha 0x4D (77
     * of 255) and "#40..." entries are alpha 0x40 (64).
     */
    public static int getAccentGlow(Context c)      { return Color.parseColor(THEME_COLORS[getTheme(c)][5]); }
    public static int getNavBackground(Context c)   { return Color.parseColor(THEME_COLORS[getTheme(c)][6]); }

    /**
     * Lightens the surface by 12 per channel, clamped at 255; for Dark, #16161f (22,22,31) becomes
     * (34,34,43). On Arctic, whose surface is #ffffff, the result is the same white.
     */
    public static int getCardColor(Context c) {
        int s = getSurface(c);
        return Color.rgb(
                Math.min(255, Color.red(s)   + 12),
                Math.min(255, Color.green(s) + 12),
                Math.min(255, Color.blue(s)  + 12)
        );
    }

    /** Returns accent color with given alpha (0-255) */
    public static int getAccentWithAlpha(Context c, int alpha) {
        // The alpha argument is passed to Color.argb unchecked, so callers are expected to keep it
        // within 0 to 255.
        int a = getAccent(c);
        return Color.argb(alpha, Color.red(a), Color.green(a), Color.blue(a));
    }

    // ----------------------------------------------------------------
    // Glow effects — soft shadows
    // ----------------------------------------------------------------

    /**
     * Apply subtle glow to a CardView: 6dp elevation with accent glow shadows.
     */
    public static void applyCardGlow(CardView card, Context c) {
        if (card == null) return;
        float density = c.getResources().getDisplayMetrics().density;

        // Elevation is set in pixels, so the dp value is multiplied by density; at density 3.0
        // this is 18px.
        card.setCardElevation(6.0f * density);

        // Outline shadow colors exist only from API 28, so older devices get the elevation with
        // the default shadow color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            card.setOutlineAmbientShadowColor(getAccentGlow(c));
            card.setOutlineSpotShadowColor(getAccentGlow(c));
        }
    }

    /** Apply strong glow for content cards: 12dp elevation, accent spot shadow. */
    public static void applyStrongGlow(CardView card, Context c) {
        if (card == null) return;
        float density = c.getResources().getDisplayMetrics().density;

        card.setCardElevation(12.0f * density);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            card.setOutlineAmbientShadowColor(getAccentGlow(c));
            // The spot shadow uses the opaque accent rather than the translucent glow, which is
            // what makes this variant stronger than applyCardGlow.
            card.setOutlineSpotShadowColor(getAccent(c));
        }
    }

    /**
     * elevationDp is in dp and converted here; unlike the card variants the caller picks the
     * elevation.
     */
    public static void applyViewGlow(View view, Context c, float elevationDp) {
        if (view == null) return;
        float density = c.getResources().getDisplayMetrics().density;
        view.setElevation(elevationDp * density);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOutlineAmbientShadowColor(getAccentGlow(c));
            view.setOutlineSpotShadowColor(getAccentGlow(c));
        }
    }

    // ----------------------------------------------------------------
    // Glow drawables
    // ----------------------------------------------------------------

    /**
     * Glowing card drawable for movie/show cards.
     * Subtle accent border + surface fill.
     */
    public static GradientDrawable createGlowCardDrawable(Context c, float radiusDp) {
        float d = c.getResources().getDisplayMetrics().density;
        GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.RECTANGLE);
        dr.setCornerRadius(radiusDp * d);
        dr.setColor(getSurface(c));
        // Faint accent glow border
        dr.setStroke((int)(1 * d), getAccentWithAlpha(c, 40));
        return dr;
    }

    /**
     * Button drawable with solid accent background.
     */
    public static GradientDrawable createGlowButtonDrawable(Context c, float radiusDp) {
        float d = c.getResources().getDisplayMetrics().density;
        GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.RECTANGLE);
        dr.setCornerRadius(radiusDp * d);
        dr.setColor(getAccent(c));
        return dr;
    }

    /**
     * Glowing input / search bar drawable.
     */
    public static GradientDrawable createSearchDrawable(Context c, float radiusDp, boolean focused) {
        float d = c.getResources().getDisplayMetrics().density;
        GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.RECTANGLE);
        dr.setCornerRadius(radiusDp * d);
        dr.setColor(getSurface(c));
        if (focused) {
            // A focused field gets a thicker border at alpha 100, against 1dp at alpha 25 when
            // unfocused, so focus shows as both width and intensity.
            dr.setStroke((int)(2 * d), getAccentWithAlpha(c, 100));
        } else {
            dr.setStroke((int)(1 * d), getAccentWithAlpha(c, 25));
        }
        return dr;
    }

    /**
     * Glass-morphism card drawable (semi-transparent surface with glow border).
     */
    public static GradientDrawable createGlassDrawable(Context c, float radiusDp) {
        float d = c.getResources().getDisplayMetrics().density;
        GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.RECTANGLE);
        dr.setCornerRadius(radiusDp * d);
        int surf = getSurface(c);
        // Alpha 200 of 255 leaves about 22% of whatever is behind showing through the surface
        // fill.
        dr.setColor(Color.argb(200, Color.red(surf), Color.green(surf), Color.blue(surf)));
        dr.setStroke((int)(1 * d), getAccentWithAlpha(c, 20));
        return dr;
    }

    // ----------------------------------------------------------------
    // Apply theme to Activity — status bar, nav bar, bottom nav
    // ----------------------------------------------------------------
    public static void applyTheme(Activity activity) {
        int bg  = getBackground(activity);
        int nav = getNavBackground(activity);

        activity.getWindow().setStatusBarColor(bg);
        // The navigation bar takes the background color, not getNavBackground; nav is used only
        // for the bottom navigation view.
        activity.getWindow().setNavigationBarColor(bg);

        // Light theme needs dark status bar icons
        View decorView = activity.getWindow().getDecorView();
        // Arctic is the only theme with a light background, so it alone turns on dark status and
        // navigation bar icons. The flags are cleared explicitly for the others because they stay
        // on the decor view after switching away from Arctic.
        int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        if (getTheme(activity) == THEME_ARCTIC) {
            // Arctic — dark icons on light bg
            decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() | lightBars);
        } else {
            // All other themes — light icons on dark bg
            decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() & ~lightBars);
        }

        // The root view also gets the background, so areas the layout leaves uncovered match the
        // status bar color.
        View root = activity.getWindow().getDecorView().getRootView();
        root.setBackgroundColor(bg);

        // Activities without a view with id bottom_nav are allowed, and that part is skipped.
        BottomNavigationView bottomNav = activity.findViewById(R.id.bottom_nav);
        if (bottomNav != null) {
            bottomNav.setBackgroundColor(nav);
            // State order matters: the checked state must come first, because the unchecked entry
            // would otherwise match every item.
            ColorStateList csl = new ColorStateList(
                new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_checked}
                },
                new int[]{ getAccent(activity), getTextSecondary(activity) }
            );
            bottomNav.setItemIconTintList(csl);
            bottomNav.setItemTextColor(csl);
            // Glow on bottom nav
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Unlike the glow helpers, the elevation itself is set only on API 28 and up, so
                // older devices keep the default bottom nav elevation.
                bottomNav.setElevation(8 * activity.getResources().getDisplayMetrics().density);
                bottomNav.setOutlineAmbientShadowColor(getAccentGlow(activity));
                bottomNav.setOutlineSpotShadowColor(getAccentGlow(activity));
            }
        }
    }

    public static void applyToView(View view, Context context) {
        if (view == null) return;
        view.setBackgroundColor(getBackground(context));
    }

    public static GradientDrawable createCardDrawable(Context context, float radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(radiusDp * context.getResources().getDisplayMetrics().density);
        gd.setColor(getSurface(context));
        return gd;
    }

    public static void applyToTabs(TabLayout tabLayout, Context context) {
        if (tabLayout == null) return;
        tabLayout.setBackgroundColor(getSurface(context));
        tabLayout.setSelectedTabIndicatorColor(getAccent(context));
        // The first color is for unselected tabs and the second for the selected one.
        tabLayout.setTabTextColors(getTextSecondary(context), getAccent(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            tabLayout.setElevation(4 * context.getResources().getDisplayMetrics().density);
            tabLayout.setOutlineAmbientShadowColor(getAccentGlow(context));
            tabLayout.setOutlineSpotShadowColor(getAccentGlow(context));
        }
    }
}
