/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A series of a pie chart: its name, values, radius and display properties.
 */
public class PieSeries {

    private final String name;
    private ItemValue[] data = new ItemValue[0];
    private String innerRadius;
    private String outerRadius;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data == null ? new ItemValue[0] : data;
    }

    public void setRadius(String inner, String outer) {
        this.innerRadius = inner;
        this.outerRadius = outer;
    }

    public String getInnerRadius() {
        return innerRadius;
    }

    public String getOuterRadius() {
        return outerRadius;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
