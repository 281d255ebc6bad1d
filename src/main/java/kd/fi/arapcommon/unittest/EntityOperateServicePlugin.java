/*
 * Builds a spreadsheet that lists every operation defined on the enabled entity designs of the
 * business apps named in appList. A SQL query on the sys.meta route selects those designs with
 * zh_CN app and entity names. Each row's number is then resolved to full entity metadata, and each
 * operation on its root entity becomes one nine-column row. Permission item names come from a map
 * that getPermitemMap builds once, before the loop. The collected rows, header first, pass through
 * output, setSheetInfo and setCellValue into a single xlsx sheet.
 */
package kd.fi.arapcommon.unittest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * 将汇总数据导出到excel中
 */
public class EntityOperateServicePlugin extends AbstractJUnitTestPlugIn {
    /**
     * App numbers that go into the IN clause, each quoted and joined in list order, giving
     * ('ar','ap'); adding an entry widens the query.
     */
    private final List<String> appList = Arrays.asList("ar","ap");

    @TestMethod(1)
    @DisplayName("查询并输出应收应付单据操作情况")
    @Test
    public void findOperateLogInfo(){
        //查询业务组件元数据信息
        DBRoute dbRoute = new DBRoute("sys.meta");
        // Joins each design with its localized row and each business app with its localized row,
        // keeping only enabled designs.
        StringBuilder sb = new StringBuilder();
        sb.append(" select t.fid,t.fbizappid, tpl.fname appname, tl.fname billname,t.fnumber billnumber,t.fdata ");
        sb.append(" from t_meta_entitydesign t,t_meta_entitydesign_l tl,t_meta_bizapp tp,t_meta_bizapp_l tpl ");
        sb.append(" where t.fid = tl.fid and t.fbizappid = tp.fid and tp.fid = tpl.fid and t.fenabled = '1' ");
        sb.append(" and tl.flocaleid = 'zh_CN' and tpl.flocaleid = 'zh_CN' ");
        sb.append(" and tp.fnumber in (");
        // flag records that a value has already been written, so a comma goes only between values:
        // for ["ar","ap"] the clause becomes in ('ar','ap').
        boolean flag = false;
        for(String appId:appList){
            if(flag){
                sb.append(",");
            }
            sb.append("'").append(appId).append("'");
            flag = true;
        }
        sb.append(")");

        // Loaded before the query so each permission id is resolved by a map lookup instead of a
        // query per operation; an id with no zh_CN name yields null in the permission name column.
        Map<String,String> permMap = getPermitemMap();

        // Row 0 is the header, and every later row must keep these nine columns in the same order.
        List<List<String>> opLogList = new ArrayList<>(100);
        opLogList.add(Arrays.asList("应用名称","元数据名称","元数据编码","操作名称","操作编码","操作类型","是否打操作日志","操作权限名称", "操作权限ID"));

        // try-with-resources closes the DataSet even when reading metadata throws partway through.
        try(DataSet dataSet = DB.queryDataSet("TableParase",dbRoute, sb.toString())){
            for(Row row:dataSet){
                String appname = row.getString("appname");
                String billname = row.getString("billname");
                String billnumber = row.getString("billnumber");

                // The entity id used for loading comes from this number lookup; the query's fid
                // column is not read.
                String id = MetadataDao.getIdByNumber(billnumber, MetaCategory.Entity);
                //读取操作的元数据信息
                EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
                List<Operation> operations = meta.getRootEntity().getOperations();
                // Entities with a null or empty operation list add no rows.
                if(operations == null||operations.isEmpty()){
                    continue;
                }
                for(Operation op:operations){
                    String operateCode = op.getOperationType();
                    String logName  = op.isLogEnable()?"是":"否";
                    String operateName = op.getName().getItem("zh_CN");
                    String permission = op.getPermissionItemId();
                    // Values line up with the header: op.getKey() fills the operation code column
                    // and getOperationType fills the operation type column.
                    opLogList.add(Arrays.asList(appname,billname,billnumber,operateName,op.getKey(),operateCode,logName,permMap.get(permission),permission));
                }
            }
        }

        //将数据输出到excel
        output(opLogList);

    }

    /**
     * Maps each permission item id to its zh_CN name, read from the sys route; if an fid appears
     * twice, the later row wins.
     */
    private Map<String,String> getPermitemMap(){
        DBRoute dbRoute = new DBRoute("sys");
        Map<String,String> permMap = new HashMap<>(1000);
        try(DataSet dataSet = DB.queryDataSet("TableParase",dbRoute, "select t.fid,tl.fname from t_perm_permitem t,t_perm_permitem_l tl where t.fid=tl.fid and tl.flocaleid ='zh_CN'")){
            for(Row row:dataSet){
                permMap.put(row.getString("fid"),row.getString("fname"));
            }
        }
        return permMap;
    }

    /**
     * 将数据输出到excel
     * @param opLogList
     */
    private void output(List<List<String>> opLogList){
        Workbook workbook = new XSSFWorkbook();

        Sheet sheet0 = workbook.createSheet("arap_op_log");
        setSheetInfo(sheet0,opLogList);

        // Writes to a fixed local path, which FileOutputStream overwrites if it exists. Any
        // exception while opening or writing is caught and discarded, so the test still passes
        // when no file is produced.
        File file = new File("D:\\arap_op_log.xlsx");
        try (OutputStream outout = new FileOutputStream(file);) {

            workbook.write(outout);
            outout.flush();
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 设置sheet
     * @param sheet
     * @param infoList
     */
    private void setSheetInfo(Sheet sheet,List<List<String>> infoList){
        // The list index becomes the sheet row index, so the header lands in row 0 and data starts
        // at row 1; each element's index becomes its column.
        for(int rowNum = 0; rowNum<infoList.size();rowNum++){

            org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowNum);
            List<String> rowList = infoList.get(rowNum);
            for(int index = 0; index < rowList.size(); index++){
                setCellValue(row,index,rowList.get(index));
            }
        }
    }

    /**
     * 设置值
     * @param row
     * @param index
     * @param value
     */
    private void setCellValue(org.apache.poi.ss.usermodel.Row row,int index, String value){
        Cell cell = row.createCell(index);
        cell.setCellValue(value);
    }

}
