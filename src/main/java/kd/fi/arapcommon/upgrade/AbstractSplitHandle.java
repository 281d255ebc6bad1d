/*
 * Base for split upgrades. execute turns the configured SELECT into a query for the key column
 * over the same FROM part and loads all ids. It may cap them with getUpgradeCnt, then re-runs the
 * SELECT without its WHERE, filtered by ids in pages of DATA_LIMIT. Each page's DataSet goes to
 * the subclass's doProcess, and the exeCnt values it returns are summed. A constructor must set
 * dbRoute and sql before execute. params bind only to the id query, and the result map holds
 * total, exeCnt and a message.
 */
package kd.fi.arapcommon.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSplitHandle implements ISplit {

	private static final Log logger = LogFactory.getLog(AbstractSplitHandle.class);

	/** 批量处理大小 */
	protected static final int DATA_LIMIT = 10000; // 查询时的分页大小
	/** 数据库环境 */
	protected DBRoute dbRoute;

	protected String sql;

	protected Object[] params;

	public AbstractSplitHandle() {}
	public AbstractSplitHandle(DBRoute dbRoute, String sql) {
		initialize(dbRoute, sql,null);
	}

	public AbstractSplitHandle(DBRoute dbRoute, String sql,Object[] params) {
		initialize(dbRoute, sql,params);
	}

	private void initialize(DBRoute dbRoute, String sql,Object[] params) {
		this.dbRoute = dbRoute;
		this.sql = sql;
		this.params = params;
	}
	
	@Override
	public Map<String, Object> execute() {
		Map<String, Object> result = new HashMap<>(2);
		if (this.dbRoute == null || this.sql == null) {
			throw new KDBizException(new ErrorCode("", ResManager.loadKDString("dbRoute或sql参数为空，请检查。",
					"AbstractSplitHandle_0", "fi-arapcommon", new Object[0])));
		}

		// Cuts at the last from, ignoring case; e.g. select a, b from t where x = ? yields from t
		// where x = ?, which keeps the WHERE so params still bind.
		String fromSql = StringUtils.substring(this.sql, this.sql.toLowerCase().lastIndexOf("from"));

		// 获取数据行ID
		String pkSqlName = getPkFieldName();
		String pkSql = "select " + pkSqlName + " " + fromSql;
		List<Long> pks = new ArrayList<>(64);
		try (DataSet pkDataSet = DB.queryDataSet("getPkSql", dbRoute, pkSql,params)) {
			Row row;
			for(Iterator<Row> it = pkDataSet.iterator(); it.hasNext();) {
				row = it.next();
				pks.add(row.getLong(pkSqlName));
			}
		} 

		// 调试语句（仅供调试）
		int total = pks.size();
		logger.info("---upgrade.total = " + total);

		// 处理SQL取副本，去掉where后面的语句，留给备用; 根据主键批量处理数据
		int upgradeCnt = getUpgradeCnt();
		// A value of zero or less means no cap; with a cap of 500 and 1200 ids, only the first 500
		// are processed and reported as total.
		if (upgradeCnt > 0 && total > upgradeCnt) {
			total = upgradeCnt;
		}
		// Each page filters by its own id list, so the last WHERE and everything after it is
		// dropped; SQL without a where is kept whole.
		int whereIdx = this.sql.toLowerCase().lastIndexOf("where");
		String sqlCopy = whereIdx < 0 ? this.sql : StringUtils.substring(this.sql, 0, whereIdx);
		int sumCnt = 0;
		DataSet subDataSet;
		List<Long> subPks;
		// With total 25000, the pages are ids 0-9999, 10000-19999 and 20000-24999; the last page
		// takes pks.subList(i, total).
		for (int i = 0; i < total; i += DATA_LIMIT) {
			if (i % DATA_LIMIT == 0) {
				subPks = null;
				if (i % DATA_LIMIT == 0) {
					if (i < total - DATA_LIMIT) {
						subPks = pks.subList(i, i + DATA_LIMIT);
					} else {
						subPks = pks.subList(i, total);
					}
				}
				StringBuilder sql = new StringBuilder(sqlCopy);
				sql.append(" where ").append(pkSqlName).append(" in ( ").append(StringUtils.join(subPks, ","))
						.append(')');
				subDataSet = DB.queryDataSet("getSubData", dbRoute, sql.toString());
				int exeCnt = 0;
				// An empty page adds zero; doProcess must put an Integer under exeCnt in its map,
				// because the value is cast and unboxed here.
				if (subPks != null && subPks.size() != 0) {
					Map<String, Object> subResult = doProcess(subDataSet);
					exeCnt = (Integer) subResult.get("exeCnt");

					logger.info("---currentUpgrade.subCnt = " + subPks.size() + ", exeCnt = " + exeCnt);
				}
				sumCnt += exeCnt;
			}
		}

		String message = String.format(ResManager.loadKDString("共需升级 %1$s 条，本次升级成功  %2$s 条。", "AbstractSplitHandle_1",
				"fi-arapcommon", new Object[0]), total, sumCnt);
		result.put("total", total);
		result.put("exeCnt", sumCnt);
		result.put("message", message);

		logger.info("---upgrade.result=" + SerializationUtils.toJsonString(result));

		return result;
	}
	/**
	 * @Description 获取本次升级的数据量
	 * @return
	 */
	protected int getUpgradeCnt() {
		// The default of 0 means every id found is processed; a subclass overrides this to limit
		// one run.
		return 0;
	}
	/**
	 * @Description 获取本次升级的主键字段
	 * @return
	 */
	protected String getPkFieldName() {
		// The default column fid is used in the id query and in each page's in-list, and its
		// values are read with getLong.
		return "fid";
	}

	/**
	 * @Description 抽象方法（外层调用分页处理），实现根据数据行ID处理后续业务逻辑（如查询数据或更改数据），由子类实现。
	 * @param subDataSet
	 * @return Map，key- exeCnt（升级数据大小）
	 */
	protected abstract Map<String, Object> doProcess(DataSet subDataSet);


}
