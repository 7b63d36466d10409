package kd.fi.iep.billmapping;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.iep.strategy.IColsSelectStrategy;
import kd.fi.iep.strategy.SimpleStrategy;

public class PageShowHelper {

	/**
	 * 列选择树界面打开
	 * @param view 当前页面
	 * @param entityNumber 实体编号
	 * @param selectedfields 初始化的选中字段
	 * @param strategy 列选择策略
	 * @param callBack 回调
	 * @param caption 标题
	 */
	public static void showColsTreePage(IFormView view, String entityNumber, String selectedfields,
		                                IColsSelectStrategy strategy, CloseCallBack callBack, String caption)
	{
		// A null strategy falls back to SimpleStrategy here, not the DefaultSelectStrategy that
		// TreeSelectorHelper would choose on its own.
		IColsSelectStrategy selectStrategy = strategy;
		if(selectStrategy == null){
			selectStrategy = new SimpleStrategy();
		}
		TreeSelectorHelper treeSelectorHelper = new TreeSelectorHelper(selectStrategy,entityNumber);
		String jsonTree = treeSelectorHelper.buildTree2JSON();
		// The tree JSON is cached under this page key so that getSelectFieldsMap can reuse it
		// instead of rebuilding the tree from metadata.
		view.getPageCache().putBigObject("fieldtreeshow_treenodejson", jsonTree);

		FormShowParameter fp = new FormShowParameter();
		fp.setParentPageId(view.getPageId());
		fp.setFormId("bos_mulfieldtree");
		fp.getCustomParams().put("entitynumber", entityNumber);
		fp.getCustomParams().put("selectedfields", selectedfields);
		fp.setCloseCallBack(callBack);
		fp.getOpenStyle().setShowType(ShowType.Modal);
		// The caption is set only when it is non-empty; otherwise the form keeps its own caption.
		if(StringUtils.isNotEmpty(caption)){
			fp.setCaption(caption);
		}
		view.showForm(fp);
	}

	/**
	 * 根据选中字段，获取其展示文本
	 * @param view 当前页面
	 * @param entityNumber 实体编号
	 * @param selectedfields 选中字段
	 * @param strategy 列选择策略
	 * @return Map(选中字段，展示文本)
	 */
	public static Map<String,String> getSelectFieldsMap(IFormView view, String entityNumber, String[] selectedfields,
			                                            IColsSelectStrategy strategy){
		// When this page has a cached tree, that tree is used as is, and entityNumber and strategy
		// are ignored.
		String jsonTree = view.getPageCache().getBigObject("fieldtreeshow_treenodejson");
		TreeNode rootNode;
		if(StringUtils.isNotEmpty(jsonTree)){
			rootNode = SerializationUtils.fromJsonString(jsonTree, TreeNode.class);
		}else{
			IColsSelectStrategy selectStrategy = strategy;
			if(selectStrategy == null){
				selectStrategy = new SimpleStrategy();
			}
			TreeSelectorHelper treeSelectorHelper = new TreeSelectorHelper(selectStrategy,entityNumber);
			rootNode = treeSelectorHelper.buildTree();
		}
		// Empty strings are dropped and duplicates are removed, so the merge function is never
		// reached. Every entry must be non-null, or length() throws. The map keeps the fields' order.
		return Arrays.stream(selectedfields).filter(selectedfield->selectedfield.length()>0).distinct()
				.collect(Collectors.toMap(x -> x, x -> rootNode.getTreeNode(x).getText(),(oldVal, newVal) -> newVal, LinkedHashMap::new));
	}

}
