/*
 * Reuses AudioService's playback unchanged, only giving it the action prefix that soundboard
 * intents must carry.
 */
package com.cyritix.coolestnotificationsounds;

/**
 * The playback service of the sound screens. They bind it with its START action and send it the
 * soundboard actions.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        return "com.cyritix.coolestnotificationsounds.soundboard.action.";
    }
}
