/*
 * Shows the agent's main menu and opens one of seven screens per button. It receives the agent id
 * and password from the login screen as the extras idd and pdd. Every screen it starts gets them
 * back as idd2 and pdd2. Only the transfer lookup and the transfer report also receive a res1
 * value, taken from one of the two text fields here.
 */
package spz.verone.chand.smartpayzone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class HomeActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        Intent intent = getIntent();
        // getStringExtra gives null when an extra is absent, and such a null is passed on
        // unchanged to every screen.
        final String idd = intent.getStringExtra("idd");
        final String pdd = intent.getStringExtra("pdd");
        final EditText remitter = (EditText) findViewById(R.id.home_remitter);
        final EditText date = (EditText) findViewById(R.id.home_date);

        // buttons[k] opens screens[k], so the two arrays must keep the same length and order.
        // MenuTest repeats this pairing and fails if they drift apart.
        int[] buttons = {R.id.home_datacard, R.id.home_postpaid, R.id.home_landline, R.id.home_balance,
                R.id.home_dmt_comm, R.id.home_dmt_report, R.id.home_dmt1};
        Class<?>[] screens = {Datacard.class, Postpaid.class, Landline.class, Balance.class,
                DMT_Comm.class, DMT_Report1.class, Dmt1.class};
        for (int k = 0; k < buttons.length; k++) {
            // The class is copied into a final local so that each listener captures its own
            // iteration's screen.
            final Class<?> screen = screens[k];
            findViewById(buttons[k]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(HomeActivity.this, screen);
                    i.putExtra("idd2", idd);
                    i.putExtra("pdd2", pdd);
                    // The remitter number and the report date reach their screens as res1
                    if (screen == Dmt1.class) {
                        // The field is read at click time, so the screen gets whatever was typed
                        // last. Other screens get no res1 extra at all.
                        i.putExtra("res1", remitter.getText().toString());
                    } else if (screen == DMT_Report1.class) {
                        i.putExtra("res1", date.getText().toString());
                    }
                    startActivity(i);
                }
            });
        }
    }
}
