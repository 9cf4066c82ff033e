/*
 * Handles loaded track info for an AudioItem. It closes dialog 3 and copies the item's title and
 * description into the Audio295713 fields. It also copies artist, album and year, or empty strings
 * when info is null, clears the pending-task fields and opens dialog 2 scrolled to the top.
 */
package com.bellalor.hiebinnova;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio295713 audio;
	final AudioItem item;

	TrackInfoDialogCallback(Audio295713 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if(info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.gettingTrackInfo = null;
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoScrollY = 0;
		this.audio.showDialog(2);
	}
}
