/*
 * Tests strings for the app's input checks: download links, forbidden file-name characters,
 * all-Chinese text and password strength. splitDownloadUrl breaks multi-line input into
 * whitespace-free entries. isAllDownloadUrl then applies isDownloadUrl to each one. The patterns
 * are compiled once as static fields and shared by all calls.
 */
package com.jalvora.h304.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

    /**
     * A space-separated list, for display, of the same nine characters that PATTERN_FILE_NAME
     * rejects.
     */
    public static String rename = "/ * ? \" : \\  | < >";

    private static Pattern PATTERN_CHINESE = Pattern.compile("^[\\u4E00-\\u9FA5]+$");
    private static Pattern PATTERN_FILE_NAME = Pattern.compile("[/:*?\"\\\\<>|]");
    private static Pattern PATTERN_DOWNLOAD_URLS = Pattern.compile("(?i)http(?-i)://|(?i)https(?-i)://|(?i)ftp(?-i)://|(?i)magnet(?-i):");
    private static Pattern PATTERN_ONE_DOWNLOAD_URL = Pattern.compile("((?i)http(?-i)://|(?i)https(?-i)://|(?i)ftp(?-i)://|(?i)magnet(?-i):)[^\n]*");
    private static Pattern PATTERN_BLANK = Pattern.compile("\\s*|\t|\r|\n");

    // 是否为下载地址
    public static boolean isDownloadUrl(String url){
        if(TextUtils.isEmpty(url))
            return false;
        Matcher matcher = PATTERN_DOWNLOAD_URLS.matcher(url);
        return matcher.lookingAt();
    }
    // 获取下载地址列表
    @Deprecated
    public static ArrayList<String> getDownloadUrlList(String base){
        Matcher matcher = PATTERN_ONE_DOWNLOAD_URL.matcher(base);
        ArrayList<String> urls = new ArrayList<>();
        while (matcher.find()){
            urls.add(matcher.group());
        }
        return urls;
    }
    public static ArrayList<String> splitDownloadUrl(String urls) {
        ArrayList<String> arrayList = new ArrayList<>();
        String[] array = urls.split("\n");
        for(String url : array){
            url = replaceBlank(url);
            if(!TextUtils.isEmpty(url))
                arrayList.add(url);
        }
        return arrayList;
    }
    // 批量下载
    public static boolean isAllDownloadUrl(List<String> urls) {
        // An empty list returns true.
        for(String url : urls){
            if(!isDownloadUrl(url)){
                return false;
            }
        }
        return true;
    }

    // 替换空白字符
    public static String replaceBlank(String url) {
        if(url != null)
            return PATTERN_BLANK.matcher(url).replaceAll("");
        return "";
    }

    /**
     * 判断是否是中文
     */
    public static boolean isChinese(String address) {
        if(address == null)
            return false;
        Matcher matcher = PATTERN_CHINESE.matcher(address);
        // The ^...+$ anchors mean the whole string must lie in U+4E00-U+9FA5, so mixed text and
        // the empty string are false.
        return matcher.find();
    }


    public static boolean isReName(String name) {
        if(name == null)
            return false;
        Matcher matcher = PATTERN_FILE_NAME.matcher(name);
        // Returns true when the name contains at least one forbidden character, meaning true marks
        // a name that cannot be used.
        return matcher.find();
    }


    /**
     *
     * @param s
     * @return 弱中强
     */
    public static String passwordStrong(String s) {
        // Order matters. Digits-only (including empty), letters-only and symbols-only strings get
        // the first label. Strings with no digits, with only digits and symbols, or with only word
        // characters get the second label. Only a mix of letters, digits and symbols reaches the
        // third label: "abc123" gets the second, while "abc12!" gets the third. A null s throws.
        if (s.matches("\\d*")) {
            return "\u5f31";
        } else if (s.matches("[a-zA-Z]+")) {
            return "\u5f31";
        } else if (s.matches("\\W+$")) {
            return "\u5f31";
        } else if (s.matches("\\D*")) {
            return "\u4e2d";
        } else if (s.matches("[\\d\\W]*")) {
            return "\u4e2d";
        } else if (s.matches("\\w*")) {
            return "\u4e2d";
        } else if (s.matches("[\\w\\W]*")) {
            return "\u5f3a";
        }
        return s;
    }

}
