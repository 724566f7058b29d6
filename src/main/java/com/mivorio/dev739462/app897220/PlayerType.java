package com.mivorio.dev739462.app897220;

/**
 * The kinds of player the audio service can play through; its ordinal goes with the
 * audio service's PLAYER_TYPE extra.
 */
public enum PlayerType {
    /** The framework's MediaPlayer, which plays assets, files and streams alike. */
    STREAM
}
