/*
 * Holds the numbers and title parsed from one server status line, plus a shared empty instance for
 * every unusable input. parse strips tags, splits the text into at most seven comma fields, reads
 * six integers and unescapes the title. Any problem with the shape or a number returns the shared
 * EMPTY instead of throwing. &amp; is unescaped last, so &amp;lt; becomes &lt; and not <.
 */
package cloud.lornevia.quranabdallahmatroud;

/**
 * A SHOUTcast server's status as its 7.html page reports it. The page body is one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as an empty string, so EMPTY reports an empty title.
     */
    private String songTitle = "";

    /**
     * The one instance that stands for "no metadata"; callers compare with it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * Reads a 7.html page. The song title is everything after the sixth comma, so it may hold
     * commas itself. Anything that is not six numbers and a title gives empty().
     */
    static StreamMetadata parse(final String html) {
        if (html == null) {
            return EMPTY;
        }
        // Tags are removed before splitting, e.g. <body>3,1,7,50,5,128,Artist - Song</body>
        // becomes 3,1,7,50,5,128,Artist - Song.
        final String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: 3,1,7,50,5,128,A, B gives seven fields
        // with A, B last, while fewer than six commas gives fewer fields and EMPTY.
        final String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            return EMPTY;
        }
        final StreamMetadata metadata = new StreamMetadata();
        try {
            // Fields are read in page order, which differs from declaration order: the second is
            // status and the fifth is unique listeners. A blank, non-numeric or out-of-range field
            // rejects the whole line.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        // The server writes the title HTML-escaped
        metadata.songTitle = fields[6].trim()
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
        return metadata;
    }
}
