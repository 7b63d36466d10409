package kd.fi.iep.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

public interface IColsSelectStrategy {

	/**
	 * 默认过滤不可用的字段，如一组值 这种多基础资料属性
	 */
	default boolean fixedFilter(IDataEntityProperty pro) {
		// 不显示多基础属性
		return !(pro instanceof MulBasedataProp);
	}
	/**
	 * 单据级基础资料筛选规则，可根据此方法对基础资料是否构建子属性进行筛选处理
	 */
	default boolean filterBaseDataPro(BasedataProp pro) {
		return true;
	}
	
	/**
	 * 单据体筛选
	 */
	default boolean filterEntryPro(EntryType pro) {
		return true;
	}
	
	/**
	 * 字段筛选规则，可根据此方法对字段是否构建子属性进行筛选处理
	 */
	default boolean filterPro(IDataEntityProperty pro) {
		return true;
	}
 
	
	/**
	 * 获取基础资料需要字段，可根据此方法针对不同的基础资料做需要的字段进行返回
	 */
	default Set<String> getNeedColsOfBaseData(String baseDataNo) {
		// Null means this source adds no restriction. A non-null set may get more names added by
		// the caller, so it must be mutable.
		return null;
	}
	/**
	 * 获取基础资料需要字段，可根据此方法针对不同的基础资料做需要的字段进行返回
	 */
	default Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
		// A new set is built per call, so the caller may modify it. By default base data shows
		// only name and number.
		Set<String> cols = new HashSet<String>();
		cols.add("name");
		cols.add("number");
		return cols;
	}
	/**
	 * 获取树节点，可在此方法构建树节点
	 */
	default TreeNode getTreeNode(String parentId, String id, String text) {
		// Every node that DefaultSelectStrategy builds goes through this method, so overriding it
		// changes all of them.
		return new TreeNode(parentId, id, text);
	}
	/**
	 * 定义筛选策略
	 * @param root 字段树
	 * @param pro 当前需要处理的字段
	 */
	void buildNode4Head(TreeNode root, IDataEntityProperty pro);
	
	/**
	 * 单据体
	 * @param entryNode 单据体节点
	 * @param pro 字段
	 */
	void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro);
	
	/**
	 * 单据体
	 * @param parentEntryNode 上级单据体节点
	 * @param entryNode 单据体节点
	 * @param pro 字段
	 */
	default void buildNode4Entry(TreeNode parentEntryNode,TreeNode entryNode, IDataEntityProperty pro) {
		// The parent entry is ignored, so ids carry only one entry prefix.
		this.buildNode4Entry(entryNode, pro);
	}
	/**
	 * 构建基础资料的字段
	 * @param needBaseDataSubAttr 是否需要构建基础资料子属性树结构
	 */
	TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr);
	
	/**
	 * 构建基础资料的字段
	 * @param parentNode 父节点
	 * @param entryNode 单据体节点
	 * @param pro 字段
	 * @param needBaseDataSubAttr 是否需要构建基础资料子属性树结构
	 */
	default TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp pro, boolean needBaseDataSubAttr) {
		// The entry node becomes the parent and parentNode is ignored.
		return this.buildNode4BaseData(entryNode, pro, needBaseDataSubAttr);
	}

}
