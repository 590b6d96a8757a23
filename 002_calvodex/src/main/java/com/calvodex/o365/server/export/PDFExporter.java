/*
 * Streams exported rows into one PDF by buffering them into batches, turning each batch into a
 * compiled Jasper report filled to an intermediate .jrprint file, and merging all those prints
 * into the PDF at the end. onStart creates the print list and renders the chart, and must come
 * first. onNext buffers rows and flushes a batch every MAX_BATCH_COUNT rows. onComplete flushes
 * the rest, or a "no data" placeholder, exports the list with optional encryption and deletes the
 * intermediate files. The first batch keeps the title, extra properties and chart; later batches
 * strip the title band, and exportedPages carries the page count across batches.
 */
package com.calvodex.o365.server.export;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.ProductHandler;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.FileUtils;

public class PDFExporter extends ReportExporter {

  //	Number of rows filled into one Jasper print file before a new batch is started
  private static final int MAX_BATCH_COUNT = 5000;
  /**
   * Rows of the current batch, already converted by handleData; replaced with a fresh list after
   * each batch is filled.
   */
  ArrayList<String[]> valuesArray = new ArrayList<>();
  /**
   * Column widths computed once from the first batch and reused by every later batch, so all
   * batches share one layout.
   */
  LinkedHashMap<Integer, Integer> colIndexVsWidth = null;
  /**
   * Receives the path of each filled batch; its entries are read back as JasperPrint objects to
   * count pages, and the whole list is handed to the PDF exporter.
   */
  JRExportList jrExportList = null;
  /**
   * Suffix for the next .jrprint file name, incremented per batch.
   */
  private int currentJasperPage = 0;
  /**
   * Pages produced by earlier batches; zero means the batch being built is the first, which
   * decides whether the title band is kept.
   */
  private int exportedPages = 0;
  /**
   * Chart path, used only by the first batch and set to null after it.
   */
  private String chartSVG;
  /**
   * Keeps the chart path after chartSVG is cleared so onComplete can delete the file.
   */
  private String chartFile;
  /**
   * Values for the Prop-<key> report parameters declared in setTitle, merged into the fill
   * properties.
   */
  private Map<String, String> prms = new HashMap<>();

  /**
   * Returns the character length of the longest key, or 0 for an empty map; keys "Owner" and
   * "Department" give 10.
   */
  private static int normalize(LinkedHashMap<String, String> extraProperties) {
    int maxLength = 0;
    for (Map.Entry<String, String> extraProperty : extraProperties.entrySet()) {
      String key = extraProperty.getKey();
      maxLength = maxLength > key.length() ? maxLength : key.length();
    }
    return maxLength;
  }

  public void onStart(ExportConfig exporter) throws Exception {
    super.onStart(exporter);
    jrExportList = new JRExportList();
    chartSVG = exportChart();
    chartFile = chartSVG;
  }

  /**
   * With 12,000 rows, batches are filled at 5,000 and 10,000 rows and the remaining 2,000 are
   * filled by onComplete.
   */
  public void onNext(Object[] values) throws Exception {
    valuesArray.add(handleData(values));
    if (valuesArray.size() == MAX_BATCH_COUNT) {
      constructJasperForCurrentBatch();
    }
  }

  /**
   * Does nothing for an empty buffer; otherwise loads a fresh design from the JRXML model each
   * time, because the bands are edited per batch.
   */
  private void constructJasperForCurrentBatch() throws Exception {
    if (!valuesArray.isEmpty()) {
      calculateWidth();
      JasperDesign jasperDesign = JRXmlLoader.load(ExportConfig.JRXML_MODEL);
      JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
      JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
      JRDesignBand columnHeaderBand = (JRDesignBand) jasperDesign.getColumnHeader();
      JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
      JRDesignBand footerBand = (JRDesignBand) jasperDesign.getPageFooter();
      pageHeader.setHeight(60);

      // Add the Title
      Properties properties = new Properties();
      properties.put("TITLE", this.exporter.title);
      properties.put("EXS_LOGO_IN_ALL_HEADER",
          this.exporter.isLogoExcludedInAllHeader() ? "TRUE" : "FALSE");

      //	Calculate Page Width
      int pageWidth = JRDesignUtil.calculateTotalWidth(colIndexVsWidth)
          + (exportColumns.size() * 5 * 2) + 30 + 30;
      jasperDesign.setPageWidth(pageWidth);
      String lang = this.exporter.getResourceBundle().getLocale().getLanguage();
      JRDesignReportFont fontDetails =
          JRDesignUtil.getJRDesignReportFont("Arial_normal", "Verdana", 9, true, false, lang);
      setFooter(footerBand, pageWidth, fontDetails);
      setTitle(jasperDesign, titleBand, pageWidth, properties.getProperty("TITLE"), properties,
          this.exporter.headerProperties, this.exporter.isLogoExcludedInAllHeader(), fontDetails);
      // setTitle has already built the title band; later batches drop all its elements and
      // collapse it so the title appears only once in the merged PDF.
      if (exportedPages > 0) {
        JRElement[] elements = titleBand.getElements();
        for (int i = 0; i < elements.length; i++) {
          titleBand.removeElement((JRDesignElement) elements[i]);
        }
        titleBand.setHeight(0);
        properties.setProperty("IS_FIRST_BATCH", "FALSE");
      } else {
        // On the first batch the flag is forced to FALSE, so the page header print rule in setLogo
        // depends on the page number for this batch.
        properties.put("EXS_LOGO_IN_ALL_HEADER", "FALSE");
        properties.setProperty("IS_FIRST_BATCH", "TRUE");
      }
      setLogo(pageHeader, this.exporter.isLogoExcludedInAllHeader());
      int titleHeight = titleBand.getHeight();
      int pageHeaderHeight = pageHeader.getHeight();
      int columnHeaderHeight = columnHeaderBand.getHeight();
      int detailHeight = detailBand.getHeight();
      int pagefooterHeight = footerBand.getHeight();

      // Grows the page when the bands do not fit; bands of 300, 20, 60, 30 and 20 against a model
      // height of 400 give 430 and a new height of 530.
      int pageHeight =
          titleHeight + pagefooterHeight + pageHeaderHeight + columnHeaderHeight + detailHeight;
      if (pageHeight > jasperDesign.getPageHeight()) {
        jasperDesign.setPageHeight(pageHeight + 100);
      }
      JRDesignUtil.fillBand(this.colIndexVsWidth, jasperDesign, columnHeaderBand, detailBand,
          this.exporter);
      // Compiled per batch, because widths, title and parameters are set on this batch's design.
      JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
      properties.put("EXPORTED_PAGES", exportedPages);
      if (chartSVG != null) {
        properties.put("PRINT_CHART", "TRUE");
        properties.put("CHART_PATH", chartSVG);
      } else {
        properties.put("PRINT_CHART", "FALSE");
      }
      if (this.exporter.getLogoPath() != null) {
        File logoPath = new File(ProductHandler.INSTALL_LOCATION + ProductHandler.getRelativeWebappDirectory() + this.exporter.getLogoPath());
        properties.put("EXS_LOGO_PATH", logoPath.getCanonicalPath());
      }
      // Paths are the result file path plus the batch counter, for example "...0.jrprint", then
      // "...1.jrprint".
      String jprintPath = resultfile.getPath() + currentJasperPage + ".jrprint";
      properties.putAll(prms);
      JasperFillManager.fillReportToFile(jasperReport, jprintPath, properties,
          new ReportJRDataSource(valuesArray, this.exporter));
      jrExportList.add(jprintPath);
      currentJasperPage++;
      // Counts pages from the print just added, so the next batch knows how many pages precede it.
      JasperPrint jprint = (JasperPrint) jrExportList.get(jrExportList.size() - 1);
      exportedPages += jprint.getPages().size();
      valuesArray = new ArrayList<>();
      // Clearing the chart path keeps the chart out of every later batch.
      chartSVG = null;
    }
  }

  private void calculateWidth() {
    if (colIndexVsWidth == null) {
      // Widths are sized from the first batch's rows only, with size 9 when report_export_font is
      // "en" and 12 otherwise.
      colIndexVsWidth = JRDesignUtil
          .calculateWidth(this.exporter.exportColumns, JRDesignUtil.report_export_font.equalsIgnoreCase("en") ? 9 : 12,
              valuesArray);
    }
  }

  public void onComplete() throws Exception {
    super.onComplete();
    // When no row ever arrived, one placeholder row with the localized "no data" text and one
    // empty column still produce a PDF, and the export is flagged empty.
    if (valuesArray.isEmpty() && exportedPages == 0) {
      valuesArray.add(new String[]{this.exporter.getResourceBundle().getString("o365.charts.no_data_available")});
      this.exporter.exportColumns = new ArrayList<ExportColumn>();
      this.exporter.exportColumns.add(new ExportColumn("", "", 0));
      this.exporter.isEmpty = true;
    }
    constructJasperForCurrentBatch();
    String password = this.exporter.password;
    // The .jrprint files were named from the resultfile value held before this assignment; only
    // the final PDF uses this path.
    resultfile =
        new File(this.exporter.storagePath + File.separator + this.exporter.fileName + ".pdf");
    JRExporter exporter = new JRPdfExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrExportList);
    OutputStream output = new FileOutputStream(resultfile);
    try {
      exporter.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);
      exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
      // An empty password leaves the PDF unencrypted; otherwise the same value is used as owner
      // and user password.
      if (password.length() > 0) {
        exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
        exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
        exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
      }
      exporter.exportReport();
    } finally {
      output.close();
    }
    // Intermediate prints are deleted only after the PDF has been written.
    jrExportList.deleteJRFiles();
    // The chart file is deleted once the PDF has been written.
    if (chartFile != null) {
      FileUtils.deleteQuietly(new File(chartFile));
    }
  }

  public void onException(Exception ex) {
    super.onException(ex);
    // Removes the intermediate prints written by batches filled before the failure.
    jrExportList.deleteJRFiles();
  }

  /**
   * Band height starts at 60; without a logo the title sits at y 20, with a logo it sits at y 50
   * and the band grows by 30. Each extra property then adds a label and value row, and the chart
   * goes below them.
   */
  private void setTitle(JasperDesign jasperDesign, JRDesignBand titleBand, int pageWidth,
      String titleText, Properties prop, LinkedHashMap<String, String> extraProperties,
      boolean excludeLogo, JRDesignReportFont fontDetails) throws Exception {
    int height = 60;
    JRDesignTextField title = (JRDesignTextField) titleBand.getElementByKey("title");
    if (excludeLogo) {
      title.setY(20);
    } else {
      title.setY(50);
      height += 30;
    }
    int fontSize = title.getFontSize();
    if (fontDetails.getPdfFontName().equalsIgnoreCase("KozMinPro-Regular")) {
      fontSize = 9;
      title.setFontSize(fontSize);
    }
    int fontWidth = JRDesignUtil.getWidthForText(titleText, fontSize);
    // Centres the title; a page of 500 and text width 120 give x = (500 - 60 - 120) / 2 = 160, and
    // the width is then raised to at least 100.
    title.setX((pageWidth - 60 - fontWidth) / 2);
    fontWidth = fontWidth > 100 ? fontWidth : 100;
    title.setWidth(fontWidth);
    title.setPdfFontName(fontDetails.getPdfFontName());
    title.setPdfEncoding(fontDetails.getPdfEncoding());

    if (!extraProperties.isEmpty()) {
      int allowedsize;
      int maxLength = JRDesignUtil.getWidthForLength(normalize(extraProperties), fontSize);
      // Label column width is clamped to 100..400 and becomes the x position of every value.
      maxLength = maxLength < 100 ? 100 : (maxLength > 400 ? 400 : maxLength);
      for (Map.Entry<String, String> entry : extraProperties.entrySet()) {
        JRDesignStaticText property;
        JRDesignTextField valueTxt;
        JRDesignParameter parameter;
        String key = entry.getKey();
        String value = entry.getValue();
        property = JRDesignUtil.getJRDesignStaticText(10, height, pageWidth, 30,
            null, new Color(255, 255, 255), new Color(0, 0, 0),
            (byte) 1, (byte) 2);
        property.setText(key + ":");
        property.setFontSize(fontSize);
        property.setPdfFontName(fontDetails.getPdfFontName());
        property.setPdfEncoding(fontDetails.getPdfEncoding());
        titleBand.addElement(property);

        // Value width is what remains right of the labels; a page of 500 and labels of 150 give
        // 320.
        allowedsize = pageWidth - maxLength - 30;
        // Each wrapped line of the value takes 30 units, so a value wrapping to 3 lines takes 90,
        // and the next row starts that much lower.
        int valueHeight =
            30 * JRDesignUtil.splitStrings(value, allowedsize, property.getFontSize()).size();

        valueTxt = JRDesignUtil.getJRDesignTextField(maxLength, height, allowedsize, valueHeight,
            null, null, null, (byte) 1, (byte) 2, true);
        // The value is bound through a parameter named after the key; the parameter is declared on
        // the design and its value recorded in prms for the fill.
        JRDesignUtil.setText(valueTxt, "$P{Prop-" + key + "}");
        parameter = new JRDesignParameter();
        parameter.setName("Prop-" + key);
        valueTxt.setStretchWithOverflow(false);
        valueTxt.setStretchType(StretchTypeEnum.NO_STRETCH);
        valueTxt.setForecolor(Color.BLACK);
        valueTxt.setMode(ModeEnum.OPAQUE);

        valueTxt.setVerticalAlignment(VerticalAlignEnum.TOP);
        valueTxt.setFontSize(fontSize);
        valueTxt.setFontName(fontDetails.getFontName());
        valueTxt.setPdfFontName(fontDetails.getPdfFontName());
        valueTxt.setPdfEncoding(fontDetails.getPdfEncoding());

        parameter.setValueClass(String.class);
        parameter.setForPrompting(false);
        jasperDesign.addParameter(parameter);
        titleBand.addElement(valueTxt);

        prms.put("Prop-" + key, value);
        height += valueHeight;
      }
    }
    JRDesignImage chart = (JRDesignImage) titleBand.getElementByKey("chart");
    if (chartSVG != null) {
      // A chart wider than the page is narrowed to the page width minus 60, which also changes the
      // width stored on the exporter config.
      if (this.exporter.getChartWidth() > pageWidth) {
        this.exporter.setChartWidth(pageWidth - 60);
      }
      chart.setX(((pageWidth / 2) - (this.exporter.getChartWidth() / 2) - 50));
      // The chart is placed 15 below the last property row, and the band grows by its height plus
      // 15.
      chart.setY(height + 15);
      chart.setWidth(this.exporter.getChartWidth());
      chart.setHeight(this.exporter.getChartHeight());
      height += this.exporter.getChartHeight() + 15;
    } else {
      chart.setHeight(0);
      // Without a chart the element is removed so it takes no space in the title band.
      titleBand.removeElement(chart);
    }
    titleBand.setHeight(height);
  }

  private void setFooter(JRDesignBand footerBand, int pageWidth, JRDesignReportFont fontDetails) {
    setFooter(footerBand, pageWidth, fontDetails, this.exporter.getResourceBundle());
  }

  private void setFooter(JRDesignBand footerBand, int pageWidth, JRDesignReportFont fontDetails,
      ADSResourceBundle rb) {
    // Page number and its label sit near the centre; a page of 500 puts the number at x 230 and
    // the label at x 180.
    JRDesignTextField pageNumber = (JRDesignTextField) footerBand.getElementByKey("pageNumber");
    pageNumber.setHeight(20);
    pageNumber.setX(((pageWidth - 60) / 2) + 10);

    JRDesignStaticText pageNumberText =
        (JRDesignStaticText) footerBand.getElementByKey("pageNumberText");
    pageNumberText.setX(((pageWidth - 60) / 2) - 40);
    pageNumberText.setHeight(20);
    pageNumberText.setPdfFontName(fontDetails.getPdfFontName());
    pageNumberText.setPdfEncoding(fontDetails.getPdfEncoding());
    pageNumberText.setText(rb.getString("o365.common.text.page"));
    if (fontDetails.getPdfFontName().equalsIgnoreCase("KozMinPro-Regular")) {
      pageNumberText.setFontSize(fontDetails.getFontSize());
    }
    footerBand.setHeight(20);
  }

  /**
   * Removes the logo and collapses the header when it is excluded, then sets a print rule on the
   * header for every case.
   */
  private void setLogo(JRDesignBand pageHeader, boolean excludeLogo) {
    if (excludeLogo) {
      JRDesignImage logo = (JRDesignImage) pageHeader.getElementByKey("logo");
      logo.setHeight(0);
      pageHeader.removeElement(logo);
      pageHeader.setHeight(0);
    }
    JRDesignExpression jrDesignExpression = new JRDesignExpression();
    jrDesignExpression.setValueClass(Boolean.class);

    // The header is suppressed when EXS_LOGO_IN_ALL_HEADER is TRUE, or on page 1 of the first
    // batch; otherwise it prints.
    jrDesignExpression.setText(
        "new Boolean(($P{EXS_LOGO_IN_ALL_HEADER}).equals(\"TRUE\")||(($V{PAGE_NUMBER}).equals(1)&&($P{IS_FIRST_BATCH}).equals(\"TRUE\"))?Boolean.FALSE:Boolean.TRUE)");
    pageHeader.setPrintWhenExpression(jrDesignExpression);
  }


}
