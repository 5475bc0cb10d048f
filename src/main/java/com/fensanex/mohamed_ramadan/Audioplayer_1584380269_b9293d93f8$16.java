package com.fensanex.mohamed_ramadan;

final class Audioplayer_1584380269_b9293d93f8$16 implements Fetcher.FetchListener {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audioplayer_1584380269_b9293d93f8 this$0;

    Audioplayer_1584380269_b9293d93f8$16(Audioplayer_1584380269_b9293d93f8 audioplayer_1584380269_b9293d93f8, AudioItem audioItem) {
        this.this$0 = audioplayer_1584380269_b9293d93f8;
        this.val$a = audioItem;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        Audioplayer_1584380269_b9293d93f8.access$3300(this.this$0, this.val$a, fetchResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only status codes -3 and -1 replace the last message. All other codes are ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastStatusMessage = str;
        }
    }
}
