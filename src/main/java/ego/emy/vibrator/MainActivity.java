/*
 * Hosts a two-page pager with the light page and the vibrator page, and runs the first-start hint,
 * the night-mode setting and interstitial ads. onCreate loads an ad and reapplies the stored night
 * mode if it differs, which relaunches the activity. It then sets up the pager and starts
 * DownloadRecommendedApp. The pages reach shared state through static members. activity is used
 * for dialogs and restarts. startTime and showAd are armed by startAdTimerShower when a page
 * switches on and consumed by showFullScreenAd when it switches off.
 */
package ego.emy.vibrator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import ego.emy.vibrator.Recomended.DownloadRecommendedApp;

public class MainActivity extends AppCompatActivity {
    PagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Static so that fragments and setNightMode can reach the running activity for dialogs and
     * relaunches.
     */
    static Activity activity;
    /**
     * Becomes true once the ad timer has run long enough, and is cleared only after an ad is
     * shown.
     */
    static boolean showAd;
    private InterstitialAd mInterstitialAd;
    boolean firstStart = false;
    private FirstStartSupport firstStartSupport;
    /**
     * Time of the last startAdTimerShower call in milliseconds; 0 means no timer is running.
     */
    private static long startTime;
    /**
     * The ad becomes due 4 s after startAdTimerShower.
     */
    private static final long millisecondsForShowAd = 4000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        loadAd();

        // Must be set before setNightMode below, which relaunches through this field.
        activity = this;

        // If the delegate's mode differs from the saved preference, setNightMode reapplies the
        // saved value, starts a new MainActivity and finishes this one. The rest of onCreate still
        // runs for this instance.
        if(getNightMode(getResources()) != VibratorSharedPreferences.getPrefNightMode(getApplicationContext())){
            setNightMode(getApplicationContext(), VibratorSharedPreferences.getPrefNightMode(getApplicationContext()));
        }

        // A count of zero shows the swipe hint, and setPrefPowerOn is deferred to
        // FirstStartSupport.onStop. Any other count calls setPrefPowerOn right away.
        if(VibratorSharedPreferences.getPrefCountPowerOn(getApplicationContext()) == 0){
            firstStart = true;

            // android.R.id.content is the content frame the hint image is added to.
            firstStartSupport = new FirstStartSupport(this, getWindow().getDecorView().findViewById(android.R.id.content));
        }
        else
            VibratorSharedPreferences.setPrefPowerOn(getApplicationContext());

        viewPager = findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Page 1 is the vibrator page; scrolling toward it ends the hint. onPageScrolled
                // fires repeatedly, so firstStart is cleared to run onStop only once.
                if(position == 1 && firstStart && firstStartSupport != null){
                    firstStartSupport.onStop(MainActivity.this);
                    firstStart = false;
                }
            }
            public void onPageScrollStateChanged(int state) {

            }
            public void onPageSelected(int position) {

            }
        });

        // Page 0 is the light page and page 1 the vibrator page, as getItem maps them.
        pagerAdapter = new VibratorFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        DownloadRecommendedApp downloadApp = new DownloadRecommendedApp(this, this.getWindow().getDecorView().getRootView());
        downloadApp.execute();
    }

    /**
     * Requests an interstitial using the ad unit id from resources. On success it stores the ad
     * and attaches callbacks that request the next ad after a dismissal, a failed show or a show.
     * On failure the field is cleared, so showFullScreenAd shows nothing.
     */
    private void loadAd(){

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getResources().getString(R.string.ad_full_screen), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        loadAd();
                        Log.d("TAG", "The ad was dismissed.");
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        loadAd();
                        Log.d("TAG", "The ad failed to show.");
                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as the ad is shown because an interstitial object is
                        // single-use. The loadAd call replaces it when the next one arrives.
                        mInterstitialAd = null;
                        loadAd();
                        Log.d("TAG", "The ad was shown.");
                    }
                });
                Log.i("TAG", "onAdLoaded");
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("TAG", loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Shows the interstitial only when one is loaded and the ad is due. Example:
     * startAdTimerShower at t=10000 ms, then this call at t=15000 ms. Since 10000+4000 < 15000,
     * startTime resets to 0 and showAd becomes true. At t=12000 ms nothing would be due. If no ad
     * is loaded, showAd stays true, so a later call shows the ad once one arrives.
     */
    void showFullScreenAd(){
        // The ad becomes due once the timer started by startAdTimerShower has run long enough
        if(startTime != 0 && (startTime + millisecondsForShowAd) < System.currentTimeMillis()){
            startTime = 0;
            showAd = true;
        }
        if (mInterstitialAd != null && showAd) {
            mInterstitialAd.show(this);
            showAd = false;
        }
        else
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
    }

    /**
     * Each call restarts the timer, so only the latest switch-on counts.
     */
    public static void startAdTimerShower(){
        startTime = System.currentTimeMillis();
    }

    /**
     * Each call creates a new dialog and shows it under the tag "rating".
     */
    static void askRating(FragmentManager manager){
        DialogRating dialogRating = new DialogRating();
        dialogRating.show(manager, "rating");
    }

    /**
     * Sets the app-wide delegate mode and saves it. It then starts a fresh MainActivity and
     * finishes the current one through the static activity field, so that field must already be
     * set.
     */
    static void setNightMode(Context context, boolean isNight){
        if(isNight)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        VibratorSharedPreferences.setPrefNightMode(context, isNight);

        activity.startActivity(new Intent(context, MainActivity.class));
        activity.finish();
    }

    /**
     * The explicit YES and NO delegate modes decide directly. Any other mode falls back to the
     * night bit of the current configuration.
     */
    static boolean getNightMode(Resources res){
        int nightModeFlags = AppCompatDelegate.getDefaultNightMode();
        switch (nightModeFlags) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                return true;
            case AppCompatDelegate.MODE_NIGHT_NO:
                return false;
            default:
                return (res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    public static class VibratorFragmentPagerAdapter extends FragmentPagerAdapter {

        VibratorFragmentPagerAdapter(FragmentManager fragmentManager) {
            // With this behaviour only the visible page reaches the resumed state. Each page's
            // onPause and onResume therefore run as the user pages between them.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        @NonNull
        public Fragment getItem(int index) {
            // Any index other than 1 yields the light page; getCount limits indices to 0 and 1.
            if (index == 1)
                return PageVibratorFragment.newInstance();
            else
                return PageLightFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
