package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Hears the tags that an AssetInfoTask or a StreamInfoTask read.
 */
interface MetadataCallback {
    /**
     * Called once, on the main thread, with the file's tags, or with null when the file could not
     * be read.
     */
    void onMetadata(TrackMetadata metadata);
}
