package com.jalbeza.audio;

public interface DownloadListener {
	/**
	 * params[0] is a DownloadTask status code; params[1], when present, is its value.
	 */
	void onDownloadStatus(Object... params);
}
