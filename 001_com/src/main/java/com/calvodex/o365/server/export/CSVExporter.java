/*
 * Writes report rows to an Excel-style CSV file. onStart builds the header list from the export
 * columns and opens the writer. Each onNext call prints one record, and onComplete closes both
 * writers before handing off to the parent.
 */
package com.calvodex.o365.server.export;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CSVExporter extends ReportExporter {

    private CSVPrinter csvPrinter;
    private FileWriter fileWriter;

    /**
     * Counts the records printed so far. In type 1 it supplies the serial number, so the third
     * record starts with "3".
     */
    int rows = 0;
    public int type;

    public CSVExporter() {
    }

    /**
     * Any type other than 1 gives display-name headers and no serial column. This includes the 0
     * left by the no-argument constructor.
     */
    public CSVExporter(int fileType){
        type = fileType;
    }

    @Override
    public void onStart(ExportConfig exporter) throws Exception {
        super.onStart(exporter);
        List<String> headers = new ArrayList<>();
        // type 1 adds a serial number column and uses attribute names as headers
        if(type == 1) {
            headers.add("S.No");
        }
        for(ExportColumn exportColumn : exportColumns) {
            headers.add(type == 1 ? exportColumn.getcolumnAttributeName() : exportColumn.columnDisplayName);
        }

        fileWriter = new FileWriter(resultfile);
        // The header row is written when the printer is created, so a file with no records still
        // has headers.
        csvPrinter = new CSVPrinter(fileWriter, CSVFormat.EXCEL.withHeader(headers.toArray(new String[0])));
    }

    @Override
    public void onNext(Object[] values) throws Exception{
        String[] customValues = handleData(values);

        if (type == 1) {
            String[] customDEValues = new String[customValues.length+1];
            customDEValues[0] = Integer.toString(rows + 1);
            System.arraycopy(customValues,0,customDEValues,1, customValues.length);
            csvPrinter.printRecord(customDEValues);
        } else {
            csvPrinter.printRecord(customValues);
        }
        rows++;
    }

    @Override
    public void onComplete() throws Exception {
        safeClose(fileWriter);
        safeClose(csvPrinter);
        super.onComplete();
    }

}
