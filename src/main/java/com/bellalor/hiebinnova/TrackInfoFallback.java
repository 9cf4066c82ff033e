/*
 * Runnable that removes dialog 3, drops the activity's pending info task, sets the track info
 * fields to the item's title and description with artist, album, year and shoutcast blank, and
 * then shows dialog 2.
 */
package com.bellalor.hiebinnova;

/**
 * Fallback that shows the item's title and description with every other field empty.
 */
final class TrackInfoFallback implements Runnable {
	 final Audio295713 audio;
	 final AudioItem item;

	TrackInfoFallback(Audio295713 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		// Resetting the scroll makes dialog 2 open at its top.
		this.audio.trackInfoScrollY = 0;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.gettingTrackInfo = null;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
