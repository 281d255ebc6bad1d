/*
 * Fills rows in collection order for AbstractEntryWriteBacker, relying on every row having just
 * been reset so that its unwritten amount equals its price-tax total.
 */
package kd.fi.arapcommon.service.writeback.base;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 处理逻辑如下：
 * 1、待回写金额与价税合计总额符号相同时，按分录顺序依次回写，每行最多回写其未回写金额。
 * 2、按顺序回写后仍有剩余金额，则全部回写到最后一条分录。
 * 3、符号不同时，全部回写到第一条分录。
 */
public class OrdinalEntryWriteBacker extends AbstractEntryWriteBacker {

    @Override
    protected void doWriteBack(DynamicObject finBill, DynamicObjectCollection writeBackEntries, BigDecimal entryPriceTaxTotalAmt, BigDecimal needWriteBackAmt, WriteBackCallBack writeBackCallBack) {

        if (needWriteBackAmt.signum() == entryPriceTaxTotalAmt.signum()) {

            for (DynamicObject writeBackEntry : writeBackEntries) {
                BigDecimal entryUnWriteBackAmt = writeBackEntry.getBigDecimal(entryUnWriteBackKey);

                // direction carries the target's sign, so the row amount, taken as the smaller
                // absolute value, keeps that sign. Example: rows 60 and 40, target 70: row 1 takes
                // 60 and finishes, leaving 10; row 2 takes 10, keeps 30 open and gets
                // writeBacking.
                BigDecimal direction = new BigDecimal(needWriteBackAmt.signum());
                BigDecimal curWriteBackAmt = (
                        ( entryUnWriteBackAmt.abs().compareTo(needWriteBackAmt.abs()) >= 0) ?
                                needWriteBackAmt.abs() : entryUnWriteBackAmt.abs()).multiply(direction);

                //减少未写回额，增加已写回额
                reduceAmount(writeBackEntry, entryUnWriteBackKey, curWriteBackAmt);
                increaseAmount(writeBackEntry, entryWriteBackKey, curWriteBackAmt);


                if (writeBackEntry.getBigDecimal(entryUnWriteBackKey).compareTo(BigDecimal.ZERO) == 0) {
                    writeBackCallBack.writeBackFinish(writeBackEntry);
                } else {
                    writeBackCallBack.writeBacking(finBill, writeBackEntry);
                }

                needWriteBackAmt = needWriteBackAmt.subtract(curWriteBackAmt);

                // Stopping at zero leaves later rows in the initial state the callback has already
                // reported.
                if (needWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
            }

            // Reached only when the target exceeds the summed open amounts; for example, a target
            // of 120 on rows of 60 and 40 puts 20 extra on the last row, driving its unwritten
            // amount to -20.
            if (needWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                DynamicObject writeBackEntry = writeBackEntries.get(writeBackEntries.size() - 1);

                //减少未写回额，增加已写回额
                reduceAmount(writeBackEntry, entryUnWriteBackKey, needWriteBackAmt);
                increaseAmount(writeBackEntry, entryWriteBackKey, needWriteBackAmt);

                writeBackCallBack.writeBacking(finBill, writeBackEntry);
            }
        } else {
            //符号不同，全部回写到第一条分录
            DynamicObject writeBackEntry = writeBackEntries.get(0);

            //减少未写回额，增加已写回额
            reduceAmount(writeBackEntry, entryUnWriteBackKey, needWriteBackAmt);
            // A target of zero against a nonzero total also lands here and writes 0 to the first
            // row; an empty collection reaching this branch makes get(0) throw.
            increaseAmount(writeBackEntry, entryWriteBackKey, needWriteBackAmt);

            writeBackCallBack.writeBacking(finBill, writeBackEntry);
        }
    }
}
