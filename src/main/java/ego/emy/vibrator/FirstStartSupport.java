/*
 * Shows a first-launch hint: a hand image is added on top of the activity content and slides
 * across the screen in a loop. onStop cancels the animation, hides the image and calls
 * VibratorSharedPreferences.setPrefPowerOn. MainActivity creates this only when the power-on count
 * is zero, and calls onStop once the user scrolls toward the vibrator page.
 */
package ego.emy.vibrator;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.ContentFrameLayout;

class FirstStartSupport {
    private final ImageView img;
    private static ObjectAnimator supportPointer;

    FirstStartSupport(Context context, ContentFrameLayout window){
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // The hand sits at one fifth of the screen height, e.g. 400 px down on a 2000 px tall
        // display.
        screenHeight /= 5;

        img = new ImageView(context);
        img.setY(screenHeight);
        img.setX(100.0f);
        img.setScaleType(ImageView.ScaleType.MATRIX);
        img.setImageResource(R.drawable.hand);
        window.addView(img);

        // Hand sliding from right to left, hinting at the swipe gesture
        supportPointer = ObjectAnimator.ofFloat(img, "x", screenWidth - 150, -50.0f);
        // Each pass starts 150 px inside the right edge and ends 50 px past the left edge. It
        // restarts every 1200 ms with no limit until onStop cancels it.
        supportPointer.setRepeatMode(ObjectAnimator.RESTART);
        supportPointer.setRepeatCount(ObjectAnimator.INFINITE);
        supportPointer.setDuration(1200);
        supportPointer.start();
    }
    void onStop(Context context) {
        supportPointer.cancel();
        // The image stays in the layout; it is only made invisible, not removed.
        img.setVisibility(View.INVISIBLE);
        VibratorSharedPreferences.setPrefPowerOn(context.getApplicationContext());
    }

}
