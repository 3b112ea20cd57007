/*
 * Keeps, in a final field, the single Runnable it is constructed with.
 */
package com.cyritix.coolestnotificationsounds;

/**
 * Holds the task that blinks the time display while playback is paused.
 */
public class BlinkTimer {

    private final Runnable task;

    public BlinkTimer(Runnable task) {
        this.task = task;
    }
}
