/*
 * Lists the files in the given folder, sorts them by name, and shows each one as a square,
 * center-cropped thumbnail in a GridView. Each thumbnail is decoded at a reduced sample size
 * whenever its cell is bound.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galnedor.AnyLinkStart.R;

import java.io.File;
import java.util.Arrays;

/**
 * Shows the pictures of the folder in "images_path" (a camera's snapshots) in a grid.
 */
public class GridViewGalleryActivity extends Activity {
	private static final int THUMB_SIZE = 160;
	private String[] mImages = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridview_gallery);
		setTitle(getIntent().getStringExtra("snap"));
		File folder = new File(getIntent().getStringExtra("images_path"));
		// File.list returns null when the path is not a readable folder; the grid then stays
		// empty.
		String[] names = folder.list();
		if (names != null) {
			// Sorting by name gives the grid the same order on each visit, since list() promises
			// none.
			Arrays.sort(names);
			mImages = new String[names.length];
			for (int i = 0; i < names.length; i++)
				mImages[i] = new File(folder, names[i]).getAbsolutePath();
		}
		((GridView) findViewById(R.id.gridview)).setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mImages.length;
			}

			@Override
			public Object getItem(int position) {
				return mImages[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView image = (ImageView) convertView;
				if (image == null) {
					image = new ImageView(GridViewGalleryActivity.this);
					image.setLayoutParams(new AbsListView.LayoutParams(THUMB_SIZE, THUMB_SIZE));
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				// Decoded again every time a cell is bound; no decoded bitmap is kept.
				image.setImageBitmap(decodeThumbnail(mImages[position]));
				return image;
			}
		});
	}

	/** Decodes the picture at the largest power-of-two step down that keeps it at least THUMB_SIZE wide. */
	private static Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the picture's size, without allocating its pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// For a 1280-pixel-wide picture: 1280/2 = 640 ≥ 160 gives 2, 1280/4 = 320 gives 4, 1280/8
		// = 160 gives 8, and 1280/16 = 80 stops, so it decodes 160 pixels wide.
		while (options.outWidth / (options.inSampleSize * 2) >= THUMB_SIZE)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
