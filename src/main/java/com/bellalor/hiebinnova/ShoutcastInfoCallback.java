package com.bellalor.hiebinnova;

/**
 * Playlist callback bound to one item; a ready playlist is handed back to the activity.
 */
final class ShoutcastInfoCallback implements MetadataFetchTask.PlaylistCallback {
	final Audio295713 audio;
	final AudioItem item;

	ShoutcastInfoCallback(Audio295713 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPlaylistReady(ShoutcastInfo info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onFileStatus(String url, int status) {
		switch(status) {
		// Only these two statuses keep the url. Both fall through to the empty default.
		case MetadataFetchTask.STATUS_HTTP_ERROR:
		case MetadataFetchTask.STATUS_NOT_SHOUTCAST:
			this.audio.lastBadStatusUrl = url;
		default:
		}
	}
}
