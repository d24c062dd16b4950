/*
 * Runs sign-up in two stages on one screen: a registration form that checks username, email and
 * password locally, then a code form that confirms the code sent by email. Each call to
 * SupabaseAuth runs on a new background thread and hands its result back through runOnUiThread,
 * where setLoading and showMessage update the views. doRegister saves the email and password in
 * fields, and doVerifyOtp and doResendOtp read them later, so a code can only be checked or resent
 * once a registration has reached the network step. A user who is already signed in goes straight
 * to MainActivity.
 */
package com.priverio.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.priverio.app.utils.SupabaseAuth;
import com.priverio.app.utils.ThemeManager;

public class RegisterActivity extends AppCompatActivity {

    private EditText usernameInput, emailInput, passwordInput, confirmInput, otpInput;
    private Button submitBtn, verifyBtn, resendBtn;
    private ProgressBar loading;
    private TextView messageView, backView;
    private LinearLayout registerForm, otpForm;
    /**
     * Set by doRegister only after the input passes its checks, just before the request starts,
     * and read by doVerifyOtp and doResendOtp; they stay null until then, which doResendOtp tests
     * for.
     */
    private String pendingEmail, pendingPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView so a signed-in user is redirected without inflating the
        // layout; the return keeps the rest of onCreate from looking up views that were never
        // created.
        SupabaseAuth auth = SupabaseAuth.getInstance(this);
        if (auth.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        Window window = getWindow();
        // The bar colours below only take effect when the window draws the system bar backgrounds,
        // so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#0a0a0a"));
        window.setNavigationBarColor(Color.parseColor("#0a0a0a"));
        setContentView(R.layout.activity_register);

        registerForm = findViewById(R.id.register_form);
        usernameInput = findViewById(R.id.register_username);
        emailInput = findViewById(R.id.register_email);
        passwordInput = findViewById(R.id.register_password);
        confirmInput = findViewById(R.id.register_confirm);
        submitBtn = findViewById(R.id.register_submit);

        otpForm = findViewById(R.id.otp_form);
        otpInput = findViewById(R.id.otp_input);
        verifyBtn = findViewById(R.id.otp_verify_btn);
        resendBtn = findViewById(R.id.otp_resend_btn);

        loading = findViewById(R.id.register_loading);
        messageView = findViewById(R.id.register_message);
        backView = findViewById(R.id.register_back);

        int accent = ThemeManager.getAccent(this);

        // Each button gets its own drawable with the theme accent colour and 12dp corners.
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.RECTANGLE);
        btnBg.setCornerRadius(dpToPx(12));
        btnBg.setColor(accent);
        submitBtn.setBackground(btnBg);

        GradientDrawable verifyBg = new GradientDrawable();
        verifyBg.setShape(GradientDrawable.RECTANGLE);
        verifyBg.setCornerRadius(dpToPx(12));
        verifyBg.setColor(accent);
        verifyBtn.setBackground(verifyBg);

        resendBtn.setTextColor(accent);

        ImageButton passwordToggle = findViewById(R.id.password_toggle);
        ImageButton confirmToggle = findViewById(R.id.confirm_toggle);
        passwordToggle.setOnClickListener(v -> {
            // visible is true unless every bit of 0x90 is set in the current input type; the field
            // then switches to the visible-password variation, otherwise back to the masked one,
            // so each tap flips between the two.
            boolean visible = (passwordInput.getInputType() & 0x90) != 0x90;
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | (visible
                    ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            // Puts the cursor after the last character once the input type has changed.
            passwordInput.setSelection(passwordInput.length());
        });
        confirmToggle.setOnClickListener(v -> {
            // Same flip as the password toggle, applied to the confirmation field.
            boolean visible = (confirmInput.getInputType() & 0x90) != 0x90;
            confirmInput.setInputType(InputType.TYPE_CLASS_TEXT | (visible
                    ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            confirmInput.setSelection(confirmInput.length());
        });

        ProgressBar strengthBar = findViewById(R.id.password_strength_bar);
        TextView strengthText = findViewById(R.id.password_strength_text);
        // The bar's progress drawable is a LayerDrawable: its background layer is tinted grey once
        // here, while the progress layer is retinted on every edit below.
        LayerDrawable progressDrawable = (LayerDrawable) strengthBar.getProgressDrawable();
        progressDrawable.findDrawableByLayerId(android.R.id.background)
                .setColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_IN);

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String pw = s.toString();
                // Each of four tests adds 25, giving 0 to 100: at least 8 characters, an uppercase
                // letter, a digit, and a character that is neither letter nor digit. For example
                // "password1" scores 50 (length and digit) and shows Fair, while "Password1!"
                // scores 100 and shows Strong.
                int score = 0;
                if (pw.length() >= 8) score += 25;
                if (pw.matches(".*[A-Z].*")) score += 25;
                if (pw.matches(".*[0-9].*")) score += 25;
                if (pw.matches(".*[^a-zA-Z0-9].*")) score += 25;
                strengthBar.setProgress(score);
                int color; String label;
                // Bands: 0 or 25 is Weak, 50 Fair, 75 Good, 100 Strong.
                if (score <= 25) { color = Color.parseColor("#FF4444"); label = "Weak"; }
                else if (score <= 50) { color = Color.parseColor("#FFBB33"); label = "Fair"; }
                else if (score <= 75) { color = Color.parseColor("#00C851"); label = "Good"; }
                else { color = Color.parseColor("#007E33"); label = "Strong"; }
                progressDrawable.findDrawableByLayerId(android.R.id.progress)
                        .setColorFilter(color, PorterDuff.Mode.SRC_IN);
                strengthText.setTextColor(color);
                // An empty field scores 0 and still gets the Weak colour, but the label is blanked
                // so no text shows.
                strengthText.setText(pw.isEmpty() ? "" : label);
            }
        });

        submitBtn.setOnClickListener(v -> doRegister());
        verifyBtn.setOnClickListener(v -> doVerifyOtp());
        resendBtn.setOnClickListener(v -> doResendOtp());

        backView.setTextColor(accent);
        // In the code stage, back returns to the registration form and hides the last message
        // without leaving the activity; otherwise it opens LoginActivity and closes this one.
        backView.setOnClickListener(v -> {
            if (otpForm.getVisibility() == View.VISIBLE) {
                otpForm.setVisibility(View.GONE);
                registerForm.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
            } else {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure with its message: empty username, email or
     * password, a username of 3 to 24 letters, digits or underscores, Android's email pattern, a
     * password of at least 8 characters, and equality with the confirmation. Username and email
     * are trimmed but passwords are compared as typed, so a trailing space counts.
     */
    private void doRegister() {
        String username = usernameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String confirm = confirmInput.getText().toString();

        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            showMessage("Please fill in all fields.", true);
            return;
        }
        if (!username.matches("[a-zA-Z0-9_]{3,24}")) {
            showMessage("Username: 3-24 chars, letters/numbers/underscore.", true);
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showMessage("Please enter a valid email.", true);
            return;
        }
        if (password.length() < 8) {
            showMessage("Password must be at least 8 characters.", true);
            return;
        }
        if (!password.equals(confirm)) {
            showMessage("Passwords do not match.", true);
            return;
        }

        // Loading is shown and the credentials are saved before the thread starts, so the inputs
        // are locked during the request and the code stage can use them afterwards.
        setLoading(true);
        pendingEmail = email;
        pendingPassword = password;

        new Thread(() -> {
            SupabaseAuth.AuthResult result = SupabaseAuth.getInstance(this)
                    .register(username, email, password);

            // The result is applied on the UI thread because it changes views; runOnUiThread
            // queues it there from the background thread.
            runOnUiThread(() -> {
                setLoading(false);
                // Success with a code switches to the code form; success without one lets the user
                // in at once, so MainActivity opens; a failure shows result.error and leaves the
                // form as it was.
                if (result.success && result.otp != null) {
                    // Show OTP form
                    registerForm.setVisibility(View.GONE);
                    otpForm.setVisibility(View.VISIBLE);
                    showMessage("Verification code sent to " + email + ". Check your inbox.", false);
                } else if (result.success) {
                    Toast.makeText(this, "Welcome! You have a free trial 🎉", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    showMessage(result.error, true);
                }
            });
        }).start();
    }

    private void doVerifyOtp() {
        String otp = otpInput.getText().toString().trim();
        if (otp.isEmpty()) {
            showMessage("Please enter the verification code.", true);
            return;
        }
        // The trimmed code must be 6 to 8 characters, all digits: "12345" and "12a456" are
        // rejected, "1234567" is accepted. It is sent with the email and password saved by
        // doRegister.
        if (otp.length() < 6 || otp.length() > 8 || !otp.matches("\\d+")) {
            showMessage("Enter the 6-8 digit code from your email.", true);
            return;
        }

        setLoading(true);
        new Thread(() -> {
            SupabaseAuth.AuthResult result = SupabaseAuth.getInstance(this)
                    .verifyOtp(pendingEmail, otp, pendingPassword);

            runOnUiThread(() -> {
                setLoading(false);
                // On success the activity is replaced by MainActivity; on failure the code form
                // stays open so the user can retry or ask for a new code.
                if (result.success) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    showMessage(result.error, true);
                }
            });
        }).start();
    }

    private void doResendOtp() {
        // A resend needs the email saved by doRegister; without it there is no address to send to.
        if (pendingEmail == null || pendingEmail.isEmpty()) {
            showMessage("No email to resend to.", true);
            return;
        }
        // Only the resend button is locked and relabelled, not the whole form through setLoading;
        // both are restored when the result arrives, whatever it is.
        resendBtn.setEnabled(false);
        resendBtn.setText("Sending...");

        new Thread(() -> {
            SupabaseAuth.AuthResult result = SupabaseAuth.getInstance(this)
                    .resendOtp(pendingEmail, pendingPassword);

            runOnUiThread(() -> {
                resendBtn.setEnabled(true);
                resendBtn.setText("Resend Code");
                if (result.success) {
                    showMessage("New code sent to " + pendingEmail, false);
                } else {
                    showMessage(result.error, true);
                }
            });
        }).start();
    }

    /**
     * Builds a new rounded background on each call, dark red with a red border for errors and dark
     * green with a green border otherwise, and makes the message visible.
     */
    private void showMessage(String msg, boolean isError) {
        messageView.setText(msg);
        messageView.setVisibility(View.VISIBLE);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(8));
        if (isError) {
            bg.setColor(Color.parseColor("#1a0000"));
            bg.setStroke(dpToPx(1), Color.parseColor("#ff4444"));
            messageView.setTextColor(Color.parseColor("#ff6666"));
        } else {
            bg.setColor(Color.parseColor("#001a00"));
            bg.setStroke(dpToPx(1), Color.parseColor("#44ff44"));
            messageView.setTextColor(Color.parseColor("#66ff66"));
        }
        messageView.setBackground(bg);
    }

    /**
     * The spinner takes the place of the submit button while a request runs. The verify button is
     * hidden only when the code form is showing and is shown again afterwards in that same case;
     * outside the code stage its visibility is left as it was. Inputs, back navigation and resend
     * are disabled while loading.
     */
    private void setLoading(boolean isLoading) {
        loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        submitBtn.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        verifyBtn.setVisibility(isLoading && otpForm.getVisibility() == View.VISIBLE
                ? View.GONE : verifyBtn.getVisibility());
        if (!isLoading && otpForm.getVisibility() == View.VISIBLE) {
            verifyBtn.setVisibility(View.VISIBLE);
        }
        usernameInput.setEnabled(!isLoading);
        emailInput.setEnabled(!isLoading);
        passwordInput.setEnabled(!isLoading);
        confirmInput.setEnabled(!isLoading);
        otpInput.setEnabled(!isLoading);
        backView.setEnabled(!isLoading);
        resendBtn.setEnabled(!isLoading);
    }

    /**
     * Converts dp to pixels and truncates: 12dp at density 2.75 gives 33 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
