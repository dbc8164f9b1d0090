package com.gimbal.logging;

/**
 * Stand-in for the Gimbal SDK's logger (an outside SDK that is not served); the bundled code only
 * holds one.
 */
public class Logger {

    private final String name;

    public Logger(String name) {
        this.name = name;
    }
}
