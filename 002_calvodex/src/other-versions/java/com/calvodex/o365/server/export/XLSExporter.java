/*
 * Writes exported rows into an in-memory HSSF workbook and saves it, optionally password
 * protected, when the export completes. onStart creates the first sheet with a header row of
 * column display names. onNext appends one row per call and starts a new sheet with its own header
 * after 65530 data rows. onComplete writes the file, clears the encryption password and marks the
 * export empty when no data row was written.
 */
package com.calvodex.o365.server.export;

import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XLSExporter extends ReportExporter {

  private HSSFWorkbook workbook;
  private HSSFSheet excelSheet;
  private int rowItr = 0;
  public int sheetItr = 0;
  private static Logger logger = Logger.getLogger("O365Logger");

  public void onStart(ExportConfig exporter) throws Exception {
    super.onStart(exporter);
    workbook = new HSSFWorkbook();
    workbook.createSheet("Sheet " + sheetItr);
    excelSheet = workbook.getSheet("Sheet " + sheetItr);
    // rowItr is still 0 here, so the header goes into row 0.
    HSSFRow row = excelSheet.createRow(rowItr % 65530);

    for (int i = 0; i < exportColumns.size(); i++) {
      HSSFCell cell = row.createCell(i);
      cell.setCellValue(exportColumns.get(i).columnDisplayName);
    }
  }

  public void onNext(Object[] values) throws Exception {
    String[] customValues = handleData(values);
    // Incremented before use, so the first data row is row 1 under the header.
    rowItr++;
    HSSFRow row = excelSheet.createRow(rowItr);

    for (int i = 0; i < customValues.length; i++) {
      HSSFCell cell = row.createCell(i);
      cell.setCellValue(customValues[i]);
    }

    // After data row 65530 a new sheet is started and rowItr reset, so the next row becomes row 1
    // below the new header.
    if (rowItr == 65530) {
      rowItr = 0;
      workbook.createSheet("Sheet " + (++sheetItr));
      excelSheet = workbook.getSheet("Sheet " + sheetItr);
      HSSFRow headerRow = excelSheet.createRow(0);
      for (int i = 0; i < exportColumns.size(); i++) {
        HSSFCell cell = headerRow.createCell(i);
        cell.setCellValue(exportColumns.get(i).columnDisplayName);
      }
    }
  }

  public void onComplete() throws Exception {

    String pass = exporter.password;
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(resultfile.getPath());
      if (pass.length() > 0) {
        Biff8EncryptionKey.setCurrentUserPassword(pass);
      }
      workbook.write(os);
    } catch (Exception ignored) {
      logger.log(Level.SEVERE, ignored.getMessage(), ignored);
      throw ignored;
    } finally {
      // The encryption password is set on POI's per-thread state, so it is cleared here; otherwise
      // later workbook writes on this thread would reuse it.
      Biff8EncryptionKey.setCurrentUserPassword(null);
      safeClose(os);
      // Both counters at zero means no data row was written.
      if(sheetItr == 0 && rowItr == 0) {
        exporter.markEmpty();
      }
    }
    super.onComplete();
  }
}
