package com.fensanex.mohamed_ramadan;

final class Audio542850$17 implements TrackInfoCallback {
	final Audio542850 owner;
	final AudioItem item;

	Audio542850$17(Audio542850 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.dismissHideTrackInfoTimeout();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfo();
		owner.showingTrackInfo = true;
		// showingTrackInfo is set before hideTrackInfo is called, the opposite order from the
		// fallback runnable.
		owner.hideTrackInfo();
		owner.showDialog(2);
	}

}
