/*
 * Lists the kinds of audio output route, with Other as the catch-all.
 */
package com.zenlelix.mobile.data.artifact

enum class ArtifactAudioRoute {
    Bluetooth,
    WiredHeadset,
    UsbAudio,
    Speaker,
    Earpiece,
    Other,
}
