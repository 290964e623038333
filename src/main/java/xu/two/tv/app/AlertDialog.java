/*
 * Shows a custom dialog for one installed app that lets the user open, reinstall or uninstall it
 * by package name. The constructor shows the dialog at once, swaps in a custom layout and wires
 * three buttons. Each button reads the package name only when tapped, so setPackageName must run
 * before the user acts. Opening starts the app's launch intent, while reinstall and uninstall both
 * open the system uninstall screen and differ only in the broadcast they send afterwards.
 */
package xu.two.tv.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import xu.two.tv.app.constants.Constants;

public class AlertDialog {

    android.app.AlertDialog ad;
    Context mcontext;
    Button breinstall, buninstall, bopenapp;
    LinearLayout buttonLayout;
    String packagename;
    TextView titleView;
    protected static final String TAG = "com.anbo.ubmarket;" + "/" + "AlertDialog";

    public AlertDialog(Context context) {
        mcontext = context;
        ad = new android.app.AlertDialog.Builder(mcontext).create();
        // show() comes before setContentView because the platform dialog builds its own content on
        // first show, which would replace a layout set earlier.
        ad.show();
        Window window = ad.getWindow();
        window.setContentView(R.layout.alertdialog_custom);
        titleView = window.findViewById(R.id.title);
        breinstall = window.findViewById(R.id.reinstall);
        bopenapp = window.findViewById(R.id.openapp);
        buninstall = window.findViewById(R.id.uninstall);

        bopenapp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PackageManager packageManager = mcontext.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(packagename);
                Log.e(TAG, "=============packagename=" + packagename);

                // With no launch intent, because the package has no launcher activity or is
                // absent, nothing happens and the dialog stays open.
                if (intent != null) {

                    mcontext.startActivity(intent);
                    mcontext.sendBroadcast(new Intent(Constants.INTENT_INSTALL));
                    ad.dismiss();
                }
            }
        });

        breinstall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                uninstallApk(mcontext, packagename);
                // The broadcast goes out right after the uninstall screen starts, not after the
                // user confirms it.
                mcontext.sendBroadcast(new Intent(Constants.INTENT_REINSTALL));
                ad.dismiss();
            }
        });
        buninstall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                uninstallApk(mcontext, packagename);
                mcontext.sendBroadcast(new Intent(Constants.INTENT_UNINSTALL));
                ad.dismiss();
            }
        });
    }


    public void uninstallApk(Context context, String packageName) {

        // ACTION_DELETE with a package: URI asks the system to show its uninstall confirmation for
        // that package.
        Uri uri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        context.startActivity(intent);

    }


    public void setTitle(int resId) {

        titleView.setText(resId);

    }

    public void setTitle(String title) {

        titleView.setText(title);
    }


    public void setMessage(int resId) {


    }


    public void setPackageName(String packageName) {

        packagename = packageName;

    }

    public void dismiss() {

        ad.dismiss();
    }

}
