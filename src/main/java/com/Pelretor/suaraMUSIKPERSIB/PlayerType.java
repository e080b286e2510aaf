/*
 * Lists the single playback route the screens use: streaming.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * How the screens play their tracks: streamed through AudioService.
 */
public enum PlayerType {
    STREAM
}
