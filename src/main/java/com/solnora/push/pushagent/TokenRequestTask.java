/*
 * Builds the register packet for its package and queues it as a type 104 command, which is sent at
 * once only when no other command is waiting for an answer.
 */
package com.solnora.push.pushagent;

/**
 * Asks the push server for a device token for one package.
 */
final class TokenRequestTask implements Runnable {
    private final SafePushChannelService service;
    private final DeviceTokenManager registry;
    private final String packageName;

    TokenRequestTask(SafePushChannelService service, DeviceTokenManager registry, String packageName) {
        this.service = service;
        this.registry = registry;
        this.packageName = packageName;
    }

    public final void run() {
        registry.queue(new PushMessage(104, DeviceTokenManager.registerPacket(packageName), packageName));
    }
}
