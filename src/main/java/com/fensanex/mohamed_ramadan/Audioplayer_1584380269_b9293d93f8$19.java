package com.fensanex.mohamed_ramadan;

import android.widget.Toast;

final class Audioplayer_1584380269_b9293d93f8$19 implements Runnable {
    final /* synthetic */ Audioplayer_1584380269_b9293d93f8 this$0;

    Audioplayer_1584380269_b9293d93f8$19(Audioplayer_1584380269_b9293d93f8 audioplayer_1584380269_b9293d93f8) {
        this.this$0 = audioplayer_1584380269_b9293d93f8;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The message is shown for the long duration, which is the value 1.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
