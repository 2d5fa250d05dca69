/*
 * Runs a repeating vibration on a worker thread while the service is started. onCreate picks the
 * waveform and repeat interval from PageVibratorFragment settings. Each onStartCommand starts a
 * VibratorRun thread that replays the waveform every time milliseconds until isVibrate turns
 * false. stopVibrator ends the loop, stops the service and cancels the vibrator. All state lives
 * in static fields shared by the service, its thread and callers.
 */
package ego.emy.vibrator;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class VibratorService extends Service {

    /**
     * Volatile so the loop thread sees a false written from another thread.
     */
    static volatile boolean isVibrate;
    static VibratorRun vr;
    static long time;
    static Vibrator vibrator;
    static long[] pattern;

    public VibratorService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (PageVibratorFragment.hasRnd) {
            // Random mode: pause1 is 200, 300 or 400 ms, pause2 100 or 200 ms, vibr 100 to 400 ms.
            // A zero initial delay means it vibrates for pause1 then rests for pause2, while vibr
            // only sets how often the loop restarts it.
            Random rnd = new Random();
            long pause1 = (rnd.nextInt(3) + 2) * 100;
            long pause2 = (rnd.nextInt(2) + 1) * 100;

            long vibr = (rnd.nextInt(4) + 1) * 100;

            pattern = new long[]{0, pause1, pause2};
            time = vibr;
        } else {
            // Off for pause, then on for vibrate; the loop waits their sum, so 500 and 300 replay
            // every 800 ms.
            pattern = new long[]{PageVibratorFragment.pause, PageVibratorFragment.vibrate};
            time = PageVibratorFragment.pause + PageVibratorFragment.vibrate;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        vr = new VibratorRun(startId);
        new Thread(vr).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseVibrator();
    }

    /**
     * Requires an earlier onStartCommand, since only that assigns vr.
     */
    public static void stopVibrator() {
        isVibrate = false;
        vr.stop();
    }

    void startVibratorO() {
        // Repeat index -1 plays the waveform once; the loop in run provides repetition.
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
    }

    @SuppressWarnings("deprecation")
    void startVibrator() {
        vibrator.vibrate(pattern, -1);
    }

    /**
     * The null check makes a second call, from stop and then onDestroy, do nothing.
     */
    private void releaseVibrator() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
            isVibrate = false;
        }
    }

    public class VibratorRun implements Runnable {

        int startId;

        VibratorRun(int startId) {
            this.startId = startId;
            vibrator = (Vibrator) Objects.requireNonNull(getApplicationContext()).getSystemService(Context.VIBRATOR_SERVICE);
        }

        @Override
        public void run() {
            if (vibrator.hasVibrator()) {
                isVibrate = true;
                MainActivity.startAdTimerShower();
                try {
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PageVibratorFragment.imageViewVibrator.setBackgroundColor(Color.GREEN);
                        }
                    });

                    while (isVibrate) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startVibratorO();
                        } else {
                            startVibrator();
                        }

                        TimeUnit.MILLISECONDS.sleep(time);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                MainActivity.activity.runOnUiThread(() -> PageVibratorFragment.showVibratorAlert());
            }
        }

        void stop() {
            // stopSelfResult stops the service only if startId is its latest start request.
            stopSelfResult(startId);
            releaseVibrator();
        }
    }

}
