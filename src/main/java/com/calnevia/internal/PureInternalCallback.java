package com.calnevia.internal;

import com.calnevia.sdk.PureCallback;

/**
 * The SDK's name for {@link PureCallback}: one callback type under both names.
 */
public interface PureInternalCallback<T> extends PureCallback<T> {
}
