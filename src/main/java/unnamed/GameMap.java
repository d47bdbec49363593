/*
 * Loads a tile map from a binary resource and paints the visible part of it, plus the sprites
 * placed on it. loadMap turns a 1-based id into a file name, and loadMapFile parses the size, the
 * tile image names, the drawn tile layers, a separate tile grid and the placed MapEvents. Tile
 * images are shared between maps through a static cache. setView moves the view; paint then draws
 * the tiles in view, then kind-1 sprites, then kind-0 and kind-2 sprites sorted by their bottom
 * edge. Positions are map pixels, and each tile is 16 pixels square.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap implements Drawable
{
	/**
	 * This is the 1-based row of mapNames; only loadMap sets it, and getName depends on it.
	 */
	public int mapId;
	
    private int tilesWide;
    private int tilesHigh;
    private Image tileImages[];
    /**
     * Each element is an int[tilesHigh][tilesWide] drawn in insertion order, so later layers cover
     * earlier ones.
     */
    private Vector layers;
    private Placeable sprites[] = new Placeable[10];
    /**
     * getTile reads this grid, which is kept apart from the drawn layers; it is all zeros unless
     * the file holds a grid layer.
     */
    private int tileGrid[][];
    /**
     * Row id-1 holds the file name under /res/map/data/ and the display name for map id; several
     * rows share one file.
     */
    private static String mapNames [][] =
        {
            {
                "qianlonggu.bin", "\u9F99\u5E7D\u8C37"
            }, {
                "hongyelin1.bin", "\u7EA2\u53F6\u67971"
            }, {
                "hongyelin2.bin", "\u7EA2\u53F6\u67972"
            }, {
                "chengxiangu1.bin", "\u6C89\u9999\u8C371"
            }, {
                "chengxiangu2.bin", "\u6C89\u9999\u8C372"
            }, {
                "mangshan.bin", "\u87D2\u5C71"
            }, {
                "xikunglunxia.bin", "\u897F\u6606\u4ED1"
            }, {
                "xikunglunzhong.bin", "\u897F\u6606\u4ED1\u4E2D"
            }, {
                "xikunglunding.bin", "\u897F\u6606\u4ED1\u9876"
            }, {
                "chengxiangu2.bin", "\u5B9D\u73E0\u5C71\u540E\u5C71"
            }, {
                "chengxiangu1.bin", "\u5B9D\u73E0\u5C71\u540E\u5C71\u9876"
            }, {
                "xikunglunzhong.bin", "\u5B9D\u73E0\u5C71"
            }, {
                "mangshan.bin", " \u5B9D\u73E0\u5C71\u9876"
            }, {
                "nitan1.bin", "\u72FB\u730A\u6F6D1"
            }, {
                "nitan2.bin", "\u72FB\u730A\u6F6D2"
            }, {
                "nitan3.bin", "\u72FB\u730A\u6F6D3"
            }, {
                "nitan4.bin", "\u72FB\u730A\u6F6D4"
            }, {
                "nitan5.bin", "\u72FB\u730A\u6F6D5"
            }, {
                "nitan3.bin", "\u6F6D\u5E95"
            }, {
                "nitan1.bin", "\u6F6D\u5E95\u901A\u9053"
            }, {
                "zhubaohoushanMD1.bin", "\u5B9D\u73E0\u5C71\u540E\u5C71\u5BC6\u6D1E1"
            }, {
                "zhubaohoushanMD2.bin", "\u5B9D\u73E0\u5C71\u540E\u5C71\u5BC6\u6D1E2"
            }, {
                "zhubaohoushanMD3.bin", "\u5B9D\u73E0\u5C71\u540E\u5C71\u5BC6\u6D1E3"
            }, {
                "zhubaohoushanMD4.bin", "\u5B9D\u73E0\u5C71\u540E\u5C71\u5BC6\u6D1E4"
            }, {
                "yanlongmijing5.bin", "\u767D\u9AA8\u6D1E1"
            }, {
                "yanlongmijing2.bin", "\u767D\u9AA8\u6D1E2"
            }, {
                "yanlongmijing1.bin", "\u767D\u9AA8\u6D1E3"
            }, {
                "yanlongmijing2.bin", "\u767D\u9AA8\u6D1E4"
            }, {
                "yanlongmijing1.bin", "\u767D\u9AA8\u6D1E5"
            }, {
                "zhubaohoushanMD3.bin", "\u9EC4\u6C99\u70BC\u72F11"
            }, {
                "zhubaohoushanMD4.bin", "\u9EC4\u6C99\u70BC\u72F12"
            }, {
                "zhubaohoushanMD2.bin", "\u9EC4\u6C99\u70BC\u72F13"
            }, {
                "dashamo.bin", "\u5927\u6C99\u6F20"
            }, {
                "zhongyuan.bin", "\u4E2D\u539F"
            }, {
                "xiemakezhan.bin", "\u6B47\u9A6C\u5BA2\u6808"
            }, {
                "zhubaohoushanMD1.bin", "\u8840\u6C60"
            }, {
                "yuge.bin", "\u72F1\u9601"
            }, {
                "QLGtiejiangpu.bin", "\u5B9D\u73E0\u5C71 \u540E\u5802"
            }, {
                "QLGmingju1.bin", "\u6C11\u5C451"
            }, {
                "QLGmingju2.bin", "\u6C11\u5C452"
            }, {
                "QLGtiejiangpu.bin", "\u94C1\u5320\u94FA"
            }, {
                "QLGshangdian.bin", "\u5546\u5E97"
            }, {
                "kaiChang.bin", "\u5F00\u573A"
            }, {
                "tandijindi1.bin", "\u91CE\u5916\u6218\u6597\u573A\u666F--\u5185\u6D4B\u5730\u56FE"
            }, {
                "nitan5.bin", "\u6F6D\u5E95\u7981\u57301"
            }, {
                "nitan4.bin", "\u6F6D\u5E95\u7981\u57302"
            }, {
                "nitan2.bin", "\u6F6D\u5E95\u7981\u57303"
            }, {
                "yanlongmijing1.bin", "\u708E\u9F99\u79D8\u58831"
            }, {
                "yanlongmijing2.bin", "\u708E\u9F99\u79D8\u58832"
            }, {
                "yanlongmijing1.bin", "\u708E\u9F99\u79D8\u58833"
            }, {
                "yanlongmijing2.bin", "\u708E\u9F99\u79D8\u58834"
            }, {
                "yanlongmijing5.bin", "\u708E\u9F99\u79D8\u58835" 
             }, {
                 "zhubaohoushanMD1.bin", "\u87D2\u5C71\u5BC6\u6D1E"
             }, {
            	 "zhubaohoushanMD2.bin", "\u87D2\u5C71\u5BC6\u6D1E2"
             }
        };

    private int viewX;
    private int viewY;
    /**
     * drawTiles recomputes this visible tile range on each paint; the end values are exclusive.
     */
    public int startCol;
    public int startRow;
    public int endRow;
    public int endCol;
    /**
     * 16 columns cover 240 pixels even when the view starts mid-tile (15 whole tiles plus one
     * partial tile), and 21 rows cover 320 pixels the same way.
     */
    public int viewCols;
    public int viewRows;
    private int spriteCount;
    private int drawX;
    private int drawY;
    /**
     * imageNames and imageCache are parallel: entry i of one names the image at entry i of the
     * other, because loadImages appends to both together.
     */
    private static Vector imageNames = null;
    private static Vector imageCache = null;
    public int pixelWidth;
    public int pixelHeight;

    private boolean drawEnabled = true;
     
    private GameMap()
    {
    }

    /**
     * Anything outside the map reads as 1 instead of throwing, so callers need no bounds test of
     * their own.
     */
    public final int getTile(int tx, int ty)
    {
        if(tx < 0 || tx >= tilesWide || ty < 0 || ty >= tilesHigh)
            return 1;
        else
            return tileGrid[ty][tx];
    }

    private final void drawTileLayers(Graphics g, int row, int col, int dx, int dy)
    {
        for(int i = 0; i < layers.size(); i++)
        {
            int layer[][] = (int[][])layers.elementAt(i);
            // low 11 bits: frame number (0 = empty), upper bits: tile image index
            int frame = layer[row][col] & 0x7ff;
            // Example: cell 0x1803 gives frame 3, drawn as frame index 2, from tileImages[3].
            // Cells come from readUnsignedShort, so the image index runs from 0 to 31.
            int imageIndex = layer[row][col] >>> 11;
            if(frame != 0)
                GameUtil.drawFrame(g, tileImages[imageIndex], dx, dy, 16, 16, 0, frame - 1, 0);
        }

    }

    public final void setView(int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    /**
     * Tiles come first, then kind-1 sprites in list order, then kind-0 and kind-2 sprites sorted
     * by bottom edge, so those draw over the earlier passes. The clip that drawTiles leaves
     * applies to both sprite passes.
     */
    public final void paint(Graphics g)
    {
    	if(!drawEnabled)
    		return;
        drawTiles(g);
        for(int i = 0; i < spriteCount; i++)
            if(sprites[i].getKind() == 1)
                sprites[i].paint(g, viewX, viewY);

        // The sort runs in place on every paint, so the order keeps up with sprites that moved
        // since the last frame.
        sortSprites();
        for(int i = 0; i < spriteCount; i++)
        {
            Placeable s = sprites[i];
            if(s.getKind() == 0 || s.getKind() == 2)
                s.paint(g, viewX, viewY);
        }

    }

    // orders sprites of kind 0 and 2 by their bottom edge so lower ones are drawn last
    private final void sortSprites()
    {
        for(int i = 0; i < spriteCount; i++)
        {
            for(int j = spriteCount - 1; j > i; j--)
            {
                Placeable s1 = sprites[i];
                Placeable s2 = sprites[j];
                // Compares bottom edges, y+height. Only a kind-0 or kind-2 sprite at slot i is
                // swapped back, and equal bottoms are not swapped.
                if((s1.getKind() == 0 || s1.getKind() == 2) && s1.getY() + s1.getHeight() > s2.getY() + s2.getHeight())
                {
                    Placeable ts = s1;
                    sprites[i] = s2;
                    sprites[j] = ts;
                }
            }

        }

    }

    private final void drawTiles(Graphics g)
    {
        // Integer division picks the tile under the view's corner: viewX 40 gives startCol 2,
        // drawn from x 32, which is 8 pixels left of the view. Negative starts clamp to 0 and the
        // end values stop at the map edge, so no index leaves the grid.
        startCol = viewX / 16;
        startRow = viewY / 16;
        if(startRow < 0)
            startRow = 0;
        if(startCol < 0)
            startCol = 0;
        endRow = startRow + viewRows <= tilesHigh ? startRow + viewRows : tilesHigh;
        endCol = startCol + viewCols <= tilesWide ? startCol + viewCols : tilesWide;
        drawX = startCol * 16;
        drawY = startRow * 16;
        for(int r = startRow; r < endRow; r++)
        {
            for(int c = startCol; c < endCol; c++)
            {
                drawTileLayers(g, r, c, drawX, drawY);
                drawX += 16;
            }

            drawX = startCol * 16;
            drawY += 16;
        }

        // This is set after the tiles are drawn, so it clips only what paint draws next: the 240
        // by 320 area starting at the view corner.
        g.setClip(viewX, viewY, 240, 320);
    }

    public final static GameMap loadMap(int id)
    {
    	// Ids are 1-based, so id 1 reads mapNames[0].
    	GameMap map = loadMapFile("/res/map/data/"+mapNames[id-1][0]);
    	map.mapId = id;
    	return map;
    }
    
    public final static GameMap loadMapFile(String path)
    {
    	try
        {
            GameMap m = null;
            // The path is absolute on the class path, and the whole file is copied into memory in
            // 512-byte reads before parsing.
            InputStream is = (new Object()).getClass().getResourceAsStream(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bd = new byte[512];
            for(int n; (n = is.read(bd)) > 0;)
                bos.write(bd, 0, n);
            bd = bos.toByteArray();
            is.close();
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(bd));
            m = new GameMap();
            // File layout: width and height in tiles as shorts, then the tile image list, a layer
            // count byte and the layers.
            int w = din.readShort();
            int h = din.readShort();
            m.loadImages(din);
            int layerNum = din.readByte();
            m.tileGrid = new int[h][w];
            m.layers = new Vector(2, 1);
            // A layer type byte of 0 marks a tile layer, and any other value marks a list of
            // placed events. For a tile layer, a second byte of 0 adds a drawn layer and any other
            // value replaces tileGrid, so if there are several grid layers the last one wins.
            for(int i = 0; i < layerNum; i++)
                if(din.readByte() == 0)
                {
                    if(din.readByte() == 0)
                    {
                        m.layers.addElement(readTileGrid(din, w, h));
                    } else
                    {
                        m.tileGrid = readTileGrid(din, w, h);
                    }
                } else
                {
                    int spriteNum = din.readByte();
                    Hashtable ht = new Hashtable();
                    for(int j = 0; j < spriteNum; j++)
                    {
                        MapEvent ms = new MapEvent();
                        ms.kind = din.readShort();
                        ms.dirName = din.readUTF();
                        // Kind 2 carries a file name, and other kinds carry a cloned flag instead.
                        if(ms.kind == 2)
                            ms.fileName = din.readUTF();
                        else
                            ms.cloned = din.readBoolean();
                        // Stored positions carry an offset of 500, so a stored 520 gives 20 and a
                        // stored 480 gives -20.
                        ms.x = din.readShort() - 500;
                        ms.y = din.readShort() - 500;
                        // All events of one layer share ht during load, and it is emptied once
                        // that layer is done.
                        ms.load(ht);
                        m.addSprite(ms);
                    }

                    ht.clear();
                }

            // The size fields are set only after all layers are read, and the view size is fixed
            // at 16 by 21 tiles.
            m.tilesWide = w;
            m.tilesHigh = h;
            m.viewCols = 16;
            m.viewRows = 21;
            m.pixelWidth = w * 16;
            m.pixelHeight = h * 16;
            din.close();
            // Requests a collection once the file buffers are no longer referenced.
            Runtime.getRuntime().gc();
            return m;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    // tile images are shared between maps through a static name/image cache
    private final void loadImages(DataInputStream din)
        throws IOException
    {
        // Takes a snapshot of the cache into arrays, then looks each name up among images that
        // were cached before this call. A name not found is loaded from /res/map/image/ and
        // appended to both vectors.
        int num = din.readByte();
        if(imageNames == null)
            imageNames = new Vector();
        String ss[] = new String[imageNames.size()];
        for(int i = 0; i < imageNames.size(); i++)
            ss[i] = (String)imageNames.elementAt(i);

        if(imageCache == null)
            imageCache = new Vector();
        Image ims[] = new Image[imageCache.size()];
        for(int i = 0; i < imageCache.size(); i++)
            ims[i] = (Image)imageCache.elementAt(i);

        tileImages = new Image[num];
        for(int i = 0; i < num; i++)
        {
            String s = din.readUTF();
            int ii = -1;
            for(int j = 0; j < ss.length; j++)
                if(ss[j].equals(s))
                {
                    ii = j;
                    break;
                }

            if(ii != -1)
            {
                tileImages[i] = ims[ii];
            } else
            {
                imageNames.addElement(s);
                tileImages[i] = GameUtil.loadImage("/res/map/image/" + s);
                imageCache.addElement(tileImages[i]);
            }
        }

    }

    public final void addSprite(Placeable s)
    {
        if(s == null)
            return;
        // When full, the array grows by 5 slots (10, then 15, then 20), copying the used part.
        if(spriteCount == sprites.length)
        {
            Placeable ss[] = new Placeable[spriteCount + 5];
            System.arraycopy(sprites, 0, ss, 0, spriteCount);
            sprites = ss;
        }
        sprites[spriteCount] = s;
        spriteCount++;
    }

    /**
     * Removes only the first sprite equal to s and shifts the later ones down. Example: removing B
     * from [A,B,C], at i 1 the count drops to 2 and C moves to slot 1, the loop ends, and slot 2
     * is nulled, leaving [A,C]. If s is absent, nothing changes.
     */
    public final void removeSprite(Placeable s)
    {
        Placeable ss[] = sprites;
        boolean copy = false;
        for(int i = 0; i < spriteCount; i++)
        {
            Placeable s1 = ss[i];
            if(copy)
                ss[i] = ss[i + 1];
            else
            if(s1.equals(s))
            {
                copy = true;
                spriteCount--;
                if(i != spriteCount)
                    ss[i] = ss[i + 1];
            }
        }

        if(copy)
            ss[spriteCount] = null;
    }

    /**
     * Drawable methods: a map is never reported removed, and it reports kind 0.
     */
    public final boolean isRemoved()
    {
        return false;
    }

    public final int getKind()
    {
        return 0;
    }
    
    /**
     * Needs mapId set by loadMap; a map from loadMapFile alone keeps mapId 0, which makes the
     * index -1.
     */
    public final String getName()
    {
    	return mapNames[mapId-1][1];
    }
    
	/**
	 * Reads h rows of w unsigned shorts, 2 bytes per cell, row by row, so a 30 by 20 map takes
	 * 1200 bytes. Returns null on a read error.
	 */
	private final static int[][] readTileGrid(DataInputStream din, int w, int h)
	{
        try
    	{
            int[][] layer = new int[h][w];
            for(int ii = 0; ii < h; ii++)
            {
                for(int jj = 0; jj < w; jj++)
                    layer[ii][jj] = din.readUnsignedShort();
            }
            return layer;
    	}
        catch(IOException e)
        {
            return null;
        }
	}

	/**
	 * Display name of a 1-based map id; valid ids run from 1 to getMapCount().
	 */
	public static final String getMapName(int map)
	{
		return mapNames[map - 1][1];
	}

	public static final int getMapCount()
	{
		return mapNames.length;
	}
}
