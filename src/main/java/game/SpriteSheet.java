/*
 * Wraps one image split into a grid of equal frames, loaded lazily: each draw loads the image
 * first if needed and draws nothing if loading fails. A frame is drawn by clipping to one cell and
 * offsetting the whole image so that cell lands on the target point. The anchored variants first
 * shift the target within a 176x208 area.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	public int boundsWidth=176;
	public int boundsHeight;
	public int columns;
	public int rows;
	public int imageWidth;
	public int imageHeight;
	public int frameWidth;
	public int frameHeight;
	private String path;
	public boolean loaded;
	public Image image;
	
	public SpriteSheet(String path, int columns, int rows, boolean loadNow)
	{
		boundsHeight=208;
		this.imageWidth=0; this.imageHeight=0;
		// The frame size is 1x1 until load, so sizes read earlier are not the real ones.
		this.frameWidth=1; this.frameHeight=1;
		this.path=path;
		this.columns=columns;
		this.rows=rows;
		image=null;
		loaded=false;
		if (loadNow) this.load();
	}
	
	/**
	 * Drops the image; the next draw reloads it from the path.
	 */
	public final void unload()
	{
		image = null;
		loaded = false;
	}

	public final void draw(Graphics g, int x, int y)
	{
		if (!loaded) load();
		if (!loaded) return;
		g.setClip(x, y, imageWidth, imageHeight);
		g.drawImage(image, x, y, 0);
	}
	
	// anchor bits: 2 centres horizontally, 1 centres vertically
	public final void drawWithAnchor(Graphics g, int x, int y, int anchor)
	{
		if (!loaded) load();
		if (!loaded) return;
		int xoff=0;
		int yoff=0;
		// BOTTOM and RIGHT push the frame to the far edge, and the centring bits checked after
		// them override those offsets.
		if ((anchor & Graphics.BOTTOM) != 0) 
			yoff = (boundsHeight-frameHeight);
		if ((anchor & Graphics.RIGHT) != 0)
			xoff = (boundsWidth-frameWidth);
		if ((anchor & 2)!=0)
			xoff = (boundsWidth-frameWidth)/2;
		if ((anchor & 1)!=0)
			yoff = (boundsHeight-frameHeight)/2;
		x+=xoff;
		y+=yoff;
		this.draw(g, x, y);
	}

	public final void drawCentered(Graphics g, int x, int y)
	{
		this.draw(g, x-(this.frameWidth >> 1), y-(this.frameHeight>>1));
	}
	
	public final void drawFrameCentered(Graphics g, int x, int y, int frame)
	{
		this.drawFrame(g, x-(this.frameWidth >> 1), y-(this.frameHeight>>1),frame);
	}
	
	public final void drawFrame(Graphics g, int x, int y, int frame)
	{
		if (!loaded) load();
		if (!loaded) return;
		g.setClip(x, y, frameWidth, frameHeight);
		// Frames run row by row. With 6 columns, frame 8 is column 2 of row 1, so the image is
		// shifted left two frame widths and up one frame height under the clip.
		int column=frame%columns;
		if (column<0) column=-column;
		x-=(column * frameWidth);
		y-=(frame/columns) * frameHeight;
		g.drawImage(image, x, y, 0);
	}

	public final void drawFrameWithAnchor(Graphics g, int x, int y, int frame, int anchor)
	{
		if (!loaded) load();
		if (!loaded) return;
		int xoff=0;
		int yoff=0;
		if ((anchor & Graphics.BOTTOM) != 0) 
			yoff = (boundsHeight-frameHeight);
		if ((anchor & Graphics.RIGHT) != 0)
			xoff = (boundsWidth-frameWidth);
		if ((anchor & 2)!=0)
			xoff = (boundsWidth-frameWidth)/2;
		if ((anchor & 1)!=0)
			yoff = (boundsHeight-frameHeight)/2;
		x+=xoff;
		y+=yoff;
		this.drawFrame(g, x, y, frame);
	}
	
	/**
	 * Frame size is the image size divided by the grid. On any failure loaded stays false and a
	 * message is printed.
	 */
	public final boolean load()
	{
		try
		{
			image = Image.createImage(path);
			imageWidth=image.getWidth();
			imageHeight=image.getHeight();
			frameWidth= imageWidth/columns;
			frameHeight = imageHeight/rows;
			loaded=true;
		}
		catch (Exception ex)
		{
			System.out.println("ERROR: chargement d'Image: "+path);
			loaded=false;
		}
		return loaded;
	}
	
}
