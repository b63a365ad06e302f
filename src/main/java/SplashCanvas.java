import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    Image carImage2;
    int[] cars;
    int[] par;
    int[] fadeMasks;
    int frame ;
    boolean fin;
    boolean flag ;

    public SplashCanvas() {
        
        super();


frame=0;

fin=false;
flag=true;



        // alpha masks for fading the images in and out
        fadeMasks = new int[]{0x11FFFFFF, 0x22FFFFFF, 0x33FFFFFF, 0x44FFFFFF, 0x55FFFFFF, 0x66FFFFFF, 0x77FFFFFF, 0x88FFFFFF, 0x99FFFFFF, 0xAAFFFFFF, 0xBBFFFFFF, 0xCCFFFFFF, 0xDDFFFFFF, 0xEEFFFFFF, 0xFFFFFFFF};
        
        setFullScreenMode(true);


        try {
            loadImages();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.currentTimeMillis();


    }
    Image logoImage;

    private void loadImages() throws Exception {
        try {

            Runtime.getRuntime();

            logoImage = Image.createImage("/reclama.png");
            carImage2 = Image.createImage("/logo.png");

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    protected final void paint(Graphics graphicsContext) {

              if ( flag ) {
                  
                  graphicsContext.setColor(255, 255, 255);
        graphicsContext.fillRect(0, 0, getWidth(), getHeight());
                  
            cars = new int[carImage2.getWidth() * carImage2.getHeight()];

            carImage2.getRGB(cars, 0, carImage2.getWidth(), 0, 0,
                    carImage2.getWidth(), carImage2.getHeight());
            if (frame < 30) {
                for (int i = 0; i < carImage2.getWidth() * carImage2.getHeight(); i++) {
                    cars[i] = cars[i] & fadeMasks[frame / 2];
                }

            }

            if (frame > 35) {
                for (int i = 0; i < carImage2.getWidth() * carImage2.getHeight(); i++) {
                    cars[i] = cars[i] & fadeMasks[14 - (frame - 35) / 2];
                }

            }



            graphicsContext.drawRGB(cars, 0, carImage2.getWidth(), (getWidth() - carImage2.getWidth()) / 2, (70), carImage2.getWidth(), carImage2.getHeight(), true);


                  if  (frame < 64) {
                      frame++;
                  } else {
                      flag=false;
                      fin=true;
                      frame=0;
                      System.currentTimeMillis();
                  }
              }

else if (fin){
    
    

            graphicsContext.setColor(0, 0, 0);
        graphicsContext.fillRect(0, 0, getWidth(), getHeight());


            par = new int[logoImage.getWidth() * logoImage.getHeight()];


            logoImage.getRGB(par, 0, logoImage.getWidth(), 0, 0,
                    logoImage.getWidth(), logoImage.getHeight());
            if (frame < 30) {
                for (int i = 0; i < logoImage.getWidth() * logoImage.getHeight(); i++) {
                    par[i] = par[i] & fadeMasks[frame / 2];
                }

            }

            if (frame > 35) {
                for (int i = 0; i < logoImage.getWidth() * logoImage.getHeight(); i++) {
                    par[i] = par[i] & fadeMasks[14 - (frame - 35) / 2];
                }

            }




            graphicsContext.drawRGB(par, 0, logoImage.getWidth(), (getWidth() - logoImage.getWidth()) / 2, getHeight() / 2 - logoImage.getHeight() / 2, logoImage.getWidth(), logoImage.getHeight(), true);
          
            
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
