package com.brarinor.saintgobain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import com.brarinor.standin.StandInServer;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends StandInTest {

    /** Types the number and password on the launcher's login screen, accepts the terms and taps login. */
    static LoginActivity login(String mobile, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.mobileView)).setText(mobile);
        ((TextView) activity.findViewById(R.id.passwordView)).setText(password);
        activity.findViewById(R.id.radioButton).performClick();
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    /** Logs in and opens the screen the login leads to. */
    static Activity home(String mobile, String password) throws Exception {
        LoginActivity activity = login(mobile, password);
        // The login screen finishes only after the server answers and the next screen has been
        // started, so this wait makes next() see that start.
        idleUntil(activity::isFinishing);
        return next(activity);
    }

    static String headerName(Activity home) {
        NavigationView nav = home.findViewById(R.id.navigationViewMain);
        // The name sits in the first header view of the navigation drawer, which both home screens
        // share.
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.usernameView)).getText().toString();
    }

    @Test
    public void aSalesOfficerLandsOnTheFlowController() throws Exception {
        Activity home = home("9800000049", "Sales@2024");
        assertTrue(home instanceof AppFlowControllerActivity);
        assertEquals("Ravi Kumar", headerName(home));
    }

    @Test
    public void aContractorLandsOnTheContractorHome() throws Exception {
        Activity home = home("9811111101", "Build@2024");
        assertTrue(home instanceof MainActivity);
        assertEquals("Suresh Patil", headerName(home));
    }

    @Test
    public void aShortNumberShowsItsErrorAndSendsNothing() {
        // A five-digit number fails the length check.
        LoginActivity activity = login("98111", "Build@2024");
        TextInputLayout layout = activity.findViewById(R.id.mobileTextInputLayout);
        assertEquals(activity.getString(R.string.error_invalid_mobile), String.valueOf(layout.getError()));
        // No screen is started and no request is recorded, so the check runs before any network
        // call.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(StandInServer.requests.isEmpty());
    }
}
