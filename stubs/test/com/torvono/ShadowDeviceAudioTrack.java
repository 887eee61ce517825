/*
 * Stand-in for the device's audio output under Robolectric: it reports an output rate of 44100 and
 * takes short writes whole, at the pace a device plays them, handing the bytes on to
 * ShadowAudioTrack's written-data listeners.
 */
package com.torvono;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {
	public static final int DEVICE_SAMPLE_RATE = 44100;

	@RealObject AudioTrack m_track;

	@Implementation
	protected static int getNativeOutputSampleRate(int streamType) {
		return DEVICE_SAMPLE_RATE;
	}

	@Implementation
	protected int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
		byte[] bytes = new byte[sizeInShorts * 2];
		for (int i = 0; i < sizeInShorts; i++) {
			short sample = audioData[offsetInShorts + i];
			bytes[2 * i] = (byte) sample;
			bytes[2 * i + 1] = (byte) (sample >> 8);
		}
		native_write_byte(bytes, 0, bytes.length, m_track.getAudioFormat(), true);
		try {
			Thread.sleep(sizeInShorts * 1000L / m_track.getSampleRate());
		} catch (InterruptedException e) {
		}
		// Always returns the full count, where a real track returns an error code when it is not
		// initialised.
		return sizeInShorts;
	}
}
