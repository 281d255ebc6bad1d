/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * A pie chart: its series and title and legend properties; refresh marks it drawn.
 */
public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();
    private final Map<String, Object> titleProps = new LinkedHashMap<>();
    private final Map<String, Object> legendProps = new LinkedHashMap<>();
    private int refreshCount;

    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    public void clearData() {
        series.clear();
    }

    public void setTitlePropValue(String key, Object value) {
        titleProps.put(key, value);
    }

    public void setLegendPropValue(String key, Object value) {
        legendProps.put(key, value);
    }

    public Map<String, Object> getTitleProps() {
        return titleProps;
    }

    public Map<String, Object> getLegendProps() {
        return legendProps;
    }

    public void refresh() {
        refreshCount++;
    }

    /** How often the chart was drawn. */
    public int getRefreshCount() {
        return refreshCount;
    }
}
