/*
 * Maps each retry strategy to its retry count as text, read through getValue.
 */
package kd.fi.iep.enums;

/**
 * 方案失败重试策略：值为失败后的重试次数。
 */
public enum FailRetryStrategy {

	IGNORE("0"),
	TRYAGAIN("1"),
	TRYAGAINTHREE("3");

	String value;

	FailRetryStrategy(String value) {

		this.value = value;
	}

	public String getValue() {

		return value;
	}

}
