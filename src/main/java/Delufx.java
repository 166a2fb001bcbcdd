/*
 * Animates a ripple effect over a picture loaded from the applet's code base. init splits the
 * picture into red, green and blue arrays, clears the strength map dispic and wraps the output
 * array pix in a MemoryImageSource. A low-priority thread then asks for a repaint about every 33
 * ms. Each update runs DisplacePic2, which blends each pixel with a diagonally offset one,
 * weighted by dispic, and then stamps a widening band of circles into dispic through Circle. All
 * these arrays share the picture's dimensions, so init must finish before any frame is drawn.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class Delufx extends Applet implements Runnable
{
    int       pix[], pix1[], dispic[], blue[], red[], green[];
    Image     Img;
    int       frameNumber = -1;
    MemoryImageSource source;
    Thread            killme;
    PixelGrabber grab;
    MediaTracker      tracker = new MediaTracker(this);
    Dimension offDimension;
    Image offImage;
    Graphics offGraphics;
    /**
     * radius grows by 2 each frame, and past 300 it restarts at 0 around a new random centre
     * (sxpos, sypos).
     */
    int       picxsize, picysize, sxpos, sypos, radius,  delay;
    String    OPTION;
    URL       url;

    // Midpoint circle: writes the given strength into the displacement map.
    public void Circle(int x, int y, int r, int color) {
        int d, xx, yy;
        xx=0;yy=r;
        // Points off the picture are skipped.
        if( (x+xx)>=0 && (x+xx)<picxsize && (y+yy)>=0 && (y+yy)<picysize)dispic[(x+xx)+(y+yy)*picxsize]=color;
        if( (x-xx)>=0 && (x-xx)<picxsize && (y+yy)>=0 && (y+yy)<picysize)dispic[(x-xx)+(y+yy)*picxsize]=color;
        if( (x+xx)>=0 && (x+xx)<picxsize && (y-yy)>=0 && (y-yy)<picysize)dispic[(x+xx)+(y-yy)*picxsize]=color;
        if( (x-xx)>=0 && (x-xx)<picxsize && (y-yy)>=0 && (y-yy)<picysize)dispic[(x-xx)+(y-yy)*picxsize]=color;
        if( (x+yy)>=0 && (x+yy)<picxsize && (y+xx)>=0 && (y+xx)<picysize)dispic[(x+yy)+(y+xx)*picxsize]=color;
        if( (x-yy)>=0 && (x-yy)<picxsize && (y+xx)>=0 && (y+xx)<picysize)dispic[(x-yy)+(y+xx)*picxsize]=color;
        if( (x+yy)>=0 && (x+yy)<picxsize && (y-xx)>=0 && (y-xx)<picysize)dispic[(x+yy)+(y-xx)*picxsize]=color;
        if( (x-yy)>=0 && (x-yy)<picxsize && (y-xx)>=0 && (y-xx)<picysize)dispic[(x-yy)+(y-xx)*picxsize]=color;
        // d is the midpoint decision value: below zero only xx steps outward, otherwise yy also
        // steps inward, and each position is mirrored into eight points.
        d = 1 - r;
        // Stops once xx reaches yy, since one octant plus its mirrors covers the whole circle.
        while( xx < yy ) {
            if( d < 0 )xx++;
            else{
                xx++;yy--;
            }
            if( d < 0 )d += 2*xx + 1;
            else d += 2*(xx-yy) + 1;
            if( (x+xx)>=0 && (x+xx)<picxsize && (y+yy)>=0 && (y+yy)<picysize)dispic[(x+xx)+(y+yy)*picxsize]=color;
            if( (x-xx)>=0 && (x-xx)<picxsize && (y+yy)>=0 && (y+yy)<picysize)dispic[(x-xx)+(y+yy)*picxsize]=color;
            if( (x+xx)>=0 && (x+xx)<picxsize && (y-yy)>=0 && (y-yy)<picysize)dispic[(x+xx)+(y-yy)*picxsize]=color;
            if( (x-xx)>=0 && (x-xx)<picxsize && (y-yy)>=0 && (y-yy)<picysize)dispic[(x-xx)+(y-yy)*picxsize]=color;
            if( (x+yy)>=0 && (x+yy)<picxsize && (y+xx)>=0 && (y+xx)<picysize)dispic[(x+yy)+(y+xx)*picxsize]=color;
            if( (x-yy)>=0 && (x-yy)<picxsize && (y+xx)>=0 && (y+xx)<picysize)dispic[(x-yy)+(y+xx)*picxsize]=color;
            if( (x+yy)>=0 && (x+yy)<picxsize && (y-xx)>=0 && (y-xx)<picysize)dispic[(x+yy)+(y-xx)*picxsize]=color;
            if( (x-yy)>=0 && (x-yy)<picxsize && (y-xx)>=0 && (y-xx)<picysize)dispic[(x-yy)+(y-xx)*picxsize]=color;
        }
    }

    public boolean handleEvent(Event evt) {
        switch (evt.id) {
            case Event.MOUSE_DOWN:
            // url stays null when the "Urlname" parameter does not parse, so the click is consumed
            // without opening anything; OPTION names the target frame.
            if (url != null) getAppletContext().showDocument(url, OPTION);
            return true;
            default:
            return super.handleEvent(evt);
        }
    }

    public void init() {
        int       fps = 30;
        offGraphics = null;
        // With fps 30 this gives 1000/30 = 33 ms per frame.
        delay = fps>0 ? (1000 / fps) : 100;
        String Urlname     = getParameter("Urlname");
        this.OPTION = getParameter("Frame");
        getAppletContext().showStatus("Applet from Samplesoft loaded pure REALTIME!");
        this.Img = getImage(getCodeBase(), "dlusion.jpg");
        tracker.addImage(Img, 0);
        try {
            tracker.waitForAll();
        } catch (InterruptedException e) {}
        this.picxsize=Img.getWidth(null);
        this.picysize=Img.getHeight(null);
        pix=new int[picxsize*picysize];
        pix1=new int[picxsize*picysize];
        red=new int[picxsize*picysize];
        blue=new int[picxsize*picysize];
        green=new int[picxsize*picysize];
        dispic=new int[picxsize*picysize];
        // Fills pix1 with packed ARGB values row by row, with scan width picxsize, so the index is
        // x+y*picxsize.
        grab=new PixelGrabber(Img, 0, 0, picxsize, picysize, pix1, 0, picxsize);
        try {
            grab.grabPixels();
        } catch (InterruptedException e) {}
        for(int y=0;y<picysize;y++)
            for(int x=0;x<picxsize;x++)
            {
                red[x+y*picxsize]   = (pix1[x+y*picxsize]>>16)&255;
                green[x+y*picxsize] = (pix1[x+y*picxsize]>>8)&255;
                blue[x+y*picxsize]  = (pix1[x+y*picxsize])&255;
                dispic[x+y*picxsize]=0;
            }
        // The image reads its pixels from pix, which DisplacePic2 rewrites every frame.
        source=new MemoryImageSource(this.picxsize, this.picysize, pix, 0, picxsize);
        this.Img=createImage(source);
        setBackground(Color.white);
        this.radius=0;
        this.sxpos=(int)(Math.random()*this.picxsize);
        this.sypos=(int)(Math.random()*this.picysize);
        try {
            this.url=new URL(Urlname);
        } catch (MalformedURLException e) {}
    }

    public void start() {
        if (killme == null) {
            killme = new Thread(this);
            killme.setPriority(Thread.MIN_PRIORITY);
            killme.start();
        }
    }

    public void paint(Graphics g) {
        update(g);
    }

    // Blends each pixel with a displaced one according to the fading map, then draws the next ring.
    public void DisplacePic2()
    {
        int power, x, y;
        int dx, dy;
        int r, gr, b;
        for(y=0;y<this.picysize;y++) for(x=0;x<this.picxsize;x++) {
            // Only positive strengths displace: strength 240 gives -9+24 = 15 pixels, strength 10
            // gives -8, and 0 gives no offset at all.
            power=(dispic[x+y*picxsize]>0 ? -9+(int)(dispic[x+y*picxsize]*0.1) : 0);
            // The offset is applied to both axes, so the source pixel lies diagonally; it is
            // clamped to the picture's edges.
            dx=x+power; if(dx<0)dx=0; if(dx>this.picxsize-1)dx=this.picxsize-1;
            dy=y+power; if(dy<0)dy=0; if(dy>this.picysize-1)dy=this.picysize-1;
	    // The strength weights the pixel's own colour and 255 minus it weights the displaced one,
	    // with >>8 dividing by 256; at strength 0 the displaced pixel is the same pixel, so the
	    // original shows through.
	    r=(dispic[x+y*picxsize]*red[x+y*picxsize]+(255-dispic[x+y*picxsize])*red[dx+(dy)*picxsize])>>8;
	    gr=(dispic[x+y*picxsize]*green[x+y*picxsize]+(255-dispic[x+y*picxsize])*green[dx+(dy)*picxsize])>>8;
	    b=(dispic[x+y*picxsize]*blue[x+y*picxsize]+(255-dispic[x+y*picxsize])*blue[dx+(dy)*picxsize])>>8;
    	    this.pix[x+y*picxsize]=(255<<24)+(r<<16)+(gr<<8)+b;
            // Each strength fades by 4 per frame, so 240 lasts 60 frames before it reaches the
            // floor of 0.
            this.dispic[x+y*picxsize]-=4;
            if(this.dispic[x+y*picxsize]<0)this.dispic[x+y*picxsize]=0;
        }
        // Draws 16 circles of radius radius to radius+15 with strengths 0, 16, …, 240, so the
        // outer edge of the band is strongest; the second call, one column to the right, fills
        // gaps between neighbouring circles.
        for(y=this.radius;y<this.radius+16;y++) {
            Circle(this.sxpos, this.sypos, y, (y-this.radius)<<4);
            Circle(this.sxpos+1, this.sypos, y, (y-this.radius)<<4);
        }
        this.radius+=2;
        if(this.radius>300) {
            this.radius=0;
            this.sxpos=(int)(Math.random()*this.picxsize);
            this.sypos=(int)(Math.random()*this.picysize);
        }
    }

    public void update(Graphics g) {
        Dimension d = size();
        // The offscreen buffer is rebuilt only when it is missing or the applet was resized; stop
        // clears it so a restart rebuilds it.
        if((offGraphics == null) || (d.width != offDimension.width) || (d.height != offDimension.height)) {
            offDimension = d;
            offImage = createImage(d.width, d.height);
            offGraphics = offImage.getGraphics();
        }
        // flush makes the image fetch the newly written pix values from its source before drawing.
        this.Img.flush();
        DisplacePic2();
        offGraphics.drawImage(this.Img, 0, 0, this);
        getAppletContext().showStatus("Samplesoft-FX www.samplesoft.example/Samplesoft");
        g.drawImage(offImage, 0, 0, this);
    }

    public void run() {
        long  tm = System.currentTimeMillis();
        while (killme != null) {
            this.frameNumber++;
            repaint();
            try {
                tm += delay;
                // tm advances in fixed steps, so timing does not drift; a late frame sleeps 0 ms.
                Thread.sleep(Math.max(0, tm - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Clearing killme ends the loop in run and lets start create a fresh thread later.
     */
    public void stop() {
        offGraphics = null;
        offImage = null;
        killme.stop();
        killme = null;
    }

}
