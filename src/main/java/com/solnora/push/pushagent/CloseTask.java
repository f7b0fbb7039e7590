package com.solnora.push.pushagent;

/**
 * Closes the push connection off the main thread.
 */
final class CloseTask implements Runnable {
    private final SafePushChannelService service;

    CloseTask(SafePushChannelService service) {
        this.service = service;
    }

    public final void run() {
        SSLConnectionClient client = service.sslClient;
        if (client != null) {
            client.close();
        }
    }
}
