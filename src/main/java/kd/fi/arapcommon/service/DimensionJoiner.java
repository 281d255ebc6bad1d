/*
 * Builds lookup keys as the cartesian product of several dimensions' values: each key is a fixed
 * prefix followed by one value from every dimension, in the order the dimensions were added.
 * Callers add each dimension's values with addDimensionValue and then call join. join leaves the
 * stored dimensions untouched, so it can be called again. main only prints sample joins and times
 * 10000 joins of three two-value dimensions.
 */
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DimensionJoiner {

    /**
     * key的前缀
     */
    private static final String DIMENSION_PREIX = "dimensionPrefix";

    /**
     * 查询的动态维度值
     */
    private final List<String[]> dimensionValues = new ArrayList<>(8);

    /**
     * 添加一个查询维度值
     *
     * @param aDimensionValue 单个维度值，各元素将与其他维度的值组合
     */
    public void addDimensionValue(String[] aDimensionValue) {
        dimensionValues.add(aDimensionValue);
    }

    /**
     * 组合查询key
     *
     * @return 查询key
     */
    public List<String> join() {
        // Holds the keys built so far, while remainSBList keeps the previous dimension's keys as
        // resultSBList is rebuilt.
        List<StringBuilder> resultSBList = new ArrayList<>(8);

        // With no dimensions the bare prefix is the single key.
        if (dimensionValues.size() == 0) {
            resultSBList.add(new StringBuilder(DIMENSION_PREIX));
        } else {
            List<StringBuilder> remainSBList = new ArrayList<>(8);
            boolean first = true;

            for (String[] dimensionValue : dimensionValues) {
                // The first dimension seeds one key per value.
                if (first) {
                    for (String splitValue : dimensionValue) {
                        resultSBList.add(new StringBuilder(DIMENSION_PREIX).append(splitValue));
                    }
                } else {
                    // Each previous key is extended by each value of this dimension; e.g. keys A1
                    // and A2 with values B1 and B2 give A1B1, A1B2, A2B1 and A2B2 after the
                    // prefix. A dimension with an empty array leaves no keys, and every later step
                    // stays empty.
                    resultSBList.clear();
                    for (StringBuilder remainSB : remainSBList) {
                        for (String splitValue : dimensionValue) {
                            resultSBList.add(new StringBuilder(remainSB).append(splitValue));
                        }
                    }
                    remainSBList.clear();
                }

                // Keeps the keys just built so the next dimension extends them.
                remainSBList.addAll(resultSBList);
                first = false;
            }

            remainSBList.clear();
        }

        // Parts are appended without a separator, so A then 1B1 gives the same key as A1 then B1.
        return resultSBList.stream().map(StringBuilder::toString).collect(Collectors.toList());
    }

    public static void main(String[] args) {
        dataTest();
    }


    /**
     * Prints the keys for one- to three-dimension cases; e.g. case 2-2 prints dimensionPrefixA1B1,
     * dimensionPrefixA1B2, dimensionPrefixA2B1 and dimensionPrefixA2B2. It then times 10000 joins
     * of three two-value dimensions.
     */
    private static void dataTest() {
        DimensionJoiner joiner = new DimensionJoiner();
        joiner.addDimensionValue(new String[]{"A"});
        print(joiner, "1");

        DimensionJoiner joiner1_1 = new DimensionJoiner();
        joiner1_1.addDimensionValue(new String[]{"A"});
        joiner1_1.addDimensionValue(new String[]{"B"});
        print(joiner1_1, "1-1");

        DimensionJoiner joiner1_2 = new DimensionJoiner();
        joiner1_2.addDimensionValue(new String[]{"A"});
        joiner1_2.addDimensionValue(new String[]{"B1", "B2"});
        print(joiner1_2, "1-2");

        DimensionJoiner joiner2_1 = new DimensionJoiner();
        joiner2_1.addDimensionValue(new String[]{"A1", "A2"});
        joiner2_1.addDimensionValue(new String[]{"B1"});
        print(joiner2_1, "2-1");

        DimensionJoiner joiner2_2 = new DimensionJoiner();
        joiner2_2.addDimensionValue(new String[]{"A1", "A2"});
        joiner2_2.addDimensionValue(new String[]{"B1", "B2"});
        print(joiner2_2, "2-2");

        DimensionJoiner joiner1_2_2 = new DimensionJoiner();
        joiner1_2_2.addDimensionValue(new String[]{"A1"});
        joiner1_2_2.addDimensionValue(new String[]{"B1", "B2"});
        joiner1_2_2.addDimensionValue(new String[]{"C1", "C2"});
        print(joiner1_2_2, "1-2-2");

        DimensionJoiner joiner2_1_2 = new DimensionJoiner();
        joiner2_1_2.addDimensionValue(new String[]{"A1", "A2"});
        joiner2_1_2.addDimensionValue(new String[]{"B1"});
        joiner2_1_2.addDimensionValue(new String[]{"C1", "C2"});
        print(joiner2_1_2, "2-1-2");

        DimensionJoiner joiner2_2_2 = new DimensionJoiner();
        joiner2_2_2.addDimensionValue(new String[]{"A1", "A2"});
        joiner2_2_2.addDimensionValue(new String[]{"B1", "B2"});
        joiner2_2_2.addDimensionValue(new String[]{"C1", "C2"});
        print(joiner2_2_2, "2-2-2");


        System.out.println("begin");
        long begin = System.currentTimeMillis();
        for (int i = 0; i < 10000; i++) {

            DimensionJoiner join2_2_2 = new DimensionJoiner();
            join2_2_2.addDimensionValue(new String[]{"A1", "A2"});
            join2_2_2.addDimensionValue(new String[]{"B1", "B2"});
            join2_2_2.addDimensionValue(new String[]{"C1", "C2"});
            join2_2_2.join();
        }
        long end = System.currentTimeMillis();

        System.out.println("time ms:" + (end - begin));
    }

    private static void print(DimensionJoiner joiner, String joinName) {
        List<String> result = joiner.join();
        System.out.println(joinName + ":" + result);
    }

}
