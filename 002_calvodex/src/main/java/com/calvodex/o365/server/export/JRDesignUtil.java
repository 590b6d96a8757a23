/*
 * Builds the pieces of a JasperReports design for tabular exports and prepares images for exported
 * output. Column widths are estimated from character counts and font size. fillBand then places
 * one header cell and one detail cell per column side by side, binding each detail cell to a field
 * named after the column index. The static report_export_font is shared state: each font built
 * through getJRDesignReportFont overwrites it, and the width estimates read it, so widths depend
 * on which language's font was built last. The other helpers resolve a logo path, inline HTML
 * images as base64, render SVG to JPEG and frame an image with a title.
 */
package com.calvodex.o365.server.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.export.ReportExporter.ExportColumn;
import com.calvodex.o365.server.export.ReportExporter.ExportConfig;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class JRDesignUtil {

	/**
	 * Minimum total table width; it is split among columns for a per-column minimum and is the
	 * floor in calculateTotalWidth.
	 */
	public static  final int DEFAULT_TABLE_HEADER_WIDTH=535;
	public static  final int DEFAULT_PDF_MARGIN=30;
	/**
	 * Floor for the width that fillBand returns.
	 */
	public static  final int DEFAULT_PDF_WIDTH=595;
	/**
	 * Padding applied to every static text and text field built here.
	 */
	public static final int DEFAULT_COLUMN_PADDING=5;
	/**
	 * Language code that selects the width formula in getWidthForLength; it is static and
	 * overwritten by each getJRDesignReportFont call, so it is shared by all exports in the JVM.
	 */
	public static String report_export_font ="en";
	private static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Estimates each column's width from its header text and the average width of its values. Each
	 * column gets at least 535 divided by the column count, but never below 100; e.g. 4 columns
	 * give 133 each, and 10 columns give 100. Rows in vals are read by list position i, while the
	 * result is keyed by columnIndex.
	 */
	public static LinkedHashMap<Integer,Integer> calculateWidth(List<ExportColumn> exportColumns,int fontSize, ArrayList<String[]>vals){
		LinkedHashMap<Integer,Integer> columnIndexVsWidth= new LinkedHashMap<Integer,Integer>();
		int minWidthForColumn = DEFAULT_TABLE_HEADER_WIDTH/(exportColumns.isEmpty()?1:exportColumns.size());
		minWidthForColumn = minWidthForColumn < 100 ? 100 :minWidthForColumn ;
		for(int i=0 ; i < exportColumns.size() ;i++){
			ExportColumn exportColumn = exportColumns.get(i);
			int predictedColLength = getWidthForText(exportColumn.columnDisplayName,fontSize);
			int avgLength=0;
			for(String[] val:vals){
				// Null cells add nothing but still count in the divisor below, so they pull the
				// average down.
				if(val[i]==null){
					continue;
				}
				avgLength += getWidthForText(val[i],fontSize);
			}
			if(!vals.isEmpty()){
				avgLength/=vals.size();
			}
			predictedColLength = predictedColLength > minWidthForColumn ? predictedColLength : minWidthForColumn;
			// Only part of the excess over the header-based width is added, and the addition is
			// always under 150: width 133 with an average of 300 gives 133 + 167*150/300 = 216.
			if(avgLength > predictedColLength){
				predictedColLength +=  ( (avgLength-predictedColLength)*150)/(avgLength) ;
			}
			columnIndexVsWidth.put(exportColumn.columnIndex, predictedColLength);
		}
		return columnIndexVsWidth;
	}
	
	public static int getWidthForText(String text,int fontSize){
		return  getWidthForLength(text.length(), fontSize);
	}
	
	/**
	 * Only the "en" setting uses the tuned per-size factors; any other language treats each
	 * character as wide as the font size. For example, 20 characters at size 9 give 110 in English
	 * and 180 otherwise. Sizes other than 9, 10 and 14 use the size-10 factor.
	 */
	public static int getWidthForLength(int length,int fontSize){
		if(!report_export_font.equalsIgnoreCase("en")){
			return  length*fontSize;
		}
		switch(fontSize){
		case 9:
			return (int) ( length * 5.5 );
		case 10:
			return (int) ( length * 8.2 );
		case 14:
			return (int) ( length * 10.2 );
		default:
			return (int) ( length * 8.2 );
		}
	}
	
	/**
	 * Cuts the string into fixed-length chunks sized from the same per-size factors, ignoring word
	 * boundaries and report_export_font; size 14 and unknown sizes use the 10.2 factor. E.g.
	 * maxWidth 110 at size 9 allows 20 characters per line, so a 45-character string becomes
	 * chunks of 20, 20 and 5. An empty string yields an empty list.
	 */
	public static ArrayList<String> splitStrings(String string,int maxWidth,int fontSize){
		ArrayList<String> result = new ArrayList<String>();
		int maxcharsperline ;
		switch(fontSize){
		case 9:
			maxcharsperline = (int) ( maxWidth / 5.5 );
			break;
		case 10:
			maxcharsperline = (int) ( maxWidth / 8.2 );
			break;
		default:
			maxcharsperline = (int) ( maxWidth / 10.2 );
		}
		
		int itr=0 ;
		while(itr < string.length() ){
			result.add( string.substring(itr,  Math.min(itr+maxcharsperline, string.length() ) ) );
			itr+=maxcharsperline;
		}
		return result;
	}
	
	/**
	 * Sums all column widths and never returns less than DEFAULT_TABLE_HEADER_WIDTH; e.g. widths
	 * 200 and 150 give 535.
	 */
	public static int calculateTotalWidth(HashMap<Integer,Integer> colIndexVsWidth){
		int minWidth = Integer.parseInt(JRDesignUtil.DEFAULT_TABLE_HEADER_WIDTH+"");
		int width=0;
		for(Map.Entry<Integer, Integer> integerIntegerEntry :colIndexVsWidth.entrySet()){
			width+=integerIntegerEntry.getValue();
		}
		return minWidth > width ? minWidth : width;
	}
	
	/**
	 * Builds a header-style label at the given position with the standard padding; null colors
	 * keep the library defaults.
	 */
	public static JRDesignStaticText getJRDesignStaticText( int x , int y , int width , int height , JRDesignReportFont font , Color backColor , Color foreColor,byte hAlign, byte vAlign ){
		JRDesignStaticText stxt = new JRDesignStaticText();
		stxt.setX(x);
		stxt.setY(y);
		stxt.setWidth(width);
		stxt.setHeight(height);
		stxt.setMode(Byte.parseByte("1"));
		stxt.setPositionType( Byte.parseByte("2") );
		if( font != null ){
			stxt.setFont(font);
		}else{
			// The fallback font is built through getJRDesignReportFont, so it also resets
			// report_export_font to the default locale's language.
			stxt.setFont(getJRDesignReportFont( "Arial_normal", "Verdana", 14, true, false ));
		}
		stxt.setTextAlignment(hAlign);
		stxt.setVerticalAlignment(vAlign);
		if( backColor != null ){
			stxt.setBackcolor(backColor);
		}
		if( foreColor != null ){
			stxt.setForecolor(foreColor);		
		}
		stxt.setPadding(DEFAULT_COLUMN_PADDING);
		return stxt;
	}

	
	/**
	 * Builds a value cell that stays blank for null values and grows with overflowing text; the
	 * stretch type is set only when isStrech is true. Negative alignment bytes and a null font or
	 * colors leave the library defaults in place.
	 */
	public static JRDesignTextField getJRDesignTextField( int x , int y , int width , int height , JRDesignReportFont font , Color backColor , Color foreColor,byte hAlign, byte vAlign,boolean isStrech ){
		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull( true );
		textField.setX(x);
		textField.setY(y);
		textField.setWidth(width);
		textField.setHeight(height);
		textField.setMode(Byte.parseByte("1"));
		textField.setStretchWithOverflow(true);
		if( isStrech ){
			textField.setStretchType( Byte.parseByte("1") );
		}
		textField.setPositionType( Byte.parseByte("2") );
		if( font != null ){
			textField.setFont(font);
		}
		if(hAlign >= 0 ){
			textField.setTextAlignment(hAlign);
		}
		if(vAlign >= 0 ){
			textField.setVerticalAlignment(vAlign);
		}
		if( backColor != null ){
			textField.setBackcolor(backColor);
		}
		if( foreColor != null ){
			textField.setForecolor(foreColor);		
		}
		textField.setPadding(DEFAULT_COLUMN_PADDING);
		return textField;
	}
	
	/**
	 * The text becomes expression source that is evaluated when the report fills, not literal
	 * output.
	 */
	public static void setText( JRDesignTextField textField , String text ){
		JRDesignExpression jrDesignExpression = new JRDesignExpression();
		jrDesignExpression.setValueClass( String.class );
		jrDesignExpression.setText(text);
		textField.setExpression(jrDesignExpression);
	}
	
	/**
	 * Uses the default locale's language, so calling it also changes report_export_font.
	 */
	public static JRDesignReportFont getJRDesignReportFont( String name , String fontName , int size ,boolean bold, boolean isDefault ){
		String lang= I18NUtil.getDefaultLocale().getLanguage();
		return getJRDesignReportFont(  name ,  fontName ,  size , bold,  isDefault , lang );
	}
	
	/**
	 * Picks the PDF font by language: Japanese and Chinese get an embedded CJK font with a
	 * matching encoding, and every other language gets unembedded Helvetica with CP1252.
	 */
	public static JRDesignReportFont getJRDesignReportFont( String name , String fontName , int size ,boolean bold, boolean isDefault, String lang ){
		JRDesignReportFont font = new JRDesignReportFont();
		String pdfFont ="Helvetica";
		String pdfEncoding= "CP1252";
		Boolean pdfFontEmbedded = false; 
		// Later width estimates depend on this side effect.
		report_export_font = lang;
		try{
			if("ja".equals(lang)){
				pdfFont ="HeiseiKakuGo-W5";
				pdfEncoding="UniJIS-UCS2-H";
				pdfFontEmbedded =true;
			}
			else if("zh".equals(lang)){
				pdfFont ="STSong-Light";
				pdfEncoding="UniGB-UCS2-H";
				pdfFontEmbedded =true;
			}
		}
		catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}
		font.setName( name );
		font.setDefault( isDefault );
		font.setFontName( fontName );
		font.setSize( size );
		font.setBold( bold );
		font.setPdfFontName(pdfFont);
		font.setPdfEncoding(pdfEncoding);
		font.setPdfEmbedded(pdfFontEmbedded);
		return font;
	}
	
	
	/**
	 * Adds one String field, one header label and one detail text field per export column, placing
	 * them left to right at a running x. Each column is widened by 10 over its computed width.
	 * Returns the summed width but at least 595; e.g. widths 200 and 150 occupy 210 + 160 = 370,
	 * so 595 is returned. If an exception occurs it is logged, and the bands keep the columns
	 * added so far, with the width counted up to that point.
	 */
	@SuppressWarnings("unchecked")
	public static int fillBand(LinkedHashMap<Integer,Integer> columnIndexVsWidth,JasperDesign jasperDesign,JRDesignBand headerBand,JRDesignBand detailBand,ExportConfig exporter ){
		int pageWidth=DEFAULT_PDF_WIDTH;
		int retVal=0;
		int x=0;
		int normalSize =9;
		try{
			headerBand.setHeight(35);
			detailBand.setHeight(30);
			// Fonts are built for the export's locale, which also sets report_export_font for any
			// later width estimate.
			String lang = exporter.getResourceBundle().getLocale().getLanguage();
			// set column style
			JRDesignReportFont columnFont = JRDesignUtil.getJRDesignReportFont( "Arial_normal", "Verdana", normalSize, true, false,lang );
			JRDesignReportFont normalFont =  JRDesignUtil.getJRDesignReportFont( "Arial_normal", "Verdana", normalSize, false, false,lang );
			
			for (int columnItr=0 ; columnItr < exporter.exportColumns.size() ; columnItr++) {
				
				ExportColumn exportColumn = exporter.exportColumns.get(columnItr);
				// A column index missing from the map unboxes null and throws, which ends the loop
				// through the catch below.
				int width=columnIndexVsWidth.get(exportColumn.columnIndex);
				
				width=width+10;
				JRDesignField field=new JRDesignField();
				field.setName(exportColumn.columnIndex.toString());//column index will be unique within a table
				field.setValueClass(String.class);
				jasperDesign.addField(field);
				
				
				//<staticText>
				JRDesignStaticText  txt  = JRDesignUtil.getJRDesignStaticText( x, 0, width, 35, columnFont, new Color(0, 0, 0), new Color(255,255,255), (byte) 1 , (byte) 2 );
				txt.setMode( Byte.parseByte("1") ); //OPAQUE
				txt.setStretchType( Byte.parseByte("1") );
				txt.setPositionType( Byte.parseByte("2") ); //float
				txt.setKey( exportColumn.columnIndex.toString() );
				txt.setPrintRepeatedValues( true );
				txt.setRemoveLineWhenBlank( false );
				txt.setPrintInFirstWholeBand( false );
				txt.setPrintWhenDetailOverflows( false );
				Color grey = new Color( 77,92,100 );
				
				JRBaseBox headerBox = new JRBaseBox();
				// A column with an empty display name gets a blank white header with a white
				// border; a named column gets a grey border on all four sides and a grey
				// background behind white text.
				if(exportColumn.columnDisplayName.isEmpty()){
					headerBox.setBorderColor(Color.WHITE);
				}else{
					headerBox.setTopBorder(Byte.parseByte("5"));
					headerBox.setTopBorderColor( grey );
					headerBox.setBottomBorder( Byte.parseByte("5") );
					headerBox.setBottomBorderColor( grey );
					headerBox.setLeftBorder( Byte.parseByte("5") );
					headerBox.setLeftBorderColor( grey );
					headerBox.setRightBorder( Byte.parseByte("5") );
					headerBox.setRightBorderColor( grey );
					headerBox.setPadding(0);
				}
				
				txt.setBox( headerBox );
				
				txt.setBackcolor( exportColumn.columnDisplayName.isEmpty() ? Color.WHITE : grey  );
				txt.setLeftPadding( DEFAULT_COLUMN_PADDING );
				txt.setRightPadding( DEFAULT_COLUMN_PADDING );
				txt.setForecolor( Color.WHITE );
				txt.setText( exportColumn.columnDisplayName );
				
				Color lightgrey = new Color( 169,169,169 );
				// Detail cells get only top and bottom borders, so rows are separated by lines
				// with no vertical rules.
				JRBaseBox rowBox = new JRBaseBox();
				rowBox.setTopBorder( Byte.parseByte("5") );
				rowBox.setTopBorderColor( lightgrey );
				rowBox.setBottomBorder(Byte.parseByte("5"));
				rowBox.setBottomBorderColor( lightgrey );
				rowBox.setPadding(0);
				
				headerBand.addElement( txt );
				
				
				//<textField>
				JRDesignTextField txtField = JRDesignUtil.getJRDesignTextField( x, 0, width, 30, normalFont, new Color(255,255,255), new Color(0, 0, 0), (byte) 1 , (byte) 2, true );
				JRDesignExpression exp = new JRDesignExpression();
				exp.setValueClass(String.class);
				// The expression refers to the field added above under the same index, so the data
				// source must supply values with the index as the field name.
				exp.setText("$F{"+exportColumn.columnIndex+"}");
				txtField.setBox( rowBox );
				txtField.setExpression(exp );
				 // Values in unnamed columns are centered.
				 if( exportColumn.columnDisplayName.isEmpty() ){
					 txtField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				}
				// Keeps each detail row whole instead of splitting it across pages.
				detailBand.setSplitAllowed(false);
				txtField.setPrintWhenDetailOverflows( true );
				txtField.setPrintRepeatedValues( true );
				txtField.setPrintInFirstWholeBand( true );
				txtField.setRightPadding( DEFAULT_COLUMN_PADDING );
				txtField.setLeftPadding( DEFAULT_COLUMN_PADDING );
				detailBand.addElement(txtField);
				
				// retVal and x advance together, so the next column starts where this one ends.
				retVal+=width;
				x+=width;
			}
		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return pageWidth > retVal ? pageWidth :retVal;
	}
	
	/**
	 * Looks up the logo in three steps: the user's personalize settings row, then the system
	 * defaults row, then a fixed bundled image path. An empty string from the user row still skips
	 * the system defaults, because only null triggers that lookup, and then falls through to the
	 * bundled path. On an exception, the path found so far is returned, and it may be null.
	 */
	public static String getLogoPath(Long userId)
	{
		String logoPath =null;
		try
		{
			Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, 0);
			DataObject dO = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);
			if(dO.isEmpty() == false)
			{
				Row row = dO.getFirstRow("O365PersonalizeSettings");
				if(row.get("REPORTS_LOGO_PATH") != null)
				{
					logoPath = row.get("REPORTS_LOGO_PATH").toString();
				}
			}
			if(logoPath == null)
			{
				dO = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria) null);
				if(dO.isEmpty() == false)
				{
					Row row = dO.getFirstRow("O365SystemDefaults");
					if(row.get("LOGO_PATH") != null)
					{
						logoPath = row.get("LOGO_PATH").toString();
					}
				}
			}
			if( logoPath==null || logoPath.length()==0 ){
				logoPath="/images/me-o365-logo-b.png";
			}
		}
		catch(Exception e)
		{
        
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return logoPath;
	}

	
	/**
	 * Rewrites an HTML file so that each img src pointing at a webapp file becomes a base64 data
	 * URI. Output goes to a temp file in the install directory's temp folder, which then replaces
	 * the original. A failure before the move is logged and leaves the original untouched.
	 */
	public static void replaceBase64Image(String htmlFile) {

		BufferedReader br = null;
		BufferedWriter bw=null;

		try {
			String tempFile=File.createTempFile(String.valueOf(new Date().getTime()),".html",new File(ProductHandler.INSTALL_LOCATION+File.separator+"temp")).getPath();
			String sCurrentLine;
			br = new BufferedReader(new FileReader(htmlFile));
			bw = new BufferedWriter(new FileWriter(tempFile));
			while ((sCurrentLine = br.readLine()) != null) {
				if(sCurrentLine.contains("<img ")){

					int startIndex = sCurrentLine.indexOf("<img ");
					while(startIndex != -1){
					String imgTag = "";
					int endIndex;
					// An img tag that spans lines is joined with the following lines until its
					// closing bracket appears.
					while((endIndex = sCurrentLine.indexOf(">", startIndex)) == -1){
						sCurrentLine += br.readLine();
					}
					imgTag = sCurrentLine.substring(startIndex, endIndex);

					// Takes the first double-quoted value after "src"; values that are empty or
					// already data URIs are left alone.
					int srcStart = imgTag.indexOf("src");
					srcStart = imgTag.indexOf("\"", srcStart) + 1;
					String imgPath = imgTag.substring(srcStart, imgTag.indexOf("\"", srcStart));	
					if(!imgPath.equals("") && !imgPath.startsWith("data:")){
						String base64src = getBase64Image(ProductHandler.INSTALL_LOCATION +ProductHandler.getRelativeWebappDirectory() + imgPath);
						// Every occurrence of that path in the line is replaced; a missing image
						// file yields an empty base64 payload.
						sCurrentLine = sCurrentLine.replace(imgPath, "data:image/bmp;base64,"+base64src);
					}
					// Searching from just past the current tag moves on to the next img tag, now
					// with the rewritten src.
					startIndex = sCurrentLine.indexOf("<img ", startIndex + 1);
					}
				}
				bw.write(sCurrentLine);
				bw.newLine();
			}
			// Both streams are closed before the move so that buffered output reaches the temp
			// file before it replaces the original.
			DBUtil.safeClose(br);
			DBUtil.safeClose(bw);
			File removeFile = new File(htmlFile);
			File reportFile = new File(tempFile);
			Files.move(reportFile.toPath(), removeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		} finally {
			DBUtil.safeClose(br);
			DBUtil.safeClose(bw);
		}
	}
	/**
	 * Returns the file's bytes as a base64 string, or an empty string when the file is missing or
	 * cannot be read.
	 */
	public static String getBase64Image(String imagePath){
		String encodeImg="";
		try{
			File image=new File(imagePath);
			if(image.exists()){
				InputStream fis = new FileInputStream(image);
				byte[] imgByte = IOUtils.toByteArray(fis);
				byte[] encodedImage = Base64.encodeBase64(imgByte);
				encodeImg  = new String(encodedImage);
				DBUtil.safeClose(fis);
			}
		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return encodeImg;
	}
	
	/**
	 * Transcodes SVG markup to a JPEG in the export storage folder and returns its path; returns
	 * null for null input or when transcoding fails.
	 */
	public static String exportSVGAsImage(String svg) {
		String result=null;
		FileOutputStream fos = null;
		if (svg != null) {
			try{
				JPEGTranscoder transcoder = new JPEGTranscoder();
				// normalise the SVG markup before transcoding
				StringReader svgStringReader = new StringReader(svg.replace("\u00e2\u0080\u00a6","...").replace("rgba(249, 249, 249, .85)","none").replace("rgba(192,192,192,0.0001)","none").replace("clip-path=\"url(","clip-path-dummy=\"url(").replace("clip-path='url(","clip-path-dummy='url(").replace("\u00e2\u0080","")); 
				TranscoderInput transcoderInput = new TranscoderInput(svgStringReader);
				// The folder must exist before createTempFile can place a file in it.
				if(!new File(ExportConfig.DEFAULT_FILE_STORAGE_LOCATION).exists()){
					new File(ExportConfig.DEFAULT_FILE_STORAGE_LOCATION).mkdirs();
				}
				String file=File.createTempFile(String.valueOf(System.currentTimeMillis()),".jpg",new File(ExportConfig.DEFAULT_FILE_STORAGE_LOCATION)).getPath();
				fos = new FileOutputStream(file);
				TranscoderOutput transcoderOutput = new TranscoderOutput(fos);
				transcoder.transcode(transcoderInput, transcoderOutput);
				result=file;
				svgStringReader.close();
			} catch (Exception e) {
				logger.log(Level.INFO,e.getMessage(),e);
			} finally {
				DBUtil.safeClose(fos);
			}
		}
		return result;
	}
	/**
	 * Redraws the image on a larger canvas with a 60-pixel white margin on every side and a
	 * 90-pixel title strip above it, then writes the result back to the same file as PNG. E.g. an
	 * 800x600 image becomes 920x810, with the picture drawn at (60, 150). Read and write failures
	 * propagate to the caller.
	 */
	public static void addTitleToImage(String fileName,String title)throws Exception{
			BufferedImage image = ImageIO.read(new File(fileName ));
			 
			int padding = 60;
			int titleHeight = 90;
			int srcWidth = image.getWidth();
			int srcHeight = image.getHeight();
			int sizeDiff = padding*2;
			int newWidth = srcWidth+sizeDiff;
			int newHeight =srcHeight+sizeDiff+titleHeight;
	        BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
	        Graphics g = result.getGraphics();
	        g.setColor(Color.WHITE);
	        g.setFont(g.getFont().deriveFont((float)titleHeight/2));
	        g.fillRect(0, 0, newWidth, padding+titleHeight);
	        g.fillRect(0, padding+titleHeight, padding, newHeight);
	        g.fillRect(padding,newHeight-padding, newWidth, newHeight);
	        g.fillRect(newWidth-padding, padding, newWidth, newHeight-padding);
	        g.drawImage(image, padding, padding+titleHeight, null);
	        g.setColor(new Color(83,83,83));
	        FontMetrics metrics=g.getFontMetrics(g.getFont());
	        // Centers the title; if it is wider than the canvas, the font drops from 45 to 22.5
	        // points and the title is centered again, with no further shrinking.
	        int x=(newWidth - metrics.stringWidth( title))/2;
			if(x < 0){
				g.setFont(g.getFont().deriveFont((float)titleHeight/4));
				metrics=g.getFontMetrics(g.getFont());
				x=(newWidth - metrics.stringWidth( title))/2;
			}
	        // The baseline sits at y=90, inside the title strip, which ends at 150.
	        g.drawString(title,x,titleHeight);
	        g.dispose();
	        ImageIO.write(result, "png", new File(fileName));
	}
}
