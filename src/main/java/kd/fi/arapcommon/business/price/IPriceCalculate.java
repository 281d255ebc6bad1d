package kd.fi.arapcommon.business.price;

/**
 * 价格/金额计算器：calculate() 按构造时传入的数值计算，结果由各实现类的取值方法读取
 */
public interface IPriceCalculate {

    /**
     * 执行计算
     */
    void calculate();
}
