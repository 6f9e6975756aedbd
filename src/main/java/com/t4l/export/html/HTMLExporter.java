/*
 * Turns the members of a visual canvas into absolutely positioned HTML, writing markup to the
 * writer held in an HTMLExportContext and registering image, movie, audio and feed files with the
 * context's ResourceManager, which returns the names the markup refers to. exportCanvas opens the
 * body and the canvas div, then passes the background master's members, the page's own members and
 * the foreground master's members to the inherited export dispatcher, which calls back into the
 * type-specific methods here. Positions are percentages of the canvas, except inside a table:
 * exportTable first stores whole-percent cell boxes on each member as transient values, and only
 * then exports that member, whose exporter reads those values back. The context's offset string is
 * the indentation prefix; container exporters lengthen it for their children and restore it
 * afterwards. Shared style-sheet and JavaScript managers collect CSS classes, hyperlink colour
 * rules, RSS links and animations as members are written.
 */
package com.t4l.export.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.error.ErrorManager;
import com.t4l.export.AbstractExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.URLResourceWriter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.text.ParagraphElement;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class HTMLExporter extends AbstractExporter {

	/**
	 * Per-page state shared by every export method: the output writer, the indentation prefix, the
	 * resource, style and script managers, the page being exported and the optional master
	 * canvases. Everything except offset and the two scale factors is fixed at construction. The
	 * scale factors default to 1.0, and any other value makes exportMember ask for a bitmap of a
	 * different size.
	 */
	public static class HTMLExportContext extends ExportContext {
		public final BufferedWriter writer;
		/**
		 * Mutable because table, netcast and canvas exporters append tabs before exporting their
		 * children and put the saved value back afterwards; a nested exporter that failed to
		 * restore it would shift the indentation of everything written after it.
		 */
		public String offset;
		public final ResourceManager rm;
		public final StyleSheetManager style;
		public final JavaScriptManager javaScript;
		public final VisualCanvas current;
		/**
		 * Master page canvases. When either is null, or the page has master pages turned off,
		 * exportCanvas writes none of that master's members.
		 */
		public final VisualCanvas background;
		public final VisualCanvas foreground;
		/**
		 * Used only by exportNetcast. A null baseURL falls back to the channel's own netcast link,
		 * and a null urlExtension falls back to an empty suffix.
		 */
		public final String baseURL;
		public final String urlExtension;
		public double scaleX = 1.0;
		public double scaleY = 1.0;

		public HTMLExportContext(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style,
				JavaScriptManager javaScript, String baseURL, String urlExtension, VisualCanvas current,
				VisualCanvas background, VisualCanvas foreground) {
			this.writer = writer;
			this.offset = offset;
			this.rm = rm;
			this.style = style;
			this.javaScript = javaScript;
			this.current = current;
			this.background = background;
			this.foreground = foreground;
			this.baseURL = baseURL;
			this.urlExtension = urlExtension;
		}
	}

	/**
	 * CRLF terminator written between most elements. Some object, param and embed lines in the SWF
	 * and movie writers end with a bare "\n" instead, so the output mixes both line endings.
	 */
	protected static final String LF = "\r\n";

	/**
	 * Export a <code>VisualMember</code> as a bitmap image.
	 * 
	 * @param member
	 *            The <code>VisualMember</code> to export
	 * @param context
	 *            The context of the export
	 * 
	 * @throws IOException
	 */
	@Override
	protected void exportMember(VisualMember member, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = ((HTMLExportContext) context);
		// The member is registered with the JavaScript manager before any markup is written, so
		// its animation script is produced whichever of the two branches below writes the div.
		htmlContext.javaScript.addAnimation(member);

		VisualCanvas c = member.getCanvas();
		Rectangle2D mb = member.getBounds();
		// Bounds are widened to whole pixels by flooring x and y and ceiling width and height. For
		// example, x = 10.6 and width = 20.2 give x = 10 and width = 21, so the pixel box always
		// contains the fractional one.
		Rectangle targetBounds = new Rectangle((int) Math.floor(mb.getX()), (int) Math.floor(mb.getY()),
				(int) Math.ceil(mb.getWidth()), (int) Math.ceil(mb.getHeight()));

		boolean hasRollOver = member.hasMode(VisualMember.MouseState.ROLLOVER);
		boolean hasPressed = member.hasMode(VisualMember.MouseState.PRESSED);

		// If the export is set to be scaled down, do so here
		Rectangle scaleBounds = null;
		// A target size is passed only when a scale factor differs from 1.0. For example, a width
		// of 200 with scaleX 0.5 gives 100, and the int cast truncates any fraction. A null
		// scaleBounds leaves writeResources at the member's own size.
		if (htmlContext.scaleX != 1.0 || htmlContext.scaleY != 1.0) {
			scaleBounds = new Rectangle();
			scaleBounds.setSize((int) (mb.getWidth() * htmlContext.scaleX), (int) (mb.getHeight() * htmlContext.scaleY));
		}

		// writeResources, from the superclass, writes the bitmap for the default look and, when
		// the flags are set, for the rollover and pressed looks, and returns their resource names.
		// sourceName is used in both branches; rolloverName and pressedName are used only in the
		// mouse-handler branch.
		ExportedResourceNames names = writeResources(member, scaleBounds, hasRollOver, hasPressed, htmlContext.rm);

		// Determine the name of this object
		String tName = member.getName();
		if (tName == null || tName.isEmpty()) {
			tName = "visualimage";
		}

		// The alt text is built from the member and its image's resource name, then HTML-encoded
		// because it is placed inside a double-quoted attribute.
		String altTag = computeAltText(member, names.sourceName);
		altTag = HTMLUtils.encode(altTag);

		// When the member sits in a table, its div gets the CSS class "table<ID>", the same name
		// exportTable registers for the table's border rules, and its box comes from the cell
		// values exportTable stored.
		VisualTable parentTable = member.getParentTable(member);
		boolean inTable = parentTable != null;
		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		// "cell background" is an optional colour stored on the member. When present it becomes
		// the div's background-color, and the cast throws ClassCastException if something other
		// than a Color is stored there.
		Color ccolor = (Color) member.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		int nwidth = (int) targetBounds.getWidth();
		int nheight = (int) targetBounds.getHeight();
		targetBounds.setFrame(targetBounds.getX(), targetBounds.getY(), nwidth, nheight);

		// Outside a table the div is placed by percentages of the canvas size. For example, y = 60
		// on a 600-pixel-high canvas gives top 10. The second formatDouble argument is inTable, so
		// the same HTMLUtils formatting mode is chosen as for the table cell values.
		String ptop = HTMLUtils.formatDouble(100.0 * (targetBounds.getY() / c.getHeight()), inTable);
		String pleft = HTMLUtils.formatDouble(100.0 * (targetBounds.getX() / c.getWidth()), inTable);
		String pwidth = HTMLUtils.formatDouble(100.0 * (targetBounds.getWidth() / c.getWidth()), inTable);
		String pheight = HTMLUtils.formatDouble(100.0 * (targetBounds.getHeight() / c.getHeight()), inTable);
		// These place the img inside its div. Outside a table they stay at 0, 0, 100 and 100, so
		// the image fills the div exactly.
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		if (inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(member, true);

			// Inside a table the outer div takes the whole-percent cell box that exportTable
			// stored as Integer transient values. These casts throw NullPointerException if the
			// table has not stored values on this member first.
			ptop = ((Integer) member.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) member.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) member.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) member.getTransientValue("table.cell.height")).toString();

			// The image size as a percentage of its cell. For example, a 50-pixel-wide image in a
			// 200-pixel-wide cell gives 25.
			styleWidth = HTMLUtils.formatDouble(100.0 * (targetBounds.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100.0 * (targetBounds.getHeight() / cellBounds.getHeight()), inTable);

			// The alignment fractions default to 0.5, which centres the image. A value of 0 puts
			// it at the top or left of the cell, and 1 puts it at the bottom or right; stored
			// values are read through Number, so any numeric type works.
			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if (member.getValue("tableVAlign") != null) {
				vAlign = ((Number) member.getValue("tableVAlign")).floatValue();
			}
			if (member.getValue("tableHAlign") != null) {
				hAlign = ((Number) member.getValue("tableHAlign")).floatValue();
			}

			// The offset is the alignment fraction times the spare space. For example, an image 50
			// high in a cell 100 high leaves 50 percent spare: vAlign 0.5 gives top 25 and vAlign
			// 1.0 gives top 50.
			styleTop = HTMLUtils.formatDouble(
					vAlign * (100.0 - 100.0 * (targetBounds.getHeight() / cellBounds.getHeight())), true);
			styleLeft = HTMLUtils.formatDouble(
					hAlign * (100.0 - 100.0 * (targetBounds.getWidth() / cellBounds.getWidth())), true);
		}

		// A member with neither a rollover nor a pressed look is written as a plain div and img.
		// Otherwise the else branch writes the same markup but adds mouse handlers to the outer
		// div.
		if (!hasRollOver && !hasPressed) // Regular image
		{
			htmlContext.writer.write(LF);
			htmlContext.writer.write(htmlContext.offset + "<div id=\"image." + member.getID() + "\" " + tableClass
					+ " style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth
					+ "%; height:" + pheight + "%;\">");
			htmlContext.writer.write(LF);
			htmlContext.writer.write(htmlContext.offset + "	");

			// The anchor returned by formatLinking wraps the img. The closing tag after the img is
			// written whenever the member has a link.
			Hyperlink link = getLink(member);
			if (link != null) {
				String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
				if (anchor != null) {
					htmlContext.writer.write(anchor);
				}
			}

			htmlContext.writer
					.write("<img id=\"" + member.getID() + "\" " + "name=\"" + names.sourceName + "\" " + "src=\""
							+ names.sourceName + "\" alt=\"" + altTag + "\" "
							+ "style=\"position:absolute;width:" + styleWidth + "%;height:" + styleHeight + "%;top:"
							+ styleTop + "%;left:" + styleLeft + "%;\"  border=\"0\">");
			if (link != null) {
				htmlContext.writer.write("</a>");
			}

			htmlContext.writer.write(LF);
			htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
		} else // RollOver
		{
			// Each mouse event calls swapImage with the event name, the member ID (which is also
			// the img id) and the image to show: the default image on mouseout, the rollover image
			// on mouseover and mouseup, and the pressed image on mousedown. The handler values are
			// written without surrounding quotes.
			htmlContext.writer.write(LF);
			htmlContext.writer.write(htmlContext.offset + "<div id=\"image." + member.getID() + "\" " + tableClass
					+ " style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:"
					+ pwidth + "%; height:" + pheight + "%;\" " + "onmouseout=swapImage('onmouseout','"
					+ member.getID() + "','" + names.sourceName + "') " + "onmouseover=swapImage('onmouseover','"
					+ member.getID() + "','" + names.rolloverName + "') " + "onmousedown=swapImage('onmousedown','"
					+ member.getID() + "','" + names.pressedName + "') " + "onmouseup=swapImage('onmouseup','"
					+ member.getID() + "','" + names.rolloverName + "') " + ">");
			htmlContext.writer.write(LF);
			htmlContext.writer.write(htmlContext.offset + "	");

			Hyperlink link = getLink(member);
			if (link != null) {
				String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
				if (anchor != null) {
					htmlContext.writer.write(anchor);
				}
			}

			htmlContext.writer
					.write("<img id=\"" + member.getID() + "\" " + "name=\"" + names.sourceName + "\" " + "src=\""
							+ names.sourceName + "\" alt=\"" + altTag + "\" "
							+ "style=\"position:absolute;width:" + styleWidth + "%;height:" + styleHeight + "%;top:"
							+ styleTop + "%;left:" + styleLeft + "%;\" " + "border=\"0\">");
			if (link != null) {
				htmlContext.writer.write("</a>");
			}

			htmlContext.writer.write(LF);
			htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");

		}
	}

	/**
	 * Writes a plain colour box as an empty div, which avoids a bitmap for simple rectangles. Any
	 * shape the test below rejects is sent to exportMember and becomes an image.
	 */
	@Override
	protected void exportShape(VisualShape visualShape, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		Shape shape = visualShape.getOutline(false);
		Paint p = visualShape.getFill();

		// Only plain filled rectangles outside tables are written as a div; anything else becomes an image
		if (!visualShape.isFillActive() || visualShape.isStrokeVisible() || !MiscAWT.isRectangle(shape)
				|| !(p instanceof Color) || visualShape.getParentTable(visualShape) != null
				|| visualShape.getLink() != null || visualShape.hasModes()) {
			// Shapes with no active fill, a visible stroke, a non-rectangular outline, a non-Color
			// paint, a parent table, a link or mouse looks are all rasterized. exportMember also
			// registers the animation, which is why the div path below registers it separately.
			exportMember(visualShape, context);
			return;
		}
		htmlContext.javaScript.addAnimation(visualShape);

		String bgcolor = MiscAWT.RGBtoHex((Color) p);

		Rectangle2D r = visualShape.getBounds();

		// The bounds are snapped by MiscAWT.round before being turned into percentages, so the box
		// starts from rounded pixel values.
		r = MiscAWT.round(r);

		// Determine the name of this object
		String objName = visualShape.getName();
		if (objName == null || objName.isEmpty()) {
			objName = "box";
		}

		// Assign this box a name
		String sourceName = htmlContext.rm.addUniqueResource(objName, null);

		VisualCanvas canvas = visualShape.getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight())) + "%";
		String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth())) + "%";
		String pwidth;
		// Widths over 8 pixels become a canvas percentage plus half a percentage point. For
		// example, 100 pixels on an 800-pixel canvas gives 12.5 + 0.5 = 13%. Widths of 8 pixels or
		// less keep their pixel size, written from the double, as in "4.0px". The height is
		// handled the same way below.
		if (r.getWidth() > 8) {
			pwidth = "" + HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()) + 0.5) + "%";
		} else {
			pwidth = "" + r.getWidth() + "px";
		}
		;
		String pheight;
		if (r.getHeight() > 8) {
			pheight = "" + HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()) + 0.5) + "%";
		} else {
			pheight = "" + r.getHeight() + "px";
		}

		// The name returned by the resource manager for this box is the div's id. The div has no
		// content; only its background colour and position show.
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" " + 
				"style=\"background-color:#" + bgcolor + "; " + "position:absolute; top:" + ptop + "; left:" + pleft
				+ "; width:" + pwidth + "; height:" + pheight + ";\">" + LF);
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
		htmlContext.writer.write(LF);
	}

	/**
	 * Export a <code>VisualMember</code> that is a <code>VisualSWFMember</code>
	 * . Uses OBJECT and EMBED tags to provide cross browser support.
	 * 
	 * @param swfMember
	 *            The <code>VisualSWFMember</code> to export
	 * @param context
	 *            The context of the export
	 * 
	 * @throws IOException
	 */
	@Override
	protected void exportSWFMember(final VisualSWFMember swfMember, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		// Create a resource writer for this movie
		ResourceWriter resourceWriter = new ResourceWriter() {
			@Override
			public void outputResource(OutputStream out) throws IOException {
				// The copy reads the member's "src_file" straight into the resource stream. If the
				// member was cached before the copy, cache() is called again afterwards, so a
				// cached member stays cached after the export.
				boolean wasCached = swfMember.isCached();

				// Copy the source file of the visual member
				File file = (File) swfMember.getValue("src_file");
				MiscIO.writeFileToOutputStream(file, out);

				// Restore the cached state of the member
				if (wasCached) {
					swfMember.cache();
				}
			}

			@Override
			public boolean isComparable() {
				return true;
			}
		};

		// The resource name is built from the source file: the suffix is dropped, the name is
		// normalized, every dot is removed and ".swf" is appended. For example, a base name
		// "intro.v2" loses its dot before ".swf" is added, so the only dot left is the one before
		// the suffix.
		File file = (File) swfMember.getValue("src_file");
		String name = file.getName();
		name = MiscIO.getFileNameWithoutSuffix(name);
		name = MiscIO.normalize(name, true);
		name = MiscIO.replaceText(name, ".", "", true);
		name += ".swf";

		String sourceName = htmlContext.rm.addUniqueResource(name, resourceWriter);
		// The alt text starts as the resource name without its first six characters. It is
		// replaced by the member's name whenever that name is non-null, and is encoded before use.
		String altTag = sourceName.substring(6);

		if (swfMember.getName() != null) {
			altTag = swfMember.getName();
		}
		altTag = HTMLUtils.encode(altTag);

		// The rounded bounds give the outer div's canvas percentages. Inside a table these are
		// replaced by the stored cell values, as in exportMember.
		Rectangle2D r = swfMember.getBounds();

		r = MiscAWT.round(r);

		VisualCanvas canvas = swfMember.getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		VisualTable parentTable = swfMember.getParentTable(swfMember);
		boolean inTable = parentTable != null;
		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		Color ccolor = (Color) swfMember.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		if (inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(swfMember, true);

			ptop = ((Integer) swfMember.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) swfMember.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) swfMember.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) swfMember.getTransientValue("table.cell.height")).toString();

			styleWidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / cellBounds.getHeight()), inTable);

			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if (swfMember.getValue("tableVAlign") != null) {
				vAlign = ((Number) swfMember.getValue("tableVAlign")).floatValue();
			}
			if (swfMember.getValue("tableHAlign") != null) {
				hAlign = ((Number) swfMember.getValue("tableHAlign")).floatValue();
			}

			styleTop = HTMLUtils
					.formatDouble(vAlign * (100.0 - 100.0 * (r.getHeight() / cellBounds.getHeight())), true);
			styleLeft = HTMLUtils.formatDouble(hAlign * (100.0 - 100.0 * (r.getWidth() / cellBounds.getWidth())),
					true);
		}

		// Two nested divs are written. The outer one places the canvas or cell box, and the inner
		// one places the movie inside it using the style values. The object and its embed both
		// fill the inner div at 100%.
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" " + tableClass + " style=\""
				+ bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; " + "width:" + pwidth
				+ "%; height:" + pheight + "%;\">");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div style=\"position:absolute; top:" + styleTop + "%; left:"
				+ styleLeft + "%; " + "width:" + styleWidth + "%; height:" + styleHeight + "%;\">");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "	");
		// The object tag's class id and codebase are fixed strings. The params repeat the embed
		// attributes: loop comes from isLooping, and transparent window mode lets the page show
		// through the movie.
		htmlContext.writer.write(htmlContext.offset
				+ "<object CLASSID=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" "
				+ "CODEBASE=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\" "
				+ "ID=\"" + sourceName + "\" WIDTH=\"100%\" HEIGHT=\"100%\">\n");
		htmlContext.writer.write(htmlContext.offset + "	" + "<param name=\"movie\" value=\"" + sourceName + "\">\n");
		htmlContext.writer.write(htmlContext.offset + "	" + "<param name=\"name\" value=\"" + altTag + "\">\n");
		htmlContext.writer.write(htmlContext.offset + "	" + "<param name=\"alt\" value=\"" + altTag + "\">\n");
		htmlContext.writer
				.write(htmlContext.offset + "	" + "<param name=\"loop\" value=\"" + swfMember.isLooping() + "\">\n");
		htmlContext.writer.write(htmlContext.offset + "	" + "<param name=\"quality\" value=\"best\">\n");
		htmlContext.writer.write(htmlContext.offset + "	" + "<param name=\"scale\" value=\"tofit\">\n");
		htmlContext.writer.write(htmlContext.offset + "	" + "<param name=\"wmode\" value=\"transparent\">\n");
		htmlContext.writer.write(htmlContext.offset + "	" + "<embed NAME=\"" + altTag + "\" SRC=\"" + sourceName
				+ "\" WIDTH=\"100%\" HEIGHT=\"100%\" LOOP=\"" + swfMember.isLooping()
				+ "\" SWLIVECONNECT=\"true\" QUALITY=\"best\" WMODE=\"transparent\"></embed>\n");
		htmlContext.writer.write(htmlContext.offset + "</object>\n");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
	}

	/**
	 * Export a <code>VisualTextBox</code> either as text in the HTML viewer
	 * using the styles present in the document or if the preferences desire it,
	 * as an image
	 * 
	 * @param vtb
	 *            The <code>VisualTextBox</code> to export
	 * @param context
	 *            The context of the export
	 * 
	 * @throws IOException
	 */
	@Override
	protected void exportTextBox(VisualTextBox vtb, ExportContext context) throws IOException {
		// Text boxes flagged to delete their text when editing begins produce no output at all,
		// neither a div nor an image.
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		if (vtb.getTextBox().isDeleteTextWhenEditingBegins()) {
			return;
		}
		// A shadow on the default look, fancy fills or the roaming preference
		// "export.rasterizeText" (default false) all send the box to exportMember as a bitmap,
		// because none of these can be written as plain styled text.
		boolean hasShadow = vtb.getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive();
		boolean rasterizeText = PreferenceManager.roaming.getBoolean("export.rasterizeText", false);
		// Determines whether the text should be exported as an image or as text
		if (rasterizeText || vtb.hasFancyFills() || hasShadow) {
			exportMember(vtb, htmlContext);
			return;
		}

		Rectangle2D r = vtb.getBounds();
		Insets insets = vtb.getInsets();

		// The insets are removed from all four sides so the div covers only the text area. For
		// example, bounds 0,0,200,100 with insets of 5 on each side become 5,5,190,90.
		r.setFrame(r.getMinX() + insets.left, r.getMinY() + insets.top, r.getWidth() - insets.left - insets.right,
				r.getHeight() - insets.top - insets.bottom);

		// Determine the  name of this object
		String objName = vtb.getName();
		if (objName == null || objName.isEmpty()) {
			objName = "visualtextbox";
		}

		// Assign this text object a name
		String sourceName = htmlContext.rm.addUniqueResource(objName, null);

		VisualCanvas canvas = vtb.getCanvas();
		Rectangle2D c = canvas.getBounds();

		VisualTable parentTable = vtb.getParentTable(vtb);
		boolean inTable = parentTable != null;
		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		Color ccolor = (Color) vtb.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		String span = "<span>";
		String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

		// Inside a table, the span's id selects valign_top, valign_middle or valign_bottom from
		// the vertical alignment, and its style carries the horizontal alignment. Outside a table
		// the span stays plain, and the alignment goes on the div's text-align instead.
		if (inTable) {
			// Use the cell position computed by the table
			ptop = ((Integer) vtb.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) vtb.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) vtb.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) vtb.getTransientValue("table.cell.height")).toString();

			// Alignments other than centre, justified and right map to left. Vertical alignments
			// other than CENTER and BOTTOM map to valign_top.
			String align = "left";
			String valign = "valign_top";

			int alignment = vtb.getAlignment();
			if (alignment == StyleConstants.ALIGN_CENTER) {
				align = "center";
			} else if (alignment == StyleConstants.ALIGN_JUSTIFIED) {
				align = "justify";
			} else if (alignment == StyleConstants.ALIGN_RIGHT) {
				align = "right";
			}

			int v = vtb.getVerticalAlignment();
			if (v == SwingConstants.CENTER) {
				valign = "valign_middle";
			} else if (v == SwingConstants.BOTTOM) {
				valign = "valign_bottom";
			}

			span = "<span id=\"" + valign + "\" style=\"text-align: " + align + ";" + "width: 100%;\">";
		}

		String textAlign = "left";
		if (!inTable) {
			int alignment = vtb.getAlignment();
			if (alignment == StyleConstants.ALIGN_CENTER) {
				textAlign = "center";
			} else if (alignment == StyleConstants.ALIGN_JUSTIFIED) {
				textAlign = "justify";
			} else if (alignment == StyleConstants.ALIGN_RIGHT) {
				textAlign = "right";
			}
		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" " + tableClass + " style=\""
				+ bgcss
				+ "word-wrap: break-word; overflow: hidden;text-align: " + textAlign + " ; position:absolute; "
				+ "top:" + ptop + "%; left:" + pleft + "%; " + "width:" + pwidth + "%; height:" + pheight + "%;\">" + LF);

		// A clone of the text box, not the original, is handed to exportStyledTextBox, which
		// collapses the paragraph structure and switches the spellcheck flag on the box it is
		// given.
		StyledTextBox newCopy = (StyledTextBox) vtb.getTextBox().clone();

		VisualCanvasGroup group = null;
		if (canvas.getParent() instanceof VisualCanvasGroup) {
			group = (VisualCanvasGroup) canvas.getParent();
		}

		// Output the text
		htmlContext.writer.write(htmlContext.offset + span + LF);
		// The canvas group's HYPERLINK_COLOR_STATES value is passed to the style manager before
		// the text is written. Here a missing value means false, whereas exportScrollPaneTextBox
		// treats a missing value as true.
		VisualCanvasGroup vcg = vtb.getCanvas().getCanvasGroup();
		Object o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
		htmlContext.style.setHyperlinkColorStates(o != null && (Boolean) o);
		exportStyledTextBox(newCopy, vtb.getCanvas(), htmlContext);
		htmlContext.writer.write(htmlContext.offset + "</span>" + LF);
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF);
	}

	/**
	 * Writes a table as one div and exports each cell member inside it. Before exporting each
	 * member, it stores that member's cell box as whole percentages of the table, and the member
	 * exporters read that box back.
	 */
	@Override
	protected void exportTable(VisualTable table, ExportContext context) throws Exception {
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		// The background comes from the fill only when the fill is active. The cast to Color
		// throws if an active fill is a gradient or texture.
		Paint p = null;
		if (table.isFillActive()) {
			p = table.getFill();
		}
		String bgcss = "";
		if (p != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex((Color) p) + ";";
		}

		Rectangle2D r = table.getBounds();

		r = MiscAWT.round(r);

		// "table<ID>" is both this div's class and the class every cell member's div carries.
		// Border rules are registered for it only when the stroke is active, using the grid colour
		// and the stroke width.
		String tableName = "table" + table.getID();
		if (table.isStrokeActive()) {
			htmlContext.style.addTable(tableName, // tableCSSName
					(Color) p, // back
					table.getGridColor(), // front
					new Float((table.getStrokeWidth(table.getStroke())))); // width
		}

		VisualCanvas canvas = table.getCanvas();
		Rectangle2D c = canvas.getBounds();
		// The table box uses the same scheme as exportShape, but with formatDouble's second mode:
		// sizes over 8 pixels become a percentage plus half a point, and smaller sizes stay in
		// pixels.
		String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()), true) + "%";
		String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()), true) + "%";
		String pwidth;
		if (r.getWidth() > 8) {
			pwidth = "" + HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()) + 0.5, true) + "%";
		} else {
			pwidth = "" + r.getWidth() + "px";
		}
		;
		String pheight;
		if (r.getHeight() > 8) {
			pheight = "" + HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()) + 0.5, true) + "%";
		} else {
			pheight = "" + r.getHeight() + "px";
		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + tableName + ".div\" " + "class=\"" + tableName
				+ "\" " + "style=\"" + bgcss + "position:absolute; top:" + ptop + "; left:" + pleft + "; width:"
				+ pwidth + "; height:" + pheight + ";\">" + LF);

		int cTop = 0;
		int cLeft = 0;
		int cWidth = 0;
		int cHeight = 0;

		// A grid of the table's members. An empty slot writes a non-breaking space as filler. A
		// member can appear in more than one slot, and the stamp check below exports it only the
		// first time it is met.
		VisualMember[][] cells = table.getChildLocations(false);

		// The current time serves as the stamp for this pass. A member whose "table.pubkey"
		// already equals it was handled earlier in this loop and is skipped; a stamp left by an
		// earlier export differs, so that member is processed again.
		Long pubKey = new Long(System.currentTimeMillis());

		// Compute each cell's position as whole percentages of the table;
		// the key marks cells already handled in this pass
		for (int y = 0; y < cells.length; y++) {
			for (int x = 0; x < cells[y].length; x++) {
				VisualMember m = cells[y][x];
				if (m == null) {
					htmlContext.writer
							.write(htmlContext.offset + "			&nbsp;" + LF);
					continue;
				}
				if (m.getValue("table.pubkey") == null || !((Long) m.getValue("table.pubkey")).equals(pubKey)) {
					int[] colRow = table.getColRow(m);
					int col = colRow[0];
					int row = colRow[1];

					Rectangle2D cellBounds = table.getMemberCellBounds(m, true);

					// Get left cell
					if (col == 0) {
						// The first column starts at 0. Later columns start at the right edge
						// stored on their neighbour, or at 0 when there is no neighbour or it has
						// no stored edge, so the edges chain from one cell to the next.
						cLeft = 0;
					} else {
						VisualMember neighbour = cells[col - 1][row];
						if (neighbour == null || neighbour.getValue("table.cell.right") == null) {
							cLeft = 0;
						} else {
							cLeft = (Integer) neighbour.getValue("table.cell.right");
						}
					}

					// Get top cell
					if (row == 0) {
						cTop = 0;
					} else {
						VisualMember neighbour = cells[col][row - 1];
						if (neighbour == null || neighbour.getValue("table.cell.bottom") == null) {
							cTop = 0;
						} else {
							cTop = (Integer) neighbour.getValue("table.cell.bottom");
						}
					}

					// Get width of this cell
					if (col == table.getCols() - 1) {
						// The last column takes whatever remains of 100, so the widths always sum
						// to exactly 100. Other columns round their right edge as a percentage of
						// the table width and subtract cLeft. For example, in a table 300 wide
						// with cells ending at 100 and 200, the widths are 33, 67 - 33 = 34 and
						// 100 - 67 = 33.
						cWidth = 100 - cLeft;
					} else {
						double rp = ((cellBounds.getMaxX() - table.getBounds().getMinX()) / table.getWidth());
						cWidth = (int) Math.round(100.0 * rp) - cLeft;
					}

					// Get height of this cell
					if (row == table.getRows() - 1) {
						// Rows work the same way. For example, in a table 200 high whose first row
						// ends at 50, the first row gets 25, and the last row gets 100 minus its
						// top.
						cHeight = 100 - cTop;
					} else {
						double rp = ((cellBounds.getMaxY() - table.getBounds().getMinY()) / table.getHeight());
						cHeight = (int) Math.round(100.0 * rp) - cTop;
					}

					// Store these values
					m.setTransientValue("table.cell.top", new Integer(cTop), true);
					// Top, left, width and height are read by the member exporters; bottom and
					// right are read by the following cells as their neighbour's edges. The stamp
					// is stored last.
					m.setTransientValue("table.cell.left", new Integer(cLeft), true);
					m.setTransientValue("table.cell.bottom", new Integer(cTop + cHeight), true);
					m.setTransientValue("table.cell.right", new Integer(cLeft + cWidth), true);
					m.setTransientValue("table.cell.width", new Integer(cWidth), true);
					m.setTransientValue("table.cell.height", new Integer(cHeight), true);
					m.setTransientValue("table.pubkey", pubKey, true);

					// Export the cell
					if (m == null || !m.isVisible()) {
						// An invisible member still gets cell values but writes only a
						// non-breaking space, so its slot stays filled.
						htmlContext.writer
								.write(htmlContext.offset + "			&nbsp;" + LF);
					} else {
						// A visible member is exported through the dispatcher with three extra
						// tabs of indentation, and the offset is put back afterwards.
						String oldOffset = htmlContext.offset;
						htmlContext.offset = oldOffset + "			";
						export(m, htmlContext);
						htmlContext.offset = oldOffset;
					}
				}
			}
		}

		// Closes the table div opened above, after all cells are written.
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
		htmlContext.writer.write(LF);
	}

	/**
	 * Writes a web browser member as two nested divs, placed like exportSWFMember, with the markup
	 * from the member's generateObjectEmbed inside them.
	 */
	@Override
	protected void exportWebBrowserMember(VisualWebBrowserMember webBrowser, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		// Get the bounds
		Rectangle2D r = webBrowser.getBounds();

		// Round the bounds
		r = MiscAWT.round(r);

		VisualCanvas canvas = webBrowser.getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		VisualTable parentTable = webBrowser.getParentTable(webBrowser);
		boolean inTable = parentTable != null;
		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		Color ccolor = (Color) webBrowser.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		if (inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(webBrowser, true);

			ptop = ((Integer) webBrowser.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) webBrowser.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) webBrowser.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) webBrowser.getTransientValue("table.cell.height")).toString();

			styleWidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / cellBounds.getHeight()), inTable);

			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if (webBrowser.getValue("tableVAlign") != null) {
				vAlign = ((Number) webBrowser.getValue("tableVAlign")).floatValue();
			}
			if (webBrowser.getValue("tableHAlign") != null) {
				hAlign = ((Number) webBrowser.getValue("tableHAlign")).floatValue();
			}

			styleTop = HTMLUtils
					.formatDouble(vAlign * (100.0 - 100.0 * (r.getHeight() / cellBounds.getHeight())), true);
			styleLeft = HTMLUtils.formatDouble(hAlign * (100.0 - 100.0 * (r.getWidth() / cellBounds.getWidth())),
					true);
		}

		htmlContext.writer.write(LF);
		// The div id is the encoded member name. String.valueOf turns a null name into the text
		// "null".
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + HTMLUtils.encode(String.valueOf(webBrowser.getName())) + "\" " + tableClass
				+ " style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; " + "width:"
				+ pwidth + "%; height:" + pheight + "%;\">");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div style=\"position:absolute; top:" + styleTop + "%; left:"
				+ styleLeft + "%; " + "width:" + styleWidth + "%; height:" + styleHeight + "%;\">");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "	");

		// Write out the appropriate object/embed tags

		try {
			// URL-encoding "100%" gives "100%25", and that value is what generateObjectEmbed
			// receives for both the width and the height.
			String embedWidth = URLEncoder.encode("100%", "UTF-8");
			String embedHeight = URLEncoder.encode("100%", "UTF-8");
			htmlContext.writer.write(
					htmlContext.offset + webBrowser.generateObjectEmbed(embedWidth, embedHeight, true) + "\n");
		} catch (Exception e) {
			// Any failure while generating the embed is logged through ErrorManager and rethrown
			// as an IOException that carries only the message, not the original exception.
			ErrorManager.println(e);
			throw new IOException(e.getMessage());
		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
	}

	/**
	 * Export a <code>VisualMember</code> that is a
	 * <code>VisualScrollPaneTextBox</code> as styled text, with CSS overflow
	 * providing the scroll bars
	 * 
	 * @param vsp
	 *            The <code>VisualMember</code> to export
	 * @param context
	 *            The context of the export
	 * @throws IOException
	 */
	@Override
	protected void exportScrollPaneTextBox(VisualScrollPaneTextBox vsp, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		// The first child is cast to VisualTextBox, and its alignment, flag and text are used in
		// place of the scroll pane's own.
		VisualTextBox box = (VisualTextBox) vsp.getChildAt(0);

		Rectangle2D r = vsp.getBounds();

		// As in exportTextBox, a box that deletes its text when editing begins writes nothing.
		if (box.isDeleteTextWhenEditingBegins()) {
			return;
		}

		// Determine the name of this object
		String objName = vsp.getName();
		if (objName == null || objName.isEmpty()) {
			objName = "visualtextbox";
		}

		// Assign this text object a name
		htmlContext.rm.addUniqueResource(objName, null);

		VisualCanvas canvas = vsp.getCanvas();
		Rectangle2D c = canvas.getBounds();

		VisualTable parentTable = vsp.getParentTable(vsp);
		boolean inTable = parentTable != null;
		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String span = "<span>";
		String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

		if (inTable) {
			// Use the cell position computed by the table
			ptop = ((Integer) vsp.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) vsp.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) vsp.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) vsp.getTransientValue("table.cell.height")).toString();

			String align = "left";
			String valign = "valign_top";

			int alignment = box.getAlignment();
			if (alignment == StyleConstants.ALIGN_CENTER) {
				align = "center";
			} else if (alignment == StyleConstants.ALIGN_JUSTIFIED) {
				align = "justify";
			} else if (alignment == StyleConstants.ALIGN_RIGHT) {
				align = "right";
			}

			int v = box.getVerticalAlignment();
			if (v == SwingConstants.CENTER) {
				valign = "valign_middle";
			} else if (v == SwingConstants.BOTTOM) {
				valign = "valign_bottom";
			}

			span = "<span id=\"" + valign + "\" " + "style=\"" + "text-align: " + align + ";" + "width: 100%;\">";
		}

		// Transfer background color
		String bgcss = "";
		// The scroll pane's own active fill sets the background first. A "cell background" stored
		// on the pane then overrides it, so inside a table the cell colour wins.
		if (vsp.isBackgroundFillActive()) {
			Paint p = vsp.getBackgroundFill();

			String bgcolor = MiscAWT.RGBtoHex((Color) p);
			bgcss = " background-color:#" + bgcolor + ";";
		}

		Color ccolor = (Color) vsp.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		// A border is written only when the stroke is active, is a BasicStroke and is painted with
		// a plain Color. Its line width becomes a border width in pixels.
		String strokecss = "";
		if (vsp.isStrokeActive() && vsp.getStroke() instanceof BasicStroke
				&& vsp.getStrokePaint() instanceof Color) {
			strokecss = "border-color: #" + MiscAWT.RGBtoHex((Color) vsp.getStrokePaint()) + "; "
					+ "border-style: solid; " + "border-width: "
					+ HTMLUtils.formatDouble(((BasicStroke) vsp.getStroke()).getLineWidth())
					+ "px;";
		}

		// The vertical scroll bar setting chooses overflow auto. Without it, overflow hidden clips
		// any text that does not fit.
		String overflow = " overflow: hidden;";
		if (vsp.isVerticalScrollBarVisible()) {
			overflow = " overflow: auto;";
		}

		String textAlign = "left";
		if (!inTable) {
			int alignment = box.getAlignment();
			if (alignment == StyleConstants.ALIGN_CENTER) {
				textAlign = "center";
			} else if (alignment == StyleConstants.ALIGN_JUSTIFIED) {
				textAlign = "justify";
			} else if (alignment == StyleConstants.ALIGN_RIGHT) {
				textAlign = "right";
			}
		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"image." + vsp.getID() + "\" " + tableClass + " "
				+ "style=\"" + "word-wrap: break-word;" + overflow + bgcss + strokecss + " text-align: "
				+ textAlign + " ; position:absolute; top:" + ptop + "%; left:" + pleft + "%; " + "width:" + pwidth
				+ "%; height:" + pheight + "%;\">" + LF);

		// Unlike exportTextBox, a missing HYPERLINK_COLOR_STATES value here defaults to true. The
		// cast throws if the group stores something other than a Boolean.
		VisualCanvasGroup vcg = vsp.getCanvas().getCanvasGroup();
		Object colorStates = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
		if (colorStates == null) {
			colorStates = Boolean.TRUE;
		}

		htmlContext.style.setHyperlinkColorStates(((Boolean) colorStates));

		StyledTextBox newCopy = (StyledTextBox) box.getTextBox().clone();

		htmlContext.writer.write(htmlContext.offset + span + LF);

		exportStyledTextBox(newCopy, vsp.getCanvas(), htmlContext);

		htmlContext.writer.write(htmlContext.offset + "</span>" + LF);
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF);
	}

	/**
	 * Writes an animation's file as an img that fills a div placed by canvas percentages. No table
	 * cell values are used here, and the bounds are not rounded first.
	 */
	@Override
	protected void exportAnimation(VisualAnimation animation, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		ResourceWriter resourceWriter = new ResourceWriter() {
			@Override
			public void outputResource(OutputStream out) throws IOException {
				// The copy reads the animation's file into the resource stream and re-caches the
				// animation afterwards if it was cached before.
				boolean wasCached = animation.isCached();

				MiscIO.writeFileToOutputStream(animation.getFile(), out);

				if (wasCached) {
					animation.cache();
				}
			}

			@Override
			public boolean isComparable() {
				return true;
			}
		};
		Rectangle2D r = animation.getBounds();

		// Determine the resource name of the animation
		String objName = nameExtensionAnimation(animation, "anim");

		// Assign this image a name
		String sourceName = htmlContext.rm.addUniqueResource(objName, resourceWriter);

		// The alt text starts as the resource name without its first six characters and is
		// replaced by the animation's name when that is non-null.
		String altTag = sourceName.substring(6);
		if (animation.getName() != null) {
			altTag = animation.getName();
		}
		altTag = HTMLUtils.encode(altTag);

		VisualCanvas canvas = animation.getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

		htmlContext.writer.write(LF);
		// The img fills the div through its width and height attributes, with the optional link
		// anchor around it.
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" " + "style=\""
				+ "position:absolute; " + "top:" + ptop + "%; " + "left:" + pleft + "%; " + "width:" + pwidth
				+ "%; height:" + pheight + "%;\">\n");
		htmlContext.writer.write(htmlContext.offset + "	");

		Hyperlink link = animation.getLink();
		if (link != null) {
			String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
			if (anchor != null) {
				htmlContext.writer.write(anchor);
			}
		}

		htmlContext.writer.write("<img src=\"" + sourceName + "\" " + "alt=\"" + altTag + "\" "
				+ "width=\"100%\" height=\"100%\" " + " border=\"0\">");
		if (link != null) {
			htmlContext.writer.write("</a>");
		}
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(LF);
	}

	/**
	 * Publishes a netcast. It registers each episode's media file, writes two RSS feed files,
	 * writes a bordered scrolling list of the episodes and, when the subscribe table is visible
	 * and a base URL is known, writes that table with links to the feeds.
	 */
	@Override
	protected void exportNetcast(VisualNetcast netcast, ExportContext context) throws Exception {
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		// First pass: each episode with a file has that file registered under its original file
		// name. The returned name is stored as "./name" in the episode's "encodedName" transient
		// value, which exportFeed and exportNetcastEpisode read later.
		for (int i = 0; i < netcast.getChannel().getChildCount(); i++) {
			if (netcast.getChannel().getChildAt(i) instanceof VisualNetcastEpisode) {
				VisualNetcastEpisode m = (VisualNetcastEpisode) netcast.getChannel().getChildAt(i);
				String name = m.getName();

				if (m.getFile() != null) {
					name = m.getOriginalFileName();
					String encodedName = htmlContext.rm.addResource(name, new FileResourceWriter(m.getFile()));
					m.setTransientValue("encodedName", "./" + encodedName);
				}
			}
		}

		// Create an RSS feed
		String baseURL = htmlContext.baseURL == null ? netcast.getChannel().getNetcastLink() : htmlContext.baseURL;
		// The context's base URL takes precedence over the channel's netcast link and may still
		// end up null. In that case the feeds get no enclosures and the subscribe table is not
		// written.
		String urlExtension = htmlContext.urlExtension == null ? "" : htmlContext.urlExtension;

		// RSS feed
		String rssFeed = exportFeed(netcast, htmlContext.rm, baseURL, urlExtension, false);

		// iTunes RSS feed
		String itunesFeed = exportFeed(netcast, htmlContext.rm, baseURL, urlExtension, true);

		// Both feeds are already written at this point, and their resource names are kept for the
		// subscribe links below. The episode list box takes the bounds of the netcast's scroll
		// area.
		Rectangle2D r = netcast.getScroll().getBounds();

		r = MiscAWT.round(r);

		// Determine the name of this object
		String objName = netcast.getName();
		if (objName == null || objName.isEmpty()) {
			objName = "visualtextbox";
		}

		// Assign this text object a name
		String sourceName = htmlContext.rm.addUniqueResource(objName, null);

		VisualCanvas canvas = netcast.getCanvas();
		Rectangle2D c = canvas.getBounds();

		String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
		// The height is reduced by 2 pixels before conversion. For example, a height of 202 on a
		// 400-pixel canvas gives 50.
		String pheight = HTMLUtils.formatDouble(100.0 * ((r.getHeight() - 2.0) / c.getHeight()));

		String bgcss = "";

		if (netcast.isBackgroundFillActive() && netcast.getBackgroundFill() != null) {
			Paint p = netcast.getBackgroundFill();

			String bgcolor = MiscAWT.RGBtoHex((Color) p);
			bgcss = " background-color:#" + bgcolor + ";";
		}

		String textAlign = "left";

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" "
				+ "style=\"overflow: auto;border: black 2px solid;" + bgcss + " text-align: " + textAlign
				+ " ; position:absolute; top:" + ptop + "%; left:" + pleft + "%; " + "width:" + pwidth + "%; "
				+ "height:" + pheight + "%;\">");
		htmlContext.writer.write(LF);
		htmlContext.writer
				.write(htmlContext.offset + "<div style=\"padding:2px\">");
		htmlContext.writer.write(LF);

		// Episodes are separated by a rule, never before the first one. Each episode is written
		// with one extra tab of indentation, which is restored after it.
		boolean first = true;
		for (int i = 0; i < netcast.getChannel().getChildCount(); i++) {
			if (netcast.getChannel().getChildAt(i) instanceof VisualNetcastEpisode) {
				if (!(first)) {
					htmlContext.writer
							.write(htmlContext.offset + "<hr>" + LF);
				}
				VisualNetcastEpisode m = (VisualNetcastEpisode) netcast.getChannel().getChildAt(i);

				String oldOffset = htmlContext.offset;
				htmlContext.offset = oldOffset + "	";
				exportNetcastEpisode(m, htmlContext);
				htmlContext.offset = oldOffset;
				first = false;
			}
		}
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");

		htmlContext.writer.write(LF);

		// The subscribe table holds, in row 0, the podcast image, the podcast text, the RSS image
		// and the RSS text. The podcast pair is hidden when no podcast is available.
		if (netcast.getSubscribeTable().isVisible()) {
			boolean podcastable = netcast.isPodcastAvailable();

			VisualMember podImage = netcast.getSubscribeTable().getChildAt(0, 0);
			VisualTextBox podText = (VisualTextBox) netcast.getSubscribeTable().getChildAt(1, 0).getChildAt(0);
			VisualMember rssImage = netcast.getSubscribeTable().getChildAt(2, 0);
			VisualTextBox rssText = (VisualTextBox) netcast.getSubscribeTable().getChildAt(3, 0).getChildAt(0);

			podImage.setVisible(podcastable);
			netcast.getSubscribeTable().getChildAt(1, 0).setVisible(podcastable);

			// The links are swapped only for the export. The table is written with the generated
			// feed links, then each member gets its previous link back, so the document keeps its
			// own links.
			Hyperlink oldPodLink = podImage.getLink();
			Hyperlink oldRSSLink = rssImage.getLink();

			if (baseURL != null) {
				String plink = baseURL;
				String rlink = baseURL;

				// The podcast link drops everything up to and including "://" so that the itpc
				// scheme can take its place; the RSS link keeps the original scheme.
				if (plink.indexOf("://") != -1) {
					plink = plink.substring(plink.indexOf("://") + 3);
				}

				// The trailing-slash test looks only at plink, which always ends the same way as
				// rlink, so both get the slash together.
				if (!plink.endsWith("/")) {
					plink += "/";
					rlink += "/";
				}

				// Each link is the base, then the feed's resource name, then the URL extension.
				// The RSS link is also handed to the style manager.
				String podLink = "itpc://" + plink + itunesFeed + urlExtension;
				String rssLink = rlink + rssFeed + urlExtension;

				htmlContext.style.addRSSFeed(netcast.getName(), rssLink);

				podImage.setLink(new Hyperlink(podLink, null, 0.0f, false, Color.black, false));
				podText.setLink(new Hyperlink(podLink, null, 0.0f, false, Color.black, false));
				rssImage.setLink(new Hyperlink(rssLink, null, 0.0f, false, Color.black, false));
				rssText.setLink(new Hyperlink(rssLink, null, 0.0f, false, Color.black, false));

				exportTable(netcast.getSubscribeTable(), htmlContext);

				podImage.setLink(oldPodLink);
				podText.setLink(oldPodLink);
				rssImage.setLink(oldRSSLink);
				rssText.setLink(oldRSSLink);
			}
		}
	}

	/**
	 * Writes an RSS 2.0 document in UTF-8 to a temporary file, then registers that file as a
	 * resource and returns its assigned name. The iTunes flag changes only that name ("index.rss"
	 * rather than "index.xml"); the XML is the same both times.
	 */
	private String exportFeed(VisualNetcast netcast, ResourceManager rm, String baseURL, String urlExtension,
			boolean iTunes) throws IOException {
		// The channel supplies the feed-level fields. The resource manager is cast to
		// HTMLResourceManager, which throws for any other kind of manager.
		VisualNetcastChannel channel = netcast.getChannel();

		// Get our storage location
		HTMLResourceManager htmlrm = (HTMLResourceManager) rm;

		// Create the temp file
		File tempRSS = FileManager.createTempFile();

		// Create a writer
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempRSS), "UTF-8"));

		// Each channel element is written only when its value is non-null, and every value passes
		// through escapeXML. A base URL adds a second link element after the channel's own.
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.write("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" version=\"2.0\">\n");
		out.write("<channel>\n");

		String tab = "	";

		if (channel.getName() != null) {
			out.write(tab + "<title>" + escapeXML(channel.getName()) + "</title>\n");
		}

		if (channel.getNetcastLink() != null) {
			out.write(tab + "<link>" + escapeXML(channel.getNetcastLink()) + "</link>\n");
		}

		if (baseURL != null) {
			out.write(tab + "<link>" + escapeXML(baseURL + urlExtension) + "</link>\n");
		}

		if (channel.getCopyright() != null) {
			out.write(tab + "<copyright>" + escapeXML(channel.getCopyright()) + "</copyright>\n");
		}

		if (channel.getDescription() != null) {
			out.write(tab + "<itunes:summary>" + escapeXML(channel.getDescription()) + "</itunes:summary>\n");
			out.write(tab + "<description>" + escapeXML(channel.getDescription()) + "</description>\n");
		}

		if (channel.getEmail() != null) {
			out.write(tab + "<itunes:owner>\n");
			out.write(tab + tab + "<itunes:email>" + escapeXML(channel.getEmail()) + "</itunes:email>\n");
			out.write(tab + "</itunes:owner>\n");
		}

		if (channel.getPubDate() != null) {
			out.write(tab + "<pubDate>" + escapeXML(channel.getPubDate()) + "</pubDate>\n");
		}

		for (int i = 0; i < channel.getChildCount(); i++) {
			if (channel.getChildAt(i) instanceof VisualNetcastEpisode) {
				VisualNetcastEpisode m = (VisualNetcastEpisode) channel.getChildAt(i);

				out.write(tab + "<item>\n");

				if (m.getName() != null) {
					out.write(tab + tab + "<title>" + escapeXML(m.getName()) + "</title>\n");
				}

				if (m.getAuthor() != null) {
					out.write(tab + tab + "<itunes:author>" + escapeXML(m.getAuthor()) + "</itunes:author>\n");
				}

				if (m.getDescription() != null) {
					out.write(tab + tab + "<itunes:summary>" + escapeXML(m.getDescription()) + "</itunes:summary>\n");
				}

				if ((baseURL != null) && (m.getValue("encodedName") != null)) {
					String link = baseURL;

					if (link.indexOf("://") == -1) {
						link = "http://" + link;
					}

					if (!link.endsWith("/")) {
						link += "/" + m.getValue("encodedName");
					} else {
						link += m.getValue("encodedName");
					}

					link += urlExtension;

					// The length and type are written exactly as the episode returns them,
					// escaped. The guid is the same link in lower case.
					String length = m.getFileSize();
					String type = m.getFileType();

					out.write(tab + tab + "<enclosure url=\"" + escapeXML(link) + "\" length=\"" + escapeXML(length)
							+ "\" type=\"" + escapeXML(type) + "\" />\n");
					out.write(tab + tab + "<guid>" + escapeXML(link.toLowerCase()) + "</guid>\n");
				}

				if (m.getPubDate() != null) {
					out.write(tab + tab + "<pubDate>" + escapeXML(m.getPubDate()) + "</pubDate>\n");
				}

				out.write(tab + "</item>\n");
			}
		}

		out.write("</channel>\n");
		out.write("</rss>\n");

		out.close();

		// Both feed kinds register the same temporary file through a FileResourceWriter whose
		// isComparable returns false. Only the requested resource name differs.
		if (iTunes) {
			return htmlrm.addUniqueResource("index.rss", new FileResourceWriter(tempRSS) {
				@Override
				public boolean isComparable() {
					return false;
				}
			});
		} else {
			return htmlrm.addUniqueResource("index.xml", new FileResourceWriter(tempRSS) {
				@Override
				public boolean isComparable() {
					return false;
				}
			});
		}
	}

	/**
	 * Replaces the five XML-reserved characters with entity references and copies everything else
	 * unchanged. For example, A & B <c> becomes A &amp; B &lt;c&gt;. A null value becomes the text
	 * "null".
	 */
	private static String escapeXML(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes one episode's text. It fits the episode's text box to the text area computed from the
	 * episode bounds, then writes that box through exportStyledTextBox.
	 */
	@Override
	protected void exportNetcastEpisode(VisualNetcastEpisode episode, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		StyledTextBox textBox = episode.getTextBox();
		Rectangle2D bounds = episode.getBounds();
		Rectangle2D textBounds = episode.getTextBounds(bounds);

		// Fit the text box to the episode's text area
		textBox.setBounds((Rectangle2D) textBounds.clone());

		// The episode's "encodedName" value, which may be null, is passed to setTextBox. The box
		// written below is the one fetched before this call.
		episode.setTextBox(episode.getValue("encodedName"));

		exportStyledTextBox(textBox, episode.getCanvas(), htmlContext);
	}

	/**
	 * Writes a styled text box as spans, one per paragraph element, each with a CSS class from the
	 * style manager. It opens and closes ol and ul lists as the bullet type changes and writes li
	 * tags at the start of each list item.
	 */
	private void exportStyledTextBox(StyledTextBox stb, VisualCanvas relativeToCanvas, HTMLExportContext htmlContext)
			throws IOException {
		// Spellchecking is switched off on the box while it is read and switched back on at the
		// end of the method.
		stb.shouldRunSpellcheck(false);

		// The paragraph structure is collapsed before the elements are read, and the root element
		// is cast to ParagraphElement.
		stb.getParagraph().collapseDataStructure();
		ParagraphElement elements = (ParagraphElement) stb.getParagraph().getElement();

		String text = stb.getText();

		Integer an = new Integer(stb.getAlignment());
		String align = "left";

		if (stb.getAlignment() == StyleConstants.ALIGN_CENTER) {
			align = "center";
		} else if (stb.getAlignment() == StyleConstants.ALIGN_JUSTIFIED) {
			align = "justify";
		} else if (stb.getAlignment() == StyleConstants.ALIGN_RIGHT) {
			align = "right";
		}

		htmlContext.writer.write(htmlContext.offset + "	");
		int count = elements.getElementCount();

		boolean inList = false;
		boolean beginningOfList = false;
		boolean nextBeginningOfList = false;
		// The previous bullet type starts at none. An element with no bullet attribute also counts
		// as none, so plain text never opens a list.
		Object prevBulletType = BasicElement.BULLET_TYPE_NONE;

		for (int i = 0; i < count; i++) {
			BasicElement e = (BasicElement) elements.getElement(i);
			SimpleAttributeSet attributes = (SimpleAttributeSet) e.getAttributes();

			boolean justEndedList = false;

			Object bulletType = attributes.getAttribute(BasicElement.BulletType);
			if (bulletType == null) {
				bulletType = BasicElement.BULLET_TYPE_NONE;
			}

			// When the bullet type changes, any open list is closed first, and justEndedList is
			// set so that a leading newline in this element is dropped.
			if (!bulletType.equals(prevBulletType)) {
				if (prevBulletType.equals(BasicElement.BULLET_TYPE_NUMBER)) {
					justEndedList = true;
					htmlContext.writer.write("</ol>");
				} else if (prevBulletType.equals(BasicElement.BULLET_TYPE_PLAIN)) {
					justEndedList = true;
					htmlContext.writer.write("</ul>");
				}

				// A new list opens only if the element starts inside the text. An element at or
				// past the end resets the previous type to none, so the list closed just above is
				// not closed again after the loop.
				if (e.getStartOffset() < text.length()) {
					if (bulletType.equals(BasicElement.BULLET_TYPE_NUMBER)) {
						htmlContext.writer.write("<ol>");
						inList = true;
						beginningOfList = true;
					} else if (bulletType.equals(BasicElement.BULLET_TYPE_PLAIN)) {
						htmlContext.writer.write("<ul>");
						inList = true;
						beginningOfList = true;
					} else if (bulletType.equals(BasicElement.BULLET_TYPE_NONE)) {
						inList = false;
					}
					prevBulletType = bulletType;
				} else {
					prevBulletType = BasicElement.BULLET_TYPE_NONE;
				}
			}

			int startOffset = e.getStartOffset();
			int endOffset = e.getEndOffset();

			// Only elements that start inside the text are written, and their end is clipped to
			// the text length. For example, with text of length 10, an element spanning 5 to 11 is
			// cut to 5 to 10.
			if (startOffset < text.length()) {
				if (endOffset > text.length()) {
					endOffset = text.length();
				}

				// Get the CSS name
				String name = htmlContext.style.add(attributes);

				// The CSS class for this element's attributes has just been obtained from the
				// style manager. If the substring fails, the stack trace is printed and writeThis
				// stays null.
				String writeThis = null;
				try {
					// Right after a list closes, a newline at the start of this element is
					// skipped, because the closing list tag already ends the line.
					if ((text.charAt(startOffset) == '\n') && justEndedList) {
						writeThis = text.substring(startOffset + 1, endOffset);
					} else {
						writeThis = text.substring(startOffset, endOffset);
					}
					writeThis = FontUtilities.shiftString(BasicElement.getFont(e.getAttributes()), writeThis);
				} catch (IndexOutOfBoundsException e1) {
					e1.printStackTrace();
				}

				// Inside a list, the line tag is an li with the element's class and the whole
				// box's alignment. Outside a list it stays empty.
				String localLineTag = "";
				if (inList) {
					localLineTag = "<li " + "class=\"" + name + "\" " + "style=\"text-align:" + align + "\">";
				}

				String spanBegin = "<span " + "class=\"" + name + "\">";

				Hyperlink link = (Hyperlink) attributes.getAttribute(BasicElement.Hyperlink);

				String linkTag = null;
				if (link != null && !link.equals("")) {
					linkTag = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
				}

				// The line tag is wrapped so that it closes the current span, and any anchor,
				// before itself and reopens them after it. Each new item then starts with the same
				// class and link; outside a list the wrapped tag is just a span closed and
				// reopened.
				if (localLineTag != null) {
					localLineTag = "</span>" + localLineTag + spanBegin;
					// Output anchor
					if (linkTag != null) {
						localLineTag = "</a>" + localLineTag + linkTag;
					}
				}

				// If we're in a list, and the text ends in a newline, let's
				// remove that
				if (inList && writeThis.endsWith("\n")) {
					// A list item's trailing newline is removed, and nextBeginningOfList is set so
					// that the next element written opens a new li.
					writeThis = writeThis.substring(0, writeThis.length() - 1);
					nextBeginningOfList = true;
				}

				// If a list's first element starts with a newline, no li is written in front of
				// it.
				if (inList && beginningOfList && writeThis.indexOf('\n') == 0) {
					beginningOfList = false;
				}

				// The text is HTML-encoded together with the line tag. The last argument is true
				// only outside lists.
				String html = HTMLUtils.encode(writeThis, localLineTag, (inList ? false : true));
				if (html != null) {
					if (inList) {
						// An li is written only at the start of a list or after an element that
						// ended with a newline. The flag then moves on to the value the current
						// element set.
						if (beginningOfList) {
							htmlContext.writer.write(localLineTag);
						}

						beginningOfList = nextBeginningOfList;
						nextBeginningOfList = false;
					}

					// Each element is wrapped in its own span. When there is an anchor, it sits
					// inside the span and is closed before the span closes, so the tags nest
					// correctly.
					htmlContext.writer.write(spanBegin);
					// Output anchor
					if (linkTag != null) {
						// Anchor
						htmlContext.writer.write(linkTag);
					}

					if (linkTag != null) {
						htmlContext.writer.write(html + "</a>");
					} else {
						htmlContext.writer.write(html);
					}

					htmlContext.writer.write("</span>");
				}
			}
		}

		// Closes any list still open once the last element is written.
		if (prevBulletType.equals(BasicElement.BULLET_TYPE_NUMBER)) {
			htmlContext.writer.write("</ol>");
		} else if (prevBulletType.equals(BasicElement.BULLET_TYPE_PLAIN)) {
			htmlContext.writer.write("</ul>");
		}

		stb.shouldRunSpellcheck(true);
	}

	/**
	 * Writes a movie member as two nested divs placed like exportSWFMember, with a player object
	 * chosen by file type inside them and an optional link anchor around it.
	 */
	@Override
	protected void exportAnimationMember(VisualAnimationMember animation, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		// Create a resource writer for this movie
		ResourceWriter resourceWriter = new FileResourceWriter(animation.getOriginalFile());

		// The movie's original file is what gets copied into the resource. Its suffix is also
		// passed to nameExtensionAnimationMember together with "movie".
		Rectangle2D r = animation.getBounds();

		r = MiscAWT.round(r);

		// Determine the resource name of the movie
		String objName = nameExtensionAnimationMember(animation, "movie", MiscIO.getSuffix(animation.getOriginalFile()));

		// Assign this movie a name
		String sourceName = htmlContext.rm.addUniqueResource(objName, resourceWriter);

		// The alt text is the member's name when it has one. If that name is identical to the
		// resource name, the alt text goes back to the resource name without its first six
		// characters.
		String altTag = sourceName.substring(6);
		if (animation.getName() != null) {
			altTag = animation.getName();
		}

		if (altTag.equals(sourceName)) {
			altTag = sourceName.substring(6);
		}

		altTag = HTMLUtils.encode(altTag);

		VisualCanvas canvas = animation.getCanvas();
		Rectangle2D c = canvas.getBounds();

		String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		VisualTable parentTable = animation.getParentTable(animation);
		boolean inTable = parentTable != null;
		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		Color ccolor = (Color) animation.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		if (inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(animation, true);

			ptop = ((Integer) animation.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) animation.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) animation.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) animation.getTransientValue("table.cell.height")).toString();

			styleWidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / cellBounds.getHeight()), inTable);

			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if (animation.getValue("tableVAlign") != null) {
				vAlign = ((Number) animation.getValue("tableVAlign")).floatValue();
			}
			if (animation.getValue("tableHAlign") != null) {
				hAlign = ((Number) animation.getValue("tableHAlign")).floatValue();
			}

			styleTop = HTMLUtils
					.formatDouble(vAlign * (100.0 - 100.0 * (r.getHeight() / cellBounds.getHeight())), true);
			styleLeft = HTMLUtils.formatDouble(hAlign * (100.0 - 100.0 * (r.getWidth() / cellBounds.getWidth())),
					true);
		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" " + tableClass + " style=\""
				+ bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; " + "width:" + pwidth
				+ "%; height:" + pheight + "%;\">");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div style=\"position:absolute; top:" + styleTop + "%; left:"
				+ styleLeft + "%; width:" + styleWidth + "%; height:" + styleHeight + "%;\">");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "	");

		Hyperlink link = animation.getLink();
		if (link != null) {
			String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
			if (anchor != null) {
				htmlContext.writer.write(anchor);
			}
		}

		// The player markup is indented by one more tab than the surrounding divs.
		_exportAnimationMember(animation, htmlContext.writer, sourceName, altTag, htmlContext.offset + "	");
		if (link != null) {
			htmlContext.writer.write("</a>");
		}
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
	}

	/**
	 * Builds a File from the resource name only so that the two file filters can test its name.
	 * The first filter that is present and accepts the name picks the player; when neither does,
	 * nothing is written between the divs apart from any anchor.
	 */
	private void _exportAnimationMember(VisualAnimationMember animation, BufferedWriter writer, String sourceName,
			String altTag, String offset) throws IOException {
		// Choose the player by the type of the file
		File file = new File(sourceName);

		if (VisualAnimationMember.QT_FILE_FILTER != null && VisualAnimationMember.QT_FILE_FILTER.accept(file)) {
			exportQTAnimationMember(animation, writer, sourceName, altTag, offset);
		} else if (VisualAnimationMember.DS_FILE_FILTER != null && VisualAnimationMember.DS_FILE_FILTER.accept(file)) {
			exportDSAnimationMember(animation, writer, sourceName, altTag, offset);
		}
	}

	/**
	 * Uses OBJECT and EMBED tags to provide cross browser support.
	 */
	private void exportQTAnimationMember(VisualAnimationMember animation, BufferedWriter writer, String sourceName,
			String altTag, String offset) throws IOException {
		// Plugin object with a fixed class id. Autoplay, loop and controller come from the member,
		// and the movie is scaled to fit; the embed fallback repeats the same values as
		// attributes.
		writer.write(offset + "<object CLASSID=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" ");
		writer.write("width=\"100%\" " + "height=\"100%\" "
				+ "CODEBASE=\"http://www.apple.com/qtactivex/qtplugin.cab\">" + "\n");

		writer.write(offset + "	<param name=\"src\" value=\"" + sourceName + "\">" + "\n");
		writer.write(offset + "	<param name=\"alt\" value=\"" + altTag + "\">" + "\n");
		writer.write(offset + "	<param name=\"autoplay\" value=\"" + animation.isAutoplay() + "\">\n");
		writer.write(offset + "	<param name=\"loop\" value=\"" + animation.isLooping() + "\">\n");
		writer.write(offset + "	<param name=\"controller\" value=\"" + animation.isShowingControls() + "\">\n");
		writer.write(offset + "	<param name=\"scale\" value=\"tofit\">\n");

		writer.write(offset + "	<embed src=\"" + sourceName + "\" " + "alt=\"" + altTag + "\" "
				+ "width=\"100%\" height=\"100%\" " + "autoplay=\"" + animation.isAutoplay() + "\" " + "loop=\""
				+ animation.isLooping() + "\" " + "controller=\"" + animation.isShowingControls() + "\" "
				+ "scale=\"tofit\" " + "pluginspage=\"http://www.apple.com/quicktime/\"></embed>\n");
		writer.write(offset + "</object>" + "\n");
	}

	private void exportDSAnimationMember(VisualAnimationMember animation, BufferedWriter writer, String sourceName,
			String altTag, String offset) throws IOException {
		// The second player uses different param names, FileName, autoStart and showControls, with
		// the same member values and an embed fallback.
		writer.write(offset + "<object CLASSID=\"clsid:22d6f312-b0f6-11d0-94ab-0080c74c7e95\" ");
		writer.write("width=\"100%\" " + "height=\"100%\" "
				+ "CODEBASE=\"http://activex.microsoft.com/activex/controls/mplayer/en/nsm" + " p2inf.cab#" + "Version"
				+ "=5,1,52,701\">" + "\n");

		writer.write(offset + "	<param name=\"FileName\" value=\"" + sourceName + "\">" + "\n");
		writer.write(offset + "	<param name=\"alt\" value=\"" + altTag + "\">" + "\n");
		writer.write(offset + "	<param name=\"autoStart\" value=\"" + animation.isAutoplay() + "\">\n");
		writer.write(offset + "	<param name=\"loop\" value=\"" + animation.isLooping() + "\">\n");
		writer.write(offset + "	<param name=\"showControls\" value=\"" + animation.isShowingControls() + "\">\n");

		writer.write(offset + "	<embed src=\"" + sourceName + "\" " + "alt=\"" + altTag + "\" "
				+ "width=\"100%\" height=\"100%\" " + "autostart=\"" + animation.isAutoplay() + "\" " + "loop=\""
				+ animation.isLooping() + "\" " + "showControls=\"" + animation.isShowingControls()
				+ "\"></embed>\n");
		writer.write(offset + "</object>" + "\n");
	}

	/**
	 * Export a <code>VisualMember</code> that is a
	 * <code>VisualGIFAnimationMember</code>
	 * 
	 * @param gif
	 *            The <code>VisualGIFAnimationMember</code> to export
	 * @param context
	 *            The context of the export
	 * 
	 * @throws IOException
	 */
	@Override
	protected void exportGIFAnimationMember(VisualGIFAnimationMember gif, ExportContext context) throws IOException {
		// The GIF's original file is copied unchanged into the resource, so the animation is kept
		// frame for frame. The resource name comes from nameExtensionAnimationMember with "anim"
		// and the suffix "gif".
		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		// Create a resource writer for this image
		ResourceWriter resourceWriter = new FileResourceWriter(gif.getOriginalFile());

		Rectangle2D r = gif.getBounds();

		r = MiscAWT.round(r);

		// Determine the resource name of the image
		String objName = nameExtensionAnimationMember(gif, "anim", "gif");

		// Assign this image a name
		String sourceName = htmlContext.rm.addUniqueResource(objName, resourceWriter);

		// The alt text follows the same rule as exportAnimationMember: the name when set, and the
		// resource name without its first six characters when there is no name or the name equals
		// the resource name.
		String altTag = sourceName.substring(6);
		if (gif.getName() != null) {
			altTag = gif.getName();
		}
		if (altTag.equals(sourceName)) {
			altTag = sourceName.substring(6);
		}
		altTag = HTMLUtils.encode(altTag);

		VisualCanvas canvas = gif.getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

		VisualTable parentTable = gif.getParentTable(gif);
		boolean inTable = parentTable != null;
		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		Color ccolor = (Color) gif.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		if (inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(gif, true);

			ptop = ((Integer) gif.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) gif.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) gif.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) gif.getTransientValue("table.cell.height")).toString();

			styleWidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / cellBounds.getHeight()), inTable);

			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if (gif.getValue("tableVAlign") != null) {
				vAlign = ((Number) gif.getValue("tableVAlign")).floatValue();
			}
			if (gif.getValue("tableHAlign") != null) {
				hAlign = ((Number) gif.getValue("tableHAlign")).floatValue();
			}

			styleTop = HTMLUtils
					.formatDouble(vAlign * (100.0 - 100.0 * (r.getHeight() / cellBounds.getHeight())), true);
			styleLeft = HTMLUtils.formatDouble(hAlign * (100.0 - 100.0 * (r.getWidth() / cellBounds.getWidth())),
					true);
		}

		htmlContext.writer.write(LF);
		// The div id "image.<ID>" and the img's placement match exportMember, so a GIF sits in a
		// table cell the same way a bitmap does.
		htmlContext.writer.write(htmlContext.offset + "<div id=\"image." + gif.getID() + "\" " + tableClass + " style=\""
				+ bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; " + "width:" + pwidth
				+ "%; height:" + pheight + "%;\">");
		htmlContext.writer.write(LF);

		Hyperlink link = gif.getLink();
		if (link != null) {
			String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
			if (anchor != null) {
				htmlContext.writer.write(anchor);
			}
		}

		htmlContext.writer
				.write("<img id=\"" + gif.getID() + "\" " + "name=\"" + sourceName + "\" " + "src=\"" + sourceName
						+ "\" alt=\"" + altTag + "\" "
						+ "style=\"position:absolute;width:" + styleWidth + "%;height:" + styleHeight + "%;top:"
						+ styleTop + "%;left:" + styleLeft + "%;\"  border=\"0\">");
		if (link != null) {
			htmlContext.writer.write("</a>");
		}
		htmlContext.writer.write(LF);
		// The closing div is written without the indentation prefix.
		htmlContext.writer.write("</div>");
		htmlContext.writer.write(LF);
	}

	/**
	 * Export a <code>VisualMember</code> that is a <code>VisualCanvas</code>
	 * using DIV positioned elements
	 * 
	 * @param c
	 *            The <code>VisualMember</code> to export
	 * @param context
	 *            The context of the export
	 * @throws Exception
	 */
	@Override
	protected void exportCanvas(final VisualCanvas c, ExportContext context) throws Exception {

		HTMLExportContext htmlContext = ((HTMLExportContext) context);

		// If the canvas was cached before the export, cache() is called again at the end.
		boolean wasCached = c.isCached();

		// Export the background image
		boolean showBackground = c.isMasterPageActive() && htmlContext.background != null;
		// Master members are written only when master pages are active and the context holds that
		// master. An active page fill turns the background master off entirely, members included.
		// Otherwise the background master's active fill replaces the page fill; for example, an
		// inactive page fill with an active master colour gives the master's colour.
		boolean showForeground = c.isMasterPageActive() && htmlContext.foreground != null;

		Paint pageFill = c.getFill();
		if ((c.isFillActive() && pageFill != null)) {
			showBackground = false;
		} else if (showBackground) {
			if (htmlContext.background.isFillActive()) {
				pageFill = htmlContext.background.getFill();
			}
		}

		// If the fill is a texture paint, make the fill white and then write out
		// an image from a call to addPaint
		if (pageFill instanceof IsTexturePaint) {
			// A texture fill is written out as a JPEG through addPaint. The body background then
			// becomes white with that image, while any other paint, including null, goes to the
			// style manager directly.
			String sourceName = addPaint(pageFill, "jpg", true, htmlContext.rm);
			// Add a style defining this canvas
			htmlContext.style.setBackground(Color.white, sourceName, c.getBounds());
		} else {
			// Add a style defining this canvas
			htmlContext.style.setBackground(pageFill, null, c.getBounds());
		}

		// Export the sound track
		AudioEntry audio = (AudioEntry) c.getValue(AudioUtilities.KEY_AUDIO);

		// The audio entry was read above but is written only after the canvas div closes.
		htmlContext.writer.write("<body leftMargin=\"0\" topMargin=\"0\" " + "marginheight=\"0\" "
				+ " marginwidth=\"0\" " + "rightmargin=\"0\" >" + LF);

		VisualCanvasGroup vcg = c.getCanvasGroup();
		// The layout comes from the canvas group's "html.canvas.scale" value. A null group or
		// value means "scale.none", which sizes the div from the canvas width and height.
		String scaleType = vcg == null ? null : (String) vcg.getValue("html.canvas.scale");
		if (scaleType == null) {
			scaleType = "scale.none";
		}

		// "scale.to.fit" centres the canvas div in a full-window table cell. "scale.to.width"
		// places it absolutely at full width and height.
		if (scaleType.equals("scale.to.fit")) {
			htmlContext.writer.write("	<table border=0 " + "width=\"100%\" "
					+ "height=\"100%\" " + "summary=\"" + HTMLUtils.encode(String.valueOf(c.getName())) + "\">" + LF + "");
			htmlContext.writer.write("	<tr>" + LF);
			htmlContext.writer.write("	<td align=\"center\" "
					+ "valign=\"middle\">" + LF);
			htmlContext.writer.write(
					"	<div id=\"canvas\" style=\"position:relative; " + "width:100%; " + "height:100%;"
							+ "visibility: visible;\">" + LF);
		} else if (scaleType.equals("scale.to.width")) {
			htmlContext.writer.write(
					"	<div id=\"canvas\" style=\"position:absolute; " + "top:0%; left:0%; "
							+ "width:100%; height:100%;visibility: visible;\">" + LF);
		} else // No scaling
		{
			htmlContext.writer.write(
					"	<div id=\"canvas\" " + "style=\"position:relative; "
							+ "width:" + c.getWidth() + "; " + "height:" + c.getHeight() + ";"
							+ "visibility: visible;\">" + LF + "");
		}

		// The canvas div is visible in the markup, and this script hides it as soon as the browser
		// parses it.
		htmlContext.writer.write("	 <script language=\"JavaScript\" type=\"text/javascript\">" + LF);
		htmlContext.writer.write("		 <!--" + LF);
		// Hide the canvas
		htmlContext.writer.write("		 document.getElementById('canvas').style.visibility = 'hidden';" + LF);
		htmlContext.writer.write("		 //-->" + LF);
		htmlContext.writer.write("	 </script>" + LF);

		// Members are written with two extra tabs of indentation: background master first, then
		// the page, then the foreground master. Later absolutely positioned divs paint over
		// earlier ones, so the foreground ends up on top.
		String oldOffset = htmlContext.offset;
		htmlContext.offset = oldOffset + "		";
		if (showBackground) {
			for (int i = 0; i < htmlContext.background.getChildCount(); i++) {
				VisualMember m = (VisualMember) htmlContext.background.getChildAt(i);
				export(m, context);
			}
		}

		for (int i = 0; i < c.getChildCount(); i++) {
			VisualMember m = (VisualMember) c.getChildAt(i);

			export(m, htmlContext);
		}

		if (showForeground) {
			for (int i = 0; i < htmlContext.foreground.getChildCount(); i++) {
				VisualMember m = (VisualMember) htmlContext.foreground.getChildAt(i);
				export(m, context);
			}
		}

		htmlContext.offset = oldOffset;

		htmlContext.writer.write("	</div>" + LF);
		// The table wrapper exists only in the "scale.to.fit" layout, so it is closed only then.
		if (scaleType.equals("scale.to.fit")) {
			htmlContext.writer.write("	</td>" + LF);
			htmlContext.writer.write("	</tr>" + LF);
			htmlContext.writer.write("	</table>" + LF);
		}

		// Output the background sound
		if (audio != null && !(audio instanceof TTSEntry)) {
			// Ordinary audio is copied into a resource, and the player script is written after the
			// canvas. Text-to-speech entries take the other branch.
			File audioFile = audio.getFile();
			ResourceWriter resourceWriter = new ResourceWriter() {
				@Override
				public void outputResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(audioFile, out);
				}

				public boolean isComparable() {
					return true;
				}
			};

			String fname = audioFile.getName();

			// Names longer than 12 characters are shortened to the first 7 characters of the base
			// name plus the suffix. For example, "background-music.mp3" (20 characters) becomes
			// "backgro.mp3".
			if (fname.length() > 12) {
				String trim = MiscIO.getFileNameWithoutSuffix(fname);
				trim = trim.substring(0, 7);
				String ext = MiscIO.getSuffix(fname);
				fname = trim + '.' + ext;
			}

			// Write the audio file
			String sourceName = htmlContext.rm.addUniqueResource(fname, resourceWriter);

			// Output the background sound
			htmlContext.writer.write(JavaScriptManager.soundScript(sourceName, false));
		} else if (audio != null && (audio instanceof TTSEntry)) {
			// Text-to-speech output is written only when the entry yields a text box for the
			// document and the speech text is non-empty. The bundled tts.dcr resource is added
			// under that fixed name with addResource, not addUniqueResource.
			VisualMember ttsMember = ((TTSEntry) audio).getTextBox(c.getDocument());
			if (ttsMember != null) {
				URL url = AbstractHTMLWriter.class.getResource("resources/tts.dcr");
				ResourceWriter resourceWriter = new URLResourceWriter(url);
				String sourceName = htmlContext.rm.addResource("tts.dcr", resourceWriter);

				String tts = ((TTSEntry) audio).getTTS();
				if (tts != null && tts.length() > 0) {
					htmlContext.writer.write(HTMLUtils.getTTSObject(sourceName, tts, false));
				}
			}
		}

		htmlContext.writer.write("</body>" + LF);
		// Restores the cached state saved at the start of the method.
		if (wasCached) {
			c.cache();
		}
	}
}
