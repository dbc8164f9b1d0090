package com.gimbal.internal;

import com.gimbal.logging.Logger;

/**
 * Stand-in for the Gimbal SDK's logger factory (an outside SDK that is not served).
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
