/*
 * Builds server endpoint URLs and signed POST request parameters for the door device's HTTP calls
 * through xUtils. Static fields hold the shared state: host selects the server, addr identifies
 * the device, and version and shop_id go into every request. Each URL method reads host when it is
 * called, so setDebug and setAddr must run before requests are built. createInitParam is the base
 * that every request builder starts from, and onErrorMsg and jsonDecodeError turn failures into
 * short messages.
 */
package com.lordefen.doorface.Utils;

import android.util.Log;

import com.lordefen.doorface.Constant;

import java.util.Calendar;

import org.xutils.common.util.MD5;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;

public class Apirequest {
    /**
     * The value is in milliseconds, so this is 20 seconds, and createInitParam uses it as the
     * default connection timeout.
     */
    private  static  int outtime=1000*20;// 网络超时时间
    private static String version = "1";
    public static void setVersion(String version) {
        Apirequest.version = version;
    }

    public static String getVersion() {
        return Apirequest.version;
    }
    /**
     * Sent as both addr and mac_addr on every request, and empty until setAddr is called.
     */
    public static String addr="";
    public static String host="smartgym.example";
    static String host1="http://smartgym.example/api/FaceTabletsApi/";
    public static String shop_id="4";

    public static void setAddr(String addr) {
        Log.i("zjy", "setAddr：" + addr);
        Apirequest.addr = addr;
    }

   public static String SyncAll()
    {
     return   "http://"+host+"/api/FaceTabletsApi/SyncAll";
    }
    // 增量
    public static String SyncFace()
    {
        return   "http://"+host+"/api/FaceTabletsApi/SyncFace";
    }

    public static String SyncMarkAll()
    {
        return   "http://"+host+"/api/SmartFaceDoor/SyncAllSmallLib";
    }
    // 增量
    public static String SyncMarkFace()
    {
        return   "http://"+host+"/api/SmartFaceDoor/SyncFaceSmallLib";
    }


    public  static String CheckIn()
    {
        return   "http://"+host+"/Api/SmartFaceDoor/CheckIn";
    }
    public  static String CheckOut()
    {
        return   "http://"+host+"/Api/SmartFaceDoor/CheckOut";
    }

    public  static String UploadImage()
    {
        return   "http://"+host+"/api/AswS3/DeviceUpload";
    }

    public  static  String GetCardInfo()
    {
        return "http://"+host+"/Api/SmartFaceDoor/GetCardInfo";
    }
    public  static String DeviceLog()
    {
        return  "http://"+host+"/Api/AkV2Api/StartUpDeviceLog";
    }

    // 注册
    public  static String Register()
    {
        return  "http://"+host+"/Api/SmartFaceDoor/Register";
    }

    public  static  String JpushCallBack()
    {
        return  "http://"+host+"/Api/SmartFaceDoor/JpushCallBack";
    }

    // 同步单人
    public static String SyncOne()
    {
        return "http://"+host+"/Api/SmartFaceDoor/SyncByCardNo";
    }

    // 内部进出
    public static String InnerSwipe()
    {
        return "http://"+host+"/Api/SmartFaceDoor/InnerDoorSwipe";
    }
    // 检索用户
    public static  String SearchUser()
    {
        return "http://"+host+"/Api/SmartFaceDoor/SearchUser";
    }

    public static String GetBaiduAccount()
    {
        return "http://"+host+"/Api/BaiDuFace/get_baidu_account";
    }

    /**
     * Switches host, host1 and Constant.Group together between the production and demo servers.
     * URLs built before this call keep the old host.
     */
    public  static  void setDebug(boolean isDebug)
    {
        if(!isDebug)
        {
            Constant.Group="smartgym_";
            host1="http://smartgym.example/api/FaceTabletsApi/";
            host="smartgym.example";
        }
        else
        {
            Constant.Group="smartgymdemo_";
            host1="http://smartgymdemo.example/api/FaceTabletsApi/";
            host="smartgymdemo.example";
        }

    }

    /**
     * 创建请求串
     *
     * @param strUrl
     *            API接口
     * @return
     */
    public static RequestParams createInitParam(String strUrl) {
        Log.i("API", "createInitParam strUrl:"+strUrl);
        RequestParams params = new RequestParams(strUrl); // 定义请求的地址
        // The same epoch-seconds value feeds t, time and sign, so all three agree within one
        // request.
        String t = GetTimeStamp();
        String key = "YOUR_FACEDOOR_KEY";
        params.setMethod(HttpMethod.POST);// 默认GET请求
        params.setConnectTimeout(outtime);// 设置连接超时时间
        params.addParameter("v", version);
        params.addParameter("addr",addr);
        params.addParameter("mac_addr",addr);
        params.addParameter("t", t);
        params.addParameter("key", key);
        params.addParameter("shop_id",shop_id);
        // The signature is the MD5 of key, an underscore and the timestamp, so the server can
        // check key and t together.
        params.addParameter("sign", MD5.md5(key + "_" + t));
        params.addParameter("token",key);
        params.addParameter("time",t);
        return params;
    }

    /**
     * 创建打印结果
     * @return
     */
    public  static  RequestParams createPrintResult()
    {
        // Constant.isInner takes precedence, so when it is true InnerSwipe is used whatever isIn
        // is. Otherwise isIn picks CheckIn over CheckOut.
        RequestParams params=createInitParam(Constant.isInner ? InnerSwipe():Constant.isIn? CheckIn() : CheckOut() );
        params.setConnectTimeout(20*1000);

        // 布闸柜是否开
        params.addParameter("flag",true);
        // 当前登陆门
        params.addParameter("brakemachine_no", Constant.brakemachine_no);
        return params;
    }

    /**
     * 获取百度密钥
     */

    public  static  RequestParams getBaiduAccount()
    {
        return  createInitParam(GetBaiduAccount());
    }

    /**
     * 注册创建
     * @return
     */
    public  static  RequestParams createRegister() {
        RequestParams params = createInitParam(Register());
        // Registration replaces the 20-second default with 3 seconds.
        params.setConnectTimeout(1000*3);
        return params;
    }



    /**
     * Maps a request failure to a short message by searching the exception's toString text, and
     * null input gives the generic "系统错误".
     */
    public static String onErrorMsg(Throwable ex) {
        Log.i("onErrorMsg", "ex:"+ex);
        if(ex == null) {
            return "系统错误";
        }
        String msg = ex.toString();
        if(msg == null) {
            return "系统错误";
        } else {
            Log.i("onErrorMsg", "msg:"+msg);
            // The checks run in this order, so a text containing both "Timeout" and "500" is
            // reported as a timeout. Matching is by substring, so a "404" anywhere in the text
            // counts.
            if (msg.indexOf("10000") >= 0 || // 请求超时
                    msg.indexOf("Timeout") >= 0 ||
                    msg.indexOf("Unable to resolve host") >= 0) {
                return "请求超时";
            }

            if(msg.indexOf("404") >= 0) {
                return "请求错误";
            }

            if(msg.indexOf("500") >= 0) {
                return "服务器错误";
            }

            return "系统错误";
        }
    }

    /**
     * Extracts the msg value by position rather than by parsing. For {"msg":"bad","code":1}, "msg"
     * starts at 2, and adding 6 skips msg":" to reach 8. The next comma is at 12, and stepping
     * back one drops the closing quote, so substring(8,11) gives "bad". Any exception, such as an
     * out-of-range substring, returns "解析错误" plus the raw text.
     */
    public static String jsonDecodeError(String pData) {
        try {
            int idx = pData.indexOf("msg");
            idx += 6;
            int mdx = pData.indexOf(',', idx);
            mdx--;
            String msg = pData.substring(idx, mdx);
            return msg;
        } catch(Exception e) {
            return "解析错误" + pData;
        }
    }

    /**
     * 获取时间戳
     *
     * @return
     */
    static String GetTimeStamp() {
        // Gives whole seconds since the epoch with the milliseconds truncated, so 1700000000999 ms
        // gives "1700000000".
        return String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000);
    }

    /**
     * Returns the host name that setDebug would choose for the same flag, without changing any
     * state.
     */
    public static String getHost(boolean isDebug)
    {
        if(!isDebug)
        {
            return "smartgym.example";
        }
        else
        {
            return "smartgymdemo.example";
        }

    }
}
