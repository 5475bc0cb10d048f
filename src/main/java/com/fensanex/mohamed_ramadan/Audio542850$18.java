package com.fensanex.mohamed_ramadan;

final class Audio542850$18 implements Runnable {
	final Audio542850 owner;
	final AudioItem item;

	Audio542850$18(Audio542850 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.dismissHideTrackInfoTimeout();
		// Hidden before the fields are refilled and showingTrackInfo is set, so the hide acts on
		// the old state.
		owner.hideTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
