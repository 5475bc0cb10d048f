package com.fensanex.mohamed_ramadan;

final class Audioplayer_1584380269_b9293d93f8$18 implements Runnable {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audioplayer_1584380269_b9293d93f8 this$0;

    Audioplayer_1584380269_b9293d93f8$18(Audioplayer_1584380269_b9293d93f8 audioplayer_1584380269_b9293d93f8, AudioItem audioItem) {
        this.this$0 = audioplayer_1584380269_b9293d93f8;
        this.val$a = audioItem;
    }

    /**
     * Fallback selection without metadata. Only the item's URL and type are kept, and every text
     * field is empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1584380269_b9293d93f8.access$5300(this.this$0);
        Audioplayer_1584380269_b9293d93f8.access$5500(this.this$0);
        this.this$0.selectedUrl = this.val$a.url;
        this.this$0.selectedTitle = "";
        this.this$0.selectedArtist = "";
        this.this$0.selectedAlbum = "";
        this.this$0.selectedDescription = "";
        this.this$0.selectedType = this.val$a.type;
        Audioplayer_1584380269_b9293d93f8.access$5100(this.this$0);
        // The flag is set only after the fields above are filled, just before dialog 2 is shown.
        this.this$0.trackSelected = true;
        this.this$0.showDialog(2);
    }
}
