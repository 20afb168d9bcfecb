/*
 * Cuts a sheet image into equal-size frames, draws the frame chosen by a sequence index through a
 * clip rectangle, and tests a collision box against a tile map; it also carries many public
 * per-unit game fields that other code reads and writes. Each constructor checks that the image
 * divides evenly into frames and then calls loadSheet, which fills the frame offsets and a default
 * sequence 0..frameCount-1. setSequence, setSequenceIndex and the draw methods all go through
 * frameSequence, so they rely on loadSheet having run. Position and visibility come from the
 * inherited x, y and visible.
 */
package game.data;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.data2.GameUtils;

public final class TiledSprite extends Entity
{
	public int[][] path = null;
	
	/**
	 * Collision box as left, top, right and bottom edges relative to x and y, with right and
	 * bottom exclusive; the constructors set it to cover the whole frame.
	 */
	private int[] clipRect = null;
	
	public Image sheet;

    /**
     * Maps each step of the animation to a frame number; the draw methods index frameX and frameY
     * through it.
     */
    private int[] frameSequence;

    private int sequenceIndex;

    private int frameWidth;

    private int frameHeight;

    /**
     * frameX and frameY hold the pixel offset of each frame's top-left corner in the sheet, in
     * row-major frame order.
     */
    private int[] frameX;

    private int[] frameY;

    private int frameCount;

    /**
     * True after setSequence accepts a caller's array; loadSheet then keeps frameSequence instead
     * of rebuilding it.
     */
    private boolean customSequence;

	/**
	 * Drops the image and the frame and box arrays, so a later draw of a visible sprite or a
	 * findBlockingTile call fails on the null arrays.
	 */
	public final void release()
	{
		sheet = null;
        frameX = null;
        frameY = null;
        frameSequence = null;
        clipRect = null;
	}
	
	public Image image = null;
	
	public boolean wasHit = false;
	
	public int damageShown = 0;
	
	public int hitTicks = 0;
	
	public boolean hasDetour = false;
	
	public boolean sweepShown = false;
	
	public boolean allyDead = false;
	
	public boolean finished = false;
	
	public boolean looping = false;
	
	public boolean enemyDead = false;
	
	public boolean leveledUp = false;
	
	public int scrollTargetX = 0;
	
	public int scrollTargetY = 0;
	
	public int[][] detourCells = null;
	
	public int detourCount = 0;
	
	public int moveTicks;
	
	public int rewardTicks;
	
	public int endFrame = 0;
	
	public boolean attackBuffed;

	public boolean defenceBuffed;

	public boolean locked;

	public int attackBonus;

	public int defenceBonus;

	public int attackBuffRounds;

	public int defenceBuffRounds;

	public int anchor;

	public String[] skillNames = null;
	public int[] skillIds = null;
	public int[] directedSkills = null;
	public int[][] skillAreas = null;
	public int chosenSkill = 12;
	public boolean enemySkillDirected = false;
	public boolean skillDirected = false;
	public int directionIndex = 1;
	public int menuCursor = 0;

	public int pathLength;
	public int targetCol;
	public int targetRow;
	public int[][] enemyPath;
	public int pathIndex;
	public int stepTicks;
	public int facing = 2;
	public int sheetOffsetY = 32;
	public int moveDir;
	public int detourFacing;
	public boolean noRoute;
	public boolean solid;
	public boolean blocked;
	
	public TiledSprite(Image image, int cellWidth, int cellHeight, int skillCount)
	{
		super(cellWidth, cellHeight);
		
		this.image = image;
		
		// The check calls this.image.getWidth, so a null image throws NullPointerException, and a
		// cell size that does not divide the image exactly is rejected before any frame data
		// exists.
		if (cellWidth < 1 || cellHeight < 1 || this.image.getWidth() % cellWidth != 0 || this.image.getHeight() % cellHeight != 0)
		{
			throw new IllegalArgumentException();
		}
		
		this.loadSheet(this.image, cellWidth, cellHeight, false);
		
		clipRect = new int[]
		{ 0, 0, cellWidth, cellHeight };
		
		// These arrays are sized by the caller's skillCount, not by the frame count the sheet
		// yields.
		skillNames = new String[skillCount];
		skillIds = new int[skillCount];
	}

	public TiledSprite(Image sheetImage, int width, int height)
	{
		super(width, height);

		image = sheetImage;

		if (width < 1 || height < 1 || image.getWidth() % width != 0 || image.getHeight() % height != 0)
		{
			throw new IllegalArgumentException();
		}

		loadSheet(image, width, height, false);

		clipRect = new int[]
		{ 0, 0, width, height };
	}

	public TiledSprite(int spriteNumber, int width, int height)
	{
		super(width, height);

		// loadImage cuts the name at its first '.' and appends ".png" again, so the resource read
		// is exactly this path.
		image = GameUtils.loadImage("/game/guai" + spriteNumber + ".png");

		if (width < 1 || height < 1 || image.getWidth() % width != 0 || image.getHeight() % height != 0)
		{
			throw new IllegalArgumentException();
		}

		loadSheet(image, width, height, false);

		clipRect = new int[]
		{ 0, 0, width, height };
	}
	
	public final void setSequenceIndex(int sequenceIndex)
    {
        // The valid range is 0 to frameSequence.length - 1; the index is a position in the
        // sequence, not a frame number.
        if (sequenceIndex < 0 || sequenceIndex >= frameSequence.length)
        {
            throw new IndexOutOfBoundsException();
        }
        
        this.sequenceIndex = sequenceIndex;
    }
	
	public final void nextFrame()
    {
        sequenceIndex = (sequenceIndex + 1) % (frameSequence.length-1);
    }
	
	public final void drawCurrent(Graphics g)
    {
        if (g == null)
        {
            throw new NullPointerException();
        }
        
        if (visible)
        {
            // The clip stays set after drawing, so callers reset it before unrelated drawing.
            g.setClip(x, y, frameWidth, frameHeight);
                
            // Shifting the whole sheet by the frame's offset puts that frame at (x, y); for
            // example on a 64x64 sheet of 32x32 frames, frame 3 has offset (32, 32) and the sheet
            // is drawn at (x - 32, y - 32).
            g.drawImage(sheet, x - frameX[frameSequence[sequenceIndex]],
                    y - frameY[frameSequence[sequenceIndex]], Graphics.LEFT
                            | Graphics.TOP);
        }
    }
	
	// state 0: 整帧; 1: 仅顶部16像素; 2: 去掉顶部16像素
	public final void drawClipped(Graphics g, int vectorX, int vectorY, int state)
    {
        if (g == null)
        {
            throw new NullPointerException();
        }
        
        if (visible)
        {
        	if(state == 0)
        	{
        		// vectorX and vectorY are subtracted from the position for both the clip and the
        		// image, so they shift the drawing by a view offset. With frameHeight 48, state 1
        		// shows frame rows 0-15 and state 2 shows rows 16-47.
        		g.setClip(x - vectorX,y - vectorY, frameWidth, frameHeight);
        	}
        	else if(state == 1)
        	{
        		g.setClip(x - vectorX, y - vectorY, frameWidth, 16);
        	}
        	else if(state == 2)
        	{
        		g.setClip(x - vectorX, y - vectorY + 16, frameWidth, frameHeight - 16);
        	}
        	else
        	{
        		// Any other state draws nothing.
        		return ;
        	}
                
            g.drawImage(sheet, (x - vectorX) - frameX[frameSequence[sequenceIndex]],
                    (y - vectorY) - frameY[frameSequence[sequenceIndex]], Graphics.LEFT
                            | Graphics.TOP);
        }
    }
	
	public final void setSequence(int[] sequence)
    {
        if (sequence == null)
        {
            // null restores the default order 0..frameCount-1 and clears customSequence.
            sequenceIndex = 0;
            customSequence = false;
            frameSequence = new int[frameCount];
            
            for (int i=0; i<frameCount; i++)
            {
                frameSequence[i] = i;
            }
            
            return;
        }
        
        if (sequence.length < 1)
        {
            throw new IllegalArgumentException();
        }
        
        // All entries are checked before anything changes, so a rejected array leaves the current
        // sequence and index as they were.
        for (int i=0; i<sequence.length; i++)
        {
            if (sequence[i] < 0 || sequence[i] >= frameCount)
            {
                throw new ArrayIndexOutOfBoundsException();
            }
        }
        
        customSequence = true;
        
        frameSequence = new int[sequence.length];
        // The array is copied, so later changes to the caller's array do not affect the animation.
        System.arraycopy(sequence, 0, frameSequence, 0, sequence.length);
        
        sequenceIndex = 0;
    }
	
	public final void setClipRect(int clipX, int clipY, int clipWidth, int clipHeight)
	{
		// clipRect 依次为左、上、右、下边界
		clipRect[0] = clipX;
		clipRect[1] = clipY;
		// For clipX 4 and clipWidth 24 the box spans x + 4 up to but not including x + 28.
		clipRect[2] = clipX + clipWidth;
		clipRect[3] = clipY + clipHeight;
	}

	/**
	 * 返回碰撞区域内第一个不等于 emptyTile 的格子值，没有则返回 0
	 * 
	 * @param dx  水平速率
	 * @param dy  垂直速率
	 */
	public final int findBlockingTile(short[][] map, int tileSize, int tileHeight, int emptyTile, int dx, int dy)
	{
		// 碰撞边界所覆盖的格子范围，向下取整
		int topY = ((y + dy + clipRect[1]) / tileHeight);
		int bottomY = ((y + dy + clipRect[3] - 1)/ tileHeight);
		int rightX = ((x + dx + clipRect[2] - 1) / tileSize);
		
		while (topY <= bottomY)
		{
			int   leftX = ((x + dx + clipRect[0]) / tileSize);
			while (leftX <= rightX)
			{
				// Rows are scanned top to bottom and columns left to right, and the first cell not
				// equal to emptyTile in that order is returned; map is indexed [row][column], and
				// a box reaching outside it throws ArrayIndexOutOfBoundsException.
				if(map[topY][leftX] != emptyTile)
				{
					return map[topY][leftX];
				}
				
				leftX++;
			}
			
			topY++;
		}
		
		return 0;
	}
	
	private void loadSheet(Image sheet, int frameWidth, int frameHeight, boolean keepIndex)
    {
        int imageWidth = sheet.getWidth();
        int imageHeight = sheet.getHeight();
        
        // Frames are numbered row by row: a 96x64 sheet of 32x32 frames gives 3 columns, 2 rows
        // and 6 frames, with frame 4 at (32, 32).
        int numCols = imageWidth / frameWidth;
        int numRows = imageHeight / frameHeight;
        
        this.sheet = sheet;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        frameCount = numCols * numRows;
        frameX = new int[frameCount];        
        frameY = new int[frameCount];
        
        if (!keepIndex)
        {
            sequenceIndex = 0;
        }
        
        // A custom sequence set earlier is kept as it is; otherwise a fresh identity sequence is
        // filled in the loop below.
        if ( !customSequence ) frameSequence = new int[frameCount];
        
        int i = 0;
        for (int y=0; y<imageHeight; y+=frameHeight)
        {
            for (int x=0; x<imageWidth; x+=frameWidth)
            {
                frameX[i] = x;
                frameY[i] = y;
                
                if ( !customSequence )
                {
                    frameSequence[i] = i;
                }
                
                i++;
            }
        }        
    }
}
