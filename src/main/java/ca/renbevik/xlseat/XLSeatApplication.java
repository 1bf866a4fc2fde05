/*
 * Calls NDKInterface.setupBootLoaderLibrary at startup and keeps the application Resources in a
 * static field for code without a Context.
 */
package ca.renbevik.xlseat;

import android.app.Application;
import android.content.res.Resources;

import ca.renbevik.xlseat.Connection.Bootloader.NDKInterface;

public class XLSeatApplication extends Application {

    private static Resources mAppRes;

    @Override
    public void onCreate() {
        super.onCreate();
        NDKInterface.setupBootLoaderLibrary();

        mAppRes = getResources();
    }


    public static Resources getApplicationResources()
    {
        // Returns null until onCreate has run.
        return mAppRes;
    }
}
