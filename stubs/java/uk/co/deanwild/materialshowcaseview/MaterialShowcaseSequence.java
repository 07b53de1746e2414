// Stand-in for uk.co.deanwild.materialshowcaseview: shows showcase overlays one after another.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Each item shows after the config's delay, once the one before it is tapped away. A sequence
 * with an id is single-use: once finished it does not show again until resetSingleUse.
 */
public class MaterialShowcaseSequence {

    private final Activity activity;
    private final String id;
    private final List<Object[]> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity) {
        this(activity, null);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.id = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        items.add(new Object[]{target, content, dismissText});
        return this;
    }

    public void start() {
        // Only a finished sequence is remembered, so one left midway starts again from its first
        // item, unlike the library, which saves each step and resumes where it stopped.
        if (id != null && prefs().getBoolean(id, false)) return;
        show(0);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(MaterialShowcaseView.PREFS, Context.MODE_PRIVATE);
    }

    private void show(int index) {
        if (index >= items.size()) {
            if (id != null) prefs().edit().putBoolean(id, true).apply();
            return;
        }
        handler.postDelayed(() -> {
            if (activity.isFinishing()) return;
            Object[] item = items.get(index);
            View overlay = new MaterialShowcaseView(activity, (View) item[0], (String) item[1],
                    (String) item[2], () -> show(index + 1));
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }, config.getDelay());
    }
}
