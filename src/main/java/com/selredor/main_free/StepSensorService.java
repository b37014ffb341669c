package com.selredor.main_free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Foreground service that counts steps from the device step counter and stores the totals in the
 * "SelreDor_SP_V1" preferences. It stays alive through a persistent notification and is
 * restarted as sticky.
 */
public class StepSensorService extends Service {

    private SensorEventListener listener;
    private Sensor sensor;
    private SensorManager sensorMan;


    private NotificationManager mNM;

    private Resources res;

    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;


    // on create
    @Override
    public void onCreate() {
        super.onCreate();

        res = getResources();

        sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        sensorMan = (SensorManager)getSystemService(SENSOR_SERVICE);

        // sensor step pedometer/counter
        if(sharedpreferences.getBoolean("SensorStepUse_Key",true)) {
            Sensor stepSensor = sensorMan.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            sensorMan.registerListener(sensorListener, stepSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        // notification manager
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Foreground Service and notification
        startForeground();

        Log.d("StepSensorService: ", "onCreate");
    }

    // on start
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("StepSensorService: ", "onStart ,Received start id " + startId + ": " + intent);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    // running service in the foreground, build notification
    private void startForeground() {

        String notifTitle = res.getString(R.string.Notif_title) + " " + sharedpreferences.getString("dogNameKey","");

        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        String CHANNEL_ONE_ID = "Step counter";
        String CHANNEL_ONE_NAME = res.getString(R.string.Notification_channel);
        NotificationChannel notificationChannel = null;

        // Channels exist only from Android O. On older versions the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            mNM.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker("setTicker")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(notifTitle)
                .setContentText(res.getString(R.string.Notif_step_counter))
                .setContentIntent(pendingIntent)
                .build();
        // Posting and then promoting with the same id 1408 leaves one notification, which the
        // foreground call takes over.
        mNM.notify(MainActivity.NOTIFICATION_NR_STEP, notification);

        // Service run in foreground, showing notification
        startForeground(MainActivity.NOTIFICATION_NR_STEP, notification);
    }

    // step counter listener, updates the stored step statistics
    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.d("StepSensorService: ", "onSensorChanged= " + String.valueOf(event.sensor.getType()));
            if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                // TYPE_STEP_COUNTER reports a running total since the last reboot, not the steps
                // in this event, so counts are taken relative to a stored baseline.
                Float step = event.values[0];
                Integer stepCount = Math.round(step);
                // get step counter test
                Log.d("StepSensorService: ", "Step counter=" + String.valueOf(stepCount));

                // On the very first event the current total becomes the baseline and the stored
                // count resets to 0. The flag stops this from repeating.
                if (sharedpreferences.getBoolean("stepCountFirsStartKey",false) == false) {
                    editor.putInt("StepCountKey",0);
                    editor.putInt("StepCountStartKey",stepCount);
                    editor.putBoolean("stepCountFirsStartKey", true);
                    editor.apply();
                    Log.d("StepSensorService: ", "Step counting start 2");
                }
               Integer countedSteps = sharedpreferences.getInt("StepCountKey",0);
                // After a reboot the total starts again from zero. The baseline then moves back by
                // the steps already counted, so counting goes on from the stored count.
                if (stepCount < sharedpreferences.getInt("StepCountStartKey",0) + countedSteps) {
                    editor.putInt("StepCountStartKey",stepCount - countedSteps);
                    editor.apply();
                }

                // Steps not yet stored are the total minus the baseline minus the steps already
                // counted. Example: baseline 5000, counted 30, event total 5045 gives 15.
                // Increments of 10 or less are not written but are not lost, because the next
                // event measures from the same stored count.
                Integer stepInc = stepCount - sharedpreferences.getInt("StepCountStartKey",0) - countedSteps;
                if ( stepInc > 10 ) {
                    SimpleDateFormat sdfD = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    String currentDateTime = sdfD.format(Calendar.getInstance().getTime());

                    DecimalFormat df = new DecimalFormat("0");

                    // The assignment inside format() advances countedSteps, which is then stored
                    // below. In the example, 30 + 15 = 45.
                    String statusMsg = res.getString(R.string.Motion_step_status) + df.format(step) + ", " +  res.getString(R.string.Motion_step_today) +  "=" + df.format(countedSteps = countedSteps + stepInc);

                    editor.putInt("StepCountKey",countedSteps);
                    editor.putString("Status_3Key",statusMsg);

                    if (!sharedpreferences.getBoolean("SportModeDisSensorsKey",true)) {

                        // Editor puts are not visible to reads before apply(), so this still reads
                        // the old count. The old count plus stepInc equals the new countedSteps.
                        editor.putString("LastActionKey",res.getString(R.string.Motion_step_changed) + df.format(sharedpreferences.getInt("StepCountKey",0)+stepInc) + " , " + currentDateTime);
                        editor.putString("LastActionModeKey","STEP COUNTER CHANGED");
                    }
                    if (sharedpreferences.getBoolean("SportModeKey",true)) {
                        int sportModeSteps = sharedpreferences.getInt("SportModeStepsKey",0);
                        editor.putInt("SportModeStepsKey",sportModeSteps+stepInc);
                    }
                    editor.apply();
                    Log.d("StepSensorService: ", statusMsg);
                }
            }
            // Runs on every step sensor event, whether or not any steps were stored.
            Sub.checkIfPhoneMotion(getApplicationContext());
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d("StepSensorService:", " Accuracy: Sensor:" + sensor + "Acc= " + String.valueOf(accuracy));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

// destroyed service, unregister sensors
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when the device has a step counter, the same sensor the listener was
        // registered for.
        SensorManager mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor != null) {
            mSensorManager.unregisterListener(sensorListener, sensor);
            Log.d("StepSensorService: ", "unregisterListener: Step counter ");
        }
        Log.d("StepSensorService: ", "onDestroy");
    }

}
