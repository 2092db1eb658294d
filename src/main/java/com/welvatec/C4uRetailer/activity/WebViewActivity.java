/*
 * Displays an HTML receipt passed in the "ticketStr" extra and lets the user close it or send the
 * rendered page to the system print service. The string is URL-encoded before loadData so that
 * characters such as '#' or '%' are not read as URL syntax. Printing goes through the WebView's
 * own print adapter.
 */
package com.welvatec.C4uRetailer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.net.URLEncoder;

public class WebViewActivity extends Activity {

    Button closeButton;
    Button printButton;
    WebView webView;
    String ticketStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = (WebView) findViewById(R.id.webview);
        closeButton = (Button) findViewById(R.id.webview_closeBtn);
        printButton = (Button) findViewById(R.id.webview_printBtn);


        Intent intent = getIntent();

        ticketStr = intent.getStringExtra("ticketStr");
        try {
            // URLEncoder writes spaces as '+', so these are turned back into literal spaces; a
            // literal '+' was already encoded as %2B and is unaffected. For example, "<p>Seat
            // 4</p>" becomes "%3Cp%3ESeat 4%3C%2Fp%3E". A missing extra makes encode throw, the
            // catch absorbs it, and the view stays blank.
            String encodedString = URLEncoder.encode(ticketStr, "UTF-8").replaceAll("\\+", " ");
            webView.loadData(encodedString, "text/html", "UTF-8");
        } catch (Exception e) {

        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Get a PrintManager instance
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

                    // Get a print adapter instance
                    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter("MyDocument");

                    // Create a print job with name and adapter instance
                    String jobName = getString(R.string.app_name) + " Receipt";
                    // Default PrintAttributes leave the paper size and colour choices to the
                    // system print dialog.
                    printManager.print(jobName, printAdapter,
                            new PrintAttributes.Builder().build());
                } else {
                    AppUtils.showMessage("Your mobile OS version not supporting to Print", WebViewActivity.this);
                }

            }
        });


    }
}
