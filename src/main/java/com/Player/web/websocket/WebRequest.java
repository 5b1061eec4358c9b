package com.Player.web.websocket;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.Player.Source.LogOut;
import com.Player.web.request.P2pConnectInfo;
import com.Player.web.response.ResponseCommon;
import com.Player.web.response.ResponseDevList;
import com.Player.web.response.ResponseQueryUserInfo;
import com.Player.web.response.ResponseServer;
import com.Player.web.response.ResponseServerBody;
import com.alibaba.fastjson.JSONException;
import com.tool.websocket.WebSocket;
import com.tool.websocket.WebSocketConnection;
import com.tool.websocket.WebSocketConnectionHandler;
import com.tool.websocket.WebSocketException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/** 与服务器交互请求 */
public class WebRequest {

    /**
     * Connection mode; only the add-device request sends it.
     */
    private int conn_mode;

    /** 设备端口号 */
    private int dev_port;

    /** 设备通道个数 */
    private int dev_ch_num;

    /** 当前报警事件 */
    private int[] alarm_event;

    /**
     * Device ID used by the alarm query, alarm delete and channel-count requests; whichever of
     * queryAlarm, deleteAlarm or modifyDevNum ran last supplies it.
     */
    private String dev_id;

    /** 设备用户名 */
    private String dev_user;

    /**
     * Passed as it stands into the alarm-settings query text; being an Object, whatever the caller
     * gives is forwarded.
     */
    private Object dev_ids;

    /** 设备ID */
    private String[] devs;

    /** 报警ID */
    private String alarm_id;

    /**
     * Event filter for the alarm list query and alarm delete, kept apart from alarm_event, which
     * only the alarm-settings request uses.
     */
    private int[] alarm_events;

    /**
     * Channel number sent with the add and modify device requests.
     */
    private int dev_ch_no;

    /** 用户ID */
    private String user_id;

    /**
     * Start of the time range for alarm query and delete; the setters store it as given.
     */
    private String start_time;

    /**
     * End of the same alarm time range.
     */
    private String end_time;

    /**
     * Arm-state flag for both device-state queries; the one-argument getDevState sets it to 0.
     */
    private int need_arm_state;

    /**
     * Stream number sent with the add and modify device requests.
     */
    private int dev_stream_no;

    /** 是否禁止其他用户上报报警信息 */
    private int disable_push_other_users;

    /**
     * Push parameter type, sent only by the push-settings request.
     */
    private String param_type;

    /**
     * Page index shared by the device-list and alarm-list requests.
     */
    private int page_index;

    /**
     * Page size shared by the device-list and alarm-list requests; for a device-list reply, 0 is
     * the value that allows the whole list to be written to the local cache.
     */
    private int page_size;

    /**
     * Unread count sent with the push-settings request.
     */
    private int unread_count;

    /**
     * Push parameter content that goes with param_type.
     */
    private String param_content;

    /**
     * Node type used by the add, delete and modify device requests.
     */
    private int node_type;

    /**
     * IDs of the alarms to delete in a single request, next to the single alarm_id.
     */
    private String alarm_ids[];

    /**
     * Device password, sent in the add and modify device request text.
     */
    private String dev_passwd;

    /**
     * Parent node for the device-list and add-device requests; a device-list reply is marked as
     * the root directory when it is 0.
     */
    private int parent_node_id;
    /** 客户类型 */
    public int aClientType = 3;
    /**
     * Vendor ID sent with the add and modify device requests.
     */
    private int vendor_id;
    /** 服务器端口号 */
    public static int PORT = 8888;
    /**
     * Sort spec for the alarm query, passed through as text.
     */
    private String sort;

    /**
     * Device address for the add and modify device requests.
     */
    private String dev_addr;

    /**
     * Node name for the add and modify device requests.
     */
    private String node_name;

    /**
     * Free-form device parameter for the add and modify device requests.
     */
    private String custom_param;

    /**
     * Device list for CLIENT_MESSAGE_QUERY_DEV_STATE1 (237); only the two-argument getDevState
     * fills it.
     */
    private List<String> deviceids;

    /**
     * Device list for CLIENT_MESSAGE_QUERY_DEV_STATE (235); only the one-argument getDevState
     * fills it.
     */
    private List<String> devsUmid;
    /** 设备UMID */
    private String dev_umid;
    /** 消息操作码 */
    private int opcode;

    /**
     * ID type that goes with node_id in the delete and modify device requests.
     */
    private int id_type;

    /**
     * Node ID shared by the delete, modify and channel-count requests.
     */
    private String node_id;

    /**
     * Platform flag, sent only with the push-settings request.
     */
    private String platform_flag;
    /** -101 连接服务器失败 */
    public static final int SERVER_CONNECT_FAILED = -101;
    /** -102 用户未登录 */
    public static final int USER_NO_LOGIN = -102;
    /** 服务器响应成功 */
    public static final int SERVER_RESPONSE_SUCCEED = 200;
    /** -100服务器地址为空 */
    public static final int SERVER_IS_NULL = -100;
    /**
     * Notification target for alarm settings; sendMessage replaces an empty value with
     * client_token before building the request.
     */
    private String notify_param;
    /** 本地设备缓存路径为空 */
    public static final int LOCAL_DEV_CACHE_PATH_NULL = -102;

    /**
     * Stores the three values read by the CLIENT_MESSAGE_MODIFY_DEV_NUM (238) request; it
     * overwrites node_id and dev_id for the other requests too.
     */
    public void modifyDevNum(String node_id, String dev_id, int dev_ch_num) {
        this.node_id = node_id;
        this.dev_id = dev_id;
        this.dev_ch_num = dev_ch_num;
    }

    /**
     * Static, so it holds for every instance. While true, login skips the server call and clears
     * userName, isServerConnected gets 1 instead of 0, and the alarm and push requests carry the
     * flag.
     */
    static boolean localLogin;

    /**
     * Current password for the modify-password request; empty until a modifyUserPassword overload
     * runs.
     */
    private String old_passwd = "";

    /**
     * Replacement password for the modify-password request.
     */
    private String new_passwd = "";

    /** app语言类型 */
    public static int aLangId;
    /** 查询报警设置 */
    public static final int CLIENT_MESSAGE_QUERY_ALARM_SETTINGS = 271;
    /** 远程访问域名 */
    public static String aHost;
    /** 报警推送客户id */
    public static String aClientId = "";
    /** 用户自定义标识 */
    public static String aCustomFlag = "";
    /** 客户端版本号 */
    public static String aClientVer = "";
    /** 请求时客户端的时间 */
    public static String aClientTime = "";

    /**
     * Account password used by the login and registration requests.
     */
    private String password = "";

    /** 设备状态查询 */
    public static final int CLIENT_MESSAGE_QUERY_DEV_STATE1 = 237;

    /**
     * Email sent with registration; registeredUser fills it.
     */
    private String user_email = "";
    /** 昵称 */
    private String nickName = "";

    /**
     * Phone number sent with registration.
     */
    private String user_phone = "";

    /**
     * ID card number sent with registration.
     */
    private String user_id_card = "";

    /**
     * Email-active flag sent with registration.
     */
    private int email_active;
    /** 修改推送设置 */
    public static final int CLIENT_MESSAGE_PUSH_SETTINGS = 279;
    /** 重置用户密码 */
    public static final int CLIENT_MESSAGE_RESET_PAWSSWORD1 = 212;
    /** 重置用户密码 */
    public static final int CLIENT_MESSAGE_RESET_PAWSSWORD = 211;
    /** 删除设备 */
    public static final int CLIENT_MESSAGE_DELETE_DEV = 233;
    /** 修改设备 */
    public static final int CLIENT_MESSAGE_MODIFY_DEV = 234;
    /** 查询设备在线状态 */
    public static final int CLIENT_MESSAGE_QUERY_DEV_STATE = 235;
    /** 修改用户密码 */
    public static final int CLIENT_MESSAGE_MODIFY_PAWSSWORD = 210;
    /** 报警推送设置 */
    public static final int CLIENT_MESSAGE_ALARM_SETTINGS = 272;

    /**
     * Push switch for the push-settings request; setMobilePush also writes it.
     */
    private int enable_push;
    /** 请求消息banner列表 */
    public static final int CLIENT_MESSAGE_QUERY_BANNER = 312;
    /** 退出登录 */
    public static final int CLIENT_MESSAGE_LOGOUT = 203;
    /** 修改设备通道数 */
    public static final int CLIENT_MESSAGE_MODIFY_DEV_NUM = 238;
    /** 注册 */
    public static final int CLIENT_MESSAGE_REGIST = 201;
    /** 向服务器请求设备列表 */
    public static final int CLIENT_MESSAGE_GET_DEV_LIST = 231;
    /** 登录 */
    public static final int CLIENT_MESSAGE_LOGIN = 202;
    /** 添加设备 */
    public static final int CLIENT_MESSAGE_ADD_DEV = 232;
    /** 查询报警推送列表 */
    public static final int CLIENT_MESSAGE_QUERY_ALARM_LIST = 261;
    /** 获取服务器列表 */
    public static final int CLIENT_MESSAGE_GET_SERVER_LIST = 101;
    /** 删除报警推送列表 */
    public static final int CLIENT_MESSAGE_DELETE_ALARM_LIST = 262;
    /** 退出登录时是否关闭报警 */
    private int disableAlarm;
    /** WebSocket服务器地址 */
    public static String ipAddress = "";
    /** 获取服务器请求参数 */
    public static final int CLIENT_MESSAGE_GET_SERVER = 100;
    /** 查询宝宝信息 */
    public static final int CLIENT_MESSAGE_QUERY_BABY_INFO = 402;
    /** 查询资讯 */
    public static final int CLIENT_MESSAGE_QUERY_INFOMATION = 401;
    /** 查询食谱 */
    public static final int CLIENT_MESSAGE_QUERY_COOKBOOK = 403;
    /** 查询课程 */
    public static final int CLIENT_MESSAGE_QUERY_COURSES = 404;
    /** 查询用户信息 */
    public static final int CLIENT_MESSAGE_QUERY_USER_INFO = 208;

    /** 协议前缀 */
    public static String HTTPS = "https://";
    /**
     * Plain-text prefix that goes with HTTPS.
     */
    public static String HTTP = "http://";

    /**
     * Account name shared by every instance. Login, registration and the password methods write
     * it; the login, register, password, reset, get-server and HTTP-path connection checks read
     * it.
     */
    public static String userName = "";
    /** 是否使用HTTPS */
    public static boolean USER_HTTPS = true;

    /**
     * Shared HTTP client. Login and registration always create a new one, InitePostClient and the
     * HTTP branch of excute create one when it is missing or has an empty serverUrl, and a logout
     * reply sets it to null.
     */
    public static PostClient postClient;
    /** 推送令牌 */
    public static String client_token = "";
    /**
     * ust指定ip的端口号
     */
    public static int appointUstPort = 8300;
    /**
     * 服务器端口
     */
    public static int aPort;

    /**
     * 用户服务器指定ip的端口号
     */
    public static int specifiedServerPort = 8888;

    /** 查询用户级别，超级还是普通等 */
    public static final int CLIENT_MESSAGE_QUERY_USER_RIGHT = 206;

    /**
     * Reported when a reply cannot be parsed as JSON, on both the HTTP and the WebSocket paths.
     */
    public static final int PARSE_DATA_FAILED = -103;
    /**
     * Last parsed device-list reply, kept so it can be marked and cached before it is posted.
     */
    private ResponseDevList responseDevList;
    /**
     * Must be non-null before login, checkConnect, device-list caching or the WebSocket server
     * lookup, since those call it directly.
     */
    ClientCore clientCore;

    public ClientCore getClientCore() {
        return clientCore;
    }

    public void setClientCore(ClientCore clientCore) {
        this.clientCore = clientCore;
    }

    /**
     * The ClientCore given here is used for P2P start and stop, connection polling and device-list
     * caching.
     */
    public WebRequest(ClientCore clientCore) {
        this.clientCore = clientCore;
    }

    /**
     * Call once before any request: login, user-info, push, registration-driven clients and excute
     * all read aHost, and every entry point except registration reports SERVER_IS_NULL while it is
     * empty. aPort is only stored here.
     */
    public static void setupHost(String aHost, int aPort, String aClientId, int aLangId, String aCustomFlag,
                                 String aClientVer, String aClientTime) {
        WebRequest.aHost = aHost;
        WebRequest.aPort = aPort;
        WebRequest.aClientId = aClientId;
        WebRequest.aLangId = aLangId;
        WebRequest.aCustomFlag = aCustomFlag;
        WebRequest.aClientVer = aClientVer;
        WebRequest.aClientTime = aClientTime;
    }

    /**
     * Stores the fields that CLIENT_MESSAGE_ADD_DEV (232) sends; node_id and id_type are left as
     * they were.
     */
    public void addNodeInfo(String node_name, int parent_node_id, int node_type, int conn_mode, int vendor_id,
                            String dev_umid, String dev_addr, int dev_port, String dev_user, String dev_passwd, int dev_ch_num, int dev_ch_no, int dev_stream_no, String custom_param) {
        this.parent_node_id = parent_node_id;
        this.node_type = node_type;
        this.node_name = node_name;
        this.conn_mode = conn_mode;
        this.vendor_id = vendor_id;
        this.dev_umid = dev_umid;
        this.dev_addr = dev_addr;
        this.dev_port = dev_port;
        this.dev_user = dev_user;
        this.dev_passwd = dev_passwd;
        this.dev_ch_num = dev_ch_num;
        this.dev_ch_no = dev_ch_no;
        this.dev_stream_no = dev_stream_no;
        this.custom_param = custom_param;
    }

    /** 报警推送设置，opcode 为1时开启通知，否则禁止通知 */
    public void alarmSettings(int opcode, String notify_param, int[] alarm_event, String... devs) {
        this.opcode = opcode;
        this.notify_param = notify_param;
        this.alarm_event = alarm_event;
        this.devs = devs;
        // Maps the opcode to the disable flag: opcode 1 gives disable_notify 0, and any other
        // value, such as 2, gives 1.
        if (opcode == 1) {
            this.disable_notify = 0;
        } else {
            this.disable_notify = 1;
        }
    }

    /**
     * Like alarmSettings, but the caller sets disable_notify directly, without tying it to the
     * opcode.
     */
    public void alarmSettingsEx(int opcode, String notify_param, int[] alarm_event, int disable_notify, String... devs) {
        this.opcode = opcode;
        this.notify_param = notify_param;
        this.alarm_event = alarm_event;
        this.devs = devs;
        this.disable_notify = disable_notify;
    }

    /**
     * Sent with the alarm-settings request: 0 keeps notifications on and 1 turns them off.
     */
    private int disable_notify;

    /**
     * Stores P2P connection info statically, so it goes with every later alarm-settings request
     * from any instance until it is replaced.
     */
    public static void alarmSettings(P2pConnectInfo pConnectInfo[]) {
        p2pConnectInfos = pConnectInfo;
    }

    /**
     * Static, shared by every instance; null until the static alarmSettings is called.
     */
    private static P2pConnectInfo[] p2pConnectInfos;

    /**
     * The stored token is used by the logout request and as the fallback notify_param in alarm
     * settings.
     */
    public static void setPushToken(String token) {
        client_token = token;
    }

    /**
     * Creates postClient when it is missing or has no serverUrl; otherwise it keeps the client and
     * empties bestServerUrl and bestWSServer, so the best servers picked for an earlier request
     * are not carried over as they are.
     */
    private void InitePostClient() {
        if (postClient == null) {
            postClient = new PostClient(aHost);
        } else if (TextUtils.isEmpty(postClient.serverUrl)) {
            postClient = new PostClient(aHost);
        } else {
            postClient.bestServerUrl = "";
            postClient.bestWSServer = "";
        }
    }

    /**
     * Blocks the calling thread, so only the background login thread calls it. It checks the P2P
     * state once, and while the state is not 2 it retries up to 5 more times, sleeping one second
     * after each retry. At worst that is 6 queries and about 5 seconds; it returns true once a
     * query sees state 2.
     */
    protected boolean checkConnect() {
        int state = clientCore.QueryP2pServerConnState();
        Log.d("QueryP2pServerConnState", "QueryP2pServerConnState:" + state);
        int i = 0;
        boolean reuslt = (state == 2);
        while (!reuslt && i < 5) {
            state = clientCore.QueryP2pServerConnState();
            Log.d("QueryP2pServerConnState", "QueryP2pServerConnState:" + state);
            i++;
            reuslt = (state == 2);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return reuslt;
    }

    /**
     * 查询报警推送，所有设备所有类型报警
     *
     * @param page_index 分页索引
     * @param page_size  分页大小
     * @param sort       排序: 排序堆放参数中，可多个排序和任意次序堆放 + 允许顺序或倒序时间属性,如：{time: -1 , code:
     *                   1} (-1降序，1升序) + 允许查询全部
     * @param user_id    用户ID
     * @param dev_id     设备ID
     * @param alarm_type 事件列表
     * @param start_time 查询开始时间（URL 编码）
     * @param end_time   查询结束时间（URL 编码）
     */
    public void queryAlarm(int page_index, int page_size, String sort, String user_id, String dev_id, int[] alarm_type,
                           String start_time, String end_time) {
        // Stores the fields for CLIENT_MESSAGE_QUERY_ALARM_LIST (261); user_id, dev_id,
        // alarm_events and the time range are the same fields deleteAlarm uses.
        this.page_index = page_index;
        this.page_size = page_size;
        this.sort = sort;
        this.user_id = user_id;
        this.dev_id = dev_id;
        this.alarm_events = alarm_type;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    /**
     * 删除报警推送
     *
     * @param alarm_ids  报警ID列表，如（alarm_ids:[201309301545001234, 201309302343002143]）
     * @param user_id    用户ID
     * @param dev_id     设备ID
     * @param alarm_type 报警事件列表，如（alarm_type:[1，2]）
     * @param start_time 查询开始时间（URL 编码）
     * @param end_time   查询结束时间（URL 编码）
     */
    public void deleteAlarm(String alarm_id, String[] alarm_ids, String user_id, String dev_id, int[] alarm_type,
                            String start_time, String end_time) {
        // Stores the fields for CLIENT_MESSAGE_DELETE_ALARM_LIST (262), overwriting the filters
        // queryAlarm set.
        this.alarm_id = alarm_id;
        this.alarm_ids = alarm_ids;
        this.user_id = user_id;
        this.dev_id = dev_id;
        this.alarm_events = alarm_type;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    /**
     * 修改用户密码
     *
     * @param old_passwd 原始密码
     * @param new_passwd 新密码
     */
    public void modifyUserPassword(String old_passwd, String new_passwd) {
        // Used by CLIENT_MESSAGE_MODIFY_PAWSSWORD (210) together with the current static userName.
        this.old_passwd = old_passwd;
        this.new_passwd = new_passwd;
    }

    /**
     * 修改指定用户的密码
     *
     * @param userName   用户名
     * @param old_passwd 原始密码
     * @param new_passwd 新密码
     */
    public void modifyUserPassword(String userName, String old_passwd, String new_passwd) {
        // Writes the static userName, so later login, get-server and HTTP-path checks also see
        // this account.
        WebRequest.userName = userName;
        this.old_passwd = old_passwd;
        this.new_passwd = new_passwd;
    }

    /**
     * 删除设备
     */
    public void deleteNodeInfo(String node_id, int node_type, int id_type) {
        // Stores the fields for CLIENT_MESSAGE_DELETE_DEV (233).
        this.node_id = node_id;
        this.node_type = node_type;
        this.id_type = id_type;
    }

    /**
     * 获取设备列表
     *
     * @param parent_node_id 父节点ID
     * @param page_index     分页索引
     * @param page_size      分页大小
     */
    public void getNodeList(int parent_node_id, int page_index, int page_size) {
        // Stores the fields for CLIENT_MESSAGE_GET_DEV_LIST (231); reciveMessage reads
        // parent_node_id and page_size again when the reply comes back, so they must not change in
        // between.
        this.parent_node_id = parent_node_id;
        this.page_index = page_index;
        this.page_size = page_size;
    }

    /**
     * 修改设备
     *
     * @param node_id： 节点ID
     */
    public void modifyNodeInfo(String node_id, String node_name, int node_type, int id_type, int vendor_id,
                               String dev_umid, String dev_addr, int dev_port, String dev_user, String dev_passwd, int dev_ch_no, int dev_stream_no, String custom_param) {
        // Stores the fields for CLIENT_MESSAGE_MODIFY_DEV (234); dev_ch_num is not part of this
        // request.
        this.node_id = node_id;
        this.node_name = node_name;
        this.node_type = node_type;
        this.id_type = id_type;
        this.vendor_id = vendor_id;
        this.dev_umid = dev_umid;
        this.dev_addr = dev_addr;
        this.dev_port = dev_port;
        this.dev_user = dev_user;
        this.dev_passwd = dev_passwd;
        this.dev_ch_no = dev_ch_no;
        this.dev_stream_no = dev_stream_no;
        this.custom_param = custom_param;
    }

    /** 查询设备在线状态 umid、umid@channel(通道ID) */
    public void getDevState(List<String> dev_umid) {
        // Feeds opcode 235 through devsUmid and sets the arm-state flag to 0.
        this.need_arm_state = 0;
        this.devsUmid = dev_umid;
    }

    /**
     * Feeds opcode 237 through deviceids; devsUmid is left as it was.
     */
    public void getDevState(int need_arm_state, List<String> dev_umid) {
        this.need_arm_state = need_arm_state;
        this.deviceids = dev_umid;
    }

    /**
     * 重置用户密码
     */
    public void resetUserPassword(String aUserName, int language_id) {
        // Both fields are static, so the new language and user name stay in force for every later
        // request from any instance.
        userName = aUserName;
        aLangId = language_id;
    }

    /** 退出登录 */
    public void logoutServer(int disableAlarm) {
        // Stored for the logout request, which sends it together with client_token.
        this.disableAlarm = disableAlarm;
    }

    /**
     * Stores the fields for CLIENT_MESSAGE_PUSH_SETTINGS (279).
     */
    public void setUserPush(int enable_push, int alarm_class, String push_dev_id, int disable_push_other_users,
                            int unread_count, String param_type, String param_content, String platform_flag) {
        this.enable_push = enable_push;
        this.platform_flag = platform_flag;
        this.alarm_class = alarm_class;
        this.push_dev_id = push_dev_id;
        this.disable_push_other_users = disable_push_other_users;
        this.unread_count = unread_count;
        this.param_type = param_type;
        this.param_content = param_content;
    }

    /**
     * Alarm class sent with the push-settings request.
     */
    private int alarm_class;
    /**
     * Device ID sent with the push-settings request.
     */
    private String push_dev_id;

    /** The WebSocket API address on host: wss when USER_HTTPS is set. */
    static String wsAddress(String host) {
        return (USER_HTTPS ? "wss://" : "ws://") + host + ":8888/umeye_ws_api";
    }

    /**
     * Looks up every address of the host, probes them all in parallel for a WebSocket endpoint,
     * and then tells handler (with message 1) once ipAddress is set or the wait runs out. Both new
     * Handler() calls need a Looper on the calling thread.
     */
    void getAddress(String address, final Handler handler) {
        getAllByName(address, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // This handler can get message 0 twice, once after the lookup and once from the
                // 5-second delayed post, and each delivery starts probes for whatever addresses
                // are known then; inetAddresses stays null if the lookup failed or has not
                // finished.
                if (inetAddresses != null) {
                    for (int i = 0; i < inetAddresses.length; i++) {
                        excute(wsAddress(inetAddresses[i].getHostAddress()));
                    }
                }
                super.handleMessage(msg);
            }
        });
        new Thread() {
            public void run() {
                try {
                    int i = 0;
                    // Polls every 100 ms and stops as soon as a probe fills ipAddress; for
                    // example, a TIME_OUT of 5000 would allow 50 polls, about 5 seconds.
                    while (TextUtils.isEmpty(ipAddress) && i < ClientCore.TIME_OUT / 100) {
                        i += 1;
                        sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Sent even when no address answered; GetAddressHandler then sees the empty
                // ipAddress and reports SERVER_CONNECT_FAILED.
                handler.sendEmptyMessage(1);
            }

            ;
        }.start();
    }

    /**
     * Starts one thread per candidate address; a reachable address is kept only while ipAddress is
     * still empty, so the first success that finds it empty is the one normally used.
     */
    private void excute(String ipadress) {
        try {
            new Thread() {
                public void run() {
                        WebSocketConnection webSocketConnection = new WebSocketConnection();
                        boolean reuslt = webSocketConnection.isAvailable(ipadress);
                        if (reuslt && TextUtils.isEmpty(ipAddress)) {
                            ipAddress = ipadress;
                            LogOut.d("getAddress", "快速解析域名，查找能连接的服务器ip:" + ipAddress);
                        }
                }
                ;
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears inetAddresses first so a result from an earlier lookup is not reused. The delayed
     * post makes sure handler hears back within 5 seconds even if the DNS lookup blocks longer,
     * and on UnknownHostException the array stays null.
     */
    void getAllByName(final String server, final Handler handler) {
        inetAddresses = null;
        new Thread() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(0);
                    }
                }, 5000);
                try {
                    inetAddresses = InetAddress.getAllByName(server);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
                super.run();
            }
        }.start();
    }

    /**
     * 读取用户缓存的登录信息，存在时设为最佳认证服务器
     *
     * @param userName
     *            用户id
     * @param aResponseServer
     *            服务器信息
     * @return 登录信息的缓存键
     */
    private String readServerByUser(Context context, String userName, ResponseServer aResponseServer) {
        // Looks up the cached login record under "userInfo-" plus the user name. If the record has
        // an auth_ip and belongs to the same user, it points the shared postClient at that server
        // and clears the cached login info. The key is returned in every case, so a later success
        // can be stored under it.
        String loginInfoKey = "userInfo-" + userName;
        ResponseServer loginInfo = SharedPrefsUtil.getLoginInfo(context, loginInfoKey);
        if (loginInfo != null && loginInfo.b != null) {
            if (!TextUtils.isEmpty(loginInfo.b.auth_ip)) {
                if (userName.equals(loginInfo.userName)) {
                    postClient.setBestServerUrl(loginInfo.b.auth_ip, loginInfo.b.http_port);
                    SharedPrefsUtil.clearLoginInfo(context);
                }
            }
        }
        return loginInfoKey;
    }

    /** 登录 */
    public void loginServerAtUserId(Context context, boolean localLogin, String userName, String password,
                                    Handler handler) {
        // Nothing else is set up when there is no host; the caller only gets SERVER_IS_NULL.
        if (TextUtils.isEmpty(aHost)) {
            LogOut.e("loginServerAtUserId", "服务器地址为空");
            handler.sendEmptyMessage(SERVER_IS_NULL);
            return;
        }
        WebRequest.userName = userName;
        this.password = password;
        WebRequest.localLogin = localLogin;
        // Each login starts from a new client, so best-server choices from earlier sessions are
        // dropped; the cached record read below may set them again.
        postClient = new PostClient(aHost);
        final PostClient postClient = WebRequest.postClient; // a logout reply may null the shared one meanwhile
        new Thread() {
            public void run() {
                // A local login drops the user name, so the cache key becomes "userInfo-" and the
                // connection check runs without an account.
                if (WebRequest.localLogin) {
                    WebRequest.userName = "";
                }
                ResponseServer responseServer = new ResponseServer();
                String loginInfoKey = readServerByUser(context, WebRequest.userName, responseServer);
                // Runs after the cache lookup, so a fixed server setting overrides any cached best
                // server.
                if (ClientCore.isAppointServer) {
                    LogOut.d("isAppointServer", "指定认证服务器连接：" + aHost + ":" + specifiedServerPort);
                    postClient.setBestServerUrl(aHost, specifiedServerPort);
                }
                if (postClient.isServerConnected(WebRequest.userName, aCustomFlag, aClientId, aClientType,
                        WebRequest.localLogin ? 1 : 0)) {
                    // Later WebSocket requests reuse this address instead of resolving aHost
                    // again.
                    ipAddress = postClient.bestWSServer;
                    ResponseServer server = postClient.responseServer;
                    // A successful server reply is tagged with the user name, made ClientCore's
                    // current best server and cached for the next login; otherwise the blank
                    // ResponseServer passed to readServerByUser takes its place.
                    if (server != null && server.b != null && server.h.e == SERVER_RESPONSE_SUCCEED) {
                        server.userName = WebRequest.userName;
                        ResponseServerBody body = postClient.responseServer.b;
                        clientCore.setCurrentBestServer(context, body.ust_ip, body.ust_port);
                        SharedPrefsUtil.setLoginInfo(context, loginInfoKey, postClient.responseServer);
                    } else {
                        postClient.responseServer = responseServer;
                    }
                    ResponseServer current = postClient.responseServer;
                    // The P2P client is restarted on the ust address from the reply only when
                    // checkConnect still finds no connection after its polling; the address and
                    // port are then also recorded in ClientCore.
                    if (current != null && current.b != null && !checkConnect()) {
                        clientCore.CLTStopClient();
                        ResponseServerBody body = postClient.responseServer.b;
                        clientCore.CLTStartClient(body.ust_ip, body.ust_port);
                        ClientCore.ustServerAddress = postClient.responseServer.b.ust_ip;
                        ClientCore.ustServerPort = postClient.responseServer.b.ust_port;
                    }
                    ResponseCommon reuslt;
                    // A local login builds a success reply itself and never sends credentials to
                    // the server.
                    if (WebRequest.localLogin) {
                        reuslt = new ResponseCommon();
                        reuslt.h = new Header();
                        reuslt.isLocalLogin = true;
                        reuslt.h.e = SERVER_RESPONSE_SUCCEED;
                    } else {
                        reuslt = postClient.Login(WebRequest.userName, WebRequest.this.password, aCustomFlag,
                                aClientType, aClientId, aClientVer);
                        // The session id is kept only for a success reply whose header carries a
                        // non-empty s; anything else clears it to null.
                        if (reuslt != null && reuslt.h != null && reuslt.h.e == SERVER_RESPONSE_SUCCEED
                                && !TextUtils.isEmpty(reuslt.h.s))
                            ClientCore.SESSION_ID = reuslt.h.s;
                        else
                            ClientCore.SESSION_ID = null;
                    }
                    handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED, reuslt));
                } else if (WebRequest.localLogin) {
                    ResponseCommon reuslt = new ResponseCommon();
                    reuslt.h = new Header();
                    reuslt.isLocalLogin = true;
                    reuslt.h.e = SERVER_RESPONSE_SUCCEED;
                    handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED, reuslt));
                } else {
                    // The failure reply carries postClient.returnState in its header so the caller
                    // can tell why the connection check failed.
                    ResponseCommon reuslt = new ResponseCommon();
                    reuslt.h = new Header();
                    reuslt.h.e = postClient.returnState;
                    handler.sendMessage(Message.obtain(handler, SERVER_CONNECT_FAILED, reuslt));
                }
                super.run();
            };
        }.start();
    }

    /**
     * Parses a reply text for the opcode it answers and posts the result; every handled case uses
     * SERVER_RESPONSE_SUCCEED even when the parsed object is null, so callers must check msg.obj
     * and its header.
     */
    void reciveMessage(int function, String textMessage, final Handler handler) throws JSONException {
        // Replaces every "{}" in the text with "[]", including any inside string values; for
        // example "b":{} becomes "b":[].
        textMessage = textMessage.replace("{}", "[]");

        LogOut.d("ConnectServer", "onTextMessage:" + textMessage);
        switch (function) {
            // 登录
            case CLIENT_MESSAGE_LOGIN:
                ResponseCommon login = TextResponse.responseWithNoData(textMessage);
                // The same session rule as login over HTTP: only a success reply with a non-empty
                // s sets SESSION_ID.
                if (login != null && login.h != null && login.h.e == SERVER_RESPONSE_SUCCEED
                        && !TextUtils.isEmpty(login.h.s))
                    ClientCore.SESSION_ID = login.h.s;
                else
                    ClientCore.SESSION_ID = null;
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED, login));
                break;
            // 删除设备
            case CLIENT_MESSAGE_DELETE_DEV:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                break;
            case CLIENT_MESSAGE_MODIFY_DEV:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                break;
            case CLIENT_MESSAGE_QUERY_DEV_STATE:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.getDevState(function, textMessage)));
                break;
            case CLIENT_MESSAGE_QUERY_DEV_STATE1:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.getDevState(function, textMessage)));
                break;
            case CLIENT_MESSAGE_QUERY_COURSES:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.getCoursesInfo(function, textMessage)));
                break;
            case CLIENT_MESSAGE_QUERY_COOKBOOK:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.getCookbook(function, textMessage)));
                break;
            case CLIENT_MESSAGE_QUERY_BABY_INFO:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.getBabyInfo(function, textMessage)));
                break;
            case CLIENT_MESSAGE_QUERY_INFOMATION:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.queryInfomation(function, textMessage)));
                break;
            case CLIENT_MESSAGE_GET_SERVER:
                ResponseServer responseServer = TextResponse.getServer(function, textMessage);
                if (responseServer != null) {
                    if (responseServer.b != null) {
                        if (responseServer.h.e == SERVER_RESPONSE_SUCCEED) {
                            // A successful server lookup switches later WebSocket requests to the
                            // auth server's WebSocket address.
                            ipAddress = wsAddress(responseServer.b.auth_ip);
                        }
                    }
                }

                // Posted whatever the lookup result, including a null responseServer.
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED, responseServer));
                break;
            case CLIENT_MESSAGE_GET_SERVER_LIST:
                handler.sendMessage(
                        Message.obtain(handler, SERVER_RESPONSE_SUCCEED, TextResponse.getServerList(function, textMessage)));
                break;
            case CLIENT_MESSAGE_REGIST:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                break;
            case CLIENT_MESSAGE_LOGOUT:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                // Runs after the reply is posted. The session becomes "" rather than null, and
                // dropping postClient makes the next HTTP request build a new one.
                ClientCore.SESSION_ID = "";
                postClient = null;
                break;
            case CLIENT_MESSAGE_GET_DEV_LIST:
                responseDevList = TextResponse.nodeList(function, textMessage);
                // Uses the parent_node_id stored for this request, so a parent of 0 marks the list
                // as the root directory.
                if (responseDevList != null && parent_node_id == 0) {
                    responseDevList.isRootDir = true;
                }
                // 缓存设备列表
                if (responseDevList != null && responseDevList.b != null && responseDevList.b.nodes != null) {
                    if (!TextUtils.isEmpty(clientCore.cacheListPath) && clientCore.isDevListCache) {
                        // The list is written to disk only when caching is on, a cache path is set
                        // and page_size is 0.
                        if (page_size == 0) {
                            clientCore.writeLocalNodeList(clientCore.cacheListPath, responseDevList.b.nodes);
                        }
                    }
                }
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED, responseDevList));
                break;
            case CLIENT_MESSAGE_ADD_DEV:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                break;
            case CLIENT_MESSAGE_RESET_PAWSSWORD:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                break;
            case CLIENT_MESSAGE_MODIFY_DEV_NUM:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                break;
            case CLIENT_MESSAGE_MODIFY_PAWSSWORD:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                break;
            case CLIENT_MESSAGE_QUERY_ALARM_LIST:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.queryAlarm(function, textMessage)));
                break;
            case CLIENT_MESSAGE_DELETE_ALARM_LIST:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                break;
            case CLIENT_MESSAGE_ALARM_SETTINGS:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                break;
            case CLIENT_MESSAGE_QUERY_ALARM_SETTINGS:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.queryAlarmSettings(function, textMessage)));
                break;
            case CLIENT_MESSAGE_PUSH_SETTINGS:
                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED,
                        TextResponse.responseWithNoData(textMessage)));
                break;
            case CLIENT_MESSAGE_QUERY_BANNER:
                handler.sendMessage(
                        Message.obtain(handler, SERVER_RESPONSE_SUCCEED, TextResponse.getBanner(function, textMessage)));
                break;
            // Opcodes without a case here, such as 206, 208 or 212, post nothing, so the caller's
            // handler gets no reply for them.
            default:
                break;
        }
    }

    /** 查询用户信息 */
    public void queryUserInfo(Context context, String userName, Handler handler) {
        // The same empty-host guard as login.
        if (TextUtils.isEmpty(aHost)) {
            LogOut.e("queryUserInfo", "服务器地址为空");
            handler.sendEmptyMessage(SERVER_IS_NULL);
            return;
        }
        InitePostClient();
        final PostClient postClient = WebRequest.postClient; // a logout reply may null the shared one meanwhile
        new Thread() {
            public void run() {
                // The cache key it returns is not needed here; the call only matters for pointing
                // postClient at a cached best server.
                readServerByUser(context, userName, new ResponseServer());
                if (postClient
                        .isServerConnected(userName, aCustomFlag, aClientId, aClientType, 0)) {
                    // Client type is passed as the literal 3 rather than aClientType.
                    ResponseQueryUserInfo reuslt = postClient.queryUserInfo(userName, aCustomFlag, 3,
                            aClientId);
                    handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED, reuslt));

                } else {
                    ResponseQueryUserInfo reuslt = new ResponseQueryUserInfo();
                    reuslt.h = new Header();
                    reuslt.h.e = postClient.returnState;
                    handler.sendMessage(Message.obtain(handler, SERVER_CONNECT_FAILED, reuslt));
                }
                super.run();
            };
        }.start();
    }

    /** 设置手机推送 */
    public void setMobilePush(Context context, String userName, String client_token, int enable_push,
                              String platform_flag, Handler handler) {
        // The client_token parameter hides the static field of the same name, so the token sent is
        // the one passed in, not the one from setPushToken.
        if (TextUtils.isEmpty(aHost)) {
            LogOut.e("setMobilePush", "服务器地址为空");
            handler.sendEmptyMessage(SERVER_IS_NULL);
            return;
        }
        this.enable_push = enable_push;
        InitePostClient();
        final PostClient postClient = WebRequest.postClient; // a logout reply may null the shared one meanwhile
        new Thread() {
            public void run() {
                readServerByUser(context, userName, new ResponseServer());
                if (postClient.isServerConnected(userName, aCustomFlag, aClientId, aClientType, 0)) {
                    // Literal 3 for the client type and 0 as the fifth argument, whatever the
                    // static fields hold.
                    ResponseCommon reuslt = postClient.setMobilePush(enable_push, aCustomFlag, 3, aClientId, 0,
                            client_token, platform_flag);
                    handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED, reuslt));
                } else {
                    ResponseCommon reuslt = new ResponseCommon();
                    reuslt.h = new Header();
                    reuslt.h.e = postClient.returnState;
                    handler.sendMessage(Message.obtain(handler, SERVER_CONNECT_FAILED, reuslt));
                }
                super.run();
            };
        }.start();
    }

    /** 查询消息设置 */
    public void queryAlarmSettings(Object dev_ids) {
        // Stored for CLIENT_MESSAGE_QUERY_ALARM_SETTINGS (271).
        this.dev_ids = dev_ids;
    }

    /** 注册用户 */
    public void registeredUser(String user_id, String passwd, String user_email, String nickname, String user_phone,
                               String user_id_card, int user_email_active, Handler handler) {
        // userName is static even though it is written through this, so registration changes the
        // account name for every instance.
        this.userName = user_id;
        this.password = passwd;
        this.user_email = user_email;
        this.nickName = nickname;
        this.user_phone = user_phone;
        this.user_id_card = user_id_card;
        this.email_active = user_email_active;
        postClient = new PostClient(aHost);
        // With a fixed server set, registration uses aHost on specifiedServerPort instead of
        // letting postClient choose.
        if (ClientCore.isAppointServer) {
            LogOut.d("isAppointServer", "指定认证服务器连接：" + aHost + ":" + specifiedServerPort);
            postClient.setBestServerUrl(aHost, specifiedServerPort);
        }
        final PostClient postClient = WebRequest.postClient; // a logout reply may null the shared one meanwhile
        new Thread() {
            public void run() {
                // Registration checks the connection with an empty user name, since the account
                // does not exist yet.
                if (postClient.isServerConnected("", aCustomFlag, aClientId, aClientType, 0)) {
                    // userName and password are read from the shared fields when the thread runs,
                    // not when registeredUser was called.
                    ResponseCommon reuslt = postClient.regist(userName, password, user_email, nickname, user_phone,
                            user_id_card, user_email_active, aLangId);
                    // A successful registration also sets the session id, by the same rule as
                    // login.
                    if (reuslt != null && reuslt.h != null && reuslt.h.e == SERVER_RESPONSE_SUCCEED
                            && !TextUtils.isEmpty(reuslt.h.s))
                        ClientCore.SESSION_ID = reuslt.h.s;
                    else
                        ClientCore.SESSION_ID = null;
                    handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED, reuslt));

                } else {
                    ResponseCommon reuslt = new ResponseCommon();
                    reuslt.h = new Header();
                    reuslt.h.e = postClient.returnState;
                    handler.sendMessage(Message.obtain(handler, SERVER_CONNECT_FAILED, reuslt));
                }
                super.run();
            };
        }.start();
    }

    /**
     * Called when the socket opens. If sendMessage gives empty text, for an opcode it cannot build
     * or an empty builder result, nothing is sent and only an error is logged.
     */
    public void onOpenToSendMessage(int function, WebSocket webSocket) {
        String textMessage = sendMessage(function);
        if (!TextUtils.isEmpty(textMessage)) {
            webSocket.sendTextMessage(textMessage);
        } else {
            LogOut.e("Error", "请求文本为空");
        }

    }

    /**
     * Builds the request text for an opcode from fields stored earlier, so the matching setter
     * must run before excute. Unknown opcodes give "".
     */
    String sendMessage(int function) {
        String textMessage = "";
        switch (function) {
            case CLIENT_MESSAGE_REGIST:
                textMessage = TextRequest.regist(function, userName, password, aCustomFlag, aClientType, aClientId,
                        user_email, nickName, user_phone, user_id_card, email_active, aLangId);
                break;
            case CLIENT_MESSAGE_LOGIN:
                textMessage = TextRequest.login(function, userName, password, aCustomFlag, aClientType, aClientId,
                        aClientVer);
                break;
            case CLIENT_MESSAGE_LOGOUT:
                textMessage = TextRequest.logout(function, aCustomFlag, aClientType, aClientId, client_token, disableAlarm);
                break;
            case CLIENT_MESSAGE_GET_DEV_LIST:
                textMessage = TextRequest.nodeList(function, parent_node_id, page_index, page_size);
                break;
            case CLIENT_MESSAGE_ADD_DEV:
                textMessage = TextRequest.addNodeInfo(function, parent_node_id, node_type, node_name, conn_mode,
                        vendor_id, dev_umid, dev_addr, dev_port, dev_user, dev_passwd, dev_ch_num, dev_ch_no, dev_stream_no,
                        custom_param);
                break;
            case CLIENT_MESSAGE_DELETE_DEV:
                textMessage = TextRequest.deleteNodeInfo(function, node_id, node_type, id_type);
                break;
            case CLIENT_MESSAGE_MODIFY_DEV:
                textMessage = TextRequest.modifyNodeInfo(function, node_id, node_name, node_type, id_type, vendor_id,
                        dev_umid, dev_addr, dev_port, dev_user, dev_passwd, dev_ch_no, dev_stream_no, custom_param);
                break;
            case CLIENT_MESSAGE_QUERY_ALARM_LIST:
                textMessage = TextRequest.queryAlarm(function, page_index, page_size, sort, user_id, dev_id, alarm_events,
                        start_time, end_time, aCustomFlag, aClientType, aClientId, localLogin);
                break;
            case CLIENT_MESSAGE_QUERY_ALARM_SETTINGS:
                textMessage = TextRequest.queryAlarmSettings(function, aClientId, aClientType, dev_ids, aCustomFlag,
                        localLogin);
                break;
            case CLIENT_MESSAGE_DELETE_ALARM_LIST:
                textMessage = TextRequest.deleteAlarm(function, alarm_id, alarm_ids, user_id, dev_id, alarm_events,
                        start_time, end_time, aCustomFlag, aClientType, aClientId, localLogin);
                break;
            case CLIENT_MESSAGE_MODIFY_PAWSSWORD:
                textMessage = TextRequest.modifyPassword(function, userName, aCustomFlag, aClientType, aClientId,
                        old_passwd, new_passwd);
                break;
            case CLIENT_MESSAGE_QUERY_DEV_STATE:
                textMessage = TextRequest.getDevState(function, aCustomFlag, need_arm_state, devsUmid);
                break;
            case CLIENT_MESSAGE_MODIFY_DEV_NUM:
                textMessage = TextRequest.modifyNodeNum(function, node_id, dev_id, dev_ch_num);
                break;
            case CLIENT_MESSAGE_QUERY_DEV_STATE1:
                textMessage = TextRequest.getDevState(function, aCustomFlag, need_arm_state, deviceids);
                break;
            case CLIENT_MESSAGE_RESET_PAWSSWORD:
                textMessage = TextRequest.resetUserPassword(function, userName, aLangId);
                break;
            case CLIENT_MESSAGE_GET_SERVER:
                // The server lookup always sends 0 as the local flag, even during a local login.
                textMessage = TextRequest.getServer(CLIENT_MESSAGE_GET_SERVER, userName, aCustomFlag, aClientId, aClientType,
                        0);
                break;
            case CLIENT_MESSAGE_GET_SERVER_LIST:
                textMessage = TextRequest.getServerList(function, aCustomFlag, aLangId);
                break;
            case CLIENT_MESSAGE_PUSH_SETTINGS:
                textMessage = TextRequest.setUserPush(function, enable_push, aClientId, aClientType, alarm_class, push_dev_id,
                        aCustomFlag, disable_push_other_users, unread_count, localLogin, param_type, param_content,
                        platform_flag);
                break;
            case CLIENT_MESSAGE_QUERY_BANNER:
                textMessage = TextRequest.getBanner(function, aClientId, aClientType, aCustomFlag);
                break;
            case CLIENT_MESSAGE_ALARM_SETTINGS:
                // Writes the fallback into the field, so client_token keeps being used as
                // notify_param in later alarm-settings requests until a setter replaces it.
                if (TextUtils.isEmpty(notify_param)) {
                    notify_param = client_token;
                }
                // The fifth argument is always the literal 1.
                textMessage = TextRequest.alarmSettings(function, opcode, aClientId, aClientType, 1, notify_param,
                        alarm_event, disable_notify, aCustomFlag, localLogin, p2pConnectInfos, devs);
                break;
            case CLIENT_MESSAGE_QUERY_INFOMATION:
                // The content queries send only the opcode; no stored fields are involved.
                textMessage = TextRequest.commonRequest(function);
                break;
            case CLIENT_MESSAGE_QUERY_BABY_INFO:
                textMessage = TextRequest.commonRequest(function);
                break;
            case CLIENT_MESSAGE_QUERY_COOKBOOK:
                textMessage = TextRequest.commonRequest(function);
                break;
            case CLIENT_MESSAGE_QUERY_COURSES:
                textMessage = TextRequest.commonRequest(function);
                break;
            default:
                break;
        }
        // 含密码的请求不记录内容
        if (function == CLIENT_MESSAGE_REGIST || function == CLIENT_MESSAGE_LOGIN
                || function == CLIENT_MESSAGE_MODIFY_PAWSSWORD) {
            LogOut.d("ConnectServer", "sendTextMessage: function=" + function);
        } else {
            LogOut.d("ConnectServer", "sendTextMessage:" + textMessage);
        }
        return textMessage;
    }

    /**
     * Main entry for field-based requests. With ClientCore.isWebSocket each call opens its own
     * socket, and the first call also finds a reachable server; otherwise it runs an HTTP post on
     * a background thread. The WebSocket path creates Handlers, so call it on a thread with a
     * Looper.
     */
    public void excute(final int function, final Handler handler) {
        if (TextUtils.isEmpty(aHost)) {
            LogOut.e("ClientCore_error", "服务器地址为空");
            handler.sendEmptyMessage(SERVER_IS_NULL);
            return;
        }
        if (ClientCore.isWebSocket) {
            final WebSocket webSocket = new WebSocketConnection();
            // With no known address yet, the host is resolved first; GetAddressHandler then does a
            // server lookup and only after that sends the real request.
            if (TextUtils.isEmpty(ipAddress)) {
                getAddress(aHost, new GetAddressHandler(function, webSocket, handler));
            } else {
                LogOut.d("excuteHost", ipAddress + "");
                try {
                    // MyHandler sends the request when the socket opens, parses the first text
                    // reply and then disconnects.
                    webSocket.connect(ipAddress, new MyHandler(function, webSocket, handler));
                } catch (WebSocketException e) {
                    LogOut.e("ClientCore_error", "WebSocket连接异常");
                    handler.sendEmptyMessage(SERVER_CONNECT_FAILED);
                    e.printStackTrace();
                }
            }
        } else {
            // The same creation rule as InitePostClient, except best-server values are kept, so
            // the HTTP path reuses the server chosen earlier.
            if (postClient == null) {
                postClient = new PostClient(aHost);
            } else if (TextUtils.isEmpty(postClient.serverUrl)) {
                postClient = new PostClient(aHost);
            }
            final PostClient postClient = WebRequest.postClient; // a logout reply may null the shared one meanwhile
            new Thread() {
                public void run() {
                    // The connection check runs before every HTTP request, with 1 for a local
                    // login.
                    if (postClient.isServerConnected(userName, aCustomFlag, aClientId, aClientType, localLogin ? 1 : 0)) {
                        String textMessage = sendMessage(function);
                        String responseMessage = postClient.httpPost(postClient.bestServerUrl, textMessage);
                        try {
                            // An empty HTTP reply counts as a connection failure; a reply that
                            // fails JSON parsing becomes PARSE_DATA_FAILED, both with a null obj.
                            if (TextUtils.isEmpty(responseMessage))
                                handler.sendMessage(Message.obtain(handler, SERVER_CONNECT_FAILED, null));
                            else
                                reciveMessage(function, responseMessage, handler);
                        } catch (JSONException e) {
                            handler.sendMessage(Message.obtain(handler, PARSE_DATA_FAILED, null));
                        }
                    } else {
                        handler.sendMessage(Message.obtain(handler, SERVER_CONNECT_FAILED, null));
                    }
                };
            }.start();
        }
    }

    /**
     * Runs one request per socket: onOpen sends the text for function, onTextMessage parses the
     * reply and disconnects, and an abnormal close is reported as SERVER_CONNECT_FAILED.
     */
    class MyHandler extends WebSocketConnectionHandler {
        Handler handler;
        private int function;

        private WebSocket webSocket;

        public MyHandler(int function, WebSocket webSocket, Handler handler) {
            this.handler = handler;
            this.function = function;
            this.webSocket = webSocket;
        }

        @Override
        public void onBinaryMessage(byte[] payload) {
            super.onBinaryMessage(payload);
        }

        @Override
        public void onClose(int code, String reason) {
            // The disconnect after a parsed reply should close normally, so no failure is posted;
            // any other close code goes to the caller as SERVER_CONNECT_FAILED with arg1 and arg2
            // set to 0.
            if (code != WebSocket.CLOSE_NORMAL) {
                LogOut.e("onClose", "onClose code=" + code + ",reason=" + reason);
                handler.sendMessage(Message.obtain(handler, SERVER_CONNECT_FAILED, 0, 0, null));
            }
            super.onClose(code, reason);
        }

        @Override
        public void onOpen() {
            onOpenToSendMessage(function, webSocket);
            super.onOpen();
        }

        @Override
        public void onRawTextMessage(byte[] payload) {
            super.onRawTextMessage(payload);
        }

        @Override
        public void onTextMessage(String payload) {
            try {
                dealMessage(function, payload, webSocket, handler);
            } catch (JSONException e) {
                // On a parse error the socket is closed here, because dealMessage's own disconnect
                // is skipped when reciveMessage throws.
                webSocket.disconnect();
                handler.sendEmptyMessage(PARSE_DATA_FAILED);
                e.printStackTrace();
            }
            super.onTextMessage(payload);
        }

    }

    /**
     * Filled by the lookup thread in getAllByName and read by the handler in getAddress; null
     * while no lookup has succeeded.
     */
    InetAddress[] inetAddresses = null;

    /**
     * Disconnects only after the reply has been posted; if parsing throws, the exception goes to
     * MyHandler.onTextMessage, which disconnects there.
     */
    public void dealMessage(int function, String textMessage, WebSocket webSocket, Handler handler) throws JSONException {
        reciveMessage(function, textMessage, handler);
        webSocket.disconnect();
    }

    /**
     * Gets the message that getAddress sends when the address search ends. It does a server lookup
     * over WebSocket, starts the P2P client, then sends the original request; the webSocket
     * argument is not stored.
     */
    class GetAddressHandler extends Handler {
        int function;
        Handler handler;

        public GetAddressHandler(int function, WebSocket webSocket, Handler handler) {
            super();
            this.function = function;
            this.handler = handler;

        }

        @Override
        public void handleMessage(Message msg) {
            LogOut.d("ipAddress", "GetAddressHandler:" + ipAddress);
            // No probe reached a server within the wait, so the request fails without opening a
            // socket.
            if (TextUtils.isEmpty(ipAddress)) {
                handler.sendEmptyMessage(SERVER_CONNECT_FAILED);
            } else {
                try {
                    WebSocket webSocket = new WebSocketConnection();

                    // The first socket always asks for the server list; its parsed reply comes to
                    // the anonymous handler below instead of to the caller.
                    webSocket.connect(ipAddress, new MyHandler(CLIENT_MESSAGE_GET_SERVER, webSocket, new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            // Failure codes from the lookup, such as SERVER_CONNECT_FAILED or
                            // PARSE_DATA_FAILED, are passed to the caller as they are.
                            if (msg.what != SERVER_RESPONSE_SUCCEED) {
                                handler.sendEmptyMessage(msg.what);
                                return;
                            }
                            ResponseServer responseServer = (ResponseServer) msg.obj;
                            // Starts the P2P client from the lookup reply; when the reply has no
                            // body it falls back to a fixed address on port 8300.
                            if (responseServer != null && responseServer.b != null) {
                                clientCore.CLTStartClient(responseServer);

                            } else {
                                clientCore.CLTStartClient("8.8.8.8", 8300);
                            }
                            // When the caller asked for the server lookup itself, this reply is
                            // the answer; otherwise a new socket sends the real request to
                            // ipAddress, which a successful lookup has just switched to the auth
                            // server's WebSocket address.
                            if (function == CLIENT_MESSAGE_GET_SERVER) {
                                handler.sendMessage(Message.obtain(handler, SERVER_RESPONSE_SUCCEED, responseServer));
                            } else {
                                WebSocket webSocket = new WebSocketConnection();
                                try {
                                    webSocket.connect(ipAddress, new MyHandler(function, webSocket, handler));
                                } catch (WebSocketException e) {
                                    LogOut.e("ClientCore_error", "WebSocket连接异常");
                                    GetAddressHandler.this.handler.sendEmptyMessage(SERVER_CONNECT_FAILED);
                                    e.printStackTrace();
                                }

                            }

                        }

                    }));

                } catch (WebSocketException e) {
                    LogOut.e("ClientCore_error", "WebSocket连接异常");
                    handler.sendEmptyMessage(SERVER_CONNECT_FAILED);
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }

    }

}
