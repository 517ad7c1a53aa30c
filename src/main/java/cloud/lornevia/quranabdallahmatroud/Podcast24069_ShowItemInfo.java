/*
 * A Runnable that replaces the metadata-retrieval dialog with dialog 2, filled from the item alone
 * without any tag lookup. It writes straight into the outer activity's track-info fields.
 */
package cloud.lornevia.quranabdallahmatroud;

/**
 * Shows dialog 2 with only the item's title and description; every other track field is empty.
 */
final class Podcast24069_ShowItemInfo implements Runnable {
    final  Podcast24069 outer;
    final  AudioItem item;

    Podcast24069_ShowItemInfo(Podcast24069 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Podcast24069.RETRIEVE_METADATA_DIALOG);
        // clearTrackInfo runs first, and each field is then set explicitly, so no value from an
        // earlier track is shown.
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfo();
        // The flag is set after refreshTrackInfo but before refreshTrackInfoViews, the same order
        // Podcast24069_TrackInfoCallback uses.
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoViews();
        this.outer.showDialog(2);
    }
}
