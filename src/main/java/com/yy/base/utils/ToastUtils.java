/*
 * Shows Android toasts from any thread by building the display step as a Runnable. The Runnable
 * runs inline on the main thread and is posted to it from other threads. At display time, a
 * registered ICustomToast decides the path: its own showToast on affected devices, a Toast
 * carrying the inflated custom layout, or a standard Toast.makeText. The registration is held in a
 * volatile static set through setCustomToast and read again for every toast. Most overloads
 * resolve text up front and funnel into the four-argument CharSequence version. The Activity
 * overload keeps the resource id and resolves it inside the Runnable.
 */
package com.yy.base.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.yy.base.R;
import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.memoryrecycle.views.YYFrameLayout;
import com.yy.base.taskexecutor.YYTaskExecutor;

/**
 * Toast utils class
 */
public class ToastUtils {

    private static volatile ICustomToast sCustomToast;

    /**
     * 显示Toast
     *
     * @param context Activity 上下文
     * @param text    显示文本
     * @param length  显示时长 {@link Toast#LENGTH_SHORT} / {@link Toast#LENGTH_LONG}
     */
    public static void showToast(final Context context, final String text, final int length) {
        // A gravity of -1 means no gravity is set, because only values above 0 are applied.
        showToast(context, text, length, -1);
    }

    /**
     * 显示Toast
     *
     * @param context Activity 上下文
     * @param text    显示文本
     * @param length  显示时长 {@link Toast#LENGTH_SHORT} / {@link Toast#LENGTH_LONG}
     */
    public static void showToast(final Context context, final CharSequence text, final int length) {
        showToast(context, text, length, -1);
    }

    /**
     * 显示Toast短时间，支持异步操作
     *
     * @param context    Activity 上下文
     * @param stringResId 显示文本ID {@link StringRes}
     */
    public static void showToast(final Context context, @StringRes final int stringResId) {
        // The resource is resolved to a string on the calling thread, before any posting to the
        // main thread.
        showToast(context, ResourceUtils.getString(stringResId), Toast.LENGTH_SHORT, -1);
    }

    /**
     * 显示Toast，支持异步操作
     *
     * @param context    Activity 上下文
     * @param stringResId 显示文本ID {@link StringRes}
     * @param length     显示时长 {@link Toast#LENGTH_SHORT} / {@link Toast#LENGTH_LONG}
     */
    public static void showToast(final Context context, @StringRes final int stringResId, final int length) {
        // A caller that passes an Activity reaches the Activity overload below instead, because
        // Java picks the more specific parameter type.
        showToast(context, ResourceUtils.getString(stringResId), length, -1);
    }

    /**
     * 显示Toast
     *
     * @param context Activity 上下文
     * @param text    显示文本
     * @param length  显示时长 {@link Toast#LENGTH_SHORT} / {@link Toast#LENGTH_LONG}
     * @param gravity 显示位置 {@link android.view.Gravity}
     */
    @SuppressLint("ToastUsage")
    public static void showToast(final Context context, final CharSequence text, final int length, final int gravity) {
        // A null context or empty text returns silently, without logging.
        if (context == null || FP.empty(text)) {
            return;
        }
        // Only debuggable builds honour the isShowToast switch. Other builds always get past this
        // check.
        if (RuntimeContext.sIsDebuggable && !RuntimeContext.isShowToast()) {
            return;
        }

        // The Runnable captures context, text, length and gravity, so the same code can run now or
        // later on the main thread.
        Runnable command = new Runnable() {
            @Override
            public void run() {
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info("ToastUtils", "%s", text);
                }

                // The hack path gets only the text and length. Context and gravity are not passed
                // to it.
                if (needToHack()) {
                    sCustomToast.showToast(text, length);
                } else {
                    if (isCustomStyle()) {
                        // The custom style uses a fresh Toast and a fresh layout. setMargin sets
                        // no horizontal margin and a vertical margin of 5 percent of the screen.
                        Toast toast = new Toast(context);
                        ToastView toastView = getToastView(context);
                        toastView.setText(text);
                        // Only a positive gravity is applied, so the default of -1 keeps the
                        // system's toast position.
                        if (gravity > 0) {
                            toast.setGravity(gravity, 0, 0);
                        }
                        toast.setView(toastView);
                        toast.setMargin(0, 0.05f);
                        toast.setDuration(length);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(context, text, length);
                        if (gravity > 0) {
                            toast.setGravity(gravity, 0, 0);
                        }
                        toast.show();
                    }
                }
            }
        };

        // A Toast needs a thread with a Looper, so off-main calls are posted instead of run
        // directly.
        if (!YYTaskExecutor.isMainThread()) {
            YYTaskExecutor.postToMainThread(command);
        } else {
            command.run();
        }
    }

    /**
     * 显示Toast
     *
     * @param context    Activity 上下文
     * @param stringResId 显示文本ID
     * @param length     显示时长 {@link Toast#LENGTH_SHORT} / {@link Toast#LENGTH_LONG}
     */
    @SuppressLint("ToastUsage")
    public static void showToast(final Activity context, final @StringRes int stringResId, final int length) {
        // Unlike the CharSequence version, this one has no empty-text check and no isShowToast
        // check.
        if (context == null) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                if (MLog.isLogLevelBlowInfo()) {
                    // Logs the numeric resource id, not the resolved text.
                    MLog.info("ToastUtils", "%s", stringResId);
                }

                if (needToHack()) {
                    // The id is turned into text because the custom interface accepts only a
                    // CharSequence.
                    sCustomToast.showToast(ResourceUtils.getString(stringResId), length);
                } else {
                    if (isCustomStyle()) {
                        Toast toast = new Toast(context);
                        ToastView toastView = getToastView(context);
                        toastView.setText(stringResId);
                        toast.setView(toastView);
                        toast.setMargin(0, 0.05f);
                        toast.setDuration(length);
                        toast.show();
                    } else {
                        // This overload has no gravity, so the system position is always used.
                        Toast.makeText(context, stringResId, length).show();
                    }
                }
            }
        };

        if (!YYTaskExecutor.isMainThread()) {
            YYTaskExecutor.postToMainThread(command);
        } else {
            command.run();
        }

    }

    /**
     * 遇到机型相关问题时是否可以使用自定义的hack toast来显示
     * @return 是否使用自定义Toast
     */
    public static boolean needToHack() {
        // The device condition holds on API level 25 (N_MR1) or when Build.BRAND equals "Meizu".
        // On API 25 with no custom toast registered, the result is still false, so the normal path
        // is taken.
        boolean result = Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1
                || StringUtils.equal(Build.BRAND, "Meizu");
        return result && sCustomToast != null && sCustomToast.canHack();
    }

    private static ToastView getToastView(Context context) {
        // A new view is inflated for each toast, and none is reused.
        return new ToastView(context);
    }

    private static boolean isCustomStyle() {
        // With no custom toast registered, the system-styled Toast.makeText path is used.
        return sCustomToast != null && sCustomToast.isCustomStyle();
    }

    private static class ToastView extends YYFrameLayout {

        private TextView mToastText;

        public ToastView(@NonNull Context context) {
            this(context, null);
        }

        public ToastView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            // The layout is inflated without a parent, then added as this frame's child, so
            // findViewById below can find the text view inside it.
            View view = inflate(context, R.layout.layout_custom_toast, null);
            addView(view);
            mToastText = findViewById(R.id.toastText);
        }

        public void setText(CharSequence text) {
            mToastText.setText(text);
        }

        public void setText(@StringRes int text) {
            mToastText.setText(text);
        }

    }

    /**
     * Passing null turns off both the hack path and the custom style. The volatile field makes the
     * new value visible to the main thread.
     */
    public static void setCustomToast(ICustomToast customToast) {
        sCustomToast = customToast;
    }

    public interface ICustomToast {

        /**
         * show toast with your own style
         *
         * @param text   Show text
         * @param length Show duration
         */
        void showToast(CharSequence text, int length);

        /**
         * When this returns true and the hack path is not taken, toasts use the
         * layout_custom_toast layout.
         */
        boolean isCustomStyle();

        /**
         * Checked only after the device condition in needToHack. This returns the final decision
         * on whether this implementation shows the toast.
         */
        boolean canHack();
    }
}
