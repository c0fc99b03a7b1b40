// Stand-in for the XToast library (not served by the registries here): a small working
// replacement with only the members this project calls. The content goes into a window added to
// the context's WindowManager, with the size, offset, dim, flags and duration set on it.
package com.hjq.xtoast;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Shows a window through the context's WindowManager. The setters change one shared
 * WindowManager.LayoutParams, and once the window is showing, update() pushes the change with
 * updateViewLayout. show() adds the FrameLayout that holds the content view and calls onShow. With
 * a positive duration, show() also posts cancel on the main looper. cancel() clears the pending
 * posts, removes the window and calls onDismiss. Both show() and cancel() return at once when the
 * window is already in the state they would set.
 */
@SuppressWarnings("unchecked")
public class XToast<X extends XToast<?>> {

    public interface OnLifecycle {
        default void onShow(XToast<?> toast) {
        }

        default void onDismiss(XToast<?> toast) {
        }
    }

    private final Context mContext;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
    private final FrameLayout mDecorView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mContentView;
    private int mDuration;
    private boolean mShowing;
    private OnLifecycle mLifecycle;

    public XToast(Activity activity) {
        this((Context) activity);
        mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    }

    public XToast(android.app.Application application) {
        this((Context) application);
        mWindowParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }

    private XToast(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDecorView = new FrameLayout(context);
        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.gravity = Gravity.CENTER;
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    public X setContentView(View view) {
        mDecorView.removeAllViews();
        mContentView = view;
        mDecorView.addView(view);
        return (X) this;
    }

    public X setContentView(int layoutId) {
        return setContentView(LayoutInflater.from(mContext).inflate(layoutId, mDecorView, false));
    }

    public View getContentView() {
        return mContentView;
    }

    public X setDuration(int duration) {
        mDuration = duration;
        return (X) this;
    }

    public X setWidth(int width) {
        mWindowParams.width = width;
        return update();
    }

    public X setHeight(int height) {
        mWindowParams.height = height;
        return update();
    }

    public X setYOffset(int px) {
        mWindowParams.y = px;
        return update();
    }

    public X setBackgroundDimAmount(float amount) {
        if (amount > 0) {
            mWindowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        } else {
            mWindowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        mWindowParams.dimAmount = amount;
        return update();
    }

    public X setAnimStyle(int id) {
        mWindowParams.windowAnimations = id;
        return update();
    }

    public X setOutsideTouchable(boolean touchable) {
        if (touchable) {
            mWindowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            mWindowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        return update();
    }

    public X setSoftInputMode(int mode) {
        mWindowParams.softInputMode = mode;
        mWindowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return update();
    }

    public X setSystemUiVisibility(int visibility) {
        mWindowParams.systemUiVisibility = visibility;
        return update();
    }

    /**
     * Lets the window follow a finger that drags it.
     */
    public X setDraggable() {
        mDecorView.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX;
            private float mDownY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownX = event.getRawX() - mWindowParams.x;
                    mDownY = event.getRawY() - mWindowParams.y;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mWindowParams.x = (int) (event.getRawX() - mDownX);
                    mWindowParams.y = (int) (event.getRawY() - mDownY);
                    update();
                }
                return false;
            }
        });
        return (X) this;
    }

    public X setOnToastLifecycle(OnLifecycle lifecycle) {
        mLifecycle = lifecycle;
        return (X) this;
    }

    public void show() {
        if (mShowing) {
            return;
        }
        mWindowManager.addView(mDecorView, mWindowParams);
        mShowing = true;
        if (mLifecycle != null) {
            mLifecycle.onShow(this);
        }
        if (mDuration > 0) {
            mHandler.postDelayed(this::cancel, mDuration);
        }
    }

    public void cancel() {
        if (!mShowing) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        mWindowManager.removeView(mDecorView);
        mShowing = false;
        if (mLifecycle != null) {
            mLifecycle.onDismiss(this);
        }
    }

    private X update() {
        if (mShowing) {
            mWindowManager.updateViewLayout(mDecorView, mWindowParams);
        }
        return (X) this;
    }
}
