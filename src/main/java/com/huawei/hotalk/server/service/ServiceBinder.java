/*
 * Binder that holds a reference to the service it was created with.
 */
package com.huawei.hotalk.server.service;

import android.os.Binder;

public final class ServiceBinder extends Binder {

    private SolnoraService service;

    public ServiceBinder(SolnoraService service) {
        this.service = service;
    }
}
