// Stand-in for berlin.volders.badger (badge drawables): the badge's shape, size and place.
package berlin.volders.badger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

public final class BadgeShape {

    private final float scale;
    private final int gravity;

    private BadgeShape(float scale, int gravity) {
        this.scale = scale;
        this.gravity = gravity;
    }

    /** A circle whose diameter is scale times the shorter side of the image, placed by gravity. */
    public static BadgeShape circle(float scale, int gravity) {
        return new BadgeShape(scale, gravity);
    }

    /** Works out where the circle lies within bounds, writes it to out and draws it. */
    void draw(Canvas canvas, Rect bounds, Paint paint, Rect out) {
        int size = (int) (Math.min(bounds.width(), bounds.height()) * scale);
        Gravity.apply(gravity, size, size, bounds, out);
        canvas.drawCircle(out.exactCenterX(), out.exactCenterY(), size / 2f, paint);
    }
}
