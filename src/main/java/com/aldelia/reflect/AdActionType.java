/*
 * The outcomes an ad unit reports to its observer for a load or a play.
 */
package com.aldelia.reflect;

/** The native side reads the ordinal: keep the order. */
public enum AdActionType {
    LOADED,
    LOAD_FAILED,
    AD_STARTED,
    AD_ENDED,
    AD_CANCELED
}
