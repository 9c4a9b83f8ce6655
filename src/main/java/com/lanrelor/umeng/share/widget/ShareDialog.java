/*
 * Builds a bottom share board whose buttons map one-to-one onto share platforms, and shares the
 * content set through setContent. The constructor wires every button in BUTTONS to onClick.
 * onClick finds the tapped button's index, dismisses the board and passes the platform at that
 * index to share. share builds a SocializeEntity from the fields as they stand at that moment and
 * relays ShareService's start and completion to the ShareListener.
 */
package com.lanrelor.umeng.share.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanrelor.umeng.share.Listener.ShareListener;
import com.lanrelor.umeng.share.R;
import com.umeng.socialize.ShareService;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

/**
 * 分享面板: a board at the bottom of the screen with one button per platform. Tapping one closes
 * the board and shares the content set through setContent to that platform.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * BUTTONS and PLATFORMS are matched by index: share_1 shares to WEIXIN and share_3 to QQ. Both
     * arrays must keep the same length and order.
     */
    private static final int[] BUTTONS = {R.id.share_1, R.id.share_2, R.id.share_3, R.id.share_4};
    private static final SHARE_MEDIA[] PLATFORMS = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
            SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE};

    private final Activity activity;
    private ShareListener shareListener;
    private String title;
    private String text;
    private String url;
    private int iconRes;

    public ShareDialog(Activity activity) {
        super(activity, R.style.ShareDialog);
        this.activity = activity;
        setContentView(R.layout.layout_share_bottom);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Full width and only as tall as its content, placed at the bottom edge.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void setContent(String title, String text, String url, int iconRes) {
        this.title = title;
        this.text = text;
        this.url = url;
        this.iconRes = iconRes;
    }

    public void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    public void onClick(View v) {
        // The loop checks each of BUTTONS' four ids; a view with none of them does nothing.
        for (int i = 0; i < BUTTONS.length; i++) {
            if (v.getId() == BUTTONS[i]) {
                dismiss();
                share(PLATFORMS[i]);
            }
        }
    }

    private void share(SHARE_MEDIA platform) {
        SocializeEntity entity = new SocializeEntity(platform, title, text, url, iconRes);
        ShareService.share(activity, entity, new ShareService.Callback() {
            @Override
            public void onStart() {
                // A null listener is allowed: the share still runs, and only its start and
                // completion go unreported.
                if (shareListener != null) {
                    shareListener.onShareStart();
                }
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int status, SocializeEntity entity) {
                if (shareListener != null) {
                    shareListener.onComplete(platform, status, entity);
                }
            }
        });
    }
}
