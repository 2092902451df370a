/*
 * Shows an image clipped to a circle with a fixed radius of 120 pixels, centred in the view. The
 * circle is rebuilt on each size change and applied as a clip before the image draws. For example,
 * a 300×300 view shows a disc centred at (150,150).
 */
package com.telvania;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class image_4 extends ImageView {

    private Path pathCircle = new Path();

    public image_4(Context c) {
        super(c);
    }

    public image_4(Context c, AttributeSet a) {
        super(c, a);
    }

    public image_4(Context c, AttributeSet a, int i) {
        super(c, a, i);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        pathCircle.reset();
        // The radius does not scale with the view size. Any side shorter than 240 pixels cuts off
        // that side of the disc.
        pathCircle.addCircle(w / 2, h / 2,  120, Path.Direction.CW);
    }

    protected void onDraw(Canvas c) {
        c.clipPath(pathCircle);
        super.onDraw(c);
    }
}
