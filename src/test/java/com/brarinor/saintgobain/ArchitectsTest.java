/*
 * Drives the architect screens under Robolectric, calling RequestsTest.officer() at the start of
 * each test. tabs, rowText and pickDate are the shared steps: tabs waits until both tab fragments
 * have a list with an adapter, rowText reads a text from one row, and pickDate sets a date through
 * the picker dialog. StandInServer.requests is searched for the bodies the screens sent.
 * StandInServer.held keeps the named calls unanswered until it is cleared, which lets a screen be
 * destroyed while its call is still open.
 */
package com.brarinor.saintgobain;

import static com.brarinor.saintgobain.LoyaltyTest.pressOk;
import static com.brarinor.saintgobain.LoyaltyTest.text;
import static com.brarinor.saintgobain.RequestsTest.officer;
import static com.brarinor.saintgobain.RequestsTest.started;
import static com.brarinor.saintgobain.SettingsTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.brarinor.saintgobain.architectDashboard.activity.ArchitectNewRegistrationActivity;
import com.brarinor.saintgobain.architectDashboard.activity.ArchitectProfileActivity;
import com.brarinor.saintgobain.architectDashboard.activity.fragments.ActiveDetailsFragment;
import com.brarinor.saintgobain.architectDashboard.activity.fragments.ArchitectListAdapter;
import com.brarinor.saintgobain.architectDashboard.activity.fragments.NewArchitectListActivity;
import com.brarinor.standin.StandInServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ArchitectsTest extends StandInTest {

    /** The list screen's two tabs once both have loaded: the active one first. */
    static View[] tabs(NewArchitectListActivity screen) throws Exception {
        View[] tabs = new View[2];
        idleUntil(() -> {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                View view = fragment.getView();
                // A fragment counts only once its view exists and its list has an adapter; before
                // that, either can be null.
                RecyclerView list = view == null ? null : view.findViewById(R.id.recyclerView);
                if (list != null && list.getAdapter() != null) {
                    // Slot 0 takes the ActiveDetailsFragment and every other fragment fills slot
                    // 1, matching the tab order.
                    tabs[fragment instanceof ActiveDetailsFragment ? 0 : 1] = view;
                }
            }
            return tabs[0] != null && tabs[1] != null;
        });
        return tabs;
    }

    static String rowText(View tab, int row, int id) {
        return ((TextView) row(tab.findViewById(R.id.recyclerView), row).findViewById(id)).getText().toString();
    }

    static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based: month 2 becomes March, as the saved 1980-03-14
        // later shows.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so anything the button posted has run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bothTabsListTheirArchitectsAndSearch() throws Exception {
        officer();
        View[] tabs = tabs(Robolectric.buildActivity(NewArchitectListActivity.class).setup().get());
        RecyclerView active = tabs[0].findViewById(R.id.recyclerView);
        assertEquals(3, active.getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) tabs[1].findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("Username: Kiran Rao", rowText(tabs[0], 0, R.id.usernameText));
        assertEquals("Contact Number: +919877700201", rowText(tabs[0], 0, R.id.contactNameText));
        // Row 0 is locked, so its button offers Unlock and the lock image shows; row 1 has no
        // button to press.
        assertEquals("Unlock", rowText(tabs[0], 0, R.id.buttonView));
        assertEquals(View.VISIBLE, row(active, 0).findViewById(R.id.lockStatusImage).getVisibility());
        assertEquals(View.INVISIBLE, row(active, 1).findViewById(R.id.buttonView).getVisibility());
        assertEquals("Status: Pending", rowText(tabs[0], 2, R.id.statusTextView));

        RecyclerView inactive = tabs[1].findViewById(R.id.recyclerView);
        // A click on the button of an inactive row sends no lock request at all.
        row(inactive, 1).findViewById(R.id.buttonView).performClick();
        assertTrue(StandInServer.requests.stream().noneMatch(r -> r.contains("dashboardLock")));

        ((TextView) tabs[0].findViewById(R.id.searchView)).setText("tara");
        // After typing "tara", one active row remains; "nobody" below leaves none and shows the
        // empty view.
        assertEquals(1, active.getAdapter().getItemCount());
        ((TextView) tabs[0].findViewById(R.id.searchView)).setText("nobody");
        assertEquals(View.VISIBLE, tabs[0].findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void anUnlockRequestIsSentAndTheListShowsIt() throws Exception {
        officer();
        NewArchitectListActivity screen = Robolectric.buildActivity(NewArchitectListActivity.class).setup().get();
        row(tabs(screen)[0].findViewById(R.id.recyclerView), 0).findViewById(R.id.buttonView).performClick();
        assertEquals("Unlock request sent", awaitDialog());
        // The unlock call goes out as a dashboardLock request whose body carries status PENDING.
        assertTrue(StandInServer.requests.stream().anyMatch(r -> r.contains("dashboardLock") && r.contains("\"status\":\"PENDING\"")));
        pressOk();
        // Pressing OK leaves the list for ArchitectDashboardMainActivity.
        assertEquals(ArchitectDashboardMainActivity.class.getName(), started(screen));
        View active = tabs(Robolectric.buildActivity(NewArchitectListActivity.class).setup().get())[0];
        // A freshly built list shows row 0 as Pending, so the request's status is kept and listed.
        assertEquals("Status: Pending", rowText(active, 0, R.id.statusTextView));
    }

    @Test
    public void aProfileIsEditedCheckedAndSaved() throws Exception {
        officer();
        NewArchitectListActivity screen = Robolectric.buildActivity(NewArchitectListActivity.class).setup().get();
        row(tabs(screen)[0].findViewById(R.id.recyclerView), 0).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // The first active row carries architect id 201 into the profile screen.
        assertEquals(201, opened.getIntExtra("architectId", 0));
        ArchitectProfileActivity profile = Robolectric.buildActivity(ArchitectProfileActivity.class, opened).setup().get();
        idleUntil(() -> text(profile, R.id.nameView).equals("Kiran Rao"));
        assertEquals("kiran.rao@example.com", text(profile, R.id.emailIdView));

        // Validation runs in field order and stops at the first error: an empty name, then a
        // five-digit alternate mobile, then an email without a domain ending.
        type(profile, R.id.nameView, "");
        profile.findViewById(R.id.loginButton).performClick();
        assertEquals(profile.getString(R.string.error_invalid_name), error(profile, R.id.nameTextInputLayout));
        type(profile, R.id.nameView, "Kiran R. Rao");
        type(profile, R.id.alternateMobileView, "98765");
        profile.findViewById(R.id.loginButton).performClick();
        assertEquals(profile.getString(R.string.error_invalid_mobile), error(profile, R.id.alternateMobileTextInputLayout));
        type(profile, R.id.alternateMobileView, "9876543210");
        type(profile, R.id.emailIdView, "kiran.rao@example");
        profile.findViewById(R.id.loginButton).performClick();
        assertEquals(profile.getString(R.string.error_invalid_email), error(profile, R.id.emailIdTextInputLayout));
        type(profile, R.id.emailIdView, "kiran@example.com");
        // Months 2 and 10 are zero-based, so the saved dates read 1980-03-14 and 2008-11-02 when
        // the profile is opened again.
        pickDate(profile.findViewById(R.id.dobView), 1980, 2, 14);
        pickDate(profile.findViewById(R.id.weddingView), 2008, 10, 2);
        profile.findViewById(R.id.loginButton).performClick();
        assertEquals("Profile updated successfully", awaitDialog());
        pressOk();
        // Confirming the success dialog finishes the profile screen.
        assertTrue(profile.isFinishing());

        // Rebuilding the profile from the same intent loads the saved values back, showing that
        // they were stored and not only displayed.
        ArchitectProfileActivity again = Robolectric.buildActivity(ArchitectProfileActivity.class, opened).setup().get();
        idleUntil(() -> text(again, R.id.nameView).equals("Kiran R. Rao"));
        assertEquals("9876543210", text(again, R.id.alternateMobileView));
        assertEquals("1980-03-14", text(again, R.id.dobView));
        assertEquals("2008-11-02", text(again, R.id.weddingView));
    }

    @Test
    public void aNewArchitectIsRegisteredAndListed() throws Exception {
        officer();
        ActivityController<NewArchitectListActivity> controller = Robolectric.buildActivity(NewArchitectListActivity.class).setup();
        tabs(controller.get());
        controller.get().findViewById(R.id.addArchitectButton).performClick();
        ArchitectNewRegistrationActivity registration = RequestsTest.next(controller.get());
        // Pausing and stopping the list makes the later restart() reach onRestart, which recreates
        // it.
        controller.pause().stop();
        int[] fields = {R.id.nameView, R.id.mobileView, R.id.cityView};
        int[] layouts = {R.id.nameTextInputLayout, R.id.mobileTextInputLayout, R.id.cityTextInputLayout};
        int[] errors = {R.string.error_invalid_name, R.string.error_invalid_mobile, R.string.error_invalid_city};
        String[] values = {"Ritu Sen", "9866600301", "Bhopal"};
        // The checks run name, then mobile, then city. Each loop pass clicks, expects that field's
        // error, then fills the field, and the five-digit mobile keeps the second pass failing on
        // mobile even after the name is valid.
        type(registration, R.id.mobileView, "98666");
        for (int i = 0; i < fields.length; i++) {
            registration.findViewById(R.id.loginButton).performClick();
            assertEquals(registration.getString(errors[i]), error(registration, layouts[i]));
            type(registration, fields[i], values[i]);
        }
        registration.findViewById(R.id.loginButton).performClick();
        assertEquals("Architect registered successfully", awaitDialog());
        pressOk();
        assertTrue(registration.isFinishing());

        controller.restart().start().resume();
        // Coming back, the list screen recreates itself (posted to the main looper) to load its tabs again.
        shadowOf(Looper.getMainLooper()).idle();
        View inactive = tabs(controller.get())[1];
        // The inactive tab now has three rows, with the new architect last at index 2.
        assertEquals(3, ((RecyclerView) inactive.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("Username: Ritu Sen", rowText(inactive, 2, R.id.usernameText));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnLockState() throws Exception {
        officer();
        RecyclerView active = tabs(Robolectric.buildActivity(NewArchitectListActivity.class).setup().get())[0].findViewById(R.id.recyclerView);
        ArchitectListAdapter adapter = (ArchitectListAdapter) active.getAdapter();
        // One holder is bound to rows 0, 2 and 0 in turn, so each bind must set every view: row 2
        // hides the button and lock image that row 0 showed, and row 0 clears the status text that
        // row 2 set.
        ArchitectListAdapter.ViewHolder holder = adapter.createViewHolder(active, 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.getButtonView().getVisibility());
        adapter.bindViewHolder(holder, 2);
        assertEquals(View.GONE, holder.getButtonView().getVisibility());
        assertEquals(View.GONE, holder.getLockStatusImage().getVisibility());
        adapter.bindViewHolder(holder, 0);
        assertEquals("", holder.getStatusTextView().getText().toString());
    }

    @Test
    public void screensLeftBeforeTheirAnswerGetNone() throws Exception {
        officer();
        // Holding architectList leaves both tab requests unanswered; the wait counts two, one per
        // tab.
        StandInServer.held.add("architectList");
        ActivityController<NewArchitectListActivity> list = Robolectric.buildActivity(NewArchitectListActivity.class).setup();
        idleUntil(() -> StandInServer.requests.stream().filter(r -> r.contains("architectList")).count() == 2);
        // The list is destroyed while both answers are still held; clearing and settling then lets
        // them arrive.
        list.pause().stop().destroy();
        StandInServer.held.clear();
        settle();

        StandInServer.held.add("registerArchitect");
        ActivityController<ArchitectNewRegistrationActivity> registration = Robolectric.buildActivity(ArchitectNewRegistrationActivity.class).setup();
        type(registration.get(), R.id.nameView, "Ritu Sen");
        type(registration.get(), R.id.mobileView, "9866600301");
        type(registration.get(), R.id.cityView, "Bhopal");
        registration.get().findViewById(R.id.loginButton).performClick();
        // Registration is destroyed after its request is sent but before the answer is released.
        idleUntil(() -> StandInServer.requests.stream().anyMatch(r -> r.contains("registerArchitect")));
        registration.pause().stop().destroy();
        StandInServer.held.clear();
        settle();
        // Neither late answer may open a dialog on a destroyed screen.
        assertNull(dialogMessage());
    }
}
