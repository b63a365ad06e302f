/*
 * Shows a rotating 3D car in a garage scene with a 2D stats overlay and lets the player step
 * through the cars. The constructor calls loadResources once. It loads every car twice into a pair
 * of groups on one turntable, textures them, loads the overlay images and the localized text
 * lines, and places the camera and garage. Each paint spins the turntable, applies any car switch
 * queued by keyPressed, renders the 3D scene, then draws the overlay on top. The current car lives
 * in Street's shared selectedCar, and its unlock state is read from SaveManager settings at index
 * selectedCar + 2.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class CarViewCanvas extends Canvas {

    // <editor-fold defaultstate="collapsed" desc="field variables">

    World scene = new World();
    private Graphics3D renderer;
    private Light light;
    private Background background = new Background();
    private Camera camera = new Camera();
    float offsetX;
    float offsetY;
    float rotationSpeed = 5.0F;
    float[] cameraPosition = new float[3];
    Mesh garageMesh;
    /**
     * Two meshes per car name: slot 2n holds the upright copy of car n and slot 2n+1 the flipped
     * copy. The windows and groups arrays use the same 2n / 2n+1 indexing.
     */
    Mesh[] car = new Mesh[2 * Street.getInstance().carNames.length];
    Mesh[] windows = new Mesh[2 * Street.getInstance().carNames.length];
    Appearance carAppearance;
    StringBuffer text;
    /**
     * Filled from the language text file. paint reads entries 22 and 23 as button labels. Entries
     * 1 to 113 are first set to empty strings, so lines the file does not supply are never null.
     */
    String[] lines = new String[150];
    Image sImageRight;
    Image sImageLeft;
    Image sLockImage;
    Image par;
    Image selectImage;
    boolean switchPending;
    boolean switchNext;
    Texture2D carTexture;
    Image garagePartImage;
    Image indikator;
    Image2D skinImage2D;
    Image skinImage;
    Group carTurntable;
    Group[] groups;
    InputStream inputStream;
    byte[] buffer;
    /**
     * Per-car stat values indexed by selectedCar. Each value is the number of indicator icons
     * drawn in that row by paint. There are five entries, one per car name in Street.
     */
    int[] speedLevels = new int[]{2, 3, 3, 4, 5};
    int[] handlingLevels = new int[]{1, 2, 3, 3, 5};
    int[] brakeLevels = new int[]{2, 2, 2, 3, 5};

    // </editor-fold>

    public CarViewCanvas() {

        super();
        new Camera();
        Runtime.getRuntime();
        carTurntable = new Group();
        // Must be allocated before loadResources runs, because that method fills every slot.
        groups = new Group[2 * Street.getInstance().carNames.length];

        setFullScreenMode(true);

        // A failure is only printed and construction continues, so any field set after the failing
        // step stays null.
        try {
            loadResources();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.currentTimeMillis();


        // Runs after loadResources, so the light is added to the World loaded from rot.m3g, not to
        // the one created at the field.
        light = new Light();
        light.setColor(0xFFFFFF);
        light.setIntensity(1.9f);
        light.setMode(Light.AMBIENT);
        this.scene.addChild(light);

    }

    private void loadResources() throws Exception {

        Street.getInstance().selectedCar=0;
        renderer = Graphics3D.getInstance();

        // The first root object of the file replaces the World made at the field declaration.
        Object3D[] objects = Loader.load("/res/rot.m3g");
        this.scene = (World) objects[0];

        // The aspect ratio 0.75 matches the 240x320 viewport set in paint.
        this.camera.setPerspective(55.0F, 0.75f, 1.0f, 200.0f);
        this.scene.setActiveCamera(this.camera);


        // i / 2 picks the car, so car 0 fills slots 0 and 1, car 1 fills slots 2 and 3, and so on
        // up to slots 8 and 9.
        for (int i = 0; i < 2 * Street.getInstance().carNames.length; i++) {

            groups[i] = new Group();

            World world = (World) Loader.load("/res/cars/" + Street.getInstance().carNames[i / 2] + ".m3g")[0];

            // In the fifth car's file (index 4) the body has user ID 22; in the other files it has
            // ID 12.
            if (i / 2 != 4) {
                car[i] = (Mesh) world.find(12);
            } else {
                car[i] = (Mesh) world.find(22);
            }

            // Car index 2 gets no window lookup, so windows[4] and windows[5] stay null. For car
            // index 4 the window and body IDs are swapped.
            if (i / 2 != 2) {
                if (i / 2 != 4) {
                    windows[i] = (Mesh) world.find(22);
                } else {
                    windows[i] = (Mesh) world.find(12);
                }
                world.removeChild(windows[i]);
            }


            // An M3G node can have only one parent, so the body must be detached from its loaded
            // World before it can join the group.
            world.removeChild(car[i]);
            groups[i].addChild(car[i]);
            this.carTurntable.addChild(groups[i]);
            // Every group starts hidden; only the selected pair is enabled after the loop.
            groups[i].setRenderingEnable(false);
            groups[i].setTranslation(0.0f, 0.0f, 0.0f);
            groups[i].setScale(0.16f, 0.16f, 0.16f);

            // Each odd slot's copy is turned 180 degrees about X and lifted 0.4 along Z.
            if (i % 2 != 0) {

                groups[i].setOrientation(180.0f, 1.0f, 0.0f, 0.0f);
                groups[i].setTranslation(0.0f, 0.0f, 0.4f);
            }

            // The whole resource is read in one call sized by available(), so this relies on
            // available() giving the full length.
            inputStream = getClass().getResourceAsStream("/res/cars/" + Street.getInstance().carImageNames[i / 2] + "_.png");
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            // the skin image data starts after a 100-byte header
            skinImage = Image.createImage(buffer, 100, buffer.length - 100);
            skinImage2D = new Image2D(Image2D.RGB, skinImage);
            carTexture = new Texture2D(skinImage2D);

            // The skin texture goes onto texture unit 0 of the body's first appearance.
            carAppearance = car[i].getAppearance(0);
            carAppearance.setTexture(0, carTexture);
            car[i].setAppearance(0, carAppearance);


        }


        // Shows car 0's pair, matching selectedCar being reset to 0.
        groups[0].setRenderingEnable(true);
        groups[1].setRenderingEnable(true);
        Street.getInstance().selectedCar = 0;
        // The garage is the node with user ID 12 in the rot.m3g World.
        this.garageMesh = (Mesh) this.scene.find(12);
        this.scene.addChild(this.camera);
        this.scene.addChild(this.carTurntable);



        indikator = Image.createImage("/res/indikator.png");
        par = Image.createImage("/res/par.png");
        selectImage = Image.createImage("/res/select.png");
        garagePartImage = Image.createImage("/res/part_garage.png");
        sLockImage = Image.createImage("/res/locked.png");
        sImageLeft = Image.createImage("/res/s_left.png");
        sImageRight = Image.createImage("/res/s_right.png");


        try {
            // The file name comes from the language code. For example, languageIndex 1 gives
            // "/textrus.txt".
            inputStream = getClass().getResourceAsStream("/text" + Street.getInstance().languageCodes[Street.getInstance().languageIndex] + ".txt");
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            text = new StringBuffer(new String(buffer, "UTF-8"));


            // k is the scan position, spos is the start of the current line and pos is the output
            // index. Scanning starts at index 1, so character 0 never belongs to a line.
            int k = 1;
            int pos = 0;
            int spos = 1;
            int ln = 0;

            // Overwritten by the first pass of the loop below.
            lines[0] = "" + text.charAt(1);

            for (int i = 1; i < 93 + 21; i++) {
                lines[i] = "";
            }

            // split the text into lines, dropping the character before each line break
            while (k != text.length() && pos != 93 + 21) {


                // Moves k to the next '\n', or stops it on the last character.
                while (text.charAt(k) != '\n') {
                    if (k == text.length() - 1) {
                        break;
                    } else {
                        k++;
                    }
                }

                // Copies indices spos to k-2. For example, with "?AB\r\n" spos is 1 and k stops at
                // 4, so the result is "AB".
                char[] c = new char[k - spos - 1];
                text.getChars(spos, k - 1, c, 0);
                lines[pos] = new String(c);

                pos++;
                // Steps past the newline. The loop ends at the end of the text or after 114 lines.
                k++;
                spos = k;
            }

        } catch (Exception ex) {
        }



        this.camera.setOrientation(90.0F, 1.0F, 0.0f, 0.0f);
        camera.getTranslation(this.cameraPosition);


        offsetX = this.cameraPosition[0];
        offsetY = this.cameraPosition[1];
        offsetX = 0.0F;
        offsetY = 0.0F;


        // A solid gray 64x64 image that later becomes the garage mesh's texture.
        Image tileImage = Image.createImage(64, 64);
        Graphics gr = tileImage.getGraphics();
        gr.setColor(100, 100, 100);
        gr.fillRect(0, 0, 64, 64);
        int[] rgb = new int[tileImage.getWidth() * tileImage.getHeight()];
        tileImage.getRGB(rgb, 0, tileImage.getWidth(), 0, 0, tileImage.getWidth(), tileImage.getHeight());
        for (int i = 0; i < tileImage.getWidth() * tileImage.getHeight(); i++) {

            rgb[i] = -1150917018;

        }

        Image spare = Image.createImage(176, 208);
        spare.getGraphics();



        // The garage picture is the background, cropped to a 240x300 region.
        background.setImage(new Image2D(Image2D.RGB, Image.createImage("/res/garage_.png")));
        background.setCrop(0, 0, 240, 300);
        background.setColor(0);

        this.scene.setBackground(this.background);




        // Lowers the garage, flattens it vertically and turns it 90 degrees about Z.
        this.garageMesh.setTranslation(0.0F, -57.0f, 0.0F);
        this.garageMesh.setScale(0.85f, 0.55f, 0.85f);
        this.garageMesh.postRotate(90.0F, 0, 0, 1);


        // postRotate composes with the earlier 90-degree orientation, so the camera ends up tilted
        // 15 degrees back from it.
        this.camera.setTranslation(0, -28.0f, 12.5f);
        this.camera.postRotate(-15.0F, 1.0F, 0.0f, 0.0f);



        Image2D tileImage2D = new Image2D(Image2D.RGB, tileImage);
        Texture2D tileTex = new Texture2D(tileImage2D);
        Appearance appearance = this.garageMesh.getAppearance(0);
        appearance.setTexture(0, tileTex);
        CompositingMode compositingMode = new CompositingMode();
        // ALPHA_ADD adds the garage's texture colors onto whatever is already drawn behind it.
        compositingMode.setBlending(CompositingMode.ALPHA_ADD);
        appearance.setCompositingMode(compositingMode);
        this.garageMesh.setAppearance(0, appearance);
    }

    private void hideCars() {

        for (int i = 0; i < groups.length; i++) {

            groups[i].setRenderingEnable(false);
        }


    }

    /**
     * dir 0 steps back and any other value steps forward, wrapping around. With five cars,
     * stepping back from 0 gives 4 and stepping forward from 4 gives 0. The method then shows only
     * the new pair at slots 2n and 2n+1.
     */
    private void move(int dir) {

        if (dir == 0) {
            if (Street.getInstance().selectedCar > 0) {
                Street.getInstance().selectedCar--;

            } else {
                Street.getInstance().selectedCar = Street.getInstance().carNames.length - 1;
            }
        } else {

            if (Street.getInstance().selectedCar < Street.getInstance().carNames.length - 1) {
                Street.getInstance().selectedCar++;

            } else {
                Street.getInstance().selectedCar = 0;
            }
        }


        hideCars();
        groups[2 * Street.getInstance().selectedCar].setRenderingEnable(true);
        groups[2 * Street.getInstance().selectedCar + 1].setRenderingEnable(true);

    }

    protected final void paint(Graphics graphicsContext) {





        // The rotation accumulates 5 degrees about Z on every paint, so the spin speed follows the
        // repaint rate.
        this.carTurntable.postRotate(rotationSpeed, 0, 0, 1);

        // Switches queued by keyPressed are applied here on the painting thread, between renders,
        // and the flag is cleared so each key press moves one car.
        if (switchPending) {

            if (!switchNext) {
                move(0);
                switchPending = !switchPending;
            } else {
                move(1);
                switchPending = !switchPending;
            }

        }


        // bindTarget must be matched by releaseTarget before the 2D overlay is drawn on the same
        // Graphics.
        this.renderer.bindTarget(graphicsContext);

        this.renderer.setViewport(0, 0, 240, 320);

        this.renderer.render(this.scene);
        this.renderer.releaseTarget();


        graphicsContext.drawImage(garagePartImage, 0, 332, Graphics.BOTTOM | Graphics.LEFT);
        graphicsContext.setColor(0, 0, 0);
        // Two framed rounded boxes in the bottom corners hold the labels lines[22] and lines[23].
        graphicsContext.fillRoundRect(1 + 1, 288, 80 + 1 + 1, 29, 18, 8);
        graphicsContext.setColor(100, 100, 100);
        graphicsContext.drawRoundRect(1 + 1, 288, 80 + 1 + 1, 29, 18, 8);
        graphicsContext.setColor(230, 230, 230);
        graphicsContext.drawRoundRect(1 + 2, 289, 80, 27, 18, 8);

        graphicsContext.setColor(0, 0, 0);
        graphicsContext.fillRoundRect(getWidth() - 2 - 60 - 6 - 10 - 6, 288, 80 + 1 + 1, 29, 18, 8);
        graphicsContext.setColor(100, 100, 100);
        graphicsContext.drawRoundRect(getWidth() - 2 - 60 - 6 - 10 - 6, 288, 80 + 1 + 1, 29, 18, 8);
        graphicsContext.setColor(230, 230, 230);
        graphicsContext.drawRoundRect(getWidth() - 1 - 60 - 6 - 10 - 6, 289, 80, 27, 18, 8);



        graphicsContext.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphicsContext.setColor(255, 255, 255);
        graphicsContext.drawString(lines[22], 40 + 3, 310, Graphics.BOTTOM | Graphics.HCENTER);
        graphicsContext.drawString(lines[23], getWidth() - 31 - 3 - 5 - 3, 310, Graphics.BOTTOM | Graphics.HCENTER);


        System.currentTimeMillis();





        graphicsContext.drawImage(sImageLeft, 2, 103, Graphics.TOP | Graphics.LEFT);
        graphicsContext.drawImage(sImageRight, getWidth() - 12, 103, Graphics.TOP | Graphics.LEFT);

        // Draws the lock icon when the car's setting is 0. For example, car 0 reads settings[2].
        if (SaveManager.getInstance().settings[Street.getInstance().selectedCar + 2] == 0) {

            graphicsContext.drawImage(sLockImage, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

        }
        graphicsContext.drawImage(par, getWidth() / 2, 42, Graphics.TOP | Graphics.HCENTER);
        graphicsContext.drawImage(selectImage, getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < speedLevels[Street.getInstance().selectedCar]; i++) {
            // Icon i is drawn at width/2 + 44 + i*iconWidth - parWidth/2. The speed, handling and
            // brake rows use y = 46, 56 and 66.
            graphicsContext.drawImage(indikator, getWidth() / 2 + 44 + (i * indikator.getWidth() - par.getWidth() / 2), 46, Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < handlingLevels[Street.getInstance().selectedCar]; i++) {
            graphicsContext.drawImage(indikator, getWidth() / 2 + 44 + (i * indikator.getWidth() - par.getWidth() / 2), 56, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < brakeLevels[Street.getInstance().selectedCar]; i++) {
            graphicsContext.drawImage(indikator, getWidth() / 2 + 44 + (i * indikator.getWidth() - par.getWidth() / 2), 66, Graphics.TOP | Graphics.LEFT);
        }



    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyPressed(int keyCode) {



        // These codes queue a step forward. The car changes in the next paint, and presses made
        // while a switch is still pending are ignored.
        if (keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) {

            if (!switchPending) {
                if (Street.getInstance().selectedCar < 2) {
                    switchPending = true;
                    switchNext = true;

                } else {
                    switchPending = true;
                    switchNext = true;

                }
            }
        }

        if (keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) {

            if (!switchPending) {
                if (Street.getInstance().selectedCar > 0) {
                    switchPending = true;
                    switchNext = false;

                } else {
                    switchPending = true;
                    switchNext = false;

                }
            }
        }

        // Confirm keys open the menu only when the selected car's setting is exactly 1.
        if (keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) {

            if (SaveManager.getInstance().settings[Street.getInstance().selectedCar + 2] == 1) {
                Street.getInstance().showMenuScreen();
            }
        }

        if (keyCode == -6) {
            Street.getInstance().showSelectScreen();
        }

    }
}
