/*
 * Static helpers shared across screens: German-locale date parsing and formatting, Play services
 * and network checks, a retry/cancel error dialog, and the push side of the app. The news calls
 * send their JSON as a form field and report back only through sticky EventBus events, so callers
 * subscribe rather than wait on a return value. handleNewToken stores the push token in the
 * default SharedPreferences, and getRegistrationId reads it back for the registration calls.
 * loadUserProfileTrashTypes reads the stored town data through ApplicationData.
 */
package com.velrozo.muell.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.LoadingErrorFunctions;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.busevents.NewsCategoriesLoaded;
import com.velrozo.muell.busevents.NewsCategoriesLoadingError;
import com.velrozo.muell.busevents.NewsCategoriesRegisterError;
import com.velrozo.muell.busevents.NewsCategoriesRegisterSuccess;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.news.NewsSubscription;
import com.velrozo.muell.datatypes.news.NewsSubscriptionModel;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.push.AlarmActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Small static helpers: dates, checks, dialogs, push token and notifications, news category calls.
 */
public class Helper {

    /**
     * A fixed German locale keeps parsed and formatted month and day names independent of the
     * device language; the wizard's town filter also uses it to lowercase town names.
     */
    public static final Locale locale = Locale.GERMANY;

    /**
     * handleNewToken writes under this key and getRegistrationId reads it; both must use it
     * unchanged, or the stored token can't be found.
     */
    private static final String PREF_REGISTRATION_ID = "REGISTRATION_ID";
    private static final String CHANNEL_ID = "MUELL_CHANNEL";

    /**
     * Null for a null text or one that does not match the pattern.
     */
    public static Date getDate(String date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is made on each call because that class isn't thread-safe and
        // this method is static. A ParseException or an invalid pattern both end in null here.
        try {
            return new SimpleDateFormat(pattern, locale).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null in gives null out. It uses the same German locale as getDate, so a date formatted here
     * parses back with the same pattern.
     */
    public static String getFormattedDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    /**
     * False when Play services are missing; shows their error dialog if the user can fix it.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false. The error dialog appears only when the user
        // can resolve the problem; otherwise false comes back with nothing shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog dialog = api.isUserResolvableError(resultCode) ? api.getErrorDialog(activity, resultCode, 9000) : null;
            if (dialog != null) {
                dialog.show();
            }
            return false;
        }
        return true;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Both buttons only forward to the caller's functions, so the caller decides whether to reload
     * or close.
     */
    public static void showLoadingError(Activity activity, final LoadingErrorFunctions functions) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.DataLoadError_Message))
                .setPositiveButton(activity.getString(R.string.DataLoadError_Retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        functions.reloadFunction();
                    }
                })
                .setNegativeButton(activity.getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        functions.cancelFunction();
                    }
                })
                .create().show();
    }

    /**
     * Loads the news categories of the towns; posts NewsCategoriesLoaded or NewsCategoriesLoadingError (sticky).
     */
    public static void loadNewsCategoriesForTowns(Context context, ArrayList<String> townIds) {
        // The body is {"town_ids":[...]} turned into text and sent as the form field data; for
        // example, ids "3" and "7" give {"town_ids":["3","7"]}.
        JsonObject parameter = new JsonObject();
        JsonArray ids = new JsonArray();
        for (String id : townIds) {
            ids.add(id);
        }
        parameter.add("town_ids", ids);

        Ion.with(context)
                .load("https://app.service.example/api/news_categories")
                .setBodyParameter("data", parameter.toString())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try {
                            // A request error and a null body both skip past this block to the
                            // error post below.
                            if (e == null && result != null) {
                                NewsSubscription[] towns = new Gson().fromJson(result.getAsJsonArray("towns"), NewsSubscription[].class);
                                EventBus.getDefault().postSticky(new NewsCategoriesLoaded(
                                        new NewsSubscriptionModel(new ArrayList<>(Arrays.asList(towns)))));
                                // Returns here so a success doesn't also post the error event.
                                return;
                            }
                        } catch (Exception ex) {
                            // A missing towns array or unexpected JSON throws inside the try and
                            // also ends in the error event.
                            ex.printStackTrace();
                        }
                        // The event is sticky, so a screen that subscribes after the response
                        // arrives still gets the last result.
                        EventBus.getDefault().postSticky(new NewsCategoriesLoadingError());
                    }
                });
    }

    /**
     * Registers the push token for the model's categories; posts NewsCategoriesRegisterSuccess or
     * NewsCategoriesRegisterError (sticky).
     */
    public static void registerForNewsPush(Context context, final NewsSubscriptionModel model) {
        JsonObject parameter = new JsonObject();
        // The token comes from preferences, so it is only current after handleNewToken has run;
        // Gson turns the model's towns list into the JSON tree.
        parameter.addProperty("token", getRegistrationId(context));
        parameter.add("towns", new Gson().toJsonTree(model.getTowns()));

        Ion.with(context)
                .load("https://app.service.example/api/news_push_register")
                .setBodyParameter("data", parameter.toString())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Only HTTP 200 counts as success. Any other status (for example 201 or
                        // 500), a transport error or a null result posts the error event.
                        if (e == null && result != null && result.getHeaders().code() == 200) {
                            // The success event carries the same model, so its subscriber knows
                            // which subscriptions were registered.
                            EventBus.getDefault().postSticky(new NewsCategoriesRegisterSuccess(model));
                        } else {
                            EventBus.getDefault().postSticky(new NewsCategoriesRegisterError());
                        }
                    }
                });
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null is rejected first because matcher can't take it; otherwise the whole text must
        // match the platform's e-mail pattern.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Stores the push token and, if a town is set up, registers the device for it.
     */
    public static void handleNewToken(Context context, String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The token is saved before registering, so getRegistrationId already returns it to any
        // later call.
        prefs.edit().putString(PREF_REGISTRATION_ID, token).apply();

        TownData selected = ApplicationData.getSelectedTownData();
        // With no selected town, or a selection that has no town object, the token is only stored.
        if (selected != null && selected.getTown() != null) {
            // RegisterDevice gets the stored USER_PROFILE_DSGVO_ACCEPTED flag (false if it was
            // never set), together with the token and the selected town's id.
            new InternetHelper.RegisterDevice(context, prefs.getBoolean("USER_PROFILE_DSGVO_ACCEPTED", false))
                    .execute(token, selected.getTown().getId());
        }
    }

    /**
     * The stored push token, "" if none.
     */
    public static String getRegistrationId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_REGISTRATION_ID, "");
    }

    /**
     * Shows a notification on MUELL_CHANNEL; a tap opens the main screen.
     */
    public static void sendNotification(Context context, String title, String message) {
        Intent intent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP, a tap closes the activities above an existing MainActivity in the task
        // instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with UPDATE_CURRENT means all notifications share one PendingIntent.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // BigTextStyle shows a long message in full when the notification is expanded, and
        // auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // A new id each time, so notifications don't replace each other
        NotificationManagerCompat.from(context).notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }

    /**
     * Opens the alarm screen.
     */
    public static void showAlarmIntent(Context context, String title, String message, String type, String addressId) {
        Intent intent = new Intent(context, AlarmActivity.class);
        // NEW_TASK lets this start an activity from a non-Activity context, which the platform
        // otherwise rejects.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // AlarmActivity reads the EXTRA_TITLE and EXTRA_MESSAGE keys, so those names must stay the
        // same on both sides.
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_MESSAGE", message);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_ADDRESS_ID", addressId);
        context.startActivity(intent);
    }

    /**
     * The trash types chosen for the town at townIndex, an empty list if there are none.
     */
    public static List<Trash> loadUserProfileTrashTypes(int townIndex) {
        // A missing town at this index, or a town without trash areas, gives a new empty list, so
        // callers can loop without a null check.
        TownData townData = ApplicationData.getTownDataForIndex(townIndex);
        if (townData == null || townData.getTrashAreas() == null) {
            return new ArrayList<>();
        }
        return townData.getTrashAreas();
    }
}
