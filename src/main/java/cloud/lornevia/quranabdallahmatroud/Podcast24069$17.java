package cloud.lornevia.quranabdallahmatroud;

/**
 * Shows dialog 2 with only the item's title and description; every other track field is empty.
 */
final class Podcast24069$17 implements Runnable {
    final  Podcast24069 outer;
    final  AudioItem item;

    Podcast24069$17(Podcast24069 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoViews();
        this.outer.showDialog(2);
    }
}
