/*
 * Lets the user pick up to four images through the system picker, stores their file paths in the
 * shared Bimp.pathmap, and opens the jigsaw screen once at least two are chosen. A fresh start
 * clears all Bimp state and opens the picker. A pick result adds paths, prunes thumbnails whose
 * paths are gone and refreshes the grid, and the activity finishes if nothing is selected. When
 * the jigsaw screen returns, the grid is only refreshed, so the user can remove images or add
 * more. keys mirrors pathmap's order for the adapter, and thumbs caches decoded thumbnails per
 * path.
 */
package la.mika.android.photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.common.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import la.mika.android.R;
import la.mika.android.activity.PictureFactroyEnterActivity;
import la.mika.android.jigsaw.JigsawActivity;
import la.mika.android.jigsaw.utils.FileUtil;

/**
 * 拼图选图：用系统图库多选图片放入 Bimp.pathmap，然后打开拼图页；拼图页的“加减图”回到这里，
 * 点图片移除，“添加图片”继续选，“开始拼图”再次打开拼图页。
 */
public class PhotoPicActivity extends Activity implements View.OnClickListener {
	/** 拼图模板最多容纳的图片数 */
	private static final int MAX_COUNT = 4;
	private static final int REQUEST_PICK = 1;
	private static final int REQUEST_JIGSAW = 2;
	private TextView titletv;
	private PhotoAdapter adapter;
	/**
	 * Snapshot of Bimp.pathmap keys in selection order, rebuilt by refresh(); grid positions index
	 * into it.
	 */
	private List<String> keys = new ArrayList<String>();
	/**
	 * Per-path thumbnail cache for the grid, pruned by dropStale() so removed paths drop their
	 * bitmaps.
	 */
	private Map<String, Bitmap> thumbs = new HashMap<String, Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_pic);
		titletv = (TextView) findViewById(R.id.photo_title);
		findViewById(R.id.photo_add).setOnClickListener(this);
		findViewById(R.id.photo_start).setOnClickListener(this);
		GridView gridview = (GridView) findViewById(R.id.photo_grid);
		adapter = new PhotoAdapter();
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点图片移除
				Bimp.pathmap.remove(keys.get(position));
				// The entry leaves pathmap first so dropStale() can discard its thumbnails in
				// Bimp.bitmaps and thumbs.
				dropStale();
				refresh();
			}
		});
		// When the activity is recreated with saved state, the shared selection is kept and the
		// picker is not reopened.
		if (savedInstanceState == null) {
			// 每次进入重新选图
			Bimp.pathmap.clear();
			Bimp.bitmaps.clear();
			Bimp.moderbmp.clear();
			openPicker();
		}
		refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_add:
			openPicker();
			break;
		case R.id.photo_start:
			startJigsaw();
			break;
		default:
			break;
		}
	}

	private void openPicker() {
		// The limit is checked before the picker opens, so it never opens once four images are
		// selected.
		if (Bimp.pathmap.size() >= MAX_COUNT) {
			Toast.makeText(this, "最多选择" + MAX_COUNT + "张图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE may return several items as ClipData; if no
		// activity handles it, ACTION_PICK on the media store images is tried instead.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		try {
			startActivityForResult(intent, REQUEST_PICK);
		} catch (ActivityNotFoundException e) {
			Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pick.setType("image/*");
			pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			startActivityForResult(pick, REQUEST_PICK);
		}
	}

	private void startJigsaw() {
		// 拼图的模板从两张图片起
		if (Bimp.pathmap.size() < 2) {
			Toast.makeText(this, "请至少选择两张图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// REQUEST_JIGSAW makes onActivityResult refresh the grid when the jigsaw screen returns.
		startActivityForResult(new Intent(this, JigsawActivity.class), REQUEST_JIGSAW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK) {
			// Short-circuit evaluation runs addPictures only for an OK result that carries data.
			boolean added = resultCode == RESULT_OK && data != null && addPictures(data);
			// A cancelled pick with nothing selected, as on first entry, closes the activity; new
			// pictures open the jigsaw screen; otherwise the user stays on the grid. Example:
			// picking a single image sets added to true, and startJigsaw shows its toast and stays
			// here.
			if (Bimp.pathmap.isEmpty()) {
				finish();
			} else if (added) {
				startJigsaw();
			}
		} else if (requestCode == REQUEST_JIGSAW) {
			// 拼图页“加减图”或返回：留在本页增删图片
			refresh();
		}
	}

	/** 把选中的图片（多选为 ClipData）加入 Bimp.pathmap，返回是否加入了新图片。 */
	private boolean addPictures(Intent data) {
		// Multi-select results arrive as ClipData items, and a single pick may come only through
		// getData().
		List<Uri> uris = new ArrayList<Uri>();
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				uris.add(clip.getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}
		boolean added = false;
		for (Uri uri : uris) {
			// The limit is checked per URI: with three chosen and two more picked, the first is
			// added, then the toast shows and the second is skipped.
			if (Bimp.pathmap.size() >= MAX_COUNT) {
				Toast.makeText(this, "最多选择" + MAX_COUNT + "张图片", Toast.LENGTH_SHORT).show();
				break;
			}
			String path = toPath(uri);
			// A path already present is ignored, so picking the same image again does not
			// duplicate it.
			if (path != null && !Bimp.pathmap.containsKey(path)) {
				Bimp.pathmap.put(path, path);
				added = true;
			}
		}
		dropStale();
		refresh();
		return added;
	}

	/** 图片的文件路径；没有可读文件时（如文档 Uri）复制到缓存目录。 */
	private String toPath(Uri uri) {
		// A directly readable file path is used as it is; anything else is copied below.
		String path = PictureFactroyEnterActivity.getPath(this, uri);
		if (path != null && new File(path).canRead()) {
			return path;
		}
		InputStream in = null;
		FileOutputStream out = null;
		try {
			// The name comes from the hex hashCode of the URI string, so the same URI always maps
			// to the same cache file, which is overwritten on each copy.
			File file = new File(getCacheDir(), "jigsaw_" + Integer.toHexString(uri.toString().hashCode()) + ".jpg");
			in = getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);
			IOUtils.copyFile(in, out);
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
			return null;
		} finally {
			IOUtils.closeSilently(in);
			IOUtils.closeSilently(out);
		}
	}

	/** 去掉已不在 pathmap 中的缩略图。 */
	private void dropStale() {
		// Removal goes through the iterator so the map can be pruned while it is being walked.
		Iterator<String> iter = Bimp.bitmaps.keySet().iterator();
		while (iter.hasNext()) {
			if (!Bimp.pathmap.containsKey(iter.next())) {
				iter.remove();
			}
		}
		// retainAll on the keySet view removes the entries from thumbs itself.
		thumbs.keySet().retainAll(Bimp.pathmap.keySet());
	}

	private void refresh() {
		// A copy, so grid positions stay fixed until the next refresh even if pathmap changes.
		keys = new ArrayList<String>(Bimp.pathmap.keySet());
		titletv.setText("已选" + keys.size() + "/" + MAX_COUNT + "张，点图片可移除");
		adapter.notifyDataSetChanged();
	}

	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public Object getItem(int position) {
			return keys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				// Cells are 100 dp tall and as wide as the column; recycled views keep these
				// params.
				int size = (int) (100 * getResources().getDisplayMetrics().density);
				iv = new ImageView(PhotoPicActivity.this);
				iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			String key = keys.get(position);
			Bitmap thumb = thumbs.get(key);
			if (thumb == null) {
				// Built by FileUtil.createImageThumbnail the first time a path is shown and then
				// cached, so scrolling does not rebuild it.
				thumb = FileUtil.createImageThumbnail(Bimp.pathmap.get(key), 300, 300);
				thumbs.put(key, thumb);
			}
			iv.setImageBitmap(thumb);
			return iv;
		}
	}
}
