package pl.ralvilix.mors.device

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import kotlin.math.sin

import pl.ralvilix.mors.domain.SignalSink

/**
 * Morse on audio tone at 700 Hz. AudioTrack MODE_STATIC + gate by
 * setVolume(0f/1f): the sample buffer runs in a loop, keying works without an
 * audio thread and without writing samples.
 */
class ToneOutput : SignalSink {
    private var track: AudioTrack? = null

    @Volatile
    private var closed = false

    fun open(): Boolean = try {
        // One second of audio: 44100 samples hold exactly 700 cycles of 63 samples each, so the
        // loop seam is continuous.
        val samples = ShortArray(SAMPLE_RATE)
        val omega = 2.0 * Math.PI * FREQUENCY_HZ / SAMPLE_RATE
        for (i in samples.indices) {
            // Peak at 60% of full scale, about 19660.
            samples[i] = (Short.MAX_VALUE * 0.6 * sin(omega * i)).toInt().toShort()
        }
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(samples.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // Held from here on, so a failure in any later step releases it.
        track = t
        // A zero or negative write count means no samples were loaded, so the track is released
        // and open() reports false.
        if (t.write(samples, 0, samples.size) <= 0) {
            t.release()
            track = null
            false
        } else {
            // Looping the whole 1-second buffer yields a steady tone of the
            // exact FREQUENCY_HZ (SAMPLE_RATE is divisible by 700).
            t.setLoopPoints(0, samples.size, -1)
            // Playback starts muted; set(true) only raises the volume.
            t.setVolume(0f)
            t.play()
            true
        }
    } catch (e: Exception) {
        track?.release()
        track = null
        false
    }

    override fun set(on: Boolean) {
        // After close() the track is released, so keying is ignored.
        if (closed) return
        try {
            track?.setVolume(if (on) 1f else 0f)
        } catch (_: Exception) {
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        try {
            track?.setVolume(0f)
            track?.stop()
            track?.release()
        } catch (_: Exception) {
        }
        track = null
    }

    private companion object {
        const val FREQUENCY_HZ = 700
        const val SAMPLE_RATE = 44100
    }
}
