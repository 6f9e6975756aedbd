package com.t4l.print;

import com.obberex.print.PrintLayout;
import com.t4l.doc.VisualDocumentEditor;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;

/**
 * This is a subclass of {@link PrintLayout} whose {@link #getCellLayout(int)} method consults the
 * {@link VisualDocumentEditor} to obtain information about how large each page is, so that each
 * cell keeps the aspect ratio of the document's pages.
 */
public class DocumentEditorPrintLayout extends PrintLayout {

	/**
	 * This data field holds a pointer back to the document editor, which we can use to extract
	 * information about page size from.
	 */
	VisualDocumentEditor docEditor;
	
	/**
	 * Constructor that initializes with default values
	 * 
	 * @param docEditor A reference to the document editor that this layout manager will be used for
	 */
	public DocumentEditorPrintLayout(VisualDocumentEditor docEditor) {
		this.docEditor = docEditor;
	}
	
	/**
	 * Constructor that initializes additional settings.
	 * 
	 * @param rows The number of rows to print on each page
	 * @param columns The number of columns to print on each page
	 * @param fmt The {@link PageFormat} of the pages that will be using this layout
	 * @param margins An {@link Insets} object specifying the size of the margins on each of the pages
	 * @param padding An integer specifying the padding that shall be placed between each cell
	 * @param flipMatrix An array of integers that specifies the flip pattern for each cell. This array
	 *	is continually looped through until all cells have been accounted for.
	 */
	public DocumentEditorPrintLayout(int rows, int columns, PageFormat fmt,
			Insets margins, int padding, int[] flipMatrix) {
		super(rows, columns, fmt, margins, padding, flipMatrix);
	}
	
	/**
	 * This constructor provides a simplified way to create a layout on the fly
	 * @param rows the number of rows to print on each sheet of paper.
	 * @param columns the number of columns to print on each page.
	 * @param format the page format of the paper being used
	 */
	public DocumentEditorPrintLayout(int rows, int columns, PageFormat format) {
		super(rows, columns, format);
	}
	
	/**
	 * Copy constructor
	 */
	public DocumentEditorPrintLayout(PrintLayout copy) {
		super(copy);
	}
	
	/**
	 * Changes the document editor for use over the next printing job
	 * 
	 * @param docEditor the new document editor to associate this layout with
	 */
	public void setDocumentEditor(VisualDocumentEditor docEditor) {
		this.docEditor = docEditor;
	}
	
	/**
	 * Overridden so that, when a document editor is set, each cell is shrunk to the aspect ratio
	 * of the editor's first page.
	 * 
	 * @param cellCount the number of cells that we'd like to print.
	 * @return the cell rectangles, indexed like the following: rval[ pageIndex ][ cellIndex ].
	 */
	@Override
	public Rectangle2D[][] getCellLayout(int cellCount) {
		
		/*
		 * Fetch member variable data into local variables, as they better describe what we're doing
		 * in each of the calculations below.
		 */
		PageFormat fmt = createPageFormat();
		Insets margins = getInsets();
		int padding = getInnerPadding();
		int[] flipMatrix = getFlipPattern();
		int cols = getColumns();
		int rows = getRows();

		/*
		 * Number of sheets needed, rounded up so that a partially filled sheet is counted.
		 */
		int pagesNeeded = (int)((cellCount + (cols*rows) - 1) / (double) (cols*rows));
		
		Rectangle2D[][] rval = new Rectangle2D[ pagesNeeded ][ ];
		
		/*
		 * The space available for cells: the page minus the margins and the padding between cells.
		 */
		double pageWidth = fmt.getWidth() - margins.left - margins.right - (padding * (cols-1));
		double pageHeight = fmt.getHeight() - margins.bottom - margins.top - (padding * (rows-1));
		
		// This branch is empty, so header and footer settings do not affect the cell area here.
		if(!this.isHeaderActive() && this.isFooterActive()) {
		}
		
		double cellWidth = pageWidth / (double) cols;
		double cellHeight = pageHeight / (double) rows;
		
		/*
		 * Shrink the cell so that it keeps the aspect ratio of the document's pages.
		 */
		if(docEditor != null) {
			/*
			 * Determine the natural width and height of the page.
			 */
			double w = docEditor.getPageWidth(0);
			double h = docEditor.getPageHeight(0);
			
			/*
			 * Use the smaller of the two scale factors for both dimensions.
			 */
			double heightAdjustedScale = cellWidth / w;
			double widthAdjustedScale = cellHeight / h;
			// Whichever dimension would overflow is shrunk. For a 200x100 cell and a 100x100 page,
			// the scales are 2 and 1, so the width becomes 100.
			if(heightAdjustedScale >= widthAdjustedScale) {
				cellWidth = w * widthAdjustedScale;
			} else {
				cellHeight = h * heightAdjustedScale;
			}
		}
		
		/*
		 * Center the grid of cells on the page.
		 */
		double startX = fmt.getWidth() * .5 - ((cellWidth*(double)cols + padding*(double)(cols-1)) * .5);
		double startY = fmt.getHeight() * .5 - ((cellHeight*(double)rows + padding*(double)(rows-1)) * .5);
		
		int processedCount = 0;
		for(int p=0; p<pagesNeeded; p++) {
			if(processedCount >= cellCount) {
				break;
			}
			
			/*
			 * Set up each page with as many cells as remain for it.
			 */
			int pageCells = Math.min(cellCount - p*(cols*rows), cols*rows);
			rval[p] = new Rectangle2D[pageCells];
			
			for(int r=0; r<rows; r++) {
				for(int c=0; c<cols; c++) {
					int ptr = r*cols + c;
					// Cells fill row by row, so on a short last sheet the remaining trailing slots
					// are left out.
					if(ptr >= pageCells) {
						break;
					}
					
					double cw = cellWidth;
					double ch = cellHeight;
					double x = startX + (c*cellWidth + (c*padding));
					double y = startY + (r*cellHeight + (r*padding));
					
					/*
					 * A flipped cell is expressed with a negative width and/or height, its origin
					 * moved to the opposite edge: 2 flips horizontally, 3 vertically, 1 both.
					 */
					double w = cw;
					double h = ch;
					// The flip pattern index is p*cellCount + ptr, not the running cell number, so
					// the pattern restarts at an offset that depends on the total cell count.
					int flip = flipMatrix[(p*cellCount + ptr) % flipMatrix.length];
					if(flip == 2) {
						x += cw;
						w = -cw;
					} else if(flip == 3) {
						y += ch;
						h = -ch;
					} else if(flip == 1) {
						x += cw;
						y += ch;
						w = -cw;
						h = -ch;
					}
					
					rval[p][ptr] = new Rectangle2D.Double(x, y, w, h);
					processedCount++;
				}
			}
		}
		
		return rval;
	}
}
