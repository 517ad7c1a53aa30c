/*
 * Receives the result of a tag lookup for the item fixed at construction and moves the outer
 * activity from the waiting dialog to the track-info dialog. It writes the same fields in the same
 * order as Podcast24069_ShowItemInfo. The only difference is that artist, album and year come from
 * the TrackInfo when one is given.
 */
package cloud.lornevia.quranabdallahmatroud;

/**
 * Fills the outer track-info fields for the stored item from a looked-up TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
final class Podcast24069_TrackInfoCallback implements TrackInfoCallback {
    final  Podcast24069 outer;
    final  AudioItem item;

    Podcast24069_TrackInfoCallback(Podcast24069 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(Podcast24069.RETRIEVE_METADATA_DIALOG);
        this.outer.clearTrackInfo();
        // The title always comes from the item, even when the TrackInfo carries its own title tag;
        // trackInfo.title is never read here.
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, not null; title and
        // description still come from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Every field is set before this refresh, and the flag is set before the views refresh.
        this.outer.refreshTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoViews();
        this.outer.showDialog(2);
    }
}
