/*
 * Feeds a ListView from one InviteFriendBean list in which an entry with a non-null index is a
 * letter header and any other entry is a friend. Every row inflates the same layout. getView shows
 * the header part or the friend part and hides the other. isEnabled turns header rows off, and
 * areAllItemsEnabled returning false makes the ListView ask for each row. Avatars load through the
 * shared ImageLoader instance.
 */
package la.mika.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import la.mika.android.R;
import la.mika.android.tool.InviteFriendBean;

/**
 * @好友列表：index 不为空的行是字母标题（不可点），其余是好友（昵称和头像）
 */
public class AntFriendAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<InviteFriendBean> list;
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private ListView listview;

	public AntFriendAdapter(Context context, ArrayList<InviteFriendBean> list, ListView listview) {
		super();
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.mImageLoader = ImageLoader.getInstance();
		this.listview = listview;
	}

	@Override
	public int getCount() {
		// The list is read live, so the caller must keep it non-null and call notifyDataSetChanged
		// after changing it.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/** 字母标题不可点，否则点到的名字为空 */
	@Override
	public boolean isEnabled(int position) {
		// Friends have a null index, headers a non-null one; this same test picks the row layout
		// in getView.
		return list.get(position).getIndex() == null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// Inflated without a parent; the ListView sets the layout params when it adds the row.
			convertView = inflater.inflate(R.layout.ant_friend_item, null);
			holder = new Holder();
			holder.subtitle = (TextView) convertView.findViewById(R.id.antIndex);
			holder.linearall = (LinearLayout) convertView.findViewById(R.id.antFriendLay);
			holder.imge = (ImageView) convertView.findViewById(R.id.antHead);
			holder.name = (TextView) convertView.findViewById(R.id.antName);
			convertView.setTag(holder);
		} else {
			// A recycled row may have been a header or a friend; the visibility calls below reset
			// both parts every time.
			holder = (Holder) convertView.getTag();
		}
		InviteFriendBean bean = list.get(position);
		if (bean.getIndex() == null) {
			holder.subtitle.setVisibility(View.GONE);
			holder.linearall.setVisibility(View.VISIBLE);
			holder.name.setText(bean.getName());
			// 没有头像的用默认图，也替换掉复用行留下的头像
			holder.imge.setImageResource(R.drawable.user_image_noimage);
			// A null or empty URL skips loading, so the default image set just above stays.
			if (bean.getHeadUrl() != null && bean.getHeadUrl().length() > 0)
				mImageLoader.displayImage(bean.getHeadUrl(), holder.imge);
		} else {
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(bean.getIndex());
			holder.linearall.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches the four view lookups per row so scrolling does not repeat findViewById.
	 */
	class Holder {
		public ImageView imge;
		public TextView name;
		public LinearLayout linearall;
		public TextView subtitle;
	}
}
