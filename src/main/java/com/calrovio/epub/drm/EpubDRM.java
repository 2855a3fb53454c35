/*
 * Forms the Java side of a native DRM library, which is loaded when the class is initialised.
 * Instance methods wrap native calls for unzipping books, deriving a login key, screenshot paths,
 * reading-position codes, device registration and a socket connection. The public static methods
 * take raw byte payloads, turn them into strings or TextStyleInfo objects and post them as
 * Messages with integer codes to a Handler. A few others answer with a setting, an image size or
 * app data. The Handler and Context are static and shared by every instance: build one instance
 * with a Context and call connect, which stores the Handler, before payloads are expected.
 */
package com.calrovio.epub.drm;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.app.CalrovioReaderApplication;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.TextStyleInfo;
import com.calrovio.epub.reader.util.DeviceUtil;

public class EpubDRM
{
    /* app id passed to startSocket */
    private static String appId = "YOUR_APP_ID";
    
    /**
     * Set only by connect through initDevice; the last connect replaces it for every instance, and
     * all posting methods below send to it.
     */
    private static Handler handler = null;
    /**
     * Set by the one-argument constructor and kept across instances; updateDevice, initDevice and
     * getConnectionOption read it, so an instance must have been built with a Context first.
     */
    private static Context appContext;

    public EpubDRM() { }

    public EpubDRM(Context context) {
        appContext = context;
    }
    
    static {
        // Runs once at class initialisation; every native method below needs this library loaded.
        System.loadLibrary("gitdenepubdrm");
    }

	public int stopSocket() {
		
		return endSocket();
	}

	public int startSocketConnection(String serverId, String appId) {

		// Uses the caller's appId parameter, which shadows the static one that connect sends.
		return startSocket(serverId, appId);
    }

    public int connect (String url, String loginId, String loginPw, String osUserId, Handler handleParam) {

        // The Handler is stored and device info registered before the socket is started.
        initDevice(loginId, loginPw, osUserId, handleParam);
        
        // Registers an empty font name with type 5, then five named fonts with type 0.
        addFont("", 5);
    	addFont("font1", 0);
    	addFont("폰트2", 0);
    	addFont("fffont3", 0);
    	addFont("폰폰폰폰트4", 0);
    	addFont("font55555", 0);
        
		// The url argument is the socket address, paired with the static appId.
		return startSocket(url, appId);
    }
    
    /* native method */
    
    public long getUnzipSize(String fileName) {
    
        return unzipFileSize(fileName);
    }
    
    public void unzip(String fileName, String destDirPath) {
            
        unzipFile(fileName, destDirPath);
    }

    public String getLoginKeyString(String loginPw) {
        
        byte[] resultData = getLoginKey(loginPw);
        // The native bytes are decoded with the platform default charset.
        return new String(resultData);    	
    }
    
    public void setScreenShot(String destDir, String imagePath) {
        
        setScreenShotPath(destDir, imagePath);
    }
    
    public void sendPositionCode(String drmPName, String chapter, String drmPCodes) {
        
        sendCurrentPositionCode(drmPName,chapter,drmPCodes);
    }
    
    public native int unzipFileSize(String fileName);
    
    public native int unzipFile(String fileName, String destDirPath);

    public native byte[] getLoginKey(String loginPw);

    public native int setScreenShotPath(String destDir, String imagePath);
    
    public native int sendCurrentPositionCode(String epubName, String chapterName, String positionCode);
    
    public native int initDeviceInfo(
            String host_os_name,
            String host_os_version,
            String host_phone_model_name,
            String host_phone_serial_number,
            String app_info,
            String user_id,
            String user_alias_name,
            String app_id,
            String push_key );
    
    public native int updateDeviceInfo(
            String host_os_name,
            String host_os_version,
            String host_phone_model_name,
            String host_phone_serial_number,
            String app_info,
            String user_id,
            String user_alias_name,
            String app_id,
            String push_key );
            
    public native int addFont(String font, int type);
    
    /**
     * Sends the same device description as initDevice, but through updateDeviceInfo and without
     * touching the Handler.
     */
    public int updateDevice(String loginId, String loginPw, String osUserId) {
        
        String hostPhoneOSName = "Android";
        String hostPhoneOSVersion = android.os.Build.VERSION.RELEASE;
        String hostPhoneModelName = android.os.Build.MODEL;
        String hostPhoneSerialNumber = android.os.Build.SERIAL;
        
        String app_name = appContext.getString(R.string.app_name);
        String app_version = DeviceUtil.getVersionName(appContext);
        // app_info joins app name and version with one space, e.g. name Reader and version 2.1
        // give "Reader 2.1".
        String app_info = new StringBuilder().append(app_name).append(" ").append(app_version).toString();

        // Arguments are matched by position: loginId goes to user_id, an empty string to
        // user_alias_name, loginPw to app_id and osUserId to push_key.
        int res = updateDeviceInfo(hostPhoneOSName, hostPhoneOSVersion, hostPhoneModelName,
                hostPhoneSerialNumber, app_info, loginId, "", loginPw, osUserId);
        
        return res;
    }

    private int initDevice(String loginId, String loginPw, String osUserId, Handler handleParam) {
        
        handler = handleParam;
        String hostPhoneOSName = "Android";
        String hostPhoneOSVersion = android.os.Build.VERSION.RELEASE;
        String hostPhoneModelName = android.os.Build.MODEL;
        String hostPhoneSerialNumber = android.os.Build.SERIAL;
        
        String app_name = appContext.getString(R.string.app_name);
        String app_version = DeviceUtil.getVersionName(appContext);
        String app_info = new StringBuilder().append(app_name).append(" ").append(app_version).toString();

        int res = initDeviceInfo(hostPhoneOSName, hostPhoneOSVersion, hostPhoneModelName,
                hostPhoneSerialNumber, app_info, loginId, "", loginPw, osUserId);
        
        return res;
    }
    
    public native int startSocket(String ip, String appid);

    public native int endSocket();
    
    /* callback method */
    
    public static void connectionRequestedFromServer(byte[] data) {
        
        // The payload text goes into colorHex and the static appId into filePath, posted with code
        // 200; nothing is posted while no Handler is set.
        String txt = new String (data);
        String tcolor = txt;
        
        if (handler != null) {
            TextStyleInfo txtStyle = new TextStyleInfo();
            txtStyle.colorHex = tcolor;
            txtStyle.filePath = appId;
            Message msg = handler.obtainMessage(200);
            msg.obj = txtStyle;
            handler.sendMessage(msg);
        }
    }
    
    public static void disconnectedByServer(byte[] data) {
        
        String txt = new String (data);
        
        // Only code 700 is posted, with no payload attached.
        if (handler != null) {
            Message msg = handler.obtainMessage(700);
            handler.sendMessage(msg);
        }
    }
    
    public static void keepScreenOn(byte[] data) {
        
        String screenOn = new String(data);
        
        // keepScreenOn, createScreenshot, movePositionCode, moveChapter and handleRequest_MovePage
        // use the Handler without a null check, so connect must have run first; they post codes
        // 800, 500, 600, 300 and 400 with the payload text.
        Message msg = handler.obtainMessage(800);
        msg.obj = screenOn;
        
        handler.sendMessage(msg);
    }
    
    public static void createScreenshot(byte[] data) {
        
        String txt = new String (data);
        
        Message msg = handler.obtainMessage(500);
        msg.obj = txt;
        
        handler.sendMessage(msg);
    }
    
    public static void movePositionCode(byte[] data) {
        
        String txt = new String (data);
        
        Message msg = handler.obtainMessage(600);
        msg.obj = txt;
        
        handler.sendMessage(msg);
    }
    
    public static void moveChapter(byte[] data) {
        
        String ruleTag = new String (data);
        
        Message msg = handler.obtainMessage(300);
        msg.obj = ruleTag;
        
        handler.sendMessage(msg);
    }
    
    public static void handleRequest_ChangeFontFace (byte[] data) {
        
        String _url = new String (data);
        
    }

    public static void handleRequest_DownloadFontFile (byte[] data) {
        
        String _url = new String (data);
        
    }

    public static void handleRequest_MovePage(byte[] data) {
        
        String url = new String (data);
        
        Message msg = handler.obtainMessage(400);
        msg.obj = url;
        
        handler.sendMessage(msg);
    }

    /**
     * Despite the name, it takes a text size: it posts code 100 with underline set to 1 and that
     * size, when a Handler is set.
     */
    public static void handleRequest_NoArg(int textSize) {
        
        if (handler != null) {
            TextStyleInfo txtStyle = new TextStyleInfo();
            txtStyle.underline = 1;
            txtStyle.size = textSize;
            Message msg = handler.obtainMessage(100);
            msg.obj = txtStyle;
            handler.sendMessage(msg);
        }
    }

    public static void handleRequest_setArgument(byte[] data) {
        
        String txt = new String (data);
        String ffname = txt;
        
        if (handler != null) {
            TextStyleInfo txtStyle = new TextStyleInfo();
            txtStyle.fontName = ffname;
            // Same code 100 as handleRequest_NoArg, here with the payload as fontName and bold set
            // to 1.
            txtStyle.bold = 1;
            Message msg = handler.obtainMessage(100);
            msg.obj = txtStyle;
            handler.sendMessage(msg);
         }
    }
    
    public static void refreshEPub(byte[] data) {
        
        String txt = new String (data);
        String ffname = txt;

        if (handler != null) {
            // Removing pending code-100 messages and reposting after 200 ms means a burst of
            // refreshes delivers only the last; it also drops code-100 messages still queued from
            // handleRequest_NoArg or handleRequest_setArgument.
            handler.removeMessages(100);
            TextStyleInfo txtStyle = new TextStyleInfo();
            txtStyle.fontName = ffname;
            Message msg = handler.obtainMessage(100);
            msg.obj = txtStyle;
            handler.sendMessageDelayed(msg,200);
        }
    }
    
    public static int getConnectionOption(byte[] data) {
        
        // Stored values 1 and 2 both come back as 1, and any other value is returned as stored,
        // e.g. 2 gives 1 and 0 gives 0.
        int connSetting = AppPrefs.getEpubAuthoringServerLockStatus(appContext);
        int lockIntervalSetting = connSetting;
        
        if (lockIntervalSetting == 1 || connSetting == 2) {
            lockIntervalSetting = 1;
        }
        
        return lockIntervalSetting;
    }
    
    public static String getWidthHeightFromImageForJNI(byte[] data) {
        Point dm = new Point();
        
        try {
            BitmapFactory.Options op = new BitmapFactory.Options();
            // Only the bounds are decoded, so no pixel memory is allocated for the image.
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, op);
            dm.x = op.outWidth;
            dm.y = op.outHeight;
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {           
        }
        
        // Width and height are joined by a dot, e.g. a 600 by 800 image gives "600.800"; if
        // decoding throws, the Point keeps its zero fields and the result is "0.0".
        return dm.x + "." + dm.y;
    }
    
	public static native int unimplementedJniCheckCertification();
    
	public static native int jniCheckCertification(String Path);

    
	public static native int unimplementedJniSetAndroidSDKVersion();

    
    public static native int jniSetEnvironment(int sdkVersion, String appName, String appVersion);



    ////////////////////////////////////////////////////////////////
    // Static Method
    ////////////////////////////////////////////////////////////////
    public static void checkCertification(String Path) {
		jniCheckCertification(Path);
    }
    
    public static void setEnvironment(int sdkVersion, String appName, String appVersion) {
    	
    	// Empty name or version is replaced by the fixed strings app_name or app_version before
    	// the native call; a null argument fails at length().
    	if(appName.length() == 0)
    		appName = "app_name";
    	
    	if(appVersion.length() == 0)
    		appVersion = "app_version";
    		
        jniSetEnvironment(sdkVersion, appName, appVersion);
    }

    public static int get_android_sdk_version_for_jni() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * This method and get_app_version_for_jni read through the application instance, not the
     * static appContext, so they do not need an EpubDRM built with a Context.
     */
    public static String get_app_name_for_jni() {
    	return CalrovioReaderApplication.getInstance().getString(R.string.app_name);
	}

    public static String get_app_version_for_jni() {
		return DeviceUtil.getVersionName(CalrovioReaderApplication.getInstance());
	}



}
