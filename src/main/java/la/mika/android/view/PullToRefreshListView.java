package la.mika.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新的列表。里面的 ListView 的 id 是 @android:id/list（ListActivity、ListFragment 靠它找列表），
 * 下拉表头是它唯一一个自带的表头，占第 0 行且不可点，所以点击回调里的位置要减 1。
 * 布局里写在本控件上的列表属性（divider、cacheColorHint、listSelector 等）同样作用在这个 ListView 上。
 */
public class PullToRefreshListView extends PullToRefreshBase {

	private final ListView mListView;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mListView = new ListView(context, attrs);
		mListView.setId(android.R.id.list);
		// 外框已按布局留了内边距、管着显隐，列表自己不再重复
		mListView.setPadding(0, 0, 0, 0);
		mListView.setVisibility(View.VISIBLE);
		mListView.addHeaderView(mHeader, null, false);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ListView getRefreshableView() {
		return mListView;
	}

	@Override
	protected boolean isReadyForPull() {
		if (mListView.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = mListView.getChildAt(0);
		return first == null || first.getTop() >= mListView.getPaddingTop();
	}
}
