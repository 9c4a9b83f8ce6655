package com.lanbevo.waplink.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.waplink.R;

/**
 * The header bar of a screen whose layout includes layout_interhos_header: back/home buttons,
 * a text button on the left, the title and an action button on the right.
 */
public class InterHosHeader {
    private final Activity activity;
    private final View root;
    private final ImageView back;
    private final ImageView home;
    private final TextView left;
    private final TextView title;
    private final ImageView action;

    public InterHosHeader(Activity activity) {
        this.activity = activity;
        this.root = activity.findViewById(R.id.interhos_header);
        this.back = (ImageView) activity.findViewById(R.id.interhos_header_back);
        this.home = (ImageView) activity.findViewById(R.id.interhos_header_home);
        this.left = (TextView) activity.findViewById(R.id.interhos_header_left);
        this.title = (TextView) activity.findViewById(R.id.interhos_header_title);
        this.action = (ImageView) activity.findViewById(R.id.interhos_header_action);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setLeftVisible(boolean visible) {
        left.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLeftText(String text) {
        left.setText(text);
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        left.setOnClickListener(listener);
    }

    /**
     * The back button and the home button both call this listener.
     */
    public void setHomeClickListener(View.OnClickListener listener) {
        back.setOnClickListener(listener);
        home.setOnClickListener(listener);
    }

    public void setHomeVisible(boolean visible) {
        home.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackVisible(boolean visible) {
        back.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackIcon(int resId) {
        back.setImageResource(resId);
    }

    public void setActionIcon(int resId) {
        action.setImageResource(resId);
    }

    public void setRefreshVisible(boolean visible) {
        action.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the action button on the right with the given listener.
     */
    public void setRightClickListener(View.OnClickListener listener) {
        action.setOnClickListener(listener);
        action.setVisibility(View.VISIBLE);
    }

    /**
     * colorRes is a colour resource id, as ConfigBuilder.setBackgroundColor holds it.
     */
    public void setBackgroundColor(int colorRes) {
        root.setBackgroundColor(activity.getResources().getColor(colorRes));
    }
}
