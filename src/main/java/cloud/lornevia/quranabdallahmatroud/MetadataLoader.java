/*
 * Fetches a stream's 7.html status page in the background and hands the parsed StreamMetadata to
 * the listener. doInBackground builds the page URL from the stream URL, reads the body into memory
 * and passes it to StreamMetadata.parse. onPostExecute then delivers the result. Every failure
 * returns StreamMetadata.empty() rather than null.
 */
package cloud.lornevia.quranabdallahmatroud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status page (7.html on the stream's own host and port) off the main
 * thread and hands the parsed StreamMetadata to the StatusListener. No answer, an HTTP error or a
 * page that is not the status line gives StreamMetadata.empty().
 */
public class MetadataLoader extends TrackInfoTask<String, StreamMetadata> {
    private final StatusListener statusListener;

    public MetadataLoader(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        // Only the first URI is used.
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return StreamMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            final URL streamUrl = new URL(uris[0]);
            // Example: a stream URL with port 8000 and path /stream gives the same protocol, host
            // and port with path /7.html. A URL without a port keeps -1, which selects the
            // protocol's default port.
            final URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast answers 7.html only to browser-like clients
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Redirects and other non-200 answers are treated as no metadata.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;
                // A cancel stops reading, and whatever was read so far is still parsed.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return StreamMetadata.parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (statusListener != null) {
            statusListener.onFinishLoading(metadata);
        }
    }

    public interface StatusListener {
        void onFinishLoading(StreamMetadata metadata);
    }

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);

        void onMetadataError(String html, int errorCode);
    }
}
