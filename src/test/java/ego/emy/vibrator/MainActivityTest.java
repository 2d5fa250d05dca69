/*
 * Robolectric tests that run MainActivity through its lifecycle and check what a user sees and
 * what gets saved: the two pages, night mode, the torch, the vibrator service, the settings panel,
 * interstitial timing, the rating dialog, the first-start hand and the recommended-app strip.
 * Before each test, @Before puts the static flags and default preferences back to a known state,
 * because Robolectric keeps statics alive between tests. Each test sets up preferences, device
 * features and resolvable intents first and only then starts the activity, since the activity
 * reads them when it is created. The helpers then click views, advance the main looper and read
 * shadows to see the results.
 */
package ego.emy.vibrator;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import catalog.CatalogServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1–9, each driven from MainActivity as the host starts it; job 9 from the catalog stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The one application for the test: preferences, system services and the shadows that record
     * started activities and services all come from it, so setup helpers must use this same
     * instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetAppState() throws Exception {
        // The app and AppCompat keep state in statics, which outlive a test in Robolectric's sandbox.
        staticField(PageLightFragment.class, "isLightOn").set(null, false);
        // Without this, a test that saved night mode would leave MODE_NIGHT_YES in force, and the
        // next test's activity would finish and restart itself on create.
        staticField(AppCompatDelegate.class, "sDefaultNightMode").set(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ((Collection<?>) staticField(AppCompatDelegate.class, "sActivityDelegates").get(null)).clear();
        // Both app flags are static, so they are set back to false so that each test starts with
        // the vibrator off.
        VibratorService.isVibrate = false;
        MainActivity.showAd = false;
        // commit() writes synchronously, so the clear is done before the test body reads or writes
        // any preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity is fully shown;
     * anything it reads on create must be arranged before this call.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Raises the saved start count to mimic earlier launches; for example, countStarts(1) followed
     * by start() is expected to leave a count of 2.
     */
    private void countStarts(int starts) {
        for (int i = 0; i < starts; i++)
            VibratorSharedPreferences.setPrefPowerOn(app);
    }

    /**
     * Declares the flash feature and registers camera "0" with default characteristics so the
     * light page finds a torch; callers do this before start() and read torch mode through the
     * returned manager's shadow.
     */
    private CameraManager deviceWithFlash() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        return cameras;
    }

    /**
     * The cast assumes a ColorDrawable; a view with no background throws, which is why
     * startVibrator's wait checks for null first.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Moves the main looper's fake clock forward by millis, running every delayed post that falls
     * due in that span, such as animations and timers.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the service's thread, running what it posts to the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 10 ms apart (about 3 s of wall time), idling the main looper each
        // round so that work the service thread posts there gets run.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition is still false after the last round, the test fails here instead of
        // going on with stale state.
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the vibrator image and runs the service it starts the way Android does. */
    private void startVibrator(MainActivity activity) throws InterruptedException {
        ImageView vibrator = activity.findViewById(R.id.imageViewVibrator);
        // Robolectric only records the startService intent; it does not create the service.
        vibrator.performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(VibratorService.class.getName(), intent.getComponent().getClassName());
        // Builds the service from the recorded intent and delivers it with flags 0 and startId 1,
        // as the system would.
        Robolectric.buildService(VibratorService.class, intent).create().startCommand(0, 1);
        // Returns once the image turns green, so callers can assert on vibration right away.
        waitFor(() -> vibrator.getBackground() != null && background(vibrator) == Color.GREEN);
    }

    /** A device with no store app: only the store's web page for this package can be opened. */
    private Intent onlyABrowserTakes(String packageName) {
        // The store's web address for the package, the only intent this helper makes resolvable.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Maps that exact web intent to a made-up browser activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With this on, startActivity throws ActivityNotFoundException for any intent that nothing
        // resolves, so a market: URI fails and only the web intent can be opened.
        shadowOf(app).checkActivities(true);
        return web;
    }

    /**
     * Collects the messages logged under tag "TAG", where the ad load and show events are expected
     * to appear.
     */
    private static List<String> adLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG"))
            messages.add(item.msg);
        return messages;
    }

    private static String alertMessage() {
        // Reads the newest dialog and throws if none has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startOpensLightAndVibratorPagesCountsTheStartAndLoadsAnAd() {
        // One earlier start plus this one is why the count is expected to be 2 below.
        countStarts(1);
        MainActivity activity = start();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(2, pages.getCount());
        assertTrue(pages.getItem(0) instanceof PageLightFragment);
        assertTrue(pages.getItem(1) instanceof PageVibratorFragment);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, VibratorSharedPreferences.getPrefCountPowerOn(app));
        // InterstitialAd.load as shown here calls onAdLoaded at once, so the load shows up in the
        // log before start() returns.
        assertTrue(adLog().contains("onAdLoaded"));
    }

    @Test
    public void startRestartsInTheSavedNightMode() {
        VibratorSharedPreferences.setPrefNightMode(app, true);
        // Only create() runs, because with night mode saved the activity sets the mode, finishes
        // and starts a fresh MainActivity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lightTapsToggleTheTorchAndItIsRelitOnResume() throws Exception {
        CameraManager cameras = deviceWithFlash();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView light = controller.get().findViewById(R.id.imageViewLight);

        light.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(Color.GREEN, background(light));

        // The torch is turned off behind the app's back to prove that the pause and resume below
        // turn it back on.
        cameras.setTorchMode("0", false);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        controller.pause().resume();
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        light.performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(Color.RED, background(light));
    }

    @Test
    public void lightOnADeviceWithoutFlashShowsTheError() {
        // No deviceWithFlash call here, so there is no flash feature and no camera.
        MainActivity activity = start();
        ImageView light = activity.findViewById(R.id.imageViewLight);

        light.performClick();
        assertEquals(activity.getString(R.string.error_light_text), alertMessage());
        // No background is set, which shows that a failed toggle leaves the view unmarked.
        assertNull(light.getBackground());
    }

    @Test
    public void nightSettingFlipsTheModeSavesItAndRestartsWithNightImages() {
        MainActivity activity = start();
        ImageView light = activity.findViewById(R.id.imageViewLight);
        // A fresh start uses the day image, so the change checked later comes from the saved mode.
        assertEquals(R.drawable.off, shadowOf(light.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.imageViewLightSetting).performClick();
        assertTrue(VibratorSharedPreferences.getPrefNightMode(app));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The second start reads the saved night mode; the night default was already applied, so
        // this time it does not restart itself.
        MainActivity night = start();
        assertFalse(night.isFinishing());
        ImageView nightLight = night.findViewById(R.id.imageViewLight);
        assertEquals(R.drawable.off_night, shadowOf(nightLight.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void vibratorTapStartsTheServiceThatVibratesUntilTheNextTap() throws Exception {
        MainActivity activity = start();
        Vibrator vibrator = app.getSystemService(Vibrator.class);

        startVibrator(activity);
        assertTrue(shadowOf(vibrator).isVibrating());

        ImageView image = activity.findViewById(R.id.imageViewVibrator);
        // A second tap while vibrating stops it: the flag clears, the image turns red and a stop
        // of VibratorService is recorded.
        image.performClick();
        assertFalse(VibratorService.isVibrate);
        assertEquals(Color.RED, background(image));
        assertEquals(VibratorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void vibratorOnADeviceWithoutOneShowsTheError() throws Exception {
        // Reports no vibrator, so the service fails on its worker thread.
        shadowOf(app.getSystemService(Vibrator.class)).setHasVibrator(false);
        MainActivity activity = start();

        activity.findViewById(R.id.imageViewVibrator).performClick();
        Robolectric.buildService(VibratorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The error dialog is posted from the service thread, so the test polls instead of
        // asserting straight away.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.error_vibrator_text), alertMessage());
        assertFalse(VibratorService.isVibrate);
    }

    @Test
    public void settingsPanelSetsPulseAndPauseForTheNextStartAndRandomSwitchesBack() throws Exception {
        MainActivity activity = start();
        View setting = activity.findViewById(R.id.imageViewVibratorSetting);
        View panel = activity.findViewById(R.id.settingLayout);
        SeekBar pulse = activity.findViewById(R.id.seekBarVibrator);
        SeekBar pause = activity.findViewById(R.id.seekBarPause);
        Switch random = activity.findViewById(R.id.switchRandom);
        Vibrator vibrator = app.getSystemService(Vibrator.class);

        setting.performClick();
        // 600 ms lets the panel's show animation finish before visibility is checked.
        idle(600);
        assertEquals(View.VISIBLE, panel.getVisibility());

        startVibrator(activity);
        // Moving a slider while vibrating is expected to stop the vibration, as the next two
        // asserts check.
        pulse.setProgress(30);
        assertFalse(VibratorService.isVibrate);
        assertEquals(Color.RED, background(activity.findViewById(R.id.imageViewVibrator)));
        pause.setProgress(20);
        assertFalse(random.isChecked());

        startVibrator(activity);
        // The expected pattern is progress times 10: pause 20 gives 200 ms off, then pulse 30
        // gives 300 ms on.
        assertArrayEquals(new long[]{200, 300}, shadowOf(vibrator).getPattern());
        // Stops vibrating so that the next startVibrator tap starts the service instead of
        // stopping it.
        activity.findViewById(R.id.imageViewVibrator).performClick();

        random.setChecked(true);
        startVibrator(activity);
        // With random on, only the pattern length of 3 is checked, since the values are not fixed.
        assertEquals(3, shadowOf(vibrator).getPattern().length);
        activity.findViewById(R.id.imageViewVibrator).performClick();

        setting.performClick();
        idle(600);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void switchingOffShowsTheInterstitialOnlyFourSecondsAfterSwitchingOn() {
        deviceWithFlash();
        MainActivity activity = start();
        ImageView light = activity.findViewById(R.id.imageViewLight);

        light.performClick();
        // Only 3000 ms pass between switching on and switching off, under the threshold, so no
        // interstitial is expected.
        idle(3000);
        ShadowLog.clear();
        light.performClick();
        assertFalse(adLog().contains("The ad was shown."));

        light.performClick();
        // 4100 ms is past the 4 s mark, so switching off now shows the ad; the log was cleared
        // just before, so it must hold exactly these two messages in this order.
        idle(4100);
        ShadowLog.clear();
        light.performClick();
        assertEquals(List.of("onAdLoaded", "The ad was shown."), adLog());
    }

    /**
     * One on/off cycle with no clock advance, followed by an idle so that any dialog posted to the
     * main looper is shown.
     */
    private void switchLightOnAndOff(MainActivity activity) {
        ImageView light = activity.findViewById(R.id.imageViewLight);
        light.performClick();
        light.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        // Clicks the given button on the newest dialog, then idles so the click's work runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratingIsAskedAfterThreeStartsUntilOneIsGiven() {
        deviceWithFlash();
        countStarts(2);
        // Two saved starts plus this one make a count of 3, and no dialog is expected yet.
        MainActivity early = start();
        switchLightOnAndOff(early);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // This start brings the count to 4, and the dialog now appears after a cycle.
        MainActivity activity = start();
        switchLightOnAndOff(activity);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.askRating), shadowOf(asked).getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(asked.isShowing());
        // Declining closes the dialog without opening anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        switchLightOnAndOff(activity);
        // Declining does not stop the request: the next cycle builds a new dialog.
        assertNotEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=ego.emy.vibrator"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(VibratorSharedPreferences.getPrefSetRating(app));

        AlertDialog rated = ShadowAlertDialog.getLatestAlertDialog();
        switchLightOnAndOff(activity);
        // Once a rating is saved, a cycle shows no new dialog, so the newest one is still the
        // last.
        assertSame(rated, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingOpensTheWebPageWhenNoStoreAppTakesIt() {
        deviceWithFlash();
        // Three saved starts plus this one make 4, enough for the dialog on the first cycle.
        countStarts(3);
        Intent web = onlyABrowserTakes("ego.emy.vibrator");
        MainActivity activity = start();

        switchLightOnAndOff(activity);
        press(AlertDialog.BUTTON_POSITIVE);
        // The market: URI cannot be resolved, so the opened intent is the store's web page.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(VibratorSharedPreferences.getPrefSetRating(app));
    }

    @Test
    public void firstStartSweepsTheHandUntilTheVibratorPageIsReached() {
        MainActivity activity = start();
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // The hand is expected to be the last child added to the content view.
        ImageView hand = (ImageView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(R.drawable.hand, shadowOf(hand.getDrawable()).getCreatedFromResId());
        // On a first start the count stays 0 until the vibrator page is reached.
        assertEquals(0, VibratorSharedPreferences.getPrefCountPowerOn(app));

        // The animator has taken the hand from where it was put (x = 100).
        assertNotEquals(100f, hand.getX(), 1f);

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // Idling runs the page-change callback that hides the hand and saves the first start.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, hand.getVisibility());
        assertEquals(1, VibratorSharedPreferences.getPrefCountPowerOn(app));
    }

    /** Waits until the download task has ended, then runs what it posted to the main looper. */
    static void waitForDownload() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countDown runs only after the
        // queued download task ends.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails after 20 s if the download never ends; the idle after it runs the results the task
        // posted back.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Slot 0 shows the resources numbered 3, slots 1 and 2 those numbered 1 and 2. */
    private static void assertDefaultsShown(MainActivity activity) {
        assertEquals(activity.getString(R.string.recommended_app3), name(activity, R.id.name_app0_list));
        assertEquals(activity.getString(R.string.recommended_app1), name(activity, R.id.name_app1_list));
        assertEquals(activity.getString(R.string.recommended_app2), name(activity, R.id.name_app2_list));
    }

    private static void tap(MainActivity activity, int id) {
        long now = SystemClock.uptimeMillis();
        // Sends only an ACTION_UP at (0,0) with the current uptime and no ACTION_DOWN, dispatched
        // straight to the view.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void stripShowsTheDefaultsThenTheCatalogAndTapsOpenItsStorePages() throws Exception {
        // The server stays up across tests; a later serve only changes the folder it reads from.
        CatalogServer.serve("stubs/catalog/www");
        // Only create() runs, so the strip is checked before any download has begun.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertDefaultsShown(activity);

        // The remaining lifecycle steps start the catalog download that waitForDownload then waits
        // for.
        controller.start().resume().visible();
        waitForDownload();
        assertEquals("Stopwatch", name(activity, R.id.name_app0_list));
        assertEquals("Metronome", name(activity, R.id.name_app1_list));
        assertEquals("Ruler", name(activity, R.id.name_app2_list));
        ImageView icon = activity.findViewById(R.id.icon_recommend_list0);
        // The served icon's first pixel must match, which proves that the downloaded bitmap
        // replaced the default image.
        assertEquals(0xFFFDD835, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0));

        tap(activity, R.id.icon_recommend_group0);
        assertEquals(Uri.parse("market://details?id=ego.emy.stopwatch"), shadowOf(app).getNextStartedActivity().getData());

        Intent web = onlyABrowserTakes("ego.emy.ruler");
        // This time the market: URI is unresolvable, so tapping the third slot opens its web page.
        tap(activity, R.id.icon_recommend_group2);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void catalogWithoutThisAppLeavesTheDefaults() throws Exception {
        File folder = Files.createTempDirectory("catalog").toFile();
        // The catalog lists only another package, so this app finds no entry of its own.
        Files.write(new File(folder, "recommendedApp.json").toPath(),
                "{\"other.app\": [{\"name\": \"Other\", \"icon\": \"https://catalog.example/none.png\", \"package\": \"other.app\"}]}".getBytes());
        CatalogServer.serve(folder.getPath());
        MainActivity activity = start();

        waitForDownload();
        // With no entry for this package, the downloaded catalog changes none of the three slots.
        assertDefaultsShown(activity);
    }
}
