/*
 * Reads and writes remote profile values. Each call logs itself, picks the target (override, debug
 * server or configured assets user id), validates the input and hands the work to
 * ProfileNetworkService in a started-service intent whose event_type is 8 for a read and 7 for a
 * write. Reads pass a Messenger so the service can send back a ProfileGetResponse, which the
 * handler routes to the listener; writes get no reply channel. The returned Status only says
 * whether the request passed these checks, not whether the server accepted it.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import app.debug.DebugSender;

import app.monitor.ConfigStore;
import app.monitor.EventLog;
import app.monitor.ValidationUtils;

import app.util.DebugLog;

public class Profile {
    public Context context;
    public ConfigStore config;

    public void setContext(Context context) {
        this.context = context;
    }

    public Profile(Context context, ConfigStore config) {
        this.context = context;
        this.config = config;
    }

    public Monitor.Status getProfile(final String key, final Monitor.OnProfileGetListener listener) {
        int i;
        final Context context = this.context;
        EventLog.logApiCall(context, this.config, EventLog.getCallerNameSnakeCase(), new String[]{DebugLog.concat("key:", key)});
        // In debug mode debugServer is used. Otherwise the config's assets user id is used. An empty
        // result rejects the call.
        String server = this.config.debugEnabled ? this.config.debugServer : this.config.getString("assets_user_id");
        boolean hasServer = !TextUtils.isEmpty(server);
        String registerCode = this.config.getString("register");
        // The call goes ahead only with both a non-empty target and a key that isValidProfileKey
        // accepts together with the listener; i records the outcome and decides both the branch
        // below and the returned Status.
        if (!hasServer || !ValidationUtils.isValidProfileKey(key, listener)) {
            i = 0;
        } else {
            i = 1;
        }
        if (i == 0) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), DebugLog.concat("key:", key), listener == null ? "listener: null" : "listener");
        } else {
            // new Handler() binds to the calling thread's Looper, so getProfile must run on a
            // thread that has one, and listener callbacks arrive on that thread.
            Messenger messenger = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message message) {
                    Object obj = message.obj;
                    // Messages whose obj is not a ProfileGetResponse are ignored, so the listener
                    // is called only when such a response arrives.
                    if (obj != null && (obj instanceof Monitor.ProfileGetResponse)) {
                        Monitor.ProfileGetResponse response = (Monitor.ProfileGetResponse) obj;
                        if (response.success) {
                            listener.onSuccess(response);
                        } else {
                            listener.onError();
                        }
                    }
                }
            });
            if (!DebugSender.isServiceStartAllowed()) {
                ProfileNetworkService.sendReply(messenger, null);
            } else {
                Intent intent = new Intent(context, ProfileNetworkService.class);
                intent.putExtra("event_type", 8);
                intent.putExtra("event_param_1", key);
                intent.putExtra("event_param_2", server);
                intent.putExtra("event_param_3", registerCode);
                intent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", messenger);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(intent);
            }
        }
        return i != 0 ? Monitor.Status.OK : Monitor.Status.ERROR;
    }

    /**
     * A non-empty serverOverride takes precedence over the debug and configured targets;
     * RequestQueue passes null, so queued writes use the config as it stands when the queue is
     * processed.
     */
    public Monitor.Status setProfile(String key, String value, Monitor.ProfileSetType profileSetType, Monitor.ProfileDataType profileDataType, Monitor.ProfilePrivacyType profilePrivacyType, String serverOverride) {
        final Context context = this.context;
        EventLog.logApiCall(context, this.config, EventLog.getCallerNameSnakeCase(), new String[]{DebugLog.concat("key:", key), DebugLog.concat("value:", value), "setType:" + profileSetType, "dataType:" + profileDataType, "privacyType:" + profilePrivacyType});
        String server = !TextUtils.isEmpty(serverOverride) ? serverOverride : this.config.debugEnabled ? this.config.debugServer : this.config.getString("assets_user_id");
        boolean hasServer = !TextUtils.isEmpty(server);
        String registerCode = this.config.getString("register");
        boolean accepted = hasServer && ValidationUtils.isValidProfileEntry(key, value, profileSetType, profileDataType, profilePrivacyType);
        if (accepted) {
            // When service starts are not allowed nothing is sent, but the return value still
            // depends only on the checks above, so it can be OK.
            if (DebugSender.isServiceStartAllowed()) {
                Intent intent = new Intent(context, ProfileNetworkService.class);
                intent.putExtra("event_type", 7);
                intent.putExtra("event_param_1", key);
                intent.putExtra("event_param_2", value);
                // The enum values are sent as their toString text in lower case.
                intent.putExtra("event_param_3", profileSetType.toString().toLowerCase());
                intent.putExtra("event_param_4", profileDataType.toString().toLowerCase());
                intent.putExtra("event_param_5", profilePrivacyType.toString().toLowerCase());
                intent.putExtra("event_param_6", server);
                intent.putExtra("event_param_7", registerCode);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(intent);
            }
        } else {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), DebugLog.concat("key:", key), DebugLog.concat("value:", value), "setType:" + profileSetType, "dataType:" + profileDataType, "privacyType:" + profilePrivacyType);
        }
        return accepted ? Monitor.Status.OK : Monitor.Status.ERROR;
    }
}
