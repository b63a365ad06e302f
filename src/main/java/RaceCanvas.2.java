/*
 * Sets up one race. initTrack picks the track and mode from the Street and SaveManager singletons
 * and loads M3G meshes for the ground, rock, jump, player car, rival and a second opponent. It
 * hangs these under groups that are attached to the track World. It then builds HUD images and
 * pixel buffers, reads the language strings and the track's border, tangent and item lists from
 * text resources into per-track arrays, and places the camera, car and shadows at the start. Last,
 * it finds the segment the player starts on and the border offsets around it, sets car speed
 * limits and stamps oldTime. The groups, camera, background and several arrays are written here
 * but not allocated in this method, so they must exist before initTrack runs.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class RaceCanvas extends Canvas {
    boolean running = true;
    int levelIndex;
    int lives;
    float currentSpeed;
    /**
     * Indexed by SaveManager settings[13]. In arcade mode the rival's acceleration is 0.04 times
     * the chosen entry, e.g. index 2 gives 0.04 * 0.95 = 0.038.
     */
    float[] rivalAccelerationFactors = {0.75F, 0.8F, 0.95F, 1.1F};
    boolean finished;
    /**
     * Set to the very same array objects as tangentXFront, tangentXRear and tangentYFront after
     * track parsing, so a write through either name is seen through both.
     */
    int[][] activeTangentXFront;
    int[][] activeTangentXRear;
    int[][] activeTangentYFront;
    /**
     * Stays 1000000 except in a non-arcade race with settings[8] == 1, which turns on level mode
     * and sets 1000.
     */
    int maxLives = 1000000;
    /**
     * Holds playerCarGroup and is itself a child of carShadowsGroup, so moving carShadowsGroup
     * moves the player car, its two shadows and rockMesh together.
     */
    Group worldRoot = new Group();
    Image[] coinAnimSprites;
    Image[] speedImages;
    Image[] soneCorrections;
    Image titleImage;
    Image carGreenSprite;
    /**
     * Pixel widths of the ten slices cut from speed_c.png; slice k starts at the sum of the widths
     * before it.
     */
    int[] champCorrectedArea;
    Transform carTransform;
    /**
     * Only level mode sets this, to 10.
     */
    int laps;
    int oldTime;
    float camerafaktor;
    Mesh rivalCarMesh;
    Mesh groundMesh;
    Mesh rockMesh;
    Mesh jumpMesh;
    Image topBarImage;
    World worldScene;
    private Graphics3D graphics3D;
    private Background sceneBackgroundMesh;
    private Camera camera;
    double lastRunX;
    double lastRunY;
    float maxSpeedatMax;
    float otherCarSpeed;
    float acceleration2;
    float prueflimitspeed;
    float playerRunX;
    float playerRunY;
    /**
     * Height of the player car; it starts at the camera's Z plus 2.0 minus localTrackElevation.
     */
    float carZ;
    /**
     * Heading in degrees; the segment tests and the camera offset use (cos, sin) of this angle as
     * the direction vector.
     */
    float playerAngle;
    float cameraDistanceToPlayer;
    float localTrackElevation;
    float localCameraElevation;
    /**
     * Receives the camera translation, so it needs at least three elements.
     */
    float[] camVec;
    World shadowWorld;
    World playerCarWorld;
    Mesh farShadowMesh0;
    Mesh farShadowMesh1;
    Mesh playerCarMesh;
    Mesh jetMesh;
    Appearance shadowAppearance;
    Texture2D[] wheelTextures;
    /**
     * Only slot 0 is used here, and it is cleared once the background holds its image.
     */
    Image2D[] backImages;
    Image wheelImage;
    Image worldImage;
    Image trackSurfaceImage;
    Image logoImage;
    Image speedSprite;
    Image coinSprite;
    Image leftHintImage;
    Image rightHintImage;
    Image warnXImage;
    Graphics messageGraphics;
    Graphics statusBarGraphics;
    Graphics backGraphics;
    Group carShadowsGroup;
    Group playerCarGroup;
    Group RivalCarGroup;
    Group otherCarGroup;
    String[] strings;
    /**
     * ARGB copies of HUD sprites with reduced alpha: speedPixels and coinPixels are masked with
     * 0xEE in the alpha byte, blue2Pixels, yellowPixels and redPixels with 0xAA.
     */
    int[] speedPixels;
    int[] coinPixels;
    int[] blue2Pixels;
    int[] yellowPixels;
    int[] redPixels;
    /**
     * A 210 by 110 buffer whose every pixel is 0x99000000, that is black with alpha 0x99.
     */
    int[] messagePixels;
    /**
     * Border point lists per track, outer index trackToLoad - 1. The inner and corner lists run in
     * parallel, so point k of one pairs with point k of the other.
     */
    int[][] innerXs;
    int[][] innerYs;
    int[][] cornerXs;
    int[][] cornerYs;
    /**
     * Per-track lists that hold more entries than the border lists, e.g. 117 against 102 on track
     * 1.
     */
    int[][] tangentXFront;
    int[][] tangentXRear;
    int[][] tangentYFront;
    /**
     * Per-track item lists; itemXs, itemYs and itemValues are parallel, entry k of each describing
     * the same item.
     */
    int[][] itemXs;
    int[][] itemYs;
    int[][] itemValues;
    /**
     * Index of the border point that starts the player's segment; segment k runs from point k to
     * point k + 1.
     */
    int segmentIndex;
    int vectorToCornerInnerIndex;
    int vectorToInnerIndex;
    /**
     * Squared distance from the player to the nearest inner point; minDistanceToTrack1 is the same
     * for the corner points.
     */
    int minDistanceToTrack;
    int minDistanceToTrack1;
    int trackIndex;
    // offsets from the player to the end points of the current segment's borders
    int[][] playerInputVectorXs;
    /**
     * Row 1 and row 0 each hold two offsets. In forward cases row 1 is the corner border and row 0
     * the inner one; in reversed cases the rows swap and the two ends are taken in reverse order.
     */
    int[][] playerInputVectorYs;
    /**
     * Neighbours of segmentIndex, kept exactly one apart on each side.
     */
    int nextPoint;
    int previousPoint;
    /**
     * True when the heading points from segmentIndex toward segmentIndex + 1, false when it points
     * back along the track.
     */
    boolean movingForward;
    boolean goingReverse;
    float acceleration;
    float speed;
    float speedEnemy;
    InputStream resourceStream;
    byte[] resourceBytes;

    // Loads the track, car and HUD resources, reads the track layout and places the player at the start.
    private void initTrack() throws Exception {
        graphics3D = Graphics3D.getInstance();

        // Builds the translucent message panel: a black rounded rectangle is drawn and read back,
        // then every pixel is overwritten with 0x99000000, so messagePixels ends uniform whatever
        // was drawn.
        topBarImage = Image.createImage(210, 110);
        messageGraphics = topBarImage.getGraphics();
        messageGraphics.setColor(0, 0, 0);
        messageGraphics.fillRoundRect(0, 0, 210, 110, 20, 20);
        messagePixels = new int[topBarImage.getWidth() * topBarImage.getHeight()];
        topBarImage.getRGB(messagePixels, 0, topBarImage.getWidth(), 0, 0, topBarImage.getWidth(), topBarImage.getHeight());
        for (int pixel = 0; pixel < topBarImage.getWidth() * topBarImage.getHeight(); ++pixel) {
            messagePixels[pixel] = 0x99000000;
        }


        try {
            // Field of view 55 degrees, aspect 0.75, near plane 1 and far plane 200.
            camera.setPerspective(55, 0.75f, 1, 200);
            // A race takes track and level setting from the saved settings unless settings[14]
            // chooses arcade, which always uses track 1. Outside a race the game runs track 1 in
            // arcade mode with car 4.
            if (Street.getInstance().raceMode) {
                if (SaveManager.getInstance().settings[14] == 1) {
                    Street.getInstance().arcadeMode = true;
                } else {
                    Street.getInstance().arcadeMode = false;
                }
                if (!Street.getInstance().arcadeMode) {
                    // settings[7] is zero based, trackToLoad one based and trackIndex zero based
                    // again, e.g. settings[7] = 2 gives trackToLoad 3 and trackIndex 2.
                    Street.getInstance().trackToLoad = SaveManager.getInstance().settings[7] + 1;
                    trackIndex = Street.getInstance().trackToLoad - 1;

                    if (SaveManager.getInstance().settings[8] == 1) {
                        Street.getInstance().levelMode = true;
                        maxLives = 1000;
                    } else {
                        Street.getInstance().levelMode = false;
                        maxLives = 1000000;
                    }

                } else {
                    // Arcade race: track 1 without level mode; trackIndex is not assigned on this
                    // path.
                    Street.getInstance().trackToLoad = 1;
                    Street.getInstance().levelMode = false;
                }
            } else {
                Street.getInstance().trackToLoad = 1;
                trackIndex = Street.getInstance().trackToLoad - 1;
                Street.getInstance().levelMode = false;
                Street.getInstance().selectedCar = 4;
                Street.getInstance().arcadeMode = true;

            }

            if (Street.getInstance().levelMode) {
                laps = 10;
            }


            Appearance appearance1;
            CompositingMode compositingMode1;

            compositingMode1 = new CompositingMode();
            compositingMode1.setBlending(CompositingMode.ALPHA);
            appearance1 = new Appearance();

            // progress is bumped once per loading stage, six times in all when nothing throws.
            Street.getInstance().progress++;

            // The same model is loaded three times so groundMesh, rockMesh and jumpMesh are
            // separate nodes. find(12) returns the object with user ID 12, and removeChild
            // detaches it because an M3G node may have only one parent.
            Object[] objects1 = Loader.load("/res/rot.m3g");
            World world4 = (World) objects1[0];
            groundMesh = (Mesh) world4.find(12);
            world4.removeChild(groundMesh);


            Object[] objects3 = Loader.load("/res/rot.m3g");
            World world6 = (World) objects3[0];
            rockMesh = (Mesh) world6.find(12);
            world6.removeChild(rockMesh);

            // If trace.png fails to load, image stays null and the Image2D constructor throws; the
            // outer catch then skips all remaining loading inside the try.
            Image image = null;
            try {
                image = Image.createImage("/res/trace.png");
            } catch (Exception ex) {
            }

            Image2D backgroundImage2 = new Image2D(Image2D.RGB, image);

            // One texture is shared by rockMesh and jumpMesh, while each mesh gets its own
            // MODULATE compositing mode.
            Texture2D texture2D = new Texture2D(backgroundImage2);
            Appearance appearance = rockMesh.getAppearance(0);
            appearance.setTexture(0, texture2D);

            CompositingMode compositingMode = new CompositingMode();
            compositingMode.setBlending(CompositingMode.MODULATE);

            appearance.setCompositingMode(compositingMode);

            rockMesh.setAppearance(0, appearance);

            Object[] objects5 = Loader.load("/res/rot.m3g");
            World world7 = (World) objects5[0];
            jumpMesh = (Mesh) world7.find(12);
            world7.removeChild(jumpMesh);

            Appearance jumpAppearance = jumpMesh.getAppearance(0);
            jumpAppearance.setTexture(0, texture2D);

            CompositingMode jumpCompositingMode = new CompositingMode();
            jumpCompositingMode.setBlending(CompositingMode.MODULATE);

            jumpAppearance.setCompositingMode(jumpCompositingMode);

            jumpMesh.setAppearance(0, jumpAppearance);

            // The model file is chosen from carNames by selectedCar. Car 4 keeps its body under
            // user ID 22 and its jet under 12; the other cars are the other way round.
            playerCarWorld = (World) Loader.load("/res/cars/" + Street.getInstance().carNames[Street.getInstance().selectedCar] + ".m3g")[0];
            if (Street.getInstance().selectedCar == 4) {
                playerCarMesh = (Mesh) playerCarWorld.find(22);
            } else {
                playerCarMesh = (Mesh) playerCarWorld.find(12);
            }

            try {
                // The image data starts at byte 100 of the resource, so the first 100 bytes are
                // skipped when decoding. The rival, the second opponent and the hint images are
                // read the same way.
                resourceStream = getClass().getResourceAsStream("/res/cars/" + Street.getInstance().carImageNames[Street.getInstance().selectedCar] + "_.png");
                resourceBytes = new byte[resourceStream.available()];
                resourceStream.read(resourceBytes);
                Image titleImage2 = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                Image2D backgroundImage2D = new Image2D(Image2D.RGB, titleImage2);
                Texture2D texture2D12 = new Texture2D(backgroundImage2D);
                Appearance appearance2 = playerCarMesh.getAppearance(0);
                appearance2.setTexture(0, texture2D12);
                playerCarMesh.setAppearance(0, appearance2);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The mesh must leave its loaded World before being added to playerCarGroup, since a
            // node has one parent.
            playerCarWorld.removeChild(playerCarMesh);

            playerCarGroup.addChild(playerCarMesh);

            // Car 2 gets no jet mesh here. For the other cars the jet is alpha blended and starts
            // hidden.
            if (Street.getInstance().selectedCar != 2) {
                if (Street.getInstance().selectedCar == 4) {
                    jetMesh = (Mesh) playerCarWorld.find(12);
                } else {
                    jetMesh = (Mesh) playerCarWorld.find(22);
                }

                playerCarWorld.removeChild(jetMesh);


                CompositingMode compositingMode2 = new CompositingMode();
                compositingMode2.setBlending(CompositingMode.ALPHA);

                jetMesh.getAppearance(0).setCompositingMode(compositingMode2);
                jetMesh.setRenderingEnable(false);
            }
            worldRoot.addChild(playerCarGroup);


            // The resulting chain is carShadowsGroup, worldRoot, playerCarGroup, playerCarMesh,
            // with rockMesh a sibling of worldRoot.
            carShadowsGroup.addChild(worldRoot);
            carShadowsGroup.addChild(rockMesh);
            if (Street.getInstance().raceMode) {
                // The rival model is chosen by settings[13], while its texture below comes from
                // carImageNames[1 + trackIndex].
                World rivalCarWorld = (World) Loader.load("/res/cars/" + Street.getInstance().carNames[SaveManager.getInstance().settings[13]] + ".m3g")[0];
                if ((SaveManager.getInstance().settings[13] - 1) != 4) {
                    rivalCarMesh = (Mesh) rivalCarWorld.find(12);
                } else {
                    rivalCarMesh = (Mesh) rivalCarWorld.find(22);
                }

                try {
                    resourceStream = getClass().getResourceAsStream("/res/cars/" + Street.getInstance().carImageNames[1 + trackIndex] + "_.png");
                    resourceBytes = new byte[resourceStream.available()];
                    resourceStream.read(resourceBytes);
                    Image titleImage2 = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                    Image2D backgroundImage2D = new Image2D(Image2D.RGB, titleImage2);
                    Texture2D texture2D12 = new Texture2D(backgroundImage2D);
                    Appearance appearance2 = rivalCarMesh.getAppearance(0);
                    appearance2.setTexture(0, texture2D12);
                    rivalCarMesh.setAppearance(0, appearance2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                rivalCarWorld.removeChild(rivalCarMesh);
                RivalCarGroup.addChild(rivalCarMesh);


                // Rival start speed for settings[13] values 1 to 3; any other value leaves speed
                // unchanged. Arcade speeds are higher and the acceleration scales with
                // rivalAccelerationFactors, while other races use a fixed 0.15.
                if (Street.getInstance().arcadeMode) {
                    if (SaveManager.getInstance().settings[13] == 3) {
                        speed = 4.73f;
                    }
                    if (SaveManager.getInstance().settings[13] == 2) {
                        speed = 4.3f;
                    }
                    if (SaveManager.getInstance().settings[13] == 1) {
                        speed = 3.25f;
                    }

                    acceleration = 0.04f * rivalAccelerationFactors[SaveManager.getInstance().settings[13]];
                } else {
                    if (SaveManager.getInstance().settings[13] == 3) {
                        speed = 2.83f;
                    }
                    if (SaveManager.getInstance().settings[13] == 2) {
                        speed = 2.54f;
                    }
                    if (SaveManager.getInstance().settings[13] == 1) {
                        speed = 2.25f;
                    }
                    acceleration = 0.15f;
                }

                // Every race also loads a second opponent with a fixed model and texture; its
                // speed is 1.65 and speedEnemy 0.2.
                Object[] objects6 = Loader.load("/res/cars/niss.m3g");
                World world5 = (World) objects6[0];
                Mesh mesh5 = (Mesh) world5.find(12);

                try {
                    resourceStream = getClass().getResourceAsStream("/res/cars/Primera_.png");
                    resourceBytes = new byte[resourceStream.available()];
                    resourceStream.read(resourceBytes);
                    Image titleImage2 = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                    Image2D backgroundImage2D = new Image2D(Image2D.RGB, titleImage2);
                    Texture2D texture2D12 = new Texture2D(backgroundImage2D);
                    Appearance appearance2 = mesh5.getAppearance(0);
                    appearance2.setTexture(0, texture2D12);
                    mesh5.setAppearance(0, appearance2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                world5.removeChild(mesh5);
                otherCarGroup.addChild(mesh5);

                otherCarSpeed = 1.65f;
                speedEnemy = 0.2f;
            }
            Street.getInstance().progress++;
            wheelImage = Image.createImage("/res/cars/wheel.png");
            // Four RGBA textures of the wheel with the Sprite transforms none, 90, 180 and 270
            // degree rotation, in that order.
            wheelTextures[0] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(wheelImage, 0, 0, wheelImage.getWidth(), wheelImage.getHeight(), 0)));
            wheelTextures[1] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(wheelImage, 0, 0, wheelImage.getWidth(), wheelImage.getHeight(), 5)));
            wheelTextures[2] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(wheelImage, 0, 0, wheelImage.getWidth(), wheelImage.getHeight(), 3)));
            wheelTextures[3] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(wheelImage, 0, 0, wheelImage.getWidth(), wheelImage.getHeight(), 6)));

            CompositingMode compositingMode21;

            compositingMode21 = new CompositingMode();
            compositingMode21.setBlending(CompositingMode.ALPHA);

            Street.getInstance().progress++;

            // Only trackIndex 0 to 2 assign worldScene, each from its own model file.
            if (trackIndex == 1) {
                worldScene = (World) Loader.load("/res/tr6/tr2.m3g")[0];
            }
            if (trackIndex == 0) {
                worldScene = (World) Loader.load("/res/tr5/tr1.m3g")[0];
            }

            if (trackIndex == 2) {
                worldScene = (World) Loader.load("/res/tr7/tr3.m3g")[0];
            }

            Street.getInstance().progress++;


            // The camera, the player group and both opponent groups join the track world, and the
            // camera becomes its active camera.
            worldScene.addChild(camera);
            worldScene.setActiveCamera(camera);

            worldScene.addChild(carShadowsGroup);

            worldScene.addChild(RivalCarGroup);
            worldScene.addChild(otherCarGroup);

            backImages = new Image2D[4];


            Street.getInstance().progress++;

            speedSprite = Image.createImage("/res/speed.png");
            speedPixels = new int[speedSprite.getWidth() * speedSprite.getHeight()];
            speedSprite.getRGB(speedPixels, 0, speedSprite.getWidth(), 0, 0, speedSprite.getWidth(), speedSprite.getHeight());
            // Masking with 0xEEFFFFFF keeps RGB and clears alpha bits, e.g. alpha 0xFF becomes
            // 0xEE and alpha 0x00 stays 0x00.
            for (int i2 = 0; i2 < speedSprite.getWidth() * speedSprite.getHeight(); ++i2) {
                speedPixels[i2] = (int) (speedPixels[i2] & 0xEEFFFFFF);
            }

            coinSprite = Image.createImage("/res/blick1.png");
            coinPixels = new int[coinSprite.getWidth() * coinSprite.getHeight()];
            coinSprite.getRGB(coinPixels, 0, coinSprite.getWidth(), 0, 0, coinSprite.getWidth(), coinSprite.getHeight());
            for (int pixel = 0; pixel < coinSprite.getWidth() * coinSprite.getHeight(); ++pixel) {
                coinPixels[pixel] = (int) (coinPixels[pixel] & 0xEEFFFFFF);
            }
            // coinSprite is reused for blick2 to blick4 and ends holding blick4.png. The 0xAA mask
            // turns alpha 0xFF into 0xAA, making these more translucent.
            coinSprite = Image.createImage("/res/blick2.png");
            blue2Pixels = new int[coinSprite.getWidth() * coinSprite.getHeight()];
            coinSprite.getRGB(blue2Pixels, 0, coinSprite.getWidth(), 0, 0, coinSprite.getWidth(), coinSprite.getHeight());
            for (int i3 = 0; i3 < coinSprite.getWidth() * coinSprite.getHeight(); ++i3) {
                blue2Pixels[i3] = (int) (blue2Pixels[i3] & 0xAAFFFFFF);
            }

            coinSprite = Image.createImage("/res/blick3.png");
            yellowPixels = new int[coinSprite.getWidth() * coinSprite.getHeight()];
            coinSprite.getRGB(yellowPixels, 0, coinSprite.getWidth(), 0, 0, coinSprite.getWidth(), coinSprite.getHeight());
            for (int pixel = 0; pixel < coinSprite.getWidth() * coinSprite.getHeight(); ++pixel) {
                yellowPixels[pixel] = (int) (yellowPixels[pixel] & 0xAAFFFFFF);
            }
            coinSprite = Image.createImage("/res/blick4.png");
            redPixels = new int[coinSprite.getWidth() * coinSprite.getHeight()];
            coinSprite.getRGB(redPixels, 0, coinSprite.getWidth(), 0, 0, coinSprite.getWidth(), coinSprite.getHeight());
            for (int pixel = 0; pixel < coinSprite.getWidth() * coinSprite.getHeight(); ++pixel) {
                redPixels[pixel] = (int) (redPixels[pixel] & 0xAAFFFFFF);
            }


            // The language file is chosen by languageCodes[languageIndex] and decoded as UTF-8.
            resourceStream = getClass().getResourceAsStream("/text" + Street.getInstance().languageCodes[Street.getInstance().languageIndex] + ".txt");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);

            StringBuffer staffStr = new StringBuffer(new String(resourceBytes, "UTF-8"));


            int i = 1;
            int v = 0;
            int j = 1;
            char[] masStr;
            // strings[0] first holds the character at index 1, and entries 1 to 74 are cleared;
            // the loop below then overwrites strings[0] with the first line.
            strings[0] = "" + staffStr.charAt(1);

            for (int line = 1; line < 75; line++) {
                strings[line] = "";
            }
            // one string per line of the language file
            while (i != staffStr.length() && v != 75) {
                while (staffStr.charAt(i) != '\n' && i != staffStr.length() - 1) {
                    i++;
                }

                // The copy stops at i - 1, dropping the character just before '\n'. Example: for
                // "Xab\r\ncd", index 0 is skipped and '\n' is at 4, so masStr gets 4 - 1 - 1 = 2
                // chars, "ab", and j moves to 5. At most 75 lines are stored.
                masStr = new char[i - j - 1];
                staffStr.getChars(j, i - 1, masStr, 0);
                strings[v] = new String(masStr);
                v++;
                i++;
                j = i;
            }


            // Each track's arrays are sized to fit its file lists; a longer list throws
            // ArrayIndexOutOfBoundsException, which the outer catch takes.
            if (Street.getInstance().trackToLoad == 1) {
                cornerXs[0] = new int[102];
                cornerYs[0] = new int[102];
                innerXs[0] = new int[102];
                innerYs[0] = new int[102];
                tangentXFront[0] = new int[117];
                tangentXRear[0] = new int[117];
                tangentYFront[0] = new int[117];
                itemXs[0] = new int[12];
                itemYs[0] = new int[12];
                itemValues[0] = new int[12];
            }
            if (Street.getInstance().trackToLoad == 2) {
                cornerXs[1] = new int[77];
                cornerYs[1] = new int[77];
                innerXs[1] = new int[77];
                innerYs[1] = new int[77];
                tangentXFront[1] = new int[87];
                tangentXRear[1] = new int[87];
                tangentYFront[1] = new int[87];
                itemXs[1] = new int[12];
                itemYs[1] = new int[12];
                itemValues[1] = new int[12];
            }
            if (Street.getInstance().trackToLoad == 3) {
                cornerXs[2] = new int[81];
                cornerYs[2] = new int[81];
                innerXs[2] = new int[81];
                innerYs[2] = new int[81];
                tangentXFront[2] = new int[93];
                tangentXRear[2] = new int[93];
                tangentYFront[2] = new int[93];
                itemXs[2] = new int[15];
                itemYs[2] = new int[15];
                itemValues[2] = new int[15];
            }


            // the track file holds comma separated lists, each ended by ';'
            resourceStream = getClass().getResourceAsStream("/tr" + Street.getInstance().trackToLoad + ".txt");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);

            staffStr = new StringBuffer(new String(resourceBytes, "UTF-8"));
            // Parsing again starts at index 1. Each pass scans to the next ',' or ';', parses the
            // text from j to i with Long.parseLong and stores it as int. Example: "#5,-3;7,8;"
            // gives innerXs 5 and -3, and the next list starts at 7.
            i = 1;
            v = 0;
            j = 1;
            while (i != staffStr.length()) {
                if (staffStr.charAt(i) == ';') {
                    break;
                }

                while (staffStr.charAt(i) != ',' && i != staffStr.length() - 1 && staffStr.charAt(i) != ';') {
                    ++i;
                }
                masStr = new char[i - j];
                staffStr.getChars(j, i, masStr, 0);
                innerXs[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(masStr)));
                // On ';' the loop ends; the ++i before the next loop steps over the ';' so j lands
                // on the first digit of the next list.
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }

            // Lists follow in fixed file order: innerYs, cornerXs, cornerYs, tangentXFront,
            // tangentXRear, tangentYFront, itemXs, itemYs, itemValues. Each is read by the same
            // scan, so a space or line break between values makes parseLong throw.
            v = 0;
            ++i;
            j = i;
            while (i != staffStr.length()) {
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                while (staffStr.charAt(i) != ',' && i != staffStr.length() - 1 && staffStr.charAt(i) != ';') {
                    ++i;
                }
                masStr = new char[i - j];
                staffStr.getChars(j, i, masStr, 0);
                innerYs[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(masStr)));
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != staffStr.length()) {
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                while (staffStr.charAt(i) != ',' && i != staffStr.length() - 1 && staffStr.charAt(i) != ';') {
                    ++i;
                }
                masStr = new char[i - j];
                staffStr.getChars(j, i, masStr, 0);
                cornerXs[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(masStr)));
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != staffStr.length()) {
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                while (staffStr.charAt(i) != ',' && i != staffStr.length() - 1 && staffStr.charAt(i) != ';') {
                    ++i;
                }
                masStr = new char[i - j];
                staffStr.getChars(j, i, masStr, 0);
                cornerYs[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(masStr)));
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != staffStr.length()) {
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                while (staffStr.charAt(i) != ',' && i != staffStr.length() - 1 && staffStr.charAt(i) != ';') {
                    ++i;
                }
                masStr = new char[i - j];
                staffStr.getChars(j, i, masStr, 0);
                tangentXFront[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(masStr)));
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != staffStr.length()) {
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                while (staffStr.charAt(i) != ',' && i != staffStr.length() - 1 && staffStr.charAt(i) != ';') {
                    ++i;
                }
                masStr = new char[i - j];
                staffStr.getChars(j, i, masStr, 0);
                tangentXRear[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(masStr)));
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != staffStr.length()) {
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                while (staffStr.charAt(i) != ',' && i != staffStr.length() - 1 && staffStr.charAt(i) != ';') {
                    ++i;
                }
                masStr = new char[i - j];
                staffStr.getChars(j, i, masStr, 0);
                tangentYFront[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(masStr)));
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != staffStr.length()) {
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                while (staffStr.charAt(i) != ',' && i != staffStr.length() - 1 && staffStr.charAt(i) != ';') {
                    ++i;
                }
                masStr = new char[i - j];
                staffStr.getChars(j, i, masStr, 0);
                itemXs[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(masStr)));
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != staffStr.length()) {
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                while (staffStr.charAt(i) != ',' && i != staffStr.length() - 1 && staffStr.charAt(i) != ';') {
                    ++i;
                }
                masStr = new char[i - j];
                staffStr.getChars(j, i, masStr, 0);
                itemYs[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(masStr)));
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != staffStr.length()) {
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                while (staffStr.charAt(i) != ',' && i != staffStr.length() - 1 && staffStr.charAt(i) != ';') {
                    ++i;
                }
                masStr = new char[i - j];
                staffStr.getChars(j, i, masStr, 0);
                itemValues[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(masStr)));
                if (staffStr.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }

            activeTangentXFront = tangentXFront;
            activeTangentXRear = tangentXRear;
            activeTangentYFront = tangentYFront;

            // Left, right and X hint images use the same 100-byte offset as the car textures.
            resourceStream = getClass().getResourceAsStream("/res/left1.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            leftHintImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);

            resourceStream = getClass().getResourceAsStream("/res/right1.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            rightHintImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);

            resourceStream = getClass().getResourceAsStream("/res/X.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            warnXImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);

            // logoImage is a 128 by 96 canvas drawn through statusBarGraphics; the track's t1p.png
            // is painted into it below.
            logoImage = Image.createImage(128, 96);
            statusBarGraphics = logoImage.getGraphics();

            Image image4 = Image.createImage("/res/speed_g.png");
            // speed_g.png is cut into seven 12-pixel frames at x = 0, 12, ..., 72.
            for (int k = 0; k < 7; k++) {
                speedImages[k] = Image.createImage(image4, k * 12, 0, 12, image4.getHeight(), 0);
            }

            Image image5 = Image.createImage("/res/speed_c.png");
            int soneCorrection = 0;
            // Example: widths 10 and 12 give slices starting at x = 0 and x = 10, and the third
            // would start at 22.
            for (int k = 0; k < 10; k++) {
                soneCorrections[k] = Image.createImage(image5, soneCorrection, 0, champCorrectedArea[k], image5.getHeight(), 0);
                soneCorrection += champCorrectedArea[k];
            }

            Image image6 = Image.createImage("/res/font_1.png");
            // font_1.png is cut into 15 frames, each 7 pixels wide.
            for (int k = 0; k < 15; k++) {
                coinAnimSprites[k] = Image.createImage(image6, k * 7, 0, 7, image6.getHeight(), 0);
            }

            titleImage = Image.createImage("/res/s_red.png");
            carGreenSprite = Image.createImage("/res/s_green.png");
            worldImage = Image.createImage(128, 96);
            backGraphics = worldImage.getGraphics();
            trackSurfaceImage = Image.createImage("/res/tr" + Street.getInstance().trackToLoad + "/t1p.png");
            // The track image goes into logoImage, logoImage is copied into worldImage, and
            // worldImage becomes the Image2D shown as the 3D background.
            statusBarGraphics.drawImage(trackSurfaceImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            backGraphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            backImages[0] = new Image2D(Image2D.RGB, worldImage);

            sceneBackgroundMesh.setImage(backImages[0]);

            sceneBackgroundMesh.setCrop(0, 0, 128, 187);
            // The Background keeps its own reference to the Image2D, so clearing this slot and
            // calling System.gc only drops the array's hold.
            backImages[0] = null;

            System.gc();

            Street.getInstance().progress++;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs even when loading threw; everything from here on relies on the meshes, groups and
        // track arrays set up above.
        camera.setOrientation(90, 1, 0, 0);


        // The start position is a fixed offset from the camera's current translation, chosen by
        // track and mode. setOrientation does not change the translation read here.
        camera.getTranslation(camVec);

        if (Street.getInstance().trackToLoad == 1) {
            if (Street.getInstance().levelMode) {
                playerRunX = camVec[0] - 1520;
                playerRunY = camVec[1] + 1571;
            } else {
                if (Street.getInstance().arcadeMode) {
                    playerRunX = camVec[0] + 232;
                    playerRunY = camVec[1] - 1843;
                } else {
                    playerRunX = camVec[0] + 232;
                    playerRunY = camVec[1] - 1736;
                }

            }
        }

        if (Street.getInstance().trackToLoad == 2) {
            if (Street.getInstance().levelMode) {
                playerRunX = camVec[0] - 1139;
                playerRunY = camVec[1] + 1513;
            } else {
                playerRunX = camVec[0] + 846;
                playerRunY = camVec[1] - 1406;
            }
        }

        if (Street.getInstance().trackToLoad == 3) {
            if (Street.getInstance().levelMode) {
                playerRunX = camVec[0] - 768;
                playerRunY = camVec[1] + 1962;
            } else {
                playerRunX = camVec[0] + 948;
                playerRunY = camVec[1] - 1416;
            }
        }

        // Net height is camVec[2] + 2.0 - localTrackElevation: +2.1 and +0.2, then -0.3.
        carZ = camVec[2] + 2.1f - localTrackElevation + 0.2f;
        carZ = (float) (carZ - 0.3);
        playerAngle = 90;
        lastRunX = playerRunX;
        lastRunY = playerRunY;

        if (Street.getInstance().trackToLoad == 1) {
            sceneBackgroundMesh.setColor(0x000000);
        }

        if (Street.getInstance().trackToLoad == 2) {
            sceneBackgroundMesh.setColor(0x000000);
        }

        if (Street.getInstance().trackToLoad == 3) {
            sceneBackgroundMesh.setColor(0x000000);
        }

        this.worldScene.setBackground(sceneBackgroundMesh);

        // create shadow
        shadowWorld = (World) Loader.load("/res/far.m3g")[0];
        // far.m3g is loaded twice to get two separate shadow meshes, both under playerCarGroup.
        // They share one Appearance object, so the ALPHA_ADD mode set on it applies to both.
        farShadowMesh0 = (Mesh) shadowWorld.find(12);
        shadowWorld.removeChild(farShadowMesh0);
        playerCarGroup.addChild(farShadowMesh0);

        shadowWorld = (World) Loader.load("/res/far.m3g")[0];
        farShadowMesh1 = (Mesh) shadowWorld.find(12);
        shadowWorld.removeChild(farShadowMesh1);
        playerCarGroup.addChild(farShadowMesh1);

        shadowAppearance = farShadowMesh0.getAppearance(0);

        CompositingMode compositingMode21222;

        compositingMode21222 = new CompositingMode();
        compositingMode21222.setBlending(CompositingMode.ALPHA_ADD);

        shadowAppearance.setCompositingMode(compositingMode21222);

        farShadowMesh0.setAppearance(0, shadowAppearance);
        farShadowMesh1.setAppearance(0, shadowAppearance);

        farShadowMesh0.setOrientation(90, 0, 1, 0);
        farShadowMesh1.setOrientation(90, 0, 1, 0);

        // The shadows sit mirrored at y = +15 and y = -15 in the car's local space, scaled to 0.9
        // and hidden at first.
        farShadowMesh0.translate(55, 15, 20);
        farShadowMesh1.translate(55, -15, 20);

        farShadowMesh0.setScale(0.9f, 0.9f, 0.9f);
        farShadowMesh1.setScale(0.9f, 0.9f, 0.9f);

        farShadowMesh0.setRenderingEnable(false);
        farShadowMesh1.setRenderingEnable(false);


        rockMesh.translate(25, 0, 5);


        rockMesh.setRenderingEnable(false);


        // The player group is placed at the start, turned 90 degrees about -Z and scaled to 0.035.
        // Both opponent groups use the same height, carZ - localCameraElevation.
        carShadowsGroup.setTranslation(playerRunX, playerRunY, carZ - localCameraElevation);
        carShadowsGroup.setOrientation(90, 0, 0, -1);
        carShadowsGroup.setScale(0.035f, 0.035f, 0.035f);



        rockMesh.setScale(1f, 0.3f, 1f);


        jumpMesh.translate(0, 0, 5);


        RivalCarGroup.setScale(0.035f, 0.035f, 0.035f);
        RivalCarGroup.setTranslation(-3, 0, carZ - localCameraElevation);

        jumpMesh.setScale(0.65f, 0.3f, 1f);


        otherCarGroup.setScale(0.043f, 0.043f, 0.043f);
        otherCarGroup.setTranslation(-3, 0, carZ - localCameraElevation);


        groundMesh.setTranslation(494, -108, 1f);
        groundMesh.setScale(0.04f, 0.04f, 0.04f);
        groundMesh.postRotate(45f, 0, 1, 0);


        // The camera sits cameraDistanceToPlayer behind the player along the heading and 0.3
        // further in X. Example: playerAngle 90 gives cos 0 and sin 1, so the camera is at
        // (playerRunX + 0.3, playerRunY - distance, carZ).
        camera.setTranslation(playerRunX + 0.3f - (float) (cameraDistanceToPlayer * Math.cos(Math.toRadians(playerAngle))),
                playerRunY - (float) (cameraDistanceToPlayer * Math.sin(Math.toRadians(playerAngle))),
                carZ);

        // In level mode the heading, camera and player group turn by the same angle so steering
        // math and picture agree. For example, track 2 ends at playerAngle -90.
        if (Street.getInstance().trackToLoad == 1 && Street.getInstance().levelMode) {
            playerAngle -= 90;
            camera.postRotate(-90, 0, 1, 0);
            carShadowsGroup.postRotate(-90, 0, 0, 1);
        }

        if (Street.getInstance().trackToLoad == 2 && Street.getInstance().levelMode) {
            playerAngle -= 180;
            camera.postRotate(-180, 0, 1, 0);
            carShadowsGroup.postRotate(-180, 0, 0, 1);
        }

        if (Street.getInstance().trackToLoad == 3 && Street.getInstance().levelMode) {
            playerAngle += 90;
            camera.postRotate(90, 0, 1, 0);
            carShadowsGroup.postRotate(90, 0, 0, 1);
        }


        Runtime.getRuntime();
        int point;
        int distance;
        // The start values cap the squared distance: if no point is closer than 3000000, about
        // 1732 units, the index keeps its prior value. The >= makes ties pick the later point.
        minDistanceToTrack = 3000000;
        minDistanceToTrack1 = 3000000;

        // nearest point on each border of the track
        for (point = 0; point < innerXs[trackIndex].length; ++point) {
            distance = (int) ((innerXs[trackIndex][point] - playerRunX) * (innerXs[trackIndex][point] - playerRunX) + (innerYs[trackIndex][point] - playerRunY) * (innerYs[trackIndex][point] - playerRunY));
            if (minDistanceToTrack >= distance) {
                minDistanceToTrack = distance;
                vectorToInnerIndex = point;
            }
        }
        for (point = 0; point < cornerXs[trackIndex].length; ++point) {
            distance = (int) ((cornerXs[trackIndex][point] - playerRunX) * (cornerXs[trackIndex][point] - playerRunX) + (cornerYs[trackIndex][point] - playerRunY) * (cornerYs[trackIndex][point] - playerRunY));
            if (minDistanceToTrack1 >= distance) {
                minDistanceToTrack1 = distance;
                vectorToCornerInnerIndex = point;
            }

        }
        // Takes the nearer of the two borders. On all three tracks the fixed assignments below
        // replace this result.
        if (minDistanceToTrack < minDistanceToTrack1) {
            segmentIndex = vectorToInnerIndex;
        } else {
            segmentIndex = vectorToCornerInnerIndex;
        }
        // Fixed start segment: 1 outside level mode, near the end of the list in level mode, e.g.
        // length 102 on track 1 gives 100.
        if (Street.getInstance().trackToLoad == 1) {
            if (Street.getInstance().levelMode) {
                segmentIndex = innerXs[trackIndex].length - 2;
            } else {
                segmentIndex = 1;
            }
        }
        if (Street.getInstance().trackToLoad == 2) {
            if (Street.getInstance().levelMode) {
                segmentIndex = innerXs[trackIndex].length - 3;
            } else {
                segmentIndex = 1;
            }
        }

        if (Street.getInstance().trackToLoad == 3) {
            if (Street.getInstance().levelMode) {
                segmentIndex = innerXs[trackIndex].length - 3;
            } else {
                segmentIndex = 1;
            }
        }
        nextPoint = segmentIndex + 1;
        previousPoint = segmentIndex - 1;

        // Each test projects a border point onto the heading (cos, sin of playerAngle); negative
        // means behind, positive ahead. Point segmentIndex behind and segmentIndex + 1 ahead puts
        // the player inside this segment facing forward. Example: at playerAngle 90 the projection
        // is just dy, so dy = -5 and dy = +7 select this case.
        if (
                (((innerXs[trackIndex][segmentIndex]) - playerRunX) * (Math.cos(Math.toRadians(playerAngle)))
                        + ((innerYs[trackIndex][segmentIndex]) - playerRunY) * (Math.sin(Math.toRadians(playerAngle))))
                        < 0 &&
                        (((innerXs[trackIndex][segmentIndex + 1]) - playerRunX) * (Math.cos(Math.toRadians(playerAngle)))
                                + ((innerYs[trackIndex][segmentIndex + 1]) - playerRunY) * (Math.sin(Math.toRadians(playerAngle)))) > 0) {
            movingForward = true;

            // Offsets from the player to both ends of the segment, corner border in row 1 and
            // inner border in row 0.
            playerInputVectorXs[1][0] = (cornerXs[trackIndex][segmentIndex] - (int) playerRunX);
            playerInputVectorXs[1][1] = (cornerXs[trackIndex][segmentIndex + 1] - (int) playerRunX);
            playerInputVectorYs[1][0] = (cornerYs[trackIndex][segmentIndex] - (int) playerRunY);
            playerInputVectorYs[1][1] = (cornerYs[trackIndex][segmentIndex + 1] - (int) playerRunY);

            playerInputVectorXs[0][0] = (innerXs[trackIndex][segmentIndex] - (int) playerRunX);
            playerInputVectorXs[0][1] = (innerXs[trackIndex][segmentIndex + 1] - (int) playerRunX);
            playerInputVectorYs[0][0] = (innerYs[trackIndex][segmentIndex] - (int) playerRunY);
            playerInputVectorYs[0][1] = (innerYs[trackIndex][segmentIndex + 1] - (int) playerRunY);
        } else if (
                        (((innerXs[trackIndex][segmentIndex]) - playerRunX) * (Math.cos(Math.toRadians(playerAngle)))
                + ((innerYs[trackIndex][segmentIndex]) - playerRunY) * (Math.sin(Math.toRadians(playerAngle)))) > 0 &&
                                (((innerXs[trackIndex][segmentIndex - 1]) - playerRunX) * (Math.cos(Math.toRadians(playerAngle)))
                                        + ((innerYs[trackIndex][segmentIndex - 1]) - playerRunY) * (Math.sin(Math.toRadians(playerAngle)))) < 0) {
            // Point segmentIndex is already ahead and the one before is behind, so the player is
            // in the previous segment. The index and its neighbours step back by one before the
            // offsets are taken; segmentIndex must be at least 1.
            movingForward = true;
            segmentIndex = segmentIndex - 1;
            previousPoint = segmentIndex - 1;
            nextPoint = segmentIndex + 1;

            playerInputVectorXs[1][0] = (cornerXs[trackIndex][segmentIndex] - (int) playerRunX);
            playerInputVectorXs[1][1] = (cornerXs[trackIndex][nextPoint] - (int) playerRunX);
            playerInputVectorYs[1][0] = (cornerYs[trackIndex][segmentIndex] - (int) playerRunY);
            playerInputVectorYs[1][1] = (cornerYs[trackIndex][nextPoint] - (int) playerRunY);

            playerInputVectorXs[0][0] = (innerXs[trackIndex][segmentIndex] - (int) playerRunX);
            playerInputVectorXs[0][1] = (innerXs[trackIndex][nextPoint] - (int) playerRunX);
            playerInputVectorYs[0][0] = (innerYs[trackIndex][segmentIndex] - (int) playerRunY);
            playerInputVectorYs[0][1] = (innerYs[trackIndex][nextPoint] - (int) playerRunY);
        } else if (
                        ((cornerXs[trackIndex][segmentIndex] - playerRunX) * (Math.cos(Math.toRadians(playerAngle)))
        + (cornerYs[trackIndex][segmentIndex] - playerRunY) * (Math.sin(Math.toRadians(playerAngle)))) > 0 &&
                                (((cornerXs[trackIndex][segmentIndex + 1]) - playerRunX) * (Math.cos(Math.toRadians(playerAngle)))
                                        + ((cornerYs[trackIndex][segmentIndex + 1]) - playerRunY) * (Math.sin(Math.toRadians(playerAngle)))) < 0) {
            // A corner point ahead with the next one behind means the heading runs back along the
            // track. The ends go from segmentIndex + 1 to segmentIndex, and the rows swap: inner
            // in row 1, corner in row 0.
            movingForward = false;

            playerInputVectorXs[1][0] = (innerXs[trackIndex][segmentIndex + 1] - (int) playerRunX);
            playerInputVectorXs[1][1] = (innerXs[trackIndex][segmentIndex] - (int) playerRunX);
            playerInputVectorYs[1][0] = (innerYs[trackIndex][segmentIndex + 1] - (int) playerRunY);
            playerInputVectorYs[1][1] = (innerYs[trackIndex][segmentIndex] - (int) playerRunY);

            playerInputVectorXs[0][0] = (cornerXs[trackIndex][segmentIndex + 1] - (int) playerRunX);
            playerInputVectorXs[0][1] = (cornerXs[trackIndex][segmentIndex] - (int) playerRunX);
            playerInputVectorYs[0][0] = (cornerYs[trackIndex][segmentIndex + 1] - (int) playerRunY);
            playerInputVectorYs[0][1] = (cornerYs[trackIndex][segmentIndex] - (int) playerRunY);
        } else {
            // Any other case counts as reversed on the previous segment, from segmentIndex to
            // segmentIndex - 1, with the same swapped rows; segmentIndex must be at least 1.
            movingForward = false;

            playerInputVectorXs[1][0] = (innerXs[trackIndex][segmentIndex] - (int) playerRunX);
            playerInputVectorXs[1][1] = (innerXs[trackIndex][segmentIndex - 1] - (int) playerRunX);
            playerInputVectorYs[1][0] = (innerYs[trackIndex][segmentIndex] - (int) playerRunY);
            playerInputVectorYs[1][1] = (innerYs[trackIndex][segmentIndex - 1] - (int) playerRunY);

            playerInputVectorXs[0][0] = (cornerXs[trackIndex][segmentIndex] - (int) playerRunX);
            playerInputVectorXs[0][1] = (cornerXs[trackIndex][segmentIndex - 1] - (int) playerRunX);
            playerInputVectorYs[0][0] = (cornerYs[trackIndex][segmentIndex] - (int) playerRunY);
            playerInputVectorYs[0][1] = (cornerYs[trackIndex][segmentIndex - 1] - (int) playerRunY);
        }

        goingReverse = movingForward;

        // Cars 0 to 4 get prueflimitspeed from 4.0 to 6.0 in steps of 0.5. maxSpeedatMax and
        // acceleration2 are then set to 0.23 for every car.
        if (Street.getInstance().selectedCar == 0) {
            prueflimitspeed = 4.0f;
            maxSpeedatMax = 0.08f;
            acceleration2 = 0.15f;
        }
        if (Street.getInstance().selectedCar == 1) {
            maxSpeedatMax = 0.11f;
            acceleration2 = 0.20f;
            prueflimitspeed = 4.5f;
        }
        if (Street.getInstance().selectedCar == 2) {
            prueflimitspeed = 5.0f;
            maxSpeedatMax = 0.14f;
            acceleration2 = 0.08f;
        }
        if (Street.getInstance().selectedCar == 3) {
            prueflimitspeed = 5.5f;
            maxSpeedatMax = 0.14f;
            acceleration2 = 0.08f;
        }
        if (Street.getInstance().selectedCar == 4) {
            prueflimitspeed = 6.0f;
            maxSpeedatMax = 0.14f;
            acceleration2 = 0.08f;
        }

        maxSpeedatMax = 0.23f;
        acceleration2 = 0.23f;

        camerafaktor = 1;
        // carTransform first receives the rival's transform, then the second opponent's, which it
        // keeps.
        RivalCarGroup.getTransform(carTransform);
        otherCarGroup.getTransform(carTransform);


        // In a race only one opponent stays visible. Level mode calls placeAltCar(1) and hides
        // RivalCarGroup; other races call placeCar(1) and hide otherCarGroup. Outside a race both
        // are hidden.
        if (Street.getInstance().raceMode) {
            if (Street.getInstance().levelMode) {
                placeAltCar(1);
                RivalCarGroup.setRenderingEnable(false);
            } else {
                placeCar(1);
                otherCarGroup.setRenderingEnable(false);
            }
        } else {
            RivalCarGroup.setRenderingEnable(false);

            otherCarGroup.setRenderingEnable(false);

        }

        // The cast keeps only the low 32 bits of the millisecond clock.
        oldTime = (int) System.currentTimeMillis();

    }


}
