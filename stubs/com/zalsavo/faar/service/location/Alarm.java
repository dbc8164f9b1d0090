package com.zalsavo.faar.service.location;

/**
 * Stand-in for the location SDK's pending alarm (an outside SDK that is not rebuilt); the bundled
 * code only passes a list of them.
 */
public class Alarm {
}
