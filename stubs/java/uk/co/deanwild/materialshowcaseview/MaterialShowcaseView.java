// Stand-in for uk.co.deanwild.materialshowcaseview: the overlay that points out one view.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Darkens the screen, rings the target view and shows the content and dismiss text on the side
 * of the screen away from the target. A tap anywhere dismisses it.
 */
public class MaterialShowcaseView extends FrameLayout {

    static final String PREFS = "material_showcase_single_use";

    private final View target;
    private final LinearLayout texts;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] where = new int[2];
    private final int[] own = new int[2];

    MaterialShowcaseView(Activity activity, View target, String content, String dismissText, Runnable onDismiss) {
        super(activity);
        this.target = target;
        setWillNotDraw(false);
        setBackgroundColor(0xDD1E2A38);
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3 * density);
        ring.setColor(Color.WHITE);

        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * density);
        texts.setPadding(pad, pad, pad, pad);
        TextView contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18);
        contentView.setText(content);
        TextView dismissView = new TextView(activity);
        dismissView.setTextColor(0xFFFFD54F);
        dismissView.setTextSize(16);
        dismissView.setAllCaps(true);
        dismissView.setPadding(0, pad / 2, 0, 0);
        dismissView.setText(dismissText);
        texts.addView(contentView);
        texts.addView(dismissView);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(v -> {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) parent.removeView(this);
            onDismiss.run();
        });
    }

    /**
     * Puts the texts above a target in the lower half of the screen, else below it. Without a
     * target view (Robolectric's TabHost keeps tab indicators out of the TabWidget) they stay on top.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (target == null) return;
        target.getLocationInWindow(where);
        getLocationInWindow(own);
        int targetTop = where[1] - own[1];
        int h = texts.getMeasuredHeight();
        int y = targetTop + target.getHeight() / 2 > getHeight() / 2
                ? Math.max(0, targetTop - h) : Math.min(getHeight() - h, targetTop + target.getHeight());
        texts.layout(0, y, texts.getMeasuredWidth(), y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target == null) return;
        target.getLocationInWindow(where);
        getLocationInWindow(own);
        float cx = where[0] - own[0] + target.getWidth() / 2f;
        float cy = where[1] - own[1] + target.getHeight() / 2f;
        canvas.drawCircle(cx, cy, Math.max(target.getWidth(), target.getHeight()) / 2f, ring);
    }

    /** Lets the showcase sequence with this id show again. */
    public static void resetSingleUse(Context context, String showcaseId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(showcaseId).apply();
    }
}
