/*
 * Checks the helper rules in HSIpUtil, ToolUtils, RegexUtil, SharedPreferencesUtil,
 * JalvoraSharedPreference and DotLoadingTextView by calling them with sample inputs under
 * Robolectric. Each test method covers one family of rules. The token test writes its inputs to
 * preferences before it asks for tokens, and it expects the result to change as the stored user id
 * and firmware version change.
 */
package com.jalvora.h304.utils;

import android.content.Context;

import com.jalvora.h304.ui.view.DotLoadingTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static com.jalvora.h304.Host.waitFor;
import static org.junit.Assert.*;

/** The helper rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    /**
     * Every test shares this application context, and its preferences are what the helpers read
     * back.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void addressVersionAndPasswordRules() throws Exception {
        for (String ip : new String[]{"1.1.1.1", "192.168.1.001", "255.255.255.255"}) assertTrue(ip, HSIpUtil.isIP(ip));
        for (String ip : new String[]{"0.1.2.3", "01.2.3.4", "256.1.1.1", "1.2.3.256", "1.2.3", "1.2.3.4.5", ""}) {
            assertFalse(ip, HSIpUtil.isIP(ip));
        }
        assertTrue(ToolUtils.compareVersion("1.10", "1.9") > 0);
        // A version that is a prefix of another sorts lower, so "1.2" is below "1.2.1".
        assertTrue(ToolUtils.compareVersion("1.2", "1.2.1") < 0);
        assertTrue(ToolUtils.compareVersion("V1.4.1_Build_180301", "V1.4.0_Build_180114") > 0);
        assertEquals(0, ToolUtils.compareVersion("V1.4.0_Build_180114", "V1.4.0_Build_180114"));
        for (String ok : new String[]{"Abcdef12", "abc!ef12"}) assertTrue(ok, ToolUtils.isPasswordValid(ok));
        // The failing cases have no capital or symbol, are 7 characters long, or are 17 characters
        // long; null must give false, not throw.
        for (String bad : new String[]{"abcdef12", "Ab1!xyz", "Abcdefgh12345678x", null}) assertFalse(bad, ToolUtils.isPasswordValid(bad));
    }

    @Test
    public void sizesDatesAndTimeZones() {
        // 901 bytes is shown in KB because 901 / 1024 is about 0.88, which rounds to 0.9.
        assertEquals("500.0B 0.9KB 1.5GB", ToolUtils.formatSize(ctx, 500) + " " + ToolUtils.formatSize(ctx, 901)
                + " " + ToolUtils.formatSize(ctx, 1.5f * 1024 * 1024 * 1024));
        String y = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // Dates in the current year drop the year, while 2019 dates keep it.
        assertEquals("5月7日", ToolUtils.formatDate(ctx, y + "0507", true));
        assertEquals("12月15日", ToolUtils.formatDate(ctx, y + "1215", true));
        assertEquals("2019年5月10日", ToolUtils.formatDate(ctx, "20190510", true));
        assertEquals("2019年11月5日", ToolUtils.formatDate(ctx, "20191105", true));
        assertEquals("7 May", ToolUtils.formatDate(ctx, y + "0507", false));
        assertEquals("15 December", ToolUtils.formatDate(ctx, y + "1215", false));
        assertEquals("5 March 2019", ToolUtils.formatDate(ctx, "20190305", false));
        TimeZone zone = TimeZone.getDefault();
        // Epoch 0 is expected as 08:00, so formatting uses UTC+8 whatever the default zone is.
        assertEquals("1970-01-01 08:00", ToolUtils.paserTimeToYMD(0, "yyyy-MM-dd HH:mm"));
        // The default zone must be unchanged after formatting.
        assertEquals(zone, TimeZone.getDefault());
        // The plus sign comes out percent-encoded as %2B, and half-hour offsets come out as .5, so
        // +05:30 gives 5.5.
        assertEquals("UTC%2B8 UTC%2B5.5 UTC-3.5 UTC-5", ToolUtils.getTimeZone("GMT+08:00") + " "
                + ToolUtils.getTimeZone("GMT+05:30") + " " + ToolUtils.getTimeZone("GMT-03:30") + " " + ToolUtils.getTimeZone("GMT-05:00"));
        assertEquals("UTC%2B8.0", ToolUtils.getTimeZone("8", "Asia/Shanghai"));
        assertEquals("UTC-5.0", ToolUtils.getTimeZone("-5", "America/New_York"));
    }

    @Test
    public void tokenFollowsStoredUserAndFirmware() throws Exception {
        SharedPreferencesUtil.setH304Param(ctx, "h304LeadTime", "100");
        SharedPreferencesUtil.setH304Param(ctx, "h304UserId", "");
        SharedPreferencesUtil.setH304Param(ctx, "h304v", "V1.3.0_Build_170101");
        // The token's timestamp should be the current time plus the stored lead time of 100
        // seconds.
        long now = System.currentTimeMillis() / 1000 + 100;
        String[] t = ToolUtils.getH304Token().split(":");
        assertEquals(2, t.length);
        assertTrue(Long.parseLong(t[1]) - now <= 1 && Long.parseLong(t[1]) >= now);
        // The first field must be the MD5 hex of the fixed string followed by the timestamp.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("YOUR_CLIENT_SECRET" + t[1]).getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, md5)), t[0]);
        SharedPreferencesUtil.setH304Param(ctx, "h304v", "V1.4.0_Build_180114");
        // With this newer firmware and an empty user id, the token's last field is 100000.
        assertTrue(ToolUtils.getH304Token().endsWith(":100000"));
        SharedPreferencesUtil.setH304Param(ctx, "h304UserId", "42");
        t = ToolUtils.getH304Token().split(":");
        // Once a user id is stored, the token gets a third field that holds it.
        assertEquals("3 42", t.length + " " + t[2]);
    }

    @Test
    public void patternRules() {
        assertTrue(RegexUtil.isAllDownloadUrl(Arrays.asList("HTTP://a/b", "magnet:?xt=1", "ftp://c")));
        for (String no : new String[]{"see http://a", "http:/a", ""}) assertFalse(no, RegexUtil.isDownloadUrl(no));
        assertEquals(Arrays.asList("http://a", "ftp://bc"), RegexUtil.splitDownloadUrl("http://a\n \t\nftp://b c"));
        assertTrue(RegexUtil.isReName("a:b"));
        assertFalse(RegexUtil.isReName("a b.txt"));
        assertTrue(RegexUtil.isChinese("\u4e2d\u6587"));
        assertFalse(RegexUtil.isChinese("\u4e2da"));
        assertEquals("\u5f31\u4e2d\u5f3a", RegexUtil.passwordStrong("123456") + RegexUtil.passwordStrong("abc123") + RegexUtil.passwordStrong("a1!"));
    }

    @Test
    public void preferencesKeepEachType() {
        Object[] values = {"v", 7, true, 1.5f, 9L};
        Object[] defaults = {"", 0, false, 0f, 0L};
        for (int i = 0; i < values.length; i++) {
            JalvoraSharedPreference.setParam(ctx, "k" + i, values[i]);
            assertEquals(values[i], JalvoraSharedPreference.getParam(ctx, "k" + i, defaults[i]));
            assertEquals(defaults[i], JalvoraSharedPreference.getParam(ctx, "missing" + i, defaults[i]));
        }
        assertEquals("v", SharedPreferencesUtil.getH304Param(ctx, "k0", ""));
        JalvoraSharedPreference.setParam(ctx, "d", 2.5d);
        // A double is not stored, so reading it back gives the default.
        assertEquals("none", JalvoraSharedPreference.getParam(ctx, "d", "none"));
        // A double default gives null even when the key holds a string.
        assertNull(JalvoraSharedPreference.getParam(ctx, "k0", 1.0d));
        JalvoraSharedPreference own = new JalvoraSharedPreference(ctx);
        own.setDiskUri("content://disk/1");
        own.setIsPermissions(true);
        assertEquals("content://disk/1", own.getDiskUri());
        assertTrue(own.isPermissions());
    }

    @Test
    public void loadingDotsStartedTwiceStopAtOneStop() {
        DotLoadingTextView dots = new DotLoadingTextView(ctx);
        dots.startLoading();
        dots.startLoading();
        // Waits 100 ms with a condition that never holds, so the dots can start moving.
        waitFor(() -> false, 100);
        dots.stopLoading();
        // After one stop, the text must stay empty for 1200 ms even though loading was started
        // twice.
        assertFalse("dots still move", waitFor(() -> dots.getText().length() > 0, 1200));
    }
}
