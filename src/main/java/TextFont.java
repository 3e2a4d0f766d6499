/*
 * Bitmap font built on Animation that wraps strings to a width picked from the current GameCanvas
 * screen before drawing, and measures wrapped text height and glyph boxes. Static per-layer slots
 * record which cached module images or pixel arrays of which Animation belong to a layer.
 * Reallocating or releasing a layer nulls those cache entries and requests a garbage collection.
 * initLayers creates the per-palette caches that slot entries refer into.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFont extends Animation{
	
    static {
        cellRefs = new short[6][];
        cellOwners = new Animation[6][];
        nextSlots = new int[6];
        slotSizes = new int[6];
    }

    public static void allocateSlot(int layer, int size) {
        // Old entries are cleared first so their caches are freed before the arrays are replaced;
        // every new ref starts at -1.
        clearSlotEntries(layer);
        slotSizes[layer] = size;
        cellRefs[layer] = new short[size];
        cellOwners[layer] = new Animation[size];
        for (int k = 0; k < cellRefs[layer].length; k++) {
            cellRefs[layer][k] = -1;
        }
    }

    public static void releaseSlot(int layer) {
        clearSlotEntries(layer);
    }

    final void initLayers(int layer) {
        currentLayer = layer;
        // Bit 0 of cacheFlags picks int pixel caches over Image caches; existing caches are kept,
        // so a second call doesn't wipe them.
        if ((cacheFlags & 1) != 0) {
            if (pixelCache == null) {
                pixelCache = new int[paletteCount][][];
                for (int j = 0; j < paletteCount; j++) {
                    pixelCache[j] = new int[moduleCount][];
                }

            }
        } else if (imageCache == null) {
            imageCache = new Image[paletteCount][];
            for (int k = 0; k < paletteCount; k++) {
                imageCache[k] = new Image[moduleCount];
            }

        }
    }

    private static void clearSlotEntries(int layer) {
        for (int j = 0; cellRefs[layer] != null && j < cellRefs[layer].length; j++) {
            short ref = cellRefs[layer][j];
            cellRefs[layer][j] = -1;
            if (cellOwners[layer][j] == null) {
                continue;
            }
            Animation a = cellOwners[layer][j];
            // A ref packs the module in its low 10 bits and the palette above them; ref 0x0805
            // gives module 5, palette 2.
            int module = ref & 0x3ff;
            int pal = ref >> 10;
            if ((a.cacheFlags & 1) != 0) {
                if (a.pixelCache != null && pal < a.pixelCache.length) {
                    if (module == -1) {
                        a.pixelCache[pal] = null;
                    } else if (a.pixelCache[pal] != null) {
                        a.pixelCache[pal][module] = null;
                    }
                }
            } else if (a.imageCache != null && pal < a.imageCache.length) {
                if (module == -1) {
                    a.imageCache[pal] = null;
                } else if (a.imageCache[pal] != null) {
                    a.imageCache[pal][module] = null;
                }
            }
            cellOwners[layer][j] = null;
        }

        Runtime.getRuntime().gc();
    }

    final void measureGlyph(int attrs[], int glyphIdx, int x, int y, int flags) {
        fillMetrics(glyphIdx, x, y, attrs, flags);
        // XORing the caller's flags with the frame's own flags decides whether each offset is
        // added or subtracted.
        int effFlags = flags ^ flagsAt(glyphIdx, x);
        // bit 0 mirrors the horizontal offset, bit 1 the vertical one
        if ((effFlags & 1) == 0) {
            attrs[0] += offsetXAt(glyphIdx, x);
        } else {
            attrs[0] -= offsetXAt(glyphIdx, x);
        }
        if ((effFlags & 2) == 0) {
            attrs[1] += offsetYAt(glyphIdx, x);
        } else {
            attrs[1] -= offsetYAt(glyphIdx, x);
        }
        // Adding the left and top turns entries 2 and 3 into right and bottom edges; left 4 with
        // width 10 gives right 14.
        attrs[2] += attrs[0];
        attrs[3] += attrs[1];
    }

    final void measureRun(int ai[], int i, int j, int k) {
        applyMetrics(i, j, ai, k);
        ai[2] += ai[0];
        ai[3] += ai[1];
    }

    final void resetMetrics(int[] attrs, int glyphIdx) {
        // Starts the box at the origin with the glyph's own width and height.
        attrs[0] = 0;
        attrs[1] = 0;
        attrs[2] = widthOf(glyphIdx);
        attrs[3] = heightOf(glyphIdx);
    }
	
    // size of the wrapped string, counting at most three rows, never below 28
    final int measureHeight(String s) {
        short rows = wrapText(s, wrapWidth())[0];
		
        if(rows > 3) {
        	rows=3;
        }
        
        
        int lineHeight = lineSpacing + charHeight;
        int height= rows * lineHeight;
        // With lineSpacing 2 and charHeight 12, a line is 14: two rows give 28 - 7 = 21, which is
        // raised to 28, and three rows give 35.
        height= height - lineHeight/2;
        
        if(height < 28) {
        	return 28;
        } else {
        	return height;
        }
        
    }
    
    // the wrap width that the current screen draws its text at
    private static int wrapWidth() {
        int screen;
        int wrapWidth;
        
        screen = GameCanvas.currentScreen;
        
        // Screen 9 widens only once frameTick passes 45, and screen 21 narrows only for dialog
        // types 1 to 3; other screens keep 112.
        wrapWidth = 112;
        
        if(screen == 20) {
        	wrapWidth = 126;
        } else if(screen == 37 
        		|| screen == 38
        		|| (screen == 9 && GameCanvas.frameTick > 45)) {
        	wrapWidth = 126;
        } else if(screen == 5 
        		|| screen == 12) {
        	wrapWidth = 104;
        } else if(screen == 21) {
    			if(GameCanvas.dialogType == 1 ||
    					GameCanvas.dialogType == 2 ||
    					GameCanvas.dialogType == 3) {
    				wrapWidth = 92;
    			}
    		} else if(screen == 26) {
    			wrapWidth = 108;
    		}
        return wrapWidth;
    }

    final void drawText(Graphics g, String textString, int x, int y, int anchor, int unused, int focus) {
        if (textString != null) {
        	// A null string redraws the last wrapped text, so the first call must pass a non-null
        	// string.
        	this.wrappedText=wrapString(textString, wrapWidth());
        }
        
        super.drawGlyphs(g, this.wrappedText, x, y, anchor, unused, wrappedText.length());
    }

    /**
     * The last wrapped string, reused when drawText gets null.
     */
    private String wrappedText;
	
}
