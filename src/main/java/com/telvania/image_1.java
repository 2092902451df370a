/*
 * Shows an image clipped to a circle with a fixed radius of 64 pixels, centred in the view.
 * onSizeChanged rebuilds the circle whenever the size changes, and onDraw clips to it before
 * drawing. For example, a 200×200 view shows only a disc centred at (100,100), with a blank band
 * around it.
 */
package com.telvania;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class image_1 extends ImageView {

    private Path pathCircle = new Path();

    public image_1(Context c) {
        super(c);
    }

    public image_1(Context c, AttributeSet a) {
        super(c, a);
    }

    public image_1(Context c, AttributeSet a, int i) {
        super(c, a, i);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        pathCircle.reset();
        // The radius does not scale with the view size or the screen density. The centre uses
        // integer division, so an odd width such as 101 gives 50.
        pathCircle.addCircle(w / 2, h / 2, 64, Path.Direction.CW);
    }

    protected void onDraw(Canvas c) {
        c.clipPath(pathCircle);
        super.onDraw(c);
    }
}
