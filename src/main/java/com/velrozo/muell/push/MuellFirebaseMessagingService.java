/*
 * Handles Firebase Cloud Messaging callbacks: new tokens go to Helper.handleNewToken, and each
 * incoming message becomes a local notification. onMessageReceived first creates the
 * high-importance channel on Android 8.0+, then wraps the message's data map as JSON and branches
 * on its "type" field. Alarm and test alarm messages try to resolve a display address from
 * reference_id and also open the alarm screen, while news messages only post a notification. In
 * both branches the text comes from the notification body when present, otherwise from the data
 * "message" field.
 */
package com.velrozo.muell.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.AddressDetails;
import com.velrozo.muell.helper.Helper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MuellFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Helper.handleNewToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Map<String, String> data = remoteMessage.getData();
        // Wrapping the string map lets the branches below read fields by key, with every value
        // being a string.
        JSONObject jsonObject = new JSONObject(data);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Müll Benachrichtigungen";
            String desc = "";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Created on every message; Android leaves settings such as vibration unchanged on an
            // existing channel, so the vibration preference below only takes effect when the
            // channel is first created.
            NotificationChannel channel = new NotificationChannel("MUELL_CHANNEL", name, importance);
            channel.setDescription(desc);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Vibration is on by default when the user has never set this preference.
            boolean vibrationEnabled = preferences.getBoolean("user_profile_alarm_vibration", true);
            if (vibrationEnabled) {
                // The pattern alternates off and on durations in milliseconds: wait 0, vibrate
                // 1000, pause 500, vibrate 1000, and then the same again.
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000, 0, 1000, 500, 1000});
                channel.enableVibration(true);
            }
            channel.setBypassDnd(true);
            notificationManager.createNotificationChannel(channel);
        }


        try {
            // JSONObject.get throws JSONException when "type" is absent, so such a message ends in
            // the catch block below and shows nothing.
            if (jsonObject.get("type") != null) {
                // The comparison ignores case, so "ALARM" or "Test_Alarm" also takes this branch.
                if (jsonObject.get("type").toString().equalsIgnoreCase("alarm") || jsonObject.get("type").toString().equalsIgnoreCase("test_alarm")) {
                    //create notification
                    String alarmtype = jsonObject.get("type").toString();
                    String full_address = null;
                    String address_id = null;

                    // Without reference_id, or with an empty one, full_address stays null and the
                    // alarm is still shown with no address.
                    if (jsonObject.has("reference_id")) {
                        address_id = jsonObject.get("reference_id").toString();
                        if (!address_id.isEmpty()) {
                            ArrayList<TownData> towns_for_current_address = ApplicationData.getTownsForAddressId(address_id);
                            if (towns_for_current_address.size() > 0) {
                                // Only the first town linked to the address is used, and the text
                                // becomes "<full_address>, <town>" when full_address is non-empty.
                                AddressDetails details = towns_for_current_address.get(0).getAddressDetails();
                                if (details != null && details.full_address != null && !details.full_address.isEmpty()) {
                                    full_address = details.full_address + ", " + details.town;
                                }
                            }
                        }
                    }

                    String notification_message = null;
                    // The notification body takes precedence; the data "message" field is read
                    // only when there is no notification payload or it has no body.
                    if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
                        notification_message = remoteMessage.getNotification().getBody();
                    } else if (jsonObject.get("message") != null) {
                        notification_message = jsonObject.get("message").toString();
                    }

                    // A missing or empty text suppresses both the notification and the alarm
                    // screen.
                    if (notification_message != null && !notification_message.isEmpty()) {
                        Helper.sendNotification(this, full_address, notification_message);
                        // address_id is passed on as read, so it may be null or empty here.
                        Helper.showAlarmIntent(this, full_address, notification_message, alarmtype, address_id);
                    }

                } else if (jsonObject.get("type").toString().equalsIgnoreCase("news")) {
                    // NEWS
                    if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
                        // The reference_id is not shown: the text is the notification body.
                        Helper.sendNotification(this, null, remoteMessage.getNotification().getBody());
                    } else if (jsonObject.get("message") != null) {
                        // News notifications always get a null address.
                        Helper.sendNotification(this, null, jsonObject.get("message").toString());
                    }
                }
            }
        } catch (JSONException e) {
            // A parse failure is only logged, and the message is dropped.
            e.printStackTrace();
        }
    }
}
