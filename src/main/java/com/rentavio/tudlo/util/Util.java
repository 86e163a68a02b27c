package com.rentavio.tudlo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the screens: typefaces, network state and alerts, downloads, image sizing and
 * the readable times of events and tweets.
 */
public class Util {

	/** Feed server times, in UTC. */
	private static final String EVENT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** Twitter's created_at times. */
	private static final String TWITTER_TIME_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";
	private static final String READABLE_TIME_FORMAT = "MMM d, yyyy h:mm a";

	public static Typeface boldOpenSans(Context context) {
		return TudloLibraryUtil.boldOpenSans(context);
	}

	public static Typeface regularOpenSans(Context context) {
		return TudloLibraryUtil.regularOpenSans(context);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showNetWorkAlert(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("No internet connection")
				.setMessage("Please check your connection and try again.")
				.setPositiveButton("OK", null)
				.show();
	}

	public static void alertMessage(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * Reads the whole answer of a GET on the URL as UTF-8 text.
	 */
	public static String downloadUrl(String strUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Fits the bitmap to the given width, keeping its aspect ratio, at most the given height tall.
	 * Returns the new height of the view.
	 */
	public static int resizeImage(ImageView imageView, Bitmap bitmap, int width, int height) {
		int newHeight = Math.min(Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()), height);
		imageView.getLayoutParams().width = width;
		imageView.getLayoutParams().height = newHeight;
		imageView.requestLayout();
		return newHeight;
	}

	public static String makeReadableTimeFormat(String created) throws ParseException {
		SimpleDateFormat in = new SimpleDateFormat(EVENT_TIME_FORMAT, Locale.US);
		in.setTimeZone(TimeZone.getTimeZone("UTC"));
		return readable(in.parse(created));
	}

	public static String makeTwitterReadableTimeFormat(String created) throws ParseException {
		return readable(new SimpleDateFormat(TWITTER_TIME_FORMAT, Locale.US).parse(created));
	}

	private static String readable(Date date) {
		return new SimpleDateFormat(READABLE_TIME_FORMAT, Locale.US).format(date);
	}

	/**
	 * Turns the bitmap upright from its EXIF orientation; an upright or unknown orientation returns
	 * it as it is.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
