package com.zalsavo.faar.service.location.sensors.impl;

/**
 * Stand-in for the location SDK's sensor history (an outside SDK that is not rebuilt); the bundled
 * code only holds it.
 */
public class SensorHistory {
}
