package com.fensanex.mohamed_ramadan;

import com.fensanex.mohamed_ramadan.Fetcher.FetchListener;

/**
 * Fetch listener for a single item; the results go back to the owning activity.
 */
final class Audio542850$16 implements FetchListener {
	final Audio542850 owner;
	final AudioItem item;
	
	Audio542850$16(Audio542850 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onFetchResult(FetchResult result) {
		owner.fetchTrackInfo(item, result);
	}

	@Override
	public void onFetchError(String url, int error) {
		// Only these two error codes record the URL in lastHtml; any other error is ignored.
		if (error == -3 || error == -1) {
			owner.lastHtml = url;
		}
	}

}
