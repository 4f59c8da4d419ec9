/*
 * Walks the app from its launcher screen through sign-in to the menu and presses every menu button
 * in turn. For each started intent it checks the target class and the credentials carried along.
 * It also checks which screens get the typed remitter number or date as res1.
 */
package spz.verone.chand.smartpayzone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    @SuppressWarnings("unchecked")
    public void signInOpensTheMenuWhichStartsEveryScreenWithTheAgent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is taken from the manifest rather than named here, so the test also proves
        // that the sign-in form is what the app opens first.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
        ((EditText) login.findViewById(R.id.login_id)).setText("A1001");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_submit).performClick();
        // Returns the intent that the click started and removes it from the queue, so each later
        // check sees only the newest start.
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("A1001", home.getStringExtra("idd"));
        assertEquals("secret", home.getStringExtra("pdd"));

        // The menu is built from the very intent the login produced, so its idd and pdd extras
        // come from the typed fields.
        Activity menu = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ((EditText) menu.findViewById(R.id.home_remitter)).setText("9876543210");
        ((EditText) menu.findViewById(R.id.home_date)).setText("2026-12-01");
        int[] buttons = {R.id.home_datacard, R.id.home_postpaid, R.id.home_landline, R.id.home_balance,
                R.id.home_dmt_comm, R.id.home_dmt_report, R.id.home_dmt1};
        Class<?>[] screens = {Datacard.class, Postpaid.class, Landline.class, Balance.class,
                DMT_Comm.class, DMT_Report1.class, Dmt1.class};
        // Only the report (date) and the remitter lookup (number) receive res1. The other five get
        // null because the extra is never set for them.
        String[] res1 = {null, null, null, null, null, "2026-12-01", "9876543210"};
        for (int k = 0; k < buttons.length; k++) {
            menu.findViewById(buttons[k]).performClick();
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[k].getName(), started.getComponent().getClassName());
            assertEquals("A1001", started.getStringExtra("idd2"));
            assertEquals("secret", started.getStringExtra("pdd2"));
            assertEquals(res1[k], started.getStringExtra("res1"));
            // Starting each screen with its intent makes a failure in its setup fail this test
            // too.
            Robolectric.buildActivity((Class<? extends Activity>) screens[k], started).setup();
        }
    }
}
