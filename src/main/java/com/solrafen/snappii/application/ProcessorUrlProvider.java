package com.solrafen.snappii.application;

/**
 * The URL of the backend processor that every server request goes to.
 */
public interface ProcessorUrlProvider {
    String getProcessorUrl();
}
