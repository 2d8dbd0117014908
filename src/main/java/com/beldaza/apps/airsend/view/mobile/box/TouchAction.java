/*
 * Turns touches on a view into box actions: the press time is stored on down, and on release the
 * elapsed time picks the short-press or the long-press action index.
 */
package com.beldaza.apps.airsend.view.mobile.box;

import android.view.MotionEvent;
import android.view.View;

import com.beldaza.apps.airsend.box.Box;

public class TouchAction implements View.OnTouchListener {
    final int actionIdx;
    final int actionLongIdx;
    final Box box;
    /**
     * Milliseconds at the last ACTION_DOWN. It starts at 0, so an ACTION_UP with no prior down
     * counts as a long press.
     */
    long clickPressed = 0;

    public TouchAction(Box box, int actionIdx, int actionLongIdx) {
        this.actionIdx = actionIdx;
        this.actionLongIdx = actionLongIdx;
        this.box = box;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.clickPressed = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // Short press runs actionIdx, a press of 800 ms or more runs actionLongIdx
                if (System.currentTimeMillis() - this.clickPressed < 800) {
                    this.box.action(this.actionIdx);
                    break;
                }
                this.box.action(this.actionLongIdx);
                break;
        }
        // Not consuming the event lets the view's own touch handling run as well.
        return false;
    }
}
