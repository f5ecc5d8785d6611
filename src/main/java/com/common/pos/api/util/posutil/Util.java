/*
 * Static helpers that change system UI and settings by three routes: broadcast intents to system
 * components, shell commands, and reflective calls on the hidden android.os.SystemProperties
 * class. Most methods catch and print exceptions instead of returning a result, so callers get no
 * failure signal. setInstallPermission is the only method that reports success. Several methods
 * choose an intent action or a sysfs path from Build.MODEL. Methods that check a range show a
 * Toast and return early, so they need a Context that can show UI.
 */
package com.common.pos.api.util.posutil;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.lang.reflect.Method;

public class Util {
	
	/**
	 * This is an instance field, not a static one, so getSDKVersion needs a Util object even
	 * though every other member is static.
	 */
	final String POSUTIL_VERSION = "V2.4";
	
	/**
	* 显示状态栏
	*/
	public static void showBar(){
		try {
			Process proc = Runtime.getRuntime().exec(new String[]{"am","startservice","--user","0","-n", "com.android.systemui/.SystemUIService"});
			// waitFor blocks the calling thread until the am command exits.
			proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	* 关闭状态栏
	*/
	public static void closeBar(){
		
		String ProcID = "79";
		try {
			
	     // The service call code depends on the API level: one value before Ice Cream Sandwich and
	     // another from it onward. The command runs through su, so it fails quietly where su is
	     // unavailable.
	     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
				ProcID = "42";   //ICS AND NEWER
			}						
			Process proc = Runtime.getRuntime().exec(new String[]{"su","-c","service call activity "+ ProcID +" s16 com.android.systemui"});
			 
			proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		


	}
	
	/**
	* 广播方式显示导航栏
	*		public static void showNavigationBar(Context context)
	* @param context 上下文
	*/
	public static void showNavigationBar(Context context){
		Intent intent= new Intent();	 
		// On this one model a generic SYSTEM_UI action carries navigation_bar=1. Other models get
		// a dedicated show action. sendOrderedBroadcast delivers to matching receivers one at a
		// time.
		if (Build.MODEL.equals("TPS950")) {
			intent.putExtra("navigation_bar", 1);
			intent.setAction("android.intent.action.SYSTEM_UI");
		}else {
			
			intent.setAction("com.android.internal.policy.impl.showNavigationBar");
		}
		context.sendOrderedBroadcast(intent, null);
	}
	
	/**
	* 广播方式隐藏导航栏
	*     public static void hideNavigationBar(Context context)
	* @param context 上下文
	*/
	public static void hideNavigationBar(Context context){
		Intent intent= new Intent();	 
		if (Build.MODEL.equals("TPS950")) {
			intent.setAction("android.intent.action.SYSTEM_UI");
			intent.putExtra("navigation_bar", 0);
		}else {
			intent.setAction("com.android.internal.policy.impl.hideNavigationBar");
		}
		context.sendOrderedBroadcast(intent, null);
	}
	
	/**
	* 广播方式隐藏下拉显示状态栏(不隐藏时间，电量等数据)
	*     public static void hideNoticeBar(Context context)
	* @param context 上下文
	*/
	public static void hideNoticeBar(Context context){
		Intent intent= new Intent();
		if (Build.MODEL.equals("TPS950")) {
			intent.setAction("android.intent.action.SYSTEM_UI");
			intent.putExtra("status_bar ", 0);
		}else {
			intent.setAction("com.android.systemui.statusbar.phone.statusclose");
		}
		context.sendOrderedBroadcast(intent, null);
	}
	
	/**
	* 广播方式显示下拉显示状态栏(不隐藏时间，电量等数据)
	*     public static void showNoticeBar(Context context)
	* @param context 上下文
	*/
	public static void showNoticeBar(Context context){
		Intent intent= new Intent();
		if (Build.MODEL.equals("TPS950")) {
			intent.setAction("android.intent.action.SYSTEM_UI");
			intent.putExtra("status_bar ", 1);
		}else {
			intent.setAction("com.android.systemui.statusbar.phone.statusopen");
		}
		context.sendOrderedBroadcast(intent, null);
	}
	
	/**
	* 广播方式显示状态栏
	*     public static void showStatusBar(Context context)
	* @param context 上下文
	*/
	public static void showStatusBar(Context context){
		Intent intent= new Intent();
        // Unlike the navigation bar methods, this does not branch on the model. Every device gets
        // the same action with status=1.
        intent.setAction("android.intent.action.STATUSBAR");
        intent.putExtra("status", 1);
        context.sendOrderedBroadcast(intent, null);
	}
	
	/**
	* 广播方式隐藏状态栏
	*     public static void hideStatusBar(Context context)
	* @param context 上下文
	*/
	public static void hideStatusBar(Context context){
		Intent intent= new Intent();
	    intent.setAction("android.intent.action.STATUSBAR");
	    intent.putExtra("status", 0);
	    context.sendOrderedBroadcast(intent, null);
	}
	
	/**
	* 隐藏导航栏
	* 仅限tps3688平台，使用广播方式,隐藏导航栏
	*/
	public static void closeNavigationBar_3688(Context context) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.hidebar");
		// These last two bar methods use a plain, unordered sendBroadcast instead of an ordered
		// one.
		context.sendBroadcast(intent, null);
	}
	
	/**
	* 显示导航栏
	* 仅限tps3688平台，使用广播方式,显示导航栏
	*/
	public static void showNavigationBar_3688(Context context) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.showbar");
		context.sendBroadcast(intent);
	}

	/**
	* 打开apk证书的验证
	*/
	public static void openCert() {
		try {
			// A single-string exec splits the command on whitespace. waitFor blocks until setprop
			// exits.
			Runtime.getRuntime().exec("setprop IsCertificateVerifyOn true").waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	* 关闭apk证书的验证
	*/
	public static void closeCert() {
		try {
			Runtime.getRuntime().exec("setprop IsCertificateVerifyOn false").waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	* 通过su执行setprop设置rw.telpo.isAllowInstall属性
	*/
	public static void setAllowInstall(boolean allow) {
		// String concatenation turns the boolean into "true" or "false".
		String cmd = "setprop rw.telpo.isAllowInstall " + allow;
		Process process = null;
        DataOutputStream os = null;
        try {
        	Log.e("setAllowInstall---->", "setAllowInstall");
        	// Opens a su shell and feeds commands through its stdin. The final "exit" ends that
        	// shell so that waitFor can return.
        	process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			
			os.writeBytes("adb shell"+"\n");
			os.writeBytes(cmd+"\n");
			os.writeBytes("exit\n");
			// Flushing pushes the buffered lines to the shell before the thread blocks on waitFor.
			os.flush();
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	* 通过SystemProperties设置rw.telpo.isAllowInstall属性
	*/
	public static boolean setInstallPermission(String allow){
		try {  
            // set is static, so the Class object passed to invoke as the receiver is ignored. This
            // returns true only if reflection and the call raise no exception. Any failure,
            // including lookup or permission errors, returns false.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");  
            Method set = SystemProperties.getMethod("set", String.class,String.class);  
            set.invoke(SystemProperties, "rw.telpo.isAllowInstall", allow);  
            Log.e("setProperty---------------->", "setProperty successfully");  
            return true;
        } catch (Exception e) {  
              e.printStackTrace();  
              return false;
        }  
	}
	
	
	/**
	* 
	* 静默安装
	* @param context Context 组件实例化对象
	* @param apkFilePath String 安装包路径
	*/
   public static void quietInstallAPK(Context context, String apkFilePath){
	   Intent intent = new Intent();
	   // Only sends the request, with the path as an extra, and returns at once. Whether the
	   // install succeeds is not reported back.
	   intent.putExtra("quiet_install", apkFilePath);
	   intent.setAction("android.intent.action.appinstall");
	   context.sendBroadcast(intent,null);//发送广播
   }
   
   /**
	* 
	* 根据包名静默卸载apk
	* @param context Context 组件实例化对象
	* @param packageName String 包名
	*/
  public static void quietUninstallAPK(Context context, String packageName){
	   Intent intent = new Intent();
	   intent.putExtra("quiet_uninstall", packageName);
	   intent.setAction("android.intent.action.uninstall");
	   context.sendBroadcast(intent,null);//发送广播
  }
   
	//设置系统时间
	public static void setSysTime(Context context,int year,int month,int day,int hour,int minute,int second) {
		// The six values are put into the intent as given, with no range check. Their meaning is
		// left to whatever receives the broadcast.
		Intent sysintent=new Intent("android.intent.action.SET_SYSTEM_TIME");  
		sysintent.putExtra("year", year);  
		sysintent.putExtra("month", month);  
		sysintent.putExtra("day", day);  
		sysintent.putExtra("hour", hour);  
		sysintent.putExtra("minute", minute);  
		sysintent.putExtra("second", second);  
		context.sendBroadcast(sysintent); 
	}
  /**
   * 设置摄像头旋转角度
   * @param context
   * @param flag   是否前置
   * @param angle 0、90、180、270、其他角度自定义
   */
	public static void setCameraRotation(Context context, boolean flag, int angle){
		// The angle only needs to be a multiple of 90. For example, 270 passes and 45 is rejected.
		// Negative or large multiples such as -90 or 450 also pass, because their remainder is 0.
		if(angle%90 != 0){
			Toast.makeText(context, "输入角度参数有误", Toast.LENGTH_LONG).show();
			return;
		}
		// The angle is stored as decimal text in a persist. property, so it keeps its value across
		// reboots.
		String angleString = String.valueOf(angle);
		if(flag){//前置
	    	setProperty("persist.telpo.cam.front.rot", angleString);
	    }else{//后置
	    	setProperty("persist.telpo.cam.back.rot", angleString);
	    }
	}
	
	/**
	 * 设置摄像头是否镜像
	 * @param flag 是否前置
	 * @param mirror 是否镜像
	 */
	public static void setCameraMirror(boolean flag, boolean mirror){
		 // The mirror flag is stored as the string "1" or "0".
		 String isMirrorStr = (mirror) ? "1" : "0";
		 if(flag){//前置
		    	setProperty("persist.telpo.cam.front.mirror", isMirrorStr);
		    }else{//后置
		    	setProperty("persist.telpo.cam.back.mirror", isMirrorStr);
		    }
	}
	
	/**
	 * 设置背光亮度
	 * @param context
	 * @param level 0-255
	 */
	public static void setBackGroundBrightness(Context context, int level) {
		// Levels outside 0..255 are rejected. For example, 128 becomes "echo 128
		// >/sys/class/backlight/backlight/brightness", while 256 only shows a Toast.
		if (level<0 || level>255) {
			Toast.makeText(context, "输入背光亮度参数有误", Toast.LENGTH_LONG).show();
			return;
		}
		String cmd = "echo "+level+" >/sys/class/backlight/backlight/brightness";
		ShellUtils.execCommand(cmd, true);
	}

	
	// 设置补光灯亮度
	public static void setLedBrightness(Context context,int level){
		if (level<0 || level>255) {
			Toast.makeText(context, "输入补光灯亮度参数有误", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The model decides which backlight node is written. The range check above applies to
		// every model.
		if (Build.MODEL.equals("TPS980")) {
			String cmd = "echo "+level+" >/sys/class/backlight/rk28_bl_sub/brightness";
			ShellUtils.execCommand(cmd, true);
		}else if (Build.MODEL.equals("TPS980P")) {
			String cmd = "echo "+level+" >/sys/class/backlight/led-brightness/brightness";
			ShellUtils.execCommand(cmd, true);
		}else{
			String cmd = "echo "+level+" >/sys/class/backlight/led-brightness/brightness";
			ShellUtils.execCommand(cmd, true);
		}
	

	}
	
	//设置属性
	public static void setProperty(String key,String value){
		// Failures are only printed, so the caller cannot tell whether the property was set.
		try {  
	            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");  
	            Method set = SystemProperties.getMethod("set", String.class,String.class);  
	            set.invoke(SystemProperties, key, value);  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        }  
	}
	//读取属性
	public static String getProperty(String key, String defaultValue) {
	    // If reflection fails, the defaultValue passed in is returned. Otherwise the result comes
	    // from SystemProperties.get, which also returns the default for a key that is not set.
	    String value = defaultValue;
	    try {
	            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
	            Method get = SystemProperties.getMethod("get", String.class, String.class);
	            value = (String)get.invoke(SystemProperties, key, defaultValue );
	 
	            Log.i("getProperty", "---" + value);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return value;
	}
	
	/**
	 * To get the sdk version
	 */
	public String getSDKVersion(){
		return POSUTIL_VERSION;
	}
}
