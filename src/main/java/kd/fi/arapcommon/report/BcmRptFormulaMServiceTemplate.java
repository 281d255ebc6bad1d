/*
 * Template for report formula services. executeFormula wraps the formula name, its JSON parameters
 * and the definition file name in a BcmFormula, runs it through the executor a subclass picks for
 * that name, and returns the results as JSON. getFormulaDef reads the definition and catalog JSON
 * files named by the subclass from the classpath and returns both in one JSON object. Any
 * exception in either method is logged and then rethrown to the caller.
 */
package kd.fi.arapcommon.report;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.util.StringUtils;

import org.apache.commons.io.IOUtils;

public abstract class BcmRptFormulaMServiceTemplate {
   private Log logger = LogFactory.getLog(BcmRptFormulaMServiceTemplate.class);

   public String executeFormula(String formulaName, String paramJson) {
      this.logger.info("formulaName" + formulaName + ",paramJson=" + paramJson);
      String jsonResult;
      try {
         BcmFormula bcmFormula = new BcmFormula(formulaName, paramJson, this.getFormulaJsonFileName());
         BcmFormulaExecutor formulaExecutor = this.getFormulaExecutor(formulaName);
         formulaExecutor.execute(bcmFormula);
         // Results are read back from the same bcmFormula object after execute returns.
         String result = SerializationUtils.toJsonString(bcmFormula.getResults());
         this.logger.info(result);
         jsonResult = result;
      } catch (Exception e) {
         this.logger.error(e);
         throw e;
      }

      return jsonResult;
   }

   protected abstract BcmFormulaExecutor getFormulaExecutor(String formulaName);

   protected abstract String getFormulaJsonFileName();

   protected abstract String getFormulaCatalogJsonFileName();

   public String getFormulaDef() throws IOException {
      InputStream formula_def_list = null;
      InputStream formula_catalog_list = null;

      String configJson;
      try {
         String formulaJsonFileName = this.getFormulaJsonFileName();
         String formulaCatalogJsonFileName = this.getFormulaCatalogJsonFileName();
         Class<?> clazz = this.getClass();

         String formula_def;
         String formula_catalog;
         try {
            // Files are decoded with the platform default charset, not with a fixed one.
            Charset charset = Charset.defaultCharset();
            String prefixPath = "apreportformula/";
            // The folder is chosen from the definition file name alone and used for both files;
            // for example, ar_formula.json is read from
            // /resources/arreportformula/ar_formula.json, and any other name from
            // /resources/apreportformula/.
            if (formulaJsonFileName.startsWith("ar_")) {
               prefixPath = "arreportformula/";
            }

            formula_def_list = clazz.getResourceAsStream("/resources/" + prefixPath + formulaJsonFileName);
            formula_def = IOUtils.toString(formula_def_list, charset);
            formula_catalog_list = clazz.getResourceAsStream("/resources/" + prefixPath + formulaCatalogJsonFileName);
            formula_catalog = IOUtils.toString(formula_catalog_list, charset);
         } finally {
            // Both streams are closed here even when reading fails, and an exception from close is
            // ignored.
            if (formula_def_list != null) {
               try {
                  formula_def_list.close();
               } catch (Exception e) {
               }
            }

            if (formula_catalog_list != null) {
               try {
                  formula_catalog_list.close();
               } catch (Exception e) {
               }
            }

         }

         Map<String, String> configMap = new HashMap<>();
         // Both texts have to be non-empty to produce the JSON with keys formula_catalog_list and
         // formula_def_list; otherwise the RuntimeException below is thrown and logged by the
         // outer catch.
         if (StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)) {
            configMap.put("formula_catalog_list", formula_catalog);
            configMap.put("formula_def_list", formula_def);
            configJson = SerializationUtils.toJsonString(configMap);
            return configJson;
         }

         throw new RuntimeException("formula config is empty");
      } catch (Exception e) {
         this.logger.error(e);
         throw e;
      }
   }
}
