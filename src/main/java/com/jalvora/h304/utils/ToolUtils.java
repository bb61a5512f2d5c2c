/*
 * Static helpers for an Android app: they format storage capacities, timestamps and time-zone
 * strings, persist and rebuild a device identifier, count path separators, build a request token
 * from shared-preference values, and handle small UI, Glide cache and validation tasks. Four of
 * the five capacity methods read byte counts from StatFs or preferences and pass them through
 * formatSize, which scales them into a short unit string. Many methods read HSApplication.mContext
 * or HSApplication.getInstance(), so these must be set before they run. The only in-memory state
 * is the static lastClickTime, which the no-argument isFastDoubleClick reads and updates for every
 * caller.
 */
package com.jalvora.h304.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jalvora.h304.R;
import com.jalvora.h304.filesmodel.HSApplication;
import com.socks.library.KLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

public class ToolUtils {
    /**
     * Time of the last click accepted by the no-argument isFastDoubleClick. It starts at 0, so the
     * first call is always accepted.
     */
    private static long lastClickTime;
    public static String year;

    /**
     * Returns "available/total" for primary external storage. Each part is the block size
     * multiplied by a block count, done in long arithmetic, then passed to formatSize.
     */
    public static String getLocalCapacity() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();
        long block = statFs.getAvailableBlocks();
        String avaSzie = formatSize(HSApplication.mContext, block * blockSize);
        String totalSize = formatSize(HSApplication.mContext, blockSize * blockCount);
        return avaSzie + "/" + totalSize;
    }


    /**
     * Same calculation as getLocalCapacity, but on the mount path stored in
     * JalvoraSharedPreference. StatFs throws if that path is not a valid mounted file system.
     */
    public static String getUDiskCapacity() {
        String mountPath = JalvoraSharedPreference.getInstance().getUpath();
        StatFs statFs = new StatFs(mountPath);
        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();
        long block = statFs.getAvailableBlocks();

        String avaSzie = formatSize(HSApplication.mContext, block * blockSize);
        String totalSize = formatSize(HSApplication.mContext, blockSize * blockCount);
        return avaSzie + "/" + totalSize;
    }

    /**
     * Returns "used/total" from two float byte counts stored in preferences. The order is used
     * first, not available first, and a missing key gives 0.0, which formats as "0.0B".
     */
    public static String getW100Capacity() {
        float w100Used = (float) JalvoraSharedPreference.getParam(HSApplication.mContext, "w100Used", 0.0f);
        float w100StorageSpace = (float) JalvoraSharedPreference.getParam(HSApplication.mContext, "w100StorageSpace", 0.0f);
        String usedStr = formatSize(HSApplication.mContext, w100Used);
        String totalStr = formatSize(HSApplication.mContext, w100StorageSpace);
        return usedStr + "/" + totalStr;
    }

    /**
     * Same as getW100Capacity, but the used and total values come from the h304 preference keys in
     * SharedPreferencesUtil.
     */
    public static String getH100Capacity() {
        float h304Used = (float) SharedPreferencesUtil.getH304Param(HSApplication.mContext, "h304Used", 0.0f);
        float h304StorageSpace = (float) SharedPreferencesUtil.getH304Param(HSApplication.mContext, "h304StorageSpace", 0.0f);
        String usedStr = formatSize(HSApplication.mContext, h304Used);
        String totalStr = formatSize(HSApplication.mContext, h304StorageSpace);
        return usedStr + "/" + totalStr;
    }

    /**
     * Joins two stored strings as they are, with no formatting. If both keys are missing the
     * result is just "/".
     */
    public static String getCloudCapacity() {
        String used = (String) JalvoraSharedPreference.getParam(HSApplication.mContext, "used", "");
        String total = (String) JalvoraSharedPreference.getParam(HSApplication.mContext, "total", "");
        return used + "/" + total;
    }

    /**
     * ZONE_OFFSET is the raw offset in milliseconds and excludes daylight saving. Dividing by
     * 3,600,000 gives hours as a float, so Asia/Kolkata gives 19,800,000 / 3,600,000 = 5.5. "%2B"
     * is the URL-encoded '+'.
     */
    public static String getTimeZone(String offset, String timeZone) {
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        Calendar cal = Calendar.getInstance(tz);
        float timezone = cal.get(Calendar.ZONE_OFFSET) / 60.0f / 60.0f / 1000.0f;
        boolean contains = String.valueOf(offset).contains("-");
        if (!contains) { // 如果包含-号，开头是 UTC，否则开头是 UTC%2B"+timezone;
            // No '-' in offset, so the result reads "UTC%2B5.5". A negative float already carries
            // its own sign, as in "UTC-5.0" from the line below.
            return "UTC%2B" + timezone;
        }
        return "UTC" + timezone;
    }

    /**
     * 比较字典最后的字符是否是 "/"
     *
     * @param dictionary
     * @return
     */
    public static boolean islastIndexEquals(String dictionary) {
        // Takes everything from the last '/' to the end. That equals "/" only when the slash is
        // the final character. A string with no '/' gives lastIndexOf -1, and substring then
        // throws StringIndexOutOfBoundsException.
        String Result_str = dictionary.substring(dictionary.lastIndexOf("/"), dictionary.length());
        return Result_str.equals("/");
    }

    /**
     * 把时间戳转化成时间
     *
     * @param seconds
     * @param spattern
     * @return
     */
    public static String paserTimeToYMD(long seconds, String spattern) {
        TimeZone mTimeZone = TimeZone.getTimeZone("GMT+08");//获取东八时区
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(spattern);
        simpleDateFormat.setTimeZone(mTimeZone);//只用东八时区格式化，不改默认时区
        // Input is in seconds. Epoch 0 formats as 08:00 on 1970-01-01 because the formatter is
        // pinned to GMT+08.
        long timestamp = seconds * 1000;
        return simpleDateFormat.format(new Date(timestamp));
    }

    /**
     * Like paserTimeToYMD, but it formats in the device's default time zone instead of GMT+08.
     */
    public static String paserStimeToYMD(long seconds, String spattern) {
        SimpleDateFormat formtter = new SimpleDateFormat(spattern, Locale.getDefault());
        long timestamp = seconds * 1000;
        String date = formtter.format(new Date(timestamp));
        return date;
    }

    public static String paserStimeToYMD(int time) {
        SimpleDateFormat formtter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The 1000L literal makes the multiplication run in long. An int product would overflow
        // for any time above about 2,147,483 seconds.
        long timestamp = time * 1000L;
        String date = formtter.format(new Date(timestamp));
        return date;
    }

    /**
     * 判断字符串是否为空
     *
     * @param str
     * @return
     */
    public static boolean isEmpty(String str) {
        // A string of only whitespace also counts as empty, unlike TextUtils.isEmpty.
        if (str == null || str.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /***
     * 判断字符串中是否含有非法字符,返回true说明含有非法字符，返回false说明不含有非法字符
     */
    private static boolean compileExChar(String str) {
        // One character class covering ASCII punctuation and full-width punctuation. find()
        // returns true as soon as any single character from the class appears anywhere in str.
        String limitEx = "[`~!@#$%^&*()+=|{}':;',\\\\\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(limitEx);
        Matcher m = pattern.matcher(str);
        return m.find();
    }


    /**
     * 防止按钮连续点击
     *
     * @param lastClickTime
     * @return
     */
    public static boolean isFastDoubleClick(long lastClickTime) {
        // Compares against the timestamp the caller passes in and stores nothing. A negative gap,
        // such as a future timestamp or a clock moved back, returns false.
        long timeD = System.currentTimeMillis() - lastClickTime;
        if (0 <= timeD && timeD <= 500) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 格式化时间
     *
     * @param millis
     * @param format
     * @return
     */
    public static String dateToString(long millis, String format) {
        // Formats in the device's default time zone and locale.
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(new Date(millis));
    }

    public static String dateToTimeZoneString(long millis, String format, String timezone) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        // A null or blank zone ID falls back to the default zone. An unrecognised ID makes
        // TimeZone.getTimeZone return GMT.
        if (isEmpty(timezone)) {
            return df.format(new Date(millis));
        }

        df.setTimeZone(TimeZone.getTimeZone(timezone));
        return df.format(new Date(millis));
    }

    /**
     * 格式化时间
     *
     * @param millis
     * @param format
     * @return
     */
    public static String dataTransferForW100(long millis, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(new Date(millis));
    }

    /**
     * 格式化时间
     *
     * @param millis
     * @param format
     * @return
     */

    public static String dataTransferForH304(Context context, long millis, String format) {
        // The zone ID comes from the h304TimeZoneID preference. Otherwise this behaves like
        // dateToTimeZoneString.
        String h304TimeZoneID = (String) SharedPreferencesUtil.getH304Param(context, "h304TimeZoneID", "");
        SimpleDateFormat df = new SimpleDateFormat(format);
        if (isEmpty(h304TimeZoneID)) {
            return df.format(new Date(millis));
        }

        df.setTimeZone(TimeZone.getTimeZone(h304TimeZoneID));
        return df.format(new Date(millis));
    }


    public static String getMyUUID(Context context) {
        final TelephonyManager tm = (TelephonyManager) context
                .getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null from the system into the text "null", so hashCode
        // never sees a null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = ""
                + Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The ANDROID_ID hash (an int widened to long) becomes the high 64 bits. The low 64 bits
        // combine the device-ID hash shifted left by 32 with the SIM-serial hash. Equal inputs
        // always produce the same UUID string.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }


    /**
     * 将uuid写到SD卡中
     */
    public static void saveUuidToSDcard(String uuid) {
        // The parent directories and the file are created even when the storage check below fails.
        // In that case the file is left empty.
        File file = new File(HSApplication.UUID_PATH);
        if (!file.exists()) {
            File dir = file.getParentFile();
            dir.mkdirs();// 创建文件夹
            try {
                file.createNewFile();// 创建文件
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

        // FileOutputStream without append mode replaces any earlier contents, so the file holds
        // only the latest uuid.
        if (sdCardExist) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(uuid.getBytes());
                if (fos != null) {
                    fos.close();// 关闭流
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从SD卡中读取uuid
     *
     * @return
     */
    public static String getUuidFromSDcard() {
        // Stays null when storage is not mounted, when the file is missing, or when reading
        // throws.
        String uuid = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

        if (sdCardExist) {
            try {
                File file = new File(HSApplication.UUID_PATH);
                if (file.exists()) {
                    FileInputStream fls = new FileInputStream(file);
                    // available() sizes the buffer for the whole file, and a single read() fills
                    // it. The bytes are decoded with the platform default charset.
                    byte[] buffer = new byte[fls.available()];
                    fls.read(buffer);
                    uuid = new String(buffer);
                    fls.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return uuid;
    }

    /**
     * 自定义方法，返回MB旁的数字和单位
     *
     * @param context
     * @param size
     * @return
     */
    public static String formatSize(Context context, float size) {
        // Divides by 1024 each time the value exceeds 900, up to PB. Using 900 rather than 1024 as
        // the threshold means 1000 bytes shows as "1.0KB", not "1000.0B". Another example:
        // 1,500,000 bytes becomes 1464.8 KB, then 1.43 MB, then "1.4MB".
        if (context == null) {
            return "";
        }
        String fileSizeString = "B";

        if (size > 900) {
            fileSizeString = "KB";
            size = size / 1024;
        }
        if (size > 900) {
            fileSizeString = "MB";
            size /= 1024;
        }
        if (size > 900) {
            fileSizeString = "GB";
            size /= 1024;
        }
        if (size > 900) {
            fileSizeString = "TB";
            size /= 1024;
        }

        if (size > 900) {
            fileSizeString = "PB";
            size /= 1024;
        }

        String result;
        // Every range uses one decimal place. String.format follows the default locale, so some
        // locales print a comma as the decimal separator.
        if (size < 1) {
            result = String.format("%.1f", size);
        } else if (size < 10) {
            result = String.format("%.1f", size);
        } else if (size < 100) {
            result = String.format("%.1f", size);
        } else {
            result = String.format("%.1f", size);
        }

        result = result + fileSizeString;
        return result;
    }

    /**
     * 特殊显示百分号
     *
     * @param percent
     * @return
     */
    public static SpannableString turnPercent(int percent) {
        String strPercent = percent + "%";
        SpannableString ss = new SpannableString(strPercent);
        // The span boundary is the length of the number's text. For 75 the string is "75%":
        // characters 0 to 2 get 96dp and character 2 to 3 gets 22dp. A negative number puts its
        // '-' in the large span.
        int englishNums = (String.valueOf(percent)).length();
        ss.setSpan(new AbsoluteSizeSpan(96, true), 0, englishNums, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(22, true), englishNums, strPercent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * 关闭软键盘
     *
     * @param activity
     */
    public static void closeKeyboard(Activity activity) {
        // peekDecorView returns null when the window has no decor yet, and then nothing is hidden.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 开启软键盘
     */
    public static void showKeyboard(Context context, EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The flag 0 requests no special show mode. The keyboard appears only if editText can take
        // input focus.
        inputMethodManager.showSoftInput(editText, 0);
    }

    /**
     * 判断App是否在前台
     *
     * @param context
     * @param claxxName
     * @return
     */
    public static boolean isForeground(Context context, String claxxName) {
        if (TextUtils.isEmpty(claxxName)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is fetched. The check is claxxName.contains(topClassName), so
        // claxxName can hold several class names and match any of them.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (taskList != null && taskList.size() > 0) {
            return claxxName.contains(taskList.get(0).topActivity.getClassName());
        }

        return false;
    }

    /**
     * 获取状态栏的高度
     *
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = -1;
        try {
            // Reads the framework's internal status_bar_height dimension resource by reflection.
            // Any failure leaves the -1 sentinel as the result.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;
    }

    /**
     * 将时间戳转换成为日期格式
     *
     * @param targetTime
     * @return
     */
    public static String parseMillisToDate(long targetTime) {
        Date date = new Date(targetTime);
        // Uses the default time zone, with two spaces between the date and the time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd  HH:mm");
        String dateStr = format.format(date);
        return dateStr;
    }

    public static String parseUnixMillisToDate(long unixTime) {
        // Multiplies by 1000, so despite the name the argument is in seconds.
        Date date = new Date(unixTime * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd  HH:mm");
        String dateStr = format.format(date);
        return dateStr;
    }


    /**
     * 获取手机名称
     *
     * @return
     */
    public static String GetPhoneName() {
        return Build.MODEL;
    }

    //给手机蓝牙命名
    public static String getPhoneName() {
        // Reads the system Bluetooth device name and falls back to Build.MODEL when it is null or
        // blank.
        String phoneName = Settings.Secure.getString(HSApplication.getInstance().getContentResolver(), "bluetooth_name");

        //为空取默认值
        if (isEmpty(phoneName)) {
            phoneName = Build.MODEL;
        } else {
            // When RegexUtil.isReName accepts the name, each of / * ? " : \ | < > becomes a space.
            if (RegexUtil.isReName(phoneName)) {
                phoneName = phoneName.replace("/", " ")
                        .replace("*", " ")
                        .replace("?", " ")
                        .replace("\"", " ")
                        .replace(":", " ")
                        .replace("\\", " ")
                        .replace("|", " ")
                        .replace("<", " ")
                        .replace(">", " ");
            }
        }
        return phoneName;
    }

    public static Bitmap eraseColor(Bitmap bm, int color) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // Works on an ARGB_8888 copy, so bm is not changed. Pixels are read from bm itself.
        Bitmap mutableBits = bm.copy(Bitmap.Config.ARGB_8888, true);
        mutableBits.setHasAlpha(true);

        int[] oldPx = new int[width * height];
        bm.getPixels(oldPx, 0, width, 0, 0, width, height);

        for (int n = 0; n < oldPx.length; n++) {
            if (oldPx[n] == color) {
                // color & 0 is always 0, so each pixel that matches the colour exactly becomes
                // fully transparent black. Near matches are left alone.
                oldPx[n] = color & 0x00000000;
            }
        }
        mutableBits.setPixels(oldPx, 0, width, 0, 0, width, height);
        return mutableBits;
    }

    public static void cancel(OkHttpClient okHttpClient){
        KLog.e("jwfcancel",okHttpClient);
        if(okHttpClient!=null){
            // Cancels every queued and running call on this client's dispatcher, including calls
            // started by other code that share the client.
            okHttpClient.dispatcher().cancelAll();
        }
    }

    /**
     * 清除glide图片的磁盘缓存
     */
    private static void clearImageDiskCache(final Context context) {
        try {
            // Glide refuses to clear the disk cache on the main thread, so on the main looper the
            // work moves to a new thread. Off the main thread it runs inline.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(context).clearDiskCache();
                    }
                }).start();
            } else {
                Glide.get(context).clearDiskCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除glide图片的内存的缓存
     */
    private static void clearImageMemoryCache(Context context) {
        try {
            // Glide's clearMemory must run on the main thread. Called from any other thread, this
            // does nothing.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Glide.get(context).clearMemory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除glide图片的内存的、磁盘的缓存
     *
     * @param context
     */
    public static void clearImageAllCache(final Context context, final String path) {
        // Clears Glide's memory cache (only when called on the main thread), then deletes the
        // files under path on a background thread. Directories are kept, and the method returns
        // before the deletion finishes.
        clearImageMemoryCache(context);
        new Thread() {
            public void run() {
                super.run();
                deleteFolderFile(path, false);
            }
        }.start();
    }

    public static String getCacheSize(Context context, File file) {
        try {
            // Any exception gives "" instead of a size.
            return formatSize(context, getFolderSize(file));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 递归的方式计算文件的大小
     *
     * @param file
     * @return
     * @throws Exception
     */
    private static float getFolderSize(File file) throws Exception {
        float size = 0;
        try {
            // listFiles returns null for a non-directory or an I/O error. The loop then throws,
            // the catch swallows it, and the size gathered so far is returned. For a plain file
            // that means 0.
            File[] fileList = file.listFiles();
            for (File value : fileList) {//如果下面还有文件(夹)
                if (value.isDirectory()) {
                    size = size + getFolderSize(value);
                } else {//如果是文件
                    size = size + value.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 清理指定路径的内容，但不删除文件夹
     *
     * @param filePath
     * @param isDeleteThisFile
     */
    public static void deleteFolderFile(String filePath, boolean isDeleteThisFile) {
        // A null or empty path is ignored.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        try {
            File file = new File(filePath);
            if (file.isDirectory()) {// 处理目录
                File files[] = file.listFiles();
                // Each child is called with true, so nested files are deleted. The top call with
                // false spares the top entry itself when it is a file.
                for (File value : files) {
                    deleteFolderFile(value.getAbsolutePath(), true);
                }
            }

            // Directories are never deleted, at any depth. Only files are removed, and only when
            // isDeleteThisFile is true.
            if (isDeleteThisFile && !file.isDirectory()) {// 如果是文件，删除
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MD5加密
     */

    public final static String md5Encrypt(String s) {
        char hexDigits[] = { // 用来将字节转换成 16 进制表示的字符
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                'd', 'e', 'f' };
        try {
            // getBytes uses the platform default charset, so non-ASCII input hashes differently on
            // devices with different defaults.
            byte[] strTemp = s.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest(); // MD5 的计算结果是一个 128 位的长整数，
            // 用字节表示就是 16 个字节
            int j = md.length;
            char str[] = new char[j * 2]; // 每个字节用 16 进制表示的话，使用两个字符，
            // 所以表示成 16 进制需要 32 个字符
            int k = 0; // 表示转换结果中对应的字符位置
            for (int i = 0; i < j; i++) { // 从第一个字节开始，对 MD5 的每一个字节
                // 转换成 16 进制字符的转换
                byte byte0 = md[i]; // 取第 i 个字节
                // >>> binds before &. The byte is sign-extended to int, and the mask keeps only
                // the high nibble. For example 0xA5 (-91) gives 'a' here and '5' on the next line.
                // The result is 32 lowercase hex characters.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换,
                // >>>
                // 为逻辑右移，将符号位一起右移
                str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
            }
            return new String(str); // 换后的结果转换为字符串
        } catch (Exception e) {
            // Any failure returns null instead of throwing.
            return null;
        }
    }


    /**
     * 统计findChar在str中出现的次数，非admin用户减去2
     *
     * @param str
     * @param findChar
     * @return
     */
    public static int findKeyCount(String str, String findChar) {
        // Reads the stored user name before the null check, so the preference is read on every
        // call.
        String h304username = (String) SharedPreferencesUtil.getH304Param(HSApplication.mContext, "h304UserName", "");
        if (str == null) {
            return 0;
        }
        // findChar is compiled as a regex, so characters such as "." match more than the literal
        // character.
        Matcher slashMatcher = Pattern.compile(findChar).matcher(str);
        int mCount = 0;
        while (slashMatcher.find()) {
            mCount++;
        }

        // Only "admin" or an empty name keeps the full count. For "/a/b/c" and "/", admin gets 3
        // and any other user gets 1. A result can be negative when fewer than two matches exist.
        if (h304username.equals("admin") || h304username.equals("")) {
            return mCount;
        } else {
            return mCount - 2;
        }
    }

    /**
     * 递归copy and paste 过滤掉不显示的目录
     *
     * @param str
     * @param findChar
     * @return
     */
    public static int findProtectKeyCount(String str, String findChar) {
        String h304username = (String) SharedPreferencesUtil.getH304Param(HSApplication.mContext, "h304UserName", "");
        if (str == null) {
            return 0;
        }
        Matcher slashMatcher = Pattern.compile(findChar).matcher(str);
        int mCount = 0;
        while (slashMatcher.find()) {
            mCount++;
        }

        // The full count is also kept for paths under /drives/disk that contain /Users/public/,
        // whatever the user.
        if (h304username.equals("admin") || h304username.equals("")
                || (str.startsWith("/drives/disk")
                && str.contains("/Users/public/"))) {
            return mCount;
        } else {
            return mCount - 2;
        }
    }

    /**
     * @param srcText  源字符串
     * @param findText 要查找的字符串
     * @param index    位置
     * @return
     */
    public static int getCharacterPosition(String srcText, String findText, int index) {
        //这个方法用来返回subStr在srcText中出现的位置
        Matcher slashMatcher = Pattern.compile(findText).matcher(srcText);

        //如果查找的遍数大于共有的正则出现的次数
        int matcherCount = ToolUtils.findKeyCount(srcText, findText);
        // The limit comes from findKeyCount, so for users other than admin the index must be at
        // most the real match count minus 2. Otherwise the method returns 0.
        if (matcherCount < index) {
            return 0;
        }

        // Moves the matcher to the index-th match and returns where it starts. For "/a/b/c" with
        // "/" and index 2, that is 2. An index of 0 or less never equals mIdx, so the matcher runs
        // out and start() throws IllegalStateException.
        int mIdx = 0;
        while (slashMatcher.find()) {
            mIdx++;
            //当end出现的次数为index时,返回位置
            if (mIdx == index) {
                break;
            }
        }
        return slashMatcher.start();
    }

    /**
     * 获取H304的Token
     *
     * @return
     */
    public static String getH304Token() {
        // The stored lead time is a seconds offset added to the device's epoch seconds. A
        // non-numeric stored value makes Long.valueOf throw NumberFormatException.
        long h304Time = Long.valueOf((String) SharedPreferencesUtil.
                getH304Param(HSApplication.getInstance(), "h304LeadTime", "0"));
        String h304UserId = (String) SharedPreferencesUtil.
                getH304Param(HSApplication.getInstance(), "h304UserId", "");
        String timeStamp = String.valueOf((System.currentTimeMillis() / 1000) + h304Time);

        final String cid = "YOUR_CLIENT_SECRET";

        // Token shape is md5(cid+timestamp):timestamp, with a third part that is the user ID when
        // one is stored. With no user ID, the literal "100000" is added when
        // HSH304Util.isH100NewVersion accepts the given build string, and otherwise the token has
        // only two parts.
        if (!TextUtils.isEmpty(cid)) {
            if ("".equals(h304UserId)) {
                if (HSH304Util.isH100NewVersion(HSApplication.mContext, "V1.4.0_Build_180114")) {
                    return md5Encrypt(cid + timeStamp) + ":" + timeStamp + ":" + "100000";
                } else {
                    return md5Encrypt(cid + timeStamp) + ":" + timeStamp;
                }
            }
            return md5Encrypt(cid + timeStamp) + ":" + timeStamp + ":" + h304UserId;
        } else {
            return "";
        }
    }

    /**
     * 在主线程显示吐司，并在指定时间后取消
     */
    public static void showToast(final Activity activity, final String word, final long time) {
        // Runs on the UI thread so that Toast and the no-argument Handler, bound to the current
        // main looper, can be created. Any thread may call this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(activity, word, Toast.LENGTH_LONG);
                toast.show();
                // Cancelling after time milliseconds can shorten the LENGTH_LONG toast. A larger
                // time has no extra effect because the toast is already gone.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, time);
            }
        });
    }

    /*
     * 将GMT+hh:mm格式的时区转换为UTC偏移字符串
     * @param timeZone
     * @return
     */
    public static String getTimeZone(String timeZone) {
        String offset;
        int minutes;
        String hoursMinutes;
        // Expects "GMT±hh:mm" and drops the first three characters. Any sign other than '+' is
        // treated as negative. Input without ":" throws ArrayIndexOutOfBoundsException.
        offset = timeZone.substring(3);
        if (offset.startsWith("+")) {
            hoursMinutes = offset.substring(1);
            String[] split = hoursMinutes.split(":");
            minutes = Integer.valueOf(split[1]);
            if (minutes != 0) {
                // "GMT+05:30" splits into "05" and "30". That gives 5 + 30/60.0 = 5.5, so the
                // result is "UTC%2B5.5".
                return "UTC%2B" + (Integer.valueOf(split[0]) + minutes / 60.0);
            } else {
                return "UTC%2B" + Integer.valueOf(split[0]);
            }
        } else {
            hoursMinutes = offset.substring(1);
            String[] split = hoursMinutes.split(":");
            minutes = Integer.valueOf(split[1]);
            if (minutes != 0) {
                return "UTC-" + (Integer.valueOf(split[0]) + minutes / 60.0);
            } else {
                // Whole hours drop leading zeros through Integer.valueOf, so "GMT-08:00" gives
                // "UTC-8".
                return "UTC-" + Integer.valueOf(split[0]);
            }
        }
    }

    /**
     * Expects an eight-digit yyyyMMdd string. Chinese output drops leading zeros and adds 年/月/日,
     * and leaves out the year when it is the current year.
     */
    public static String formatDate(final Context context, String cutDate, boolean isChinese) {
        if (!isChinese) {
            return formatEnglishDate(cutDate, context);
        }
        StringBuilder stringBuilder = new StringBuilder(cutDate);

        try {
            String currentYear = getCurrentYear_Today();
            String originalYear = cutDate.substring(0, 4);
            int monthLength = 2;
            // The day's leading zero at index 6 is removed before the month's at index 4. Deleting
            // index 4 first would shift the day digits and break the index 6 check. "20240305"
            // becomes "2024035" and then "202435", with monthLength 1.
            if (String.valueOf(stringBuilder.charAt(6)).equals("0")) { //查看月份后面有没有0
                stringBuilder.deleteCharAt(6);
            }

            if (String.valueOf(stringBuilder.charAt(4)).equals("0")) { //查看月份前面有没有0
                monthLength = 1;
                stringBuilder.deleteCharAt(4);
            }

            // Same year: "35" becomes "3月5日". A different year gives "2023年3月5日", because 月 goes
            // after the year, its 年 and the month digits, which is at 5 + monthLength.
            if (currentYear.equals(originalYear)) {
                stringBuilder.delete(0, 4);
                stringBuilder.insert(monthLength, "月"); //插入月字符串
                stringBuilder.insert(stringBuilder.length(), "日"); //插入日字符串
                return stringBuilder.toString();
            }

            stringBuilder.insert(4, "年"); //插入年字符串
            stringBuilder.insert(5 + monthLength, "月"); //插入月字符串
            stringBuilder.insert(stringBuilder.length(), "日"); //插入日字符串

        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an index goes out of range, the builder is returned as modified up to that point.
        return stringBuilder.toString();
    }

    private static String getCurrentYear_Today() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    /**
     * English output is the day without a leading zero, then the month name from R.array.month at
     * index month - 1, and the year only when it differs from the current year. For example
     * "20230305" gives "5 " + monthString[2] + " 2023".
     */
    private static String formatEnglishDate(String cutDate, Context context) {
        StringBuilder stringYearSB = new StringBuilder(cutDate);
        StringBuilder result = new StringBuilder();
        String currentYear = getCurrentYear_Today();
        // This substring sits outside the try block, so input shorter than four characters throws
        // to the caller.
        String originalYear = cutDate.substring(0, 4);
        String[] monthString = context.getResources().getStringArray(R.array.month);
        try {
            if (currentYear.equals(originalYear)) { //相同年,只显示几号和几月

                stringYearSB.delete(0, 4);  //出现年月 删掉年

                String month;
                if ("0".equals(stringYearSB.charAt(0))) { //如果第一位是0,只取个位数
                    month = monthString[Integer.parseInt(String.valueOf(stringYearSB.charAt(1)))-1];
                } else { //否则取两位
                    month = monthString[Integer.parseInt(String.valueOf(stringYearSB.subSequence(0, 2)))-1];
                }

                //加日期
                if ("0".equals(String.valueOf(cutDate.substring(cutDate.length() - 2, cutDate.length()).charAt(0)))) { //日期十位是0,只取最后一位
                    result.append(cutDate.substring(cutDate.length() - 1, cutDate.length())); // day
                } else { //否则取最后两位
                    result.append(cutDate.substring(cutDate.length() - 2, cutDate.length()));
                }
                //组成 日 月 的结构
                result.append(" ");
                result.append(month); //月

            } else { //不是同一年,显示 日 月 年
                String month; //获取月份字符串
                if ("0".equals(String.valueOf(cutDate.substring(4, 6).charAt(0)))) { //处理一位数的月份
                    month = monthString[Integer.parseInt(cutDate.substring(4, 6).substring(1))-1];
                } else {
                    month = monthString[Integer.parseInt(cutDate.substring(4, 6))-1];
                }
                if ("0".equals(String.valueOf(cutDate.substring(6, stringYearSB.length()).charAt(0)))) { //日期十位是0
                    result.append(cutDate.substring(stringYearSB.length() - 1, stringYearSB.length()));
                } else { //日期十位不是0
                    result.append(cutDate.substring(stringYearSB.length() - 2, stringYearSB.length()));
                }

                result.append(" ");
                result.append(month); //月
                result.append(" ");
                result.append(originalYear); //年
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a parse or index error the returned text is the builder's contents. In the
            // same-year branch that builder has already lost its year digits.
            return stringYearSB.toString();
        }

        return result.toString();
    }

    //防止连续点击,记录上次点击的时间
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Rejects clicks within 1000 ms of the last accepted one. The timestamp moves only on
        // acceptance, so the first tap after a full second always passes. The field is static, so
        // all callers share one window.
        if (timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 设置ListView高度，解决ScrollView嵌套ListView   ListView只显示一行
     * @param listView
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height. The
            // total then adds count - 1 divider heights.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }


    /**
     * 判断密码格式是否合法
     *
     * @param password
     * @return
     */
    public static boolean isPasswordValid(String password) {
        // Accepts 8 to 16 characters, counting bounds inclusive.
        if (password == null || password.length() > 16 || password.length() < 8) {
            return false;
        }

        char[] chars = password.toCharArray();
        boolean upper = false;//A-Z
        boolean lower = false;//a-z
        boolean digit = false;//0-9
        boolean special = false;//special character

        // Characters outside ASCII digits and letters, including non-ASCII letters, count as
        // special.
        for (char aChar : chars) {
            if (aChar >= '0' && aChar <= '9') {
                digit = true;
            } else if (aChar >= 'a' && aChar <= 'z') {
                lower = true;
            } else if (aChar >= 'A' && aChar <= 'Z') {
                upper = true;
            } else {
                special = true;
            }
        }

        int count = 0;
        if (digit) {
            count++;
        }

        if (lower) {
            count++;
        }

        if (upper) {
            count++;
        }

        if (special) {
            count++;
        }

        // At least three of the four classes are needed. "abcDEF12" passes with lower, upper and
        // digit; "abcdefgh1" fails with only two.
        return count >= 3;
    }


    /**
     * 比较两个版本号的大小,前者大则返回一个正数,后者大返回一个负数,相等则返回0,unicode比较
     *
     * @param v1 版本1
     * @param v2 版本2
     * @return 相差值
     * @throws Exception 如果有空指针则报异常
     */
    public static int compareVersion(String v1, String v2) throws Exception {
        if (v1 == null || v2 == null) {
            throw new Exception("compareVersion error:illegal params.");
        }
        String[] versionArr1 = v1.split("\\.");
        String[] versionArr2 = v2.split("\\.");
        int idx = 0;
        int minLength = Math.min(versionArr1.length, versionArr2.length);//取最小长度值
        int diff = 0;
        // Each pair of segments is compared by length first, then by compareTo. For "1.2.10"
        // against "1.2.9", the third segments differ in length, so diff = 1. "01" ranks above "1"
        // for the same reason.
        while (idx < minLength
                && (diff = versionArr1[idx].length() - versionArr2[idx].length()) == 0//先比较长度
                && (diff = versionArr1[idx].compareTo(versionArr2[idx])) == 0) {//再比较字符
            ++idx;
        }

        //如果已经分出大小，则直接返回，如果未分出大小，则再比较位数，有子版本的为大；
        diff = (diff != 0) ? diff : versionArr1.length - versionArr2.length;
        return diff;
    }

    /**
     * 判断是否是移动网络
     * @param context
     * @return
     */
    public static boolean isMoblieNetwork(Context context) {
        boolean isMoblieNetwork = false;
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            int type = activeNetworkInfo.getType(); //获取连接类型，本地是WIFI还是移动网络
            // Only TYPE_MOBILE returns true. Wi-Fi, any other type, and no active network all
            // return false.
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE: //移动网络
                    isMoblieNetwork = true;
                    break;
                case ConnectivityManager.TYPE_WIFI: //WIFI
                    isMoblieNetwork = false;
                    break;
                default:
                    isMoblieNetwork = false;
                    break;
            }
        } else { //没网络连接
            isMoblieNetwork = false;
        }
        return isMoblieNetwork;
    }
}
