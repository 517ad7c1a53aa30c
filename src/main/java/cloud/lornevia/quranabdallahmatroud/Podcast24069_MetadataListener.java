/*
 * Passes MetadataLoader's two outcomes to Podcast24069. On success, showTrackInfo gets the
 * metadata together with the item fixed at construction. On failure, the raw HTML may be recorded
 * in lastBadHtml.
 */
package cloud.lornevia.quranabdallahmatroud;

/**
 * Forwards loaded stream metadata for the stored item to the outer activity.
 */
final class Podcast24069_MetadataListener implements MetadataLoader.Listener {
    final  Podcast24069 outer;
    final  AudioItem item;

    Podcast24069_MetadataListener(Podcast24069 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streamMetadata) {
        this.outer.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onMetadataError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML on the outer activity; any other code
        // is ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Only the latest failing page is kept; a later success does not clear it here.
            this.outer.lastBadHtml = html;
        }
    }
}
