/*
 * Asks the user to confirm an export, then POSTs the export JSON to the URL given in jsonUrl and
 * reports the outcome with a toast. onPreExecute runs on the UI thread and shows the confirmation
 * dialog; doInBackground polls the shared volatile flag toExecute until the dialog sets it,
 * performs the request only if it was confirmed, and closes the client; onPostExecute dismisses
 * the progress spinner and shows a toast only for a confirmed export.
 */
package com.beldaza.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.beldaza.apps.airsend.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownServiceException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;

public class EasyScan extends AsyncTask<String, Void, JSONObject> {

    private final Context context;
    private final ProgressDialog dialog;
    private final CloseableHttpClient httpClient;

    private final String jsonUrl;
    private final String export;

    /**
     * 0 while the dialog awaits an answer, 1 once OK is pressed, 2 for Cancel, dismissal or a
     * failure to show the dialog; the UI thread writes it and the background thread polls it.
     */
    private volatile int toExecute = 0;

    public EasyScan(Context context, String jsonUrl, String export) {
        this.context = context;
        this.jsonUrl = jsonUrl;
        this.export = export;
        dialog = new ProgressDialog(context);

        // Connect, pool lease and socket read are each limited to 5000 ms, so an unreachable URL
        // fails within seconds instead of leaving the spinner up indefinitely.
        RequestConfig config = RequestConfig.custom()
            .setConnectTimeout(5 * 1000)
            .setConnectionRequestTimeout(5 * 1000)
            .setSocketTimeout(5 * 1000).build();
        this.httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }

    /**
     * Builds the dialog only; the answer arrives later through the button and cancel callbacks.
     */
    protected void onPreExecute() {
        try {
            // jsonUrl must be a JSON object with a string url and an optional cookie; a parse
            // failure goes to the catch below.
            final String url = new JSONObject(jsonUrl).getString("url");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.warningExportURL) + "\n" + url)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                        dialog.setMessage(context.getString(R.string.connecting) + " \n " + url);
                        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialog.setCancelable(false);
                        dialog.show();
                        // Set only after the spinner is shown, releasing the waiting background
                        // thread.
                        toExecute = 1;
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                        toExecute = 2;
                    }
                })
                // Dismissed with the back key or a tap outside: the same as Cancel.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        toExecute = 2;
                    }
                });
            builder.show();
        } catch (Exception e) {
            // Without this the background loop would wait for an answer forever.
            toExecute = 2;
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    protected void onPostExecute(JSONObject response) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // A declined export ends silently; a null response means the request or JSON parsing
        // failed.
        if (toExecute == 1) {
            if (response != null) {
                Toast.makeText(context, R.string.copied, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.errorConnect, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        JSONObject response = null;
        System.out.println("doInBackground");
        // Wait for the user's choice in the confirmation dialog
        while (toExecute == 0) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) { }
        }
        if (toExecute == 1) {
            System.out.println("doInBackground start");
            try {
                JSONObject urlObj = new JSONObject(jsonUrl);
                String url = urlObj.getString("url");

                HttpPost post = new HttpPost(url);
                // The cookie header is sent only when jsonUrl provides one.
                if (urlObj.has("cookie")) {
                    post.setHeader("Cookie", urlObj.getString("cookie"));
                }
                post.setHeader("Accept-Language", Locale.getDefault().getLanguage());
                StringEntity input = new StringEntity(export, "UTF-8");
                input.setContentType("application/json");
                post.setEntity(input);

                // A body that is not a JSON object throws here and leaves response null.
                String res = doWebRequest(post, httpClient);
                response = new JSONObject(res);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each export makes its own client: it is released once the export is done.
        try {
            // Closed whether or not the export was confirmed; the client cannot serve another
            // request afterwards.
            httpClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Same flow as doWebRequest in AirSendPlus, except the body is decoded with the platform
     * default charset and the client is passed in.
     */
    private static String doWebRequest(HttpRequestBase request, CloseableHttpClient httpClient)  throws IOException, UnknownServiceException, Exception {
        CloseableHttpResponse res = null;
        try {
            HttpEntity ent;
            StatusLine sl;
            res = httpClient.execute(request);
            ent = res.getEntity();
            sl = res.getStatusLine();
            int code = sl.getStatusCode();
            if (code == 200) {
                String ret = "";
                BufferedReader br = new BufferedReader(new InputStreamReader(ent.getContent()));
                String output;
                while ((output = br.readLine()) != null) {
                    ret = ret + output;
                }
                return ret;
            } else {
                throw new IOException("Http code error : " + code);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            if(res != null) {
                res.close();
            }
        }
    }
}
