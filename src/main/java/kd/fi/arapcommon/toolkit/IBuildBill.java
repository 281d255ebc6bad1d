package kd.fi.arapcommon.toolkit;

/**
 * 单据构建器：按单据标识构建应收应付单据的工具实现（由 {@link BuildBillFactory} 按实体标识创建，
 * 实现类需提供以实体标识为参数的公共构造器）
 */
public interface IBuildBill {
}
