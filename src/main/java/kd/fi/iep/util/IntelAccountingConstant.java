package kd.fi.iep.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智能核算常量
 */
public class IntelAccountingConstant {

	/**
	 * Same prefix as IntellExceSchemaList's lock key, so both take the one executing lock.
	 */
	private static final String EXECUTING_KEY_PRE = "IntellExecPlanKey";

	/**
	 * 生成凭证
	 */
	public static String getGENVOUCHER() {
		return ResManager.loadKDString("生成凭证", "IntelAccountingConstant_0", "fi-iep-formplugin", new Object[0]);
	}

	/**
	 * 方案执行锁，例如方案42为"IntellExecPlanKey42"
	 */
	public static String getIntellSchemaExecutingKey(long schemaId) {
		return EXECUTING_KEY_PRE + schemaId;
	}
}
