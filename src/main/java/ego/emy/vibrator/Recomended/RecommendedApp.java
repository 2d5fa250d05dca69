/*
 * Immutable value for one recommended app: display name, package name appended to the store link,
 * an icon that may be null, and the slot position set by its creator.
 */
package ego.emy.vibrator.Recomended;

import android.graphics.Bitmap;

public class RecommendedApp {
    private final String name;
    private final String packageName;
    private final Bitmap icon;
    private final int pos;

    public RecommendedApp(int pos, String name, String packageName, Bitmap icon) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.pos = pos;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getPos() {
        return pos;
    }
}
