/*
 * Fetches one page of albums over HTTP on a background thread, then hands the status and raw body,
 * on the main thread, to a listener that parses them into albums. setRequestParams must set the
 * page before execute, because doInBackground reads it. Network failures never escape the task:
 * they become status -1 and a message, which the listener reports as an ApiError.
 */
package cn.m15.demo.wpalbum.api;

import android.content.Context;
import android.os.AsyncTask;

import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.WpAlbum;

import com.gomo.alock.theme.galaxy.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/** Fetches a page of albums off the main thread; no listener is called after cancel. */
public class GetAlbumsRequest extends AsyncTask<Void, Void, Void> {

    /**
     * Read from api_base_url; the path is appended directly, so the base must end with a slash.
     */
    private final String mBaseUrl;
    private final ParseJsonResponseListener<ArrayList<WpAlbum>> mListener;
    private int mPage;
    private int mStatusCode;
    private String mBody;

    public GetAlbumsRequest(Context context, ParseJsonResponseListener.ResultListener<ArrayList<WpAlbum>> resultListener,
                            ParseJsonResponseListener.ApiErrorListener errorListener) {
        mBaseUrl = context.getString(R.string.api_base_url);
        mListener = new ParseJsonResponseListener<ArrayList<WpAlbum>>("GetAlbumsRequest", resultListener, errorListener) {
            @Override
            protected ArrayList<WpAlbum> parse(JSONObject json) throws JSONException {
                // A body without an albums array throws here and is reported as an error; a field
                // missing from an item becomes an empty string through optString.
                JSONArray array = json.getJSONArray("albums");
                ArrayList<WpAlbum> albums = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    WpAlbum album = new WpAlbum();
                    album.mName = item.optString("name");
                    album.mSize = item.optString("size");
                    album.mCount = item.optString("count");
                    album.mSource = item.optString("source");
                    album.mPackageName = item.optString("packageName");
                    albums.add(album);
                }
                return albums;
            }
        };
    }

    public GetAlbumsRequest setRequestParams(int page) {
        mPage = page;
        return this;
    }

    public void cancel() {
        // Passes true so that a running download thread is interrupted too.
        cancel(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + "albums?page=" + mPage).openConnection();
            try {
                mStatusCode = connection.getResponseCode();
                if (mStatusCode != HttpURLConnection.HTTP_OK) {
                    // The status message becomes the error text, e.g. ApiError "404 Not Found".
                    mBody = connection.getResponseMessage();
                    return null;
                }
                // The \A delimiter makes the whole stream one token; an empty body gives "", which
                // then fails JSON parsing.
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                mBody = scanner.hasNext() ? scanner.next() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            mStatusCode = -1;
            mBody = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // AsyncTask makes the fields written in doInBackground visible here on the main thread.
        mListener.onResponse(mStatusCode, mBody);
    }
}
