/*
 * Robolectric tests for the officer's request workflow, run against StandInServer, which serves
 * request records, keeps their status and logs every call. The static helpers log in as the
 * officer, build list or details screens from intent extras, count list rows and read which
 * activity a screen started. They are shared with other test classes. Tests walk a request through
 * its statuses (New to Submitted, Submitted to Lost or to invoice entry), check that the dashboard
 * counts follow those changes on resume, and check behaviour offline and when a reply arrives
 * after its screen is gone. Most waits go through idleUntil, because replies arrive off the main
 * thread.
 */
package com.brarinor.saintgobain;

import static com.brarinor.saintgobain.LoyaltyTest.pressOk;
import static com.brarinor.saintgobain.LoyaltyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.brarinor.saintgobain.architectDashboard.activity.RequestListActivity;
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.CompletedRequestDetailsActivity;
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.InvoiceAndProductDetailsActivity;
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.LostRequestDetailsActivity;
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.NewRequestDetailsActivity;
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.PendingRequestDetailsActivity;
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.RejectedRequestDetailsActivity;
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.SubmittedRequestDetailsActivity;
import com.brarinor.saintgobain.architectDashboard.activity.fragments.NewArchitectListActivity;
import com.brarinor.saintgobain.helper.UserHelper;
import com.brarinor.saintgobain.settings.activity.HelpActivity;
import com.brarinor.standin.StandInServer;
import com.google.android.material.navigation.NavigationView;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class RequestsTest extends StandInTest {

    /**
     * Logs in with the officer's credentials; the cast fails if the account's home is any other
     * screen type.
     */
    static AppFlowControllerActivity officer() throws Exception {
        return (AppFlowControllerActivity) LoginTest.home("9800000049", "Sales@2024");
    }

    /**
     * Takes the next started intent off the shadow's queue, so repeated calls read successive
     * starts; with nothing started the call fails.
     */
    static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The extra key is spelled request_Id and type may be null, as the non-New screens are built
     * without it.
     */
    static <T extends Activity> T details(Class<T> screen, String requestId, String type) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("request_Id", requestId).putExtra("type", type)).setup().get();
    }

    static RequestListActivity list(String type) throws Exception {
        RequestListActivity list = Robolectric.buildActivity(RequestListActivity.class, new Intent().putExtra("TYPE", type)).setup().get();
        // The list counts as loaded only when its progress view is gone, which makes row counts
        // read afterwards stable.
        idleUntil(() -> list.findViewById(R.id.progressView).getVisibility() == View.GONE);
        return list;
    }

    static int rows(RequestListActivity list) {
        RecyclerView view = list.findViewById(R.id.recyclerView);
        // A null adapter means nothing has been bound yet, so it counts as zero rows.
        return view.getAdapter() == null ? 0 : view.getAdapter().getItemCount();
    }

    @Test
    public void theOfficerHomeOpensBothDashboardsAndLogsOut() throws Exception {
        AppFlowControllerActivity home = officer();
        home.findViewById(R.id.architectDashboardView).performClick();
        assertEquals(ArchitectDashboardMainActivity.class.getName(), started(home));
        home.findViewById(R.id.contractorDashboardView).performClick();
        assertEquals(MainActivity.class.getName(), started(home));
        NavigationView nav = home.findViewById(R.id.navigationViewMain);
        // Menu items reuse the dashboard view ids, so the same id opens the same screen from
        // either the drawer or the tile.
        nav.getMenu().performIdentifierAction(R.id.architectDashboardView, 0);
        assertEquals(ArchitectDashboardMainActivity.class.getName(), started(home));
        nav.getMenu().performIdentifierAction(R.id.nav_help, 0);
        assertEquals(HelpActivity.class.getName(), started(home));
        nav.getMenu().performIdentifierAction(R.id.nav_call, 0);
        // The call item starts a dial intent rather than a named screen, so its action is checked
        // instead of a class.
        assertEquals(Intent.ACTION_DIAL, shadowOf(home).getNextStartedActivity().getAction());
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logout asks for confirmation; only after OK does it open the login screen and clear the
        // stored user.
        pressOk();
        assertEquals(LoginActivity.class.getName(), started(home));
        assertNull(UserHelper.getUser());
    }

    @Test
    public void theDashboardCountsAndOpensEachList() throws Exception {
        officer();
        ActivityController<ArchitectDashboardMainActivity> controller = Robolectric.buildActivity(ArchitectDashboardMainActivity.class).setup();
        ArchitectDashboardMainActivity dashboard = controller.get();
        // Waiting on this count first ensures the dashboard reply has arrived before the six
        // status counts are read.
        idleUntil(() -> text(dashboard, R.id.architect_request_text).equals("5"));
        int[] counts = {R.id.new_request_text, R.id.submitted_request_text, R.id.pending_request_text, R.id.rejected_request_text,
            R.id.completed_request_text, R.id.lost_request_text};
        // Expected counts in the same order as the count views: two New and one of each other
        // status.
        String[] expected = {"2", "1", "1", "1", "1", "1"};
        for (int i = 0; i < counts.length; i++) {
            assertEquals(expected[i], text(dashboard, counts[i]));
        }
        // tiles, items and types are parallel arrays; both the tile and the drawer item at index i
        // must start the list with the type at index i.
        int[] tiles = {R.id.newRequestDashboardView, R.id.submittedRequestDashboardView, R.id.pendingRequestDashboardView,
            R.id.rejectedRequestDashboardView, R.id.completedRequestDashboardView, R.id.lostRequestDashboardView};
        int[] items = {R.id.new_request, R.id.submitted_request, R.id.pending_request, R.id.rejected_request, R.id.completed_request, R.id.lost_request};
        String[] types = {"New", "Submitted", "Pending", "Rejected", "Completed", "Lost"};
        NavigationView nav = dashboard.findViewById(R.id.navigationViewArchitect);
        for (int i = 0; i < tiles.length; i++) {
            dashboard.findViewById(tiles[i]).performClick();
            assertEquals(types[i], shadowOf(dashboard).getNextStartedActivity().getStringExtra("TYPE"));
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(types[i], shadowOf(dashboard).getNextStartedActivity().getStringExtra("TYPE"));
        }
        dashboard.findViewById(R.id.architectsDashboardView).performClick();
        assertEquals(NewArchitectListActivity.class.getName(), started(dashboard));
        nav.getMenu().performIdentifierAction(R.id.architect_request, 0);
        assertEquals(NewArchitectListActivity.class.getName(), started(dashboard));

        // a New request submitted elsewhere shows in the counts on return
        NewRequestDetailsActivity request = details(NewRequestDetailsActivity.class, "101", "New");
        // The remark spinner's adapter is set once the remark list has loaded, so submit is
        // pressed only after that.
        idleUntil(() -> ((Spinner) request.findViewById(R.id.spinner)).getAdapter() != null);
        type(request, R.id.remarksEditTextView, "Quotation sent");
        request.findViewById(R.id.submitBtn).performClick();
        awaitDialog();
        // Pausing and resuming makes the dashboard fetch its counts again: Submitted goes from one
        // to two and New from two to one.
        controller.pause().resume();
        idleUntil(() -> text(dashboard, R.id.submitted_request_text).equals("2"));
        assertEquals("1", text(dashboard, R.id.new_request_text));

        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        pressOk();
        assertEquals(LoginActivity.class.getName(), started(dashboard));
    }

    @Test
    public void listsSearchAndOpenTheDetailsOfTheirStatus() throws Exception {
        officer();
        RequestListActivity newOnes = list("New");
        // Two New requests; each of the next two search terms leaves one of them, and a term that
        // matches none shows the empty view.
        assertEquals(2, rows(newOnes));
        type(newOnes, R.id.searchView, "priya");
        assertEquals(1, rows(newOnes));
        type(newOnes, R.id.searchView, "park street");
        assertEquals(1, rows(newOnes));
        type(newOnes, R.id.searchView, "nobody");
        assertEquals(View.VISIBLE, newOnes.findViewById(R.id.empty).getVisibility());
        // Clearing the search restores the full list before row 0 is opened.
        type(newOnes, R.id.searchView, "");
        row(newOnes.findViewById(R.id.recyclerView), 0).performClick();
        Intent opened = shadowOf(newOnes).getNextStartedActivity();
        assertEquals(NewRequestDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // Row 0 of the New list is request 101, and its id is passed under request_Id.
        assertEquals("101", opened.getStringExtra("request_Id"));

        // types and screens are parallel arrays: the first row of each status list opens that
        // status's details class.
        String[] types = {"Submitted", "Pending", "Completed", "Lost", "Rejected"};
        Class<?>[] screens = {SubmittedRequestDetailsActivity.class, PendingRequestDetailsActivity.class, CompletedRequestDetailsActivity.class,
            LostRequestDetailsActivity.class, RejectedRequestDetailsActivity.class};
        for (int i = 0; i < types.length; i++) {
            RequestListActivity list = list(types[i]);
            row(list.findViewById(R.id.recyclerView), 0).performClick();
            assertEquals(screens[i].getName(), started(list));
        }
    }

    @Test
    public void aNewRequestIsSubmittedWithARemarkOrGoesToInvoiceEntry() throws Exception {
        officer();
        NewRequestDetailsActivity request = details(NewRequestDetailsActivity.class, "101", "New");
        Spinner remarks = request.findViewById(R.id.spinner);
        idleUntil(() -> remarks.getAdapter() != null);
        assertEquals("Priya Nair", text(request, R.id.contact_name));
        assertEquals("682001", text(request, R.id.pin_code_value));
        // The remark spinner for this request offers two entries.
        assertEquals(2, remarks.getAdapter().getCount());
        request.findViewById(R.id.submitBtn).performClick();
        // Submitting with no remark text sets an error on the remark field and sends nothing.
        assertEquals(request.getString(R.string.error_invalid_remark), String.valueOf(((TextView) request.findViewById(R.id.remarksEditTextView)).getError()));
        type(request, R.id.remarksEditTextView, "Quotation sent");
        request.findViewById(R.id.submitBtn).performClick();
        assertEquals("Request submitted", awaitDialog());
        // The first PUT is the status change; it carries the action, the selected remark's id and
        // the form-encoded remark, with spaces sent as "+".
        String put = StandInServer.requests.stream().filter(r -> r.startsWith("PUT ")).findFirst().get();
        assertTrue(put, put.contains("action=submitted") && put.contains("remark_id=11") && put.contains("remark=Quotation+sent"));
        pressOk();
        // Confirming the success dialog returns to the dashboard.
        assertEquals(ArchitectDashboardMainActivity.class.getName(), started(request));
        // Request 101 has moved lists: New drops from two to one and Submitted rises from one to
        // two.
        assertEquals(1, rows(list("New")));
        assertEquals(2, rows(list("Submitted")));

        NewRequestDetailsActivity other = details(NewRequestDetailsActivity.class, "102", "New");
        idleUntil(() -> ((Spinner) other.findViewById(R.id.spinner)).getAdapter() != null);
        other.findViewById(R.id.closeBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the click's start run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent invoice = shadowOf(other).getNextStartedActivity();
        assertEquals(InvoiceAndProductDetailsActivity.class.getName(), invoice.getComponent().getClassName());
        // Invoice entry takes its id under the lowercase key request_id, unlike the details
        // screens.
        assertEquals("102", invoice.getStringExtra("request_id"));
    }

    /**
     * The close button opens a dialog with one view per choice, and option is the id of the choice
     * clicked.
     */
    static void choose(SubmittedRequestDetailsActivity request, int option) throws Exception {
        request.findViewById(R.id.closeBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(option).performClick();
    }

    @Test
    public void aSubmittedRequestRecordsWorkInProgressOrGoesLost() throws Exception {
        officer();
        SubmittedRequestDetailsActivity wip = details(SubmittedRequestDetailsActivity.class, "103", "Submitted");
        // The contact name appearing shows that the details have loaded, so the close dialog has
        // data to act on.
        idleUntil(() -> text(wip, R.id.contact_name).equals("Deepa Iyer"));
        choose(wip, R.id.wip);
        Spinner remarks = wip.findViewById(R.id.spinner);
        idleUntil(() -> remarks.getAdapter() != null);
        // Choosing work in progress loads the remarks and preselects the work-in-progress entry.
        assertEquals("Work in progress", remarks.getSelectedItem());
        // The work-in-progress button appears only after this choice.
        assertEquals(View.VISIBLE, wip.findViewById(R.id.wipBtn).getVisibility());
        type(wip, R.id.remarksEditTextView, "Ceiling half done");
        wip.findViewById(R.id.wipBtn).performClick();
        assertEquals("Request updated", awaitDialog());
        // A work-in-progress update leaves the server status as Submitted.
        assertEquals("Submitted", StandInServer.statusOf("103"));

        SubmittedRequestDetailsActivity lost = details(SubmittedRequestDetailsActivity.class, "103", "Submitted");
        idleUntil(() -> text(lost, R.id.contact_name).equals("Deepa Iyer"));
        choose(lost, R.id.lost);
        idleUntil(() -> ((Spinner) lost.findViewById(R.id.spinner)).getAdapter() != null);
        type(lost, R.id.remarksEditTextView, "Client chose aluminium");
        lost.findViewById(R.id.lostBtn).performClick();
        assertEquals("Request marked as lost", awaitDialog());
        // The lost action changes the server status to Lost.
        assertEquals("Lost", StandInServer.statusOf("103"));
        LostRequestDetailsActivity shown = details(LostRequestDetailsActivity.class, "103", null);
        // The lost details show the chosen reason from the spinner and, below it, the free text
        // typed on the submitted screen.
        idleUntil(() -> text(shown, R.id.remark_value).equals("Price too high"));
        assertEquals("Client chose aluminium", text(shown, R.id.remarksEditTextView));

        SubmittedRequestDetailsActivity invoiced = details(SubmittedRequestDetailsActivity.class, "102", "Submitted");
        // The invoice choice is taken without waiting for the details, and it still opens invoice
        // entry.
        choose(invoiced, R.id.invoiceTextView);
        assertEquals(InvoiceAndProductDetailsActivity.class.getName(), started(invoiced));
    }

    @Test
    public void pendingCompletedAndLostRequestsShowTheirDetails() throws Exception {
        officer();
        PendingRequestDetailsActivity pending = details(PendingRequestDetailsActivity.class, "104", null);
        // Pending details are loaded once the invoice id is shown.
        idleUntil(() -> text(pending, R.id.invoiceId).equals("INV-2026-104"));
        assertEquals("Site visit done", text(pending, R.id.remark_value));
        // A pending request has no closing remark yet, so that field is empty.
        assertEquals("", text(pending, R.id.remarks_value));
        // The pending screen shows two children in this layout, and the completed one below shows
        // one.
        assertEquals(2, ((LinearLayout) pending.findViewById(R.id.layout_horizontal)).getChildCount());

        CompletedRequestDetailsActivity completed = details(CompletedRequestDetailsActivity.class, "105", null);
        idleUntil(() -> text(completed, R.id.invoiceAmount).equals("12000"));
        assertEquals("Work handed over", text(completed, R.id.remarks_value));
        assertEquals(1, ((LinearLayout) completed.findViewById(R.id.layout_horizontal)).getChildCount());

        LostRequestDetailsActivity lost = details(LostRequestDetailsActivity.class, "106", null);
        idleUntil(() -> text(lost, R.id.remark_value).equals("Price too high"));
        assertEquals("Customer chose a local brand", text(lost, R.id.remarksEditTextView));
        // On a lost request the remark is shown read-only.
        assertFalse(lost.findViewById(R.id.remarksEditTextView).isEnabled());
        assertTrue(text(lost, R.id.service_name).equals("Tile fixing"));
    }

    @Test
    public void theDashboardKeepsOneRequestQueueAndStopsItsSpinnerOffline() throws Exception {
        officer();
        ActivityController<ArchitectDashboardMainActivity> controller = Robolectric.buildActivity(ArchitectDashboardMainActivity.class).setup();
        ArchitectDashboardMainActivity dashboard = controller.get();
        idleUntil(() -> text(dashboard, R.id.architect_request_text).equals("5"));
        // volleyThreads counts the request-queue threads once the first load is done.
        long threads = volleyThreads();
        for (int i = 0; i < 2; i++) {
            controller.pause().resume();
            idleUntil(() -> dashboard.findViewById(R.id.progressView).getVisibility() == View.GONE);
        }
        // Two more resumes must leave the thread count unchanged, showing that each refresh reuses
        // the existing queue.
        assertEquals(threads, volleyThreads());

        offline();
        controller.pause().resume();
        // Offline, a resume shows the internet error and hides the progress view instead of
        // leaving it spinning.
        assertEquals(dashboard.getString(R.string.error_internet), dialogMessage());
        assertEquals(View.GONE, dashboard.findViewById(R.id.progressView).getVisibility());
    }

    @Test
    public void detailsOfAnUnknownRequestShowTheServerMessage() throws Exception {
        officer();
        for (Class<? extends Activity> screen : List.of(CompletedRequestDetailsActivity.class, LostRequestDetailsActivity.class,
                PendingRequestDetailsActivity.class)) {
            Activity details = details(screen, "999", null);
            assertEquals(screen.getSimpleName(), "No such request", awaitDialog());
            assertEquals(View.GONE, details.findViewById(R.id.progressView).getVisibility());
            pressOk();
            assertTrue(details.isFinishing());
        }
    }

    /**
     * True when FLAG_NOT_TOUCHABLE is clear on the window, which means the screen takes input
     * again.
     */
    static boolean touchable(Activity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void offlineTheRemarkFormsStayUsable() throws Exception {
        officer();
        SubmittedRequestDetailsActivity submitted = details(SubmittedRequestDetailsActivity.class, "103", "Submitted");
        idleUntil(() -> text(submitted, R.id.contact_name).equals("Deepa Iyer"));
        // The connection is cut after the details load, so only the remark fetch started by the
        // choice fails.
        offline();
        choose(submitted, R.id.wip);
        assertEquals(submitted.getString(R.string.error_internet), dialogMessage());
        // After the failure, the screen must not stay locked against touches or keep showing
        // progress.
        assertTrue(touchable(submitted));
        assertEquals(View.GONE, submitted.findViewById(R.id.progressView).getVisibility());

        // A New details screen built while offline must also end up touchable, with no progress
        // shown.
        NewRequestDetailsActivity fresh = details(NewRequestDetailsActivity.class, "101", "New");
        assertTrue(touchable(fresh));
        assertEquals(View.GONE, fresh.findViewById(R.id.progressView).getVisibility());
    }

    @Test
    public void aClosedDetailsScreenGetsNoLateAnswer() throws Exception {
        officer();
        // Adding the path to held keeps back the reply for request 106 while its screen is built.
        StandInServer.held.add("/requests/106");
        ActivityController<LostRequestDetailsActivity> lost = Robolectric.buildActivity(LostRequestDetailsActivity.class,
                new Intent().putExtra("request_Id", "106")).setup();
        // Waiting until the request is recorded makes sure it is already sent before the screen is
        // destroyed.
        idleUntil(() -> StandInServer.requests.stream().anyMatch(r -> r.contains("/requests/106")));
        lost.pause().stop().destroy();
        // Clearing held and settling lets the delayed reply arrive after the screen is gone.
        StandInServer.held.clear();
        settle();
        // The remark field stays empty, showing that the late reply is not applied to the
        // destroyed screen.
        assertEquals("", text(lost.get(), R.id.remark_value));
    }
}
