/*
 * Reads free-layout templates from app assets. parseTemplates turns every image start tag of an
 * XML file into a TemplateItem, copying only the width, centerX, centerY, ratio and rotate
 * attributes as raw strings. The two path helpers build the asset names for icons and template
 * files. An error while opening or parsing ends the read, and the entries collected so far are
 * returned, possibly none.
 */
package com.prisario.photoeditor.puzzle.editor.free;

import android.content.Context;
import android.util.Xml;

import com.lb.library.IoUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class TemplateLoader {
    public static List<TemplateItem> parseTemplates(Context context, String path) {
        List<TemplateItem> templateList = new ArrayList<>();
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            // Only START_TAG events are examined and every other tag name is skipped. Each image
            // tag adds one entry in document order, which is the order FreeEditorPage matches to
            // its items.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("image".equals(parser.getName())) {
                            TemplateItem templateItem = parseTemplateItem(parser);
                            templateList.add(templateItem);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(is);
        }
        return templateList;
    }

    private static TemplateItem parseTemplateItem(XmlPullParser parser) {
        TemplateItem templateItem = new TemplateItem();
        // Unknown attributes are ignored, and an absent attribute just means its setter is not
        // called here.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("width".equals(name)) {
                templateItem.setWidth(value);
            } else if ("centerX".equals(name)) {
                templateItem.setCenterX(value);
            } else if ("centerY".equals(name)) {
                templateItem.setCenterY(value);
            } else if ("ratio".equals(name)) {
                templateItem.setRatio(value);
            } else if ("rotate".equals(name)) {
                templateItem.setRotate(value);
            }
        }
        return templateItem;
    }

    public static String freeIconPath(int index) {
        // Index 0 is the default background, and FreeAdapter uses indexes 0 to 6 for its tile
        // icons.
        return "puzzle/free/icon/free_" + index + ".webp";
    }

    public static String freeXmlPath(int index) {
        // FreeEditorPage passes the photo count, so three photos read puzzle/free/xml/free_3.xml.
        return "puzzle/free/xml/free_" + index + ".xml";
    }
}
