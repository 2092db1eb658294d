/*
 * Posts a list of key-value pairs as a form body to a given URL and routes the trimmed text reply
 * to one of two screens chosen by a type string. onPreExecute always shows a progress dialog.
 * doInBackground runs the blocking POST and keeps the reply in a field. onPostExecute then hands
 * that field to NewComplaint or FeedbackFragment through their static instance fields before
 * dismissing the dialog, and a failed request reaches the screen as "".
 */
package com.welvatec.C4uRetailer.backtask;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.welvatec.C4uRetailer.activity.NewComplaint;
import com.welvatec.C4uRetailer.fragment.FeedbackFragment;
import com.welvatec.C4uRetailer.utility.ProgressDialogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class FeedbackSubmitTask extends AsyncTask<String, Void, String> {
    /**
     * Carries the reply from doInBackground to onPostExecute. The value passed to onPostExecute is
     * always "" and is not used.
     */
    private String result;
    private String url;
    private String type;
    private AlertDialog progressDialog;
    private List<Pair<String,String>> params;
    private Context context;

    public FeedbackSubmitTask(String url, List<Pair<String,String>> params, Context context, String type) {
        this.params = params;
        this.context = context;
        this.url = url;
        this.type = type;
    }

    /**
     * Joins pairs as key=value with & between them, appending keys and values exactly as given
     * with no encoding here; [(a,1),(b,2)] gives "a=1&b=2". Null params send an empty body. Reply
     * lines are joined with newlines and trimmed. Any Throwable is caught, and since result is
     * assigned only after a full read, a failure returns "".
     */
    private static String postForm(String strUrl, List<Pair<String,String>> params) {
        StringBuilder builder = new StringBuilder();
        String result = "";
        HttpURLConnection conn = null;
        try {
            // Keeps the & out of the first pair only.
            Boolean first = true;
            if (params != null) {
                for (Pair<String, String> entry : params) {
                    if (first == true) {
                        first = false;
                        builder.append(entry.first).append("=");
                    } else {
                        builder.append("&").append(entry.first).append("=");
                    }

                    builder.append(entry.second);
                }
            }

            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write(builder.toString());
            wr.flush();
            wr.close();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            while((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
            result = sb.toString().trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    @Override
    protected String doInBackground(String... params) {
        // This runs on the worker thread, and onPostExecute reads the field afterwards on the main
        // thread.
        this.result = postForm(this.url, this.params);
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Matching ignores case. "FeedbackRegister" needs NewComplaint.instance set and
        // "FeedbackList" needs FeedbackFragment.instance set. Any other type only dismisses the
        // dialog.
        if (this.type.equalsIgnoreCase("FeedbackRegister")) {
            NewComplaint.instance.handleRegisterResponse(this.result);
        } else if (this.type.equalsIgnoreCase("FeedbackList")) {
            FeedbackFragment.instance.showFeedback(this.result);
        }

        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown on every run and dismissed in onPostExecute after the reply has been
        // routed.
        this.progressDialog = ProgressDialogUtils.showProgressDialog(this.context, "Please wait...", false);
    }
}
