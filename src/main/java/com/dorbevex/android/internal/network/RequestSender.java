package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handle network communication.
 *
 */
class RequestSender {

    private static final String TAG = RequestSender.class.getName();
    private URL url;
    private String content;
    /**
     * Both wait values are in milliseconds.
     */
    private static final int MAX_WAIT_TIME_BETWEEN_RETRY = 300000;//5minutes
    private static final int STEP_WAIT_TIME_BETWEEN_RETRY = 5000;//5seconds
    private String requestMethod = "POST";

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * Set the http request method (must be POST or GET)
     * @param requestMethod http request method
     */
    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * Send the request, retrying with a growing wait time between attempts.
     *
     * @return the result of the request if success, null if failed
     */
    JSONObject sendRequest() {
        JSONObject jsonObject = null;
        // If the retry count is zero or less, no attempt is made and null is returned. The network
        // calls and the waits block the calling thread.
        for(int i=0;i<Configuration.getRequestRetryCount() ;i++){
            Ln.d(TAG, "Launch request "+ i);
            jsonObject = handleRequest();

            if(jsonObject!=null){
                Ln.d(TAG, "Successful request " + i);
                break;
            }
            // The wait grows with the square of the attempt number: 5 s, 20 s, 45 s, 80 s and so
            // on. From the eighth failure it is capped at 300 s, since 5000*64 = 320000. A failed
            // last attempt still waits before returning null.
            int timeToWait = Math.min(STEP_WAIT_TIME_BETWEEN_RETRY*(i+1)*(i+1),MAX_WAIT_TIME_BETWEEN_RETRY);
            Ln.d(TAG, "Request attempt n°"+i+" failed. Will retry in "+((timeToWait)*1.0/1000.0)+" seconds");
            try {
                Thread.sleep(timeToWait);
            } catch (InterruptedException e) {
                // An interrupt only cuts the current wait short, and the loop goes on.
                Ln.e(TAG, "Exception while waiting for next retry",e);
            }
        }

        return jsonObject;
    }

    /**
     * This method launches a single attempt of the request, and should not be called directly.
     * Use {@link #sendRequest()} instead, which handles the retries.
     * @return a JSONObject is the request succeeded, null if it failed at some point (either opening the connection to server,
     * or sending the inputs, or reading the result)
     */
    private JSONObject handleRequest() {

        Ln.d(TAG, "sendRequest(" + url + ", " + content);

        // Open the connection.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(Configuration.getRequestTimeout());
            // Directing headers
            connection.setRequestProperty("Accept", "application/json");
            // Tells the server whether the app runs in debug (DEV) or not (PROD).
            connection.setRequestProperty("APIContext", Configuration.isApplicationInDebug() ? "DEV" : "PROD");

            //Setting up network request
            if (content != null) {
                // Output is enabled only when there is a body. GET requests from getCampaigns have
                // null content.
                connection.setDoOutput(true);
            }
            connection.setDoInput(true);
            connection.setRequestMethod(getRequestMethod());

        } catch (IOException e) {
            // connection stays null here, so this attempt returns null and is retried.
            Ln.e(TAG, "Cannot open connection to URL in sendRequest()", e);
        }

        if (connection != null) {
            try {
                connection.connect();
            } catch (IOException e) {
                // Only logged. Writing the body or reading the response code then throws, which
                // ends the attempt with null.
                Ln.e(TAG, "Cannot connect to server", e);
            }

            // Set the content.
            if (content != null) {
                OutputStream output;
                try {
                    output = new BufferedOutputStream(
                            connection.getOutputStream());
                    // The body is encoded with the platform default charset.
                    output.write(content.getBytes());
                    output.flush();
                } catch (IOException e) {
                    Ln.e(TAG, "Cannot write content in input stream", e);
                    return null;//Unable to send the request, stop here
                }
            } else {
                Ln.d(TAG, "No content for this request : " + url.toString());
            }

            // Fetch the response.
            try {
                // The code is only logged. HttpURLConnection throws from getInputStream for error
                // statuses, so those attempts return null and are retried.
                int responseCode = connection.getResponseCode();
                Ln.d(TAG, "Server response code : " + responseCode);

                InputStream input = new BufferedInputStream(
                        connection.getInputStream());
                return readStream(input);
            } catch (IOException e) {
                Ln.e(TAG, "Cannot read input stream from URL in sendRequest()", e);
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot read input stream from URL in sendRequest()", e);
            }finally{
                // Runs on every path through the read, including a successful parse.
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Parse and return a JSONObject with a response string.
     *
     * @param input
     *            response from API Rest as string.
     * @return the result in a JSONObject
     * @throws JSONException the input does not contain a valid JSON
     * @throws IOException The stream is invalid
     */
    private JSONObject readStream(final InputStream input)
            throws IOException, JSONException {

        // Read the input response as string.

        final StringWriter writer = new StringWriter();
        // Decodes with the platform default charset.
        final InputStreamReader reader = new InputStreamReader(input);
        final char[] buffer = new char[256];
        int n;
        while (-1 != (n = reader.read(buffer))) {
            writer.write(buffer, 0, n);
        }

        Ln.d(TAG, "Response received :" + writer.toString());

        // Return the JSONObject response.
        return new JSONObject(new JSONTokener(writer.toString()));
    }

}
