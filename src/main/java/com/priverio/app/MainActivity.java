/*
 * Sends the user to LoginActivity when no session is stored. Otherwise the bottom navigation
 * drives the content area: each selection builds a new fragment and replaces whatever is in
 * fragment_container.
 */
package com.priverio.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.priverio.app.utils.SupabaseAuth;
import com.priverio.app.utils.ThemeManager;

/**
 * Main screen: the bottom navigation over Home, Search, Downloads and Settings. The boolean extra
 * openDownloads (from the download notifications) opens Downloads.
 */
public class MainActivity extends AppCompatActivity {

    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SupabaseAuth.getInstance(this).isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Returning skips the layout, so bottomNav stays null for this finishing instance.
            return;
        }
        setContentView(R.layout.activity_main);
        ThemeManager.applyTheme(this);

        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            Fragment f;
            if (id == R.id.nav_search) f = new SearchFragment();
            else if (id == R.id.nav_downloads) f = new DownloadsFragment();
            else if (id == R.id.nav_settings) f = new SettingsFragment();
            else f = new HomeFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, f).commit();
            return true;
        });
        // After recreate (theme change) the fragment manager restores the open screen itself.
        if (savedInstanceState == null) {
            // setSelectedItemId fires the listener set above, which commits the first fragment, so
            // the listener must already be in place.
            bottomNav.setSelectedItemId(getIntent().getBooleanExtra("openDownloads", false)
                    ? R.id.nav_downloads : R.id.nav_home);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer Intent. An intent without the extra leaves
        // the current tab as it is.
        setIntent(intent);
        if (intent.getBooleanExtra("openDownloads", false)) bottomNav.setSelectedItemId(R.id.nav_downloads);
    }
}
