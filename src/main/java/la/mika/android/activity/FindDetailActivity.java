/*
 * Shows one item type's pictures as a pull-to-refresh list, paging twenty items at a time from
 * SnapService using the typeId and typeName passed in the launching intent. Network calls run on
 * plain threads or an AsyncTask. Each SnapItem is copied into a HashMap row; rows reach myHandler
 * as numbered messages and are added to listData on the main thread. ShowAdapter draws those rows
 * and, through its scroll listener, asks for the next page. Row buttons first store the chosen
 * item in the selected* fields, then start a runnable that reads them.
 */
package la.mika.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapComment;
import com.quabetec.service.SnapItem;
import com.quabetec.service.SnapItemType;
import com.quabetec.service.SnapLabelPosition;
import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.AppApplication;
import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.ShareDialog;
import la.mika.android.dialog.ShowSetDialog;
import la.mika.android.mywidget.TagViewLeft;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.ImageFileCache;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;
import la.mika.android.view.PullToRefreshBase;
import la.mika.android.view.PullToRefreshListView;

/**
 * 标签
 */

public class FindDetailActivity extends SuperActivity implements OnClickListener {

    /**
     * Request code for EditTitleActivity; onActivityResult only applies a returned title when the
     * code matches and the result is RESULT_OK.
     */
    private static int EDIT_TITLE = 1;
    private View mView;
    private ImageView pictureFactroy, setting;
    private LinearLayout loadingLay;
    private PullToRefreshListView mRefreshListView;
    private ListView listView;

    private RelativeLayout relativeLayout;

    /**
     * Busy flag for page loads. Callers set it before starting a load and the loaders clear it
     * when they finish, so pull-to-refresh and the scroll listener can skip starting a second
     * request while one is pending.
     */
    private Boolean isLoading = false;
    /**
     * True until the first message 1 arrives. Messages 0 and 1 only swap the full-screen loading
     * layout while it is true, so later page loads leave the list on screen.
     */
    private Boolean firstLoading = true;
    /**
     * Next page to request on scroll. runnable reads it and advances it once the request returns,
     * and a pull-to-refresh resets it to 2 after reloading page 1.
     */
    private int currentPage = 1;
    /**
     * Item id picked by the last row action. It is set on the main thread just before
     * runnable_push, runnable_push_delete, runnable_delete or runnable_report starts, and those
     * runnables read it from their worker thread.
     */
    private long selectedItemId = 0;
    /**
     * Recommendation slot sent by runnable_push, stored as slot index plus one, so it ranges from
     * 1 to 4.
     */
    private int selectedPushId = 0;
    /**
     * Index into listData of the row last acted on. Handler cases 5 and 7, collecting, sharing and
     * the edit-title dialog all use it to reach that row's map and its on-screen view.
     */
    private int selectedposition = 0;
    /**
     * Last page returned by the service. Both GetDataTask and runnable assign it from their own
     * threads before turning it into rows.
     */
    private List<SnapItem> snapItemList;
    /**
     * Scratch map reused while rows are built; each loop pass assigns a new map before filling it,
     * so earlier rows stay separate.
     */
    private HashMap<String, Object> hashmap;
    /**
     * Row store shared with ShowAdapter, which receives this same list in its constructor. Changes
     * made here followed by notifyDataSetChanged are what the list shows.
     */
    private ArrayList<HashMap<String, Object>> listData;
    private ShowAdapter showAdapter;
    /**
     * Item type to list. It defaults to 0 when the extra is missing and is narrowed to int for
     * each getItemByType call.
     */
    private long typeId;
    private String typeName;
    private Intent intent;
    /**
     * Progress dialog shown by handler messages 9 and 16 and dismissed by 10, 13 and 14; each new
     * show replaces the previous instance.
     */
    private ProgressDialog mProgressDialogLoading;
    /**
     * Shared OK-only dialog builder; handler cases 5 and 6 set its message and create a new dialog
     * each time.
     */
    private AlertDialog.Builder builder;
    private List<Emotions> emotionsList;
    /**
     * Footer views: pageEnd is shown once a page comes back empty, pageFooterLoad while more pages
     * may follow. Both are created in getFooterView.
     */
    private ImageView pageEnd;
    private ProgressBar pageFooterLoad;
    /**
     * Launch source. When it equals "Notification", back navigation reopens HomePageActivity
     * instead of just finishing.
     */
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.find_detail, null);
        setContentView(mView);
        // Screen size is cached in ConstantValue only while either value is still zero. Row
        // picture heights and label margins are later scaled from screenWidth.
        if (ConstantValue.screenWidth == 0 || ConstantValue.screenHeight == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            ConstantValue.screenWidth = dm.widthPixels;
            ConstantValue.screenHeight = dm.heightPixels;
            ConstantValue.screenDensity = dm.density;
        }
        // Emotion table that Tool.ImgtoText uses when drawing titles and comment text.
        emotionsList = Tool.getEmotion(this);
        intent = getIntent();
        typeId = intent.getLongExtra("typeId", 0);
        typeName = intent.getStringExtra("typeName");
        from = intent.getStringExtra("from");
        // init must run after typeName is read, because it writes typeName into the action bar
        // title.
        init();
        listData = new ArrayList<HashMap<String, Object>>();
        // Marked busy before the first load starts, so a pull-to-refresh made during the first
        // page load only ends the refresh animation.
        isLoading = true;
        // First page load. currentPage is still 1 here, so runnable fetches page 1 and leaves
        // currentPage at 2.
        new Thread(runnable).start();
        builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any messages or runnables still queued on myHandler, so queued results do not
        // reach views of a destroyed activity.
        myHandler.removeCallbacksAndMessages(null);
    }

    private void init() {
        // menu3 and menu1 share this activity as their click listener; onClick tells them apart by
        // view id.
        setting = (ImageView) findViewById(R.actionbar.menu3);
        setting.setOnClickListener(this);
        pictureFactroy = (ImageView) findViewById(R.actionbar.menu1);
        pictureFactroy.setOnClickListener(this);
        ((ImageView) findViewById(R.actionbar.homeIcon)).setVisibility(View.GONE);
        ImageView backArrow = (ImageView) findViewById(R.actionbar.backArrow);
        backArrow.setVisibility(View.VISIBLE);
        TextView homeText = (TextView) findViewById(R.actionbar.homeText);
        homeText.setVisibility(View.VISIBLE);
        homeText.setText(typeName);
        homeText.setCompoundDrawables(null, null, null, null);
        RelativeLayout back = (RelativeLayout) findViewById(R.actionbar.home);
        // The home area acts as a back button. For notification launches it reopens
        // HomePageActivity with CLEAR_TOP and SINGLE_TOP, but unlike onBackPressed it does not
        // call closeAllActivity.
        back.setClickable(true);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (from != null && from.equals("Notification")) {
                    Intent intent = new Intent(FindDetailActivity.this, HomePageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        });
        relativeLayout = (RelativeLayout) findViewById(R.id.relative_find);
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // The pull-to-refresh widget wraps a plain ListView. Footers, background and dividers are
        // set on that inner list.
        listView = mRefreshListView.getRefreshableView();
        listView.setBackgroundResource(R.color.tl_bg);
        listView.setDividerHeight(0);
        // The footer is added before any adapter exists. On older platform versions a ListView
        // only accepts footers before setAdapter, and the adapter is only created once the first
        // page arrives.
        listView.addFooterView(getFooterView());
        mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // While another load is pending, only the refresh animation is closed and no
                // second request is made.
                if (isLoading) {
                    mRefreshListView.onRefreshComplete();
                    return;
                }
                isLoading = true;
                // Refresh reloads page 1 through GetDataTask and replaces the list contents
                // instead of appending.
                new GetDataTask().execute();
            }
        });
        loadingLay = (LinearLayout) findViewById(R.id.loadingLay);
    }

    private View getFooterView() {// 脚
        // Builds the footer view and keeps its two child views in fields. The scroll listener
        // treats this footer, the last position of the list, as the signal to load more.
        View localView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.snap_list_footer, null);
        pageEnd = (ImageView) localView.findViewById(R.id.pageEnd);
        pageFooterLoad = (ProgressBar) localView.findViewById(R.id.pageFooterLoad);
        localView.setClickable(false);
        return localView;
    }

    @Override
    public void onBackPressed() {
        if (from != null && from.equals("Notification")) {
            Intent intent = new Intent(this, HomePageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Closes every activity tracked by AppApplication before HomePageActivity is started,
            // so the notification path leaves only the home screen behind.
            AppApplication.getInstance().closeAllActivity();
            startActivity(intent);
        } else {
            finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // EditTitleActivity returns the new title with the row position it was given. Only the
        // in-memory row changes, and the adapter redraws it.
        if (requestCode == EDIT_TITLE && resultCode == RESULT_OK) {
            String title = data.getStringExtra("title");
            // A missing position extra falls back to 0, the first row.
            int position = data.getIntExtra("position", 0);
            listData.get(position).put("itemName", title);
            showAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id. The local intent declared in the menu3 case is still in scope in
        // the menu1 case, so that case reuses the variable.
        switch (v.getId()) {
        case R.actionbar.menu3:
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
            break;
        case R.actionbar.menu1:
            intent = new Intent(this, PictureFactroyEnterActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * 点击推荐后弹出提示
     */
    private void reminder() {
        // Short hint popup shown after a recommendation. It appears at the right edge, raised by a
        // quarter of the screen height; for example, a 1920-pixel screen gives an offset of -480.
        View popview = getLayoutInflater().inflate(R.layout.reminder, null);
        final PopupWindow mPopupWindow = new PopupWindow(popview, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setAnimationStyle(R.style.popwin_anim_style); // 进入退出的动画
        mPopupWindow.showAtLocation(mView, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0,
                -ConstantValue.screenHeight / 4);

        // The dismiss runs on a separate local Handler, so removing myHandler's callbacks in
        // onDestroy does not cancel it.
        Handler localHandler = new Handler();
        Runnable localRunnable = new Runnable() {

            @Override
            public void run() {
                mPopupWindow.dismiss();
            }
        };
        // The popup closes itself 1400 ms after it is shown.
        localHandler.postDelayed(localRunnable, 1400L);
    }

    /**
     * Pull-to-refresh loader. It always asks for page 1 with a page size of 20 and hands the items
     * to onPostExecute, which rebuilds listData.
     */
    private class GetDataTask extends AsyncTask<Void, Void, List<SnapItem>> {

        @Override
        protected List<SnapItem> doInBackground(Void... params) {
            SnapServiceClient snapclient = new SnapServiceClient();
            try {
                // Waits one second before the request, so the refresh indicator stays visible for
                // at least that long.
                Thread.sleep(1000);
                SnapService.Client c = snapclient.open(FindDetailActivity.this);
                snapItemList =
                        c.getItemByType(ConstantValue.snapUser.getUserId(), (int) typeId, 20, 1);
                // An empty or null page falls through to return null, and onPostExecute then keeps
                // the rows already shown.
                if (snapItemList != null && snapItemList.size() != 0) {
                    return snapItemList;
                }
            } catch (NoNetWorkException e) {
                myHandler.sendEmptyMessage(15);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The client is closed on every path, including when the request fails.
                snapclient.close();
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(List<SnapItem> snapItemList) {
            isLoading = false;
            if (snapItemList != null) {
                // A successful refresh discards all rows, including appended pages, before adding
                // page 1 again.
                listData.clear();
                for (int i = 0; i < snapItemList.size(); i++) {
                    hashmap = new HashMap<String, Object>();
                    hashmap.put("itemId", snapItemList.get(i).getItemId());
                    hashmap.put("userId", snapItemList.get(i).getUserId());
                    hashmap.put("itemName", snapItemList.get(i).getItemName());
                    hashmap.put("userName", snapItemList.get(i).getUserName());
                    hashmap.put("headUrl", snapItemList.get(i).getHeadUrl());
                    hashmap.put("identityType", snapItemList.get(i).getIdentityType());
                    hashmap.put("picUrl", snapItemList.get(i).getPicUrl());
                    hashmap.put("picWidth", snapItemList.get(i).getItemWidth());
                    hashmap.put("picHeight", snapItemList.get(i).getItemHeight());
                    hashmap.put("pubTime", snapItemList.get(i).getPubTime());
                    hashmap.put("recommendTag", snapItemList.get(i).getRecommendTag());
                    hashmap.put("recommendCount", snapItemList.get(i).getRecommendCount());
                    hashmap.put("commentCount", snapItemList.get(i).getCommentCount());
                    hashmap.put("address", snapItemList.get(i).getPubPlace());
                    hashmap.put("labelList", snapItemList.get(i).getLabelList());
                    // Comments are copied into an ArrayList because getView casts the stored value
                    // to ArrayList and passes it on as an intent extra. The key "commtentList"
                    // must match what getView reads.
                    List<SnapComment> temList = snapItemList.get(i).getSnapComments();
                    ArrayList<SnapComment> commtentList = new ArrayList<SnapComment>();
                    for (int j = 0; j < temList.size(); j++) {
                        commtentList.add(temList.get(j));
                    }
                    hashmap.put("commtentList", commtentList);
                    List<SnapItemType> temTypeList = snapItemList.get(i).getItemTags();
                    // Type fields are only filled when the item has exactly one tag. With zero or
                    // two tags the row has no typeName, and getView hides its tag strip.
                    if (temTypeList != null && temTypeList.size() == 1) {
                        SnapItemType snapItemType = temTypeList.get(0);
                        hashmap.put("typeName", snapItemType.getTypeName());
                        hashmap.put("typeId", snapItemType.getTypeId());
                    }
                    listData.add(hashmap);

                }
                // The adapter is created lazily the first time rows arrive. Creating it also
                // registers the scroll listener, so paging starts only after a first successful
                // load.
                if (listView.getAdapter() == null) {
                    showAdapter = new ShowAdapter(FindDetailActivity.this, listData, listView);
                    listView.setAdapter(showAdapter);
                } else {
                    showAdapter.notifyDataSetChanged();
                }
                // Page 1 has just been loaded, so the next scroll load asks for page 2, and an end
                // marker left from an earlier last page gives way to the loading footer.
                currentPage = 2;
                pageEnd.setVisibility(View.INVISIBLE);
                pageFooterLoad.setVisibility(View.VISIBLE);
                mRefreshListView.onRefreshComplete();
            } else {
                // A failed or empty refresh still ends the pull animation and leaves currentPage
                // and the footer as they were.
                mRefreshListView.onRefreshComplete();
            }

        }

    }

    /**
     * Main-thread message hub; it is created together with the activity. Each what code names an
     * outcome posted by a worker runnable or GetDataTask, so worker threads never touch views
     * directly.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 0 comes from runnable as a page load starts. It only takes effect on the
            // very first load.
            case 0:
                if (firstLoading) {
                    loadingLay.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                    relativeLayout.setBackgroundResource(R.color.tl_bg);
                }
                break;
            case 1:
                // Message 1 is sent at the end of runnable and the recommendation runnables.
                // Because firstLoading becomes false here, the switch back to the list happens
                // once.
                if (firstLoading) {
                    loadingLay.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    relativeLayout.setBackgroundResource(R.color.tl_pull_bg);
                    firstLoading = false;
                }
                break;
            case 2:
                // Appends the rows that runnable built off the main thread. A null obj appends
                // nothing but still refreshes or creates the adapter.
                if (msg.obj != null) {
                    listData.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                }
                if (listView.getAdapter() == null) {
                    showAdapter = new ShowAdapter(FindDetailActivity.this, listData, listView);
                    listView.setAdapter(showAdapter);
                } else {
                    showAdapter.notifyDataSetChanged();
                }
                break;
            case 3:
                Toast.makeText(FindDetailActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT)
                        .show();
                break;
            // An empty page shows the end marker in place of the spinner. runnable has already
            // advanced currentPage, so a later bottom-scroll asks for the following page number.
            case 4:
                pageEnd.setVisibility(View.VISIBLE);
                pageFooterLoad.setVisibility(View.INVISIBLE);
                break;
            case 5:
                builder.setMessage("删除成功");
                builder.create().show();
                // Cancelling succeeded. Setting recommendTag to 0 makes the next bind show all
                // four slots clickable again for the row at selectedposition.
                listData.get(selectedposition).put("recommendTag", 0);
                showAdapter.notifyDataSetChanged();
                break;
            case 6:
                // Cancelling failed. The row keeps its recommendTag, and the redraw shows the same
                // chosen slot.
                builder.setMessage("删除失败");
                builder.create().show();
                showAdapter.notifyDataSetChanged();
                break;
            case 7:
                Toast.makeText(FindDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                // Removing the row shifts every later row down by one index. The next getView
                // re-tags positions, so stored position tags stay in step.
                listData.remove(selectedposition);
                showAdapter.notifyDataSetChanged();
                break;
            case 8:
                Toast.makeText(FindDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                break;
            case 9:
                // Progress dialog for delete and report. An earlier dialog is dismissed first, so
                // only one instance is kept.
                if (mProgressDialogLoading != null) {
                    if (mProgressDialogLoading.isShowing()) {
                        mProgressDialogLoading.dismiss();
                    }
                    mProgressDialogLoading = null;
                }
                mProgressDialogLoading =
                        new ProgressDialog(FindDetailActivity.this,
                                R.style.myDialogTheme2);
                mProgressDialogLoading.setIndeterminate(true);
                // Not cancelable, but the key listener below dismisses it on any key event and
                // returns false, so the key is still handled as usual.
                mProgressDialogLoading.setCancelable(false);
                mProgressDialogLoading.setMessage("正在删除...");
                mProgressDialogLoading.show();
                mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        dialog.dismiss();
                        return false;
                    }
                });
                break;
            case 10:
                // Closes the dialog but keeps the reference. Cases 9 and 16 replace it the next
                // time a dialog is needed.
                if (mProgressDialogLoading != null && mProgressDialogLoading.isShowing()) {
                    mProgressDialogLoading.dismiss();
                }
                break;
            case 11:
                Toast.makeText(FindDetailActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                break;
            case 12:
                Toast.makeText(FindDetailActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                break;
            case 13:
                Toast.makeText(FindDetailActivity.this, "收藏失败，图片不存在", Toast.LENGTH_SHORT)
                        .show();
                // Collecting failed because the row view or its drawing cache was missing. This
                // also closes the saving dialog opened by message 16.
                if (mProgressDialogLoading != null && mProgressDialogLoading.isShowing()) {
                    mProgressDialogLoading.dismiss();
                }
                break;
            case 14:
                Toast.makeText(FindDetailActivity.this, "收藏成功,到蜜咔收藏中查看", Toast.LENGTH_SHORT)
                        .show();
                if (mProgressDialogLoading != null && mProgressDialogLoading.isShowing()) {
                    mProgressDialogLoading.dismiss();
                }
                break;
            // Every worker path that catches NoNetWorkException posts this message.
            case 15:
                Toast.makeText(FindDetailActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
                break;
            case 16:
                // Saving dialog for collecting a picture. It follows the same replace-then-show
                // steps as case 9 and is closed by 13 or 14.
                if (mProgressDialogLoading != null) {
                    if (mProgressDialogLoading.isShowing()) {
                        mProgressDialogLoading.dismiss();
                    }
                    mProgressDialogLoading = null;
                }
                mProgressDialogLoading =
                        new ProgressDialog(FindDetailActivity.this,
                                R.style.myDialogTheme2);
                mProgressDialogLoading.setIndeterminate(true);
                mProgressDialogLoading.setCancelable(false);
                mProgressDialogLoading.setMessage("正在保存...");
                mProgressDialogLoading.show();
                mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        dialog.dismiss();
                        return false;
                    }
                });
                break;
            case 17:
                Toast.makeText(FindDetailActivity.this, "图片被锁定，删除失败，请联系工作人员", Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Loads page currentPage and appends it to the list; it is started by onCreate and the scroll
     * listener. Rows are built on this thread but added to listData only by handler case 2.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            isLoading = true;
            // Asks the main thread to show the loading layout; this only happens on the first
            // load.
            myHandler.sendEmptyMessage(0);
            SnapServiceClient snapclient = new SnapServiceClient();
            try {
                SnapService.Client c = snapclient.open(FindDetailActivity.this);
                // Requests page currentPage and advances the counter once the request returns.
                // Pages hold 20 items, so page 3 covers items 41 to 60.
                snapItemList =
                        c.getItemByType(ConstantValue.snapUser.getUserId(), (int) typeId, 20,
                                currentPage);
                // The counter advances only when the call returns without throwing, so a failed
                // request retries the same page on the next scroll.
                currentPage++;
                // A null or empty page means the end of the list: message 4 swaps the footer to
                // the end marker.
                if (snapItemList == null || snapItemList.size() == 0) {
                    myHandler.sendEmptyMessage(4);
                } else {
                    // Rows go into a fresh local list that only the handler adds to listData, so
                    // the shared list never changes off the main thread.
                    ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < snapItemList.size(); i++) {
                        hashmap = new HashMap<String, Object>();
                        hashmap.put("itemId", snapItemList.get(i).getItemId());
                        hashmap.put("userId", snapItemList.get(i).getUserId());
                        hashmap.put("itemName", snapItemList.get(i).getItemName());
                        hashmap.put("userName", snapItemList.get(i).getUserName());
                        hashmap.put("headUrl", snapItemList.get(i).getHeadUrl());
                        hashmap.put("identityType", snapItemList.get(i).getIdentityType());
                        hashmap.put("picUrl", snapItemList.get(i).getPicUrl());
                        hashmap.put("picWidth", snapItemList.get(i).getItemWidth());
                        hashmap.put("picHeight", snapItemList.get(i).getItemHeight());
                        hashmap.put("pubTime", snapItemList.get(i).getPubTime());
                        hashmap.put("recommendTag", snapItemList.get(i).getRecommendTag());
                        hashmap.put("recommendCount", snapItemList.get(i).getRecommendCount());
                        hashmap.put("commentCount", snapItemList.get(i).getCommentCount());
                        hashmap.put("address", snapItemList.get(i).getPubPlace());
                        hashmap.put("labelList", snapItemList.get(i).getLabelList());
                        List<SnapComment> temList = snapItemList.get(i).getSnapComments();
                        ArrayList<SnapComment> commtentList = new ArrayList<SnapComment>();
                        for (int j = 0; j < temList.size(); j++) {
                            commtentList.add(temList.get(j));
                        }
                        hashmap.put("commtentList", commtentList);
                        List<SnapItemType> temTypeList = snapItemList.get(i).getItemTags();
                        if (temTypeList != null && temTypeList.size() == 1) {
                            SnapItemType snapItemType = temTypeList.get(0);
                            hashmap.put("typeName", snapItemType.getTypeName());
                            hashmap.put("typeId", snapItemType.getTypeId());
                        }
                        rows.add(hashmap);

                    }
                    // obtainMessage carries the row list as obj for handler case 2.
                    myHandler.obtainMessage(2, rows).sendToTarget();
                }
            } catch (NoNetWorkException e) {
                isLoading = false;
                myHandler.sendEmptyMessage(15);
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
                myHandler.sendEmptyMessage(3);
            }
            // Runs on success and failure alike: the client is closed, the busy flag cleared, and
            // message 1 reveals the list after the first load.
            snapclient.close();
            isLoading = false;
            myHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Sends the recommendation in selectedPushId for selectedItemId. The return value is not used;
     * the row was already redrawn as recommended when the slot was clicked.
     */
    private Runnable runnable_push = new Runnable() {

        @Override
        public void run() {
            SnapServiceClient snapclient = new SnapServiceClient();
            try {
                SnapService.Client c = snapclient.open(FindDetailActivity.this);
                c.doRecommendItemS(ConstantValue.snapUser.getUserId(),
                        ConstantValue.snapUser.getSignature(), selectedItemId, selectedPushId);
            } catch (NoNetWorkException e) {
                myHandler.sendEmptyMessage(15);
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
                myHandler.sendEmptyMessage(3);
            }
            // Ends like runnable: the client is closed, isLoading cleared and message 1 sent.
            snapclient.close();
            isLoading = false;
            myHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Withdraws the current user's recommendation of selectedItemId. Status 200 posts 5, which
     * resets the row's slots; any other status posts 6.
     */
    private Runnable runnable_push_delete = new Runnable() {

        @Override
        public void run() {
            SnapServiceClient snapclient = new SnapServiceClient();
            try {
                SnapService.Client c = snapclient.open(FindDetailActivity.this);
                int result =
                        c.cancelRecommendItemS(ConstantValue.snapUser.getUserId(),
                                ConstantValue.snapUser.getSignature(), selectedItemId);
                if (result == 200)
                    myHandler.sendEmptyMessage(5);
                else
                    myHandler.sendEmptyMessage(6);
            } catch (NoNetWorkException e) {
                myHandler.sendEmptyMessage(15);
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
                myHandler.sendEmptyMessage(3);
            }
            snapclient.close();
            isLoading = false;
            myHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Saves the picture of the row at selectedposition to external storage. It only posts work to
     * myHandler, so the save itself runs on the main thread.
     */
    private Runnable runnable_collect = new Runnable() {

        @Override
        public void run() {
            // Message 16 is queued before the posted runnable. The handler handles them in that
            // order, so the saving dialog is up before the work begins.
            myHandler.sendEmptyMessage(16);
            myHandler.post(new Runnable() {

                @Override
                public void run() {
                    // getView tags each row's root with its Integer position, so this finds the
                    // row only while it is attached to the list; a scrolled-off row posts 13.
                    View row = listView.findViewWithTag(selectedposition);
                    ImageView vi = row == null ? null : (ImageView) row.findViewById(R.id.pictureImg);
                    if (vi == null) {
                        myHandler.sendEmptyMessage(13);
                    } else {
                        // The bitmap comes from the ImageView's drawing cache, which is what is
                        // currently drawn on screen. A null cache, such as before the image is
                        // laid out, posts 13.
                        vi.setDrawingCacheEnabled(true);
                        Bitmap mBitmap = vi.getDrawingCache();
                        if (mBitmap == null) {
                            myHandler.sendEmptyMessage(13);
                            vi.setDrawingCacheEnabled(false);
                        } else {
                            // The file goes into the album folder named in the constructor, keyed
                            // by the picture URL, and scanPhotoGet then makes it known to the
                            // media store.
                            ImageFileCache mImageFileCache = new ImageFileCache("蜜咔收藏");
                            mImageFileCache.saveBmpToSd(mBitmap, (String) listData.get(selectedposition).get("picUrl"));
                            ImageUtil.scanPhotoGet((String) listData.get(selectedposition).get("picUrl"), FindDetailActivity.this);
                            // The drawing cache is turned off on both branches once it is no
                            // longer needed.
                            vi.setDrawingCacheEnabled(false);
                            myHandler.sendEmptyMessage(14);
                        }
                    }
                }
            });
        }
    };

    /**
     * Deletes selectedItemId after the owner confirms. Status 200 removes the row through message
     * 7, 617 posts the locked-picture message 17, and anything else posts 8.
     */
    private Runnable runnable_delete = new Runnable() {

        @Override
        public void run() {
            // Shows the progress dialog before the request starts; message 10 at the end closes it
            // whatever the outcome.
            myHandler.sendEmptyMessage(9);
            SnapServiceClient snapclient = new SnapServiceClient();
            try {
                SnapService.Client c = snapclient.open(FindDetailActivity.this);
                int status =
                        c.doDeleteItemS(ConstantValue.snapUser.getUserId(),
                                ConstantValue.snapUser.getSignature(), selectedItemId);
                if (status == 200) {
                    myHandler.sendEmptyMessage(7);
                } else if (status == 617) {
                    myHandler.sendEmptyMessage(17);
                } else {
                    myHandler.sendEmptyMessage(8);
                }
            } catch (NoNetWorkException e) {
                myHandler.sendEmptyMessage(15);
            } catch (Exception e) {
                e.printStackTrace();
                myHandler.sendEmptyMessage(3);
            }
            snapclient.close();
            myHandler.sendEmptyMessage(10);
        }
    };

    /**
     * Reports selectedItemId as the current user. It reuses the progress dialog of message 9,
     * posts 11 for status 200 and 12 otherwise, and closes the dialog with 10.
     */
    private Runnable runnable_report = new Runnable() {

        @Override
        public void run() {
            myHandler.sendEmptyMessage(9);
            SnapServiceClient snapclient = new SnapServiceClient();
            try {
                SnapService.Client c = snapclient.open(FindDetailActivity.this);
                int status =
                        c.doReport(ConstantValue.snapUser.getUserId(), selectedItemId, 0, null);
                if (status == 200) {
                    myHandler.sendEmptyMessage(11);
                } else {
                    myHandler.sendEmptyMessage(12);
                }
            } catch (NoNetWorkException e) {
                myHandler.sendEmptyMessage(15);
            } catch (Exception e) {
                e.printStackTrace();
                myHandler.sendEmptyMessage(3);
            }
            snapclient.close();
            myHandler.sendEmptyMessage(10);
        }
    };

    /**
     * Binds listData rows to row views and owns the list's scroll listener. Its click handlers
     * write the activity's selected* fields before starting the activity's runnables.
     */
    public class ShowAdapter extends BaseAdapter {
        /**
         * View references for one row layout, stored on the row under the R.id.showListConvertView
         * tag. The four push arrays are indexed by recommendation slot 0 to 3, and label_list
         * holds five label views created once per inflated row.
         */
        private class GridHolder {
            ImageView userImg, userStatus;
            TextView userName, time;
            ImageView[] snapPushImg = new ImageView[4];
            ImageView[] snapPushMark = new ImageView[4];
            ImageView pictureImg;
            ImageView comment_but;
            ImageView private_letter_but;
            TextView snapTitle;
            TextView snapMore;
            LinearLayout snapPushNotificationLay;
            TextView snapPushNotificationText;
            LinearLayout snapTagLay;
            TextView snapTagText;
            LinearLayout snapCommentLayout, commentList;
            ImageButton report_but, share_but;
            RelativeLayout img_lay;
            TagViewLeft[] label_list = new TagViewLeft[5];
        }

        /**
         * Reassigned on every getView, so click listeners read the holder from view tags instead
         * of this field.
         */
        private GridHolder holder;
        private ArrayList<HashMap<String, Object>> listData;
        private Context context;
        private ListView listView;
        /**
         * Longest title shown before it is cut and the expand control appears.
         */
        private static final int TITLE_LENGTH = 150;
        private ImageLoader imageLoader;
        /**
         * Drawables for a slot that can still be clicked, indexed in the same slot order as
         * snapPushImg.
         */
        private int[] imageOn =
                {R.drawable.tl_icon_push_great, R.drawable.tl_icon_push_cute,
                        R.drawable.tl_icon_push_yummy, R.drawable.tl_icon_push_like};
        /**
         * Drawables used when recommendTag is -1 and no slot may be used.
         */
        private int[] imageNo =
                {R.drawable.tl_icon_push_off_great, R.drawable.tl_icon_push_off_cute,
                        R.drawable.tl_icon_push_off_yummy, R.drawable.tl_icon_push_off_like};
        /**
         * Drawables for the slots that were not chosen once another slot holds the recommendation.
         */
        private int[] imageOff =
                {R.drawable.tl_icon_pushed_great, R.drawable.tl_icon_pushed_cute,
                        R.drawable.tl_icon_pushed_yummy, R.drawable.tl_icon_pushed_like};

        /**
         * Keeps the caller's list reference rather than a copy, so rows the activity adds or
         * removes show up after notifyDataSetChanged.
         */
        public ShowAdapter(Context context, ArrayList<HashMap<String, Object>> listData,
                ListView listView) {
            this.context = context;
            this.listData = listData;
            this.listView = listView;
            // Bottom-of-list paging becomes active from here on.
            this.listView.setOnScrollListener(onScrollListener);
            imageLoader = ImageLoader.getInstance();
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        /**
         * Rows have no stable ids, so the position doubles as the id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Avatar callback: a missing or zero-sized bitmap clears the view; otherwise the image is
         * center-cropped to a square 50 dp per side, as converted by Tool.dp2px, then made round.
         */
        ImageLoadingListener listener_user = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap mbitmap) {
                ImageView vi = (ImageView) view;
                if (mbitmap == null || mbitmap.getWidth() <= 0 || mbitmap.getHeight() <= 0) {
                    vi.setImageBitmap(null);
                } else {
                    Bitmap bitmap =
                            ThumbnailUtils.extractThumbnail(mbitmap, Tool.dp2px(context, 50.0F),
                                    Tool.dp2px(context, 50.0F));
                    bitmap = ImageUtil.toRoundBitmap(bitmap);
                    vi.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {}
        };

        /**
         * Main-picture callback. It shows the bitmap, then lays each label from the tags getView
         * set on the view onto the picture's container.
         */
        ImageLoadingListener listener_image = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
                ImageView vi = (ImageView) v;
                vi.setImageBitmap(bitmap);
                // These three tags are written by getView just before displayImage, so they belong
                // to the row bound at the time of that request.
                RelativeLayout labelLay = (RelativeLayout) v.getTag(R.id.labelLay);
                TagViewLeft[] label_list = (TagViewLeft[]) v.getTag(R.id.labelViewList);
                @SuppressWarnings("unchecked")
                ArrayList<SnapLabelPosition> labelList =
                        (ArrayList<SnapLabelPosition>) v.getTag(R.id.labelList);
                if (labelList != null) {
                    for (int i = 0; i < labelList.size(); i++) {
                        SnapLabelPosition snapLabelPosition = labelList.get(i);
                        String name = snapLabelPosition.getLabelname();
                        long id = snapLabelPosition.getLabelid();
                        int type = snapLabelPosition.getLabeltype();
                        Boolean isLeft;
                        // Layout type 0 builds a left-facing label; any other value builds the
                        // other orientation.
                        if (snapLabelPosition.getLayouttype() == 0) {
                            isLeft = true;
                        } else {
                            isLeft = false;
                        }
                        double x = snapLabelPosition.getX();
                        double y = snapLabelPosition.getY();
                        int width = ConstantValue.screenWidth;
                        // The height is scaled the same way getView sized the picture, so label
                        // fractions line up with the drawn image. For an 800x600 bitmap and
                        // screenWidth 1080, the height is 810.
                        int height =
                                (int) ((float) bitmap.getHeight() / bitmap.getWidth() * ConstantValue.screenWidth);
                        TagViewLeft label =
                                Tool.buildLabel(context, label_list[i], name, id, type, isLeft);
                        // The official flag is read back when the label is clicked, to pick the
                        // target screen.
                        label.setTag(R.id.labelOfficial, snapLabelPosition.isOfficial());
                        RelativeLayout.LayoutParams param =
                                new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // x and y are fractions of the displayed picture. With width 1080, height
                        // 810, x 0.5 and y 0.25, the label sits at margins 540 and 202.
                        param.setMargins((int) (width * x), (int) (height * y), 0, 0);
                        // Labels are added after the picture, which getView leaves as child 0.
                        // That is why the picture's click handler starts toggling at index 1.
                        labelLay.addView(label, param);
                        label.setVisibility(View.VISIBLE);
                        label.startAnimation();
                        label.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The brand id is read from the R.id.labelId tag on the label
                                // view; ids of 0 or below do nothing.
                                long brandId = (Long) v.getTag(R.id.labelId);
                                Boolean isOfficial = (Boolean) v.getTag(R.id.labelOfficial);
                                // An official label opens BrandDetailActivity, any other opens
                                // AlbumActivity marked as coming from "Brand"; both receive the
                                // brand id.
                                if (brandId > 0) {
                                    Intent intent = new Intent();
                                    if (isOfficial) {
                                        intent.setClass(context, BrandDetailActivity.class);
                                    } else {
                                        intent.setClass(context, AlbumActivity.class);
                                        intent.putExtra("from", "Brand");
                                    }
                                    intent.putExtra("brandId", brandId);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {}
        };

        /**
         * Starts the next page load when scrolling stops with the last position visible.
         */
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {// 滑动到底部时加载下一页
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // getCount includes the footer, so this is true once the footer is in view.
                    // With 20 rows plus the footer the count is 21, and a last visible position of
                    // 20 triggers a load.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        // Also fires after the end marker is shown, each time the user comes to
                        // rest at the bottom, and then asks for the next page number.
                        if (!isLoading) {
                            isLoading = true;
                            new Thread(runnable).start();
                        }
                    }
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {}
        };

        /**
         * Binds row position into a new or recycled view. Every value is reset or reassigned on
         * each call so that recycled rows do not keep data from their earlier item.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is made each time, but for a recycled view it is replaced by the one
            // stored on that view.
            holder = new GridHolder();
            LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(LAYOUT_INFLATER_SERVICE);
            // Only a newly inflated row looks up its child views and creates its five label views;
            // recycled rows get them from the keyed tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.snap_list_item, null);
                holder.userImg = (ImageView) convertView.findViewById(R.id.userImg);
                holder.userStatus = (ImageView) convertView.findViewById(R.id.userStatus);
                holder.userName = (TextView) convertView.findViewById(R.id.userName);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.pictureImg = (ImageView) convertView.findViewById(R.id.pictureImg);
                holder.comment_but = (ImageView) convertView.findViewById(R.id.comment_but);
                holder.private_letter_but =
                        (ImageView) convertView.findViewById(R.id.private_letter_but);
                holder.snapTitle = (TextView) convertView.findViewById(R.id.snapTitle);
                holder.snapMore = (TextView) convertView.findViewById(R.id.snapMore);
                holder.snapPushNotificationLay =
                        (LinearLayout) convertView.findViewById(R.id.snapPushNotificationLay);
                holder.snapPushNotificationText =
                        (TextView) convertView.findViewById(R.id.snapPushNotificationText);
                holder.snapTagLay = (LinearLayout) convertView.findViewById(R.id.snapTagLayout);
                holder.snapTagText = (TextView) convertView.findViewById(R.id.snapTagText);
                holder.snapCommentLayout =
                        (LinearLayout) convertView.findViewById(R.id.snapCommentLayout);
                holder.commentList = (LinearLayout) convertView.findViewById(R.id.commentList);
                holder.report_but = (ImageButton) convertView.findViewById(R.id.report_but);
                holder.img_lay = (RelativeLayout) convertView.findViewById(R.id.img_lay);
                holder.share_but = (ImageButton) convertView.findViewById(R.id.share_but);
                for (int i = 0; i < 5; i++) {
                    holder.label_list[i] = new TagViewLeft(context);
                }
                holder.snapPushImg[0] = (ImageView) convertView.findViewById(R.id.snapPushGreat);
                holder.snapPushImg[1] = (ImageView) convertView.findViewById(R.id.snapPushCute);
                holder.snapPushImg[2] = (ImageView) convertView.findViewById(R.id.snapPushYummy);
                holder.snapPushImg[3] = (ImageView) convertView.findViewById(R.id.snapPushLike);
                holder.snapPushMark[0] =
                        (ImageView) convertView.findViewById(R.id.snapPushGreatMark);
                holder.snapPushMark[1] = (ImageView) convertView.findViewById(R.id.snapPushCuteMark);
                holder.snapPushMark[2] =
                        (ImageView) convertView.findViewById(R.id.snapPushYummyMark);
                holder.snapPushMark[3] = (ImageView) convertView.findViewById(R.id.snapPushLikeMark);
                convertView.setTag(R.id.showListConvertView, holder);
            } else {
                holder = (GridHolder) convertView.getTag(R.id.showListConvertView);
            }
            // The plain tag holds the Integer position, which share and collect use with
            // findViewWithTag. The holder uses a keyed tag so the two do not clash.
            convertView.setTag(position);

            // The report button carries this row's item id, owner id and position, because its
            // listener is shared logic and the holder field changes.
            holder.report_but.setTag(R.id.itemId, (Long) listData.get(position).get("itemId"));
            holder.report_but.setTag(R.id.userId, (Long) listData.get(position).get("userId"));
            holder.report_but.setTag(R.id.position, position);
            holder.report_but.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The selection is stored before the dialog opens, so each dialog action acts
                    // on this row.
                    selectedItemId = (Long) v.getTag(R.id.itemId);
                    selectedposition = (Integer) v.getTag(R.id.position);
                    Long userId = (Long) v.getTag(R.id.userId);
                    ShowSetDialog showSetDialog;
                    // The owner gets a dialog in mode 3 with edit, delete and share; anyone else
                    // gets mode 2 with report, collect and share.
                    if (userId == ConstantValue.snapUser.getUserId()) {
                        showSetDialog = new ShowSetDialog(FindDetailActivity.this,
                                R.style.myDialogTheme2, 3) {

                            @Override
                            public void doEdit() {
                                // Sends the current title and row position; onActivityResult
                                // writes the edited title back into that row.
                                super.doEdit();
                                Intent intent =
                                        new Intent(FindDetailActivity.this, EditTitleActivity.class);
                                intent.putExtra("itemId", selectedItemId);
                                intent.putExtra("position", selectedposition);
                                intent.putExtra("title",
                                        (String) listData.get(selectedposition).get("itemName"));
                                startActivityForResult(intent, EDIT_TITLE);
                            }

                            @Override
                            public void doDelete() {
                                super.doDelete();
                                AlertDialog.Builder builder = new AlertDialog.Builder(FindDetailActivity.this);
                                builder.setPositiveButton("是的",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                new Thread(runnable_delete).start();
                                            }
                                        });
                                builder.setNegativeButton("不是",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setMessage("删除相片，可以吗？");
                                builder.create().show();
                            }

                            @Override
                            public void doShare() {
                                super.doShare();
                                ShareDialog shareDialog =
                                        new ShareDialog(FindDetailActivity.this,
                                                R.style.myDialogTheme2);
                                shareDialog.setImageUrl((String) listData.get(selectedposition).get(
                                        "picUrl"));
                                shareDialog.setContent((String) listData.get(selectedposition).get(
                                        "itemName"));
                                shareDialog.setWebUrl("http://www.photoshare.example/share?userid="
                                        + listData.get(selectedposition).get("userId") + "&bid="
                                        + listData.get(selectedposition).get("itemId"));
                                View view = listView.findViewWithTag(selectedposition);
                                if (view == null) {
                                    Toast.makeText(context, "获取视图失败，请刷新后尝试", Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    ImageView vi = (ImageView) view.findViewById(R.id.pictureImg);
                                    shareDialog.setBitmap(vi);
                                    shareDialog.show();
                                }
                            }
                        };
                    } else {
                        showSetDialog = new ShowSetDialog(FindDetailActivity.this,
                                R.style.myDialogTheme2, 2) {

                            @Override
                            public void doReport() {
                                super.doReport();
                                new Thread(runnable_report).start();
                            }

                            @Override
                            public void doCollect() {
                                super.doCollect();
                                // Collecting needs mounted external storage; otherwise a toast
                                // asks the user to check the SD card.
                                if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
                                        .getExternalStorageState())) {
                                    new Thread(runnable_collect).start();
                                } else {
                                    Toast.makeText(context, "请检查SD卡", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void doShare() {
                                super.doShare();
                                ShareDialog shareDialog =
                                        new ShareDialog(FindDetailActivity.this,
                                                R.style.myDialogTheme2);
                                shareDialog.setImageUrl((String) listData.get(selectedposition).get(
                                        "picUrl"));
                                shareDialog.setContent((String) listData.get(selectedposition).get(
                                        "itemName"));
                                shareDialog.setWebUrl("http://www.photoshare.example/share?userid="
                                        + listData.get(selectedposition).get("userId") + "&bid="
                                        + listData.get(selectedposition).get("itemId"));
                                View view = listView.findViewWithTag(selectedposition);
                                if (view == null) {
                                    Toast.makeText(context, "获取视图失败，请刷新后尝试", Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    ImageView vi = (ImageView) view.findViewById(R.id.pictureImg);
                                    shareDialog.setBitmap(vi);
                                    shareDialog.show();
                                }
                            }
                        };
                    }
                    showSetDialog.show();
                }
            });

            // Identity type 1 shows the status badge next to the avatar; any other value hides it.
            int identityType = (Integer) listData.get(position).get("identityType");
            if (identityType == 1) {
                holder.userStatus.setVisibility(View.VISIBLE);
            } else {
                holder.userStatus.setVisibility(View.INVISIBLE);
            }
            // The avatar is cleared before loading so a recycled row does not show the previous
            // user's picture while the new one loads.
            if (listData.get(position).get("headUrl") != null) {
                holder.userImg.setImageBitmap(null);
                imageLoader.displayImage((String) listData.get(position).get("headUrl"),
                        holder.userImg, listener_user);
            } else {
                // With no URL, any pending load into this recycled view is cancelled so it cannot
                // later fill in someone else's avatar.
                imageLoader.cancelDisplayTask(holder.userImg);
                holder.userImg.setImageBitmap(null);
            }
            holder.userImg.setClickable(true);
            // The owner's id rides on the avatar's plain tag and opens that user's profile.
            holder.userImg.setTag(listData.get(position).get("userId"));
            holder.userImg.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Long userId = (Long) v.getTag();
                    Intent intent = new Intent(context, OtherProfileActivity.class);
                    intent.putExtra("userId", userId.longValue());
                    startActivity(intent);
                }
            });
            // Without a URL or both dimensions, the picture is only cleared; its size and labels
            // stay as they were.
            if (listData.get(position).get("picUrl") == null
                    || listData.get(position).get("picWidth") == null
                    || listData.get(position).get("picHeight") == null) {
                holder.pictureImg.setImageBitmap(null);
            } else {
                final int width = (Integer) listData.get(position).get("picWidth");
                final int height = (Integer) listData.get(position).get("picHeight");
                ViewGroup.LayoutParams localLayoutParams = holder.pictureImg.getLayoutParams();
                // The picture fills the screen width and keeps its aspect ratio: a 640x480 item on
                // a 1080-wide screen gets height 810.
                localLayoutParams.width = ConstantValue.screenWidth;
                localLayoutParams.height =
                        (int) ((float) height / width * ConstantValue.screenWidth);
                // Removing all children drops labels from the row's previous item and leaves the
                // picture as the only child at index 0.
                holder.img_lay.removeAllViews();
                holder.img_lay.addView(holder.pictureImg, localLayoutParams);
                // A translucent grey placeholder shows while the image loads.
                holder.pictureImg.setBackgroundColor(0xAAAAAAAA);
                // listener_image reads these tags to place the labels once the bitmap arrives.
                holder.pictureImg.setTag(R.id.picUrl, listData.get(position).get("picUrl"));
                holder.pictureImg.setTag(R.id.labelLay, holder.img_lay);
                holder.pictureImg.setTag(R.id.labelList, listData.get(position).get("labelList"));
                holder.pictureImg.setTag(R.id.labelViewList, holder.label_list);
                // Tapping the picture shows or hides all labels, one by one, starting their
                // animation when shown and stopping it when hidden.
                holder.pictureImg.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        RelativeLayout labelLay = (RelativeLayout) v.getTag(R.id.labelLay);
                        if (labelLay.getChildCount() > 1) {
                            for (int i = 1; i < labelLay.getChildCount(); i++) {
                                View label = labelLay.getChildAt(i);
                                if (label.getVisibility() == View.INVISIBLE) {
                                    label.setVisibility(View.VISIBLE);
                                    ((TagViewLeft) label).startAnimation();
                                } else {
                                    ((TagViewLeft) label).stopAnimation();
                                    label.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                });
                // Cleared first so the old bitmap of a recycled row is not shown while the new URL
                // loads.
                holder.pictureImg.setImageBitmap(null);
                imageLoader.displayImage((String) listData.get(position).get("picUrl"),
                        holder.pictureImg, listener_image);
            }
            // Missing names and times become empty text so recycled rows do not show stale values.
            if (listData.get(position).get("userName") != null) {
                holder.userName.setText((String) listData.get(position).get("userName"));
            } else {
                holder.userName.setText("");
            }
            if (listData.get(position).get("pubTime") != null) {
                holder.time.setText((String) listData.get(position).get("pubTime"));
            } else {
                holder.time.setText("");
            }

            // Comment views are rebuilt on every bind; old ones are removed first.
            holder.commentList.removeAllViews();
            if (listData.get(position).get("commtentList") == null
                    || ((ArrayList<SnapComment>) listData.get(position).get("commtentList")).size() <= 0) {
                holder.snapCommentLayout.setVisibility(View.GONE);
            } else {
                holder.snapCommentLayout.setVisibility(View.VISIBLE);
                // The shown count comes from commentCount, not from the size of the list.
                int commtentCount = (Integer) listData.get(position).get("commentCount");
                ArrayList<SnapComment> commtentList =
                        (ArrayList<SnapComment>) listData.get(position).get("commtentList");
                // More than three comments adds a link first that opens CommentActivity with the
                // same extras as the comment button. For a count of 5 the link comes first, then
                // three comments.
                if (commtentCount > 3) {
                    TextView text = new TextView(context);
                    LinearLayout.LayoutParams p =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    text.setLayoutParams(p);
                    text.setTextColor(context.getResources().getColor(R.color.text_link));
                    text.setText("评价" + listData.get(position).get("commentCount") + "条查看所有");
                    text.setClickable(true);
                    text.setTag(R.id.itemId, (Long) listData.get(position).get("itemId"));
                    text.setTag(R.id.userId, (Long) listData.get(position).get("userId"));
                    text.setTag(R.id.headUrl, (String) listData.get(position).get("headUrl"));
                    text.setTag(R.id.picUrl, (String) listData.get(position).get("picUrl"));
                    text.setTag(R.id.userName, (String) listData.get(position).get("userName"));
                    text.setTag(R.id.itemName, (String) listData.get(position).get("itemName"));
                    text.setTag(R.id.pubTime, (String) listData.get(position).get("pubTime"));
                    // Extras for CommentActivity ride as view tags, so the listener reads the row
                    // it was bound to, not the adapter's changing holder field.
                    text.setTag(R.id.pubTime, (String) listData.get(position).get("pubTime"));
                    text.setTag(R.id.commentList,
                            (ArrayList<SnapComment>) listData.get(position).get("commtentList"));
                    text.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, CommentActivity.class);
                            intent.putExtra("itemId", (Long) v.getTag(R.id.itemId));
                            intent.putExtra("userId", (Long) v.getTag(R.id.userId));
                            intent.putExtra("headUrl", (String) v.getTag(R.id.headUrl));
                            intent.putExtra("picUrl", (String) v.getTag(R.id.picUrl));
                            intent.putExtra("userName", (String) v.getTag(R.id.userName));
                            intent.putExtra("itemName", (String) v.getTag(R.id.itemName));
                            intent.putExtra("pubTime", (String) v.getTag(R.id.pubTime));
                            intent.putExtra("commentList", (ArrayList<SnapComment>) v.getTag(R.id.commentList));
                            startActivity(intent);
                        }
                    });
                    holder.commentList.addView(text);
                }
                int n;
                // At most three comments are drawn: a count of 2 shows two, a count of 7 shows
                // three.
                if (commtentCount > 3) {
                    n = 3;
                } else {
                    n = commtentCount;
                }
                for (int i = 0; i < n; i++) {
                    SnapComment snapComment = commtentList.get(i);
                    View commentItemView = mInflater.inflate(R.layout.comment_item_view, null);
                    TextView commentItemViewName =
                            (TextView) commentItemView.findViewById(R.id.commentItemViewName);
                    TextView commentItemViewContent =
                            (TextView) commentItemView.findViewById(R.id.commentItemViewContent);
                    commentItemViewName.setText(snapComment.getUserName());
                    commentItemViewName.setClickable(true);
                    // The commenter's id on the name opens that user's profile.
                    commentItemViewName.setTag(snapComment.getUserId());
                    commentItemViewName.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long userId = (Long) v.getTag();
                            Intent intent = new Intent(context, OtherProfileActivity.class);
                            intent.putExtra("userId", userId);
                            startActivity(intent);
                        }
                    });
                    // Text comments go through the emotion renderer with the user name;
                    // picture-only comments show the name followed by a grey note instead.
                    if (snapComment.getContent() != null) {
                        commentItemViewContent.setText(Tool.ImgtoText(context, emotionsList, snapComment.getUserName(), snapComment.getContent(), 40));
                    } else if (snapComment.getContentUrl() != null) {
                        commentItemViewContent
                                .setText(Html.fromHtml(snapComment.getUserName()
                                        + "     <font color='#aaaaaa'> ( 发布了图片 ) </font>"));
                    }
                    holder.commentList.addView(commentItemView);
                }
            }

            // The comment button carries the same set of extras as the link above.
            holder.comment_but.setTag(R.id.itemId, (Long) listData.get(position).get("itemId"));
            holder.comment_but.setTag(R.id.userId, (Long) listData.get(position).get("userId"));
            holder.comment_but.setTag(R.id.headUrl, (String) listData.get(position).get("headUrl"));
            holder.comment_but.setTag(R.id.picUrl, (String) listData.get(position).get("picUrl"));
            holder.comment_but
                    .setTag(R.id.userName, (String) listData.get(position).get("userName"));
            holder.comment_but
                    .setTag(R.id.itemName, (String) listData.get(position).get("itemName"));
            holder.comment_but.setTag(R.id.pubTime, (String) listData.get(position).get("pubTime"));
            holder.comment_but.setTag(R.id.commentList,
                    (ArrayList<SnapComment>) listData.get(position).get("commtentList"));
            holder.comment_but.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CommentActivity.class);
                    intent.putExtra("itemId", (Long) v.getTag(R.id.itemId));
                    intent.putExtra("userId", (Long) v.getTag(R.id.userId));
                    intent.putExtra("headUrl", (String) v.getTag(R.id.headUrl));
                    intent.putExtra("picUrl", (String) v.getTag(R.id.picUrl));
                    intent.putExtra("userName", (String) v.getTag(R.id.userName));
                    intent.putExtra("itemName", (String) v.getTag(R.id.itemName));
                    intent.putExtra("pubTime", (String) v.getTag(R.id.pubTime));
                    intent.putExtra("commentList", (ArrayList<SnapComment>) v.getTag(R.id.commentList));
                    startActivity(intent);
                }
            });

            holder.private_letter_but.setTag(R.id.userId, (Long) listData.get(position)
                    .get("userId"));
            holder.private_letter_but.setTag(R.id.userName,
                    (String) listData.get(position).get("userName"));
            holder.private_letter_but.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    long userId = (Long) v.getTag(R.id.userId);
                    // Private messages to one's own account are blocked with a toast.
                    if (userId != ConstantValue.snapUser.getUserId()) {
                        Intent intent = new Intent(context, PrivateLetterActivity.class);
                        intent.putExtra("userId", userId);
                        intent.putExtra("userName", (String) v.getTag(R.id.userName));
                        startActivity(intent);
                    } else {
                        Toast.makeText(context, "啊哦，不能给自己私信，去骚扰其他小伙伴吧", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Share reads the position from its tag, updates selectedposition, and uses the
            // on-screen row to get the bitmap, like the dialog's share.
            holder.share_but.setTag(R.id.position, position);
            holder.share_but.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedposition = (Integer) v.getTag(R.id.position);
                    ShareDialog shareDialog = new ShareDialog(context, R.style.myDialogTheme2);
                    shareDialog.setImageUrl((String) listData.get(selectedposition).get("picUrl"));
                    shareDialog.setContent((String) listData.get(selectedposition).get("itemName"));
                    shareDialog.setWebUrl("http://www.photoshare.example/share?userid="
                            + listData.get(selectedposition).get("userId") + "&bid="
                            + listData.get(selectedposition).get("itemId"));
                    View view = listView.findViewWithTag(selectedposition);
                    if (view == null) {
                        Toast.makeText(context, "获取视图失败，请刷新后尝试", Toast.LENGTH_SHORT).show();
                    } else {
                        ImageView vi = (ImageView) view.findViewById(R.id.pictureImg);
                        shareDialog.setBitmap(vi);
                        shareDialog.show();
                    }
                }
            });

            // The title is made clickable through LinkMovementMethod so links in the rendered text
            // respond to taps.
            if (listData.get(position).get("itemName") != null) {
                holder.snapTitle.setVisibility(View.VISIBLE);
                holder.snapTitle.setMovementMethod(LinkMovementMethod.getInstance());
                String s = (String) listData.get(position).get("itemName");
                // Titles of up to 150 characters are shown whole and the expand control is hidden.
                if (s.length() <= TITLE_LENGTH) {
                    holder.snapMore.setVisibility(View.GONE);
                    holder.snapTitle.setText(Tool.ImgtoText(context, emotionsList, s, 40));
                } else {
                    // Longer titles get a 150-character input filter. The text is cut to 147
                    // characters plus three dots, so a 200-character title shows 150 characters.
                    holder.snapTitle.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(TITLE_LENGTH),
                    });
                    s = s.substring(0, TITLE_LENGTH - 3) + "...";
                    holder.snapTitle.setText(Tool.ImgtoText(context, emotionsList, s, 40));
                    holder.snapMore.setVisibility(View.VISIBLE);
                    holder.snapMore.setTag(R.id.showListConvertView_title,
                            (String) listData.get(position).get("itemName"));
                    holder.snapMore.setTag(R.id.showListConvertView_text, holder.snapTitle);
                    // The expand control raises the filter to 500 and redraws the full title from
                    // its tag, then hides itself.
                    holder.snapMore.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String s = (String) v.getTag(R.id.showListConvertView_title);
                            TextView text = (TextView) v.getTag(R.id.showListConvertView_text);
                            text.setFilters(new InputFilter[] {
                                new InputFilter.LengthFilter(500),
                            });
                            text.setText(Tool.ImgtoText(context, emotionsList, s, 40));
                            v.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                holder.snapTitle.setVisibility(View.GONE);
                holder.snapMore.setVisibility(View.GONE);
            }

            for (int i = 0; i < 4; i++) {
                // Every slot gets the row's position, item id, slot index and holder as tags,
                // because the click listeners run after the adapter's holder field has moved on.
                holder.snapPushMark[i].setTag(R.id.showListConvertView_position, position);
                holder.snapPushMark[i].setTag(R.id.showListConvertView_itemid,
                        (Long) listData.get(position).get("itemId"));
                holder.snapPushMark[i].setTag(R.id.findListConvertView_push, i);
                holder.snapPushMark[i].setTag(R.id.findListConvertView_mark, holder);
            }
            // Keys of recommendTag: -1 shows every slot disabled, 0 shows all four slots
            // clickable, and any other value k (1..4) marks slot k-1 as chosen.
            int tag = (Integer) listData.get(position).get("recommendTag");
            switch (tag) {
            // No slot can be used: all show the disabled drawable and their marks are hidden and
            // not clickable.
            case -1:
                for (int i = 0; i < 4; i++) {
                    holder.snapPushImg[i].setImageResource(imageNo[i]);
                    holder.snapPushMark[i].setClickable(false);
                    holder.snapPushMark[i].setVisibility(View.INVISIBLE);
                }
                break;
            // Nothing chosen yet: all four slots are shown and each click sends a recommendation.
            case 0:
                for (int i = 0; i < 4; i++) {
                    holder.snapPushImg[i].setImageResource(imageOn[i]);
                    holder.snapPushMark[i].setClickable(true);
                    holder.snapPushMark[i].setVisibility(View.VISIBLE);
                    holder.snapPushMark[i].setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            int which = (Integer) v.getTag(R.id.findListConvertView_push);
                            selectedItemId = (Long) v.getTag(R.id.showListConvertView_itemid);
                            // The slot index becomes a 1-based push id: clicking the third slot,
                            // index 2, sends 3 and stores recommendTag 3.
                            selectedPushId = which + 1;
                            new Thread(runnable_push).start();
                            // The request and the hint popup start together; the row changes right
                            // away, before the service answers.
                            reminder();
                            Animation localAnimation =
                                    AnimationUtils.loadAnimation(context, R.anim.tl_push);
                            GridHolder holder = (GridHolder) v.getTag(R.id.findListConvertView_mark);
                            for (int i = 0; i < 4; i++) {
                                if (which == i) {
                                    holder.snapPushMark[i].startAnimation(localAnimation);
                                    int position =
                                            (Integer) v.getTag(R.id.showListConvertView_position);
                                    // Writing the chosen slot into the row makes the next bind
                                    // take the default branch, with only that slot active.
                                    listData.get(position).put("recommendTag", selectedPushId);
                                    showAdapter.notifyDataSetChanged();
                                } else {
                                    holder.snapPushImg[i].setImageResource(imageOff[i]);
                                    holder.snapPushMark[i].setClickable(false);
                                    holder.snapPushMark[i].setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                }
                break;
            // A value from 1 to 4 marks which slot holds the user's recommendation; only that slot
            // stays clickable.
            default:
                for (int i = 0; i < 4; i++) {
                    if (tag - 1 == i) {
                        holder.snapPushImg[i].setImageResource(imageOn[i]);
                        holder.snapPushMark[i].setClickable(true);
                        holder.snapPushMark[i].setVisibility(View.VISIBLE);
                        // Clicking the chosen slot asks for confirmation, then withdraws the
                        // recommendation through runnable_push_delete; handler case 5 then resets
                        // the row to 0.
                        holder.snapPushMark[i].setOnClickListener(new OnClickListener() {

                            public void onClick(View v) {
                                selectedItemId = (Long) v.getTag(R.id.showListConvertView_itemid);
                                selectedposition = (Integer) v.getTag(R.id.showListConvertView_position);
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("撤销推荐，可以继续吗？");
                                builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        new Thread(runnable_push_delete).start();
                                    }
                                });
                                builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    } else {
                        holder.snapPushImg[i].setImageResource(imageOff[i]);
                        holder.snapPushMark[i].setClickable(false);
                        holder.snapPushMark[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            }

            // A non-zero recommendation count shows the footprint line with that number; tapping
            // it opens PushActivity for the item.
            if ((Integer) listData.get(position).get("recommendCount") != 0) {
                holder.snapPushNotificationLay.setVisibility(View.VISIBLE);
                holder.snapPushNotificationText
                        .setText(listData.get(position).get("recommendCount") + "个朋友留下足迹！");
            } else {
                holder.snapPushNotificationLay.setVisibility(View.GONE);
            }

            holder.snapPushNotificationText.setTag((Long) listData.get(position).get("itemId"));
            holder.snapPushNotificationText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Long itemId = (Long) v.getTag();
                    Intent intent = new Intent(context, PushActivity.class);
                    intent.putExtra("itemId", itemId.longValue());
                    startActivity(intent);
                }
            });

            // With a single type tag, the tag strip opens another list of this same kind for that
            // type id and name.
            if (listData.get(position).get("typeName") != null) {
                holder.snapTagLay.setVisibility(View.VISIBLE);
                holder.snapTagText.setText((String) listData.get(position).get("typeName"));
                holder.snapTagText.setTag(R.id.typeId, (Long) listData.get(position).get("typeId"));
                holder.snapTagText.setTag(R.id.typeName,
                        (String) listData.get(position).get("typeName"));
                holder.snapTagText.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FindDetailActivity.this, FindDetailActivity.class);
                        intent.putExtra("typeId", (Long) v.getTag(R.id.typeId));
                        intent.putExtra("typeName", (String) v.getTag(R.id.typeName));
                        startActivity(intent);
                    }
                });
            } else {
                holder.snapTagLay.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
