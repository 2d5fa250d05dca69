package ego.emy.vibrator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import catalog.CatalogServer;

/**
 * Starts the app as its host does: the catalog stand-in, then MainActivity under Robolectric. Prints
 * the views that the screen shows and writes it to target/screen.png. Run by the README's start
 * command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    @Test
    public void start() throws Exception {
        CatalogServer.serve("stubs/catalog/www");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.waitForDownload();
        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID)
            line += " " + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView)
            line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
