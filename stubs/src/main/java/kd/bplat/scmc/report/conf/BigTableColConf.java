/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.conf;

/**
 * A column of a report's wide table (the rows every source block delivers): its key and calc
 * type: "A" a dimension (shown key column), "B" a quantity or amount (summed when rows group),
 * anything else an attribute.
 */
public class BigTableColConf {

    private String col;
    private String calType;

    public BigTableColConf() {
    }

    public BigTableColConf(String col, String calType) {
        this.col = col;
        this.calType = calType;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }
}
