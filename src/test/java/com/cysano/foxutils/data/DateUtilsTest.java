/*
 * Checks DateUtils' formatting and parsing of the app's date patterns with the default time zone
 * fixed at GMT+8. The original zone is restored after each test so other tests keep theirs.
 */
package com.cysano.foxutils.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateUtilsTest {

	private TimeZone saved;

	@Before
	public void setUp() {
		saved = TimeZone.getDefault();
		// A fixed offset makes the UTC conversions exact: 07:08 UTC reads as 15:08 local.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void formatsAndParsesTheAppsPatterns() {
		Date date = DateUtils.generateDateFrom("2014-05-06 07:08:09");
		assertEquals(DateUtils.generateDateFrom("2014-05-06").getTime() + (7 * 3600 + 8 * 60 + 9) * 1000L,
				date.getTime());
		// Month 13, day 40 gives null rather than rolling over into a later date.
		assertNull(DateUtils.generateDateFrom("2014-13-40 00:00:00"));
		assertEquals("2014-05-06", DateUtils.formatDay(date));
		assertEquals("2014-05-06 07:08", DateUtils.getDateToStr(date.getTime()));

		assertEquals("2014-05-06 15:08:09.123", DateUtils.UTC2LocalTime("2014-05-06T07:08:09.123Z"));
		// Without fractional seconds in the input, the output still shows .000.
		assertEquals("2014-05-06 15:08:09.000", DateUtils.UTC2LocalTime("2014-05-06T07:08:09Z"));
		assertEquals(date.getTime() + 123, DateUtils.parse("2014-05-06 07:08:09.123").getTime());
		assertEquals(date, DateUtils.parse("2014-05-06 07:08:09"));
		assertEquals(DateUtils.formatNowDate().length(), "2014-05-06 07:08:09.123".length());

		// adjustNeedUpdate is true only when the dates are more than 300000 ms (five minutes)
		// apart; exactly 300000 ms gives false.
		assertTrue(DateUtils.adjustNeedUpdate(date, new Date(date.getTime() + 5 * 60 * 1000 + 1)));
		assertFalse(DateUtils.adjustNeedUpdate(date, new Date(date.getTime() + 5 * 60 * 1000)));

		// With MINUTE, 75 seconds becomes 1'15"; with SECOND, the same 75 stays as 75".
		assertEquals("45\"", DateUtils.formatTimeLong(45, Calendar.MINUTE));
		assertEquals("1'15\"", DateUtils.formatTimeLong(75L, Calendar.MINUTE));
		assertEquals("75\"", DateUtils.formatTimeLong(75, Calendar.SECOND));
	}
}
