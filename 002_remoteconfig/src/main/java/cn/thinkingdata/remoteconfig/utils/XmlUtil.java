/*
 * Reads an XML resource made of value elements, each with a key attribute and text, into a flat
 * JSONObject. Each text is typed by trying Long first, then Double, then a boolean match, and it
 * falls back to a String. Any exception stops parsing, and the entries collected so far are
 * returned.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class XmlUtil {

    public static JSONObject parseXml(Context context, int resId) {
        JSONObject jsonObject = new JSONObject();
        try (XmlResourceParser xmlResourceParser = context.getResources().getXml(resId)) {
            if (xmlResourceParser != null) {
                // Skips the prolog until the parser reaches the root element's start tag.
                while (xmlResourceParser.getEventType() != XmlPullParser.START_TAG) {
                    xmlResourceParser.next();
                }
                // The loop stops at the first END_TAG that becomes the current event. nextText
                // leaves the parser on the value element's END_TAG, and the next() call at the
                // bottom of the loop then moves past it.
                while (xmlResourceParser.getEventType() != XmlPullParser.END_TAG) {

                    if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG
                            && TextUtils.equals("value", xmlResourceParser.getName())) {

                        String preKey = xmlResourceParser.getAttributeValue(null, "key");
                        String value = xmlResourceParser.nextText();
                        // The order decides the type: "42" becomes Long 42, "3.5" and "1e3" become
                        // Double, "TRUE" becomes Boolean true, and "abc" stays a String.
                        if (isLong(value)) {

                            jsonObject.put(preKey, Long.parseLong(value));
                        } else if (isDouble(value)) {

                            jsonObject.put(preKey, Double.parseDouble(value));
                        } else if (isBoolean(value)) {

                            jsonObject.put(preKey, Boolean.parseBoolean(value));
                        } else {

                            jsonObject.put(preKey, value);
                        }
                    }

                    xmlResourceParser.next();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return jsonObject;
    }
    private static boolean isLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static boolean isDouble(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static boolean isBoolean(String value) {
        // Only "true" or "false" in any letter case count as booleans, so "yes" or "1" do not.
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }
}
