/*
 * Passes Glide's setup calls on to the app's own Glide module. Options come only from that module.
 * For components, the OkHttp module registers first and the app's module after it. Manifest
 * parsing is on or off as the app's module says. No library module is left out, and each request
 * manager is built by GeneratedRequestManagerFactory.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule;
import com.dallaren.joyn.utils.JoynAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Glide finds this class by name at its first use: it runs the app's JoynAppGlideModule and the
 * OkHttp integration's library module, and has request managers built as GlideRequests.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * One instance is made in the constructor and used by all three forwarding methods, so they
     * share its state.
     */
    private final JoynAppGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl() {
        appGlideModule = new JoynAppGlideModule();
        if (Log.isLoggable("Glide", Log.DEBUG)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: com.dallaren.joyn.utils.JoynAppGlideModule");
            Log.d("Glide", "Discovered LibraryGlideModule from annotation: com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule");
        }
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                   @NonNull Registry registry) {
        // A new OkHttp module is made on every call. Calling it before the app's module puts the
        // app's registrations after the OkHttp ones in the same registry.
        new OkHttpLibraryGlideModule().registerComponents(context, glide, registry);
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    public Set<Class<?>> getExcludedModuleClasses() {
        // The empty set means every library module that was found is used.
        return Collections.emptySet();
    }

    @Override
    @NonNull
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
