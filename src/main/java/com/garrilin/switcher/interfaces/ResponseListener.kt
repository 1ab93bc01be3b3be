package com.garrilin.switcher.interfaces

/**
 * Interface for server requests callbacks
 */
interface ResponseListener {
    /**
     * data is untyped and may be null, so each caller casts it to the result it expects.
     */
    fun onComplete(data: Any?)
    fun onError(throwable: Throwable?)
}
