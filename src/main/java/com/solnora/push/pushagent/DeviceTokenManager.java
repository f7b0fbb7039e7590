package com.solnora.push.pushagent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers packages with the push server for a device token and keeps the answers: the tokens
 * by package in tokenStore, and the package of each token in tokenPackageMap for incoming pushes.
 * Register packet: 0xd4, 2-byte length, package name; the answer (type 104) is the 32-byte token.
 * Unregister packet: 0xd6, the 32-byte token; the answer (type 105) echoes the token.
 */
final class DeviceTokenManager {
    final SafePushChannelService service;
    final Context context;
    final DeviceTokenStore tokenStore;
    final Map tokenPackageMap = new HashMap();

    DeviceTokenManager(SafePushChannelService service, Context context) {
        this.service = service;
        this.context = context;
        this.tokenStore = new DeviceTokenStore(context);
    }

    /** A package can take pushes when it has a receiver for the registration broadcast. */
    static boolean isAppAvailable(Context context, String packageName) {
        Intent intent = new Intent("com.huawei.android.push.intent.REGISTRATION");
        intent.setPackage(packageName);
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }

    static byte[] registerPacket(String packageName) {
        byte[] name = packageName.getBytes();
        byte[] packet = new byte[name.length + 3];
        packet[0] = (byte) 0xd4;
        packet[1] = (byte) (name.length >> 8);
        packet[2] = (byte) name.length;
        System.arraycopy(name, 0, packet, 3, name.length);
        return packet;
    }

    static byte[] unregisterPacket(String token) {
        byte[] data = token.getBytes();
        byte[] packet = new byte[data.length + 1];
        packet[0] = (byte) 0xd6;
        System.arraycopy(data, 0, packet, 1, data.length);
        return packet;
    }

    /** Queues a command; it goes out at once when nothing else waits for an answer. */
    void queue(PushMessage command) {
        synchronized (service.cmdPacketQueue) {
            service.cmdPacketQueue.add(command);
            if (service.cmdPacketQueue.size() == 1) {
                service.sendPacket(command.type, command.data);
            }
        }
    }

    static void responseRegister(DeviceTokenManager registry, Object tokenBytes, String packageName) {
        if (tokenBytes == null || packageName == null) {
            return;
        }
        String token = new String((byte[]) tokenBytes);
        registry.tokenStore.saveToken(packageName, token);
        registry.tokenPackageMap.put(token, packageName);
        Log.i("SafePushChannelService", "registered " + packageName + ", token=" + token);
        SafePushChannelService.sendRegistrationIntent(registry.context, packageName, token);
    }

    static void responseUnregister(DeviceTokenManager registry, Object tokenBytes) {
        if (tokenBytes == null) {
            return;
        }
        String packageName = (String) registry.tokenPackageMap.remove(new String((byte[]) tokenBytes));
        Log.i("SafePushChannelService", "unregistered " + packageName);
    }

    /** No answer to a register within the timeout: the packet is sent again. */
    static void handleRegisterTimeout(DeviceTokenManager registry, Object packet) {
        if (packet != null) {
            registry.service.sendPacket(104, (byte[]) packet);
        }
    }

    static void handleUnregisterTimeout(DeviceTokenManager registry, Object packet) {
        if (packet != null) {
            registry.service.sendPacket(105, (byte[]) packet);
        }
    }
}
