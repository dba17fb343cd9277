/*
 * Shows a full-screen, non-cancelable confirmation before leaving a web game. Its texts come from
 * the game's JSON string, and the portrait flag picks a vertical or horizontal layout.
 * showLeaveGameConfirmDialog builds and shows it, and onCreate inflates the layout, sizes the
 * window and routes all three buttons to onButtonClick. Cancel or close only dismisses. Confirm
 * also finishes the host activity and sends closeWebGameBackButton to the script side.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gp.sa777.R;

import org.json.JSONObject;

public class LeaveGameConfirmDialog extends Dialog {
    private String json;
    private boolean isPotrait;

    private Activity mActivity;


    public LeaveGameConfirmDialog(Activity activity, String jsonStr, boolean isPotrait) {
        super(activity);
        this.isPotrait = isPotrait;
        this.json = jsonStr;
        this.mActivity = activity;
    }

    /**
     * This constructor leaves json and mActivity null, so the layout keeps its own texts and
     * confirm finishes no activity.
     */
    public LeaveGameConfirmDialog(Context context) {
        super(context);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Confirm sends the same closeWebGameBackButton event as the floating back overlay, after
     * dismissing and finishing the host.
     */
    private void onButtonClick(View o) {
        if (o.getId() == R.id.ivClose || o.getId() == R.id.tvCancel) {
            this.dismiss();
        } else if (o.getId() == R.id.tvConfirm) {
            this.dismiss();
            if (mActivity != null) mActivity.finish();
            try {
                JSONObject object = new JSONObject();
                Jsb.getInstance().nativeToTs("closeWebGameBackButton", object);
            } catch (Exception e) {

            }
        }
    }

    public static void adjustFullScreen(Window window) {
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
            //  下面的代码会使Activity全屏显示
            View decorView = window.getDecorView();
            // ORs onto the current flags, so flags set earlier survive.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE  // 仍保留沉浸式状态栏行为
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏（常驻导航栏）
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    public static void showLeaveGameConfirmDialog(Activity activity, String jsonStr, boolean isPotrait) {
        LeaveGameConfirmDialog dialog = new LeaveGameConfirmDialog(activity, jsonStr, isPotrait);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: hideNavigationBar replaces all flags, and adjustFullScreen then adds
        // LAYOUT_FULLSCREEN; reversed, that flag would be wiped.
        hideNavigationBar();
        adjustFullScreen(getWindow());
        View view;
        if (isPotrait) {
            view = View.inflate(this.getContext(), R.layout.dialog_confirm_leave_game_vertical, null);
        } else {
            view = View.inflate(this.getContext(), R.layout.dialog_confirm_leave_game, null);
        }
        setContentView(view);
        // With both off, only the three buttons can close the dialog.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 设置宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        TextView title = view.findViewById(R.id.tvTitle);
        TextView content = view.findViewById(R.id.tvContent);
        TextView confirm = view.findViewById(R.id.tvConfirm);
        TextView cancel = view.findViewById(R.id.tvCancel);
        View.OnClickListener listener = o -> {
            onButtonClick(o);
        };
        // Listeners are attached before the JSON is parsed, so bad or null JSON still leaves
        // working buttons; a missing key makes optString return "", which blanks that text.
        try {
            confirm.setOnClickListener(listener);
            cancel.setOnClickListener(listener);
            View closeIcon = view.findViewById(R.id.ivClose);
            closeIcon.setOnClickListener(listener);
            JSONObject json = new JSONObject(this.json);
            title.setText(json.optString("title"));
            content.setText(json.optString("content"));
            confirm.setText(json.optString("confirm"));
            cancel.setText(json.optString("cancel"));
        } catch (Exception e) {
        }

    }


    @Override
    protected void onStart() {
        // A transparent window background lets only the inflated layout's own shape show.
        Window window = this.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }
}
