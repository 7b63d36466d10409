/*
 * Gives the user id of the current request context.
 */
package kd.fi.iep.util;

import kd.bos.context.RequestContext;

/**
 * 上下文工具
 */
public class ContextUtil {

	/**
	 * 当前用户
	 */
	public static long getUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
