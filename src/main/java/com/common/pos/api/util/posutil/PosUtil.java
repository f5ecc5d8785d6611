package com.common.pos.api.util.posutil;

public class PosUtil {

	static {
		// The native library loads when the class initializes, before any native call. If it is
		// missing, the first use of PosUtil fails.
		System.loadLibrary("posutil");
	}

	/**
	 * Power arguments use 1 for on and 0 for off.
	 */
	public final static int IDCARD_POWER_ON = 1;
	public final static int IDCARD_POWER_OFF = 0;
	public final static int RFID_POWER_ON = 1;
	public final static int RFID_POWER_OFF = 0;
	public final static int FINGERPRINT_POWER_ON = 1;
	public final static int FINGERPRINT_POWER_OFF = 0;
	public final static int PRINTER_POWER_ON = 1;
	public final static int PRINTER_POWER_OFF = 0;

	/**
	 * 设置rfid上下电
	 * 
	 * @param power
	 *            上下电类型
	 * @return 执行结果
	 */
	public synchronized native static int setRfidPower(int power);

	/**
	 * 设置IC卡模块上下电
	 * 
	 * @param power
	 *            上下电类型
	 * @return 执行结果
	 */

	public synchronized native static int setIcCardPower(int power);

	/**
	 * 设置psam上下电
	 * 
	 * @param power
	 *            上下电类型
	 * @return 执行结果
	 */
	public synchronized native static int setPsamCardPower(int power);

	/**
	 * 设置身份证上下电
	 * 
	 * @param power
	 *            上下电类型
	 * @return 执行结果
	 */
	public synchronized native static int setIdCardPower(int power);

	/**
	 * 设置指纹上下电
	 * 
	 * @param power
	 *            上下电类型
	 * @return 执行结果
	 */
	public synchronized native static int setFingerPrintPower(int power);

	/**
	 * 打开钱箱或关闭钱箱
	 * 
	 * @return 执行结果
	 */
	public synchronized native static int setMoneyBox(int wordFlag);

	/**
	 * 打印机上下电
	 * 
	 * @return 执行结果
	 */
	public synchronized native static int setPrinterPower_650(int level);

	/**
	 * 打印机上下电
	 * 
	 * @return 执行结果
	 */
	public synchronized native static int setPrinterPower(int power);

	/**
	 * 读取storage id
	 * 
	 * @return 返回字符串格式
	 */
	public synchronized native static String readVendorStorageID(int addr);
}
