/*
 * Runs as a foreground Android service that watches the accelerometer for falls and, after a
 * positive result, moves from vibration reminders to SMS messages and phone calls to up to three
 * contacts stored in shared preferences. Each sensor event advances a state machine held in seq.
 * While idle, samples go into a 200-slot ring buffer. A sample whose absolute three-axis sum lands
 * inside the trigger window starts a post-trigger wait, then 50 samples are collected, then three
 * scores are checked against preference limits. A positive analysis writes status 4.
 * mStatusChecker, reposted every 10 seconds on a Handler, acts on that status and also returns seq
 * from 4 to 0 so detection can start again.
 */
package com.selredor.main_free;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import static java.lang.StrictMath.abs;

public class FallService extends Service {
    private Resources res;
    private NotificationManager mNM;
    GPSTracker gps;

    private boolean onOff;
    /**
     * Detection state driven by onSensorChanged: 0 fills the ring buffer and can trigger, 1 waits
     * out the post-trigger delay, 2 collects x2/y2/z2, 3 analyses, and 4 holds everything until
     * mStatusChecker sets it back to 0.
     */
    private int seq=0;
    private int timeoutCounter=0;
    private Handler mHandler;
    // näytteenottoväli millisekunteina, viiveasetukset jaetaan tällä sykleiksi
    private static final int fall_cycle=10;
    // tilan tarkistusväli (ms)
    private int mInterval = 10000; // 10 s
    /**
     * Post-trigger delay in samples, recalculated on every event in state 1 as the preference
     * value divided by fall_cycle; wait_after_counter counts events against it.
     */
    private int wait_after;
    private int wait_after_counter;
    private float x, y, z;
    private SensorEventListener listener;

    // edelliset arvot erotusten laskentaan
    private float x_prev, y_prev, z_prev;

    /**
     * Copy of the three accelerometer values of the current event, so later work does not depend
     * on the event's own array.
     */
    private float[] mGravity;
    private SensorManager sensorMan;
    private Sensor sensor;

    // rengaspuskuri triggeriä edeltäville arvoille
    private float[]x1 = new float[200];
    /**
     * Ring buffer slots are written only while seq is 0, so after a trigger the buffer stays
     * frozen and keeps the history from before the trigger.
     */
    private float[]y1 = new float[200];
    private float[]z1 = new float[200];

    /**
     * Next ring buffer slot to write; it also marks the oldest sample, because the newest sits at
     * i_1-1.
     */
    private int i_1=0;
    private int start_i=0;
    private int stop_i=0;
    /**
     * Number of samples just before the trigger that are kept out of the background mean and are
     * instead used for the difference sums.
     */
    private int cycles_before;
    private int mean_div;
    private float sum_x1,sum_y1,sum_z1;
    private float mean_x1,mean_y1,mean_z1;

    // triggerin jälkeiset arvot
    private float[]x2 = new float[50];
    private float[]y2 = new float[50];
    private float[]z2 = new float[50];

    private int i_2=0;
    private float sum_x2,sum_y2,sum_z2;
    private float mean_x2,mean_y2,mean_z2;

    /**
     * Index and pair count for the sums of absolute differences between consecutive samples; the
     * sums cover the pre-trigger delay window and the samples seen in state 1.
     */
    private int sum_diff_i;
    private int sum_diff_count;
    private float sumDiffAbs;
    private float sum_diff_x,sum_diff_y,sum_diff_z;

    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    /**
     * Number of 10-second status polls that only vibrate and notify before contacts are alerted.
     */
    private int counterBeforeAlarm=4;
    /**
     * Default values here are replaced from preferences: the limit on every sensor event, and the
     * delays in onCreate.
     */
    private int triggerLimit=50;
    private int triggerDelayBefore=400; // 400 ms
    private int triggerDelayAfter=100; // 100 ms
    private double sum_abs=0;
    private double triggerValue=0; // käytetään tallentamaan itse triggeriä myöhempää käyttöä varten
    private double triggerMaxValue=0; // suurin arvo triggerin jälkeen

    /**
     * Field order matters here: editor and mHandler must be set before startRepeatingTask, because
     * the first status check runs synchronously, uses editor and posts to mHandler. mNM must be
     * set before startForeground.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Resurssit
        res = this.getResources();

        // Shared Preferences
        sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        onOff=sharedpreferences.getBoolean("FallDetectionOnKey", true);
        seq=sharedpreferences.getInt("FallDetectioStatusKey", 0);

        // Registeröi kiihtyvyys anturin (näytteenottoväli 10000 µs)
        sensorMan = (SensorManager)getSystemService(SENSOR_SERVICE);
        sensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Requests a 10000 µs sampling period, so one sample is expected every 10 ms, matching
        // fall_cycle.
        sensorMan.registerListener(AccListener,sensor,10000);

        // Aloitetaan repeat timer
        mHandler = new Handler();
        startRepeatingTask();

        // The listener reads the delay keys again from preferences at each trigger, so these two
        // fields are not what the detection uses.
        triggerDelayBefore=sharedpreferences.getInt("FallDetectionDelayBeforeKey",0);
        triggerDelayAfter=sharedpreferences.getInt("FallDetectionDelayAfterKey",0);

        // Clears the buffer position and the trigger state, so a recreated service starts in state
        // 0 with an empty trigger maximum.
        i_1=0;stop_i=0;start_i=0;seq=0;triggerMaxValue=0;triggerValue=0;

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        startForeground();
        Log.d("FallService","onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again with reset detection state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FallService", "onStart ,Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }


    // Foreground tarvitsee aina notifikaation (persistent notification)
    private void startForeground() {
        // TEKSTIÄ
        String Notif_title=res.getString(R.string.Notif_title) + " " + sharedpreferences.getString("dogNameKey", "");
        // INTENT TO FALL DETECTION ACTIVITY
        Intent intent=new Intent(this, FallDetectionActivity.class);
        // Tapping the persistent notification opens FallDetectionActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // Tekee kanavan
        String NOTIFICATION_CHANNEL_ID = "Fall detection";
        String NOTIFICATION_CHANNEL_NAME = res.getString(R.string.Notification_channel);

        // Notification channels exist only from API 26. IMPORTANCE_LOW and a null sound keep the
        // persistent notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            chan.setSound(null,null);
            mNM.createNotificationChannel( chan);
        }

        // TEKEE NOTIFIKAATION
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker("setTicker")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(Notif_title)
                .setContentText(res.getString(R.string.Notif_fall_detection))
                .setContentIntent(pendingIntent).build();

        // NÄYTTÄÄ NOTIFIKAATION
        mNM.notify(MainActivity.NOTIFICATION_NR_FALL, notification);

        // AKTIVOI FOREGROUND-SERVICEN NOTIFIKAATIO
        startForeground(MainActivity.NOTIFICATION_NR_FALL, notification);
    }



    // ********************************************************************************************
    //         KIIHTYVYYS-ANTURIN TAPAHTUMAKÄSITTELIJÄ
    // ********************************************************************************************
    SensorEventListener AccListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d("FallService: Accuracy:","Sensor:"+sensor+"Acc= "+String.valueOf(accuracy));
            }
            // Re-reads the trigger limit on every event, with a default of 0. A state change made
            // in one block is seen by the next block in the same call, so one event can trigger,
            // start the wait and, with zero delay, store its first post-trigger sample.
            @Override
            public void onSensorChanged(SensorEvent event) {
            // HAKEE ASETUKSET
            triggerLimit=sharedpreferences.getInt("FallDetectionTriggerLimitKey",0);

            // CLONE NEW FLOAT
            mGravity = event.values.clone();

            // ASSIGN TO CLASS FLOAT
            x=mGravity[0];
            // Values are in the sensor's units per axis, as the accelerometer reports them.
            y=mGravity[1];
            z=mGravity[2];

            // SEKVENSSI 0: KERÄÄ TAUSTADATAA RENGASPUSKURIIN
            if (seq==0){
                // Wraps at 200, so the buffer holds the latest 200 samples, about 2 seconds at 10
                // ms each.
                x1[i_1]=x;y1[i_1]=y;z1[i_1]=z;i_1++;
                if(i_1>x1.length-1)i_1=0; // puskurin loppu, aloitetaan alusta
            }

            // KOLMEN AKSELIN ITSEISARVOJEN SUMMA
            sum_abs=abs(x)+abs(y)+abs(z);
            // Triggers only from state 0, when the sum exceeds triggerLimit and stays below the
            // stored max range times 3.10. With a limit of 30 and a range of 20, the window is 30
            // to 62. If the range key is missing, the upper bound is 0 and nothing triggers.
            if (sum_abs>triggerLimit && sum_abs<sharedpreferences.getFloat("FallDetectionAccMaxRangeKey",0)*3.10 && seq==0){
                seq=1;
                // ASETTAA TRIGGERIN
                triggerValue=sum_abs;
                Log.d("FallService","!!! TRIGGER !!! i_1="+String.valueOf(i_1)+": x="+String.valueOf(x)+" y="+String.valueOf(y)+" z="+String.valueOf(z)+" sumAbs="+String.valueOf(sum_abs));

                // NOLLAA ALKUASETUKSET KESKIARVOLASKUJA VARTEN
                i_2=0; wait_after_counter=0; sum_x1=sum_y1=sum_z1=0;
                // mean_div counts the ring buffer samples that go into the background mean.
                mean_div=0;

                // Starts the peak tracking at the trigger sample; states 1 and 2 raise it.
                triggerMaxValue=sum_abs;

                // montako sykliä triggeriä edeltävästä datasta jätetään keskiarvon ulkopuolelle
                cycles_before=sharedpreferences.getInt("FallDetectionDelayBeforeKey",0)/fall_cycle;
                if (cycles_before==0) cycles_before=1;

                // stop_i marks the start of the recent window excluded from the mean,
                // cycles_before+1 slots before the write position. With i_1=5 and
                // cycles_before=40, stop_i is -36, and the wraparound below turns it into 164.
                stop_i=i_1-cycles_before-1;
                start_i=i_1;

                // rengaspuskurin kierto
                if (stop_i<0) stop_i=x1.length+stop_i;

                sum_diff_count=0; sum_diff_x=sum_diff_y=sum_diff_z=sumDiffAbs=0;
                x_prev=y_prev=z_prev=0;

                // Sums only the slots strictly between start_i and stop_i, going forward around
                // the ring. With start_i=5 and stop_i=164, slots 6..163 are summed, 158 samples.
                // With start_i=150 and stop_i=109, slots 151..199 and 0..108 are summed, again
                // 158. The recent slots and both boundary slots are left out.
                for(int i=0;i<x1.length;i++) {
                    if (start_i>stop_i && (i>start_i || i<stop_i)
                            ||
                       (start_i<stop_i && i>start_i && i<stop_i)
                       ){
                    sum_x1=sum_x1+x1[i];
                    sum_y1=sum_y1+y1[i];
                    sum_z1=sum_z1+z1[i];
                    mean_div++;
                    }
                }

                // PERÄKKÄISTEN NÄYTTEIDEN EROTUSTEN SUMMAT TRIGGERIÄ EDELTÄVÄLTÄ VIIVEJAKSOLTA
                sum_diff_i=stop_i;
                // Walks cycles_before-1 consecutive slots starting at stop_i. The first slot only
                // seeds x_prev, so cycles_before=40 adds 38 differences. The last slot walked
                // becomes the reference for the first difference in state 1.
                sum_diff_count=0;
                for(int i=0;i<cycles_before-1;i++){
                    if (i>0) {
                        sum_diff_x=sum_diff_x + abs(x1[sum_diff_i]-x_prev);
                        sum_diff_y=sum_diff_y + abs(y1[sum_diff_i]-y_prev);
                        sum_diff_z=sum_diff_z + abs(z1[sum_diff_i]-z_prev);
                        sum_diff_count++;
                    }

                    x_prev=x1[sum_diff_i];
                    y_prev=y1[sum_diff_i];
                    z_prev=z1[sum_diff_i];

                    sum_diff_i++;
                    if(sum_diff_i>x1.length-1)sum_diff_i=0;
                }

                // keskiarvo
                mean_x1=sum_x1/mean_div;
                mean_y1=sum_y1/mean_div;
                mean_z1=sum_z1/mean_div;

                DecimalFormat df1 = new DecimalFormat("0.0");
                String s="sumAbs:"+df1.format(sum_abs)+" x:"+df1.format(x)+" y:"+df1.format(y)+" z:"+df1.format(z);
                Log.d("FallService",s+" cycles="+String.valueOf(mean_div)+","+String.valueOf(start_i)+","+String.valueOf(stop_i));
                s=" x:"+df1.format(mean_x1)+" y:"+df1.format(mean_y1)+" z:"+df1.format(mean_z1);
                Log.d("FallService","Mean before:"+s);
                // Stores the background mean text and the integer trigger sum, and increments the
                // persistent trigger counter for display elsewhere.
                editor.putString("FallDetectionDataBeforeKey", s);
                editor.putInt("FallDetectionTriggerValueKey",(int)sum_abs);
                editor.putInt("FallDetectionTriggerCounterKey",sharedpreferences.getInt("FallDetectionTriggerCounterKey",0)+1);
                editor.apply();

                // tuottaa värähdyksen
                doAlertTrigger();

                } // trigger...


            // SEKVENSSI 1-2: ODOTTAA TRIGGERIN JÄLKEISEN VIIVEEN
            if (seq==1){
                // Example: a post-delay of 100 ms gives wait_after=10. The trigger event and the
                // next nine events raise the counter to 10, and the eleventh event switches to
                // state 2. All eleven events add differences.
                wait_after=sharedpreferences.getInt("FallDetectionDelayAfterKey",0)/fall_cycle;
                if (wait_after_counter>=wait_after)
                    seq=2;
                else
                    wait_after_counter++;

                // lasketaan trigger maksimi
                if (sum_abs>triggerMaxValue) {
                    triggerMaxValue=sum_abs; // otetaan maksimi muistiin
                }

                // peräkkäisten näytteiden erotusten summat
                sum_diff_x=sum_diff_x + abs(x-x_prev);
                sum_diff_y=sum_diff_y + abs(y-y_prev);
                sum_diff_z=sum_diff_z + abs(z-z_prev);
                sum_diff_count++;
                x_prev=x; y_prev=y; z_prev=z;


                Log.d("FallService"," (i:x,y,z)="+String.valueOf(i_1)+":"+String.valueOf(x_prev)+","+String.valueOf(y_prev)+","+String.valueOf(z_prev));
                Log.d("FallService"," sumDiff(x,y,z)="+String.valueOf(sum_diff_x)+","+String.valueOf(sum_diff_y)+","+String.valueOf(sum_diff_z));

            }
            // SEQ 2-3 KERÄÄ TRIGGERIN JÄLKEISIÄ ARVOJA
            if (seq==2){

                // Stores 50 post-trigger samples, about 0.5 s at 10 ms, and keeps updating the
                // peak. The 51st event is not stored; it computes the means instead.
                if (i_2<x2.length) {
                    x2[i_2] = x;
                    y2[i_2] = y;
                    z2[i_2] = z;
                    i_2++;
                        if (sum_abs>triggerMaxValue) {
                            triggerMaxValue = sum_abs; // otetaan maksimi muistiin
                        }

                }
                else {
                    // laskee keskiarvot x2,y2,z2 laskuille
                    sum_x2=sum_y2=sum_z2=0;

                    for(int i=0;i<x2.length;i++) {
                        sum_x2=sum_x2+x2[i];
                        sum_y2=sum_y2+y2[i];
                        sum_z2=sum_z2+z2[i];
                    }
                    // keskiarvo
                    mean_x2=sum_x2/x2.length;
                    mean_y2=sum_y2/x2.length;
                    mean_z2=sum_z2/x2.length;

                    // Setting state 3 here runs the analysis in this same event.
                    seq=3;
                }

            }
            //---------------------------------------------------------------------------
            // SEQ 3-4 LASKENTA JA ASETUKSIEN TARKISTUS
            //---------------------------------------------------------------------------
            if (seq==3) {
                Log.d("FallService", "Trigger="+String.valueOf(triggerValue)+" / max="+String.valueOf(triggerMaxValue));
                // summataan kaikki akselit yhteen
                sumDiffAbs=sum_diff_x+sum_diff_y+sum_diff_z;
                DecimalFormat df1 = new DecimalFormat("0.0");
                String s="sumDiffAbs:"+df1.format(sumDiffAbs)+" dx:"+df1.format(sum_diff_x)+" dy:"+df1.format(sum_diff_y)+" dz:"+df1.format(sum_diff_z);
                Log.d("FallService", s+" cycles="+String.valueOf(sum_diff_count));

                // Aikaleima
                SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                String timeNow = df.format(Calendar.getInstance().getTime());

                s=" x:"+df1.format(mean_x2)+" y:"+df1.format(mean_y2)+" z:"+df1.format(mean_z2);
                Log.d("FallService","Mean after:"+s);
                editor.putString("FallDetectionDataAfterKey", s);

                // SUMMA KESKIARVOJEN ERO SUUNNITTAIN
                float sumMeanDiff=abs(mean_x1-mean_x2)+abs(mean_y1-mean_y2)+abs(mean_z1-mean_z2);
                // MAKSIMIN SUHDE TRIGGERIRAJAAN
                double maxTriggerRatio=triggerMaxValue/triggerLimit;

                DecimalFormat df2 = new DecimalFormat("0.00");
                DecimalFormat df0 = new DecimalFormat("0");

                boolean analyseBool1=false;
                boolean analyseBool2=false;
                boolean analyseBool3=false;
                boolean opinionBool1=false;

                // Result text stored for display: timestamp, then result 1 as mean change times
                // ratio, result 2 as difference sum over count, and result 3 as the peak. The
                // Finnish verdict line is appended below. Each analysisBool is true when its
                // result exceeds its own limit from preferences.
                String resultStr=timeNow+"\n tulos1="+
                        df2.format(sumMeanDiff)+"*"+
                        df2.format(maxTriggerRatio)+"="+
                        df2.format(sumMeanDiff*maxTriggerRatio)+"\n tulos2="+
                        df2.format(sumDiffAbs)+"/"+
                        df0.format(sum_diff_count)+"="+
                        df2.format(sumDiffAbs/sum_diff_count)+"\n tulos3="+
                        df0.format(triggerMaxValue);

                // ENSIMMÄINEN ANALYYSI
                if (sumMeanDiff*maxTriggerRatio>(float)sharedpreferences.getInt("FallDetectionAnalyse1LimitKey",0)) analyseBool1=true;
                // TOINEN ANALYYSI
                if (sumDiffAbs/sum_diff_count>sharedpreferences.getInt("FallDetectionAnalyse2LimitKey",0)) analyseBool2=true;
                // KOLMAS ANALYYSI MAX ALUE TRIGGERI
                if (triggerMaxValue>(float)sharedpreferences.getInt("FallDetectionAnalyse3LimitKey",0)) analyseBool3=true;

                // LISÄKRITEERI: kaikkien tulosten on ylitettävä vähimmäistaso
                double analyse1Limit=(float)sharedpreferences.getInt("FallDetectionAnalyse1LimitKey",0);
                // Together with the limit read just above, this gives the floors for the extra
                // rule below.
                double analyse2Limit=(float)sharedpreferences.getInt("FallDetectionAnalyse2LimitKey",0);

                // The extra rule needs all three results above a floor: 10% of limits 1 and 2, and
                // 5% above the trigger limit. Example: limits 20 and 3, result 1 = 8, result 2 =
                // 4, peak 60, trigger limit 30. The floors 2, 0.3 and 31.5 are all passed.
                if (sumMeanDiff*maxTriggerRatio>analyse1Limit*0.1
                 && sumDiffAbs/sum_diff_count>analyse2Limit*0.1
                 && triggerMaxValue>triggerLimit*1.05)
                    opinionBool1=true;

                // A fall is reported only when at least one analysis passes its full limit and the
                // floor rule holds. In the example, result 2 (4 > 3) passes, so it counts as a
                // fall. Status 4 hands the alarm over to mStatusChecker.
                if (analyseBool1 || analyseBool2 || analyseBool3) {
                    if (opinionBool1) {
                        doAlertOpenMainActivity();
                        Sub.addNotificationFall(getApplicationContext(), true);
                        editor.putInt("FallDetectioStatusKey", 4);
                        editor.putInt("FallDetectionAnalyseYesCounterKey", sharedpreferences.getInt("FallDetectionAnalyseYesCounterKey", 0) + 1);
                        editor.apply();
                        resultStr=resultStr+"\n*** KAATUMINEN ***";
                        if (analyseBool1) resultStr=resultStr+" (1)";
                        if (analyseBool2) resultStr=resultStr+" (2)";
                        if (analyseBool3) resultStr=resultStr+" (3)";
                    }
                    else {
                    resultStr=resultStr+"\nEI KAATUMINEN";
                    editor.putInt("FallDetectionAnalyseNoCounterKey", sharedpreferences.getInt("FallDetectionAnalyseNoCounterKey", 0) + 1);
                    editor.apply();
                    }
                }
                else {
                    resultStr=resultStr+"\nEI KAATUMINEN";
                    editor.putInt("FallDetectionAnalyseNoCounterKey", sharedpreferences.getInt("FallDetectionAnalyseNoCounterKey", 0) + 1);
                    editor.apply();
                }

                // nollaus...
                triggerMaxValue=0;

                Log.d("FallService: ", "Mean diff:"+resultStr);
                editor.putString("FallDetectionResultKey", resultStr);
                editor.apply();

                // State 4 blocks new triggers and ring buffer writes until the next status poll,
                // which can take up to 10 seconds.
                seq=4;
            }

        } // ON SENSOR CHANGED
    }; //KOKO LISTENER



    // Toistuva tilan tarkistus
    Runnable mStatusChecker = new Runnable() {
        // Runs every mInterval ms. While the stored status is 4, each poll either reminds or
        // escalates, counted by a timeout counter kept in preferences. Example with
        // counterBeforeAlarm=4: polls with counter 0 to 3 vibrate and notify, 4 alerts contact 1,
        // 5 alerts contact 2, 6 alerts contact 3, and 7 sets status 7.
        @Override
        public void run() {
            // analyysin jälkeen aloitetaan uusi tunnistus
            if (seq==4) seq=0;

            // LADATAAN ASETUKSET JOKA KERTA
            sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

            // odotetaanko kaatumisen kuittausta
            if (sharedpreferences.getInt("FallDetectioStatusKey", 0)==4){
                // HAKEE TIMEOUT LASKURIN JA KASVATTAA SITÄ
                timeoutCounter=sharedpreferences.getInt("FallDetectionTimeoutCounterKey",0);
                // Stores the incremented counter. The checks below use the value read before the
                // increment.
                editor.putInt("FallDetectionTimeoutCounterKey", timeoutCounter + 1);

                // During the reminder phase, all three alarm flags are cleared, so escalation
                // always starts from contact 1.
                if (timeoutCounter < counterBeforeAlarm) {
                    doAlert();
                    Sub.addNotificationFall(getApplicationContext(), true);
                    editor.putBoolean("FallDetectionAlarm1Key",false);
                    editor.putBoolean("FallDetectionAlarm2Key",false);
                    editor.putBoolean("FallDetectionAlarm3Key",false);
                    }
                else {
                    // Only one contact is alerted per poll: the first that is enabled and not yet
                    // flagged as alerted. Enable, SMS and call settings default to true when
                    // missing.
                    if (sharedpreferences.getBoolean("FallDetectionEnableAlarm1Key", true) && !sharedpreferences.getBoolean("FallDetectionAlarm1Key",false)) {
                        if (sharedpreferences.getBoolean("Ena1SMSKey", true)) sendSMSMessage(1);
                        if (sharedpreferences.getBoolean("Ena1CallKey", true)) callPhone(1);
                        editor.putBoolean("FallDetectionAlarm1Key",true);
                    }
                    else if (sharedpreferences.getBoolean("FallDetectionEnableAlarm2Key", true) && !sharedpreferences.getBoolean("FallDetectionAlarm2Key",false)) {
                        if (sharedpreferences.getBoolean("Ena2SMSKey", true)) sendSMSMessage(2);
                        if (sharedpreferences.getBoolean("Ena2CallKey", true)) callPhone(2);
                        editor.putBoolean("FallDetectionAlarm2Key",true);
                    }
                    else if (sharedpreferences.getBoolean("FallDetectionEnableAlarm3Key", true) && !sharedpreferences.getBoolean("FallDetectionAlarm3Key",false)) {
                        if (sharedpreferences.getBoolean("Ena3SMSKey", true)) sendSMSMessage(3);
                        if (sharedpreferences.getBoolean("Ena3CallKey", true)) callPhone(3);
                        editor.putBoolean("FallDetectionAlarm3Key",true);
                    }
                    else{
                        // kaikki hälytykset tehty
                        editor.putInt("FallDetectioStatusKey", 7);
                        // Once no contact is left, status 7 ends the loop at status 4 and the
                        // counter is reset for the next fall.
                        editor.putInt("FallDetectionTimeoutCounterKey", 0);
                    }
                }
                editor.apply();

                // screen on/off
                PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
                // isInteractive exists from API 20; older devices use isScreenOn. Toasts are shown
                // only when the screen is on.
                boolean screenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();

                // The SMS toast appears only on the first escalation poll, where the counter
                // equals counterBeforeAlarm.
                if (timeoutCounter == counterBeforeAlarm && screenOn) {
                    Toast.makeText(getApplicationContext(), "KAATUMIS-SMS LÄHETETTY!!!", Toast.LENGTH_LONG).show();
                }
                if (timeoutCounter <counterBeforeAlarm && screenOn) {
                    Toast.makeText(getApplicationContext(), "ODOTETAAN KAATUMISEN KUITTAUSTA!!", Toast.LENGTH_LONG).show();
                }
            }
        // Reposts itself after every run, whatever the status, which keeps the 10-second cycle
        // going until stopRepeatingTask removes it.
        mHandler.postDelayed(mStatusChecker,mInterval);
        }
    };



    /**
     * Runs the first check at once, on the caller's thread. That run posts the next one, so one
     * call starts the whole cycle.
     */
    void startRepeatingTask() {
        try {
            mStatusChecker.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes pending runs of mStatusChecker, which ends the self-reposting cycle.
     */
    void stopRepeatingTask() {
        try {
            mHandler.removeCallbacks(mStatusChecker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Vibration patterns list waits and buzzes in ms, with -1 meaning no repeat. Silent mode gives
     * one 100 ms buzz. Otherwise there is a 1000 ms buzz after a 100 ms wait.
     */
    protected void doAlert() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (sharedpreferences.getBoolean("SilentModeKey", true)) v.vibrate(new long[]{0, 100}, -1);
        else v.vibrate(new long[]{100, 1000, 100}, -1);
    }


    /**
     * Short vibration on each trigger: 100 ms in silent mode, otherwise 500 ms.
     */
    protected void doAlertTrigger() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (sharedpreferences.getBoolean("SilentModeKey", true)) v.vibrate(new long[]{0, 100}, -1);
        else v.vibrate(new long[]{0, 500}, -1);
    }

    /**
     * A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity. SINGLE_TOP reuses an
     * instance already at the top of the stack.
     */
    protected void doAlertOpenMainActivity() {
        Intent i = new Intent(this, FallDetectionActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }


    /**
     * Builds the alert text for contact 1, 2 or 3, optionally with a map query for the location,
     * and sends it as a multipart SMS. Any other index gives an empty number, so nothing is sent.
     */
    protected void sendSMSMessage(Integer i) {
        String phoneNo;
        Boolean ena_loc=false;
        switch (i){
            case 1:
                phoneNo=sharedpreferences.getString("Phone1Key","");
                ena_loc=sharedpreferences.getBoolean("Ena1LocKey",true);
                break;
            case 2:
                phoneNo=sharedpreferences.getString("Phone2Key","");
                ena_loc=sharedpreferences.getBoolean("Ena2LocKey",true);
                break;
            case 3:
                phoneNo=sharedpreferences.getString("Phone3Key","");
                ena_loc=sharedpreferences.getBoolean("Ena3LocKey",true);
                break;
            default:
                phoneNo="";
                break;
        }

        String message = "OLEN EHKÄ KAATUNUT! ";
        message += sharedpreferences.getString("messageKey","");

        double longitude = 0.0;
        double latitude = 0.0;

        DecimalFormat df = new DecimalFormat("#0.00000");

        // Lisätään sijainti sms-viestiin
        if (ena_loc) {

            // Errors from the location lookup are only printed, so the message still goes out with
            // the fallback coordinates below.
            try {
                // haetaan tämän hetken sijainti
                gps = new GPSTracker(FallService.this);
                // check if GPS enabled
                if (gps.canGetLocation()) {
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                } else {
                    // can't get location
                    // GPS or Network is not enabled
                    // Ask user to enable GPS/network in settings
                    gps.showSettingsAlert();
                }
                gps.stopUsingGPS();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // jos koordinaatit puuttuvat, käytetään viimeksi tallennettua sijaintia
            if (latitude == 0.0 || longitude == 0.0) {
                // If either coordinate is exactly 0.0, the last location stored as long bits in
                // preferences is used; with no stored location this stays 0.0.
                latitude = Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey", 0));
                longitude = Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey", 0));
            }
            // The Google Maps query expects a dot as decimal separator and an ASCII minus.
            message += " maps.google.com/maps?q=";
            // DecimalFormat follows the default locale, which may use a comma or a Unicode minus
            // sign. The replacements turn those into "." and "-" so the query stays parseable.
            message += df.format(latitude).replace(",", ".").replace("−", "-") + "," + df.format(longitude).replace(",", ".").replace("−", "-");
        }

        // No message is sent without the SEND_SMS permission or with a number of two characters or
        // fewer.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS)!= PackageManager.PERMISSION_GRANTED || phoneNo.length()<=2){
            // ei lupaa tai puhelinnumero puuttuu: viestiä ei lähetetä
        }
        else {

            // Send SMS
            SmsManager smsMan = SmsManager.getDefault();
            ArrayList<String> parts;

        // API 22+: tarkistetaan SIM-kortin tilaus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // From API 22, if reading the default subscription id throws, the SmsManager for
            // subscription id 1 is used instead.
            Log.d("FallService ", "Checking SubscriptionId");
            try {
                Log.d("FallService ", "SubscriptionId is " + smsMan.getSubscriptionId());
            } catch (Exception exp) {
                Log.d("FallService ", exp.getMessage());
                int SIM_id = 1;
                Log.d("FallService ", "Fixed SubscriptionId to" + String.valueOf(SIM_id));
                smsMan = SmsManager.getSmsManagerForSubscriptionId(SIM_id);
            }
         }
         // divideMessage splits text longer than one SMS into parts, which are sent together as
         // one multipart message.
         parts = smsMan.divideMessage(message);
         smsMan.sendMultipartTextMessage(phoneNo, null, parts, null, null);
         Log.d("FallService", "SMS sent to:" + phoneNo+": "+ message);
      }
    }



    /**
     * Starts a direct call to contact 1, 2 or 3. Nothing happens for an unknown index, a number of
     * two characters or fewer, or when CALL_PHONE is not granted.
     */
    protected void callPhone(Integer i) {
        String phoneNo="";
        switch (i){
            case 1:
                phoneNo=sharedpreferences.getString("Phone1Key","");
                break;
            case 2:
                phoneNo=sharedpreferences.getString("Phone2Key","");
                break;
            case 3:
                phoneNo=sharedpreferences.getString("Phone3Key","");
                break;
        }
        if (phoneNo.length()>2) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            String call="tel:"+phoneNo;
            intent.setData(Uri.parse(call));
            // Required because the activity is started from a Service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // soitetaan vain jos lupa on annettu
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent);
            Log.d("FallService","PHONE CALL "+call);
            }
            }
    }

    /**
     * Unregisters the accelerometer listener and stops the status cycle; otherwise sensor events
     * and the reposted checker would go on after the service is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Poistetaan listener käytöstä
        SensorManager sensorMan = (SensorManager)getSystemService(SENSOR_SERVICE);
        // The sensor is looked up again so unregistering is skipped on devices without an
        // accelerometer.
        sensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorMan.unregisterListener(AccListener,sensor);
            Log.d("FallService: ","unregisterListener: Accelorometer ");
        }
        // STOPS REPEATING TIMER
        stopRepeatingTask();
        Log.d("FallService: ","onDestroy");
    }

}
