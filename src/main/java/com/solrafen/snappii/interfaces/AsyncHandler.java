package com.solrafen.snappii.interfaces;

/**
 * Receives the result of an asynchronous operation: either a value or the error that stopped it.
 */
public interface AsyncHandler<T> {

    /**
     * Callers such as GetRequest call exactly one of these two per operation.
     */
    void onSuccess(T result);

    void onError(Exception e);

}
