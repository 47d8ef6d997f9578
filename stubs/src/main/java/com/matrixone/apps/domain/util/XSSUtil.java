package com.matrixone.apps.domain.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the platform's encoding helpers.
 */
public final class XSSUtil
{
	private XSSUtil()
	{
	}

	public static String encodeForURL(String text)
	{
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
