package la.mika.android.constant;

/**
 * 服务器返回code值
 */
public class ConstantState {
	// Http
	// 请求是含有无效请求内容
	public static final int BAD_REQUEST = 400;
	// 请求要求身份验证，对于需要登录的网页，服务器可能返回此响应收录
	public static final int UNAUTHORIZED = 401;
	// 请求的资源未找到
	public static final int NOT_FOUND = 404;
	// 服务器遇到错误，无法完成请求
	public static final int INTERNAL_SERVER_ERROR = 500;
	// 服务不可用
	public static final int SERVICE_UNAVAILABLE = 503;
	// 服务器已成功处理了请求
	public static final int OK = 200;

	// 请求参数错误返回码
	public static final int ERROR_CODE = 615;

	// Base
	// 退(注销)
	public static final int EXIT_NAME = 600;

	// Login登陆
	// 密码错误
	public static final int PWD_FAIL = 601;
	// 验证码发送
	// 已发送
	public static final int HAS_SEND_SMS = 602;
	// 发送失败
	public static final int SEND_SMS_FAIL = 603;
	// 本手机号不能发短信
	public static final int SMS_SUPPORT_FAIL = 604;

	// 好友
	// 关注了我
	public static final int FRIEND_ATTENTIONME = 605;
	// 我关注了
	public static final int FRIEND_MYATTRENTION = 606;
	// 互相关注
	public static final int FRIEND_EACHATTENTION = 607;

	// 游戏
	// 没有心情
	public static final int GAME_PUNISH_NOHP = 608;
	// 心情值负值
	public static final int GAME_PUNISH_RUN = 609;

	// 新用户注册
	// 已绑定
	public static final int SNAPEE_USER_HAVEBINDING = 610;
	// 用户id已经存在
	public static final int SNAPEE_USER_IDEXIST = 611;
	// 密码错误
	public static final int SNAPEE_USER_FAILPWD = 612;
	// 一个手机号可以绑定多个id,但只能绑定一个phone(电话不存在)
	public static final int SNAPEE_USER_IDNOTEXIT = 613;
	// 服务器端存在暂未绑定的手机号码
	public static final int NO_PHONE_BIND = 614;

	// 权限该item不允许被操作
	public static final int SNAPEE_ITEM_NOTALLOW = 616;

	// 身份限制
	public static final int SNAPEE_IDENTITY_LIMIT = 617;

	// 该用户在黑名单中
	public static final int SNAPEE_BLACKLIST = 620;

	/** 无权发送 */
	public static final int SNAPEE_NO_PERMISSION = 620;

}
