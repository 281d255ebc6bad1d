/*
 * Checks receivable or payable bills flagged as reversals before they are saved. It keeps only the
 * flagged bills, then runs batch queries on the same entity for three things: saved reversal bills
 * that point at the same source bills, the status of those source bills, and liquidation bills not
 * in status "D" whose entries reference them. Each flagged bill then gets an error if its source
 * is not in status "C", is already reversed by another saved bill, or was already liquidated. The
 * ids of the saved reversal bills are appended to the list passed to the constructor. Last, each
 * bill's book date is compared with its business date, its source bill's book date and its org's
 * close-account current date.
 */
package kd.fi.arapcommon.validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收单、应付单冲销单校验器
 *
 */
public class WriteOffBillValidator extends AbstractValidator {

    /**
     * 保存冲销单id
     */
    private List<Long> writeOffBillPks;

    /**
     * The list is shared with the caller and filled by validate() through addAll, so it must be
     * non-null and mutable.
     */
    public WriteOffBillValidator(List<Long> writeOffBillPks) {
        this.writeOffBillPks = writeOffBillPks;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // The entity name is read from the first entity and used for every query, so the batch
        // must be non-empty and all of one entity type.
        String entityKey = datas[0].getDataEntity().getDataEntityType().getName();
        boolean isAr = "ar_finarbill".equals(entityKey);

        List<ExtendedDataEntity> writtenOffDataEntities = Stream.of(datas)
            .filter(data -> data.getDataEntity().getBoolean("iswrittenoff")).collect(
                Collectors.toList());
        // If no bill is flagged iswrittenoff, the method returns before running any query or
        // filling writeOffBillPks.
        if (writtenOffDataEntities.size() == 0) {
            return;
        }
        List<DynamicObject> writtenOffBills = writtenOffDataEntities.stream().map(ExtendedDataEntity::getDataEntity)
            .collect(Collectors.toList());
        // 冲销单来源单据id
        List<String> srcBillIds = writtenOffBills.stream()
            .map(writtenOffBill -> writtenOffBill.getString("sourcebillid")).collect(Collectors.toList());
        // Every flagged bill must carry a numeric sourcebillid; Long.parseLong throws here for a
        // non-numeric value, before the per-bill try/catch below is reached.
        long[] srcBillIdArray = srcBillIds.stream().mapToLong(Long::parseLong).toArray();
        // 查询保存的冲销单
        QFilter qf = new QFilter("iswrittenoff", "=", true);
        // For "ar_finarbill" the filter compares against the string ids, otherwise against the
        // parsed longs, which matches how writtenOffBillBookDateValidator reads sourcebillid for
        // each entity.
        qf.and(new QFilter("sourcebillid", "in", isAr ? srcBillIds : srcBillIdArray));
        // Bills being validated that were saved earlier also appear in this result, which is why
        // the duplicate check below excludes a bill's own id.
        DynamicObjectCollection writeOffBills = QueryServiceHelper
            .query(entityKey, "id,billno,sourcebillid,billstatus", new QFilter[] {qf});
        // 查询被冲销单
        DynamicObjectCollection nonAuditSrcBills =
            QueryServiceHelper.query(entityKey, "id,billno,billstatus", new QFilter[] {new QFilter("id",
                "in", srcBillIdArray)});
        // Keys are source bill ids and values are bill numbers, kept only for source bills that
        // fail the status check, so a hit means "not audited".
        Map<Long, String> nonAuditSrcBillNos = new HashMap<>(16);
        // 获取非审核态的源单单号
        for (DynamicObject srcBill : nonAuditSrcBills) {
            // Any status other than "C", including an empty one, counts as not audited.
            if (!"C".equals(srcBill.getString("billstatus"))) {
                nonAuditSrcBillNos.put(srcBill.getLong("id"), srcBill.getString("billno"));
            }
        }
        // 获取冲销单来源单据id
        List<Long> sourceBillIds = writeOffBills.stream()
            .map(writeOffBill -> writeOffBill.getLong("sourcebillid")).collect(Collectors.toList());
        // 获取冲销单id
        List<Long> writeOffIds = writeOffBills.stream().map(writeOffBill -> writeOffBill.getLong("id"))
            .collect(Collectors.toList());

        // 判断源单是否已存在清理单
        QFilter qFilter = new QFilter("entryentity.sourcebillid", "in", srcBillIdArray);
        // Liquidation bills in status "D" are ignored, so only the remaining ones block a
        // reversal.
        qFilter.and("billstatus", "!=", "D");
        String liquidationKey = isAr ? "ar_liquidation" : "ap_liquidation";
        DynamicObjectCollection liquidationBills =
            QueryServiceHelper.query(liquidationKey, "entryentity.sourcebillid", new QFilter[] {qFilter});
        // The set holds each source id that appears in at least one liquidation entry, giving
        // constant-time lookups in the loop.
        Set<Long> liquidationSourceBillIds = liquidationBills.stream()
            .map(li -> li.getLong("entryentity.sourcebillid"))
            .collect(Collectors.toSet());

        // 校验
        for (ExtendedDataEntity writtenOffDataEntity : writtenOffDataEntities) {
            DynamicObject finBill = writtenOffDataEntity.getDataEntity();
            // If reading sourcebillid throws KDBizException, an error is recorded and srcBillId
            // stays null, so the checks below run with null for that bill.
            Long srcBillId = null;
            try {
                srcBillId = finBill.getLong("sourcebillid");
            } catch (KDBizException exp) {
                this.addErrorMessage(writtenOffDataEntity,
                    ResManager.loadKDString("请检查单据转换关系中的源单ID。", "WriteOffBillValidator_0", "fi-arapcommon"));
            }
            // 是否满足被冲销单单据态为审核
            if (nonAuditSrcBillNos.get(srcBillId) != null) {
                this.addErrorMessage(writtenOffDataEntity, ResManager
                    .loadKDString("被冲销的单据“%s”不是审核态，不能冲销。", "WriteOffBillValidator_1", "fi-arapcommon",
                        nonAuditSrcBillNos.get(srcBillId)));
            }
            // 是否满足已存在冲销单
            if (sourceBillIds.contains(srcBillId) && !writeOffIds.contains(finBill.getLong("id"))) {
                this.addErrorMessage(writtenOffDataEntity,
                    ResManager.loadKDString("单据已经冲销，无法保存。", "WriteOffBillValidator_2", "fi-arapcommon"));
            }
            // 是否已经过清理
            if (liquidationSourceBillIds.contains(srcBillId)) {
                this.addErrorMessage(writtenOffDataEntity,
                    ResManager.loadKDString("单据已进行过清理，无法冲销。", "WriteOffBillValidator_3", "fi-arapcommon"));
            }
        }
        // 填充保存冲销单id
        writeOffBillPks.addAll(writeOffIds);

        // 校验冲销单记账日期不小于源单记账日期&业务日期
        writtenOffBillBookDateValidator(writtenOffDataEntities, srcBillIdArray, entityKey);
    }

    /**
     * 校验冲销单记账日期不小于源单记账日期&业务日期
     * 
     * @param writtenOffDataEntities 冲销单列表
     * @param sourcebillIds 冲销单对应的源单id
     */
    private void writtenOffBillBookDateValidator(List<ExtendedDataEntity> writtenOffDataEntities,
        long[] sourcebillIds, String entityKey) {

        // 根据源单id获取源单记账日期
        DynamicObjectCollection sourceBills =
            QueryServiceHelper.query(entityKey, "id,bookdate,org", new QFilter[] {
                new QFilter("id", "in", sourcebillIds)});

        // 记录源单ID及其对应的记账日期
        Map<Long, Date> srcBillBookDateMap = new HashMap<>(64);
        // Orgs are taken from the source bills, and the current date is looked up once for each of
        // these orgs.
        Set<Long> orgIds = new HashSet<>(sourceBills.size());
        Map<Long, Date> currentDateMap = new HashMap<>(64);
        for (DynamicObject sourceBill : sourceBills) {
            srcBillBookDateMap.put(sourceBill.getLong("id"), sourceBill.getDate("bookdate"));
            orgIds.add(sourceBill.getLong("org"));
        }

        // 获取组织的系统当前日期
        String closeAccountEntity = "ap_finapbill".equals(entityKey) ? 
                "ap_closeaccount" : "ar_closeaccount";
        // "ap_closeaccount" is used only for "ap_finapbill"; every other entity reads
        // "ar_closeaccount".
        DynamicObjectCollection closeAccounts = QueryServiceHelper.query(closeAccountEntity,
                "org,currentdate", new QFilter[] {
                        new QFilter("org", "in", orgIds) });
        // If an org has several close-account rows, each put overwrites the previous one, so the
        // last row returned wins.
        closeAccounts.stream().forEach(closeAccount -> {
            Date date = currentDateMap.put(closeAccount.getLong("org"),
                    closeAccount.getDate("currentdate"));
        });

        // 遍历冲销单校验
        for (ExtendedDataEntity writtenOffDataEntity : writtenOffDataEntities) {
            DynamicObject writtenOffBill = writtenOffDataEntity.getDataEntity();
            // 获取冲销单记账日期
            Date writtenOffBillBookDate = writtenOffBill.getDate("bookdate");
            // 获取冲销单业务日期
            Date writtenOffBillBizdate = writtenOffBill.getDate("bizdate");
            // The lookup uses the reversal bill's own org, so if that org is not among the source
            // bills' orgs the result is null and the current-date check is skipped.
            Date currentDate = currentDateMap.get(
                    writtenOffBill.getLong("org.id"));
            // 获取冲销单对应的源单id
            long sourceBillId = "ar_finarbill".equals(entityKey) 
                    ? Long.parseLong(writtenOffBill.getString("sourcebillid")) : 
                        writtenOffBill.getLong("sourcebillid");

            // 获取源单记账日期
            Date sourceBillBookDate = srcBillBookDateMap.get(sourceBillId);

            // 记账日期格式
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // 冲销单记账日期<冲销日期校验
            if (Objects.isNull(writtenOffBillBookDate) ||
                    writtenOffBillBookDate.before(writtenOffBillBizdate)) {
                // A missing book date is shown as an empty string, and the bill still fails.
                String message = writtenOffBillBookDate == null ? "" :
                        simpleDateFormat.format(writtenOffBillBookDate);
                // 当前记账日期小于冲销日期，无法冲销。
                this.addErrorMessage(writtenOffDataEntity,
                        String.format(ResManager.loadKDString("当前记账日期“%1$s”小于冲销日期“%2$s”，"
                                        + "冲销失败，请修改记账日期。",
                                "WriteOffBillValidator_4", "fi-arapcommon"), message,
                                simpleDateFormat.format(writtenOffBillBizdate)));
                // Each failed date check ends with continue, so a bill gets at most one date
                // error.
                continue;
            }

            if (Objects.nonNull(sourceBillBookDate)) {
                try {
                    // Formatting to yyyy-MM-dd and parsing back drops the time of day, so a
                    // reversal booked earlier on the same day as its source bill is not rejected.
                    sourceBillBookDate = simpleDateFormat.parse(simpleDateFormat.format(sourceBillBookDate));
                    // The truncated book date is also used in the current-date check below, but
                    // only when a source book date was found; currentDate itself is never
                    // truncated.
                    writtenOffBillBookDate = simpleDateFormat.parse(simpleDateFormat.format(writtenOffBillBookDate));
                } catch (ParseException e) {
                    // A parse failure records its own error and skips the remaining date checks
                    // for this bill.
                    this.addErrorMessage(writtenOffDataEntity,
                        ResManager.loadKDString("记账日期格式有误。", "WriteOffBillValidator_5", "fi-arapcommon"));
                    continue;
                }
                // 冲销单记账日期<源单记账日期校验
                if (writtenOffBillBookDate.before(sourceBillBookDate)) {
                    this.addErrorMessage(writtenOffDataEntity, String.format(ResManager.loadKDString(
                        "当前记账日期“%1$s”小于源单记账日期“%2$s”，冲销失败，请修改记账日期。", "WriteOffBillValidator_6",
                        "fi-arapcommon"), simpleDateFormat.format(writtenOffBillBookDate),
                        simpleDateFormat.format(sourceBillBookDate)));
                    continue;
                }
            }

            //冲销单记账日期<系统当前日期
            if (Objects.nonNull(currentDate) &&
                    writtenOffBillBookDate.before(currentDate)) {
                // No error is raised when the bill's org has no close-account current date.
                this.addErrorMessage(writtenOffDataEntity,
                        String.format(ResManager.loadKDString("当前记账日期“%1$s”小于系统当前日期“%2$s”，"
                                        + "冲销失败，请修改记账日期。",
                                "WriteOffBillValidator_7", "fi-arapcommon"),
                                simpleDateFormat.format(writtenOffBillBookDate),
                                simpleDateFormat.format(currentDate)));
            }

        }

    }
}
