/*
 * Lets the user pick a category from a grid on the upload page. The constructor resets the
 * caller's TextView to the unselected text with a null tag, then builds the grid. A click writes
 * the chosen map's typeName into that TextView and its typeId, parsed to Long, into the tag, then
 * dismisses. setListData supplies the entries; until it is called the grid is empty. onCreate
 * sizes the window.
 */
package la.mika.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.Tool;

/**
 * 发布页的分类选择：选中后 eventName 显示分类名，tag 为分类 id（Long）。
 */
public class UploadEventDialog extends Dialog {

	private Context context;
	private TextView eventName;
	private ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	private EventAdapter eventAdapter;

	public UploadEventDialog(Context context, int theme, TextView eventName) {
		super(context, theme);
		this.context = context;
		this.eventName = eventName;
		// 未选择时的文字，发布页以此判断是否选了分类
		eventName.setText("没有选择");
		// A null tag marks "nothing chosen"; a click replaces it with a Long.
		eventName.setTag(null);
		setContentView(LayoutInflater.from(context).inflate(R.layout.upload_event_dialog, null));
		GridView gridView = (GridView) findViewById(R.id.eventGrid);
		eventAdapter = new EventAdapter();
		gridView.setAdapter(eventAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> hashmap = listData.get(position);
				UploadEventDialog.this.eventName.setText(hashmap.get("typeName"));
				// typeId must be a numeric string, because Long.valueOf throws on null or
				// non-digit text.
				UploadEventDialog.this.eventName.setTag(Long.valueOf(hashmap.get("typeId")));
				dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The width is the screen width minus 40dp of margin. For example, if 40dp is 120px, a
		// 1080px screen gives a 960px dialog.
		lp.width = ConstantValue.screenWidth - Tool.dp2px(context, 40.0F);
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
	}

	public void setListData(ArrayList<HashMap<String, String>> listData) {
		// The adapter reads the outer listData field on each call, so swapping the reference and
		// notifying is enough.
		this.listData = listData;
		eventAdapter.notifyDataSetChanged();
	}

	private class EventAdapter extends BaseAdapter {

		/**
		 * Shared ImageLoader instance used for the category icons.
		 */
		private ImageLoader imageLoader = ImageLoader.getInstance();

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(R.layout.upload_event_item, null);
			ImageView image = (ImageView) convertView.findViewById(R.id.eventItemImage);
			TextView name = (TextView) convertView.findViewById(R.id.eventItemName);
			HashMap<String, String> hashmap = listData.get(position);
			name.setText(hashmap.get("typeName"));
			// Clears any bitmap left in a recycled cell before the asynchronous load; entries
			// without picUrl stay blank.
			image.setImageBitmap(null);
			if (hashmap.get("picUrl") != null)
				imageLoader.displayImage(hashmap.get("picUrl"), image);
			return convertView;
		}
	}
}
