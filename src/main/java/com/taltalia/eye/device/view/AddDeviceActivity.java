/*
 * Drives a screen that adds a camera device by serial number or by address and port, and that
 * shows and then edits an existing device passed in the "device" intent extra. The screen moves
 * between Mode values: EDIT for a new device, READONLY after a load or a successful add, and
 * MODIFY after the title bar's right button is pressed in READONLY. An add validates the form and
 * probes the device on a pool thread. It then posts what 1 or 2 to handler, which builds the
 * Device, registers it through DeviceManager and reloads the list. A save of an edit probes on an
 * RxJava io thread and passes through SaveObserver and SaveLoadListener, coming back as what 0 to
 * sync the channel count and reload. Each path reports its outcome as an integer message to the
 * reply Handler it was given, and device names are tracked in the static
 * DeviceManageFragment.deviceNames list.
 */
package com.taltalia.eye.device.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Player.web.response.ResponseCommon;
import com.Player.web.websocket.ClientCore;
import com.qing.mvpart.mvp.IView;
import com.qing.mvpart.util.AndPermissionUtils;
import com.qing.mvpart.util.ClickUtil;
import com.qing.mvpart.util.LogUtil;
import com.qing.mvpart.util.NetworkUtil;
import com.taltalia.eye.App;
import com.taltalia.eye.common.config.AppConfig;
import com.taltalia.eye.common.config.DefaultConfig;
import com.taltalia.eye.common.db.cache.DeviceCache;
import com.taltalia.eye.common.entity.Device;
import com.taltalia.eye.common.event.DeviceChangedEvent;
import com.taltalia.eye.common.handler.LoadingHandler;
import com.taltalia.eye.common.manager.DeviceListManager;
import com.taltalia.eye.common.thread.ExecutorHolder;
import com.taltalia.eye.dev.adapter.DeviceOptionAdapter;
import com.taltalia.eye.dev.entity.DeviceProbeResult;
import com.taltalia.eye.dev.presenter.AddDevicePresenter;
import com.taltalia.eye.device.view.fragment.DeviceManageFragment;
import com.taltalia.eye.publico.base.TitlebarBaseActivity;
import com.taltalia.eye.publico.listener.impl.LoadListenerImpl;
import com.taltalia.eye.publico.util.HandlerUtil;
import com.taltalia.eye.publico.util.KeyboardUtil;
import com.taltalia.eye.publico.util.UiUtil;
import com.taltalia.eye.publico.widget.dialog.TipDialog;
import com.taltalia.eye.sdk.check.serial.DeviceSupportChecker;
import com.taltalia.eye.sdk.device.manager.DeviceManager;
import com.tsvms.eye.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class AddDeviceActivity extends TitlebarBaseActivity<AddDevicePresenter> implements IView, OnClickListener {
	private Dialog dialog;
	private TextView devTypeView;
	private TextView realPreviewView;// 实时数
	private TextView playbackView;// 回放数
	private EditText deviceNameEdit;// 设备名称
	private EditText serialEidt;// 序列号
	private EditText usernameEdit;
	private EditText passwordEdit;
	/**
	 * Package-private because SaveLoadListener reads its text as the shown channel count; it is
	 * disabled from the start and filled by code from the device, the probe or the selectDev
	 * extra.
	 */
	EditText channelEdit;// 通道数
	private EditText serverEdit;// 域名或IP
	private EditText serverPortEdit;// 服务器端口
	private TextView serverLabel;// 域名或IP标签
	private TextView serverPortLabel;// 服务器端口标签
	private TextView serialLabel;// 序列号标签
	private TextView selectedView; // 当前点击的选项控件
	private String[] devTypes; // 设备类型
	private String[] realPreviewOptions; // 最大实时预览路数
	private String[] playbackOptions; // 最大回放路数
	private Button previewButton;
	private int deviceType = 0; // 0:序列号 1:域名，IP，端口
	/**
	 * Encoded stream choice from 0 to 5, equal to realPreviewIndex * 2 + playbackIndex; the
	 * default 2 decodes to real-time index 1 and playback index 0 in applyStreamSelection.
	 */
	private int streamMode = 2;
	private int realPreviewIndex = 1; // 默认实时数
	private int playbackIndex = 1;// 默认回放数

	/**
	 * The device being shown or edited, set from the "device" or "selectDev" extra or after an add
	 * or modify reload; SaveObserver reads it, so it is package-private.
	 */
	Device device;
	/**
	 * Name the device had before the current edit; saveDeviceChanges skips the duplicate check
	 * while the name is unchanged, and selectDeviceFromList swaps it for the new name in the
	 * shared name list.
	 */
	private String originalName;
	private List<DeviceProbeResult> probeResults = new ArrayList<DeviceProbeResult>();
	// 0: 修改设备后同步通道数；1: 序列号方式添加；2: IP/域名方式添加
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// In case 0, arg1 is the probed channel count and arg2 is the count shown in
				// channelEdit (set by SaveLoadListener).
				int maxNum = msg.arg1;
				int shownChannels = msg.arg2;
				final Handler replyHandler = (Handler) msg.obj;

				// The server's channel count is changed only when the probe found channels and
				// they differ from the form; e.g. probe 8 against a shown 4 calls modifyDevNum
				// with 8, while probe 0 or an equal count goes straight to the reload.
				if (maxNum > 0 && shownChannels != maxNum) {
					ClientCore.getInstance().modifyDevNum(String.valueOf(device.getPlaynode().node.dwNodeId),
						device.getDeviceId(), maxNum, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								ResponseCommon rc = (ResponseCommon) msg.obj;
								if (rc != null && rc.h != null) {
									// Only an e of 200 in the response header counts as success; a
									// null response or header fails the same way as any other
									// code.
									if (rc.h.e == 200) {
										channelEdit.setText(String.valueOf(maxNum));
										reloadDeviceList(replyHandler);
									} else {
										showToast(getString(R.string.modify_fail));
										HandlerUtil.sendMessage(replyHandler, -1);
									}
								} else {
									showToast(getString(R.string.modify_fail));
									HandlerUtil.sendMessage(replyHandler, -1);
								}
								super.handleMessage(msg);
							}
						});
				} else {
					reloadDeviceList(replyHandler);
				}
				break;
			// what 1 comes from addSerialDevice and becomes add type 0; what 2 comes from
			// addServerDevice and becomes type 1.
			case 1:
				addDevice(msg, 0);
				break;
			case 2:
				addDevice(msg, 1);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Finishes a modify: picks the reloaded entry whose name equals the trimmed input, initialises
	 * it through DeviceManager and makes it current, then posts a DeviceChangedEvent, updates the
	 * cache, renames it in the shared list and returns to READONLY. When no name matches, device
	 * keeps its earlier object, and that object is the one published.
	 */
	private void selectDeviceFromList(List<Device> deviceList, Handler replyHandler) {
		String deviceName = getDeviceNameInput();
		for (Device dev : deviceList) {
			if (dev.getDevicename().equals(deviceName)) {
				DeviceManager.getInstance().initDevice(dev);
				device = dev;
				break;
			}
		}

		if (device != null) {
			EventBus.getDefault().post(new DeviceChangedEvent(device));
			DeviceCache.getInstance(getApplicationContext()).update(device);
			replaceDeviceName(originalName, device.getDevicename());
			originalName = device.getDevicename();

			HandlerUtil.sendMessage(replyHandler, 1);
			showToast(getString(R.string.modify_success));
			setMode(Mode.READONLY);
		}
	}

	/**
	 * Reads the edit back from the server list: failure reports -1 to replyHandler, success passes
	 * the list to selectDeviceFromList.
	 */
	private void reloadDeviceList(final Handler replyHandler) {

		DeviceListManager.getInstance().loadDevices(false, new LoadListenerImpl() {
			@Override
			public void onFailed(Object object) {
				super.onFailed(object);
				showToast(getString(R.string.modify_fail));
				HandlerUtil.sendMessage(replyHandler, -1);
				LogUtil.error("设备修改获取更新后的设备列表失败");
			}

			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				selectDeviceFromList((List<Device>) object, replyHandler);
			}
		});
	}
	public void switchToReadOnly() {
		this.setMode(Mode.READONLY);
	}
	
	/**
	 * Disables the address and port fields and removes their right icons; serial mode calls it
	 * when laying out the form.
	 */
	public void resetServerFields() {
		disableView(serverEdit);// 禁用serverEdit等
		disableView(serverPortEdit);
	}
	
	/**
	 * Builds and registers a new Device after a probe; msg.arg1 is the probed channel count and
	 * msg.arg2 the zero-channel flag. Type 0 uses the serial constructor; type 1 uses the address,
	 * port and DefaultConfig.ADDRESS_VENDOR_ID one.
	 */
	private void addDevice(Message msg, int type) {
		int maxNum = msg.arg1;
		int zeroChan = msg.arg2;
		final Handler replyHandler = (Handler) msg.obj;
		String deviceName = getDeviceNameInput();
		String username = "";
		String password = "";
		String channelString = "";
		int maxOnline = 0;
		username = getInputText(usernameEdit);
		password = getInputText(passwordEdit);
		channelString = getInputText(channelEdit);
		// A positive probed count overrides the form and is written back into channelEdit below,
		// e.g. 16 probed replaces a shown 4; with 0 the shown text has to parse as the count.
		if (maxNum > 0) {
			channelString = String.valueOf(maxNum);
		}
		// Same encoding as streamAll: real-time index times two plus playback index, e.g. 1 and 0
		// give 2; a pair outside 0–2 and 0–1 leaves maxOnline at 0.
		if (realPreviewIndex == 0 && playbackIndex == 0) {
			maxOnline = 0;
		} else if (realPreviewIndex == 0 && playbackIndex == 1) {
			maxOnline = 1;
		} else if (realPreviewIndex == 1 && playbackIndex == 0) {
			maxOnline = 2;
		} else if (realPreviewIndex == 1 && playbackIndex == 1) {
			maxOnline = 3;
		} else if (realPreviewIndex == 2 && playbackIndex == 0) {
			maxOnline = 4;
		} else if (realPreviewIndex == 2 && playbackIndex == 1) {
			maxOnline = 5;
		}
	
		channelEdit.setText(channelString);
		Device newDevice;
		if (type == 0) {
			String serial = getInputText(serialEidt).trim();
			newDevice = new Device(false, null, deviceName, serial, Integer.parseInt(channelString), username, password, maxOnline);
		} else {
			String address = getInputText(serverEdit);
			String port = getInputText(serverPortEdit);
			int nport=0;
			// A port that does not parse ends the add here, before DeviceManager is called.
			try {
				nport=Integer.parseInt(port);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			newDevice = new Device(false, null, deviceName, address, nport, DefaultConfig.ADDRESS_VENDOR_ID, Integer.parseInt(channelString), username, password, maxOnline);
		}
		// Stored as a custom parameter so the zero-channel flag from the probe travels with the
		// device.
		newDevice.updateCustomParam("zeroChan", zeroChan);
		DeviceManager.getInstance().addDevice(newDevice, type, new LoadListenerImpl() {
			@Override
			public void onFailed(Object object) {
				super.onFailed(object);
				showToastRes(R.string.add_failed);
				HandlerUtil.sendMessage(replyHandler, 1);
			}

			@Override
			public void onSuccess(Object object) {
				// A returned Device becomes current before confirmAddedDevice reloads the list and
				// picks the server's entry by name.
				super.onSuccess(object);
				if (object != null) {
					device = (Device) object;
				}
				confirmAddedDevice(replyHandler);
			}
		});
	}

	/**
	 * Address-mode add: after the duplicate-name check, probes the address, port and credentials
	 * off the main thread and posts what 2 with the channel count and the zero-channel flag. A
	 * probe that returns null leaves both at 0.
	 */
	private void addServerDevice(final Handler replyHandler) {
		String deviceName = getDeviceNameInput();
		// A duplicate name reports 1 and skips the probe; isDeviceNameDuplicate has already shown
		// the toast.
		if (isDeviceNameDuplicate(deviceName)) {
			HandlerUtil.sendMessage(replyHandler, 1);
		} else {
			final App application = App.getInstance();
			application.getClient();
			Executor threadPool = ExecutorHolder.getInstance().getExecutor();
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					int port;
					try {
						port = Integer.parseInt(getInputText(serverPortEdit));
					} catch (NumberFormatException e) {
						// A port beyond int's range ends the add and its loading.
						HandlerUtil.sendMessage(replyHandler, -1);
						return;
					}
					Device device = new Device(getInputText(serverEdit), port,
						getInputText(usernameEdit), getInputText(passwordEdit));
					DeviceProbeResult probeResult = DeviceManager.getInstance().queryDeviceInfo(App.getInstance().getClient(), device);
					int maxNum = 0;
					int zeroChan = 0;
					if (probeResult != null) {
						maxNum = probeResult.getChannelCount();
						// The zero-channel flag is read from the raw probe data through
						// DeviceManager.parseFlag.
						zeroChan = DeviceManager.getInstance().parseFlag(probeResult.getData(), 16);
					}
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = maxNum;
					msg.arg2 = zeroChan;
					msg.obj = replyHandler;
					// Goes through the main-thread handler because addDevice reads and writes
					// views.
					handler.sendMessage(msg);
				}

			});
		}
	}

	/**
	 * Serial-mode add: follows the same steps as addServerDevice, but probes by serial and posts
	 * what 1.
	 */
	private void addSerialDevice(final Handler replyHandler) {
		String deviceName = getDeviceNameInput();
		if (isDeviceNameDuplicate(deviceName)) {
			HandlerUtil.sendMessage(replyHandler, 1);
		} else {
			final App application = App.getInstance();
			application.getClient();


			// The serial is trimmed and written back, so the field, the probe and addDevice all
			// see the same text, e.g. " ABC " becomes "ABC".
			String serial = getInputText(serialEidt).trim();
			setInputText(serialEidt, serial);
			Executor threadPool = ExecutorHolder.getInstance().getExecutor();
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					Device device = new Device(serial, getInputText(usernameEdit),
						getInputText(passwordEdit));
					DeviceProbeResult probeResult = DeviceManager.getInstance().queryDeviceInfo(App.getInstance().getClient(), device);
					int maxNum = 0;
					int zeroChan = 0;
					if (probeResult != null) {
						maxNum = probeResult.getChannelCount();
						zeroChan = DeviceManager.getInstance().parseFlag(probeResult.getData(), 16);
					}
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = maxNum;
					msg.arg2 = zeroChan;
					msg.obj = replyHandler;
					handler.sendMessage(msg);
				}

			});
		}
	}
	/**
	 * Opens the QR scanner only after camera permission is granted; the scanned text comes back
	 * through onActivityResult into the serial field.
	 */
	private void requestCameraPermission() {
        getActivity();
        getActivity();
        AndPermissionUtils.requestCamera(this, new AndPermissionUtils.SimpleRequestPermission(this) {
            @Override
            public void onGranted() {
                startQrScan();
            }
        });
    }
	/**
	 * Returns false when DeviceManager rejects the serial, after showing DeviceSupportChecker's
	 * prompt if AppConfig.serialCheckEnabled is on and the checker matches the serial, or the
	 * invalid-UID tip otherwise.
	 */
	private boolean ensureDeviceReady(String serial) {
		if (!DeviceManager.getInstance().isValidSerial(serial)) {
			if (AppConfig.serialCheckEnabled && DeviceSupportChecker.matchesSerial(serial)) {
				DeviceSupportChecker.showPrompt(this, null);
			} else {
				showInvalidUidTip();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the current device to the caller with result code 100 and a "preview" flag. The
	 * preview stream is streamAll / 2, so streamAll 3 selects stream 1 and 5 selects 2; values
	 * outside 0–5 leave the stream unchanged.
	 */
	private void finishWithDevice() {
		Intent data = new Intent();
		data.putExtra("preview", true);
		int streamAll = device.getStreamAll();
		if (streamAll == 0 || streamAll == 1) {
			device.setPreviewStream(0);
		} else if (streamAll == 2 || streamAll == 3) {
			device.setPreviewStream(1);
		} else if (streamAll == 4 || streamAll == 5) {
			device.setPreviewStream(2);
		}
		try {
			data.putExtra("device", device);
			setResult(100, data);
		} catch (ConcurrentModificationException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		}
		finish();
	}

	@NonNull
	private Device buildDeviceFromInput(int type) {
		Device device = new Device();
		device.setDevicename(getInputText(deviceNameEdit));
		if (type == 0) {
			device.setSerial(getInputText(serialEidt).trim());
		} else {
			device.setIpAddress(getInputText(serverEdit));
			device.setPort(TextUtils.isEmpty(getInputText(serverPortEdit)) ? 0 : Integer.parseInt(getInputText(serverPortEdit)));
		}
		device.setUsername(getInputText(usernameEdit));
		device.setPwd(getInputText(passwordEdit));
		return device;
	}

	/**
	 * Binds views and loads the option arrays from resources, then defaults the username to
	 * "admin" and the password to empty. When a "device" extra is present, loadDeviceIntoForm
	 * fills the form from it and switches to READONLY.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		devTypes = getResources().getStringArray(R.array.devType);
		String[] devNums = getResources().getStringArray(R.array.chanelNum);
		realPreviewOptions= getResources().getStringArray(R.array.maliu);
		playbackOptions = getResources().getStringArray(R.array.maliu_playback);
		devTypeView = (TextView) findViewById(R.id.et_devtype);
		channelEdit= (EditText) findViewById(R.id.et_chanel);
		// The channel count is never typed by hand: the field stays disabled and is filled from
		// the device or the probe.
		disableView(channelEdit);
		realPreviewView = (TextView) findViewById(R.id.et_real);
		playbackView = (TextView) findViewById(R.id.et_playback);
		
		TextView tv_devType = (TextView) findViewById(R.id.tv_devtype);
		serverLabel = (TextView) findViewById(R.id.tv_server);
		serverPortLabel = (TextView) findViewById(R.id.tv_server_port);
		serialLabel = (TextView) findViewById(R.id.tv_serial);
		deviceNameEdit = (EditText) findViewById(R.id.et_name);
		serverEdit = (EditText) findViewById(R.id.et_server);
		serverPortEdit = (EditText) findViewById(R.id.et_server_port);
		serialEidt = (EditText) findViewById(R.id.et_serial);
		ScrollView sv = (ScrollView) findViewById(R.id.sv);
		UiUtil.init();
		serialLabel.setText(R.string.serial_number);
		// 点击序列号输入框右侧图标时扫描二维码
		serialEidt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (serialEidt.getCompoundDrawables()[2] != null) {
						// 获取setCompoundDrawables[2] [2]是获取drawableRight
						int touchX = (int) event.getX();
						int touchY = (int) event.getY();
						boolean touchable = touchX > (serialEidt.getWidth() 
							- serialEidt.getTotalPaddingRight())
							&& (touchX < ((serialEidt.getWidth() 
							- serialEidt.getPaddingRight())));
						int drawHeight = serialEidt.getCompoundDrawables()[2].getBounds().height();
						int locationY = (serialEidt.getHeight() - drawHeight) / 2;
						boolean touchableY = touchY > locationY
							&& touchY < (locationY + drawHeight);
						if (touchable&& touchableY ) {
							requestCameraPermission();
							return true;
						}

					}
				}
				return false; // 如果在条件内，返回true，消费此事件，不再进行处理，如果返回false，
				// 表示并未完整地处理，监听会继续传播
			}
		});
		usernameEdit = (EditText) findViewById(R.id.et_uname);
		usernameEdit.setText("admin");
		passwordEdit = (EditText) findViewById(R.id.et_pwd);
		passwordEdit.setInputType(129);//密码隐藏显示
		passwordEdit.setText("");
		previewButton = (Button) findViewById(R.id.to_preview);
		previewButton.setOnClickListener(this);

		Intent intent = getIntent();
		if (intent != null && intent.getSerializableExtra("device") != null) {
			device = (Device) intent.getSerializableExtra("device");
			if (device != null) {
				String deviceName = device.getDevicename();
				originalName = deviceName;
				deviceNameEdit.setText(deviceName);
				loadDeviceIntoForm();
				LogUtil.debug("add selectedType="+deviceType);
			}
		}
	}
	/**
	 * Trims the name only when it starts or ends with a space, e.g. " cam " gives "cam"; a name of
	 * only spaces shows a toast and returns an empty string.
	 */
	private String getDeviceNameInput() {
		String deviceName = getInputText(deviceNameEdit);
		if (deviceName.startsWith(" ") || deviceName.endsWith(" ")) {
			deviceName = deviceName.trim();
			if (deviceName.length() == 0) {
				showToast(getString(R.string.input_device_name));
				deviceName = "";
			}
		}
		return deviceName;
	}
	/**
	 * Has to run after initViews, because it reads the views and option arrays that initViews
	 * sets. A "selectDev" extra forces address mode before applyStreamSelection lays out the form.
	 */
	private void setupListeners() {
		devTypeView.setOnClickListener(this);
		realPreviewView.setOnClickListener(this);
		playbackView.setOnClickListener(this);
		Intent intent = getIntent();
		if (intent != null && intent.getSerializableExtra("selectDev") != null) {
			deviceType = serverConnectType;
		}
		applyStreamSelection();
		devTypeView.setBackgroundColor(Color.WHITE);
		deviceNameEdit.setBackgroundColor(Color.WHITE);
		serverEdit.setBackgroundColor(Color.WHITE);
		serverPortEdit.setBackgroundColor(Color.WHITE);
		serialEidt.setBackgroundColor(Color.WHITE);
		realPreviewView.setBackgroundColor(Color.WHITE);
		playbackView.setBackgroundColor(Color.WHITE);
		usernameEdit.setBackgroundColor(Color.WHITE);
		passwordEdit.setBackgroundColor(Color.WHITE);
		channelEdit.setBackgroundColor(Color.WHITE);
	}
	private boolean isAddressNotNumeric() {
		if (device != null) {
			String[] ip = device.address.split("\\.");
			Pattern pattern = Pattern.compile("[0-9]*"); // 数字
			for (int i = 0; i < ip.length; i++) {
				Matcher isNum = pattern.matcher(ip[i]);
				if (!isNum.matches()) {
					return true;
				}
			}
		}
		return false;
	}
	private boolean isValidDomain(String domain) {
		// Accepts 3 to 255 characters as at least two dot-separated labels, each a letter or digit
		// followed by up to 126 letters, digits or hyphens, so "a.b" passes and "localhost" fails.
		String regEx = "^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,126}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,126})+$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(domain);
		if (!matcher.matches()) {
			return false;
		} else {
			return true;
		}
	}
	private boolean isDeviceNameDuplicate(String deviceName) {
		// Checks the static name list held by DeviceManageFragment and shows the duplicate toast
		// itself, so callers only pass the outcome on.
		if (DeviceManageFragment.deviceNames.contains(deviceName)) {
			showToastRes(R.string.devicename_already_exist);
			return true;
		}
		return false;
	}

	private boolean isValidIp(String ip) {
		String regEx = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])((\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])){3}|(\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])){5})$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(ip);
		if (!matcher.matches()) {
			return false;
		} else {
			return true;
		}
	}


	private void startQrScan() {
		Intent i = new Intent(this, QrCodeScanActivity.class);
		startActivityForResult(i, 0);
	}

	/**
	 * MODIFY-mode save: writes the form onto device, validates for the connection type, then
	 * probes on an RxJava io thread and hands the result to SaveObserver on the main thread. That
	 * chain ends in the handler's what 0 case. Each failed check shows a message and reports -1 to
	 * replyHandler.
	 */
	private void saveDeviceChanges(Handler replyHandler) {
		if (device == null) {
			device = new Device();
		}
		if (deviceType == 0) {
			device.getPlaynode().node.iConnMode = 2;// 设置序列号连接方式
		} else if (deviceType == 1) {
			device.getPlaynode().node.iConnMode = 0;// 设置广域网连接方式
		}
		// These setters run before the checks below, so a stopped save still leaves the edited
		// name, credentials and stream choice on the in-memory device.
		String deviceName = getInputText(deviceNameEdit);// 设备名称编辑框
		device.setDevicename(deviceName);// 名称
		LogUtil.debug("device.devicename=" + device.devicename);
		device.setUsername(getInputText(usernameEdit));
		device.setPwd(getInputText(passwordEdit));
		// Encodes the two selections into streamAll as real-time index times two plus playback
		// index, the reverse of applyStreamSelection.
		if (realPreviewIndex == 0 && playbackIndex == 0) {
			device.streamAll=0;
		} else if (realPreviewIndex == 0 && playbackIndex == 1) {
			device.streamAll=1;
		}  else if (realPreviewIndex == 1 && playbackIndex == 0) {
			device.streamAll=2;
		}  else if (realPreviewIndex == 1 && playbackIndex == 1) {
			device.streamAll=3;
		}else if (realPreviewIndex == 2 && playbackIndex == 0) {
			device.streamAll=4;
		} else if (realPreviewIndex == 2 && playbackIndex == 1) {
			device.streamAll=5;
		}
		LogUtil.debug("selectedReal="+streamMode);
		// 判断设备添加的类
		if (deviceType == 0) {
			String serial = serialEidt.getText().toString().trim();
			if (TipsEmpty(deviceNameEdit)) {
				showToast(getString(R.string.input_device_name));
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			if (TextUtils.isEmpty(serial)) {
				showToast(getString(R.string.input_serial));
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			if (TipsEmpty(usernameEdit)) {
				showToast(getString(R.string.input_username));
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			if (!ensureDeviceReady(serial)) {
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			if (!NetworkUtil.isConnected(App.getInstance())) {
				showTip(R.string.net_error);
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			device.setSerial(getInputText(serialEidt).trim());// 序列号编辑框
			setInputText(serialEidt, device.serial);
		} else if (deviceType == 1) {
			if (TipsEmpty(deviceNameEdit)) {
				showToast(getString(R.string.input_device_name));
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			if (TipsEmpty(serverEdit)) {// IP;域名或IP
				showToast(getString(R.string.input_service_address));
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			if (TipsEmpty(serverPortEdit)) {// 服务器端口编辑框
				showToast(getString(R.string.input_service_port));
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			if (TipsEmpty(usernameEdit)) {
				showToast(getString(R.string.input_username));
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			// IP或域名格式检验
			if (!isValidIp(getInputText(serverEdit))&& !isValidDomain(getInputText(serverEdit))) {
				showToast(getString(R.string.IP_DNSS_address_error));
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			// 判断网络是否可用
			if (!NetworkUtil.isConnected(App.getInstance())) {
				showTip(R.string.net_error);
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
			// 将TextEdit 上的内容付给Device成员变量
			device.setIpAddress(getInputText(serverEdit));
			try {
				device.setPort(Integer.parseInt(getInputText(serverPortEdit)));// 服务器端口
			} catch (Exception e) {
				e.printStackTrace();
				HandlerUtil.sendMessage(replyHandler, -1);
				return;
			}
		}
		// Only a renamed device goes through the duplicate check, so saving under its unchanged
		// name passes even though that name is in the shared list.
		if (!originalName.equals(deviceName) && isDeviceNameDuplicate(deviceName)) {
			HandlerUtil.sendMessage(replyHandler, -1);
		} else {
			Observable.create(new ObservableOnSubscribe<DeviceProbeResult>() {
				@Override
				public void subscribe(ObservableEmitter<DeviceProbeResult> observableEmitter) throws Exception {
					DeviceProbeResult probeResult = DeviceManager.getInstance().queryDeviceInfo(
						App.getInstance().getClient(), device);
					if (probeResult != null) {
						// 零通道标志变化时更新
						int storedZeroChan = device.getHasZeroChannel();
						int probedZeroChan = DeviceManager.getInstance().parseFlag(
							probeResult.getData(), 16);
						// Only flag values 1 and 2 are written back, and only when they differ
						// from the stored flag; any other probed value leaves the device
						// unchanged.
						if (probedZeroChan == 1 || probedZeroChan == 2) {
							if (probedZeroChan != storedZeroChan) {
								device.updateCustomParam("zeroChan",
										probedZeroChan);
							}
						}
					} else {
						// RxJava 2 rejects a null onNext, so a failed probe is emitted as new
						// DeviceProbeResult(0, null) instead.
						probeResult = new DeviceProbeResult(0, null);
					}
					observableEmitter.onNext(probeResult);
					observableEmitter.onComplete();
				}
			})
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SaveObserver(this, replyHandler));
		}
	}
	/**
	 * Replaces every entry equal to the old name, so repeated entries are all renamed.
	 */
	private void replaceDeviceName(String originalDeviceName, String modifiedDeviceName) {
		int nameSize = DeviceManageFragment.deviceNames.size();
		for (int i = 0; i < nameSize; i++) {
			String deviceName = DeviceManageFragment.deviceNames.get(i);
			if (deviceName.equals(originalDeviceName)) {
				DeviceManageFragment.deviceNames.set(i, modifiedDeviceName);
			}
		}
	}
	/**
	 * Decodes streamMode into the two list indices, e.g. 3 gives real-time 1 and playback 1, and 4
	 * gives 2 and 0. It then shows the matching labels and lays out the form for deviceType. A
	 * streamMode outside 0–5 keeps the previous indices.
	 */
	private void applyStreamSelection() {
		devTypeView.setText(devTypes[deviceType]);
		int selectedIndex = streamMode;
		if (selectedIndex == 0) {// 0,0
			realPreviewIndex = 0;
			playbackIndex = 0;
		} else if (selectedIndex == 1) {// 0，1
			realPreviewIndex = 0;
			playbackIndex = 1;
		} else if (selectedIndex == 2) {// 1，0
			realPreviewIndex = 1;
			playbackIndex = 0;
		} else if (selectedIndex == 3) {// 1，1
			realPreviewIndex = 1;
			playbackIndex = 1;
		} else if (selectedIndex == 4) { // 2，0
			realPreviewIndex = 2;
			playbackIndex = 0;
		} else if (selectedIndex == 5) { // 2，1
			realPreviewIndex = 2;
			playbackIndex = 1;
		}
		realPreviewView.setText(realPreviewOptions[realPreviewIndex]);
		playbackView.setText(playbackOptions[playbackIndex]);
		if (deviceType == 0) {
			applyConnectType(directConnectType);
		} else if (deviceType == 1) {
			applyConnectType(serverConnectType);
		}
	}

	/**
	 * Address layout with domain labels, used when the current address is not all digits; in EDIT
	 * mode the address and port are also cleared.
	 */
	protected void showDomainModeLabels() {
		devTypeView.setText(devTypes[1]);
		serverEdit.setVisibility(View.VISIBLE);
		serverPortEdit.setVisibility(View.VISIBLE);
		serverLabel.setVisibility(View.VISIBLE);
		serverPortLabel.setVisibility(View.VISIBLE);
		serialLabel.setVisibility(View.GONE);
		serialEidt.setVisibility(View.GONE);
		serverPortLabel.setText(getString(R.string.dev_port));
		serverLabel.setText(getString(R.string.device_domain));

		if (mode == Mode.EDIT) {
			serverEdit.setText("");
			serverPortEdit.setText("");
		}
	}

	/**
	 * Positions in the device-type list: 0 is the serial layout and 1 the address layout, matching
	 * the values of deviceType.
	 */
	private int directConnectType = 0;
	private int serverConnectType = 1;

	/**
	 * Shows the serial field or the address and port fields for the given type. When a "selectDev"
	 * extra is present, it makes that device current and copies its serial or address and port,
	 * plus username and channel count, into the form. The domain layout from showDomainModeLabels
	 * does not read that extra.
	 */
	public void applyConnectType(int type) {
		Intent intent = getIntent();
		if (type == directConnectType) {
			serialLabel.setVisibility(View.VISIBLE);
			serialEidt.setVisibility(View.VISIBLE);
			resetServerFields();
			serverEdit.setVisibility(View.GONE);
			serverPortEdit.setVisibility(View.GONE);
			serverLabel.setVisibility(View.GONE);
			serverPortLabel.setVisibility(View.GONE);

			if (intent != null) {
				Device selectedDevice = (Device) intent.getSerializableExtra("selectDev");
				if (selectedDevice != null) {
					device = selectedDevice;
					serialEidt.setText(device.getSerial());
					usernameEdit.setText(device.getUsername());
					channelEdit.setText(String.valueOf(device.getChannels()));
					setChannelCount(device.getChannels());
				}
			}
		} else if (type == serverConnectType) {// 广域网和 域名都有可能使用此模式
			if (isAddressNotNumeric()) {
				showDomainModeLabels();
			} else {
				serverEdit.setVisibility(View.VISIBLE);
				serverPortEdit.setVisibility(View.VISIBLE);
				serverLabel.setVisibility(View.VISIBLE);
				serverPortLabel.setVisibility(View.VISIBLE);
				serialLabel.setVisibility(View.GONE);
				serialEidt.setVisibility(View.GONE);

				serverPortLabel.setText(getString(R.string.dev_port));
				serverLabel.setText(getString(R.string.dev_address));

				if (intent != null) {
					Device selectedDevice = (Device) intent
							.getSerializableExtra("selectDev");
					if (selectedDevice != null) {
						device = selectedDevice;
						serverEdit.setText(device.getIpAddress());
						serverPortEdit.setText(String.valueOf(device.getPort()));
						usernameEdit.setText(device.getUsername());
						channelEdit.setText(String.valueOf(device.getChannels()));
						setChannelCount(device.getChannels());
					}
				}
			}
		}
	}

	/**
	 * Shows a full-width list dialog at the bottom with initValue marked. The dialog is kept in
	 * the field so that an item click in setupOptionList can dismiss it, and selectedView must
	 * already name the field being chosen.
	 */
	public void showOptionDialog(String title, final String[] options, int initValue) {
		final LinearLayout dialogView = (LinearLayout) getInflater()
			.inflate(R.layout.adddev_dialog, null);

		TextView cancelButton = (TextView) dialogView.findViewById(R.id.tv_adddev);
		TextView titleView = (TextView) dialogView
				.findViewById(R.id.tv_dialog_title);
		titleView.setText(title);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final ListView listView = (ListView) dialogView.findViewById(R.id.lv_adddev);
		setupOptionList(listView, options, initValue);
		dialog = new Dialog(this, R.style.CustomDialogTheme);
		dialog.setContentView(dialogView);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
		dialog.show();
	}
	/**
	 * Asks before leaving with unsaved input; confirming finishes with result code 300, the same
	 * code a plain back uses.
	 */
	private void showDiscardDialog() {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_normal, null);
		TextView contentView = (TextView) view.findViewById(R.id.tv_content);
		Button cancelButton = (Button) view.findViewById(R.id.negativeButton);
		Button okButton = (Button) view.findViewById(R.id.positiveButton);

		contentView.setText(R.string.dev_ignore_save_prompt);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setResult(300);
				finish();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		dialog.show();
	}
	private void showInvalidUidTip() {
		final TipDialog tipDialog = new TipDialog(this);
		tipDialog.setMessage(R.string.device_invalid_uid);
		tipDialog.setPositiveButton(R.string.general_confirm, tipDialog::dismiss);
		tipDialog.show();
	}
	private void setChannelCount(int channels) {
		LogUtil.debug("channels=" + channels);
		channelEdit.setText(String.valueOf(channels));
	}


	private void setDeviceType(int type) {
		deviceType = type;
	}

	/**
	 * Right title-bar button. In EDIT it validates the form for the chosen type, starts loading by
	 * sending 0 to a new LoadingHandler and begins the add. In READONLY it only switches to
	 * MODIFY, and in MODIFY it starts the save. Validation failures here show a message and return
	 * before any loading starts.
	 */
	private void onSaveClicked() {
		if (mode == Mode.EDIT) {
			int selectedType = deviceType;
			if (selectedType == 0) {
				String serial = serialEidt.getText().toString().trim();
				// The trimmed name is checked here, so a name of only spaces stops the add.
				if (TipsEmpty(deviceNameEdit)) {
					showToast(getString(R.string.input_device_name));
					return;
				} else if (TextUtils.isEmpty(serial)) {
					showToast(getString(R.string.input_serial));
					return;
				} else if (TextUtils.isEmpty(usernameEdit.getText().toString())) {
					showToast(getString(R.string.input_username));
					return;
				} else if (!ensureDeviceReady(serial)) {
					return;
				} else if (!NetworkUtil.isConnected(App.getInstance())) {
					showTip(R.string.net_error);
					return;
				}
		
				LoadingHandler handler = new LoadingHandler(new LoadListenerImpl(this));
				HandlerUtil.sendMessage(handler, 0);
				addSerialDevice(handler);
			} else if (selectedType == 1) {
				if (TipsEmpty(deviceNameEdit)) {
					showToast(getString(R.string.input_device_name));
					return;
				} else if (TextUtils.isEmpty(serverEdit.getText().toString())
						&& deviceType == 1) {
					showToast(getString(R.string.input_service_address));
					return;
				} else if (TipsEmpty(serverPortEdit)) {
					showToast(getString(R.string.input_service_port));
					return;
				} else if (TipsEmpty(usernameEdit)) {
					showToast(getString(R.string.input_username));
					return;
				}
				// IP或域名格式检验
				else if (!isValidIp(getInputText(serverEdit))
						&& !isValidDomain(getInputText(serverEdit))) {
					showToast(getString(R.string.IP_DNSS_address_error));
					return;
				}
				// 判断网络是否可用
				else if (!NetworkUtil.isConnected(App.getInstance())) {
					showTip(R.string.net_error);
					return;
				}
				LoadingHandler handler = new LoadingHandler(new LoadListenerImpl(this));
				HandlerUtil.sendMessage(handler, 0);
				addServerDevice(handler);
			}
		} else if (mode == Mode.READONLY) {
			setMode(Mode.MODIFY);
		} else if (mode == Mode.MODIFY) {
			LoadingHandler handler = new LoadingHandler(new LoadListenerImpl(this));
			HandlerUtil.sendMessage(handler, 0);
			saveDeviceChanges(handler);
		}
	}
	/**
	 * EDIT adds a new device, READONLY shows a loaded or added one with its fields disabled, and
	 * MODIFY edits an existing one.
	 */
	public enum Mode {
		EDIT, READONLY, MODIFY
	}

	/**
	 * Replaces only the right compound drawable (index 2), keeping left, top and bottom.
	 */
	public void setRightDrawable(TextView view, Drawable drawable) {
		view.setCompoundDrawables(view.getCompoundDrawables()[0],
				view.getCompoundDrawables()[1],
				drawable,
				view.getCompoundDrawables()[3]);
	}

	/**
	 * setCompoundDrawables needs drawables whose bounds are already set, so the bounds are set to
	 * the drawable's intrinsic size.
	 */
	public Drawable getScaledDrawable(int id) {
		Resources resources = getResources();
		Drawable drawable = resources.getDrawable(id);
		drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
		return drawable;
	}
	/**
	 * Fills the form from device and enters READONLY. linktype 1 shows the device's own address
	 * and port, 0 the default server address and port from AppConfig, and linktype also becomes
	 * deviceType.
	 */
	public void loadDeviceIntoForm() {
		DeviceManager.getInstance().initDevice(device);
		
		previewButton.setVisibility(View.VISIBLE);
		setInputText(usernameEdit,  device.username);
		String pwd = device.pwd;
		if (TextUtils.isEmpty("")) {
			setInputText(passwordEdit,  pwd);
		} else {
			passwordEdit.setText(pwd);
		}

		String totalChannelString = device.channels + "";
		setInputText(channelEdit,  totalChannelString);

		int linkType = device.linktype;
		if (linkType == 1) {
			setInputText(serverEdit,  device.address);
			String portstr = device.port + "";
			setInputText(serverPortEdit,  portstr);
		} else if (linkType == 0) {
			setInputText(serverEdit,  AppConfig.defaultServerAddress);
			String portstr = AppConfig.defaultServerPort + "";
			setInputText(serverPortEdit, portstr);
		}

		setInputText(serialEidt, device.serial);

		// The saved streamAll becomes streamMode, and applyStreamSelection runs last because it
		// reads both streamMode and deviceType as set here.
		streamMode = device.streamAll;
		setChannelCount(device.getChannels());
		setDeviceType(device.linktype);
		LogUtil.debug("linktype="+device.linktype+"selectedType="+deviceType);
		setMode(Mode.READONLY);
		LogUtil.debug("selectedType="+deviceType);
		applyStreamSelection();
	}

	/**
	 * Reloads the device list after an add and makes the entry with the trimmed form name current.
	 * The name is added to the shared list and becomes originalName, the screen enters READONLY
	 * and 1 is reported; a failed reload reports -1.
	 */
	public void confirmAddedDevice(final Handler replyHandler) {
		DeviceListManager.getInstance().loadDevices(false, new LoadListenerImpl() {
			@Override
			public void onFailed(Object object) {
				super.onFailed(object);
				showToastRes(R.string.add_failed);
				HandlerUtil.sendMessage(replyHandler, -1);
			}

			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				List<Device> deviceList = (List<Device>) object;
				String deviceName = getInputText(deviceNameEdit).trim();
				for (Device dev : deviceList) {
					if (dev.getDevicename().equals(deviceName)) {
						DeviceManager.getInstance().initDevice(dev);
						device = dev;
						break;
					}
				}
				showToastRes(R.string.add_succeed);
				DeviceManageFragment.deviceNames.add(deviceName);
				switchToReadOnly();
				originalName = deviceName;
				HandlerUtil.sendMessage(replyHandler, 1);
			}
		});
	}

	/**
	 * Applies a pick to whichever view selectedView names: the position becomes deviceType,
	 * realPreviewIndex or playbackIndex. Picking address mode enables the address and port fields,
	 * fills the address from the current device or leaves it blank, and sets the shared
	 * DefaultConfig.devicePort to 5801 before showing it.
	 */
	public void setupOptionList(ListView listView, final String[] options, int initValue) {
		final DeviceOptionAdapter adapter = new DeviceOptionAdapter(this, options, initValue);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				adapter.selectedPosition = position;
				adapter.notifyDataSetChanged();
				dialog.dismiss();
				selectedView.setText(adapter.getItem(position));
				if (selectedView == devTypeView) {
					deviceType = position;
					if (position == directConnectType) {
						applyConnectType(directConnectType);
						resetServerFields();
					} else if (position == serverConnectType) {
						enableView(serverEdit, R.drawable.deviceadd_btn_clear_n);
			
						enableView(serverPortEdit, R.drawable.deviceadd_btn_clear_n);
			
						if (device == null) {
							serverEdit.setText("");
						} else {
							serverEdit.setText(device.address);
						}
						DefaultConfig.devicePort = 5801;
						serverPortEdit.setText(DefaultConfig.devicePort + "");
						applyConnectType(serverConnectType);
					}
				} else if (selectedView == realPreviewView) {
					realPreviewIndex = position;
				} else if (selectedView == playbackView) {
					playbackIndex = position;
				}
			}
		});
	}
	/**
	 * The serial field always gets the scan icon, whatever drawableRes is, because its touch
	 * listener opens the scanner when that right drawable is tapped.
	 */
	public void enableView(TextView view ,int drawableRes) {
		view.setEnabled(true);
		if (view==serialEidt) {
			setRightDrawable(serialEidt, getScaledDrawable(R.drawable.deviceadd_btn_code_n));
		}else {
			setRightDrawable(view, getScaledDrawable(drawableRes));
		}
	}
	/**
	 * Clearing the right drawable also turns off the serial field's scan tap, since its listener
	 * needs a drawable there.
	 */
	public void disableView(TextView view) {
		view.setEnabled(false);
		setRightDrawable(view, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == AddDeviceActivity.RESULT_OK) {
			Bundle extras = data.getExtras();
			if (extras == null) {
				return;
			}
			String serialno = extras.getString("result");
			serialEidt.setText(serialno);
			
		} 
	}
	/**
	 * Sets the mode that onSaveClicked, the back button and showDomainModeLabels read, and updates
	 * the title icon, preview button and field states. READONLY disables every field. MODIFY
	 * re-enables the name, credentials and stream fields, plus only the fields of the current
	 * connection type, so device type and channel count stay disabled.
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
		switch (mode) {
			case EDIT:
				setTitleRightIcon(R.drawable.selector_devadd_save);
				previewButton.setVisibility(View.GONE);
				break;
			case READONLY:
				setTitleRightIcon(R.drawable.selector_file_edit);
				previewButton.setVisibility(View.VISIBLE);
				disableView(devTypeView);
				disableView(deviceNameEdit);
				disableView(serverEdit);
				disableView(serverPortEdit);
				disableView(serialEidt);
				disableView(usernameEdit);
				disableView(passwordEdit);
				disableView(channelEdit);
				disableView(realPreviewView);
				disableView(playbackView);
				break;
			case MODIFY:
				setTitle(getString(R.string.modify_dev));
				setTitleRightIcon(R.drawable.selector_devadd_save);
				previewButton.setVisibility(View.GONE);
				enableView(deviceNameEdit, R.drawable.deviceadd_btn_clear_n);

				if (deviceType == directConnectType) {
					enableView(serialEidt, R.drawable.deviceadd_btn_clear_n);
				} else if (deviceType == serverConnectType) {
					enableView(serverEdit, R.drawable.deviceadd_btn_clear_n);
					enableView(serverPortEdit, R.drawable.deviceadd_btn_clear_n);
				}
				enableView(usernameEdit, R.drawable.deviceadd_btn_clear_n);
				enableView(passwordEdit, R.drawable.deviceadd_btn_clear_n);
				enableView(realPreviewView, R.drawable.icon_arrowlistright);
			
				enableView(playbackView, R.drawable.icon_arrowlistright);
				break;
		}
	}
	private Mode mode = Mode.EDIT;
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void hideKeyboard() {
		KeyboardUtil.hideSoftInput(deviceNameEdit);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			finish();
		} else {
			int res = getResources().getColor(R.color.public_titlebar_bg) == Color.WHITE ?
					R.drawable.publico_selector_btn_back :
					R.drawable.publico_selector_btn_back_white;
			setTitleBar(getString(R.string.add_dev), res, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mode == Mode.MODIFY && getIntent() != null
							&& getIntent().getSerializableExtra("device") != null) {
						Device expectDevice = (Device) getIntent().getSerializableExtra("device");
						Device currentDevice = buildDeviceFromInput(deviceType);
						if (Device.isModify(expectDevice, currentDevice)) {
							showDiscardDialog();
						} else {
							setResult(300);
							finish();
						}
					} else if (mode == Mode.EDIT) {
						showDiscardDialog();
					} else {
						setResult(300);
						finish();
					}
				}
			});
			setTitleRightButton(R.drawable.selector_devadd_save, new OnClickListener() {
				@Override
				public void onClick(View v) {
					onSaveClicked();
				}
			});
		}
	}

	@Override
	public void initData() {
		initViews();
		setupListeners();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.device_activity_adddev;
	}

	@Override
	public AddDevicePresenter createPresenter() {
		return null;
	}

	@Override
	public void onClick(View v) {
		if (ClickUtil.isFastClick(v.getId())) return;
		switch (v.getId()) {
			case R.id.to_preview:
				if (device != null) {
					finishWithDevice();
				}
				break;
			case R.id.et_devtype:
				selectedView = devTypeView;
				showOptionDialog(getString(R.string.dev_type), devTypes,
						deviceType);
				break;
			case R.id.et_real:
				selectedView = realPreviewView;
				showOptionDialog(getString(R.string.real_preview_menu),
						realPreviewOptions, realPreviewIndex);
				break;
			case R.id.et_playback:
				selectedView = playbackView;
				showOptionDialog(getString(R.string.playback_menu),
						playbackOptions, playbackIndex);
				break;
			default:
				break;
		}
	}
}
