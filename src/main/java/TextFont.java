import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFont extends Animation{
	
    static {
        cellRefs = new short[6][];
        cellOwners = new Animation[6][];
        slotCounts = new int[6];
        slotSizes = new int[6];
    }

    public static void allocateSlot(int i, int j) {
        clearSlotEntries(i);
        slotSizes[i] = j;
        cellRefs[i] = new short[j];
        cellOwners[i] = new Animation[j];
        for (int k = 0; k < cellRefs[i].length; k++) {
            cellRefs[i][k] = -1;
        }
    }

    public static void releaseSlot(int i) {
        clearSlotEntries(i);
    }

    final void initLayers(int i) {
        currentLayer = i;
        if ((keyMask & 1) != 0) {
            if (inputPending == null) {
                inputPending = new int[stateTicks][][];
                for (int j = 0; j < stateTicks; j++) {
                    inputPending[j] = new int[screenState][];
                }

            }
        } else if (imageCache == null) {
            imageCache = new Image[stateTicks][];
            for (int k = 0; k < stateTicks; k++) {
                imageCache[k] = new Image[screenState];
            }

        }
    }

    private static void clearSlotEntries(int i) {
        for (int j = 0; cellRefs[i] != null && j < cellRefs[i].length; j++) {
            short word0 = cellRefs[i][j];
            cellRefs[i][j] = -1;
            if (cellOwners[i][j] == null) {
                continue;
            }
            Animation a = cellOwners[i][j];
            int k = word0 & 0x3ff;
            int l = word0 >> 10;
            if ((a.keyMask & 1) != 0) {
                if (a.inputPending != null && l < a.inputPending.length) {
                    if (k == -1) {
                        a.inputPending[l] = null;
                    } else if (a.inputPending[l] != null) {
                        a.inputPending[l][k] = null;
                    }
                }
            } else if (a.imageCache != null && l < a.imageCache.length) {
                if (k == -1) {
                    a.imageCache[l] = null;
                } else if (a.imageCache[l] != null) {
                    a.imageCache[l][k] = null;
                }
            }
            cellOwners[i][j] = null;
        }

        Runtime.getRuntime().gc();
    }

    final void measureGlyph(int attrs[], int glyphIdx, int x, int y, int flags) {
        fillMetrics(glyphIdx, x, y, attrs, flags);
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
        attrs[2] += attrs[0];
        attrs[3] += attrs[1];
    }

    final void measureRun(int ai[], int i, int j, int k) {
        applyMetrics(i, j, ai, k);
        ai[2] += ai[0];
        ai[3] += ai[1];
    }

    final void resetMetrics(int[] attrs, int glyphIdx) {
        attrs[0] = 0;
        attrs[1] = 0;
        attrs[2] = widthOf(glyphIdx);
        attrs[3] = heightOf(glyphIdx);
    }
	
    // size of the wrapped string, counting at most three rows, never below 28
    final int measureWidth(String s) {
        int state;
        int wrapWidth;
        
        state = GameCanvas.currentScreen;
        wrapWidth = 112;
       
        if(state == 20 || state == 37 || state == 38 || (state == 9 && GameCanvas.frameTick > 45)) {
        	wrapWidth = 126;
        }
        
        if(state == 5 || state == 12) {
        	wrapWidth = 104;
        } else if(state == 21) {
        	if(GameCanvas.dialogType == 1 ||
        			GameCanvas.dialogType == 2 ||
        			GameCanvas.dialogType == 3) {
        		wrapWidth = 92;
        	}
        } else if(state == 26) {
        	wrapWidth = 108;
        }
        
        short rows_n;
        final short temp[];
        temp = wrapText(s, wrapWidth);
        rows_n=temp[0];
		
        if(rows_n > 3) {
        	rows_n=3;
        }
        
        
        int characterSize = charWidth + charHeight;
        int left_quotes= rows_n * characterSize;
        left_quotes= left_quotes - characterSize/2;
        
        if(left_quotes < 28) {
        	return 28;
        } else {
        	return left_quotes;
        }
        
    }
    
    final void drawText(Graphics g, String textString, int x, int y, int width, int height, int focus) {
        int state;
        int wrapWidth;
        
        state = GameCanvas.currentScreen;
        
        wrapWidth = 112;
        
        if(state == 20) {
        	wrapWidth = 126;
        } else if(state == 37 
        		|| state == 38
        		|| (state == 9 && GameCanvas.frameTick > 45)) {
        	wrapWidth = 126;
        } else if(state == 5 
        		|| state == 12) {
        	wrapWidth = 104;
        } else if(state == 21) {
    			if(GameCanvas.dialogType == 1 ||
    					GameCanvas.dialogType == 2 ||
    					GameCanvas.dialogType == 3) {
    				wrapWidth = 92;
    			}
    		} else if(state == 26) {
    			wrapWidth = 108;
    		}
        
        	
        if (textString != null) {
        	this.text=wrapString(textString, wrapWidth);
        }
        
        super.drawGlyphs(g, this.text, x, y, width, height, text.length());
    }

    private String text;
	
}
