/*
 * Checks the res1 extra against the server and then shows one of two server-rendered pages in a
 * WebView. onCreate queues a single Volley GET; its reply decides the page: YES and NO load the
 * same page with res1 under different parameter names, and anything else returns to HomeActivity.
 * The WebView is only set up inside the reply callback, so the screen stays blank until the server
 * answers. A button, wired after the request is queued, sends idd2 and pdd2 back to HomeActivity
 * as idd and pdd.
 */
package spz.verone.chand.smartpayzone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.net.HttpURLConnection;
import java.net.URL;

public class Dmt1 extends AppCompatActivity {
    Button button;

    HttpURLConnection conn1;
    URL url1 = null;
    String network = "";
    String amount = "";
    String mobile = "";

    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 10000;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dmt1);
        button = (Button) findViewById(R.id.AlbumButton1);


        Intent intent = getIntent();
        final String idd2 = intent.getStringExtra("idd2");
        final String pdd2 = intent.getStringExtra("pdd2");
        final String res1 = intent.getStringExtra("res1");
        // A private Volley queue with a 1 MiB disk cache serves only the status request, and each
        // callback stops it once that request ends.
        DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
        // Ask the server whether the remitter number is registered, then load the matching page
        String url = "http://www.rechargeportal.example/app_rem_no_status.php?rem_no=" + Uri.encode(res1);
        StringRequest sr = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Stopped first because this is the queue's only request, whatever the
                        // reply turns out to be.
                        requestQueue.stop();

                        // The comparison is exact and case-sensitive: only the bare strings YES
                        // and NO pick a page, so yes, or YES followed by a newline, falls to the
                        // final branch.
                        if (response.equals("YES")) {
                            // The YES branch sends res1 as dt and the NO branch sends the same
                            // value as dts; that parameter name is the only difference between the
                            // two URLs.
                            String url = "https://www.rechargeportal.example/app_rem_home.php?un=" + Uri.encode(idd2) + "&pw=" + Uri.encode(pdd2) + "&dt=" + Uri.encode(res1);
                            // Setting up and loading the WebView inside the branch means nothing
                            // is shown until a YES or NO reply arrives.
                            WebView mWebView = (WebView) findViewById(R.id.home_view_browser1);
                            // Force links and redirects to open in the WebView instead of in a browser
                            mWebView.setWebViewClient(new CustomWebViewClient());
                            // Enable Javascript
                            WebSettings webSettings = mWebView.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setDisplayZoomControls(true);
                            // Load the initial URL
                            mWebView.loadUrl(url);

                        } else if (response.equals("NO")) {
                            String url = "https://www.rechargeportal.example/app_rem_home.php?un=" + Uri.encode(idd2) + "&pw=" + Uri.encode(pdd2) + "&dts=" + Uri.encode(res1);
                            WebView mWebView = (WebView) findViewById(R.id.home_view_browser1);
                            // Force links and redirects to open in the WebView instead of in a browser
                            mWebView.setWebViewClient(new CustomWebViewClient());
                            // Enable Javascript
                            WebSettings webSettings = mWebView.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setDisplayZoomControls(true);
                            // Load the initial URL
                            mWebView.loadUrl(url);
                        } else {
                            // Any other reply opens HomeActivity with the extras under idd and
                            // pdd; this activity is not finished, so Back returns to its blank
                            // WebView.
                            Toast.makeText(Dmt1.this, "SERVER PROBLEM", Toast.LENGTH_LONG).show();
                            Intent intent2 = new Intent(Dmt1.this, HomeActivity.class);
                            intent2.putExtra("idd", idd2);
                            intent2.putExtra("pdd", pdd2);
                            startActivity(intent2);


                        }


                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only shows a toast; the WebView stays blank and the button
                // remains the way back.
                Toast.makeText(Dmt1.this, "SERVER PROBLEM", Toast.LENGTH_LONG).show();
                requestQueue.stop();
            }
        });
        requestQueue.add(sr);
        // The listener is attached after the request is queued, but before any reply can arrive,
        // because Volley delivers callbacks on the main thread only after onCreate returns.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perform action on click
                Intent i = new Intent(v.getContext(), HomeActivity.class);
                i.putExtra("idd", idd2);
                i.putExtra("pdd", pdd2);
                v.getContext().startActivity(i);
            }
        });

    }

    /**
     * Customize webview
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Reloading in the same view and returning true keeps every link and redirect inside
            // this WebView rather than another app.
            view.loadUrl(url);
            return true;
        }
    }


}
