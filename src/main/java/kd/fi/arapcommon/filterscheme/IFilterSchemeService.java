package kd.fi.arapcommon.filterscheme;

/**
 * 方案场景相关按钮操作抽象
 */
public interface IFilterSchemeService {

    /**
     * 新增
     */
    void add();

    /**
     * 保存
     */
    void save();

    /**
     * 删除
     */
    void delete();

    /**
     * 设为默认
     */
    void setDefault();

    /**
     * 取消默认
     */
    void cancelDefault();
}
