// Stand-in for Google Maps (play-services-maps): a flat area with each marker as a dot and its coordinates.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * Draws no tiles: markers are placed around the camera centre at 256 * 2^zoom pixels per 360
 * degrees (latitude taken as flat), and labelled with their coordinates.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8EEE4);
        float density = getResources().getDisplayMetrics().density;
        dot.setColor(0xFFD32F2F);
        label.setColor(Color.DKGRAY);
        label.setTextSize(12 * density);
        label.setTextAlign(Paint.Align.CENTER);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** The callback runs on the main thread, after the current work there. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        double pixelsPerDegree = 256 * Math.pow(2, map.zoom) * density / 360;
        for (MarkerOptions marker : map.markers) {
            LatLng p = marker.getPosition();
            if (p == null) continue;
            float x = (float) (getWidth() / 2f + (p.longitude - map.target.longitude) * pixelsPerDegree);
            float y = (float) (getHeight() / 2f - (p.latitude - map.target.latitude) * pixelsPerDegree);
            canvas.drawCircle(x, y, 8 * density, dot);
            String text = String.format(Locale.US, "%.5f, %.5f", p.latitude, p.longitude);
            canvas.drawText(text, x, y - 12 * density, label);
        }
    }
}
