import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Balance, Runnable {

    // Fills the rectangle with a gradient from color1 to color2, one line at a time,
    // stepping the colour in 16.16 fixed point. The direction is one of
    // Graphics.LEFT, Graphics.RIGHT, Graphics.TOP or Graphics.BOTTOM.
    static void fillGradient( Graphics g, int x, int y, int w, int h, int color1, int color2, int direction )
    {
        int c1R = (color1 >> 16) & 0xff;
        int c1G = (color1 >> 8) & 0xff;
        int c1B = (color1 >> 0) & 0xff;

        int c2R = (color2 >> 16) & 0xff;
        int c2G = (color2 >> 8) & 0xff;
        int c2B = (color2 >> 0) & 0xff;

        int deltaR = c2R - c1R;
        int deltaG = c2G - c1G;
        int deltaB = c2B - c1B;

        int endX = x + w - 1;
        int endY = y + h - 1;

        int curR = c1R << 16;
        int curG = c1G << 16;
        int curB = c1B << 16;

        if ( direction == Graphics.LEFT ) {
            int line = endX - x;

            int stepR = ( deltaR << 16 ) / line;
            int stepG = ( deltaG << 16 ) / line;
            int stepB = ( deltaB << 16 ) / line;

            for ( int i = endX; i >= x; i-- ) {
                setRgb( g, curR >> 16, curG >> 16, curB >> 16 );
                drawLine( g, i, y, i, endY );

                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
        else if ( direction == Graphics.RIGHT ) {
            int line = endX - x;

            int stepR = ( deltaR << 16 ) / line;
            int stepG = ( deltaG << 16 ) / line;
            int stepB = ( deltaB << 16 ) / line;

            for ( int i = x; i <= endX; i++ ) {
                setRgb( g, curR >> 16, curG >> 16, curB >> 16 );
                drawLine( g, i, y, i, endY );

                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
        else if ( direction == Graphics.TOP ) {
            int line = endY - y;

            int stepR = ( deltaR << 16 ) / line;
            int stepG = ( deltaG << 16 ) / line;
            int stepB = ( deltaB << 16 ) / line;

            for ( int i = endY; i >= y; i-- ) {
                setRgb( g, curR >> 16, curG >> 16, curB >> 16 );
                drawLine( g, x, i, endX, i );

                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
        else if ( direction == Graphics.BOTTOM ) {
            int line = endY - y;

            int stepR = ( deltaR << 16 ) / line;
            int stepG = ( deltaG << 16 ) / line;
            int stepB = ( deltaB << 16 ) / line;

            for ( int i = y; i <= endY; i++ ) {
                setRgb( g, curR >> 16, curG >> 16, curB >> 16 );
                drawLine( g, x, i, endX, i );

                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
    }

    public final void addCommand( Command cmd ) { super.addCommand( cmd ); }

    protected final void pointerReleased( int x, int y ) {}

    protected final void pointerDragged( int x, int y ) {}

    protected final void pointerPressed( int x, int y ) {}
}
