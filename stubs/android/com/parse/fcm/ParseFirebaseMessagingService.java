// Stand-in for the Parse SDK's FCM module (com.parse.fcm, not served): not the real library. A
// FirebaseMessagingService that hands each push to the Parse SDK's own push handling (PushRouter,
// which broadcasts it to the ParsePushBroadcastReceiver declared in the manifest).
package com.parse.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.PushRouter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class ParseFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * Parse Server sends the push payload as the JSON string under the data key "data", with
     * "push_id", "time" and maybe "channel" beside it. That object, or else the whole data map as
     * JSON, becomes the Parse push data; PushRouter drops a push id it has already seen.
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
        PushRouter.getInstance().handlePush(data.get("push_id"), data.get("time"), data.get("channel"), pushData);
    }
}
