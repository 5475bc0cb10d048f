package com.fensanex.mohamed_ramadan;

import android.widget.Toast;

final class Audio542850$19 implements Runnable {
	final Audio542850 owner;

	Audio542850$19(Audio542850 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
