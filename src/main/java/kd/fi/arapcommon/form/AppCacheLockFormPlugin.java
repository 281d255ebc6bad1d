/*
 * Inspects and clears bill locks that concurrency control stores in the "ap" application cache,
 * keyed by business. Query reads the lock map for the chosen business and narrows it by bill id,
 * bill number prefix, trace id and lock time range. It then fills the "entry" grid with one row
 * per lock, adding bill numbers where the entity has a billno field. Clear either removes the
 * whole business entry when no grid rows are selected, or, under a distributed lock, removes the
 * selected bills' locks from the map and writes it back. The toolbar then reruns query.
 */
package kd.fi.arapcommon.form;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.concurrency.AppCacheLockParam;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.StringUtils;

public class AppCacheLockFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("query".equals(itemKey)) {
            query();
        } else if ("clear".equals(itemKey)) {
            clear();
            // Query is rerun after clearing so the grid shows only the locks that remain.
            query();
        }
    }

    private void query() {
        // The grid and description are reset first, so an early return leaves no rows from an
        // earlier query.
        getModel().deleteEntryData("entry");
        getModel().setValue("description", "");
        String biz = (String)getModel().getValue("biz");
        if (StringUtils.isEmpty(biz)) {
            getModel().setValue("description", "biz is null");
            return;
        }
        IAppCache cache = AppCache.get("ap");
        // The map is keyed by bill entity number; each value lists lock entries with bill id, lock
        // time and trace id, and filterLockData narrows these lists in place.
        Map<String, List<AppCacheLockParam>> lockMap = ConcurrencyCtrlUtil.getCacheLockMapByBiz(cache, biz);
        if (lockMap == null || lockMap.isEmpty()) {
            getModel().setValue("description", "biz no lock bils");
            return;
        }

        filterLockData(cache, lockMap);

        StringBuilder description = new StringBuilder();

        TableValueSetter setter =
            new TableValueSetter(new String[] {"billentity", "billid", "billno", "createtime", "traceid"});
        for (Map.Entry<String, List<AppCacheLockParam>> entry : lockMap.entrySet()) {
            String billEntity = entry.getKey();
            List<AppCacheLockParam> billLockList = entry.getValue();
            // Counts are taken after filtering but before the cap below, for example
            // "billA:3;billB:0;".
            description.append(billEntity).append(':').append(billLockList.size()).append(';');
            // At most 50000 locks per entity are shown in the grid, though the description still
            // gives the full count.
            if (billLockList.size() > 50000) {
                billLockList = billLockList.subList(0, 50000);
            }
            Map<Long, String> idBillNoMap = new HashMap<>(billLockList.size());
            MainEntityType dt = MetadataServiceHelper.getDataEntityType(billEntity);
            // Bill numbers are looked up only when the entity's metadata exists and has a billno
            // property; otherwise the billno column stays null.
            if (dt != null && dt.getProperty("billno") != null) {
                Set<Long> billIdSet =
                    billLockList.stream().map(AppCacheLockParam::getId).collect(Collectors.toSet());
                DataSet rows = QueryServiceHelper.queryDataSet("querybillno", billEntity, "id,billno",
                    new QFilter[] {new QFilter("id", "in", billIdSet)}, "");
                for (Row row : rows) {
                    idBillNoMap.put(row.getLong("id"), row.getString("billno"));
                }
            }
            for (AppCacheLockParam param : billLockList) {
                Object[] row = {billEntity, param.getId(), idBillNoMap.get(param.getId()), param.getLockTime(),
                    param.getTraceId()};
                setter.addRow(row);
            }
        }
        getModel().setValue("description", description.toString());
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // The rows are added in one batch between beginInit and endInit, and updateView then
        // refreshes the grid.
        model.beginInit();
        model.batchCreateNewEntryRow("entry", setter);
        model.endInit();
        getView().updateView("entry");
    }

    private void filterLockData(IAppCache cache, Map<String, List<AppCacheLockParam>> lockMap) {
        // Filters apply one after another: id, bill number prefix, trace id, begin time, end time.
        // A non-numeric id makes Long.parseLong throw NumberFormatException.
        String billId = (String)getModel().getValue("idfilter");
        if (!StringUtils.isEmpty(billId)) {
            long id = Long.parseLong(billId);
            for (Map.Entry<String, List<AppCacheLockParam>> entry : lockMap.entrySet()) {
                List<AppCacheLockParam> billLockList = entry.getValue();
                if (billLockList == null) {
                    continue;
                }
                billLockList.removeIf(billLockParam -> id != billLockParam.getId());
            }
        }

        String billno = (String)getModel().getValue("billnofilter");
        if (!StringUtils.isEmpty(billno)) {
            for (Map.Entry<String, List<AppCacheLockParam>> entry : lockMap.entrySet()) {
                String billEntity = entry.getKey();
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys(billEntity,
                    new QFilter[] {new QFilter("billno", "like", billno + '%')}, "", -1);
                if (ObjectUtils.isEmpty(ids)) {
                    if (entry.getValue() != null) {
                        entry.getValue().clear();
                    }
                    continue;
                }
                List<AppCacheLockParam> billLockList = entry.getValue();
                if (billLockList == null) {
                    continue;
                }
                billLockList.removeIf(billLockParam -> !ids.contains(billLockParam.getId()));
            }
        }

        String traceid = (String)getModel().getValue("traceidfilter");
        if (StringUtils.isNotEmpty(traceid)) {
            for (Map.Entry<String, List<AppCacheLockParam>> entry : lockMap.entrySet()) {
                List<AppCacheLockParam> billLockList = entry.getValue();
                if (billLockList == null) {
                    continue;
                }
                billLockList.removeIf(billLockParam -> !traceid.equals(billLockParam.getTraceId()));
            }
        }

        Date beginTime = (Date)getModel().getValue("begintime");
        if (beginTime != null) {
            for (Map.Entry<String, List<AppCacheLockParam>> entry : lockMap.entrySet()) {
                List<AppCacheLockParam> billLockList = entry.getValue();
                if (billLockList == null) {
                    continue;
                }
                // Only locks strictly before beginTime are removed; a lock at exactly beginTime is
                // kept, and the same holds for endTime below.
                billLockList.removeIf(billLockParam -> billLockParam.getLockTime().before(beginTime));
            }
        }
        Date endTime = (Date)getModel().getValue("endtime");
        if (endTime != null) {
            for (Map.Entry<String, List<AppCacheLockParam>> entry : lockMap.entrySet()) {
                List<AppCacheLockParam> billLockList = entry.getValue();
                if (billLockList == null) {
                    continue;
                }
                billLockList.removeIf(billLockParam -> billLockParam.getLockTime().after(endTime));
            }
        }
    }

    private void clear() {
        String biz = (String)getModel().getValue("biz");
        // Clearing needs a business because the cache entry is keyed by it.
        if (StringUtils.isEmpty(biz)) {
            getView().showTipNotification(ResManager.loadKDString("请选择业务。", "AppCacheLockFormPlugin_0", "fi-arapcommon"));
            return;
        }
        EntryGrid mainGrid = getControl("entry");
        int[] selectRows = mainGrid.getSelectRows();
        IAppCache cache = AppCache.get("ap");
        // With no rows selected, the whole business entry is removed, dropping every lock of that
        // business.
        if (selectRows.length == 0) {
            cache.remove(biz);
        } else {
            // The selected grid rows are grouped into bill ids per bill entity number, so each
            // entity's lock list is filtered once.
            Map<String, Set<Long>> billIdMap = new HashMap<>(2);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject row = getModel().getEntryRowEntity("entry", selectRows[i]);
                String billEntity = row.getString("billentity.number");
                long billId = row.getLong("billid");
                Set<Long> billIdSet = billIdMap.get(billEntity);
                if (billIdSet == null) {
                    billIdSet = new HashSet<>(8);
                    billIdSet.add(billId);
                } else {
                    billIdSet.add(billId);
                }
                billIdMap.put(billEntity, billIdSet);
            }

            // The lock name combines the account id and the business, so clears of the same
            // business within one account run one at a time.
            String dLockKey =
                "arap-lockctrl-" + CacheKeyUtil.getAcctId();
            DLock lock = DLock.createReentrant(dLockKey + "-" + biz);
            lock.fastMode();
            lock.lock();
            try {
                // The map is read again inside the lock, so removals apply to the current cache
                // contents rather than to what the grid showed.
                Map<String, List<AppCacheLockParam>> lockMap =
                    ConcurrencyCtrlUtil.getCacheLockMapByBiz(cache, biz);
                if (lockMap != null && lockMap.size() > 0) {
                    for (Map.Entry<String, Set<Long>> entry : billIdMap.entrySet()) {
                        String billEntity = entry.getKey();
                        Set<Long> billIds = entry.getValue();
                        List<AppCacheLockParam> billLockParamList = lockMap.get(billEntity);
                        // Entities that have no lock list in the current map are skipped.
                        if (billLockParamList == null) {
                            continue;
                        }

                        billLockParamList.removeIf(billLockParam -> billIds.contains(billLockParam.getId()));
                        lockMap.put(billEntity, billLockParamList);
                        // The whole map is serialized and written back with timeout 86400 after
                        // each entity, so the cache holds every removal made so far.
                        cache.put(biz, SerializationUtils.toJsonString(lockMap), 86400);
                    }
                }
            } finally {
                lock.unlock();
            }
        }
        // This notice is shown on both paths, and itemClick then reruns query.
        getView().showTipNotification("clear success");
    }
}
