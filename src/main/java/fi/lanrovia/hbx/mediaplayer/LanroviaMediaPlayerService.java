/*
 * Runs radio playback as a started Android service: an ACTION_PLAY_RADIO intent lazily builds the
 * player, loads the intent's URI, opens it and posts an ongoing notification, and playback starts
 * once the player reports it is prepared. A Wi-Fi lock is held while playing. Every stop path
 * funnels into releaseResources, which drops the lock, the foreground state, the player and all
 * notifications. Those paths are an error, a notification tap or swipe, a null restart intent, and
 * destruction.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class LanroviaMediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, LanroviaMediaPlayer.OnErrorListener, LanroviaMediaPlayer.OnPreparedListener
{
    /**
     * MediaBinder adds no members, so a bound client gets only this handle back from onBind.
     */
    public final IBinder binder = new MediaBinder();
    public Messenger messenger;
    /**
     * Null until the first setPlaybackUri and again after each releaseResources, so startPlayback
     * and onPrepared rely on a play request having come first.
     */
    public LanroviaMediaPlayer mediaPlayer;
    public TelephonyManager telephonyManager;
    public CallStateListener callStateListener;
    public Context context;
    public android.net.wifi.WifiManager.WifiLock wifiLock;
    public static final int NOTIFICATION_ID = 1;
    public static final String ACTION_DELETE = "fi.lanrovia.hbx.action.STOP_RADIO_INTENT";
    public static final String ACTION_PLAY_RADIO = "fi.lanrovia.hbx.action.PLAY_RADIO";
    public BroadcastReceiver receiver;

    public class MediaBinder extends Binder
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
        //managing phone call activity
        if(callStateListener==null) callStateListener = new CallStateListener();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener,PhoneStateListener.LISTEN_CALL_STATE);

        // wifi lock for background radio play
        android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager)getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL, "media_radio_lock");
        // acquired on every playback start but released only once
        wifiLock.setReferenceCounted(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DELETE);

        // Both a tap on the notification and its dismissal broadcast ACTION_DELETE, so either one
        // reaches this receiver and stops playback.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // stop playing from notification X
                LanroviaMediaPlayerService.stopFromReceiver(LanroviaMediaPlayerService.this);
            }
        };
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The default return value from super lets the system restart the service with a null
        // intent; with no URI to resume, the service only clears whatever was left.
        if (intent == null)
        {
            releaseResources();
        }
        else if (ACTION_PLAY_RADIO.equals(intent.getAction()))  {
            setPlaybackUri(intent.getData());
            startPlayback();
            showPlaybackNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public final void releaseResources()
    {
        if (wifiLock.isHeld())
        {
            wifiLock.release();
        }
        stopForeground(true);
        // Nulling the player makes the next setPlaybackUri build and register a fresh one rather
        // than reuse a released instance.
        if(mediaPlayer!=null)
        {
            mediaPlayer.release(true);
            mediaPlayer = null;
        }
        // context is assigned in onCreate, so this check matters only if the method runs before
        // that.
        if(context!=null)
        {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only NOTIFICATION_ID.
            mNotifyMgr.cancelAll();
        }
    }

    public void setMessenger(Messenger service)
    {
        this.messenger = service;
    }

    public void setPlaybackUri(Uri uri)
    {
        // One ACTION_PLAY_RADIO acquires the lock three times: here, in the
        // showPlaybackNotification call below and again from onStartCommand. The single release in
        // releaseResources still frees it.
        wifiLock.acquire();
        // The first call builds the player, initializes it and registers this service for errors
        // and prepared events before any URI is set; later calls reuse that player after stopping
        // its current stream.
        if(mediaPlayer == null) {
            mediaPlayer = new InternalAudioPlayer();
            mediaPlayer.initMediaPlayer(context);
            mediaPlayer.setOnHBErrorListener(this);
            mediaPlayer.setOnHBPreparedListener(this);
        }
        else  mediaPlayer.stopPlayback();
        showPlaybackNotification();
        mediaPlayer.setVideoURI(uri);
    }

    public void forwardMessage(Message msg)
    {
        // With no messenger set, the message is dropped silently.
        if(messenger == null) return;
        try
        {
            // Create a new message for forwarding but use the contents of
            // the incoming message.
            Message forwardMsg = new Message();
            // Sending a filled copy leaves the incoming Message untouched for its own handler
            // instead of queueing that same object a second time.
            forwardMsg.copyFrom(msg);
            messenger.send(forwardMsg);
        }
        catch (RemoteException e)
        {
            // A failed send is logged and swallowed, so the caller never learns of it.
            Log.w("client.MediaService", "Exception sending message", e);
        }
    }

    public void startPlayback()
    {
        // Only opens the source; start happens once the player calls onPrepared.
        mediaPlayer.openVideo();
    }

    public void stopPlayback()
    {
        releaseResources();
    }

    public boolean isPlaying()
    {
        if(mediaPlayer!=null)
        {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusState)
    {

    }

    @Override
    public void onPrepared()
    {
        // Deferring start to this callback makes playback begin only after the player has loaded
        // the URI given through setVideoURI.
        mediaPlayer.start();
    }

    @Override
    public boolean onError(int what, int msg_arg)
    {
        Log.e("client.MediaService", "An error has occurred: "+what+", "+msg_arg);
        // Any error code ends playback completely, with no retry.
        releaseResources();
        return true;
    }

    @Override
    public void setErrorMessage(String errorMessage)
    {

    }

    @Override
    public void onDestroy()
    {
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        releaseResources();
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public final void showPlaybackNotification()
    {
        wifiLock.acquire();
        // build the playback notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Tap and swipe-away both broadcast ACTION_DELETE. Both PendingIntents use request code 0
        // and equal Intents, so they resolve to the same one.
        mBuilder
                .setTicker("Playing ")
                .setSmallIcon(R.drawable.selector_btn_play)
                .setOngoing(true)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText("Playing: Radio")
                .setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent(ACTION_DELETE), 0))
                            // stop from notification CLick or X
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent(ACTION_DELETE), 0));
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mBuilder.build();
        // The flags are OR-ed onto the built notification. NOTIFICATION_ID is fixed at 1, so each
        // call replaces the earlier playback notification instead of adding another.
        notification.flags |= Notification.FLAG_ONGOING_EVENT |
                Notification.FLAG_ONLY_ALERT_ONCE |
                Notification.FLAG_AUTO_CANCEL;
        mNotifyMgr.notify(NOTIFICATION_ID, notification);
    }

    public class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only a ringing call does anything: it shows a toast with the caller's number, and
            // duration 1 equals Toast.LENGTH_LONG. Idle and off-hook are ignored and playback
            // carries on.
            switch(state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Toast.makeText(context, "Incoming: "+incomingNumber,1).show();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
            }
        }
    }


    /**
     * Static entry used by the ACTION_DELETE receiver; it does nothing beyond calling
     * releaseResources on the given instance.
     */
    public static void stopFromReceiver(LanroviaMediaPlayerService service)
    {
        service.releaseResources();
    }

}
