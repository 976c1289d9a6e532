package com.brarinor.saintgobain.utils;

/**
 * Defines two constant scaling modes, CROP and FIT, that callers choose between.
 */
public enum ScalingLogic {
    CROP, FIT;

}
