package com.solrafen.snappii.scanner;

/**
 * Marker type for scanner results; it declares no members.
 */
public interface DecodeResult {
}
