/*
 * A process-wide FIFO of deferred calls. Callers wrap a profile write, profile read, metadata
 * update or debug message in a Request subclass and enqueue it; processQueue later drains the list
 * and replays each request. The int type code set by each subclass constructor (0 to 3) drives
 * both typeName and the dispatch switch, so a new request kind needs a matching code in both
 * places. Each request carries the time it was created, which is logged and, for debug messages,
 * sent as the message time.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.util.Log;

import app.debug.DebugSender;

import app.monitor.ConfigStore;
import app.monitor.StreamMonitor;

import app.util.DebugLog;

import java.util.LinkedList;
import java.util.Map;

public class RequestQueue {
    /**
     * enqueue adds at the tail and processQueue polls from the head, so requests replay in the
     * order they were queued.
     */
    public LinkedList requests = new LinkedList();

    public static class Request {
        /**
         * Set once at construction, so it records when the call was made, not when it is replayed.
         */
        public long timestamp;
        public final int type;

        public Request(int type) {
            this.type = type;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public static class ProfileSetRequest extends Request {
        public String key;
        public Profile profile;
        public Monitor.ProfileDataType setDataType;
        public Monitor.ProfilePrivacyType setPrivacyType;
        public Monitor.ProfileSetType setType;
        public String value;

        public ProfileSetRequest(Profile profile, String key, String value, Monitor.ProfileSetType profileSetType, Monitor.ProfileDataType profileDataType, Monitor.ProfilePrivacyType profilePrivacyType) {
            super(0);
            this.profile = profile;
            this.key = key;
            this.value = value;
            this.setType = profileSetType;
            this.setDataType = profileDataType;
            this.setPrivacyType = profilePrivacyType;
        }
    }

    public static class ProfileGetRequest extends Request {
        public String key;
        public Monitor.OnProfileGetListener listener;
        public Profile profile;

        public ProfileGetRequest(Profile profile, String key, Monitor.OnProfileGetListener onProfileGetListener) {
            super(1);
            this.profile = profile;
            this.key = key;
            this.listener = onProfileGetListener;
        }
    }

    public static class MetadataRequest extends Request {
        public StreamMonitor listener;
        public Map metadata;
        public Monitor.MediaType mediaType;

        public MetadataRequest(StreamMonitor streamMonitor, Map map, Monitor.MediaType mediaType) {
            super(2);
            this.listener = streamMonitor;
            this.metadata = map;
            this.mediaType = mediaType;
        }
    }

    public static class DebugRequest extends Request {
        public String category;
        public String message;

        public DebugRequest(String category, String message) {
            super(3);
            this.category = category;
            this.message = message;
        }
    }

    /**
     * The holder class is loaded, and the single queue created, only on the first getInstance
     * call; JVM class initialisation makes that creation happen once.
     */
    public static final class SingletonHolder {
        public static final RequestQueue instance = new RequestQueue();
    }

    public static RequestQueue getInstance() {
        return SingletonHolder.instance;
    }

    public final String typeName(int type) {
        switch (type) {
            case 0:
                return "profileSet";
            case 1:
                return "profileGet";
            case 2:
                return "metadata";
            case 3:
                return "debug";
            default:
                return "unsupported type";
        }
    }

    /**
     * Drops every pending request without running it.
     */
    public void clear() {
        this.requests.clear();
    }

    public void enqueue(Request request) {
        DebugLog.startBuilder("queued ").append(typeName(request.type)).append(" (").append(request.timestamp).append(")").toString();
        this.requests.add(request);
    }

    /**
     * Each request is polled off before it runs and is handled inside its own try, so an exception
     * is logged, the request is not requeued and the loop moves on. The loop runs until the list
     * is empty, so requests added before then are also handled.
     */
    public void processQueue(Context context) {
        if (this.requests.size() == 0) {
            return;
        }
        while (this.requests.size() > 0) {
            Request request = (Request) this.requests.poll();
            try {
                // Each case casts on the assumption that the type code matches the subclass; a
                // mismatch throws ClassCastException, which the catch below logs.
                switch (request.type) {
                    case 0:
                        ProfileSetRequest profileSetRequest = (ProfileSetRequest) request;
                        String setTrace = DebugLog.startBuilder(">proceed ").append(typeName(request.type)).append(" (").append(request.timestamp).append(")").toString();
                        if (profileSetRequest.profile != null) {
                            // Replays through Profile.setProfile with a null override, so the
                            // target server is read from the config now rather than when the
                            // request was queued.
                            profileSetRequest.profile.setProfile(profileSetRequest.key, profileSetRequest.value, profileSetRequest.setType, profileSetRequest.setDataType, profileSetRequest.setPrivacyType, null);
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        ProfileGetRequest profileGetRequest = (ProfileGetRequest) request;
                        String getTrace = new StringBuilder(">proceed ").append(typeName(request.type)).append(" (").append(request.timestamp).append(")").toString();
                        if (profileGetRequest.profile != null) {
                            // The returned Status is not checked here; a rejected read is only
                            // reported through Profile's wrong-params log.
                            profileGetRequest.profile.getProfile(profileGetRequest.key, profileGetRequest.listener);
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        MetadataRequest metadataRequest = (MetadataRequest) request;
                        String metadataTrace = DebugLog.startBuilder(">proceed ").append(typeName(request.type)).append(" (").append(request.timestamp).append(")").toString();
                        if (metadataRequest.listener != null) {
                            // Metadata is applied only when a StreamMonitor was given; the map
                            // goes to that monitor's metadata manager together with the media
                            // type.
                            metadataRequest.listener.metadataManager.applyMetadata(metadataRequest.metadata, metadataRequest.mediaType);
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        DebugRequest debugRequest = (DebugRequest) request;
                        String debugTrace = new StringBuilder(">proceed ").append(typeName(request.type)).append(" (").append(request.timestamp).append(")").append(" - ").append(debugRequest.message).toString();
                        ConfigStore config = MonitorAgent.getInstance().getConfigStore();
                        // debug_active is checked when the queue is processed, not when the
                        // message was queued, and the message is sent with its original creation
                        // timestamp.
                        if (config.getBoolean("debug_active")) {
                            DebugSender.send(context, debugRequest.category, debugRequest.message, config, Long.valueOf(debugRequest.timestamp));
                            break;
                        } else {
                            break;
                        }
                    default:
                        Log.e("RequestQueue", "Unsupported queued request");
                        break;
                }
            } catch (Exception e) {
                Log.e("RequestQueue", "Error while executing queued request", e);
            }
        }
    }
}
