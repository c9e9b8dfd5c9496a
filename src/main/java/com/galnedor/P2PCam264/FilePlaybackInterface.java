package com.galnedor.P2PCam264;

/**
 * Receives FilePlayer's pictures, one call per decoded picture.
 */
public interface FilePlaybackInterface {
	void FilePlaybackCallback(int nChannel, byte[] buffer, int width, int height, int nType, int nValues);
}
