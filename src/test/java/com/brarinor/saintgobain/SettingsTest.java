/*
 * Tests the settings screens against StandInServer: opening the sub-screens, editing the profile,
 * checking its fields, changing the phone number, and changing the password. Each test logs in
 * through LoyaltyTest or LoginTest, builds a screen with Robolectric, types into its fields and
 * taps its buttons. It then idles the main looper, through idleUntil or awaitDialog, until the
 * server's answer shows as a dialog, a toast, a field error or a started activity. The server's
 * request log is counted to check which calls were sent. StandInTest resets the server before each
 * test.
 */
package com.brarinor.saintgobain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.brarinor.apimodule.model.Login;
import com.brarinor.saintgobain.dashboard.activity.CatalogueActivity;
import com.brarinor.saintgobain.helper.UserHelper;
import com.brarinor.saintgobain.settings.activity.ChangePasswordActivity;
import com.brarinor.saintgobain.settings.activity.ChangePhoneActivity;
import com.brarinor.saintgobain.settings.activity.EditProfileActivity;
import com.brarinor.saintgobain.settings.activity.SettingsActivity;
import com.brarinor.standin.StandInServer;
import com.google.android.material.textfield.TextInputLayout;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends StandInTest {

    /**
     * String.valueOf turns a missing error into the text "null", so an absent error fails the
     * equality check instead of throwing.
     */
    static String error(Activity activity, int layoutId) {
        return String.valueOf(((TextInputLayout) activity.findViewById(layoutId)).getError());
    }

    /**
     * Counts every logged request whose text contains the endpoint as a substring, across the
     * whole test, since the log starts fresh with each test's server reset.
     */
    static long requestsTo(String endpoint) {
        return StandInServer.requests.stream().filter(r -> r.contains(endpoint)).count();
    }

    @Test
    public void settingsOpenTheirScreensAndHidePhoneForSalesOfficers() throws Exception {
        MainActivity home = LoyaltyTest.contractor("9811111101", "Build@2024");
        home.findViewById(R.id.settingsView).performClick();
        SettingsActivity settings = next(home);
        // buttons[i] must start screens[i]; getNextStartedActivity consumes the intent, so each
        // pass sees only what its own click started.
        int[] buttons = {R.id.editProfileButton, R.id.changePhoneButton, R.id.changePasswordButton};
        Class<?>[] screens = {EditProfileActivity.class, ChangePhoneActivity.class, ChangePasswordActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        // The second screen is built after the sales officer logs in, so its setup sees that user
        // and hides the phone change.
        LoginTest.home("9800000049", "Sales@2024");
        SettingsActivity forOfficer = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, forOfficer.findViewById(R.id.changePhoneButton).getVisibility());
    }

    @Test
    public void editProfileVerifiesUpiUploadsPanAndSaves() throws Exception {
        LoyaltyTest.contractor("9833333303", "Tile@2024");
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("Anil Shah", LoyaltyTest.text(profile, R.id.nameView));
        assertEquals("Surat", LoyaltyTest.text(profile, R.id.cityView));

        profile.findViewById(R.id.dobView).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1988, 6, 9);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1988-07-09", LoyaltyTest.text(profile, R.id.dobView));

        type(profile, R.id.upiView, "anil@okbank");
        profile.findViewById(R.id.verifyUPIBtn).performClick();
        // UPI verification answers asynchronously, and the valid mark appears only on success.
        idleUntil(() -> profile.findViewById(R.id.validImageView).getVisibility() == View.VISIBLE);

        // The upload's dialog is dismissed so the later awaitDialog waits for the save's dialog
        // instead of reading this one.
        pickImage(profile, R.id.cv_image, false);
        idleUntil(() -> "File uploaded successfully".equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(1, requestsTo("syncFiles"));
        type(profile, R.id.pancardnumberone, "ABCDE1234F");
        type(profile, R.id.emailIdView, "anil@example.com");
        profile.findViewById(R.id.loginButton).performClick();
        assertEquals("Profile updated successfully", awaitDialog());
        assertEquals(1, requestsTo("updateProfile"));
        // The stored user reflects the save; the PAN image counts as valid because a PAN number
        // was typed with it.
        Login saved = UserHelper.getUser();
        assertEquals("anil@okbank", saved.upiId);
        assertEquals("1988-07-09", saved.dob);
        assertTrue(saved.pan_card_image_valid);
        assertEquals("anil@example.com", saved.email);
        // A fresh screen shows the new email, so the save outlives the first instance.
        assertEquals("anil@example.com", LoyaltyTest.text(Robolectric.buildActivity(EditProfileActivity.class).setup().get(), R.id.emailIdView));
        LoyaltyTest.pressOk();
        assertEquals(CatalogueActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPanImageWithoutItsNumberIsInvalidAndPlainSavesFinish() throws Exception {
        LoyaltyTest.contractor("9833333303", "Tile@2024");
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The camera path writes a photo and returns a result without data; no PAN number is typed
        // this time.
        pickImage(profile, R.id.cv_image, true);
        idleUntil(() -> "File uploaded successfully".equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        profile.findViewById(R.id.loginButton).performClick();
        // Without a PAN number the image is reported invalid, and after OK the screen stays open.
        assertEquals("Profile Updated Successfully but pan card document is invalid", awaitDialog());
        LoyaltyTest.pressOk();
        assertTrue(!profile.isFinishing());

        // A second instance changes only the address; this save closes the screen after OK and
        // stores the address.
        EditProfileActivity plain = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        type(plain, R.id.addressView, "9 Ring Road");
        plain.findViewById(R.id.loginButton).performClick();
        assertEquals("Profile updated successfully", awaitDialog());
        LoyaltyTest.pressOk();
        assertTrue(plain.isFinishing());
        assertEquals("9 Ring Road", UserHelper.getUser().address);
    }

    @Test
    public void editProfileChecksItsFields() throws Exception {
        LoyaltyTest.contractor("9811111101", "Build@2024");
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // For this user the valid UPI mark shows as soon as the screen opens.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.validImageView).getVisibility());
        // Each step fixes the last field and breaks the next, so every click reports the next
        // error in order: name, alternate mobile, PAN, email, UPI.
        type(profile, R.id.nameView, "");
        profile.findViewById(R.id.loginButton).performClick();
        assertEquals(profile.getString(R.string.error_invalid_name), error(profile, R.id.nameTextInputLayout));
        type(profile, R.id.nameView, "Suresh Patil");
        // "98222" has five digits, so the alternate mobile is rejected.
        type(profile, R.id.alternateMobileView, "98222");
        profile.findViewById(R.id.loginButton).performClick();
        assertEquals(profile.getString(R.string.error_invalid_mobile), error(profile, R.id.alternateMobileTextInputLayout));
        type(profile, R.id.alternateMobileView, "9822222202");
        // "ABCD1234F" has four letters where "ABCDE1234F" has five; its error sits on the text
        // field itself, not on a layout.
        type(profile, R.id.pancardnumberone, "ABCD1234F");
        profile.findViewById(R.id.loginButton).performClick();
        assertEquals(profile.getString(R.string.error_invalid_pan_card), String.valueOf(((TextView) profile.findViewById(R.id.pancardnumberone)).getError()));
        type(profile, R.id.pancardnumberone, "ABCDE1234F");
        // "suresh@example" has no dot after the @, so the email is rejected.
        type(profile, R.id.emailIdView, "suresh@example");
        profile.findViewById(R.id.loginButton).performClick();
        assertEquals(profile.getString(R.string.error_invalid_email), error(profile, R.id.emailIdTextInputLayout));
        // An empty email passes, since the next click stops at the UPI instead; a changed,
        // unverified UPI blocks the save with a toast.
        type(profile, R.id.emailIdView, "");
        type(profile, R.id.upiView, "suresh@newbank");
        profile.findViewById(R.id.loginButton).performClick();
        assertEquals("Please verify UPI ID ", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, no profile update was sent.
        assertEquals(0, requestsTo("updateProfile"));
    }

    @Test
    public void thePanImageGoesOnFromThePermissionAnswer() throws Exception {
        LoyaltyTest.contractor("9833333303", "Tile@2024");
        // Denied, the tap requests permissions; granted, the picker opens with code 100; refused,
        // "Yes" opens the app's settings.
        answerPermissions(Robolectric.buildActivity(EditProfileActivity.class).setup().get(), R.id.cv_image);
    }

    @Test
    public void aMalformedUpiIdIsRejected() throws Exception {
        LoyaltyTest.contractor("9833333303", "Tile@2024");
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // "anil.okbank" has no @, and verifying it shows an error while the valid mark stays
        // hidden.
        type(profile, R.id.upiView, "anil.okbank");
        profile.findViewById(R.id.verifyUPIBtn).performClick();
        assertEquals("UPI ID is invalid", awaitDialog());
        assertEquals(View.GONE, profile.findViewById(R.id.validImageView).getVisibility());
    }

    @Test
    public void changePhoneMovesTheLoginToTheNewNumber() throws Exception {
        LoyaltyTest.contractor("9811111101", "Build@2024");
        ChangePhoneActivity phone = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
        // Five digits fail locally, before the password is checked.
        type(phone, R.id.mobileView, "98555");
        phone.findViewById(R.id.loginButton).performClick();
        assertEquals(phone.getString(R.string.error_invalid_mobile), error(phone, R.id.mobileTextInputLayout));
        type(phone, R.id.mobileView, "9855555505");
        type(phone, R.id.passwordView, "Wrong@2024");
        phone.findViewById(R.id.loginButton).performClick();
        assertEquals("Password is incorrect", awaitDialog());
        ShadowDialog.getLatestDialog().dismiss();

        type(phone, R.id.passwordView, "Build@2024");
        phone.findViewById(R.id.loginButton).performClick();
        // With the right password the OTP boxes appear.
        idleUntil(() -> phone.findViewById(R.id.otpParentView).getVisibility() == View.VISIBLE);
        // Filling only the fourth box puts the OTP error on the first box.
        type(phone, R.id.otp4View, "1");
        assertEquals(phone.getString(R.string.error_invalid_otp), String.valueOf(((TextView) phone.findViewById(R.id.otp1View)).getError()));
        // The server keeps the code it sent to the number with +91; the wrong guess is "2222" if
        // the real code is "1111", and "1111" otherwise, so it never matches.
        String otp = StandInServer.otp("+919855555505");
        RegisterTest.typeOtp(phone, otp.equals("1111") ? "2222" : "1111");
        assertEquals("Invalid OTP", awaitDialog());
        ShadowDialog.getLatestDialog().dismiss();

        RegisterTest.typeOtp(phone, otp);
        // The right code finishes the screen and opens login with the new number filled in, where
        // the old password still works.
        idleUntil(phone::isFinishing);
        LoginActivity login = next(phone);
        assertEquals("9855555505", LoyaltyTest.text(login, R.id.mobileView));
        assertTrue(LoginTest.home("9855555505", "Build@2024") instanceof MainActivity);
    }

    @Test
    public void changePasswordChecksTheRulesAndTheCurrentPassword() throws Exception {
        LoyaltyTest.contractor("9811111101", "Build@2024");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each row is current, new, confirm, the layout's id name, and the expected string's name;
        // each breaks one rule: "Build" fails the current-password check, "betterpass" lacks the
        // capital, digit and symbol of "Better@2025", and "Better@2026" differs from the new
        // password.
        String[][] cases = {{"Build", "Better@2025", "Better@2025", "passwordTextInputLayout", "error_invalid_password"},
                {"Build@2024", "betterpass", "betterpass", "newPasswordTextInputLayout", "error_password"},
                {"Build@2024", "Better@2025", "Better@2026", "confirmPasswordTextInputLayout", "error_invalid_password_match"}};
        for (String[] c : cases) {
            type(screen, R.id.passwordView, c[0]);
            type(screen, R.id.newPasswordView, c[1]);
            type(screen, R.id.confirmPasswordView, c[2]);
            screen.findViewById(R.id.loginButton).performClick();
            // getIdentifier resolves the names at run time, so the table can hold names instead of
            // R ids.
            assertEquals(screen.getString(screen.getResources().getIdentifier(c[4], "string", screen.getPackageName())),
                    error(screen, screen.getResources().getIdentifier(c[3], "id", screen.getPackageName())));
        }
        // The new password field still holds "Better@2025" from the last row, so only the current
        // and confirm fields are retyped; a wrong current password is refused by the server.
        type(screen, R.id.passwordView, "Wrong@2024");
        type(screen, R.id.confirmPasswordView, "Better@2025");
        screen.findViewById(R.id.loginButton).performClick();
        assertEquals("Current password is incorrect", awaitDialog());
        ShadowDialog.getLatestDialog().dismiss();

        type(screen, R.id.passwordView, "Build@2024");
        screen.findViewById(R.id.loginButton).performClick();
        assertEquals("Password changed successfully", awaitDialog());
        LoyaltyTest.pressOk();
        assertTrue(screen.isFinishing());
        // After the change the old password is refused and the new one reaches home.
        LoginTest.login("9811111101", "Build@2024");
        assertEquals("Invalid mobile number or password", awaitDialog());
        assertTrue(LoginTest.home("9811111101", "Better@2025") instanceof MainActivity);
    }
}
