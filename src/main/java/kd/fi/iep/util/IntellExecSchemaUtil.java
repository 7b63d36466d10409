/*
 * Fills the "bussiness" and "oper" combo boxes with the entities and operations that intelligent
 * execution can run, and loads stored parameter definitions. setBussinessComnoByData gathers
 * entity numbers for an app and its extension apps from three sources: entities with an operation
 * whose opbiz list mentions BILL_NAME, entities enabled in ai_dapconfig, and convert-rule source
 * entities that have a pushandsave operation. When the entity value changes,
 * setOperComboListOperByData clears "oper" and has setOperComboByData rebuild its items from the
 * same operation metadata and from convert paths for the model's "bizapp" value, so "bizapp" must
 * be set first. The remaining static methods each answer one question about an entity's
 * operations.
 */
package kd.fi.iep.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertPath;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.info.DynamicParamModel;
import kd.fi.iep.info.ParamEntry;

public class IntellExecSchemaUtil {

	/**
	 * Searched for as a substring of each entry in an operation's opbiz list; an operation
	 * qualifies when any entry contains it.
	 */
	public static final String BILL_NAME = "IntellCanExecute";
	public static final String FORM_FA_INITCARD_INIT = "fa_initcard_fin";
	/**
	 * Operation keys that are left out of the "oper" combo, even when they qualify by opbiz,
	 * convert path or voucher type.
	 */
	private static final Set<String> FILTER_OPERS = new HashSet<String>() {

		private static final long serialVersionUID = -253044767116699695L;

		{

			// 新增
			add("new");
			// 编辑
			add("modify");
			// 保存
			add("save");
			// 关闭
			add("close");
			// 选项
			add("option");
			// 打印
			add("print");
			// 提交新增
			add("submitandnew");
			// 查看
			add("view");
			// 打印设置
			add("printsetting");
			// 刷新
			add("refresh");
			// 复制
			add("copy");
			// 指派
			add("assign");
		}
	};

	/**
	 * Reads only the first change entry; a null new app leaves both combos as they were.
	 */
	public static void setBussinessComnoByData(PropertyChangedArgs e, IFormView view) {
		ChangeData[] cd = e.getChangeSet();
		if (cd[0].getNewValue() != null) {
			DynamicObject appObj = (DynamicObject) cd[0].getNewValue();
			setBussinessComnoByData(String.valueOf(appObj.get("id")), view);
		}
	}

	/**
	 * The resulting list holds each entity number once: the query uses DISTINCT, and the later
	 * sources are checked with contains before adding.
	 */
	public static void setBussinessComnoByData(String appid, IFormView view) {
		// 根据当前的应用，获取所有的实体

		List<String> bizAppIds = new ArrayList<>();
		// 获取所有的应用
		bizAppIds.add(appid);
		// 应用获取扩展应用
		DynamicObjectCollection extBizApps = QueryServiceHelper.query("bos_devportal_bizapp", "id",
				new QFilter[] { new QFilter("masterid", "=", appid) });
		// Extension apps are the rows whose masterid is appid, and their ids widen every later
		// query.
		for (DynamicObject extBizApp : extBizApps) {
			bizAppIds.add(extBizApp.getString("id"));
		}
		// One placeholder per app id, so an app with two extension apps gives "(?,?,?)".
		String placeholders = getQuerySQL(bizAppIds.size());
		String sql = "SELECT DISTINCT e.fnumber number FROM t_meta_entity e LEFT JOIN t_meta_bizunitrelform b ON e.fid = b.FFORMID "
				+ "WHERE b.FBIZAPPID in " + placeholders;
		List<String> billNumbers = DB.query(DBRoute.meta, sql, bizAppIds.toArray(), rh -> {
			List<String> dataList = new ArrayList<>();
			String number = null;
			// The labeled continue moves on to the next row as soon as the number qualifies, so
			// the remaining operations of that entity are not scanned.
			rows: while (rh.next()) {
				number = rh.getString("number");
				Object opts = null;
				List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(number);
				for (Map<String, Object> each : operations) {
					opts = each.get("opbiz");
					if (opts != null) {
						List<String> opbizs = (List) opts;
						for (String opbiz : opbizs) {
							if (opbiz.indexOf(BILL_NAME) > -1) {
								dataList.add(number);
								continue rows;
							}
						}
					}
				}
			}
			return dataList;
		});
		// 获取开启ai的业务单据
		List<String> dapBill = getDapBillEntitys(bizAppIds);
		for (String bill : dapBill) {
			// Keeps an entity found through opbiz from being listed a second time because it is
			// also enabled in ai_dapconfig.
			if (!billNumbers.contains(bill)) {
				billNumbers.add(bill);
			}
		}
		List<ConvertPath> paths = loadAllConvertPaths(bizAppIds);
		for (ConvertPath path : paths) {
			String sourceNumber = path.getSourceEntityNumber();
			// Sources already listed are skipped, which also covers several rules sharing one
			// source.
			if (billNumbers.contains(sourceNumber)) {
				continue;
			}
			List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(sourceNumber);
			Map<String, String> operMap = FormDesignDao.getFormOperMap(sourceNumber);
			for (Map<String, Object> operation : ops) {
				// 推单赋值，选择了生成凭证
				if (operation.get("type").equals("pushandsave")) {
					// A pushandsave operation counts only if its key is in the form's operation
					// map; the break adds the source once.
					if (operMap.get(operation.get("key")) != null) {
						billNumbers.add(sourceNumber);
						break;
					}
				}
			}
		}
		List<ComboItem> list = new ArrayList<>(billNumbers.size());
		for (String business : billNumbers) {
			ComboItem comboItem = new ComboItem();
			LocaleString name = new LocaleString(
					ResManager.loadKDString("未命名", "IntellExecSchemaUtil_0", "fi-iep-formplugin", new Object[0]));
			// Every caption except gl_initaccountbalance comes from FormDesignDao using the
			// original appid, also for entities of extension apps.
			if ("gl_initaccountbalance".equals(business)) {
				name = new LocaleString(
						ResManager.loadKDString("科目初始余额", "IntellExecSchemaUtil_1", "fi-iep-formplugin", new Object[0]));
			} else {
				name = new LocaleString(FormDesignDao.getFormNameWithPeriodClose(business, appid));
			}
			comboItem.setValue(business);
			comboItem.setCaption(name);
			list.add(comboItem);
		}
		ComboEdit combo = (ComboEdit) view.getControl("bussiness");
		combo.setComboItems(list);
		ComboEdit operCombo = (ComboEdit) view.getControl("oper");
		// The old operation items belong to the previously chosen entity, so they are emptied
		// until an entity is picked.
		operCombo.setComboItems(new ArrayList<>());
	}

	/**
	 * Builds an IN list of size placeholders, e.g. 3 gives "(?,?,?)"; a size of 1 or less gives
	 * "(?)".
	 */
	private static String getQuerySQL(int size) {
		StringBuilder sb = new StringBuilder();
		sb.append("(?");
		for (int i = 0; i < size - 1; i++) {
			sb.append(",?");
		}
		return sb.append(")").toString();
	}

	/**
	 * Returns the billentity value of each ai_dapconfig row with isdap true whose bill entity
	 * belongs to one of appIds; repeated values are kept.
	 */
	public static List<String> getDapBillEntitys(List<String> appIds) {
		QFilter qf = new QFilter("isdap", "=", Boolean.TRUE);
		QFilter qf2 = new QFilter("billentity.bizappid", "in", appIds);
		DynamicObjectCollection dapconfigs = QueryServiceHelper.query("ai_dapconfig", "id,isdap,billentity",
				new QFilter[] { qf, qf2 });
		ArrayList<String> bills = new ArrayList<>();
		for (DynamicObject dapconfig : dapconfigs) {
			bills.add(dapconfig.getString("billentity"));
		}
		return bills;
	}

	
	private static List<ConvertPath> loadAllConvertPaths(List<String> appIds) {
		// The current language is written into the joins so the entity names come in that
		// language; with no localized row, the LEFT JOIN leaves the name null.
		String localeId = Lang.get().toString();
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT t0.FSourceEntityNumber, t1_l.FName AS FSourceEntityName ");
        sBuilder.append("      ,t0.FTargetEntityNumber, t2_l.FName AS FTargetEntityName ");
        sBuilder.append("      ,t0.FBizAppId ");
        sBuilder.append("      ,t1.FBizAppId AS FSourceBizAppId, t2.FBizAppId AS FTargetBizAppId ");
        sBuilder.append("FROM T_BOTP_ConvertRule t0 ");
        sBuilder.append("LEFT JOIN T_META_EntityDesign t1 ON (t0.FSourceEntityNumber = t1.FNumber) ");
        sBuilder.append("LEFT JOIN T_META_EntityDesign t2 ON (t0.FTargetEntityNumber = t2.FNumber) ");
        sBuilder.append("LEFT JOIN T_META_EntityDesign_L t1_l ON (t0.FSourceEntityNumber = t1_l.FNumber and t1_l.FLocaleId = '").append(localeId).append("') ");
        sBuilder.append("LEFT JOIN T_META_EntityDesign_L t2_l ON (t0.FTargetEntityNumber = t2_l.FNumber and t2_l.FLocaleId = '").append(localeId).append("') ");
        // Rules of FType '2' are left out, and only the source entity's app is filtered, so
        // targets may belong to any app.
        sBuilder.append("WHERE t0.FType <> '2' AND t1.FBizAppId in (").append(StringUtils.toSQLString(appIds)).append(")");

        ResultSetHandler<Set<ConvertPath>> action = new ResultSetHandler<Set<ConvertPath>>() {
            @Override
            public Set<ConvertPath> handle(ResultSet rs) throws Exception {
                Set<ConvertPath> paths = new HashSet<ConvertPath>(rs.getRow());
                while (rs.next()) {
                    ConvertPath path = new ConvertPath();
                    path.setSourceEntityNumber(rs.getString("FSourceEntityNumber"));
                    path.setSourceEntityName(rs.getString("FSourceEntityName"));
                    path.setTargetEntityNumber(rs.getString("FTargetEntityNumber"));
                    path.setTargetEntityName(rs.getString("FTargetEntityName"));
                    path.setBizAppId(rs.getString("FBizAppId"));
                    path.setSourceBizAppId(rs.getString("FSourceBizAppId"));
                    path.setTargetBizAppId(rs.getString("FTargetBizAppId"));
                    paths.add(path);
                }
                return paths;
            }
        };
        // No parameters are passed because the locale and the app ids are already written into the
        // SQL text.
        Set<ConvertPath> convertPaths = DB.query(DBRoute.meta, sBuilder.toString(), null, action);
        return new ArrayList(convertPaths);
	}

	/**
	 * Clears "oper" first so a previous operation never stays paired with a new entity; a null
	 * entity returns null without rebuilding the items.
	 */
	public static String setOperComboListOperByData(PropertyChangedArgs e, IFormView view) {
		// 切换业务单据后，操作为空
		view.getModel().setValue("oper", null);
		ChangeData[] cd = e.getChangeSet();
		String number = (String) cd[0].getNewValue();
		if (number == null)
			return number;// 单据数据清空，直接推出
		return setOperComboByData(number, view);
	}

	
	/**
	 * Returns formId unchanged.
	 */
	public static String getRealEntity(String formId) {
		return formId;
	}

	/**
	 * 刷新单据操作下拉列表
	 * 
	 * @param formId 单据编号
	 * 
	 * @return 实际使用的单据编号
	 */
	public static String setOperComboByData(String formId, IFormView view) {
		// Resolves a form design number to its entity number through t_meta_formdesign, and at the
		// same time collects that entity's opbiz-marked operations.
		String sql = "SELECT DISTINCT e.fnumber number, e.fkey oper FROM t_meta_entity e LEFT JOIN t_meta_bizunitrelform b ON e.fid = b.FFORMID left join t_meta_formdesign c on c.fentityid = e.fid "
				+ "WHERE c.fnumber = ?";
		Object[] dataResult = DB.query(DBRoute.meta, sql, new String[] { formId }, rh -> {
			Object[] result = new Object[2];
			String realFormId = null;
			Set<String> dataList = new HashSet<>();
			while (rh.next()) {
				// Only the first row's number is kept, and every row rereads that entity's
				// operations; the set absorbs the repeats.
				if (realFormId == null) {
					realFormId = rh.getString("number");
				}
				Object opts = null;
				List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(realFormId);
				for (Map<String, Object> each : operations) {
					opts = each.get("opbiz");
					if (opts != null) {
						List<String> opbizs = (List) opts;
						for (String opbiz : opbizs) {
							if (opbiz.indexOf(BILL_NAME) > -1) {
								dataList.add(each.get("key").toString());
								// Ends only the scan of this operation's opbiz list; the next
								// operation is still checked.
								break;
							}

						}
					}
				}
			}
			result[0] = realFormId;
			result[1] = dataList;
			return result;
		});
		Object tempEntity = dataResult[0];
		// With no row or an empty number, formId stays as passed in; the resolved number is what
		// the method returns.
		if (tempEntity != null) {
			String entityNumber = tempEntity.toString();
			if (kd.bos.util.StringUtils.isNotEmpty(entityNumber)) {
				formId = entityNumber;
			}
		}
		Set<String> operKeys = (Set<String>) dataResult[1];
		Map<String, String> operMap = FormDesignDao.getFormOperMap(formId);
		// The model's "bizapp" must hold a value, otherwise getString is called on null.
		String bizappId = ((DynamicObject) view.getModel().getValue("bizapp")).getString("id");
		List<String> appIds = new ArrayList<>(1);
		appIds.add(bizappId);
		List<ConvertPath> paths = loadAllConvertPaths(appIds);
		List<String> pathBill = new ArrayList<>(paths.size());
		for (ConvertPath path : paths) {
			pathBill.add(path.getSourceEntityNumber());
		}
		boolean hasBuildVoucher = false;
		// Only when formId is the source of a convert rule in this app are its pushandsave
		// operations added, plus generatevoucher ones unless the form is fa_initcard_fin.
		if (pathBill.contains(formId)) {
			List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
			for (Map<String, Object> operation : ops) {
				// 推单赋值，选择了生成凭证
				String operKey = operation.get("key").toString();
				String type = operation.get("type").toString();
				if ("pushandsave".equals(type) || ("generatevoucher".equals(type) && !FORM_FA_INITCARD_INIT.equals(formId))) {
					operKeys.add(operKey);
				}
			}
		}
		// 判断重建单据是否有生成凭证
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
		for (Map<String, Object> operation : ops) {
			String operKey = operation.get("key").toString();
			String type = operation.get("type").toString();
			if ("generatevoucher".equals(type) && !FORM_FA_INITCARD_INIT.equals(formId)) {
				hasBuildVoucher = true;
				operKeys.add(operKey);
				operMap.put("generatevoucher", IntelAccountingConstant.getGENVOUCHER());
			}
		}
		List<ComboItem> list = new ArrayList<>(operKeys.size() + ops.size() + 1);
		for (String operKey : operKeys) {
			// Empty keys and FILTER_OPERS are skipped; a key with no name in operMap, e.g.
			// "audit", is shown as "audit".
			if (operKey.isEmpty() || FILTER_OPERS.contains(operKey)) {
				continue;
			}
			String nameStr = operMap.get(operKey);
			if (kd.bos.util.StringUtils.isEmpty(nameStr)) {
				nameStr = operKey;
			}
			LocaleString name = new LocaleString(nameStr);
			ComboItem comboItem = new ComboItem();
			comboItem.setValue(operKey);
			comboItem.setCaption(name);
			list.add(comboItem);
		}
		// 重建凭证
		if (!hasBuildVoucher && isDapBillEntitys(formId)) {
			ComboItem comboItem = new ComboItem();
			comboItem.setValue("buildvoucher");
			comboItem.setCaption(new LocaleString(IntelAccountingConstant.getGENVOUCHER()));
			list.add(comboItem);
		}
		ComboEdit combo = (ComboEdit) view.getControl("oper");
		combo.setComboItems(list);
		// Selects the first item in the set's iteration order, not in the order the keys were
		// added.
		if (list.size() > 0) {
			combo.selectedStore(list.get(0));
		}
		return formId;
	}

	/**
	 * True when an ai_dapconfig row with isdap true has a bill entity id equal to formId.
	 */
	private static boolean isDapBillEntitys(String formId) {
		QFilter qf = new QFilter("isdap", "=", Boolean.TRUE);
		QFilter qf2 = new QFilter("billentity.id", "=", formId);
		return QueryServiceHelper.exists("ai_dapconfig", new QFilter[] { qf, qf2 });
	}

	/**
	 * 获取参数业务应用、业务单据、单据操作、参数列表
	 * 
	 * @param qf
	 * @return
	 */
	public static List<DynamicParamModel> getParamList(QFilter[] qf) {
		// Builds one model per loaded gl_intellexecparam record and one ParamEntry per entry row;
		// a missing bizapp gives an appId of "".
		String selectors = "bizapp,bussiness,oper,entryentity.id,entryentity.param,entryentity.paramname,entryentity.comboval,entryentity.require,entryentity.paramval,entryentity.paramdesc,entryentity.paramtype";
		DynamicObject[] paramCol = BusinessDataServiceHelper.load("gl_intellexecparam", selectors, qf);
		List<DynamicParamModel> list = new ArrayList<>(paramCol.length);
		for (DynamicObject paramObj : paramCol) {
			DynamicParamModel model = new DynamicParamModel();
			DynamicObject app = paramObj.getDynamicObject("bizapp");
			model.setAppId((app == null) ? "" : app.getPkValue().toString());
			model.setBusiness(paramObj.getString("bussiness"));
			model.setOper(paramObj.getString("oper"));
			DynamicObjectCollection entrys = paramObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				ParamEntry paramEntry = new ParamEntry();
				paramEntry.setId(entry.getString("id"));
				paramEntry.setNumber(entry.getString("param"));
				paramEntry.setName(entry.getString("paramname"));
				paramEntry.setRequire(entry.getBoolean("require"));
				paramEntry.setParamval(entry.getString("paramval"));
				paramEntry.setParamdesc(entry.getString("paramdesc"));
				paramEntry.setParamtype(entry.getString("paramtype"));
				paramEntry.setComboVal(entry.getString("comboval"));
				model.addParams(paramEntry);
			}
			list.add(model);
		}
		return list;
	}
	
	public static boolean isGenerateVoucherOperation(String bussiness,String operationName)
	{
		// The first operation whose key equals operationName decides: buildvoucher and
		// generatevoucher types give true, any other type false, and no matching key gives false.
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(bussiness);
		for (Map<String, Object> each : ops) {
			//判断operotionkey  和 operationName 一样
			String operationkey = String.valueOf(each.get("key"));
			String type = String.valueOf(each.get("type"));
			if(Objects.nonNull(operationkey) && operationkey.equals(operationName)){
				return "buildvoucher".equals(type) || "generatevoucher".equals(type);
			}
		}
		return false;
	}

	public static boolean isPushandsaveOperation(String bussiness,String operationName) {
		Map<String, Object> each=null;
		try {
			// An exception from the lookup is swallowed and leaves each null, so the result is
			// then false.
			each =  EntityMetadataCache.getDataEntityOperate(bussiness, operationName);
		}catch (Exception e){

		}
        return each!=null && "pushandsave".equals(each.get("type"));
	}
}
