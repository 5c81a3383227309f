// Stand-in for the support library's activity compat helpers: runtime permissions over the
// platform calls.
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class a_2 {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
