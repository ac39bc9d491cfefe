/*
 * Offers three ways to invite friends using a fixed promotional text: opening the contact list
 * screen, sending the text to a WeChat chat, or sharing a link card to QQ. onCreate sets the
 * action bar title from the logged-in user's nominal id and creates the WeChat API handle and the
 * QQShare object that the two share handlers depend on. The QQ share runs on a new thread and
 * reports its outcome through toasts.
 */
package la.mika.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.tool.Tool;

/**
 * InviteFriendsActivity 邀请好友
 */

public class InviteFriendsActivity extends Activity implements View.OnClickListener {
    private TextView homeText;
    private Intent intent;
    /**
     * The same text is used as the WeChat message and as the QQ summary.
     */
    private String content = "我正在使用照片加工分享神器“蜜咖”，你也来蜜咖一下吧，地址：www.photoshare.example";
    private IWXAPI api;

    private QQShare mQQShare = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_invite_friend);
        // actionbar
        homeText = (TextView) this.findViewById(R.actionbar.homeText);
        // Shows the user's nominal id when it is non-null and non-empty; otherwise shows a generic
        // title with the action bar drawables removed.
        if (ConstantValue.snapUser.getNominalId() != null && ConstantValue.snapUser.getNominalId().length() > 0) {
            homeText.setText(" ID : " + ConstantValue.snapUser.getNominalId());
        } else {
            homeText.setText("来邀请好友");
            homeText.setCompoundDrawables(null, null, null, null);
        }

        ImageView menuBut = (ImageView) findViewById(R.actionbar.menuBut);
        menuBut.setVisibility(View.INVISIBLE);
        RelativeLayout home = (RelativeLayout) this.findViewById(R.actionbar.home);
        home.setOnClickListener(this);

        LinearLayout inviteFromContacts = (LinearLayout) this.findViewById(R.setting_invite_friend.ll_adress_boder);
        inviteFromContacts.setOnClickListener(this);

        LinearLayout inviteFromWeiXin = (LinearLayout) this.findViewById(R.setting_invite_friend.ll_weixin_boder);
        inviteFromWeiXin.setOnClickListener(this);

        LinearLayout inviteFromQq = (LinearLayout) this.findViewById(R.setting_invite_friend.ll_qq_boder);
        inviteFromQq.setOnClickListener(this);

        api = WXAPIFactory.createWXAPI(InviteFriendsActivity.this, "YOUR_WECHAT_APP_ID", true);
        // Reads the token from AppGuideActivity's static mQQAuth, so that field must already be
        // set when this screen is created or this line throws.
        mQQShare = new QQShare(InviteFriendsActivity.this, AppGuideActivity.mQQAuth.getQQToken());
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
    public void onClick(View v) {
        switch (v.getId()) {
        case R.actionbar.home:
            this.finish();
            break;
        case R.setting_invite_friend.ll_adress_boder:
            // 跳转到本地通讯录列表页面
            intent = new Intent(this, InviteFriendListActivity.class);
            startActivity(intent);
            break;

        case R.setting_invite_friend.ll_weixin_boder:
            // 分享到微信好友
            inviteToWeinxin();
            break;

        case R.setting_invite_friend.ll_qq_boder:
            // 分享到QQ好友
            shareToQq();
            break;

        default:
            break;
        }
    }

    private void inviteToWeinxin() {
        try {
            // Registers the app id on every send, then asks WeChat which API level it supports; 0
            // or less is treated as WeChat not being installed. Any SDK exception is caught and
            // only printed.
            api.registerApp("YOUR_WECHAT_APP_ID");
            int wxSdkVersion = api.getWXAppSupportAPI();

            if (wxSdkVersion > 0) {
                WXTextObject textObj = new WXTextObject();
                textObj.text = content;

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObj;
                msg.description = content;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession; // 分享到对话列表

                api.sendReq(req);

            } else {
                Toast.makeText(InviteFriendsActivity.this, "请安装微信", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void shareToQq() {
        final Bundle params = new Bundle();
        // The default share type sends a card with a title, summary, icon image and target link,
        // labelled with the app name.
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "蜜咖");
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content);
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "http://img.photoshare.example/app/app_icon.png");
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "http://www.photoshare.example");
        params.putString(QQShare.SHARE_TO_QQ_TITLE, "蜜咖邀请");
        params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, 0x02);

        doShareToQQ(params);
    }

    /**
     * activity is captured for the listener callbacks, which toast on cancel, success or failure.
     * The error case also prints the QQ error code, detail and message. shareToQQ itself is called
     * from a newly started thread.
     */
    private void doShareToQQ(final Bundle params) {
        final Context activity = this;
        new Thread(new Runnable() {

            @Override
            public void run() {
                mQQShare.shareToQQ((Activity) activity, params, new IUiListener() {

                    @Override
                    public void onCancel() {
                        Tool.toastMessage((Activity) activity, "取消发送 ");
                    }

                    @Override
                    public void onComplete(Object response) {

                        Tool.toastMessage((Activity) activity, "发送成功 ");
                    }

                    @Override
                    public void onError(UiError e) {
                        Tool.toastMessage((Activity) activity, "发送失败，请稍后再试");
                        System.out.println("e=" + e.errorCode + "ed=" + e.errorDetail + "em=" + e.errorMessage);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a request id from the current time in milliseconds. "text" yields "text" followed by
     * the millisecond count, and null yields the count alone, so two calls in the same millisecond
     * get the same id.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
