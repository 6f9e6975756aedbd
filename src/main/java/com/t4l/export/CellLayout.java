package com.t4l.export;

import com.obberex.math.MathG;
import com.t4l.TechnicalException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Dimension2D;
import com.t4l.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**This class lays out paintables in a grid of equally sized cells,
 * scaling each one proportionally to fit and centering it in its cell.
 *
 */
public class CellLayout implements Cloneable{
	float cellWidth,cellHeight; //the width and height of a single cell
	final int rows,columns;
	final int[] imageToCellMap;
	private boolean[] flip180;//whether each cell is painted rotated 180 degrees
	
	public CellLayout(float cellWidth,float cellHeight,int rows,int columns){
		this(cellWidth,cellHeight,rows,columns,null);
	}
	/**
	 * Copies the map through the main constructor, then copies the flip flags, which that
	 * constructor does not take.
	 */
	public CellLayout(CellLayout l){
		this(l.cellWidth,l.cellHeight,l.rows,l.columns,l.imageToCellMap);
		System.arraycopy(l.flip180,0,flip180,0,flip180.length);
	}
	/**Constructs a new CellLayout using the given parameters.
	 * The imageToCellMap parameter is an array with the same length
	 * as the number of cells.  For each cell index (in row-major order starting
	 * at the top left) it gives the index of the paintable drawn in that cell.
	 * 
	 * @param cellWidth
	 * @param cellHeight
	 * @param rows
	 * @param columns
	 * @param imageToCellMap - a null parameter can be provided
	 */
	public CellLayout(float cellWidth,float cellHeight,int rows,int columns,int[] imageToCellMap){
		this.cellWidth=cellWidth;
		this.cellHeight=cellHeight;
		this.rows=rows;
		this.columns=columns;
		flip180=new boolean[rows*columns];
		if(imageToCellMap==null){
			this.imageToCellMap=new int[rows*columns];
			for(int i=0;i<this.imageToCellMap.length;i++){
				this.imageToCellMap[i]=i;
			}
		}else{
			// The map must cover every cell exactly, e.g. a 2x3 layout needs 6 entries.
			if(imageToCellMap.length!=rows*columns) throw new IllegalArgumentException("map length ("+imageToCellMap.length+") must equal cell count ("+(rows*columns)+")");
			this.imageToCellMap=new int[imageToCellMap.length];
			System.arraycopy(imageToCellMap,0,this.imageToCellMap,0,imageToCellMap.length);
		}
	}
	public CellLayout cloneLayout(){
		return new CellLayout(this);
	}
	public Object clone(){
		return cloneLayout();
	}
	public int getCellCount(){
		return rows*columns;
	}
	public boolean isFlipped(int cellIndex){
		return flip180[cellIndex];
	}
	/**Returns how many rows this layout uses.
	 * 
	 * @return The rows.
	 */
	public int getRows(){
		return rows;
	}
	/**Returns how many columns this layout uses.
	 * 
	 * @return The columns.
	 */
	public int getColumns(){
		return columns;
	}
	/**Sets whether the given cell is painted rotated 180 degrees.
	 */
	public void setFlipped(int cellIndex,boolean b){
		flip180[cellIndex]=b;
	}
	/**Returns the width of the whole grid (the cell width times the
	 * number of columns), rounded.
	 */
	public int getWidth(){
		// For example, a cell width of 100.4 with 3 columns gives 301.2, which rounds to 301.
		return MathG.roundInt(cellWidth*columns);
	}
	/**Returns the height of the whole grid (the cell height times the
	 * number of rows), rounded.
	 */
	public int getHeight(){
		return MathG.roundInt(cellHeight*rows);
	}
	/**Sets the width of a single cell under this layout.
	 */
	public void setCellWidth(float cellWidth){
		this.cellWidth=cellWidth;
	}
	/**Sets the height of a single cell under this layout.
	 */
	public void setCellHeight(float cellHeight){
		this.cellHeight=cellHeight;
	}
	/**
	 * Cells whose mapped index is not below the number of paintables are left blank, so fewer
	 * paintables than cells is allowed.
	 */
	public void paintCells(Graphics2D g,Paintable[] paintables){
		if(paintables.length>rows*columns)
			throw new TechnicalException("this layout accepts up to "+(rows*columns)+" cells, but "+paintables.length+" were provided");
		for(int i=0;i<imageToCellMap.length;i++){
			// Cells are numbered in row-major order, e.g. with 3 columns, cell 4 is row 1, column
			// 1.
			int row=i/columns;
			int column=i%columns;
			Rectangle2D cellBounds=new Rectangle2D.Float(column*cellWidth,row*cellHeight,cellWidth,cellHeight);
			if(imageToCellMap[i]<paintables.length){
				Paintable paintable=paintables[imageToCellMap[i]];
				int paintableWidth=paintable.getWidth();
				int paintableHeight=paintable.getHeight();
				Dimension2D scaledSize=Dimension2D.scaleDimensionsProportionally(
					new Dimension2D(paintableWidth,paintableHeight),
					new Dimension2D((float)cellBounds.getWidth(),(float)cellBounds.getHeight())
					);
				float centerX=(float)cellBounds.getCenterX();
				float centerY=(float)cellBounds.getCenterY();
				AffineTransform transform;
				if(!flip180[i]){
					// Maps the paintable's corners onto the scaled size, centered in the cell,
					// keeping its aspect ratio.
					transform=AffineTransformUtils.createTransform(
						0,0,
						paintableWidth,0,
						0,paintableHeight,
						centerX-scaledSize.width/2, centerY-scaledSize.height/2,
						centerX+scaledSize.width/2, centerY-scaledSize.height/2,
						centerX-scaledSize.width/2, centerY+scaledSize.height/2
						);
				}else{
					// The source corners are swapped to opposite corners, so the same target box
					// shows the paintable rotated 180 degrees.
					transform=AffineTransformUtils.createTransform(
						paintableWidth,paintableHeight,
						0,paintableHeight,
						paintableWidth,0,
						centerX-scaledSize.width/2, centerY-scaledSize.height/2,
						centerX+scaledSize.width/2, centerY-scaledSize.height/2,
						centerX-scaledSize.width/2, centerY+scaledSize.height/2
						);
				}
				// Each cell is painted on its own copy of the graphics, so one cell's transform
				// does not affect the next.
				Graphics2D g2=(Graphics2D)g.create();
				try{
					g2.transform(transform);
					paintable.paint(g2,true);
				}finally{
					g2.dispose();
				}
			}
		}
	}
}
