/*
 * Hides header and entry fields named in a set and every entry property, and can hide all entries;
 * basedata fields get no sub-field children because both column hooks return empty sets.
 */
package kd.fi.iep.strategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 字段过滤策略
 */
public class FilterStrategy extends DefaultSelectStrategy {

	/**
	 * Names of fields and entries to hide; never null after construction, since null becomes an
	 * empty set.
	 */
	private Set<String> filterField;

	private boolean filtrateEntryFlag = false;

	public FilterStrategy(Set<String> filterField) {
		super();
		if (filterField == null) {
			this.filterField = Collections.EMPTY_SET;
		} else {
			this.filterField = filterField;
		}
	}

	public FilterStrategy(Set<String> filterField, boolean filtrateEntryFlag) {
		super();
		if (filterField == null) {
			this.filterField = Collections.EMPTY_SET;
		} else {
			this.filterField = filterField;
		}
		this.filtrateEntryFlag = filtrateEntryFlag;
	}

	/**
	 * filterField names the fields to hide, comma-separated; null hides none.
	 */
	public FilterStrategy(String filterField, boolean filtrateEntryFlag) {
		// E.g. "a,b" yields {"a","b"}; names are matched exactly as split.
		this(filterField == null ? null : new HashSet<>(Arrays.asList(filterField.split(","))), filtrateEntryFlag);
	}

	@Override
	public boolean filterPro(IDataEntityProperty pro) {
		String name = pro.getName();
		// 属性或者单据体被过滤，都不显示
		return !(filterField.contains(name) || pro instanceof EntryProp);
	}
	@Override
	public boolean filterEntryPro(EntryType pro) {
		// True hides every entry whatever the name set holds.
		if (filtrateEntryFlag) {
			return false;
		}
		String name = pro.getName();
		return !filterField.contains(name);
	}

	@Override
	public Set<String> getNeedColsOfBaseData(String baseDataNo) {
		// An empty, non-null result makes fillBaseDataTree add no sub-fields rather than all of
		// them.
		return new HashSet<>();
	}

	@Override
	public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
		return new HashSet<>();
	}

}
