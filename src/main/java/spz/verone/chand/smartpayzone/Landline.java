/*
 * Lets the user submit a landline recharge. On creation it fetches a comma-separated operator list
 * with Volley and shows it in a spinner. The submit button then posts the user ID and password
 * from the launching intent, the chosen operator, the number and the amount to a recharge endpoint
 * through an AsyncTask. The spinner listener and the click handler fill the network, mobile and
 * amount fields that the task receives as parameters. Whatever the reply, the task shows a toast,
 * opens HomeActivity with the same two extras renamed idd and pdd, and finishes this activity.
 */
package spz.verone.chand.smartpayzone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Landline extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Operator name sent as rech_op. It stays empty until a real entry is picked, because the hint
     * item is never stored here.
     */
    String network = "";
    /**
     * Overwritten from the amount field on every click, just before the task starts.
     */
    String amount = "";
    /**
     * Overwritten from the number field on every click, just before the task starts.
     */
    String mobile = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must hold the prepaid_network spinner, the prepaid_submit button and the
        // prepaid_mobile and prepaid_amount fields looked up below; a missing id makes
        // findViewById return null and the first use crash.
        setContentView(R.layout.landline);

        // Instantiate the cache
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap

// Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());

// Instantiate the RequestQueue with the cache and network.
        RequestQueue requestQueue = new RequestQueue(cache, network);

// Start the queue
        requestQueue.start();

        final Spinner spinner = (Spinner) findViewById(R.id.prepaid_network);
        final Button button = (Button) findViewById(R.id.prepaid_submit);
// Spinner click listener
        spinner.setOnItemSelectedListener(this);

// Spinner Drop down elements
        final List<String> categories = new ArrayList<String>();
        // The hint sits at position 0, so server operators start at position 1. The selection
        // listener matches this exact text to ignore it.
        categories.add("SELECT NETWORK");
        // Volley string request for the comma separated operator list
        StringRequest operatorRequest = new StringRequest(Request.Method.GET,
                "http://www.recharge-host.example/app_load_operator.php?nw_id=POSTPAID",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply of "A,B,C" yields three entries. Trailing empty parts are
                        // dropped by split, so "A,B," yields only two.
                        String[] parts = response.split(",");

                        for (int i = 0; i < parts.length; i++) {
                            // This is the same list object the adapter wraps, so appending here
                            // and then notifying the adapter is enough to show the new items.
                            categories.add(parts[i]);
                        }
                        ((ArrayAdapter<?>) spinner.getAdapter()).notifyDataSetChanged();
                        // The queue serves only this one request, so it is stopped once the reply
                        // is handled, on both the success and the error path.
                        requestQueue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On any Volley failure the spinner keeps only the hint, so no operator
                        // can be chosen and network stays empty.
                        Toast.makeText(Landline.this, "SERVER PROBLEM", Toast.LENGTH_LONG).show();
                        requestQueue.stop();
                    }
                }
        );
        // The request is queued before the adapter is attached below. This works because Volley
        // delivers the response on the main thread, which cannot run until onCreate has returned
        // and the adapter exists.
        requestQueue.add(operatorRequest);
// Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);

// Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        final EditText mn = (EditText) findViewById(R.id.prepaid_mobile);
        final EditText amt = (EditText) findViewById(R.id.prepaid_amount);

        // Picking the hint again leaves the previously chosen operator in network rather than
        // clearing it.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedItemText = adapterView.getItemAtPosition(i).toString();

                // The first item is only a hint
                if (!selectedItemText.equals("SELECT NETWORK")) {
                    Landline.this.network = selectedItemText;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The credentials are read from the launching intent on each click and passed as
                // the first two task parameters.
                Intent intent = getIntent();
                final String idd2 = intent.getStringExtra("idd2");
                final String pdd2 = intent.getStringExtra("pdd2");

                // No validation happens here; empty or malformed input is sent as typed, and only
                // the server's reply decides the outcome.
                mobile = mn.getText().toString();
                amount = amt.getText().toString();
                // PASSING THESE VALUES TO THE URL
                new AsyncRecharge().execute(idd2,pdd2,Landline.this.network,mobile,amount);

            }
        });
    }

    // Submits the recharge request
    private class AsyncRecharge extends AsyncTask<String, String, String> {

        /**
         * Built together with the task object inside onClick, so it is created on the main thread
         * with this activity as its context.
         */
        ProgressDialog pdLoading = new ProgressDialog(Landline.this);
        /**
         * Shared by both try blocks of doInBackground, so the second block reads the response of
         * the connection opened in the first.
         */
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage("\tLoading...");
            // Back cannot dismiss the dialog, so it stays up until onPostExecute closes it.
            pdLoading.setCancelable(false);
            pdLoading.show();

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                url = new URL("https://www.recharge-host.example/app_recharge_api.php");
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // "exception" is one of two sentinel strings that onPostExecute maps to the
                // connection-problem toast.
                return "exception";
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                // The read timeout is 15000 ms and the connect timeout 10000 ms, taken from the
                // constants at the bottom of the class. Exceeding either throws an IOException,
                // which the catch below turns into "exception".
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The params order must match execute(): idd2, pdd2, operator, number and amount
                // map to params[0] through params[4]. The last two parameters are fixed and mark
                // the recharge type and the client mode.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("cus_id", params[0])
                        .appendQueryParameter("cus_pwd", params[1])
                        .appendQueryParameter("rech_op", params[2])
                        .appendQueryParameter("rech_mob", params[3])
                        .appendQueryParameter("rech_amount", params[4])
                        .appendQueryParameter("rech_type","LANDLINE")
                        .appendQueryParameter("rech_mode", "APK");

                // The result is a form body such as
                // cus_id=...&rech_amount=100&rech_type=LANDLINE&rech_mode=APK, with each value
                // percent-encoded by Uri.Builder.
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
            } catch (IOException e) {
                e.printStackTrace();
                // conn is still null if openConnection itself threw, which is why it is checked
                // here.
                if (conn != null) conn.disconnect();
                return "exception";
            }

            try {
                // This waits for the server's reply. Any status other than 200 becomes
                // "unsuccessful" without the body being read.
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so a reply of "Success\n" becomes "Success" and
                    // still matches the first branch of onPostExecute.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return result.toString();
                }
                else {
                    return ("unsuccessful");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "exception";
            } finally {
                // The finally block runs after the return value is computed, so the connection is
                // closed on every path through this block.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // The extras are read again so that HomeActivity receives the same identity under the
            // keys idd and pdd.
            Intent intent = getIntent();
            final String idd2 = intent.getStringExtra("idd2");
            final String pdd2 = intent.getStringExtra("pdd2");

            pdLoading.dismiss();
            // Matching ignores case but not spaces. A reply of "SUCCESS" takes this branch; "
            // Success" falls through to the last branch and is shown as raw text.
            if(result.equalsIgnoreCase("Success")) {
                Toast.makeText(Landline.this, "Success", Toast.LENGTH_LONG).show();
                Intent e=new Intent(Landline.this, HomeActivity.class);
                e.putExtra("idd",idd2);
                e.putExtra("pdd",pdd2);
                startActivity(e);
                finish();
            }else if(result.equalsIgnoreCase("Invalid Amount")) {
                Toast.makeText(Landline.this, "Invalid Amount", Toast.LENGTH_LONG).show();
                Intent e=new Intent(Landline.this, HomeActivity.class);
                e.putExtra("idd",idd2);
                e.putExtra("pdd",pdd2);
                startActivity(e);
                finish();
            }else if(result.equalsIgnoreCase("Low Balance")) {
                Toast.makeText(Landline.this, "Low Balance", Toast.LENGTH_LONG).show();
                Intent e=new Intent(Landline.this, HomeActivity.class);
                e.putExtra("idd",idd2);
                e.putExtra("pdd",pdd2);
                startActivity(e);
                finish();
            }else if(result.equalsIgnoreCase("Network not Setup-ed")) {
                Toast.makeText(Landline.this, "Network not Setup-ed", Toast.LENGTH_LONG).show();
                Intent e=new Intent(Landline.this, HomeActivity.class);
                e.putExtra("idd",idd2);
                e.putExtra("pdd",pdd2);
                startActivity(e);
                finish();
            }else if(result.equalsIgnoreCase("Easy Inactive")) {
                Toast.makeText(Landline.this, "Easy Inactive", Toast.LENGTH_LONG).show();
                Intent e=new Intent(Landline.this, HomeActivity.class);
                e.putExtra("idd",idd2);
                e.putExtra("pdd",pdd2);
                startActivity(e);
                finish();
            }else if(result.equalsIgnoreCase("Invalid Access")) {
                Toast.makeText(Landline.this, "Invalid Access", Toast.LENGTH_LONG).show();
                Intent e=new Intent(Landline.this, HomeActivity.class);
                e.putExtra("idd",idd2);
                e.putExtra("pdd",pdd2);
                startActivity(e);
                finish();
            }else if(result.equalsIgnoreCase("User ID Empty")) {
                Toast.makeText(Landline.this, "User ID Empty", Toast.LENGTH_LONG).show();
                Intent e=new Intent(Landline.this, HomeActivity.class);
                e.putExtra("idd",idd2);
                e.putExtra("pdd",pdd2);
                startActivity(e);
                finish();
            }else if(result.equalsIgnoreCase("exception") || result.equalsIgnoreCase("unsuccessful")) {
                Toast.makeText(Landline.this, "OOPs! Something went wrong. Connection Problem.", Toast.LENGTH_LONG).show();
                Intent e=new Intent(Landline.this, HomeActivity.class);
                e.putExtra("idd",idd2);
                e.putExtra("pdd",pdd2);
                startActivity(e);
                finish();
            }else {
                // Any other reply is shown exactly as received, so new server messages appear
                // without code changes.
                Toast.makeText(Landline.this, result, Toast.LENGTH_LONG).show();
                Intent e=new Intent(Landline.this, HomeActivity.class);
                e.putExtra("idd",idd2);
                e.putExtra("pdd",pdd2);
                startActivity(e);
                finish();
            }

        }
    }

    


    //spinner

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // On selecting a spinner item
        String item = parent.getItemAtPosition(pos).toString();

        // Showing selected spinner item
        Toast.makeText(parent.getContext(), "Recharge Requested to: " + item, Toast.LENGTH_LONG).show();
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }
    /**
     * Milliseconds to wait for the connection to open, used by doInBackground.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Milliseconds to wait on each read of the reply, used by doInBackground.
     */
    public static final int READ_TIMEOUT = 15000;
}
