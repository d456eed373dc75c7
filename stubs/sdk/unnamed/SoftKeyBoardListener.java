/*
 * Stand-in for the soft keyboard listener helper (package unnamed), which is not in the tree:
 * tells when the soft keyboard opens and closes.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Watches the visible frame of the activity's window: when it shrinks by more than 100 dp the
 * keyboard has opened, when it grows by as much it has closed; the listener gets the change in
 * pixels.
 */
public class SoftKeyBoardListener {
    private final View rootView;
    private final int threshold;
    private final OnSoftKeyBoardChangeListener listener;
    private int visibleHeight;

    private SoftKeyBoardListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        this.listener = listener;
        rootView = activity.getWindow().getDecorView();
        threshold = (int) (100 * activity.getResources().getDisplayMetrics().density);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this::onLayout);
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        new SoftKeyBoardListener(activity, listener);
    }

    private void onLayout() {
        Rect frame = new Rect();
        rootView.getWindowVisibleDisplayFrame(frame);
        int height = frame.height();
        if (visibleHeight == 0) {
            visibleHeight = height;
        } else if (visibleHeight - height > threshold) {
            listener.keyBoardShow(visibleHeight - height);
            visibleHeight = height;
        } else if (height - visibleHeight > threshold) {
            listener.keyBoardHide(height - visibleHeight);
            visibleHeight = height;
        }
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
