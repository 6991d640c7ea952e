/*
 * Extends the Pushwoosh GCM intent service so that each incoming push, after the library's own
 * handling, updates the "Last Push Received Date" tag with the current time. An autopush id read
 * from the message's "u" JSON payload adds a second, id-specific tag.
 */
package be.mt.corelib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.arellomobile.android.push.PushGCMIntentService;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.SendPushTagsCallBack;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushWooshTagsService extends PushGCMIntentService {
  @Override
  protected void onMessage(final Context context, final Intent intent) {
    super.onMessage(context, intent);

    // The id stays empty when there is no "u" extra, the extras are null, the JSON is invalid or
    // "autopush-id" is absent. All these failures are swallowed and only the generic tag is sent.
    String autopushId = "";
    try {
      Bundle bundle = intent.getExtras();
      if (bundle.containsKey("u")) {
        JSONObject jsonObject = new JSONObject(bundle.getString("u"));
        autopushId = jsonObject.getString("autopush-id");
      }
    } catch (Exception e) {
    }

    sendLastPushReceivedDate(new Date(System.currentTimeMillis()), autopushId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    super.onHandleIntent(intent);
  }

  private void sendLastPushReceivedDate(Date date, String id) {
    Map<String, Object> tags = new HashMap<String, Object>(2);
    tags.put("Last Push Received Date", date);
    // An id of "id3" yields the key "Last Push Received Date - id3", one of the keys the main
    // activity seeds with the epoch date.
    if (!TextUtils.isEmpty(id)) {
      tags.put("Last Push Received Date - " + id, date);
    }
    try {
      // The send outcome is ignored, so a push whose tag update fails is not recorded again.
      PushManager.sendTags(this, tags, new SendPushTagsCallBack() {
        @Override
        public void taskStarted() {
          //do nothing
        }

        @Override
        public void onSentTagsSuccess(Map<String, String> stringStringMap) {
          //do nothing
        }

        @Override
        public void onSentTagsError(Exception e) {
          //do nothing
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
