/*
 * Lets the user submit a datacard recharge. onCreate fetches a comma-separated operator list with
 * a one-off Volley request and appends it to the spinner's backing list, while the spinner and
 * text fields feed three string fields. Pressing submit captures the mobile number and amount,
 * then runs AsyncRecharge, which shows a blocking progress dialog, posts the form with
 * HttpURLConnection off the UI thread and returns the server's reply or a sentinel string.
 * onPostExecute turns that string into a toast and always returns to HomeActivity, finishing this
 * screen. If the operator list never loads, only the placeholder exists and the operator is sent
 * empty.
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

 public class Datacard extends AppCompatActivity implements  AdapterView.OnItemSelectedListener {
    /**
     * Operator chosen in the spinner; it is sent empty until a non-placeholder entry is picked.
     */
    String network = "";
    /**
     * amount and mobile are filled from the text fields only when submit is pressed, just before
     * the task starts.
     */
    String amount = "";
    String mobile = "";

    /**
     * Milliseconds, as HttpURLConnection expects; both timeouts apply only to the recharge POST in
     * AsyncRecharge.
     */
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 10000;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datacard);
        // Volley queue built by hand with a 1 MiB disk cache and started here; it serves only the
        // operator request and is stopped by whichever callback ends it.
        DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        // This local shadows the network field for the rest of onCreate, which is why the field is
        // reached as Datacard.this.network further down.
        BasicNetwork network = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
        //Initializing Spinner
        Spinner spin = (Spinner) findViewById(R.id.prepaid_network);
        Button button = (Button) findViewById(R.id.prepaid_submit);

        spin.setOnItemSelectedListener(Datacard.this);

        // Spinner entries; the operators are appended once the server answers
        final List<String> categories = new ArrayList<String>();
        // Placeholder kept at index 0; the selection listener ignores it, so it never becomes the
        // operator.
        categories.add("SELECT NETWORK");

        String url = "http://www.rechargeportal.example/app_load_operator.php?nw_id=DATACARD";
        StringRequest sr = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply of A,B,C adds three entries after the placeholder. An empty
                        // reply adds one empty entry, and trailing commas add nothing because
                        // split drops trailing empty strings.
                        String[] stringArr = response.split(",");
                        for (int i = 0; i < stringArr.length; i++) {
                            categories.add(stringArr[i]);
                        }
                        ((ArrayAdapter<?>) spin.getAdapter()).notifyDataSetChanged();
                        // This is the queue's only request, so its threads are stopped as soon as
                        // it answers.
                        requestQueue.stop();
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After a failure the spinner holds only the placeholder, so no operator can be
                // chosen on this screen.
                Toast.makeText(Datacard.this, "SERVER PROBLEM", Toast.LENGTH_LONG).show();
                requestQueue.stop();
            }
        });
        requestQueue.add(sr);

        //Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);


        //Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        //attaching data adapter to spinner
        spin.setAdapter(dataAdapter);

        final EditText mn = (EditText) findViewById(R.id.prepaid_mobile);
        final EditText amt = (EditText) findViewById(R.id.prepaid_amount);

        spin.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                String element = parent.getItemAtPosition(position).toString();
                // Choosing the placeholder leaves the previous choice in place, so picking A and
                // then SELECT NETWORK still submits A.
                if (!element.equals("SELECT NETWORK")) {
                    // Qualified with Datacard.this because the plain name would resolve to the
                    // BasicNetwork local of onCreate.
                    Datacard.this.network = element;
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras are read again at click time and passed straight through;
                // getStringExtra yields null for a missing key.
                Intent intent = getIntent();
                String idd2 = intent.getStringExtra("idd2");
                String pdd2 = intent.getStringExtra("pdd2");
                // No checks are made here; whatever is typed, including an empty field, is sent,
                // and the server's reply decides the outcome.
                mobile = mn.getText().toString();
                // Argument order matters: doInBackground reads params[0] to params[4] as id,
                // password, operator, mobile and amount in exactly this order.
                amount = amt.getText().toString();
// this is the Asynctask, which is used to process in background to reduce load on app process


                new AsyncRecharge().execute(
                        idd2,
                        pdd2,
                        Datacard.this.network,
                        mobile,
                        amount
                );
            }
        });
    }
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        //On selecting a spinner item
        String item = parent.getItemAtPosition(position).toString();
        //Showing the selected item from spinner
        Toast.makeText(parent.getContext(), "Recharge Requested to: " + item, Toast.LENGTH_LONG).show();
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }


    /**
     * AsyncRecharge: AsyncTask that sends the recharge request to the server in the background
     */
    private class AsyncRecharge extends AsyncTask<String, String, String> {
        /**
         * Kept as a field so all three try blocks in doInBackground, and the final disconnect,
         * reach the same connection.
         */
        HttpURLConnection conn;
        /**
         * Created with the activity as context when the task object is constructed in onClick, on
         * the UI thread, before onPreExecute shows it.
         */
        ProgressDialog pdLoading = new ProgressDialog(Datacard.this);
        URL url = null;

        /**
         * Shows the progress dialog before the background process starts
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage("\tLoading...");
            // Not cancelable, so the dialog blocks the screen until onPostExecute dismisses it,
            // the only place that does.
            pdLoading.setCancelable(false);
            pdLoading.show();
        }

        /**
         * Posts the recharge parameters to the server and returns its reply,
         * or "exception" / "unsuccessful" on failure
         *
         * @param params user id, password, operator, mobile number, amount
         * @return string
         */
        @Override
        protected String doInBackground(String... params) {

            // Each stage returns a sentinel string instead of throwing, so onPostExecute always
            // receives a non-null result.
            try {

                // Recharge API endpoint
                url = new URL("https://www.rechargeportal.example/app_recharge_api.php");

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }
            try {
                // Setup HttpURLConnection class to send and receive data
                conn = (HttpURLConnection) url.openConnection();
                // Exceeding the 10 s connect or 15 s read limit raises an IOException, which the
                // surrounding catch turns into the sentinel exception.
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                // setDoInput and setDoOutput method depict handling of both send and receive
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Build the POST parameters
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("cus_id", params[0])
                        .appendQueryParameter("cus_pwd", params[1])
                        .appendQueryParameter("rech_op", params[2])
                        .appendQueryParameter("rech_mob", params[3])
                        .appendQueryParameter("rech_amount", params[4])
                        .appendQueryParameter("rech_type", "DATACARD")
                        .appendQueryParameter("rech_mode","APK");
                // getEncodedQuery yields the form body, for example
                // cus_id=…&rech_type=DATACARD&rech_mode=APK, with each value already
                // percent-encoded by appendQueryParameter.
                String query = builder.build().getEncodedQuery();

                // Open connection for sending data
                OutputStream os = conn.getOutputStream();
                // The body is written as UTF-8 and the stream closed before getResponseCode, which
                // sends the request and waits for the reply.
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

            } catch (IOException e) {
                e.printStackTrace();
                // conn is still null if openConnection itself failed, hence the check before
                // disconnecting.
                if (conn != null) conn.disconnect();
                return "exception";
            }

            try {

                // Any code other than 200 reads no body and is reported as the sentinel
                // unsuccessful.
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    // Lines are appended without separators, so a reply of Low, newline, Balance
                    // becomes LowBalance, while a one-line reply like Success arrives unchanged.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
                    return (result.toString());

                } else {

                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "exception";
            } finally {
                // Runs on every exit from this block, including both string returns, so the
                // connection is released however the read ends.
                conn.disconnect();
            }


        }

        /**
         * Shows the server's reply and returns to the home activity.
         *
         * @param result
         */
        @Override
        protected void onPostExecute(String result) {
            // The extras are read again so they can be handed to HomeActivity under the keys idd
            // and pdd.
            Intent intent = getIntent();
            String idd2 = intent.getStringExtra("idd2");
            String pdd2 = intent.getStringExtra("pdd2");

            //this method will be running on UI thread

            pdLoading.dismiss();

            // Matching ignores case, so SUCCESS or success also take this branch. Every branch,
            // the fallback included, shows a toast, opens HomeActivity and finishes this activity,
            // so the screen closes after one attempt whatever the result.
            if (result.equalsIgnoreCase("Success")) {
                Toast.makeText(Datacard.this, "Success", Toast.LENGTH_LONG).show();
                Intent intent2 = new Intent(Datacard.this, HomeActivity.class);
                intent2.putExtra("idd", idd2);
                intent2.putExtra("pdd", pdd2);
                startActivity(intent2);
                Datacard.this.finish();


            } else if (result.equalsIgnoreCase("Invalid Amount")) {

                Toast.makeText(Datacard.this, "Invalid Amount", Toast.LENGTH_LONG).show();
                Intent intent2 = new Intent(Datacard.this, HomeActivity.class);
                intent2.putExtra("idd", idd2);
                intent2.putExtra("pdd", pdd2);
                startActivity(intent2);
                Datacard.this.finish();


            } else if (result.equalsIgnoreCase("Low Balance")) {
                Toast.makeText(Datacard.this, "Low Balance", Toast.LENGTH_LONG).show();
                Intent intent2 = new Intent(Datacard.this, HomeActivity.class);
                intent2.putExtra("idd", idd2);
                intent2.putExtra("pdd", pdd2);
                startActivity(intent2);
                Datacard.this.finish();


            } else if (result.equalsIgnoreCase("Network not Setup-ed")) {
                Toast.makeText(Datacard.this, "Network not Setup-ed", Toast.LENGTH_LONG).show();
                Intent intent2 = new Intent(Datacard.this, HomeActivity.class);
                intent2.putExtra("idd", idd2);
                intent2.putExtra("pdd", pdd2);
                startActivity(intent2);
                Datacard.this.finish();


            } else if (result.equalsIgnoreCase("Easy Inactive")) {
                Toast.makeText(Datacard.this, "Easy Inactive", Toast.LENGTH_LONG).show();
                Intent intent2 = new Intent(Datacard.this, HomeActivity.class);
                intent2.putExtra("idd", idd2);
                intent2.putExtra("pdd", pdd2);
                startActivity(intent2);
                Datacard.this.finish();


            }else if (result.equalsIgnoreCase("Invalid Access")) {
                Toast.makeText(Datacard.this, "Invalid Access", Toast.LENGTH_LONG).show();
                Intent intent2 = new Intent(Datacard.this, HomeActivity.class);
                intent2.putExtra("idd", idd2);
                intent2.putExtra("pdd", pdd2);
                startActivity(intent2);
                Datacard.this.finish();


            }else if (result.equalsIgnoreCase("User ID Empty")) {
                Toast.makeText(Datacard.this, "User ID Empty", Toast.LENGTH_LONG).show();
                Intent intent2 = new Intent(Datacard.this, HomeActivity.class);
                intent2.putExtra("idd", idd2);
                intent2.putExtra("pdd", pdd2);
                startActivity(intent2);
                Datacard.this.finish();


            } else if (result.equalsIgnoreCase("exception") || result.equalsIgnoreCase("unsuccessful")) {

                // Both sentinels from doInBackground end up here and are shown as one connection
                // message.
                Toast.makeText(Datacard.this, "OOPs! Something went wrong. Connection Problem.", Toast.LENGTH_LONG).show();
                Intent intent2 = new Intent(Datacard.this, HomeActivity.class);
                intent2.putExtra("idd", idd2);
                intent2.putExtra("pdd", pdd2);
                startActivity(intent2);
                Datacard.this.finish();

            } else {
                // Any other reply is shown as the server gives it
                Toast.makeText(Datacard.this, result, Toast.LENGTH_LONG).show();
                Intent intent2 = new Intent(Datacard.this, HomeActivity.class);
                intent2.putExtra("idd", idd2);
                intent2.putExtra("pdd", pdd2);
                startActivity(intent2);
                Datacard.this.finish();


            }

        }
    }




}
