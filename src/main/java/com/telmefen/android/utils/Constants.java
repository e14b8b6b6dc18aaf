/*
 * Holds the app's fixed settings as static fields that other classes read directly: server
 * endpoints, numeric status and type codes for local records, broadcast action names, image sizes,
 * refresh-time keys, and timing and distance limits for the cached route line. Nothing here is
 * computed at call time except the storage path, which is fixed when the class first loads.
 * Several integer codes are meant to match column defaults in the local database that DBHelper
 * creates. Most fields are final, so changing a value means rebuilding every class that reads it.
 */
package com.telmefen.android.utils;

import android.graphics.Color;
import android.os.Environment;

/**
 * Only static fields and no methods, so it is read without creating an instance.
 */
public class Constants {

	/**
	 * The URLs below repeat this host as literal text rather than joining onto DOMAIN, so a host
	 * change has to be made in every string.
	 */
	public static final String DOMAIN = "http://www.travelapp.example";

	/**
	 * apk下载连接
	 */
	public static final String HTTP_URL_VERSION = "http://www.travelapp.example/android_version.html";
	/**
	 * Ends in a hyphen and 'v', so it is only a prefix: a caller must append the rest of the file
	 * name before requesting it.
	 */
	public static final String HTTP_URL_APK = "http://www.travelapp.example/downloads/com.telmefen.android-v";

	/**
	 * 默认图片
	 */
	public static final String DEFAULT_COVER = "http://www.travelapp.example/images/default/270.jpg";

	/**
	 * 关于、反馈、建议等连接
	 */
	public static final String HTTP_URL_ABOUT = "http://www.travelapp.example/about-us.html";
	/**
	 * Feedback and suggestion use separate endpoints under the same versioned path as the other
	 * API calls.
	 */
	public static final String HTTP_URL_FEEDBACK = "http://www.travelapp.example/v1/adviceSave";
	public static final String HTTP_URL_SUGGEST = "http://www.travelapp.example/v1/suggest";

	public static final String HTTP_URL_QQGROUP = "http://www.travelapp.example/qqgroup.html";

	public static final String HTTP_PAGE_NEWS = "http://www.travelapp.example/news/";

	/**
	 * The ranking list and the user detail below return data that the usertop and user tables in
	 * DBHelper can cache.
	 */
	public static final String HTTP_URL_RANKLIST = "http://www.travelapp.example/v1/rankingList";

	public static final String HTTP_URL_USER_DETAIL = "http://www.travelapp.example/v1/userDetail";

	/**
	 * 请求网络状态
	 */
	public static final int HTTP_EXISTS = 1;

	/**
	 * 文字的最大长度
	 */
	public static final int TEXT_MAX_LENGTH = 140;

	/**
	 * Unlike TEXT_MAX_LENGTH above, this limit is declared final static in the opposite keyword
	 * order, which Java treats the same.
	 */
	public final static int TRAVEL_MAX_LENGTH = 12;

	/**
	 * Number of items asked for per page of a list request.
	 */
	public final static int PAGE_SIZE = 10;

	/**
	 * The four CODE_ values 5 to 8 are all different; keep a new one different too, or code
	 * comparing against them could not tell two cases apart.
	 */
	public final static int CODE_DRAFT = 8;
	public final static int CODE_BASE = 7;

	public final static int CODE_PHOTO = 6;

	public final static int CODE_LOCATION = 5;


	/**
	 * Not final, so it can be reassigned at runtime. It is evaluated once when Constants loads:
	 * the external storage File is turned into its path text and the folder name is appended after
	 * a slash, so a later change of storage location is not picked up.
	 */
	public static String IMAGE_PATH = Environment.getExternalStorageDirectory() + "/com.telmefen.android";

	/**
	 * Each IMAGE_SIZE_ value equals the number in its name; keep the two in step if a value
	 * changes.
	 */
	public final static int IMAGE_SIZE_100 = 100;

	public final static int IMAGE_SIZE_56 = 56;

	public final static int IMAGE_SIZE_853 = 853;

	public final static int IMAGE_SIZE_270 = 270;

	public final static int IMAGE_SIZE_240 = 240;

	public final static int IMAGE_SIZE_480 = 480;

	public final static int IMAGE_SIZE_320 = 320;

	public final static int IMAGE_SIZE_180 = 180;

	public final static int IMAGE_SIZE_80 = 80;

	public final static int IMAGE_SIZE_300 = 300;

	/**
	 * 本地日志数据库类型与状态
	 */
	public final static int POJO_NOTE_TYPE_TEXT = 0;

	/**
	 * Note types 0 to 2 fill the note table's type column, which has no default.
	 */
	public final static int POJO_NOTE_TYPE_CAMERA = 1;

	public final static int POJO_NOTE_TYPE_VOICE = 2;

	/**
	 * The note table declares status DEFAULT 0, so a note row inserted without a status reads back
	 * as this OK value.
	 */
	public final static int POJO_NOTE_STATUS_OK = 0;

	public final static int POJO_NOTE_STATUS_ERROR = 1;

	public final static int POJO_NOTE_STATUS_CANCEL = 2;

	public final static int POJO_NOTE_STATUS_WIFI = 3;

	/**
	 * Statuses 0 to 5 are all distinct, so a stored status maps back to exactly one of these
	 * names.
	 */
	public final static int POJO_NOTE_STATUS_SYNC = 4;

	public final static int POJO_NOTE_STATUS_OTHER = 5;


	/**
	 * Pairs with POJO_TRAVEL_TYPE_ONLINE = 0 further down; the two values split the same field.
	 */
	public final static int POJO_TRAVEL_TYPE_COMPLETE = 1;

	/**
	 * The travel table's privateStatus column defaults to 0, so a travel row inserted without it
	 * reads as POJO_TRAVEL_PRIVACY_OK, not this value.
	 */
	public final static int POJO_TRAVEL_PRIVACY_FAILED = 1;


	/**
	 * Pairs with POJO_POINT_STATUS_OK = 0; the travel_point status column has no default, so an
	 * inserted point must set it explicitly.
	 */
	public final static int POJO_POINT_STATUS_UPLOAD = 1;

	public final static int POJO_POINT_STATUS_OK = 0;

	public final static int POJO_TRAVEL_TYPE_ONLINE = 0;

	public final static int POJO_TRAVEL_PRIVACY_OK = 0;

	public final static int POJO_FAVORITE_STATUS_EXISTS = 1;

	/**
	 * The favoriteFlag columns of the travel and scenic tables default to 0, so an unmarked row
	 * reads as this NONE value.
	 */
	public final static int POJO_FAVORITE_STATUS_NONE = 0;

	/**
	 * 广播消息
	 */
	public final static String LOGIN_LIKE_ACTION = "Intent.LOGIN_LIKE_ACTION";

	/**
	 * Broadcasts match on the exact string value, not the field name, so each action value must
	 * stay unique among the ones here.
	 */
	public final static String SEND_NOTE_ACTION = "Intent.SEND_NOTE_ACTION";

	public final static String SEND_NOTE_MAP_ACTION = "Intent.SEND_NOTE_MAP_ACTION";

	public final static String LOCATION_LINE_UPDATE = "Intent.LOCATION_LINE_UPDATE";

	public final static String LOCATION_USER_LINE_UPDATE = "Intent.LOCATION_USER_LINE_UPDATE";

	public final static String POST_NOTE_LOCATION_UPDATE = "Intent.POST_NOTE_LOCATION_UPDATE";

	public final static String SEARCH_LOCATION_UPDATE = "Intent.SEARCH_LOCATION_UPDATE";

	public final static String LOCATION_UPDATE = "Intent.LOCATION_UPDATE";

	public final static String LOGIN_MESSAGE_ACTION = "Intent.LOGIN_MESSAGE_ACTION";

	public final static String SCENIC_MAP_LOCATION_UPDATE = "Intent.SCENIC_MAP_LOCATION_UPDATE";

	public final static String SCENIC_DETAIL_LOCATION_UPDATE = "Intent.SCENIC_DETAIL_LOCATION_UPDATE";

	/**
	 * Not an action: one string of map category names joined by '|', so a caller that needs single
	 * categories must split on that character.
	 */
	public final static String AMAP_CATEGORY = "地名地址信息|风景名胜|交通设施服务|公共设施|道路附属设施|住宿服务|商务住宅|政府机构及社会团体|金融保险服务|科教文化服务|医疗保健服务|体育休闲服务|生活服务|购物服务|餐饮服务|汽车服务|汽车维修";

	public final static String ADDRESS_LIST_LOCATION_UPDATE = "Intent.ADDRESS_LIST_LOCATION_UPDATE";

	public final static String AREA_LIST_LOCATION_UPDATE = "Intent.AREA_LIST_LOCATION_UPDATE";

	/**
	 * The field name and its value differ here and in several actions below; receivers match on
	 * the value.
	 */
	public final static String SHOW_SYNC_ACTION = "Intent.ACTION_SHOW_SYNC_MESSAGE";

	public final static String HIDE_SYNC_ACTION = "Intent.ACTION_HIDE_SYNC_MESSAGE";

	/** held only by the app (signature level): its runtime receivers of the actions above take no other app's broadcasts */
	public final static String INTERNAL_BROADCAST_PERMISSION = "com.telmefen.android.permission.INTERNAL_BROADCAST";

	/**
	 * Like SHOW_SYNC_ACTION, this value is built as ACTION_ plus the name.
	 */
	public final static String STOP_MESSAGE_ACTION = "Intent.ACTION_STOP_MESSAGE";
	
	public final static String LOGOUT_MESSAGE_ACTION = "Intent.ACTION_LOGOUT_MESSAGE";

	public final static String NOTE_MESSAGE_ACTION = "Intent.ACTION_NOTE_MESSAGE";

	public final static String NOTE_MESSAGE_ACTION_FLAG = "Intent.ACTION_NOTE_FLAG_MESSAGE";

	public final static String NOTE_MESSAGE_ACTION_TITLE = "Intent.ACTION_NOTE_TITLE_MESSAGE";

	public final static String SHOW_NOTIFICATION_ACTION = "Intent.ACTION_SHOW_NOTIFICATION_MESSAGE";

	public final static String HIDE_NOTIFICATION_ACTION = "Intent.ACTION_HIDE_NOTIFICATION_MESSAGE";

	public final static String CREATE_TRAVEL_ACTION = "Intent.ACTION_CREATE_TRAVEL_MESSAGE";

	public final static String CLOSED_TRAVEL_ACTION = "Intent.ACTION_CLOSED_TRAVEL_ACTION";

	public final static String NOTE_CHANGE_ACTION = "Intent.ACTION_NOTE_CHANGE_MESSAGE";

	public final static String SERVICE_LOCATION_UPDATE = "Intent.SERVICE_LOCATION_UPDATE";

	public final static String CLOSED_TRAVEL_MAP = "Intent.CLOSED_TRAVEL_MAP";

	public final static String COMMENT_MESSAGE_ACTION = "Intent.ACTION_COMMENT_MESSAGE";

	/**
	 * Last of the broadcast action names; the values that follow are service arguments, not
	 * actions.
	 */
	public final static String FAVORITE_MESSAGE_ACTION = "Intent.FAVORITE_MESSAGE_ACTION";

	/**
	 * 服务执行的参数
	 */
	public final static int LOCATION_SERVICE_INIT = 0;

	/**
	 * The service arguments 0, 1 and 2 are distinct so one int can select init, start or stop.
	 */
	public final static int LOCATION_SERVICE_START = 1;

	public final static int LOCATION_SERVICE_STOP = 2;


	/**
	 * A plain string key with no 'Intent.' prefix, kept apart from the broadcast action values
	 * above.
	 */
	public static final String LOCATION_SERVICE_KEY = "com.telmefen.service.locationService";

	/**
	 * 延迟时间配置
	 */
	public static final long DELAYMILLIS = 200;

	/**
	 * 更新页面时间配置
	 */
	public static final String UPDATE_TIME_DESTINATION_TRAVEL_LIST = "UPDATE_TIME_DESTINATION_TRAVEL_LIST";
	/**
	 * Each UPDATE_TIME_ value equals its own field name, so these keys stay unique as long as the
	 * names do.
	 */
	public static final String UPDATE_TIME_DESTINATION_LIST = "UPDATE_TIME_DESTINATION_LIST";
	public static final String UPDATE_TIME_DESTINATION_DETAIL = "UPDATE_TIME_DESTINATION_DETAIL";
	public static final String UPDATE_TIME_TRAVEL_LIST = "UPDATE_TIME_TRAVEL_LIST";
	public static final String UPDATE_TIME_NOTE_DETAIL = "UPDATE_TIME_NOTE_DETAIL";
	public static final String UPDATE_TIME_TRAVEL_DETAIL = "UPDATE_TIME_TRAVEL_DETAIL";
	public static final String UPDATE_TIME_NOTIFICATION_LIST = "UPDATE_TIME_NOTIFICATION_LIST";
	public static final String UPDATE_TIME_FAVORITE_TRAVEL_LIST = "UPDATE_TIME_FAVORITE_TRAVEL_LIST";
	public static final String UPDATE_TIME_FAVORITE_DESTINATION_LIST = "UPDATE_TIME_FAVORITE_DESTINATION_LIST";
	public static final String UPDATE_TIME_USER_TOP_LIST = "UPDATE_TIME_USER_TOP_LIST";

	/**
	 * travel_line_map
	 */
	public final static int MAP_LINE_COLOR = Color.rgb(233, 87, 62);
	/**
	 * A float, unlike the int colour above it.
	 */
	public final static float MAP_LINE_WIDTH = 18;

	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, that is 30 minutes. The product is computed in int.
	 */
	public final static int TASK_SCHEDULE = 30 * 60 * 1000;//本地上传缓存线路图执行时间
	/**
	 * 6 × 60 × 60 × 1000 = 21,600,000 ms, that is 6 hours. The product is computed in int, which
	 * overflows past about 24.8 days of milliseconds, so longer limits need a long literal.
	 */
	public final static int MAX_TIME = 6 * 60 * 60 * 1000;//缓存线路图分段,最大时间
	/**
	 * 10,000 m is 10 km.
	 */
	public final static int MAX_DISTANCE = 10000;//缓存线路图分段，最大距离,单位为米
	/**
	 * 分享图片地址
	 */
	public final static String HTTP_URL_SHARE_IMAGE = "http://image.travelapp.example/share/";


	/**
	 * API
	 */
	public final static String HTTP_URL_LOGIN = "http://www.travelapp.example/v1/login";

	/**
	 * Endpoint for saving route points, the server side of the travel_point rows DBHelper keeps
	 * locally.
	 */
	public final static String HTTP_URL_SAVE_POINT = "http://www.travelapp.example/v1/travelPointSave";

	public final static String HTTP_URL_TRAVEL_LOCATION = "http://www.travelapp.example/v1/travelLocation";

	public final static String HTTP_URL_TRAVEL_LINES = "http://www.travelapp.example/v1/travelPointList";

	public final static String HTTP_URL_TRAVEL_COVER = "http://www.travelapp.example/v1/travelCover";

	public final static String HTTP_URL_SAVE_NOTE = "http://www.travelapp.example/v1/noteSave";

	public final static String HTTP_URL_LIST_SCENIC = "http://www.travelapp.example/v1/destinationList";

	public final static String HTTP_URL_SCENIC = "http://www.travelapp.example/v1/destinationDetail";

	public final static String HTTP_URL_EVENT = "http://www.travelapp.example/v1/messageDetail";

	public final static String HTTP_URL_TRAVEL_DETAIL = "http://www.travelapp.example/v1/travelDetail";

	public final static String HTTP_URL_SAVE_FAVORITE = "http://www.travelapp.example/v1/favoriteSave";

	public final static String HTTP_URL_LIST_FAVORITE = "http://www.travelapp.example/v1/favoriteList";

	public final static String HTTP_URL_LIST_TRAVEL = "http://www.travelapp.example/v1/travelList";

	public final static String HTTP_URL_NOTE_DETAIL = "http://www.travelapp.example/v1/noteDetail";

	public final static String HTTP_URL_SCENIC_WEATHER = "http://www.travelapp.example/v1/destinationWeather";

	public final static String HTTP_URL_LIST_SAVE_SHARE = "http://www.travelapp.example/v1/noteShareSave";

	public final static String HTTP_URL_SAVE_COMMENT = "http://www.travelapp.example/v1/noteCommentSave";

	public final static String HTTP_URL_SAVE_TRAVEL = "http://www.travelapp.example/v1/travelSave";

	public final static String HTTP_URL_LIST_NOTE_COMMENT = "http://www.travelapp.example/v1/noteCommentList";

	public final static String HTTP_URL_LIST_NOTE_SHARE = "http://www.travelapp.example/v1/noteShareList";

	public final static String HTTP_URL_LIST_NOTE_SCORE = "http://www.travelapp.example/v1/noteScoreList";

	public final static String HTTP_URL_SAVE_SCORE = "http://www.travelapp.example/v1/noteScoreSave";

	public final static String HTTP_URL_NEARBY = "http://www.travelapp.example/v1/nearbyList";

	public final static String HTTP_URL_NEARBY_TRAVEL = "http://www.travelapp.example/v1/destinationTravelList";

	/**
	 * Lists points, like HTTP_URL_TRAVEL_LINES above; the two strings name different paths on the
	 * server.
	 */
	public final static String HTTP_URL_POINT_LIST = "http://www.travelapp.example/v1/travePointlList";

	public final static String HTTP_URL_PRIVATE_NOTE = "http://www.travelapp.example/v1/notePrivate";

	public final static String HTTP_URL_TRAVEL_PRIVATE = "http://www.travelapp.example/v1/travelPrivate";

	/**
	 * Ends in 'travelId=', so the caller must append a travel id to get a usable page address.
	 */
	public final static String HTTP_URL_TRAVEL_WEB_MAP = "http://www.travelapp.example/travel/map?travelId=";

	/**
	 * 我的旅程网址
	 */
	public final static String HTTP_URL_MY_TRAVEL = "http://www.travelapp.example/v1/myTravelList";

	/**
	 * 删除日志网址
	 */
	public final static String HTTP_URL_DELETE_NOTE = "http://www.travelapp.example/v1/noteDelete";

	/**
	 * 更新状态网址
	 */
	public final static String HTTP_URL_UPDATE_STATUS = "http://www.travelapp.example/v1/updateStatus";

	/**
	 * 通知
	 */
	public final static String HTTP_URL_NOTIFICATION = "http://www.travelapp.example/v1/notificationList";

	/**
	 * Returns only the count of new notifications, while the list endpoint above returns the
	 * items.
	 */
	public final static String HTTP_URL_NOTIFICATION_COUNT = "http://www.travelapp.example/v1/newNotificationCount";

	/**
	 * 分享网址
	 */
	public final static String HTTP_URL_SHARE_STATUS = "http://www.travelapp.example/v1/sharePhotoInfo";

	/**
	 * Search goes through a single list endpoint.
	 */
	public final static String HTTP_URL_SEARCH = "http://www.travelapp.example/v1/searchList";

	/**
	 * Already carries the query parameter type=2, so any extra parameter must be appended with '&'
	 * rather than '?'.
	 */
	public final static String HTTP_URL_RECOMMEND = "http://www.travelapp.example/v1/appComment?type=2";

	/**
	 * Detail endpoint for services, the last API address.
	 */
	public final static String HTTP_URL_SERVER_DETAIL = "http://www.travelapp.example/v1/servicesDetail";
}
