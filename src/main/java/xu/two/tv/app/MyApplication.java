/*
 * Holds the application context statically from onCreate on, for code that has no Context;
 * getContext returns null before then.
 */
package xu.two.tv.app;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
