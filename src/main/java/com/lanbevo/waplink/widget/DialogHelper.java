package com.lanbevo.waplink.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanbevo.waplink.R;
import com.lanbevo.waplink.utils.SharePreUtils;

/**
 * The dialogs of the waplink screens.
 */
public class DialogHelper {

    /**
     * Creating it sets the welcome flag, so the dialog is shown on the first start only.
     */
    public static Dialog createWelcomeDialog(Activity activity) {
        SharePreUtils.setFlag(activity, 1);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.interhos_welcome_mes)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * OK runs the listener; cancel only closes the dialog.
     */
    public static Dialog createConfirmDialog(Activity activity, String message,
                                             DialogInterface.OnClickListener ok) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static Dialog createLoadingDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.interhos_loading));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
