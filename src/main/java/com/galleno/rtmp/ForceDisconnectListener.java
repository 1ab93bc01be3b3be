/*
 * Callback that receives the session object when a forced disconnect occurs.
 */
package com.galleno.rtmp;

interface ForceDisconnectListener {
    void onForceDisconnect(Object session);
}
