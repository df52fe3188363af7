/*
 * Runs an MQTT-SN gateway as a foreground service and lets other components drive it through
 * messages. onCreate starts a background HandlerThread whose Looper backs a Messenger, and onBind
 * hands out that Messenger's binder. ServiceHandler turns message codes into calls on the
 * GatewayController singleton (start, stop, restart the SN client, apply a configuration), or
 * broadcasts the current configuration as JSON within this package. onStartCommand reads the
 * intent action to create the controller or stop the service, then posts the ongoing notification.
 * onDestroy quits the Looper, which ends the handler thread.
 */
package org.eclipse.paho.mqttsn.gateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.json.JSONObject;

public class GatewayControlService extends Service {
    private Looper mServiceLooper;
    /**
     * Created in onCreate and returned by onBind; the null check there keeps an instance that is
     * already set.
     */
    Messenger mMessenger;

    private final class ServiceHandler extends Handler
    {
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Codes handled here are 2 set config, 3 stop, 4 start, 5 restart SN client, 6 read
            // config and 7 set finder config; any other code goes to Handler's default handling,
            // which does nothing.
            switch(msg.what)
            {
                case 4: // start
                    GatewayController.getInstance(getApplicationContext()).start();
                    break;
                case 3: // stop
                    GatewayController.getInstance(getApplicationContext()).stop();
                    break;
                case 5: // restart SN client
                    GatewayController.getInstance(getApplicationContext()).restartSNClient();
                    break;
                case 6: // read config
                    // readGatewayConfigParams fills this empty object in place, and the result is
                    // broadcast as a string to this package only.
                    JSONObject info = new JSONObject();
                    GWParameters.readGatewayConfigParams(info);

                    Intent intent = new Intent("com.torvetia.mqttsn.config");
                    intent.setPackage(getPackageName());
                    intent.putExtra("com.torvetia.mqttsn.config", info.toString());

                    GatewayControlService.this.sendBroadcast(intent);
                    break;
                case 2: // set config
                    try
                    {
                        // Only a String payload is parsed; other payload types are ignored. A
                        // parse or apply failure is only printed, and no reply goes back to the
                        // sender in either case.
                        if(msg.obj instanceof String)
                        {
                            String json_info = (String)msg.obj;

                            JSONObject configInfo = new JSONObject(json_info);
                            GatewayController.getInstance(getApplicationContext()).setConfiguration(getApplicationContext(), configInfo);
                        }
                    }
                    catch(Exception exc)
                    {
                        exc.printStackTrace();
                    }
                    break;

                case 7: // set finder config
                    try
                    {
                        // Handled the same way as code 2, except that the parsed JSON goes to the
                        // finder configuration.
                        if(msg.obj instanceof String)
                        {
                            String json_info = (String)msg.obj;

                            JSONObject configInfo = new JSONObject(json_info);
                            GatewayController.getInstance(getApplicationContext()).setFinderConfiguration(getApplicationContext(), configInfo);
                        }
                    }
                    catch(Exception exc)
                    {
                        exc.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Messages are handled on this background thread, so controller calls and JSON parsing
        // stay off the main thread.
        HandlerThread thread = new HandlerThread("GatewayControlServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();

        if(mMessenger == null)
        {
            mMessenger = new Messenger(new ServiceHandler(mServiceLooper));
        }
    }

    @Override
    public void onDestroy()
    {
        // Quitting the Looper ends the handler thread, and any messages still queued are dropped.
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(action != null)
            {
                switch(action)
                {
                    case "com.torvetia.mqttsn.startgateway":
                        startGateway(intent, flags);
                        break;
                    case "com.torvetia.mqttsn.stopgateway":
                        // stopSelf only requests the stop, so execution still continues to the
                        // notification step below.
                        stopSelf();
                        break;
                    default:
                        break;
                }
            }
            else
            {
                // An intent without an action is treated as a start request.
                startGateway(intent, flags);
            }

            String notificationTitle = intent.getStringExtra("com.torvetia.mqttsn.svcnotification.title");
            String notificationMessage = intent.getStringExtra("com.torvetia.mqttsn.svcnotification.message");

            // Missing extras fall back to an empty title and a fixed message text.
            createForeground(
                    notificationTitle == null ? "" : notificationTitle,
                    notificationMessage == null ? "MQTTSN Gateway Service" : notificationMessage);

            // START_REDELIVER_INTENT asks the system to redeliver the last intent if the service
            // is killed and restarted.
            return Service.START_REDELIVER_INTENT;
        }
        else
        {
            String message = "Service was started with null intent";
            Log.e("mqttsn.gateway", message);

            throw new RuntimeException(message);
        }
    }

    private void startGateway(Intent intent, int flags)
    {
        // Only obtains the controller by application context; starting the gateway itself is done
        // with message code 4.
        GatewayController.getInstance(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients reach ServiceHandler through this Messenger.
        return mMessenger.getBinder();
    }

    private void createForeground(String title, String message)
    {
        Log.d("mqttsn.gateway", "Start foreground service.");

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; older versions get an empty channel id,
        // which they do not use.
        String notificationChannelId = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? createNotificationChannel(manager)
                : "";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
        // Tapping the notification sends a broadcast within this package. FLAG_CANCEL_CURRENT
        // replaces any earlier PendingIntent that has request code 0.
        builder.setOngoing(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_gateway)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getBroadcast(
                        this,
                        0,
                        new Intent("com.torvetia.mqttsn.svcnotification")
                                .setPackage(getPackageName()),
                        PendingIntent.FLAG_CANCEL_CURRENT));

        Notification notification = builder.build();
        // Plain assignment replaces every flag the builder set with FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // Id 1213 is reused on every start command, so repeated starts update the same
        // notification instead of adding new ones.
        startForeground(1213, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager manager)
    {
        final String CHANNEL_ID = "com.torvetia.mqttsn.gateway";
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "MQTT-SN Gateway Service",
                NotificationManager.IMPORTANCE_HIGH);

        channel.setShowBadge(true);
        // The importance is lowered to IMPORTANCE_NONE after construction and before the channel
        // is registered.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // Registering the same channel id again on later starts does not create a second channel.
        manager.createNotificationChannel(channel);

        return CHANNEL_ID;
    }
}
