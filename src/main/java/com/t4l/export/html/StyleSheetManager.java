/*
 * Collects text attribute sets, table border settings, raw CSS entries and RSS feed links during
 * an HTML export, then renders them as one style block and a run of link tags. add deduplicates
 * attribute sets by comparing their rendered CSS and returns a class name built from the set's
 * position, so a name stays valid only until reset. toString renders every rule at call time, so
 * the current scale and hyperlink-state flag apply to all sets whenever they were added.
 * setBackground turns a page fill into html and body rules through addStyleEntry, and
 * convertToJSArray reparses generated CSS into a javascript array of selector and declaration
 * pairs.
 */
package com.t4l.export.html;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.html.WebSafeFont;
import com.t4l.io.MiscIO;
import com.t4l.text.BasicElement;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class StyleSheetManager {
    /**
     * Attribute sets in insertion order; an element's index is the number in its class name, so
     * elements are only ever removed all at once by reset.
     */
    Vector vector;
    /**
     * Table class name to border settings; adding the same key again replaces the earlier entry,
     * and rules come out in Hashtable order, not insertion order.
     */
    Hashtable tables;
    /**
     * Feed title to href; a repeated title replaces the earlier href.
     */
    Hashtable rssTables;
    String lf = "\r\n";
    /**
     * When true, formatAnchor also writes :link, :visited, :hover and :active rules for each
     * hyperlink color.
     */
    boolean hyperlinkColorStates = true;
    /**
     * Raw CSS text, written verbatim and in order after the table rules.
     */
    Vector miscEntries;

    public StyleSheetManager() {
        vector = new Vector();
        tables = new Hashtable();
        rssTables = new Hashtable();
        miscEntries = new Vector();
    }

    /**
     * Linear scan; a set whose rendered full rule and anchor rules match a stored set reuses that
     * set's name, even if the two differ in attributes formatSet never reads. Adding a copy of the
     * first set returns the name ending in 0 and stores nothing. The name has no leading dot.
     */
    public String add(SimpleAttributeSet e) {
        for (int i = 0; i < vector.size(); i++) {
            if (setsEqual((SimpleAttributeSet) vector.elementAt(i), e)) {
                return "tech4learning_style" + i;
            }
        }
        // The new set's index is size minus one, matching the name returned below.
        vector.add(e);
        return "tech4learning_style" + (vector.size() - 1);
    }

    /**
     * number is the unscaled border width; bd may be null to leave out the border color.
     */
    public void addTable(String key, Color bg, Color bd, Number number) {
        tables.put(key, new TableAttributes(bg, bd, number));
    }

    public void addStyleEntry(String entry) {
        miscEntries.add(entry);
    }

    /**
     * Multiplier for font sizes and table border widths, applied when CSS is rendered, not when
     * entries are added.
     */
    double scaleAmount = 1.0;

    public void setScale(double d) {
        scaleAmount = d;
    }

    public String toString() {
        // With nothing collected no style element is written at all.
        if (vector.size() == 0 &&
            tables.size() == 0 &&
            miscEntries.size() == 0)
            return ""; 
        String result = "";
        result += "<style type=\"text/css\">" + lf + "";
        result += "\t<!--" + lf + "" ;
        // Each set yields a full rule and a cache_ rule holding only the font size; a set with no
        // attributes renders empty and is skipped, while i keeps the numbering aligned with add.
        for (int i = 0; i < vector.size(); i++) {
            String ss = formatSet((SimpleAttributeSet) vector.elementAt(i), true);
            String cs = formatSet((SimpleAttributeSet) vector.elementAt(i), false);
            if (!ss.equals("")) {
                result += "\t.tech4learning_style" + i + ss;
                result += "\t.cache_tech4learning_style" + i + cs;
            }
        }
        // Anchor rules go in a second pass so they follow every class rule.
        for (int i = 0; i < vector.size(); i++) {
            String anchorRules = formatAnchor(".tech4learning_style" + i, (SimpleAttributeSet) vector.elementAt(i));

            if (!anchorRules.equals("")){
                result += anchorRules;
            }
        }
        
        Enumeration e = tables.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            TableAttributes attr = (TableAttributes) tables.get(key);
            String bd = null;
            if (attr.bd != null) bd = MiscAWT.RGBtoHex(attr.bd);
            String bg = null;
            if (attr.bg != null) bg = MiscAWT.RGBtoHex(attr.bg);

            // Width is scaled then rounded up: width 1 at scale 1.5 gives ceil(1.5) = 2px.
            int b = (int) Math.ceil(scaleAmount * attr.number.doubleValue());
            result += "." + key + " {border-width: " + b + "px ;border-style:solid;";
            if (bd != null) result += "border-color: #" + bd + ";";
            result += "}" + lf ;
        }

        for (int i = 0; i < miscEntries.size(); i++) {
        	result += miscEntries.get(i);
        	result += lf;
        }
        // The list margin rule is appended on every non-empty render.
        result += "ul, ol { margin: 0px 0px 0px 40px; padding: 0px; }";
        result += lf;

        result += "\t-->" + lf + ""; 
        result += "</style>" + lf + "";
        return result;
    }


    /**
     * Returns an empty string for a set with no attributes, otherwise " {...}" plus a line break.
     * With fullRule false only font-size is written and sizeMultiplier stays 1, so the cache rule
     * ignores the subscript and superscript shrink.
     */
    private String formatSet(SimpleAttributeSet e, boolean fullRule) {
        //Build up a string of attribute values //
        if (e.getAttributeCount() > 0) {
            String rule = " {";
            float sizeMultiplier = 1.0f;

            if (fullRule) {
                // Any alignment other than center, justified or right, including ALIGN_LEFT,
                // renders as left.
                String alignment = "left";
                Object obj = e.getAttribute(StyleConstants.Alignment);
                if (obj != null) {
                	int alignmentOrdinal = ((Integer)obj).intValue();
                	if (alignmentOrdinal == StyleConstants.ALIGN_CENTER) {
                		alignment =  "center";
                	} else if (alignmentOrdinal == StyleConstants.ALIGN_JUSTIFIED) {
                		alignment =  "justify";
                	} else if (alignmentOrdinal == StyleConstants.ALIGN_RIGHT) {
                		alignment =  "right";
                	}
		        }
                rule += "text-align:" + alignment + ";";
                // Subscript is checked first, so it wins when both flags are set.
                if (Boolean.TRUE.equals(e.getAttribute(BasicElement.Subscript))) {
                    rule += "vertical-align:sub;";
                    sizeMultiplier = BasicElement.SUBSCRIPT_SIZE_MULTIPLIER;
                } else if (Boolean.TRUE.equals(e.getAttribute(BasicElement.Superscript))) {
                    rule += "vertical-align:super;";
                    sizeMultiplier = BasicElement.SUPERSCRIPT_SIZE_MULTIPLIER;
                }
                String fontFamily = BasicElement.DEFAULT_FONT_FAMILY;
                // isDefined looks only at this set's own attributes, not at a resolving parent.
                if (e.isDefined(BasicElement.FontFamily)) {
                    fontFamily = (String) e.getAttribute(BasicElement.FontFamily);
                }
                // An unknown family falls back to Arial's web-safe family and generic type, while
                // the requested name still stays first in the list.
                WebSafeFont webSafeFont = WebSafeFont.getWebSafeFont(fontFamily);
                if (webSafeFont == null) webSafeFont = WebSafeFont.ARIAL;
                String fontType = webSafeFont.getFontType();
                rule += "font-family:\"" + fontFamily + "\",\"" + webSafeFont.getFontFamily() + "\"," + fontType + ";";
            }
            // Default is 12px scaled and truncated, so scale 1.5 gives 18. Adding 0.5 below
            // rounds: size 11 at scale 1.5 and multiplier 1 gives 16.5 + 0.5, cast to 17.
            int fontSize = (int) (12 * scaleAmount);
            Object obj = e.getAttribute(BasicElement.FontSize);
            if (obj != null) {
                float fontSizeRaw = ((Number) obj).floatValue();
                // round the value to the nearest pixel
                fontSize = (int)(fontSizeRaw* sizeMultiplier*scaleAmount + 0.5);
            }
            rule += "font-size:" + fontSize + "px;";

            if (fullRule) {
                String fontWeight = "normal";
                obj = e.getAttribute(BasicElement.Bold);
                if (obj != null) {
                    // Bold must hold a Boolean when present, or the cast throws.
                    if (((Boolean) obj).booleanValue() == true) fontWeight = "bold";
                }
                rule += "font-weight:" + fontWeight + ";";

                String fontStyle = "normal";
                obj = e.getAttribute(BasicElement.Italic);
                if (obj != null) {
                    if (((Boolean) obj).booleanValue() == true) fontStyle = "italic";
                }
                rule += "font-style:" + fontStyle + ";";

                obj = e.getAttribute(BasicElement.Foreground);
                // A missing or non-Color foreground renders as black.
                if (obj == null || !(obj instanceof Color)) obj = Color.black;
                String color = MiscAWT.RGBtoHex(((Color) obj));
                rule += "color:#" + color + ";";

                String textDecoration = "none";
                obj = e.getAttribute(BasicElement.Underline);
                if (obj != null) {
                    if (((Boolean) obj).booleanValue() == true) textDecoration = "underline";
                }
                rule += "text-decoration:" + textDecoration + ";";
            }
            rule += "}" + lf + "";

            return rule;
        }
        return "";
    }


    //Current support is for A - enables hyperlink colors //
    private String formatAnchor(String id, SimpleAttributeSet e) {
        // Returns an empty string when the set has no attributes, no hyperlink, or a hyperlink
        // without a color; the underline flag only affects the base A rule.
        if (e.getAttributeCount() > 0) {
            String rules = "";
            String hyperlinkUnderline = "none";
            Hyperlink hyperlink = (Hyperlink) e.getAttribute(BasicElement.Hyperlink);
            if (hyperlink != null && hyperlink.isUnderline()) {
                hyperlinkUnderline = "underline";
            }

            if (hyperlink != null && hyperlink.getColor() != null) {
                String hyperlinkColor = "#" + MiscAWT.RGBtoHex(hyperlink.getColor());
                rules += "\t" + id + " A {color:" + hyperlinkColor + ";text-decoration:" + hyperlinkUnderline + ";}" + lf + "";

                if (hyperlinkColorStates) {
                    // Hover and active colors come from HTMLUtils.autoColorLink applied to the
                    // link color with arguments 2 and 0 respectively.
                    String hyperlinkHoverColor = "#" + MiscAWT.RGBtoHex(HTMLUtils.autoColorLink(hyperlink.getColor(), 2));
                    String hyperlinkActiveColor = "#" + MiscAWT.RGBtoHex(HTMLUtils.autoColorLink(hyperlink.getColor(), 0));

                    rules += "\t" + id + " A:link {color:" + hyperlinkColor + ";}" + lf + "";
                    rules += "\t" + id + " A:visited {color:" + hyperlinkColor + ";}" + lf + "";
                    rules += "\t" + id + " A:hover {color:" + hyperlinkHoverColor + ";}" + lf + "";
                    rules += "\t" + id + " A:active {color:" + hyperlinkActiveColor + ";}" + lf + "";
                }
            }
            return rules;
        }
        return "";
    }


    /**
     * Compares rendered text rather than attributes; the fixed selector ".s" makes anchor rules
     * comparable regardless of each set's index. Rendering uses the current scale.
     */
    private boolean setsEqual(SimpleAttributeSet a, SimpleAttributeSet b) {
        String aRule = formatSet(a, true); String bRule = formatSet(b, true);
        String aid = formatAnchor(".s", a); String bid = formatAnchor(".s", b);

        if (aRule.equals(bRule) && aid.equals(bid)) {
            return true;
        }
        return false;
    }


    /**
     * Candidates for prefix and substring matching, tried in this order; the first match wins.
     */
    String[] webSafe = {
        "Arial",
        "Comic Sans MS",
        "Courier",
        "Georgia",
        "Times New Roman",
        "Trebuchet MS",
        "Verdana",
    };

    /**
     * Maps a font name to a web-safe name: library lookup, then a list entry starting with the
     * name, then one containing it, then a retry on a shortened name. With a null lookup, "Times"
     * matches "Times New Roman" by prefix and "Sans" matches "Comic Sans MS" by substring.
     */
    private String getWebSafeFont(String typeOfFont, int ctr) {
        // The post-increment compares the old value, so a search started at 0 gives up and returns
        // Arial on its fourth call.
        if (ctr++ == 3 || typeOfFont == null) {
            return "Arial";
        }
        WebSafeFont f = WebSafeFont.getWebSafeFont(typeOfFont);
        if (f != null) {
            return f.getFontName();
        }
        for (int i = 0; i < webSafe.length; i++) {
            String lo = webSafe[i].toLowerCase();
            String ln = typeOfFont.toLowerCase();

            if (lo.startsWith(ln)) {
                return webSafe[i];
            }
        }
        for (int i = 0; i < webSafe.length; i++) {
            String lo = webSafe[i].toLowerCase();
            String ln = typeOfFont.toLowerCase();

            if (lo.indexOf(ln) != -1) {
                return webSafe[i];
            }
        }
        // Names of five or more characters are cut to five, two to four lose their last character,
        // and one-character names stay as they are.
        int trimLength = 5;
        if (typeOfFont.length() <= 1) {
            trimLength = typeOfFont.length();
        } else {
            if (typeOfFont.length() < 5) {
                trimLength = typeOfFont.length() - 1;
            }
        }
        return getWebSafeFont(typeOfFont.substring(0, trimLength), ctr);
    }

    /**
     * Class numbering restarts at 0, so names returned before the reset now refer to newly added
     * sets; scale and the hyperlink flag keep their values.
     */
    public void reset() {
        vector.clear();
        tables.clear();
        rssTables.clear();
        miscEntries.clear();
    }

    public void addRSSFeed(String title, String href) {
        rssTables.put(title, href);
    }

    /**
     * Writes one alternate link tag per feed, in Hashtable order.
     */
    public String getRSSHeaderString() {
        if (rssTables.size() == 0) return "";
        StringBuffer sb = new StringBuffer();
        Enumeration e = rssTables.keys();
        while (e.hasMoreElements()) {
            String title = (String) e.nextElement();
            String href = (String) rssTables.get(title);
            sb.append("<link rel=\"alternate\" type=\"application/rss+xml\" title=\"");
            sb.append(title);
            sb.append("\" href=\"");
            sb.append(href);
            sb.append("\">");
            sb.append(lf);
        }
        return sb.toString();
    }

    /**
     * Per-table border settings; number is the unscaled border width.
     */
    class TableAttributes {
        Color bg;
        Color bd;
        Number number;

        TableAttributes(Color bg, Color bd, Number number) {
            this.bg = bg;
            this.bd = bd;
            this.number = number;
        }
    }

    public boolean isHyperlinkColorStates() {
        return hyperlinkColorStates;
    }

    public void setHyperlinkColorStates(boolean hyperlinkColorStates) {
        this.hyperlinkColorStates = hyperlinkColorStates;
    }

    /** Used to set the various layers constituting a background. */
    public void setBackground(Paint fillPaint, String resource, java.awt.geom.Rectangle2D background) {
        // The html rule is built here and queued through addStyleEntry, so it shows up in
        // toString's misc section; each call adds another entry without removing earlier ones.
        String lf = "\r\n";
        StringBuffer css = new StringBuffer();
        css.append("html {");
        css.append(lf);
        css.append("  height: 100%;");
        css.append(lf);

        // Only a plain Color sets its own base color; gradients and every other fill get white.
        if (fillPaint instanceof Color) {
            css.append("  background: #" + MiscAWT.RGBtoHex((Color) fillPaint) + ";");
        } else {
            // just set to white as default
            css.append("  background: #FFFFFF;");
        }
        css.append(lf);

        if (resource != null) {
            css.append("  background-image: url('" + resource + "');");
            css.append(lf);
        }

        // A plain Color needs nothing beyond the base color, so only GradientPaintExt adds
        // gradient lines.
        if (fillPaint instanceof GradientPaintExt || fillPaint instanceof Color) {
            if (fillPaint instanceof GradientPaintExt) {
                GradientPaintExt g = (GradientPaintExt) fillPaint;
                Point2D p1 = g.getStart();
                Point2D p2 = g.getEnd();
                Color[] c = g.getColors();
                float[] i = g.getIntervals();
                boolean cyclic = g.isCyclic();

                // The paint's transform is applied so the end points are in the same space as the
                // background rectangle.
                if (!g.getTransform().isIdentity()) {
                    p1 = g.getTransform().transform(p1, p1);
                    p2 = g.getTransform().transform(p2, p2);
                }
                // Radians to degrees: start (0,0) and end (0,100) give 90, written below as
                // -90deg.
                double angle = Math.atan2((p2.getY() - p1.getY()), (p2.getX() - p1.getX()));
                double deg = 180 * angle / Math.PI;

                // End points become percentages of the background size: x 50 in a width of 200
                // gives 25%.
                double x1 = (100.0 * p1.getX()) / background.getWidth();
                double y1 = (100.0 * p1.getY()) / background.getHeight();
                double x2 = (100.0 * p2.getX()) / background.getWidth();
                double y2 = (100.0 * p2.getY()) / background.getHeight();

                // CSS implementation for gradients (for Firefox)
                String moz = "background-image: ";
                if (cyclic) {
                    moz += "-moz-repeating-linear-gradient( ";
                } else {
                    moz += "-moz-linear-gradient( ";
                }
                // flip deg because CSS y axis is flipped //
                moz += x1 + "% " + y1 + "% " + (-deg) + "deg, ";
                // add the colors and stops //
                float sum = 0;
                // The interval total normalizes stop positions to the 0 to 100 range.
                for (int a = 0; a < i.length; a++) {
                    sum += i[a];
                }

                float progress = 0;
                // The first color sits at 0% and each later one at the running sum of intervals
                // over the total: intervals 1 and 3 with three colors give 0%, 25% and 100%.
                for (int a = 0; a < c.length; a++) {
                    if (a == 0) {
                        moz += describeColor(c[a]) + " 0%";
                    } else {
                        progress += i[a - 1];
                        moz += ", " + describeColor(c[a]) + " " + progress / sum * 100 + "%";
                    }
                }
                moz += ");";

                // CSS implementation for gradients (for Safari and Chrome)
                String web = "background-image: -webkit-gradient(linear, ";
                // The webkit form takes both end points and stop fractions from 0 to 1 instead of
                // an angle and percentages.
                web += x1 + "% " + y1 + "%, " + x2 + "% " + y2 + "%, ";
                progress = 0;
                for (int a = 0; a < c.length; a++) {
                    if (a == 0) {
                        web += "color-stop(0.0, " + describeColor(c[a]) + ")";
                    } else {
                        progress += i[a - 1];
                        web += ", color-stop(" + progress / sum + ", " + describeColor(c[a]) + ")";
                    }
                }
                web += ");";

                // CSS implementation for Internet Explorer
                String ie = "filter:progid:DXImageTransform.Microsoft.Gradient(";
                // GradientType 1 is chosen when the run is wider than tall, otherwise 0; only the
                // first and last colors are passed, so middle stops are dropped.
                double dx = Math.abs(p2.getX() - p1.getX());
                double dy = Math.abs(p2.getY() - p1.getY());
                if (dx > dy) {
                    ie += "GradientType=1,";
                } else {
                    ie += "GradientType=0,";
                }
                ie += "StartColorStr='#" + MiscAWT.RGBtoHex(c[0]) + "', ";
                ie += "EndColorStr='#" + MiscAWT.RGBtoHex(c[c.length - 1]) + "'";
                ie += ");";

                css.append("  ");
                css.append(moz);
                css.append(lf);
                css.append("  ");
                css.append(web);
                css.append(lf);

                // the IE filter goes into a separate body rule
                StringBuffer css2 = new StringBuffer();
                css2.append("body {");
                css2.append(lf);
                css2.append(ie);
                css2.append(lf);
                css2.append("}");
                css2.append(lf);
                // This body entry is queued before the html rule below, so it comes first in the
                // rendered sheet.
                addStyleEntry(css2.toString());
            }
        } else if (fillPaint != null) {
            // A fill that is neither a Color nor a gradient still gets the white background. A
            // null fill skips this branch and keeps the white background.
            ErrorManager.printOnce("Cannot export to HTML fill type:" + fillPaint.getClass());
        }
        // Closes the html rule whether or not a gradient was added.
        css.append("}");
        css.append(lf);
        addStyleEntry(css.toString());
    }

    /**
     * Alpha comes from bits 24 to 31; an opaque color gives rgb(), otherwise rgba() with alpha as
     * a fraction, so alpha 128 gives 0.5019608.
     */
    private static String describeColor(Color c) {
        int i = c.getRGB();
        if (((i >> 24) & 0xff) < 255) {
            return ("rgba(" + ((i >> 16) & 0xff) + "," + ((i >> 8) & 0xff) + "," + (i & 0xff) + "," + ((float) ((i >> 24) & 0xff)) / 255 + ")");
        } else {
            return ("rgb(" + ((i >> 16) & 0xff) + "," + ((i >> 8) & 0xff) + "," + (i & 0xff) + ")");
        }
    }

    /**
     * Reformats a generated style sheet as a javascript array of
     * [selector, declarations] pairs.
     */
    public static String convertToJSArray(String css) {
        // Returns null for null input or text with no rule block.
        if (css != null && css.indexOf("{") != -1) {
            // Drops everything through the first '>', the end of the style tag; without one,
            // indexOf returns -1 and the whole text is kept.
            css = css.substring(css.indexOf(">") + 1);
            // strip off any comments at the top of the style sheet
            int l = css.length();
            // Cuts to one character before the first letter or digit, which drops the comment
            // opener and keeps the leading dot of a class selector.
            for (int i = 0; i < l; i++) {
                if (Character.isLetterOrDigit(css.charAt(i))) {
                    css = css.substring(Math.max(0, i - 1));
                    break;
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("[");
            boolean f = false;
            // Consumes one brace pair per pass; text after the last block, such as the closing
            // comment and style tag, has no '{' and ends the loop.
            while (css.length() > 0) {
                int idx0 = css.indexOf("{");
                int idx1 = css.indexOf("}");
                if (idx0 == -1 || idx1 == -1) {
                    break;
                }
                // Selector text is everything before '{', trimmed.
                String s = css.substring(0, idx0).trim();
                String d = css.substring(idx0 + 1, idx1).trim();
                d = MiscIO.replaceText(d, "\n", "", true);
                d = MiscIO.replaceText(d, "\r", "", true);
                // Double and single quotes are escaped, because the output wraps values in single
                // quotes. Font names like "Comic Sans MS" stay readable in the array.
                d = MiscIO.replaceText(d, "\"", "\\\"", true); // escape quotes in property values
                d = MiscIO.replaceText(d, "'", "\\'", true);

                String[] selectors;
                // Comma-separated selectors each get their own pair with the same declarations, so
                // "ul, ol" yields one pair for ul and one for ol.
                if (s.indexOf(",") == -1) {
                    selectors = new String[1];
                    selectors[0] = s;
                } else {
                    selectors = s.split(",");
                }
                for (int i = 0; i < selectors.length; i++) {
                    // f marks that a pair was already written, so commas go only between pairs.
                    if (f) {
                        buffer.append(",");
                    }
                    buffer.append("['" + selectors[i].trim() + "','" + d + "']");
                    f = true;
                }
                css = css.substring(idx1 + 1);
            }
            buffer.append("]");
            return buffer.toString();
        }
        return null;
    }

    /**
     * Builds a small sample sheet in the generated format and prints its array form for a manual
     * check.
     */
    public static void main(String[] args) {
    	String css = "<style type=\"text/css\">\n";
    	css += "<!--\n";
        css += "	.tech4learning_style0 {text-align:left;font-family:\"Comic Sans MS\",\"Comic Sans MS\",cursive;font-size:32px;font-weight:normal;font-style:normal;color:000000;text-decoration:none;}\n";
        css += "	.cache_tech4learning_style0 {font-size:32px;}\n";
    	css += "html {\n";
    	css += "  height: 100%;\n";
    	css += "  background: #FFFFFF;\n";
    	css += "}\n";
    	css += "\n";
        css += "ul, ol { margin: 0px 0px 0px 40px; padding: 0px; }\n";
    	css += "	-->\n";
    	css += "</style>";
        System.out.println(convertToJSArray(css));
    }
}
