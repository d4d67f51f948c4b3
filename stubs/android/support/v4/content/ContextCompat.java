// Stand-in for the support library's ContextCompat: forwards to the platform Context calls.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static Drawable getDrawable(Context context, int id) {
        // Context.getDrawable needs API 21. Below that, the library uses Resources.getDrawable.
        return context.getDrawable(id);
    }
}
