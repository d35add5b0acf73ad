/*
 * fromXml is the only builder. It walks the pull parser's events and keeps the instruction being
 * read in current. It fills that instruction's fields from its child elements and appends it to
 * the result when the instruction's end tag arrives.
 */
package com.mivenia.xspeed.logic.imc;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One remediation step the native side sends when this device fails a health check: a title, a
 * description, and an optional header with a list of items.
 */
public class RemediationInstruction {
    private String mTitle;
    private String mDescription;
    private String mHeader;
    private final List<String> mItems = new ArrayList<String>();

    /**
     * Reads every &lt;instruction&gt; of
     * &lt;remediationinstructions&gt;&lt;instruction&gt;&lt;title/&gt;&lt;description/&gt;&lt;header/&gt;&lt;item/&gt;...&lt;/instruction&gt;...&lt;/remediationinstructions&gt;.
     * Unknown elements are skipped. Malformed XML gives an empty list.
     */
    public static List<RemediationInstruction> fromXml(String xml) {
        List<RemediationInstruction> instructions = new ArrayList<RemediationInstruction>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            RemediationInstruction current = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // A start tag for a new instruction replaces one that is still open, and the
                    // unfinished one is dropped. Child elements outside any instruction are
                    // ignored because current is null.
                    if (name.equals("instruction")) {
                        current = new RemediationInstruction();
                    } else if (current != null && name.equals("title")) {
                        // nextText consumes the element's text and its end tag, so the END_TAG
                        // branch below only sees instruction ends. A repeated title, description
                        // or header keeps the last value, while items are collected in order.
                        current.mTitle = parser.nextText();
                    } else if (current != null && name.equals("description")) {
                        current.mDescription = parser.nextText();
                    } else if (current != null && name.equals("header")) {
                        current.mHeader = parser.nextText();
                    } else if (current != null && name.equals("item")) {
                        current.mItems.add(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && current != null
                        && parser.getName().equals("instruction")) {
                    instructions.add(current);
                    current = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // All or nothing: an error anywhere clears what was already collected. That includes a
            // child element that has markup inside it, which makes nextText throw.
            instructions.clear();
        }
        return instructions;
    }
}
