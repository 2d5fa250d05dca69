/*
 * Vibrator page. The main image starts or stops VibratorService. A settings panel slides down with
 * two seek bars, for vibration and pause lengths, and a switch for random mode. The settings live
 * in static package-visible fields (vibrate, pause, hasRnd). Any change to them while vibrating
 * stops the service. Stopping colours the image red, may show the interstitial and may ask for a
 * rating. showVibratorAlert is a static helper that shows an error dialog through
 * MainActivity.activity.
 */
package ego.emy.vibrator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class PageVibratorFragment extends Fragment {
    static ImageView imageViewVibrator;
    static ImageView imageViewVibratorSetting;
    /**
     * False while the settings panel animates, so taps on the settings icon are ignored until the
     * slide ends.
     */
    private boolean canClick;

    /**
     * Random mode flag; vibrate and pause below hold milliseconds at 10 ms per seek bar step.
     */
    static boolean hasRnd;
    static long pause;
    static long vibrate;
    /**
     * True while the panel is open. It is reset on each view creation to match the hidden panel.
     */
    private static boolean hasSetting;

    private SeekBar seekBarVibrator;
    private SeekBar seekBarPause;
    private Switch rndSwitch;
    private ConstraintLayout settingFrame;
    private Intent intent;
    /**
     * Full display height in pixels; the panel slides between minus half of it and 0.
     */
    private int screenHeight;

    static Fragment newInstance(){return new PageVibratorFragment();}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        @SuppressLint("InflateParams")
        View v = inflater.inflate(R.layout.vibrator_fragment, null);

        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;

        // Each new view starts in random mode with the panel closed, whatever the earlier static
        // values were.
        hasRnd = true;
        hasSetting = false;

        intent = new Intent(getContext(), VibratorService.class);

        imageViewVibrator = v.findViewById(R.id.imageViewVibrator);
        if(MainActivity.getNightMode(getResources()))
            imageViewVibrator.setImageResource(R.drawable.off_night);
        else
            imageViewVibrator.setImageResource(R.drawable.off);
        imageViewVibrator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VibratorService.isVibrate decides the toggle, so the tap follows the service's
                // state rather than a local flag.
                if(!VibratorService.isVibrate)
                    startVibrator();
                else {
                    stopVibrator();
                    // After more than three power-ons with no recorded rating, each stop asks for
                    // a rating.
                    if(VibratorSharedPreferences.getPrefCountPowerOn(getContext()) > 3 && !VibratorSharedPreferences.getPrefSetRating(getContext()))
                        MainActivity.askRating(getFragmentManager());
                }
            }
        });

        canClick = true;

        imageViewVibratorSetting = v.findViewById(R.id.imageViewVibratorSetting);

        if(MainActivity.getNightMode(getResources()))
            imageViewVibratorSetting.setImageResource(R.drawable.setting2_night);
        else
            imageViewVibratorSetting.setImageResource(R.drawable.setting2);

        imageViewVibratorSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(canClick) {
                    if(!hasSetting)
                        showSetting();
                    else
                        hideSetting();
                }
            }
        });


        settingFrame = v.findViewById(R.id.settingLayout);
        settingFrame.setVisibility(View.GONE);

        seekBarVibrator = v.findViewById(R.id.seekBarVibrator);
        seekBarVibrator.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // E.g. progress 25 gives 250 ms.
                vibrate = progress * 10L;
                // Moving either bar leaves random mode. If the switch was checked, unchecking it
                // fires its listener, which stops a running vibration.
                offVibratorRandom();
                // A zero vibration length switches back to random mode
                if(progress == 0) {
                    hasRnd = true;
                    rndSwitch.setChecked(true);
                }
                // Stops a running vibration; the user starts it again by tapping the image.
                changeVibrator();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarPause = v.findViewById(R.id.seekBarPause);
        seekBarPause.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pause = progress * 10L;
                offVibratorRandom();
                changeVibrator();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rndSwitch = v.findViewById(R.id.switchRandom);
        rndSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton cb, boolean isCheck){
                if(isCheck)
                    hasRnd = true;
                else {
                    // Turning random mode off needs a nonzero vibration length, so a zero bar is
                    // moved to 10 (100 ms). Both fixed values are then reread from the bars.
                    if(seekBarVibrator.getProgress() == 0)
                        seekBarVibrator.setProgress(10);
                    hasRnd = false;
                    pause = seekBarPause.getProgress() * 10L;
                    vibrate = seekBarVibrator.getProgress() * 10L;
                }
                // Any change of the switch stops a running vibration.
                stopVibrator();
            }
        });

        return v;
    }

    private void showSetting(){
        // (-screenHeight) >> 1 is half the height above the top edge, e.g. -1000 for a 2000 px
        // display. The panel slides down to y 0 over 500 ms at a constant speed.
        ObjectAnimator moveSettingFrame = ObjectAnimator.ofFloat(settingFrame, "y", -screenHeight >> 1, 0);
        moveSettingFrame.setDuration(500);
        moveSettingFrame.setInterpolator(new LinearInterpolator());
        moveSettingFrame.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {
                canClick = false;
                // Made visible when the slide starts so the motion can be seen.
                settingFrame.setVisibility(View.VISIBLE);
                imageViewVibratorSetting.setBackgroundColor(Color.GREEN);
            }
            public void onAnimationEnd(Animator animator) {
                hasSetting = true;
                canClick = true;
            }
            public void onAnimationCancel(Animator animator) {

            }
            public void onAnimationRepeat(Animator animator) {

            }
        });

        moveSettingFrame.start();
    }

    private void hideSetting(){
        ObjectAnimator moveSettingFrame = ObjectAnimator.ofFloat(settingFrame, "y", 0, -screenHeight >> 1);
        moveSettingFrame.setDuration(500);
        moveSettingFrame.setInterpolator(new LinearInterpolator());
        moveSettingFrame.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {
                canClick = false;
                imageViewVibratorSetting.setBackgroundColor(Color.RED);
            }
            public void onAnimationEnd(Animator animator) {
                // Hidden only after sliding out, so the motion stays visible.
                settingFrame.setVisibility(View.GONE);
                hasSetting = false;
                canClick = true;
            }
            public void onAnimationCancel(Animator animator) {

            }
            public void onAnimationRepeat(Animator animator) {

            }
        });

        moveSettingFrame.start();
    }

    private void changeVibrator(){
        if(VibratorService.isVibrate)
            stopVibrator();
    }

    private void stopVibrator(){
        // Does nothing when the service is not vibrating, so repeated calls from the bars and the
        // switch stop the service and try the ad at most once.
        if(VibratorService.isVibrate) {
            VibratorService.stopVibrator();
            requireContext().stopService(intent);

            imageViewVibrator.setBackgroundColor(Color.RED);
            ((MainActivity) requireActivity()).showFullScreenAd();
        }
    }

    private void startVibrator(){
        // Only starts the service; unlike stopVibrator, no colour is set here.
        requireContext().startService(intent);
    }

    private void offVibratorRandom(){
        hasRnd = false;
        rndSwitch.setChecked(false);
    }

    static void showVibratorAlert(){
        // Uses the static activity so that no fragment instance is needed; nothing is shown before
        // an activity exists.
        if(MainActivity.activity != null)
            new AlertDialog.Builder(MainActivity.activity)
                    .setTitle(R.string.error_title)
                    .setMessage(R.string.error_vibrator_text)
                    .setPositiveButton(R.string.exit_message, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
    }
}
