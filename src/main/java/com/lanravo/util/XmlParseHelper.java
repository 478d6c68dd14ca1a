/*
 * parse() walks the pull events once, remembering the open element's name. It hands each attribute
 * and each element's text to setField(), which looks up a declared field and converts the string
 * by that field's type. A name seen again overwrites the earlier value, so the last one wins.
 */
package com.lanravo.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fills a model from an XML resource by reflection: every attribute, and the text of every
 * element, is stored in the model's field of the same name.
 */
public class XmlParseHelper {

    /**
     * A model that can be filled by parse(); it needs a no-argument constructor.
     */
    public interface XmlParsable {
    }

    @Inject
    public XmlParseHelper() {
    }

    public <T extends XmlParsable> T parse(XmlResourceParser parser, Class<T> type)
            throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException {
        T model = type.newInstance();
        String element = null;
        try {
            // Starts at the parser's current event, which need not be the start of the document.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    element = parser.getName();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        setField(model, parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                } else if (event == XmlPullParser.TEXT && element != null) {
                    setField(model, element, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    // Clearing here drops text that follows a child's end tag: in <a
                    // x="1"><b>hi</b> tail</a>, x gets "1", b gets "hi", and " tail" is ignored.
                    element = null;
                }
            }
        } finally {
            // The parser is closed even when parsing throws.
            parser.close();
        }
        return model;
    }

    // Names without a matching field are skipped.
    private static void setField(Object model, String name, String value) throws IllegalAccessException {
        Field field;
        try {
            // Only the model class's own fields are searched, not inherited ones.
            field = model.getClass().getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            return;
        }
        field.setAccessible(true);
        Class<?> type = field.getType();
        // Fields of any other type are left unchanged, and a non-numeric value for a number field
        // throws NumberFormatException out of parse().
        if (type == String.class) {
            field.set(model, value);
        } else if (type == int.class || type == Integer.class) {
            field.set(model, Integer.valueOf(value));
        } else if (type == long.class || type == Long.class) {
            field.set(model, Long.valueOf(value));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(model, Boolean.valueOf(value));
        } else if (type == float.class || type == Float.class) {
            field.set(model, Float.valueOf(value));
        } else if (type == double.class || type == Double.class) {
            field.set(model, Double.valueOf(value));
        }
    }
}
