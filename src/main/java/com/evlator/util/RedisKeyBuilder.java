/*
 * Builds colon-separated Redis keys under a fixed base and version segment, so callers share one
 * key layout.
 */
package com.evlator.util;

import com.aliyun.openservices.shade.org.apache.commons.lang3.text.StrBuilder;

public class RedisKeyBuilder {

	private static final String BASE_PREFIX = "mqtt";
	public static final String COLON_SPLIT_CHARACTER = ":";

	/**
	 * 生成redis键，格式为 mqtt:v{version}:{prefix}:{obj...}
	 *
	 * @param prefix
	 *            键前缀
	 * @param version
	 *            版本号
	 * @param obj
	 *            依次追加的键段
	 * @return 拼接后的键
	 */
	public static String getKey(String prefix, Integer version, String... obj) {
		StrBuilder s = new StrBuilder().append(BASE_PREFIX).append(COLON_SPLIT_CHARACTER).append("v").append(version).append(COLON_SPLIT_CHARACTER).append(prefix);
		// Each segment adds its own colon, e.g. getKey("s", 2, "a", "b") gives "mqtt:v2:s:a:b";
		// with no segments the key ends at the prefix.
		for (String value : obj) {
			s.append(COLON_SPLIT_CHARACTER);
			s.append(value);
		}
		return s.toString();
	}

}
