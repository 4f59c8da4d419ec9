/*
 * Runs each screen that talks to the portal against a local HTTP and HTTPS server loaded from a
 * data file, fresh for every test. Helpers open a screen with the extras the menu would send, fill
 * and submit a form, and wait for the screen's background work. They check that the screen goes
 * back to the menu with the credentials, and they fetch portal pages directly. Balances are
 * checked by reading the balance report after an action, since the server keeps them in memory.
 */
package spz.verone.chand.smartpayzone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

/** The app's screens that call the portal, run against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * The balance report of agent A1001 with password secret. Tests fetch it after a recharge to
     * read the balance the server now holds.
     */
    private static final String BALANCE_PAGE = "https://www.rechargeportal.example/app_bal_report.php?un=A1001&pw=secret";

    private PortalStub portal;

    @Before
    public void startPortal() throws Exception {
        // A new server per test reloads the data file, so each test starts from the same balances
        // and with no recharges recorded.
        portal = new PortalStub("stubs/portal-data.txt");
        // These are the default HTTP and HTTPS ports.
        portal.start(80, 443);
    }

    @After
    public void stopPortal() {
        // Stopping after each test frees both ports for the next test's server.
        portal.stop();
    }

    @Test
    public void datacardRechargeLowersTheAgentsBalance() throws Exception {
        Activity form = open(Datacard.class, "A1001", "secret", null);
        Spinner spinner = form.findViewById(R.id.prepaid_network);
        // The operator list loads in the background. The test waits until the spinner holds three
        // entries, with the two operators at positions 1 and 2.
        await(() -> spinner.getCount() == 3);
        assertEquals("Airtel Datacard", spinner.getAdapter().getItem(1));
        assertEquals("Jio Fi", spinner.getAdapter().getItem(2));
        // A1001 starts at 1000 (see the refused-recharge test), so a 150 recharge leaves 1000 -
        // 150 = 850.
        assertEquals("Success", submit(form, "Jio Fi", "9800000001", "150"));
        assertTrue(fetch(BALANCE_PAGE).contains("Balance of A1001: 850"));
    }

    @Test
    public void postpaidBillIsPaidOverHttps() throws Exception {
        // 1000 - 300 = 700.
        assertEquals("Success", submit(open(Postpaid.class, "A1001", "secret", null), "Vodafone Postpaid", "9800000002", "300"));
        assertTrue(fetch(BALANCE_PAGE).contains("Balance of A1001: 700"));
    }

    @Test
    public void landlineBillIsPaidOverHttps() throws Exception {
        assertEquals("Success", submit(open(Landline.class, "A1001", "secret", null), "Airtel Postpaid", "0441234567", "200"));
        String page = fetch(BALANCE_PAGE);
        // 1000 - 200 = 800. The LANDLINE cell shows that the screen sends its recharge type, which
        // the server records in the report row.
        assertTrue(page, page.contains("Balance of A1001: 800") && page.contains("<td>LANDLINE</td>"));
    }

    @Test
    public void aRechargeThePortalRefusesIsShownAsItsReply() throws Exception {
        // A1003 holds 40, so 100 is refused as Low Balance. Reaching that check means the password
        // with & was accepted, so it arrived intact.
        assertEquals("Low Balance", submit(open(Datacard.class, "A1003", "pa&ss3", null), "Jio Fi", "9800000003", "100"));
        // With no operator picked, the spinner keeps its first entry, which the server doesn't
        // know.
        assertEquals("Network not Setup-ed", submit(open(Postpaid.class, "A1001", "secret", null), null, "9800000004", "100"));
        // Neither refused recharge changed A1001's balance of 1000.
        assertTrue(fetch(BALANCE_PAGE).contains("Balance of A1001: 1000"));
    }

    @Test
    public void anUnreachablePortalIsShownAsAConnectionProblem() throws Exception {
        // Stopping the server first makes the operator load fail (the SERVER PROBLEM toast) and
        // the later submit fail as a connection problem.
        portal.stop();
        Activity form = open(Datacard.class, "A1001", "secret", null);
        await(() -> "SERVER PROBLEM".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("OOPs! Something went wrong. Connection Problem.", submit(form, null, "9800000005", "100"));
    }

    @Test
    public void balanceReportShowsTheAgentsBalanceAndReturnsToTheMenu() throws Exception {
        assertTrue(showPage(Balance.class, null, BALANCE_PAGE).contains("Balance of A1001: 1000"));
        WebView web = open(Balance.class, "A1003", "pa&ss3", null).findViewById(R.id.home_view_browser);
        // The loaded URL must show A1003's balance of 40, which shows that the & in the password
        // was encoded into the query.
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("Balance of A1003: 40"));
    }

    @Test
    public void dmtCommissionIsComputedFromTheAgentsTransfers() throws Exception {
        String page = showPage(DMT_Comm.class, null, "https://www.rechargeportal.example/app_dmt_comm.php?un=A1001&pw=secret");
        // 25.00 out of 5000 transferred is a rate of 0.5%, computed as 5000 * 0.5 / 100.
        assertTrue(page, page.contains("Amount transferred: 5000") && page.contains(": 25.00"));
    }

    @Test
    public void dmtReportListsTheTransfersOfTheGivenDate() throws Exception {
        String page = showPage(DMT_Report1.class, "2026-12-01",
                "https://www.rechargeportal.example/app_dmt_report.php?un=A1001&pw=secret&dt=2026-12-01");
        // Only transfers of the given date are listed, so Kiran Shah's is left out while the total
        // of 4000 covers the rest.
        assertTrue(page, page.contains("Anil Rao") && page.contains("Total: 4000") && !page.contains("Kiran Shah"));
    }

    @Test
    public void remitterLookupOpensTheRemittersOrTheRegistrationPage() throws Exception {
        String home = "https://www.rechargeportal.example/app_rem_home.php?un=A1001&pw=secret";
        // A registered remitter's number is sent as dt and opens that remitter's page.
        assertEquals(home + "&dt=9876543210", remitterPage("9876543210"));
        assertTrue(fetch(home + "&dt=9876543210").contains("Ravi Kumar"));
        // An unknown ten-digit number is sent as dts instead and opens the registration form.
        assertEquals(home + "&dts=9000000001", remitterPage("9000000001"));
        assertTrue(fetch(home + "&dts=9000000001").contains("Register remitter 9000000001"));

        // A five-digit number ends in the SERVER PROBLEM toast and a return to the menu.
        Activity lookup = open(Dmt1.class, "A1001", "secret", "98765");
        await(() -> "SERVER PROBLEM".equals(ShadowToast.getTextOfLatestToast()));
        assertReturnsToMenu(lookup);
    }

    private static Activity open(Class<? extends Activity> screen, String agent, String password, String res1) {
        // A null res1 is stored as a null extra, which the screen reads back as null just as if it
        // were missing.
        Intent intent = new Intent().putExtra("idd2", agent).putExtra("pdd2", password).putExtra("res1", res1);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks the operator (none when null), types number and amount, submits; returns the toast shown. */
    @SuppressWarnings("unchecked")
    private static String submit(Activity form, String operator, String number, String amount) throws Exception {
        Spinner spinner = form.findViewById(R.id.prepaid_network);
        ArrayAdapter<String> operators = (ArrayAdapter<String>) spinner.getAdapter();
        if (operator != null) {
            // The spinner is only searched after the background load has filled it past its first
            // entry.
            await(() -> spinner.getCount() > 1);
            spinner.setSelection(operators.getPosition(operator));
        }
        ((EditText) form.findViewById(R.id.prepaid_mobile)).setText(number);
        ((EditText) form.findViewById(R.id.prepaid_amount)).setText(amount);
        // Runs pending main-thread work so that the selection and the typed text are in place
        // before the click.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast count is taken before the click, so the wait below ends on the reply's toast
        // and not on an earlier one.
        int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.prepaid_submit).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertReturnsToMenu(form);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens a report screen, checks the URL its WebView loads and its button; returns the page the portal serves. */
    private static String showPage(Class<? extends Activity> screen, String res1, String url) throws IOException {
        Activity page = open(screen, "A1001", "secret", res1);
        // Robolectric's WebView only records the URL it is given, so the page itself is fetched
        // separately below.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.home_view_browser)).getLastLoadedUrl());
        page.findViewById(R.id.AlbumButton).performClick();
        assertReturnsToMenu(page);
        return fetch(url);
    }

    private static String remitterPage(String number) throws Exception {
        Activity lookup = open(Dmt1.class, "A1001", "secret", number);
        WebView web = lookup.findViewById(R.id.home_view_browser1);
        // This screen loads its page only after a background check of the number, so the test
        // waits for a URL to appear.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        lookup.findViewById(R.id.AlbumButton1).performClick();
        assertReturnsToMenu(lookup);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void assertReturnsToMenu(Activity screen) {
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The menu must get back the same id and password as idd and pdd, or it would start later
        // screens without them.
        assertEquals(screen.getIntent().getStringExtra("idd2"), home.getStringExtra("idd"));
        assertEquals(screen.getIntent().getStringExtra("pdd2"), home.getStringExtra("pdd"));
    }

    /** Waits for the app's background work, running what it posts to the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 200 * 50 ms = 10 s. Each round runs what background threads posted to
        // the main looper, such as toasts or spinner updates.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition is still false after the timeout.
        assertTrue(done.getAsBoolean());
    }

    private static String fetch(String url) throws IOException {
        // Reads the whole reply body as UTF-8 over a plain JVM connection, outside the app.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }
}
