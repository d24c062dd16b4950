/*
 * Checks the stored session first and, when one exists, moves on to MainActivity without drawing
 * the form. Otherwise doLogin validates the fields and runs SupabaseAuth.login on a plain thread,
 * posting the result back with runOnUiThread. Meanwhile setLoading swaps the button for the
 * spinner and locks the fields, so a second submit can't start.
 */
package com.priverio.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.priverio.app.utils.SupabaseAuth;
import com.priverio.app.utils.ThemeManager;

/**
 * Sign-in screen: email and password, the server's error shown under the form, and a way to
 * RegisterActivity. A user already signed in goes straight on to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText emailInput, passwordInput;
    private Button submitBtn;
    private ProgressBar loading;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SupabaseAuth.getInstance(this).isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning here skips setContentView and every findViewById, since this activity is
            // already finishing.
            return;
        }
        getWindow().setStatusBarColor(Color.parseColor("#0a0a0a"));
        setContentView(R.layout.activity_login);

        emailInput = findViewById(R.id.login_email);
        passwordInput = findViewById(R.id.login_password);
        submitBtn = findViewById(R.id.login_submit);
        loading = findViewById(R.id.login_loading);
        messageView = findViewById(R.id.login_message);
        TextView registerLink = findViewById(R.id.login_register);

        int accent = ThemeManager.getAccent(this);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setCornerRadius(12 * getResources().getDisplayMetrics().density);
        btnBg.setColor(accent);
        submitBtn.setBackground(btnBg);
        registerLink.setTextColor(accent);

        submitBtn.setOnClickListener(v -> doLogin());
        registerLink.setOnClickListener(v -> {
            startActivity(new Intent(this, RegisterActivity.class));
            // Finishing takes the sign-in screen off the back stack.
            finish();
        });
    }

    private void doLogin() {
        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            showError("Please enter your email and password.");
            return;
        }
        setLoading(true);
        new Thread(() -> {
            // This is a blocking network call, so it runs off the main thread, and views are
            // touched only inside runOnUiThread.
            SupabaseAuth.AuthResult result = SupabaseAuth.getInstance(this).login(email, password);
            runOnUiThread(() -> {
                setLoading(false);
                if (result.success) {
                    startActivity(new Intent(this, MainActivity.class));
                    // Finishing keeps Back from returning to the form after a successful sign-in.
                    finish();
                } else {
                    // result.error is shown as given, and the form was re-enabled just above so
                    // the user can try again.
                    showError(result.error);
                }
            });
        }).start();
    }

    private void showError(String msg) {
        messageView.setText(msg);
        messageView.setVisibility(View.VISIBLE);
    }

    private void setLoading(boolean on) {
        loading.setVisibility(on ? View.VISIBLE : View.GONE);
        // Hiding the submit button while loading is what keeps a second request from being sent.
        submitBtn.setVisibility(on ? View.GONE : View.VISIBLE);
        emailInput.setEnabled(!on);
        passwordInput.setEnabled(!on);
    }
}
