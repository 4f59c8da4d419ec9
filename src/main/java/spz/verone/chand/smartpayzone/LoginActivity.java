/*
 * Reads an id and a password from the login form and opens the home menu with them as the extras
 * idd and pdd, without checking them here.
 */
package spz.verone.chand.smartpayzone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class LoginActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        final EditText id = (EditText) findViewById(R.id.login_id);
        final EditText pwd = (EditText) findViewById(R.id.login_password);
        Button button = (Button) findViewById(R.id.login_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The portal checks the user id and password on every call
                Intent i = new Intent(LoginActivity.this, HomeActivity.class);
                i.putExtra("idd", id.getText().toString());
                i.putExtra("pdd", pwd.getText().toString());
                startActivity(i);
                // Ending the login screen keeps Back on the menu from returning to the form.
                finish();
            }
        });
    }
}
