/*
 * Maps a checkbox's selected state to a stored code and back: selected is "1" and unselected is
 * "2".
 */
package kd.fi.iep.enums;

public enum CheckBoxEnum {

	TRUE("1", true),
	FALSE("2", false);

	String value;
	boolean isSelect;

	CheckBoxEnum(String value, boolean isSelect) {

		this.value = value;
		this.isSelect = isSelect;
	}

	public String getValue() {

		return value;
	}

	public boolean getIsSelect() {

		return isSelect;
	}

	/*
	 * 根据是否单据选中,返回对应的类型
	 */
	public static String getValue(boolean isSelect) {
		for (CheckBoxEnum s : CheckBoxEnum.values()) {
			if (s.getIsSelect() == isSelect) {
				return s.getValue();
			}
		}
		return null;
	}

	public static boolean getIsSelect(String value) {

		for (CheckBoxEnum s : CheckBoxEnum.values()) {
			if (s.getValue().equals(value)) {
				return s.getIsSelect();
			}
		}
		// An unknown code reads as unselected. A null code also reads as unselected, because
		// equals is called on each constant's value.
		return false;
	}

}
