/*
 * Callback a connection error screen uses to ask its owner to try again.
 */
package com.welmenex.irib.network;

public interface RetryListener {

    void retry();

}
