/*
 * Names the single way this app plays remote sounds.
 */
package com.cyritix.coolestnotificationsounds;

/**
 * How remote sounds are played: streamed as they arrive.
 */
public enum PlayerType {
    STREAM
}
