/*
 * Looks up the suppliers (bd_supplier) and customers (bd_customer) that stand for an internal
 * organization. It matches them through their internal_company field and keeps only enabled
 * records in status C. It also goes the other way, from a supplier or customer to its bos_org
 * record. The static lookups query the services on every call, while the Ap/Ar cache methods keep
 * found records in a per-instance map keyed by org id and role, so one instance can serve a batch
 * of bills. It also collects supplier and customer ids for business partners and rewrites a
 * DataSet's asstact column from customer or supplier ids to business partner ids, using a SQL
 * union joined back to the rows.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.util.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * <h3> 往来单位帮助类</h3>
 *
 */
public class BizPartnerHelper {

	/**
	 * Holds records found by getApbizPartnerCache and getArbizPartnerCache under keys such as
	 * "100_supplier" or "100_customer" for org 100. Both methods share this map, and only non-null
	 * results are stored, so a lookup that found nothing is queried again on the next call.
	 */
	private final Map<String, Object> asstactCache = new HashMap<>(2);

	/**
	 * 根据供应商获取对应的内部组织
	 *
	 * @param asstact,需要时供应商，或者是客户
	 * @return
	 */
	public static DynamicObject getinternalOrg(DynamicObject asstact) {
		// Only supplier and customer objects are examined; any other entity type, or null, yields
		// null. The record is reloaded with just internal_company, and when that field is set the
		// full bos_org record is loaded and returned.
		DynamicObject internalOrg = null;
		if (asstact != null && (asstact.getDataEntityType().getName().equals("bd_supplier")
				|| asstact.getDataEntityType().getName().equals("bd_customer"))) {
			DynamicObject masterObj = BusinessDataServiceHelper.loadSingle((Long) asstact.getPkValue(),
					asstact.getDynamicObjectType().getName(), "internal_company");
			DynamicObject intercompany = masterObj.getDynamicObject("internal_company");
			if (intercompany != null) {
				internalOrg = BusinessDataServiceHelper.loadSingle(intercompany.getPkValue(), "bos_org");
			}
		}
		return internalOrg;
	}

	/**
	 * 根据组织将供应商对象给获取
	 * 
	 * @param srOorgId
	 * @param tarOrgId
	 * @param field
	 * @return
	 */
	public static DynamicObject getbizPartner(Long srOorgId, Long tarOrgId, String field) {
		// A null source org returns null before any query runs.
		if (srOorgId == null) {
			return null;
		}
		String entity = "bd_supplier";
		if (field.equals("iscustomer")) {
			entity = "bd_customer";
		}
		QFilter uFilter = new QFilter("internal_company", "=", srOorgId);
		QFilter enableFilter = new QFilter("enable", "=", true);
		QFilter statusFilter = new QFilter("status", "=", "C");
		uFilter.and(enableFilter).and(statusFilter);
		// Any field value other than "iscustomer" searches suppliers. This first asks for matching
		// records that tarOrgId may use as base data; if none are visible, it falls back to every
		// matching record, whatever that org's access.
		DynamicObjectCollection haveAccessAsstacts = BaseDataServiceHelper.queryBaseData(entity, tarOrgId, uFilter,
				"id");
		DynamicObject[] asstacts = null;
		if (haveAccessAsstacts.size() == 0) {
			asstacts = BusinessDataServiceHelper.load(entity, "id,createorg.id,name", new QFilter[] { uFilter });
		} else {
			List<Long> asstactIds = haveAccessAsstacts.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
			asstacts = BusinessDataServiceHelper.load(entity, "id,createorg.id,name",
					new QFilter[] { new QFilter("id", "in", asstactIds) });
		}
		if (asstacts == null || asstacts.length == 0) {
			return null;
		} else {
			DynamicObject partner = null;
			// Prefers a record created by tarOrgId, and when several qualify the last one in load
			// order wins; if none qualify, the first loaded record is used. Example: records
			// created by orgs 5, 7 and 7, with tarOrgId 7, return the third record.
			for (DynamicObject supplier : asstacts) {
				Long createOrgId = supplier.getLong("createorg.id");
				if (createOrgId != null && tarOrgId.equals(createOrgId)) {
					partner = supplier;
				}
			}
			if (partner == null) {
				partner = asstacts[0];
			}
			return partner;
		}
	}

	/**
	 * 根据供应商是否为空来替换供应商是否有效
	 * 
	 * @param pkValue
	 * @return
	 */
	public static boolean isbizPartner(Long pkValue, String field) {
		// True when the org has an enabled, status C supplier (or customer when field is
		// "iscustomer"); a null org gives false.
		if (getbizPartner(pkValue, field) != null) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是内部组织
	 * 
	 * @param pkValue
	 * @return
	 */
	public static boolean isinternalOrg(DynamicObject pkValue) {
		// True only for a supplier or customer whose internal_company points at an organization.
		if (getinternalOrg(pkValue) != null) {
			return true;
		}
		return false;
	}

	/**
	 * 判断组织是否存在对应的供应商或客户
	 * 
	 * @param pkValue
	 * @return
	 */
	public static boolean isbizPartner(Long pkValue) {
		// Boolean.TRUE.equals turns the null returned for a null org into false.
		return Boolean.TRUE.equals(getbizPartner(pkValue));
	}

	/**
	 * Customers are queried only when no supplier matches, because || short-circuits.
	 */
	private static Boolean getbizPartner(Long orgId) {
		if (orgId == null) {
			return null;
		}
		QFilter uFilter = new QFilter("internal_company", "=", orgId);
		QFilter enableFilter = new QFilter("enable", "=", true);
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter[] qFilters = new QFilter[] { uFilter.and(statusFilter).and(enableFilter) };
		return QueryServiceHelper.exists("bd_supplier", qFilters)
				|| QueryServiceHelper.exists("bd_customer", qFilters);
	}

	/**
	 * 根据组织进行获取供应商或者客户
	 * 
	 * @param orgPk
	 * @param order
	 * @return
	 */
	public static DynamicObject getbizPartnerorder(Long orgPk, Long tarOrgId, String order) {
		// An order of "issupplier" tries suppliers first and then customers; any other value,
		// including null, tries customers first and then suppliers.
		if ("issupplier".equals(order)) {
			DynamicObject suObject = getbizPartner(orgPk, tarOrgId, "issupplier");
			if (suObject != null) {
				return suObject;
			} else {
				return getbizPartner(orgPk, tarOrgId, "iscustomer");
			}
		} else {
			DynamicObject cuObject = getbizPartner(orgPk, tarOrgId, "iscustomer");
			if (cuObject != null) {
				return cuObject;
			} else {
				return getbizPartner(orgPk, tarOrgId, "issupplier");
			}

		}

	}

	/**
	 * 根据字段获取供应商或者客户
	 * 
	 * @param orgId
	 * @param field
	 * @return
	 */
	public static DynamicObject getbizPartner(Long orgId, String field) {
		// The loaded object carries only the id field.
		if (orgId == null) {
			return null;
		}
		String entity = "bd_supplier";
		if (field.equals("iscustomer")) {
			entity = "bd_customer";
		}
		QFilter uFilter = new QFilter("internal_company", "=", orgId);
		QFilter enableFilter = new QFilter("enable", "=", true);
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter[] qFilters = new QFilter[] { uFilter.and(statusFilter).and(enableFilter) };
		return BusinessDataServiceHelper.loadSingle(entity, "id", qFilters);

	}

	/**
	 * 按组织获取供应商（带缓存）
	 * <p>
	 * 优先取供应商，其他应付单据类型取不到供应商时再取客户
	 * </p>
	 */
	public DynamicObject getApbizPartnerCache(Long orgId, Long billType) {
		// The supplier is looked up first, in the cache and then from the service. The customer
		// fallback runs only for bill type APFIN_OTR, so other bill types return null when the org
		// has no supplier.
		String supplierKey = orgId + "_supplier";
		String customerKey = orgId + "_customer";
		Object asstact = asstactCache.get(supplierKey);
		QFilter[] qFilters = getFilter(orgId);
		if (asstact == null) {
			asstact = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,name", qFilters);
			if (asstact != null) {
				asstactCache.put(supplierKey, asstact);
			}
		}
		if (billType.equals(BillTypeConsts.APFIN_OTR) && asstact == null) {
			asstact = asstactCache.get(customerKey);
			if (asstact == null) {
				asstact = BusinessDataServiceHelper.loadSingleFromCache("bd_customer", "id,name", qFilters);
				if (asstact != null) {
					asstactCache.put(customerKey, asstact);
				}
			}
		}
		return (DynamicObject) asstact;
	}

	/**
	 * 按组织获取客户（带缓存），其他应收单据类型取不到客户时再取供应商
	 * 
	 * @param orgId
	 * @return
	 */
	public DynamicObject getArbizPartnerCache(Long orgId, Long billType) {
		// Mirrors getApbizPartnerCache with the roles swapped: customer first, and supplier only
		// for bill type ARFIN_OTR.
		String supplierKey = orgId + "_supplier";
		String customerKey = orgId + "_customer";
		Object asstact = asstactCache.get(customerKey);
		QFilter[] qFilters = getFilter(orgId);
		if (asstact == null) {
			asstact = BusinessDataServiceHelper.loadSingleFromCache("bd_customer", "id,name", qFilters);
			if (asstact != null) {
				asstactCache.put(customerKey, asstact);
			}
		}
		if (billType.equals(BillTypeConsts.ARFIN_OTR) && asstact == null) {
			asstact = asstactCache.get(supplierKey);
			if (asstact == null) {
				asstact = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,name", qFilters);
				if (asstact != null) {
					asstactCache.put(supplierKey, asstact);
				}
			}
		}
		return (DynamicObject) asstact;
	}
	/**
	 * 构造内部组织对应的已审核、可用的供应商或者客户过滤条件
	 * @param orgId
	 * @return
	 */
	public QFilter[] getFilter(Long orgId) {
		// Builds the same internal_company, status C and enable conditions that the static methods
		// build inline.
		QFilter uFilter = new QFilter("internal_company", "=", orgId);
		QFilter enableFilter = new QFilter("enable", "=", true);
		QFilter statusFilter = new QFilter("status", "=", "C");
		return new QFilter[] { uFilter.and(statusFilter).and(enableFilter) };
	}

    /**
     * 根据组织获取客户和供应商数组
     *
     * @param orgPk
     * @return
     */
    public static DynamicObject[] getcussup(long orgPk) {
        QFilter uFilter = new QFilter("internal_company", "=", orgPk);
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter[] qFilters = new QFilter[]{uFilter.and(statusFilter).and(enableFilter)};
        // Customers are placed before suppliers in the result.
        DynamicObject[] customer = BusinessDataServiceHelper.load("bd_customer", "id,name", qFilters);
        DynamicObject[] supplier = BusinessDataServiceHelper.load("bd_supplier", "id,name", qFilters);
        List<DynamicObject> listDy = new ArrayList<DynamicObject>(64);
        for (int i = 0; i < customer.length; i++) {
            listDy.add(customer[i]);
        }
        for (int i = 0; i < supplier.length; i++) {
            listDy.add(supplier[i]);
        }
        // An org with no matches gives null rather than an empty array, so callers must check for
        // null.
        if (listDy.size() > 0) {
            DynamicObject[] dynamicObjects = new DynamicObject[listDy.size()];
            for (int i = 0; i < listDy.size(); i++) {
                dynamicObjects[i] = listDy.get(i);
            }
            return dynamicObjects;
        } else {
            return null;
        }
    }

    /**
     * 根据企业组织获取内部客户
     *
     * @param orgcoll
     */
    public static DynamicObject[] getintcustomer(DynamicObjectCollection orgcoll) {
        // Matches customers whose internal_company is any of the given orgs' primary keys;
        // getintsupper below does the same for suppliers.
        QFilter uFilter = new QFilter("internal_company", "in", StringUtils.getPks(orgcoll));
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter[] qFilters = new QFilter[]{uFilter.and(statusFilter).and(enableFilter)};
        return BusinessDataServiceHelper.load("bd_customer", "id,name", qFilters);
    }

    /**
     * 根据企业组织获取对应的供应商提供选择
     * @param orgcoll
     * @return
     */
    public static DynamicObject[] getintsupper(DynamicObjectCollection orgcoll) {
        QFilter uFilter = new QFilter("internal_company", "in", StringUtils.getPks(orgcoll));
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter[] qFilters = new QFilter[]{uFilter.and(statusFilter).and(enableFilter)};
        return BusinessDataServiceHelper.load("bd_supplier", "id,name", qFilters);
    }

    /**
     * 根据往来单位类型获取对应的客户和供应商主键
     *
     * @param bizpartnerFilters
     * @return 往来单位对应供应的或客户主键集合
     */
    public static List<Long> getCusAndSupPksByPartners(DynamicObjectCollection bizpartnerFilters) {
        Stream<DynamicObject> stream;
        // With no filter given, every business partner whose partnerrole is one of the listed
        // strings is used. The eight strings are every ordering of roles 1 and 2 and of roles 1, 2
        // and 3, each written with leading and trailing commas.
        if (bizpartnerFilters == null) {
            List<String> roles = new ArrayList<>(8);
            roles.add(",1,2,");
            roles.add(",2,1,");
            roles.add(",1,2,3,");
            roles.add(",1,3,2,");
            roles.add(",2,1,3,");
            roles.add(",2,3,1,");
            roles.add(",3,1,2,");
            roles.add(",3,2,1,");
            DynamicObjectCollection parteners = QueryServiceHelper.query("bd_bizpartner", "id",
                    new QFilter[]{new QFilter("partnerrole", "in", roles)});
            stream = parteners.stream();
        } else {
            stream = bizpartnerFilters.stream();
        }
        // Supplier ids come before customer ids in the returned list, and a partner linked to both
        // a supplier and a customer contributes one id from each.
        List<Long> pks = stream.map((DynamicObject dyb) -> dyb.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id",
                new QFilter[]{new QFilter("bizpartner", "in", pks)});
        DynamicObjectCollection customers = QueryServiceHelper.query("bd_customer", "id",
                new QFilter[]{new QFilter("bizpartner", "in", pks)});
        List<Long> cusAndSupPks = Stream.concat(suppliers.stream(), customers.stream()).
                map((DynamicObject dyb) -> dyb.getLong("id")).collect(Collectors.toList());
        return cusAndSupPks;
    }

    /**
     * 将数据集中的往来户（客户/供应商）替换为对应的往来单位
     */
    public static DataSet convertAsstactToBizPartner(DataSet dataSet, final String[] leftSelectors, final List<Long> orgPks) {
        // The copy is taken before the loop reads the rows, and all later selects and the join use
        // the copy.
        DataSet copyDataSet = dataSet.copy();
        Set<Long> asstactIdSet = new HashSet<>(8);
        for (Row row : dataSet) {
            Long asstactId = row.getLong("asstact");
            asstactIdSet.add(asstactId);
        }
        // With no rows there is nothing to map, so the copy is returned with the requested columns
        // unchanged.
        if (asstactIdSet.isEmpty()) {
            return copyDataSet.select(leftSelectors);
        }
        // Both queries pair a customer and a supplier that share one business partner. The first
        // matches the asstact ids against customer master ids, and the second against supplier
        // master ids.
        String asstactString = StringUtils.longSetToString(asstactIdSet);
        //根据客户查询往来单位
        String bizPartnerCusSql = new StringBuffer().append("SELECT c.FID cusid, s.FID pusid,c.fbizpartnerid ")
                .append("FROM T_BD_Customer c, T_BD_Supplier s ")
                .append("WHERE c.FBizPartnerID = s.FBizPartnerID ")
                .append(" and c.fmasterid in ").append(asstactString).toString();
        //根据供应商查询往来单位
        String bizPartnerSupSql = new StringBuffer().append("SELECT c.FID cusid, s.FID pusid,c.fbizpartnerid ")
                .append("FROM T_BD_Supplier s ,T_BD_Customer c ")
                .append("WHERE c.FBizPartnerID = s.FBizPartnerID ")
                .append(" and s.fmasterid in ").append(asstactString).toString();
        // The union gives one row per customer or supplier id (unionkey), with its business
        // partner id as asstact, so an input id can match in either role.
        String bizPartnerUnionSql = new StringBuffer().append("select a.cusid unionkey,a.fbizpartnerid asstact from (")
                .append(bizPartnerCusSql).append(") as a")
                .append(" union ")
                .append("select b.pusid unionkey,b.fbizpartnerid asstact from (")
                .append(bizPartnerSupSql)
                .append(") as b ").toString();
        DataSet bizPartnerDataSet = DB.queryDataSet("commonquery", DBRouteConst.BASEDATA, bizPartnerUnionSql);
        // This is an inner join, so rows whose asstact has no customer–supplier pair under one
        // business partner are dropped. The output takes asstact from the partner side and every
        // other requested column from the original rows.
        DataSet convertDataSet = bizPartnerDataSet.join(copyDataSet, JoinType.INNER).on("unionKey", "asstact")
                .select(new String[]{"asstact"}, ArrayUtils.removeElement(leftSelectors, "asstact")).finish();
        return convertDataSet;
    }

}
