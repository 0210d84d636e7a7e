/*
 * Receives instance ID token refresh callbacks and takes no action on them.
 */
package br.com.valnelor.lince.service;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {

    }
}
