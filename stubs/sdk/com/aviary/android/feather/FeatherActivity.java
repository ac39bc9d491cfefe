// Stand-in for the Aviary photo editor screen (the editor is a renderer and is not rebuilt): it shows the picture,
// "完成" writes it unchanged as JPEG to the "output" Uri and returns RESULT_OK with that Uri, and "更多" opens the
// app's DialogDownload for effects, frames or stickers, as the editor's panels do.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.common.utils.IOUtils;
import com.aviary.android.feather.download.DialogDownload;
import com.aviary.android.feather.effects.BordersPanel;
import com.aviary.android.feather.effects.StickersPanel;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import la.mika.android.AppApplication;

public class FeatherActivity extends Activity implements View.OnClickListener {

	/** The picture on screen; bitmapClear() lets it go. */
	private static Bitmap sBitmap;
	private TextView packsText;
	private StickersPanel.StickerHandler stickerHandler;
	private BordersPanel.BorderHandler borderHandler;

	public static void bitmapClear() {
		sBitmap = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Uri source = getIntent().getData();
		sBitmap = source == null ? null : DecodeUtils.decode(this, source, dm.widthPixels, dm.heightPixels, new ImageSizes());

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setImageBitmap(sBitmap);
		root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		packsText = new TextView(this);
		root.addView(packsText);
		LinearLayout bar = new LinearLayout(this);
		addButton(bar, "特效 更多", "effects");
		addButton(bar, "相框 更多", "frames");
		addButton(bar, "贴纸 更多", "stickers");
		addButton(bar, "完成", "save");
		root.addView(bar);
		setContentView(root);

		Runnable reload = new Runnable() {
			@Override
			public void run() {
				countPacks();
			}
		};
		stickerHandler = new StickersPanel.StickerHandler(reload);
		borderHandler = new BordersPanel.BorderHandler(reload);
		countPacks();
	}

	private void addButton(LinearLayout bar, String text, String tag) {
		Button button = new Button(this);
		button.setText(text);
		button.setTag(tag);
		button.setOnClickListener(this);
		bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	/** The packs DialogDownload has installed (files/cdsv2/<pack>/pack_content). */
	private void countPacks() {
		int count = 0;
		String[] packs = new File(getFilesDir(), "cdsv2").list();
		if (packs != null) {
			for (String pack : packs) {
				if (new File(getFilesDir(), "cdsv2/" + pack + "/pack_content").isDirectory()) {
					count++;
				}
			}
		}
		packsText.setText("已安装素材包: " + count);
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		if (tag.equals("save")) {
			save();
		} else {
			AppApplication app = (AppApplication) getApplication();
			app.setHandler(stickerHandler);
			app.setBorderHandler(borderHandler);
			Intent intent = new Intent(this, DialogDownload.class);
			intent.putExtra("type", tag);
			startActivity(intent);
		}
	}

	/** Writes the picture, at full size, to the "output" Uri (or path) and returns it. */
	private void save() {
		Intent in = getIntent();
		Object output = in.getExtras() == null ? null : in.getExtras().get("output");
		Uri out = output instanceof Uri ? (Uri) output : output != null ? Uri.fromFile(new File(output.toString())) : null;
		OutputStream os = null;
		try {
			Bitmap picture = in.getData() == null ? null : DecodeUtils.decode(this, in.getData(), 0, 0, new ImageSizes());
			if (picture == null || out == null) {
				throw new IllegalStateException("no picture or no output");
			}
			os = out.getScheme() == null || "file".equals(out.getScheme()) ? new FileOutputStream(out.getPath())
					: getContentResolver().openOutputStream(out);
			picture.compress(Bitmap.CompressFormat.JPEG, in.getIntExtra("output-quality", 90), os);
			os.close();
			os = null;
			Intent result = new Intent();
			result.setData(out);
			setResult(RESULT_OK, result);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
		} finally {
			IOUtils.closeSilently(os);
		}
	}
}
