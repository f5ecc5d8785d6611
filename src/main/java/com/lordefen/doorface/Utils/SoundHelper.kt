package com.lordefen.doorface.Utils

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Plays the terminal's tones: 2 is the over-temperature alarm, any other id a short beep.
 */
class SoundHelper(context: Context) {
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)

    fun play(id: Int) {
        if (id == 2) {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 1500)
        } else {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
        }
    }
}
