/*
 * Full-screen viewer that shows one picture at a time from a list of names passed in the launching
 * intent, moving through the list with horizontal swipes. Each name becomes a remote URL under
 * StringUtil.URLPATH. getPicUri looks for a cached copy named by StringUtil.getPicLocalUri under
 * staticCachePath, and setImageSwitcher either decodes that file into bigBitmap and shows it or
 * hands the URL to a DownloadThread. The current position lives in index and is kept across
 * recreation through the saved-state bundle. The menu sets the on-screen picture as wallpaper,
 * toggles the action bar, or writes bigBitmap to a JPEG on external storage and shares it.
 */
package com.lanvelix.motorbikegallery;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShowActivity extends SherlockActivity implements ViewSwitcher.ViewFactory {
	/**
	 * Decoded from the same drawable as frameImage; being static, it is shared by every instance
	 * of this activity.
	 */
	public static Bitmap waterBitmap;
	ImageView frameImage;
	GestureDetector gestureDetector;
	/**
	 * Position in imgList of the picture on screen; the fling checks keep it within
	 * 0..totalIndex-1 as long as it starts in that range.
	 */
	int index = 0;
	/**
	 * Read from the intent separately from imgList, so this, not imgList.size(), is the bound used
	 * for forward swipes.
	 */
	int totalIndex;
	ImageSwitcher imageSwitcher;
	private RelativeLayout pic_layout;
	private ProgressBar pic_progress;
	protected ArrayList<String> imgList;
	/**
	 * Set by setImageSwitcher from the cached file; createShareIntent treats null as "not loaded
	 * yet".
	 */
	public Bitmap bigBitmap;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.show);
		setTitle("");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		frameImage = new ImageView(this);
		frameImage.setImageResource(R.drawable.frame);

		waterBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.frame);

		// A saved index takes priority over the intent extra, so recreation keeps the same
		// picture; with neither, the default 1 selects the second entry.
		if (savedState != null)
			index = savedState.getInt("index");
		else
			index = getIntent().getIntExtra("index", 1);

		imgList = getIntent().getStringArrayListExtra("imgList");
		totalIndex = getIntent().getIntExtra("totalIndex", 1);

		imageSwitcher = (ImageSwitcher) findViewById(R.id.show_switcher);
		// The factory has to be in place before the first setImageDrawable, because the switcher
		// builds its child views through makeView.
		imageSwitcher.setFactory(this);
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));

		imageSwitcher.setDrawingCacheQuality(ImageSwitcher.DRAWING_CACHE_QUALITY_AUTO);
		// The wallpaper menu item reads this drawing cache, so it has to stay enabled.
		imageSwitcher.setDrawingCacheEnabled(true);

		pic_layout = (RelativeLayout) findViewById(R.id.pic_layout);
		pic_progress = (ProgressBar) findViewById(R.id.pic_progress);

		// A name such as "abc" becomes URLPATH + "abc.jpg".
		setImageSwitcher(StringUtil.URLPATH + imgList.get(index) + ".jpg");

		gestureDetector = new GestureDetector(gesListener);

		Toast.makeText(this, "Slide to switch pictures", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		savedState.putInt("index", index);
	}

	/**
	 * With a cached file, hides the progress bar and decodes a size-fitted bitmap, starting a
	 * download for the URL if decoding gives null. Without one, getPicUri has already started a
	 * download and the switcher is cleared here.
	 */
	private void setImageSwitcher(String uri) {
		Uri picUri = this.getPicUri(uri, imageSwitcher, pic_progress);
		if (null != picUri) {
			pic_progress.setVisibility(View.GONE);
			bigBitmap = ImageUtil.fitSizePic(picUri.getPath());
			if (null == bigBitmap) {
				DownloadThread downThread = new DownloadThread(uri,
						imageSwitcher, pic_progress, bigBitmap);
				downThread.start();
			} else {
				BitmapDrawable bmpDraw = new BitmapDrawable(bigBitmap);
				imageSwitcher.setImageDrawable(bmpDraw);
				// Drops the stored drawing so the next getDrawingCache, used for the wallpaper, is
				// rebuilt from the new picture.
				imageSwitcher.destroyDrawingCache();
			}
		} else {
			imageSwitcher.setImageDrawable(null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes through the detector; only flings change the picture.
		return gestureDetector.onTouchEvent(event);
	}

	private String getIndex(int temp) {
		String i = Integer.toHexString(temp);
		if (i.length() < 2)
			i = "0" + i;
		return i;
	}

	GestureDetector.OnGestureListener gesListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velX,
				float velY) {

			boolean isFling = false;
			if (e1 != null && e2 != null) {
				// A leftward move of more than 120 pixels shows the next picture. For example, x
				// 400 to 250 gives 150 > 120. The index guard stops at totalIndex-1.
				if (e1.getX() - e2.getX() > 120 && index < totalIndex - 1) {
					index++;
					String uri = StringUtil.URLPATH + imgList.get(index)
							+ ".jpg";
					setImageSwitcher(uri);
					isFling = true;
				} else if (e1.getX() - e2.getX() < -120 && index > 0) {
					index--;
					String uri = StringUtil.URLPATH + imgList.get(index)
							+ ".jpg";
					setImageSwitcher(uri);
					isFling = true;
				}
			}
			return isFling;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX,
				float distY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};

	/**
	 * Returns a file URI for the cached copy, or null. On a miss with a usable cache name, it also
	 * starts a DownloadThread with the given switcher and progress bar.
	 */
	public Uri getPicUri(String uri, ImageSwitcher image_view,
			ProgressBar proBar) {
		Uri image_uri = null;
		if (uri != null) {

			String picLocalUri = StringUtil.getPicLocalUri(uri);
			if (picLocalUri != null) {
				File cacheFile = new File(StringUtil.staticCachePath
						+ picLocalUri);
				boolean fileExist = cacheFile.exists();

				if (fileExist) {
					image_uri = Uri.fromFile(cacheFile);
				} else {
					DownloadThread downThread = new DownloadThread(uri,
							image_view, proBar, bigBitmap);
					downThread.start();
				}
			}
		}

		return image_uri;
	}

	/**
	 * Same cache lookup, but a miss only returns null and starts no download.
	 */
	public Uri getPicUri(String uri) {
		Uri image_uri = null;
		if (uri != null) {

			String picLocalUri = StringUtil.getPicLocalUri(uri);
			if (picLocalUri != null) {
				File cacheFile = new File(StringUtil.staticCachePath
						+ picLocalUri);
				boolean fileExist = cacheFile.exists();

				if (fileExist) {
					image_uri = Uri.fromFile(cacheFile);
				}
			}
		}

		return image_uri;
	}

	@Override
	public View makeView() {
		Matrix matrix = new Matrix();
		matrix.setScale(0.5f, 0.5f);

		// Called by the switcher for its child views; each one fills the parent and has a
		// transparent background.
		ImageView iView = new ImageView(this);
		iView.setImageMatrix(matrix);
		iView.setBackgroundColor(Color.TRANSPARENT);
		iView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return iView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids must match the cases in onOptionsItemSelected: FIRST sets the wallpaper, FIRST
		// + 1 toggles the action bar, 0 shares the picture.
		MenuItem item1 = menu.add(0, Menu.FIRST, 0, "Set Wallpaper");
		item1.setIcon(android.R.drawable.ic_menu_gallery).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem item2 = menu.add(0, Menu.FIRST + 1, 0, "");
		item2.setIcon(R.drawable.zoom2).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem item0 = menu.add(0, 0, 0, "Share");
		item0.setIcon(android.R.drawable.ic_menu_share).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	/**
	 * Returns null after a toast while no bitmap is decoded. Otherwise it writes bigBitmap to
	 * sharedcar.jpg through generateImage and points ACTION_SEND at a URI rebuilt from that path,
	 * not at the value generateImage returns.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = null;
		if (bigBitmap == null)
			Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
		else {
			generateImage(bigBitmap);
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(Environment
							.getExternalStorageDirectory() + "/sharedcar.jpg")));
		}
		return shareIntent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		case Menu.FIRST:
			try {
				WallpaperManager wallpaperManager = WallpaperManager
						.getInstance(ShowActivity.this);
				// Uses the switcher's drawing cache, which is what is on screen at view size,
				// rather than bigBitmap; an IOException is only logged.
				wallpaperManager.setBitmap(imageSwitcher.getDrawingCache());
				Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case Menu.FIRST + 1:
			if (getSupportActionBar().isShowing())
				getSupportActionBar().hide();
			else
				getSupportActionBar().show();
			break;
		case 0:
			Intent intent = createShareIntent();
			if (intent != null)
				startActivity(intent);
			break;
		}
		// Returns true for every item id, including ids matched by no case.
		return true;
	}

	private void deleteShareFile() {
		File jpgfile = new File("sharedcar.jpg");
		if (jpgfile.exists())
			jpgfile.delete();
	}

	/**
	 * Replaces any earlier sharedcar.jpg with bitmap compressed as JPEG at quality 100. Returns
	 * its file URI, or null when bitmap is null or any step throws; the stream is closed in
	 * finally either way.
	 */
	private Uri generateImage(Bitmap bitmap) {
		Uri uri = null;
		if (bitmap != null) {
			File file1, jpgfile;
			file1 = Environment.getExternalStorageDirectory();
			jpgfile = new File(file1 + "/sharedcar.jpg");
			FileOutputStream fops = null;
			try {
				if (jpgfile.exists()) {
					jpgfile.delete();
				}
				jpgfile.createNewFile();
				fops = new FileOutputStream(jpgfile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fops);
				fops.flush();
				uri = Uri.fromFile(jpgfile);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fops != null)
					try {
						fops.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return uri;
	}

	private void copyPrivateRawResourceToPubliclyAccessibleFile() {
		final String TAG_JPG_FILE_NAME = "sharedcar.jpg";
		FileInputStream iStream = null;
		FileOutputStream oStream = null;
		try {
			File jpgfile = new File(TAG_JPG_FILE_NAME);
			if (jpgfile.exists())
				return;
			iStream = new FileInputStream(jpgfile);

			// get output stream for a world-readable file in the app's
			// internal storage, appending to it
			oStream = openFileOutput(TAG_JPG_FILE_NAME,
					Context.MODE_APPEND | Context.MODE_WORLD_READABLE);

			// copy file from input stream to output stream
			byte[] buffer = new byte[1024];
			int len;
			while ((len = iStream.read(buffer)) > 0) {
				oStream.write(buffer, 0, len);
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {

		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
				}
			}
			if (oStream != null) {
				try {
					oStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
