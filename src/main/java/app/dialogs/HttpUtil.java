/*
 * Runs an HTTP GET and returns the response body stream, turning any failure into an undeclared
 * throw.
 */
package app.dialogs;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpUtil {

    public static InputStream openUrlStream(String url)
    {
        try
        {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGetRequest = new HttpGet(url);

            HttpResponse httpResponse = httpClient.execute(httpGetRequest);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only status 200 returns the body; the caller then owns the stream and has to close
            // it.
            if (statusCode == 200) {

                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                return is;
            } else {

                // Any other status shuts the client's connections down and raises an error
                // carrying the status line.
                httpClient.getConnectionManager().shutdown();
                throw new Exception("Invalid response from server: " + statusLine.toString());
            }
        }
        catch (Throwable exception)
        {
           // Writing throw here tells the compiler the method ends; rethrow itself does the
           // throwing.
           throw rethrow(exception);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable, checked or not, propagates unchanged. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
