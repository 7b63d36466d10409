/*
 * Builds a field tree for one entity, with the entity as root, its entries below it and
 * sub-entries below their entries. A column-select strategy decides which entries are kept and how
 * each field becomes a node. Constructors resolve the entity type, by number through the metadata
 * service if needed, and fall back to DefaultSelectStrategy when no strategy is given. buildTree
 * walks all fields once, and buildTree2JSON serialises that same tree.
 */
package kd.fi.iep.billmapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.iep.strategy.DefaultSelectStrategy;
import kd.fi.iep.strategy.IColsSelectStrategy;

public class TreeSelectorHelper {
	
	private IColsSelectStrategy strategy;
	
	private MainEntityType meta;
	
	public TreeSelectorHelper(IColsSelectStrategy strategy, MainEntityType meta) {
		// A null entity type fails here with a business exception, whichever constructor passed
		// it, instead of failing later inside buildTree.
		if (meta == null) {
			throw new KDBizException(ResManager.loadKDString("MetaHelper:传入的实体对象不能为空","TreeSelectorHelper_0",
					"fi-fa-business", new Object[0]));
		}
		this.meta = meta;
		this.strategy = (strategy == null ? new DefaultSelectStrategy() : strategy);
	}
	
	public TreeSelectorHelper(IColsSelectStrategy strategy, String metaNo) {
		this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
	}

	public TreeSelectorHelper(String metaNo) {
		this(null, metaNo);
	}

	public TreeSelectorHelper(MainEntityType meta) {
		this(null, meta);
	}
	
	private String getRootId() {
		return "0";
	}
	
	public String buildTree2JSON() {
		return SerializationUtils.toJsonString(buildTree());
	}

	/**
	 * 根据不同的策略，构造树形参数集:
	 * 		根节点为实体，其下为分录及子分录节点
	 */
	public TreeNode buildTree() {
		Map<String, IDataEntityProperty> allFields = this.meta.getAllFields();

		Map<String, TreeNode> nodeMap = new HashMap<>();
		String rootId = getRootId();

		// The root uses id "0", the same parent id that getEntryNode gives to new entry nodes.
		TreeNode root = new TreeNode(null, rootId, this.meta.getDisplayName().getLocaleValue());

		nodeMap.put(rootId, root);
		root.setIsOpened(true);

		IDataEntityType parent = null;

		// Each field is placed by its parent type: head fields go to the root, fields of a
		// first-level entry go to that entry's node, and fields of a nested entry go to a
		// sub-entry node. Fields whose parent is neither kind are skipped.
		for (IDataEntityProperty pro : allFields.values()) {
			parent = pro.getParent();
			if ((parent instanceof MainEntityType)) {
				this.strategy.buildNode4Head(root, pro);
				continue ;
			} 
			if ((parent instanceof EntryType) && (((EntryType) parent).getParent() instanceof MainEntityType)) {
				if(!this.strategy.filterEntryPro((EntryType) parent)) {
					continue ;
				}
				TreeNode entryNode = getEntryNode(nodeMap, parent );

				this.strategy.buildNode4Entry(entryNode, pro);

				// Only the first accepted field of an entry registers its node and attaches it to
				// the root. Later fields get the cached node back from getEntryNode, so each entry
				// appears once.
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
				continue ;
			} 
			if ((parent instanceof EntryType) && ((parent.getParent() instanceof EntryType))) {
				EntryType grandParent = (EntryType) parent.getParent();
				if(!this.strategy.filterEntryPro((EntryType) parent)) {
					continue ;
				}
				TreeNode subEntryNode = getEntryNode(nodeMap, parent);

				TreeNode entryNode = getEntryNode(nodeMap, grandParent);

				this.strategy.buildNode4Entry(entryNode, subEntryNode, pro);

				// The sub-entry node is registered and attached to its parent entry node only
				// once, on the first field that passes the filter.
				if (!nodeMap.containsKey(subEntryNode.getId())) {
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					entryNode.addChild(subEntryNode);
				}

			}
		}
		return root;
	}

	/**
	 * Looks the node up by entry name and creates a fresh opened node through the strategy when
	 * none is cached. It never stores the new node, so callers must put it into nodeMap
	 * themselves.
	 */
	private TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryType) {
		String entryName = entryType.getName();
		TreeNode entryNode = nodeMap.get(entryName);

		if (entryNode == null) {
			entryNode = this.strategy.getTreeNode(getRootId(), entryName, entryType.getDisplayName().toString());
			entryNode.setIsOpened(true);
		}
		return entryNode;
	}

}
