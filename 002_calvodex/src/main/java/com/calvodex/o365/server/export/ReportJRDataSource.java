/*
 * Feeds one batch of string rows to a Jasper fill: next advances a cursor that starts before the
 * first row, and each field's name is parsed as the column index into the current row.
 */
package com.calvodex.o365.server.export;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ReportJRDataSource implements JRDataSource {

  private ArrayList<String[]> rows;
  private int index = -1;
  private ReportExporter.ExportConfig exporter;

  public ReportJRDataSource(ArrayList<String[]> rows, ReportExporter.ExportConfig exporter) {
    this.rows = rows;
    this.exporter = exporter;
  }

  public boolean next() throws JRException {
    return ++index < rows.size();
  }

  public Object getFieldValue(JRField jrField) throws JRException {
    String fieldName = jrField.getName();
    String[] values = rows.get(index);
    return values[Integer.valueOf(fieldName)];
  }

}
