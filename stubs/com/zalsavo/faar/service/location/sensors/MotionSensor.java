package com.zalsavo.faar.service.location.sensors;

/**
 * Stand-in for the location SDK's motion sensor (an outside SDK that is not rebuilt): the current
 * motion state, 0 for still and higher for faster.
 */
public interface MotionSensor {
    int getMotionState();
}
