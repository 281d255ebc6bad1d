/*
 * Settlement write-back contract: a writer is set up by initParam, then applied to main-side
 * settle records or to assistant-side settle record entries.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.util.List;

import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 结算回写
 *
 */
public interface ISettleWriteBacker {
    void initParam(SettleWriteBackerParam param);

    void writeBackAsMain(List<SettleRecordVO> settleRecordVOList);

    void writeBackAsAsst(List<SettleRecordEntryVO> settleRecordEntryVOList);
}
