/*
 * Wraps a bound remote temperature service so an app can call it like a local object. The
 * constructor binds through init(); onServiceConnected stores the binder, turns it into the
 * ITemperatureService proxy devServ, links a death recipient and tells the ThermalImageListener.
 * Each service call then checks isConneted, then that devServ exists and its binder is alive,
 * forwards its arguments, and turns a RemoteException into a printed stack trace and a default
 * result. When the binder dies, the death recipient clears devServ and starts a Timer that keeps
 * re-binding until isConneted is true again; release() unbinds and stops that timer.
 */
package com.common.thermalimage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ThermalImageUtil{
    private final static String TAG = "ThermalImageUtil";
    /**
     * The context this instance bound through; release() unbinds through it.
     */
    private Context mContext;
    /**
     * Proxy for the remote service; null before the first connection and after a disconnect or
     * binder death, so each call checks it again even when isConneted is true.
     */
    private ITemperatureService devServ;
    /**
     * Reconnect timer; non-null only while reconnect attempts are scheduled, which lets
     * startContinueTimer avoid creating a second one.
     */
    Timer timer;
    /**
     * Formats wall-clock times with milliseconds for the start and end log lines that bracket the
     * data calls.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Raw binder from the last onServiceConnected; the death recipient is linked to it.
     */
    private IBinder mBinder;
    /**
     * Set true in onServiceConnected and false on disconnect or binder death; service calls return
     * early while it is false, and the reconnect timer stops once it turns true.
     */
    boolean isConneted = false;

    /**
     * Connection life-cycle callbacks: one after the service is bound and the proxy is ready, one
     * when the service's binder dies.
     */
    public interface ThermalImageListener{
        void onThermalImageInitSuccess();
        void onThermalDeath();
    }

    /**
     * May be null; both connection callbacks check it before calling. setThermalImageListener can
     * replace it after construction.
     */
    private ThermalImageListener mListener;

    /**
     * Receives the outcome of bindService; Android delivers these callbacks on the main thread.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "连接成功 onServiceConnected");
            isConneted = true;
            mBinder = service;
            // asInterface returns the local object if the service runs in this process, otherwise
            // a proxy that marshals each call over the binder.
            devServ = ITemperatureService.Stub.asInterface(mBinder);
            try {
                // If the binder is already dead, linkToDeath throws; the exception is only printed
                // and the listener below is still told the init succeeded.
                mBinder.linkToDeath(mDeathRecipient, 0);//注册一个死亡代理;
                Log.d(TAG, "注册服务死亡代理");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Runs after devServ is set, so the listener can call service methods straight away.
            if(mListener != null){
                mListener.onThermalImageInitSuccess();
            }
        }

        // Only clears state; reconnect attempts start from binderDied, not from here. With
        // BIND_AUTO_CREATE the binding stays registered and onServiceConnected is delivered again
        // if the service comes back.
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "连接断开 onServiceDisconnected");
            devServ = null;
            isConneted = false;
        }
    };

    /**
     * Runs on a binder thread when the service's process dies.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            isConneted = false;
            Log.e(TAG,"绑定的service异常断开连接 enter Service binderDied ");
            if(mListener != null){
                mListener.onThermalDeath();
            }
            // Reads devServ once into a local so the null check and the unlink use the same
            // reference even if another thread clears the field meanwhile.
            ITemperatureService serv = devServ;
            if (serv != null) {
                serv.asBinder().unlinkToDeath(mDeathRecipient, 0);
                devServ = null;
            }
            // Begins periodic re-binding; see startContinueTimer.
            startContinueTimer();
        }
    };

    public ThermalImageUtil(Context mContext){
        this.mContext = mContext;
        // Outside an incoming binder call, Binder.getCallingUid returns this process's own uid, so
        // this logs the app's own package name; splitting on ':' keeps the part before a
        // shared-uid suffix.
        String nameForUid = mContext.getPackageManager().getNameForUid(Binder.getCallingUid());
        Log.i(TAG,"调用服务的应用包名:" + nameForUid.split(":")[0]);
        // Starts binding; the instance cannot serve calls until onServiceConnected fires later.
        init();
    }

    /**
     * Same as the one-argument constructor, but the listener is set before binding, so
     * onThermalImageInitSuccess is delivered to it.
     */
    public ThermalImageUtil(Context mContext ,ThermalImageListener listener){
        this.mContext = mContext;
        this.mListener = listener;
        String nameForUid = mContext.getPackageManager().getNameForUid(Binder.getCallingUid());
        Log.i(TAG,"调用服务的应用包名:" + nameForUid.split(":")[0]);
        init();
    }

    /**
     * Requests a binding by explicit action and package, then blocks the calling thread for one
     * second. bindService returns at once and isConneted only turns true when onServiceConnected
     * runs, so the pause does not guarantee that calls will succeed. The reconnect timer also
     * calls this on its own thread.
     */
    protected void init() {
        Log.i(TAG,"连接服务");
        Intent intent = new Intent();
        intent.setAction("com.telpo.action.temperature");
        intent.setPackage("com.telpo.temperatureservice");
        //TemperatureService为测温服务服务端的包名，为固定包名。
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        try {
            // An interrupt ends the pause early and is ignored.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
    }

    /**
     * The new listener only receives callbacks delivered after this call.
     */
    public void setThermalImageListener(ThermalImageListener listener){
        this.mListener = listener;
    }

    /**
     * 开启启动重连定时器
     */
    private void startContinueTimer() {
        // Prevents a second timer when binderDied fires again while retries are already running.
        if (timer == null) {
            timer = new Timer();
            // First try 1000 ms after the death, then about every 2000 ms: with a death at t=0 the
            // task runs near 1 s, 3 s, 5 s. Each run that finds no connection calls init(), which
            // itself sleeps one second on the timer thread.
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // Once a re-bind has succeeded, the next tick cancels the timer from
                            // inside its own task, which java.util.Timer allows.
                            if (isConneted){
                                stopContinueTimer();
                            }else {
                                Log.i(TAG,"尝试重连");
                                init();
                            }
                        }
                    },
                    1000, 2000);
        }
    }

    /**
     * 停止定时器
     */
    private void stopContinueTimer() {
        // Cancel, then null the field so a later binderDied can create a fresh Timer, since a
        // cancelled Timer cannot schedule new tasks.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 调用服务的复位功能
     */
    public void reset(){
        // Fire-and-forget: the caller learns nothing about whether the reset ran, whether it was
        // skipped for lack of a connection or failed with a RemoteException.
        Log.i(TAG,"应用调用reset");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return;
        }
        // isConneted can still be true for a moment after the service dies, so the binder's
        // liveness is checked before each remote call.
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.reset();
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }
    }

    /**
     * 调用服务的保存日志功能
     */
    public void catchLog(){
        // Same guard sequence as reset; asks the service to save its log and reports no outcome.
        Log.i(TAG,"应用调用catchLog");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.catchLog();
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }
    }

    /**
     * 校准温度
     * @Deprecated
     */
    @Deprecated
    public void calibrationTem_DAT(final CalibrationCallBack callBack){
        // When not connected the callback gets onFail with a fixed message; any exception it
        // throws is swallowed so this path cannot crash the caller.
        Log.i(TAG,"应用调用calibrationTem_DAT");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            if (callBack != null){
                try {
                    callBack.onFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }catch (Exception e){

                }
            }
            return;
        }
        // When connected but the binder is gone, the method returns without calling the callback
        // at all.
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.calibrationTem_DAT(callBack);
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }
    }

    /**
     * 传入参考温度校准温度
     * @Deprecated
     */
    @Deprecated
    public void calibrationTem_DAT(float temFromGun , final CalibrationCallBack callBack){
        // Same flow as the one-argument version, forwarding the reference temperature to the
        // fromGun variant of the remote call.
        Log.i(TAG,"应用调用calibrationTem_DAT_temFromGun");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            if (callBack != null){
                try {
                    callBack.onFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }catch (Exception e){

                }
            }
            return;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.calibrationTem_DATfromGun(temFromGun , callBack);
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }
    }

    /**
     * 设置偏离系数
     * @param factor 偏离系数
     */
    public boolean setFactor(float factor){
        // Returns the service's own result; false covers three separate cases: not connected, dead
        // binder, and a RemoteException.
        Log.i(TAG,"应用调用setFactor:" + factor);
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return false;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                return devServ.setFactor(factor);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The only synchronized method here, so concurrent getFactor calls on one instance run one at
     * a time; no other method takes this lock. Returns null when the value cannot be fetched.
     */
    public synchronized String getFactor(){
        Log.i(TAG,"应用调用getFactor");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                String ret = devServ.getFactor();
                Log.i(TAG,"应用调用getFactor=" + ret);
                return ret;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 获取全部温度数据、手掌温度和手掌有无判断
     * @param isPalm 是否测开
     * @param callback 此为回调接口，主要是做测温失败做相应的处理用的
     * @return  返回手掌温度、手掌有无和全部温度数组
     */
    public TemperatureData getDataAndBitmap(boolean isPalm, final HotImageCallback callback){
        // Blocks for the whole remote call; the start and end log lines measure it. A missing
        // connection goes to callback.onTemperatureFail and returns null, but a dead binder or a
        // RemoteException returns null with no callback, so callers must check for null as well.
        Log.i(TAG,"应用调用getDataAndBitmap开始时间:" + sdf.format(new Date()));
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            if (callback != null){
                try {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }catch (Exception e){

                }
            }
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // Whatever the service returns, null included, is passed straight back.
                TemperatureData data = devServ.getDataAndBitmap(isPalm,callback);
                Log.i(TAG,"应用调用getDataAndBitmap结束时间:" + sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 获取全部温度数据、手掌温度和手掌有无判断
     * @param temRecord 标定温度
     * @param isPalm 是否测开
     * @param callback 此为回调接口，主要是做测温失败做相应的处理用的
     * @return  返回手掌温度、手掌有无和全部温度数组
     */
    public TemperatureData getDataAndBitmap(float temRecord, boolean isPalm, final HotImageCallback callback){
        // Same as the two-argument overload but forwards temRecord to getDataAndBitmapByFix.
        Log.i(TAG,"应用调用getDataAndBitmap开始时间:" + sdf.format(new Date()));
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            if (callback != null){
                try {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }catch (Exception e){

                }
            }
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                TemperatureData data = devServ.getDataAndBitmapByFix(temRecord,isPalm,callback);
                Log.i(TAG,"应用调用getDataAndBitmap结束时间:" + sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 获取全部温度数据、手掌温度和手掌有无判断
     * @param isPalm 是否测开
     * @param temRecord 标定温度
     * @param needDistance 是否需要返回手掌距离
     * @param callback 此为回调接口，主要是做测温失败做相应的处理用的
     * @return  返回手掌温度、手掌有无和全部温度数组
     */
    public TemperatureData getDataAndBitmap(boolean isPalm, float temRecord, boolean needDistance, final HotImageCallback callback){
        // Forwards to getDataAndBitmap_fastMode_distance; the overload is chosen by argument
        // types, so (true, 36.5f, false, cb) lands here rather than on the Rect or (float, int,
        // boolean) overloads.
        Log.i(TAG,"应用调用getDataAndBitmap开始时间:" + sdf.format(new Date()));
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            if (callback != null){
                try {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }catch (Exception e){

                }
            }
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                TemperatureData data = devServ.getDataAndBitmap_fastMode_distance(isPalm,temRecord,needDistance,callback);
                Log.i(TAG,"应用调用getDataAndBitmap结束时间:" + sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 获取温度数据，按距离和保存帧数取值
     * @param dis 参考距离
     * @param savenum 保存多少帧
     * @param callback 此为回调接口，主要是做测温失败做相应的处理用的
     * @return 返回手掌温度、手掌有无、全部温度数组等信息
     */
    public TemperatureData getDataAndBitmap(boolean fastmode,float dis, int savenum, boolean isTrackFollow, final HotImageCallback callback){
        // fastmode, dis, savenum and isTrackFollow are passed on unchanged; this wrapper checks
        // none of their ranges.
        Log.i(TAG,"应用调用getDataAndBitmap开始时间:" + sdf.format(new Date()));
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            if (callback != null){
                try {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }catch (Exception e){

                }
            }
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                TemperatureData data =
                devServ.getDataAndBitmap_fastMode_distance_frames(fastmode,dis,savenum,isTrackFollow,callback);
                Log.i(TAG,"应用调用getDataAndBitmap结束时间:" + sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 获取部分红外的温度数据
     * @param rect 传入要获取温度的区域范围
     * @param dis 参考距离设备距离
     * @param savenum 保存多少帧
     * @param callback 此为回调接口，主要是做测温失败做相应的处理用的
     * @return 返回手掌温度、手掌有无、全部温度数组等信息
     */
    public TemperatureData getDataAndBitmap(Rect rect,float dis, int savenum, final HotImageCallback callback){
        // The Rect is sent to the service as given; it is neither clipped nor validated here.
        Log.i(TAG,"应用调用getDataAndBitmap开始时间:" + sdf.format(new Date()));
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            if (callback != null){
                try {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }catch (Exception e){

                }
            }
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                TemperatureData data =
                devServ.getDataAndBitmap_rect_distance_frames(rect,dis,savenum,callback);
                Log.i(TAG,"应用调用getDataAndBitmap结束时间:" + sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 按测温类型获取温度数据
     * @param dis 参考距离
     * @param type 测温类型，由测温模块型号决定
     * @param callback 此为回调接口，主要是做测温失败做相应的处理用的
     * @return 返回手掌温度、手掌有无、全部温度数组等信息
     */
    public TemperatureData getDataAndBitmap(float dis, int type, boolean isTrackFollow, final HotImageCallback callback){
        // type is forwarded as is; which values are meaningful is decided by the service.
        Log.i(TAG,"应用调用getDataAndBitmap开始时间:" + sdf.format(new Date()));
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            if (callback != null){
                try {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }catch (Exception e){

                }
            }
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                TemperatureData data =
                devServ.getDataAndBitmap_distance_type(dis,type,isTrackFollow,callback);
                Log.i(TAG,"应用调用getDataAndBitmap结束时间:" + sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     *
     * @param type 返回的数据是哪种类型
     */
    public void getDataSourse(int type,final HotImageDataListener listener){
        // Returns nothing: data arrives later through listener.thermalImage, called on the binder
        // thread that delivers each HotImageData from the service.
        Log.i(TAG,"应用调用getDataSourse开始时间:" + sdf.format(new Date()));
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            if (listener != null){
                try {
                    listener.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }catch (Exception e){

                }
            }
            return;
        }
        if (listener != null){
            try {
                listener.onTemperatureFail("you have not pemission to get the sourse sourse");
            }catch (Exception e){

            }
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // Wraps the local listener in a HotImageDataCallback stub so the service can call
                // back across processes; each thermalImage call is relayed, and with a null
                // listener the data is dropped.
                devServ.getDataSourse(type,new HotImageDataCallback.Stub() {
                    @Override
                    public void thermalImage(HotImageData data) throws RemoteException {
                        if (listener != null){
                            listener.thermalImage(data);
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }
    }

    /**
     * 参考温度更改
     * @param sampleTem 参考温度
     */
    @Deprecated
    public void changeSampleTemRecord(float sampleTem){
        // Forwards the new reference temperature; no result or error reaches the caller.
        Log.i(TAG,"应用调用changeSampleTemRecord");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.changeSampleTemRecord(sampleTem);
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }
    }

    /**
     * 获取使用的哪些模块
     */
    public int[] getUsingModule(){
        // Returns the service's array as received, or null when not connected, when the binder is
        // dead, or when the call throws.
        Log.i(TAG,"应用调用getUsingModule");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                return devServ.getUsingModule();
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 温度缩放
     * @param proportion 缩放比例系数
     */
    @Deprecated
    public void setTemScale(float proportion){
        // Forwards the proportion unchanged; there is no range check here.
        Log.i(TAG,"应用调用setTemScale:" + proportion);
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.setTemScale(proportion);
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }
    }

    /**
     * 设置环境温度
     * @param temp 环境温度
     */
    @Deprecated
    public void set90614EnvirTem(float temp){
        // Same guard-and-forward pattern; failures are only printed.
        Log.i(TAG,"应用调用set90614EnvirTem:" + temp);
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.set90614EnvirTem(temp);
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }
    }

    public float[][] getLargePerspectiveData(){
        Log.i(TAG,"应用调用getLargePerspectiveData");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // The service returns a wrapper object; getSourse() takes the two-dimensional
                // temperature array out of it.
                return devServ.getLargePerspectiveData().getSourse();
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public Map<String,String> getDistanceInfo(){
        Log.i(TAG,"应用调用getDistanceInfo");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // The map travels inside a wrapper object; getMap() extracts it.
                return devServ.getDistanceInfo().getMap();
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     *
     * @param rect 输入需要获取哪里的温度
     */
    public TemperatureBigData TP53getData(Rect[] rect, int distance){
        // Forwards the regions together with the distance to TP53getData_Distance; the
        // one-argument overload below calls TP53getData without a distance.
        Log.i(TAG,"应用调用TP53getData");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
               return devServ.TP53getData_Distance(rect,distance);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     *
     * @param rect 输入需要获取哪里的温度
     */
    public TemperatureBigData TP53getData(Rect[] rect){
        Log.i(TAG,"应用调用TP53getData");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                return devServ.TP53getData(rect);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     *
     * @param rect 输入需要获取哪里的温度
     */
    public Bitmap TP53createBitmap(Rect[] rect, List<float[]> data, byte[] bg, int length){
        Log.i(TAG,"应用调用TP53getData");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // Each float[] is wrapped in a TemInfo so the list can cross the binder; order is
                // kept, so two arrays in data give two TemInfo in the same order, and an empty
                // list sends an empty one.
                List<TemInfo> tem = new ArrayList<>();
                for (int i=0;i<data.size();i++){
                    TemInfo temInfo = new TemInfo();
                    temInfo.setTeminfo(data.get(i));
                    tem.add(temInfo);
                }
                // The service returns a wrapper; getBitmap() takes the Bitmap out of it.
                return devServ.TP53createBitmap(rect,tem,bg,length).getBitmap();
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public String getVendorCompensate(int len){
        // Return values differ by case: null when not connected, but an empty string when the
        // binder is dead or the call throws.
        Log.i(TAG,"应用调用getVendorCompensate");
        if (!isConneted){
            Log.i(TAG,"未连接上服务");
            return null;
        }
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                return devServ.getVendorCompensate(len);
            } catch (RemoteException e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * 解绑服务并停止重连定时器
     */
    public void release(){
        // Unbinds through the context given at construction, then stops any reconnect timer so no
        // further init() calls bind again.
        if (connection != null){
            mContext.unbindService(connection);
        }
        stopContinueTimer();
    }

}
