/*
 * Reads the device's phone-number rows, skipping empty numbers, and shows them in a ListView
 * grouped under letter headers. onCreate calls init to bind the views, then getPhoneContacts to
 * fill list, then getListData. getListData sorts by a Latin key, with Chinese names converted
 * through PinyinConv, and inserts one header per starting letter plus a single "#" header. The
 * sort runs on throwaway name-only beans while mirroring every swap into list2, so list2 ends up
 * as the display order handed to InviteFriendListAdapter.
 */
package la.mika.android.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import la.mika.android.R;
import la.mika.android.adapter.InviteFriendListAdapter;
import la.mika.android.tool.InviteFriendBean;
import la.mika.android.tool.PinyinConv;
import la.mika.android.tool.Tool;

/**
 * InviteFriendListActivity 列出移动联系人
 */

public class InviteFriendListActivity extends Activity implements View.OnClickListener {
    /** 联系人显示名称 */
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;

    /** 电话号码 */
    private static final int PHONES_NUMBER_INDEX = 1;

    /** 头像ID */
    private static final int PHONES_PHOTO_ID_INDEX = 2;

    /** 联系人的ID */
    private static final int PHONES_CONTACT_ID_INDEX = 3;

    // Context
    private Context mContext;

    private TextView homeText;

    // UI
    private LinearLayout nothingLayout;
    private ListView listView;

    /**
     * Column order must match the PHONES_*_INDEX constants, because getPhoneContacts reads the
     * cursor by position.
     */
    private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER,
            Photo.PHOTO_ID, Phone.CONTACT_ID, };

    private InviteFriendBean inviteBean;

    private ArrayList<InviteFriendBean> list = new ArrayList<InviteFriendBean>();

    /**
     * After getListData this holds the contact beans plus header beans that carry only an index,
     * ordered like the keys in list.
     */
    private ArrayList<InviteFriendBean> list2 = new ArrayList<InviteFriendBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_invite_friend_list);
        init();
        getPhoneContacts();
        getListData();
        // An empty list2 means the query found no usable phone rows or returned null, so the
        // empty-state layout replaces the list.
        if (list2.size() == 0) {
            nothingLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            nothingLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            InviteFriendListAdapter adapter = new InviteFriendListAdapter(InviteFriendListActivity.this, list2, listView);
            listView.setAdapter(adapter);
        }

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

    /**
     * 得到手机通讯录联系人信息
     */
    private void getPhoneContacts() {
        ContentResolver resolver = getContentResolver();

        // 获取手机联系人
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);

        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {

                // 得到手机号码
                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                // 当手机号码为空的或者为空字段 跳过当前循环
                if (TextUtils.isEmpty(phoneNumber))
                    continue;

                // 得到联系人名称
                String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

                // 得到联系人ID
                Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);

                // 得到联系人头像ID
                Long photoid = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);

                // photoid 大于0 表示联系人有头像

                Uri uri = null;

                // Only rows with a photo get a Uri, built from the contact id rather than the
                // photo id; other beans keep a null Uri.
                if (photoid > 0) {
                    uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactid);
                }

                inviteBean = new InviteFriendBean();
                inviteBean.setName(contactName);
                inviteBean.setNumber(phoneNumber);
                inviteBean.setUri(uri);
                list.add(inviteBean);

            }
            phoneCursor.close();
        }
    }

    private void getListData() {
        // list and list2 now name the same ArrayList. listCnSort reads it as the source, returns a
        // new key list for list, and reorders the contact beans in place through indexes.
        list2 = list;
        list = listCnSort(list, list2);
        String _firstchar = null;
        int dataNum = list.size();
        boolean isAdd = false;// 是否已添加“#”分组

        // dataNum is fixed before the loop, so appended headers are not visited. A key starting
        // with an ASCII letter (65–90, 97–122) adds a header when its letter differs, ignoring
        // case, from the last one; any other key adds one "#" header at most. Each header goes
        // into both lists, keeping them the same length. Example: keys "Anna", "bob", "ben",
        // "|123" add A, B and #.
        for (int i = 0; i < dataNum; i++) {
            String startStr = String.valueOf(list.get(i).getName().charAt(0));
            int x = list.get(i).getName().charAt(0);
            if ((x > 64 && x < 91) || (x > 96 && x < 123)) {
                if (!startStr.equalsIgnoreCase(_firstchar)) {
                    _firstchar = startStr;
                    InviteFriendBean inFriendBean1 = new InviteFriendBean();
                    inFriendBean1.setName(_firstchar.toUpperCase());
                    InviteFriendBean inFriendBean2 = new InviteFriendBean();
                    inFriendBean2.setIndex(_firstchar.toUpperCase());
                    list.add(inFriendBean1);
                    list2.add(inFriendBean2);
                }

            } else {
                if (isAdd == false) {
                    InviteFriendBean inBean = new InviteFriendBean();
                    inBean.setName("#");
                    InviteFriendBean inBean2 = new InviteFriendBean();
                    inBean2.setIndex("#");
                    list.add(inBean);
                    list2.add(inBean2);
                    isAdd = true;
                }

            }

        }
        // The second sort moves each header next to its group and moves the matching index beans
        // in list2 with it. "a" compares at or below "anna", so it lands first. "#" becomes "|#",
        // which lands before "|123" because '#' is below '1'.
        list = listCnSort(list, list2);
        ArrayList<String> indexList = new ArrayList<String>();
        for (int i = 0; i < list2.size(); i++) {
            if (list2.get(i).getName() != null) {
                indexList.add(list2.get(i).getName());
            } else if (list2.get(i).getName() != null) {
                indexList.add(list.get(i).getIndex());
            }
        }

    }

    /**
     * Builds one key-only bean per source entry. A null name becomes "匿名", a name starting with a
     * Chinese character is replaced by cn2py's result, and a key not starting with an ASCII letter
     * gets a "|" prefix so it sorts after z (124 > 122). indexes must be at least as long as
     * sourceList.
     */
    private ArrayList<InviteFriendBean> listCnSort(ArrayList<InviteFriendBean> sourceList,
            ArrayList<InviteFriendBean> indexes) {
        ArrayList<InviteFriendBean> arrlist = new ArrayList<InviteFriendBean>();
        String str;
        InviteFriendBean invBean;
        char ch;
        for (int i = 0; i < sourceList.size(); i++) {

            str = sourceList.get(i).getName();
            if (str == null) {
                str = "匿名";
            }
            ch = str.charAt(0);

            if (PinyinConv.isChinese(ch)) {
                str = PinyinConv.cn2py(str);

            }
            ch = str.charAt(0);
            if (!((ch > 64 && ch < 91) || (ch > 96 && ch < 123))) {
                str = "|" + str;
            }

            invBean = new InviteFriendBean();
            invBean.setName(str);
            arrlist.add(invBean);

        }
        // 按小写名称插入排序，indexes 同步交换

        for (int i = 1; i < arrlist.size(); i++) {
            // strSd moves left one slot per step while it compares at or below its neighbour, and
            // inSd makes the same moves in indexes. Equal keys count as a move, so a later
            // duplicate goes ahead of an earlier one.
            InviteFriendBean strSd = arrlist.get(i);
            InviteFriendBean inSd = indexes.get(i);
            for (int j = i - 1; j >= 0; j--) {
                if (scompareTo(strSd.getName().toLowerCase(), arrlist.get(j).getName().toLowerCase())) {
                    // 操作arrlist数组
                    arrlist.set(j + 1, arrlist.get(j));
                    arrlist.set(j, strSd);
                    // 操作indexes数组，使相应的数组交换
                    indexes.set(j + 1, indexes.get(j));
                    indexes.set(j, inSd);

                } else {
                    break;
                }
            }
        }
        return arrlist;
    }

    /**
     * Returns true when s1 is at or below s2: ("a","anna") and ("bob","bob") give true,
     * ("bob","ben") gives false.
     */
    private Boolean scompareTo(String s1, String s2) {
        int i = s1.compareTo(s2);
        return i > 0 ? false : true;
    }

    private void init() {
        RelativeLayout back = (RelativeLayout) this.findViewById(R.actionbar.home);
        back.setOnClickListener(this);
        homeText = (TextView) this.findViewById(R.actionbar.homeText);
        homeText.setText("来邀请好友吧");
        homeText.setCompoundDrawables(null, null, null, null);

        ImageView menuBut = (ImageView) this.findViewById(R.actionbar.menuBut);
        menuBut.setBackgroundResource(R.drawable.header_menu_strong_bg);
        menuBut.setImageResource(R.drawable.header_btn_check);
        int i = Tool.dp2px(InviteFriendListActivity.this, 8);
        menuBut.setPadding(i, i, i, i);
        menuBut.setOnClickListener(this);
        menuBut.setVisibility(View.INVISIBLE);

        nothingLayout = (LinearLayout) this.findViewById(R.timeline.linear);
        nothingLayout.setVisibility(View.GONE);

        listView = (ListView) this.findViewById(R.id.invite_list);
        listView.setDivider(getResources().getDrawable(R.drawable.com_facebook_list_divider));
        listView.setDividerHeight(2);
        LinearLayout tapReloadBtn = (LinearLayout) this.findViewById(R.timeline.tapReloadBtn);
        tapReloadBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.actionbar.home:
            this.finish();
            break;
        case R.actionbar.menuBut:
            this.finish();
            break;
        case R.timeline.tapReloadBtn:
            // Reload repeats the onCreate sequence, appending fresh rows to whatever list holds
            // now, and builds a new adapter. Unlike onCreate, the empty case hides the list with
            // GONE.
            getPhoneContacts();
            getListData();
            if (list2.size() == 0) {
                nothingLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                nothingLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                InviteFriendListAdapter adapter = new InviteFriendListAdapter(InviteFriendListActivity.this, list2,
                        listView);
                listView.setAdapter(adapter);
            }
            break;
        default:
            break;
        }
    }
}
