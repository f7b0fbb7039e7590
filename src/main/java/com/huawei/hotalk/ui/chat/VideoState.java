/*
 * Lists the stages a video moves through, from preview to playback.
 */
package com.huawei.hotalk.ui.chat;

enum VideoState {
    PREVIEW,
    RECORDING,
    RECORDED,
    PREPARECOMPRESS,
    COMPRESSING,
    COMPRESSED,
    PLAY
}
