/*
 * Declares one callback, onAudioCompletion, for listeners to implement.
 */
package com.jalbeza.audio;

public interface AudioListener {
	void onAudioCompletion();
}
