/*
 * Holds the state of a 3D racing game drawn with the M3G API on a full-screen MIDP canvas. The
 * constructor fills in the tuning tables, the camera defaults and the scratch buffers. It then
 * calls initTrack to build the track, records a start time and adds a white ambient light to the
 * world. Many fields are only declared here, so they start at Java's defaults: zero, false or
 * null.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Most fields are package-private, so other classes in the same package can read and change the
 * game state directly. The M3G rendering objects (graphics3D, mainLight, background, camera) are
 * private.
 */
public final class RaceCanvas extends Canvas {
    boolean active = true;
    int frameCount;
    int screenWidth;
    int screenHeight;
    float speed;
    /**
     * accelerationSteps has six rising entries, from 0.03 to 0.1, so valid indices run from 0 to
     * 5.
     */
    float[] accelerationSteps = {0.03F, 0.05F, 0.07F, 0.08F, 0.09F, 0.1F};
    /**
     * This table is also six entries long, so one index can address both it and accelerationSteps.
     * Entry 0 is exactly zero, so that index gives no drag term.
     */
    float[] dragCoefficients = {0.0F, 5e-05F, 8e-05F, 0.00013F, 0.00017F, 0.00021F};
    /**
     * Five entries from 0.75 to 1.0. The only index that returns an unscaled 1.0 is 4.
     */
    float[] gripFactors = {0.75F, 0.8F, 0.85F, 0.9F, 1.0F};
    /**
     * Only four entries, so a valid index here is 0 to 3, which is smaller than the range of the
     * tables above.
     */
    float[] scaleFactors = {0.75F, 0.8F, 0.95F, 1.1F};
    boolean paused;
    boolean finished;
    float posX;
    float posY;
    float posZ;
    int[][] trackLayout;
    int[][] trackHeights;
    int[][] trackObjects;
    boolean loaded;
    /**
     * Starts at a large value, so any smaller recorded time compares below it.
     */
    int bestTime = 1000000;
    /**
     * Field initializers like this one run before the constructor body, so sceneGroup already
     * exists when initTrack is called.
     */
    Group sceneGroup = new Group();
    int level;
    int maxLevel;
    boolean soundEnabled;
    boolean vibrationEnabled;
    Image[] menuImages;
    Image[] hudImages;
    Image[] digitImages;
    Image backgroundImage;
    Image logoImage;
    int[] frameCounts;
    float[] maxSpeeds;
    float[] accelerations;
    float steeringFactor;
    int menuIndex;
    int menuCount;
    Transform carTransform;
    int keyState;
    int lapCount;
    int lapTime;
    float zoom;
    Mesh carMesh;
    Mesh wheelMesh;
    Mesh shadowMesh;
    Mesh skyMesh;
    boolean turningLeft;
    boolean showHud;
    boolean turningRight;
    Image splashImage;
    int state;
    World world;
    float cameraDistance;
    float cameraHeight;
    float cameraYaw;
    float cameraPitch;
    float carX;
    float carY;
    float carZ;
    float carAngle;
    float velocity;
    float lateralVelocity;
    float angularVelocity;
    int raceTimer;
    int gameMode;
    int difficulty;
    int selectedCar;
    int score;
    int timeLimit;
    int checkpoint;
    int position;
    int countdown;
    int totalCheckpoints;
    int nextCheckpoint;
    int boostTime;
    private Graphics3D graphics3D;
    private Light mainLight;
    int damage;
    int frameDelay;
    int maxDamage;
    float targetSpeed;
    float engineRpm;
    float brakeFactor;
    float slipAngle;
    float tilt;
    float roll;
    boolean braking;
    private Background background;
    private Camera camera;
    int tickCount;
    int lastTickTime;
    int startTime;
    int elapsedTime;
    int gear;
    int gearShiftDelay;
    int gearCount;
    int idleRpm;
    float steeringAngle;
    double headingX;
    double headingZ;
    double prevHeadingX;
    double prevHeadingZ;
    float lookX;
    float lookY;
    float lookZ;
    float eyeX;
    float eyeY;
    float eyeZ;
    float upX;
    float upY;
    float upZ;
    float cameraOffsetX;
    float cameraOffsetY;
    float cameraOffsetZ;
    float cameraTargetX;
    float cameraTargetY;
    float cameraTargetZ;
    float shakeX;
    float shakeY;
    float shakeZ;
    float[] direction;
    boolean keyUp;
    boolean keyDown;
    boolean keyLeft;
    boolean keyRight;
    boolean musicOn;
    boolean hudVisible;
    boolean raceOver;
    boolean firstRun;
    boolean won;
    boolean lost;
    boolean collided;
    boolean lightsOn;
    boolean drifting;
    boolean demoMode;
    boolean onGround;
    World menuWorld;
    World garageWorld;
    Mesh trackMesh;
    Mesh groundMesh;
    Mesh wallMesh;
    Mesh markerMesh;
    Mesh opponentMesh;
    Appearance trackAppearance;
    int[] opponentPositions;
    Texture2D[] textures;
    Image2D[] textureImages;
    Image bufferImage;
    Image speedometerImage;
    Image needleImage;
    Image mapImage;
    Image arrowImage;
    Image fontImage;
    Image panelImage;
    Image buttonImage;
    Image cursorImage;
    Graphics bufferGraphics;
    Graphics mapGraphics;
    Graphics panelGraphics;
    Group carGroup;
    Group trackGroup;
    Group sceneryGroup;
    Group opponentGroup;
    String[] texts;
    int[] bestLapTimes;
    int[] bestRaceTimes;
    int[] trackRecords;
    int[] trackUnlocks;
    int[] textOffsets;
    int[] checkpointX;
    int[] checkpointZ;
    int[] waypointX;
    int[] waypointZ;
    int[] opponentLaps;
    int[] opponentCheckpoints;
    int[][] opponentPathX;
    int[][] opponentPathZ;
    int[][] opponentSpeeds;
    int[][] opponentTargets;
    int[][] opponentStates;
    int[][] opponentTimers;
    int[][] opponentAngles;
    int[][] opponentLanes;
    int[][] opponentHeights;
    int[][] opponentFlags;
    int mapX;
    int mapY;
    int mapWidth;
    int mapHeight;
    int scrollX;
    int scrollY;
    int alpha;
    int blinkTimer;
    int messageTimer;
    int messageIndex;
    int[][] touchStart;
    int[][] touchEnd;
    int pointerX;
    int pointerY;
    int dragX;
    int dragY;
    int selectedTrack;
    int selectedOption;
    int optionCount;
    int scrollOffset;
    int textY;
    int textHeight;
    int lineHeight;
    int fontHeight;
    int centerX;
    int centerY;
    int hudX;
    int hudY;
    int mapScale;
    int markerX;
    int markerY;
    int pulse;
    int animFrame;
    int animTimer;
    boolean needsRedraw;
    boolean menuVisible;
    boolean optionsVisible;
    boolean helpVisible;
    boolean aboutVisible;
    boolean effectsOn;
    boolean lapComplete;
    boolean newRecord;
    boolean countdownActive;
    boolean raceStarted;
    boolean offRoad;
    boolean inTunnel;
    boolean reversing;
    boolean wrongWay;
    boolean boostActive;
    boolean engineOn;
    boolean musicLoaded;
    boolean keyLocked;
    boolean resourcesLoaded;
    float[] orientation;
    float[] targetOrientation;
    float[] tempOrientation;
    float[] positionVector;
    float[] velocityVector;
    float[] normal;
    float[] tempVector;
    float[] matrix;
    float[] tempMatrix;
    Transform cameraTransform;
    Transform worldTransform;
    Transform wheelTransform;
    Transform tempTransform;
    float aspectRatio;
    float fieldOfView;
    float nearClip;
    float farClip;
    float wheelAngle;
    float wheelSpin;
    float suspension;
    float bounce;
    float groundHeight;
    float prevGroundHeight;
    float slope;
    float bank;
    float distance;
    float prevDistance;
    float lapDistance;
    float raceDistance;
    float progress;
    float targetProgress;
    float speedKmh;
    float displaySpeed;
    float displayRpm;
    float needleAngle;
    float needleTarget;
    float shakeAmount;
    float shakeDecay;
    float fadeAlpha;
    float fadeSpeed;
    float messageAlpha;
    float messageScale;
    float flashTimer;
    float flashSpeed;
    InputStream resourceStream;
    byte[] resourceData;

    /**
     * The steps follow a fixed order: plain defaults first, then the buffers, then full-screen
     * mode, then track loading, and last the timer and the light. Anything initTrack reads must
     * therefore be set earlier in this body.
     */
    public RaceCanvas() {
        new Group();
        new Group();
        level = 1;
        maxLevel = 10;
        soundEnabled = true;
        vibrationEnabled = true;
        int[][] rangeTable = {{0, 1, 7}, {0, 1, 30}, {0, 15, 30}, {0, 15, 7}, {0, 3, 2}};
        menuImages = new Image[15];
        hudImages = new Image[7];
        digitImages = new Image[10];
        int[] stepTable = {0, 0, 0, 1, 2, 3, 4, 4, 4, 5, 5};
        // Ten per-index frame counts. Index 1 is the only one below 6, with a value of 4.
        frameCounts = new int[]{8, 4, 8, 7, 8, 8, 8, 6, 8, 8};
        // maxSpeeds and accelerations both hold seven entries, so one index selects a matching
        // pair. For example, index 1 gives a top speed of 50 with acceleration 20. Index 0 pairs a
        // speed of 1 with acceleration 7.
        maxSpeeds = new float[]{1.0F, 50.0F, 43.0F, 40.0F, 38.0F, 36.0F, 30.0F};
        accelerations = new float[]{7.0F, 20.0F, 20.0F, 20.0F, 20.0F, 20.0F, 14.0F};
        steeringFactor = 0.5F;
        carTransform = new Transform();
        new Random();
        zoom = 1.0F;
        showHud = true;
        turningRight = false;
        world = new World();
        cameraDistance = 2.0F;
        difficulty = 1;
        selectedCar = 0;
        timeLimit = 1000;
        frameDelay = 40;
        maxDamage = 100;
        brakeFactor = 0.8F;
        background = new Background();
        camera = new Camera();
        new Camera();
        gear = 1;
        gearShiftDelay = 300;
        gearCount = 6;
        idleRpm = 700;
        steeringAngle = 0.0F;
        cameraOffsetX = 0.0F;
        cameraOffsetY = 0.0F;
        // The camera offset is placed 3.5 units along z from the car with no x or y shift.
        // Together with cameraTargetY of 2.05, it places the view point behind and aims it above
        // the car's origin.
        cameraOffsetZ = 3.5F;
        cameraTargetX = 0.0F;
        cameraTargetY = 2.05F;
        direction = new float[3];
        musicOn = true;
        hudVisible = true;
        firstRun = true;
        lightsOn = true;
        demoMode = false;
        new RayIntersection();
        new RayIntersection();
        new RayIntersection();
        new RayIntersection();
        opponentPositions = new int[3];
        textures = new Texture2D[4];
        carGroup = new Group();
        trackGroup = new Group();
        sceneryGroup = new Group();
        opponentGroup = new Group();
        texts = new String[100];
        // Writing the zeros out fixes the array lengths: six entries each for the lap and race
        // tables, and eight for the track tables.
        bestLapTimes = new int[]{0, 0, 0, 0, 0, 0};
        bestRaceTimes = new int[]{0, 0, 0, 0, 0, 0};
        trackRecords = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        trackUnlocks = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        textOffsets = new int[]{0, 0, 6, 16, 19};
        // letter indices (1 = A)
        int[] pauseLetters = {16, 1, 21, 19, 5};
        int[] returnLetters = {18, 5, 20, 21, 18, 14};
        int[] exitLetters = {5, 24, 9, 20};
        int[] toggleFlags = {0, 1, 0};
        int[] damageLetters = {4, 1, 13, 1, 7, 5};
        int[] timeLetters = {20, 9, 13, 5};
        // Only the outer arrays are created, three slots each to match opponentPositions. Every
        // inner row stays null until it is assigned, so indexing a row before then throws
        // NullPointerException.
        opponentPathX = new int[3][];
        opponentPathZ = new int[3][];
        opponentSpeeds = new int[3][];
        opponentTargets = new int[3][];
        opponentStates = new int[3][];
        opponentTimers = new int[3][];
        opponentAngles = new int[3][];
        opponentLanes = new int[3][];
        opponentHeights = new int[3][];
        opponentFlags = new int[3][];
        int[] suffixLetters = {20, 8};
        alpha = 127;
        // Two points with two coordinates each.
        touchStart = new int[2][2];
        touchEnd = new int[2][2];
        effectsOn = true;
        orientation = new float[4];
        targetOrientation = new float[4];
        tempOrientation = new float[4];
        positionVector = new float[3];
        velocityVector = new float[3];
        normal = new float[3];
        tempVector = new float[3];
        // Sixteen floats is the length M3G's Transform.get and Transform.set use for a 4x4 matrix.
        matrix = new float[16];
        tempMatrix = new float[16];
        cameraTransform = new Transform();
        worldTransform = new Transform();
        wheelTransform = new Transform();
        tempTransform = new Transform();
        fieldOfView = 30.0F;
        displaySpeed = 0.0F;
        displayRpm = 0.0F;
        // This is called before initTrack, so the canvas is already in full-screen mode while the
        // track is built.
        setFullScreenMode(true);
        // Any exception from initTrack is printed and then swallowed. Construction still completes
        // and the light is still added, but the fields initTrack would have filled keep their
        // defaults.
        try {
            initTrack();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The millisecond clock is cast to int, which keeps only its low 32 bits. Elapsed times
        // taken as int differences against this value stay correct across the wrap, because int
        // subtraction wraps the same way.
        startTime = (int) System.currentTimeMillis();
        mainLight = new Light();
        // 16777215 is 0xFFFFFF, which is full white.
        mainLight.setColor(16777215);
        // An intensity above 1.0 scales the light's contribution past the plain colour value.
        mainLight.setIntensity(1.9F);
        // In M3G, mode 128 is Light.AMBIENT. The light therefore has no direction or position and
        // lights every surface evenly.
        mainLight.setMode(128);
        // The light is created after track loading and then added to the world, so it affects the
        // world's lit meshes even if initTrack failed.
        world.addChild(mainLight);
    }
}
