/*
 * Builds a tree of field nodes for a bill's header, entries and nested entries, where each node id
 * is its parent's id joined to the field name by dots. The head and entry builders apply
 * fixedFilter and filterPro, then make a plain node or send basedata fields through
 * buildNode4BaseData. That method picks the id prefix, and fillBaseDataTree adds one child per
 * selected sub-field of the referenced basedata type. Subclasses change what appears through the
 * filter and column hooks.
 */
package kd.fi.iep.strategy;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

//默认的筛选策略
public class DefaultSelectStrategy implements IColsSelectStrategy {

	/**
	 * For a nested entry the basedata id carries both entry ids, e.g. "outer.inner.customer"; flex
	 * fields get no sub-field children.
	 */
	@Override
	public TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp pro,
			boolean needBaseDataSubAttr) {
		if (!filterBaseDataPro(pro)) {
			return null;
		}
		TreeNode baseDataNode = null;
		if (needBaseDataSubAttr) {
			// 构建二级基础资料节点
			baseDataNode = this.getLowerTreeNode(parentNode, entryNode, pro);
		} else {
			// Without sub-attributes the id is the bare field name, e.g. "customer", parented to
			// entryNode.
			baseDataNode = this.getTreeNode(entryNode.getId(), pro.getName(), pro.getDisplayName().getLocaleValue());
		}
		if (pro instanceof FlexProp) {
			return baseDataNode;
		}
		// With the inherited default columns, sub-field ids extend this node's id, e.g.
		// "customer.name" and "customer.number".
		fillBaseDataTree(baseDataNode, pro.getBaseEntityId(), pro);
		return baseDataNode;
	}

	@Override
	public TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr) {
		if (!filterBaseDataPro(pro)) {
			return null;
		}

		TreeNode baseDataNode = null;
		if (needBaseDataSubAttr) {
			// 构建下级基础资料节点
			baseDataNode = this.getLowerTreeNode(parentNode, pro);
		} else {
			baseDataNode = this.getTreeNode(parentNode.getId(), pro.getName(),
					pro.getDisplayName().getLocaleValue());
		}

		if (pro instanceof FlexProp) {
			return baseDataNode;
		}
		fillBaseDataTree(baseDataNode, pro.getBaseEntityId(), pro);

		return baseDataNode;
	}

	private TreeNode getTreeNode(String parentId, IDataEntityProperty pro) {
		return this.getTreeNode(parentId, pro.getName(), pro.getDisplayName().getLocaleValue());
	}

	/**
	 * 为基础资料节点添加其子属性节点
	 */
	private void fillBaseDataTree(TreeNode baseDataNode, String baseDataNo, BasedataProp basedataProp) {
		if (StringUtils.isBlank(baseDataNo)) {
			return;
		}
		MainEntityType type = MetadataServiceHelper.getDataEntityType(baseDataNo);
		Map<String, IDataEntityProperty> fields = type.getFields();
		Set<String> cols = this.getNeedColsOfBaseData(baseDataNo);
		Set<String> addCols = this.getNeedColsOfBaseData(baseDataNo, basedataProp);
		// When the first hook returns a set, the second hook's names are added into it, so that
		// set must be mutable.
		if (cols == null) {
			cols = addCols;
		} else if (addCols != null) {
			cols.addAll(addCols);
		}
		// 为空，不需要进行筛选，默认所有字段返回
		if (cols == null) {
			// All fields are listed only when both hooks return null; an empty set lists none.
			for (IDataEntityProperty pro : fields.values()) {
				if (!fixedFilter(pro)) {
					continue;
				}
				baseDataNode.addChild(this.getLowerTreeNode(baseDataNode, pro));
			}
		} else {
			// Names the type lacks and multi-basedata fields are skipped, so a hook may return
			// names that are not fields of the type.
			for (String col : cols) {
				IDataEntityProperty pro = fields.get(col);
				// 不可用字段不进行数据初始化
				if (pro == null || !fixedFilter(pro)) {
					continue;
				}
				baseDataNode.addChild(this.getLowerTreeNode(baseDataNode, pro));
			}
		}

	}

	/**
	 * Example: parent id "entry" and field "qty" give id "entry.qty" with parent "entry".
	 */
	private TreeNode getLowerTreeNode(TreeNode baseDataNode, IDataEntityProperty pro) {
		String parentId = baseDataNode.getId();
		String parentText = baseDataNode.getText();
		// 以父节点的编码和名称为前缀拼接下级节点
		return this.getTreeNode(parentId, parentId + "." + pro.getName(),
				parentText + "." + pro.getDisplayName());
	}

	/**
	 * Example: "outer", "inner" and field "qty" give id "outer.inner.qty" with parent id "inner".
	 */
	private TreeNode getLowerTreeNode(TreeNode parentbaseDataNode, TreeNode baseDataNode, IDataEntityProperty pro) {
		String grandParentId = parentbaseDataNode.getId();
		String grandparentText = parentbaseDataNode.getText();

		String parentId = baseDataNode.getId();
		String parentText = baseDataNode.getText();

		// 以祖父节点和父节点的编码和名称为前缀拼接下级节点
		return this.getTreeNode(parentId, grandParentId + "." + parentId
				+ "." + pro.getName(), grandparentText + "." + parentText
				+ "." + pro.getDisplayName());
	}

	/**
	 * Header basedata fields use their bare name as id rather than a prefixed one.
	 */
	@Override
	public void buildNode4Head(TreeNode root, IDataEntityProperty pro) {
		if (!fixedFilter(pro)) {
			return;
		}
		if (!filterPro(pro)) {
			return;
		}
		TreeNode node = null;
		if (pro instanceof BasedataProp) {
			node = this.buildNode4BaseData(root, (BasedataProp) pro, false);
		} else {
			node = getTreeNode(root.getId(), pro);
		}
		root.addChild(node);
	}

	@Override
	public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro) {
		if (!fixedFilter(pro)) {
			return;
		}
		if (!filterPro(pro)) {
			return;
		}
		TreeNode node = null;
		if (pro instanceof BasedataProp) {
			node = this.buildNode4BaseData(entryNode, (BasedataProp) pro, true);
		} else {
			node = this.getLowerTreeNode(entryNode, pro);
		}
		entryNode.addChild(node);
	}

	/**
	 * Ids carry both entry ids, yet the node is added under entryNode.
	 */
	@Override
	public void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro) {
		if (!fixedFilter(pro)) {
			return;
		}
		if (!filterPro(pro)) {
			return;
		}
		TreeNode node = null;
		if (pro instanceof BasedataProp) {
			node = this.buildNode4BaseData(parentEntryNode, entryNode, (BasedataProp) pro, true);
		} else {
			node = this.getLowerTreeNode(parentEntryNode, entryNode, pro);
		}
		entryNode.addChild(node);
	}

}
