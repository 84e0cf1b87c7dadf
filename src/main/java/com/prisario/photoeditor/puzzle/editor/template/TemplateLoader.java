/*
 * Reads a grid template XML from the app's assets with a pull parser. A table element creates a
 * TableTemplate, and each later image element becomes a cell LayoutParams added to it. It also
 * builds the asset paths for templates and icons, and gives how many templates exist for each
 * image count.
 */
package com.prisario.photoeditor.puzzle.editor.template;

import android.content.Context;
import android.util.Xml;

import com.lb.library.IoUtil;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class TemplateLoader {

    /**
     * Returns null if the asset cannot be opened or parsing throws, including a non-numeric cell
     * attribute. Image elements seen before any table element are dropped. A second table element
     * replaces the first, along with its cells.
     */
    public static TableTemplate loadTable(Context context, String filePath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(filePath);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            TableTemplate table = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    if ("table".equals(parser.getName())) {
                        table = parseTable(parser);
                    } else if ("image".equals(parser.getName())) {
                        TableLayout.LayoutParams cell = parseImage(parser);
                        if (table != null) {
                            table.addCell(cell);
                        }
                    }
                }
            }
            return table;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(in);
        }
        return null;
    }

    /**
     * Unknown attributes are ignored, and missing ones keep the defaults: row 0, column 0, both
     * spans 1.
     */
    private static TableLayout.LayoutParams parseImage(XmlPullParser parser) {
        TableLayout.LayoutParams cell = new TableLayout.LayoutParams(0, 0);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if ("rowSpan".equals(attributeName))
                cell.setRowSpan(attributeValue);
            else if ("columnSpan".equals(attributeName))
                cell.setColumnSpan(attributeValue);
            else if ("row".equals(attributeName))
                cell.setRow(attributeValue);
            else if ("column".equals(attributeName))
                cell.setColumn(attributeValue);
        }
        return cell;
    }

    private static TableTemplate parseTable(XmlPullParser parser) {
        TableTemplate table = new TableTemplate();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if ("rowCount".equals(attributeName))
                table.setRowCount(attributeValue);
            else if ("columnCount".equals(attributeName))
                table.setColumnCount(attributeValue);
        }
        return table;
    }

    public static String getTemplatePath(int imageCount, int templateIndex) {
        // Example: 3 images and index 2 give puzzle/template/xml/table_3_2.xml.
        return "puzzle/template/xml/table_" + imageCount + "_" + templateIndex + ".xml";
    }

    public static String getIconPath(int imageCount, int index) {
        // An image count of 0 is mapped to 1 for icons only; getTemplatePath keeps 0.
        if (imageCount == 0)
            imageCount = 1;
        return "puzzle/template/icon/table_" + imageCount + "_" + index + ".png";
    }

    /**
     * The adapter uses this as its item count, so indices 0 to count−1 are the ones requested as
     * template and icon files. Any count outside 2–9, including 0 and 1, gives 5.
     */
    public static int getTemplateCount(int imageCount) {
        if (imageCount == 2)
            return 6;
        if (imageCount == 3)
            return 7;
        if (imageCount == 4)
            return 5;
        if (imageCount == 5)
            return 6;
        if (imageCount == 6)
            return 6;
        if (imageCount == 7)
            return 6;
        if (imageCount == 8)
            return 6;
        if (imageCount == 9)
            return 5;
        return 5;
    }
}
