/*
 * Posts a JSON payload to a server as a deflated, Base64-encoded form field and returns the
 * inflated text reply. A constructor captures the JSON as text, the owning activity and a type
 * key. onPreExecute then optionally shows a progress dialog and turns the type into the request
 * URL. doInBackground sends the form and decodes the reply off the main thread, and onPostExecute
 * passes the result to the listener and dismisses the dialog. Every failure in encoding,
 * networking or decoding becomes an empty string rather than an exception.
 */
package com.welvatec.C4uRetailer.backtask;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Base64;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.utility.ProgressDialogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONObject;

/**
 * execute arguments are ignored, because doInBackground reads only the fields set by a constructor
 * and by onPreExecute.
 */
public class DeflatePostTask extends AsyncTask<String, Void, String> {
    /**
     * Only this part of the request is compressed.
     */
    private String payload;
    private String type;
    private String url;
    private Activity activity;
    /**
     * Sent uncompressed in a second field, and only when non-empty. It is null unless the
     * constructor taking two JSON objects is used.
     */
    private String imagesData;
    private String charset = "UTF-8";
    /**
     * Non-null only when onPreExecute showed a dialog, which happens when showDialog is true.
     */
    private AlertDialog progressDialog;
    private String message = "Please wait...";
    private boolean showDialog = true;
    /**
     * Called on the main thread from onPostExecute. It stays null unless setOnResultListener was
     * given a listener.
     */
    private ResultListener listener;

    /**
     * json must be non-null here and in every other constructor, since its toString is taken at
     * once.
     */
    public DeflatePostTask(JSONObject json, Activity act, String type) {
        this.payload = json.toString();
        this.activity = act;
        this.type = type;
    }

    public DeflatePostTask(JSONObject json, Activity act, String type, String msg) {
        this.payload = json.toString();
        this.activity = act;
        this.type = type;
        this.showDialog = true;
        this.message = msg;
    }

    /**
     * Passing false skips the progress dialog entirely.
     */
    public DeflatePostTask(JSONObject json, Activity act, String type, boolean showDialog) {
        this.payload = json.toString();
        this.activity = act;
        this.type = type;
        this.showDialog = showDialog;
    }

    /**
     * imgs must also be non-null, since its toString is taken here.
     */
    public DeflatePostTask(JSONObject json, JSONObject imgs, Activity act, String type) {
        this.payload = json.toString();
        this.imagesData = imgs.toString();
        this.activity = act;
        this.type = type;
    }

    /**
     * Deflates the UTF-8 bytes of text, a buffer at a time until the deflater is finished, and
     * returns them Base64-encoded. Any exception gives "", which is then sent as an empty data field.
     */
    private String compress(String text) {
        try {
            Deflater deflater = new Deflater();
            deflater.setInput(text.getBytes(charset));
            deflater.finish();
            // The 32767-byte buffer only bounds each deflate round, so longer output takes several
            // rounds: 50000 compressed bytes are written as 32767 and then 17233.
            byte[] output = new byte[32767];
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while (!deflater.finished()) {
                int compressedDataLength = deflater.deflate(output);
                data.write(output, 0, compressedDataLength);
            }
            // Base64.DEFAULT wraps lines, and doInBackground percent-encodes those line breaks
            // along with the rest of the field.
            return Base64.encodeToString(data.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reverses compress by Base64-decoding, inflating until the inflater has taken all input, then
     * decoding the bytes as UTF-8. Any exception, such as a reply that is not deflate data, gives
     * "".
     */
    private String decompress(String compressed) {
        try {
            byte[] data = Base64.decode(compressed, Base64.DEFAULT);
            Inflater decompresser = new Inflater();
            int length = data.length;
            decompresser.setInput(data, 0, length);
            List<Byte> dataList = new ArrayList<>();

            while (!decompresser.needsInput()) {
                // The buffer is sized to the compressed length, so a 100-byte input is inflated in
                // chunks of at most 100 bytes.
                byte[] resultBuffer = new byte[length];
                int sz = decompresser.inflate(resultBuffer);
                for (int iter = 0; iter < sz; iter++) {
                    dataList.add(resultBuffer[iter]);
                }
            }

            // Bytes are gathered in a boxed list, so the total size is known only here, where they
            // are copied into one array for decoding.
            int countResult = dataList.size();
            byte[] outByte = new byte[countResult];
            for (int iter = 0; iter < countResult; iter++) {
                outByte[iter] = dataList.get(iter);
            }

            decompresser.end();
            return new String(outByte, 0, countResult, charset);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String resultStr = "";
        HttpURLConnection conn = null;
        try {
            // onPreExecute sets url from the type. For a type other than mt, af, bus or flight,
            // url stays null, constructing the URL throws, and the result is "".
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            // The body is a form whose data field holds the URL-encoded Base64 of the deflated
            // payload. If compress failed, the field is sent empty.
            String data = "data=" + URLEncoder.encode(this.compress(payload), charset);
            // imgs is URL-encoded but not compressed, and is left out when null or empty.
            if (this.imagesData != null && this.imagesData.length() > 0) {
                data = data + "&imgs=" + URLEncoder.encode(this.imagesData, charset);
            }

            // The body is written and the stream closed before getInputStream, which completes the
            // request and reads the reply.
            wr.write(data);
            wr.flush();
            wr.close();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            // Reply lines are joined without separators, so line breaks in a wrapped Base64 reply
            // are dropped before decoding.
            while((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();
            resultStr = sb.toString().trim();
            // The reply is expected to be deflated Base64. Anything that cannot be decoded and
            // inflated yields "".
            resultStr = this.decompress(resultStr.trim());
        } catch (Exception e) {
            // Callers cannot tell a failure from an empty reply, because both give "".
            resultStr = "";
        } finally {
            if (conn != null) conn.disconnect();
        }

        return resultStr.trim();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The listener runs before the dialog is dismissed. It must be registered before the task
        // finishes, or it is never called.
        if (this.listener != null) {
            this.listener.onResult(result);
        }

        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * A null argument keeps the current listener, so a listener once set cannot be cleared here.
     */
    public void setOnResultListener(ResultListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog text is message, which stays "Please wait..." unless the message constructor
        // set it.
        if (this.showDialog) {
            this.progressDialog = ProgressDialogUtils.showProgressDialog(this.activity, this.message, false);
        }

        // Matching ignores case, so "MT" and "mt" both pick R.string.url_mt. This runs on the main
        // thread before doInBackground reads url.
        if (this.type.equalsIgnoreCase("mt")) {
            this.url = this.activity.getResources().getString(R.string.url_mt);
        } else if (this.type.equalsIgnoreCase("af")) {
            this.url = this.activity.getResources().getString(R.string.url_af);
        } else if (this.type.equalsIgnoreCase("bus")) {
            this.url = this.activity.getResources().getString(R.string.url_bus);
        } else if (this.type.equalsIgnoreCase("flight")) {
            this.url = this.activity.getResources().getString(R.string.url_flight);
        }
    }

    /**
     * Receives the inflated reply, or "" on any failure, on the main thread.
     */
    public interface ResultListener {
        public void onResult(String result);
    }
}
