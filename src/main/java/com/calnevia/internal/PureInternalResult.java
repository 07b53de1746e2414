package com.calnevia.internal;

import com.calnevia.sdk.PureResult;

/**
 * The SDK's name for {@link PureResult}: the codes are listed where PureInternal answers them.
 */
public class PureInternalResult extends PureResult {

    public PureInternalResult(boolean success, String message, int code) {
        super(success, message, code);
    }
}
