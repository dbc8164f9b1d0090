package com.garrotor.advert.config;

/**
 * How the SDK queues what it collects before delivery (a mode number the server sends).
 */
public class QueueConfig {

    private final int mode;

    QueueConfig(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
