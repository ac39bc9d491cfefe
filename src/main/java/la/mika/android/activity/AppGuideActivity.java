/*
 * Runs the first screen a new user sees and offers three ways in: anonymous device registration, a
 * link to the account login screen, or QQ or Weibo sign-in. Each network call runs on its own
 * background thread and reports back by sending a numbered message to myHandler, which updates the
 * views on the UI thread. State such as type, regularToken, allianceNickName, bf and deviceId is
 * shared between these threads and the handler. It is filled step by step before the server is
 * called. A stored non-zero "userId" preference marks the user as signed in, and each successful
 * path ends by opening HomePageActivity.
 */
package la.mika.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.quabetec.service.SnapUserDetail;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.nio.ByteBuffer;

import la.mika.android.AppApplication;
import la.mika.android.R;
import la.mika.android.constant.ConstantValue;
import la.mika.android.thirdparty.ErrorInfo;
import la.mika.android.thirdparty.User;
import la.mika.android.thirdparty.UsersAPI;
import la.mika.android.tool.AccessTokenKeeper;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the register text, the login text and the two third-party icons through the
 * single onClick switch below.
 */
public class AppGuideActivity extends SuperActivity implements View.OnClickListener
{

    private TextView regist;

    private TextView login;

    private Intent intent;

    private LinearLayout loadingLayout;

    private ImageView regist_loading_image, loading1_check, loading2_check, loading3_check, login_alliance_qq,
            login_alliance_weibo;

    private ProgressBar loading1_progress, loading2_progress, loading3_progress;

    /**
     * The three preference keys below are written as false after a successful third-party login,
     * next to the stored account fields.
     */
    private static String postKey = "isPostFirst";

    private static String homeKey = "isHomeFirst";

    private static String aviaryKey = "isAviaryFirst";

    private SharedPreferences sp;

    /**
     * allianceNickName comes from the QQ "nickname" field or the Weibo screen_name. regularToken
     * is the QQ openId or the Weibo uid as text, and it is sent to the server as the account key.
     */
    private String allianceNickName, regularToken;

    /**
     * Set by getImieStatus to the telephony device id or "wifi" plus the MAC address, and stays
     * null when neither is available.
     */
    private String deviceId;

    private ProgressDialog mProgressDialogLoading;

    /**
     * Selects the third-party provider: 1 after QQ authorization, 2 after Weibo authorization. It
     * is passed to the server calls and decides which profile API message 9 uses.
     */
    private int type;

    private Tencent mTencent;

    /** QQ Auth */
    public static QQAuth mQQAuth;

    private UserInfo mInfo;

    /**
     * Avatar bytes downloaded by ImageUtil.getbitmap on a worker thread and uploaded later by
     * runnable_register_alliance.
     */
    private ByteBuffer bf;

    // sina weibo
    /** 微博 Web 授权类 */
    private WeiboAuth mWeiboAuth;

    /** 当前的 Token */
    private Oauth2AccessToken mAccessToken;

    private UsersAPI mUsersAPI;

    /**
     * Weibo user id parsed from the saved access token, used both as regularToken and for the
     * UsersAPI.show lookup.
     */
    private long uid;

    /** Sina Sso 授权认证实例 */
    private SsoHandler mSsoHandler;

    /**
     * Records the screen size in ConstantValue, binds the views, and sends a returning user
     * straight to the home page. It also reports the install once and prepares the QQ and Weibo
     * auth objects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_introduction);
        MobclickAgent.updateOnlineConfig(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ConstantValue.screenWidth = dm.widthPixels;
        ConstantValue.screenHeight = dm.heightPixels;
        ConstantValue.screenDensity = dm.density;

        init();

        sp = super.getSharedPreferences("fbbPreference", MODE_PRIVATE);
        // finish() does not stop this method, so the lines below still run once before the
        // activity closes.
        if (sp.getLong("userId", 0) != 0)
        {
            intent = new Intent(AppGuideActivity.this, HomePageActivity.class);
            startActivity(intent);
            this.finish();
        }

        // The "isReport" flag makes the download report happen only once per install.
        // getImieStatus must run first so the report thread sees deviceId.
        if (!sp.getBoolean("isReport", false))
        {
            getImieStatus();
            new Thread(runnable_report).start();
            sp.edit().putBoolean("isReport", true).commit();
        }

        // Both QQ objects are needed: mTencent drives the login dialog, and mQQAuth supplies the
        // session check and the token that UserInfo and updateUserInfo read.
        mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://app.example",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

    }

    /**
     * Looks up every view used by the handler. It must run after setContentView, or findViewById
     * returns null.
     */
    private void init()
    {
        regist = (TextView) this.findViewById(R.popup.regist);
        regist.setOnClickListener(this);
        regist.setBackgroundResource(R.drawable.registlogin_submit_bg);

        login = (TextView) this.findViewById(R.popup.login);
        // Underlines the login text by setting the underline flag on its Paint.
        login.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        login.setOnClickListener(this);

        loadingLayout = (LinearLayout) this.findViewById(R.popup.loadingLayout);

        regist_loading_image = (ImageView) this.findViewById(R.popup.regist_loading_image);

        loading1_progress = (ProgressBar) this.findViewById(R.popup.loading1_progress);

        loading2_progress = (ProgressBar) this.findViewById(R.popup.loading2_progress);

        loading3_progress = (ProgressBar) this.findViewById(R.popup.loading3_progress);

        loading1_check = (ImageView) this.findViewById(R.popup.loading1_check);

        loading2_check = (ImageView) this.findViewById(R.popup.loading2_check);

        loading3_check = (ImageView) this.findViewById(R.popup.loading3_check);

        login_alliance_qq = (ImageView) this.findViewById(R.popup.login_alliance_qq);

        login_alliance_weibo = (ImageView) this.findViewById(R.popup.login_alliance_weibo);

        login_alliance_qq.setOnClickListener(this);

        login_alliance_weibo.setOnClickListener(this);
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage always runs
     * on the UI thread and may touch views. Worker threads and SDK callbacks post numbered
     * messages here instead of changing views themselves.
     */
    Handler myHandler = new Handler()
    {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Sent one second after a successful third-party login. The stored userId is
                // checked again before the home page opens.
                case 0:
                    if (sp.getLong("userId", 0) != 0)
                    {
                        intent = new Intent(AppGuideActivity.this, HomePageActivity.class);
                        startActivity(intent);
                        AppGuideActivity.this.finish();
                    }
                    break;
                // Messages 1 to 6 animate three loading steps. A successful registration sends 2.
                // Message 2 starts runnable_wait, which sends 3 and then 4 two seconds later.
                // Message 4 starts runnable_wait2, which sends 5 and then 6 two seconds later. So
                // the home page opens about four seconds after the server answers.
                case 1:
                    loading1_progress.setVisibility(View.VISIBLE);
                    break;
                // Makes the register text clickable again, which onClick turned off.
                case 2:
                    loading1_progress.setVisibility(View.GONE);
                    loading1_check.setVisibility(View.VISIBLE);

                    new Thread(runnable_wait).start();
                    regist.setClickable(true);
                    break;
                // Besides the spinner, each later step swaps the big loading image.
                case 3:
                    loading2_progress.setVisibility(View.VISIBLE);
                    regist_loading_image.setImageResource(R.drawable.img_regist_loading_2);
                    break;
                case 4:
                    loading2_progress.setVisibility(View.GONE);
                    loading2_check.setVisibility(View.VISIBLE);
                    new Thread(runnable_wait2).start();
                    break;
                case 5:
                    loading3_progress.setVisibility(View.VISIBLE);
                    regist_loading_image.setImageResource(R.drawable.img_regist_loading_3);
                    break;
                // The last step of the animation opens the home page and closes this screen.
                case 6:
                    loading3_progress.setVisibility(View.GONE);
                    loading3_check.setVisibility(View.VISIBLE);
                    intent = new Intent(AppGuideActivity.this, HomePageActivity.class);
                    startActivity(intent);
                    AppGuideActivity.this.finish();
                    break;
                // Shows a modal spinner while runnable_login_alliance talks to the server. Any
                // dialog already showing is dismissed first, so only one spinner is alive at a
                // time.
                case 7:
                    if (mProgressDialogLoading != null)
                    {
                        if (mProgressDialogLoading.isShowing())
                        {
                            mProgressDialogLoading.dismiss();
                        }
                        mProgressDialogLoading = null;
                    }

                    mProgressDialogLoading = new ProgressDialog(AppGuideActivity.this, R.style.myDialogTheme2);
                    mProgressDialogLoading.setIndeterminate(true);
                    // setCancelable(false) stops the back key from cancelling, yet the key
                    // listener below still dismisses on any key.
                    mProgressDialogLoading.setCancelable(false);
                    mProgressDialogLoading.setMessage("正在加载...");
                    mProgressDialogLoading.show();

                    // 任意按键关闭对话框
                    mProgressDialogLoading.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            // Returning false leaves the key event unconsumed, so it is still
                            // passed on after the dialog closes.
                            dialog.dismiss();
                            return false;
                        }
                    });
                    break;
                // Message 8 can arrive twice in one login run, once on the unregistered path and
                // again at the end of the runnable. The isShowing check makes the second one do
                // nothing.
                case 8:
                    if (mProgressDialogLoading != null && mProgressDialogLoading.isShowing())
                    {
                        mProgressDialogLoading.dismiss();
                    }
                    break;
                // Sent when the server knows no account for the third-party token. It shows the
                // registration progress and fetches the user's profile from the provider chosen by
                // type. QQ answers through message 11, and Weibo answers through mListener and
                // message 13.
                case 9:
                    loadingLayout.setVisibility(View.VISIBLE);
                    loading1_progress.setVisibility(View.VISIBLE);
                {
                    // The QQ callback runs outside this switch, so it forwards the profile JSON as
                    // message 11 rather than parsing it here.
                    if (type == 1)
                    {
                        IUiListener listener = new IUiListener()
                        {

                            @Override
                            public void onError(UiError e)
                            {
                                Toast.makeText(AppGuideActivity.this, "获取信息失败，请稍后尝试", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete(Object response)
                            {
                                Message msg = new Message();
                                msg.obj = response;
                                msg.what = 11;
                                myHandler.sendMessage(msg);
                            }

                            @Override
                            public void onCancel()
                            {
                            }
                        };
                        mInfo = new UserInfo(AppGuideActivity.this, mQQAuth.getQQToken());
                        mInfo.getUserInfo(listener);
                    }
                    else if (type == 2)
                    {
                        // The Weibo profile request uses the token and uid set in
                        // updateWeiboUserInfo, so that method must have run before message 9.
                        mUsersAPI = new UsersAPI(mAccessToken);
                        mUsersAPI.show(uid, mListener);
                    }
                }
                    break;
                // Message 10 means the server returned action result 600 from a registration call.
                // The progress is hidden and the register text is clickable again.
                case 10:
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(AppGuideActivity.this, "昵称已存在,请重新尝试", Toast.LENGTH_SHORT).show();
                    regist.setClickable(true);
                    break;
                // Parses the QQ profile. Without a "nickname" field nothing more happens and
                // registration stops at this point.
                case 11:
                    final JSONObject response = (JSONObject) msg.obj;
                    if (response.has("nickname"))
                    {
                        try
                        {
                            allianceNickName = response.getString("nickname");
                            // The avatar is downloaded off the UI thread. Message 14 is sent only
                            // when "figureurl_qq_2" exists, so a profile without it never reaches
                            // registration.
                            new Thread()
                            {
                                public void run()
                                {
                                    if (response.has("figureurl_qq_2"))
                                    {

                                        try
                                        {
                                            bf = ImageUtil.getbitmap(response.getString("figureurl_qq_2"));
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        Message msg = new Message();
                                        msg.what = 14;
                                        myHandler.sendMessage(msg);
                                    }
                                };
                            }.start();

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Parses the Weibo profile string with User.parse. A null result ends the flow
                // here.
                case 13:

                    String respon = (String) msg.obj;
                    final User user = User.parse(respon);
                    if (user != null)
                    {
                        allianceNickName = user.screen_name;
                        System.out.println("=====allianceNickName=" + allianceNickName);
                        new Thread()
                        {
                            public void run()
                            {
                                // As on the QQ path, message 14 is sent only when the profile has
                                // an image URL, after bf has been filled.
                                String headUri = user.profile_image_url;
                                System.out.println("=====headUri=" + headUri);
                                if (headUri != null)
                                {
                                    bf = ImageUtil.getbitmap(headUri);
                                    Message msg = new Message();
                                    msg.what = 14;
                                    myHandler.sendMessage(msg);
                                }
                            };
                        }.start();

                    }
                    break;
                // Nickname and avatar are ready, so the device id is refreshed and the third-party
                // registration runs in the background.
                case 14:
                    getImieStatus();
                    new Thread(runnable_register_alliance).start();
                    break;
                // Messages 15 and 16 are the two failure ends of the worker threads: 15 when no
                // network is available, 16 for any other exception. Both hide the progress and
                // make register clickable again.
                case 15:
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(AppGuideActivity.this, "网络不可用，请检查网络", Toast.LENGTH_SHORT).show();
                    regist.setClickable(true);
                    break;
                case 16:
                    Toast.makeText(AppGuideActivity.this, "蜜咔堵车鸟，请稍后再试", Toast.LENGTH_SHORT).show();
                    loadingLayout.setVisibility(View.GONE);
                    regist.setClickable(true);
                    break;
            }
        }
    };

    /**
     * Registers an account tied only to deviceId and the channel value, with an empty first
     * argument. The stored userId, signature and nickName are what later marks the user as signed
     * in.
     */
    private Runnable runnable_register = new Runnable()
    {
        public void run()
        {
            myHandler.sendEmptyMessage(1);

            SnapServiceClient snapclient = new SnapServiceClient();
            try
            {
                SnapService.Client c = snapclient.open(AppGuideActivity.this);
                // Utils.getMetaValue2 supplies the "UMENG_CHANNEL" value sent with each
                // registration and report call in this class.
                ConstantValue.snapUser = c.doRegisterWithSource("", deviceId, 2, null, Utils.getMetaValue2(
                        getApplicationContext(), "UMENG_CHANNEL"));

                // Result 600 is handled by message 10. The client is closed before returning,
                // because the close at the end of run is skipped on this path.
                if (ConstantValue.snapUser.getActionResult() == 600)
                {
                    myHandler.sendEmptyMessage(10);
                    snapclient.close();
                    return;
                }

                // An empty SnapUserDetail is set when the server returns none, so later code can
                // call getSnapUserDetail() without a null check.
                if (ConstantValue.snapUser.getSnapUserDetail() == null)
                {
                    ConstantValue.snapUser.setSnapUserDetail(new SnapUserDetail());
                }

                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("userId", ConstantValue.snapUser.getUserId());
                edit.putString("signature", ConstantValue.snapUser.getSignature());
                edit.putString("nickName", ConstantValue.snapUser.getNickName());
                edit.commit();

                // Message 2 starts the three-step animation that ends on the home page.
                myHandler.sendEmptyMessage(2);
            }
            catch (NoNetWorkException e)
            {
                myHandler.sendEmptyMessage(15);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                myHandler.sendEmptyMessage(16);
            }
            snapclient.close();
        }
    };

    /**
     * Signs in with a third-party account using type and regularToken, which must be set before
     * this thread starts. A userId of 0 sends the user to the registration path. Otherwise the
     * full profile is cached in preferences and message 0 opens the home page.
     */
    private Runnable runnable_login_alliance = new Runnable()
    {
        public void run()
        {
            myHandler.sendEmptyMessage(7);
            SnapServiceClient snapclient = new SnapServiceClient();
            try
            {
                SnapService.Client c = snapclient.open(AppGuideActivity.this);

                // The server returns a user whose id is 0 when the token has no account.
                ConstantValue.snapUser = c.doOauthLoginS(type, 2, regularToken, null);

                // 未注册的第三方账号，转去注册
                if (ConstantValue.snapUser.getUserId() == 0)
                {
                    // Closes the spinner and starts the profile fetch of message 9, then returns
                    // early after closing the client.
                    myHandler.sendEmptyMessage(8);
                    myHandler.sendEmptyMessage(9);
                    snapclient.close();
                    return;
                }

                if (ConstantValue.snapUser.getSnapUserDetail() == null)
                {
                    ConstantValue.snapUser.setSnapUserDetail(new SnapUserDetail());
                }

                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("userId", ConstantValue.snapUser.getUserId());
                edit.putString("signature", ConstantValue.snapUser.getSignature());
                edit.putString("nickName", ConstantValue.snapUser.getNickName());
                edit.putString("headUrl", ConstantValue.snapUser.getHeadUrl());
                edit.putString("nominalId", ConstantValue.snapUser.getNominalId());
                edit.putString("personalSign", ConstantValue.snapUser.getPersonalSign());
                edit.putString("mail", ConstantValue.snapUser.getSnapUserDetail().getUserEmail());
                edit.putString("phone", ConstantValue.snapUser.getSnapUserDetail().getUserPhone());
                // Setting these three flags to false on every login writes the same values whether
                // or not they existed before.
                edit.putBoolean(postKey, false);
                edit.putBoolean(homeKey, false);
                edit.putBoolean(aviaryKey, false);
                edit.commit();
                // The one-second delay leaves the spinner up briefly before message 0 checks the
                // saved userId and switches screens.
                myHandler.sendEmptyMessageDelayed(0, 1000);
            }
            catch (NoNetWorkException e)
            {
                myHandler.sendEmptyMessage(15);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                myHandler.sendEmptyMessage(16);
            }
            // Runs after success and after both catch blocks, so the spinner closes on every path
            // that reaches this point.
            myHandler.sendEmptyMessage(8);
            snapclient.close();
        }
    };

    /**
     * Registers a new account from the third-party token, the nickname from message 11 or 13, and
     * the avatar bytes in bf. On success the same three-step animation as plain registration
     * starts.
     */
    private Runnable runnable_register_alliance = new Runnable()
    {
        public void run()
        {
            myHandler.sendEmptyMessage(1);
            SnapServiceClient snapclient = new SnapServiceClient();
            try
            {
                SnapService.Client c = snapclient.open(AppGuideActivity.this);

                // The fields read here are set by separate threads and messages: type by the auth
                // callback, regularToken by updateUserInfo or updateWeiboUserInfo,
                // allianceNickName and bf by messages 11 or 13, and deviceId by message 14.
                ConstantValue.snapUser = c.doOauthRegisterS(type, regularToken, allianceNickName, bf, deviceId, 2,
                        null, Utils.getMetaValue2(getApplicationContext(), "UMENG_CHANNEL"));

                // On result 600 the method returns here, so the close call at the end of run is
                // not reached on this path.
                if (ConstantValue.snapUser.getActionResult() == 600)
                {
                    myHandler.sendEmptyMessage(10);
                    return;
                }

                if (ConstantValue.snapUser.getSnapUserDetail() == null)
                {
                    ConstantValue.snapUser.setSnapUserDetail(new SnapUserDetail());
                }

                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("userId", ConstantValue.snapUser.getUserId());
                edit.putString("signature", ConstantValue.snapUser.getSignature());
                edit.putString("nickName", ConstantValue.snapUser.getNickName());
                edit.putString("headUrl", ConstantValue.snapUser.getHeadUrl());
                edit.commit();

                myHandler.sendEmptyMessage(2);
            }
            catch (NoNetWorkException e)
            {
                myHandler.sendEmptyMessage(15);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                myHandler.sendEmptyMessage(16);
            }
            snapclient.close();
        }
    };

    /**
     * Drives steps 2 and 3 of the animation: message 3 now, then message 4 after a two-second
     * sleep. If the sleep is interrupted, message 15 is sent.
     */
    private Runnable runnable_wait = new Runnable()
    {
        public void run()
        {
            myHandler.sendEmptyMessage(3);
            try
            {
                Thread.sleep(2000);
                myHandler.sendEmptyMessage(4);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                myHandler.sendEmptyMessage(15);
            }
        }
    };

    /**
     * Same pattern for the last step: message 5 now, message 6 after two seconds, and message 6
     * opens the home page.
     */
    private Runnable runnable_wait2 = new Runnable()
    {
        public void run()
        {
            myHandler.sendEmptyMessage(5);
            try
            {
                Thread.sleep(2000);
                myHandler.sendEmptyMessage(6);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                myHandler.sendEmptyMessage(15);
            }
        }
    };

    /**
     * Reports the install with deviceId and the channel value. Any failure is only printed, so the
     * "isReport" flag set in onCreate stays true either way.
     */
    private Runnable runnable_report = new Runnable()
    {
        public void run()
        {
            SnapServiceClient snapclient = new SnapServiceClient();
            try
            {
                SnapService.Client c = snapclient.open(AppGuideActivity.this.getApplicationContext());
                c.doSendDownLoadAction(deviceId, Utils.getMetaValue2(getApplicationContext(),
                        "UMENG_CHANNEL"));
            }
            catch (NoNetWorkException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            snapclient.close();

        }
    };

    /**
     * Fills deviceId. Any exception, for example a missing service or permission, is printed and
     * leaves deviceId as it was before the call.
     */
    private void getImieStatus()
    {
        try
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // The wifi MAC address is used only when the telephony id is null, not when it is
            // empty.
            deviceId = tm.getDeviceId();

            // 没有 IMEI 时用 wifi MAC 地址代替
            if (deviceId == null)
            {
                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                String wifiMac = info.getMacAddress();
                // With no MAC address either, deviceId stays null and is sent to the server as
                // null.
                if (wifiMac != null && wifiMac.length() > 0)
                {
                    deviceId = "wifi" + wifiMac;
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the QQ openId as regularToken and starts the server login. Nothing happens when mQQAuth
     * has no valid session.
     */
    private void updateUserInfo()
    {
        if (mQQAuth != null && mQQAuth.isSessionValid())
        {
            regularToken = mQQAuth.getQQToken().getOpenId();
            new Thread(runnable_login_alliance).start();
        }
    }

    /**
     * Reads back the token just saved by AuthListener. The uid is parsed to a long, so a uid that
     * is not numeric makes Long.parseLong throw here on the UI thread.
     */
    private void updateWeiboUserInfo()
    {
        mAccessToken = AccessTokenKeeper.readAccessToken(this);
        uid = Long.parseLong(mAccessToken.getUid());
        regularToken = uid + "";
        new Thread(runnable_login_alliance).start();
    }

    /**
     * Weibo single sign-on reports its result through this callback. It reaches AuthListener only
     * after mSsoHandler has been created by a Weibo click.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null)
        {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * The register branch turns the register text unclickable until message 2, 10, 15 or 16 turns
     * it back on, so a second tap cannot start a second registration.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.popup.regist:
                loadingLayout.setVisibility(View.VISIBLE);
                getImieStatus();
                new Thread(runnable_register).start();
                // v is the register text here, so this is the same view the handler turns
                // clickable again.
                v.setClickable(false);
                break;
            // The activity is registered with AppApplication before LoginActivity opens and is not
            // finished here.
            case R.popup.login:
                AppApplication.getInstance().addActivity(this);
                intent = new Intent(AppGuideActivity.this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.popup.login_alliance_qq:
                // A valid saved QQ session skips the login dialog. Either way type is set to 1
                // before updateUserInfo starts the server login.
                if (!mQQAuth.isSessionValid())
                {
                    IUiListener listener = new IUiListener()
                    {
                        @Override
                        public void onComplete(Object arg0)
                        {
                            type = 1;
                            updateUserInfo();
                        }

                        @Override
                        public void onCancel()
                        {
                        }

                        @Override
                        public void onError(UiError arg0)
                        {
                            Toast.makeText(AppGuideActivity.this, "获取信息失败，请稍后尝试", Toast.LENGTH_SHORT).show();

                        }
                    };
                    mTencent.login(this, "all", listener);
                }
                else
                {
                    type = 1;
                    updateUserInfo();
                }
                break;
            // A new SsoHandler is made on each tap. onActivityResult forwards the result to the
            // latest one.
            case R.popup.login_alliance_weibo:
                mSsoHandler = new SsoHandler(AppGuideActivity.this, mWeiboAuth);
                mSsoHandler.authorize(new AuthListener());
                break;
            default:
                break;
        }
    }

    /**
     * 微博授权回调。 {@link #onActivityResult}
     */
    class AuthListener implements WeiboAuthListener
    {
        /**
         * Receives the Weibo authorization result. A valid token sets type to 2, is saved with
         * AccessTokenKeeper, and starts the server login through updateWeiboUserInfo.
         */
        @Override
        public void onComplete(Bundle values)
        {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // Any Bundle without a valid session goes to the else branch and shows the failure
            // message.
            if (mAccessToken.isSessionValid())
            {
                type = 2;
                // 保存 Token 到 SharedPreferences
                AccessTokenKeeper.writeAccessToken(AppGuideActivity.this, mAccessToken);
                updateWeiboUserInfo();
                Toast.makeText(AppGuideActivity.this, R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT)
                        .show();
            }
            else
            {
                // Any "code" returned in the Bundle is added to the failure message on a new line;
                // an empty or missing code leaves the message unchanged.
                String code = values.getString("code");
                String message = getString(R.string.weibosdk_demo_toast_auth_failed);
                if (!TextUtils.isEmpty(code))
                {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(AppGuideActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel()
        {
            Toast.makeText(AppGuideActivity.this, R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onWeiboException(WeiboException e)
        {
            Toast.makeText(AppGuideActivity.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the Weibo UsersAPI.show reply for message 9. Only a non-empty response is forwarded
     * as message 13, so an empty reply silently ends the registration flow.
     */
    private RequestListener mListener = new RequestListener()
    {
        @Override
        public void onComplete(String response)
        {
            if (!TextUtils.isEmpty(response))
            {
                Message msg = new Message();
                msg.obj = response;
                msg.what = 13;
                myHandler.sendMessage(msg);
            }
        }

        @Override
        public void onWeiboException(WeiboException e)
        {
            // The exception message is parsed with ErrorInfo.parse, and its text is shown as a
            // long toast.
            ErrorInfo info = ErrorInfo.parse(e.getMessage());
            Toast.makeText(AppGuideActivity.this, info.toString(), Toast.LENGTH_LONG).show();
        }
    };

}
