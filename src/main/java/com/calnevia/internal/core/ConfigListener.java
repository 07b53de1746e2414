package com.calnevia.internal.core;

import com.calnevia.internal.models.config.PureConfig;

/**
 * Told of each config the server sends: onEnabled when tracking may run, onDisabled when the
 * server's kill switch is set.
 */
public interface ConfigListener {

    void onEnabled(PureConfig config);

    void onDisabled(PureConfig config);
}
