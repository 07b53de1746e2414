/*
 * Configures Glide with verbose logging and sends its URL loads through an OkHttp client from
 * RetrofitApi.buildOkHttp, which has its own 100 MiB disk cache in glide_ok. The companion object
 * caches a token that JoynApp.api fetches synchronously. Its getter uses double-checked locking on
 * a volatile field so that only one thread fetches. resetAzureToken clears the token so the next
 * read fetches again, and reinitAzureToken forces a fresh fetch.
 */
package com.dallaren.joyn.utils

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.network.RetrofitApi
import okhttp3.Cache
import java.io.File
import java.io.IOException
import java.io.InputStream

@GlideModule
class JoynAppGlideModule : AppGlideModule() {

    private var keyManager: KeyManager? = null

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)
        builder.setLogLevel(Log.VERBOSE)
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        keyManager = KeyManager(context)

        super.registerComponents(context, glide, registry)

        val diskCacheFolder = File(context.cacheDir, "glide_ok")

        // 100 MiB disk cache
        val client = RetrofitApi.buildOkHttp(
            KeyManager(context),
            context
        ).cache(Cache(diskCacheFolder, 100L * 1024 * 1024))
            .build()

        // Replaces Glide's default GlideUrl-to-stream loader, so image requests use the configured
        // client and its cache.
        registry.replace(
                GlideUrl::class.java,
                InputStream::class.java,
                OkHttpUrlLoader.Factory(client))
    }

    companion object {

        @Volatile
        private var _azureToken: String? = null

        val azureToken: String
            @Throws(IOException::class)
            get() {
                // The first check skips the lock once a token exists, and the second check stops a
                // thread that waited on the lock from fetching again.
                if (_azureToken == null) {
                    synchronized(this) {
                        if (_azureToken == null) {
                            reinitAzureToken()
                        }
                    }
                }

                // If resetAzureToken runs between the fetch and this read, the field is null again
                // and this throws instead of returning null.
                return _azureToken ?: throw AssertionError("Set to null by another thread")
            }

        @Throws(IOException::class)
        fun reinitAzureToken() {
            // execute() runs on the calling thread, and network failures come out as IOException.
            // A null body throws through the !!.
            _azureToken = JoynApp.api.getAzureToken().execute().body()!!
        }

        /**
         * Takes no lock, so a reader in the getter may see the reset and throw.
         */
        fun resetAzureToken() {
            _azureToken = null
        }
    }
}
