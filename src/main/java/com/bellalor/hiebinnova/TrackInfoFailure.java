/*
 * Runnable that closes dialog 3 on audio and shows a long toast saying track info could not be
 * fetched.
 */
package com.bellalor.hiebinnova;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	 final Audio295713 audio;

	 TrackInfoFailure(Audio295713 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
