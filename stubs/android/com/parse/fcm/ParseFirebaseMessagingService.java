// Stand-in for the Parse SDK's FCM module (com.parse.fcm, not served): not the real library. A
// FirebaseMessagingService that hands each push's data to the Parse SDK's own push handling
// (ParsePushBroadcastReceiver, which builds and posts the notification).
package com.parse.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class ParseFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * Parse Server sends the push payload as the JSON string under the data key "data" (with
     * "push_id", "time" and maybe "channel" beside it). That object, or else the whole data map as
     * JSON, becomes the Parse push data (com.parse.Data) of a com.parse.push.intent.RECEIVE intent,
     * handed straight to a ParsePushBroadcastReceiver on this thread.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        JSONObject pushData = null;
        String nested = data.get("data");
        if (nested != null) {
            try {
                pushData = new JSONObject(nested);
            } catch (JSONException ignored) {
                // not a Parse payload: use the map itself
            }
        }
        if (pushData == null) {
            pushData = new JSONObject(data);
        }
        Intent intent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE);
        intent.setPackage(getPackageName());
        intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, pushData.toString());
        String channel = data.get("channel");
        if (channel != null) {
            intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL, channel);
        }
        new ParsePushBroadcastReceiver().onReceive(this, intent);
    }
}
