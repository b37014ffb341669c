package com.selredor.main_free;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

// VibrateService alerts the user with vibration and a dog bark sound
// Duration is set to TIME_LIMIT value 10000   (10s)

public class VibrateService extends Service {

    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
    /**
     * Milliseconds the service runs before it stops itself.
     */
    private static long TIME_LIMIT = 10000;
    CountDownTimer Count = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("VibrateService: ", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        sharedpreferences = this.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        Log.i("VibrateService: ", "onStart ,Received start id " + startId + ": " + intent);

        // Both keys default to true, so the bark plays only after DoNotDisturbModeKey has been
        // stored as false.
        if (sharedpreferences.getBoolean("DoNotDisturbModeKey", true) == false) {   // If not DoNotDisturbMode
            if (sharedpreferences.getBoolean("EnableDogBarkKey", true)) {   // if dog bark is enabled
                // play Dog bark
                try {
                    MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.koira);
                    if (mp.isPlaying()) {
                        mp.stop();
                        mp.release();
                        mp = MediaPlayer.create(getApplicationContext(), R.raw.koira);
                    }
                    mp.start();
                    // Frees the player's native resources once the bark has played.
                    mp.setOnCompletionListener(Sub.RELEASE_WHEN_DONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 10 second timer starts, replacing the one of an earlier start
        if (Count != null) Count.cancel();
        // TIME_LIMIT given value (10000)
        Count = new CountDownTimer(TIME_LIMIT, 1000) {
            public void onTick(long millisUntilFinished) {
                // do nothing
            }

            public void onFinish() {
                Log.d("VibrateService: ", "10sec count finished");
                stopSelf();
            }
        };
        Count.start();

        // whether phone is in silent mode or not
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // SilentModeKey defaults to true, which gives a single 100 ms pulse. The long pattern
        // alternates wait and vibrate times, 7000 ms on and 300 ms off, so 7.3 s in all, which
        // fits inside the 10 s limit. A repeat index of -1 plays it once.
        if (sharedpreferences.getBoolean("SilentModeKey", true)) {
            v.vibrate(new long[]{0, 100}, -1); // shortVibrate
        } else {
            v.vibrate(new long[]{0, 1000, 100, 1000, 100, 2000, 100, 3000}, -1);   // longVibrate
        }

        // The system may restart the service with a null intent, which runs this method again with
        // a new timer.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps the pending timer from calling stopSelf after the service is gone.
        Count.cancel();
        super.onDestroy();
        Log.d("VibrateService: ", "onDestroy");
    }
}
