package com.huawei.hotalk.logic.chat;

/**
 * Encapsulates playback request entries. Instances of this class are used as elements of the
 * playback queue by VoicePlayer.
 * 
 */
final class PlayRequest {
    /**
     * The owner class managing this request
     */
    private VoicePlayer owner;

    /**
     * The path to the media resource
     */
    String path;

    /**
     * Constructor for all new instances
     *
     * @param parent controller managing the request
     */
    PlayRequest(VoicePlayer parent) {
        // The request only carries its owner and a path, which the caller sets after construction.
        this.owner = parent;
    }
}
