/*
 * Talks to the app's backend in two ways. The load methods send Ion requests keyed by the
 * currently selected town and deliver results asynchronously, either by storing them in
 * ApplicationData or by posting EventBus events. The nested AsyncTask classes instead block on
 * Apache HttpClient inside doInBackground and return parsed Gson objects, or null when something
 * fails. The HttpClient path shares getClient, which wraps the SSL hostname verifier, and the
 * URL-to-JSON helpers, and both paths use the same user-agent string. Most failures are logged or
 * printed and end as a null result or a skipped update, not as an exception reaching the caller.
 */
package com.velrozo.muell.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.ApplicationDefines;
import com.velrozo.muell.busevents.NewsLoadedEvent;
import com.velrozo.muell.busevents.RefreshOverviewFragmentEvent;
import com.velrozo.muell.container.busevents.ContainerLoadedEvent;
import com.velrozo.muell.datatypes.Question;
import com.velrozo.muell.datatypes.Reason;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.calendar.JsonCalendar;
import com.velrozo.muell.datatypes.container.JSONContainerModel;
import com.velrozo.muell.datatypes.news.JsonNewsModel;
import com.velrozo.muell.datatypes.news.News;
import com.velrozo.muell.datatypes.news.NewsCategory;
import com.velrozo.muell.datatypes.poi.Poi;
import com.velrozo.muell.datatypes.separation.WasteSeparation;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.datatypes.wizard.Trash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class InternetHelper {

    private static final String TAG = "InternetHelper";
    /**
     * Subscribers registered on the default EventBus receive the news and container events posted
     * by the load methods.
     */
    private static final EventBus bus = EventBus.getDefault();

    /**
     * Returns the response body for a status below 300, null for 300 and above, and an empty
     * string when the request throws. The connection manager is shut down on both response paths,
     * because getClient makes a new client for every call.
     */
    private static String getJSONStringFromURL(final String url) {
        try {
            HttpClient hc = getClient();
            HttpGet httpGet = getHttpGet(url);

            HttpResponse response = hc.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode >= 300) {
                hc.getConnectionManager().shutdown();
                return null;
            } else {
                String body = EntityUtils.toString(response.getEntity());
                hc.getConnectionManager().shutdown();
                return body;
            }
        } catch (Exception e) {
            Log.d(TAG, "" + e.getMessage());
            return "";
        }
    }

    /**
     * Every failure of the string fetch ends as null here. A null body makes parse throw into the
     * catch, and an empty body is caught either by the JsonNull check or by the catch. A body
     * whose top level is an array also throws at getAsJsonObject and gives null.
     */
    private static JsonObject getJSONObjectFromURL(final String url) {
        try {
            String jsonStr = getJSONStringFromURL(url);

            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(jsonStr);

            return element.isJsonNull() ? null : element.getAsJsonObject();
        } catch (Exception e) {
            Log.d(TAG, "getJSONObjectFromURL: " + e.getMessage());
            return null;
        }
    }

    public static void loadNews(Context context) {
        // Returns quietly when no town is selected, so nothing is fetched and no event is posted.
        if (ApplicationData.getSelectedTownData() == null || ApplicationData.getSelectedTownData().getTown() == null) {
            return;
        }

        TownData cached = ApplicationData.getSelectedTownData();
        final Town town = cached.getTown();
        List<Trash> trashes = cached.getTrashAreas();

        JsonObject parameter = new JsonObject();
        JsonArray area_ids = new JsonArray();

        // address_id is sent only when the town data has one, while area_ids is always sent, even
        // when it is empty.
        if (cached.getAddressId() != null) {
            parameter.addProperty("address_id", cached.getAddressId());
        }

        // Flattens the area ids of every trash type into one array. An id shared by two trash
        // types is added twice.
        for (Trash trash : trashes) {
            for (String area_id : trash.area_ids) {
                area_ids.add(area_id);
            }
        }

        parameter.add("area_ids", area_ids);

        // Sends the JSON text as the body parameter data. Ion runs the request off the calling
        // thread and calls onCompleted later, so loadNews returns before any news arrives.
        Ion.with(context)
                .load("https://app.service.example/api/news/" + town.getId())
                .setBodyParameter("data", parameter.toString())
                .as(new TypeToken<JsonObject>() {
                })
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // On failure result is null, so the getAsJsonArray call below throws and
                        // the catch swallows it. A failed load therefore leaves the stored news as
                        // they were and posts no event.
                        if (e != null) {
                            e.printStackTrace();
                        }

                        try {

                            // The yyyy-MM-dd pattern is the one this Gson instance uses for Date
                            // fields such as News.timestamp.
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

                            News[] news_array = gson.fromJson(result.getAsJsonArray("news"), News[].class);
                            NewsCategory[] categories_array = gson.fromJson(result.getAsJsonArray("categories"), NewsCategory[].class);

                            JsonNewsModel jsonNewsModel = new JsonNewsModel();
                            // Copied into ArrayLists because Arrays.asList returns a fixed-size
                            // list, and a later add or remove on the model's lists would throw on
                            // it.
                            jsonNewsModel.news = new ArrayList<News>(Arrays.asList(news_array));
                            jsonNewsModel.categories = new ArrayList<NewsCategory>(Arrays.asList(categories_array));

                            // The data is stored, under the town it was asked for, and saved before
                            // the events are posted. A subscriber that reads the selected town's
                            // data then already sees the new news.
                            cached.setNews(jsonNewsModel);
                            ApplicationData.saveData();
                            bus.post(new NewsLoadedEvent(jsonNewsModel));
                            bus.post(new RefreshOverviewFragmentEvent());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    public static void loadFeedbackReasons(Context context) {
        // There is no selected-town check here. If no town is selected, this line throws on the
        // calling thread before any request is made.
        final Town townObject = ApplicationData.getSelectedTownData().getTown();
        Ion.with(context)
                .load("https://app.service.example/api/feedback_reasons/" + townObject.getId())
                .as(new TypeToken<JsonObject>() {
                })
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            e.printStackTrace();
                        }

                        try {
                            Gson gson = new Gson();

                            Reason[] reason_array = gson.fromJson(result.getAsJsonArray("feedback_reasons"), Reason[].class);
                            // Stored under the town id captured when the call was made, so
                            // switching towns while the request runs still files the reasons under
                            // the town they belong to.
                            ApplicationData.updateFeedbackReasonsForTownsWithTownId(townObject.getId(), reason_array);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    public static void loadWasteSeparation(Context context) {
        final Town townObject = ApplicationData.getSelectedTownData().getTown();

        Ion.with(context)
                .load("https://app.service.example/api/waste_separation/" + townObject.getId())
                .as(new TypeToken<JsonObject>() {
                })
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            e.printStackTrace();
                        }

                        try {
                            Gson gson = new Gson();

                            WasteSeparation waste_separation = gson.fromJson(result.getAsJsonObject("waste_separation"), WasteSeparation.class);
                            // As with feedback reasons, the result is keyed by the captured town
                            // id. A failed request throws inside the try and leaves the stored
                            // data unchanged.
                            ApplicationData.updateWasteSeparationForTownsWithTownId(townObject.getId(), waste_separation);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    public static void loadContainers(final Context context) {
        if (ApplicationData.getSelectedTownData() == null || ApplicationData.getSelectedTownData().getTown() == null) {
            return;
        }

        Town town = ApplicationData.getSelectedTownData().getTown();

        String url = "https://app.service.example/api/containers/" + town.getId();
        // Unlike the other load methods, this one sends an Authorization header, a Host header
        // worked out by getHost and the user agent. It also waits up to 20000 ms and turns the
        // response straight into JSONContainerModel.
        Ion.with(context)
                .load(url)
                .setTimeout(20000)
                .setHeader("Authorization", ApplicationDefines.CONTAINER_AUTHORIZATION)
                .setHeader("Host", getHost(url))
                .setHeader("User-Agent", getUserAgentString())
                .as(new TypeToken<JSONContainerModel>() {
                })
                .setCallback(new FutureCallback<JSONContainerModel>() {
                    @Override
                    public void onCompleted(Exception e, JSONContainerModel result) {

                        if (e != null) {
                            e.printStackTrace();
                        }

                        // Posted even when the request failed, in which case result is null, so
                        // ContainerLoadedEvent subscribers must handle a null model.
                        bus.post(new ContainerLoadedEvent(result));
                    }
                });
    }

    /**
     * Each call makes a new DefaultHttpClient, gives the https scheme's socket factory a wrapped
     * hostname verifier and sets the app user agent. The caller owns the client and its connection
     * manager.
     */
    private static HttpClient getClient() {
        DefaultHttpClient client = new DefaultHttpClient();

        SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();
        Scheme https = registry.getScheme("https");
        SSLSocketFactory sf = (SSLSocketFactory) https.getSocketFactory();

        X509HostnameVerifier hostnameVerifier = sf.getHostnameVerifier();

        // wrap the default verifier so a wildcard certificate also matches its base domain
        if (!(hostnameVerifier instanceof MyVerifier)) {
            sf.setHostnameVerifier(new MyVerifier(hostnameVerifier));
        }

        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgentString());

        return client;
    }

    /**
     * Builds "CalendarClient/<versionCode> (<maker> <model>; Android <release>)". If the package
     * lookup throws, app_version stays null and the version part reads "null".
     */
    private static String getUserAgentString() {
        String app_version = null;
        try {
            app_version = "" + ContextHelper.getAppContext().getPackageManager().getPackageInfo(
                    ContextHelper.getAppContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "CalendarClient/" + app_version + " (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " +
                Build.VERSION.RELEASE + ")";
    }

    private static HttpPost getHttpPost(final String url) {
        final HttpPost httpPost = new HttpPost(url);
        setHttpPostHeader(httpPost);
        return httpPost;
    }

    private static HttpGet getHttpGet(final String url) {
        final HttpGet httpGet = new HttpGet(url);
        setHttpGetHeader(httpGet);
        return httpGet;
    }

    private static void setHttpGetHeader(final HttpGet httpGet) {
    }

    private static void setHttpPostHeader(final HttpPost httpPost) {
    }

    public static String getHost(String url) {
        if (url == null || url.length() == 0)
            return "";

        // Starts right after "//" when there is one, and otherwise at index 0, so a URL without a
        // scheme still works.
        int doubleslash = url.indexOf("//");
        if (doubleslash == -1)
            doubleslash = 0;
        else
            doubleslash += 2;

        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();

        int port = url.indexOf(':', doubleslash);
        // A colon before the first path slash marks a port and ends the host. The port > 0 test
        // ignores a colon at index 0.
        end = (port > 0 && port < end) ? port : end;

        return url.substring(doubleslash, end);
    }

    /**
     * Wraps another verifier and asks it first. Only when it rejects the host does this class
     * retry each common name that starts with "*." with those two characters removed. If any retry
     * passes, the host is accepted; otherwise the first exception is thrown again.
     */
    static class MyVerifier extends AbstractVerifier {

        private final X509HostnameVerifier delegate;

        public MyVerifier(X509HostnameVerifier delegate) {
            this.delegate = delegate;
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts)
                throws SSLException {
            try {
                delegate.verify(host, cns, subjectAlts);
            } catch (SSLException e) {
                boolean match = false;
                // All common names are tried, and one passing retry is enough for match to become
                // true.
                for (String cn : cns) {
                    if (cn.startsWith("*.")) {
                        try {
                            delegate.verify(host, new String[]{cn.substring(2)}, subjectAlts);
                            match = true;
                        } catch (Exception e2) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!match) {
                    throw e;
                }
            }

        }
    }

    private static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };


    /*
     * HELPER
     */

    public static class getSingleTown extends AsyncTask<String, Void, Town> {

        /**
         * params[0] is the town id. Returns the first entry of the partner array, or null when the
         * fetch fails, the key is missing or the array is empty; the index error is caught below.
         */
        @Override
        protected Town doInBackground(String... params) {
            final String url = "https://app.service.example/api/towns/" + params[0];

            try {
                JsonObject obj = getJSONObjectFromURL(url);

                if (obj != null) {
                    Town[] towns = new Gson().fromJson(obj.getAsJsonArray("partner"), Town[].class);

                    return towns[0];
                }
            } catch (Exception e) {
                Log.d(TAG, "getSingleTowns: " + e.getMessage());
            }
            return null;
        }
    }

    public static class getReasons extends AsyncTask<String, Void, Reason[]> {

        /**
         * The synchronous form of loadFeedbackReasons: params[0] is the town id, and the array is
         * returned rather than stored. The result is null when the fetch fails or the key is
         * missing.
         */
        @Override
        protected Reason[] doInBackground(String... params) {
            final String url = "https://app.service.example/api/feedback_reasons/" + params[0];

            try {
                JsonObject obj = getJSONObjectFromURL(url);

                if (obj != null) {
                    Gson gson = new Gson();
                    return gson.fromJson(obj.getAsJsonArray("feedback_reasons"), Reason[].class);
                }
            } catch (Exception e) {
                Log.d(TAG, "getReasons: " + e.getMessage());
            }
            return null;
        }
    }

    public static class getFaq extends AsyncTask<String, Void, Question[]> {

        /**
         * params[0] is the town id. Returns the faq array, or null on any failure.
         */
        @Override
        protected Question[] doInBackground(String... params) {
            final String url = "https://app.service.example/api/faq/" + params[0];

            try {
                JsonObject obj = getJSONObjectFromURL(url);

                if (obj != null) {
                    Gson gson = new Gson();
                    return gson.fromJson(obj.getAsJsonArray("faq"), Question[].class);
                }
            } catch (Exception e) {
                Log.d(TAG, "getFaq: " + e.getMessage());
            }
            return null;
        }
    }

    public static class getCalendarUpdate extends AsyncTask<CalendarUpdateParameter, Void, JsonCalendar> {

        @Override
        protected JsonCalendar doInBackground(CalendarUpdateParameter... params) {
            JSONArray areas = new JSONArray();
            // Looks up the town data by its index in ApplicationData's stored list, not by the
            // current selection, so the calendar of any stored town can be refreshed.
            TownData townData = ApplicationData.getTownDataForIndex(params[0].townIndex);

            // With no town data at that index, no request is made and null is returned.
            if (townData != null) {
                // Create list with applicable areas for the selected town
                List<Trash> trashes = townData.getTrashAreas();

                // Same area flattening as loadNews: every area id of every trash type goes into
                // the request.
                for (Trash trash : trashes) {
                    for (String area_id : trash.area_ids) {
                        areas.put(area_id);
                    }
                }

                List<NameValuePair> nvps = new ArrayList<>();
                JSONObject postBody = new JSONObject();

                HttpClient hc = getClient();
                HttpPost post = getHttpPost("https://app.service.example/api/calendar/" + townData.getTown().getId());

                try {
                    postBody.put("area_ids", areas);
                    postBody.put("source", params[0].source);

                    // Sent as one form field named data that holds the JSON text, in the same
                    // shape as the other POST requests here.
                    nvps.add(new BasicNameValuePair("data", postBody.toString()));

                    post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                    HttpResponse response = hc.execute(post);
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();

                    // A status of 300 or more is only logged, and the method falls through to
                    // return null.
                    if (statusCode >= 300) {
                        Log.d(TAG, "statusCode >= 300: " + statusLine.getReasonPhrase());
                    } else {
                        String jsonStr = EntityUtils.toString(response.getEntity());

                        Gson gson = new Gson();

                        return gson.fromJson(jsonStr, JsonCalendar.class);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getCalendar: " + e.getMessage());
                }
            }
            return null;
        }


    }

    /**
     * Input for getCalendarUpdate: an index into ApplicationData's stored towns and a source value
     * that is copied into the request body unchanged.
     */
    public static class CalendarUpdateParameter {
        public int townIndex;
        public String source;
    }

    public static class getPOIs extends AsyncTask<String, Void, Poi> {

        @Override
        protected Poi doInBackground(String... params) {
            final String url = "https://app.service.example/api/poi_with_types/" + params[0];

            try {
                JsonObject obj = getJSONObjectFromURL(url);

                if (obj != null) {
                    Gson gson = new Gson();
                    // Parses the whole response object into Poi, not a sub-key as the other
                    // fetches do.
                    return gson.fromJson(obj, Poi.class);
                }
            } catch (Exception e) {
                Log.d(TAG, "getPOIs: " + e.getMessage());
            }
            return null;
        }

    }

    public static class getWasteSeparation extends AsyncTask<String, Void, WasteSeparation> {

        @Override
        protected WasteSeparation doInBackground(String... params) {
            // params[0] is the town id. Returns the parsed waste_separation object without storing
            // it, or null on any failure.
            final String url = "https://app.service.example/api/waste_separation/" + params[0];

            try {
                JsonObject obj = getJSONObjectFromURL(url);

                if (obj != null) {
                    Gson gson = new Gson();
                    return gson.fromJson(obj.getAsJsonObject("waste_separation"), WasteSeparation.class);
                }
            } catch (Exception e) {
                Log.d(TAG, "getWasteSeparation: " + e.getMessage());
            }
            return null;
        }

    }

    /**
     * Registers a push token with the server. Expects params[0] as the token and params[1] as a
     * town id that is added to the stored town ids. When consent is true, it is sent and then
     * remembered in the default shared preferences.
     */
    public static class RegisterDevice extends AsyncTask<String, Void, Void> {

        private final boolean consent;
        private final Context ctx;

        public RegisterDevice(final Context ctx, final boolean consent) {
            this.ctx = ctx;
            this.consent = consent;
        }

        @Override
        protected Void doInBackground(String... params) {
            // A null or empty token skips the request altogether.
            if (params[0] == null || params[0].isEmpty()) {
                return null;
            }

            HttpClient hc = getClient();
            HttpPost post = getHttpPost("https://app.service.example/api/register_device/");

            List<NameValuePair> nvps = new ArrayList<>();
            JSONObject postBody = new JSONObject();

            try {
                postBody.put("token", params[0]);
                List<String> townIds = ApplicationData.getTownIds();
                // params[1] is appended to the list returned by getTownIds. A missing params[1]
                // throws inside this try and is printed, and the body is then sent with only the
                // token.
                townIds.add(params[1]);

                postBody.put("town_ids", new JSONArray(townIds));

                // When consent is false the key is left out of the body, not sent as false.
                if (consent) {
                    //we got user consent
                    postBody.put("consent", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String data = postBody.toString();
            nvps.add(new BasicNameValuePair("data", data));

            try {
                post.setEntity(new UrlEncodedFormEntity(nvps));
                HttpResponse response = hc.execute(post);

                // The response body is read and thrown away; the only thing that matters is
                // whether execute threw.
                EntityUtils.toString(response.getEntity());

                // The preference is written only after the request returned without an exception,
                // whatever its status code.
                if (consent) {
                    //store consent
                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putBoolean("USER_PROFILE_DSGVO_ACCEPTED", true);
                    editor.apply();
                }
            } catch (Exception e) {
                Log.e(TAG, "RegisterDevice: " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Expects six params: text, reason id, address, phone, name and email, at indexes 0 to 5. The
     * puts run in the order reason_id, email, address, phone, name, text, so the first missing
     * index ends them and the fields after it are left out.
     */
    public static class InsertionFeedback extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            HttpClient hc = getClient();
            HttpPost post = getHttpPost("https://app.service.example/api/feedback/");

            List<NameValuePair> nvps = new ArrayList<>();
            JSONObject postBody = new JSONObject();

            try {
                postBody.put("reason_id", params[1]);
                postBody.put("email", params[5]);
                postBody.put("address", params[2]);
                postBody.put("phone", params[3]);
                postBody.put("name", params[4]);
                postBody.put("text", params[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }

            String data = postBody.toString();

            nvps.add(new BasicNameValuePair("data", data));

            try {
                // The content type names UTF-8 to match the UTF-8 encoding of the form entity on
                // the next line.
                post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

                // The response is not read. The only sign of a failure is the log line in the
                // catch.
                hc.execute(post);
                hc.getConnectionManager().shutdown();
            } catch (Exception e) {
                Log.e(TAG, "InsertionFeedback: " + e.getMessage());
            }
            return null;
        }
    }
}
