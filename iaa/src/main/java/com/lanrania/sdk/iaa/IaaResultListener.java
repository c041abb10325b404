package com.lanrania.sdk.iaa;

/**
 * IaaResultListener is sent each time ads flow completes with some result.
 */
public interface IaaResultListener {

    /**
     * Callback method when ads flow completes with a result.
     * @param result Returned result of ads flow.
     */
    void onResponse(IaaResult result);
}
