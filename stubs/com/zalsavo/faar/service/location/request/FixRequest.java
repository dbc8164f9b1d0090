package com.zalsavo.faar.service.location.request;

/**
 * Stand-in for the location SDK's fix request (an outside SDK that is not rebuilt); the bundled
 * code only passes it on.
 */
public class FixRequest {
}
