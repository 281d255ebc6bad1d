/*
 * Reverses receivable revenue verification records and then undoes that reversal; each
 * verification-record entry links a main bill entry (billid, billentryid) to an assistant
 * revenue-confirmation entry (assbillid, assbillentryid). writtenOffVerify picks the unreversed
 * entries of the given bills and pushes them into red verification records. It then flags the
 * originals and moves the red amounts between the confirmed and unconfirmed columns of both bill
 * tables through disposeSrcBill. It also pushes reversing revenue-confirmation bills and links
 * them to the red entries. writtenOffUnVerify clears the flags, un-audits and deletes the
 * reversing bills, applies the same amounts negated, and deletes or trims the red records;
 * getVerifyRecordSelector supplies the fields both paths load.
 */
package kd.fi.arapcommon.service.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.RevCfmChargeAgainstService;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 应收核销后台服务
 *
 */
public class ArRevWrittenOffVerifyService {


    private static final Log logger = LogFactory.getLog(ArRevWrittenOffVerifyService.class);
    /**
     * Chooses which side of a verification entry identifies the caller's bills: billid when true,
     * assbillid when false. The no-argument constructor sets it to true; writtenOffUnVerify always
     * matches on billid regardless.
     */
    private final boolean isMain;

    public ArRevWrittenOffVerifyService() {
        this.isMain = true;
    }

    public ArRevWrittenOffVerifyService(boolean isMain) {
        this.isMain = isMain;
    }

    /**
     * 应收核销
     *
     * @param writeOffBills writeOffBills
     */
    public void writtenOffVerify(List<DynamicObject> writeOffBills) {
        // Each write-off bill contributes its sourcebillid, so the lookup below works on the bills
        // the write-off bills came from; an empty input returns before any query.
        List<Long> srcBillIds = new ArrayList<>(writeOffBills.size());
        for (DynamicObject writeOffBill : writeOffBills) {
            Long srcBillId = writeOffBill.getLong("sourcebillid");
            srcBillIds.add(srcBillId);
        }

        if (srcBillIds.size() < 1) {
            return;
        }

        // 获取应收核销记录
        QFilter billIdFilter = isMain ? new QFilter("entry.billid", "in", srcBillIds) : new QFilter(
                "entry.assbillid", "in", srcBillIds);

        // Records are selected by an entry-level filter, so the loop below re-checks each entry's
        // bill id and both flags and keeps only the entries that belong to a requested bill and
        // are neither already reversed (e_hadwrittenoff) nor red themselves (e_iswrittenoff).
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", getVerifyRecordSelector(),
                new QFilter[]{billIdFilter});
        if (records.length == 0) {
            return;
        }

        // Record id to the entry ids to push. Example: record 10 with entry 101 (requested bill,
        // no flags) and entry 102 (other bill) gives {10: [101]}.
        Map<Long, List<Long>> srcIdAndEntryId = new HashMap<>(8);
        for (DynamicObject record : records) {
            Long id = record.getLong("id");
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                boolean hadwrittenoff = entry.getBoolean("e_hadwrittenoff");
                boolean iswrittenoff = entry.getBoolean("e_iswrittenoff");
                Long billid = isMain ? entry.getLong("billid") : entry.getLong("assbillid");
                if (srcBillIds.contains(billid) && !hadwrittenoff && !iswrittenoff) {
                    List<Long> entryIdList = srcIdAndEntryId.get(id);
                    if (entryIdList == null) {
                        List<Long> newEntryIdList = new ArrayList<>(8);
                        newEntryIdList.add(entryId);
                        srcIdAndEntryId.put(id, newEntryIdList);
                    } else {
                        entryIdList.add(entryId);
                    }
                }
            }
        }

        // Every matching entry is already reversed or red, so nothing is pushed, flagged or saved.
        if (srcIdAndEntryId.size() == 0) {
            return;
        }

        // 创建红色核销记录
        List<DynamicObject> redVerifyRecords = BOTPHelper.push4Result("ar_revcrm_verifyrecord", "entry",
                "ar_revcrm_verifyrecord", "1665242369961803776", srcIdAndEntryId);

        // 设置核销日期
        BookDateHelper.setVerifyDate(redVerifyRecords, true);
        // 更新已核销标识
        updateSrcVerifyRecordStatus(records, srcBillIds);
        // 处理 主、助单据 核销金额、数量、核销金额
        disposeSrcBill(redVerifyRecords, true);
        // 生成红色金额调整单
        List<DynamicObject> redRevCfmBills = buildRedAdjustRevBills(redVerifyRecords);
        // 更新红色调整单 id number
        if (redRevCfmBills.size() > 0) {
            // The order above matters: buildRedAdjustRevBills keys on each red entry's revbillid
            // while it still holds the original revenue bill id, and only here is that id replaced
            // with the reversing bill's id and number. The original entries were flagged and both
            // bill tables updated before this point, while the red records themselves are saved
            // only at the end of this method.
            updateRedVerifyRecordsAdjustRevBillId(redVerifyRecords, redRevCfmBills);
        }

        // Each red entry records the bill it reversed, taken from the same side isMain used for
        // the lookup.
        updateWrittenOffSrcId(redVerifyRecords);

        // A config value of exactly "true" saves the red records through the platform "save"
        // operation; any other value, including no value, writes them directly with
        // SaveServiceHelper.
        String arRevVerifyIsExecuteSaveOp = StdConfig.get("arRevVerifyIsExecuteSaveOp");

        if ("true".equals(arRevVerifyIsExecuteSaveOp)) {
            OperationServiceHelper.executeOperate("save", "ar_revcrm_verifyrecord", redVerifyRecords.toArray(new DynamicObject[0]), OperateOption.create());
        } else {
            SaveServiceHelper.save(redVerifyRecords.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 更新红字核销单 写入核销前原单id
     *
     * @param redVerifyRecords 红字核销单集合
     */
    private void updateWrittenOffSrcId(List<DynamicObject> redVerifyRecords) {
        // Covers every entry of every red record; red records only hold entries pushed from the
        // selected originals.
        for (DynamicObject redVerifyRecord : redVerifyRecords) {
            DynamicObjectCollection recordEntrys = redVerifyRecord.getDynamicObjectCollection("entry");

            for (DynamicObject recordEntry : recordEntrys) {
                Long writtenoffsrcid = isMain ? recordEntry.getLong("billid") : recordEntry.getLong("assbillid");
                recordEntry.set("writtenoffsrcid", writtenoffsrcid);
            }

        }
    }


    /**
     * 应收核销反核销
     *
     * @param srcFinBillIds srcFinBillIds
     */
    public void writtenOffUnVerify(Set<Long> srcFinBillIds) {
        // Undo path, in order: load red entries of the bills, clear the reversed flag on the
        // original entries, un-audit and delete the reversing revenue bills, apply the red amounts
        // negated to both bill tables, run the custom control hook, then delete or trim the red
        // records.
        logger.info("ArRevWrittenOffVerifyService.writtenOffUnVerify begin");
        // 获取应收核销记录
        QFilter mianBillIdFilter = new QFilter("entry.billid", "in", srcFinBillIds);
        // Red entries are the ones marked e_iswrittenoff; combined with the billid filter this
        // finds the red records created for these bills.
        QFilter isWrittenOffFilter = new QFilter("entry.e_iswrittenoff", "=", true);

        String verifyRecordSelector = getVerifyRecordSelector();
        DynamicObject[] redRecords = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", verifyRecordSelector,
                new QFilter[]{mianBillIdFilter, isWrittenOffFilter});
        if (redRecords.length == 0) {
            return;
        }
        // A red record may also hold the red entries of other bills written off in the same call:
        // only the requested bills' red entries are undone, the others stay in their record.
        Set<Long> sharedRecordIds = new HashSet<>(8);
        // removeIf changes only the loaded copies, so the revenue bill ids and amounts taken from
        // redRecords below cover just the requested bills' red entries.
        for (DynamicObject record : redRecords) {
            if (record.getDynamicObjectCollection("entry").removeIf(entry -> !srcFinBillIds.contains(entry.getLong("billid")))) {
                sharedRecordIds.add(record.getLong("id"));
            }
        }

        // Originals reversed earlier carry e_hadwrittenoff; clearing it lets a later
        // writtenOffVerify select them again.
        QFilter hadWrittenOffFilter = new QFilter("entry.e_hadwrittenoff", "=", true);
        DynamicObject[] hadWrittenOffRecords = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord",
                verifyRecordSelector, new QFilter[]{mianBillIdFilter, hadWrittenOffFilter});


        Set<Long> srcRevBillIds = new HashSet<>(8);
        for (DynamicObject record : hadWrittenOffRecords) {

            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : recordEntry) {
                // Only entries of the requested bills are reset, since a loaded record can also
                // hold other bills' entries; a revbillid of 0 means the entry has no revenue bill.
                if (srcFinBillIds.contains(entry.getLong("billid"))) {
                    entry.set("e_hadwrittenoff", false);
                    long revbillid = entry.getLong("revbillid");
                    if (revbillid != 0) {
                        srcRevBillIds.add(revbillid);
                    }
                }
            }
        }
        // All loaded original records are saved, including entries left unchanged.
        SaveServiceHelper.save(hadWrittenOffRecords);

        if (srcRevBillIds.size() > 0) {
            // Resets hadwrittenoff on the original revenue bills, then runs the valid operation on
            // the same ids.
            updateSrcRevCfmBillStatus(srcRevBillIds);
            // 反校验 已核销
            ValidOperationServiceHelper.valid("ar_revcfmbill", srcRevBillIds.toArray());
        }

        // After writtenOffVerify these ids point at the reversing revenue bills, not the
        // originals, so these are the bills removed below.
        Set<Long> redRevBillIds = Arrays.stream(redRecords).map(record -> record.getDynamicObjectCollection("entry")).flatMap(Collection::stream).filter(entry -> entry.getLong("revbillid") != 0).map(entry -> entry.getLong("revbillid")).collect(Collectors.toSet());

        if (redRevBillIds.size() > 0) {
            OperateOption op = OperateOption.create();
            // The "nochk" variable is passed to the un-audit; its result is checked by
            // OperationHelper.assertResult before the delete runs.
            op.setVariableValue("nochk", "true");
            OperationResult unauditResult = OperationServiceHelper.executeOperate("noprotocolunaudit", "ar_revcfmbill", redRevBillIds.toArray(new Long[0]), op);
            OperationHelper.assertResult(unauditResult);

            OperationServiceHelper.executeOperate("nocheckdel", "ar_revcfmbill", redRevBillIds.toArray(new Long[0]),
                    OperateOption.create());
        }

        // forward=false negates every amount and quantity. Example: a red entry with verifyamt 100
        // moved fconfirmedamt 500 to 600 and funconfirmamt 300 to 200 at write-off; here it adds
        // -100, giving 500 and 300 again.
        disposeSrcBill(Arrays.asList(redRecords), false);

        // 执行自定义控制服务
        ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0063", null, new Object[]{redRecords});

        // 删除核销单
        Set<Long> redRecordIds = Arrays.stream(redRecords).map(record -> record.getLong("id")).filter(id -> !sharedRecordIds.contains(id)).collect(Collectors.toSet());
        // Records that held only requested entries are deleted outright.
        if (!redRecordIds.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", "ar_revcrm_verifyrecord", redRecordIds.toArray(new Long[0]),
                    OperateOption.create());
        }
        // Shared records are reloaded because the copies in redRecords lost their other entries in
        // memory; here only the requested bills' entries are dropped and the rest are saved.
        if (!sharedRecordIds.isEmpty()) {
            DynamicObject[] sharedRecords = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", verifyRecordSelector,
                    new QFilter[]{new QFilter("id", "in", sharedRecordIds)});
            for (DynamicObject record : sharedRecords) {
                record.getDynamicObjectCollection("entry").removeIf(entry -> srcFinBillIds.contains(entry.getLong("billid")));
            }
            SaveServiceHelper.save(sharedRecords);
        }
    }


    /**
     * 更新源收入确认单已核销标识
     *
     * @param srcRevBillIds 收入确认单id
     */
    private void updateSrcRevCfmBillStatus(Set<Long> srcRevBillIds) {

        // Only bills still flagged are loaded and saved, so ids already cleared are skipped.
        DynamicObject[] revcfmBills = BusinessDataServiceHelper.load("ar_revcfmbill", "hadwrittenoff",
                new QFilter[]{new QFilter("id", "in", srcRevBillIds), new QFilter("hadwrittenoff", "=", true)});

        for (DynamicObject revcfmBill : revcfmBills) {
            revcfmBill.set("hadwrittenoff", false);
        }
        SaveServiceHelper.save(revcfmBills);

    }


    /**
     * 更新核销记录上的调整单id
     *
     * @param redVerifyRecords redVerifyRecords
     * @param redRevCfmBills   redRevCfmBills
     */
    private void updateRedVerifyRecordsAdjustRevBillId(List<DynamicObject> redVerifyRecords,
                                                       List<DynamicObject> redRevCfmBills) {
        // Keyed by each reversing bill's sourcebillid, which is the original revenue bill it was
        // pushed from; if two reversing bills share a source, the later one in the list wins.
        Map<Long, RedRevBillInfo> revSrcIdToRedBillMap = new HashMap<>(redRevCfmBills.size());
        for (DynamicObject redRevCfmBill : redRevCfmBills) {
            Long srcBillId = redRevCfmBill.getLong("sourcebillid");
            RedRevBillInfo redRevBillInfo = new RedRevBillInfo();
            redRevBillInfo.id = redRevCfmBill.getLong("id");
            redRevBillInfo.billno = redRevCfmBill.getString("billno");
            revSrcIdToRedBillMap.put(srcBillId, redRevBillInfo);
        }

        for (DynamicObject redRecord : redVerifyRecords) {
            DynamicObjectCollection recordEntry = redRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : recordEntry) {
                // Entries whose revbillid has no reversing bill, including 0, are left unchanged.
                RedRevBillInfo redRevBillInfo = revSrcIdToRedBillMap.get(entry.getLong("revbillid"));
                if (!ObjectUtils.isEmpty(redRevBillInfo)) {
                    entry.set("revbillid", redRevBillInfo.id);
                    entry.set("revbillno", redRevBillInfo.billno);
                }
            }
        }
    }


    /**
     * 生成红色调整金额账单
     *
     * @param redVerifyRecords redVerifyRecords
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    private List<DynamicObject> buildRedAdjustRevBills(List<DynamicObject> redVerifyRecords) {

        // Original revenue bill id to the red record's createtime; if the same bill appears in
        // several red records, the last one visited sets the date.
        Map<Long, Date> srcAdjustRev2BookDateMap = new HashMap<>(8);
        for (DynamicObject redVerifyRecord : redVerifyRecords) {
            Date verifyDate = redVerifyRecord.getDate("createtime");
            DynamicObjectCollection entrys = redVerifyRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long revbillid = entry.getLong("revbillid");
                if (revbillid != 0) {
                    srcAdjustRev2BookDateMap.put(revbillid, verifyDate);
                }
            }
        }

        // With no linked revenue bills this stays empty and the caller skips the id update.
        List<DynamicObject> againstRevCfmBills = new ArrayList<>(srcAdjustRev2BookDateMap.size());

        if (srcAdjustRev2BookDateMap.size() > 0) {
            logger.info("ArRevWrittenOffVerifyService.buildRedAdjustRevBills.revBillIds.size:"
                    + srcAdjustRev2BookDateMap.size());
            RevCfmChargeAgainstService againstService = new RevCfmChargeAgainstService();
            // 获取反冲 金额调整单
            againstRevCfmBills = BOTPHelper.push("ar_revcfmbill", "ar_revcfmbill", "1281716490650811392",
                    new ArrayList(srcAdjustRev2BookDateMap.keySet()));

            // 设置业务日期为核销日期, 单据来源类型 核销
            for (DynamicObject againstRevCfmBill : againstRevCfmBills) {
                // Each reversing bill takes as business date the createtime of the red record that
                // named its source bill, and is marked as coming from verification.
                againstRevCfmBill.set("bizdate", srcAdjustRev2BookDateMap.get(againstRevCfmBill.getLong("sourcebillid")));
                againstRevCfmBill.set("billsrctype", BillSrcTypeEnum.VERIFY.getValue());
            }

            // Submit and audit run before the source-bill handling, on the same list.
            againstService.executeSubmitAndAudit(againstRevCfmBills);
            againstService.executeSourceBillDispose(againstRevCfmBills);
        }

        return againstRevCfmBills;
    }


    /**
     * 更新源核销记录核销状态
     *
     * @param records              records
     * @param hadWrittenOffBillIds 已核销的应收单id
     */
    private void updateSrcVerifyRecordStatus(DynamicObject[] records, List<Long> hadWrittenOffBillIds) {
        // Uses the same test as the selection in writtenOffVerify, so exactly the pushed entries
        // get e_hadwrittenoff. That flag makes later calls skip them.
        for (DynamicObject record : records) {
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : recordEntry) {
                boolean hadwrittenoff = entry.getBoolean("e_hadwrittenoff");
                boolean iswrittenoff = entry.getBoolean("e_iswrittenoff");
                Long billid = isMain ? entry.getLong("billid") : entry.getLong("assbillid");
                if (hadWrittenOffBillIds.contains(billid) && !hadwrittenoff && !iswrittenoff) {
                    entry.set("e_hadwrittenoff", Boolean.TRUE);
                }
            }
        }

        // All loaded records are saved, including ones with no changed entry.
        SaveServiceHelper.save(records);
    }


    /***
     * 处理源账单核销反核销
     *
     * @param redVerifyRecords
     * @param forward
     */
    private void disposeSrcBill(List<DynamicObject> redVerifyRecords, boolean forward) {
        // 主 & 助单据处理参数
        List<DisposeParam> disMainParamList = new ArrayList<>(8);
        // One main and one assistant parameter per red entry, applied to different tables by
        // disposeMainBill and disposeAsstBill.
        List<DisposeParam> disAsstParamList = new ArrayList<>(8);
        // 构建 处理单据参数
        buildDisposeParam(redVerifyRecords, disMainParamList, disAsstParamList, forward);
        // 更新 核销|反核销 主单据
        disposeMainBill(disMainParamList);
        // 更新核销|反核销 助单据
        disposeAsstBill(disAsstParamList);
    }

    /**
     * 构建 处理单据参数
     *
     * @param redVerifyRecords redVerifyRecords
     * @param disMainParamList disMainParamList
     * @param disAsstParamList disAsstParamList
     * @param forward          是否正向核销
     */
    private void buildDisposeParam(List<DynamicObject> redVerifyRecords, List<DisposeParam> disMainParamList,
                                   List<DisposeParam> disAsstParamList, boolean forward) {
        // Each entry yields both parameters, one from its main-side fields and one from its
        // ass-prefixed fields. Reverse mode negates all six values so the same SQL undoes a
        // forward call.
        for (DynamicObject redRecord : redVerifyRecords) {
            DynamicObjectCollection recordEntry = redRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : recordEntry) {
                DisposeParam disposeMainParam = new DisposeParam();
                disposeMainParam.id = entry.getLong("billid");
                disposeMainParam.entryId = entry.getLong("billentryid");
                disposeMainParam.verifyAmt = forward ? entry.getBigDecimal("verifyamt") : entry.getBigDecimal("verifyamt").negate();
                disposeMainParam.verifyQty = forward ? entry.getBigDecimal("verifyqty") : entry.getBigDecimal("verifyqty").negate();
                disposeMainParam.verifyBaseQty = forward ? entry.getBigDecimal("verifybaseqty") : entry.getBigDecimal("verifybaseqty").negate();
                disMainParamList.add(disposeMainParam);

                DisposeParam disposeAsstParam = new DisposeParam();
                disposeAsstParam.id = entry.getLong("assbillid");
                disposeAsstParam.entryId = entry.getLong("assbillentryid");
                disposeAsstParam.verifyAmt = forward ? entry.getBigDecimal("assverifyamt") : entry.getBigDecimal("assverifyamt").negate();
                disposeAsstParam.verifyQty = forward ? entry.getBigDecimal("assverifyqty") : entry.getBigDecimal("assverifyqty").negate();
                disposeAsstParam.verifyBaseQty = forward ? entry.getBigDecimal("assverifybaseqty") : entry.getBigDecimal("assverifybaseqty").negate();
                disAsstParamList.add(disposeAsstParam);
            }
        }
    }

    /**
     * Holds the id and billno of a reversing revenue bill for copying onto red entries.
     */
    static class RedRevBillInfo {
        long id;
        String billno;
    }

    /**
     * Shared by both load paths here and public for callers; any field read from a loaded
     * verification record has to be listed, since loads fetch only these fields.
     */
    public static String getVerifyRecordSelector() {
        List<String> selector = new ArrayList<>(50);
        selector.add("id");
        selector.add("entry.billid");
        selector.add("entry.billentryid");
        selector.add("entry.e_hadwrittenoff");
        selector.add("entry.e_iswrittenoff");
        selector.add("entry.revbillno");
        selector.add("entry.revbillid");
        selector.add("entry.verifyamt");
        selector.add("entry.verifyqty");
        selector.add("entry.verifybaseqty");
        selector.add("entry.assbillid");
        selector.add("entry.assbillentryid");
        selector.add("entry.assverifyamt");
        selector.add("entry.assverifyqty");
        selector.add("entry.assverifybaseqty");

        return String.join(",", selector);
    }

    /**
     * One row update: verifyQty, verifyBaseQty and verifyAmt are each added to the confirmed
     * column and subtracted from the unconfirmed one.
     */
    static class DisposeParam {
        long id;
        long entryId;
        BigDecimal verifyBaseQty;
        BigDecimal verifyQty;
        BigDecimal verifyAmt;
    }


    /**
     * 更新核销主单据 已确认金额数量
     *
     * @param disMainParamList disMainParamList
     */
    private void disposeMainBill(List<DisposeParam> disMainParamList) {
        logger.info("ArRevWrittenOffVerifyService.disposeMainBill start");
        // Empty lists skip the database; otherwise each parameter becomes one batch row on the
        // "fi" route.
        if (disMainParamList.size() > 0) {
            List<Object[]> sqlParams = new ArrayList<>(disMainParamList.size());
            for (DisposeParam disposeParam : disMainParamList) {
                Object[] param = new Object[8];
                param[0] = disposeParam.verifyQty;
                param[1] = disposeParam.verifyQty;
                param[2] = disposeParam.verifyBaseQty;
                param[3] = disposeParam.verifyBaseQty;
                param[4] = disposeParam.verifyAmt;
                param[5] = disposeParam.verifyAmt;
                param[6] = disposeParam.entryId;
                param[7] = disposeParam.id;
                sqlParams.add(param);
            }
            // Placeholders pair up: qty twice, base qty twice, amount twice, then entry id and
            // bill id, matching param[0] to param[7].
            String disposeSql = "update t_ar_finarbillentry set fconfirmedqty =fconfirmedqty + ?,funconfirmqty = funconfirmqty - ?,fconfirmedbaseqty = fconfirmedbaseqty + ?, funconfirmbaseqty = funconfirmbaseqty - ?,fconfirmedamt = fconfirmedamt + ?, funconfirmamt = funconfirmamt - ? where fentryid =? and fid = ?";
            DB.executeBatch(new DBRoute("fi"), disposeSql, sqlParams);
        }
    }


    /**
     * 更新核销助单据 已确认金额数量
     *
     * @param disAstParamList disAstParamList
     */
    private void disposeAsstBill(List<DisposeParam> disAstParamList) {
        logger.info("ArRevWrittenOffVerifyService.disposeAsstBill start");
        // Same pattern as disposeMainBill, on the assistant entry table with its rec and unrec
        // columns.
        if (disAstParamList.size() > 0) {
            List<Object[]> sqlParams = new ArrayList<>(disAstParamList.size());
            for (DisposeParam disposeParam : disAstParamList) {
                Object[] param = new Object[8];
                param[0] = disposeParam.verifyQty;
                param[1] = disposeParam.verifyQty;
                param[2] = disposeParam.verifyBaseQty;
                param[3] = disposeParam.verifyBaseQty;
                param[4] = disposeParam.verifyAmt;
                param[5] = disposeParam.verifyAmt;
                param[6] = disposeParam.entryId;
                param[7] = disposeParam.id;
                sqlParams.add(param);
            }
            // Rows match on both fentryid and fid, so an entry id under a different bill id is not
            // updated.
            String disposeSql = "update t_ar_revcfmbillentry set frecqty =frecqty + ?,funrecqty = funrecqty - ?,frecbaseqty = frecbaseqty + ?, funrecbaseqty = funrecbaseqty - ?,frecamt = frecamt + ?, funrecamt = funrecamt - ? where fentryid =? and fid =?";
            DB.executeBatch(new DBRoute("fi"), disposeSql, sqlParams);
        }
    }


}
