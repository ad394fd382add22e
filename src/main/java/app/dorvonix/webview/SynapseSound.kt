/*
 * Plays a short chime from a raw resource through MediaPlayer. If the player can't be created or
 * throws, it plays a synthesized PCM clip through a static AudioTrack instead. generate builds
 * that clip by layering decaying bell tones, adding delayed echoes, fading the tail and
 * normalizing. prepare can build the clip early and store it in the volatile pcm field, which
 * playGenerated reuses. Failures are swallowed, so play ends in sound or in silence.
 */
package app.dorvonix.webview

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * エントランス用のチャイム音。
 * raw リソースを MediaPlayer で再生し、失敗したときは事前に合成した PCM 配列を AudioTrack で鳴らす。
 */
object SynapseSound {
    /**
     * Sample rate in Hz, shared by synthesis and the AudioTrack format, so changing it retimes
     * every sample offset below.
     */
    private const val RATE = 22050
    @Volatile private var pcm: ShortArray? = null

    /** 起動時などに一度だけ呼んでPCM生成をバックグラウンドで事前に済ませておく */
    fun prepare() {
        if (pcm != null) return
        Thread {
            try { pcm = generate() } catch (_: Throwable) {}
        }.start()
    }

    fun play(ctx: Context) {
        try {
            // raw/synapse_sound を MediaPlayer で再生する。
            // 失敗時だけ合成音(playGenerated)にフォールバックする。
            val appCtx = ctx.applicationContext
            val soundRes = R.raw.synapse_sound
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // create returns null when the player can't be set up, and that case and any exception
            // fall through to the synthesized sound.
            val mp = MediaPlayer.create(appCtx, soundRes, audioAttrs, am.generateAudioSessionId())
            if (mp != null) {
                mp.setVolume(0.9f, 0.9f)
                mp.setOnCompletionListener { try { it.release() } catch (_: Exception) {} }
                // Returning true marks the error as handled, so the completion listener isn't also
                // called to release the player.
                mp.setOnErrorListener { p, _, _ -> try { p.release() } catch (_: Exception) {}; true }
                mp.start()
                return
            }
        } catch (_: Throwable) {}
        // フォールバック：合成音を生成して鳴らす
        playGenerated()
    }

    private fun playGenerated() {
        try {
            // Uses the clip from prepare when it is ready, otherwise builds it on the calling
            // thread and caches it, and the buffer size doubles the sample count because each
            // 16-bit sample takes two bytes.
            val data = pcm ?: generate().also { pcm = it }
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(data.size * 2)
                .build()
            track.write(data, 0, data.size)
            track.setVolume(0.85f)
            track.play()
            // Releases the track 2.2 s later, after the 1.9 s clip has finished.
            Handler(Looper.getMainLooper()).postDelayed({
                try { track.release() } catch (_: Exception) {}
            }, 2200)
        } catch (_: Throwable) {
            // 再生に失敗しても無音のまま続行する
        }
    }

    // 倍音付きの鐘の音を重ね、軽いエコーを加えて正規化した PCM を作る。
    private fun generate(): ShortArray {
        val totalSec = 1.9
        // At 22050 Hz, 1.9 s gives 41895 samples.
        val total = (RATE * totalSec).toInt()
        val buf = FloatArray(total)

        // 打音開始からの経過秒 t における位相
        fun phase(t: Float, f: Double): Double = 2 * PI * f * t

        // 各行: 開始秒, 周波数, 音量, 減衰率
        val bells = arrayOf(
            floatArrayOf(0.00f, 523.25f, 0.70f, 5.0f), // 打音（C5）
            floatArrayOf(0.11f, 659.25f, 0.72f, 5.0f), // 打音2（E5）
            floatArrayOf(0.22f, 783.99f, 0.74f, 4.6f), // 打音3（G5）
            floatArrayOf(0.36f, 1046.50f, 0.95f, 2.3f), // メインの音（C6）
            floatArrayOf(0.36f, 523.25f, 0.45f, 2.0f), // 低い共鳴（C5）
            floatArrayOf(0.40f, 2093.00f, 0.22f, 3.2f),  // 高音の輝き（C7）
        )
        for (b in bells) {
            val start = (b[0] * RATE).toInt(); val f = b[1].toDouble(); val amp = b[2]; val decay = b[3]
            var i = start
            while (i < total) {
                // dt is seconds since this bell struck, and the attack reaches full level after
                // 0.006 s, about 132 samples.
                val dt = (i - start).toFloat() / RATE
                val atk = (dt / 0.006f).coerceAtMost(1f)          // ごく短いアタック
                // With decay 5.0 the envelope drops below the 0.0008 cutoff after about 1.43 s,
                // while the decay 2.0 resonance stays above it until the buffer ends.
                val env = atk * exp((-dt * decay).toDouble()).toFloat()
                // The envelope rises from zero during the attack, so the cutoff applies only after it.
                if (atk >= 1f && env < 0.0008f) break
                // 基音＋減衰の速い倍音
                val tone = sin(phase(dt, f)) * 1.0 +
                        0.34 * sin(phase(dt, f * 2.0)) * exp(-dt * 2.0) +
                        0.14 * sin(phase(dt, f * 3.0)) * exp(-dt * 3.5) +
                        0.10 * sin(phase(dt, f * 2.76)) * exp(-dt * 6.0)
                buf[i] += (env * (tone * amp)).toFloat() * 0.35f
                i++
            }
        }

        // 軽いエコー：原音を遅らせて小さく重ねる
        val wet = buf.copyOf(total)
        // Delays are in samples, so 2425 is about 0.11 s, and each echo reads the dry buffer, so
        // echoes don't build on one another.
        val echoes = intArrayOf(2425, 5071, 8158)
        val gains = floatArrayOf(0.28f, 0.17f, 0.09f)
        for (ei in echoes.indices) {
            for (i in echoes[ei] until total) {
                wet[i] += buf[i - echoes[ei]] * gains[ei]
            }
        }

        // 末尾のフェードアウト＋正規化
        val fadeN = 1500
        // Starting at 1e-4 keeps the division finite even when every sample is zero.
        var peak = 1e-4f
        for (i in 0 until total) {
            // Only the last 1500 samples are scaled, falling from just under 1 to 1/1500 on the
            // final sample.
            if (i > total - fadeN) wet[i] *= ((total - i) / fadeN.toFloat()).coerceAtMost(1f)
            if (abs(wet[i]) > peak) peak = abs(wet[i])
        }
        // Maps the loudest sample to 0.78 of full scale, about 25558 in 16-bit.
        val norm = 0.78f / peak

        val out = ShortArray(total)
        for (i in 0 until total) {
            val s = (wet[i] * norm * 32767f).toInt().coerceIn(-32768, 32767)
            out[i] = s.toShort()
        }
        return out
    }
}
