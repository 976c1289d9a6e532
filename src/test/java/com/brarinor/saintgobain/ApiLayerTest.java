/*
 * Calls UserManager and LoyaltyManager through RxJava test() observers and waits for their answers
 * with idleUntil from StandInTest; it also checks ValidatorUtils directly. login is the shared
 * step: it posts the phone and password with the lifetime TOKEN.
 */
package com.brarinor.saintgobain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brarinor.apimodule.client.ApiClient;
import com.brarinor.apimodule.interfaces.LoyaltyApiClient;
import com.brarinor.apimodule.manager.LoyaltyManager;
import com.brarinor.apimodule.manager.UserManager;
import com.brarinor.apimodule.responsemodel.LoginResponse;
import com.brarinor.apimodule.responsemodel.VerifyCodesResponse;
import com.brarinor.saintgobain.storage.DataStore;
import com.brarinor.saintgobain.utils.ValidatorUtils;
import io.reactivex.observers.TestObserver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ApiLayerTest extends StandInTest {

    static <T> T await(TestObserver<T> observer) throws Exception {
        // Stops idling at the first value or error; assertNoErrors then fails the test on an
        // error, and a Single yields at most one value to return.
        idleUntil(() -> observer.valueCount() + observer.errorCount() > 0);
        observer.assertNoErrors();
        return observer.values().get(0);
    }

    static LoginResponse login(String phone, String password) throws Exception {
        JSONObject body = new JSONObject().put("phone_number", phone).put("password", password);
        return await(UserManager.INSTANCE.userLogin(DataStore.INSTANCE.readLifeTimeString("TOKEN"), body).test());
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        LoginResponse right = login("+919811111101", "Build@2024");
        assertEquals(1L, right.getCode());
        assertEquals("co-key-101", right.getResult().getApiKey());
        assertEquals("Suresh Patil", right.getResult().name);

        LoginResponse wrong = login("+919811111101", "Build@2025");
        // A wrong password still gets a normal answer, with code 0 and the message, rather than an
        // error.
        assertEquals(0L, wrong.getCode());
        assertEquals("Invalid mobile number or password", wrong.getMessage());
    }

    @Test
    public void aVerifiedPinCreditsItsPointsOnce() throws Exception {
        // verifyCodes takes the user's own api_key from login, not the lifetime TOKEN.
        String key = login("+919811111101", "Build@2024").getResult().getApiKey();
        JSONObject body = new JSONObject().put("username", "+919811111101")
                .put("pins", new JSONArray().put(new JSONObject().put("pin", "SG1002").put("time_stamp", "2026-12-17 10:00:00")));

        VerifyCodesResponse first = await(LoyaltyManager.INSTANCE.verifyCodes(key, body).test());
        // The first scan earns 150 and lifts the total to 450, so the balance before was 300.
        assertEquals(150, first.getResult().getPointsEarned());
        assertEquals(450, first.getResult().getTotalPoints());

        VerifyCodesResponse again = await(LoyaltyManager.INSTANCE.verifyCodes(key, body).test());
        // Repeating the same pin earns nothing: 0 overall and 0 on the pin's own entry, with the
        // total still 450.
        assertEquals(0, again.getResult().getPointsEarned());
        assertEquals(450, again.getResult().getTotalPoints());
        assertEquals(0, again.getResult().getResult().get(0).getPoints());
    }

    @Test
    public void theImageLinkCallIsAValidRequest() {
        // Only checks that the interface ApiClient builds returns a request object for these
        // arguments.
        assertNotNull(ApiClient.INSTANCE.build(LoyaltyApiClient.class).getImageLink("application/json", "SG.jpg", "invoices"));
    }

    @Test
    public void mobileNumbersAreTenDigits() {
        assertTrue(ValidatorUtils.INSTANCE.isValidMobile("9876543210"));
        assertFalse(ValidatorUtils.INSTANCE.isValidMobile("987654321"));
        // The +91 form is 13 characters and fails; users type only the ten digits.
        assertFalse(ValidatorUtils.INSTANCE.isValidMobile("+919876543210"));
        assertFalse(ValidatorUtils.INSTANCE.isValidMobile("98765 4321"));
    }

    @Test
    public void passwordsNeedSixCharacters() {
        assertTrue(ValidatorUtils.INSTANCE.isValidPassword("abc123"));
        assertFalse(ValidatorUtils.INSTANCE.isValidPassword("abc12"));
    }
}
