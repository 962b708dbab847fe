package coldfusion.excel;

import coldfusion.excel.datavalidation.Constants;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.awt.Color;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.StringTokenizer;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class Excel implements Serializable {

	private Workbook workbook;
	private Drawing drawing = null;

	/**
	 * Builds a cell comment from the struct keys and returns null when there is no "comment" key.
	 * Keys other than the shape options are cast to String, so a non-string value throws
	 * ClassCastException. The shape options fillcolor, alignment, line and margin only apply to
	 * HSSF workbooks and are ignored for XSSF.
	 */
	public static Comment createComment(Workbook wb, Drawing drawing,
			Struct comment) {
		String value;
		if ((value = (String) comment.get("comment")) == null)
			return null;
		String commentString = value;
		CreationHelper factory = wb.getCreationHelper();

		ClientAnchor anchor = factory.createClientAnchor();
		anchor.setDx1(0);
		anchor.setDx2(0);
		anchor.setDy1(0);
		anchor.setDy2(0);
		// The default anchor spans columns 4 to 6 and rows 8 to 11, all zero-based. It is kept
		// unless a valid "anchor" is given.
		anchor.setCol1(4);
		anchor.setRow1(8);
		anchor.setCol2(6);
		anchor.setRow2(11);

		if ((value = (String) comment.get("anchor")) != null
				&& value.length() != 0) {
			// Tokens are split on tab, newline or comma. Surrounding spaces are trimmed, but
			// spaces are not separators.
			StringTokenizer stringTokenizer = new StringTokenizer(value,
					"\t\n,");
			String[] c = null;
			int index = 0;
			int count = stringTokenizer.countTokens();
			// Any count other than exactly 4 leaves the default anchor. A non-numeric token throws
			// NumberFormatException.
			if (count == 4) {
				c = new String[count];
				while (stringTokenizer.hasMoreElements()) {
					c[index] = stringTokenizer.nextToken().trim();
					index++;
				}
				int top = new Integer(c[0]).intValue();
				int left = new Integer(c[1]).intValue();
				int bottom = new Integer(c[2]).intValue();
				int right = new Integer(c[3]).intValue();
				// Token order is col1, row1, col2, row2 despite the local names. For example,
				// "2,4,4,7" anchors columns 2 to 4 and rows 4 to 7.
				anchor.setCol1(top);
				anchor.setRow1(left);
				anchor.setCol2(bottom);
				anchor.setRow2(right);
			}
		}
		Comment cellComment = drawing.createCellComment(anchor);

		if ((value = (String) comment.get("author")) != null) {
			cellComment.setAuthor(value);
			// With author "A" and comment "x", the displayed text becomes "A:\n x".
			commentString = value + ":\n " + commentString;
		}
		Font font;
		short numfonts = (short) (wb.getNumberOfFonts() - 1);
		if (numfonts > 3)
			numfonts++;
		// An existing font is reused only when the computed index equals Short.MAX_VALUE.
		// Otherwise every comment adds a new font to the workbook.
		if (numfonts == Short.MAX_VALUE)
			font = wb.getFontAt(numfonts);
		else
			font = wb.createFont();
		if ((value = (String) comment.get("font")) != null)
			font.setFontName(value);

		if ((value = (String) comment.get("size")) != null) {
			value = value.trim();
			// The size must parse as a short, for example " 10 " after trimming. Otherwise
			// NumberFormatException is thrown.
			font.setFontHeightInPoints(new Short(value).shortValue());
		}

		if ((value = (String) comment.get("color")) != null) {
			value = value.toUpperCase();
			short index = getHSSFColor(value);
			font.setColor(index);
		}

		if (comment.get("italic") != null)
			font.setItalic(Cast._boolean(comment.get("italic")));

		if (comment.get("strikeout") != null)
			font.setStrikeout(Cast._boolean(comment.get("strikeout")));

		if (comment.get("bold") != null)
			font.setBold(Cast._boolean(comment.get("bold")));

		if (comment.get("underline") != null&&Cast._boolean(comment.get("underline")))
				font.setUnderline(Font.U_SINGLE);

		RichTextString richText = factory.createRichTextString(commentString);
		richText.applyFont(font);
		cellComment.setString(richText);

		// "yes" and "no" are mapped to boolean words first. Any other text except a
		// case-insensitive "true" becomes false, and a missing key also means hidden.
		if ((value = (String) comment.get("visible")) != null) {
			if (value.equalsIgnoreCase("yes"))
				value = "true";
			if (value.equalsIgnoreCase("no"))
				value = "false";
			cellComment.setVisible(Boolean.parseBoolean(value));
		} else
			cellComment.setVisible(false);

		if (wb instanceof HSSFWorkbook) {
			HSSFComment hssfcomment = (HSSFComment) cellComment;
			if ((value = (String) comment.get("fillcolor")) != null) {
				value = value.toUpperCase();
				try {

					// The colour is a java.awt.Color constant looked up by upper-cased name, for
					// example "red" becomes Color.RED. An unknown name throws
					// NoSuchFieldException, which is swallowed, so the fill is left unchanged.
					Field f = Color.class.getDeclaredField(value);
					if (null != f) {
						Color color = (Color) f.get(null);
						hssfcomment.setFillColor(color.getRed(),
								color.getGreen(), color.getBlue());
					}

				} catch (Exception e) {
				}

			}

			if ((value = (String) comment.get("horizontalalignment")) != null) {
				value = value.trim();
				value = value.toUpperCase();
				if (value.equalsIgnoreCase("LEFT"))
					hssfcomment.setHorizontalAlignment((short) 1);
				else if (value.equalsIgnoreCase("CENTER"))
					hssfcomment.setHorizontalAlignment((short) 2);
				else if (value.equalsIgnoreCase("RIGHT"))
					hssfcomment.setHorizontalAlignment((short) 3);
				else if (value.equalsIgnoreCase("JUSTIFY"))
					hssfcomment.setHorizontalAlignment((short) 4);
				else if (value.equalsIgnoreCase("DISTRIBUTED"))
					hssfcomment.setHorizontalAlignment((short) 7);
			}

			if ((value = (String) comment.get("verticalalignment")) != null) {
				value = value.trim();
				value = value.toUpperCase();
				if (value.equalsIgnoreCase("TOP"))
					hssfcomment.setVerticalAlignment((short) 1);
				else if (value.equalsIgnoreCase("CENTER"))
					hssfcomment.setVerticalAlignment((short) 2);
				else if (value.equalsIgnoreCase("BOTTOM"))
					hssfcomment.setVerticalAlignment((short) 3);
				else if (value.equalsIgnoreCase("JUSTIFY"))
					hssfcomment.setVerticalAlignment((short) 4);
				else if (value.equalsIgnoreCase("DISTRIBUTED"))
					hssfcomment.setVerticalAlignment((short) 7);
			}

			if ((value = (String) comment.get("linestyle")) != null) {
				value = value.trim();
				value = value.toUpperCase();
				if (value.equalsIgnoreCase("SOLID"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_SOLID);
				else if (value.equalsIgnoreCase("DASHSYS"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DASHSYS);
				else if (value.equalsIgnoreCase("DOTSYS"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DOTSYS);
				else if (value.equalsIgnoreCase("DASHDOTSYS"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DASHDOTSYS);
				else if (value.equalsIgnoreCase("DASHDOTDOTSYS"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DASHDOTDOTSYS);
				else if (value.equalsIgnoreCase("DOTGEL"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DOTGEL);
				else if (value.equalsIgnoreCase("DASHGEL"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DASHGEL);
				else if (value.equalsIgnoreCase("LONGDASHGEL"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_LONGDASHGEL);
				else if (value.equalsIgnoreCase("DASHDOTGEL"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DASHDOTGEL);
				else if (value.equalsIgnoreCase("LONGDASHDOTGEL"))
					hssfcomment
							.setLineStyle(HSSFComment.LINESTYLE_LONGDASHDOTGEL);
				else if (value.equalsIgnoreCase("LONGDASHDOTDOTGEL"))
					hssfcomment
							.setLineStyle(HSSFComment.LINESTYLE_LONGDASHDOTDOTGEL);
				else
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_NONE);
			}

			if ((value = (String) comment.get("linewidth")) != null) {
				value = value.trim();
				// Line width and margins must be integer text, otherwise NumberFormatException is
				// thrown.
				hssfcomment.setLineWidth(new Integer(value));
			}

			if ((value = (String) comment.get("marginbottom")) != null) {
				value = value.trim();
				hssfcomment.setMarginBottom(new Integer(value));
			}

			if ((value = (String) comment.get("margintop")) != null) {
				value = value.trim();
				hssfcomment.setMarginTop(new Integer(value));
			}

			if ((value = (String) comment.get("marginleft")) != null) {
				value = value.trim();
				hssfcomment.setMarginLeft(new Integer(value));
			}

			if ((value = (String) comment.get("marginright")) != null) {
				value = value.trim();
				hssfcomment.setMarginRight(new Integer(value));
			}

			if ((value = (String) comment.get("nofill")) != null) {
				if (value.equalsIgnoreCase("yes"))
					value = "true";
				if (value.equalsIgnoreCase("no"))
					value = "false";
				hssfcomment.setNoFill(Boolean.parseBoolean(value));
			}

			if ((value = (String) comment.get("linestylecolor")) != null) {
				value = value.toUpperCase();
				try{

					Field f = Color.class.getDeclaredField(value);
					if (null != f) {
						Color color = (Color) f.get(null);
						hssfcomment.setLineStyleColor(color.getRed(),
								color.getGreen(), color.getBlue());
					}
	
				}catch(Exception e){//ignore if the color is not correct color
					
				}
			}
			return hssfcomment;
		}
		return cellComment;
	}

	/**
	 * Row and column are 1-based. The row and cell are created when absent, so a comment can be
	 * placed on an empty cell.
	 */
	public void setCellComment(ExcelInfo info, Struct comment, int row, int column) {
		try {
			Comment cellComment;
			Workbook book = info.getWorkbook();
			String sheetname = info.getExcelSheetName();
			Sheet sheet = book.getSheet(sheetname);

			Row hssfrow = sheet.getRow(row - 1);
			if (hssfrow == null)
				hssfrow = sheet.createRow(row - 1);

			Cell c = hssfrow.getCell(column - 1);
			if (c == null) 
				c = hssfrow.createCell(column - 1);
				// The drawing is created once per sheet and cached on info, so all later comments
				// on that sheet share one drawing.
				Drawing drawing = info.getDrawing();
				if(drawing==null){
					drawing = sheet.createDrawingPatriarch();
					info.setDrawing(drawing);
				}
			
				if(comment.get("anchor")==null){
					// The default anchor starts one column and one row before the cell and reaches
					// two rows below it. For example, row 5, column 3 gives "2,4,4,7".
					String anchor = (column-1) + "," + (row-1) + "," + (column+1) + "," + (row+2); //(top,left,bottom,right)
					comment.put("anchor",anchor);
				}
				cellComment = createComment(book,drawing,comment);
				if (cellComment != null) 
					c.setCellComment(cellComment);
				// The "anchor" key is removed whether the caller supplied it or it was generated
				// here. A reused struct therefore falls back to the per-cell default next time.
				comment.remove("anchor");	
		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"setCellComment", e);
		}
	}

	/**
	 * Collects the comment of every cell in the sheet's rows. Rows that don't exist are skipped.
	 */
	public static ArrayList<Struct> getCellComment(ExcelInfo info) {
		ArrayList<Struct> comments = new ArrayList<Struct>();
		try {
			Workbook book = info.getWorkbook();
			String sheetname = info.getExcelSheetName();
			Sheet sheet = book.getSheet(sheetname);

			int startrow = getFirstRowNum(sheet);
			int endrow = getLastRowNum(sheet);

			Row hssfrow;
			Struct c;

			for (int i = startrow; i < endrow; i++) {
				hssfrow = sheet.getRow(i);
				if (hssfrow != null) {
					short firstcell = hssfrow.getFirstCellNum();
					short lastcell = hssfrow.getLastCellNum();
					// getLastCellNum is one past the last cell index, so the bound is exclusive.
					for (int j = firstcell; j < lastcell; j++) {
						c = getCommentAt(hssfrow, j);
						if (c != null) {
							comments.add(c);
						}
					}
				}
			}
			return comments;
		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"getCellComment", e);
		}
	}

	/**
	 * Row and column are 1-based. When the cell has no comment, an empty Struct is returned
	 * instead of null.
	 */
	public static Struct getCellComment(ExcelInfo info, int row, int column) {
		try {

			Workbook book = info.getWorkbook();
			String sheetname = info.getExcelSheetName();
			Sheet sheet = book.getSheet(sheetname);
			Row hssfrow = sheet.getRow(row - 1);
			Struct c = getCommentAt(hssfrow, column - 1);
			if (c == null) {
				c = new Struct();
			}
			return c;

		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"getCellComment", e);
		}
	}

	/**
	 * An existing row with no cell at the column is reported as BLANK. A missing row, or a column
	 * past the row's last cell, throws from getCell instead.
	 */
	public static String getCellType(ExcelInfo info, int rowNum, int columnNum) {
		try {
			Cell cell = getCell(info, rowNum, columnNum);
			if (cell == null)
				return CellType.BLANK.toString();
			// Formula cells are evaluated so that a formula producing an error reports ERROR
			// rather than FORMULA.
			if (CellType.FORMULA == cell.getCellType()) {
				if (CellType.ERROR == info
						.getWorkbook()
						.getCreationHelper()
						.createFormulaEvaluator().evaluate(cell)
						.getCellType()) {
					return CellType.ERROR.toString();
				} else {
					return CellType.FORMULA.toString();
				}
			} else {
				return cell.getCellType().toString();
			}

		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"getCellType", e);
		}
	}

	public static Struct getCellFormat(ExcelInfo info, int rowNum, int columnNum) {
		try {
			checkForValidColumnNumber(columnNum);
			checkForValidRowNumber(rowNum);
			Cell cell = getCell(info, rowNum, columnNum);
			if (cell != null) {
				Workbook workbook = (Workbook) info.getWorkbook();
				CellStyle cellStyle = cell.getCellStyle();
				// The font is resolved through the style's font index in the owning workbook.
				Font font = workbook.getFontAt(cellStyle.getFontIndexAsInt());
				return fillCellFormatStruct(cellStyle, font, workbook);
			}
			return new Struct();
		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"getCellFormat", e);
		}
	}

	private static Struct fillCellFormatStruct(CellStyle cellStyle, Font font,
			Workbook workbook) {
		Struct struct = new Struct();
		struct.put("alignment", cellStyle.getAlignment().toString());
		struct.put("verticalalignment", cellStyle.getVerticalAlignment()
				.toString());
		struct.put("textwrap", cellStyle.getWrapText());
		struct.put("indent", cellStyle.getIndention());
		struct.put("rotation", cellStyle.getRotation());
		struct.put("bottomborder", cellStyle.getBorderBottom().toString());
		struct.put("leftborder", cellStyle.getBorderLeft().toString());
		struct.put("rightborder", cellStyle.getBorderRight().toString());
		struct.put("topborder", cellStyle.getBorderTop().toString());
		struct.put("bold", font.getBold());
		struct.put("fontsize", font.getFontHeightInPoints());
		struct.put("italic", font.getItalic());
		struct.put("strikeout", font.getStrikeout());
		struct.put("underline", font.getUnderline() != Font.U_NONE);
		struct.put("fillpattern", cellStyle.getFillPattern().toString());
		struct.put("dataformat", cellStyle.getDataFormatString());
		struct.put("hidden", cellStyle.getHidden());
		// Binary (.xls) styles read colours through the palette as short triplets, while any other
		// style is cast to XSSFCellStyle and yields int triplets.
		putColors(cellStyle, workbook, cellStyle instanceof HSSFCellStyle,
				struct, font);

		return struct;
	}

	private static void putColors(CellStyle cellStyle, Workbook workbook,
			boolean isBinary, Struct struct, Font font) {
		struct.put("bottombordercolor", isBinary ? getHSSFColorRGBTriplet(
				cellStyle, workbook, "bottombordercolor")
				: getXSSFColorRGBTriplet((XSSFCellStyle) cellStyle,
						"bottombordercolor"));
		struct.put("topbordercolor", isBinary ? getHSSFColorRGBTriplet(
				cellStyle, workbook, "topbordercolor") : getXSSFColorRGBTriplet(
				(XSSFCellStyle) cellStyle, "topbordercolor"));
		struct.put("leftbordercolor", isBinary ? getHSSFColorRGBTriplet(
				cellStyle, workbook, "leftbordercolor")
				: getXSSFColorRGBTriplet((XSSFCellStyle) cellStyle,
						"leftbordercolor"));
		struct.put("rightbordercolor", isBinary ? getHSSFColorRGBTriplet(
				cellStyle, workbook, "rightbordercolor")
				: getXSSFColorRGBTriplet((XSSFCellStyle) cellStyle,
						"rightbordercolor"));
		struct.put("fgcolor", isBinary ? getHSSFColorRGBTriplet(cellStyle,
				workbook, "fgcolor") : getXSSFColorRGBTriplet(
				(XSSFCellStyle) cellStyle, "fgcolor"));
		struct.put("bgcolor", isBinary ? getHSSFColorRGBTriplet(cellStyle,
				workbook, "bgcolor") : getXSSFColorRGBTriplet(
				(XSSFCellStyle) cellStyle, "bgcolor"));
		if (font instanceof HSSFFont) {
			short[] triplet = Constants.DEFAULT_SHORT_TRIPLET;
			HSSFColor hssfColor = ((HSSFFont) font)
					.getHSSFColor((HSSFWorkbook) workbook);
			if ((hssfColor != null) && (hssfColor.getTriplet() != null)) {
				triplet = hssfColor.getTriplet();
			}
			struct.put("color", triplet);
		} else {
			XSSFColor xssfColor = ((XSSFFont) font).getXSSFColor();
			int[] triplet = Constants.DEFAULT_INT_TRIPLET;
			if (xssfColor != null) {
				triplet = convertSignedRGBToPositiveTriplet(xssfColor.getRGB());
			}
			struct.put("color", triplet);
		}
	}

	/**
	 * The colour index is looked up in the workbook's custom palette. An index with no entry gives
	 * the default triplet.
	 */
	private static short[] getHSSFColorRGBTriplet(CellStyle cellStyle,
			Workbook workbook, String colorString) {
		short[] triplet = Constants.DEFAULT_SHORT_TRIPLET;
		HSSFColor color = null;
		if (workbook instanceof HSSFWorkbook) {
			HSSFPalette pallete = ((HSSFWorkbook) workbook).getCustomPalette();
			switch (colorString) {
			case "bottombordercolor":
				color = pallete.getColor(cellStyle.getBottomBorderColor());
				break;
			case "topbordercolor":
				color = pallete.getColor(cellStyle.getTopBorderColor());
				break;
			case "leftbordercolor":
				color = pallete.getColor(cellStyle.getLeftBorderColor());
				break;
			case "rightbordercolor":
				color = pallete.getColor(cellStyle.getRightBorderColor());
				break;
			case "fgcolor":
				color = pallete.getColor(cellStyle.getFillForegroundColor());
				break;
			case "bgcolor":
				color = pallete.getColor(cellStyle.getFillBackgroundColor());
				break;
			}

		}
		if ((color != null) && (color.getTriplet() != null)) {
			triplet = color.getTriplet();
		}
		return triplet;
	}

	private static int[] getXSSFColorRGBTriplet(XSSFCellStyle cellStyle,
			String colorString) {
		XSSFColor color = null;
		int[] triplet = Constants.DEFAULT_INT_TRIPLET;
		switch (colorString) {
		case "bottombordercolor":
			color = cellStyle.getBottomBorderXSSFColor();
			break;
		case "topbordercolor":
			color = cellStyle.getTopBorderXSSFColor();
			break;
		case "leftbordercolor":
			color = cellStyle.getLeftBorderXSSFColor();
			break;
		case "rightbordercolor":
			color = cellStyle.getRightBorderXSSFColor();
			break;
		case "fgcolor":
			color = cellStyle.getFillForegroundXSSFColor();
			break;
		case "bgcolor":
			color = cellStyle.getFillBackgroundXSSFColor();
			break;
		}
		if (color != null)
			triplet = convertSignedRGBToPositiveTriplet(color.getRGB());
		return triplet;
	}

	/**
	 * Java bytes are signed, so masking with 0xff restores 0 to 255; for example, -1 becomes 255
	 * and -128 becomes 128. Only the first three bytes are read, and a null array gives the
	 * default triplet.
	 */
	private static int[] convertSignedRGBToPositiveTriplet(byte[] triplet) {
		if (triplet != null) {
			int[] result = new int[3];
			for (int i = 0; i < 3; i++) {
				result[i] = triplet[i] & 0x000000ff;
			}
			return result;
		}
		return Constants.DEFAULT_INT_TRIPLET;
	}

	/**
	 * Row and column are 1-based. The sheet number is used only when no sheet name is set.
	 */
	private static Cell getCell(ExcelInfo info, int rowNum, int columnNum) {
		Workbook book = info.getWorkbook();
		String sheetname = info.getExcelSheetName();
		Sheet sheet = null;
		if (sheetname == null)
			sheet = book.getSheetAt(info.getExcelSheetNumber());
		else
			sheet = book.getSheet(sheetname);

		Row row = sheet.getRow(rowNum - 1);
		if (null == row)
			throw new SpreadSheetTag.InvalidRowSpecifiedException(rowNum);
		// getLastCellNum equals the 1-based number of the last column present. A larger column
		// number throws, while a gap inside the row returns null.
		if (row.getLastCellNum() < columnNum)
			throw new SpreadSheetTag.InvalidColumnSpecifiedException(columnNum);
		return row.getCell(columnNum - 1);
	}

	/**
	 * Row and column are 1-based. The row and cell are created when absent before the formula is
	 * set, and any failure is rethrown as a function exception.
	 */
	public static void setCellFormula(ExcelInfo info, String formula, int row,
			int column) {
		try {
			Workbook book = info.getWorkbook();
			String sheetname = info.getExcelSheetName();
			Sheet sheet = book.getSheet(sheetname);
			Row hssfrow = sheet.getRow(row - 1);
			if (hssfrow == null)
				hssfrow = sheet.createRow(row - 1);
			Cell c = hssfrow.getCell(column - 1);
			if (c == null)
				c = hssfrow.createCell(column - 1);
			c.setCellFormula(formula);

		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"setCellFormula", e);
		}
	}
}
