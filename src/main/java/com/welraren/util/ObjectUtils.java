/*
 * Treats null, blank strings, and empty maps, lists and object arrays as empty. Any other object,
 * such as an empty set or a primitive array, counts as non-empty.
 */
package com.welraren.util;

import java.util.List;
import java.util.Map;

public class ObjectUtils
{
	public static boolean isEmpty(final Object obj)
	{
		if (obj == null)
			return true;
		if (obj instanceof String)
			return ((String) obj).trim().length() == 0;
		if (obj instanceof Map<?, ?>)
			return ((Map<?, ?>) obj).isEmpty();
		if (obj instanceof List<?>)
			return ((List<?>) obj).isEmpty();
		if (obj instanceof Object[])
			return ((Object[]) obj).length == 0;
		return false;
	}
}
