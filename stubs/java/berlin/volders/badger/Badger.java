// Stand-in for berlin.volders.badger (badge drawables): puts a badge over an ImageView's image.
package berlin.volders.badger;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

public final class Badger {

    private Badger() {
    }

    /**
     * Shows a new badge over the view's image and returns it. Setting a badge again on the same
     * view replaces the earlier one, so a recycled view carries one badge only.
     */
    public static CountBadge sett(ImageView view, CountBadge.Factory factory) {
        CountBadge badge = factory.createBadge();
        Drawable image = view.getDrawable();
        if (image instanceof CountBadge) {
            image = null;
        } else if (image instanceof LayerDrawable && ((LayerDrawable) image).getNumberOfLayers() == 2
                && ((LayerDrawable) image).getDrawable(1) instanceof CountBadge) {
            image = ((LayerDrawable) image).getDrawable(0);
        }
        view.setImageDrawable(image == null ? badge : new LayerDrawable(new Drawable[]{image, badge}));
        return badge;
    }
}
