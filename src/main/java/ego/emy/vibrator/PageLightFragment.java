/*
 * Flashlight page. Tapping the lamp image toggles the camera torch, with a green background when
 * lit and red when off. The settings image flips night mode. On API 23 and later the torch is
 * switched through CameraManager on the first listed camera; older devices open the legacy Camera
 * and set torch mode from worker threads. Switching on starts the ad timer, while switching off
 * may show the interstitial and the rating dialog. onPause and onStop release any legacy camera,
 * and onResume relights the torch if isLightOn is still set.
 */
package ego.emy.vibrator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class PageLightFragment extends Fragment {
    /**
     * Static, so the lit state outlives a recreated fragment. releaseCamera clears it only when a
     * legacy camera was held.
     */
    private static boolean isLightOn;
    private CameraManager camManager;

    private ImageView imageViewLight;

    /**
     * Used only below API 23. The parameters are fetched when lighting and reused when switching
     * off.
     */
    private Camera camera;
    private Camera.Parameters parameters = null;



    static PageLightFragment newInstance(){return new PageLightFragment();}
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View v = inflater.inflate(R.layout.light_fragment, null);
        imageViewLight = v.findViewById(R.id.imageViewLight);

        if(MainActivity.getNightMode(getResources()))
            imageViewLight.setImageResource(R.drawable.off_night);
        else
            imageViewLight.setImageResource(R.drawable.off);
        imageViewLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching on starts the ad timer. Switching off tries to show the ad and, after
                // more than three power-ons with no recorded rating, asks for one.
                if (!isLightOn) {
                    turnFlashlightOn();
                    MainActivity.startAdTimerShower();
                } else {
                    turnFlashlightOff();
                    // Red is set right away on switching off, whereas green is set only after a
                    // torch call succeeds.
                    imageViewLight.setBackgroundColor(Color.RED);
                    ((MainActivity)requireActivity()).showFullScreenAd();

                    if(VibratorSharedPreferences.getPrefCountPowerOn(getContext()) > 3 && !VibratorSharedPreferences.getPrefSetRating(getContext()))
                        MainActivity.askRating(getFragmentManager());
                }
            }
        });

        ImageView imageViewSet = v.findViewById(R.id.imageViewLightSetting);

        // The settings icon background is green in night mode and red in day mode, so it shows the
        // current mode.
        if(MainActivity.getNightMode(getResources())) {
            imageViewSet.setImageResource(R.drawable.setting1_night);
            imageViewSet.setBackgroundColor(Color.GREEN);
        }
        else{
            imageViewSet.setImageResource(R.drawable.setting1);
            imageViewSet.setBackgroundColor(Color.RED);
        }

        imageViewSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setNightMode relaunches through MainActivity.activity, so it is called only once
                // that field is set. It inverts the current mode.
                if(MainActivity.activity != null)
                    MainActivity.setNightMode(getContext(), !MainActivity.getNightMode(getResources()));
            }
        });

        return v;
    }

    private void turnFlashlightOn() {
        boolean isFlashAvailable = requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Keeps the screen on while the torch is lit; turnFlashlightOff clears this flag.
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Without a flash only the alert appears, so isLightOn stays false.
                if(!isFlashAvailable)
                    showCameraAlert();
                else{
                    camManager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
                    if(camManager != null) {
                        // Uses the first camera id the system lists.
                        String cameraId = camManager.getCameraIdList()[0];
                        camManager.setTorchMode(cameraId, true);
                        isLightOn = true;

                        imageViewLight.setBackgroundColor(Color.GREEN);
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            if(!isFlashAvailable)
                showCameraAlert();
            else{
                try{
                    // Camera.open() without an id opens the first back-facing camera.
                    camera = Camera.open();
                } catch(Exception e){
                    e.printStackTrace();
                    showCameraAlert();
                }
            }

            // Older devices: torch via the legacy camera preview, off the UI thread
            new Thread(new Runnable() {
                public void run() {
                    try {
                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();
                        // Set on the worker thread only after the preview starts. The colour
                        // change is posted to the UI thread because views may only be touched
                        // there.
                        isLightOn = true;

                        MainActivity.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                imageViewLight.setBackgroundColor(Color.GREEN);
                            }
                        });
                    }catch (Exception e){e.printStackTrace();}

                }
            }).start();
        }
    }

    private void turnFlashlightOff() {
        // Cleared before any camera call, so the page counts as off even if the calls below throw.
        isLightOn = false;
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                camManager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
                if(camManager != null) {
                    String cameraId = camManager.getCameraIdList()[0];
                    camManager.setTorchMode(cameraId, false);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // onPause or onStop may release the camera and set it to null on the UI thread
                    // at any point here; the failing call is caught.
                    try{
                        if (camera != null) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(parameters);
                            camera.stopPreview();
                        }
                    }catch(Exception e){e.printStackTrace();}
                }
            }).start();
        }
    }

    private void showCameraAlert(){
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.error_title)
                .setMessage(R.string.error_light_text)
                .setPositiveButton(R.string.exit_message, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Only the legacy path holds a Camera. With none held, isLightOn is left unchanged so that
     * onResume can relight a CameraManager torch.
     */
    private void releaseCamera(){
        if(camera != null){
            camera.release();
            camera = null;
            isLightOn = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both onPause and onStop call releaseCamera; the null check turns the second call into a
        // no-op.
        releaseCamera();
    }

    @Override
    public void onPause() {
        super.onPause();

        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relights the torch when the page resumes with isLightOn still true. turnFlashlightOn
        // also reapplies the keep-screen-on flag and the green background.
        if(isLightOn)
            turnFlashlightOn();
    }
}
