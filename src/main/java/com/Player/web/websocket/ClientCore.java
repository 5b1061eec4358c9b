/*
 * Acts as a process-wide front end over the native stream client and the web request layer. It
 * first chooses a relay (UST) server: a record cached in shared preferences for the current day
 * and host, a freshly requested one, or a fixed fallback. It then starts the native client on a
 * single-thread executor and reports back through the caller's Handler. Device-list calls go
 * either to the web service through WebRequest or, in local-list mode, to a JSON file at
 * localFilePath that is read, edited in memory and rewritten whole. Alarm and push calls answer
 * with CLIENT_UNSUPPORT_LOCAL_PUSH when local mode is on and local push is off. setupHost or
 * setContext must run first so the host fields and the file path exist.
 */
package com.Player.web.websocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.Player.Core.PlayerClient;
import com.Player.Source.LogOut;
import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TFileListNode;
import com.Player.web.request.ConnectInfo;
import com.Player.web.request.P2pConnectInfo;
import com.Player.web.response.DevItemInfo;
import com.Player.web.response.ResponseCommon;
import com.Player.web.response.ResponseDevList;
import com.Player.web.response.ResponseDevListBody;
import com.Player.web.response.ResponseServer;
import com.Player.web.response.ResponseServerBody;
import com.alibaba.fastjson.JSON;
import com.stream.NewAllStreamParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Suppresses lint for the anonymous Handler subclasses created below and for the SimpleDateFormat
 * patterns built without an explicit Locale.
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class ClientCore {

	// Shared instance, created lazily by getInstance. The many static fields below are shared
	// process-wide no matter how many instances exist.
	static ClientCore clientCore;

	// Only stored and returned by the getter and setter below; nothing else in this class reads
	// it.
	String saveDirName = "";

	// Set whenever a relay server is chosen and read by restartClientCore. While it is empty,
	// restartClientCore runs full server discovery instead of a plain restart.
	public static String ustServerAddress = "";

	// Paired with ustServerAddress. authUstServer resets it to 8300 when neither a fresh nor a
	// cached server is available, and leaves the address as it was.
	public static int ustServerPort = 8300;

	public static int TIME_OUT = 8000;

	// Log tags used with LogOut for local-path and client-start errors.
	public final static String ERROR = "ClientCore_error";
	public final static String WebSdkApi_Error = "WebSdkApi_Error";

	public final static int LUNCH_FAILED = -1;

	// Wrapper over the native client. The constructor creates it, and createClient recreates it if
	// it is null. Every pass-through method below returns -1 or "" instead of calling it when it
	// is null.
	NewAllStreamParser Newstreamparser = null;

	// Client starts, fallbacks and connectability checks all run here. Tasks therefore run one at
	// a time in submission order, so a stop/create pair never overlaps another one from this
	// class.
	ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

	int no_login_mode = 0;

	private Context context;

	// Chooses the backend for the device-list and alarm calls. getNodeList and setLocalList set
	// it, and RelaseClient and a local logoutServer clear it.
	private boolean isLocalList = false;

	/**
	 * 本地设备列表文件路径
	 */
	public String localFilePath = "";
	
	/**
	 * 缓存本地设备列表
	 */
	public boolean isDevListCache = false;

	public final static int CLIENT_MESSAGE_VERSION = 2;
	/**
	 * 本地列表模式不支持报警推送
	 */
	public final static int CLIENT_UNSUPPORT_LOCAL_PUSH = 4;


	// IsLogin treats any non-empty value as logged in, and RelaseClient clears it. It is static,
	// so every instance sees the same session.
	public static String SESSION_ID = "";

	/**
	 * 对接用户accessId
	 */
	String aClientId;
	/**
	 * 客户自定义字段
	 */
	String aCustomFlag;
	/**
	 * 主机地址
	 */
	String aHost;
	/**
	 * 接口链接端口
	 */
	int aPort;
	/**
	 * 语言ID
	 */
	int aLangId = 0;

	// The client version and time are kept here and also handed to WebRequest.setupHost, so web
	// requests and this object use the same values.
	String aClientVer;

	String aClientTime;

	// When true, getDevState calls NewAllStreamParser.kedaOffset on each id before sending the
	// state query.
	public static boolean isKeDaDev = false;

	/**
	 * 是否使用指定的穿透服务器
	 */
	public static boolean isAppointServer;

	/**
	 * 本地列表模式是否支持报警推送
	 */
	public static boolean isSuportLocalAlarmPush;

	public static boolean isWebSocket;

	// saveModeisRun is a static flag, so building any ClientCore switches it on for every parser
	// in the process.
	public ClientCore() {
		Newstreamparser = new NewAllStreamParser();
		NewAllStreamParser.saveModeisRun = true;
	}

	/** 单实例对象 */
	public static ClientCore getInstance() {
		// The first call runs the constructor, and so the parser setup. Later calls return the
		// same object.
		if ( null == clientCore) {
			clientCore = new ClientCore();
		}
		return clientCore;
	}

	public String getSaveDirName() {
		return saveDirName;
	}

	public void setSaveDirName(String saveDirName) {
		this.saveDirName = saveDirName;
	}
	
	/**
	 * client自定义标识
	 * 
	 * @param customFlag
	 */
	public static void setClientCustomFlag(String customFlag,
			int clientMediaFlag) {
		// Both values are static on NewAllStreamParser, so they apply to every client in the
		// process whichever ClientCore calls this.
		NewAllStreamParser.CustomFlag = customFlag;
		NewAllStreamParser.clientFlagNum = clientMediaFlag;
	}
	
	public String CLTLogData(int filesize) {
		// Returns an empty string instead of log data when no parser exists.
		return Newstreamparser == null ? "" : Newstreamparser
				.CLTGetLogData( filesize);
	}

	/**
	 * 
	 * 启动客户端
	 * 
	 * @param ust_ip
	 * @param ust_port
	 * @return <pre>
	 *            1、返回为0，表示失败，
	 *        
	 *            2、其他为成功。
	 *         </pre>
	 */
	public long CLTStartClient(String ust_ip, int ust_port ) {
		// createClient destroys any running native client before creating the new one, so this is
		// also a restart.
		return createClient(ust_ip,  ust_port);
	}

	/**
	 * 
	 * 启动客户端
	 * 
	 * @return <pre>
	 *            1、返回为0，表示失败，
	 *        
	 *            2、没有ust服务器地址时返回-1，
	 *        
	 *            3、其他为成功。
	 *         </pre>
	 */
	public long CLTStartClient(ResponseServer responseServer) {
		// Returns -1 without touching the running client when the body is missing or ust_ip is
		// empty. Otherwise it restarts with the body's address and port. For example, a body whose
		// ust_ip is "" yields -1.
		return  responseServer.b != null && !TextUtils.isEmpty(responseServer.b.ust_ip) 
				? createClient(responseServer.b.ust_ip, responseServer.b.ust_port)  : -1;
	}
	
	/**
	 * 获取新的ust服务器并启动客户端，失败时使用缓存记录或局域网模式
	 */
	final void authUstServer( final Context con,  final String userName,  final Handler handler) {
		// Asks the server for a relay address, after resetting WebRequest.ipAddress to empty. The
		// caller's handler always gets one message: SERVER_RESPONSE_SUCCEED with a fresh or cached
		// ResponseServer, or SERVER_CONNECT_FAILED after the fallback start.
		WebRequest.ipAddress = "";
		// The inner handler expects msg.obj to be the ResponseServer produced by the
		// CLIENT_MESSAGE_GET_SERVER request. A null obj or a null body falls through to the cached
		// record.
		authUstServerAtUserId( userName, "", new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final ResponseServer responseServer = (ResponseServer) msg.obj;
				if (responseServer != null && responseServer.b != null) {
					ustServerAddress = responseServer.b.ust_ip;
					ustServerPort = responseServer.b.ust_port;
					// Persists the new server with today's month and day and the current host.
					// getCurrentBestServer can then reuse it for the rest of the day without
					// asking again.
					setCurrentBestServer( con, ustServerAddress,  ustServerPort);
					// The start runs on the executor, not on the handler's thread. The caller is
					// told SERVER_RESPONSE_SUCCEED even when startResult is 0; the result only
					// reaches the log.
					singleThreadExecutor.execute( new Runnable() {
						@Override
						public void run() {
							long startResult = CLTStartClient(responseServer );
							LogOut.i( "getCurrentBestServer", "获取到新的UST服务器："
									+ responseServer.b.ust_ip + ",启动客户端：" + startResult);
							handler.sendMessage(Message.obtain( handler, WebRequest.SERVER_RESPONSE_SUCCEED,
									responseServer));
						}
					});
				} else {
					// This fallback uses the stored record whatever its date or host, unlike
					// getCurrentBestServer, which checks both.
					final ResponseServer cacheResponseServer = SharedPrefsUtil
							.getLoginInfo( con, "loginInfo");
					if ( cacheResponseServer != null && cacheResponseServer.b != null) {
						ustServerAddress = cacheResponseServer.b.ust_ip;
						ustServerPort = cacheResponseServer.b.ust_port;
						singleThreadExecutor.execute( new Runnable() {
							@Override
							public void run() {
								CLTStartClient( cacheResponseServer );
								handler.sendMessage(Message.obtain(
										handler, WebRequest.SERVER_RESPONSE_SUCCEED, cacheResponseServer));
							}
						});
					} else {
						// Only the port is reset here. ustServerAddress keeps whatever value it
						// had before.
						ustServerPort = 8300;
						LogOut.e( "getCurrentBestServer",
								"获取到新的ust服务器失败,启动局域网连接，外网不可访问！！！");
						singleThreadExecutor.execute( new Runnable() {
							@Override
							public void run() {
								// Starts the client on a fixed address and port and then reports
								// SERVER_CONNECT_FAILED, so callers learn that no relay server was
								// obtained even though a client is running.
								CLTStartClient("8.8.8.8", 8300);
								handler.sendEmptyMessage(WebRequest.SERVER_CONNECT_FAILED);
							}
						});
					}
				}
				super.handleMessage(msg);
			}
		});
	}
	
	// Synchronized so that two concurrent starts cannot interleave their destroy and create steps
	// on the shared parser. It returns the native create result; per the CLTStartClient javadoc, 0
	// means failure.
	private synchronized long createClient(String UST_IP, int UST_Port) {
		CLTStopClient();
		if (Newstreamparser == null)
			Newstreamparser = new NewAllStreamParser();
		return Newstreamparser.RTS_CreateClient( UST_IP, UST_Port);
	}

	public int CLTStopClient() {
		// Returns -1 when no parser exists. Otherwise it returns the native destroy result.
		return Newstreamparser != null ? Newstreamparser.RTS_DestroyClient()
				: -1;
	}

	/** 释放客户端 */
	public void RelaseClient() {
		// Stops the native client first, then drops local mode, the web address, the post client
		// and the session. Afterwards IsLogin returns false and log writing is stopped.
		CLTStopClient();
		isLocalList = false;
		WebRequest.ipAddress = "";
		WebRequest.postClient = null;
		SESSION_ID = "";
		LogOut.stopWriteLog();
	}

	/**
	 * 获取当前ust服务器地址和web服务器地址
	 * 
	 * @return
	 */
	public String[] getCurrentServer() {
		String[] info = new String[2];
		info[0] = ustServerAddress;
		if (WebRequest.ipAddress.contains("ws://")) {
			info[1] = WebRequest.ipAddress.substring(WebRequest.ipAddress
					.indexOf("//") + 2, WebRequest.ipAddress.indexOf(":8888"));
		} else {
			info[1] = WebRequest.ipAddress;
		}
		return info;
	}

	/**
	 * 查询P2P服务器连接状态
	 */
	public int QueryP2pServerConnState() {
		// restartClientCore returns early when this yields 2 and waits two seconds before
		// restarting when it yields 1. It returns -1 when no parser exists.
		return Newstreamparser == null ? -1 : Newstreamparser .QueryP2pServerConnState();
	}

	/**
	 * 获取设备列表
	 * 
	 * @param isLocalList
	 *            是否读取本地设备列表
	 * @param parent_node_id
	 * @param start
	 * @param count
	 * @param handler
	 */
	public void getNodeList(final boolean isLocalList,
			final int parent_node_id, final int start,  final int count,
			final Handler handler) {
		// The mode is stored so that later add, modify and delete calls use the same backend as
		// this listing.
		this.isLocalList = isLocalList;
		if( isLocalList){
			// The local file is read on a new thread. The whole file is returned, not only the
			// children of parent_node_id; the parent id only decides whether isRootDir is set.
			new Thread(){
				@Override
				public void run() {
					synchronized (localFilePath) {//必须加锁，保证如果同时启动多个线程也只能顺序执行
						ResponseDevList normalUsePara = readLocalNodeList( localFilePath);
						if( normalUsePara != null && parent_node_id == 0)
							normalUsePara.isRootDir = true;
						handler.sendMessage( Message.obtain( handler, WebRequest.SERVER_RESPONSE_SUCCEED, normalUsePara));
					}
					super.run();
				}
			}.start();
		}else{
			// The cache is read on the caller's thread and posted before the web request starts.
			// The handler can therefore get two SERVER_RESPONSE_SUCCEED messages: first the cached
			// list with isDevListCache true, then the server's answer.
			if( isDevListCache ){//首先读取缓存
				 ResponseDevList normalUsePara = readLocalNodeList(  cacheListPath );
				 // The nodes check matters because readList can return null when the stored JSON
				 // parses to null. An empty cache file gives an empty list, which is still posted.
				 if( normalUsePara != null && normalUsePara.b.nodes != null ){
					 normalUsePara.isDevListCache = true;
					 if( parent_node_id == 0)
						 normalUsePara.isRootDir = true;
					 handler.sendMessage( Message.obtain( handler, WebRequest.SERVER_RESPONSE_SUCCEED, normalUsePara));
				 }
			}
			
			WebRequest webRequest = new WebRequest(this);
			webRequest.getNodeList(parent_node_id, start, count);
			webRequest.excute(WebRequest.CLIENT_MESSAGE_GET_DEV_LIST, handler);
		}
	}
	
	// Returns an empty list when the file content is empty. When fastjson parses the content to
	// null, the null is logged and returned as is.
	private List<DevItemInfo> readList( String path ){
		String listStr = FileUtils.readFile( path);
		List<DevItemInfo> devItemList = new ArrayList<DevItemInfo>();
		if( !TextUtils.isEmpty( listStr)){
			devItemList = JSON.parseArray( listStr, DevItemInfo.class);
			if( devItemList != null ){
				LogOut.d( "DevItemInfo", "DevItemInfo size:" + devItemList.size());
				for( int i = 0 ; i < devItemList.size() ; i ++ ){
		        	DevItemInfo devItemInfo = devItemList.get( i);
		        	// Derives umid (conn_mode 2) or ip (conn_mode 0) from conn_params. Other modes
		        	// keep both fields as parsed, and a node with empty conn_params is only
		        	// logged.
		        	if( !TextUtils.isEmpty( devItemInfo.conn_params)){
			        	ConnectInfo connectInfo = ConnectInfo.changetoConnectInfo( devItemInfo.conn_params );
			        	if( devItemInfo.conn_mode == 2)//UMID连接模式
							devItemInfo.umid = connectInfo.DevId;
						else if( devItemInfo.conn_mode == 0)// IP连接模式
							devItemInfo.ip = connectInfo.DevIp;
		        	}else
		        		LogOut.w( "conn_params",devItemInfo.node_name + ", conn_params is NULL，devItemInfo.node_type:" + devItemInfo.node_type);
	            }
			}else{
				LogOut.e("readLocalNodeList", "读取记录出错");
			}
		}
		return devItemList;
	}
	
	/**
	 * 获取本地列表
	 * @param srcId 父节点ID
	 * @param treeList 结果返回列表
	 * @return
	 */
	public List<TFileListNode> GetDevList( PlayerClient mPlayerClient, int srcId,  List< TFileListNode > treeList ){
		// Walks the native device list depth-first. Types 0 and 1 are added and then descended
		// into by their node id, type 2 is added as a leaf, and other types are only printed. For
		// example, root → group A (type 0) → channel c (type 2) yields [A, c]. The same list is
		// filled and returned.
		long lDevList = mPlayerClient.DevListQuery( srcId);
		if ( 0 != lDevList ){
			Log.d("GetOldVersionLocalDevList", "GetOldVersionLocalDevList LocalDeviceList:" + lDevList );
			Log.d("GetOldVersionLocalDevList", "GetOldVersionLocalDevList DevListMoveFirst:" + mPlayerClient.DevListMoveFirst( lDevList ) );
			TFileListNode tmpFileListNode;
			while ( null != (tmpFileListNode = mPlayerClient .DevListGetNextNode(lDevList)) ){
				Log.d("GetOldVersionLocalDevList", "GetOldVersionLocalDevList DevListGetNextNode:" + tmpFileListNode.sNodeName );
				// Nodes found directly under the root get parent id 0, whatever the native layer
				// reported.
				if( srcId == 0 )
					tmpFileListNode.dwParentNodeId = 0;
				switch (tmpFileListNode.iNodeType) {
				case 0:
				case 1:
					treeList.add( tmpFileListNode  );
					// The recursion opens and releases its own list handle while this level's
					// handle is still open.
					GetDevList(  mPlayerClient, tmpFileListNode.dwNodeId, treeList);
					break;
				case 2:
					treeList.add(tmpFileListNode );
					break;
				default:
					System.out.println("其他类型的节点");
				}
			}

			// Released only when the query returned a non-zero handle. A 0 handle skips both the
			// walk and the release.
			mPlayerClient.DevListRelease(lDevList);
		}

		return treeList;
	}

	/**
	 * 将旧版本本地节点转换为设备列表，并写入本地设备列表文件
	 * @param mPlayerClient
	 * @param nodeList
	 * @return
	 */
	private ResponseDevList getLocalDevParaList( PlayerClient mPlayerClient, List<TFileListNode> nodeList ){
		// Converts each node through QueryDevNodeInfo. Nodes whose info is null are logged and
		// left out. iChNo is passed as both the channel count and the channel number.
		Log.d("GetOldVersionLocalDevList", "NodeList.size():" + nodeList.size());
		List<DevItemInfo> devItemInfos = new ArrayList<DevItemInfo>();
		for( int i = 0 ; i < nodeList.size() ; i++ ){
			TFileListNode tmpFileListNode = nodeList.get( i);
			TDevNodeInfor info = mPlayerClient.QueryDevNodeInfo( tmpFileListNode);
			Log.d("GetOldVersionLocalDevList", "TFileListNode.sNodeName:" + tmpFileListNode.sNodeName
					+ ",tmpFileListNode.iNodeType:" + tmpFileListNode.iNodeType);
			if( info != null ){
				Log.d("GetOldVersionLocalDevList", "TFileListNode.sNodeName:" + tmpFileListNode.sNodeName
						+ ",info.pDevId:" + info.pDevId + ",tmpFileListNode.dwNodeId:" + tmpFileListNode.dwNodeId
						+ ",tmpFileListNode.iConnMode:" + tmpFileListNode.iConnMode);
				// The arguments follow the same order addNodeInfo uses: name, parent, type,
				// connection mode, vendor, node id, device id, address, port, user, password,
				// channel count, channel number, stream, custom field.
				devItemInfos.add( FileUtils.toDevItemInfo(
						tmpFileListNode.sNodeName,
						tmpFileListNode.dwParentNodeId,
						tmpFileListNode.iNodeType,
						info.iConnMode,
						info.dwVendorId,
						tmpFileListNode.dwNodeId,
						info.pDevId,
						info.pAddress,
						info.devport,
						info.pDevUser,
						info.pDevPwd,
						info.iChNo,
						info.iChNo,
						info.streamtype,
						""
				));
			}else{
				Log.e("GetOldVersionLocalDevList", "获取参数错误");
			}
		}
		Log.d("GetOldVersionLocalDevList", "devItemInfos.size():" + devItemInfos.size());
		ResponseDevList normalUsePara = new ResponseDevList();
		Header header = new Header();
		header.e = WebRequest.SERVER_RESPONSE_SUCCEED;
		ResponseDevListBody b = new ResponseDevListBody();
		b.nodes = devItemInfos;
		normalUsePara.b = b;
		normalUsePara.h = header;
		// The local file is rewritten only when at least one node converted. With none, the file
		// stays as it was, but an empty success response is still returned.
		if( devItemInfos.size() > 0 ){
			LogOut.d( "writeLocalNodeList", "writeLocalNodeList:" + writeLocalNodeList( localFilePath, devItemInfos));
		}
		return normalUsePara;
	}
	
	/**
	 * 读取本地设备列表
	 * @param filePath
	 * @return
	 */
	public ResponseDevList readLocalNodeList( String filePath){
		// Wraps the file content in a success envelope even when the file is empty, so callers see
		// an empty node list rather than an error.
		ResponseDevList normalUsePara = new ResponseDevList(); 
		Header header = new Header();
		header.e = WebRequest.SERVER_RESPONSE_SUCCEED;
		ResponseDevListBody b = new ResponseDevListBody();
		b.nodes = readList( filePath );
		normalUsePara.b = b ;
		normalUsePara.h = header;
		return normalUsePara;
	}

	/**
	 * 添加设备
	 * 
	 * @param node_name
	 * @param parent_node_id
	 * @param node_type
	 * @param conn_mode
	 * @param vender_id
	 * @param dev_id
	 * @param ip
	 * @param port
	 * @param user
	 * @param passwd
	 * @param dev_ch_num
	 * @param dev_ch_no
	 * @param streamType
	 * @param handler
	 */
	public void addNodeInfo(final String node_name, final int parent_node_id,
			final int node_type, final int conn_mode, final int vender_id,
			final String dev_id, final String ip, final int port,
			final String user, final String passwd, final int dev_ch_num,
			final int dev_ch_no, final int streamType, final Handler handler) {
		// Delegates to the full addNodeInfo with an empty custom_param.
		addNodeInfo(node_name, parent_node_id, node_type, conn_mode,
				vender_id, dev_id, ip, port, user, passwd,
				dev_ch_num, dev_ch_no, streamType, "", handler);
	}

	/**
	 * 设备列表批量增加设备用户名密码
	 * 
	 * @param infos
	 */
	public void alarmSettings(final P2pConnectInfo[] infos) {
		// Forwards to the static WebRequest.alarmSettings; no instance state of this class is
		// involved.
		WebRequest.alarmSettings(infos);
	}

	/**
	 * 修改设备
	 * 
	 * @param node_id
	 * @param node_name
	 * @param parent_node_id
	 * @param node_type
	 * @param conn_mode
	 * @param dev_id
	 * @param ip
	 * @param vender_id
	 * @param dev_user
	 * @param dev_pwd
	 * @param dev_ch_num
	 * @param streamType
	 * @param handler
	 */
	public void modifyNodeInfo(  String node_id, String node_name,  int parent_node_id,  int node_type,
             int conn_mode,  String dev_id,  String ip,  int vender_id,
             String dev_user, String dev_pwd, int dev_ch_num, int streamType, Handler handler) {
		// Delegates to the full modifyNodeInfo with an empty custom_param.
		modifyNodeInfo( node_id, node_name, parent_node_id, node_type, conn_mode, dev_id, ip, vender_id,
				 dev_user, dev_pwd, dev_ch_num, streamType, "", handler);
	}

	/**
	 * 删除设备
	 * 
	 * @param node_id
	 * @param parent_node_id
	 * @param node_type
	 * @param handler
	 */
	public void deleteNodeInfo(String node_id, int parent_node_id,
			int node_type, final Handler handler) {
		// In local mode the node and its direct children are removed from the file. Before the
		// rewrite, the children's connection infos are submitted and a subscription request is
		// issued. In server mode a delete request is sent instead.
		final WebRequest webRequest = new WebRequest(this);
		if( isLocalList ){
			if( TextUtils.isEmpty( localFilePath ) ) {
				handler.sendEmptyMessage(WebRequest.LOCAL_DEV_CACHE_PATH_NULL);
				LogOut.e( ERROR, "本地设备列表缓存路径为空，请重新初始化客户端" );
				return;
			}
			List<DevItemInfo> readFile = readList( localFilePath);
			List<DevItemInfo> temp = new ArrayList<DevItemInfo>();
			List<DevItemInfo> devChList = new ArrayList<DevItemInfo>();
			for (int j = 0; j < readFile.size(); j++) {
				DevItemInfo devItemInfo = readFile.get(j);
				// Ids are compared as strings, so node_id "123" matches a stored node_id of 123.
				// Only direct children match through parent_node_id; grandchildren are kept.
				if (String.valueOf(devItemInfo.node_id).equals(node_id)) {
					temp.add(devItemInfo);
				}else if (String.valueOf(devItemInfo.parent_node_id).equals(node_id)) {
					temp.add(devItemInfo);
					devChList.add( devItemInfo );
				}
			}

			int[] typeArr = new int[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 22 };

			// Only child entries (temp also holds the node itself) become P2pConnectInfo entries.
			// A node without children yields a zero-length array.
			P2pConnectInfo[] reqInfo = new P2pConnectInfo[ devChList.size() ];
			for( int i = 0 ; i < devChList.size() ; i++ ){
				DevItemInfo devItemInfo = devChList.get( i);
				P2pConnectInfo info = new P2pConnectInfo();
				info.umid = devItemInfo.umid;
				info.user = devItemInfo.dev_user;
				info.passwd = devItemInfo.dev_passaword;
				info.dev_name = devItemInfo.node_name;
				info.dev_id = devItemInfo.dev_id;
				info.channel = devItemInfo.dev_ch_no;
				reqInfo[i] = info;
			}
			//批量删除报警订阅
			alarmSettings( reqInfo );
			// This runs with local mode on, so it only reaches the server when
			// isSuportLocalAlarmPush is true. Either way its result goes to a new Handler, not to
			// the caller.
			alarmSettings( 2, "", typeArr, new Handler(), "");
			
			// removeAll works here because temp holds the very instances taken from readFile.
			readFile.removeAll( temp );
			// Both outcomes send 200. Success carries a ResponseCommon, and a failed write
			// carries a null obj, so callers must check obj.
			if( writeLocalNodeList(  localFilePath, readFile ) ){
				ResponseCommon commonResponse = new ResponseCommon();
				Header header = new Header();
				header.e = WebRequest.SERVER_RESPONSE_SUCCEED;
				commonResponse.h = header;
				handler.sendMessage(Message.obtain(handler, WebRequest.SERVER_RESPONSE_SUCCEED, commonResponse));
			}else
				handler.sendEmptyMessage(WebRequest.SERVER_RESPONSE_SUCCEED);
		}else{
			webRequest.deleteNodeInfo(node_id, parent_node_id, node_type);
			webRequest.excute(WebRequest.CLIENT_MESSAGE_DELETE_DEV, handler);
		}
	}

	/**
	 * 重置设备通道数量
	 * @param node_id
	 * @param dev_id
	 * @param channel
	 * @param handler
	 */
	public void modifyDevNum(String node_id, String dev_id, int channel, final Handler handler) {
		// In local mode the device's channel children are trimmed or extended to match the new
		// count and the file is rewritten. A missing node, or a node whose type is not 1, gets
		// message -103.
		WebRequest webRequest = new WebRequest(this);
		if( isLocalList ){
			if( TextUtils.isEmpty( localFilePath ) ) {
				handler.sendEmptyMessage(WebRequest.LOCAL_DEV_CACHE_PATH_NULL);
				LogOut.e( ERROR, "本地设备列表缓存路径为空，请重新初始化客户端" );
				return;
			}
			List<DevItemInfo> readFile = readList( localFilePath);
			DevItemInfo devItemInfo = null;
			int index = 0 ;
			for (int j = 0; j < readFile.size(); j++) {
				DevItemInfo item = readFile.get(j);
				if ( String.valueOf(item.node_id).equals(node_id)) {
					devItemInfo = item;
					index = j;
					break;
				}
			}
			if( devItemInfo == null ){
				handler.sendEmptyMessage( -103);
				return;
			}
			if( devItemInfo.node_type != 1 ){
				LogOut.e( "modifyDevNum", "修改的不是设备节点");
				handler.sendEmptyMessage( -103);
				return;
			}
			
			// An unchanged count is only logged. The code below still runs, and the file is
			// rewritten.
			if( devItemInfo.dev_ch_num == channel ){
				LogOut.w("modifyDevNum", "设备通道数已经是" + channel);
			}

			// Shrinking removes children whose dev_ch_no is at or above the new count. For
			// example, going from 8 to 4 removes channel numbers 4 to 7.
			if( devItemInfo.dev_ch_num > channel  ){
				List<DevItemInfo> temp = new ArrayList<DevItemInfo>();
				for (int j = 0; j < readFile.size(); j++) {
					DevItemInfo info = readFile.get(j);
					if (String.valueOf(info.parent_node_id).equals(node_id)) {
						if( info.dev_ch_no >= channel ){
							temp.add(info);
						}
					}
				}

				readFile.removeAll( temp);
			}else if( devItemInfo.dev_ch_num < channel){
				List<DevItemInfo> temp = new ArrayList<DevItemInfo>();
				for( int i = devItemInfo.dev_ch_num ; i < channel ; i++ ){
					// The port, user, password and stream number for each new child are copied
					// from the device's stored conn_params.
					ConnectInfo fromJSON = ConnectInfo.changetoConnectInfo( devItemInfo.conn_params );
					DevItemInfo chInfo = FileUtils.toDevItemInfo(
							devItemInfo.node_name + " " + String.valueOf( i + 1),
							devItemInfo.node_id,
							2,
							devItemInfo.conn_mode,
							devItemInfo.vendor_id,
							0,
							devItemInfo.umid,
							devItemInfo.ip,
							fromJSON.DevPort,
							fromJSON.DevUserName,
							fromJSON.DevUserPwd,
							i,
							i,
							fromJSON.DevStreamNo,
							devItemInfo.custom_param
					);
					// The encrypted id is computed from chInfo's node_id as it stands now, before
					// the loop below assigns ids to nodes that still have 0.
					chInfo.dev_id = encryptDevId( String.valueOf( chInfo.node_id), devItemInfo.umid, i );
					temp.add(chInfo);
				}

				readFile.addAll( index + devItemInfo.dev_ch_num + 1, temp);
			}
			// The stored count is updated even when it did not change.
			devItemInfo.dev_ch_num = channel;
			
			//为新增的通道节点分配节点id
			for( int i = 0 ; i < readFile.size() ; i ++){
				DevItemInfo fileNode = readFile.get( i);
				if( fileNode.node_id == 0 ){
					int nodeId = (int) ( System.currentTimeMillis() % Integer.MAX_VALUE ) + i;
					Log.d("currentTimeMillis", "PlayNode.dwNodeId" + nodeId);
					fileNode.node_id = nodeId;
				}
			}
			
			
			if( writeLocalNodeList(  localFilePath, readFile ) ){
				ResponseCommon commonResponse = new ResponseCommon();
				Header header = new Header();
				header.e = WebRequest.SERVER_RESPONSE_SUCCEED;
				commonResponse.h = header;
				handler.sendMessage(Message.obtain(handler, WebRequest.SERVER_RESPONSE_SUCCEED, commonResponse));
			}else
				handler.sendEmptyMessage(WebRequest.SERVER_RESPONSE_SUCCEED);
		}else{
			webRequest.modifyDevNum( node_id, dev_id, channel );
			webRequest.excute( WebRequest.CLIENT_MESSAGE_MODIFY_DEV_NUM, handler );
		}
	}

	/**
	 * 加密设备ID
	 * 
	 * @param id
	 * @return
	 */
	public String encryptDevId(String id, String user, int ch) {
		// Uses aCustomFlag and aClientId from setupHost, so setupHost must run before any device
		// id is encrypted.
		return AesEncryptionUtil.encryptDevId(aCustomFlag, 3, aClientId, id,
				user, ch);
	}

	public void setupHost(final Context con,  final String host,
			 final int port,  final String clientId,  final int langId,
			 final String customFlag,  final String clientVer,
			 final String clientTime ) {
		// setContext runs first so localFilePath is set. The host fields are then mirrored into
		// WebRequest. Two particular host strings also set vendor flags on NewAllStreamParser; any
		// other host leaves those flags as they were.
		setContext(con);
		this.aHost = host;
		this.aPort = port;
		this.aClientId = clientId;
		this.aLangId = langId;
		this.aCustomFlag = customFlag;
		this.aClientVer = clientVer;
		this.aClientTime = clientTime;
		WebRequest.setupHost(host, port, clientId, langId, customFlag,
				clientVer, clientTime);
		LogOut.d( "setupHost", "setupHost:" + host);
		if( "v4.api.umeye.com".equals( host)){
			LogOut.d("sDevVendorFlag", "sDevVendorFlag: hzts");
			NewAllStreamParser.sDevVendorFlag = "hzts";
		}else if( "api.qvcloud.net".equals(host) ){
			LogOut.d("sDevVendorFlag", "sDevVendorFlag: tdks");
			NewAllStreamParser.SetVendorClientFlag( "tdks", "tiandikuanshi");
		}
	}

	// Switches the backend for later device and alarm calls without touching any list.
	public void setLocalList( boolean isLocalList ){
		this.isLocalList = isLocalList;
	}
	
	public boolean isLocalList(){
		return isLocalList;
	}

	/**
	 * 查询设备在线状态
	 * 
	 * @param dev_ids
	 * @param handler
	 */
	public void getDevState( final List<String> dev_ids, final Handler handler) {
		final WebRequest webRequest = new WebRequest(this);
		// With isKeDaDev set, each id is first passed to kedaOffset. A null list skips that step
		// but is still handed to the request.
		if( isKeDaDev && dev_ids != null )
			for( String devId : dev_ids )
				NewAllStreamParser.kedaOffset( devId);
		webRequest.getDevState(dev_ids);
		webRequest.excute(WebRequest.CLIENT_MESSAGE_QUERY_DEV_STATE, handler);
	}

	/**
	 * 查询设备在线状态
	 * 
	 * @param type
	 * @param dev_ids
	 * @param handler
	 */
	public void getDevState(int type, final List<String> dev_ids,
			final Handler handler) {
		// Uses a different request id from the single-argument variant, and never applies
		// kedaOffset.
		final WebRequest webRequest = new WebRequest(this);
		webRequest.getDevState(type, dev_ids);
		webRequest.excute(WebRequest.CLIENT_MESSAGE_QUERY_DEV_STATE1, handler);
	}

	/** 重启客户端 */
	public void restartClientCore( final Context con) {
		// Does nothing when no parser exists or the state is 2. With a known address it restarts
		// on the executor, sleeping two seconds first when the state is 1. Without one it runs
		// discovery with a new Handler, so the outcome is not delivered to anyone.
		if( Newstreamparser != null ){//防止未启动情况下重连
			if( QueryP2pServerConnState() == 2 )
				return;
			if( !TextUtils.isEmpty( ustServerAddress) ){
				 singleThreadExecutor.execute(new Runnable() {
						@Override
						public void run() {
							if( QueryP2pServerConnState() == 1){
								try {
									Thread.sleep( 2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							CLTStartClient( ustServerAddress, ustServerPort);
						}
				 });
			}else{
				getCurrentBestServer( con, new Handler());
			}
		}
	}

	/**
	 * 设置设备报警订阅
	 */
	public void alarmSettings(final int subscribe_type, final String dev_id,
			final int[] channels, final Handler handler, final String... logos) {
		// Like every gated alarm call below, local mode without local push support answers
		// CLIENT_UNSUPPORT_LOCAL_PUSH as an empty message and sends no request.
		final WebRequest webRequest = new WebRequest(this);
		if( !isSuportLocalAlarmPush && isLocalList ){
			handler.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
		}else{
		webRequest.alarmSettings(subscribe_type, dev_id, channels, logos);
		webRequest.excute(WebRequest.CLIENT_MESSAGE_ALARM_SETTINGS, handler);
		}
	}

	/**
	 * 设置设备报警订阅，同时提交设备连接信息
	 */
	public void alarmSettings(final int subscribe_type, final String dev_id,
			final int[] channels, final Handler handler, final P2pConnectInfo[] infos, final String... logos) {
		// The connection infos are handed to WebRequest before the subscription request is built,
		// so they are in place when that request runs.
		final WebRequest webRequest = new WebRequest(this);
		if( !isSuportLocalAlarmPush && isLocalList ){
			handler.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
		}else{
			WebRequest.alarmSettings(infos);
			webRequest.alarmSettings(subscribe_type, dev_id, channels, logos);
			webRequest.excute(WebRequest.CLIENT_MESSAGE_ALARM_SETTINGS, handler);
		}
	}

	/**
	 * 设置设备报警订阅
	 */
	public void alarmSettingsEx(final int alarm_class,  final String dev_id,
			final int[] channel_ids, final int flag,  final Handler handle, final String... alarm_types) {
		// Uses the same request id as alarmSettings, but builds the body through alarmSettingsEx
		// with a class, a flag and type strings.
		final WebRequest webRequest = new WebRequest(this);
		if( !isSuportLocalAlarmPush && isLocalList ){
			handle.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
		}else{
			webRequest.alarmSettingsEx(alarm_class, dev_id, channel_ids, flag, alarm_types);
			webRequest.excute(WebRequest.CLIENT_MESSAGE_ALARM_SETTINGS, handle);
		}
	}
	
	// Queries subscriptions for one device. The array overload below queries several.
	public void queryAlarmSettings( final String dev_id, Handler handle) {
		final WebRequest webRequest = new WebRequest(this);
		if( !isSuportLocalAlarmPush && isLocalList ){
			handle.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
		}else{
			webRequest.queryAlarmSettings(  dev_id);
			webRequest.excute( WebRequest.CLIENT_MESSAGE_QUERY_ALARM_SETTINGS, handle);
		}
	}
	
	/**
	 * 批量查询设备告警订阅
	 */
	public void queryAlarmSettings( final String[] dev_ids, Handler handle) {
		final WebRequest webRequest = new WebRequest(this);
		if( !isSuportLocalAlarmPush && isLocalList ){
			handle.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
		}else{
			webRequest.queryAlarmSettings( dev_ids );
			webRequest.excute( WebRequest.CLIENT_MESSAGE_QUERY_ALARM_SETTINGS, handle);
		}
	}

	/** 删除所有消息列表内容 */
	public void deleteAllAlarm( String dev_id, String dev_ch_num, String dev_stream,  int[] channel_id, String alarm_type, String alarm_level, Handler handle) {
		// Deletes by device and filters. alarm_ids is passed as null here, while
		// deleteAlarm(String[], Handler) passes only ids.
		final WebRequest webRequest = new WebRequest(this);
		if( !isSuportLocalAlarmPush && isLocalList ){
			handle.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
		}else{
		webRequest.deleteAlarm( dev_id, null, dev_ch_num, dev_stream, channel_id, alarm_type, alarm_level);
		webRequest.excute(WebRequest.CLIENT_MESSAGE_DELETE_ALARM_LIST, handle);
		}
	}
	
	/**
	  * 通过alarmIds 删除指定消息列表内容
	  * 
	  * @param alarm_ids 报警ID列表
	  * @param handle
	  */
	 public void   deleteAlarm(String[] alarm_ids, Handler handle) {
		final WebRequest webRequest = new WebRequest(this);
		if( !isSuportLocalAlarmPush && isLocalList ){
			handle.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
		}else{
			webRequest.deleteAlarm(null, alarm_ids, null, null, null, null, null);
			webRequest.excute(WebRequest.CLIENT_MESSAGE_DELETE_ALARM_LIST, handle);
		}
	 }

	 public void   deleteAllAlarm( Handler handle) {
		final WebRequest webRequest = new WebRequest(this);
		if( !isSuportLocalAlarmPush && isLocalList ){
			handle.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
		}else{
			// Every filter is passed as null, which is what sets this apart from the filtered
			// overloads.
			webRequest.deleteAlarm( null, null, null, null, null, null, null);
			webRequest.excute(WebRequest.CLIENT_MESSAGE_DELETE_ALARM_LIST, handle);
		}
	 }
	 
	 
	 	/**
		 * 删除报警
		 * 
		 * @param dev_id
		 *            设备id
		 */
		public void deleteAlarm(final String dev_id, final Handler handle) {
			// Deletes alarms for one device id, with every other filter null.
			final WebRequest webRequest = new WebRequest(this);
			if( !isSuportLocalAlarmPush && isLocalList ){
				handle.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
			}else{
			webRequest.deleteAlarm(dev_id, null, null, null, null, null, null);
			webRequest.excute(WebRequest.CLIENT_MESSAGE_DELETE_ALARM_LIST, handle);
			}
		}
		
		public void queryAlarm(final int start, final int limit,
				final String dev_id,  final String start_time,  final int[] channel_ids,
				final String alarm_type,  final String alarm_level,  final Handler handle) {
			// Unlike the other alarm calls, this query has no local-mode gate and always sends a
			// request.
			final WebRequest webRequest = new WebRequest(this);
			webRequest.queryAlarm(start, limit, "alarm_time",  dev_id, start_time,
					channel_ids, alarm_type, alarm_level);
			webRequest.excute(WebRequest.CLIENT_MESSAGE_QUERY_ALARM_LIST, handle);
		}
	
	public void queryAlarmList(final Handler handle) {
		final WebRequest webRequest = new WebRequest(this);
		if( !isSuportLocalAlarmPush && isLocalList ){
			handle.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
		}else{
		// Start and limit are both 0, and every filter is null. The string overload below differs
		// only by the alarm type filter.
		webRequest.queryAlarm(0, 0, "alarm_time", null, null, null, null, null);
		webRequest.excute(WebRequest.CLIENT_MESSAGE_QUERY_ALARM_LIST, handle);
		}
	}
	
	public void queryAlarmList( String alarm_type, final Handler handle) {
		final WebRequest webRequest = new WebRequest(this);
		if( !isSuportLocalAlarmPush && isLocalList ){
			handle.sendEmptyMessage( CLIENT_UNSUPPORT_LOCAL_PUSH);
		}else{
			webRequest.queryAlarm(0, 0, "alarm_time", null, null, null, alarm_type, null);
			webRequest.excute(WebRequest.CLIENT_MESSAGE_QUERY_ALARM_LIST, handle);
		}
	}

	/** 预载设备 */
	public @SuppressWarnings("unused")
	void preConnectDev( List<DevItemInfo> dronNodes, final int preConnCount ) {
		// Collects up to preConnCount conn_params from UMID-mode nodes: device nodes (type 1) and
		// channel nodes under the root. It then starts one PreConnectDevThread per non-empty
		// entry. For example, preConnCount 3 with five qualifying nodes stops after the third.
		String preConnectSignArr[] = new String[preConnCount];
		if (dronNodes != null) {
			int count = 0;
			for (int i = 0; i < dronNodes.size(); i++) {
				DevItemInfo dronNode = dronNodes.get(i);

				if (dronNode.conn_mode == 2) {
					if (dronNode.node_type == 1) {// 设备节点
						preConnectSignArr[count] = dronNode.conn_params;
						// The limit is checked before count is incremented, so the loop stops once
						// the last array slot is written.
						if (count == preConnCount - 1) {
							break;
						}
						count++;
					} else if( dronNode.node_type == 2 && dronNode.parent_node_id == 0 ){//虚拟设备有内容的通道节点
						preConnectSignArr[count] = dronNode.conn_params;
						if (count == preConnCount - 1) {
							break;
						}
						count++;
					}
				}
			}
			for (int i = 0; i < preConnectSignArr.length; i++) {
				// Entries at index 10 or above are never started, so at most ten threads run
				// however large preConnCount is.
				if (!TextUtils.isEmpty(preConnectSignArr[i]) && i < 10) {
					Thread th = new PreConnectDevThread(
							preConnectSignArr[i]);
					th.start();
				}
			}
		}
	}

	/**
	 * 设置设备连接超时
	 * 
	 * @param timeOut
	 *            超时时间
	 */
	public int SetDevP2pConnTimeout(final int timeOut) {
		// Passes the timeout to the native client. It returns -1 when no parser exists.
		return Newstreamparser != null ? Newstreamparser
				.SetDevP2pConnTimeout(timeOut) : -1;
	}

	
	/**
	 * 用户注册接口
	 * 
	 * @param user_name
	 *            用户名
	 * @param password
	 *            密码
	 * @param email
	 *            邮箱
	 * @param mobile
	 *            手机号码
	 * @param verify_code
	 *            短信验证码
	 * @param mobile_area
	 *            手机归属地区号
	 * @param oauthType
	 * @param aLangId
	 *            语言ID
	 */
	public void registeredUser( final String user_name, final String password, final String email,
						 final String mobile, final String verify_code, final String mobile_area, final int oauthType, final int aLangId, final Handler handler) {
		// aLangId is static on WebRequest, so the language set here also applies to every later
		// request.
		WebRequest.aLangId = aLangId;
		registeredUser( user_name,  password,  email, mobile,  verify_code,  mobile_area, oauthType,  handler);
	}

	/**
	 * 用户注册接口
	 * 
	 * @param user_name
	 *            用户名
	 * @param password
	 *            密码
	 * @param email
	 *            邮箱
	 * @param mobile
	 *            手机号码
	 * @param verify_code
	 *            短信验证码
	 * @param mobile_area
	 *            手机归属地区号
	 * @param oauthType
	 * @param handler
	 */
	public void registeredUser(final String user_name, final String password, final String email,
			final String mobile, final String verify_code, final String mobile_area, final int oauthType,
			final Handler handler) {
		final WebRequest webRequest = new WebRequest( this);
		// User name, password and email are required. Any empty one is logged and answered with
		// message 0, and no request is sent. Mobile, code and area are not checked.
		if (TextUtils.isEmpty( user_name)) {
			LogOut.e( ERROR, "用户名为空");
			handler.sendEmptyMessage( 0);
			return;
		}
		if (TextUtils.isEmpty( password)) {
			LogOut.e( ERROR, "密码为空");
			handler.sendEmptyMessage( 0);
			return;
		}
		if (TextUtils.isEmpty( email)) {
			LogOut.e( ERROR, "邮箱为空");
			handler.sendEmptyMessage( 0);
			return;
		}
		webRequest.registeredUser( user_name, password, email, mobile, verify_code, mobile_area, oauthType, handler);
	}

	/**
	 * 用户登录接口 发送用户名密码登陆。
	 * 
	 * @param con
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @param handle
	 */
	public void loginServerAtUserId(Context con, String username, String password,
			Handler handle) {
		// In local mode without local push support, success is faked with isLocalLogin true and no
		// network call, and cacheListPath is left unchanged.
		final WebRequest webRequest = new WebRequest(this);
		this.context = con;
		if( !isSuportLocalAlarmPush && isLocalList ){
			ResponseCommon normalUsePara = new ResponseCommon(); 
			Header header = normalUsePara.h = new Header();
			normalUsePara.isLocalLogin = true;
			header.e = WebRequest.SERVER_RESPONSE_SUCCEED;
			handle.sendMessage(Message.obtain(handle, WebRequest.SERVER_RESPONSE_SUCCEED, normalUsePara));
		}else{
		webRequest.loginServerAtUserId( con, isLocalList, username, password,handle);
		// Builds the per-host, per-user cache file path that getNodeList reads when isDevListCache
		// is set. For example, package "a.b", host "h" and user "u" give
		// "//data//data//a.b//devlisthu.data".
		cacheListPath = "//data//data//" + con.getPackageName() + "//devlist" + aHost + username + ".data";
		}
	}

	// Stays empty until a server-mode login sets it.
	public String cacheListPath = "";
	
	/**
	 * 作用：用于修改用户登录密码。 需要传入Session ID标识用户
	 * 
	 * @param old
	 *            :登录密码的原密码
	 * @param password
	 *            :设置的新登陆密码
	 */
	public void modifyUserPassword(final String old, final String password,
			final Handler handle) {
		final WebRequest webRequest = new WebRequest( this);
		// Old and new passwords are sent for the session user; the overload below also names the
		// account.
		webRequest.modifyUserPassword( old, password);
		webRequest.excute(WebRequest.CLIENT_MESSAGE_MODIFY_PAWSSWORD, handle);
	}

	/**
	 * 作用：用于修改用户登录密码。 需要传入Session ID标识用户
	 * 
	 * @param user_account
	 *            :用户的账号
	 * @param old_password
	 *            :登录密码的原密码
	 * @param new_password
	 *            :设置的新登陆密码
	 */
	public void modifyUserPassword(final String user_account,
			final String old_password,  final String new_password,
			final Handler handle) {
		final WebRequest webRequest = new WebRequest( this);
		webRequest.modifyUserPassword( user_account, old_password, new_password);
		webRequest.excute( WebRequest.CLIENT_MESSAGE_MODIFY_PAWSSWORD, handle);
	}

	/**
	 * 重置用户密码
	 * 
	 * @param user_name
	 * @param oauthType
	 * @param handle
	 */
	public void resetUserPassword( final String user_name,
			final int oauthType,  final Handler handle) {
		final WebRequest webRequest = new WebRequest( this);
		// Sends a reset request for the named user with the given oauthType.
		webRequest.resetUserPassword(user_name, oauthType);
		webRequest.excute(WebRequest.CLIENT_MESSAGE_RESET_PAWSSWORD, handle);
	}

	/** 查询用户信息 */
	public void queryUserInfo(Context con, String umid, Handler handle) {
		// The context and handler go straight to WebRequest.queryUserInfo, which sends the reply
		// itself.
		new WebRequest( this).queryUserInfo( con, umid, handle);
	}

	/**
	 * 注销服务器
	 * 
	 * @param oauthType
	 * @param handler
	 */
	public void logoutServer(final int oauthType, final Handler handler) {
		final WebRequest webRequest = new WebRequest( this);
		// A local-mode logout sends a success envelope without contacting the server and then
		// leaves local mode.
		if( isLocalList ){
			ResponseCommon normalUsePara = new ResponseCommon(); 
			Header header = normalUsePara.h = new Header();
			header.e = WebRequest.SERVER_RESPONSE_SUCCEED;
			handler.sendMessage(Message.obtain(handler, WebRequest.SERVER_RESPONSE_SUCCEED, normalUsePara));
			isLocalList = false;
		}else{
		webRequest.logoutServer( oauthType);
		webRequest.excute(WebRequest.CLIENT_MESSAGE_LOGOUT, handler);
		}
	}

	/**
	 * 获取认证服务器ip和端口
	 * 
	 * @param userName
	 *            用户名
	 * @param ipaddrs
	 * @param handler
	 */
	public void authUstServerAtUserId( String userName, String ipaddrs,
			Handler handler) {
		final WebRequest webRequest = new WebRequest( this);
		// authUstServer relies on this reply carrying a ResponseServer as msg.obj.
		webRequest.excute( WebRequest.CLIENT_MESSAGE_GET_SERVER, handler );
	}

	/**
	 * 获取服务器列表
	 * 
	 * @param handler
	 */
	public void getServerList( final Handler handler) {
		final WebRequest webRequest = new WebRequest( this);
		webRequest.excute( WebRequest.CLIENT_MESSAGE_GET_SERVER_LIST, handler);
	}

	public boolean IsLogin() {
		// Only the static SESSION_ID is checked, so the answer is shared by every instance.
		return !TextUtils.isEmpty( SESSION_ID ) ?  true : false;
	}

	/**
	 * 设置Token
	 * 
	 * @param token
	 */
	public void setPushToken(String token) {
		WebRequest.setPushToken(token);
	}

	/**
	 * 添加手机推送
	 * 
	 * @param devId
	 * @param channel_id
	 * @param alarm_type
	 */
	public void setUserPush( int action, int alarm_class, String devId, int channel_id, int alarm_type, String userId, final Handler handler){
		// Delegates with a null phone model and a null version code.
		setUserPush( action,alarm_class, devId, channel_id, alarm_type, null, null, userId, handler);
	}
	
	/**
	 * 添加手机推送
	 * 
	 * @param devId
	 * @param channel_id
	 * @param alarm_type
	 * @param handler
	 */
	public void setUserPush(  int action, int alarm_class, String devId,  int channel_id, int alarm_type, String phone_model,  String version_code, String userId,  final Handler handler) {
		final WebRequest webRequest = new WebRequest( this);
		// Unlike the other gates, this one attaches a ResponseCommon whose header e is also
		// CLIENT_UNSUPPORT_LOCAL_PUSH.
		if( !isSuportLocalAlarmPush && isLocalList ){
			ResponseCommon normalUsePara = new ResponseCommon(); 
			normalUsePara.h = new Header();
			normalUsePara.h.e = CLIENT_UNSUPPORT_LOCAL_PUSH;
			handler.sendMessage(Message.obtain(handler, CLIENT_UNSUPPORT_LOCAL_PUSH, normalUsePara));
		}else{
		webRequest.setUserPush( action, alarm_class, devId, channel_id, alarm_type, phone_model, version_code, userId);
		webRequest.excute(WebRequest.CLIENT_MESSAGE_PUSH_SETTINGS, handler);
		}
	}

	/** 用户信息 */
	public void queryInfomation( final Handler handle) {
		// This and the four getters below send a bare request id and let WebRequest deliver the
		// reply to the handler.
		new WebRequest( this).excute(WebRequest.CLIENT_MESSAGE_QUERY_INFOMATION, handle);
	}
	
	/** 推广信息 */
	public void getBanners( final Handler handle) {
		new WebRequest( this).excute(WebRequest.CLIENT_MESSAGE_QUERY_BANNER, handle);
	}

	/** 宝宝信息 */
	public void getBabyInfo( final Handler handle) {
		new WebRequest( this).excute(WebRequest.CLIENT_MESSAGE_QUERY_BABY_INFO, handle);
	}

	/** 菜谱 */
	public void getCookbook( final Handler handle) {
		new WebRequest( this).excute(WebRequest.CLIENT_MESSAGE_QUERY_COOKBOOK, handle);
	}

	/** 课程 */
	public void getCoursesInfo( final Handler handle) {
		new WebRequest( this).excute(WebRequest.CLIENT_MESSAGE_QUERY_COURSES, handle);
	}

	public void setContext(Context con) {
		this.context = con;
		// For example, package "a.b" gives "//data//data//a.b//localFile.data". Every local-list
		// method reads and writes this path.
		localFilePath = "//data//data//" + con.getPackageName() + "//localFile.data";
	}

	/**
	 * 获取缓存的UST服务器ip
	 * 
	 * @param userName
	 *            用户名
	 * @param handler
	 */
	public void getCurrentBestServer(final Context con,  final String userName, final Handler handler ) {
		setContext(con);
		// With no stored record, network availability decides between discovery and a fixed
		// fallback. With a record, it is reused only when it is from today, the host matches and
		// the server answers.
		final ResponseServer responseServer = SharedPrefsUtil.getLoginInfo( con, "loginInfo");
		if( responseServer == null ){//如果未保存ust服务器ip，直接取
			NetTool.isNetWorkAvailable( new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(  msg.what != 0 ){
						authUstServer(con, userName, handler);
					}else{
						LogOut.e(WebSdkApi_Error, "客户端没有检测到外网！启动局域网模式");
						singleThreadExecutor.execute(  new Runnable() {
							@Override
							public void run() {
								// Without a network or a cache the client starts on a fixed
								// address with port 8888, not the 8300 used in authUstServer.
								// Success is reported with a null obj, because responseServer is
								// null on this path.
								CLTStartClient("8.8.8.8", 8888);
								handler.sendMessage(Message.obtain( handler, WebRequest.SERVER_RESPONSE_SUCCEED, responseServer));
							}
						});
					}
				}
			});
		}else{
			NetTool.isNetWorkAvailable( new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(  msg.what != 0 ){//存在外网
						// Today's month and day come from "MM-dd". For example, "03-07" gives 3
						// and 7. No year is stored, so a record from the same date in another year
						// also passes.
						String[] params = new SimpleDateFormat("MM-dd").format( new Date( System.currentTimeMillis()) ).split("-");
						int month = 0;
						int day = 0;
						if( params != null && params.length == 2){
							month = Integer.parseInt( params[0]);
							day = Integer.parseInt( params[1]);
						}
						// Discovery runs again when the day or month differs, when aHost is empty,
						// or when aHost differs from the host stored with the record.
						if( month != responseServer.month  || day != responseServer.day  || TextUtils.isEmpty( aHost ) || ( !TextUtils.isEmpty( aHost ) && !aHost.equals( responseServer.host) ) ){//保存记录不是当天的，或当前对接主机与保存的主机不同，重新获取ust服务器
							LogOut.i( "getCurrentBestServer", "读取到" + responseServer.month +"-"+ responseServer.day + "号保存记录：" + responseServer.b.ust_ip + ",保存记录超过一天，重新获取ust服务器");
							authUstServer( con, userName, handler);
							return;
						}
						//测试是否可连接
						singleThreadExecutor.execute( new HostConnectableRunable(responseServer.b.ust_ip, responseServer.b.ust_port, new Handler(){
							@Override
							public void handleMessage(Message msg) {
								if( msg.what == 1){
									LogOut.i( "getCurrentBestServer", "读取到" + responseServer.month +"-"+ responseServer.day + "号保存记录：" + responseServer.b.ust_ip );
									ustServerAddress = responseServer.b.ust_ip;
									ustServerPort = responseServer.b.ust_port;
									singleThreadExecutor.execute(  new Runnable() {
										@Override
										public void run() {
											// A non-zero start result counts as success, and the
											// stored record is passed on. 0 sends
											// SERVER_CONNECT_FAILED.
											if( 0 != CLTStartClient( responseServer ))
												handler.sendMessage(Message.obtain( handler, WebRequest.SERVER_RESPONSE_SUCCEED, responseServer));//启动客户端
											else{
												handler.sendEmptyMessage(WebRequest.SERVER_CONNECT_FAILED);
												LogOut.e(WebSdkApi_Error, "启动客户端失败");
											}
										}
									});
								}else{
									LogOut.e( "getCurrentBestServer", "读取到保存记录：" + responseServer.b.ust_ip + ",该服务器无法连接，正在重新获取ust服务器");
									authUstServer( con, userName, handler);
								}
								super.handleMessage(msg);
							}
						}));
					}else{
						// Without a network the stored server is used whatever its date. Success
						// is reported even if the start fails.
						LogOut.e(WebSdkApi_Error, "客户端没有检测到外网！启动缓存服务器局域网模式");
						singleThreadExecutor.execute(  new Runnable() {
							@Override
							public void run() {
								CLTStartClient( responseServer );
								handler.sendMessage(Message.obtain( handler, WebRequest.SERVER_RESPONSE_SUCCEED, responseServer));
							}
						});
					}
				}
			});
		}
	}
	
	
	public void getCurrentBestServer( Context con, final Handler handler ) {
		// The appointed server uses aHost and WebRequest.appointUstPort. ustServerPort is not
		// updated, and success is sent with an empty ResponseServer whatever the start returns.
		if( isAppointServer ){//启动指定穿透服务器
			LogOut.d( "isAppointServer", "指定穿透服务器连接：" + aHost +":"+ WebRequest.appointUstPort);
			ustServerAddress = aHost;
			singleThreadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					CLTStartClient( aHost, WebRequest.appointUstPort );
					handler.sendMessage(Message.obtain( handler, WebRequest.SERVER_RESPONSE_SUCCEED,new ResponseServer()));
				}
			});
		}else{
			// Discovery with an empty user name. authUstServer receives that name but does not
			// send it.
			getCurrentBestServer(con, "", handler);
		}
	}

	/**
	 * 保存当前ust服务器地址及保存日期
	 * 
	 * @param serverIp
	 * @param serverPort
	 */
	public boolean setCurrentBestServer( Context con, String serverIp, int serverPort) {
		// Updates the stored record or creates one with a success header, isSelect true and an
		// empty userName. It then stamps it with today's month, day and aHost and returns the
		// result of saving it.
		ResponseServer responseServer = SharedPrefsUtil.getLoginInfo( con, "loginInfo");
		if( responseServer == null ){
			responseServer = new ResponseServer();
			Header header = new Header();
			header.e = WebRequest.SERVER_RESPONSE_SUCCEED;
			responseServer.h = header;
			ResponseServerBody b = new ResponseServerBody(); 
			b.ust_ip = serverIp;
			b.ust_port = serverPort;
			b.auth_ip = "";
			b.auth_port = 0;
			responseServer.b = b;
			responseServer.isSelect = true;
			responseServer.userName = "";
			responseServer.host = aHost;
		}else{
			responseServer.b.ust_ip = serverIp;
			responseServer.b.ust_port = serverPort;
			responseServer.host = aHost;
		}
		String[] params = new SimpleDateFormat("MM-dd").format( new Date( System.currentTimeMillis()) ).split("-");
		if( params != null && params.length == 2){
			responseServer.month = Integer.parseInt( params[0] );
			responseServer.day = Integer.parseInt( params[1] );
		}
		
		return SharedPrefsUtil.setLoginInfo( con, "loginInfo", responseServer);
	}
	
	public boolean writeLocalNodeList( String fileName, List<DevItemInfo> dronNodes ){
		// A null list returns false. An empty list still serializes to "[]" and is written, so the
		// file ends up empty of nodes.
		if(  dronNodes == null ){
			LogOut.e( "writeLocalNodeList", "写入记录出错，设备列表为null" );
			return false;
		}
		String listStr = JSON.toJSONString( dronNodes);
		if( !TextUtils.isEmpty( listStr )){
			return FileUtils.writeFile( fileName, listStr );
		}else{
			LogOut.e( "writeLocalNodeList", "写入记录出错，设备列表json串为null" );
			return false;
		}
	}
	
	/**
	 * 在本地设备列表中标记选中播放的节点
	 * 
	 * @param umid 节点id
	 * @return 是否写入成功
	 */
	public boolean setPlayHistory( String umid ){
		// Marks only the node whose id matches and clears the flag on all others. A non-local mode
		// or an empty list returns false without writing anything.
		if( isLocalList ){
			if( TextUtils.isEmpty( localFilePath ) ) {
				LogOut.e( ERROR, "本地设备列表缓存路径为空，请重新初始化客户端" );
				return false;
			}
			List<DevItemInfo> readFile = readList( localFilePath);
			for (int j = 0; j < readFile.size(); j++) {
				DevItemInfo devItemInfo = readFile.get(j);
				if ( String.valueOf(devItemInfo.node_id).equals( umid)) {
					devItemInfo.isSelectToPlay = true;
				}else{
					devItemInfo.isSelectToPlay = false;
				}
			}

			return readFile.isEmpty() ? false : this.writeLocalNodeList( localFilePath, readFile);
		}
		return false;
	}
	
	public void setUserPushWithNoLogin(  final int mode, final String mid, final String sn, final String imei, final Handler handle) {
		// Uses the stored context, so setContext, setupHost or a login must have run before this.
		new WebRequest( this).setMobilePush( context, mid, sn, mode, imei, handle);
	}

	/**
	 * 修改设备节点信息
	 * @param node_id
	 * @param node_name
	 * @param parent_node_id
	 * @param node_type
	 * @param conn_mode
	 * @param dev_id
	 * @param ip
	 * @param vender_id
	 * @param dev_user
	 * @param dev_pwd
	 * @param dev_ch_num
	 * @param streamType
	 * @param custom_param
	 * @param handle
	 */
	public void modifyNodeInfo( String node_id, String node_name, int parent_node_id, int node_type,
			int conn_mode, String dev_id, String ip, int vender_id, String dev_user, String dev_pwd,
			 int dev_ch_num, int streamType, String custom_param, Handler handle) {
		final WebRequest webRequest = new WebRequest( this);
		// In local mode only the name, connection parameters and custom field of the node and its
		// direct children change. Their parent and type stay as stored. In server mode every
		// argument is sent.
		if( isLocalList ){
			if( TextUtils.isEmpty( localFilePath ) ) {
				handle.sendEmptyMessage(WebRequest.LOCAL_DEV_CACHE_PATH_NULL);
				LogOut.e( ERROR, "本地设备列表缓存路径为空，请重新初始化客户端" );
				return;
			}
			List<DevItemInfo> readFile = readList( localFilePath);
			for (int j = 0; j < readFile.size(); j++) {
				DevItemInfo devItemInfo = readFile.get(j);
				if (String.valueOf(devItemInfo.node_id).equals(node_id)) {
					devItemInfo.node_name = node_name;
					// The node itself takes dev_ch_num as its channel. Its children keep their own
					// channel number from their stored conn_params but take every other new
					// connection field. Both keep their stored port, which this call does not take.
					devItemInfo.conn_params = DevItemInfo.toConnectParams(conn_mode, dev_id, ip, ConnectInfo.changetoConnectInfo(devItemInfo.conn_params).DevPort, vender_id, dev_user, dev_pwd, dev_ch_num, dev_ch_num, streamType);
					devItemInfo.custom_param = custom_param;
				}else if (String.valueOf(devItemInfo.parent_node_id).equals(node_id)) {
					ConnectInfo fromJSON = ConnectInfo.changetoConnectInfo(devItemInfo.conn_params );
					devItemInfo.conn_params = DevItemInfo.toConnectParams(conn_mode, dev_id, ip, fromJSON.DevPort, vender_id, dev_user, dev_pwd, fromJSON.DevChNo, fromJSON.DevChNo, streamType);
					devItemInfo.custom_param = custom_param;
				}
			}
			if( writeLocalNodeList(  localFilePath, readFile ) ){
				ResponseCommon commonResponse = new ResponseCommon();
				Header header = new Header();
				header.e = WebRequest.SERVER_RESPONSE_SUCCEED;
				commonResponse.h = header;
				handle.sendMessage(Message.obtain(handle, WebRequest.SERVER_RESPONSE_SUCCEED, commonResponse));
			}else
				handle.sendEmptyMessage(WebRequest.SERVER_RESPONSE_SUCCEED);
		}else{
			webRequest.modifyNodeInfo( node_id, node_name, parent_node_id, node_type, 
			                          conn_mode, dev_id, ip, vender_id, dev_user, dev_pwd, dev_ch_num, streamType, custom_param);
			webRequest.excute( WebRequest.CLIENT_MESSAGE_MODIFY_DEV, handle);
		}
	}

	/**
	 * 添加设备
	 * @param node_name
	 * @param parent_node_id
	 * @param node_type
	 * @param conn_mode
	 * @param vender_id
	 * @param dev_id
	 * @param ip
	 * @param port
	 * @param user
	 * @param passwd
	 * @param dev_ch_num
	 * @param dev_ch_no
	 * @param streamType
	 * @param custom_param
	 * @param handle
	 */
	public void addNodeInfo( String node_name, int parent_node_id, int node_type, int conn_mode,
			int vender_id, String dev_id, String ip, int port, String user, String passwd, int dev_ch_num,
			int dev_ch_no, int streamType, String custom_param, Handler handle) {
		final WebRequest webRequest = new WebRequest( this);
		// In local mode the new node is appended. A device (type 1) also gets one child per
		// channel right after it, and the whole file is rewritten.
		if( isLocalList ){
			if( TextUtils.isEmpty( localFilePath ) ) {
				handle.sendEmptyMessage(WebRequest.LOCAL_DEV_CACHE_PATH_NULL);
				LogOut.e( ERROR, "本地设备列表缓存路径为空，请重新初始化客户端" );
				return;
			}
			List<DevItemInfo> readFile = readList( localFilePath);
			// Null or empty ip and dev_id become "", so the stored entry never holds null for
			// either.
			String devIp = TextUtils.isEmpty(ip) ? "" : ip;
			String devId = TextUtils.isEmpty(dev_id) ? "" : dev_id;
			// Node ids are this time value plus the list size at creation. For example, with 10
			// entries and a timeId of 5000 the device gets 5010, and its children get 5011, 5012
			// and so on as the list grows.
			int timeId = (int) ( System.currentTimeMillis() % Integer.MAX_VALUE );
			DevItemInfo devItemInfo = FileUtils.toDevItemInfo(
					node_name,
					parent_node_id,
					node_type,
					conn_mode,
					vender_id,
					readFile.size() + timeId,
					devId,
					devIp,
					port,
					user,
					passwd,
					dev_ch_num,
					dev_ch_no,
					streamType,
					custom_param
			);

			// Devices are encrypted with their channel count and channels with their channel
			// number. Other node types keep the raw devId.
			if( node_type == 1 ){
				devItemInfo.dev_id = encryptDevId( String.valueOf( devItemInfo.node_id), devId, dev_ch_num );
			}else if( node_type == 2 ){
				devItemInfo.dev_id = encryptDevId( String.valueOf( devItemInfo.node_id), devId, dev_ch_no );
			}

			readFile.add( devItemInfo );

			if( node_type == 1 ){
				// Children are named "name 1", "name 2" and so on, and take channel numbers 0 to
				// dev_ch_num - 1.
				for( int i = 0 ; i < dev_ch_num ; i++){
					DevItemInfo chInfo = FileUtils.toDevItemInfo(
							node_name + " " + String.valueOf( i + 1),
							devItemInfo.node_id,
							2,
							conn_mode,
							vender_id,
							readFile.size() + timeId,
							devId,
							devIp,
							port,
							user,
							passwd,
							i,
							i,
							streamType,
							custom_param
					);
					chInfo.dev_id = encryptDevId( String.valueOf( chInfo.node_id), devId, i );
					readFile.add( chInfo);
				}
			}
			if( writeLocalNodeList(  localFilePath, readFile ) ){
				ResponseCommon commonResponse = new ResponseCommon();
				Header header = new Header();
				header.e = WebRequest.SERVER_RESPONSE_SUCCEED;
				commonResponse.h = header;
				handle.sendMessage(Message.obtain(handle, WebRequest.SERVER_RESPONSE_SUCCEED, commonResponse));
			}else
				handle.sendEmptyMessage(WebRequest.SERVER_RESPONSE_SUCCEED);
		}else{
			webRequest.addNodeInfo( node_name, parent_node_id, node_type, conn_mode, vender_id, dev_id,
					ip, port, user, passwd, dev_ch_num, dev_ch_no, streamType, custom_param);
			webRequest.excute( WebRequest.CLIENT_MESSAGE_ADD_DEV, handle );
		}
	}

	/**
	 * 获取设备列表
	 * @param parent_node_id
	 * @param start
	 * @param limit
	 * @param handle
	 */
	public void getNodeList( int parent_node_id, int start, int limit, Handler handle) {
		// Uses the stored mode, so the listing follows whatever setLocalList or the last
		// getNodeList chose.
		getNodeList( isLocalList, parent_node_id, start, limit, handle);
	}
}
