package kd.fi.arapcommon.service.settle.settlerecord;

import java.util.List;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 根据匹配的券、单，生成自动核销记录接口
 *
 */
public interface ISettleRecordBuilder {

    /**
     * 初始化构造参数
     *
     * @param param
     */
    void initParam(SettleRecordBuildParam param);

    /**
     * @param mainList
     * @param asstList
     * @return 核销记录单List
     */
    List<SettleRecordVO> build(List<BillSettleVO> mainList, List<BillSettleVO> asstList);

}
