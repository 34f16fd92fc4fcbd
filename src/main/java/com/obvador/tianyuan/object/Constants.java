/*
 * Gathers the app's server endpoint URLs and its crash-log folder in one place. Every endpoint is
 * the base address followed by a controller parameter c and an action parameter a, so all requests
 * go to one script and differ only in those two values. The endpoint strings are compile-time
 * constants, which Java copies into the code that reads them, so reading one does not load this
 * class. Only touching CRASH_DIR runs the static block that resolves the crash folder on external
 * storage and creates it.
 */
package com.obvador.tianyuan.object;

import android.os.Environment;

import java.io.File;

/**
 * Has only static members and declares no constructor, so Java supplies a public no-argument one
 * that creates an empty object.
 */
public class Constants {
	/**
	 * Base address ending in a question mark, so each constant below only appends c=...&a=...;
	 * callers have to add any further request parameters, and changing this one value moves every
	 * endpoint at once.
	 */
	public static final String DOMAIN_STRING = "https://www.greenfield.example/apisecond.php?";
	
	/**
	 * Shows the pattern: the value is the base address plus c=Alipay&a=getPaysetting, and because
	 * both parts are constants the whole string is built at compile time rather than on each use.
	 */
	public static final String API_ALIPAY_GETPAYSETTING_CODE = DOMAIN_STRING+"c=Alipay&a=getPaysetting";//获取支付宝参数设置
	
	/**
	 * Shares controller main with the tool, default-image and share endpoints, so only the a value
	 * tells these requests apart.
	 */
	public static final String API_CLIENT_UPDATE = DOMAIN_STRING+"c=main&a=versionid";
	/**
	 * Every c and a value here uses only ASCII letters and digits joined by = and &, so none of
	 * these URLs needs escaping before it is sent.
	 */
	public static final String API_DAOJU_RESOURCES = DOMAIN_STRING+"c=main&a=fortool";
	
	//地图坐标，经纬度 拆分
	public static final String API_ROAD_CITY_CODE=DOMAIN_STRING+"c=Activity&a=index";
	
	
	/**
	 * Read by CrashReporter.sendError, which posts a JSON body with one field, safejson, to this
	 * address; because the constant is inlined, that call neither initializes Constants nor
	 * creates the crash folder.
	 */
	public static final String API_ERROR_REPORTER_CODE = DOMAIN_STRING + "c=AppErrorLog&a=AddErrorLog";
	
	//默认图片和提示信息
	public static final String API_SEND_DEFAULT_CODE = DOMAIN_STRING+"c=main&a=index";
	//详细配置
	public static final String API_SHOP_ADDRESS_CODE = DOMAIN_STRING+"c=Shop&a=get_areas";
	//菜市场列表信息
	public static final String API_SEND_MARKET_CODE = DOMAIN_STRING+"c=Shop&a=goods_list";
	//菜市场详细列表
	public static final String API_SEND_VEGETABLEDETIALS_CODE = DOMAIN_STRING+"c=Shop&a=goods_detail";
	//菜市场商品评价
	public static final String API_SEND_EVALUATION_CODE = DOMAIN_STRING+"c=Shop&a=goods_review";
	//购物车和轮播图
	public static final String API_SEND_CARTANDBANNER_CODE= DOMAIN_STRING+"c=Shoporder&a=cartsAndBanner";
	//修改商品数量
	public static final String API_SEND_CHANGENUMBERS_CODE = DOMAIN_STRING+"c=Shoporder&a=changeNumbers";
	//删除购物车
	public static final String API_SEND_REMOVECART_CODE = DOMAIN_STRING+"c=Shoporder&a=removeCart";
	//添加到购物车
	public static final String API_SEND_ADDCART_CODE = DOMAIN_STRING+"c=Shoporder&a=addCart";
	//结算购物车
	public static final String API_SEND_CONFIRMORDER_CODE = DOMAIN_STRING+"c=Shoporder&a=confirmOrder";
	//提交订单和支付
	public static final String API_SEND_ADDORDER_CODE = DOMAIN_STRING+"c=Shoporder&a=addOrder";
	//订单支付结果
	public static final String API_SEND_PAYORDER_CODE = DOMAIN_STRING+"c=Shoporder&a=payOrder";
	//验证是否可以输入该地址
	public static final String API_SEND_JUDGEADDRESS_CODE = DOMAIN_STRING+"c=Shoporder&a=judgeAddress";
	//查看购物车列表
	public static final String API_SEND_MYCART_CODE = DOMAIN_STRING+"c=Shoporder&a=myCart";
	//发送验证码
	public static final String API_SEND_SENDMESSAGECODE_CODE = DOMAIN_STRING + "c=Member&a=sendMessageCode";
	//验证手机号
	public static final String API_SEND_ZHUCEYZMVERIFY_CODE = DOMAIN_STRING + "c=Member&a=verifyMessageCode";
	//注册
	public static final String API_SEND_ZHUCE_CODE = DOMAIN_STRING + "c=Member&a=register";
	//发送注册验证码
	public static final String API_SEND_ZHUCEYZM_CODE = DOMAIN_STRING + "c=Member&a=sendRegisterCode";
	//重置密码时发送验证码
	public static final String API_SEND_SENDRESETPASSWORD_CODE = DOMAIN_STRING + "c=Member&a=sendResetpasswordCode";
	//确认重置密码
	public static final String API_SEND_RESETPASSWORD_CODE = DOMAIN_STRING + "c=Member&a=resetPassword";
	//更改密码
	public static final String API_SEND_CHANGEPASSWORD_CODE = DOMAIN_STRING + "c=Member&a=changePassword";
	//登陆
	public static final String API_SEND_LOGININ_CODE = DOMAIN_STRING + "c=Member&a=login";
	//邀请好友
	public static final String API_SEND_INVITEFRIEND_ICODE = DOMAIN_STRING + "c=Member&a=inviteFriend";
	//更改微信头像
	public static final String API_SEND_CHANGEAVATAR_IMAGE = DOMAIN_STRING + "c=Member&a=changeAvatar";
	//更改呢称
	public static final String API_SEND_CHANGENICKNAME_CODE = DOMAIN_STRING + "c=Member&a=changeNickname";
	//添加意见和反馈
	public static final String API_SEND_ADDFEEDBACK_CODE = DOMAIN_STRING + "c=Member&a=addFeedback";
	//意见和反馈列表
	public static final String API_SEND_MY_FEEDBACK_CODE = DOMAIN_STRING + "c=Member&a=myFeedback";
	//我的主页
	public static final String API_MEMBER_MY_CODE = DOMAIN_STRING + "c=Member&a=my";
	/**
	 * Uses the same Member controller as the account endpoints around it, and only the a value,
	 * myCoupon, selects this request.
	 */
	public static final String API_MY_COUPON = DOMAIN_STRING + "c=Member&a=myCoupon";
	//充值
	public static final String API_MEMBER_DORECHARGE_CODE = DOMAIN_STRING + "c=Member&a=dorecharge";
	//充值列表
	public static final String API_MEMBER_RECHARGE_CODE = DOMAIN_STRING + "c=Member&a=recharge";
	//充值列表
	public static final String API_MEMBER_RECHARGELIST_CODE = DOMAIN_STRING + "c=Member&a=rechargeList";
	//非充值操作详情
	public static final String API_MEMBER_ACCOUNTCHANGE_CODE = DOMAIN_STRING + "c=Member&a=accountChange";
	//申请提现
	public static final String API_MEMBER_APPLYCASH_CODE = DOMAIN_STRING + "c=Member&a=applyCash";
	//提现列表
	public static final String API_MEMBER_CASHLIST_CODE = DOMAIN_STRING + "c=Member&a=cashList";
	//添加收货地址
	public static final String API_SEND_ADDCONSIGNEE_CODE = DOMAIN_STRING + "c=Consignee&a=addConsignee";
	//删除收货地址
	public static final String API_SEND_REMOVECONSIGNEE_CODE = DOMAIN_STRING + "c=Consignee&a=removeConsignee";
	//收货地址列表
	public static final String API_SEND_CONSIGNEELIST_CODE = DOMAIN_STRING + "c=Consignee&a=consigneeList";
	//更新收货地址
	public static final String API_SEND_UPDATECONSIGNEE_CODE = DOMAIN_STRING + "c=Consignee&a=updateConsignee";
	//获取交易密码
	public static final String API_SEND_ISSETTRADERPASSWORD_ICODE = DOMAIN_STRING + "c=Member&a=isSetTraderPassword";
	//设置交易密码
	public static final String API_SEND_SETTRADERPASSWORD_CODE = DOMAIN_STRING + "c=Member&a=SetTraderPassword";
	//修改交易密码
	public static final String API_SEND_CHANGETRADERPASSWORD_CODE = DOMAIN_STRING + "c=Member&a=changeTraderPassword";
	//添加菜市场商品评价
	public static final String API_SEND_ADDREVIEW_CODE = DOMAIN_STRING + "c=Myorder&a=addReview";
	//评价内容
	public static final String API_SEND_REVIEWVIEW_CODE = DOMAIN_STRING + "c=Myorder&a=reviewView";
	//查看配送信息
	public static final String API_SEND_SEEDISTRIBUT_CODE = DOMAIN_STRING + "c=Myorder&a=seeDistribut";
	//删除菜市场订单
	public static final String API_SEND_REMOVESHOPORDER_CODE = DOMAIN_STRING + "c=Myorder&a=removeShopOrder";
	//确认收货
	public static final String API_SEND_CONFIRMRECEIVE_CODE = DOMAIN_STRING + "c=Myorder&a=confirmReceive";
	//我的订单
	public static final String API_SEND_MYSHOPORDER_CODE = DOMAIN_STRING + "c=Myorder&a=myShopOrder";
	//查看订单详情（菜市场）
	public static final String API_SEND_MYSHOPORDERVIEW_CODE = DOMAIN_STRING + "c=Myorder&a=myShopOrderView";
	//配送员确认收货
	public static final String API_SEND_DISCONFIRMRECEIVE_CODE = DOMAIN_STRING + "c=Distributorder&a=confirmReceive";
	//配送员我的订单
	public static final String API_SEND_MYDISTRIBUTORDER_CODE = DOMAIN_STRING + "c=Distributorder&a=myDistributOrder";
	//配送员订单详情
	public static final String API_SEND_MYDISTRIBUTORDERINFO_CODE = DOMAIN_STRING + "c=Distributorder&a=myDistributOrderInfo";
	//配送费清算列表
	public static final String API_SEND_PAYCOSTS_CODE = DOMAIN_STRING + "c=Distributorder&a=paycosts";
	//配送记录
	public static final String API_SEND_SFSEEINFO_CODE = DOMAIN_STRING + "c=Distributorder&a=sfseeInfo";
	//建立清算记录
	public static final String API_SEND_DISRECORDPAYMONEY_CODE = DOMAIN_STRING + "c=Distributorder&a=recordpayMoney";
	//信息列表
	public static final String API_SEND_MESSAGELIST_CODE = DOMAIN_STRING + "c=Message&a=messageList";
	//信息删除和改变状态
	public static final String API_SEND_CHANGESTATUS_CODE = DOMAIN_STRING + "c=Message&a=changeStatus";
	//信息详情
	public static final String API_SEND_MESSAGE_DETAILS_CODE = DOMAIN_STRING + "c=Message&a=messageDetail";
	//骄阳网主页
	public static final String API_VIDEO_REQUIREIT_CODE = DOMAIN_STRING + "c=videoit&a=requireit";
	//积分清单
	public static final String API_INTEGRAL_ALL_CODE = DOMAIN_STRING + "c=Integral&a=myAllIntergral";
	//积分列表
	public static final String API_INTEGRAL_LIST_CODE = DOMAIN_STRING + "c=Integral&a=integralList";
	//积分记录
	public static final String API_INTEGRAL_MY_CODE = DOMAIN_STRING + "c=Integral&a=myintergral";
	//兑换信息
	public static final String API_INTEGRAL_EXCHANGE_CODE = DOMAIN_STRING + "c=Integral&a=exchange";
	//物品兑换
	public static final String API_INTEGRAL_EXCHANGE_ADDRESS_CODE = DOMAIN_STRING + "c=Integral&a=exchangeaddress";
	//查看兑换信息
	public static final String API_INTEGRAL_LOTTERY_CODE = DOMAIN_STRING + "c=Integral&a=lottery";
	//填写抽奖信息
	public static final String API_INTEGRAL_LOTTERY_ADDRESS_CODE = DOMAIN_STRING + "c=Integral&a=lotteryaddress";
	//关于天缘码信息
	public static final String API_ABOUT_TIANYUAN_CODE = DOMAIN_STRING + "c=Share&a=index";
	//骄阳网界面通知
	public static final String API_VIDEO_NOTIFY_CODE = DOMAIN_STRING + "c=videoit&a=notify";
	//是否成功加入群聊
	public static final String API_VIDEO_SUCCESSNOTIFY_CODE = DOMAIN_STRING + "c=videoit&a=successnotify";
	//界面关闭
	public static final String API_VIDEO_QUITNOTIFY_CODE = DOMAIN_STRING + "c=videoit&a=quitnotify";
	//晒一晒提交
	public static final String API_SEND_COMMUNITYADD_CODE = DOMAIN_STRING + "c=community&a=add";
	//晒一晒列表
	public static final String API_SEND_FORUMSLIST_CODE = DOMAIN_STRING + "c=community&a=index";
	//晒一晒文章评论加赞
	public static final String API_SEND_FORUMSCOMMENTPRAISE_CODE = DOMAIN_STRING + "c=community&a=commentpraise";
	//晒一晒文章评论回复加赞
	public static final String API_SEND_FORUMSREPLYPRAISE_CODE = DOMAIN_STRING + "c=community&a=replypraise";
	//晒一晒文章评论
	public static final String API_SEND_FORUMSCOMMENT_CODE = DOMAIN_STRING + "c=community&a=comment";
	//晒一晒文章详情
	public static final String API_SEND_FORUMSDETAIL_CODE = DOMAIN_STRING + "c=community&a=detail";
	//晒一晒主题加赞
	public static final String API_SEND_FORUMSTHEMEPRAISE_CODE = DOMAIN_STRING + "c=community&a=themepraise";
	//种子默认
	public static final String API_SEND_SEEDLIST_CODE = DOMAIN_STRING + "c=seed&a=index";
	//种子详情介绍
	public static final String API_SEND_SEEDDETAIL_CODE = DOMAIN_STRING + "c=seed&a=detail";
	//检查地址添加购物车
	public static final String API_SEND_SEEDJUDGEADDRESS_CODE = DOMAIN_STRING + "c=seedorder&a=judgeAddress";
	//添加到种子购物车
	public static final String API_SEND_SEEDADDPURCHASE_CODE = DOMAIN_STRING + "c=seedorder&a=addpurchase";
	//购物车列表
	public static final String API_SEND_SEEDPURCHASEINDEX_CODE = DOMAIN_STRING + "c=seedorder&a=purchaseindex";
	//移除购物车
	public static final String API_SEND_SEEDDELPURCHASE_CODE = DOMAIN_STRING + "c=seedorder&a=delpurchase";
	//添加到备忘录
	public static final String API_SEND_SEEDADDORDER_CODE = DOMAIN_STRING + "c=seedorder&a=addorder";

	//收米行查看订单
	public static final String API_SEND_SEEDORDERDETAIL_CODE=DOMAIN_STRING+"c=seedorder&a=orderdetail";
	/**
	 * Order-list counterpart of the order-detail endpoint above, under the lowercase seedorder
	 * controller, whereas Shoporder and Myorder are capitalized; controller names are kept exactly
	 * as written, and changing their case changes the URL that is sent.
	 */
	public static final String API_SEND_SEEDORDERINDEX_CODE=DOMAIN_STRING+"c=seedorder&a=orderindex";
	//收米行结算信息
	public static final String API_SEND_SEEDBUY2_CODE=DOMAIN_STRING+"c=seedorder&a=buy2";
	//收米行删除订单
	public static final String API_SEND_SEEDDELORDER_CODE=DOMAIN_STRING+"c=seedorder&a=delorder";
	//收米行提交订单
	public static final String API_SEND_SEEDSUBMITORDER_CODE=DOMAIN_STRING+"c=seedorder&a=submitorder";
	//收米行列表结算信息
	public static final String API_SEND_SEEDBUY1_CODE=DOMAIN_STRING+"c=seedorder&a=buy1";
	
	//当前位置信息获取 定位获取信息
	public static final String API_SEND_FARMDEFAULT_CODE = DOMAIN_STRING + "c=farm&a=index";
	//信息种植详情
	public static final String API_SEND_FARMDETAIL_CODE = DOMAIN_STRING + "c=farm&a=detail";
	//领取信息种植
	public static final String API_SEND_FARMGETIT_CODE = DOMAIN_STRING + "c=farm&a=getit";
	//淘餐的基本信息
	public static final String API_SHOP_TAOCANCODE = DOMAIN_STRING + "c=Shoptaocan&a=index";
	//友盟分享
	public static final String API_UMENG_SHARED_CODE = DOMAIN_STRING + "c=main&a=shareit";
	
	/**
	 * Absolute path of the crash-log folder, ending in a slash so a file name can be appended
	 * directly. It is not final because the static block assigns it; if that block throws before
	 * the assignment, it stays null.
	 */
	public static String CRASH_DIR;
	static{
		// Runs once, when the class is first initialized; since the string constants are inlined,
		// that is in practice the first read of CRASH_DIR.
		try{
			// Concatenating the File from the external-storage call uses its toString, which is
			// the path: with a storage root of /storage/emulated/0 the result is
			// /storage/emulated/0/tianyuan/crash1.0/.
			CRASH_DIR = Environment.getExternalStorageDirectory()+"/tianyuan/crash1.0/";
			File crashdir = new File(CRASH_DIR);
			// Skips creation when the folder already exists, so later initializations leave it as
			// it is.
			if (!crashdir.exists()) {
				// Also creates any missing parent folders. The boolean result is not checked, so
				// if creation fails CRASH_DIR still holds the path even though the folder does not
				// exist.
				crashdir.mkdirs();
			}
		}catch (Exception e) {
			// The exception is only printed, so class initialization still completes and the
			// endpoint constants stay usable.
			e.printStackTrace();
		}
	}
}
