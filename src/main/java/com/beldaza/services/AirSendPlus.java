/*
 * Client for a remote HTTP JSON API that reads and updates units of a device identified by local
 * IP and password. unitGet and unitUpdate each start a new thread, build the request data and pass
 * it to doAPIRequest, which wraps it with the device credentials, POSTs it through doWebRequest
 * and returns the parsed reply or null. Results and failures reach the caller only through
 * ResultListener callbacks, which run on that worker thread. toMap and toList turn parsed JSON
 * into plain maps and lists.
 */
package com.beldaza.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirSendPlus {
    /**
     * Read once when the class loads; setting the airsendplus.url system property afterwards has
     * no effect.
     */
    private static final String urlServer = System.getProperty("airsendplus.url", "https://api.service.example");

    /**
     * One client is shared by every request of every instance, including concurrent ones, so
     * instances made per device add no connection pool of their own.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * Both callbacks are invoked on the worker thread started for the request, not on the caller's
     * thread.
     */
    public interface ResultListener<T> {
        void onResult(final AirSendPlus sender, final T result);
        void onError(final AirSendPlus sender, final String msg);
    }

    private final String localip;
    private final String password;

    public AirSendPlus(String localip, String password) {
        this.localip = localip;
        this.password = password;
    }

    /**
     * Sends search as the request data and delivers the decoded units; when doAPIRequest returns
     * null it has already reported the error, so nothing more is done here.
     */
    public void unitGet(final Map<String, Object> search, final ResultListener<List<Map<String, Object>>> listener) {
        Thread task = new Thread() {
            @Override
            public void run() {
                JSONObject data = new JSONObject(search);
                JSONObject response = doAPIRequest("/unit/get", data, listener);
                if (response != null) {
                    try {
                        List<Map<String, Object>> list = new ArrayList<>();
                        JSONArray unitsArr = response.getJSONObject("payload").getJSONArray("units");
                        for (int i = 0; i < unitsArr.length(); ++i) {
                            try {
                                // A unit that is not a JSON object or fails conversion is skipped
                                // silently, so the list can be shorter than the units array.
                                JSONObject unit = unitsArr.getJSONObject(i);
                                list.add(toMap(unit));
                            } catch (Exception e) { }
                        }
                        if (listener != null) { listener.onResult(AirSendPlus.this, list); }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) { listener.onError(AirSendPlus.this, "Bad response format"); }
                    }
                }
            }
        };
        task.start();
    }

    /**
     * Sends name and values as the name and update fields and reports the boolean status from the
     * payload.
     */
    public void unitUpdate(final String name, final Map<String, Object> values, final ResultListener<Boolean> listener) {
        Thread task = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("name", name);
                    JSONObject update = new JSONObject(values);
                    data.put("update", update);
                    JSONObject response = doAPIRequest("/unit/update", data, listener);
                    if (response != null) {
                        try {
                            boolean status = response.getJSONObject("payload").getBoolean("status");
                            if (listener != null) { listener.onResult(AirSendPlus.this, status); }
                        } catch (Exception e) {
                            if (listener != null) { listener.onError(AirSendPlus.this, "Bad response format"); }
                        }
                    }
                } catch (Exception e) {
                    // Reports failures that escape the steps above, including building the request
                    // JSON, as a bad request.
                    if (listener != null) { listener.onError(AirSendPlus.this, "Bad request format"); }
                }
            }
        };
        task.start();
    }

    /**
     * The body has a device object holding localip and password plus the caller's data. A null
     * return means the listener, if any, has already received onError, from a network or parse
     * failure or from an error field in the reply.
     */
    private JSONObject doAPIRequest(String endpoint, JSONObject data, ResultListener<?> listener) {
        JSONObject response = null;
        try {
            JSONObject request = new JSONObject();
            JSONObject device = new JSONObject();
            device.put("localip", localip);
            device.put("password", password);
            request.put("device", device);
            request.put("data", data);

            HttpPost post = new HttpPost(urlServer + endpoint);
            post.setHeader("User-Agent", "AirSendPlus_java");
            // Sends only the language code of the default locale, for example en for en_US.
            post.setHeader("Accept-Language", Locale.getDefault().getLanguage());
            StringEntity input = new StringEntity(request.toString(), "UTF-8");
            input.setContentType("application/json");
            post.setEntity(input);

            // A non-200 status becomes an IOException whose message, such as Http code error :
            // 500, is passed to onError.
            String res = doWebRequest(post);
            response = new JSONObject(res);
        } catch (IOException e) {
            if (listener != null) { listener.onError(AirSendPlus.this, e.getMessage()); }
        } catch (Exception e) {
            if (listener != null) { listener.onError(AirSendPlus.this, "Unknown error"); }
        }
        // A server-side error is reported through the listener and yields no response
        if (response != null) {
            String error = null;
            try {
                // getString throws when the key is missing or not a string, leaving error null so
                // the reply is accepted.
                error = response.getString("error");
            } catch(Exception e) {}
            if (error != null) {
                response = null;
                if (listener != null) { listener.onError(AirSendPlus.this, error); }
            }
        }
        return response;
    }

    /**
     * Executes the request on the shared client, returns the body only for status 200, and closes
     * the response in finally.
     */
    private String doWebRequest(HttpRequestBase request)  throws IOException, UnknownServiceException, Exception {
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
                BufferedReader br = new BufferedReader(new InputStreamReader(ent.getContent(), "UTF-8"));
                String output;
                while ((output = br.readLine()) != null) {
                    // Lines are joined without their line breaks, which JSON parsing does not
                    // need.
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

    /**
     * Converts recursively: nested objects become maps and arrays become lists, so an object with
     * a holding the array 1 and an object with b set to 2 gives a=[1, {b=2}]; other values,
     * including JSONObject.NULL, are kept as org.json returns them.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object o = object.get(key);
            if (o instanceof JSONArray) {
                o = toList((JSONArray) o);
            } else if (o instanceof JSONObject) {
                o = toMap((JSONObject) o);
            }
            map.put(key, o);
        }
        return map;
    }

    /**
     * Mirror of toMap for arrays, keeping element order.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object o = array.get(i);
            if (o instanceof JSONArray) {
                o = toList((JSONArray) o);
            }
            else if (o instanceof JSONObject) {
                o = toMap((JSONObject) o);
            }
            list.add(o);
        }
        return list;
    }
}
