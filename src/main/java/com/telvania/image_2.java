/*
 * Shows an image clipped to a circle with a fixed radius of 64 pixels, centred in the view. The
 * circle is rebuilt on each size change and applied as a clip before the image draws. For example,
 * a 100×100 view shows a disc centred at (50,50).
 */
package com.telvania;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class image_2 extends ImageView {

    private Path pathCircle = new Path();

    public image_2(Context c) {
        super(c);
    }

    public image_2(Context c, AttributeSet a) {
        super(c, a);
    }

    public image_2(Context c, AttributeSet a, int i) {
        super(c, a, i);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        pathCircle.reset();
        // The radius does not scale with the view size or density, so a view smaller than 128
        // pixels across cuts off the disc's edges.
        pathCircle.addCircle(w / 2, h / 2, 64, Path.Direction.CW);
    }

    protected void onDraw(Canvas c) {
        c.clipPath(pathCircle);
        super.onDraw(c);
    }
}
