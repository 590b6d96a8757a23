/*
 * Builds an .xls workbook in memory from exported rows and writes it to the result file when the
 * export completes. onStart creates the first sheet with a header row of column display names,
 * onNext appends each converted row and starts a new sheet once a sheet holds 65530 data rows, and
 * onComplete writes the workbook, encrypted if a password is set. onStart must run first because
 * it creates workbook and excelSheet.
 */
package com.calvodex.o365.server.export;

import java.io.FileOutputStream;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XLSExporter extends ReportExporter {
    /**
     * Sheets are named "Sheet 0", "Sheet 1" and so on from this counter, while rowItr is the index
     * of the last row written on the current sheet, with 0 being its header.
     */
    public int sheetItr = 0;
    private int rowItr = 0;
    private HSSFWorkbook workbook;
    private HSSFSheet excelSheet;

    @Override
    public void onStart(ExportConfig exporter) throws Exception {
        super.onStart(exporter);
        workbook = new HSSFWorkbook();
        workbook.createSheet("Sheet " + sheetItr);
        excelSheet = workbook.getSheet("Sheet " + sheetItr);
        // rowItr is still 0 here, so the header always goes to row 0.
        HSSFRow row = excelSheet.createRow(rowItr % 65530);
        for (int i = 0; i < exportColumns.size(); i++) {
            HSSFCell cell = row.createCell(i);
            cell.setCellValue(exportColumns.get(i).columnDisplayName);
        }
    }

    @Override
    public void onNext(Object[] values) throws Exception {
        String[] customValues = handleData(values);
        // Incrementing before createRow puts the first data row at row 1, below the header.
        rowItr++;
        HSSFRow row = excelSheet.createRow(rowItr);
        for (int i = 0; i < customValues.length; i++) {
            HSSFCell cell = row.createCell(i);
            cell.setCellValue(customValues[i]);
        }
        // Continue on a new sheet with its own header row before the .xls row limit is reached
        if (rowItr == 65530) {
            // After the reset, the 65531st data row goes to row 1 of "Sheet 1".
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

    @Override
    public void onComplete() throws Exception {
        String pass = exporter.password;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(resultfile.getPath());
            // The POI password is held per thread, so setting it to null when no password is given
            // keeps a password from an earlier export on this thread from encrypting this file.
            if (pass.length() > 0) {
                Biff8EncryptionKey.setCurrentUserPassword(pass);
            } else {
                Biff8EncryptionKey.setCurrentUserPassword(null);
            }
            workbook.write(os);
        } catch (Exception ignored) {
            ignored.printStackTrace();
            throw ignored;
        } finally {
            // Any failure while writing is printed and rethrown once the stream is closed, so the
            // export is not completed.
            safeClose(os);
        }
        // Reached only when the write succeeded.
        super.onComplete();
    }
}
