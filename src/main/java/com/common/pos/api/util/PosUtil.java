/*
 * Exposes hardware control for camera, relay, RS485, Wiegand output, LEDs, sensors, vendor storage
 * and backlight. Each call picks a backend from the cached internal model string and the board
 * platform property: FaceUtil for "TPS970", root shell commands against sysfs for some models, and
 * otherwise native methods from the "posutil" library. The static methods are synchronized on the
 * class, so hardware calls from different threads run one at a time. Instances hold two stateful
 * sessions. Wiegand input runs register, then getWiegandInput, then unregister. Infrared
 * adjustment over serial runs startAdjustIR, whose read thread feeds hex text into a buffer that
 * checkResult parses into callbacks, and ends with stopAdjustIR.
 */
package com.common.pos.api.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.common.face.api.FaceUtil;
import com.common.face.api.WiegandRd_Utils;
import com.common.face.api.WiegandRdlistener;
import com.telpo.tps550.api.serial.Serial;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class PosUtil {

	/**
	 * Read once when the class initializes, before the native library loads in the later static
	 * block. Every model test uses "literal".equals(internalModel), so a null model falls through
	 * to the default branches.
	 */
	private static String internalModel = Utils.getInternalModel();

	/**
	 * Created together with the receiver below and used only on the broadcast route; unregistering
	 * nulls the receiver but keeps this filter, so the OR test in registerBroadcastWiegandInput
	 * builds a fresh receiver next time.
	 */
	private IntentFilter mIntentFilter = null;
	private WiegandInputReceiver wiegandInputReceiver = null;

	/**
	 * 设置照相设备供电
	 *
	 * @param type 类型,0表示前置摄像头[platform=Qualcomm],1表示扩展摄像头[platform=Qualcomm]<br>
	 *             0表示摄像头[platform=rk]
	 * @param on   0表示断开电源供应,1表示开启电源供应
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示错误
	 */
	public synchronized static int setCameraPower(int type, int on) {
		// Type 0 goes to the one-argument overload, which may reset the USB hub instead, and type
		// 1 goes to the IR camera native call. Any other type returns -1.
		if (type == 0) {
			return setCameraPower(on);
		} else if (type == 1) {
			return setIRCameraPower(on);
		}
		return -1;
	}

	/**
	 * RK平台设置照相设备供电
	 *
	 * @param on 0表示断开电源供应,1表示开启电源供应
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示错误
	 */
	public synchronized static int setCameraPower(int on) {
		// On this model the on flag is handed to resetUsbHub as its index argument.
		if ("TPS401B".equals(internalModel)) {
			return resetUsbHub(on);
		}
		return setCameraPowerJNI(on);
	}

	/**
	 * 设置继电器供电
	 *
	 * @param on 0表示断开电源供应,1表示开启电源供应
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示错误
	 */
	public synchronized static int setRelayPower(int on) {
		// Forwards to the two-argument overload, which on TPS970 calls FaceUtil directly, so this
		// hop cannot loop back here.
		if ("TPS970".equals(internalModel)) {
			return setRelayPower(1, on);
		}
		return setRelayPowerJNI(on);
	}


	public synchronized static int setRelayPower1(int on) {
		if ("TPS970".equals(internalModel)) {
			return setRelayPower(2, on);
		}
		// The platform property defaults to "rk" when unset, so a missing property takes the RK
		// branches; only a value without "rk" reaches the Qualcomm call.
		if (Utils.getProperty("ro.board.platform", "rk").contains("rk")) {
			if ("TPS967".equals(internalModel)) {
				return setRelayPower2TPS967(on);
			} else {
				return setRelayPower2RK(on);
			}
		} else {
			return setRelayPower2Qualcomm(on);
		}
	}

	/**
	 * 设置继电器供电
	 *
	 * @param relayId 1表示第一路继电器电源供应，2表示第二路继电器电源供应
	 * @param on      0表示断开电源供应,1表示开启电源供应
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示错误
	 */
	public synchronized static int setRelayPower(int relayId, int on) {
		// For relays 1 and 2 on other models this delegates to the single-relay methods. Those
		// check TPS970 before calling back here, so recursion stops after one hop. Relay ids other
		// than 1 and 2 work only on TPS970 and return -1 elsewhere.
		if (relayId == 1) {
			if ("TPS970".equals(internalModel)) {
				return FaceUtil.RelaysSet(1, on);
			}
			return setRelayPower(on);
		} else if (relayId == 2) {
			if ("TPS970".equals(internalModel)) {
				return FaceUtil.RelaysSet(2, on);
			}
			return setRelayPower1(on);
		} else {
			if ("TPS970".equals(internalModel)) {
				return FaceUtil.RelaysSet(relayId, on);
			}
			return -1;
		}
	}

	/**
	 * 切换USB和PSAM1的复用关系
	 *
	 * @param channel 1表示USB,2表示PSAM1
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * -1表示执行失败
	 */
	public synchronized static int selectRS485_RS232(int channel) {
		// Passes the channel unchanged to the native setUsbPsamPower.
		return setUsbPsamPower(channel);
	}

	/**
	 * 设置RS485的模式
	 *
	 * @param mode 0表示接收模式,1表示发送模式
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示发送错误
	 */
	public synchronized static int setRs485Status(int mode) {
		// TPS970 takes only the mode. The fixed 100000 matches what the timed overload sends for
		// 100 seconds (100 * 1000).
		if ("TPS970".equals(internalModel)) {
			return FaceUtil.RS485SetMode(mode);
		}

		return setRs485StatusJNI(mode, 100000);
	}

	/**
	 * 设置RS485的模式,并设置接收数据使能时间
	 *
	 * @param mode    0表示接收模式,1表示发送模式
	 * @param timeout 最长等待时间，单位为秒
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示发送错误
	 */
	public synchronized static int setRs485Status(int mode, int timeout) {
		// Seconds become the native time value by multiplying by 1000; for example, 5 sends 5000.
		// This overload has no TPS970 branch.
		return setRs485StatusJNI(mode, timeout * 1000);
	}

	/**
	 * 设置RS485的模式
	 *
	 * @param index 1,或者2
	 * @param mode  0表示接收模式,1表示发送模式
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示发送错误
	 */
	public synchronized static int setRs485StatusSelect(int index, int mode) {
		// On TPS970 the index is ignored and only the mode reaches FaceUtil.
		if ("TPS970".equals(internalModel)) {
			return FaceUtil.RS485SetMode(mode);
		}
		return setRs485StatusSelectJNI(index, mode, 100000);
	}

	/**
	 * 设置RS485的模式
	 *
	 * @param index 1,或者2
	 * @param mode  0表示接收模式,1表示发送模式
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示发送错误
	 */
	public synchronized static int setRs485StatusSelect(int index, int mode, int timeout) {
		if ("TPS970".equals(internalModel)) {
			return FaceUtil.RS485SetMode(mode);
		}
		// Same seconds-to-value conversion as the two-argument setRs485Status, for example 3
		// becomes 3000.
		return setRs485StatusSelectJNI(index, mode, timeout * 1000);
	}

	/**
	 * 发送二进制wiegand 26位数据
	 *
	 * @param num 需要发送的数据，以16进制方式转换成8位表示
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示发送错误
	 */
	public synchronized static int getWg26Status(long num) {
		// The bit length is set right before every send because the 32, 34 and free-length senders
		// set it through the same FaceUtil call.
		if ("TPS970".equals(internalModel)) {
			FaceUtil.WiegandSetBitLength(26);
			return FaceUtil.WiegandSend(num);
		}
		return getWg26StatusJNI(num);
	}

	/**
	 * 发送二进制wiegand 32位数据
	 *
	 * @param num 需要发送的数据，以16进制方式转换成8位表示
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示发送错误
	 */
	public synchronized static int getWg32Status(long num) {
		if ("TPS970".equals(internalModel)) {
			FaceUtil.WiegandSetBitLength(32);
			return FaceUtil.WiegandSend(num);
		}
		return getWg32StatusJNI(num);
	}

	/**
	 * 发送二进制wiegand 34位数据
	 *
	 * @param num 需要发送的数据，以16进制方式转换成8位表示
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示发送错误
	 */
	public synchronized static int getWg34Status(long num) {
		if ("TPS970".equals(internalModel)) {
			FaceUtil.WiegandSetBitLength(34);
			return FaceUtil.WiegandSend(num);
		}
		return getWg34StatusJNI(num);
	}

	/**
	 * 发送wiegand数据
	 *
	 * @param cardNumBin 需要发送的二进制数据，只的1(VH)或者0(VL)的值
	 *                   </br>
	 *                   </br>
	 *
	 *                   注意：100是D0或者D1的电平维持时间（单位为us），2000表示D0，D1之间间隔时间（单位为us），保持范围为1~5000us
	 *                   ，结构体为vh,vl,veri_h,veri_l,spl,spr，最多切换六种电平，如：</br>
	 *                   int vh,vl,veri_h,veri_l,spl,spr;</br>
	 *                   vh = 0;vl = 1;</br>
	 *                   veri_h = 0;veri_l = 1;</br>
	 *                   spl = 0;spr = 1;</br>
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * 其他负数表示发送错误
	 */
	public synchronized static int sendSpecialWG(String cardNumBin) {
		Log.d("tagg", "sendSpecialWG > cardNumBin[" + cardNumBin + "]");
		// Parses the bit string as base 2, so "1011" sends 11 with length 4. Long.parseLong throws
		// for any character other than 0 or 1, or for values beyond the long range. The other path
		// instead returns -2 through the validating overload.
		if ("TPS970".equals(internalModel)) {
			FaceUtil.WiegandSetBitLength(cardNumBin.length());
			return FaceUtil.WiegandSend(Long.parseLong(cardNumBin, 2));
		}
		// Uses 100 µs level hold and 2000 µs interval as defaults, then validates in the
		// three-argument overload.
		return sendSpecialWG(cardNumBin, 100, 2000);
	}

	/**
	 * 发送wiegand数据
	 *
	 * @param cardNumBin 需要发送的二进制数据
	 * @param wgType     48表示先按48位格式拼接后再发送
	 * @return 同sendSpecialWG(String)
	 */
	public synchronized static int sendSpecialWG(String cardNumBin, int wgType) {
		// Only 48 reshapes the bits through Utils.spliceSpecialWG48 first; any other type sends
		// the string as given.
		if (wgType == 48) {
			return sendSpecialWG(Utils.spliceSpecialWG48(cardNumBin));
		}
		return sendSpecialWG(cardNumBin);
	}

	/**
	 * Stays null with the no-argument constructor, so registering or unregistering Wiegand input
	 * needs the Context constructor.
	 */
	private Context mContext = null;
	private WiegandRd_Utils wiegandRd;
	/**
	 * Ensures only one WiegandRdlistener is added per WiegandRd_Utils instance; it is reset
	 * whenever a new instance is made or listeners are removed.
	 */
	private boolean hasAddListener;
	private WiegandInputListener wiegandInputListener;

	public PosUtil() {

	}

	public PosUtil(Context context) {
		this.mContext = context;
	}

	/**
	 * TPS967 and F10 register the broadcast receiver once until unregistered. TPS970 builds a new
	 * WiegandRd_Utils on every call and clears hasAddListener, so the next getWiegandInput
	 * attaches to that instance. Other models do nothing.
	 */
	public void registerBroadcastWiegandInput() {
		if ("TPS967".equals(internalModel) || "F10".equals(internalModel)) {
			if (mIntentFilter == null || wiegandInputReceiver == null) {
				mIntentFilter = new IntentFilter("com.android.action.WIEGANDINPUT");
				wiegandInputReceiver = new WiegandInputReceiver();
				mContext.registerReceiver(wiegandInputReceiver, mIntentFilter);
			}
		} else if ("TPS970".equals(internalModel)) {
			hasAddListener = false;
			wiegandRd = new WiegandRd_Utils(mContext);
			wiegandRd.isOpen();
		}
	}

	/**
	 * The stored listener is read at delivery time by both the receiver and the anonymous
	 * WiegandRdlistener. A later call swaps the target without adding a second FaceUtil listener.
	 * On TPS970 this needs registerBroadcastWiegandInput first, since it uses wiegandRd.
	 */
	public void getWiegandInput(WiegandInputListener listener) {
		this.wiegandInputListener = listener;
		if ("TPS970".equals(internalModel)) {
			if (!hasAddListener) {
				hasAddListener = true;
				wiegandRd.addListener(new WiegandRdlistener() {
					@Override
					public void onRecv(String value) {
						// The received text is turned into bytes with the platform default
						// charset, so TPS970 delivers text bytes while the broadcast route
						// delivers the raw "data" array.
						wiegandInputListener.wiegandInput(value.getBytes());
					}
				});
			}
		}
	}

	/**
	 * The receiver is unregistered only if both filter and receiver exist. wiegandRd is closed but
	 * kept, so a repeated call runs removeListeners and close on it again.
	 */
	public void unRegisterBroadcastWiegandInput() {
		if (mIntentFilter != null && wiegandInputReceiver != null) {
			mContext.unregisterReceiver(wiegandInputReceiver);
			wiegandInputReceiver = null;
		}
		if (wiegandRd != null) {
			hasAddListener = false;
			wiegandRd.removeListeners();
			wiegandRd.close();
		}
	}

	/**
	 * 设置LED亮度
	 *
	 * @param flag
	 * @return
	 */
	public synchronized static int setLedPower(int flag) {
		return setLedLight(flag);
	}


	public synchronized static int controlLedBright(int type, int bright) {
		return controlLedBrightInt(type, bright);
	}

	public synchronized static int controlLedBright(int type, long bright) {
		return controlLedBrightLong(type, bright);
	}

	/**
	 * Sets three system properties through ShellUtils with the root flag false.
	 */
	public synchronized static void controlLedBrightRUN() {
		ShellUtils.execCommand(new String[]{"setprop persist.start.value 2", "setprop persist.start.aw200036 1",
				"setprop telpo.start.telposervice 1"}, false);
	}

	/**
	 * Clears the property, pauses 100 ms, then makes the native call with index 4 and value 1. An
	 * interrupted sleep is printed and the native call still runs.
	 */
	public synchronized static void controlLedBrightCLOSE() {
		ShellUtils.execCommand("setprop persist.start.aw200036 0", false);
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		controlLedBright(4, 1);
	}


	/**
	 * Branch order matters: F10 is checked before the platform. On RK, TPS462 clamps to 1. Other
	 * models clamp to 255 and pass decimal text with its length, so 300 becomes "255", 3. The
	 * listed sysfs models are written by root shell and return -1 regardless of the write. Non-RK
	 * boards clamp to 31. Negative values are never clamped.
	 */
	public synchronized static int setLedLight(int value) {
		if ("F10".equals(internalModel)) {
			return controlLedBright(3, value);
		}


		if (Utils.getProperty("ro.board.platform", "rk").contains("rk")) {
			if ("TPS462".equals(internalModel)) {
				if (value > 1) {
					value = 1;
				}
				return setLedPowerJNI(value);
			}

			if (value > 255) {
				value = 255;
			}
			String temp = value + "";
			if ("TPS980P".equals(internalModel) || "rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {
				return setLedLightJNI(1, temp, temp.length());
			}
			if ("TPS465".equals(internalModel) || "TPS467".equals(internalModel) || "TPS468".equals(internalModel) || "TPS469".equals(internalModel) || "TPS967".equals(internalModel)) {
				ShellUtils.execCommand("echo " + value + " > /sys/class/backlight/rk28_bl_sub/brightness", true);
				return -1;
			}
			if ("TPS985".equals(internalModel) || "F8P".equals(internalModel) || "F8".equals(internalModel)) {
				ShellUtils.execCommand("echo " + value + " > /sys/class/backlight/led-brightness/brightness", true);
				return -1;
			}

			return setLedLightJNI(0, temp, temp.length());
		} else {
			if (value > 31) {
				value = 31;
			}
			return setLedBright(value);
		}
	}

	/**
	 * Uses the same mode choice as setLedLight, but only the listed models read sysfs. Any
	 * exception from the shell or from parsing its text returns -1. F8, F8P, TPS967 and F10 reach
	 * the mode 0 native read.
	 */
	public synchronized static int getLedLight() {
		if ("TPS980P".equals(internalModel) || "rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {
			return getLedLightJNI(1);
		} else if ("TPS465".equals(internalModel) || "TPS467".equals(internalModel) || "TPS468".equals(internalModel) || "TPS469".equals(internalModel)) {
			try {
				return Integer.valueOf(ShellUtils.execCommand("cat /sys/class/backlight/rk28_bl_sub/brightness", true).successMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return -1;
		} else if ("TPS985".equals(internalModel)) {
			try {
				return Integer.valueOf(ShellUtils.execCommand("cat /sys/class/backlight/led-brightness/brightness", true).successMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return -1;
		}


		return getLedLightJNI(0);
	}

	public synchronized native static int setLanPower(int on);

	public synchronized native static int setSimPower(int on);

	public synchronized native static int setSimPowerKey(int on);

	public synchronized native static int setSimRest(int on);

	/**
	 * 设置彩灯亮度
	 *
	 * @param flag  0表示关灯，1表示开灯
	 * @param color 1表示绿色，2表示红色，3表示蓝灯
	 * @return
	 */
	public synchronized static int setColorLed(int flag, int color) {
		// Public codes 1, 2 and 3 become 60, 61 and 62. Any other value passes through unchanged,
		// which is how 4 and 5 reach the model branches below.
		if (color == 1) {
			color = 60;
		} else if (color == 2) {
			color = 61;
		} else if (color == 3) {
			color = 62;
		}

		// TPS970 accepts 60 (input 1), 61 (input 2) and 4. Input 3, now 62, returns -1.
		if ("TPS970".equals(internalModel)) {
			if (color == 60) {
				return FaceUtil.GPIOSet("white_led_en", flag);
			} else if (color == 61) {
				return FaceUtil.GPIOSet("red_led_en", flag);
			} else if (color == 4) {
				return FaceUtil.GPIOSet("blue_led_en", flag);
			}
			return -1;
		}
		// TPS988 maps 5 to channel 1, 4 to channel 2 and 61 (input 2) to channel 3; any other
		// color returns -1.
		if ("TPS988".equals(internalModel)) {
			if (color == 5) {
				return TPS988SetColorLedPower(1, flag);
			} else if (color == 4) {
				return TPS988SetColorLedPower(2, flag);
			} else if (color == 61) {
				return TPS988SetColorLedPower(3, flag);
			}
			return -1;
		}
		return setColorLedJNI(flag, color);
	}

	/**
	 * The native call fills a 512-byte buffer and returns a length. A positive length becomes a
	 * string in the default charset, while zero or negative returns null.
	 */
	public synchronized static String read_VendorStorage(int num) {
		byte[] vStorage = new byte[512];
		int returnLen = readVendorStorage2(num, vStorage);
		if (returnLen > 0) {
			byte[] storage = Arrays.copyOfRange(vStorage, 0, returnLen);
			return new String(storage);
		} else
			return null;
	}

	public synchronized static int write_VendorStorage(String str, int num) {
		// Measures encoded bytes, not characters, against the 512-byte read buffer. On Android the
		// default charset is UTF-8, so a three-byte character counts as 3.
		if (str == null || (str.getBytes().length > 512)) {
			return -1;
		}
		return writeVendorStorage(str, str.getBytes().length, num);
	}


	/**
	 * 设置蜂鸣器
	 *
	 * @param on 0表示关闭,其余表示打开
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * -1表示发送错误
	 */
	public synchronized static int setBell(int on) {
		return setEMC(on);
	}

	/**
	 * 获取接近开关，接近返回1，远离返回0
	 *
	 * @return flag:-1表示异常,0 表示未接近, 1 表示接近
	 */
	public synchronized static int getPriximitySensorStatus() {
		if ("TPS970".equals(internalModel)) {
			// Any nonzero FaceUtil state reports 1.
			return FaceUtil.ExtInputGetState("SenProximity") != 0 ? 1 : 0;
		}
		return getPriximitySensorStatus(0);
	}


	/**
	 * 获取接近开关，接近返回1，远离返回0
	 *
	 * @param index 0表示获取结果
	 * @return flag:-1表示异常,0 表示未接近, 1 表示接近
	 */
	public synchronized static int getPriximitySensorStatus400b(int index) {
		return getPriximitySensorStatus(index);
	}


	/**
	 * 获取感应开关，接近返回1，远离返回0
	 *
	 * @param index 0表示接近开关,1表示霍尔开关4表示光线传感器,5表示压力传感器,6表示安卓外接按键 7表示门锁状态 8表示门未关
	 * @return flag:-1表示异常,0 表示未接近, 1 表示接近
	 */
	public synchronized static int getPriximitySensorStatus(int index) {
		// On TPS970 the hall input is inverted (state 0 reports 1), while proximity, light and
		// stand report 1 for any nonzero state. Indexes 2, 3, 6, 7 and 8 return -1 here.
		if ("TPS970".equals(internalModel)) {
			if (index == 0) {
				return FaceUtil.ExtInputGetState("SenProximity") != 0 ? 1 : 0;
			} else if (index == 1) {
				return FaceUtil.ExtInputGetState("SenHall") == 0 ? 1 : 0;
			} else if (index == 4) {
				return FaceUtil.ExtInputGetState("SenLight") != 0 ? 1 : 0;
			} else if (index == 5) {
				return FaceUtil.ExtInputGetState("SenStand") != 0 ? 1 : 0;
			}
			return -1;
		}

		// Hall (index 1) reports 1 only for "0" and 0 for anything else, including a null read.
		// Indexes 6 to 8 map "1" and "0" exactly and return -1 for other text.
		if ("TPS985".equals(internalModel)) {
			String status = "";
			if (index == 1) {
				status = getStatus985(3);
				if ("0".equals(status)) {
					return 1;
				}
				return 0;
			} else if (index == 6) {
				status = getStatus985(1);
				if ("1".equals(status)) {
					return 1;
				} else if ("0".equals(status)) {
					return 0;
				}
				return -1;
			} else if (index == 7) {
				status = getStatus985(2);
				if ("1".equals(status)) {
					return 1;
				} else if ("0".equals(status)) {
					return 0;
				}
				return -1;
			} else if (index == 8) {
				status = getStatus985(4);
				if ("1".equals(status)) {
					return 1;
				} else if ("0".equals(status)) {
					return 0;
				}
				return -1;
			}
			return -1;
		}
		return getPriximitySensorStatusJNI(index);
	}


	/**
	 * Exports GPIO 144 and sets it as output on every call before writing. Only en == 1 drives 1;
	 * every other value writes 0.
	 */
	public synchronized static void microwavePowerControl(int en) {
		ShellUtils.execCommand("echo 144 > /sys/class/gpio/export", true);
		ShellUtils.execCommand("echo out > /sys/class/gpio/gpio144/direction", true);
		if (en == 1) {
			ShellUtils.execCommand("echo 1 > /sys/class/gpio/gpio144/value", true);
		} else {
			ShellUtils.execCommand("echo 0 > /sys/class/gpio/gpio144/value", true);
		}
	}

	/**
	 * Indexes 1 and 4 export a GPIO as input through root shell and return the shell's successMsg.
	 * Indexes 2 and 3 return the first line of a file, or null if opening or reading fails. Any
	 * other index returns null.
	 */
	public synchronized static String getStatus985(int index) {
		if (index == 1) {
			ShellUtils.execCommand("echo 153 > /sys/class/gpio/export", true);
			ShellUtils.execCommand("echo in > /sys/class/gpio/gpio153/direction", true);
			return ShellUtils.execCommand("cat /sys/class/gpio/gpio153/value", true).successMsg;
		} else if (index == 2 || index == 3) {
			FileReader fileReader = null;
			BufferedReader reader = null;
			String status = null;
			try {
				if (index == 2) {
					fileReader = new FileReader("sys/class/telpoio/door_status");
				} else if (index == 3) {
					fileReader = new FileReader("sys/class/telpoio/door_open");
				}
				reader = new BufferedReader(fileReader);
				status = reader.readLine();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fileReader != null) {
					try {
						fileReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return status;
		} else if (index == 4) {
			ShellUtils.execCommand("echo 84 > /sys/class/gpio/export", true);
			ShellUtils.execCommand("echo in > /sys/class/gpio/gpio84/direction", true);
			return ShellUtils.execCommand("cat /sys/class/gpio/gpio84/value", true).successMsg;
		}
		return null;
	}

	/**
	 * 获取蜂鸣器状态
	 *
	 * @return -1初始化失败, 0 表示关闭, 1 表示打开
	 */
	public synchronized native static int getBellStatus();

	/**
	 * 设置钱箱供电
	 *
	 * @param on 0表示关闭,其余表示打开
	 * @return <br>
	 * 成功返回:<br>
	 * 0表示执行成功<br>
	 * 失败返回:<br>
	 * -2表示参数配置错误
	 * -1表示发送错误
	 */
	public synchronized native static int setMoneyBoxPower(int on);

	/**
	 * 设置磁条卡供电
	 *
	 * @param on 0表示关闭,其余表示打开
	 * @return -2表示参数配置错误, -1表示发送错误, 0 表示执行成功
	 */
	public synchronized native static int setMsrPower(int on);


	/**
	 * 获取磁条卡供电状况
	 *
	 * @return -1表示发送错误, 0 表示关闭, 1 表示打开
	 */
	public synchronized native static int getMsrPower2();

	public synchronized native static int setOTGPower(int on);

	public native static int getCorrection(int info, int index);

	public native static int setCorrection(int flag, int index, int data1, int data2);

	public native static int zhujxTest(int data1, int data2, int data3, int data4, int data5, int data6, int data7, int data8, int data9);

	public synchronized native static int setFlushLedPower(int on);

	/**
	 * 扣费器供电控制
	 *
	 * @param on
	 * @return
	 */
	public synchronized native static int setIdcardPower(int on);

	/**
	 * 设置别名248 WGD0 
	 *
	 * @param on 0/1
	 * @return
	 */
	public synchronized native static int setWGD0(int on);

	/**
	 * 设置别名249 WGD1 
	 *
	 * @param on 0/1
	 * @return
	 */
	public synchronized native static int setWGD1(int on);

	/**
	 * 安卓单独控制俊辉的灯
	 *
	 * @param index 0：红小灯；1：蓝小灯；2：绿小灯；3：红大灯；4：蓝大灯；5：绿大灯；6：扫描头指示灯，8：LED1
	 * @param flag  0:关；1：开
	 * @return
	 */
	public synchronized native static int jiahuiControlLed(int index, int flag);

	/**
	 * 重置IPC摄像头
	 *
	 * @param index 0/1
	 * @return
	 */
	public synchronized native static int resetCameraIPC(int index);

	/**
	 * 重置USB-Hub
	 *
	 * @param index 0/1
	 * @return
	 */
	public synchronized native static int resetUsbHub(int index);

	/**
	 * 重置BlueTooth
	 *
	 * @return
	 */
	public synchronized native static int resetBT();


	private static synchronized native String readVendorStorage(int num);

	private static synchronized native int readVendorStorage2(int num, byte[] cdata);

	/**
	 * Used only by barcode_scaner: it fills the buffer and returns the byte count, or a negative
	 * code where -2 means timeout.
	 */
	private static native int decodeRead(int time, byte[] sendBuf);

	private static synchronized native int setColorLedJNI(int flag, int color);

	public static synchronized native int setLedBright(int value);

	private static synchronized native int setLedLightJNI(int mode, String temp, int count);

	private static synchronized native int getLedLightJNI(int mode);

	private static synchronized native int setLedPowerJNI(int value);

	public synchronized native static int setEMC(int flag);

	@Deprecated
	private static synchronized native int getBackLightJNI(int mode);

	/**
	 * Called only after sendSpecialWG(String, int, int) validates its arguments.
	 */
	private static synchronized native int specialWG(String cardNumBin, int num, int hl, int interval);

	private static synchronized native int getPriximitySensorStatusJNI(int index);


	private static synchronized native int controlLedBrightInt(int index, int value);
	private static synchronized native int controlLedBrightLong(int index, long value);

	public synchronized native static int TPS988SetColorLedPower(int index, int flag);

	public native static int TPM315ioControl(int index, int value);

	public native static int TPS680QtpPwr(int flag);

	/**
	 * Stores the display value, then powers off and on; only the power-on result is returned and
	 * the power-off result is dropped.
	 */
	public synchronized static int TPS680QsetDisplay(int display) {
		Utils.setProperty("persist.same.display", "" + display);
		TPS680QtpPwr(0);
		return TPS680QtpPwr(1);
	}

	private static synchronized native int setIRLedJNI(int irled);

	@Deprecated
	private static synchronized native int setBackLightJNI(int mode, String temp, int count);

	private static synchronized native int setCameraPowerJNI(int on);

	private static synchronized native int setRelayPowerJNI(int on);

	private static synchronized native int setRelayPower2TPS967(int on);

	public synchronized native static int setRelayPower2Qualcomm(int on);

	private static synchronized native int setRelayPower2RK(int on);

	public synchronized native static int setUsbPsamPower(int channel);


	private static synchronized native int setRs485StatusJNI(int mode, int time);

	private static synchronized native int setRs485StatusSelectJNI(int index, int mode, int time);

	public synchronized native static int setIRCameraPower(int index);

	private static synchronized native int getWg26StatusJNI(long num);

	@Deprecated
	private static synchronized native int getWg32StatusJNI(long num);

	private static synchronized native int getWg34StatusJNI(long num);

	private static synchronized native int controlF10Led(int status);

	/**
	 * Accepts 1 to 128 bits of only '0'/'1', hold 1 to 500 and interval 1 to 5000, and returns -2
	 * otherwise. For example, "0101", 100, 2000 calls specialWG("0101", 4, 100, 2000), while hold
	 * 600 returns -2.
	 */
	public synchronized static int sendSpecialWG(String cardNumBin, int hl, int interval) {
		if (cardNumBin == null) {
			return -2;
		}
		int len = cardNumBin.length();
		if (len <= 128 && len >= 1 && hl <= 500 && hl >= 1 && interval <= 5000 && interval >= 1 && isBin(cardNumBin)) {
			return specialWG(cardNumBin, len, hl, interval);
		} else {
			return -2;
		}
	}

	static {
		// Binds every native method in this class to libposutil; if loading fails, class
		// initialization throws UnsatisfiedLinkError.
		System.loadLibrary("posutil");
	}

	/**
	 * Returns true for an empty string, which is why the caller rejects length 0 first.
	 */
	private static boolean isBin(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '1' && s.charAt(i) != '0') {
				return false;
			}
		}
		return true;
	}


	private static synchronized native int writeVendorStorage(String num, int len, int size);

	/**
	 * Reads up to 2048 bytes and decodes them as UTF-8, so a zero length gives an empty string.
	 * The native code -2 raises "Read Timeout" and any other negative code raises "Read Error".
	 */
	public synchronized static String barcode_scaner(int timeout) throws Exception {
		int recvLen = -1;

		byte[] recvBuf = new byte[2048];
		recvLen = decodeRead(timeout, recvBuf);
		if (recvLen < 0) {
			if (recvLen == -2) {
				throw new Exception("Read Timeout");
			} else
				throw new Exception("Read Error");
		} else {
			return new String(recvBuf, 0, recvLen, "UTF-8");
		}
	}

	public synchronized static int setIRLed(int value) {
		return setIRLedJNI(value);
	}

	public synchronized static int setBackLight(int value) {
		// Rejects values outside 0 to 255 with -1, then passes decimal text and its length, so 128
		// becomes "128", 3.
		if (value < 0 || value > 255) {
			return -1;
		}

		String temp = value + "";
		// Unlike setLedLight, TPS985 uses mode 1 here.
		if ("TPS980P".equals(internalModel) || "TPS985".equals(internalModel) || "rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {
			return setBackLightJNI(1, temp, temp.length());
		}

		return setBackLightJNI(0, temp, temp.length());
	}

	public synchronized static int getBackLight() {

		if ("TPS980P".equals(internalModel) || "TPS985".equals(internalModel) || "rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {
			return getBackLightJNI(1);
		}

		return getBackLightJNI(0);
	}

	/**
	 * the callback of adjust infrared sensor
	 */
	public interface AdjustIrCallback {
		/**
		 * All three callbacks run on the serial ReadThread, not on the caller's thread.
		 */
		void adjusting();

		void adjustSuccess();

		void adjustFail();
	}

	/**
	 * Shared between the caller and ReadThread, which takes a local copy of mInputStream before
	 * using it.
	 */
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private Serial serial;
	private ReadThread readThread;
	/**
	 * Collects hex text across reads until checkResult finds a complete 14-character frame;
	 * stopAdjustIR does not clear it.
	 */
	private StringBuffer adjustIRBuffer = new StringBuffer();
	private AdjustIrCallback callback;

	public void startAdjustIR(AdjustIrCallback callback, int delay) {
		// Defaults to /dev/ttyS0; TPS455 and TPS950 use other ports.
		String path = "/dev/ttyS0";
		if ("TPS455".equals(internalModel)) {
			path = "/dev/ttyS4";
		} else if ("TPS980P".equals(internalModel)) {
			path = "/dev/ttyS0";
		} else if ("TPS950".equals(internalModel)) {
			path = "/dev/ttyHSL2";
		}
		startAdjustIR(path, callback, delay);
	}


	/**
	 * Each resource is created only when absent, so repeated calls reuse the open port and read
	 * thread. The callback from the first call is kept until stopAdjustIR clears it. A delay of 0
	 * or more writes the command on a new thread after that many ms, while a negative delay only
	 * listens. If opening the port throws, the error is printed and the later fields stay null.
	 */
	public void startAdjustIR(String path, AdjustIrCallback callback, int delay) {
		try {
			if (this.callback == null) {
				this.callback = callback;
			}
			if (this.serial == null) {
				this.serial = new Serial(path, 115200, 0);
			}
			if (this.mOutputStream == null) {
				this.mOutputStream = this.serial.getOutputStream();
			}
			if (this.mInputStream == null) {
				this.mInputStream = this.serial.getInputStream();
			}
			if (readThread == null) {
				readThread = new ReadThread();
				readThread.start();
			}
			if (delay >= 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(delay);
							// mOutputStream is read after the sleep, so if stopAdjustIR ran
							// meanwhile the write throws and is printed.
							mOutputStream.write(Utils.toBytes("53353541"));//写下发指令(十六进制)
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the callback first so no callback fires during teardown. It then interrupts the
	 * thread and closes the streams before the port. An exception skips the remaining steps.
	 */
	public void stopAdjustIR() {
		try {
			this.callback = null;
			if (readThread != null) {
				readThread.interrupt();
				readThread = null;
			}
			if (this.mInputStream != null) {
				this.mInputStream.close();
				this.mInputStream = null;
			}
			if (this.mOutputStream != null) {
				this.mOutputStream.close();
				this.mOutputStream = null;
			}
			if (this.serial != null) {
				this.serial.close();
				this.serial = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Polls available() without sleeping and reads only when bytes are waiting, so the
			// interrupt is seen at the next loop check.
			while (!isInterrupted()) {
				int size;
				try {
					byte[] buffer = new byte[64];
					InputStream in = mInputStream;
					if (in != null && in.available() > 0) {
						size = in.read(buffer);
						byte[] temp = Arrays.copyOfRange(buffer, 0, size);
						Log.d("tagg", "buffer[" + Utils.toHexString(temp) + "]");
						// A chunk with any zero byte is dropped whole, before it reaches the hex
						// buffer.
						if (isContainZero(temp)) {
							continue;
						}
						adjustIRBuffer.append(Utils.toHexString(temp));
						checkResult(adjustIRBuffer.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns false for null or for an array with no zero byte.
	 */
	private boolean isContainZero(byte[] temp) {
		if (temp != null) {
			for (int i = 0; i < temp.length; i++) {
				if (temp[i] == 0) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	// 每帧为以53开头的14个十六进制字符，处理完的帧从缓存中移除
	private void checkResult(String string) {
		if (string == null) {
			return;
		}
		// Example: buffer "0053FF36FF36FF4153FF" finds index 2 and fires adjusting; the buffer
		// becomes "53FF". On the next pass 0 + 13 >= 4, so it returns and keeps "53FF" for the
		// next read. Text before a frame and unknown frames are dropped.
		while (string.contains("53")) {
			int index = string.indexOf("53");
			// Fewer than 14 characters from the marker means a partial frame, so the buffer is
			// left untouched to be completed by later reads.
			if (index + 13 >= string.length()) {
				return;
			}
			String temp = string.substring(index, index + 14);
			if ("53FF36FF36FF41".equals(temp)) {
				Log.d("tagg", "adjusting ...");
				if (callback != null) {
					callback.adjusting();
				}
			} else if ("53FF4FFF4BFF41".equals(temp)) {
				Log.d("tagg", "adjust success ...");
				if (callback != null) {
					callback.adjustSuccess();
				}
			} else if ("53FF4EFF4FFF41".equals(temp)) {
				Log.d("tagg", "adjust failed ...");
				if (callback != null) {
					callback.adjustFail();
				}
			}
			adjustIRBuffer.setLength(0);
			string = string.substring(index + 14, string.length());
			adjustIRBuffer.append(string);
		}
	}


	private class WiegandInputReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Delivers the "data" byte array from the extras; if it is missing or no listener is
			// set, the broadcast is ignored.
			if (intent.getAction().equals("com.android.action.WIEGANDINPUT")) {
				Bundle bundle = intent.getExtras();
				byte[] data = bundle.getByteArray("data");
				if (data != null && wiegandInputListener != null) {
					wiegandInputListener.wiegandInput(data);
				}
			}
		}
	}

	public interface WiegandInputListener {
		/**
		 * Receives raw broadcast bytes on TPS967/F10, or default-charset bytes of the received
		 * text on TPS970.
		 */
		void wiegandInput(byte[] data);
	}
}
