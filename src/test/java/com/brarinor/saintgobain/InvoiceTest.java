package com.brarinor.saintgobain;

import static com.brarinor.saintgobain.LoyaltyTest.pressOk;
import static com.brarinor.saintgobain.RequestsTest.officer;
import static com.brarinor.saintgobain.RequestsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.InvoiceAndProductDetailsActivity;
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.RejectedRequestDetailsActivity;
import com.brarinor.standin.StandInServer;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InvoiceTest extends StandInTest {

    /**
     * Passes the id under the key "request_id", while the rejected screen below reads "request_Id"
     * with a capital I. The wait ends only when FLAG_NOT_TOUCHABLE is gone from the window, so the
     * taps the tests make next reach the views.
     */
    static InvoiceAndProductDetailsActivity invoiceFor(String requestId) throws Exception {
        InvoiceAndProductDetailsActivity invoice = Robolectric.buildActivity(InvoiceAndProductDetailsActivity.class,
                new Intent().putExtra("request_id", requestId)).setup().get();
        idleUntil(() -> (invoice.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        return invoice;
    }

    /** Product row {@code index} of the screen: its spinner, value field and remove icon. */
    static ViewGroup productRow(Activity screen, int index) {
        // Rows are the direct children of layout_horizontal in the order they were added, so
        // removing row 0 makes the next row index 0.
        return (ViewGroup) ((LinearLayout) screen.findViewById(R.id.layout_horizontal)).getChildAt(index);
    }

    /**
     * Fields are filled in the same order the screen validates them.
     */
    static void fillInvoice(Activity screen) {
        type(screen, R.id.invoiceIdView, "INV-9001");
        type(screen, R.id.invoiceAmountView, "2500");
        screen.findViewById(R.id.DateView).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 11 is December and the field shows 2026-12-01, as
        // the first test asserts.
        picker.updateDate(2026, 11, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted to the main looper, so the date field is filled before
        // typing goes on.
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.retailerNameView, "Metro Builders");
        type(screen, R.id.customerCodeView, "MB-12");
    }

    /**
     * Counts every recorded request whose text contains the fragment anywhere, so callers pass a
     * fragment only the wanted call contains.
     */
    static long sent(String what) {
        return StandInServer.requests.stream().filter(r -> r.contains(what)).count();
    }

    @Test
    public void anInvoiceIsSentWithItsImageAndTheRequestIsPending() throws Exception {
        officer();
        InvoiceAndProductDetailsActivity invoice = invoiceFor("102");
        invoice.findViewById(R.id.btnAddLayout).performClick();
        invoice.findViewById(R.id.btnAddLayout).performClick();
        // Two rows exist here; removing row 0 through its remove icon (child 2) leaves one row,
        // which becomes row 0.
        productRow(invoice, 0).getChildAt(2).performClick();
        assertEquals(1, ((LinearLayout) invoice.findViewById(R.id.layout_horizontal)).getChildCount());
        ((Spinner) productRow(invoice, 0).getChildAt(0)).setSelection(1);
        ((EditText) productRow(invoice, 0).getChildAt(1)).setText("2500");
        fillInvoice(invoice);
        assertEquals("2026-12-01", LoyaltyTest.text(invoice, R.id.DateView));
        // The invoice image is picked after all fields are valid, which is the order the screen
        // checks them in.
        pickImage(invoice, R.id.uploadInvoice, false);

        invoice.findViewById(R.id.submitBtn).performClick();
        String shown = awaitDialog();
        // The recorded requests are the failure message, so a wrong dialog shows what was actually
        // sent.
        assertEquals(StandInServer.requests.toString(), "Invoice uploaded successfully", shown);
        JsonNode saved = StandInServer.invoiceOf("102");
        assertEquals("INV-9001", saved.path("invoice_id").asText());
        assertEquals("Weber Tile Adhesive", saved.path("line_items").path(0).path("product_name").asText());
        assertEquals("2500", saved.path("line_items").path(0).path("product_value").asText());
        // Exactly one upload call shows the image went out once per submit.
        assertEquals(1, sent("invoice-api.example/invoice-uploads"));
        assertEquals("Pending", StandInServer.statusOf("102"));
        // Pressing OK on the success dialog is what leads on to the architect dashboard.
        pressOk();
        assertEquals(ArchitectDashboardMainActivity.class.getName(), started(invoice));
    }

    @Test
    public void invoiceEntryChecksItsFieldsRowsAndImage() throws Exception {
        officer();
        InvoiceAndProductDetailsActivity invoice = invoiceFor("102");
        int[] fields = {R.id.invoiceIdView, R.id.invoiceAmountView, R.id.DateView, R.id.retailerNameView, R.id.customerCodeView};
        String[] values = {"INV-9001", "2500", "2026-12-01", "Metro Builders", "MB-12"};
        int[] errors = {R.string.error_invoice_id, R.string.error_invoice_amount, R.string.error_invoice_date, R.string.error_retailer_name,
            R.string.error_customer_code};
        // Each submit flags only the first empty field, so filling field i moves the error to
        // field i+1; the three arrays must stay in the screen's validation order.
        for (int i = 0; i < fields.length; i++) {
            invoice.findViewById(R.id.submitBtn).performClick();
            assertEquals(invoice.getString(errors[i]), String.valueOf(((TextView) invoice.findViewById(fields[i])).getError()));
            type(invoice, fields[i], values[i]);
        }
        invoice.findViewById(R.id.submitBtn).performClick();
        // With all fields valid, the image is checked next, then the product rows.
        assertEquals("Please upload invoice Image", ShadowToast.getTextOfLatestToast());
        pickImage(invoice, R.id.uploadInvoice, true);
        invoice.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please add product", ShadowToast.getTextOfLatestToast());
        // Eleven taps leave ten rows, because the screen stops adding rows at ten.
        for (int i = 0; i < 11; i++) {
            invoice.findViewById(R.id.btnAddLayout).performClick();
        }
        assertEquals(10, ((LinearLayout) invoice.findViewById(R.id.layout_horizontal)).getChildCount());
        invoice.findViewById(R.id.submitBtn).performClick();
        // The rows have no values, so submit stops at this toast; the trailing space is part of
        // the screen's message.
        assertEquals("Please enter product value ", ShadowToast.getTextOfLatestToast());
        // None of the failed submits above reached the invoice details call.
        assertEquals(0, sent("invoiceDetails"));
    }

    @Test
    public void aRejectedInvoiceIsResubmittedWithEachLineStatus() throws Exception {
        officer();
        // Unlike the entry screen, the rejected screen's rows come from the server, so the test
        // waits for both stored rows before touching them.
        RejectedRequestDetailsActivity rejected = Robolectric.buildActivity(RejectedRequestDetailsActivity.class,
                new Intent().putExtra("request_Id", "107")).setup().get();
        LinearLayout rows = rejected.findViewById(R.id.layout_horizontal);
        idleUntil(() -> rows.getChildCount() == 2);
        assertEquals("The invoice amount does not match the line items", LoyaltyTest.text(rejected, R.id.remark_error));
        assertEquals("2026-11-28", LoyaltyTest.text(rejected, R.id.DateView));
        assertEquals("Glass Partition Panel", ((Spinner) productRow(rejected, 0).getChildAt(0)).getSelectedItem());

        ((EditText) productRow(rejected, 0).getChildAt(1)).setText("41000");
        // Removes the second stored row and adds a fresh one in its place, so the PUT carries a
        // changed line, a removed line and a new line.
        productRow(rejected, 1).getChildAt(2).performClick();
        rejected.findViewById(R.id.btnAddLayout).performClick();
        ((EditText) productRow(rejected, 1).getChildAt(1)).setText("11000");
        rejected.findViewById(R.id.submitBtn).performClick();
        // A resubmission needs a new image too; without one, the submit stops at this toast before
        // anything is sent.
        assertEquals("Please upload invoice Image", ShadowToast.getTextOfLatestToast());
        pickImage(rejected, R.id.uploadInvoice, false);
        rejected.findViewById(R.id.submitBtn).performClick();
        assertEquals("Invoice updated successfully", awaitDialog());

        String put = StandInServer.requests.stream().filter(r -> r.startsWith("PUT gateway.example")).findFirst().get();
        // The regex requires three "status" fields in the order 1, 0, -1 within the PUT text, one
        // for each kind of line change made above.
        assertTrue(put, put.matches(".*\"status\":1.*\"status\":0.*\"status\":-1.*"));
        JsonNode saved = StandInServer.invoiceOf("107");
        // Two line items remain: the edited first row (41000) and the new row, while the removed
        // row is gone.
        assertEquals(2, saved.path("line_items").size());
        assertEquals("41000", saved.path("line_items").path(0).path("product_value").asText());
        assertEquals("Gyproc Plasterboard", saved.path("line_items").path(1).path("product_name").asText());
        assertTrue(saved.path("image").asText().startsWith("invoices/inv-107/"));
        assertEquals("Pending", StandInServer.statusOf("107"));
    }

    /**
     * Unlike invoiceFor it does not wait, so callers wait for the rows or window state they need.
     */
    static RejectedRequestDetailsActivity rejected(String requestId) {
        return Robolectric.buildActivity(RejectedRequestDetailsActivity.class, new Intent().putExtra("request_Id", requestId)).setup().get();
    }

    @Test
    public void aRejectedScreenShowsTheServerMessageOrHidesAMissingInvoice() throws Exception {
        officer();
        RejectedRequestDetailsActivity unknown = rejected("999");
        // An unknown id shows the server's message in a dialog and hides the progress view rather
        // than leaving it spinning.
        assertEquals("No such request", awaitDialog());
        assertEquals(View.GONE, unknown.findViewById(R.id.progressView).getVisibility());
        pressOk();

        // An earlier screen left the shared row count at its limit.
        RejectedRequestDetailsActivity.Companion.setProductLimitCount(10);
        // Request 101 has no invoice, so its invoice section is hidden and no error dialog
        // appears.
        RejectedRequestDetailsActivity noInvoice = rejected("101");
        idleUntil(() -> LoyaltyTest.text(noInvoice, R.id.contact_name).equals("Priya Nair"));
        assertNull(dialogMessage());
        assertEquals(View.GONE, noInvoice.findViewById(R.id.invoiceDetails).getVisibility());
        // One row is added even though the shared limit was left at 10, which shows the screen
        // resets the count when it opens.
        noInvoice.findViewById(R.id.btnAddLayout).performClick();
        assertEquals(1, ((LinearLayout) noInvoice.findViewById(R.id.layout_horizontal)).getChildCount());
    }

    @Test
    public void bothInvoiceScreensGoOnFromThePermissionAnswer() throws Exception {
        officer();
        // The same permission-answer check runs on both screens through their upload button; the
        // rejected one first waits for its two rows.
        answerPermissions(invoiceFor("102"), R.id.uploadInvoice);
        RejectedRequestDetailsActivity rejected = rejected("107");
        idleUntil(() -> ((LinearLayout) rejected.findViewById(R.id.layout_horizontal)).getChildCount() == 2);
        answerPermissions(rejected, R.id.uploadInvoice);
    }

    @Test
    public void withoutTheProductListNoRowIsAddedAndTheScreenStaysUsable() throws Exception {
        officer();
        // Making the product list call fail leaves both screens without spinner choices.
        StandInServer.failing.add("architect/sga/products");
        InvoiceAndProductDetailsActivity invoice = invoiceFor("102");
        RejectedRequestDetailsActivity rejected = rejected("107");
        // The rejected screen is waited on here by hand, since rejected() does not wait;
        // invoiceFor already waits for the entry screen.
        idleUntil(() -> (rejected.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        for (Activity screen : new Activity[] {invoice, rejected}) {
            screen.findViewById(R.id.btnAddLayout).performClick();
            // Without a product list no row is added, and the screen still responds to the next
            // tap.
            assertEquals(0, ((LinearLayout) screen.findViewById(R.id.layout_horizontal)).getChildCount());
        }
    }

    @Test
    public void aFailedUploadKeepsTheRejectedFormAndAFailedLinkIsTriedThreeTimes() throws Exception {
        officer();
        RejectedRequestDetailsActivity rejected = rejected("107");
        idleUntil(() -> ((LinearLayout) rejected.findViewById(R.id.layout_horizontal)).getChildCount() == 2);
        pickImage(rejected, R.id.uploadInvoice, false);
        // Only the image upload fails, so the submit stops before the invoice update.
        StandInServer.failing.add("invoice-uploads");
        rejected.findViewById(R.id.submitBtn).performClick();
        assertEquals(rejected.getString(R.string.unable_request_error), awaitDialog());
        pressOk();
        // After a failed upload the form stays open with its data, so the user can retry.
        assertFalse(rejected.isFinishing());

        // The failing list is cleared so the upload now succeeds and the failure moves on to the
        // invoice call.
        StandInServer.failing.clear();
        StandInServer.failing.add(" invoices/");
        rejected.findViewById(R.id.submitBtn).performClick();
        assertEquals(rejected.getString(R.string.internal_server_error), awaitDialog());
        settle();
        // Three requests means the invoice call was tried once and retried twice before the error
        // dialog; settle lets any late retry be recorded first.
        assertEquals(3, sent(" invoices/"));
    }
}
