/*
 * Reads the stored token of a package, deletes it, then queues a type 105 unregister command
 * carrying it; without a stored token nothing is sent.
 */
package com.solnora.push.pushagent;

/**
 * Drops the token of a removed package and unregisters it on the push server.
 */
final class UninstallCleanupTask implements Runnable {
    private final SafePushChannelService service;
    private final DeviceTokenManager registry;
    private final String packageName;

    UninstallCleanupTask(SafePushChannelService service, DeviceTokenManager registry, String packageName) {
        this.service = service;
        this.registry = registry;
        this.packageName = packageName;
    }

    public final void run() {
        // The token must be read before removeToken, since afterwards getToken would return null
        // and no unregister would be queued.
        String token = registry.tokenStore.getToken(packageName);
        registry.tokenStore.removeToken(packageName);
        if (token != null) {
            registry.queue(new PushMessage(105, DeviceTokenManager.unregisterPacket(token), packageName));
        }
    }
}
