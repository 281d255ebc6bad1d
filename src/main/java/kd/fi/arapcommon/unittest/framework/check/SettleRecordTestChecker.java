/*
 * Checks settle records between main and asst bills: that they exist, that each header total
 * matches the sum of its rows in absolute value, and that the journals pushed from each record
 * carry the negated settle amounts. The id-based entry point loads the records through
 * SettleRecordTestHelper and passes them to the array-based one. That method checks the amounts of
 * all records first and then the journals record by record. checkJournal maps the record's settle
 * relation to an SrPushJournalSetting, which names the journal entity and amount fields for each
 * side. loadJournals finds the journals by source bill id and source entry id.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.journal.JournalAmountType;
import kd.fi.arapcommon.journal.convert.SrPushJournalSetting;
import kd.fi.arapcommon.journal.convert.SrPushJournalSettingFactory;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

/**
 * 结算记录校验类：结算金额与分录合计一致，结算记录按结算关系生成了流水。
 * Amounts are compared with compareTo, so scale is ignored.
 */
public class SettleRecordTestChecker {

    /**
     * 主方、辅方单据之间须存在结算记录，且各结算记录金额与流水正确
     */
    public static void checkSettleAmtAndJournal(Long[] mainBillIds, Long[] asstBillIds, boolean isAr) {
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainBillIds, asstBillIds, isAr);
        // An empty result fails here with a message before any record is read.
        KDAssert.assertEquals("没有查到对应的结算记录", true, settleRecords.length > 0);
        checkSettleAmtAndJournal(settleRecords);
    }

    /**
     * 校验各结算记录金额与流水
     */
    public static void checkSettleAmtAndJournal(DynamicObject[] settleRecords) {
        // Every record's amounts are checked before any journal is queried, so a wrong total fails
        // ahead of the journal loads.
        checkSettleAmt(settleRecords);
        for (DynamicObject settleRecord : settleRecords) {
            checkJournal(settleRecord);
        }
    }

    /**
     * 校验结算记录金额：须有结算记录；每条记录表头本次结算金额（含折本）的绝对值等于分录本次结算金额合计的绝对值。
     * Absolute values are compared because the asst side carries the opposite sign in self
     * settlements, for example a payable of 100 against a red payable of -100.
     */
    public static void checkSettleAmt(DynamicObject[] settleRecords) {
        KDAssert.assertEquals("没有查到对应的结算记录", true, settleRecords.length > 0);
        for (DynamicObject settleRecord : settleRecords) {
            // The sums restart for each record; a record with no rows sums to zero and passes only
            // if its totals are zero as well.
            BigDecimal settleAmtSum = BigDecimal.ZERO;
            BigDecimal localSettleAmtSum = BigDecimal.ZERO;
            for (DynamicObject row : settleRecord.getDynamicObjectCollection("entry")) {
                settleAmtSum = settleAmtSum.add(row.getBigDecimal("settleamt"));
                localSettleAmtSum = localSettleAmtSum.add(row.getBigDecimal("localsettleamt"));
            }
            String billNo = settleRecord.getString("billno");
            BigDecimal totalSettleAmt = settleRecord.getBigDecimal("totalsettleamt");
            BigDecimal localTotalSettleAmt = settleRecord.getBigDecimal("localtotalsettleamt");
            // Example: a total of 100 with rows of -60 and -40 sums to -100, and both absolute
            // values are 100, so it passes; rows of 60 and -40 sum to 20 and fail.
            KDAssert.assertEquals(String.format("结算记录[%s]本次结算金额[%s]与分录合计[%s]不一致", billNo, totalSettleAmt, settleAmtSum),
                    0, totalSettleAmt.abs().compareTo(settleAmtSum.abs()));
            KDAssert.assertEquals(String.format("结算记录[%s]本次结算金额折本币[%s]与分录合计[%s]不一致", billNo, localTotalSettleAmt, localSettleAmtSum),
                    0, localTotalSettleAmt.abs().compareTo(localSettleAmtSum.abs()));
        }
    }

    /**
     * 主方、辅方单据之间不存在结算记录（如反结算、删除下游单据后）
     */
    public static void checkNotExist(Long[] mainBillIds, Long[] asstBillIds, boolean isAr) {
        boolean exists = SettleRecordTestHelper.exists(mainBillIds, asstBillIds, isAr);
        KDAssert.assertEquals("对应的结算记录没有删除", false, exists);
    }

    /**
     * The journals of a settle record follow its settle relation: one for the main side with the negated
     * total, one per entry row for the asst side with the negated row amount, in the journal type and amount
     * fields the relation's setting names; a side without a journal type has no journal.
     */
    private static void checkJournal(DynamicObject settleRecord) {
        String relation = settleRecord.getString("settlerelation");
        SettleRelationEnum settleRelation = null;
        // An unrecognised code leaves settleRelation null, which the assertion below reports
        // together with the code.
        for (SettleRelationEnum value : SettleRelationEnum.values()) {
            if (value.getValue().equals(relation)) {
                settleRelation = value;
            }
        }
        String billNo = settleRecord.getString("billno");
        KDAssert.assertNotNull(String.format("结算记录[%s]的结算关系[%s]无法识别", billNo, relation), settleRelation);
        // The setting gives the journal type and amount fields for each side, and either side may
        // be null.
        SrPushJournalSetting setting = SrPushJournalSettingFactory.getSetting(settleRelation);

        JournalAmountType mainType = setting.getMainAmountType();
        if (mainType != null) {
            // An entry id of 0 selects the main-side journal, because loadJournals keeps only
            // journals whose sourceentryid matches.
            DynamicObject[] journals = loadJournals(mainType, settleRecord.getLong("id"), 0L);
            // Exactly one journal is required, so both a missing journal and a duplicate fail with
            // this message.
            KDAssert.assertEquals(String.format("结算记录[%s]没有生成主方流水", billNo), 1, journals.length);
            assertJournalAmt(billNo + "主方", journals[0], mainType, settleRecord.getBigDecimal("totalsettleamt"),
                    settleRecord.getBigDecimal("localtotalsettleamt"));
        }
        JournalAmountType asstType = setting.getAsstAmountType();
        if (asstType != null) {
            DynamicObjectCollection entry = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // Each entry row needs its own journal, keyed by the row id, checked against that
                // row's amounts.
                DynamicObject[] journals = loadJournals(asstType, settleRecord.getLong("id"), row.getLong("id"));
                KDAssert.assertEquals(String.format("结算记录[%s]分录没有生成辅方流水", billNo), 1, journals.length);
                assertJournalAmt(billNo + "辅方", journals[0], asstType, row.getBigDecimal("settleamt"), row.getBigDecimal("localsettleamt"));
            }
        }
    }

    private static DynamicObject[] loadJournals(JournalAmountType type, long settleRecordId, long entryId) {
        // Only the id, the source entry and this journal type's two amount fields are loaded,
        // which are the fields assertJournalAmt reads.
        String selector = "id,sourceentryid," + type.getAmtKey() + "," + type.getLocalAmtKey();
        // All journals of the record are loaded by sourcebillid, then narrowed in memory to the
        // requested entry id.
        DynamicObject[] journals = BusinessDataServiceHelper.load(type.getJournalType(), selector,
                new QFilter[]{new QFilter("sourcebillid", "=", settleRecordId)});
        // The main journal has no source entry (0); an asst journal names its settle record row.
        return Arrays.stream(journals).filter(journal -> journal.getLong("sourceentryid") == entryId)
                .toArray(DynamicObject[]::new);
    }

    private static void assertJournalAmt(String message, DynamicObject journal, JournalAmountType type,
                                         BigDecimal settleAmt, BigDecimal localSettleAmt) {
        BigDecimal amt = journal.getBigDecimal(type.getAmtKey());
        BigDecimal localAmt = journal.getBigDecimal(type.getLocalAmtKey());
        // The journal must hold the negated settle amount: a settle amount of 100 expects -100,
        // and compareTo ignores scale.
        KDAssert.assertEquals(String.format("%s流水金额[%s]与结算金额[%s]不一致", message, amt, settleAmt), 0, amt.compareTo(settleAmt.negate()));
        KDAssert.assertEquals(String.format("%s流水金额折本币[%s]与结算金额折本币[%s]不一致", message, localAmt, localSettleAmt),
                0, localAmt.compareTo(localSettleAmt.negate()));
    }
}
