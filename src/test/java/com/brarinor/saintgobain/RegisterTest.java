/*
 * Robolectric tests for the sign-up, OTP and password screens, run against StandInServer, which
 * records each request line in order and issues OTPs per phone number. sendOtp, typeOtp and
 * setPassword chain into one flow: type the mobile and ask for a code, fill the four OTP boxes
 * with the code the server issued, then fill both password fields on the next screen and return
 * the login screen it opens. The tests reuse this flow for first registration and for password
 * reset, and check the exact request strings sent. They also check the local validation errors
 * that stop a request from being sent, the server's messages for bad input, and the help and terms
 * pages.
 */
package com.brarinor.saintgobain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.brarinor.standin.StandInServer;
import com.brarinor.saintgobain.settings.activity.HelpActivity;
import com.google.android.material.textfield.TextInputLayout;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RegisterTest extends StandInTest {

    /** Sends for an SMS OTP from the register screen and waits for the OTP boxes. */
    static void sendOtp(RegisterActivity register, String mobile) throws Exception {
        // The mobile is the ten-digit local form; the server-side key used later adds the country
        // prefix.
        type(register, R.id.mobileView, mobile);
        register.findViewById(R.id.loginButton).performClick();
        // Waiting on the OTP boxes rather than a dialog ties the wait to the screen's own success
        // path.
        idleUntil(() -> register.findViewById(R.id.otpParentView).getVisibility() == View.VISIBLE);
        // The request leaves a dialog behind; dismissing it keeps a later awaitDialog from
        // returning this stale message.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Needs an OTP of at least four characters and puts one character in each box, so "1234" gives
     * 1, 2, 3 and 4; a shorter string throws from substring.
     */
    static void typeOtp(Activity activity, String otp) {
        int[] boxes = {R.id.otp1View, R.id.otp2View, R.id.otp3View, R.id.otp4View};
        for (int i = 0; i < 4; i++) {
            type(activity, boxes[i], otp.substring(i, i + 1));
        }
    }

    /** From the OTP screen: verifies the OTP, sets the password and returns the login screen it opens. */
    static LoginActivity setPassword(RegisterActivity register, String phone, String password) throws Exception {
        // The OTP is looked up with the prefixed number, such as "+91" followed by the ten digits,
        // because that is how the server keyed the code it sent.
        typeOtp(register, StandInServer.otp(phone));
        // Filling the last box submits the code, and the register screen finishes once it is
        // accepted.
        idleUntil(register::isFinishing);
        // next gives the screen that register started, here the password screen.
        PasswordActivity passwordScreen = next(register);
        type(passwordScreen, R.id.passwordView, password);
        type(passwordScreen, R.id.confirmPasswordView, password);
        passwordScreen.findViewById(R.id.loginButton).performClick();
        // Waiting for the password screen to finish makes sure the update reply has come back
        // before the login screen is read.
        idleUntil(passwordScreen::isFinishing);
        return next(passwordScreen);
    }

    @Test
    public void anInactiveAccountRegistersAndLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.registerButton).performClick();
        RegisterActivity register = next(login);
        // The resend link is clicked straight after the first send, so both requests must be
        // recorded before the checks run.
        sendOtp(register, "9844444404");
        register.findViewById(R.id.resendOTPView).performClick();
        idleUntil(() -> StandInServer.requests.size() == 2);
        // Index 0 assumes this test's record holds no earlier request; the "+" of the number is
        // URL-encoded as %2B, and the first send carries resend=0.
        assertTrue(StandInServer.requests.get(0).contains("sendOTP?phone_number=%2B919844444404&resend=0"));
        assertTrue(StandInServer.requests.get(1).contains("resend=1"));

        // The new password is used in the final login, so this also proves the update reached the
        // server.
        LoginActivity again = setPassword(register, "+919844444404", "Mohan@2024");
        // After setting a password, the login screen is pre-filled with the local mobile and hides
        // its register button.
        assertEquals("9844444404", ((TextView) again.findViewById(R.id.mobileView)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.registerButton).getVisibility());
        assertTrue(LoginTest.home("9844444404", "Mohan@2024") instanceof MainActivity);
    }

    @Test
    public void forgotPasswordResetsIt() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotButton).performClick();
        RegisterActivity register = next(login);
        // The reset path reuses the register screen and only swaps its title, which is why the
        // same helpers drive both flows.
        assertEquals(register.getString(R.string.forgot_password), ((TextView) register.findViewById(R.id.titleView)).getText().toString());
        sendOtp(register, "9811111101");
        setPassword(register, "+919811111101", "Newer@2025");

        // The previous password must now be refused with the server's message before the new one
        // logs in.
        LoginTest.login("9811111101", "Build@2024");
        assertEquals("Invalid mobile number or password", awaitDialog());
        assertTrue(LoginTest.home("9811111101", "Newer@2025") instanceof MainActivity);
    }

    @Test
    public void aWrongOtpShowsTheServerMessage() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        sendOtp(register, "9811111101");
        String otp = StandInServer.otp("+919811111101");
        // Picks a code that cannot match: "2222" when the real one is "1111", otherwise "1111".
        typeOtp(register, otp.equals("1111") ? "2222" : "1111");
        assertEquals("Invalid OTP", awaitDialog());
    }

    @Test
    public void unknownNumbersAreRefused() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.mobileView, "9899999999");
        register.findViewById(R.id.loginButton).performClick();
        assertEquals("This mobile number is not registered", awaitDialog());
        // A refused number must leave the OTP boxes hidden, so no code can be entered.
        assertEquals(View.GONE, register.findViewById(R.id.otpParentView).getVisibility());
    }

    @Test
    public void whatsAppOtpMessagesFollowTheAccount() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each pair is a mobile and the dialog text expected for it: an unknown number, one whose
        // account is not yet active, and an active one.
        String[][] cases = {{"9899999999", "Your number is not registered"}, {"9844444404", "USER_NOT_ACTIVATED"},
                {"9811111101", "OTP sent to mobile number"}};
        for (String[] c : cases) {
            type(register, R.id.mobileView, c[0]);
            register.findViewById(R.id.whatsAppOTPView).performClick();
            assertEquals(c[1], awaitDialog());
            // Dismissing before the next case stops awaitDialog from returning the previous
            // message.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Only the active account's case reveals the boxes, and it runs last, so they are still
        // showing after the loop.
        assertEquals(View.VISIBLE, register.findViewById(R.id.otpParentView).getVisibility());
        // The first recorded call is the unknown number's attempt, and it already carries resend=1
        // and the product type.
        assertTrue(StandInServer.requests.get(0).contains("otp-api.example/dev/architect/sga/otpViaWhatsapp?resend=1&productType=CO"));
    }

    @Test
    public void checksOnTheOtpAndThePassword() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Five digits fail the local length check, so the error is set on the input layout and no
        // OTP request goes out.
        type(register, R.id.mobileView, "98111");
        register.findViewById(R.id.loginButton).performClick();
        assertEquals(register.getString(R.string.error_invalid_mobile),
                String.valueOf(((TextInputLayout) register.findViewById(R.id.mobileTextInputLayout)).getError()));
        sendOtp(register, "9811111101");
        // Typing into only the last box still triggers a check, and its error is shown on the
        // first box.
        type(register, R.id.otp4View, "5");
        assertEquals(register.getString(R.string.error_invalid_otp), String.valueOf(((TextView) register.findViewById(R.id.otp1View)).getError()));

        // Built directly with a MOBILE extra, so the password checks run without going through the
        // OTP flow.
        PasswordActivity passwordScreen = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra("MOBILE", "9811111101")).setup().get();
        TextInputLayout passwordLayout = passwordScreen.findViewById(R.id.passwordTextInputLayout);
        // Each row is password, confirmation and the name of the expected string resource: too
        // short, a plain password of valid length rejected by a second rule, and a mismatched
        // confirmation.
        String[][] cases = {{"abc", "abc", "error_invalid_password"}, {"abcdefgh", "abcdefgh", "error_password"},
                {"Newer@2025", "Newer@2026", "error_invalid_password_match"}};
        for (String[] c : cases) {
            type(passwordScreen, R.id.passwordView, c[0]);
            type(passwordScreen, R.id.confirmPasswordView, c[1]);
            passwordScreen.findViewById(R.id.loginButton).performClick();
            // A mismatch is reported on the confirmation layout, so that layout is read only when
            // the password layout shows no error.
            CharSequence error = passwordLayout.getError() != null ? passwordLayout.getError()
                    : ((TextInputLayout) passwordScreen.findViewById(R.id.confirmPasswordTextInputLayout)).getError();
            // Turns the resource name in the case row into its id, so the expected text comes from
            // the app's own strings.
            int expected = passwordScreen.getResources().getIdentifier(c[2], "string", passwordScreen.getPackageName());
            assertEquals(passwordScreen.getString(expected), String.valueOf(error));
        }
        // None of the three invalid cases may reach the password update call; the message lists
        // what was sent if one did.
        assertTrue(StandInServer.requests.toString(), StandInServer.requests.stream().noneMatch(r -> r.contains("updateUserPassword")));
    }

    @Test
    public void helpAndTermsPagesLoadTheirUrl() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tcTextView).performClick();
        HelpActivity help = next(login);
        assertEquals(help.getString(R.string.help), ((TextView) help.findViewById(R.id.titleView)).getText().toString());
        // The login screen's terms link opens the help page with the help title and loads this
        // address.
        assertEquals("http://company-website.example/", shadowOf(help.webView).getLastLoadedUrl());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.tcTextView).performClick();
        // The same link on the register screen opens the help page with a different address.
        assertEquals("http://terms.example/", shadowOf(((HelpActivity) next(register)).webView).getLastLoadedUrl());

        // With IS_TC set, the help page switches its title to terms and conditions; the URL extra
        // is passed only to build the screen.
        HelpActivity terms = Robolectric.buildActivity(HelpActivity.class,
                new Intent().putExtra("IS_TC", true).putExtra("URL", "https://portal.example/terms/amazon")).setup().get();
        assertEquals(terms.getString(R.string.term_and_conditions), ((TextView) terms.findViewById(R.id.titleView)).getText().toString());
    }
}
