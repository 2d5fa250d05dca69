/*
 * Fills three recommended-app slots (name, icon and tap target) in a given view, first from
 * bundled resources and then from a JSON catalog fetched on a background thread. The constructor
 * finds the views, seeds the shared recommendedApps list and draws it at once. doInBackground
 * downloads and parses the catalog, and publishProgress hands each parsed entry to
 * onProgressUpdate, which draws it on the UI thread and replaces the matching list slot. Touches
 * on the three groups read that same list, so a tap opens whichever entry currently fills its
 * slot.
 */
package ego.emy.vibrator.Recomended;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ego.emy.vibrator.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRecommendedApp extends AsyncTask<Void, RecommendedApp, List<RecommendedApp>> implements View.OnTouchListener {
    /**
     * Holds three entries, one per slot; onProgressUpdate only replaces items, so indexes 0 to 2
     * stay valid.
     */
    private final List<RecommendedApp> recommendedApps;
    /**
     * Weak references let the task outlive the screen without keeping the context or views alive;
     * get() returns null once they are collected.
     */
    private final WeakReference<Context> context;
    WeakReference<ImageView> imgApp1;
    WeakReference<ImageView> imgApp2;
    WeakReference<ImageView> imgApp3;

    WeakReference<TextView> nameApp1;
    WeakReference<TextView> nameApp2;
    WeakReference<TextView> nameApp3;

    WeakReference<ConstraintLayout> iconView0;
    WeakReference<ConstraintLayout> iconView1;
    WeakReference<ConstraintLayout> iconView2;

    /**
     * Dereferences the weak references without checks, so it relies on the views still being
     * reachable, as they are right after construction.
     */
    void notifyRecommendedApp(){
        nameApp1.get().setText(recommendedApps.get(0).getName());
        nameApp2.get().setText(recommendedApps.get(1).getName());
        nameApp3.get().setText(recommendedApps.get(2).getName());

        imgApp1.get().setImageBitmap(recommendedApps.get(0).getIcon());
        imgApp2.get().setImageBitmap(recommendedApps.get(1).getIcon());
        imgApp3.get().setImageBitmap(recommendedApps.get(2).getIcon());
    }
    /**
     * Must run on the UI thread, since it sets touch listeners and draws the default entries
     * immediately.
     */
    public DownloadRecommendedApp(Context context, View view) {
        this.context = new WeakReference<>(context);

        recommendedApps = createRecommendedAppList(context);

        iconView0 = new WeakReference<>(view.findViewById(R.id.icon_recommend_group0));
        iconView1 = new WeakReference<>(view.findViewById(R.id.icon_recommend_group1));
        iconView2 = new WeakReference<>(view.findViewById(R.id.icon_recommend_group2));

        iconView0.get().setOnTouchListener(this);
        iconView1.get().setOnTouchListener(this);
        iconView2.get().setOnTouchListener(this);

        imgApp1 = new WeakReference<>(view.findViewById(R.id.icon_recommend_list0));
        imgApp2 = new WeakReference<>(view.findViewById(R.id.icon_recommend_list1));
        imgApp3 = new WeakReference<>(view.findViewById(R.id.icon_recommend_list2));

        nameApp1 = new WeakReference<>(view.findViewById(R.id.name_app0_list));
        nameApp2 = new WeakReference<>(view.findViewById(R.id.name_app1_list));
        nameApp3 = new WeakReference<>(view.findViewById(R.id.name_app2_list));

        notifyRecommendedApp();
    }

    /**
     * Uses the array keyed by the host app's package name and gives each entry its array index as
     * position. An IOException or JSONException, including a missing name, icon or package key,
     * ends the loop and returns the entries collected so far; an empty body yields an empty list.
     */
    @Override
    protected List<RecommendedApp> doInBackground(Void... voids) {
        List<RecommendedApp> recommendedAppsSub = new ArrayList<>();
        try {
            String json = getResponseFromURL(new URL("https://catalog.example/recommendedApp.json"));

            if (json != null) {
                JSONArray array = new JSONObject(json).getJSONArray(context.get().getPackageName());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject app = array.getJSONObject(i);

                    String nameApp = app.getString("name");
                    String iconApp = app.getString("icon");
                    String referenceApp = app.getString("package");

                    // Each icon is a blocking download on this background thread, finished before
                    // its entry is published.
                    RecommendedApp recoApp = new RecommendedApp(i, nameApp, referenceApp, downloadIcon(iconApp));
                    Log.d("TAG", "doInBackground: " + nameApp);
                    publishProgress(recoApp);
                    recommendedAppsSub.add(recoApp);
                }
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return recommendedAppsSub;
    }

    /**
     * Routes an entry by position: 1 and 2 go to the second and third slots, anything else to the
     * first. With four array entries, position 3 lands in slot 0 after position 0. The null checks
     * skip collected views, but the list slot is still replaced.
     */
    @Override
    protected void onProgressUpdate(RecommendedApp... values) {
        super.onProgressUpdate(values);

        switch (values[0].getPos()){
            case 1:
                if (nameApp2.get() != null) nameApp2.get().setText(values[0].getName());
                if(imgApp2.get() != null) imgApp2.get().setImageBitmap(values[0].getIcon());
                recommendedApps.set(1, values[0]);
                break;

            case 2:
                if (nameApp3.get() != null) nameApp3.get().setText(values[0].getName());
                if(imgApp3.get() != null) imgApp3.get().setImageBitmap(values[0].getIcon());
                recommendedApps.set(2, values[0]);
                break;

            default:
                if (nameApp1.get() != null) nameApp1.get().setText(values[0].getName());
                if(imgApp1.get() != null) imgApp1.get().setImageBitmap(values[0].getIcon());
                recommendedApps.set(0, values[0]);
                break;
        }
    }

    /**
     * The returned list is not used; onProgressUpdate has already updated the slots.
     */
    @Override
    protected void onPostExecute(List<RecommendedApp> recommendedApps) {
        super.onPostExecute(recommendedApps);
    }

    /**
     * Offline defaults: slot 0 takes the recommended_app3 resources, slots 1 and 2 take
     * recommended_app1 and recommended_app2.
     */
    private List<RecommendedApp> createRecommendedAppList(Context context){
        List<RecommendedApp> recommendedAppsSub = new ArrayList<>();
        recommendedAppsSub.add(new RecommendedApp(0,
                context.getResources().getString(R.string.recommended_app3),
                context.getResources().getString(R.string.recommended_ref_app3),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.recommended_app3)));

        recommendedAppsSub.add(new RecommendedApp(1,
                context.getResources().getString(R.string.recommended_app1),
                context.getResources().getString(R.string.recommended_ref_app1),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.recommended_app1)));

        recommendedAppsSub.add(new RecommendedApp(2,
                context.getResources().getString(R.string.recommended_app2),
                context.getResources().getString(R.string.recommended_ref_app2),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.recommended_app2)));
        return recommendedAppsSub;
    }

    /**
     * Returns null for an empty body; a status of 400 or above makes getInputStream throw an
     * IOException. The connection is disconnected in every case.
     */
    private String getResponseFromURL(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            InputStream in = urlConnection.getInputStream();

            // "\\A" makes the whole stream a single token
            Scanner scanner = new Scanner(in);
            scanner.useDelimiter("\\A");
            boolean hasInput = scanner.hasNext();
            if (hasInput) {
                return scanner.next();
            } else {
                return null;
            }
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, so an entry may carry a null icon.
     * The stream is closed even if decoding throws.
     */
    private Bitmap downloadIcon(String path) throws IOException {
        if (path != null) {
            InputStream in = new URL(path).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } else return null;
    }

    /**
     * Acts only on ACTION_UP but returns true for every event, so the groups consume the whole
     * gesture. The link defaults to the host app's own package name and takes the slot's package
     * when the list is large enough.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP){
            String link = v.getContext().getPackageName();
            if(v.getId() == R.id.icon_recommend_group0 && !recommendedApps.isEmpty()){
                link  = recommendedApps.get(0).getPackageName();
            }else if(v.getId() == R.id.icon_recommend_group1 && recommendedApps.size() >1){
                link = recommendedApps.get(1).getPackageName();
            }else if(v.getId() == R.id.icon_recommend_group2 && recommendedApps.size() >2){
                link = recommendedApps.get(2).getPackageName();
            }

            startRecommendIntent(v.getContext(), link);
        }
        return true;
    }

    /**
     * Falls back to the google_play_link prefix when no activity handles market_link.
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start it.
     */
    private void startRecommendIntent(Context context, String referenceId){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.market_link) + referenceId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.google_play_link) + referenceId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        Log.d("TAG", "startRecommendIntent: " + referenceId);
    }

}
