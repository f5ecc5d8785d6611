/*
 * Drives device hardware through a native library: power switches, LEDs, sensors, status reads and
 * sending a bit string on an output line. The static block loads the library when the class is
 * first initialized, and every native method depends on that load. setWGModel instead writes 1 or
 * 0 to a sysfs node through ShellUtils. The sendSpecialWG overloads check their input in Java and
 * return -2 before reaching the native sender. All methods that mark themselves synchronized are
 * static, so they share one class lock, and a slow native call holds up the rest.
 */
package com.common.pos.api.util.posutil;

public class TPS980PosUtil{
	 static {
	        System.loadLibrary("tps980posutil");
	    }
	 
	 public static synchronized void setWGModel(boolean flag){
		 String data = flag ? "echo 1 >/sys/class/lock/ctrl" : "echo 0 >/sys/class/lock/ctrl";
		 // The outcome of the shell command is discarded, so callers cannot tell whether the node
		 // was written.
		 ShellUtils.execCommand(data, true);
	 }
	
	 public static synchronized int sendSpecialWG(String wgString){
		 // The defaults of 100 and 2000 fall inside the ranges the full overload accepts, so only
		 // the string can cause a -2 here.
		 return sendSpecialWG(wgString, 100, 2000);
	 }
	 public static synchronized int sendSpecialWG(String wgString, int delayTime, int timeOut) {
	        // The null check must come first, because length() and isBin would throw on null.
	        if (wgString == null)
	            return -2;
	        int lenth = wgString.length();
	        // Returns -2 when the length is outside 1..128, the delay is outside 1..500, the
	        // timeout is outside 1..5000, or any character is not 0 or 1. For example, "1010" with
	        // 100 and 2000 passes, and length 4 goes to the native call.
	        if (lenth > 128 || lenth < 1 || delayTime > 500 || delayTime < 1 || timeOut > 5000 || timeOut < 1 || !isBin(wgString)) {
	            return -2;
	        }
	        return getSpecialWG(wgString, lenth, delayTime, timeOut);
	    }
	 private static synchronized native int getSpecialWG(String wgString, int length, int delayTime, int timeOut);
	 public static synchronized native int getWg26Status(long id);
	 public static synchronized native int getWg32Status(long id);
	 public static synchronized native int getWg34Status(long id);
	 public static synchronized native int setCameraPower(int status, int whichCamera);
	 public static synchronized native int setSimPowerKey(int status);
	 public static synchronized native int setSimPower(int status);
	 public static synchronized native int setSimRest(int status);
	 public static synchronized native int setRs485Status(int status);
	 public static synchronized native int setLanPower(int status);
	 public static synchronized native int setJiaJiPower(int status);
	 public static synchronized native int setFlushLedPower(int status);
	 public static synchronized native int setBell(int status);
	 public static synchronized native int setOTGPower(int status);
	 public static synchronized native int setRelayPower(int status);
	 public static synchronized native int setColorLed(int which, int status);
	
	 public static synchronized native int setLedLightness(int lightness);
	 public static synchronized native int setLedPower(int status);
	 public static synchronized native int getPriximitySensorStatus();
	 public static synchronized native int getPriximitySensorStatus400b(int index);
	 public static synchronized native int setLedPower400b(int index, int status);
	 
	 /**
	  * Returns false at the first character that is not '0' or '1'. An empty string returns true,
	  * which is why sendSpecialWG rejects length 0 separately.
	  */
	 public static boolean isBin(String imputString) {
	        for (int i = 0; i < imputString.length(); i++) {
	            if (imputString.charAt(i) == '1' || imputString.charAt(i) == '0') {

	            } else {
	                return false;
	            }
	        }
	        return true;
	    }

}
