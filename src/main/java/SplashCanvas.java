/*
 * Plays a two-stage splash: a logo fades in and out on white, then an advert image fades in and
 * out on black, then the app moves to the select screen. Street's timer drives repaint, and each
 * paint advances frame by one. The frame value picks an alpha mask that is ANDed into a fresh copy
 * of the image pixels before drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    Image logoImage;
    int[] logoPixels;
    int[] advertPixels;
    int[] fadeMasks;
    /**
     * Counts paints within the current stage, from 0 to 64, and is reset when the stage changes.
     */
    int frame ;
    boolean showingAdvert;
    boolean showingLogo ;

    public SplashCanvas() {
        
        super();


frame=0;

showingAdvert=false;
showingLogo=true;



        // alpha masks for fading the images in and out
        fadeMasks = new int[]{0x11FFFFFF, 0x22FFFFFF, 0x33FFFFFF, 0x44FFFFFF, 0x55FFFFFF, 0x66FFFFFF, 0x77FFFFFF, 0x88FFFFFF, 0x99FFFFFF, 0xAAFFFFFF, 0xBBFFFFFF, 0xCCFFFFFF, 0xDDFFFFFF, 0xEEFFFFFF, 0xFFFFFFFF};
        
        setFullScreenMode(true);


        try {
            // loadImages catches its own exceptions, so a missing image only leaves its field
            // null.
            loadImages();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.currentTimeMillis();


    }
    Image advertImage;

    private void loadImages() throws Exception {
        try {

            Runtime.getRuntime();

            advertImage = Image.createImage("/reclama.png");
            logoImage = Image.createImage("/logo.png");

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    protected final void paint(Graphics graphicsContext) {

              if ( showingLogo ) {
                  
                  graphicsContext.setColor(255, 255, 255);
        graphicsContext.fillRect(0, 0, getWidth(), getHeight());
                  
            // The pixels are fetched from the image on every paint, so each mask applies to the
            // original pixels rather than stacking.
            logoPixels = new int[logoImage.getWidth() * logoImage.getHeight()];

            logoImage.getRGB(logoPixels, 0, logoImage.getWidth(), 0, 0,
                    logoImage.getWidth(), logoImage.getHeight());
            // Fade-in: frame / 2 maps frames 0 to 29 onto masks 0 to 14. For example, frame 10
            // uses mask 5, alpha 0x66.
            if (frame < 30) {
                for (int i = 0; i < logoImage.getWidth() * logoImage.getHeight(); i++) {
                    logoPixels[i] = logoPixels[i] & fadeMasks[frame / 2];
                }

            }

            // Fade-out: frame 36 uses mask 14 and frame 64 uses mask 14 - 14 = 0. Frames 30 to 35
            // draw at full alpha.
            if (frame > 35) {
                for (int i = 0; i < logoImage.getWidth() * logoImage.getHeight(); i++) {
                    logoPixels[i] = logoPixels[i] & fadeMasks[14 - (frame - 35) / 2];
                }

            }



            graphicsContext.drawRGB(logoPixels, 0, logoImage.getWidth(), (getWidth() - logoImage.getWidth()) / 2, (70), logoImage.getWidth(), logoImage.getHeight(), true);


                  // After frame 64 the next paint starts the advert stage from frame 0.
                  if  (frame < 64) {
                      frame++;
                  } else {
                      showingLogo=false;
                      showingAdvert=true;
                      frame=0;
                      System.currentTimeMillis();
                  }
              }

else if (showingAdvert){
    
    

            graphicsContext.setColor(0, 0, 0);
        graphicsContext.fillRect(0, 0, getWidth(), getHeight());


            advertPixels = new int[advertImage.getWidth() * advertImage.getHeight()];


            advertImage.getRGB(advertPixels, 0, advertImage.getWidth(), 0, 0,
                    advertImage.getWidth(), advertImage.getHeight());
            if (frame < 30) {
                for (int i = 0; i < advertImage.getWidth() * advertImage.getHeight(); i++) {
                    advertPixels[i] = advertPixels[i] & fadeMasks[frame / 2];
                }

            }

            if (frame > 35) {
                for (int i = 0; i < advertImage.getWidth() * advertImage.getHeight(); i++) {
                    advertPixels[i] = advertPixels[i] & fadeMasks[14 - (frame - 35) / 2];
                }

            }




            graphicsContext.drawRGB(advertPixels, 0, advertImage.getWidth(), (getWidth() - advertImage.getWidth()) / 2, getHeight() / 2 - advertImage.getHeight() / 2, advertImage.getWidth(), advertImage.getHeight(), true);
          
            
        // Once 64 advert frames have been drawn, the app moves to the select screen.
        if (frame < 64) {
            frame++;
        } else {
                 showSelect();   
        }



    
}





        graphicsContext.setColor(255, 0, 0);
        graphicsContext.setColor(0, 0, 0);








    }

    public final void keyReleased(int keyCode) {
    }

    private static void showSelect() {
      Street.getInstance().showSelectScreen();
        }

    public final void keyPressed(int keyCode) {
    }
}
