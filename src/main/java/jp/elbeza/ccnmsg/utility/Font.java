/*
 * Loads Typeface objects from font files under the app's "fonts/" asset folder. The Roboto helpers
 * only prefix the path, so createRobotoLightFromAsset reads "fonts/roboto/Roboto-Light.ttf".
 */
package jp.elbeza.ccnmsg.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

public class Font {

    private static final String TAG = Font.class.getSimpleName();
    private static final String PATH = "fonts/";

    public static Typeface createFromAsset(final Context context, final String filename) {
        AssetManager am = context.getAssets();
        return Typeface.createFromAsset(am, PATH + filename);
    }

    public static Typeface createRobotoFromAsset(final Context context, final String filename) {
        // The filename is taken relative to "fonts/roboto/".
        return createFromAsset(context, "roboto/" + filename);
    }

    public static Typeface createRobotoLightFromAsset(final Context context) {
        return createRobotoFromAsset(context, "Roboto-Light.ttf");
    }
}
