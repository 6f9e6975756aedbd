/*
 * Lays out child visual members in a grid of cells whose widths and heights are fractions of the
 * table's bounds. All state lives in the member's key/value store: the row and column counts, a
 * fraction per row and per column, and a grid indexed [col][row] where a child spanning several
 * cells appears in each of them. Edits such as resizing, inserting, removing, splitting and
 * merging change the grid, then proofEmptyCells fills any null cell with an empty text-box scroll
 * pane and updateChildrenBounds fits every child into the union of its cells, dropping children
 * the grid no longer holds. Painting fills the background and per-cell colours, and paintGrid
 * draws lines that skip edges inside a spanning child. For XML output the grid is briefly swapped
 * for child IDs, which getChildLocations resolves back into members on the next read.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ModernStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.geom.RectangularTransform;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class VisualTable extends VisualMember implements java.io.Serializable, HasOptionalFill, HasStroke {
	
	public static final long serialVersionUID = 7325862736148377119L;
	
	/**
	 * Delegates to assign, which copies the member and then rebuilds the grid so it points at this
	 * table's own children.
	 */
	public VisualTable(VisualTable vt){
		assign(vt);
	}
	/**
	 * proofBounds uses these both as the minimum size of one row or column and, multiplied by the
	 * count, as the minimum size of the whole table.
	 */
	public static final int MIN_CELL_HEIGHT=10;
	public static final int MIN_CELL_WIDTH=10;
	
	
	public static final String CELL_BACKGROUND_KEY = "cell background";
	public static final String BOUNDS_KEY = "bounds";
	public static final String GRID_COLOR_KEY = "grid color";
	public static final String GRID_ACTIVE_KEY = "grid active";
	public static final String ROW_KEY = "rows";
	public static final String COL_KEY = "cols";
	public static final String ROW_PERCENT_KEY = "rows percent";
	public static final String COL_PERCENT_KEY = "cols percent";
	public static String FILL_ACTIVE_KEY = "fill active";
	/**
	 * The value under this key is either a VisualMember[][] or, around XML output and after
	 * loading, a long[][] of child IDs.
	 */
	public static final String CHILD_LOCATIONS = "child locations";
	public static String FILL_KEY = "fill";
	
	/**
	 * Keys are loaded before the children here. The loop gathers one member for each "child" start
	 * element and stops at the first "child" end element. A stream error is printed, and whatever
	 * children were read are still added.
	 */
	public VisualTable(StaxDocumentReader docReader,Hashtable resources, Cancellable cancellable){
		if (cancellable!=null&&cancellable.isCancelled())throw new UserCancelledException();
		
		loadKeys(docReader,resources);
		Vector kiddos = new Vector();
		
		
		XMLEvent event = null;
		try{
			while(docReader.hasNext()){
				event = docReader.nextEvent();
				if (event.isStartElement()){
					StartElement se = event.asStartElement();
					if (se.getName().getLocalPart().equals("child")){
						VisualMember m = VisualMember.createVisualMember(docReader, resources,null);
			
						kiddos.add(m);
						// Image children get their cached preview resampled as soon as they are
						// created.
						if (m instanceof VisualImage) ((VisualImage)m).resampleCachedPreview(true);
					}
				}else{
					if (event.isEndElement()){
						EndElement se = event.asEndElement();
						if (se.getName().getLocalPart().equals("child")){
							break;
						}
					}
				}
			}
		}catch (XMLStreamException e){
			e.printStackTrace();
		}
	
		addAll(-1,kiddos);
		
		
		
		// Cancellation is checked again after the slow reading step and before the children are
		// fitted into their cells.
		if (cancellable!=null&&cancellable.isCancelled())throw new UserCancelledException();
		updateChildrenBounds();
	}
	
	/**
	 * Same result as the StAX constructor, but the children are added before the keys are loaded,
	 * and only direct tags named "child" (any letter case) are read.
	 */
	public VisualTable(XMLTag tag,Hashtable resources, Cancellable cancellable){
		if (cancellable!=null&&cancellable.isCancelled())throw new UserCancelledException();
		Vector v = new Vector();
		for (int a=0;a<tag.getTagCount();a++){
			XMLTag t = tag.getTag(a);
			if (t.getName().toLowerCase().equals("child")){
				VisualMember m = VisualMember.createVisualMember(t,resources,null);
				v.add(m);
				
				if (m instanceof VisualImage){

					((VisualImage)m).resampleCachedPreview(true);
				}
			}
		}
		addAll(-1,v);
		
		loadKeys(tag,resources);
		if (cancellable!=null&&cancellable.isCancelled())throw new UserCancelledException();
		updateChildrenBounds();
	}
	
	
	
	
	
	
	
	public VisualTable(){
		this(1,1,null,null);
	}
	
	public VisualTable(int rows,int cols){
		this(rows,cols,null,null);
	}
	/**
	 * Counts below 1 are rejected. The percent arrays are used only when both are given and their
	 * lengths match the counts; otherwise the getters supply an even split.
	 */
	public VisualTable(int rows,int cols, float[] rowPercents,float[] colPercents){
		super();
		
		if (rows<1||cols<1)throw new IllegalArgumentException("Cannot create a table with rows|cols: "+rows+", "+cols);
		// The bounds are set first because setRows and setCols already run proofEmptyCells and
		// updateChildrenBounds, and those measure cells against the bounds.
		setBounds(new Rectangle2D.Double(0,0,200,200));
		setRows(rows);
		setCols(cols);
		if (rowPercents!=null&&colPercents!=null&&rowPercents.length==rows&&colPercents.length==cols){
			setRowPercents(rowPercents);
			setColPercents(colPercents);			
		}
		
		updateChildrenBounds();
		
	}
	
	
	
	
	/**
	 * Returns -1 for any stroke type other than the three listed.
	 */
	public float getStrokeWidth(Stroke s){
		if (s instanceof BasicStroke) return ((BasicStroke)s).getLineWidth();
		if (s instanceof ModernStroke) return ((ModernStroke)s).getLineWidth();
		if (s instanceof WaveStroke) return ((WaveStroke)s).getLineWidth();
		return -1;
	}
	
	/**
	 * Each cell's child is first recorded as an index in the source table. After assignMember
	 * copies the member, each index is looked up among this table's children. For example, a cell
	 * that held the source's child 2 gets this table's child 2. This mapping assumes the copied
	 * children keep the source order.
	 */
	public void assign(Object obj){
		VisualTable t = (VisualTable)obj;
		VisualMember[][] m = t.getChildLocations();
		// The inner length comes from column 0, so the source grid must have at least one column.
		int[][] i = new int[m.length][m[0].length];
		for (int a=0;a<i.length;a++)for (int b=0;b<i[0].length;b++){
			i[a][b] = t.getIndex(m[a][b]);
		}
		
		assignMember((VisualMember)obj,true);
		for (int a=0;a<i.length;a++)for (int b=0;b<i[0].length;b++){
			m[a][b] = (VisualMember)getChildAt(i[a][b]);
		}
		
		setChildLocations(m);
		proofEmptyCells();
		setBounds(getBounds(false));
		
		updateChildrenBounds();
	
	}
	/**
	 * An unset count reads as 1.
	 */
	public int getRows(){
		Object v = getValue(ROW_KEY);
		if (v==null)return 1;
		return ((Number)v).intValue();
	}
	/**
	 * Ignored while locked. proofEmptyCells makes getChildLocations resize the grid to the new
	 * count and fills the new null cells with empty panes.
	 */
	public void setRows(int i){
		if (isLocked())return;
		setValue(ROW_KEY, new Integer(i));
		proofEmptyCells();
	}
	public int getCols(){
		Object v = getValue(COL_KEY);
		if (v==null)	return 1;
		return ((Number)v).intValue();
	}
	public void setCols(int i){
		if (isLocked())return;
		setValue(COL_KEY, new Integer(i));
		proofEmptyCells();
	}
	/**
	 * Finds the bounding box of the selected cells. The whole box must be selected and hold a
	 * single child. The second half of the box along one index is then given to a new empty text
	 * pane. With horizontal true, the inner (row) index is split; otherwise the outer (column)
	 * index is split. For example, an inner range of 0..2 starts the new pane at 0+3/2=1, so
	 * indices 1 and 2 move to it and 0 keeps the old child.
	 */
	public void split(boolean horizontal){
		
		VisualMember[][] m = getChildLocations();
		
		VisualMember t = null;
		int minX = -1, minY = -1, maxX = -1, maxY = -1;
		for (int y=0;y<m.length;y++){
			for (int x=0;x<m[y].length;x++){
				if (m[y][x].isSelected()){
					if (minX==-1){
						minX = x;
						maxX = x;
						minY = y;
						maxY = y;
					}else{
						if (x<minX)minX = x;
						if (x>maxX)maxX = x;
						if (y<minY)minY = y;
						if (y>maxY)maxY = y;
					}
				}
			}
		}
		VisualMember d = null;
		for (int y=minY;y<=maxY;y++){
			for (int x=minX;x<=maxX;x++){
				if (d==null) d = m[y][x];
				else if (d!=m[y][x]){
					System.err.println("y = "+y+" over ["+minY+","+maxY+"]");
					System.err.println("x = "+x+" over ["+minX+","+maxX+"]");
					throw new RuntimeException("Only one table cell can be split at a time.");
				}
				if (!m[y][x].isSelected()){
					System.err.println("y = "+y+" over ["+minY+","+maxY+"]");
					System.err.println("x = "+x+" over ["+minX+","+maxX+"]");
					throw new RuntimeException("Splitting table cells requires a continuous rectangular selection.");
				}
			}
		}
		// Nulls are replaced before splitting, so every cell in the box compared below is a real
		// member.
		proofEmptyCells(m);
		
		VisualTextBox tb = new VisualTextBox("",false);
		VisualScrollPane s = VisualScrollPane.create(tb,false,false, null);
		// The new pane takes the background colour of the cell being split, replacing any it had.
		copyCellProperties(d,s,true);
		if (!horizontal){
			// Checked before the new pane is added as a child, so a rejected split adds no pane.
			if (minY==maxY)throw new RuntimeException("This table cell cannot be split vertically.");
			for (int y = minY+((maxY-minY+1)/2);y<=maxY;y++){
				for (int x=minX;x<=maxX;x++){
					m[y][x] = s;
				}
			}
		}else{
			if (minX==maxX)throw new RuntimeException("This table cell cannot be split horizontally.");
			for (int y=minY;y<=maxY;y++){
				for (int x = minX+((maxX - minX +1)/2);x<=maxX;x++){
					m[y][x] = s;
				}
			}
		}
		
		
		super.add(s);
		setChildLocations(m);
		updateChildrenBounds();
	}
	
	/**
	 * With replace false, a background the new child already has is kept.
	 */
	public void copyCellProperties(VisualMember existingChild, VisualMember newChild, boolean replace){
		if (replace||newChild.getValue(CELL_BACKGROUND_KEY)==null)
			newChild.setValue(CELL_BACKGROUND_KEY,existingChild.getValue(CELL_BACKGROUND_KEY));
	}
	
	/**
	 * Returns null when nothing is selected, and throws unless the selection's bounding box is
	 * fully selected. The survivor is the first selected cell, scanning the inner index in the
	 * outer loop. Every other selected cell is pointed at the survivor. The absorbed children
	 * vanish from the grid, so updateChildrenBounds removes them as children.
	 */
	public VisualMember mergeCells(){
		VisualMember[][] m = getChildLocations();
		
		VisualMember t = null;
		int minX = -1, minY = -1, maxX = -1, maxY = -1;
		for (int y=0;y<m.length;y++){
			for (int x=0;x<m[y].length;x++){
				if (m[y][x].isSelected()){
					if (minX==-1){
						minX = x;
						maxX = x;
						minY = y;
						maxY = y;
					}else{
						if (x<minX)minX = x;
						if (x>maxX)maxX = x;
						if (y<minY)minY = y;
						if (y>maxY)maxY = y;
					}
				}
			}
		}
		if (minX==-1)return null;
		for (int y=minY;y<=maxY;y++){
			for (int x=minX;x<=maxX;x++){
				if (!m[y][x].isSelected()){
					System.err.println("y = "+y+" over ["+minY+","+maxY+"]");
					System.err.println("x = "+x+" over ["+minX+","+maxX+"]");
					throw new RuntimeException("Merging table cells requires a continuous rectangular selection.");
				}
			}
		}
		// Remembers the absorbed children, so one that spans several cells has its text appended
		// only once.
		Set mergedCells = new HashSet();
		if (m.length==0)throw new RuntimeException("Merging table cells requires a non-empty cell array");
		for (int y=0;y<m[0].length;y++){
			for (int x=0;x<m.length;x++){
				if (m[x][y].isSelected()){
					if (t==null){
						t = m[x][y];
						mergedCells.add(t);
					}else{
						if (!mergedCells.contains(m[x][y])){
							mergeCellContents(t,m[x][y]);
							mergedCells.add(m[x][y]);
						}
						m[x][y] = t;
					}
				}
			}
		}
		setChildLocations(m);
		updateChildrenBounds();
		return t;
	}
	
	/**
	 * Carries text over only when both members are scroll panes whose first child is a text box. A
	 * space separates the two texts, and an empty merged text adds nothing. Other kinds of content
	 * are not carried over.
	 */
	private void mergeCellContents(VisualMember base, VisualMember merged){
		if (base instanceof VisualScrollPane
			&& merged instanceof VisualScrollPane){
			DocumentNode[] baseChildren = base.getChildArray();
			DocumentNode[] mergedChildren = merged.getChildArray();
			if (baseChildren.length==0||mergedChildren.length==0){
				return;
			}
			if (baseChildren[0] instanceof VisualTextBox
				&& mergedChildren[0] instanceof VisualTextBox){
				VisualTextBox baseText = (VisualTextBox)baseChildren[0];
				VisualTextBox mergedText = (VisualTextBox)mergedChildren[0];
				if (mergedText.getText().length()>0){
					baseText.append(" ");
					baseText.appendContents(mergedText);
				}
			}
		}
	}
	
	
	/**
	 * Works on a copy of the grid and always stores it back, then lays out again, so new panes get
	 * their cell bounds at once.
	 */
	private void proofEmptyCells(){
		VisualMember[][] m = getChildLocations();
		
		if (!proofEmptyCells(m));
		
		setChildLocations(m);
		updateChildrenBounds();
	}
	
	/**
	 * Each null cell gets its own new pane, added as a child. Returns true if any cell was filled.
	 */
	private boolean proofEmptyCells(VisualMember[][] m){
		boolean b = false;
		for (int y=0;y<m.length;y++){
			for (int x=0;x<m[y].length;x++){
				if (m[y][x]==null){
					VisualTextBox t = new VisualTextBox("",false);
					VisualScrollPane s = VisualScrollPane.create(t,false,false,null);
					super.add(s);
					m[y][x] = s;
					b = true;
				}
			}
		}
		return b;
	}
	
	/**
	 * Grows r to at least count times the minimum cell size. If the canvas constrains children, r
	 * is shifted left and up, never right or down, until its right and bottom edges fit. For
	 * example, a canvas 500 wide with x=450 and width 100 gives dx=min(0,500-450-100)=-50. Then
	 * each row and column below the minimum is set to exactly the minimum fraction, and the others
	 * share what is left in proportion.
	 */
	private void proofBounds(Rectangle2D r){
		if (r.getWidth()<(getCols()*MIN_CELL_WIDTH))r.setFrame(r.getX(),r.getY(),getCols()*MIN_CELL_WIDTH,r.getHeight());
		if (r.getHeight()<(getRows()*MIN_CELL_HEIGHT))r.setFrame(r.getX(),r.getY(),r.getWidth(),getRows()*MIN_CELL_HEIGHT);
		
		VisualCanvas vc = getCanvas();
		if (vc!=null){
			
			if (vc.isConstrainingChildren()){
				Rectangle r2 = new Rectangle(0,0,vc.getWidth(),vc.getHeight());
				if (!r2.contains(r)){
					float dy = (float)Math.min(0,(r2.getY()+r2.getHeight())-r.getY()-r.getHeight());
					float dx = (float)Math.min(0,(r2.getX()+r2.getWidth())-r.getX()-r.getWidth());
					r.setFrame(r.getX()+dx,r.getY()+dy,r.getWidth(),r.getHeight());
				}
			}
		}
		
		// Once the row pass sets changed, it stays true, so the column fractions are then written
		// back as well.
		boolean changed = false;
		
		//for rows
			float[] f = getRowPercents();
			float[] h = new float[f.length];
			boolean[] b = new boolean[f.length];
			float sum = 0,sum2=0;
			for (int a=0;a<f.length;a++){
				h[a] = (float)(r.getHeight()*f[a]);
				b[a] = h[a]>MIN_CELL_HEIGHT;
				if (b[a])sum+=h[a];
				else{
					// Example: height 200 with fractions [0.97,0.03] gives heights [194,6]. The
					// second is below 10, so sum2=0.05 and sum=194, and the fractions become
					// [194/194*0.95, 0.05] = [0.95, 0.05].
					sum2+=(float)((double)MIN_CELL_HEIGHT/r.getHeight());
					changed = true;
				}
			}
			for (int a=0;a<f.length;a++){
				if (b[a])f[a] = h[a]/sum*(1-sum2);
				else f[a] = (float)((double)MIN_CELL_HEIGHT/r.getHeight());	
			}
			if (changed)setRowPercents(f);
			
		//for cols
			f = getColPercents();
			h = new float[f.length];
			b = new boolean[f.length];
			sum = 0;
			sum2=0;
			for (int a=0;a<f.length;a++){
				h[a] = (float)(r.getWidth()*f[a]);
				b[a] = h[a]>MIN_CELL_WIDTH;
				if (b[a])sum+=h[a];
				else{
					sum2+=(float)(MIN_CELL_WIDTH/r.getWidth());
					changed = true;
				}
			}
			for (int a=0;a<f.length;a++){
				if (b[a])f[a] = h[a]/sum*(1-sum2);
				else f[a] = (float)(MIN_CELL_WIDTH/r.getWidth());	
			}
			if (changed)setColPercents(f);
	}
	
	/**
	 * With nothing stored, the rows are split evenly. On a count mismatch, growing scales the old
	 * fractions by old/new count and gives each new row 1/rows, so [0.5,0.5] becomes
	 * [1/3,1/3,1/3]. Shrinking keeps the leading fractions and renormalises them, so [0.2,0.3,0.5]
	 * becomes [0.4,0.6]. The fix-up is stored through setRowPercents, and the caller gets a copy.
	 */
	public float[] getRowPercents(){
		float[] v = (float[])getValue(ROW_PERCENT_KEY);
		int rows = getRows();
		if (v==null){
			float[] n = new float[rows];
			Arrays.fill(n,1f/(float)rows);
			setRowPercents(n);
			v = n;
		}else if (v.length!=rows){
			float[] n = new float[rows];
			if (n.length>v.length){
				for (int a=0;a<v.length;a++)n[a] = (v[a]*(float)v.length)/n.length;
				for (int a=v.length;a<n.length;a++)n[a] = 1f/(float)rows;
			}else{ //n.length < v.length
				float t = 0;
				for (int a=0;a<n.length;a++){n[a] = v[a];t+=v[a];}
				for (int a=0;a<n.length;a++){n[a]/=t;}
			}
			setRowPercents(n);
			v = n;
		}
		return clone(v);
	}
	/**
	 * Copies only the array; callers must call the setter to apply their edits.
	 */
	protected static float[] clone(float[] f){
		float[] t = new float[f.length];
		System.arraycopy(f,0,t,0,f.length);
		return t;
		
	}
	/**
	 * Ignored while locked; otherwise the children are laid out again at once.
	 */
	public void setRowPercents(float[] f){
		if (isLocked())return;
		setValue(ROW_PERCENT_KEY,f);
		updateChildrenBounds();
	}
	
	
	
	public float[] getColPercents(){
		float[] v = (float[])getValue(COL_PERCENT_KEY);
		int cols = getCols();
		if (v==null){
			float[] n = new float[cols];
			Arrays.fill(n,1f/(float)cols);
			setColPercents(n);
			v = n;
		}else if (v.length!=cols){
			float[] n = new float[cols];
			if (n.length>v.length){
				for (int a=0;a<v.length;a++)n[a] = (v[a]*(float)v.length)/n.length;
				for (int a=v.length;a<n.length;a++)n[a] = 1f/(float)cols;
			}else{ //n.length < v.length
				float t = 0;
				for (int a=0;a<n.length;a++){n[a] = v[a];t+=v[a];}
				for (int a=0;a<n.length;a++){n[a]/=t;}
			}
			setColPercents(n);
			v = n;
		}
		return clone(v);
	}
	public void setColPercents(float[] f){
		if (isLocked())return;
		setValue(COL_PERCENT_KEY,f);
		updateChildrenBounds();
	}
	
	
	/**
	 * Ignored while locked. Callers normally pass a copy from getChildLocations() and store it
	 * back through this method.
	 */
	public void setChildLocations(VisualMember[][] locs){
		if (isLocked())return;
		setValue(CHILD_LOCATIONS,locs);
		updateChildrenBounds();
	}
	
	/**
	 * The stored grid is swapped for a long[][] of child IDs so that the superclass writes
	 * numbers. The original member array is put back afterwards. m[0] requires at least one
	 * column.
	 */
	public void outputXML(javax.xml.stream.XMLStreamWriter writer,ResourceManager rm) throws XMLStreamException {
		VisualMember[][] m = getChildLocations(false);
		long[][] t = new long[m.length][m[0].length];
		for (int a=0;a<m.length;a++)for (int b=0;b<m[a].length;b++){t[a][b]=m[a][b].getID();}
		setValue(CHILD_LOCATIONS,t,true);
		super.outputXML(writer,rm);
		setValue(CHILD_LOCATIONS,m,true);
	}
	
	public void outputXML(java.io.PrintStream out,String offset,ResourceManager rm) {
		
		
		VisualMember[][] m = getChildLocations(false);
		long[][] t = new long[m.length][m[0].length];
		for (int a=0;a<m.length;a++)for (int b=0;b<m[a].length;b++){t[a][b]=m[a][b].getID();}
		setValue(CHILD_LOCATIONS,t,true);
		super.outputXML(out,offset,rm);
		setValue(CHILD_LOCATIONS,m,true);
	}
	
	public VisualMember[][] getChildLocations(){
		return getChildLocations(true);
	}
	/**
	 * A stored long[][] is resolved through the document's getObjectByID and cached as members, so
	 * getDocument must be non-null then. A missing grid, or one whose size differs from cols by
	 * rows, is rebuilt at that size. Overlapping cells are kept and new cells are null. With
	 * cloneEverything false, the stored array itself is returned, so writes to it change the table
	 * directly.
	 */
	public VisualMember[][] getChildLocations(boolean cloneEverything){
		Object y = getValue(CHILD_LOCATIONS);
		if (y instanceof long[][]){
			long[][] z = (long[][])y;
			VisualMember[][] k = new VisualMember[z.length][z[0].length];
			for (int a=0;a<k.length;a++)for (int b=0;b<k[a].length;b++){
				k[a][b] = (VisualMember)getDocument().getObjectByID(z[a][b]);
			}
			setValue(CHILD_LOCATIONS,k);
			y = k;
		}
		
		
		VisualMember[][] v = (VisualMember[][])y;
		if (v==null){
			// The first dimension is the column count, which makes every grid in this class
			// indexed [col][row].
			v = new VisualMember[getCols()][getRows()];
			for (int a=0;a<v.length;a++){
				for (int b=0;b<v[a].length;b++){
					v[a][b] = null;
				}
			}
		}
		if (v.length!=getCols()||v[0].length!=getRows()){
			VisualMember[][] n = new VisualMember[getCols()][getRows()];
			for (int a=0;a<n.length;a++){
				for (int b=0;b<n[a].length;b++){
					if (a<v.length&&b<v[a].length) n[a][b] = v[a][b];
					else n[a][b] = null;
				}
			}
			v = n;
			setValue(CHILD_LOCATIONS,v);
		}
		if (cloneEverything) return clone(v);
		else return v;
	}
	private static VisualMember[][] clone(VisualMember[][] m){
		VisualMember[][] t = new VisualMember[m.length][m[0].length];
		for (int a=0;a<t.length;a++){
			for (int b=0;b<t[a].length;b++){
				t[a][b] = m[a][b];
			}
		}
		return t;
	}
	
	/**
	 * The fractions are normalised by their sum before the offset is walked column by column.
	 * Example: width 200 with [0.25,0.75] and an x offset of 80: the first column is 50 wide, 80
	 * is not below it, so 30 remains, which is below 150, giving column 1. Setting a past the
	 * length ends the loop. If rounding leaves the point past every column or row, index 0 is
	 * used.
	 */
	public VisualMember getChildAt(Point2D p){
		Rectangle2D r = getBounds();
		if (!r.contains(p))return null;
		double x = p.getX()-r.getX();
		double y = p.getY()-r.getY();
		int col = 0, row = 0;
		
		float[] f1 = getColPercents();
		float[] f2 = getRowPercents();
		float sum = 0;
		
		for (int a=0;a<f1.length;a++)sum+=f1[a];
		for (int a=0;a<f1.length;a++){
			double t = r.getWidth()*f1[a]/sum;
			if (x<t){col = a;a = f1.length+1;}
			x-=t;
		}
		sum = 0;
		for (int a=0;a<f2.length;a++)sum+=f2[a];
		for (int a=0;a<f2.length;a++){
			double t = r.getHeight()*(double)f2[a]/sum;
			if (y<t){row = a;a = f2.length+1;}
			y-=t;
		}
		
		return getChildAt(col,row);
	}
	/**
	 * A direct lookup in the stored grid, with no range check.
	 */
	public VisualMember getChildAt(int col, int row){
		VisualMember[][] t = getChildLocations(false);
		return t[col][row];
	}
	/**
	 * The new column goes after newColIndex, at newColIndex+1. The existing fractions are scaled
	 * by old/new count and the new one gets 1/new, so a sum of 1 is kept: [0.5,0.5] with insert
	 * after 0 gives thirds. Values are written with setValue directly, bypassing the lock checks
	 * and the layout after each step. proofBounds then enforces the minimum sizes on the bounds.
	 */
	public void insertColumn(int newColIndex){
		
		
		int numCols = getCols();
		float[] oldColumnPercents = getColPercents();
		float[] newColumnPercents = new float[oldColumnPercents.length+1];
		for (int a=0;a<newColumnPercents.length;a++){
			if (a==newColIndex+1){
				newColumnPercents[a] = 1f/newColumnPercents.length;
			}else if (a<=newColIndex){
				newColumnPercents[a] = (oldColumnPercents[a]*oldColumnPercents.length)/newColumnPercents.length;
			}else{
			 	newColumnPercents[a] = (oldColumnPercents[a-1]*oldColumnPercents.length)/newColumnPercents.length;
			}	
		}
		
		VisualMember[][] oldChildLocs = getChildLocations(false);
		VisualMember[][] newChildLocs = new VisualMember[oldChildLocs.length+1][oldChildLocs[0].length];
		for (int a=0;a<newChildLocs.length;a++){
			for (int b=0;b<newChildLocs[a].length;b++){
				if (a==newColIndex+1){
					// The new cell continues a child only when that child already spans across the
					// insertion point, that is, when the old columns on both sides hold the same
					// member. Otherwise it stays null for proofEmptyCells to fill. The
					// a+1<=numCols test makes sure old column a exists.
					if (a+1<=numCols&&oldChildLocs[a-1][b]==oldChildLocs[a][b]){
						newChildLocs[a][b] = oldChildLocs[a-1][b];
					}else{
						newChildLocs[a][b] = null;
					}
				}else if (a<=newColIndex){
					newChildLocs[a][b] = oldChildLocs[a][b];
				}else{
					newChildLocs[a][b] = oldChildLocs[a-1][b];
				}
			}
		}
		
		setValue(COL_KEY,new Integer(numCols+1));
		setValue(CHILD_LOCATIONS,newChildLocs);
		setValue(COL_PERCENT_KEY,newColumnPercents);
		proofEmptyCells();
		Rectangle2D r = getBounds();
		proofBounds(r);
		setBounds(r);
		updateChildrenBounds();
	}
	
	/**
	 * Drops column i's fraction and renormalises the rest. For example, [0.2,0.3,0.5] with 1
	 * removed gives [0.2,0.5]/0.7, about [0.286,0.714]. Children found only in that column leave
	 * the grid and are removed by updateChildrenBounds. The old bounds are reapplied, so the table
	 * keeps its size and the remaining columns widen.
	 */
	public void removeColumn(int i){
		
		
			int c = getCols();
			VisualMember[][] id = getChildLocations(false);
			float[] p = getColPercents();
			float[] p2 = new float[p.length-1];
			float sum = 0;
			for (int a=0;a<p2.length;a++){
				if (a>=i){
					p2[a] = p[a+1];
				}else if (a<i){
					p2[a] = p[a];
				}
				sum+=p2[a];
			}
			for (int a=0;a<p2.length;a++){
				p2[a]/=sum;
			}
			
			VisualMember[][] locs = new VisualMember[id.length-1][id[0].length];
			for (int a=0;a<locs.length;a++){
				for (int b=0;b<locs[a].length;b++){
					if (a<i){
						locs[a][b] = id[a][b];
					}else if (a>=i){
						locs[a][b] = id[a+1][b];
					}
				}
			}
			
			Rectangle2D oldBounds = getBounds();
			
			setValue(COL_KEY,new Integer(c-1));
			setValue(CHILD_LOCATIONS,locs);
			setValue(COL_PERCENT_KEY,p2);
			removeStrayChildren();
			
			setBounds(oldBounds);
			updateChildrenBounds();
	}
	
	/**
	 * The same as removeColumn, applied to the inner (row) index of every column.
	 */
	public void removeRow(int i){
		
		
			int c = getRows();
			VisualMember[][] id = getChildLocations(false);
			float[] p = getRowPercents();
			float[] p2 = new float[p.length-1];
			float sum = 0;
			for (int a=0;a<p2.length;a++){
				if (a>=i){
					p2[a] = p[a+1];
				}else if (a<i){
					p2[a] = p[a];
				}
				sum+=p2[a];
			}
			for (int a=0;a<p2.length;a++){
				p2[a]/=sum;
			}
			
			VisualMember[][] locs = new VisualMember[id.length][id[0].length-1];
			for (int a=0;a<locs.length;a++){
				for (int b=0;b<locs[a].length;b++){
					if (b<i){
						locs[a][b] = id[a][b];
					}else if (b>=i){
						locs[a][b] = id[a][b+1];
					}
				}
			}
			
			Rectangle2D oldBounds = getBounds();
			
			setValue(ROW_KEY,new Integer(c-1));
			setValue(CHILD_LOCATIONS,locs);
			setValue(ROW_PERCENT_KEY,p2);
			
			removeStrayChildren();
			setBounds(oldBounds);
			updateChildrenBounds();
			
	}
	
	private void removeStrayChildren(){
	}
	
	/**
	 * The same as insertColumn on the inner index: the new row sits at newRowIndex+1 and continues
	 * only children that span across it.
	 */
	public void insertRow(int newRowIndex){
		
		
			
			int numRows = getRows();
			float[] oldRowPercents = getRowPercents();
			float[] newRowPercents = new float[oldRowPercents.length+1];
			for (int a=0;a<newRowPercents.length;a++){
				if (a==newRowIndex+1){
					newRowPercents[a] = 1f/newRowPercents.length;
				}else if (a<=newRowIndex){
					newRowPercents[a] = (oldRowPercents[a]*oldRowPercents.length)/newRowPercents.length;
				}else{
				 	newRowPercents[a] = (oldRowPercents[a-1]*oldRowPercents.length)/newRowPercents.length;
				}	
			}
			
			VisualMember[][] oldChildLocs = getChildLocations(false);
			VisualMember[][] newChildLocs = new VisualMember[oldChildLocs.length][oldChildLocs[0].length+1];
			for (int a=0;a<newChildLocs.length;a++){
				for (int b=0;b<newChildLocs[a].length;b++){
					if (b==newRowIndex+1){
						if (b+1<=numRows&&oldChildLocs[a][b-1]==oldChildLocs[a][b]){
							newChildLocs[a][b] = oldChildLocs[a][b-1];
						}else{
							newChildLocs[a][b] = null;
						}
					}else if (b<=newRowIndex){
						newChildLocs[a][b] = oldChildLocs[a][b];
					}else{
						newChildLocs[a][b] = oldChildLocs[a][b-1];
					}
				}
			}
			
			setValue(ROW_KEY,new Integer(numRows+1));
			setValue(CHILD_LOCATIONS,newChildLocs);
			setValue(ROW_PERCENT_KEY,newRowPercents);
			proofEmptyCells();
			Rectangle2D r = getBounds();
			proofBounds(r);
			setBounds(r);
			updateChildrenBounds();
		
	}
	
	/**
	 * Index-based insertion is rejected; children are placed with add(member, col, row).
	 */
	public void insert(int i, DocumentNode node){
		throw new IllegalArgumentException("When adding to a VisualTable, use add(node,row,col)");
	}
	
	/**
	 * Rejects a member that is already a child. The width/height ratio stored as "tableRatio"
	 * makes updateChildrenBounds keep that aspect when it fits the member into its cell. Whatever
	 * child held the cell before is replaced in the grid.
	 */
	public void add(VisualMember m,int col, int row){
		
		if (getIndex(m)!=-1)throw new RuntimeException("This child already exists in this table.");
		float ratio = ((float)m.getWidth())/(float)m.getHeight();
		m.setValue("tableRatio",new Float(ratio));
		super.add(m);
		VisualMember[][] c = getChildLocations();
		
		c[col][row] = m;
		setChildLocations(c);
		
		updateChildrenBounds();
	}
	
	/**
	 * Only the first cell found that holds m is cleared, because both loops are exited.
	 * proofEmptyCells then puts a fresh empty pane in that cell.
	 */
	public void remove(VisualMember m){
		VisualMember[][] c = getChildLocations();
		VisualMember mOK = m;
		long mInt = m.getID();
		for (int a=0;a<c.length;a++)
			for (int b=0;b<c[a].length;b++){
				if (c[a][b]==mOK){
					c[a][b]=null;
					a=c.length+1;
					break;
				}
			}
		super.remove(m);
		setChildLocations(c);
		proofEmptyCells();
	}
	
	/**
	 * An empty collection skips refilling the grid.
	 */
	public void removeAll(Collection c){
		super.removeAll(c);
		if (c.size()>0)proofEmptyCells();
	}
	
	/**
	 * The cell's x is the table's x plus the widths of the preceding columns. For example, x=10
	 * with widths [50,150] and col 1 gives x 60 and width 150.
	 */
	private Rectangle2D getCellBounds(boolean transform, int col, int row){
		Rectangle2D bounds = getBounds(transform);
		double x = bounds.getX(), y = bounds.getY();
		double[] xs = getActualCellWidths(transform), ys=getActualCellHeights(transform);
		double nx = x, ny = y;
		for (int i=0;i<col;i++)nx+=xs[i];
		for (int i=0;i<row;i++)ny+=ys[i];
		return new Rectangle2D.Double(nx,ny,xs[col],ys[row]);
	}
	
	
	/**
	 * Returns the union of every cell holding m, or null if m is not in the grid.
	 */
	public Rectangle2D getMemberCellBounds(VisualMember m,boolean transform){
		VisualMember[][] m2 = getChildLocations(false);
		
		Rectangle2D bounds = null;
		for (int y=0;y<m2.length;y++)for (int x=0;x<m2[y].length;x++){
			if (m2[y][x]==m){
				if (bounds==null) bounds = getCellBounds(transform,y,x);
				else bounds = bounds.createUnion(getCellBounds(transform,y,x));
			}
		}
		return bounds;
	}
	
	
	/**
	 * Returns {col,row} of the first cell holding m, or {-1,-1} when it is absent.
	 * updateChildrenBounds relies on that to find orphaned children.
	 */
	public int[] getColRow(VisualMember m){
		int[] r = new int[]{-1,-1};
		VisualMember[][] c = getChildLocations(false);
		for (int col = 0;col<c.length;col++){
			for (int row=0;row<c[col].length;row++){
				if (c[col][row]==m){
					r[0] = col;
					r[1] = row;
					col = c.length+1;
					break;
				}
			}
		}
		return r;
	}
	
	private Rectangle2D getBounds(boolean transform){
		return getBounds(transform,false);
	}
	
	
	/**
	 * A stored bounds shape that is not a rectangle is replaced by its bounding rectangle and
	 * cached. With transform, the bounding box of the transformed rectangle is returned. The
	 * result is always a copy the caller may modify.
	 */
	public Rectangle2D getBounds(boolean transform,boolean considerClipping){
		Shape s = (Shape)getValue(BOUNDS_KEY);
		if (!(s instanceof Rectangle2D)){
			s = MiscAWT.getBounds(s,null,null);
			setValue(BOUNDS_KEY,s);
		}
		Rectangle2D r = (Rectangle2D)s;		
		if (transform) r = getTransform().createTransformedShape(r).getBounds2D();
		return (Rectangle2D)r.clone();
		
	}
	
	
	/**
	 * Ignored while locked. proofBounds may enlarge or shift the copy and rescale the fractions
	 * before it is stored.
	 */
	public void setUntransformedBounds(Rectangle2D newBounds){
		if (isLocked())return;
		
		Rectangle2D r = (Rectangle2D)newBounds.clone();
		proofBounds(r);
		setValue(BOUNDS_KEY, r);
		updateChildrenBounds();
	}
	
	public Shape getUntransformedOutline(boolean includeStroke){
		return getBounds(false);
	}
	
	/**
	 * A reused path is reset and switched to even-odd winding; a new one keeps GeneralPath's
	 * default rule.
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest){
		if (dest==null){
			dest = new GeneralPath();
		}else{
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		
		Shape s = (Shape)getValue(BOUNDS_KEY);
		dest.append(s,true);
		return dest;
	}
	
	/**
	 * Shared strokes: one pixel for the inner lines, two for the outer edge in paintGrid.
	 */
	private static BasicStroke basicStroke = new BasicStroke(1);
	private static BasicStroke basicStroke2 = new BasicStroke(2);
	

	/**
	 * After the children are painted, each selected child gets a translucent blue 3-pixel outline,
	 * inset by 1.5 so it stays inside the cell. This happens only while controls are being
	 * painted, and the grid is drawn on top.
	 */
	protected void paintMemberChildren(float scaleX, Graphics g1,boolean previewMode){
		
		
		Graphics2D g = (Graphics2D)g1;
		super.paintMemberChildren(scaleX, g1,previewMode);
		for (int a=0;a<getChildCount();a++){
			VisualMember m = (VisualMember)getChildAt(a);
			boolean paintingControls = g.getRenderingHint(com.t4l.visual.VisualComponent.KEY_INCLUDE_CONTROLS).equals(com.t4l.visual.VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
			if (m.isSelected()&&paintingControls){
				
				Rectangle2D r = getMemberCellBounds(m,false);
				g.setColor(new Color(0,0,255,100));
				g.setStroke(new BasicStroke(3));
				r.setFrame(r.getX()+1.5,r.getY()+1.5,r.getWidth()-3,r.getHeight()-3);
				g.draw(r);
			}
		}
		
		if (isGridActive()) paintGrid(g,null,true,true);
	}
	/**
	 * Fills the whole bounds first when fill is active. Each child's background is then painted
	 * once over the union of its cells, from a cell whose neighbour in the next column and the one
	 * in the next row both hold a different child. For example, a child spanning columns 0-1 of
	 * row 0 is painted from column 1.
	 */
	public void paintMember(float frame,Graphics2D g){
		Rectangle2D bounds = getBounds(false);
		double x = bounds.getX(), y = bounds.getY();
		double width = bounds.getWidth(), height = bounds.getHeight();
		VisualMember[][] m = getChildLocations(false);
		
		if( isFillActive()) {
			Paint p = getFill();
			g.setPaint(p);
			g.fill(bounds);
		}
		
		
		for (int row=0;row<getRows();row++){
			for (int col=0;col<getCols();col++){
				VisualMember m2 = m[col][row];
				if (m!=null&&m2!=null){
					Color c = (Color)m2.getValue(CELL_BACKGROUND_KEY);
					boolean topLeft = true;
					if (col+1<getCols()){
						if (m[col+1][row]==m2)topLeft = false;
					}
					if (row+1<getRows()){
						if (m[col][row+1]==m2)topLeft = false;
					}
					if (c!=null&&topLeft){
						Rectangle2D r = getMemberCellBounds(m2,false);
						g.setColor(c);
						g.fill(r);
						
					}
				}
			}
		}
		
	}
	
	/**
	 * A null stroke selects the shared 2-pixel and 1-pixel strokes. For each row's bottom edge,
	 * the line is built from segments: on reaching a column whose child continues into the next
	 * row, the pending segment is drawn and restarted after that column. The last row always draws
	 * the full bottom line, even without outer edges. Vertical lines mirror this along column
	 * edges. Coordinates are truncated to int.
	 */
	public void paintGrid(Graphics2D g, Stroke useSpecificStroke, boolean paintOuterEdges,boolean useGridColor){
		Rectangle2D bounds = getBounds(false);
		double[] xs = getActualCellWidths(false),
				 ys= getActualCellHeights(false);
		if (useGridColor){
			g.setColor(getGridColor());
		}
		if (paintOuterEdges)	{
			if (useSpecificStroke==null){
				g.setStroke(basicStroke2);
			}else{
				g.setStroke(useSpecificStroke);
			}
			g.draw(bounds);
		}
		if (useSpecificStroke==null){
			g.setStroke(basicStroke);
		}else{
			g.setStroke(useSpecificStroke);
		}
		VisualMember[][] m = getChildLocations();
		double cy = bounds.getY();
		
		for (int i=0;i<ys.length;i++){
			cy+=ys[i];
			float x = (int)bounds.getX(),
				left = x, right = x;
			for (int a=0;a<m.length;a++){
				x+=xs[a];
				if (i+1<m[a].length){
					if (m[a][i]==m[a][i+1]){
						if (left!=right)g.drawLine((int)left,(int)cy,(int)right,(int)cy);
						left = x;
					}
					right = x;
				}else{
					right = (int)(bounds.getX()+bounds.getWidth());
				}
			}
			// The last segment always runs to the table's right edge.
			right = (int)(bounds.getX()+bounds.getWidth());
			if (left!=right)g.drawLine((int)left,(int)cy,(int)right,(int)cy);
		}
		double cx = bounds.getX();
		for (int i=0;i<xs.length;i++){
			
			cx+=xs[i];
			float y = (int)bounds.getY(),
				top = y, bottom = y;
			for (int a=0;a<m[i].length;a++){
				y+=ys[a];
				if (i+1<m.length){
					if (m[i][a]==m[i+1][a]){
						if (top!=bottom)g.drawLine((int)cx,(int)top,(int)cx,(int)bottom);
						top = y;
					}
					bottom = y;
				}else{
					bottom = (int)(bounds.getY()+bounds.getHeight());
				}
			
			}
			bottom = (int)(bounds.getY()+bounds.getHeight());
			if (top!=bottom)g.drawLine((int)cx,(int)top,(int)cx,(int)bottom);
		}
		
	}
	
	
	/**
	 * True when the member or any of its descendants is selected; null gives false.
	 */
	private static boolean isSelected(VisualMember m){
		if (m==null)return false;
		if (m.isSelected())return true;
		else{
			for (int a=0;a<m.getChildCount();a++){
				if (isSelected((VisualMember)m.getChildAt(a))) return true;	
			}
		}
		return false;
	}
	/**
	 * Children absent from the grid are collected and removed only after the loop, because
	 * removing them during it would shift the child indices. The grid is printed once for
	 * diagnosis. Every other child is fitted into the union of its cells. Non-scroll-pane members
	 * are inset by 3 on each side, and those with a "tableRatio" are shrunk to that aspect.
	 */
	public void updateChildrenBounds(){
		
		boolean printedIDs = false;
		VisualMember[][] m2 = getChildLocations();
		List toRemove = new ArrayList();
		
		for (int i=0;i<getChildCount();i++){
			VisualMember m = (VisualMember)getChildAt(i);
		
			int[] pos = getColRow(m);
			if (pos[0]==-1||pos[1]==-1){
				
				
				if (!printedIDs){
					printedIDs = true;
					try{
						System.err.println(XMLUtils.encodeNumberArray(getChildLocations(false),false));
					}catch (RuntimeException e){
						//do nothing
					}
				}
				
				
				System.err.println("col="+pos[0]+" row="+pos[1]+" for "+m.getID());
				System.err.println("removing "+m.getClass().getName());
				
				toRemove.add(m);
				continue;
			
			}
			
			//note that the following is common code with getMemberCellBounds
			Rectangle2D bounds = null;
			for (int y=0;y<m2.length;y++){
				for (int x=0;x<m2[y].length;x++){
					if (m2[y][x]==m){
						if (bounds==null) bounds = getCellBounds(false,y,x);
						else bounds = bounds.createUnion(getCellBounds(false,y,x));
					}
				}
			}
			
			if (!(m instanceof VisualScrollPane)){
				// Scroll panes fill their cells exactly; other members keep a 3-unit margin.
				bounds.setFrame(bounds.getX()+3,bounds.getY()+3,bounds.getWidth()-6,bounds.getHeight()-6);
			}
			
			float r = 0f;
			if (m.getValue("tableRatio")!=null&&!(m instanceof VisualScrollPane)){
				r = ((Number)m.getValue("tableRatio")).floatValue();
			}
			if (r!=0){
				
				float hAlign = 0.5f;
				float vAlign = 0.5f;
				if (m.getValue("tableVAlign")!=null){
					vAlign = ((Number)m.getValue("tableVAlign")).floatValue();
				}
				if (m.getValue("tableHAlign")!=null){
					hAlign = ((Number)m.getValue("tableHAlign")).floatValue();
				}
				
				float w1 = (float)bounds.getWidth();
				float h1 = w1 / r;
				
				float h2 = (float)(bounds.getHeight());
				float w2 = h2 * r;
				
				float w,h;
				// Of the two candidates, the one with the smaller area is the one that fits.
				// Example: a 100x50 cell with ratio 1 gives 100x100 (area 10000) or 50x50 (area
				// 2500), so 50x50 is used. "tableCellSize" then scales it, with a floor of 2.
				if (w1*h1<h2*w2){
					w = w1;
					h = h1;
				}else{
					w = w2;
					h = h2;
				}
				
				float f = 1f;
				if (m.getValue("tableCellSize")!=null){
					f =((Number)m.getValue("tableCellSize")).floatValue();
				}
				
				w = Math.max(2,w*f);
				h = Math.max(2,h*f);
				
				float xPad = (float)(bounds.getWidth()-w);
				float yPad = (float)(bounds.getHeight()-h);
				
				// The spare room is shared according to the alignment fractions; the default 0.5
				// centres. In the example above, xPad=50 moves x by 25.
				bounds.setFrame(bounds.getX()+xPad*hAlign,bounds.getY()+yPad*vAlign,w,h);
				
				
			}
			
			
			
			
			
			Rectangle2D mbounds = m.getBounds();
			
			
			// A member is only transformed when an edge differs by 0.001 or more. If the transform
			// does not land exactly, setBounds corrects it, except for VisualShape members.
			if (!nearlyEquals(bounds,mbounds)){
				RectangularTransform rectT = new RectangularTransform(mbounds,bounds);
				m.transform(rectT);
				if (!(m instanceof VisualShape)){
					mbounds = m.getBounds();
					if (!nearlyEquals(bounds,mbounds)){								
						m.setBounds(bounds);
					}
					
				}
			}
		}
		removeAll(toRemove);
	}
	
	
	
	/**
	 * Each of the four edges must agree within 0.001.
	 */
	private static boolean nearlyEquals(Rectangle2D r1,Rectangle2D r2){
		return Math.abs(r1.getMinX()-r2.getMinX())<0.001&&
			   Math.abs(r1.getMaxX()-r2.getMaxX())<0.001&&
			   Math.abs(r1.getMinY()-r2.getMinY())<0.001&&
			   Math.abs(r1.getMaxY()-r2.getMaxY())<0.001
		;
	}
	
	/**
	 * Width is the bounds width times the stored fraction, without normalising, so the fractions
	 * are expected to sum to 1 here.
	 */
	private double[] getActualCellWidths(boolean transform){
		int cols = getCols();
		float[] colPercents = getColPercents();
		double[] d = new double[cols];
		Rectangle2D b = getBounds(transform);
		double c = 0;
		for (int i=0;i<cols;i++){
			double colWidth = b.getWidth()*colPercents[i];
			d[i] = colWidth;
		}
		return d;		
	}
	
	private double[] getActualCellHeights(boolean transform){
		int rows = getRows();
		float[] rowPercents = getRowPercents();
		double[] d = new double[rows];
		Rectangle2D b = getBounds(transform);
		
		double c = 0;
		for (int i=0;i<rows;i++){
			double rowHeight = b.getHeight()*rowPercents[i];
			d[i] = rowHeight;
		}
		return d;
	}
	
	/**
	 * Ignored while locked; only the bounds move, and setBounds carries the rest.
	 */
	public void translateMember(double dx, double dy) {
		if (isLocked())return;
		Rectangle2D r = getBounds(false);
		r = (Rectangle2D) MiscAWT.translate(r, dx, dy);
		setBounds(r);
	}
	
	/**
	 * Any shear above 1e-4 is rejected, which includes rotation. Scale and translation are applied
	 * to the bounds rectangle only.
	 */
	public synchronized void transform(AffineTransform t){
		if ((Math.abs(t.getShearX())>0.0001)||
			(Math.abs(t.getShearY())>0.0001)){
			System.err.println("t = "+t);
			throw new IllegalArgumentException("Tables cannot be rotated or skewed.");
		}else{
			Rectangle2D bounds = getBounds(false);
			Rectangle2D newBounds = AffineTransformUtils.transform(t, bounds);
			
			setBounds(newBounds);
		}		
	}
	
	public DocumentNode cloneNode(){
		return new VisualTable(this);
	}
	
	/**
	 * Width and height may be scaled independently.
	 */
	public boolean scalesProportionally(){
		return false;
	}
	
	public String getXMLObjectType(){
		return "table";
	}
	/**
	 * Serialization delegates entirely to the superclass's data methods.
	 */
	private void writeObject(java.io.ObjectOutputStream out)
		throws java.io.IOException {
		super.writeObjectData(out);
	}
	private void readObject(java.io.ObjectInputStream in)
		throws java.io.IOException, ClassNotFoundException {
		super.readObjectData(in);
			
	}

	/**
	 * Prints the counts and fractions to standard output. f[0] needs at least one column and one
	 * row.
	 */
	public void describeTable(){
		System.out.println("Table rows:"+getRows()+" cols:"+getCols());
		float[] f = getColPercents();
		String b = ""+f[0];
		for (int i=1;i<f.length;i++)b+=","+f[i];
		System.out.println("  cols%:"+b);
		
		f = getRowPercents();
		b = ""+f[0];
		for (int i=1;i<f.length;i++)b+=","+f[i];
		System.out.println("  rows%:"+b);
	}
	
	
	/** 
	 * Returns whether or not filling is active for the member.
	 */
	public boolean isFillActive() {
		Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
		if (b == null) {
			return false;
		}
		return b.booleanValue();
	}
	/** 
	 * Sets whether or not filling is active for the member.
	 */
	public void setFillActive(boolean b) {
		// Returns early when nothing changes, so the member is not marked dirty.
		if (b == isFillActive())
			return;
		setValue(FILL_ACTIVE_KEY, new Boolean(b));
		setDirty(true);
	}
	/** 
	 * Returns the fill paint for the member.
	 * If not set, white is assumed.
	 */
	public Paint getFill() {
		Paint p = (Paint)getValue(FILL_KEY);
		if (p == null) {
			return Color.white;
		}
		return p;
	}
	/** 
	 * Sets the fill paint for the member.
	 */
	public void setFill(Paint paint) {
		setValue(FILL_KEY, paint);
		setDirty(true);
	}
	
	/** 
	 * Returns the current stroke for the member.
	 */
	public Stroke getStroke() {
		// Always the shared 1-pixel stroke; no stroke value is stored, and setStroke throws.
		return basicStroke;
	}
	
	/** 
	 * See HasStroke
	 */
	public Shape getStrokedShape() {
		// Outlines the untransformed bounds with that stroke.
		return getStroke().createStrokedShape(getBounds(false));
	}
	

	public Paint getStrokePaint() {
		return getGridColor();
	}
	
	public Color getGridColor(){
		Color c = (Color)getValue(GRID_COLOR_KEY);
		// Falls back to dark gray when unset.
		if (c==null)c = Color.darkGray;
		return c;
	}
	
	
	/** 
	 * See HasStroke
	 */
	public boolean isStrokeActive() {
		return isGridActive();
	}
	public boolean isGridActive(){
		Boolean b = (Boolean)getValue(GRID_ACTIVE_KEY);
		// The grid is on by default, unlike fill, which defaults to off.
		if (b==null)return true;
		return b.booleanValue();
	}
	
	/** 
	 * See HasStroke
	 */
	public void setStroke(Stroke stroke) {
		throw new RuntimeException("The method setStroke() is not supported in VisualTables.");
	}
	/** 
	 * See HasStroke
	 */
	public void setStrokeActive(boolean b) {
		setGridActive(b);
	}
	public void setGridActive(boolean b){
		setValue(GRID_ACTIVE_KEY,new Boolean(b));
	}
	/** 
	 * See HasStroke
	 */
	public void setStrokePaint(Paint paint) {
		// A paint that is not a Color throws a ClassCastException from this cast.
		setGridColor((Color)paint);
	}
	public void setGridColor(Color c){
		setValue(GRID_COLOR_KEY,c);
	}
	
	/**
	 * Locks or unlocks each current child as well; children added later are not affected by this
	 * call.
	 */
	public void setLocked(boolean locked){
		super.setLocked(locked);
		for (int a=0;a<getChildCount();a++){
			VisualMember m = (VisualMember)getChildAt(a);
			m.setLocked(locked);
		}
	}
	
	
}
