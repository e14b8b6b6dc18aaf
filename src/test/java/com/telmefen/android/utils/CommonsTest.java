/*
 * Checks getMapInteger, which reads a map value as an int or gives a default, and getDifferDays,
 * which counts calendar days with both ends included.
 */
package com.telmefen.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CommonsTest {

	@Test
	public void mapIntegerFallsBackToTheDefault() {
		// LoginPlatformActionListener passes the login answer's travel, which may be absent
		assertEquals(7, Commons.getMapInteger(null, "id", 7));
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("a", "12");
		map.put("b", 3.0);
		map.put("c", "x");
		map.put("d", null);
		// A numeric string and the Double 3.0 both convert. A non-numeric string or a null value
		// gives the default.
		assertEquals(12, Commons.getMapInteger(map, "a", 0));
		assertEquals(3, Commons.getMapInteger(map, "b", 0));
		assertEquals(-1, Commons.getMapInteger(map, "c", -1));
		assertEquals(-1, Commons.getMapInteger(map, "d", -1));
	}

	@Test
	public void differDaysCountsBothEnds() {
		// weather slots 1-3 are today to the day after tomorrow; a cache loaded before today is stale (> 1)
		assertEquals(1, Commons.getDifferDays("2026-03-29", "2026-03-29 23:59:00"));
		// 29 to 31 March gives 3, and 31 December to 1 January gives 2 across the year end.
		assertEquals(3, Commons.getDifferDays("2026-03-29", "2026-03-31"));
		assertEquals(2, Commons.getDifferDays("2025-12-31", "2026-01-01"));
		assertTrue(Commons.getDifferDays(null, "2026-03-29") > 1);
	}
}
