/*
 * Thin static wrappers that route permission checks and requests through the activity's own
 * methods.
 */
package ca.renbevik.xlseat;

public final class MainActivityPermissionApi {
    public static int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
