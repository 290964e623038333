/*
 * Shows a dialog fragment holding a titled list of choices taken from an array resource; picking
 * an entry only logs its position.
 */
package xu.two.tv.app.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import xu.two.tv.app.R;

public class AlertDialog extends DialogFragment {
    protected static final String TAG = "AlertDialog";


    /**
     * Each call makes a new fragment and adds it under the same tag, so two calls show two
     * dialogs.
     */
    public static void show(FragmentManager manager) {
        AlertDialog dlg = new AlertDialog();
        dlg.show(manager, "[ABOUT_DIALOG]");
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses getActivity, so the dialog can be built only while the fragment is attached to an
        // activity.
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_reinstall_msg)
                .items(R.array.installsel)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog,
                                            View itemView,
                                            int position,
                                            CharSequence text) {
                        // Positions count from zero, so tapping the third item logs onSelection:
                        // 2.
                        Log.d(TAG, "onSelection: " + position);
                    }
                })
                .build();
    }

}
