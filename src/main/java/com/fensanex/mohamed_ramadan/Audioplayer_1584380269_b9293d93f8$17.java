package com.fensanex.mohamed_ramadan;

final class Audioplayer_1584380269_b9293d93f8$17 implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audioplayer_1584380269_b9293d93f8 this$0;

    Audioplayer_1584380269_b9293d93f8$17(Audioplayer_1584380269_b9293d93f8 audioplayer_1584380269_b9293d93f8, AudioItem audioItem) {
        this.this$0 = audioplayer_1584380269_b9293d93f8;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the selection is filled in, so it is gone before dialog 2 is
        // shown.
        this.this$0.removeDialog(3);
        Audioplayer_1584380269_b9293d93f8.access$5300(this.this$0);
        this.this$0.selectedUrl = this.val$a.url;
        // Without track info the selection keeps only the URL and type, and its text fields are
        // set to empty strings.
        if (trackInfo != null) {
            this.this$0.selectedTitle = trackInfo.title;
            this.this$0.selectedArtist = trackInfo.artist;
            this.this$0.selectedAlbum = trackInfo.album;
        } else {
            this.this$0.selectedTitle = "";
            this.this$0.selectedArtist = "";
            this.this$0.selectedAlbum = "";
        }
        this.this$0.selectedDescription = "";
        this.this$0.selectedType = this.val$a.type;
        Audioplayer_1584380269_b9293d93f8.access$5100(this.this$0);
        // The flag is set before access$5500 runs, whereas the no-info path in $18 calls
        // access$5500 before setting it.
        this.this$0.trackSelected = true;
        Audioplayer_1584380269_b9293d93f8.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
