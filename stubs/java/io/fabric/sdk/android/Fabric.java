// Stand-in for Fabric: starts the kits it is given, each once.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Fabric {

    private static final List<Class<?>> started = new ArrayList<>();

    private Fabric() {
    }

    /**
     * Returns void here; Fabric's with returns the Fabric instance.
     */
    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            if (started.contains(kit.getClass())) continue;
            started.add(kit.getClass());
            kit.onStart(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }
}
