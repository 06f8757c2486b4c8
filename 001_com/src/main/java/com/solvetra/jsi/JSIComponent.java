package com.solvetra.jsi;

/**
 * Marker interface for the SDK components.
 */
public interface JSIComponent {

}
