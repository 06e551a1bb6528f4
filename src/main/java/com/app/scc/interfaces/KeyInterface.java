package com.app.scc.interfaces;

/**
 * Marker implemented by the network classes.
 */
public interface KeyInterface {
}
