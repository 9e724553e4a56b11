/*
 * Keeps media playback running as a foreground service and stops it on request. onCreate creates a
 * Wi-Fi lock, starts watching the call state and registers shutdownReceiver for the stop action.
 * onStartCommand posts the ongoing notification and takes the lock for the play action; that
 * notification's delete intent broadcasts the stop action back to shutdownReceiver. The stop
 * broadcast, a null start intent, a player error and onDestroy all lead to releaseResources, which
 * guards its lock release and receiver unregistration so that repeated calls don't throw there.
 * Bound clients reach the service through VideoBinder and can register a Messenger that receives a
 * copy of each forwarded message.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class MediaPlayerService extends TelviNexMediaPlayerService implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    public static final int NOTIFICATION_ID = 1;
    public BroadcastReceiver shutdownReceiver;
    /**
     * Returned from onBind; getService hands out this service instance itself, the local-binder
     * pattern for clients in the same process.
     */
    public final IBinder binder = new VideoBinder();

    public CallStateListener phoneStateListener;
    public TelephonyManager telephonyManager;
    public Messenger clientMessenger;
    public Context appContext;
    public WifiManager.WifiLock wifiLock;

    public static void shutdownService(final MediaPlayerService service) {
        service.releaseResources();
    }

    public class VideoBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    public final void releaseResources() {

        // The lock is reference counted by default; checking isHeld here and before acquire in
        // onStartCommand keeps the count at one, so a single release drops it. wifiLock is created
        // in onCreate, so this needs onCreate to have run.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        // true also removes the foreground notification.
        stopForeground(true);

        uninitPlayer();

        if (appContext != null) {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

        // A second call, such as onError followed by onDestroy, finds the receiver already
        // unregistered; the exception is caught so the call ends normally.
        try {
            // The receiver is registered on the application context
            appContext.unregisterReceiver(shutdownReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was already unregistered
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // Kept if it already exists, so the same instance is passed to listen here and again in
        // onDestroy.
        if(phoneStateListener==null) {
            phoneStateListener = new CallStateListener();
        }
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_CALL_STATE drives CallStateListener; onDestroy passes LISTEN_NONE with the same
        // listener to stop these callbacks.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        final WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "TelviNexMediaPlayerLock");

        IntentFilter systemIntentFilter = new IntentFilter();
        systemIntentFilter.addAction("fi.lanrovia.hbx.STOP_VIDEO_INTENT");
        shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shutdownService(MediaPlayerService.this);
            }
        };
        // Registered on the application context, so it has to be unregistered there too, as
        // releaseResources does.
        appContext.registerReceiver(shutdownReceiver, systemIntentFilter);


    }

    @Override
    public void onDestroy() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        releaseResources();
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts the service after killing it; there is
        // nothing to play, so resources are released.
        if (intent == null) {
            releaseResources();
        } else {
            String action = intent.getAction();
            if ("fi.lanrovia.hbx.action.PLAY".equals(action)) {
                // Only the play action takes the lock; other actions still post the notification
                // and enter the foreground.
                if (!wifiLock.isHeld()) wifiLock.acquire();
            }

            NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(appContext,"fi.lanrovia.hbx.mediaplayer");
            notificationCompat.setTicker("Playing video")
                    .setSmallIcon(R.drawable.selector_btn_play)
                    .setOngoing(true)
                    .setContentTitle("Media player")
                    .setContentText("Playing: VideoNameHere")
                    .setAutoCancel(true);
            notificationCompat.setDeleteIntent(getDeleteIntent());
            // From Android 8 on, a notification must name an existing channel; creating one again
            // with the same id only updates it, so it is safe to do on every start before
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel("fi.lanrovia.hbx.mediaplayer", "Media player", NotificationManager.IMPORTANCE_LOW));
            }
            startForeground(NOTIFICATION_ID, notificationCompat.build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public PendingIntent getDeleteIntent()
    {
        // The broadcast goes to shutdownReceiver, which onCreate registers for this action.
        Intent intent = new Intent();
        intent.setAction("fi.lanrovia.hbx.STOP_VIDEO_INTENT");
        // FLAG_CANCEL_CURRENT cancels any pending intent already made for the same action and
        // request code 0 before creating the new one.
        return PendingIntent.getBroadcast(appContext, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
    }
    public class CleanUpIntent extends IntentService {
        public CleanUpIntent() {
            super("CleanUpIntent");
        }
        @Override
        public void onHandleIntent(Intent intent) {
            shutdownService(MediaPlayerService.this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releaseResources();
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    public class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only ringing shows a toast with the number; other call states are ignored.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Toast.makeText(appContext, "Incoming: " + incomingNumber, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void forwardMessage(Message msg) {
        // The base class handles the message first; a copy goes to the client only when a
        // Messenger has been set.
        super.forwardMessage(msg);

        if(clientMessenger == null)
            return;

        try {
            // copyFrom fills a fresh Message, so the client gets its own instance rather than msg,
            // which the base class has already handled.
            Message aMessage = new Message();
            aMessage.copyFrom(msg);
            clientMessenger.send(aMessage);
        } catch (RemoteException e) {
            Log.w("client.MediaService","Exception sending message", e);

        }
    }

    public void setMessenger(Messenger messenger)
    {
        this.clientMessenger = messenger;
    }

}
