package com.brarinor.saintgobain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import com.brarinor.apimodule.manager.LoyaltyManager;
import com.brarinor.apimodule.model.Catalogue;
import com.brarinor.apimodule.model.Reward;
import com.brarinor.apimodule.model.VerificationHistory;
import com.brarinor.barcodereader.BarcodeReader;
import com.brarinor.saintgobain.dashboard.activity.CatalogueActivity;
import com.brarinor.saintgobain.dashboard.activity.CatalogueFragment;
import com.brarinor.saintgobain.dashboard.activity.RewardCatalogueActivity;
import com.brarinor.saintgobain.dashboard.activity.RewardFragment;
import com.brarinor.saintgobain.dashboard.activity.RewardsActivity;
import com.brarinor.saintgobain.dashboard.activity.VerificationHistoryActivity;
import com.brarinor.saintgobain.dashboard.activity.VerificationHistoryRequestedDetails;
import com.brarinor.saintgobain.dashboard.activity.VerifiedCodesActivity;
import com.brarinor.saintgobain.dashboard.activity.VerifyByScanningActivity;
import com.brarinor.saintgobain.dashboard.activity.VerifyByTypingActivity;
import com.brarinor.saintgobain.dashboard.activity.ViewPointsActivity;
import com.brarinor.saintgobain.dashboard.adapter.CatalogueAdapter;
import com.brarinor.saintgobain.dashboard.adapter.RewardsAdapter;
import com.brarinor.saintgobain.dashboard.adapter.VerificationHistoryAdapter;
import com.brarinor.saintgobain.helper.UserHelper;
import com.brarinor.saintgobain.settings.activity.EditProfileActivity;
import com.brarinor.saintgobain.settings.activity.HelpActivity;
import com.brarinor.saintgobain.settings.activity.SettingsActivity;
import com.brarinor.standin.StandInServer;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoyaltyTest extends StandInTest {

    static MainActivity contractor(String mobile, String password) throws Exception {
        // The cast holds only for contractor accounts, whose login leads to MainActivity.
        return (MainActivity) LoginTest.home(mobile, password);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps OK on the dialog shown last; the dialog hands the click on through the main looper. */
    static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a code on the verify screen and opens the verified codes it leads to. */
    static VerifiedCodesActivity verifyTyped(String code) throws Exception {
        // The verify screen reuses the loginButton id for its submit button.
        VerifyByTypingActivity typing = Robolectric.buildActivity(VerifyByTypingActivity.class).setup().get();
        type(typing, R.id.codeView, code);
        typing.findViewById(R.id.loginButton).performClick();
        // The typing screen finishes once the verification answer arrives and the verified codes
        // screen has been started.
        idleUntil(typing::isFinishing);
        return next(typing);
    }

    static CatalogueActivity catalogue() throws Exception {
        CatalogueActivity catalogue = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
        RecyclerView list = catalogue.findViewById(R.id.recyclerView);
        // The adapter is set only when the catalogue answer arrives, so a non-null adapter marks
        // the list as loaded.
        idleUntil(() -> list.getAdapter() != null);
        return catalogue;
    }

    static List<Catalogue> shown(RecyclerView list) {
        // Returns the adapter's current list, which reflects the search filter and sort order
        // rather than the full catalogue.
        return ((CatalogueAdapter) list.getAdapter()).getList();
    }

    /** Ticks the named rewards, taps redeem and confirms; returns the message that follows. */
    static String redeem(View screen, String... names) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (String name : names) {
            // Every row whose name matches is ticked; a name that matches no row is skipped
            // without error.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (shown(list).get(i).rewardName.equals(name)) {
                    row(list, i).findViewById(R.id.checkbox).performClick();
                }
            }
        }
        screen.findViewById(R.id.redeemButton).performClick();
        // The first OK confirms the redeem prompt.
        pressOk();
        // Waiting for a recorded redeemPoints call means this helper fits only redeems that reach
        // the server; a redeem blocked before the call, as in the UPI test, is driven by hand.
        idleUntil(() -> StandInServer.requests.stream().anyMatch(r -> r.contains("redeemPoints")) && dialogMessage() != null);
        return dialogMessage();
    }

    @Test
    public void theContractorHomeReachesItsScreensAndLogsOut() throws Exception {
        MainActivity home = contractor("9811111101", "Build@2024");
        // The reports card is hidden for a contractor.
        assertEquals(View.GONE, home.findViewById(R.id.reportsView).getVisibility());
        int[] cards = {R.id.verifyCodesView, R.id.verificationHistoryView, R.id.rewardCatalogueView, R.id.settingsView};
        Class<?>[] screens = {VerifyByTypingActivity.class, VerificationHistoryActivity.class, RewardCatalogueActivity.class, SettingsActivity.class};
        for (int i = 0; i < cards.length; i++) {
            home.findViewById(cards[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees the
            // start from its own card.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        NavigationView nav = home.findViewById(R.id.navigationViewMain);
        nav.getMenu().performIdentifierAction(R.id.nav_help, 0);
        assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_call, 0);
        // The call item opens the dialer through ACTION_DIAL rather than a screen of this app.
        assertEquals(Intent.ACTION_DIAL, shadowOf(home).getNextStartedActivity().getAction());
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logout asks for confirmation first; only after OK does it start the login screen, finish
        // home and clear the stored user.
        pressOk();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(UserHelper.getUser());
    }

    @Test
    public void aTypedCodeCreditsItsPointsOnce() throws Exception {
        MainActivity home = contractor("9811111101", "Build@2024");
        home.findViewById(R.id.verifyCodesView).performClick();
        VerifyByTypingActivity typing = next(home);
        // An empty code is rejected on the screen with the field error.
        typing.findViewById(R.id.loginButton).performClick();
        assertEquals(typing.getString(R.string.error_invalid_code),
                String.valueOf(((TextInputLayout) typing.findViewById(R.id.codeTextInputLayout)).getError()));

        VerifiedCodesActivity codes = verifyTyped("SG1001");
        assertEquals("100", text(codes, R.id.totalEarnedView));
        // The first verification earns 100 on top of the starting 300, so the total is 400.
        assertEquals("400", text(codes, R.id.totalPointsView));
        LinearLayout rows = codes.findViewById(R.id.codesView);
        assertEquals(1, rows.getChildCount());
        assertEquals("100", ((TextView) rows.getChildAt(0).findViewById(R.id.pointsTextView)).getText().toString());

        VerifiedCodesActivity again = verifyTyped("SG1001");
        // The same code again earns 0 and the total stays 400, so a code credits its points once.
        assertEquals("0", text(again, R.id.totalEarnedView));
        assertEquals("400", text(again, R.id.totalPointsView));
    }

    @Test
    public void scannedCodesAreVerifiedInOneRequest() throws Exception {
        contractor("9811111101", "Build@2024");
        VerifyByTypingActivity typing = Robolectric.buildActivity(VerifyByTypingActivity.class).setup().get();
        typing.findViewById(R.id.scanButton).performClick();
        VerifyByScanningActivity scanning = next(typing);
        // Submitting with nothing scanned shows a prompt to scan instead of sending.
        scanning.findViewById(R.id.loginButton).performClick();
        assertEquals(scanning.getString(R.string.scan_code_message), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        BarcodeReader reader = scanning.getBarcodeReader();
        reader.scan("SG1001");
        reader.scan("SG1002");
        // Scanning SG1001 a second time shows a message and adds no chip, so only two chips exist.
        reader.scan("SG1001");
        assertEquals(scanning.getString(R.string.coupon_exist_message), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        LinearLayout chips = scanning.findViewById(R.id.selectedCodesView);
        assertEquals(2, chips.getChildCount());
        // Tapping the second chip removes SG1002 from the selection.
        chips.getChildAt(1).performClick();
        assertEquals(1, chips.getChildCount());
        reader.scan("SG1003");

        // Requests are cleared so the one recorded below can only be the submit.
        StandInServer.requests.clear();
        scanning.findViewById(R.id.loginButton).performClick();
        idleUntil(scanning::isFinishing);
        assertEquals(1, StandInServer.requests.size());
        // The regex checks that one multiVerify call carries SG1001 and then SG1003, in that
        // order.
        assertTrue(StandInServer.requests.get(0).matches(".*multiVerify .*SG1001.*SG1003.*"));
        VerifiedCodesActivity codes = next(scanning);
        // Two codes credit 350 in all, one row each.
        assertEquals("350", text(codes, R.id.totalEarnedView));
        assertEquals(2, ((LinearLayout) codes.findViewById(R.id.codesView)).getChildCount());
    }

    @Test
    public void verifiedCodesLeadToPointsCatalogueAndRewards() throws Exception {
        contractor("9811111101", "Build@2024");
        VerifiedCodesActivity codes = verifyTyped("SG1004");
        codes.findViewById(R.id.viewPointsCardView).performClick();
        ViewPointsActivity points = next(codes);
        // Verifying SG1004 brings the balance to 700, so that code carries 400 on top of the
        // starting 300.
        idleUntil(() -> text(points, R.id.pointsBalanceView).equals("700"));
        codes.findViewById(R.id.redeemedRewardCardView).performClick();
        // The redeemed-reward card opens the catalogue and the voucher card opens the rewards
        // list.
        assertEquals(CatalogueActivity.class.getName(), shadowOf(codes).getNextStartedActivity().getComponent().getClassName());
        codes.findViewById(R.id.voucherRewardCardView).performClick();
        assertEquals(RewardsActivity.class.getName(), shadowOf(codes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCatalogueSearchesSortsAndRedeems() throws Exception {
        contractor("9811111101", "Build@2024");
        CatalogueActivity catalogue = catalogue();
        RecyclerView list = catalogue.findViewById(R.id.recyclerView);
        assertEquals(5, list.getAdapter().getItemCount());
        // Search matches the reward name by default: "fl" leaves only the Flipkart voucher.
        type(catalogue, R.id.searchView, "fl");
        assertEquals("Flipkart Voucher", shown(list).get(0).rewardName);
        assertEquals(1, list.getAdapter().getItemCount());
        // This radio switches the search to points.
        catalogue.findViewById(R.id.pointsRadioView).performClick();
        type(catalogue, R.id.searchView, "30");
        // "30" matches nothing while "300" matches Paint Kit, so the points search does not match
        // on leading digits.
        assertEquals(0, list.getAdapter().getItemCount());
        type(catalogue, R.id.searchView, "300");
        assertEquals("Paint Kit", shown(list).get(0).rewardName);

        // The first tap puts the 500-point reward on top; the second reverses the order and puts
        // the 50-point one on top.
        catalogue.findViewById(R.id.sortImageView).performClick();
        assertEquals(500, shown(list).get(0).rewardPoint);
        catalogue.findViewById(R.id.sortImageView).performClick();
        assertEquals(50, shown(list).get(0).rewardPoint);

        assertEquals("Points redeemed successfully for 1 reward(s)", redeem(catalogue.getWindow().getDecorView(), "Amazon Voucher"));
        pressOk();
        assertTrue(catalogue.isFinishing());
        ViewPointsActivity points = Robolectric.buildActivity(ViewPointsActivity.class).setup().get();
        // The Amazon voucher costs 200, so the balance falls from 300 to 100.
        idleUntil(() -> text(points, R.id.pointsBalanceView).equals("100"));
    }

    @Test
    public void aRedeemLackingPointsShowsTheServerMessage() throws Exception {
        contractor("9811111101", "Build@2024");
        // The refusal text comes from the server and is shown as is.
        assertEquals("You do not have enough points to redeem the selected rewards",
                redeem(catalogue().getWindow().getDecorView(), "Flipkart Voucher"));
    }

    @Test
    public void upiRewardsNeedAVerifiedUpiId() throws Exception {
        contractor("9811111101", "Build@2024");
        // Both UPI rewards go in one redeem.
        assertEquals("Points redeemed successfully for 2 reward(s)", redeem(catalogue().getWindow().getDecorView(), "UPI Cash", "UPI Cash Mini"));
        // The account's UPI id is verified before redeemPoints is sent; (?s) lets .* span the
        // newlines joining the requests.
        assertTrue(String.join("\n", StandInServer.requests).matches("(?s).*upi-verify.example/prod/verifyVPA \\{\"upiId\":\"suresh@okbank\"}.*redeemPoints.*"));
        settle();
        // After settle only one verification and one redeem are recorded, so two UPI rewards do
        // not trigger repeat calls.
        assertEquals(1, StandInServer.requests.stream().filter(r -> r.contains("verifyVPA")).count());
        assertEquals(1, StandInServer.requests.stream().filter(r -> r.contains("redeemPoints")).count());

        // This second account has no UPI id, so its redeem is stopped on the device after
        // confirmation, before any redeemPoints call.
        contractor("9833333303", "Tile@2024");
        CatalogueActivity noUpi = catalogue();
        RecyclerView list = noUpi.findViewById(R.id.recyclerView);
        row(list, 2).findViewById(R.id.checkbox).performClick();
        noUpi.findViewById(R.id.redeemButton).performClick();
        pressOk();
        assertEquals(noUpi.getString(R.string.coupon_upi_message), dialogMessage());
    }

    @Test
    public void aRedeemWithoutPanLeadsToTheProfile() throws Exception {
        // This account has no PAN on its profile, so the server refuses the redeem with the PAN
        // message.
        contractor("9833333303", "Tile@2024");
        CatalogueActivity catalogue = catalogue();
        StandInServer.requests.clear();
        String pan = "Upload Pan card & update Pan number on profile page.";
        assertEquals(pan, redeem(catalogue.getWindow().getDecorView(), "Amazon Voucher"));
        // Exactly one dialog with the PAN message is showing, so the message is not shown twice.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && pan.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())).count());
        pressOk();
        // Pressing OK on the PAN message leads to the profile editor.
        assertEquals(EditProfileActivity.class.getName(), shadowOf(catalogue).getNextStartedActivity().getComponent().getClassName());

        contractor("9811111101", "Build@2024");
        StandInServer.failing.add("redeemPoints");
        CatalogueActivity failing = catalogue();
        // A failing redeem call shows the general server error dialog.
        assertEquals(failing.getString(R.string.internal_server_error), redeem(failing.getWindow().getDecorView(), "Amazon Voucher"));
    }

    /**
     * Redeems straight through LoyaltyManager, bypassing any screen, to put rewards on the account
     * before a screen loads; the phone number is passed with the +91 prefix.
     */
    static void redeemByApi(long... ids) throws Exception {
        JSONArray items = new JSONArray();
        for (long id : ids) {
            items.put(id);
        }
        // await blocks on the TestObserver until the call completes.
        ApiLayerTest.await(LoyaltyManager.INSTANCE.redeemPoints("co-key-101",
                new JSONObject().put("phone_number", "+919811111101").put("items", items)).test());
    }

    @Test
    public void rewardsShowCardsAndTransfers() throws Exception {
        contractor("9811111101", "Build@2024");
        redeemByApi(1, 3);
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        RecyclerView list = rewards.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getAdapter() != null);
        View upi = row(list, 0);
        // Row 0 is the transfer reward, shown with the transfer type and its amount of 100.
        assertTrue(((TextView) upi.findViewById(R.id.nameTextView)).getText().toString().startsWith("Transaction: UPI"));
        assertEquals("Amount: 100", ((TextView) upi.findViewById(R.id.nameTextView2)).getText().toString());
        View card = row(list, 1);
        // Row 1 is the gift card: a 16-digit number starting 6001, an expiry beginning with 20 and
        // a six-digit pin.
        assertTrue(((TextView) card.findViewById(R.id.nameTextView)).getText().toString().matches("Card Number: 6001\\d{12}"));
        assertTrue(((TextView) card.findViewById(R.id.nameTextView1)).getText().toString().startsWith("Expiry Date: 20"));
        assertTrue(((TextView) card.findViewById(R.id.nameTextView2)).getText().toString().matches("Pin: \\d{6}"));
        // The terms link opens a screen with IS_TC set and the reward's terms URL.
        card.findViewById(R.id.tcTextView).performClick();
        Intent terms = shadowOf(rewards).getNextStartedActivity();
        assertTrue(terms.getBooleanExtra("IS_TC", false));
        assertEquals("https://portal.example/terms/amazon", terms.getStringExtra("URL"));
    }

    @Test
    public void theCatalogueAndRewardsTabsLoadAndRedeem() throws Exception {
        MainActivity home = contractor("9811111101", "Build@2024");
        home.findViewById(R.id.rewardCatalogueView).performClick();
        RewardCatalogueActivity tabs = next(home);
        View catalogueTab = null;
        View rewardsTab = null;
        // Fragments are picked by type rather than position, since the fragment manager's list
        // order is not relied on.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CatalogueFragment) {
                catalogueTab = fragment.getView();
            } else if (fragment instanceof RewardFragment) {
                rewardsTab = fragment.getView();
            }
        }
        // The views are copied to final locals because the lambda below can only capture
        // effectively final variables.
        View catalogueView = catalogueTab;
        View rewardsView = rewardsTab;
        // Both tabs load on their own; the rewards tab shows its empty view because nothing has
        // been redeemed yet.
        idleUntil(() -> ((RecyclerView) catalogueView.findViewById(R.id.recyclerView)).getAdapter() != null
                && rewardsView.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(5, ((RecyclerView) catalogueView.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("Points redeemed successfully for 1 reward(s)", redeem(catalogueView, "Paint Kit"));
    }

    @Test
    public void theHistoryTotalsAndListsVerificationsAndRedemptions() throws Exception {
        MainActivity home = contractor("9811111101", "Build@2024");
        verifyTyped("SG1001");
        // Redeeming reward 1 uses 200 points, so the totals are 100 earned, 200 redeemed and
        // 300+100-200=200 left.
        redeemByApi(1);
        home.findViewById(R.id.verificationHistoryView).performClick();
        VerificationHistoryActivity history = next(home);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals("Total earned points: 100", text(history, R.id.totalEarnedView));
        assertEquals("Total redeemed points: 200", text(history, R.id.totalRedeemedView));
        assertEquals("Balance points: 200", text(history, R.id.totalBalancedView));
        // The redemption is row 0 and the verification row 1; each row type shows its own label.
        assertEquals("Coupon: Amazon Voucher", ((TextView) row(list, 0).findViewById(R.id.pinTextView)).getText().toString());
        assertEquals("PIN: SG1001", ((TextView) row(list, 1).findViewById(R.id.pinTextView)).getText().toString());
        row(list, 1).performClick();
        VerificationHistoryRequestedDetails details = next(history);
        assertEquals("1", text(details, R.id.service_name_view));
    }

    @Test
    public void rewardTabsDetachedBeforeTheirAnswerGetNone() throws Exception {
        contractor("9811111101", "Build@2024");
        // Both tab calls are held at the server, so their answers arrive only after the tabs have
        // been detached.
        StandInServer.held.add("getRewardCatalogue");
        StandInServer.held.add("getUserRewards");
        RewardCatalogueActivity tabs = Robolectric.buildActivity(RewardCatalogueActivity.class).setup().get();
        // Waiting until both held calls are recorded makes sure they are in flight before the
        // detach.
        idleUntil(() -> StandInServer.requests.stream().filter(r -> r.contains("getRewardCatalogue") || r.contains("getUserRewards")).count() == 2);
        FragmentTransaction detach = tabs.getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            detach.detach(fragment);
        }
        // commitNow detaches the fragments at once, so their views are gone before the held
        // answers are released.
        detach.commitNow();
        // A callback that fails on the main thread reaches RxJava's error handler, which on a device ends the app.
        List<Throwable> errors = new ArrayList<>();
        // A collecting handler turns such crashes into entries the test can assert on.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            StandInServer.held.clear();
            settle();
        } finally {
            // The default handler is restored even if settle throws, so later tests are not
            // affected.
            RxJavaPlugins.setErrorHandler(null);
        }
        assertEquals(List.of(), errors);
    }

    @Test
    public void aRecycledRewardRowShowsOnlyItsOwnDetails() throws Exception {
        contractor("9811111101", "Build@2024");
        RewardsActivity screen = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        Reward card = new Reward();
        card.rewardSubType = 1;
        card.rewardIdentifier = "AMZ200";
        card.rewardDetails = "{\"carddetails\":{\"AMZ200\":[{\"cardnumber\":\"6001000000000001\",\"expiry_date\":\"2027-12-31\","
                + "\"pin_or_url\":\"123456\",\"activation_code\":\"ACT-77\"}]}}";
        Reward transfer = new Reward();
        transfer.rewardSubType = 3;
        transfer.rewardCode = "";
        // The adapter is built by hand so one holder can be bound twice, as a recycled row would
        // be.
        RewardsAdapter adapter = new RewardsAdapter(screen, new ArrayList<>(List.of(card, transfer)), position -> { });
        RewardsAdapter.ViewHolder holder = adapter.createViewHolder(screen.findViewById(R.id.recyclerView), 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals("Activation: ACT-77", holder.getNameTextView3().getText().toString());
        // The same holder is rebound to a transfer reward, which has no card details.
        adapter.bindViewHolder(holder, 1);
        assertEquals("", holder.getNameTextView().getText().toString());
        // The name is blanked and the activation line hidden, so nothing from the gift card
        // carries over.
        assertEquals(View.GONE, holder.getNameTextView3().getVisibility());
    }

    @Test
    public void historyTimesAreShownInTheDevicesZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30, so 10:00 UTC becomes 15:30 local, shown as 03:30 PM.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            contractor("9811111101", "Build@2024");
            VerificationHistoryActivity screen = Robolectric.buildActivity(VerificationHistoryActivity.class).setup().get();
            VerificationHistory verified = new VerificationHistory();
            verified.timeStamp = "2026-12-17T10:00:00.000Z";
            verified.pin = "SG1001";
            VerificationHistoryAdapter adapter = new VerificationHistoryAdapter(screen, new ArrayList<>(List.of(verified)), position -> { });
            VerificationHistoryAdapter.ViewHolder holder = adapter.createViewHolder(screen.findViewById(R.id.recyclerView), 0);
            adapter.bindViewHolder(holder, 0);
            assertEquals("17-Dec-2026 03:30 PM", holder.getTimeTextView().getText().toString());
        } finally {
            // The original default zone is restored so other tests keep their times.
            TimeZone.setDefault(zone);
        }
    }
}
