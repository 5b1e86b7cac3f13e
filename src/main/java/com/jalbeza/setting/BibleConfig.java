package com.jalbeza.setting;

/**
 * Values of the "audio_type" and "real_audio" preferences.
 */
public class BibleConfig {
	public static final int AUDIO_TYPE_REAL = 0;
	public static final int AUDIO_TYPE_TTS = 1;
	public static final int REAL_AUDIO_DRAMA = 0;
	public static final int REAL_AUDIO_NONDRAMA = 1;
}
