/*
 * Checks MyApp's relative time text for Unix-second timestamps at each threshold boundary:
 * seconds, minutes, hours, days, then a plain date. It also checks the string-parsing variant on
 * both an old and a recent time.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MyApp's time texts, which the message, comment and forum lists show. */
@RunWith(RobolectricTestRunner.class)
public class MyAppRulesTest {

	@Test public void timesReadAsSecondsMinutesHoursDaysAgoThenAsADate() throws ParseException {
		// Both methods take seconds, so the current time is divided down from milliseconds.
		long now = System.currentTimeMillis() / 1000;
		assertEquals("刚刚", MyApp.getTimeString(now - 50));
		assertEquals("1分钟前", MyApp.getTimeString(now - 60));
		assertEquals("59分钟前", MyApp.getTimeString(now - 3590));
		assertEquals("1小时前", MyApp.getTimeString(now - 3600));
		assertEquals("23小时前", MyApp.getTimeString(now - 86390));
		assertEquals("1天前", MyApp.getTimeString(now - 86400));
		// Thirty days minus ten seconds still reads as days; older times fall through to the date
		// form.
		assertEquals("29天前", MyApp.getTimeString(now - 86400 * 30 + 10));
		// The pattern is parsed in the default time zone, the same way the app is expected to read
		// server time strings.
		long old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2024-05-01 10:00:00").getTime() / 1000;
		assertEquals("2024-05-01", MyApp.getTimeString(old));
		assertEquals("2024-05-01", MyApp.getTimeStringFromTimeString("2024-05-01 10:00:00"));
		String fiveMinutesAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format((now - 300) * 1000);
		assertEquals("5分钟前", MyApp.getTimeStringFromTimeString(fiveMinutesAgo));
	}

	/**
	 * A string that is not in the date pattern raises ParseException instead of yielding text.
	 */
	@Test(expected = ParseException.class)
	public void aTimeThatIsNoDateIsRefused() throws ParseException {
		MyApp.getTimeStringFromTimeString("昨天");
	}
}
