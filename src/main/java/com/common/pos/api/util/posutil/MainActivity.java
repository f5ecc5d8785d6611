/*
 * Test screen for device hardware controls. Each button calls a synchronized native PosUtil power
 * setter, toasts its integer result, and posts message 0, which re-renders the USB device list
 * after 2000 ms. onCreate also tries init, which loads classes from a system jar with
 * DexClassLoader, calls one method on each by reflection and logs the results; any failure there
 * is caught so the screen still shows. getUSB builds the displayed text: one line per connected
 * USB device plus a string read through PosUtil.readVendorStorageID.
 */
package com.common.pos.api.util.posutil;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lordefen.doorface.R;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends Activity {

	private Button bt_finger_power_on,bt_finger_power_off,bt_idcard_power_on,bt_idcard_power_off;
	TextView tv_info;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main);
		tv_info = this.findViewById(R.id.tv_info);
		initUI();
		// init throws if the jar or its classes are missing. The exception is only printed here,
		// so the USB info below is still set.
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		tv_info.setText(getUSB());
	}
	/**
	 * The no-argument Handler uses the looper of the thread that creates the activity. Message
	 * what 0 is the only case handled: it replaces the text view with a fresh getUSB() result.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				tv_info.setText(getUSB());
				break;
			}
		}
	};
	private void initUI() {
		bt_finger_power_on = this.findViewById(R.id.bt_finger_power_on);
		bt_finger_power_off = this.findViewById(R.id.bt_finger_power_off);
		bt_idcard_power_on = this.findViewById(R.id.bt_idcard_power_on);
		bt_idcard_power_off = this.findViewById(R.id.bt_idcard_power_off);
		
		bt_finger_power_on.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int i = PosUtil.setFingerPrintPower(PosUtil.FINGERPRINT_POWER_ON);
				Toast.makeText(MainActivity.this, i+"",Toast.LENGTH_SHORT).show();
				// The USB list is re-read 2000 ms after the power call, not at once, so devices
				// that appear or disappear during that window are shown.
				mHandler.sendEmptyMessageDelayed(0, 2000);
			}
		});
		
		bt_finger_power_off.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int i = PosUtil.setFingerPrintPower(PosUtil.FINGERPRINT_POWER_OFF);
				Toast.makeText(MainActivity.this, i+"",Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(0, 2000);
			}
		});
		
		bt_idcard_power_on.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int i = PosUtil.setIdCardPower(PosUtil.IDCARD_POWER_ON);
				Toast.makeText(MainActivity.this, i+"",Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(0, 2000);
			}
		});
		
		bt_idcard_power_off.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int i = PosUtil.setIdCardPower(PosUtil.IDCARD_POWER_OFF);
				Toast.makeText(MainActivity.this, i+"",Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(0, 2000);
			}
		});
	}
	
	/**
	 * Takes a View so it can serve as a click handler bound from the layout; the toast shows the
	 * label followed by the native return code.
	 */
	public void moneyBoxPowerOn(View view){
		Toast.makeText(this, "钱箱上电" + PosUtil.setMoneyBox(1),Toast.LENGTH_SHORT).show();
	}
	
	public void moneyBoxPowerOff(View view){
		Toast.makeText(this, "钱箱下电" + PosUtil.setMoneyBox(0),Toast.LENGTH_SHORT).show();
	}
	
	public void printerPowerOn(View view){
		Toast.makeText(this, "打印机上电" + PosUtil.setPrinterPower_650(1),Toast.LENGTH_SHORT).show();
	}
	
	public void printerPowerOff(View view){
		Toast.makeText(this, "打印机下电" + PosUtil.setPrinterPower_650(0),Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows IOUtil's return value for argument 1 as a toast; dowm below does the same with 0.
	 */
	public void up(View view){
		Toast.makeText(this, IOUtil.set_TPS360_GPIO_10(1)+"" ,Toast.LENGTH_SHORT).show();
	}
	
	public void dowm(View view){
		Toast.makeText(this, IOUtil.set_TPS360_GPIO_10(0)+"" ,Toast.LENGTH_SHORT).show();
	}
	/**
	 * Classes come from /system/framework/libeasypos.jar. The app-private "dex" directory is the
	 * optimized-output directory, and the app's own loader is the parent. Each class is built with
	 * this activity as its Context, then one no-argument method is invoked reflectively and its
	 * result logged.
	 */
	public void init() throws Exception {

		File dexFile = getDir("dex", 0);
		DexClassLoader dexClassLoader = new DexClassLoader(
				"/system/framework/libeasypos.jar", dexFile.getAbsolutePath(),
				null, MainActivity.class.getClassLoader());

		// SystemTools
		Class systemToolsClass = dexClassLoader
				.loadClass("com.cslc.android.easypos.SystemTools");
		Method getDisplay = systemToolsClass.getDeclaredMethod("getDisplay");
		Object systemTools = systemToolsClass.getConstructor(Context.class)
				.newInstance(this);
		Object result = getDisplay.invoke(systemTools);

		Log.i("posutil:", "getDisplay" + result.toString());

		// SystemControl
		Class systemControlClass = dexClassLoader
				.loadClass("com.cslc.android.easypos.SystemControl");
		Method getSDCardState = systemControlClass.getDeclaredMethod("getSDCardState");
		Object systemControl = systemControlClass.getConstructor(Context.class)
				.newInstance(this);
		Object result2 = getSDCardState.invoke(systemControl);

		Log.i("posutil:", "getSDCardState" + result2.toString());

	}
	

	/**
	 * Lists every device from UsbManager as "产品号:" id, vid and pid, one per line, in the map's
	 * iteration order. It then appends the string PosUtil.readVendorStorageID returns for address
	 * 0x11. Reading the list needs no USB permission, since devices are not opened.
	 */
	public String getUSB() {
		List<String> usbdevices = new ArrayList<String>();
		UsbManager usb = (UsbManager) getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devlist = usb.getDeviceList();
		// 创建迭代器
		Iterator<UsbDevice> dev_it = devlist.values().iterator();
		Log.e("devicelist-------->", devlist.size() + "");
		UsbDevice usb_dev = null;
		// 使用迭代器循环取出所有USB设备
		while (dev_it.hasNext()) {
			usb_dev = dev_it.next();
			int deviceId = usb_dev.getDeviceId();
			Log.e("device-------->", deviceId + "" + "------"
					+ usb_dev.getVendorId());

			usbdevices.add("产品号:" + usb_dev.getDeviceId() + "    vid:"
					+ usb_dev.getVendorId() + "    pid" + usb_dev.getProductId()
					+ "\n");
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < usbdevices.size(); i++) {
			sb.append(usbdevices.get(i));
		}
		
		String result =  PosUtil.readVendorStorageID(0x11);
		Log.e("result ", "result = " + result);
		sb.append("\n指纹Id号：" + result);
		return sb.toString();
	}
}
