/*
 * A worker thread fetches one JSON array over HTTP and collects each item's integer "id". It
 * downloads the images named under the keys the setters select, then writes the array itself last.
 * It ends by calling the manager's downloadingCompleted exactly once: false with whatever ids were
 * parsed before the first exception, or true with all of them. The setters must be called before
 * start() to take effect.
 */
package com.calranor.crosspromotion;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a news JSON array and the images it names into
 * <external storage>/Android/data/<packageName>, then reports the ads ids to its manager.
 */
class DownloadManager extends Thread {

	private static final String TAG = "DownloadManager";
	private static final String[] INFO_BADGE_IMAGES = { "adImage" };
	private static final String[] URGENT_NEWS_IMAGES = { "imageUrl", "imageUrlDlg" };

	private final String mURL;
	private final String mPackageName;
	private final String mFileName;
	private final NewsManagerBase mManager;
	private final String mLastAdsIds;
	private boolean mIsInfoBadge;
	private boolean mIsUrgentNews;

	DownloadManager(String url, String packageName, String fileName, NewsManagerBase manager, String lastAdsIds) {
		mURL = url;
		mPackageName = packageName;
		mFileName = fileName;
		mManager = manager;
		mLastAdsIds = lastAdsIds;
	}

	void setInfoBadgeDownloader(boolean isInfoBadge) {
		mIsInfoBadge = isInfoBadge;
	}

	void setUrgentNewsDownloader(boolean isUrgentNews) {
		mIsUrgentNews = isUrgentNews;
	}

	@Override
	public void run() {
		Vector<Integer> ids = new Vector<Integer>();
		try {
			byte[] json = get(mURL);
			JSONArray items = new JSONArray(new String(json, "UTF-8"));
			String strIds = "";
			for (int i = 0; i < items.length(); i++) {
				ids.add(items.getJSONObject(i).getInt("id"));
				// This builds the ids in array order joined by commas, e.g. ids 3, 7 and 9 give
				// "3,7,9", for the comparison with mLastAdsIds below.
				strIds += (i == 0 ? "" : ",") + ids.lastElement();
			}

			File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + mPackageName);
			dir.mkdirs();
			// Info badge wins when both flags are set; with neither, the key list is empty, so no
			// image is fetched and only the JSON is saved.
			String[] keys = mIsInfoBadge ? INFO_BADGE_IMAGES : mIsUrgentNews ? URGENT_NEWS_IMAGES : new String[0];
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				for (String key : keys) {
					String imageUrl = item.optString(key, null);
					if (imageUrl == null)
						continue;
					// The local name is the text after the last '/', e.g. a URL ending in
					// /img/b.png gives b.png, so URLs with the same last segment share one file.
					File image = new File(dir, imageUrl.substring(imageUrl.lastIndexOf('/') + 1));
					// An image is fetched again when the id list differs from mLastAdsIds or the
					// file is missing; with the same ids and an existing file, the download is
					// skipped.
					if (!strIds.equals(mLastAdsIds) || !image.exists())
						save(get(imageUrl), image);
				}
			}
			// The JSON is written after every image step, so a failure part way leaves the old
			// JSON file in place.
			save(json, new File(dir, mFileName));
		} catch (Exception e) {
			Log.e(TAG, "Download from " + mURL + " failed: " + e);
			// Here ids holds only the ids read before the failure, possibly none; the failure may
			// also come after all ids were read, e.g. from an image download.
			mManager.downloadingCompleted(false, ids);
			return;
		}
		mManager.downloadingCompleted(true, ids);
	}

	private static byte[] get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 becomes an IOException, which run reports as a failed
			// download.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream; the loop also stops on a read of 0.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	private static void save(byte[] data, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
