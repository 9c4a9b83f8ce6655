/*
 * Shows at most one prompt dialog at a time, built from a custom layout with a message, an
 * optional title, an OK button and an optional cancel button. Every overload fills in defaults and
 * calls the eight-argument showDialog. The static dialogShowing flag blocks new dialogs while one
 * is up, and the static dialog field lets dismiss close it from anywhere. The flag is cleared only
 * by the dialog's cancel listener or by the failure path at the end of showDialog, so closing must
 * go through cancel, as dismiss does.
 */
package tesla.ucmed.com.bluetoothkit.yKCare.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import tesla.ucmed.com.bluetoothkit.R;

public class DialogUtil {
    /**
     * Set before a dialog is built and cleared when it is cancelled; while it is true every
     * showDialog call returns at once.
     */
    static boolean dialogShowing = false;
    /**
     * Holds the most recently built dialog so that dismiss and the button handlers can close it.
     */
    private static Dialog dialog = null;


    public static void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                // cancel, not dismiss, is used so that the cancel listener set in showDialog runs
                // and clears dialogShowing.
                dialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹出普通对话框
     */
    public static void showMessage(Activity activity, int messageId) {
        showMessage(activity, activity.getString(messageId));
    }

    /**
     * 弹出普通对话框
     */
    public static void showMessage(Activity activity, String message) {
        // The cancel text is null, so the dialog has only the OK button with this fixed label and
        // no click listener.
        showConfirm(activity, message, "\u0237\ufffd\ufffd", null, null);
    }

    /**
     * 弹出确认对话框
     */
    public static void showConfirm(Activity activity, int messageid, int okid, int cancelid, OnClickListener listener) {
        showConfirm(activity, activity.getString(messageid), activity.getString(okid), activity.getString(cancelid), listener);
    }

    /**
     * 弹出确认对话框
     */
    public static void showConfirm(Activity activity, String message, String ok,
                                   String cancel, OnClickListener listener) {
        // An empty title leaves the title view untouched, and the dialog is cancelable with
        // centred message gravity left as the layout sets it.
        showDialog(activity, "", message, ok, cancel, listener, true, false);
    }

    /**
     * 弹出确认对话框
     */
    public static void showConfirm(Activity activity, String message, String ok,
                                   OnClickListener listener) {
        showDialog(activity, "", message, ok, null, listener, true, false);
    }

    /**
     * 显示弹出框
     */
    public static void showDialog(Activity activity, String title, String message, String ok,
                                  String cancel, OnClickListener listener) {
        showDialog(activity, title, message, ok, cancel, listener, true, false);
    }

    /**
     * 显示弹出框
     */
    public static void showDialog(Activity activity, String title, String message, String ok,
                                  String cancel, OnClickListener listener, boolean cancelable) {
        showDialog(activity, title, message, ok, cancel, listener, cancelable, false);
    }

    /**
     * 显示弹出框
     */
    public static void showDialog(Activity mActivity, String title, String message, String ok,
                                  String cancel, OnClickListener listener,boolean cancelable, boolean isLeft) {
        // A second request while a dialog is up is dropped, not queued, so its message is never
        // shown.
        if (dialogShowing) {
            return;
        }
        dialogShowing = true;
        try {
            if (message == null) {
                message = "";
            }
            dialog = new Dialog(mActivity, R.style.CustomDialogStyle);
            View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_prompt_layout, null);
            TextView tvMessage = (TextView) view.findViewById(R.id.dialog_prompt_tv_msg);
            Button btnOk = (Button) view.findViewById(R.id.dialog_prompt_btn_ok);
            Button btnCancel = (Button) view.findViewById(R.id.dialog_prompt_btn_cancel);
            if (!TextUtils.isEmpty(title)) {
                TextView tvTitle = (TextView) view.findViewById(R.id.dialog_prompt_tv_title);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
            }
            if (isLeft) {
                tvMessage.setGravity(Gravity.LEFT);
            }
            tvMessage.setText(message);
            btnOk.setText(ok);
            // The dialog is closed before the listener runs; both buttons call the same listener,
            // which can tell them apart only by the clicked view.
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
            // With no cancel text both the cancel button and the divider beside it are hidden,
            // leaving a single OK button.
            if (TextUtils.isEmpty(cancel)) {
                view.findViewById(R.id.dialog_prompt_tv_line).setVisibility(View.INVISIBLE);
                btnCancel.setVisibility(View.GONE);
            } else {
                btnCancel.setText(cancel);
                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                });
            }
            dialog.setContentView(view);
            // When cancelable is false, back and outside touches do nothing, and only the buttons
            // or dismiss close the dialog.
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            // A finishing activity cannot show a window, so the dialog is shown only while the
            // activity is alive; the return keeps the flag true until the dialog is cancelled.
            if (!mActivity.isFinishing()) {
                dialog.show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the activity is finishing or building the dialog threw, so the flag is
        // reset and later calls are not blocked forever.
        dialogShowing = false;
    }

}
