/*
 * Checks md5 against the well-known lowercase hex MD5 digests of "hello" and of an empty string.
 */
package com.zalterio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UserResUtilTest {
	@Test
	public void md5GivesPaddedHexDigest() {
		assertEquals("5d41402abc4b2a76b9719d911017c592", UserResUtil.md5("hello"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", UserResUtil.md5(""));
	}
}
