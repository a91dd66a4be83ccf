/*
 * Static helpers that open an HTTP GET stream for a URL, read a stream into text, and turn JSON
 * text into a list of ModelMoreApp entries. Their outputs fit together: the stream from openStream
 * can go to readStreamToString, whose text parseAppList accepts. Each method logs failures and
 * returns null, an empty string or a possibly partial list instead of throwing.
 */
package app.image;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.nortalia.ringtone.forwhatsapp.model.ModelMoreApp;

public class HttpHelper {

    /**
     * Expects an object whose "data" array holds items with string fields "url", "images" and
     * "id", plus an optional "name" that defaults to "Test". A failing item ends the loop, and the
     * catch keeps the entries already added, so three items with the second lacking "id" give a
     * one-entry list.
     */
    public static List<ModelMoreApp> parseAppList(String json) {
        List<ModelMoreApp> appInfos = new ArrayList<>();
        try {
            // Text with no "{" cannot hold an object, so it returns the empty list without calling
            // the JSON parser.
            if (json == null || json.isEmpty() || json.indexOf("{") < 0)
                return appInfos;
            // Get data from json
            JSONObject jsonObj = new JSONObject(json);
            // Getting JSON Array node
            JSONArray jArray = jsonObj.getJSONArray("data");

            for (int i = 0; i < jArray.length(); ++i) {
                ModelMoreApp app = new ModelMoreApp();
                JSONObject item = jArray.getJSONObject(i);
                app.setmLink(item.getString("url"));
                app.setmLinkImage(item.getString("images"));
                app.setmTilte(item.optString("name", "Test"));
                app.setId(item.getString("id"));
                appInfos.add(app);
            }
        } catch (Exception e) {
            Log.e("Error: ", "HttpRequestApps", e);
        }
        return appInfos;
    }

    // Helper: Read a stream and parse the data to string
    public static String readStreamToString(InputStream stream) {
        // A null stream yields "" rather than null, so callers can pass the result straight to
        // parseAppList.
        if (stream == null)
            return "";

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String inputLine;
        StringBuilder response = new StringBuilder();
        try {
            // Each line is appended with "\n", so the result always ends in a newline and any
            // "\r\n" endings become "\n". A read error returns whatever text was collected before
            // it.
            while ((inputLine = reader.readLine()) != null)
                response.append(inputLine + "\n");
        } catch (IOException e) {
            Log.e("Error: ", "HttpRequestApps", e);
        } finally {
            try {
                // The stream is closed here in every case, so the caller must not read from it
                // afterwards.
                stream.close();
            } catch (IOException e) {
                Log.e("Error: ", "HttpRequestApps", e);
            }
        }
        // Return generated string
        return response.toString();
    }

    public static InputStream openStream(String url) {
        if (url == null || url.isEmpty() || url.contains("/localhost") || url.contains("/127.0.0.1"))
            return null;
        try {
            URL urlToUse = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlToUse
                    .openConnection();
            // Setup Connection
            conn.setRequestMethod("GET");
            // The agent is a fixed prefix followed by the platform's "http.agent" system property.
            conn.setRequestProperty("User-Agent",
                    "PromoAgent2/3.0 " + System.getProperty("http.agent"));
            conn.setRequestProperty("Accept-Encoding", "zip, deflate, sdch");
            conn.connect();
            // Read response from connection
            try {
                String contentEncoding = conn.getContentEncoding();
                // A "gzip" content encoding is unwrapped here; if building the GZIPInputStream
                // throws, the empty catch falls through and the raw stream is returned.
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    return new GZIPInputStream(conn.getInputStream());
                }
            } catch (Exception ex) {
            }
            return conn.getInputStream();
        } catch (Exception e) {
            Log.e("Error: ", "HttpRequestApps", e);
        }
        return null;
    }
}
