package com.teldazo.kisahmotivasihidup;

/**
 * How the player gets its audio: STREAM plays each track from its source as it goes.
 */
public enum PlayerType {
    STREAM
}
