/*
 * Robolectric tests for the officer's report screens, run against StandInServer. Some reports post
 * their date range to the server, which replies with a dialog and hands a CSV to the
 * DownloadManager; download and lastDownload run that round trip and read the request back through
 * Robolectric's DownloadManager shadow. Other reports never call the server: they check their date
 * fields, then after a five-second delay show a success dialog and finish when it is confirmed.
 * Each test first logs in as the officer, because the reports act for that account.
 */
package com.brarinor.saintgobain;

import static com.brarinor.saintgobain.LoyaltyTest.text;
import static com.brarinor.saintgobain.RequestsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.brarinor.saintgobain.dashboard.activity.ReportsOverviewScreen;
import com.brarinor.saintgobain.reportList.ActiveUserDetails;
import com.brarinor.saintgobain.reportList.ContractorPointReport;
import com.brarinor.saintgobain.reportList.EarnedDetailsReport;
import com.brarinor.saintgobain.reportList.NonRegisteredDataReport;
import com.brarinor.saintgobain.reportList.RedemptionReport;
import com.brarinor.saintgobain.reportList.RegisteredDataReport;
import com.brarinor.saintgobain.reportList.RejectedDataReport;
import com.brarinor.saintgobain.reportList.TerritoryDetailsReport;
import com.brarinor.saintgobain.reportList.UploadDataReport;
import com.brarinor.standin.StandInServer;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class ReportsTest extends StandInTest {

    /** Downloads a report between the two dates and returns the request the DownloadManager got. */
    static ShadowDownloadManager.ShadowRequest download(Class<? extends Activity> report, String from, String to) throws Exception {
        // Types both dates straight into the fields, waits for the reply dialog and then reads the
        // newest download request.
        Activity screen = Robolectric.buildActivity(report).setup().get();
        type(screen, R.id.startDateView, from);
        type(screen, R.id.endDateView, to);
        // A dialog left from an earlier report would end the wait before this one's reply.
        if (dialogMessage() != null) ShadowDialog.getLatestDialog().dismiss();
        screen.findViewById(R.id.downloadBtn).performClick();
        // The dialog is the only sign that the reply has been handled, and the download is queued
        // by then.
        awaitDialog();
        return lastDownload();
    }

    /** The request the DownloadManager got last; its ids count from 0. */
    static ShadowDownloadManager.ShadowRequest lastDownload() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        // Because ids count from 0, the newest request is at count minus 1; for three queued
        // downloads that is id 2.
        return shadowOf(manager.getRequest(manager.getRequestCount() - 1));
    }

    @Test
    public void theHubOpensEachReport() throws Exception {
        // Logs in with the officer's credentials; its home screen opens the contractor dashboard,
        // where the reports tile must be visible.
        AppFlowControllerActivity officer = RequestsTest.officer();
        officer.findViewById(R.id.contractorDashboardView).performClick();
        MainActivity home = next(officer);
        assertEquals(View.VISIBLE, home.findViewById(R.id.reportsView).getVisibility());
        home.findViewById(R.id.reportsView).performClick();
        ReportsOverviewScreen hub = next(home);
        // buttons and reports are parallel arrays: the button at index i must open the report
        // class at index i.
        int[] buttons = {R.id.territorySOReport, R.id.activeUserReport, R.id.uploadData, R.id.rejectData, R.id.registeredData,
            R.id.nonRegisteredData, R.id.contractorPoints, R.id.redemptionReport, R.id.earnedDetails};
        Class<?>[] reports = {TerritoryDetailsReport.class, ActiveUserDetails.class, UploadDataReport.class, RejectedDataReport.class,
            RegisteredDataReport.class, NonRegisteredDataReport.class, ContractorPointReport.class, RedemptionReport.class, EarnedDetailsReport.class};
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            // started takes the next started intent off the queue, so each click is checked
            // against its own intent.
            assertEquals(reports[i].getName(), started(hub));
        }
    }

    @Test
    public void theRegisteredReportIsBuiltForItsDatesAndDownloaded() throws Exception {
        RequestsTest.officer();
        RegisteredDataReport screen = Robolectric.buildActivity(RegisteredDataReport.class).setup().get();
        // The month index passed is zero-based, so 0 appears as month 01 in the field.
        ArchitectsTest.pickDate(screen.findViewById(R.id.startDateView), 2026, 0, 1);
        assertEquals("2026-01-01", text(screen, R.id.startDateView));
        type(screen, R.id.endDateView, "2026-06-30");
        screen.findViewById(R.id.downloadBtn).performClick();
        // The dialog reports the row count and the address the file was sent to.
        assertEquals("The report (1 rows) is ready and was sent to ravi.kumar@example.com", awaitDialog());
        // The last recorded line is the report POST; its parameters are form-encoded, so "@" in
        // the address is sent as %40.
        String sent = StandInServer.requests.get(StandInServer.requests.size() - 1);
        for (String param : new String[] {"POST portal.example/reports ", "processType=registered", "startDate=2026-01-01", "endDate=2026-06-30",
            "emailId=ravi.kumar%40example.com"}) {
            assertTrue(sent, sent.contains(param));
        }
        ShadowDownloadManager.ShadowRequest request = lastDownload();
        // The file title is built from the process type and both dates, joined by underscores.
        assertEquals("registered_2026-01-01_2026-06-30.csv", request.getTitle().toString());
        // StandInServer.file returns the body served at the download URI, which is the CSV header
        // plus one row per registered user.
        assertEquals("name,phone_number,city,registered_on\nSuresh Patil,+919811111101,Pune,2026-03-10\n",
                StandInServer.file(request.getUri().toString()));
    }

    @Test
    public void redemptionAndEarnedReportsListTheirPoints() throws Exception {
        // The contractor verifies a coupon and redeems once, which creates exactly one earned row
        // and one redeemed row for the reports to list.
        LoyaltyTest.contractor("9811111101", "Build@2024");
        LoyaltyTest.verifyTyped("SG1003");
        LoyaltyTest.redeemByApi(1);
        RequestsTest.officer();
        ShadowDownloadManager.ShadowRequest redeemed = download(RedemptionReport.class, "2020-01-01", "2099-12-31");
        // (?s) lets ".*" cross line breaks; the date and phone columns are matched loosely because
        // they are not fixed by the test.
        assertTrue(StandInServer.file(redeemed.getUri().toString()).matches("(?s)name,phone_number,date,reward,points\nSuresh Patil,.*,Amazon Voucher,200\n"));
        ShadowDownloadManager.ShadowRequest earned = download(EarnedDetailsReport.class, "2020-01-01", "2099-12-31");
        assertTrue(StandInServer.file(earned.getUri().toString()).matches("(?s)name,phone_number,date,pin,points\nSuresh Patil,.*,SG1003,250\n"));
    }

    @Test
    public void reportDatesAreChecked() throws Exception {
        RequestsTest.officer();
        // For each screen the empty form must show error_date on the start field, and a start date
        // after the end date must show valid_date_error on the end field.
        for (Class<? extends Activity> report : new Class[] {RegisteredDataReport.class, RedemptionReport.class, EarnedDetailsReport.class}) {
            Activity screen = Robolectric.buildActivity(report).setup().get();
            screen.findViewById(R.id.downloadBtn).performClick();
            assertEquals(screen.getString(R.string.error_date), String.valueOf(((TextView) screen.findViewById(R.id.startDateView)).getError()));
            type(screen, R.id.startDateView, "2026-05-10");
            type(screen, R.id.endDateView, "2026-05-01");
            screen.findViewById(R.id.downloadBtn).performClick();
            assertEquals(screen.getString(R.string.valid_date_error), String.valueOf(((TextView) screen.findViewById(R.id.endDateView)).getError()));
        }
        // Both errors must block the request, so no report POST is ever recorded.
        assertTrue(StandInServer.requests.stream().noneMatch(r -> r.contains("portal.example/reports")));
    }

    @Test
    public void theOtherReportsCheckTheirDatesAndFinishAfterFiveSeconds() throws Exception {
        RequestsTest.officer();
        // Clearing the record after login lets the final check cover only these six screens.
        StandInServer.requests.clear();
        Class<?>[] reports = {UploadDataReport.class, RejectedDataReport.class, NonRegisteredDataReport.class, ActiveUserDetails.class,
            TerritoryDetailsReport.class, ContractorPointReport.class};
        for (Class<?> report : reports) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) report).setup().get();
            // Some of these screens lack one of the date fields, and findViewById then returns
            // null, so only the fields present are checked.
            for (int field : new int[] {R.id.startDateView, R.id.endDateView}) {
                TextView date = screen.findViewById(field);
                if (date != null) {
                    // Each empty field in turn makes the button report error_date on that field;
                    // it is then filled so the next field's check can be reached.
                    screen.findViewById(R.id.downloadBtn).performClick();
                    assertEquals(report.getSimpleName(), screen.getString(R.string.error_date), String.valueOf(date.getError()));
                    // These screens take a day/month/year date, unlike the ISO dates of the posted
                    // reports.
                    date.setText("01/05/2026");
                }
            }
            screen.findViewById(R.id.downloadBtn).performClick();
            // Advances the main looper by five seconds so the delayed success step runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(report.getSimpleName(), "Download successfully", dialogMessage());
            // Once the dialog shows, the window must no longer carry FLAG_NOT_TOUCHABLE, so the
            // user can tap OK.
            assertEquals(report.getSimpleName(), 0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            LoyaltyTest.pressOk();
            // Confirming the dialog finishes the report screen.
            assertTrue(screen.isFinishing());
        }
        // None of these six screens sends any request.
        assertTrue(StandInServer.requests.isEmpty());
    }
}
