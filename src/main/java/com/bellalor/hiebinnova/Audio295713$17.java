package com.bellalor.hiebinnova;

/**
 * Shows track-info dialog 2 once the info arrives, after dismissing dialog 3.
 */
final class Audio295713$17 implements TrackInfoCallback {
	final Audio295713 audio;
	final AudioItem item;

	Audio295713$17(Audio295713 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.audio.removeDialog(3);
		Audio295713.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null result blanks the fields so values from the previous track never show.
		if(info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		// The shoutcast field is always cleared on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio295713.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio295713.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
