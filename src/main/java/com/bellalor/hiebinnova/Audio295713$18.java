package com.bellalor.hiebinnova;

/**
 * Fallback that shows the item's title and description with every other field empty.
 */
final class Audio295713$18 implements Runnable {
	 final Audio295713 audio;
	 final AudioItem item;

	Audio295713$18(Audio295713 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio295713.access$5300(this.audio);
		Audio295713.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio295713.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
