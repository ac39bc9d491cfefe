/*
 * Presents four share targets and sends a caller-supplied image, caption and link to WeChat chat,
 * the WeChat timeline, Weibo or QQ. Before the user picks a target, callers set the image URL, the
 * caption, the web URL and a view whose drawing cache becomes the bitmap. Every target needs both
 * the bitmap and the image URL and otherwise shows a retry toast. The WeChat and Weibo paths build
 * SDK message objects from the bitmap, while QQ receives a Bundle carrying the image URL and runs
 * on a new thread. Weibo results return through onResponse, and dismiss turns the view's drawing
 * cache off again.
 */
package la.mika.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import la.mika.android.R;
import la.mika.android.activity.AppGuideActivity;
import la.mika.android.tool.Tool;
import la.mika.android.tool.WeiXinUtil;

public class ShareDialog extends Dialog implements android.view.View.OnClickListener,IWeiboHandler.Response {

	private LayoutInflater factory;
	private Context context;
	private IWXAPI api;
	/**
	 * Thumbnail width in pixels for WeChat; the height is scaled from the bitmap to keep its
	 * aspect ratio.
	 */
	private static final int THUMB_SIZE = 120;
	private View view;
	/**
	 * Defaults to empty, so shares carry an empty link unless setWebUrl is called.
	 */
	private String webUrl = "";
	private String imageUrl,content;
	private Bitmap mBitmap;
	private IWeiboShareAPI  mWeiboShareAPI = null;
	private QQShare mQQShare = null;

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setWebUrl( String webUrl) {
		this.webUrl = webUrl;
	}

	/**
	 * Turns on the view's drawing cache and keeps the cached bitmap. If getDrawingCache returns
	 * null, every share button reports a load failure. dismiss later turns the cache off on this
	 * same view.
	 */
	public void setBitmap(View v) {
		this.view=v;
		view.setDrawingCacheEnabled(true);
		mBitmap=view.getDrawingCache();
	}

	public ShareDialog(Context context,int theme) {
		super(context,theme);
		factory = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(factory.inflate(R.layout.share_dialog, null));
		LinearLayout weixinFriendShare = (LinearLayout)findViewById(R.share.weixinFriendShare);
		LinearLayout weixinShare = (LinearLayout)findViewById(R.share.weixinShare);
		LinearLayout sinaShare = (LinearLayout)findViewById(R.share.sinaShare);
		LinearLayout qqShare = (LinearLayout)findViewById(R.share.qqShare);
		weixinFriendShare.setOnClickListener(this);
		weixinShare.setOnClickListener(this);
		sinaShare.setOnClickListener(this);
		qqShare.setOnClickListener(this);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		// The WeChat API object is created once per onCreate, while registerApp is repeated before
		// each WeChat send.
		api = WXAPIFactory.createWXAPI(context, "WX_APP_ID_PLACEHOLDER", true);
		//微博分享

		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, "WEIBO_APP_KEY_PLACEHOLDER");
		// Only on a restored instance is the hosting Activity's intent handed to the Weibo SDK.
		// This casts the context to Activity, so the dialog must be built with an Activity.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(((Activity) context).getIntent(), this); // 当 Activity 被重新初始化时（该 Activity 处于后台时，可能会由于内存不足被杀掉了），需要调用此回调来处理返回的数据
		}

		//qq分享
		mQQShare = new QQShare(context, AppGuideActivity.mQQAuth.getQQToken());
	}

	@Override
	public void onClick(View v) {
		// All four targets share the same precondition: a captured bitmap and a non-null image
		// URL.
		switch (v.getId()) {
		case R.share.sinaShare:
			if(mBitmap!=null&&imageUrl!=null){
				shareToSina();
			}else{
				Toast.makeText(context, "图片加载失败，请重新尝试", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.share.qqShare:
			if(mBitmap!=null&&imageUrl!=null){
				shareToQq();
			}else{
				Toast.makeText(context, "图片加载失败，请重新尝试", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.share.weixinShare:
			if(mBitmap!=null&&imageUrl!=null){
				shareToWeinxin();
			}else{
				Toast.makeText(context, "图片加载失败，请重新尝试", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.share.weixinFriendShare:
			if(mBitmap!=null&&imageUrl!=null){
				shareToWeinxinFriends();
			}else{
				Toast.makeText(context, "图片加载失败，请重新尝试", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	private void shareToWeinxin() {
		try {
			api.registerApp("WX_APP_ID_PLACEHOLDER");

			// Any positive support value is treated as WeChat being installed. Chat sharing has no
			// minimum version, unlike the timeline path.
			int version =api.getWXAppSupportAPI();
			if(version>0){
				//初始化一个WXWebpageObject对象
				WXWebpageObject localWXMediaMessage = new WXWebpageObject();
				localWXMediaMessage.webpageUrl=webUrl;
				WXMediaMessage mediaMessage = new WXMediaMessage(localWXMediaMessage);
				// Only an empty caption is replaced by the default text. A null caption passes
				// through unchanged, and the replacement stays in content for later shares from
				// this dialog.
				if(content!=null&&content.length()==0){
					content="我在蜜咖发布了一张图片";
				}
				mediaMessage.title=content;

				float with = mBitmap.getWidth();
				float hight =mBitmap.getHeight();
				// Float division keeps the ratio. For example, an 800x600 bitmap gives a 120x90
				// thumbnail, because 600/800*120 is 90.
				mediaMessage.thumbData = WeiXinUtil.bmpToByteArray(Bitmap.createScaledBitmap(mBitmap, THUMB_SIZE, (int)(hight/with*THUMB_SIZE), true),true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction becomes "webpage" followed by the current milliseconds, keeping
				// each request's id distinct.
				req.transaction = buildTransaction("webpage");
				req.message = mediaMessage;
				// WXSceneSession sends to a chat; the friends method below uses WXSceneTimeline
				// instead.
				req.scene = SendMessageToWX.Req.WXSceneSession;
				//调用微信分享的api
				api.sendReq(req);
			}else{
				Toast.makeText(context, "请安装微信", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 分享到微信朋友圈
	 */
	private void shareToWeinxinFriends() {
		try {
			api.registerApp("WX_APP_ID_PLACEHOLDER");
			int version =api.getWXAppSupportAPI();
			// Three outcomes: at or above the threshold the share is sent; positive but below it
			// shows the version-too-low toast; zero or negative shows the install prompt.
			if(version>=0x21020001){
				//初始化一个WXWebpageObject对象
				WXWebpageObject localWXMediaMessage = new WXWebpageObject();
				localWXMediaMessage.webpageUrl=webUrl;
				WXMediaMessage mediaMessage = new WXMediaMessage(localWXMediaMessage);
				if(content!=null&&content.length()==0){
					content="我在蜜咖发布了一张图片";
				}
				mediaMessage.title=content;
				float with = mBitmap.getWidth();
				float hight =mBitmap.getHeight();
				mediaMessage.thumbData = WeiXinUtil.bmpToByteArray(Bitmap.createScaledBitmap(mBitmap, THUMB_SIZE, (int)(hight/with*THUMB_SIZE), true),true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = mediaMessage;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				//调用微信分享的api
				api.sendReq(req);
			}else if(version>0){
				Toast.makeText(context, "抱歉，您的微信版本过低，无法分享", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "请安装微信", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 分享到新浪微博
	 */
	private void shareToSina(){
		try {
			// 检查 微博SDK 是否可用
			if (mWeiboShareAPI.checkEnvironment(true)) {
				// 注册
				mWeiboShareAPI.registerApp();
				// Runs only after the environment check passed and the app was registered. An
				// unsupported Weibo client gets the version-too-low toast instead.
				if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
					WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
					// 设置 微博分享文本消息实体等内容
					weiboMessage.textObject = getTextObj();
					weiboMessage.imageObject = getImageObj();

					// 初始化 Request 请求对象
					SendMultiMessageToWeiboRequest  request = new SendMultiMessageToWeiboRequest ();
					// The current time in milliseconds serves as the request's transaction id.
					request.transaction = String.valueOf(System.currentTimeMillis());
					request.multiMessage = weiboMessage;

					// 调用 sendRequest 方法，向客户端微博发送请求
					mWeiboShareAPI.sendRequest(request);

				} else {
					Toast.makeText(context, R.string.weibo_version_low, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, R.string.weibo_no_install, Toast.LENGTH_SHORT).show();
			}

		} catch (WeiboShareException e) {
			// A WeiboShareException from any step here is shown to the user as a long toast with
			// its message.
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();           
		}
	}
	/**
	 * 分享到Qq 
	 * 
	 */
	private void shareToQq(){
		// QQ takes the image URL, not the bitmap, and the caption default matches the WeChat one.
		// req_type and cflag are passed as the fixed values 1 and 0.
		final Bundle params = new Bundle();
		params.putString("appName", "蜜咖");
		if(content!=null&&content.length()==0){
			content="我在蜜咖发布了一张图片";
		}
		params.putString("summary", content);
		params.putInt("req_type", 1);
		params.putString("imageUrl", imageUrl);
		params.putString("title", "蜜咖分享");
		params.putInt("cflag", 0);
		params.putString("targetUrl", webUrl);
		doShareToQQ(params);
	}
	/**
	 * 微博回调
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Only codes 0, 1 and 2 show a toast (success, canceled, failed with errMsg appended); any
		// other code is silently ignored.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(context, R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(context, R.string.weibosdk_demo_toast_share_canceled, Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(context, 
					context.getString(R.string.weibosdk_demo_toast_share_failed) + "Error Message: " + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}
	/**
	 * 创建文本消息对象。
	 * 
	 * @return 文本消息对象。
	 */
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		// Weibo uses a different default caption than WeChat and QQ. The text becomes "#蜜咖#" plus
		// content plus "  来自于" plus webUrl.
		if(content!=null&&content.length()==0){
			content="分享图片";
		}
		textObject.text = "#蜜咖#" + content + "  来自于"+webUrl ;
		return textObject;
	}

	/**
	 * 创建图片消息对象。
	 * 
	 * @return 图片消息对象。
	 */
	private ImageObject getImageObj() {
		ImageObject imageObject = new ImageObject();
		// Weibo receives the full cached bitmap rather than a scaled thumbnail.
		imageObject.setImageObject(mBitmap);
		return imageObject;
	}
	private String buildTransaction(final String type) {
		// A null type yields just the milliseconds; otherwise the type is prefixed, for example
		// "webpage" plus the time.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * 拼装参数调用SDK分享到QQ
	 * 
	 * @param params
	 *            分享到QQ所需的参数
	 */
	private void doShareToQQ( final Bundle params) {
		// Requires the dialog's context to be an Activity, since QQShare is given that Activity
		// and the listener toasts through it.
		final Activity activity=(Activity)context;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Each listener callback shows its toast with Tool.toastMessage on the captured
				// activity; onError also prints the error code, detail and message.
				mQQShare.shareToQQ(activity, params, new IUiListener() {

					@Override
					public void onCancel() {
						Tool.toastMessage(activity, "取消分享 ");
					}

					@Override
					public void onComplete(Object response) {
						Tool.toastMessage(activity, "分享成功 ");
					}

					@Override
					public void onError(UiError e) {
						Tool.toastMessage(activity, "分享失败，请稍后再试");
						System.out.println("e="+e.errorCode +"ed="+e.errorDetail+"em="+e.errorMessage);
					}

				});
			}
		}).start();
	}
	/**
	 * 取消本dialog时会将view的图存cache取消
	 */
	@Override
	public void dismiss() {
		// Closes the dialog first, then disables the drawing cache on the view passed to
		// setBitmap.
		super.dismiss();
		view.setDrawingCacheEnabled(false);
	}
}
