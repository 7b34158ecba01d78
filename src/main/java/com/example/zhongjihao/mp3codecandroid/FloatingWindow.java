/*
 * Shows one overlay window above other apps that holds up to four lines of white text on a rounded
 * translucent panel, with a close button, and can be dragged within screen limits. All state is
 * kept in static fields, so there is at most one window per process. show builds the views and
 * layout params and adds the window, updateText and changedFontSize then work on those views, and
 * dismiss removes the window. Two text views share size and padding: an invisible one takes the
 * full text to measure its line breaks, and the visible one gets only the last four lines. Each
 * time the window size is set or changed, the callback receives a JSON object whose keys "w" and
 * "h" hold the size in pixels.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

/**
 * 浮窗提词器 全局
 */
public class FloatingWindow {
    /**
     * Stops show from adding a second window, and gates changedFontSize and dismiss; it is set
     * true only after addView returns.
     */
    private static boolean isShowing = false;
    private static TextView textView;
    private static WindowManager windowManager;
    private static TextView tempTextView;
    private static FrameLayout rootView;
    /**
     * Shared by show, the drag listener and changedFontSize: the window moves or resizes only when
     * x, y or height is changed here and updateViewLayout is called.
     */
    private static WindowManager.LayoutParams params;
    private static TeleprompterCallBackInterface tlistener;

    /**
     * Does nothing unless the window is shown. Both text views get the new size so that measuring
     * and display stay in step. Height becomes four line heights plus 120 px (line height 60 gives
     * 360), and width is unchanged.
     */
    public static void changedFontSize(float fontSize){
        if(isShowing){
            tempTextView.setTextSize(fontSize);
            textView.setTextSize(fontSize);
            params.height = textView.getLineHeight() * 4 + 120;
            windowManager.updateViewLayout(rootView, params);
            if(tlistener != null){
                JSONObject jo = new JSONObject();
                jo.put("w", params.width);
                jo.put("h", params.height);
                tlistener.onCallBack(jo);
            }
        }
    }

    /**
     * 更新浮窗文本。会先测量完整文本的布局行数：超过 4 行则只显示最后 4 行，否则显示全文。
     */
    public static void updateText(String text){
        if(textView != null){
            tempTextView.setText(text);
            // Posting defers the read until tempTextView has been laid out with the new text. If
            // no layout exists yet, the update is dropped and the visible text keeps its old
            // value.
            tempTextView.post(() -> {
                Layout layout = tempTextView.getLayout();
                if(layout == null){
                    return;
                }
                Log.e("跨度", "updateText: " + tempTextView.getWidth());

                int lineCount = layout.getLineCount();
                if (lineCount > 4) {
                    int startLine = lineCount - 4;
                    int start = layout.getLineStart(startLine);
                    String markerText = text.substring(start);
                    textView.setText(markerText);
                } else {
                    textView.setText(text);
                }
            });
        }
    }
    /**
     * Standalone helper that measures text with the given view's paint, line spacing and font
     * padding at boxWidth, then shows only the last `lines` lines. It returns without touching the
     * view when boxWidth is 0 or less or text is null.
     */
    public static void setTextViewLastLines(TextView textView, String text, int lines, int boxWidth) {
        if (boxWidth <= 0 || text == null) return;

        // 获取 TextView 的属性
        TextPaint textPaint = textView.getPaint();
        StaticLayout staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, boxWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(textView.getLineSpacingExtra(), textView.getLineSpacingMultiplier())
                .setIncludePad(textView.getIncludeFontPadding())
                .build();

        int totalLines = staticLayout.getLineCount();

        if (totalLines <= lines) {
            textView.setText(text);
            return;
        }

        // 获取倒数第 lines 行的起始偏移
        int startLine = totalLines - lines;
        int startOffset = staticLayout.getLineStart(startLine);
        int endOffset = staticLayout.getLineEnd(totalLines - 1);
        String lastLines = text.substring(startOffset, endOffset);

        textView.setText(lastLines);
    }



    /**
     *
     * @param context 上下文
     * @param text 文本
     * @param textSize 字体
     * @param backToHome 退到后台
     * @param tl 自适应后矩形大小
     */
    public static void show(Context context, String text ,float textSize, boolean backToHome, TeleprompterCallBackInterface tl) {

        // 检查应用是否允许显示浮窗
        if (!Settings.canDrawOverlays(context)) {
            //引导用户授权
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // No window is shown on this path, so the caller must call show again once the
            // permission is granted.
            return;
        }


        // While a window is shown, repeat calls are ignored, including their new text, size and
        // callback.
        if(!isShowing){
            tlistener = tl;
            // 创建一个全局上下文（在Service/Application内）
            Context appContext = context.getApplicationContext();
            // 获取WindowManager
            windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            rootView = new FrameLayout(appContext);

            //最外层容器
            rootView.setBackground(createRoundedBackground());

            //隐藏容器
            tempTextView = new TextView(appContext);
            tempTextView.setText(text);
            tempTextView.setTextColor(Color.WHITE);
            tempTextView.setTextSize(textSize);
            tempTextView.setLines(4);
            // INVISIBLE rather than GONE keeps this view measured and laid out, so updateText can
            // read its line breaks while nothing of it is drawn.
            tempTextView.setVisibility(View.INVISIBLE);
            tempTextView.setPadding(40, 40, 80, 0); // 左、上、右、下
            FrameLayout.LayoutParams tempp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            rootView.addView(tempTextView, tempp);

            //文本容器
            textView = new TextView(appContext);
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(textSize);
            textView.setLines(4);// 文本展示限定4行
            textView.setPadding(40, 40, 80, 0); // 左、上、右、下
            FrameLayout.LayoutParams textp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            rootView.addView(textView, textp);

            // 关闭按钮
            ImageView closeBtn = new ImageView(appContext);
            closeBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(80, 80);
            bp.gravity = Gravity.TOP | Gravity.END;
            closeBtn.setPadding(20, 20, 20, 20);
            rootView.addView(closeBtn, bp);
            closeBtn.setOnClickListener(v -> {
                dismiss();
            });

            // Overlay windows must use TYPE_APPLICATION_OVERLAY from API 26, and TYPE_PHONE before
            // that.
            int LAYOUT_PARAMS_TYPE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_PARAMS_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_PARAMS_TYPE = WindowManager.LayoutParams.TYPE_PHONE;
            }
            // 根据屏幕宽度动态设置
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            // Together with x = 40 this leaves a 40 px margin on each side, e.g. a 1080 px screen
            // gives width 1000.
            int width = dm.widthPixels - 80;// 预留间距
            // Line height comes from the paint and text size, so it is valid before layout.
            // changedFontSize uses the same formula.
            int height = textView.getLineHeight() * 4 + 120; // 预留间距

            // FLAG_NOT_FOCUSABLE keeps key input with the window behind, while touches on this
            // window still reach it.
            params = new WindowManager.LayoutParams(
                    width,
                    height,
                    LAYOUT_PARAMS_TYPE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // 回调尺寸
            if(tlistener != null){
                JSONObject jo = new JSONObject();
                jo.put("w", width);
                jo.put("h", height);
                tlistener.onCallBack(jo);
            }

            params.gravity = Gravity.TOP | Gravity.START;
            // 默认位置：左上角
            params.x = 40;  // 左边留出40像素
            // The window starts just below the status bar.
            params.y = getStatusBarHeight(context);  // Y坐标考虑状态栏高度

            setupDrag(appContext);
            // 添加视图到窗口
            windowManager.addView(rootView, params);
            isShowing = true;


            // On API 26+, after 100 ms the caller is sent to the home screen while the overlay
            // stays on top. startActivity needs FLAG_ACTIVITY_NEW_TASK when the context is not an
            // Activity.
            if (backToHome && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // 延时启动Home，确保窗口显示后再回退
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(homeIntent);
                }, 100);
            }
        }
    }

    private static Drawable createRoundedBackground() {

        // 最底层背景
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(178, 0, 0, 0)); // 70%透明黑色
        bg.setCornerRadius(40); // 圆角
        return bg;
    }
    private static void setupResize(Context context, View handle) {
    }
    private static void setupDrag(Context context) {
        rootView.setOnTouchListener(new View.OnTouchListener() {
            int lastX, lastY;
            float downX, downY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Screen size and bar heights are read again on every event, so the clamps follow
                // rotation.
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                int statusBarHeight = getStatusBarHeight(context);
                int navBarHeight = getNavigationBarHeight(context);

                switch (event.getAction()) {
                    // Returning true on DOWN is what lets the listener receive the MOVE events
                    // that follow. It saves the window position and finger position at the drag
                    // start.
                    case MotionEvent.ACTION_DOWN:
                        lastX = params.x;
                        lastY = params.y;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Offsets are measured from the down point rather than the previous move,
                        // so truncation to int does not build up.
                        float moveX = event.getRawX() - downX;
                        float moveY = event.getRawY() - downY;

                        int newX = lastX + (int) moveX;
                        int newY = lastY + (int) moveY;

                        // 限制X坐标在屏幕范围内
                        newX = Math.max(40, Math.min(screenWidth - params.width - 40, newX));

                        // 限制Y坐标在状态栏和导航栏范围内
                        newY = Math.max(statusBarHeight, Math.min(screenHeight - navBarHeight - params.height, newY));

                        params.x = newX;
                        params.y = newY;

                        wm.updateViewLayout(rootView, params);
                        return true;
                }
                // UP, CANCEL and other actions are left unhandled.
                return false;
            }
        });
    }

    private static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the dimension is not defined, which leaves the height at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private static int getNavigationBarHeight(Context context) {
        int result = 0;
        // As with the status bar, a missing resource gives 0.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Does nothing unless a window is shown. Clearing rootView and windowManager makes the next
     * show rebuild the window.
     */
    public static void dismiss() {
        if (isShowing && windowManager != null && rootView != null) {
            windowManager.removeView(rootView);
            rootView = null;
            windowManager = null;
            isShowing = false;
        }
    }

}
