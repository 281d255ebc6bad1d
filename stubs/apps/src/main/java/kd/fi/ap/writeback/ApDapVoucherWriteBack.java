/*
 * Stand-in for the AP application (see README.md): its voucher write-back, the concrete side of
 * AbstractDapVoucherWriteBack.
 */
package kd.fi.ap.writeback;

import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * What the accounting platform calls for AP bills after their vouchers were made or deleted: the voucher
 * numbers and status of {@link AbstractDapVoucherWriteBack}, with nothing of its own.
 */
public class ApDapVoucherWriteBack extends AbstractDapVoucherWriteBack {
}
