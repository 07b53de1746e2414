// Stand-in for Fabric: a part that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called once by Fabric.with. */
    protected abstract void onStart(Context context);
}
