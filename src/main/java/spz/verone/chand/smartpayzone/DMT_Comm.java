/*
 * Displays a server-rendered page in a WebView for the idd2 and pdd2 extras the activity received,
 * and reuses the same values in a button that returns to HomeActivity. The page is loaded once in
 * onCreate with nothing cached or retried, and the inner client keeps all later navigation in that
 * view.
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

public class DMT_Comm extends AppCompatActivity {
    Button button;
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dmt_comm);
        button = (Button) findViewById(R.id.AlbumButton);
        Intent intent = getIntent();
        final  String idd2 = intent.getStringExtra("idd2");
        final   String pdd2 = intent.getStringExtra("pdd2");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perform action on click
                Intent i =  new Intent(v.getContext(), HomeActivity.class);
                // Received as idd2 and pdd2 but handed on as idd and pdd; this activity is not
                // finished and remains on the back stack.
                i.putExtra("idd",idd2);
                i.putExtra("pdd",pdd2);
                v.getContext().startActivity(i);
            }
        });
        // Both values are percent-escaped, so an = or & inside them stays part of the value rather
        // than starting a new parameter.
        String url= "https://www.rechargeportal.example/app_dmt_comm.php?un="+Uri.encode(idd2)+"&pw="+Uri.encode(pdd2);
        WebView mWebView= (WebView) findViewById(R.id.home_view_browser);
        // Force links and redirects to open in the WebView instead of in a browser
        mWebView.setWebViewClient(new CustomWebViewClient());
        // Enable Javascript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);
        // Load the initial URL
        mWebView.loadUrl(url);
    }

    /**
     * Customize webview
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL in the same view keeps links and redirects
            // inside this WebView.
            view.loadUrl(url);
            return true;
        }
    }
}
