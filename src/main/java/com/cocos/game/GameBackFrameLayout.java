/*
 * Lays a draggable back button over a Cocos activity and leaves the web game when it is tapped and
 * confirmed. creMoveGameBackBtn adds a full-screen transparent FrameLayout with one button to the
 * content root, and a touch listener both drags the button and detects taps. A tap calls
 * onBackHall, which shows a confirm dialog. Confirm removes the overlay and sends
 * closeWebGameBackButton to the script side. The shared instance keeps the activity and overlay
 * between these calls, so creMoveGameBackBtn must run first.
 */
package com.cocos.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cocos.lib.CocosActivity;
import com.gp.sa777.R;

import org.json.JSONObject;

public class GameBackFrameLayout {
    private static GameBackFrameLayout instance = null;

    public static GameBackFrameLayout getInstance() {
        if (instance == null) {
            instance = new GameBackFrameLayout();
        }
        return instance;
    }
    /**
     * Overlay container; it becomes null once a confirm has removed it.
     */
    private FrameLayout gameBackFrameLayout;
    private CocosActivity cocosActivity;

    /**
     * Both fields are set here and read later by onBackHall; the button starts at the left edge
     * with its content size.
     */
    public void creMoveGameBackBtn(CocosActivity cocosActi) {
        cocosActivity = cocosActi;
        gameBackFrameLayout = new FrameLayout(cocosActivity);
        gameBackFrameLayout.setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // 设置 LayoutParams，这里以全屏为例
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        Button itemBtn = new Button(cocosActivity);
        itemBtn.setBackground(cocosActi.getResources().getDrawable(R.drawable.game_back));
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT);
        itemBtn.setLayoutParams(layoutParams2);
        gameBackFrameLayout.addView(itemBtn);
        // 将 FrameLayout 添加到 Activity
        ViewGroup rootView = cocosActivity.findViewById(android.R.id.content);
        rootView.addView(gameBackFrameLayout, layoutParams);
        itemBtn.setOnTouchListener(new View.OnTouchListener() {
            float downX = 0;
            float downY = 0;
            float offsetX;
            float offsetY;
            // Screen size is read once, when the listener is created, and is not refreshed
            // afterwards.
            int screenWidth = cocosActi.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = cocosActi.getResources().getDisplayMetrics().heightPixels;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录触摸事件开始时的位置和 drawable 的初始位置
                        downX = view.getX();
                        downY = view.getY();
                        // The offset is the view position minus the finger's raw position, so the
                        // grabbed point stays under the finger while moving.
                        offsetX = view.getX() - event.getRawX();
                        offsetY = view.getY() - event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // 根据滑动的距离移动 drawable，并限制在父容器的边缘
                        float newX = event.getRawX() + offsetX;
                        float newY = event.getRawY() + offsetY;

                        // 限制 drawable 不要移动到父容器边缘
                        newX = Math.max(0, Math.min(newX, screenWidth - view.getWidth()));
                        newY = Math.max(0, Math.min(newY, screenHeight - view.getHeight()));

                        // 使用 ViewPropertyAnimator 实现爽滑效果
                        view.animate()
                                .x(newX)
                                .y(newY)
                                .setDuration(0)
                                .start();
                        return true;
                    case MotionEvent.ACTION_UP:
                        float curX = view.getX();
                        float curY = view.getY();
                        // The displacement is measured on the button's own position between down
                        // and up. A move of 6 and 8 px gives 10, which is not under the threshold,
                        // so it counts as a drag, not a tap.
                        float deltaX = curX - downX;
                        float deltaY = curY - downY;
                        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

                        if (distance < 10) { // 设置为适当的阈值
                            // 认为是点击操作，执行相应的代码
                            Log.d("Touch", "Clicked");
                            onBackHall();
                        }
                        return true;
                }
                // Any other action, such as ACTION_CANCEL, is not consumed.
                return false;
            }
        });
    }

    public void onBackHall() {
        new AlertDialog.Builder(cocosActivity)
                .setTitle("back to Game?")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The parent is null once the overlay has been detached; then nothing is
                        // removed and nothing is sent.
                        ViewGroup parent = (ViewGroup) gameBackFrameLayout.getParent();
                        if (parent != null) {
                            // Removal is posted to the UI thread, and the script notification
                            // right after it may be handled before the view is actually gone.
                            cocosActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        parent.removeView(gameBackFrameLayout);
                                        gameBackFrameLayout = null;
                                }
                            });
                            JSONObject object = new JSONObject();
                            Jsb.getInstance().nativeToTs("closeWebGameBackButton", object);
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();


    }
}
