/*
 * Plays one camera stream or recording on Android. Callers first give a device and an ImageView
 * through InitParam. They then start a session through Play, PlayP2P, PlayAddress, PlayTimeFile or
 * the demo starts, and end it with Stop. Each start builds or reuses a SourceInterface in
 * mSourceControl, chosen by ServerType or fixed to NewLiveSource, and binds a DecodeDisplay to the
 * view. The source connects on a new thread; on success an empty message to DecodeDisplayhandler
 * starts decoding on the thread that built this object. The Isopening, isStoping and isStop flags
 * keep starts and stops from overlapping, and most other methods forward to mSourceControl with a
 * fallback code when it is null.
 */
package com.Player.Core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.Player.Source.AudioDecodeListener;
import com.Player.Source.CustomIntface;
import com.Player.Source.LoadProgeressListener;
import com.Player.Source.LogOut;
import com.Player.Source.Mp4RecordInfo;
import com.Player.Source.Mp4Source;
import com.Player.Source.NewLiveSource;
import com.Player.Source.OnP2PDataListener;
import com.Player.Source.OwspLiveSource;
import com.Player.Source.SourceInterface;
import com.Player.Source.TAlarmFrame;
import com.Player.Source.TAlarmMotionDetect;
import com.Player.Source.TAlarmProbe;
import com.Player.Source.TCameraParam;
import com.Player.Source.TCustomData;
import com.Player.Source.TDateTime;
import com.Player.Source.TDevAlarmEvent;
import com.Player.Source.TDevChannelInfo;
import com.Player.Source.TDevCodec;
import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TDevRecordType;
import com.Player.Source.TKeyboardCmd;
import com.Player.Source.TLockControl;
import com.Player.Source.TMediaFrameInfo;
import com.Player.Source.TMp4FileInfo;
import com.Player.Source.TRecFileInfo;
import com.Player.Source.TSourceFrame;
import com.Player.Source.TVideoFile;
import com.Player.Source.Utility;
import com.stream.Mp4StreamParser;
import com.video.h264.DecodeDisplay;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DecodeDisplay receives this instance through SetParam at every start, so the public fields below
 * form the state it shares with this class. Most configuration setters only store a value, and
 * that value takes effect at the next start.
 */
public class PlayerCore {
	// 播放流程:
	// 1.InitParam()初始化参数
	// 2.Play()
	private boolean firststate = true;
	/**
	 * Holds the current stream source. Many query and setter methods below assign a fresh
	 * NewLiveSource here. After one of them runs, Stop, the frame reads, PTZ and talk act on that
	 * new object instead of the one a start method built.
	 */
	private SourceInterface mSourceControl = null;
	private DecodeDisplay decodedisplay;
	/**
	 * Set while a start is pending; the start methods that test it return true at once without
	 * doing anything. It is cleared at the end of the tmpPlay workers, when a source start reports
	 * failure, in DecodeDisplayhandler, and when an exception escapes a start.
	 */
	private boolean Isopening = false;
	/**
	 * Read by StartPPTAudio and StartPPTAudioEx to choose the talk codec. Values 2 to 5 select a
	 * codec; every other value, including this -1 default, falls back to PCMA.
	 */
	public int audiotype = -1;// 数据源音频编码格式
	public int videotype = 0;// 视频编码格式
	public boolean voicePause = false;// 声音是否关闭

	public volatile boolean ThreadisTrue = false;

	public boolean PPTisover = true;

	public boolean IsPausing = false;// 是否暂停中
	public int audioppttype = 0;
	public int framerate = 6;
	public int CurrentPlayTime = 0;
	public int AllFileTime = 0;
	public int SeekTpye = 2;
	public String FilenamePrefix = "";// 截图和截录的文件前缀名字

	public boolean IsSnapPicture = false;// 是否正在截图
	public boolean IsSnapVideo = false;// 是否正在截录
	private ImageView ImageViewObj;// 显示图形的控件
	public Context mContext;
	public boolean Isinplayback = false;// 是否正在回放中

	public boolean IsPPTaudio = false;

	public boolean DoublePPT = false;

	public String ALBUM_PATH = "/sdcard/snapshot/";// 截图 照片路径

	public String VIDEO_PATH = "/sdcard/videorecord/";// 录制视频路径
	public String PictureName = "";// 截图名字
	public String TempVideoName = "";

	/**
	 * Returned unchanged by GetFrameRate. The rate that setFrameRate reads from an MP4 filename
	 * goes to ControlMp4PlaySpeed and to the file info, not here.
	 */
	public int FrameRate = 6;
	/**
	 * Passed to every source InitParam call as the stream type. It is changed by InitParam, by
	 * setMediaStreamType and by a successful CameraSwitchChannel, and each change applies to the
	 * next source built.
	 */
	int MediaStreamType = 1;

	public boolean isWriteMp4Data = false;

	// 服务器类型
	public int ServerType = CCHSERVER;
	/**
	 * tmpPlay and the demo starts pick the source class from ServerType: CCHSERVER gives
	 * NewLiveSource, OWSPSERVER gives OwspLiveSource, and any other value gives Mp4Source.
	 * SeekFilePos also tests for 100.
	 */
	public static final int CCHSERVER = 0;
	public static final int OWSPSERVER = 1;// OWSP服务器
	public String PlayerUrl = "";
	// 视频缓冲速度统计:
	public int VideoBitRate = 0;
	/**
	 * Bitrate of the last finished four-second window of GetNextVideoFrame, computed as
	 * bytes*8/4096. Stop and the tmpPlay start reset it to 0.
	 */
	public int FrameBitRate = 0;
	// 视频缓冲速度统计:
	public long LastCountTime = 0;
	/**
	 * Milliseconds gathered in the current bitrate window. GetNextVideoFrame closes the window
	 * once this exceeds 4000.
	 */
	public long AVCountTime = 0;
	/**
	 * Handle of the running record download. 0 means none, and while it is 0 the download getters
	 * return their no-download codes.
	 */
	public int iDownloadId = 0;

	public int FMT_RGB = FMT_RGB565;
	/**
	 * Set by SetPtz: true after any move command, false 35 ms after a stop command.
	 */
	public boolean PtzControling = false;

	private int PlayModel = 0;

	/**
	 * In the code shown, this gates only the per-frame encode-type log in GetNextVideoFrame.
	 */
	private boolean OpenLog = false;// 是否打印日志
	public int PowerLeft = 100;// 剩余电量
	/**
	 * Packed version number that GetDongJiDeviceVersion turns into a dotted string when it is
	 * positive.
	 */
	public int DeviceVersionNo = 0;
	public String DeviceVersion = "Unknow";
	public int PlayerSamplingRate = 8000;
	public int RecordSamplingRate = 8000;
	public int RecordVocSize = 640;
	
	CustomIntface customIntface;
	AudioDecodeListener audioDecodeListener;

	/**
	 * When true, PlayCoreGetCameraPlayerState returns 4 without asking the source. Stop sets it,
	 * and the start methods clear it.
	 */
	public boolean isStop = false;
	public boolean isReady = true;
	/**
	 * True only while Stop is running. Play, the P2P, address and demo starts refuse to start
	 * while it is set.
	 */
	public volatile boolean isStoping = false;
	/**
	 * Opt-in flag. When it is set, a successful PlayAddress starts alarm fetching and Stop later
	 * stops it.
	 */
	public boolean isStartAlarm = false;
	/**
	 * Records that PlayAddress actually started alarm fetching. Stop uses it so that it sends
	 * CameraStopGetAlarmInfo only after a matching start.
	 */
	private boolean isAlarmming = false;
	/**
	 * When set, a successful PlayAddress gathers channel, record-type and alarm-type lists through
	 * getCustomData.
	 */
	public boolean iCustom = false;
	public boolean isKLPlay = false;

	/**
	 * When set, tmpPlay and the channel-number PlayP2P run CameraQueryChInfo after a successful
	 * start, which fills tDevNodeInfor.
	 */
	public boolean isQueryDevInfo = false;
	public boolean bCleanLastView = true;

	public int DisplayMode = 0;

	/**
	 * Reset to false by the tmpPlay worker before a new play. While it is false, the state methods
	 * report 10 or 5 instead of the source's playing state.
	 */
	public boolean isHaveVideodata = false;

	public int Videorecordtime=1200;
	public boolean bcycle=false;
	
	public Mp4RecordInfo mp4RecordInfo = null;

	/**
	 * Last speed passed to ControlMp4PlaySpeed. It is stored even when no source exists.
	 */
	public int ControlMp4PlaySpeed = 0;
	
	/**
	 * Cached connection type. GetConnectedType asks the source only while this is empty, and Stop
	 * and the starts clear it so the next session queries again.
	 */
	public String connectType = "";

	/**
	 * Last progress value given to setProgress. The startTimer task advances it by one per tick.
	 */
	public int connectProgress = 0;
	
	public long PCamera = 0;

	public boolean isSwitch = false;
	
	/**
	 * The recording the file starts play. Worker threads read this field after the start method
	 * has returned.
	 */
	public TVideoFile videofile;
	/**
	 * Filled only by CameraQueryChInfo on the isQueryDevInfo paths. CameraSwitchChannel and
	 * getStreamType need it to be non-null.
	 */
	public TDevNodeInfor tDevNodeInfor;
	
	/**
	 * Cleared by Stop.
	 */
	TDevCodec tDevCodec;

	public static final byte AUDIOPPT_PCM = 0;
	public static final byte AUDIOPPT_G711A = 0x1;
	public static final byte AUDIOPPT_JUNJIADPCM = 0x4;

	// 控制类型
	public static final byte CORE_MD_STOP = 0;// 停止动作
	/**
	 * PTZ command codes for SetPtz and SetPtzEx. SetPtz gives CORE_MD_STOP (0) special handling.
	 */
	public static final byte CORE_MD_UP = 9;// 向上移动
	public static final byte CORE_MD_DOWN = 10;// 向下移动
	public static final byte CORE_MD_LEFT = 11;// 向左移动
	public static final byte CORE_MD_RIGHT = 12;// 向右移动
	public static final byte CORE_ZOOMOUT = 5;// 焦距变大(倍率变大)
	public static final byte CORE_ZOOMIN = 6;// 焦距变小(倍率变小)
	public static final byte CORE_FOCUSIN = 7;// 焦点前调
	public static final byte CORE_FOCUSOUT = 8;// 焦点后调

	public static final byte CORE_CircleIN = 13;// 光圈缩小	
	public static final byte CORE_CircleOUT = 14;// 光圈放大
	public static final int CORE_Circle_PREEST = 39;

	public static final byte CORE_UP_LEFT=35;//左上
	public static final byte CORE_UP_RIGHT=36;//右上
	public static final byte CORE_DOWN_LEFT=37;//左下
	public static final byte CORE_DOWN_RIGHT=38;//右下

	public static int LostFrameMax = 75;
	public static int FMT_RGB565 = 1;
	public static int FMT_RGBA32 = 4;
	public static final int NPC_D_MON_PTZ_CMD_SET_PRESET = 15;// 设置预置点
	public static final int NPC_D_MON_PTZ_CMD_CLE_PRESET = 16;// 清除预置点

	// audio
	public static final int NPC_D_MON_CODEC_ID_AUDIO_AAC = 20;
	/**
	 * Audio codec ids sent to StartPPtTalk. StartPPTAudio picks one of them from audiotype.
	 */
	public static final int NPC_D_MON_CODEC_ID_AUDIO_PCMA = 21;
	public static final int NPC_D_MON_CODEC_ID_AUDIO_ADPCM = 23;
	public static final int NPC_D_MON_CODEC_ID_AUDIO_G726 = 24;
	public static final int NPC_D_MON_CODEC_ID_AUDIO_AMRNB = 25;
	public static final int NPC_D_MON_CODEC_ID_AUDIO_ADPCM_DJ = 26;
	/**
	 * Static, so setP2pPortDataCallback replaces the listener for every PlayerCore instance at
	 * once.
	 */
	public static OnP2PDataListener onP2PDataListener;

	public static int decodeCpuNums = 2;
	/**
	 * Device id or IP used by every InitParam(DeviceNo, ...) call. InitParam sets it, and the
	 * address and P2P starts take their own id instead.
	 */
	public String DeviceNo;
	public String myPassword;
	public String myAdrress;
	public String myUsername;
	public int myPort;

	/**
	 * Created by startTimer and cancelled once progress reaches 60 or more.
	 */
	Timer timer;

	/**
	 * 设置回调Listener
	 * 
	 * @param listener
	 */
	public static void setP2pPortDataCallback(OnP2PDataListener listener) {
		onP2PDataListener = listener;
	}
	
	/**
	 * 初始化播放所需要的关键参数
	 * 
	 * @param DeviceNO
	 *            设备ID 或者 IP
	 * @param MediaStreamType
	 *            码流类型
	 * @param ImageViewObj
	 *            显示控件
	 */
	public void InitParam(String DeviceNO, int MediaStreamType, ImageView ImageViewObj) {
		// Only stores the values. Nothing connects until a start method runs.
		this.DeviceNo = DeviceNO;
		this.MediaStreamType = MediaStreamType;
		this.ImageViewObj = ImageViewObj;
	}
	
	/**
	 * Runs three enumerations on the current source: channels, then record types, then alarm
	 * types. Each one is a query followed by GetNext calls until null. The lists go to
	 * customIntface together. If any query returns non-zero, the method returns at once, so the
	 * callback gets no partial set. It is called on the PlayAddress worker thread, so the callback
	 * runs off the caller's thread.
	 */
	private void getCustomData(String sDevAddr,String Username) {
		TCustomData mTCustomData = new TCustomData();
		TDevChannelInfo TmpDevChInfo = null;
		TDevRecordType TmpDevRecType = null;
		TDevAlarmEvent TmpDevAlarmEvetn = null;
		List<TDevChannelInfo> channelInfos = new ArrayList<TDevChannelInfo>();
		List<TDevRecordType> recordTypes = new ArrayList<TDevRecordType>();
		List<TDevAlarmEvent> devAlarmEvents = new ArrayList<TDevAlarmEvent>();
		// A non-zero result counts as failure. QueryChannleList itself returns -1 when no source
		// exists.
		if (QueryChannleList(Username) != 0) {
			// 查询失败
			Log.d("getCustomData", "getCustomData:获取通道信息失败");
			return;
		} else {

			while (true) {
				TmpDevChInfo = GetNextChannel();
				if (TmpDevChInfo == null) {
					break;
				}

				channelInfos.add(TDevChannelInfo.copy(TmpDevChInfo));
				Log.d("getCustomData", "GetNextChannel:获取通道信息:" + TmpDevChInfo.sDevName);
			}

		}

		if (QueryRecordTypeList(Username) != 0) {
			// 查询失败
			Log.d("getCustomData", "getCustomData:获取录像类型失败");
			return;
		} else {
			while (true) {
				TmpDevRecType = GetNextRecordType();
				if (TmpDevRecType == null) {
					break;
				}
				recordTypes.add(TDevRecordType.copy(TmpDevRecType));
				Log.d("getCustomData", "GetNextRecordType:获取录像类型" + TmpDevRecType.name);
			}
		}
		
		if (CameraCallCustomFuncQueryDevAlarmType(Username) != 0) {
			// 查询失败
			Log.d("getCustomData", "getCustomData:获取报警类型失败");
			return;

		}else {
			while (true) {
				TmpDevAlarmEvetn = Camera_GetNextAlarmType();
				if (TmpDevAlarmEvetn == null) {
					break;
				}
				Log.d("getCustomData", "Camera_GetNextAlarmType:获取报警类型"+TmpDevAlarmEvetn.alarmName);

				devAlarmEvents.add(TDevAlarmEvent.copy(TmpDevAlarmEvetn));
			}
		}

		// A list can be empty when its query succeeded but yielded no items, and the callback
		// still fires in that case.
		mTCustomData.tDevChannelInfo = channelInfos;
		mTCustomData.tDevAlarmEvent=devAlarmEvents;
		mTCustomData.tDevRecordType = recordTypes;
		if (customIntface != null) {
			customIntface.CallBack(sDevAddr, mTCustomData);
		}
	}
	
	// 从文件名末尾的 "_fpsNN.mp4" 或 "_NN.mp4" 解析帧率并计算总时长
	private void setFrameRate(TMp4FileInfo mp4info, String uriString) {
		// Worked example: "cam_fps25.mp4" yields the last token "fps25.mp4" and a rate of 25. With
		// 500 frames, the time is 500/25*1000 = 20000 ms. With 10 frames at 25 fps the result is
		// 400 ms, which the floor raises to 1000 ms.
		if (uriString.contains("_")) {
			// Only the token after the last underscore is parsed. The split runs on the whole URI,
			// so underscores in directory names count too.
			String frameRate = uriString.split("_")[uriString.split("_").length - 1];
			if (frameRate.startsWith("fps")) {
				int lVideoTime;
				int frameRateInt = 0;
				try {
					// The rate lies between "fps" and ".mp4". Without ".mp4" (".MP4", say) the
					// substring throws and the parser's values stay, as for a non-numeric rate.
					frameRateInt = Integer.valueOf(frameRate.substring(3, frameRate.indexOf(".mp4")));
					ControlMp4PlaySpeed(frameRateInt);
					// The division is done in double and then truncated. A rate of 0 makes it
					// infinite, and the int cast gives Integer.MAX_VALUE. ControlMp4PlaySpeed has
					// already been called with that rate.
					lVideoTime = (int) (mp4info.totalframenum * 1.0 / frameRateInt * 1000.0);
					if (lVideoTime < 1000)
						lVideoTime = 1000;

					mp4info.totaltime = lVideoTime;
					mp4info.fps = frameRateInt;
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			} else if (uriString.split("_").length == 2) {
				int lVideoTime;
				int frameRateInt = 0;
				try {
					frameRateInt = Integer.valueOf(frameRate.substring(0, frameRate.indexOf(".mp4")));
					ControlMp4PlaySpeed(frameRateInt);
					lVideoTime = (int) (mp4info.totalframenum * 1.0 / frameRateInt * 1000.0);
					if (lVideoTime < 1000)
						lVideoTime = 1000;

					mp4info.totaltime = lVideoTime;
					mp4info.fps = frameRateInt;
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts play for DeviceNo. It resets the counters, shows any preset snapshot, builds the
	 * source for ServerType, and then hands the stop-then-play sequence to a new thread, returning
	 * true at once. Success is signalled later through DecodeDisplayhandler; false means only that
	 * setup threw.
	 */
	private boolean tmpPlay() {
		try {
			// A repeat call while a start is pending reports success and starts nothing.
			if (Isopening) {
				return true;
			}
			Isopening = true;
			FrameBitRate = 0;
			AVCountTime = 0;
			LastCountTime = 0;
			isStop = false;
			connectType = "";
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			// 先显示预设的截图
			if (!TextUtils.isEmpty(snapPath)) {
				File file = new File(snapPath);
				if (file.exists()) {
					ImageViewObj.setImageBitmap(BitmapFactory.decodeFile(snapPath));
				}
			}
			if (ServerType == CCHSERVER) {
				// A CCHSERVER source is reused and re-initialised across plays, while the OWSP and
				// MP4 types get a new object every time.
				if (mSourceControl == null) {
					mSourceControl = new NewLiveSource();
				}
				mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
			}else if(ServerType == OWSPSERVER){
				mSourceControl = new OwspLiveSource();
				mSourceControl.InitParam(DeviceNo, PlayerCore.this);
			} else {
				mSourceControl = new Mp4Source(MediaStreamType);
				mSourceControl.InitParam(DeviceNo, PlayerCore.this);
			}

			// The worker stops the old decoder and source and then calls Play. It does this while
			// holding the source's monitor, so Stop and the buffer getters that lock the same
			// object wait until Play returns.
			new Thread(new Runnable() {

				@Override
				public synchronized void run() {
					isHaveVideodata = false;
					if (decodedisplay != null) {
						decodedisplay.Stop();
					}
					if (mSourceControl != null) {
						synchronized (mSourceControl) {
							if (mSourceControl != null) {
								mSourceControl.Stop();
								if (mSourceControl.Play()) {
									// Sending to the handler runs decodedisplay.Play on the Looper
									// thread that created this PlayerCore, not on this worker.
									Handler handler = DecodeDisplayhandler;
									if (handler != null) {
										handler.sendMessage(handler.obtainMessage());
									}
									// The channel query runs only after a successful Play. It
									// fills tDevNodeInfor, which CameraSwitchChannel and
									// getStreamType depend on.
									if(isQueryDevInfo){
										tDevNodeInfor = CameraQueryChInfo();
									}
								}
							} else {
								Isopening = false;
							}
						}
					}
					// Cleared whether Play succeeded or failed, so another start is possible even
					// before the handler message is handled.
					Isopening = false;
				}
			}).start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs PlayerCore. Constructing PlayerCore on a thread without a Looper therefore
	 * throws. Each message starts the decoder, marks the player as not stopped and clears
	 * Isopening.
	 */
	Handler DecodeDisplayhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (decodedisplay != null) {
				decodedisplay.Play();
				isStop = false;
				Isopening = false;
			}
			Isopening = false;

			super.handleMessage(msg);
		}
	};

	/**
	 * 播放
	 * 
	 * @return 正在停止或已在播放时返回false
	 */
	public boolean Play() {
		// State 1 is treated as already playing. A stopped player reports 4 through isStop, so it
		// can start again.
		int state = PlayCoreGetCameraPlayerState();
		if (!isStoping && state != 1) {
			return tmpPlay();
		}
		Log.d("isStoping", "isStoping  正在停止或者播放中。。。。。。" + isStoping + ",state:" + state);
		return false;
	}

	/**
	 * 设置报警操作
	 * @param deviceNo
	 * @param mTAlarmMotionDetect
	 * @return
	 */
	public long CameraSetAlarmMotion(String deviceNo, TAlarmMotionDetect mTAlarmMotionDetect) {
		// Reuses whatever source exists, of any type, and re-initialises it with deviceNo. A
		// playing session is therefore pointed at this device.
		if (mSourceControl == null){
			mSourceControl = new NewLiveSource();
		}
		mSourceControl.InitParam(deviceNo, MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraSetAlarmMotion(mTAlarmMotionDetect);
	}

	/**
	 * The vendor comes from vendorID(strIP). Unless strIP is exactly 16 characters long, it needs
	 * at least two characters or substring throws.
	 */
	public long CameraSetAlarmMotion(String strIP, String username, String pswd, int nPort,
			TAlarmMotionDetect mTAlarmMotionDetect) {
		if (mSourceControl == null) {
			mSourceControl = new NewLiveSource();
		}
		mSourceControl.InitParam(vendorID(strIP), strIP, username, pswd, nPort, 1,
				MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraSetAlarmMotionEx(mTAlarmMotionDetect);
	}
	
	/**
	 * 设置报警状态
	 * 
	 * @param DeviceNo
	 *            设备ID或者IP
	 * @param mCameraAlarmProbe
	 * @return
	 */
	public long CameraSetAlarmProbe(String DeviceNo, TAlarmProbe mCameraAlarmProbe) {
		// Unlike CameraSetAlarmMotion, this always assigns a new NewLiveSource. Later Stop, PTZ
		// and frame calls then reach this source.
		mSourceControl = new NewLiveSource();
		mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraSetAlarmProbe(mCameraAlarmProbe);
	}
	
	/**
	 * 设置报警状态(UMID)
	 * 
	 * @param strIP
	 * @param username
	 * @param pswd
	 * @param nPort
	 * @param mCameraAlarmProbe
	 * @return
	 */
	public long CameraSetAlarmProbeEx(String strIP, String username, String pswd, int nPort,
			TAlarmProbe mCameraAlarmProbe) {
		mSourceControl = new NewLiveSource();
		mSourceControl.InitParam(vendorID(strIP),strIP, username, pswd, nPort, 1,
				MediaStreamType, PlayerCore.this);
		// The port is passed both to InitParam and to the UMID call itself.
		return mSourceControl.UMID_CameraSetAlarmProbeEx(nPort,mCameraAlarmProbe);
	}

	/**
	 * 获取报警状态(UMID)
	 */
	public long CameraGetAlarmProbeEx(String strIP, String username, String pswd, int nPort,
			TAlarmProbe mCameraAlarmProbe) {
		mSourceControl = new NewLiveSource();
		mSourceControl.InitParam(vendorID(strIP), strIP, username, pswd, nPort, 1,
				MediaStreamType, PlayerCore.this);
		return mSourceControl.UMID_CameraGetAlarmProbeEx(nPort, mCameraAlarmProbe);
	}

	public long CameraGetAlarmProbe(String DeviceNo, TAlarmProbe mCameraAlarmProbe) {
		mSourceControl = new NewLiveSource();
		mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraGetAlarmProbe(mCameraAlarmProbe);
	}

	public long CameraGetAlarmProbeEx(int nChannel, String DeviceNo, TAlarmProbe mCameraAlarmProbe) {
		mSourceControl = new NewLiveSource();
		mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraGetAlarmProbeEx(nChannel, mCameraAlarmProbe);
	}
	
	/**
	 * 设置远程参数
	 * 
	 * @param DeviceNo
	 * @param mCameraParam
	 * @return
	 */
	public long CameraSetCameraParam(String DeviceNo, TCameraParam mCameraParam) {
		mSourceControl = new NewLiveSource();
		mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraSetCameraParam(mCameraParam);
	}

	/**
	 * 获取远程参数
	 */
	public long CameraGetCameraParam(String DeviceNo, TCameraParam mCameraParam) {
		mSourceControl = new NewLiveSource();
		mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraGetCameraParam(mCameraParam);
	}

	public long CameraGetCameraParamEx(int nChannel, String DeviceNo, TCameraParam mCameraParam) {
		mSourceControl = new NewLiveSource();
		mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraGetCameraParamEx(nChannel, mCameraParam);
	}

	/**
	 * 获取设备通道数
	 */
	public int CameraGetDevChNum(int vendorID, String sDevAddr, int nPort, String sDevUserName, String password,
			int nChannel, int iStreamType) {
		// Uses the address form of InitParam with the vendor given by the caller, so no vendorID
		// lookup happens.
		mSourceControl = new NewLiveSource();
		mSourceControl.InitParam(vendorID, sDevAddr, nPort, sDevUserName, password, nChannel, iStreamType,
				MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraGetDevChNum();
	}

	/**
	 * Returns null when no source exists. Stop clears the cached tDevCodec field but does not
	 * change what this returns.
	 */
	public TDevCodec CameraGetDevCodec() {
		if (mSourceControl != null) {
			return mSourceControl.CameraGetDevCodec();
		}
		return null;
	}

	public int CameraSetDevCodec(TDevCodec devCodec) {
		if (mSourceControl != null) {
			return mSourceControl.CameraSetDevCodec(devCodec);
		}
		return -1;
	}

	/**
	 * Returns -1 without a source, the usual fallback among these forwarders. The serial-port
	 * calls below use 150 instead, and the download calls use 333 or -333.
	 */
	public int CameraSetLock(int nChannel, TLockControl lockControl) {
		if (mSourceControl != null) {
			return mSourceControl.CameraSetLock(nChannel, lockControl);
		}
		return -1;
	}

	public int CameraPlayControl(int iCtrlCode, int iValue) {
		if (mSourceControl != null) {
			return mSourceControl.Camera_PlayControl(iCtrlCode, iValue);
		}
		return -1;
	}

	/**
	 * 查询当前通道信息
	 */
	public TDevNodeInfor CameraQueryChInfo() {
		TDevNodeInfor devNodeInfor = null;
		if (mSourceControl != null) {
			devNodeInfor = mSourceControl.CameraQueryChInfo();
			if (devNodeInfor != null) {
				Log.d("CameraQueryChInfo", devNodeInfor.toString());
			} else {
				Log.e("CameraQueryChInfo", "CameraQueryChInfo failed");
			}
		}
		return devNodeInfor;
	}

	// 串口透传
	public int CameraPlayerCore_ComOpen(int iChNo, int iComNo, int iBaudRate, int iDataBits, int iStopBits,
			int iParity) {
		// 150 signals that no source exists. Every other value comes from the source.
		if (mSourceControl == null) {
			return 150;
		}
		return mSourceControl.CameraSrc_ComOpen(iChNo, iComNo, iBaudRate, iDataBits, iStopBits, iParity);
	}

	public int CameraPlayerCore_ComClose(int iChNo, int iComNo) {
		if (mSourceControl == null) {
			return 150;
		}
		return mSourceControl.CameraSrc_ComClose(iChNo, iComNo);
	}

	public int CameraPlayerCore_ComSendData(int iChNo, int iComNo, byte[] data, int iDataLen) {
		if (mSourceControl == null) {
			return 150;
		}
		return mSourceControl.CameraSrc_ComSendData(iChNo, iComNo, data, iDataLen);
	}

	public long CameraGetAlarmMotion(String DeviceNo, TAlarmMotionDetect mCameraAlarmMotion) {
		mSourceControl = new NewLiveSource();
		mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraGetAlarmMotion(mCameraAlarmMotion);
	}

	/**
	 * Like the probe getters, but this one keeps an existing source and only re-initialises it.
	 */
	public long CameraGetAlarmMotionEx(int nChannel, String DeviceNo, TAlarmMotionDetect mCameraAlarmMotion) {
		if (mSourceControl == null) {
			mSourceControl = new NewLiveSource();
		}
		mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
		return mSourceControl.CameraGetAlarmMotionEx(nChannel, mCameraAlarmMotion);
	}
	
	/**
	 * 获取报警信息
	 * 
	 * @return
	 */
	public TAlarmFrame CameraGetAlarmInfo() {
		if (mSourceControl != null) {
			return mSourceControl.CameraGetAlarmInfo();
		}
		return null;
	}

	/**
	 * 开始获取报警信息
	 * 
	 * @return
	 */
	public int CameraStartGetAlarmInfo() {
		if (mSourceControl != null) {
			return mSourceControl.CameraStartGetAlarmInfo();
		}
		return -1;
	}

	// 获取移动侦测设置(UMID)
	public long CameraGetAlarmMotionEx(String deviceNo, String username, String psw,int port,
	TAlarmMotionDetect mCameraAlarmMotion) {
	// UMID form: the vendor comes from vendorID(deviceNo), and the port is given both to InitParam
	// and to the query.
	mSourceControl = new NewLiveSource();
	mSourceControl.InitParam(vendorID(deviceNo),deviceNo, username, psw, port, 1,
	MediaStreamType, PlayerCore.this);
	return mSourceControl.UMID_CameraGetAlarmMotionEx(port,mCameraAlarmMotion);
	}
	
	/**
	 * 停止获取报警信息
	 * 
	 * @return
	 */
	public int CameraStopGetAlarmInfo() {
		if (mSourceControl != null) {
			return mSourceControl.CameraStopGetAlarmInfo();
		}
		return -1;
	}

	/**
	 * 云台键盘控制
	 * 
	 * @param KeyBoardCmd
	 * @return
	 */
	public int CameraKeyboard(TKeyboardCmd KeyBoardCmd) {
		if (mSourceControl != null) {
			return mSourceControl.CameraKeyboard(KeyBoardCmd);
		}
		return -1;

	}


	/**
	 * 停止
	 */
	public synchronized void Stop() {
		// Clears the bitrate counters and the connection type even when it then returns early. The
		// early return covers a Stop already in progress and the case of no source.
		FrameBitRate = 0;
		AVCountTime = 0;
		LastCountTime = 0;
		connectType = "";
		if (isStoping || mSourceControl == null) {
			Log.e("Stop", "mSourceControl ==null");
			return;
		}
		// The alarm stop runs on its own thread, so Stop does not wait for it. isAlarmming is
		// cleared at once, so a second Stop sends no second request.
		if(isStartAlarm&&isAlarmming){
			new Thread(){
				public void run() {
					CameraStopGetAlarmInfo();
				}
			}.start();
			isAlarmming=false;
		}
		// isStoping stays raised while the decoder and source stop. During that time, Play and the
		// start methods refuse to start.
		isStoping = true;
		try {
			// From here on, GetPlayerState without a source reports 2 rather than 0.
			firststate = false;
			if (decodedisplay != null) {
				decodedisplay.Stop();
			}
			if (mSourceControl != null) {
				// Locks the same object that a pending tmpPlay worker holds around its Stop and
				// Play. The two sequences therefore never interleave on one source.
				synchronized (mSourceControl) {
					if (mSourceControl != null) {
						IsPausing = false;
						mSourceControl.Stop();
						isStop = true;
						tDevCodec = null;
						FrameBitRate = 0;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after an exception too, because the catch only prints it, so isStoping is never
		// left raised.
		isStoping = false;
	}

	public String GetCurrentPlayTime() {
		if (decodedisplay != null) {
			return Utility.FormateTime(decodedisplay.GetCurrentPlayTime());
		} else {
			return Utility.FormateTime(0);
		}

	}

	
	/**
	 * Also refreshes AllFileTime. With no source it resets the value to 0, whereas
	 * GetFileAllTime_Int keeps the last value.
	 */
	public String GetFileAllTime() {
		if (mSourceControl != null) {
			AllFileTime = mSourceControl.GetFileAllTime();
		} else {
			AllFileTime = 0;
		}
		return Utility.FormateTime(AllFileTime);
	}

	/**
	 * Returns null for a null or empty path. Otherwise it parses the file with Mp4StreamParser,
	 * and setFrameRate then overrides fps and totaltime when the filename carries a rate.
	 */
	public TMp4FileInfo GetMp4FileInfo(String uriString) {
		if (TextUtils.isEmpty(uriString)) {
			return null;
		}
		TMp4FileInfo mp4info = new Mp4StreamParser().GetMp4FileInfo(uriString);
		Log.d("GetMp4FileInfo", "GetMp4FileInfo is " + uriString + ",mp4fileinfo.totalframenum=" + mp4info.totalframenum);
		setFrameRate(mp4info, uriString);
		return mp4info;
	}

	/**
	 * The speed is stored even without a source. This lets setFrameRate record a filename rate
	 * before any source exists, and the result is then 0.
	 */
	public int ControlMp4PlaySpeed(int speed) {
		ControlMp4PlaySpeed = speed;
		if (mSourceControl != null) {
			return mSourceControl.ControlMp4PlaySpeed(speed);
		}
		return 0;
	}
	
	// 16位的ID或以xm开头(不区分大小写)的ID为HZXM设备，其余为UMSP
	int vendorID(String DeviceNO) {
		// Any id of exactly 16 characters matches, whatever its prefix. For other ids, the first
		// two characters must be "xm" in any letter case: "Xm12" matches and "ab12" gives UMSP. An
		// id of length 0 or 1 makes substring throw StringIndexOutOfBoundsException.
		if (DeviceNO.length() == 16) {
			return Constants.NPC_D_MON_VENDOR_ID_HZXM;
		} else {
			if (DeviceNO.substring(0, 2).contains("xm")
					|| DeviceNO.substring(0, 2).contains("XM")
					|| DeviceNO.substring(0, 2).contains("Xm")
					|| DeviceNO.substring(0, 2).contains("xM")) {
				return Constants.NPC_D_MON_VENDOR_ID_HZXM;
			}  else {
				return Constants.NPC_D_MON_VENDOR_ID_UMSP;
			}
		}
	}
	/**
	 * 播放 通过设备ID
	 * 
	 * @param DevNo
	 * @param username
	 * @param Pswd
	 * @param nPort
	 * @param nChannel
	 * @return
	 */
	public synchronized boolean PlayP2P(String DevNo, String username, String Pswd, int nPort, int nChannel) {
		// Derives the vendor from the id and delegates to the vendor form.
		return PlayP2P(vendorID(DevNo),DevNo,username,Pswd,nPort,nChannel);
	}
	
	
	public synchronized boolean PlayP2P(String DevNo, String username, String Pswd, int nPort,
			TVideoFile mTVideoFile) {
		// Always plays channel 1.
		return PlayP2P(DevNo,username,Pswd,nPort,1,mTVideoFile);
	}

	/**
	 * False is returned both when the start was launched and when it was refused. Only a pending
	 * start returns true, so callers learn the outcome from the handler and the state methods.
	 */
	public synchronized boolean PlayP2P(int vendorID, String DevNo, String username, String Pswd, int nPort,
			int nChannel) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			if (isStoping) {
				Log.d("isStoping", "isStoping  正在停止中。。。。。。");
				return false;
			}
			isStop = false;
			connectType = "";
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			// Always a new NewLiveSource, whatever ServerType holds.
			mSourceControl = new NewLiveSource();
			mSourceControl.InitParam(vendorID, DevNo, username, Pswd, nPort, nChannel, MediaStreamType,
					PlayerCore.this);
			new Thread(new Runnable() {

				@Override
				public synchronized void run() {
					// On success, Isopening is cleared by DecodeDisplayhandler. Only the failure
					// branch clears it here.
					if (mSourceControl.PlayP2P()) {
						if (isQueryDevInfo) {
							// Here the channel query runs before the handler message, the reverse
							// of the order in tmpPlay.
							tDevNodeInfor = CameraQueryChInfo();
						}
						Handler handler = DecodeDisplayhandler;
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage());
						}
					} else {
						Isopening = false;
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}
	
	/**
	 * 按地址播放
	 * @param vendorID
	 * @param sDevAddr
	 * @param nPort
	 * @param sDevUserName
	 * @param password
	 * @param nChannel
	 * @param iStreamType
	 * @return
	 */
	public synchronized boolean PlayAddress(int vendorID, String sDevAddr, int nPort, String sDevUserName ,String password, int nChannel, int iStreamType) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			// A source in state 1 is stopped first. Stop is also synchronized on this object, and
			// because Java monitors are reentrant the nested call does not block.
			if (GetPlayerState() == 1) {
				Stop();
			}
			isStop = false;
			connectType = "";

			if (isStoping) {
				Log.d("isStoping", "isStoping  正在停止中。。。。。。");
				return false;
			}
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			mSourceControl = new NewLiveSource();
			mSourceControl.InitParam(vendorID,sDevAddr,  nPort, sDevUserName , password, nChannel, iStreamType,MediaStreamType,PlayerCore.this);
			new Thread(new Runnable() {
				@Override
				public synchronized void run() {
					// After success, this worker does three things in order: it starts decoding
					// through the handler, starts alarm fetching if isStartAlarm is set, and
					// gathers custom data if iCustom is set. The last two run on this worker
					// thread.
					if (mSourceControl.PlayAddress()) {
						Handler handler = DecodeDisplayhandler;
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage());
						}				
						if (isStartAlarm) {
							// Set before the start call so that a Stop racing with it still sends
							// the matching stop.
							isAlarmming=true;
							CameraStartGetAlarmInfo();
						}
						if (iCustom) {
							getCustomData(sDevAddr,sDevUserName);
						}
					} else {
						Isopening = false;
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}

	/**
	 * 按地址播放录像文件
	 */
	public synchronized boolean PlayAddress(int vendorID, String sDevAddr, int nPort, String sDevUserName,
			String password, int nChannel, int iStreamType, TVideoFile mTVideoFile) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			videofile = mTVideoFile;
			if (isStoping) {
				Log.d("isStoping", "isStoping  正在停止中。。。。。。");
				return false;
			}
			isStop = false;
			connectType = "";
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			// For other ServerType values no source is built here, and the worker plays the file
			// on whatever mSourceControl already holds.
			if (ServerType == CCHSERVER) {
				mSourceControl = new NewLiveSource();
				mSourceControl.InitParam(vendorID, sDevAddr, nPort, sDevUserName, password, nChannel, iStreamType,
						MediaStreamType, PlayerCore.this);
			}
			new Thread(new Runnable() {

				@Override
				public synchronized void run() {
					if (mSourceControl.PlayAddress(videofile)) {
						Handler handler = DecodeDisplayhandler;
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage());
						}
					} else {
						Isopening = false;
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}
	
	/**
	 * 播放P2p视频
	 * 
	 * @param DevNo
	 *            设备ID
	 * @param username
	 *            用户名
	 * @param Pswd
	 *            用户密码
	 * @param nPort
	 *            端口号
	 * @param nChannel
	 *            通道号
	 * @param mTVideoFile
	 *            视频信息
	 * @return
	 */
	public synchronized boolean PlayP2P(String DevNo, String username, String Pswd, int nPort, int nChannel,
			TVideoFile mTVideoFile) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			videofile = mTVideoFile;

			if (isStoping) {
				Log.d("isStoping", "isStoping  正在停止中。。。。。。");
				return false;
			}
			isStop = false;
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			if (ServerType == CCHSERVER) {
				mSourceControl = new NewLiveSource();
				mSourceControl.InitParam(vendorID(DevNo),DevNo, username, Pswd, nPort, nChannel,MediaStreamType, PlayerCore.this);
			}
			new Thread(new Runnable() {

				@Override
				public synchronized void run() {
					// Unlike most workers, this one tests for a null source. That case arises when
					// ServerType is not CCHSERVER and no earlier call built a source.
					if (mSourceControl != null && mSourceControl.PlayP2P(videofile)) {

						Handler handler = DecodeDisplayhandler;
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage());
						}

					} else {
						Isopening = false;
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}
	
	
	/**
	 * 播放下一个文件
	 * 
	 * @param tmpvideofile
	 * @return
	 */
	public synchronized boolean PlayNextFile(final TVideoFile tmpvideofile) {
		// Hands the next file to the current source on a new thread and always returns false. It
		// has no Isopening guard and does not restart the decoder.
		if (mSourceControl != null) {
			new Thread(new Runnable() {

				@Override
				public synchronized void run() {
					mSourceControl.PlayNextFile(tmpvideofile);
				}
			}).start();
		}
		return false;
	}
	
	/**
	 * 播放离线视频
	 * 
	 * @param videofile
	 * @return
	 */

	public synchronized boolean Play(TVideoFile videofile) {
		return tmpPlay(videofile);
	}
	
	/**
	 * 播放离线视频
	 * 
	 * @param videofile
	 * @return
	 */
	private synchronized boolean tmpPlay(TVideoFile videofile) {
		// Same shape as tmpPlay. It reuses the CCHSERVER source, stops the decoder and source on
		// the worker, plays the file and signals the handler. Isopening is cleared when the worker
		// ends, whatever the result.
		try {
			if (Isopening) {
				// 正在打开中。
				return true;
			}
			Isopening = true;
			this.videofile = videofile;
			if (isStoping) {
				Log.d("isStoping", "isStoping  正在停止中。。。。。。");
				return false;
			}
			isStop = false;
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			if (ServerType == CCHSERVER) {
				if(mSourceControl == null){
					mSourceControl = new NewLiveSource();
				}
				mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
			}
			new Thread(new Runnable() {

				@Override
				public synchronized void run() {
					if (decodedisplay != null) {
						decodedisplay.Stop();
					}
					if (mSourceControl != null) {
						synchronized (mSourceControl) {
							if (mSourceControl != null) {
								mSourceControl.Stop();
								// Reads the field rather than the parameter. Both refer to the
								// same object unless something reassigns the field before the
								// worker runs.
								if (mSourceControl.Play(PlayerCore.this.videofile)) {
									Handler handler = DecodeDisplayhandler;
									if (handler != null) {
										handler.sendMessage(handler.obtainMessage());
									}
								}
							}
						}
					}
					Isopening = false;
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}

	public synchronized boolean PlayDemo(String DevNo, int vendorID, String username, int nPort, int nChannel,
			String Pswd) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			if (isStoping) {
				Log.d("isStoping", "isStoping  正在停止中。。。。。。");
				return false;
			}
			isStop = false;
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			// The CCHSERVER demo uses an InitParam form that takes no PlayerCore reference. The
			// OWSP and MP4 branches use DeviceNo from InitParam and ignore DevNo.
			if (ServerType == CCHSERVER) {
				mSourceControl = new NewLiveSource();
				mSourceControl.InitParam(DevNo, vendorID, username, nPort, nChannel, Pswd);

			} else if (ServerType == OWSPSERVER) {
				mSourceControl = new OwspLiveSource();
				mSourceControl.InitParam(DeviceNo, PlayerCore.this);
			} else {
				mSourceControl = new Mp4Source(MediaStreamType);
				mSourceControl.InitParam(DeviceNo, PlayerCore.this);
			}
			new Thread(new Runnable() {

				@Override
				public synchronized void run() {
					if (mSourceControl.PlayDemo()) {

						Handler handler = DecodeDisplayhandler;
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage());
						}
					} else {
						Isopening = false;
					}
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}

	public synchronized boolean PlayP2PDemo(String DevNo, int vendorID, String username, int nPort, int nChannel,
			String Pswd) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			if (isStoping) {
				Log.d("isStoping", "isStoping  正在停止中。。。。。。");
				return false;
			}
			isStop = false;
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			if (ServerType == CCHSERVER) {
				mSourceControl = new NewLiveSource();
				mSourceControl.InitParam(DevNo, vendorID, username, nPort, nChannel, Pswd);
			} else if (ServerType == OWSPSERVER) {
				mSourceControl = new OwspLiveSource();
				mSourceControl.InitParam(DeviceNo, PlayerCore.this);
			} else {
				mSourceControl = new Mp4Source(MediaStreamType);
				mSourceControl.InitParam(DeviceNo, PlayerCore.this);
			}
			// Checked a second time after building the source. A Stop that began meanwhile
			// therefore keeps the worker from starting.
			if (isStoping) {
				return false;
			}
			new Thread(new Runnable() {

				@Override
				public synchronized void run() {
					if (mSourceControl.PlayP2PDemo()) {
						Handler handler = DecodeDisplayhandler;
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage());
						}
					} else {
						Isopening = false;
					}
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}

	/**
	 * 设置控制
	 * 
	 * @param cmd   方向
	 * @param param 速度
	 * @return
	 */
	public int SetPtzEx(int cmd, int param, int nUser, int nTrackCmd) {
		// Returns -1 both when no source exists and when the source throws.
		try {
			if (mSourceControl == null) {
				return -1;
			}
			return mSourceControl.SetPtzEx(cmd, param, nUser, nTrackCmd);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public void SetPtzEx(int cmd, int param) {
		try {
			if (mSourceControl == null) {
				return;
			}
			// The two-argument form sends nUser and nTrackCmd as 0.
			mSourceControl.SetPtzEx(cmd, param, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void SetPtz(int cmd, int param) {
		try {
			if (mSourceControl == null) {
				return;
			}
			mSourceControl.SetPtz(cmd, param);
			// The 35 ms sleep runs on the calling thread. A stop issued from the UI thread
			// therefore pauses that thread briefly before PtzControling clears.
			if (cmd == CORE_MD_STOP) {// 防止快速点击
				Thread.sleep(35);
				PtzControling = false;
			} else {
				PtzControling = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按录像文件播放指定时间段的视频
	 */
	public synchronized boolean PlayTimeFile(TVideoFile mTVideoFile, TDateTime tPlayBeginTime,
			TDateTime tPlayEndTime) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			videofile = mTVideoFile;
			// Copies the requested begin and end into the file record. Year and month are narrowed
			// to short, and day, hour, minute and second to byte. Values up to 127 keep their
			// value, and a year such as 2024 fits in a short.
			mTVideoFile.syear = (short) tPlayBeginTime.iYear;
			mTVideoFile.smonth = (short) tPlayBeginTime.iMonth;
			mTVideoFile.sday = (byte) tPlayBeginTime.iDay;
			mTVideoFile.shour = (byte) tPlayBeginTime.iHour;
			mTVideoFile.sminute = (byte) tPlayBeginTime.iMinute;
			mTVideoFile.ssecond = (byte) tPlayBeginTime.iSecond;
			mTVideoFile.eyear = (short) tPlayEndTime.iYear;
			mTVideoFile.emonth = (short) tPlayEndTime.iMonth;
			mTVideoFile.eday = (byte) tPlayEndTime.iDay;
			mTVideoFile.ehour = (byte) tPlayEndTime.iHour;
			mTVideoFile.eminute = (byte) tPlayEndTime.iMinute;
			mTVideoFile.esecond = (byte) tPlayEndTime.iSecond;
			if (GetPlayerState() == 1) {
				Stop();
			}
			isStop = false;
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			if (ServerType == CCHSERVER) {
				mSourceControl = new NewLiveSource();
				mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
				// Unlike the other time starts, this one calls the source on the caller's thread.
				// The caller blocks until PlayTimeFile returns.
				TRecFileInfo recFileInfo = CopyVideoFile_2_RecFileInfo(mTVideoFile);
				if (mSourceControl.PlayTimeFile(recFileInfo, tPlayBeginTime, tPlayEndTime)) {
					Handler handler = DecodeDisplayhandler;
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage());
					}
				} else {
					Isopening = false;
				}
				// Returns false after both success and failure, so the handler message is the only
				// sign of success.
				return false;
			}
			// Only CCHSERVER supports this form. Other types log and return without touching the
			// source.
			Log.e("PlayerCore", "PlayTimeFile ServerType error.");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}

	/**
	 * 播放指定时间的定位视频
	 * 
	 * @param vendorID
	 * @param DevNo
	 * @param nPort
	 * @param username
	 * @param password
	 * @param nChannel
	 * @param tPlayBeginTime
	 * @param tPlayEndTime
	 * @param iPlayType
	 * @return
	 */
	public synchronized boolean PlayTimeFile(int vendorID, final String DevNo, int nPort, String username,
			String password, int nChannel, final TDateTime tPlayBeginTime, final TDateTime tPlayEndTime,
			final int iPlayType) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			if (GetPlayerState() == 1) {
				Stop();
			}
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			if (ServerType == CCHSERVER) {
				mSourceControl = new NewLiveSource();
				// The stream type argument is fixed at -1 for time play.
				mSourceControl.InitParam(vendorID, DevNo, nPort, username, password, nChannel, -1, MediaStreamType,
						PlayerCore.this);
				new Thread(new Runnable() {
					public synchronized void run() {
						if (mSourceControl.PlayTimeFile(tPlayBeginTime, tPlayEndTime, iPlayType)) {

							Handler handler = DecodeDisplayhandler;
							if (handler != null) {
								handler.sendMessage(handler.obtainMessage());
							}
						} else {
							Isopening = false;
						}
					}
				}).start();
				return false;
			} else {
				Log.e("PlayerCore", "PlayTimeFile ServerType error.");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}
	
	/**
	 * 播放指定时间的定位视频
	 * 
	 * @param vendorID
	 * @param DevNo
	 * @param nPort
	 * @param username
	 * @param password
	 * @param nChannel
	 * @param tPlayBeginTime
	 * @param tPlayEndTime
	 * @param iPlayType
	 * @return
	 */
	public synchronized boolean PlayTimeFile(int vendorID, final String DevNo, int nPort, String username,
			String password, int nChannel, final TDateTime tPlayBeginTime, final TDateTime tPlayEndTime,
			final int iPlayType, final int iStreamNo, final int iCreateMode, final byte[] pAlarmEventTable) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			if (GetPlayerState() == 1) {
				Stop();
			}
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			if (ServerType == CCHSERVER) {
				mSourceControl = new NewLiveSource();
				mSourceControl.InitParam(vendorID, DevNo, nPort, username, password, nChannel, -1, MediaStreamType,
						PlayerCore.this);
				new Thread(new Runnable() {
					public synchronized void run() {
						// The stream number, creation mode and alarm-event table go to the source
						// as given.
						if (mSourceControl.PlayTimeFile(tPlayBeginTime, tPlayEndTime, iPlayType, iStreamNo, iCreateMode, pAlarmEventTable)) {

							Handler handler = DecodeDisplayhandler;
							if (handler != null) {
								handler.sendMessage(handler.obtainMessage());
							}
						} else {
							Isopening = false;
						}
					}
				}).start();
				return false;
			} else {
				Log.e("PlayerCore", "PlayTimeFile ServerType error.");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}
	
	/**
	 * 播放指定时间的定位视频(升级版)
	 * 
	 * @param tPlayBeginTime
	 * @param tPlayEndTime
	 * @param iPlayType
	 * @return
	 */
	public synchronized boolean PlayTimeFile(final TDateTime tPlayBeginTime, final TDateTime tPlayEndTime,
			final int iPlayType) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			IsPausing = false;
			isStop = false;
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			// Reuses the existing source or creates a NewLiveSource for DeviceNo, whatever
			// ServerType holds. IsPausing and isStop are cleared before the worker runs.
			if (mSourceControl == null) {
				mSourceControl = new NewLiveSource();
			}
			mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);

			new Thread(new Runnable() {
				
				@Override
				public synchronized void run() {
					// This worker stops the decoder and source without taking the source's
					// monitor, unlike tmpPlay. Stop and the buffer getters are therefore not held
					// off while it runs.
					if (decodedisplay != null) {
						decodedisplay.Stop();
					}
					if (mSourceControl != null) {
						mSourceControl.Stop();
					}
					
					
					if (mSourceControl.PlayTimeFile(tPlayBeginTime, tPlayEndTime, iPlayType)) {
						Handler handler = DecodeDisplayhandler;
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage());
						}
					} else {
						Isopening = false;
					}
					
				}
				
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}

		return false;

	}

	public synchronized boolean PlayTimeFile(final TDateTime tPlayBeginTime, final TDateTime tPlayEndTime,
			final int iPlayType, final int iStreamNo, final int iCreateMode, final byte[] pAlarmEventTable) {
		try {
			if (Isopening) {
				return true;
			}
			Isopening = true;
			IsPausing = false;
			isStop = false;
			if (decodedisplay == null) {
				decodedisplay = new DecodeDisplay();
			}
			decodedisplay.SetParam(this, ImageViewObj);
			if (mSourceControl == null) {
				mSourceControl = new NewLiveSource();
			}
			mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);

			new Thread(new Runnable() {

				@Override
				public synchronized void run() {
					if (decodedisplay != null) {
						decodedisplay.Stop();
					}
					if (mSourceControl != null) {
						mSourceControl.Stop();
					}

					if (mSourceControl.PlayTimeFile(tPlayBeginTime, tPlayEndTime, iPlayType, iStreamNo, iCreateMode, pAlarmEventTable)) {
						Handler handler = DecodeDisplayhandler;
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage());
						}
					} else {
						Isopening = false;
					}
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
			Isopening = false;
		}
		return false;
	}
	
	public void Pause() {
		if (mSourceControl != null) {
			mSourceControl.Pause();
			// IsPausing makes PlayCoreGetCameraPlayerState report 6 unless the source state is 11.
			IsPausing = true;
		}
	}

	public void Resume() {
		if (mSourceControl != null) {
			mSourceControl.Resume();
			IsPausing = false;
		}
	}


	/**
	 * 跳转到指定的播放位置 单位秒
	 * 
	 * @param PlayTimeSeek
	 * @param SeekTpye
	 * @return
	 */
	public boolean SeekFilePos(int PlayTimeSeek, int SeekTpye) {

		// PlayTimeSeek is in seconds. Only when ServerType is 100 does the decoder clock move with
		// it: 90 is stored in playTimeSev and passed on as 90000 ms.
		if (mSourceControl != null) {
			boolean bret = mSourceControl.SeekFilePos(PlayTimeSeek, SeekTpye);
			if(decodedisplay!=null&&ServerType==100){
				decodedisplay.playTimeSev = PlayTimeSeek;
				decodedisplay.SetCurrentPlayTime(PlayTimeSeek*1000);
			}
			return bret;
		} else {
			Log.e("SeekFilePos", "mSourceControl==null");
			return false;
		}

	}

	public int GetCurrentPlayTime_Int() {
		if (decodedisplay != null) {
			return decodedisplay.GetCurrentPlayTime();
		}
		return 0;
	}

	/**
	 * Keeps the previous AllFileTime when no source exists instead of resetting it to 0.
	 */
	public int GetFileAllTime_Int() {
		if (mSourceControl != null) {
			AllFileTime = mSourceControl.GetFileAllTime();
		}
		return AllFileTime;
	}

	public int GetPlayFile_CurPlayPos() {
		if (mSourceControl == null) {
			return 0;
		}
		return mSourceControl.GetPlayTimeFile_CurPlayPos();
	}
	
	
	/**
	 * 获取下一个视频帧
	 * 
	 * @return null 表示失败或者还没有
	 */
	public TSourceFrame GetNextVideoFrame() {
		// Each call adds the frame length to VideoBitRate and the elapsed time to AVCountTime.
		// When more than 4000 ms have gathered, FrameBitRate becomes bytes*8/4096, that is bits
		// over 4 s divided by 1024. For example, 2,048,000 bytes give 16,384,000/4096 = 4000. The
		// int product overflows only above about 268 million bytes in one window.
		TSourceFrame tmpFrame = null;
		// A LastCountTime of 0 marks a fresh window. It is set that way at first use, after each
		// window closes, and by Stop and tmpPlay.
		if (LastCountTime == 0) {
			VideoBitRate = 0;
			LastCountTime = System.currentTimeMillis();
		}
		if (mSourceControl != null) {
			tmpFrame = mSourceControl.GetNextVideoFrame();
			if (tmpFrame != null) {
				if (OpenLog) {
					Log.d("tmpFrame.EncodeType", "tmpFrame.EncodeType:" + tmpFrame.EncodeType);
				}
				// videotype follows the encoding of the most recent frame, so a mid-stream change
				// is picked up frame by frame.
				videotype = tmpFrame.EncodeType;
				VideoBitRate += tmpFrame.iLen;
			}

		}
		// Time is counted even when no frame arrives. An idle source therefore still closes its
		// window and reports 0.
		AVCountTime += System.currentTimeMillis() - LastCountTime;
		LastCountTime = System.currentTimeMillis();
		// 每4秒统计一次码率
		if (AVCountTime > (1000 * 4)) {
			FrameBitRate = (VideoBitRate * 8) / 4096;
			// Zeroing LastCountTime makes the next call also zero VideoBitRate and start timing
			// from that call.
			LastCountTime = 0;
			VideoBitRate = 0;
			AVCountTime = 0;
		}
		return tmpFrame;
	}

	/**
	 * 获得帧率
	 * 
	 * @return
	 */
	public int GetFrameRate() {
		return FrameRate;
	}

	/**
	 * 获取帧码率
	 * 
	 * @return kb/s
	 */
	public int GetFrameBitRate() {
		return FrameBitRate;
	}

	public boolean GetIsPPT() {
		return IsPPTaudio;
	}

	/**
	 * 获取播放状态
	 * 
	 * @return 4 已停止, 6 暂停中, 10 尚无视频数据, 其余为数据源的状态
	 */
	public int PlayCoreGetCameraPlayerState() {
		// isStop takes priority over everything else. Without a source, and while not stopped, the
		// result is 0.
		if (isStop) {
			return 4;
		}
		int state = 0;
		if (mSourceControl != null) {
			state = mSourceControl.GetCameraPlayState();
			// A pause overrides every source state except 11.
			if(state!=11&&IsPausing)
			return 6;
			if (state == 2) {
				if (!isHaveVideodata) {
					state = 10;
				}
			}
			if (state == -201||state == -222) {// 转为错误状态
				state = 0;
			}
		}
		return state;
	}

	/**
	 * 获取下一个音频帧
	 * 
	 * @return
	 */
	public TSourceFrame GetNextAudioFrame() {
		TSourceFrame NewFrame = null;
		if (mSourceControl != null) {

			// Locks the source object it read first. The call therefore waits while a tmpPlay
			// worker or Stop holds that object, and the inner test repeats the null check after
			// the lock is taken.
			synchronized (mSourceControl) {
				if (mSourceControl != null) {
					NewFrame = mSourceControl.GetNextAudioFrame();
				}
			}

		}
		return NewFrame;
	}

	/**
	 * 获取视频缓冲帧数
	 * 
	 * @return
	 */
	public int GetVideoFrameLeft() {
		int left = 0;
		if (mSourceControl != null) {
			synchronized (mSourceControl) {
				if (mSourceControl != null) {
					left = mSourceControl.GetVideoFrameLeft();
				}
			}

		}
		return left;
	}

	/**
	 * 获取音频缓冲帧数
	 * 
	 * @return
	 */
	public int GetAudioFrameLeft() {
		int left = 0;
		if (mSourceControl != null) {
			synchronized (mSourceControl) {
				if (mSourceControl != null) {
					left = mSourceControl.GetAudioFrameLeft();
				}
			}

		}
		return left;
	}

	/**
	 * Works like an iterator. Call QueryChannleList first, then repeat this call until it returns
	 * null, as getCustomData does. GetNextRecordType and Camera_GetNextAlarmType follow the same
	 * pattern.
	 */
	public TDevChannelInfo GetNextChannel() {
		TDevChannelInfo TmpDevChInfo = null;
		if (mSourceControl != null) {
			TmpDevChInfo = mSourceControl.GetNextChannel();
		}
		return TmpDevChInfo;
	}

	public TDevRecordType GetNextRecordType() {
		TDevRecordType TmpDevRecordType = null;
		if (mSourceControl != null) {
			TmpDevRecordType = mSourceControl.GetNextRecordType();
		}
		return TmpDevRecordType;
	}

	public TDevAlarmEvent Camera_GetNextAlarmType() {
		TDevAlarmEvent tmpDevAlarmEvent = null;
		if (mSourceControl != null) {
			tmpDevAlarmEvent = mSourceControl.Camera_GetNextAlarmType();
		}
		return tmpDevAlarmEvent;
	}


	public int QueryChannleList(String DevNo) {
		if (mSourceControl != null) {
			return mSourceControl.QueryChannleList(DevNo);
		} else {
			return -1;
		}
	}

	public int QueryRecordTypeList(String DevNo) {
		if (mSourceControl != null) {
			return mSourceControl.QueryRecordTypeList(DevNo);
		} else {
			return -1;
		}
	}

	public byte[] CallCustomFunc(int iCallType, byte[] inbuf) {
		if (mSourceControl != null) {
			return mSourceControl.CallCustomFunc(iCallType, inbuf);
		}
		return null;
	}
	public int CameraCallCustomFuncQueryDevAlarmType(String devNo) {
		if (mSourceControl != null) {
			return mSourceControl.CameraCallCustomFuncQueryDevAlarmType( devNo);
		}
		return -1;
	}

	// 录像下载
	public int PlayerCore_CameraRecFileStartDown(String sFileName, TDateTime tBeginTime, TDateTime tEndTime) {
		// A CCHSERVER player always gets a new source for the download, which replaces any playing
		// source. The method returns 333 without a source, 1 when the source hands back handle 0,
		// and 0 on success.
		if (ServerType == CCHSERVER) {
			mSourceControl = new NewLiveSource();
			mSourceControl.InitParam(DeviceNo, MediaStreamType, PlayerCore.this);
		}
		if (mSourceControl == null) {
			return 333;
		}
		if (iDownloadId != 0) {
			mSourceControl.Down_CameraRecFileStopDown(iDownloadId);
			iDownloadId = 0;
		}
		iDownloadId = mSourceControl.Down_CameraRecFileStartDown(sFileName, tBeginTime, tEndTime);
		if (iDownloadId == 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns null until a download has started.
	 */
	public byte[] PlayerCore_CameraRecFileGetFrame(int iParam, TMediaFrameInfo frameInfo) {
		if (mSourceControl == null) {
			return null;
		}
		if (iDownloadId == 0) {
			return null;
		}
		return mSourceControl.Down_CameraRecFileGetFrame(iDownloadId, iParam, frameInfo);
	}

	/**
	 * Returns -333 with no source and -1 with no download. The state query below uses the same
	 * codes.
	 */
	public int PlayerCore_CameraRecFileGetPercent() {
		if (mSourceControl == null) {
			return -333;
		}
		if (iDownloadId == 0) {
			return -1;
		}
		return mSourceControl.Down_CameraRecFileGetPercent(iDownloadId);
	}

	public int PlayerCore_CameraRecFileQueryState() {
		if (mSourceControl == null) {
			return -333;
		}
		if (iDownloadId == 0) {
			return -1;
		}
		return mSourceControl.Down_CameraRecFileQueryState(iDownloadId);
	}

	public void PlayerCore_CameraRecFileStopDown() {
		if (mSourceControl == null) {
			return;
		}
		if (iDownloadId == 0) {
			return;
		}
		mSourceControl.Down_CameraRecFileStopDown(iDownloadId);
		// Drops the source after stopping the download. The player then has no source until a
		// start method builds one, and iDownloadId keeps its value.
		mSourceControl = null;
	}

/**
 * 计数通道数据前后帧情况
 * 
 * @return
 */
public long getDataCount() {
	if (decodedisplay != null) {
		return decodedisplay.getDataCount();
	}
	return 0;
}

/**
 * 设置是否截图
 * 
 * @param needSnapPicture
 */
public void SetSnapPicture(boolean needSnapPicture) {
	IsSnapPicture = needSnapPicture;

}

/**
 * 设置是否截图
 * 
 * @param needSnapPicture
 * @param Prefix
 *            文件名前缀
 */
public void SetSnapPicture(boolean needSnapPicture, String Prefix) {
	IsSnapPicture = needSnapPicture;
	FilenamePrefix = Prefix;
}

/**
 * 获取连接类型
 * 
 * @return
 */
public String GetConnectedType() {
	// Fetched from the source only while the cached value is empty. The first non-empty answer is
	// kept until Stop or a start clears it.
	if (mSourceControl != null && TextUtils.isEmpty(connectType)) {
		connectType = mSourceControl.GetConnectedType();
	}
	return connectType;
}

public void setCustomCallback(CustomIntface mCustomIntface) {
	customIntface = mCustomIntface;
}

public void setAudioDecodeListener(AudioDecodeListener mAudioDecodeListener) {
	audioDecodeListener = mAudioDecodeListener;
}

public AudioDecodeListener getAudioDecodeListener() {
	return audioDecodeListener;
}

/**
 * 切换码流
 * @param streamtype 码流类型 0-主码流 1-子码流
 * @return
 */
public int CameraSwitchChannel(int streamtype){
	// Needs tDevNodeInfor, which only the isQueryDevInfo paths fill. When the switch returns 0,
	// the new type is stored in tDevNodeInfor and MediaStreamType, so later starts keep it.
	if (mSourceControl!=null&&tDevNodeInfor!=null) {
		int ret=CameraSwitchChannel(tDevNodeInfor.iChNo,streamtype);
		if (ret==0) {
			isSwitch=true;
			tDevNodeInfor.streamtype=streamtype;
			MediaStreamType=streamtype;
		}
		return 1;
	}
	return -1;
}



public int CameraSwitchChannel(int nChannel, int StreamType) {
	if (mSourceControl != null) {
		Log.d("CameraSwitchChannel",""+nChannel+"->"+"CameraSwitchChannel:"+StreamType);
		return mSourceControl.CameraSwitchChannel(nChannel, StreamType);
	}
	return -1;
}

/**
 * 设置截帧图片路径
 * 
 * @param ALBUM_PATH
 */
public void SetAlbumPath(String ALBUM_PATH) {
	this.ALBUM_PATH = ALBUM_PATH;
	PictureName = "";
}

/**
 * 设置截帧图片路径
 * 
 * @param ALBUM_PATH
 */
public void SetAlbumPath(String ALBUM_PATH, String PictureName) {
	this.ALBUM_PATH = ALBUM_PATH;
	this.PictureName = PictureName;
}

/**
 * 设置是否需要录像
 * 
 * @param needSnapVideo
 * @param Prefix
 *            filename
 */
public void SetSnapVideo(boolean needSnapVideo, String Prefix) {
	// The I-frame request goes out before the flag turns on, so the source is asked for a key
	// frame as recording starts. Turning recording off sends no request.
	if (needSnapVideo) {
		RequForceIFrame(); // 强制请求I帧
	}
	IsSnapVideo = needSnapVideo;
	FilenamePrefix = Prefix;
}

public void SetSnapVideo(boolean needSnapVideo) {
	if (needSnapVideo) {
		RequForceIFrame(); // 强制请求I帧
	}
	IsSnapVideo = needSnapVideo;
}



/**
 * 设置音频采用频率 默认8000
 * 
 * @param iSamplingRate
 */
public void SetplayerSamplingRate(int iSamplingRate) {
	PlayerSamplingRate = iSamplingRate;
}

/**
 * 设置音频采用频率 默认8000
 * 
 * @param iSamplingRate
 */
public void SetRecordSamplingRate(int iSamplingRate) {

	RecordSamplingRate = iSamplingRate;
}

/**
 * 设置MIC录制大小 默认640
 * 
 * @param iSamplingSize
 */
public void SetRecordVocSize(int iSamplingSize) {
	RecordVocSize = iSamplingSize;

}

public void SetPPTAudioType(int audioppttype) {
	this.audioppttype = audioppttype;
}

/**
 * PPT请求对讲
 * 
 * @return
 */

public int StartPPTAudio() {
	// The flag is raised and 1 is returned as soon as the worker starts, before the device
	// confirms the talk. A failed StartPPtTalk later calls StopPPTAudio, which clears the flag and
	// stops mic capture.
	IsPPTaudio = true;
	LogOut.d("StartPPTAudio", "StartPPTAudio .........00000000000000\n");
	if (mSourceControl != null) {
		new Thread() {
			public void run() {
				// Mapping: audiotype 2 gives PCMA, 3 gives ADPCM, 4 gives ADPCM_DJ and 5 gives
				// AAC. Every other value, including the -1 default, falls back to PCMA.
				int audiocodecID = NPC_D_MON_CODEC_ID_AUDIO_PCMA;
				if (audiotype == 2) {
					audiocodecID = NPC_D_MON_CODEC_ID_AUDIO_PCMA;
				} else if (audiotype == 3) {
					audiocodecID = NPC_D_MON_CODEC_ID_AUDIO_ADPCM;
				} else if (audiotype == 4) {
					audiocodecID = NPC_D_MON_CODEC_ID_AUDIO_ADPCM_DJ;
				} else if (audiotype == 5) {
					audiocodecID = NPC_D_MON_CODEC_ID_AUDIO_AAC;
				}
				long time = System.currentTimeMillis();
				LogOut.d("StartPPTAudio", "StartPPTAudio ....1111111111....." + audiocodecID);
				int startPPtRet = mSourceControl.StartPPtTalk(audiocodecID);
				LogOut.d("StartPPTAudio",
						"StartPPTAudio  startPPtRet=" + startPPtRet + ",coast time="
								+ (System.currentTimeMillis() - time));
				// Any positive result counts as success here, while StartPPTAudioEx accepts only
				// exactly 1.
				if (startPPtRet > 0) {// 返回 大于 0
					if (decodedisplay != null) {
						decodedisplay.StartRecordAudio();
					}
				} else {
					StopPPTAudio();

				}
				
			}
		}.start();
		LogOut.d("StartPPTAudio", "StartPPTAudio sucess.........\n");
		return 1;
	}
	LogOut.d("StartPPTAudio", "StartPPTAudio .........fail 3333\n");
	IsPPTaudio = false;
	return -1;

}


/**
 * Synchronous form that blocks the caller and returns the source's result. Mic capture starts only
 * on exactly 1, and any other result sends StopPPtTalk.
 */
public int StartPPTAudioEx() {
	if (mSourceControl!=null) {
		int audiocodecID = NPC_D_MON_CODEC_ID_AUDIO_PCMA;
		if (audiotype == 2) {
			audiocodecID = NPC_D_MON_CODEC_ID_AUDIO_PCMA;
		} else if (audiotype == 3) {
			audiocodecID = NPC_D_MON_CODEC_ID_AUDIO_ADPCM;
		} else if (audiotype == 4) {
			audiocodecID = NPC_D_MON_CODEC_ID_AUDIO_ADPCM_DJ;
		} else if (audiotype == 5) {
			audiocodecID = NPC_D_MON_CODEC_ID_AUDIO_AAC;
		}
		int startPPtRet = mSourceControl.StartPPtTalk(audiocodecID);
		if (startPPtRet==1) {
			IsPPTaudio = true;
			if (decodedisplay != null) {
				decodedisplay.StartRecordAudio();
			}
		}else {
			IsPPTaudio=false;
			mSourceControl.StopPPtTalk();
		}
		return startPPtRet;
	}
	return -1;
}

/**
 * 停止PPT对讲
 */
public void StopPPTAudio() {
	// Clears the talk flag and stops mic capture even when no source exists.
	if (mSourceControl != null) {
		mSourceControl.StopPPtTalk();
	}
	IsPPTaudio = false;
	if (decodedisplay != null) {
		decodedisplay.StopRecordAudio();
	}
}

/**
 * 当前播放时间
 * 
 * @return
 */
public int GetCurrentTime_Int() {
	if (decodedisplay != null) {
		return decodedisplay.getCurrentTime();
	}
	return 0;

}

/**
 * 设置是否为双频对讲（ppt） 默认为false
 * 
 * @param DoublePPT
 */
public void SetPPtMode(boolean DoublePPT) {
	this.DoublePPT = DoublePPT;
}

/**
 * 请求强制I帧
 */
public void RequForceIFrame() {
	if (mSourceControl == null) {
		return;
	}
	mSourceControl.RequForceIFrame();
}

public synchronized void Realse() {
}

/**
 * 释放 Bitmap图片内存
 */
public void recycleBitmap() {
	if (decodedisplay != null) {
		decodedisplay.recycleBitmap();
	}
}

public boolean GetIsSnapPicture() {
	return IsSnapPicture;
}

public boolean GetIsSnapVideo() {
	return IsSnapVideo;
}

/**
 * 设置原始数据储存路径
 * 
 * @param VIDEO_PATH
 *            IsSnapVideo 需要为true
 */
public void SetVideoPath(String VIDEO_PATH) {
	this.VIDEO_PATH = VIDEO_PATH;
}

public void SetVideoPath(String VIDEO_PATH,String tempName) {
	this.VIDEO_PATH = VIDEO_PATH;
	this.TempVideoName=tempName;
}

/**
 * Returns -22 without a source.
 */
public int PlayCtrlMediaStream(int type, int value) {
	if(mSourceControl!=null){
		return mSourceControl.CtrlMediaStream(type, value);
	}
	return -22;
}

public void CloseAudio() {
	// CloseAudio sends type 0 and OpenAudio sends type 1, both with value 1. voicePause changes
	// even when no source exists.
	PlayCtrlMediaStream(0, 1);
	voicePause = true;
}

public void OpenAudio() {
	PlayCtrlMediaStream(1, 1);
	voicePause = false;
}

public boolean GetIsVoicePause() {
	return voicePause;
}

/**
 * 发送开锁指令
 * 
 * @return
 */
public int SendOpenLockCmd(String pData) {
	// Returns 0 without a source and 1 if the send throws. The 35 ms sleep runs on the caller's
	// thread before each send.
	try {
		if (mSourceControl == null) {
			return 0;
		}
		Thread.sleep(35);
		return mSourceControl.SendOpenLockCmd(pData);
	} catch (Exception e) {
		e.printStackTrace();
		return 1;
	}
}

/**
 * 设置播放模式
 * 
 * @param mode
 */
public void SetPlayModel(int mode) {
	this.PlayModel = mode;
}

/**
 * 返回播放模式
 */
public int GetPlayModel() {
	return PlayModel;

}

/**
 * 获取播放器状态
 * 
 * @return
 */
public synchronized int GetPlayerState() {
	if (mSourceControl != null) {
		// A source state of 1 before any video data is reported as 5. The source state is then
		// read again for the return value.
		if(mSourceControl.GetSourceState()==1&&!isHaveVideodata){// 还没有视频数据时视为未准备好
			return 5;
		}
		 return mSourceControl.GetSourceState();
	} else {
		// Without a source, the state is 0 before the first Stop and 2 after it.
		if (firststate) {
			return 0;
		}
		return 2;
	}
}

public int SetVideorecordtime(int Videorecordtime,boolean bcycle) {
	this.Videorecordtime = Videorecordtime;
	this.bcycle=bcycle;
	return 1;
}

public int GetStreamType(){
	return 0;
}

public void SetDisplayMode(int mode) {
	DisplayMode = mode;
}

public void SetbCleanLastView(boolean bCleanLastView) {
	this.bCleanLastView = bCleanLastView;
}

public int GetPlayFrameWidht() {
	if (decodedisplay != null) {
		return decodedisplay.GetFrameWidth();
	}
	return 0;
}

public int GetPlayFrameHeight() {
	if (decodedisplay != null) {
		return decodedisplay.GetFrameHeight();
	}
	return 0;
}

public int GetPlayFrameRate() {
	if (decodedisplay != null) {
		return decodedisplay.GetPlayFrameRate();
	}
	return 0;
}

public void SetFMT_RGB(int FMT_RGB) {
	this.FMT_RGB = FMT_RGB;

}

public int getMediaStreamType() {
	return MediaStreamType;

}

public void setMediaStreamType(int MediaStreamType) {
	this.MediaStreamType = MediaStreamType;
}

public void SetOpenLog(boolean isOpenlog) {
	OpenLog = isOpenlog;
}

public boolean GetOpenLog() {
	return OpenLog;
}

boolean isKLSetFrameing = false;
boolean isKLSetHighFrame = false;
long slowFrameTime = 0;

/**
 * Power query for the Kl calls. This and every Kl forwarder below return -1 without a source.
 */
public int KlGetPowerState() {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlGetPowerState();
}

public int KlSetWorkState(int value) {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlSetWorkState(value);
}

public int KlGetWorkState() {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlGetWorkState();
}

public int KlGetBatteryState() {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlGetBatteryState();
}

public int KlPowerOn() {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlPowerOn();
}

public int KlPowerOff() {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlPowerOff();
}

public int KlLedOn() {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlLedOn();
}

public int KlLedOff() {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlLedOff();
}

public int KlControlDirection(int value) {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlControlDirection(value);
}

public int KlSyncTime(TDateTime time) {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlSyncTime(time);
}

public int KlSetMonitorMode(int value) {
	if (mSourceControl == null) {
		return -1;
	}
	return mSourceControl.KlSetMonitorMode(value);
}

public String GetDongJiDeviceVersion() {
	// Splits the decimal digits into major.minor.patch: 215 gives v2.1.5 and 1203 gives v12.0.3.
	// When the number is 0 or below, the stored string is returned, which is "Unknow" until a
	// positive number has been formatted once.
	if (DeviceVersionNo > 0) {
		DeviceVersion = "v" + (DeviceVersionNo / 100) + "." + (((DeviceVersionNo % 100) / 10)) + "."
				+ ((DeviceVersionNo % 10));
	}
	return DeviceVersion;
}

public int GetDongJiPowerLeft() {
	return PowerLeft;
}

public void SetDongJiControl(int flag, int speed) {
	try {
		if (mSourceControl == null) {
			return;
		}
		// Uses the two-argument SetPtzEx of the source, not this class's form that fills in zeros.
		mSourceControl.SetPtzEx(flag, speed);
	} catch (Exception e) {
		e.printStackTrace();
	}
}


public void setOnFinishListener(OnFinishListener mOnFinishListener) {
	this.onFinishListener = mOnFinishListener;
}

public OnFinishListener onFinishListener;

public void setLoadProgeressListener(LoadProgeressListener LoadProgeressListener) {
	this.loadProgeressListener = LoadProgeressListener;
}

public LoadProgeressListener loadProgeressListener;

// 进度到30时启动定时器缓慢递增，到60及以上时停止
public void setProgress(int progress) {
	// Only an exact 30 starts the timer, so a jump from below 30 to above it starts none. The
	// timer then calls this method with 31, 32 and so on from its own thread, so the listener is
	// also called off the caller's thread. A report of 30 followed by silence reaches 60 after 30
	// ticks, about 15 s.
	if (progress==30) {
		startTimer();
	}
	
	// Any report of 60 or more, from the caller or from the timer, cancels the climb.
	if(progress>=60&&timer!=null){
		timer.cancel();
		timer=null;
	}
	this.connectProgress = progress;
	if(loadProgeressListener!=null){
		loadProgeressListener.loadProgress(this,progress);
	}

}

void startTimer(){
	// Cancels an earlier timer so that only one ticks at a time.
	if(timer!=null){
		timer.cancel();
		timer = null;
	}
	timer = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if(connectProgress < 60){
				connectProgress+=1;
				
				setProgress(connectProgress);
			}else {
				if(timer!=null){
					timer.cancel();
					timer=null;
				}
			}
		}
		
	};
	// First tick after 500 ms and then every 500 ms.
	timer.schedule(task,500, 500);
}

public int getStreamType() {
	// Returns -1 until a channel query has filled tDevNodeInfor, even while playing.
	if (mSourceControl!=null&&tDevNodeInfor!=null) {
		return tDevNodeInfor.streamtype;
	}
	return -1;
}

public void SetCurrentPlayTime(int iTime) {
		CurrentPlayTime=iTime;
}

public int SendPPTAudio(ByteBuffer pAudioData, int iAudioSize, int iFrameIdx) {
	if (mSourceControl!=null) {
		// Zero and negative results pass through unchanged, and any positive count becomes 1.
		int ret=mSourceControl.SendPPTAudio(pAudioData, iAudioSize, iFrameIdx);
		if (ret<=0) {
			return ret;
		}
		return 1;
	}
	return -1;
}

public int SetPlayBackSpeed(int iSpeed,int iLock) {
	try {
		if (mSourceControl==null) {
			return -1;
		}
		return mSourceControl.setPlayBackSpeed(iSpeed, iLock);
	} catch (Exception e) {
		e.printStackTrace();
		return -1;
	}
}

/**
 * Maps the s* begin and e* end parts of TVideoFile to the iBegin* and iEnd* fields of
 * TRecFileInfo, plus name, size, type and the two params. PlayTimeFile passes the result to the
 * source.
 */
public TRecFileInfo CopyVideoFile_2_RecFileInfo(TVideoFile orgfile) {
	TRecFileInfo filetmp = new TRecFileInfo();
	filetmp.iEndDay = orgfile.eday;
	filetmp.iEndHour = orgfile.ehour;
	filetmp.iEndMonth = orgfile.emonth;
	filetmp.iEndMinute = orgfile.eminute;
	filetmp.iEndSecond = orgfile.esecond;
	filetmp.iEndYear = orgfile.eyear;
	filetmp.sFileName = orgfile.FileName;
	filetmp.iFileSize = orgfile.nFileSize;
	filetmp.iFileType = orgfile.nFileType;
	filetmp.iParam1 = orgfile.nParam1;
	filetmp.iParam2 = orgfile.nParam2;
	filetmp.iBeginDay = orgfile.sday;
	filetmp.iBeginHour = orgfile.shour;
	filetmp.iBeginMinute = orgfile.sminute;
	filetmp.iBeginMonth = orgfile.smonth;
	filetmp.iBeginSecond = orgfile.ssecond;
	filetmp.iBeginYear = orgfile.syear;
	return filetmp;
}


/**
 * Asks the current source for time play with type 0. It has no Isopening guard and neither stops
 * nor starts the decoder.
 */
public boolean PlayTimeFile(TDateTime beginTime ,TDateTime endTime) {
	if (mSourceControl==null) {
		return false;
	}
	return mSourceControl.PlayTimeFile(beginTime, endTime, 0);
}


/**
 * Every constructor also builds DecodeDisplayhandler, so each one must run on a thread with a
 * Looper.
 */
public PlayerCore(Context contextObj) {
	this.mContext = contextObj;
	Log.i("PlayerCore", "new  PlayerCore   ");

}

/**
 * ServerType selects the source class for later starts. The other constructors keep CCHSERVER.
 */
public PlayerCore(Context contextObj, int ServerType) {
	this.mContext = contextObj;
	this.ServerType = ServerType;
	Log.i("PlayerCore", "new  PlayerCore   ");
}

public PlayerCore() {
	Log.i("PlayerCore", "new  PlayerCore   ");

}

/**
 * Empty means no preset picture. tmpPlay shows the file only when the path is non-empty and the
 * file exists.
 */
private String snapPath="";

public void setPreSnap(String SnapPath){
	this.snapPath=SnapPath;
}

}
