/*
 * Builds JasperReports table layouts for report exports and handles the image work those exports
 * need. Column widths are estimated from character counts in calculateWidth and getWidthForLength.
 * fillBand then turns each export column into a header static text and a detail text field, bound
 * to a field named after the column index, and returns the resulting page width. Font factories
 * choose the PDF font and encoding from a language code. Other static helpers find a logo path in
 * settings tables, inline the images of an HTML file as base64, render SVG markup to a JPEG file
 * and frame an image with a title band.
 */
package com.calvodex.o365.server.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class JRDesignUtil {

    /**
     * Smallest total table width, used both to size each column in calculateWidth and as the lower
     * bound in calculateTotalWidth; 535 is the page width 595 less two margins of 30.
     */
    public static final int DEFAULT_TABLE_HEADER_WIDTH = 535;
    public static final int DEFAULT_PDF_MARGIN = 30;
    /**
     * Smallest page width that fillBand returns.
     */
    public static final int DEFAULT_PDF_WIDTH = 595;
    /**
     * Padding applied on each side of every cell; fillBand adds it twice to each column width.
     */
    public static final int DEFAULT_COLUMN_PADDING = 5;

    /**
     * Returns an estimated width per column, keyed by the column's columnIndex rather than its
     * list position, in column order. Row values are read by list position i, so each String[] in
     * vals must have one cell per export column in the same order. Each column starts from the
     * larger of its header text width and an even share of 535 (at least 100). It grows only when
     * the average cell width is larger. An empty exportColumns list divides by zero at the first
     * step.
     */
    public static LinkedHashMap<Integer , Integer> calculateWidth(List<ReportExporter.ExportColumn> exportColumns, int fontSize, ArrayList<String[]> vals) {
        LinkedHashMap<Integer , Integer> columnIndexVsWidth = new LinkedHashMap<Integer, Integer>();

        // With 5 columns this is 535/5 = 107; with 10 columns it is 53, raised to 100 on the next
        // line.
        int minWidthForColumn = DEFAULT_TABLE_HEADER_WIDTH / exportColumns.size();
        minWidthForColumn=(minWidthForColumn < 100) ? 100 : minWidthForColumn;
        for(int i=0;i<exportColumns.size();i++){
            ReportExporter.ExportColumn exportColumn=exportColumns.get(i);
            int predictedColLength= getWidthForText(exportColumn.columnDisplayName,fontSize);
            int avgLength = 0;
            for(String[] val : vals){
                if(val[i] != null) {
                    avgLength += getWidthForText(val[i], fontSize);
                }
            }
            // Divides by the row count; an empty vals list leaves the average at zero. Null
            // cells add zero width but still count toward the average.
            if (!vals.isEmpty()) {
                avgLength = avgLength / vals.size();
            }
            predictedColLength = predictedColLength > minWidthForColumn ? predictedColLength : minWidthForColumn;
            if(avgLength > predictedColLength){
                // Growth is (avg - width) * 150 / avg, which is always below 150. Example: a
                // 4-character header at size 9 is 22, so the width is raised to the 107 floor. If
                // the average cell is 300, the width becomes 107 + (193 * 150) / 300 = 107 + 96 =
                // 203.
                predictedColLength =predictedColLength + ((avgLength - predictedColLength) * 150)/avgLength;
            }
            columnIndexVsWidth.put(exportColumn.columnIndex,predictedColLength);
        }
        return columnIndexVsWidth;
    }

    /**
     * Width depends only on the character count, not on which characters are used.
     */
    public static int getWidthForText(String text, int fontSize){
        return getWidthForLength(text.length(), fontSize);
    }

    /**
     * Per-character multiplier chosen by font size: 5.5 for size 9, 10.2 for size 14, and 8.2 for
     * size 10 and for every other size. The result is truncated, so 4 characters at size 9 give
     * 22.
     */
    public static int getWidthForLength(int length, int fontSize){
        switch (fontSize){
            case 9:
                return (int)(length * 5.5);
            case 10:
                return (int)(length * 8.2);
            case 14:
                return (int)(length * 10.2);
            default:
                return (int)(length * 8.2);
        }
    }

    /**
     * Cuts the string into chunks of equal character count, leaving a shorter last chunk, without
     * regard to word boundaries. Here size 14 and any size other than 9 or 10 use the 10.2
     * divisor, unlike getWidthForLength, whose default is 8.2. Example: maxWidth 110 at size 9
     * gives 20 characters per line, so a 45-character string becomes pieces of 20, 20 and 5. An
     * empty string gives an empty list.
     */
    public static ArrayList<String> splitStrings(String string,int maxWidth, int fontSize)
    {
        ArrayList<String> result= new ArrayList<String>();
        int maxcharsperline = 0;
        switch (fontSize){
            case 9:
                maxcharsperline=(int)(maxWidth/5.5);
                break;
            case 10:
                maxcharsperline = (int) (maxWidth/8.2);
                break;
            default:
                maxcharsperline=(int)(maxWidth/10.2);
                break;
        }

        for(int itr=0;itr<string.length();itr+=maxcharsperline)
        {
            result.add(string.substring(itr,Math.min(itr+maxcharsperline,string.length())));
        }
        return result;
    }

    /**
     * Sums all column widths and returns 535 when the sum is smaller. For example, widths 107 and
     * 203 give 310, so 535 is returned.
     */
    public static int calculateTotalWidth(HashMap<Integer,Integer> colIndexVsWidth){
        int minWidth=DEFAULT_TABLE_HEADER_WIDTH;
        int width=0;
        for(Map.Entry<Integer,Integer> integerIntegerEntry : colIndexVsWidth.entrySet()){
            width+=integerIntegerEntry.getValue();
        }

        return minWidth > width ? minWidth: width;
    }

    /**
     * Factory for a static text element with padding 5. A null font is replaced by a bold size-14
     * font built for the default locale's language. Null colours leave the element's own colours
     * unchanged, and alignment bytes are always applied.
     */
    public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height, JRDesignReportFont font,
                                                           Color backColor, Color foreColor, byte hAlign, byte vAlign) {
        JRDesignStaticText stxt = new JRDesignStaticText();

        stxt.setX(x);
        stxt.setY(y);
        stxt.setWidth(width);
        stxt.setHeight(height);
        stxt.setMode((byte) 1);
        stxt.setPositionType((byte) 2);

        if (font != null) {
            stxt.setFont(font);
        } else {
            stxt.setFont(getJRDesignReportFont("Arial_normal","Verdana",14,true,false));
        }

        stxt.setTextAlignment(hAlign);
        stxt.setVerticalAlignment(vAlign);

        if (backColor != null) {
            stxt.setBackcolor(backColor);
        }

        if (foreColor != null) {
            stxt.setForecolor(foreColor);
        }
        stxt.setPadding(DEFAULT_COLUMN_PADDING);
        return stxt;
    }

    /**
     * Factory for a text field that prints blank for null values and stretches with overflow. The
     * stretch type is set only when isStrech is true. A null font or null colour is left unset,
     * and a negative alignment byte skips that alignment.
     */
    public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font,
                                                         Color backColor, Color foreColor,byte hAlign, byte vAlign,boolean isStrech) {
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setX(x);
        textField.setY(y);
        textField.setWidth(width);
        textField.setHeight(height);
        textField.setMode((byte) 1);
        textField.setStretchWithOverflow(true);
        if(isStrech) {
            textField.setStretchType((byte) 1);
        }
        textField.setPositionType((byte) 2);

        if (font != null) {
            textField.setFont(font);
        }

        if (hAlign >= 0) {
            textField.setTextAlignment(hAlign);
        }

        if (vAlign >= 0) {
            textField.setVerticalAlignment(vAlign);
        }

        if (backColor != null) {
            textField.setBackcolor(backColor);
        }

        if (foreColor != null) {
            textField.setForecolor(foreColor);
        }
        textField.setPadding(DEFAULT_COLUMN_PADDING);
        return textField;
    }

    /**
     * Binds a String-valued expression to the field; text is the expression source, such as $F{3},
     * not the literal that gets printed.
     */
    public static void setText(JRDesignTextField textField, String text) {
        JRDesignExpression jrDesignExpression = new JRDesignExpression();
        jrDesignExpression.setValueClass(java.lang.String.class);
        jrDesignExpression.setText(text);
        textField.setExpression(jrDesignExpression);
    }

    /**
     * Uses the language of the default locale. fillBand instead passes the exporting user's
     * language to the overload below.
     */
    public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault) {
        String lang = I18NUtil.getDefaultLocale().getLanguage();
        return getJRDesignReportFont(name, fontName, size, bold, isDefault, lang);
    }

    /**
     * The PDF font defaults to Helvetica with CP1252 and is not embedded. Only the language code
     * "ja" switches to HeiseiKakuGo-W5 with UniJIS-UCS2-H and embeds it. A null lang keeps the
     * defaults, because the comparison is made on the literal.
     */
    public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault, String lang) {
        JRDesignReportFont font = new JRDesignReportFont();
        String pdfFont = "Helvetica";
        String pdfEncoding = "CP1252";
        Boolean pdfFontEmbedded = false;
        try {
            if ("ja".equals(lang)) { //Japanese language
                pdfFont = "HeiseiKakuGo-W5";
                pdfEncoding = "UniJIS-UCS2-H";
                pdfFontEmbedded = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        font.setName(name);
        font.setDefault(isDefault);
        font.setFontName(fontName);
        font.setSize(size);
        font.setBold(bold);
        font.setPdfFontName(pdfFont);
        font.setPdfEncoding(pdfEncoding);
        font.setPdfEmbedded(pdfFontEmbedded);
        return font;
    }

    /**
     * Fills the header band (height 35) and the detail band (height 30) with one cell per export
     * column, placed left to right at running x offsets. Each cell is as wide as its
     * calculateWidth value plus twice the padding. It also registers one String field per column
     * on jasperDesign. Returns the larger of 595 and the summed cell widths; for widths 107 and
     * 203 the cells are 117 and 213, which sum to 330, so 595 is returned. If any step throws, the
     * exception is printed and the width summed so far is used.
     */
    public static int fillBand(LinkedHashMap<Integer,Integer> columnIndexVsWidth, JasperDesign jasperDesign, JRDesignBand headerBand, JRDesignBand detailBand, ReportExporter.ExportConfig exporter){
        int pageWidth = DEFAULT_PDF_WIDTH;
        int retVal = 0;
        int x=0;
        int normalSize = 9;
        try{
            headerBand.setHeight(35);
            detailBand.setHeight(30);

            // Fonts follow the language of the exporting user's locale, so Japanese users get the
            // embedded Japanese PDF font.
            String lang=I18NUtil.getLocale(I18NUtil.getLocaleId(exporter.getUserId())).getLanguage();
            JRDesignReportFont columnFont= getJRDesignReportFont("Arial_normal","Verdana",normalSize,true,false,lang);
            JRDesignReportFont normalFont= getJRDesignReportFont("Arial_normal","Verdana",normalSize,false,false,lang);
            for(int columnItr = 0; columnItr < exporter.exportColumns.size() ; columnItr++){

                ReportExporter.ExportColumn exportColumn =exporter.exportColumns.get(columnItr);
                // columnIndexVsWidth must contain every column's index, as calculateWidth
                // provides. A missing key unboxes null and ends the loop through the catch below.
                int width = columnIndexVsWidth.get(exportColumn.columnIndex);
                width = width + DEFAULT_COLUMN_PADDING + DEFAULT_COLUMN_PADDING;
                JRDesignField field=new JRDesignField();
                // The field name is the column index, and the detail expression below refers to
                // $F{index}. Row data must therefore supply values under these index names.
                field.setName((exportColumn.columnIndex).toString());
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                // The black background and white foreground passed here are replaced further down
                // by the grey background and white foreground.
                JRDesignStaticText txt=getJRDesignStaticText(x, 0, width,35, columnFont, new Color(0, 0, 0), new Color(255, 255, 255),(byte) 1, (byte) 2);
                //fill Header Band

                txt.setMode((byte) 1);
                txt.setStretchType((byte) 1);
                txt.setPositionType((byte) 2);
                txt.setKey(exportColumn.columnIndex.toString());
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);

                Color grey = new Color(77, 92, 100);
                JRBaseBox headerBox = new JRBaseBox();
                headerBox.setTopBorder((byte) 5);
                headerBox.setTopBorderColor(grey);
                headerBox.setBottomBorder((byte) 5);
                headerBox.setBottomBorderColor(grey);
                headerBox.setLeftBorder((byte) 5);
                headerBox.setLeftBorderColor(grey);
                headerBox.setRightBorder((byte) 5);
                headerBox.setRightBorderColor(grey);
                headerBox.setPadding(0);
                txt.setBox(headerBox);
                txt.setBackcolor(grey);
                txt.setLeftPadding(DEFAULT_COLUMN_PADDING);
                txt.setRightPadding(DEFAULT_COLUMN_PADDING);
                txt.setForecolor(Color.WHITE);
                txt.setText(exportColumn.columnDisplayName);
                Color lightgrey = new Color(169, 169, 169);
                // Border box for the detail cells, with top and bottom lines only; it is attached
                // to the text field below, not to the header.
                JRBaseBox rowBox = new JRBaseBox();
                rowBox.setTopBorder((byte) 5);
                rowBox.setTopBorderColor(lightgrey);
                rowBox.setBottomBorder((byte) 5);
                rowBox.setBottomBorderColor(lightgrey);
                rowBox.setPadding(0);


                headerBand.addElement(txt);
                //fill detail Band
                JRDesignTextField txtField = getJRDesignTextField(x, 0, width,30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0),(byte) 1, (byte) 2,true);
                JRDesignExpression exp=new JRDesignExpression();
                exp.setValueClass(String.class);
                // Links this detail cell to the field registered above for the same column index.
                exp.setText("$F{" + (exportColumn.columnIndex) +"}" );
                txtField.setBox(rowBox);
                txtField.setExpression(exp);
                detailBand.setSplitAllowed(false);
                txtField.setPrintWhenDetailOverflows(true);
                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand(true);
                txtField.setRightPadding(DEFAULT_COLUMN_PADDING);
                txtField.setLeftPadding(DEFAULT_COLUMN_PADDING);
                detailBand.addElement(txtField);

                // retVal and x grow together, so each next column starts where the previous one
                // ended.
                retVal+=width;
                x +=width;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        pageWidth = (pageWidth > retVal)? pageWidth : retVal;
        return  pageWidth;

    }

    /**
     * Lookup order: the user's REPORTS_LOGO_PATH, then LOGO_PATH from the first O365SystemDefaults
     * row, then a built-in image path. An empty user value is not null, so the system default is
     * skipped and the built-in path is used. If a query throws, the path found so far is returned,
     * which can be null.
     */
    public static String getLogoPath(Long userId){
        String logoPath = null;
        try{
            Criteria criteria = new Criteria(Column.getColumn("O365PersonalizeSettings","USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dataObject = (CommonUtil.getPersistence()).get("O365PersonalizeSettings",criteria);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("O365PersonalizeSettings");
                if(row.get("REPORTS_LOGO_PATH") != null){
                    logoPath = row.get("REPORTS_LOGO_PATH").toString();
                }
            }
            if(logoPath == null){
                dataObject = (CommonUtil.getPersistence()).get("O365SystemDefaults",(Criteria) null);
                if(!dataObject.isEmpty()){
                    Row row = dataObject.getFirstRow("O365SystemDefaults");
                    if(row.get("LOGO_PATH") != null){
                        logoPath = row.get("LOGO_PATH").toString();
                    }
                }
            }
            if(logoPath == null || logoPath.length() == 0){
                logoPath = "/webclient/images/me-o365-logo-b.png";
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return logoPath;
    }

    /**
     * Rewrites the HTML file in place, replacing each image src with an inline base64 data URI.
     * Each src path is read relative to the o365 web application folder under server.home. The
     * output goes to a temp file under server.home/temp that then replaces the original.
     */
    public static void replaceBase64Image(String htmlFile){
        BufferedReader br = null;
        BufferedWriter bw = null;
        try{
            // The temp file name starts with the current time in milliseconds and is unique for
            // each call.
            String tempFile = File.createTempFile(String.valueOf((new Date()).getTime()), ".html", new File(System.getProperty("server.home") + File.separator + "temp")).getPath();
            br= new BufferedReader(new FileReader(htmlFile));
            bw=new BufferedWriter(new FileWriter(tempFile));

            String reportLine;
            while ( (reportLine = br.readLine()) != null ){
                // Every <img tag on the line is handled; a src that is already a data URI is kept.
                // The quote search assumes the src value is in double quotes.
                if(reportLine.contains("<img ")){
                    int startIndex = reportLine.indexOf("<img ");
                    while (startIndex != -1) {
                    String imgTag = "";
                    int endIndex;
                    // Joins following lines until the tag is closed. The line breaks inside the
                    // joined tag are lost.
                    while((endIndex = reportLine.indexOf(">", startIndex)) == -1){
                        reportLine = reportLine + br.readLine();
                    }
                    imgTag = reportLine.substring(startIndex, endIndex);
                    int srcStart = imgTag.indexOf("src");
                    srcStart = imgTag.indexOf("\"", srcStart) + 1;
                    // Takes the text between the first double quote after "src" and the next
                    // double quote.
                    String imgPath = imgTag.substring(srcStart, imgTag.indexOf("\"", srcStart));
                    if(!imgPath.equals("") && !imgPath.startsWith("data:")) {
                        // If the image file is missing or unreadable, getBase64Image returns an
                        // empty string, so the src becomes the data prefix with no payload.
                        String base64src = getBase64Image(System.getProperty("server.home") + File.separator + "webapps" + File.separator + "o365" + File.separator + imgPath);
                        // String.replace changes every occurrence of this path on the line, and
                        // the data URI is always labelled image/bmp whatever the file type.
                        reportLine = reportLine.replace(imgPath, "data:image/bmp;base64," + base64src);
                    }
                    // The search resumes one character past the current tag; the next tag is found
                    // in the line as already rewritten.
                    startIndex = reportLine.indexOf("<img ", startIndex + 1);
                    }
                }
                bw.write(reportLine);
                bw.newLine();
            }

            DBUtil.safeClose(br);
            DBUtil.safeClose(bw);

            // Closes both streams before moving the temp file into the original's place.
            File removeFile = new File(htmlFile);

            File reportFile = new File(tempFile);
            Files.move(reportFile.toPath(), removeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            DBUtil.safeClose(br);
            DBUtil.safeClose(bw);
        }
    }

    /**
     * Returns the file's bytes in base64, or an empty string when the file does not exist or
     * reading fails.
     */
    public static String getBase64Image(String imagePath){
        String encodeImg = "";
        InputStream fis = null;
        try{
            File image = new File(imagePath);
            if(image.exists()) {
                fis = new FileInputStream(image);
                byte imgByte[] = IOUtils.toByteArray(fis);
                byte[] encodedImage = Base64.encodeBase64(imgByte);
                encodeImg = new String(encodedImage);
                DBUtil.safeClose(fis);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return encodeImg;
    }
    /**
     * Renders SVG markup to a JPEG with the Batik transcoder and returns the file path. Before
     * rendering, the markup is changed: certain character sequences are replaced or dropped, two
     * specific rgba fills become none, and clip-path url attributes in either quote style are
     * renamed so they no longer act as clip paths. A null svg returns null without creating a
     * file.
     */
    public static String exportSVGAsImage(String svg) {
        String result = null;
        if (svg != null) {
            FileOutputStream fos = null;
            try {
                JPEGTranscoder transcoder = new JPEGTranscoder();
                StringReader svgStringReader = new StringReader(svg.replace("\u00e2\u0080\u00a6","...").replace("rgba(249, 249, 249, .85)", "none").replace("rgba(192,192,192,0.0001)", "none").replace("clip-path=\"url(", "clip-path-dummy=\"url(").replace("clip-path='url(", "clip-path-dummy='url(").replace("\u00e2\u0080",""));//No I18N
                TranscoderInput transcoderInput = new TranscoderInput(svgStringReader);
                // Each export gets its own file, named from the timestamp. Returns null on any
                // failure.
                if (!new File(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION).exists())
                    new File(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION).mkdirs();
                String file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", new File(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION)).getPath(); //No I18N
                fos = new FileOutputStream(file);
                TranscoderOutput transcoderOutput = new TranscoderOutput(fos);
                transcoder.transcode(transcoderInput, transcoderOutput);
                result = file;
                svgStringReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                DBUtil.safeClose(fos);
            }
        }
        return result;
    }

    /**
     * Overwrites the file with a larger image that has a 60-pixel white frame and a 90-pixel title
     * band above the original. For an 800x600 source the result is 920x810, with the original
     * drawn at (60, 150). The output is always written as PNG, whatever the file's extension, and
     * a missing or unreadable file raises an exception.
     */
    public static void addTitleToImage(String fileName, String title) throws Exception {
        BufferedImage image = ImageIO.read(new File(fileName));
        int padding = 60;
        int titleHeight = 90;
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        int sizeDiff = padding * 2;
        int newWidth = srcWidth + sizeDiff;
        int newHeight = srcHeight + sizeDiff + titleHeight;
        BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics g = result.getGraphics();
        g.setColor(Color.WHITE);
        // The title font is half the band height, 45.
        g.setFont(g.getFont().deriveFont((titleHeight / 2f)));
        // The four white rectangles cover the top area including the title band, the left strip,
        // the bottom strip and the right strip around the drawn image.
        g.fillRect(0, 0, newWidth, padding + titleHeight);
        g.fillRect(0, padding + titleHeight, padding, newHeight);
        g.fillRect(padding, newHeight - padding, newWidth, newHeight);
        g.fillRect(newWidth - padding, padding, newWidth, newHeight - padding);
        g.drawImage(image, padding, padding + titleHeight, null);
        g.setColor(new Color(83, 83, 83));
        FontMetrics metrics = g.getFontMetrics(g.getFont());
        // Centres the title horizontally. If it is wider than the image, x is negative and the
        // font is halved to 22.5 once; the title is not checked again after that.
        int x = (newWidth - metrics.stringWidth(title)) / 2;
        if (x < 0) {
            g.setFont(g.getFont().deriveFont((titleHeight / 4f)));
            metrics = g.getFontMetrics(g.getFont());
            x = (newWidth - metrics.stringWidth(title)) / 2;
        }
        // The title baseline sits at y = 90, inside the band above the image.
        g.drawString(title, x, titleHeight);
        g.dispose();
        ImageIO.write(result, "png", new File(fileName));
    }


}
