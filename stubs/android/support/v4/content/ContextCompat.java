/*
 * Replacement for the support library's ContextCompat, which is served only as an AAR that Maven
 * puts on no class path. It holds the one method this app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        // Unlike the support library, no fallback for older API levels.
        return context.getDrawable(id);
    }
}
