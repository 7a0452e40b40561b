/*
 * Static helpers for an Android app. They copy files into public Pictures subfolders and return a
 * uri for the copy, set the home or lock wallpaper, check network state, open links, show a custom
 * toast and a single progress dialog, and compare a stored day with today. The three save methods
 * and saveImageToGallery share one pattern: from Android 10 they insert a pending MediaStore
 * entry, stream the file into it and then clear the pending flag, while older versions copy the
 * file with copyFile and turn it into a uri through getFileUri. The progress dialog and its
 * message view are static shared state. showProgressDialog must run before updateDialogMessage has
 * any effect, and dismissProgressDialog clears the dialog.
 */
package app.torvinia;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import com.quararo.gif.DrawableIds;
import com.quararo.gif.ErrorStrings;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;

import com.bumptech.glide.request.RequestOptions;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public abstract class MediaUtils {
	/**
	 * Folder paths below the public Pictures directory. The leading slash joins them to that
	 * directory's path string, and as a MediaStore relative path they give values such as
	 * Pictures/GifQuararo/.
	 */
	public static String appDirPath = "/GifQuararo/";
	public static String imagesDirPath = "/GifQuararo/Images/";
	public static String wallpaperDirPath = "/GifQuararo/Wallpaper/";

	public static String dataKey = "GifData";
	public static String notificationKey = "is_notification";

	/**
	 * Set by showProgressDialog together with messageView, and read by updateDialogMessage and
	 * dismissProgressDialog, so only one progress dialog is tracked at a time.
	 */
	private static Dialog progressDialog;
	/**
	 * Created lazily by getGson and reused afterwards.
	 */
	private static Gson gson;
	private static TextView messageView;

	/* GALLERY MEDIA DIRECTORIES */

	public static File getAppDir() {
		// Builds the folder path by joining strings and creates any missing parent folders. A
		// failed mkdirs is only logged when it throws, so the returned File may name a folder that
		// does not exist.
		File result = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + appDirPath);
		try {
			if (!result.exists()) {
				result.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static File getImagesDir() {
		// Same steps as getAppDir, for the Images subfolder.
		File result = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + imagesDirPath);
		try {
			if (!result.exists()) {
				result.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static File getWallpaperDir() {
		// Same steps as getAppDir, for the Wallpaper subfolder.
		File result = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + wallpaperDirPath);
		try {
			if (!result.exists()) {
				result.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/* GALLERY MEDIA DIRECTORIES */

	public static void dismissProgressDialog() {
		// The reference is cleared only when the dialog was showing. A dialog that is held but not
		// showing stays referenced.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * Returns current date
	 * @return String
	 */
	public static String getCurrentDate() {
		// Uses the device's default time zone, so the text is today's local day, in the same dd MM
		// yyyy pattern that isOlderThanOneDay parses.
		SimpleDateFormat formatter = new SimpleDateFormat("dd MM yyyy");
		return formatter.format(Calendar.getInstance().getTime());
	}

	/**
	 * Builds a 7z command that extracts an archive into a folder
	 * @param archivePath String
	 * @param extractTo String
	 * @return String
	 */
	public static String buildExtractCommand(String archivePath, String extractTo) {
		// Both paths are wrapped in single quotes, and the output folder follows -o with no space.
		// For example, a.7z and /out give 7z x 'a.7z' '-o/out' with a trailing space.
		return String.format("7z x '%s' '-o%s' ", archivePath, extractTo);
	}

	/**
	 * Returns the shared instance, creating it on first use
	 * @return Gson
	 */
	public static Gson getGson() {
		// Created on the first call and returned unchanged by each later call.
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}

	/**
	 * Saves data to the gallery
	 * @return Uri
	 */
	public static Uri saveImageToGallery(Activity c, File file) {
		// The extension is read from the file's path text and reused for the new name and the MIME
		// type. For a path ending in cat.gif, this gives sticker_ plus the current milliseconds
		// plus .gif, with MIME type image/gif.
		String ext = MimeTypeMap.getFileExtensionFromUrl(file.toString());
		String name = "sticker_" + System.currentTimeMillis() + "." + ext;
		// From Android 10 the file goes through MediaStore into Pictures/GifQuararo/Images/ under
		// the new name. Older versions copy it straight into that folder on external storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = c.getContentResolver();
			ContentValues contentValues = new ContentValues();
			Uri imageUri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String relativeLocation = Environment.DIRECTORY_PICTURES + imagesDirPath;
				if (new File(relativeLocation).exists()) {
					new File(relativeLocation).mkdir();
				}
				contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + imagesDirPath);
				contentValues.put(MediaStore.MediaColumns.TITLE, name);
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + ext);
				// The entry is inserted pending, so the gallery does not show it until the copy
				// below is done and the flag is cleared.
				contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
				// Inserts into the primary external volume. The returned uri names the new entry,
				// or is null when the insert fails.
				imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
			} else {
				File imagesDir = new File(getAppDir().getAbsolutePath());
				File image = new File(imagesDir, name);
				contentValues.put(MediaStore.MediaColumns.TITLE, name);
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + ext);
				contentValues.put(MediaStore.MediaColumns.DATA, image.getAbsolutePath());
				imageUri = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			}
			// A failed insert gives no entry to write, so null is returned as for any failed save.
			if (imageUri == null) {
				return null;
			}
			// The output stream writes through the descriptor opened on the new entry.
			// Try-with-resources closes all three before the pending flag is cleared below, so the
			// entry is published only after the data is written.
			try (ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(imageUri, "w");
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				FileInputStream fileInputStream = new FileInputStream(file)) {
				byte[] buf = new byte[8192];
				int len;
				// Copies in 8192-byte chunks until read reports the end of the input.
				while ((len = fileInputStream.read(buf)) > 0) {
					fileOutputStream.write(buf, 0, len);
				}
			} catch (Exception e) {
				// A failed copy removes the unfinished entry instead of publishing it.
				e.printStackTrace();
				c.getContentResolver().delete(imageUri, null, null);
				return null;
			}
			// Clearing the values first means the update changes only IS_PENDING and leaves the
			// name, type and path as inserted.
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
			c.getContentResolver().update(imageUri, contentValues, null, null);
			return imageUri;
		} else {
			// Returns null if the folder cannot be created or the copy fails. Otherwise it returns
			// a uri for the copy from getFileUri.
			File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + imagesDirPath);
			if (!directory.exists()) {
				if (!directory.mkdirs()) {
					return null;
				}
			}
			// The millisecond timestamp gives each save its own name, so an earlier copy is only
			// overwritten when two saves fall in the same millisecond.
			File saveFile = new File(directory, name);
			if (!copyFile(file, saveFile)) {
				return null;
			}
			return getFileUri(c, saveFile);
		}
	}

	/**
	 * Generates a random int
	 * @param min int
	 * @param max int
	 */
	public static int randomInt(int min, int max) {
		Random rand = new Random();
		// The range includes both ends. randomInt(1, 6) calls nextInt(6), which gives 0 to 5, and
		// adding 1 gives 1 to 6. max must not be below min, because nextInt needs a positive
		// bound. Each call makes a new Random.
		return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Creates settings with the placeholder drawable
	 * @return RequestOptions
	 */
	public static RequestOptions createSettings() {
		RequestOptions req = new RequestOptions();
		// The returned options make Glide show this drawable while the real image loads.
		req.placeholder(DrawableIds.placeholder);
		return req;
	}

	/**
	 * Returns true when the date stored under the given key
	 * is at least one day before today
	 */
	public static boolean isOlderThanOneDay(Context c, String dateKey) {
		boolean result = false;
		String currentDate = MediaUtils.getCurrentDate();
		String lastSyncDate = PreferenceStore.getString(c, dateKey);
		// An empty stored value gives false without parsing anything.
		if (lastSyncDate.equals("")) {
			result = false;
		} else {
			DateFormat formatter = new SimpleDateFormat("dd MM yyyy");
			// Both dates are read as UTC days, so a daylight saving switch between them cannot
			// shorten the difference below whole days.
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			long daysBetween = 0;
			try {
				Date today = formatter.parse(currentDate);
				Date storedDay = formatter.parse(lastSyncDate);
				long diff = today.getTime() - storedDay.getTime();
				TimeUnit time = TimeUnit.DAYS;
				// convert truncates toward zero, so only whole days count. A stored day one day
				// back gives 86,400,000 ms and 1 day, so the result is true. The same day gives 0
				// and false, and a stored day after today gives a negative count and false.
				daysBetween = time.convert(diff, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				// A stored value that does not parse in the dd MM yyyy pattern gives false instead
				// of an error.
				return false;
			}
			result = daysBetween >= 1;
		}
		return result;
	}

	public static Uri getFileUri(Context context, File file) {
		Uri fileUri = null;
		// Below Android 7 a plain file uri is returned. From Android 7 the uri goes through
		// FileProvider, which needs a provider with this authority in the manifest and a path
		// setting that covers the file; otherwise getUriForFile throws IllegalArgumentException.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			fileUri = Uri.fromFile(file);
		} else {
			fileUri = FileProvider.getUriForFile(context,
				"com.quararo.gif.provider",
				file
			);
		}
		return fileUri;
	}

	public static boolean isNetworkConnected(Context context) {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network is checked, and no active network gives false.
		// getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			result = activeNetwork.isConnected();
		}
		return result;
	}

	public static void openUrl(Activity c, String url) {
		if (c != null) {
			try {
				// Opens the link in a Custom Tab. Any exception while building or launching shows
				// the fail_to_open_link message instead, and a null activity does nothing.
				new CustomTabsIntent.Builder()
				.build().launchUrl(c, Uri.parse(url));
			} catch (Exception e) {
				MediaUtils.showToast(c, c.getString(ErrorStrings.fail_to_open_link));
			}
		}
	}

	public static boolean tryLoadLibrary(String libName) {
		boolean result = true;
		try {
			System.loadLibrary(libName);
		} catch (UnsatisfiedLinkError | Exception e) {
			result = false;
		}
		return result;
	}

	private static boolean copyFile(File sourceFile, File destFile) {
		// Both streams close on leaving the block, whether the copy ends or fails. destFile is
		// created, or overwritten if it exists.
		try (InputStream in = new FileInputStream(sourceFile);
			OutputStream out = new FileOutputStream(destFile)) {
			// Failures are logged and give false, so the caller returns no uri for an unfinished copy.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Uri saveFileToAppDir(Activity c, File file, String fileName, String ext) {
		// fileName and ext are joined with a dot, and ext also forms the MIME type. fileName clip
		// with ext jpg gives clip.jpg and MIME type image/jpg.
		String name = fileName + "." + ext;
		// Same steps as saveImageToGallery, but into Pictures/GifQuararo/ and under the name the
		// caller gives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = c.getContentResolver();
			ContentValues contentValues = new ContentValues();
			Uri imageUri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String relativeLocation = Environment.DIRECTORY_PICTURES + appDirPath;
				if (new File(relativeLocation).exists()) {
					new File(relativeLocation).mkdir();
				}
				contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + appDirPath);
				contentValues.put(MediaStore.MediaColumns.TITLE, name);
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + ext);
				contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
				imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
			} else {
				File imagesDir = new File(getAppDir().getAbsolutePath());
				File image = new File(imagesDir, name);
				contentValues.put(MediaStore.MediaColumns.TITLE, name);
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + ext);
				contentValues.put(MediaStore.MediaColumns.DATA, image.getAbsolutePath());
				imageUri = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			}
			if (imageUri == null) {
				return null;
			}
			try (ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(imageUri, "w");
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				FileInputStream fileInputStream = new FileInputStream(file)) {
				byte[] buf = new byte[8192];
				int len;
				while ((len = fileInputStream.read(buf)) > 0) {
					fileOutputStream.write(buf, 0, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
				c.getContentResolver().delete(imageUri, null, null);
				return null;
			}
			// The pending flag is cleared only after the streams have closed, so the entry becomes
			// visible with its bytes complete.
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
			c.getContentResolver().update(imageUri, contentValues, null, null);
			return imageUri;
		} else {
			// Null when the folder is missing and cannot be made, or when the copy fails.
			File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + appDirPath);
			if (!directory.exists()) {
				if (!directory.mkdirs()) {
					return null;
				}
			}
			File saveFile = new File(directory, name);
			if (!copyFile(file, saveFile)) {
				return null;
			}
			return getFileUri(c, saveFile);
		}
	}

	public static Uri saveFileToImagesDir(Activity c, File file, String fileName, String ext) {
		// Same steps as saveFileToAppDir, but into Pictures/GifQuararo/Images/.
		String name = fileName + "." + ext;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = c.getContentResolver();
			ContentValues contentValues = new ContentValues();
			Uri imageUri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String relativeLocation = Environment.DIRECTORY_PICTURES + imagesDirPath;
				if (new File(relativeLocation).exists()) {
					new File(relativeLocation).mkdir();
				}
				contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + imagesDirPath);
				contentValues.put(MediaStore.MediaColumns.TITLE, name);
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + ext);
				contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
				imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
			} else {
				File imagesDir = new File(getImagesDir().getAbsolutePath());
				File image = new File(imagesDir, name);
				contentValues.put(MediaStore.MediaColumns.TITLE, name);
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + ext);
				contentValues.put(MediaStore.MediaColumns.DATA, image.getAbsolutePath());
				imageUri = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			}
			if (imageUri == null) {
				return null;
			}
			try (ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(imageUri, "w");
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				FileInputStream fileInputStream = new FileInputStream(file)) {
				byte[] buf = new byte[8192];
				int len;
				while ((len = fileInputStream.read(buf)) > 0) {
					fileOutputStream.write(buf, 0, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
				c.getContentResolver().delete(imageUri, null, null);
				return null;
			}
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
			c.getContentResolver().update(imageUri, contentValues, null, null);
			return imageUri;
		} else {
			File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + imagesDirPath);
			if (!directory.exists()) {
				if (!directory.mkdirs()) {
					return null;
				}
			}
			File saveFile = new File(directory, name);
			if (!copyFile(file, saveFile)) {
				return null;
			}
			return getFileUri(c, saveFile);
		}
	}

	public static Uri saveFileToWallpaperDir(Activity c, File file, String fileName, String ext) {
		// Same steps as saveFileToAppDir, but into Pictures/GifQuararo/Wallpaper/. Before Android
		// 10 the copy goes to the Wallpaper folder through copyFile.
		String name = fileName + "." + ext;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = c.getContentResolver();
			ContentValues contentValues = new ContentValues();
			Uri imageUri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String relativeLocation = Environment.DIRECTORY_PICTURES + wallpaperDirPath;
				if (new File(relativeLocation).exists()) {
					new File(relativeLocation).mkdir();
				}
				contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + wallpaperDirPath);
				contentValues.put(MediaStore.MediaColumns.TITLE, name);
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + ext);
				contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
				imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
			} else {
				File imagesDir = new File(getImagesDir().getAbsolutePath());
				File image = new File(imagesDir, name);
				contentValues.put(MediaStore.MediaColumns.TITLE, name);
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + ext);
				contentValues.put(MediaStore.MediaColumns.DATA, image.getAbsolutePath());
				imageUri = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			}
			if (imageUri == null) {
				return null;
			}
			try (ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(imageUri, "w");
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				FileInputStream fileInputStream = new FileInputStream(file)) {
				byte[] buf = new byte[8192];
				int len;
				while ((len = fileInputStream.read(buf)) > 0) {
					fileOutputStream.write(buf, 0, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
				c.getContentResolver().delete(imageUri, null, null);
				return null;
			}
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
			c.getContentResolver().update(imageUri, contentValues, null, null);
			return imageUri;
		} else {
			File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + wallpaperDirPath);
			if (!directory.exists()) {
				if (!directory.mkdirs()) {
					return null;
				}
			}
			File saveFile = new File(directory, name);
			if (!copyFile(file, saveFile)) {
				return null;
			}
			return getFileUri(c, saveFile);
		}
	}

	public static boolean setLockWallpaper(Activity c, Bitmap bitmap) {
		boolean result = false;
		WallpaperManager wmanager = WallpaperManager.getInstance(c);
		try {
			// Below API 24 there is no lock wallpaper to set, so the method returns false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// A null crop hint uses the whole bitmap, and true allows the wallpaper to be
				// backed up. FLAG_LOCK limits the change to the lock screen.
				wmanager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
				result = true;
			}
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	public static boolean setHomeWallpaper(Activity c, Bitmap bitmap) {
		boolean result = false;
		WallpaperManager wmanager = WallpaperManager.getInstance(c);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// From Android 7, FLAG_SYSTEM changes only the home screen. Older versions have
				// one wallpaper, which is set with the plain setBitmap.
				wmanager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
			} else {
				wmanager.setBitmap(bitmap);
			}
			// Reached only when setBitmap did not throw. An IOException or a NullPointerException
			// gives false.
			result = true;
		} catch (NullPointerException | IOException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	public static void showToast(Activity activity, String message) {
		// A null activity shows nothing. The toast uses the custom toast layout, puts the message
		// in its progress_message view, and shows at the bottom of the screen for the long
		// duration.
		if (activity != null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View layout = inflater.inflate(LayoutIds.toastLayout, null);

			ImageView imageView = layout.findViewById(IdRes.toast_icon);
			TextView textView = layout.findViewById(IdRes.progress_message);

			textView.setText(message);

			Toast toast = new Toast(activity);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
	}

	public static void showProgressDialog(Context context, int dialogId) {
		// context must be an Activity, because it is cast to check isFinishing. A finishing
		// activity gets no dialog.
		if (context != null && !((Activity) context).isFinishing()) {
			// A dialog already showing is dismissed first, as the new one replaces the shared
			// reference that dismissProgressDialog uses.
			dismissProgressDialog();
			progressDialog = new Dialog(context);
			// The title feature is removed before setContentView, because Android requires window
			// features to be requested before content is set.
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(LayoutIds.progressLayout);
			messageView = progressDialog.findViewById(IdRes.progress_message);
			// Back presses and outside taps cannot close the dialog, so it stays until
			// dismissProgressDialog is called.
			progressDialog.setCancelable(false);
			if (progressDialog.getWindow() != null) {
				// A transparent window background lets only the layout's own shape show.
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			progressDialog.show();
			// Only dialog id 3 sets text here, the extracting_data string; other ids keep the
			// layout's own text. The text is set after show, because updateDialogMessage changes
			// nothing while the dialog is not showing.
			if (dialogId == 3) {
				String messageText = context.getResources().getString(ErrorStrings.extracting_data);
				updateDialogMessage(messageText);
			}
		}
	}

	public static void updateDialogMessage(String message) {
		// Does nothing unless a dialog exists and is showing. The message view, found when the
		// dialog was built, is made visible before its text is set.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(message);
			}
		}
	}
}
