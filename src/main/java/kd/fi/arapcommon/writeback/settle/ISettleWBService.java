package kd.fi.arapcommon.writeback.settle;

import java.util.List;

import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 核销（结算）回写服务：把核销记录的金额回写到单据及其分录
 */
public interface ISettleWBService {

    /**
     * 按核销记录回写单据
     *
     * @param recordVOList 核销记录VO列表
     * @param scheme 核销方案（核销或反核销等）
     */
    void writeBack(List<SettleRecordVO> recordVOList, SettleSchemeVO scheme);

    /**
     * 按辅助维度的核销记录回写单据
     *
     * @param entryVOList 辅助核销记录VO列表
     * @param scheme 核销方案
     */
    void writeBackAsst(List<SettleRecordEntryVO> entryVOList, SettleSchemeVO scheme);
}
