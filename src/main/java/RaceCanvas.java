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
import javax.microedition.lcdui.Display;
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
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Most fields are package-private, so other classes in the same package can read and change the
 * game state directly. The M3G rendering objects (g3d, mainLight, sceneBackground, camera) are
 * private.
 */
/**
 * A Canvas whose paint method is both the per-frame simulation step and the renderer. Nothing in
 * this class schedules repaints. Speeds, steps and countdowns are all counted in frames; only the
 * race clock, the FPS figure and the hit cooldown use System.currentTimeMillis.
 */
public final class RaceCanvas extends Canvas {
    /**
     * True while the intro overlay is up. The menu-drawing block counts introTicks and clears this
     * flag once introTicks passes 30. The intro camera zoom runs only while this is set and
     * introTicks is still 0.
     */
    boolean showIntro = true;
    int loadStep;
    int loadTotal;
    int introTicks;
    /**
     * Career-mode engine revolutions. rpm is derived as 50 * revs each frame, so one rev is 50
     * rpm. Accelerating adds carPower[selectedCar] revs per frame while rpm is under 1000; braking
     * removes one per frame, never going below 0.
     */
    float revs;
    /**
     * gearBase has six rising entries, from 0.03 to 0.1, so valid indices run from 0 to
     * 5.
     *
     * Per-gear base factor in the career speed formula speed = carPower[car] * (gearBase[gear-1] +
     * gearSlope[gear-1] * (1500 - rpm)) * rpm / 40. gear must stay within 1..6 to index it.
     * Example: gear 2, rpm 1000 and carPower 1.0 give (0.05 + 0.00005 * 500) * 25 = 1.875.
     *
     * Per-gear linear term of the rpm model, read as gearBase[gear-1] after an upshift, so
     * gears 1 to 6 map to indices 0 to 5.
     */
    float[] gearBase = {0.03F, 0.05F, 0.07F, 0.08F, 0.09F, 0.1F};
    /**
     * This table is also six entries long, so one index can address both it and gearBase.
     * Entry 0 is exactly zero, so that index gives no drag term.
     *
     * Per-gear slope applied to (1500 - rpm). It is zero for first gear, so first-gear speed is
     * linear in rpm. Higher gears gain extra speed below 1500 rpm and lose some above it.
     *
     * Per-gear quadratic term of the same rpm model, indexed like gearBase; the first entry
     * is zero.
     */
    float[] gearSlope = {0.0F, 5e-05F, 8e-05F, 0.00013F, 0.00017F, 0.00021F};
    /**
     * Five entries from 0.75 to 1.0. The only index that returns an unscaled 1.0 is 4.
     *
     * Multiplier indexed by Street's selectedCar, so selectedCar must be 0..4. It scales both the
     * career speed formula and the revs gained per frame while accelerating.
     */
    float[] carPower = {0.75F, 0.8F, 0.85F, 0.9F, 1.0F};
    /**
     * Only four entries, so a valid index here is 0 to 3, which is smaller than the range of the
     * tables above.
     *
     * Indexed by SaveManager settings[13]. In arcade mode the rival's acceleration is 0.04 times
     * the chosen entry, e.g. index 2 gives 0.04 * 0.95 = 0.038.
     */
    float[] rivalAccelerationFactors = {0.75F, 0.8F, 0.95F, 1.1F};
    /**
     * Spin-out state started by a fast wall contact. spinStep is the degrees turned this frame and
     * spinRemaining the degrees still to turn. spinDrag is both the speed lost per frame and a
     * quarter of the per-frame shrink of spinStep. spinLeft picks the rotation sign.
     */
    boolean spinning;
    boolean spinLeft;
    float spinStep;
    float spinRemaining;
    float spinDrag;
    /**
     * Set to the very same array objects as ghostPathX, ghostPathY and ghostCurveSteps after
     * track parsing, so a write through either name is seen through both.
     *
     * Per-track x and y coordinates of the second car's path points, indexed [track][point];
     * the same index is read from both arrays.
     *
     * Rival waypoint coordinates indexed [track][point]. The rival walks them upward while
     * clockwise is set and downward otherwise, wrapping at both ends.
     */
    int[][] rivalPathX;
    int[][] rivalPathY;
    /**
     * Per-waypoint curve markers, also used this way for the ghost. Zero means head straight to
     * that waypoint; nonzero means a curve starts there. When a curve starts, the entry is
     * overwritten with the number of frames the curve takes at the current speed.
     */
    int[][] rivalCurveSteps;
    boolean rivalReady;
    /**
     * Starts at a large value, so any smaller recorded time compares below it.
     *
     * Stays 1000000 except in a non-arcade race with settings[8] == 1, which turns on level mode
     * and sets 1000.
     *
     * Minimum gap in milliseconds between two hits that count toward hitCount. Contacts inside the
     * gap still push and slow the car but are not counted.
     */
    int hitCooldown = 1000000;
    /**
     * Field initializers like this one run before the constructor body, so rootGroup already
     * exists when initTrack is called.
     *
     * Holds carBody and is itself a child of car, so moving car
     * moves the player car, its two shadows and dustMesh together.
     */
    Group rootGroup = new Group();
    /**
     * Counts the ghost's first arrival inside the finish circle. The next arrival stops the ghost
     * and marks it finished.
     */
    int ghostFinishCount;
    int maxLevel;
    /**
     * Result flags that a finishing ghost clears: a pending win first, otherwise a pending second
     * place. playerWins decides the result text and which SaveManager settings are written.
     */
    boolean playerWins;
    boolean playerSecond;
    Image[] hudGlyphs;
    Image[] smallGlyphs;
    Image[] digits;
    Image lightRed;
    Image lightGreen;
    /**
     * Pixel widths of the ten slices cut from speed_c.png; slice k starts at the sum of the widths
     * before it.
     */
    int[] digitWidths;
    /**
     * Per-gear offsets for deriving rpm outside career mode: rpm = 100 + gearForce[gear-1] *
     * (speed * 40 - gearThresh[gear-1]).
     */
    float[] gearThresh;
    float[] gearForce;
    float liftHeight;
    int menuOffsetY;
    /**
     * Hits counted from walls and the rival. Reaching maxHits knocks the player out, opens the
     * menu at row 0 and stops the race. lastHitTime is the millisecond time of the last counted
     * hit, truncated to int.
     */
    int hitCount;
    Transform carTransform;
    /**
     * Only level mode sets this, to 10.
     */
    int maxHits;
    int lastHitTime;
    int cameraMode;
    /**
     * Weight of the sideways drift term added to the car's step when speed is above 22.
     */
    float driftFactor;
    Mesh ghostCarMesh;
    Mesh groundMesh;
    Mesh dustMesh;
    Mesh jumpMesh;
    /**
     * While set, the chase camera distance is zero. The first finished frame clears it.
     */
    boolean cameraLocked;
    /**
     * Lap mode only: whether the rival is ahead of the player along its own facing. While this is
     * false, clockwise is forced true just around the rival's step, so the rival walks its
     * waypoints upward.
     */
    boolean rivalAhead;
    boolean knockedOut;
    Image menuPanelImage;
    int menuTicks;
    World world;
    /**
     * Intro sweep angle in degrees. Each intro frame adds a tenth of its own value, so a start
     * value of 0 would never grow and would make 1.5 / sin(0) infinite.
     */
    float introAngle;
    /**
     * Running sum of the yaw applied to the camera with postRotate in most places. The sun flare
     * reads its cosine and sine to place the sun on screen.
     */
    float cameraYaw;
    /**
     * Added to hDir in every camera-position formula; it offsets the camera's orbit angle around
     * the car.
     */
    float cameraOffsetAngle;
    /**
     * Scratch values for the drift step above speed 22. driftX and driftY are the drift direction,
     * driftCos is its clamped weight, and driftLength divides the combined step.
     */
    float driftCos;
    float bodyRollTotal;
    float driftLength;
    /**
     * Lean of carBody in degrees. bodyPitch turns about X. bodyTilt turns about the body's -Y axis
     * and stays between -3 and 1. bodyRoll turns about Z, builds while steering and returns 4
     * degrees per frame after release.
     */
    float bodyPitch;
    float bodyTilt;
    float driftX;
    float driftY;
    float bodyRoll;
    /**
     * Index into exhaustTextures. It cycles 0, 1, 2, 3 once per frame while the car moves.
     */
    int exhaustFrame;
    /**
     * Race clock values in milliseconds. raceTime excludes pausedTime, lapStart is the raceTime at
     * which the current lap began, lastLap is the latest lap length and bestLap the kept best.
     */
    int raceTime;
    int lapsDone;
    int bestLap;
    int lapStart;
    int lastLap;
    int fps;
    /**
     * Menu cursor row. The cursor is drawn at y = 74 + 20 * menuIndex - 9, which gives 65, 85, 105
     * and 125 for indices 0..3, matching the text rows.
     */
    int menuIndex;
    int now;
    /**
     * Milliseconds subtracted from elapsed time whenever raceTime and the lap digits are computed.
     *
     * Adds each suspended interval during resume, computed as the difference of two int-truncated
     * timestamps; int subtraction still gives the right interval because it is taken modulo 2^32.
     */
    int pausedTime;
    int knockoutTime;
    int currentTime;
    /**
     * Bound to the paint Graphics each frame, rendered into a fixed 240x320 viewport, then
     * released before any 2D drawing.
     */
    private Graphics3D g3d;
    private Light mainLight;
    /**
     * Sun flare layout for track 10. sunY and sunDistance are inputs; sunX, sunOffset,
     * flareLength, flareSlope and the flare direction are recomputed each frame from cameraYaw.
     */
    int sunX;
    int sunY;
    int sunDistance;
    float sunOffset;
    float flareLength;
    float sunCos;
    float flareSlope;
    float flareDirX;
    float flareDirY;
    boolean sunOnRight;
    private Background sceneBackground;
    /**
     * Chase camera. Its position is set each frame at cameraDistance behind the car along hDir +
     * cameraOffsetAngle - cameraLag. Its yaw changes only through incremental postRotate calls,
     * most of which are mirrored in cameraYaw.
     */
    private Camera camera;
    /**
     * Boost meter. It grows by 2 per frame while boostPressed and at most 42 before the add. It
     * falls by 2 every fifth frame while the menu is closed and the race is not finished.
     */
    int boost;
    int boostTicks;
    int lastFrameTime;
    int startTime;
    /**
     * Current gear and engine rpm. gear is 1-based and indexes the gear tables as gear - 1.
     * Outside career mode both are derived from speed after rendering; in career mode rpm comes
     * from revs.
     */
    int gear;
    int rpm;
    int gearCount;
    int idleRpm;
    /**
     * Distance moved per frame along the step direction. The HUD shows speed * 40, so 3.0 reads
     * 120.
     */
    float speed;
    /**
     * cosTh and sinTh are the cosine and sine of hDir + steerAngle, the step direction. cosThH and
     * sinThH use hDir alone. All four are set before the probe step and reused by the contact
     * blocks.
     */
    double cosTh;
    double sinTh;
    double cosThH;
    double sinThH;
    float maxSpeedatMax;
    float rivalMaxSpeed;
    float acceleration;
    float maxSpeed;
    /**
     * Player position in world units. Z is never changed here; the car node is placed at currZpos
     * - horzOffset.
     */
    float currXpos;
    float currYpos;
    /**
     * Height of the player car; it starts at the camera's Z plus 2.0 minus cameraZoom.
     */
    float currZpos;
    /**
     * Heading in degrees; the segment tests and the camera offset use (cos, sin) of this angle as
     * the direction vector.
     *
     * Player heading in degrees. It advances by steerAngle every driving frame and jumps by 10 on
     * wall scrapes and by 20 or 50 on car bumps.
     */
    float hDir;
    /**
     * steerInput is the raw steering direction, positive for one side. steerAngle is the per-frame
     * heading change it builds toward. cameraLag is the number of degrees the camera trails the
     * heading; it is kept within ±180 and eased back to 0.
     */
    float steerInput;
    float steerAngle;
    float cameraLag;
    /**
     * cameraDistance is rebuilt from cameraZoom and speed at the start of each frame. The finish
     * orbit and the intro sweeps override it.
     */
    float cameraDistance;
    float cameraZoom;
    float horzOffset;
    /**
     * Degrees per frame, ±5, applied while cameraReturning swings the camera back after steering
     * flips sides.
     */
    float cameraReturnStep;
    /**
     * Speedometer needle direction. needleCos and needleSin are taken at needleAngle - 40 degrees.
     */
    float needleCos;
    float needleSin;
    float needleAngle;
    /**
     * Receives the camera translation, so it needs at least three elements.
     */
    float[] camVec;
    /**
     * While set, the throttle only raises speed up to 0.5 instead of maxSpeed.
     */
    boolean offRoad;
    boolean ghostFinished;
    boolean canDrive;
    /**
     * While set, the reverse block moves the car backward and the held-still rule for an open menu
     * is skipped.
     */
    boolean reversing;
    /**
     * True while that steering key is up. Lean and camera return to centre only when both are
     * true, and steering input is applied while either is false.
     */
    boolean leftReleased;
    boolean rightReleased;
    boolean boostPressed;
    /**
     * Set for the frame that stores the car's starting orientation and clears the screen. The
     * needle is drawn only after it is cleared.
     */
    boolean firstFrame;
    boolean braking;
    boolean accelerating;
    boolean heavyHit;
    boolean lightsOn;
    boolean wallHit;
    boolean steering;
    boolean cameraReturning;
    World shadowWorld;
    World playerCarWorld;
    Mesh reverseMesh;
    Mesh farShadowMesh0;
    Mesh farShadowMesh1;
    Mesh playerCarMesh;
    Mesh exhaustMesh;
    Appearance shadowAppearance;
    /**
     * Hundreds, tens and units digits of the displayed speed.
     */
    int[] digitBuffer;
    Texture2D[] exhaustTextures;
    /**
     * Only slot 0 is used here, and it is cleared once the background holds its image.
     */
    Image2D[] backImages;
    Image wheelImage;
    Image backgroundImage;
    Image backdropImage;
    Image backdropCanvas;
    Image speedometer;
    Image flareImage;
    Image turnSignRight;
    Image turnSignLeft;
    Image wrongWayImage;
    Graphics messageGraphics;
    Graphics backdropGraphics;
    Graphics backGraphics;
    Group car;
    Group carBody;
    Group ghost;
    Group rival;
    String[] texts;
    /**
     * timeDigits and lapDigits hold two minute digits, two second digits, tenths and hundredths.
     * timeDisplay is the eight-slot layout of timeDigits, with slots 2 and 5 between the pairs.
     */
    int[] timeDigits;
    int[] bestLapDigits;
    int[] timeDisplay;
    int[] lapDigits;
    int[] fpsDigits;
    /**
     * ARGB copies of HUD sprites with reduced alpha: speedometerRgb and sunRgb are masked with
     * 0xEE in the alpha byte, flareSmallRgb, flareMediumRgb and flareLargeRgb with 0xAA.
     *
     * ARGB pixel arrays drawn with drawRGB and alpha processing on. The sun and flare arrays are
     * 45 pixels square and the menu background is 210 wide.
     */
    int[] speedometerRgb;
    int[] sunRgb;
    int[] flareSmallRgb;
    int[] flareMediumRgb;
    int[] flareLargeRgb;
    /**
     * A 210 by 110 buffer whose every pixel is 0x99000000, that is black with alpha 0x99.
     */
    int[] menuBackgroundRgb;
    /**
     * Border point lists per track, outer index trackToLoad - 1. The inner and corner lists run in
     * parallel, so point k of one pairs with point k of the other.
     *
     * Track border polylines indexed [track][point]. Point i of the left and right arrays forms
     * the gate of segment i, so all four arrays of a track must have the same length.
     */
    int[][] borderLeftX;
    int[][] borderLeftY;
    int[][] borderRightX;
    int[][] borderRightY;
    /**
     * Per-track lists that hold more entries than the border lists, e.g. 117 against 102 on track
     * 1.
     *
     * Per-track x and y coordinates of the main car's path points, read in pairs like rivalPathX and
     * rivalPathY.
     *
     * Ghost waypoint coordinates and curve markers indexed [track][point], used the same way as
     * the rival arrays.
     */
    int[][] ghostPathX;
    int[][] ghostPathY;
    int[][] ghostCurveSteps;
    /**
     * Per-track item lists; signX, signY and signTurn are parallel, entry k of each describing
     * the same item.
     *
     * Road sign positions and turn directions indexed [track][sign]. The sign of signTurn selects
     * the left or right arrow, and the mapping is inverted when clockwise is false.
     */
    int[][] signX;
    int[][] signY;
    int[][] signTurn;
    /**
     * Index of the border point that starts the player's segment; segment k runs from point k to
     * point k + 1.
     *
     * Border segment the car is in, with nextSegment and prevSegment its wrapped neighbours.
     * nearestLeft and nearestRight are reset to 1000 each frame.
     */
    int segment;
    int nearestRightIndex;
    int nearestLeftIndex;
    /**
     * Squared distance from the player to the nearest inner point; nearestRight is the same
     * for the corner points.
     */
    int nearestLeft;
    int nearestRight;
    /**
     * Frames since the race finished. 0 marks the first finished frame, the only one that saves
     * results.
     */
    int raceStage;
    /**
     * Horizontal start of the background crop window, kept in steps of 2 between 2 and 122 by
     * scrollBackground.
     */
    int cropX;
    /**
     * Current track; it indexes every [track] array. The finish, turn-sign and flare checks also
     * compare it with 0, 1, 2 and 10.
     */
    int track;
    /**
     * Orbit angle of the finish camera; it falls by 6 per frame.
     */
    int finishSpin;
    /**
     * While not racing, it rises by 700 per frame below 8000 if fadeIn is set and falls otherwise.
     * It is held at 0 while racing.
     */
    int fadeLevel;
    // offsets from the player to the end points of the current segment's borders
    /**
     * Wall endpoints relative to the car, indexed [side][endpoint]. Side 1 feeds rightSide and
     * side 0 feeds leftSide. Because the car is the origin, the cross product of a wall's two
     * endpoint vectors tells which side of that wall the car is on.
     */
    int[][] edgeX;
    /**
     * Row 1 and row 0 each hold two offsets. In forward cases row 1 is the corner border and row 0
     * the inner one; in reversed cases the rows swap and the two ends are taken in reverse order.
     */
    int[][] edgeY;
    /**
     * Neighbours of segment, kept exactly one apart on each side.
     */
    int nextSegment;
    int prevSegment;
    /**
     * Path cursor. ghostPoint is the waypoint last reached, ghostNext and ghostPrev are the
     * neighbours it heads for going up or down, and ghostCurveEnd and ghostCurveStart are the
     * waypoints two ahead or two behind where a curve ends. The rival fields mirror these.
     */
    int ghostPoint;
    int rivalPoint;
    int ghostNext;
    int rivalNext;
    int ghostCurveEnd;
    int rivalCurveEnd;
    int ghostPrev;
    int rivalPrev;
    int ghostCurveStart;
    int rivalCurveStart;
    /**
     * Integer distance to the next waypoint, or across a curve, in world units.
     */
    int ghostDistance;
    int rivalDistance;
    /**
     * Frames of the start-light sequence. Nothing is drawn for ticks 1 to 20, red shows from 21 to
     * 80, green from 81 to 99, and the race starts at 100.
     *
     * Suspending with -6 only works once this exceeds 40.
     */
    int countdownTicks;
    /**
     * Frame number within a curve, from 1 up to the curve's stored step count.
     */
    int ghostCurveStep;
    int rivalCurveStep;
    /**
     * Sign the car is approaching, with nextSign and prevSign its wrapped neighbours.
     */
    int signIndex;
    int nextSign;
    int prevSign;
    /**
     * Signed cross products of the wall endpoint vectors. Both are non-negative exactly when the
     * car lies between the two walls.
     */
    int leftSide;
    int rightSide;
    /**
     * While set, the lap-mode rival is not moved.
     */
    boolean rivalStopped;
    boolean fadeIn;
    boolean menuShown;
    boolean lapRecorded;
    boolean raceFinished;
    boolean countdownActive;
    /**
     * True when the heading points from segment toward segment + 1, false when it points
     * back along the track.
     *
     * forward records whether the heading agrees with the left border's direction in the current
     * segment. clockwise says which way the race runs along the border arrays, and it also sets
     * which way the ghost and rival walk their paths.
     */
    boolean forward;
    /**
     * True turns a car toward the point after its index, false toward the point before it.
     */
    boolean clockwise;
    /**
     * Set while an opponent is inside a curve. Straight waypoint steps are skipped until the
     * curve's step count is reached.
     */
    boolean ghostTurning;
    boolean rivalTurning;
    boolean ghostHit;
    boolean rivalHit;
    /**
     * colliding is set on frames the car ends up outside a wall. pushedBack limits the head-on
     * push-back to once, until a frame without contact clears it.
     */
    boolean colliding;
    boolean pushedBack;
    boolean wrongWay;
    boolean signLeft;
    boolean signRight;
    /**
     * Set when a wall contact is within about 45 degrees of the wall's direction. The car then
     * slides and turns instead of stopping.
     */
    boolean scraping;
    boolean racing;
    /**
     * Scratch buffers reused every frame: positions read from the ghost and rival nodes, the
     * one-unit push applied on contact, and 16-entry matrices in the row-major layout
     * Transform.set takes.
     */
    float[] carOrientation;
    /**
     * Receive getOrientation output (angle, then axis), so each needs at least four elements.
     */
    float[] orientation;
    float[] altOrientation;
    /**
     * Receives getTranslation output and needs at least three elements; only x and y feed the
     * angle.
     */
    float[] ghostPos;
    float[] rivalPos;
    float[] ghostPush;
    float[] rivalPush;
    /**
     * Sixteen-entry row-major 4x4 matrices passed to Transform.set.
     */
    float[] ghostMatrix;
    float[] rivalMatrix;
    /**
     * Scratch transforms. The current node transform is read into the first of each pair,
     * multiplied by the turn in the second, and written back.
     */
    Transform ghostTransform;
    Transform rivalTransform;
    Transform ghostTurn;
    Transform rivalTurn;
    /**
     * Height the finish camera sinks by; it also shortens the finish orbit distance.
     */
    float finishDrop;
    /**
     * Frames of the pre-race camera sweep outside career mode. Positive values zoom in, 0 jumps
     * the camera 120 degrees round the car, and -1 to -59 turn it back 2 degrees per frame.
     */
    float introCountdown;
    /**
     * Scratch values shared by both placement methods and overwritten on every call.
     *
     * Cosine and sine of the turn between two direction vectors, each divided by turnNorm, the
     * product of the two vector lengths.
     */
    float turnCos;
    float turnSin;
    float turnNorm;
    /**
     * Current and previous direction vectors of the ghost and rival. The previous vector must
     * match the way the model faces, because the models are only turned by the incremental
     * rotation between the two vectors.
     */
    float ghostDirX;
    float rivalDirX;
    float ghostDirY;
    float rivalDirY;
    float ghostDirLength;
    float rivalDirLength;
    /**
     * Direction vectors the turn is measured from; reset to (0, 1) and replaced by the
     * unnormalised vector to the target afterwards.
     */
    float ghostPrevDirX;
    float rivalPrevDirX;
    float ghostPrevDirY;
    float rivalPrevDirY;
    /**
     * Distance from the player to each opponent, and the cosine between the opponent's facing and
     * the offset from opponent to player.
     */
    float ghostGap;
    float rivalGap;
    float ghostBumpAngle;
    float rivalBumpAngle;
    /**
     * Opponent speeds in units per frame. The ghost is held at 2 inside curves, and a contact with
     * the player in front costs 30%.
     */
    float ghostSpeed;
    float rivalSpeed;
    /**
     * Length of the touched wall segment, and the cosine between that wall and the heading.
     */
    float wallAlignment;
    float wallLength;
    float ghostAcceleration;
    float ghostMaxSpeed;
    float rivalAcceleration;
    /**
     * Path distance covered by each opponent. A contact adds or removes one unit together with the
     * push.
     */
    float ghostTravelled;
    float rivalTravelled;
    /**
     * Player speed saved when a knockout sets speed to 0.
     *
     * Holds the speed while suspended, because speed is set to 0 until resume.
     */
    float speedBeforeCrash;
    float ghostFacing;
    float rivalFacing;
    InputStream resourceStream;
    byte[] resourceBytes;

    /**
     * The steps follow a fixed order: plain defaults first, then the buffers, then full-screen
     * mode, then track loading, and last the timer and the light. Anything initTrack reads must
     * therefore be set earlier in this body.
     */
    public RaceCanvas() {
        new Group();
        new Group();
        ghostFinishCount = 1;
        maxLevel = 10;
        playerWins = true;
        playerSecond = true;
        int[][] rangeTable = {{0, 1, 7}, {0, 1, 30}, {0, 15, 30}, {0, 15, 7}, {0, 3, 2}};
        hudGlyphs = new Image[15];
        smallGlyphs = new Image[7];
        digits = new Image[10];
        int[] stepTable = {0, 0, 0, 1, 2, 3, 4, 4, 4, 5, 5};
        // Ten per-index frame counts. Index 1 is the only one below 6, with a value of 4.
        digitWidths = new int[]{8, 4, 8, 7, 8, 8, 8, 6, 8, 8};
        // gearThresh and gearForce both hold seven entries, so one index selects a matching
        // pair. For example, index 1 gives a top speed of 50 with acceleration 20. Index 0 pairs a
        // speed of 1 with acceleration 7.
        gearThresh = new float[]{1.0F, 50.0F, 43.0F, 40.0F, 38.0F, 36.0F, 30.0F};
        gearForce = new float[]{7.0F, 20.0F, 20.0F, 20.0F, 20.0F, 20.0F, 14.0F};
        liftHeight = 0.5F;
        carTransform = new Transform();
        new Random();
        driftFactor = 1.0F;
        rivalAhead = true;
        knockedOut = false;
        world = new World();
        introAngle = 2.0F;
        lapsDone = 1;
        bestLap = 0;
        lastLap = 1000;
        sunY = 40;
        sunDistance = 100;
        sunCos = 0.8F;
        sceneBackground = new Background();
        camera = new Camera();
        new Camera();
        gear = 1;
        rpm = 300;
        gearCount = 6;
        idleRpm = 700;
        speed = 0.0F;
        steerAngle = 0.0F;
        cameraLag = 0.0F;
        // The camera offset is placed 3.5 units along z from the car with no x or y shift.
        // Together with horzOffset of 2.05, it places the view point behind and aims it above
        // the car's origin.
        cameraDistance = 3.5F;
        cameraZoom = 0.0F;
        horzOffset = 2.05F;
        camVec = new float[3];
        leftReleased = true;
        rightReleased = true;
        firstFrame = true;
        lightsOn = true;
        steering = false;
        new RayIntersection();
        new RayIntersection();
        new RayIntersection();
        new RayIntersection();
        digitBuffer = new int[3];
        exhaustTextures = new Texture2D[4];
        car = new Group();
        carBody = new Group();
        ghost = new Group();
        rival = new Group();
        texts = new String[100];
        // Writing the zeros out fixes the array lengths: six entries each for the lap and race
        // tables, and eight for the track tables.
        timeDigits = new int[]{0, 0, 0, 0, 0, 0};
        bestLapDigits = new int[]{0, 0, 0, 0, 0, 0};
        timeDisplay = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        lapDigits = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        fpsDigits = new int[]{0, 0, 6, 16, 19};
        // letter indices (1 = A)
        int[] pauseLetters = {16, 1, 21, 19, 5};
        int[] returnLetters = {18, 5, 20, 21, 18, 14};
        int[] exitLetters = {5, 24, 9, 20};
        int[] toggleFlags = {0, 1, 0};
        int[] damageLetters = {4, 1, 13, 1, 7, 5};
        int[] timeLetters = {20, 9, 13, 5};
        // Only the outer arrays are created, three slots each to match digitBuffer. Every
        // inner row stays null until it is assigned, so indexing a row before then throws
        // NullPointerException.
        borderLeftX = new int[3][];
        borderLeftY = new int[3][];
        borderRightX = new int[3][];
        borderRightY = new int[3][];
        ghostPathX = new int[3][];
        ghostPathY = new int[3][];
        ghostCurveSteps = new int[3][];
        signX = new int[3][];
        signY = new int[3][];
        signTurn = new int[3][];
        int[] suffixLetters = {20, 8};
        cropX = 127;
        // Two points with two coordinates each.
        edgeX = new int[2][2];
        edgeY = new int[2][2];
        countdownActive = true;
        carOrientation = new float[4];
        orientation = new float[4];
        altOrientation = new float[4];
        ghostPos = new float[3];
        rivalPos = new float[3];
        ghostPush = new float[3];
        rivalPush = new float[3];
        // Sixteen floats is the length M3G's Transform.get and Transform.set use for a 4x4 matrix.
        ghostMatrix = new float[16];
        rivalMatrix = new float[16];
        ghostTransform = new Transform();
        rivalTransform = new Transform();
        ghostTurn = new Transform();
        rivalTurn = new Transform();
        introCountdown = 30.0F;
        ghostSpeed = 0.0F;
        rivalSpeed = 0.0F;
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
        lastFrameTime = (int) System.currentTimeMillis();
        mainLight = new Light();
        // 16777215 is 0xFFFFFF, which is full white.
        mainLight.setColor(16777215);
        // An intensity above 1.0 scales the light's contribution past the plain colour value.
        mainLight.setIntensity(1.9F);
        // An ambient light has no direction or position and lights every surface evenly.
        mainLight.setMode(Light.AMBIENT);
        // The light is created after track loading and then added to the world, so it affects the
        // world's lit meshes even if initTrack failed.
        world.addChild(mainLight);
    }


    /*
     * Sets up one race. initTrack picks the track and mode from the Street and SaveManager singletons
     * and loads M3G meshes for the ground, rock, jump, player car, rival and a second opponent. It
     * hangs these under groups that are attached to the track World. It then builds HUD images and
     * pixel buffers, reads the language strings and the track's border, tangent and item lists from
     * text resources into per-track arrays, and places the camera, car and shadows at the start. Last,
     * it finds the segment the player starts on and the border offsets around it, sets car speed
     * limits and stamps lastHitTime. The groups, camera, background and several arrays are written here
     * but not allocated in this method, so they must exist before initTrack runs.
     */
    // Loads the track, car and HUD resources, reads the track layout and places the player at the start.
    private void initTrack() throws Exception {
        g3d = Graphics3D.getInstance();

        // Builds the translucent message panel: a black rounded rectangle is drawn and read back,
        // then every pixel is overwritten with 0x99000000, so menuBackgroundRgb ends uniform whatever
        // was drawn.
        menuPanelImage = Image.createImage(210, 110);
        messageGraphics = menuPanelImage.getGraphics();
        messageGraphics.setColor(0, 0, 0);
        messageGraphics.fillRoundRect(0, 0, 210, 110, 20, 20);
        menuBackgroundRgb = new int[menuPanelImage.getWidth() * menuPanelImage.getHeight()];
        menuPanelImage.getRGB(menuBackgroundRgb, 0, menuPanelImage.getWidth(), 0, 0, menuPanelImage.getWidth(), menuPanelImage.getHeight());
        for (int pixel = 0; pixel < menuPanelImage.getWidth() * menuPanelImage.getHeight(); ++pixel) {
            menuBackgroundRgb[pixel] = 0x99000000;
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
                    // settings[7] is zero based, trackToLoad one based and track zero based
                    // again, e.g. settings[7] = 2 gives trackToLoad 3 and track 2.
                    Street.getInstance().trackToLoad = SaveManager.getInstance().settings[7] + 1;
                    track = Street.getInstance().trackToLoad - 1;

                    if (SaveManager.getInstance().settings[8] == 1) {
                        Street.getInstance().levelMode = true;
                        hitCooldown = 1000;
                    } else {
                        Street.getInstance().levelMode = false;
                        hitCooldown = 1000000;
                    }

                } else {
                    // Arcade race: track 1 without level mode; track is not assigned on this
                    // path.
                    Street.getInstance().trackToLoad = 1;
                    Street.getInstance().levelMode = false;
                }
            } else {
                Street.getInstance().trackToLoad = 1;
                track = Street.getInstance().trackToLoad - 1;
                Street.getInstance().levelMode = false;
                Street.getInstance().selectedCar = 4;
                Street.getInstance().arcadeMode = true;

            }

            if (Street.getInstance().levelMode) {
                maxHits = 10;
            }


            Appearance blankAppearance;
            CompositingMode alphaMode;

            alphaMode = new CompositingMode();
            alphaMode.setBlending(CompositingMode.ALPHA);
            blankAppearance = new Appearance();

            // loadProgress is bumped once per loading stage, six times in all when nothing throws.
            Street.getInstance().loadProgress++;

            // The same model is loaded three times so groundMesh, dustMesh and jumpMesh are
            // separate nodes. find(12) returns the object with user ID 12, and removeChild
            // detaches it because an M3G node may have only one parent.
            Object[] groundObjects = Loader.load("/res/rot.m3g");
            World groundWorld = (World) groundObjects[0];
            groundMesh = (Mesh) groundWorld.find(12);
            groundWorld.removeChild(groundMesh);


            Object[] dustObjects = Loader.load("/res/rot.m3g");
            World dustWorld = (World) dustObjects[0];
            dustMesh = (Mesh) dustWorld.find(12);
            dustWorld.removeChild(dustMesh);

            // If trace.png fails to load, traceImage stays null and the Image2D constructor throws;
            // the outer catch then skips all remaining loading inside the try.
            Image traceImage = null;
            try {
                traceImage = Image.createImage("/res/trace.png");
            } catch (Exception ex) {
            }

            Image2D traceImage2D = new Image2D(Image2D.RGB, traceImage);

            // One texture is shared by dustMesh and jumpMesh, while each mesh gets its own
            // MODULATE compositing mode.
            Texture2D traceTexture = new Texture2D(traceImage2D);
            Appearance dustAppearance = dustMesh.getAppearance(0);
            dustAppearance.setTexture(0, traceTexture);

            CompositingMode dustCompositingMode = new CompositingMode();
            dustCompositingMode.setBlending(CompositingMode.MODULATE);

            dustAppearance.setCompositingMode(dustCompositingMode);

            dustMesh.setAppearance(0, dustAppearance);

            Object[] jumpObjects = Loader.load("/res/rot.m3g");
            World jumpWorld = (World) jumpObjects[0];
            jumpMesh = (Mesh) jumpWorld.find(12);
            jumpWorld.removeChild(jumpMesh);

            Appearance jumpAppearance = jumpMesh.getAppearance(0);
            jumpAppearance.setTexture(0, traceTexture);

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
                Image skinImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                Image2D skinImage2D = new Image2D(Image2D.RGB, skinImage);
                Texture2D skinTexture = new Texture2D(skinImage2D);
                Appearance skinAppearance = playerCarMesh.getAppearance(0);
                skinAppearance.setTexture(0, skinTexture);
                playerCarMesh.setAppearance(0, skinAppearance);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The mesh must leave its loaded World before being added to carBody, since a
            // node has one parent.
            playerCarWorld.removeChild(playerCarMesh);

            carBody.addChild(playerCarMesh);

            // Car 2 gets no jet mesh here. For the other cars the jet is alpha blended and starts
            // hidden.
            if (Street.getInstance().selectedCar != 2) {
                if (Street.getInstance().selectedCar == 4) {
                    exhaustMesh = (Mesh) playerCarWorld.find(12);
                } else {
                    exhaustMesh = (Mesh) playerCarWorld.find(22);
                }

                playerCarWorld.removeChild(exhaustMesh);


                CompositingMode exhaustMode = new CompositingMode();
                exhaustMode.setBlending(CompositingMode.ALPHA);

                exhaustMesh.getAppearance(0).setCompositingMode(exhaustMode);
                exhaustMesh.setRenderingEnable(false);
            }
            rootGroup.addChild(carBody);


            // The resulting chain is car, rootGroup, carBody, playerCarMesh,
            // with dustMesh a sibling of rootGroup.
            car.addChild(rootGroup);
            car.addChild(dustMesh);
            if (Street.getInstance().raceMode) {
                // The rival model is chosen by settings[13], while its texture below comes from
                // carImageNames[1 + track].
                World ghostCarWorld = (World) Loader.load("/res/cars/" + Street.getInstance().carNames[SaveManager.getInstance().settings[13]] + ".m3g")[0];
                if ((SaveManager.getInstance().settings[13] - 1) != 4) {
                    ghostCarMesh = (Mesh) ghostCarWorld.find(12);
                } else {
                    ghostCarMesh = (Mesh) ghostCarWorld.find(22);
                }

                try {
                    resourceStream = getClass().getResourceAsStream("/res/cars/" + Street.getInstance().carImageNames[1 + track] + "_.png");
                    resourceBytes = new byte[resourceStream.available()];
                    resourceStream.read(resourceBytes);
                    Image skinImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                    Image2D skinImage2D = new Image2D(Image2D.RGB, skinImage);
                    Texture2D skinTexture = new Texture2D(skinImage2D);
                    Appearance skinAppearance = ghostCarMesh.getAppearance(0);
                    skinAppearance.setTexture(0, skinTexture);
                    ghostCarMesh.setAppearance(0, skinAppearance);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ghostCarWorld.removeChild(ghostCarMesh);
                ghost.addChild(ghostCarMesh);


                // Rival start ghostMaxSpeed for settings[13] values 1 to 3; any other value leaves ghostMaxSpeed
                // unchanged. Arcade speeds are higher and the ghostAcceleration scales with
                // rivalAccelerationFactors, while other races use a fixed 0.15.
                if (Street.getInstance().arcadeMode) {
                    if (SaveManager.getInstance().settings[13] == 3) {
                        ghostMaxSpeed = 4.73f;
                    }
                    if (SaveManager.getInstance().settings[13] == 2) {
                        ghostMaxSpeed = 4.3f;
                    }
                    if (SaveManager.getInstance().settings[13] == 1) {
                        ghostMaxSpeed = 3.25f;
                    }

                    ghostAcceleration = 0.04f * rivalAccelerationFactors[SaveManager.getInstance().settings[13]];
                } else {
                    if (SaveManager.getInstance().settings[13] == 3) {
                        ghostMaxSpeed = 2.83f;
                    }
                    if (SaveManager.getInstance().settings[13] == 2) {
                        ghostMaxSpeed = 2.54f;
                    }
                    if (SaveManager.getInstance().settings[13] == 1) {
                        ghostMaxSpeed = 2.25f;
                    }
                    ghostAcceleration = 0.15f;
                }

                // Every race also loads a second opponent with a fixed model and texture; its
                // speed is 1.65 and rivalAcceleration 0.2.
                Object[] rivalObjects = Loader.load("/res/cars/niss.m3g");
                World rivalWorld = (World) rivalObjects[0];
                Mesh rivalMesh = (Mesh) rivalWorld.find(12);

                try {
                    resourceStream = getClass().getResourceAsStream("/res/cars/Primera_.png");
                    resourceBytes = new byte[resourceStream.available()];
                    resourceStream.read(resourceBytes);
                    Image skinImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                    Image2D skinImage2D = new Image2D(Image2D.RGB, skinImage);
                    Texture2D skinTexture = new Texture2D(skinImage2D);
                    Appearance skinAppearance = rivalMesh.getAppearance(0);
                    skinAppearance.setTexture(0, skinTexture);
                    rivalMesh.setAppearance(0, skinAppearance);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                rivalWorld.removeChild(rivalMesh);
                rival.addChild(rivalMesh);

                rivalMaxSpeed = 1.65f;
                rivalAcceleration = 0.2f;
            }
            Street.getInstance().loadProgress++;
            wheelImage = Image.createImage("/res/cars/wheel.png");
            // Four RGBA textures of the wheel with the Sprite transforms none, 90, 180 and 270
            // degree rotation, in that order.
            exhaustTextures[0] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(wheelImage, 0, 0, wheelImage.getWidth(), wheelImage.getHeight(), 0)));
            exhaustTextures[1] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(wheelImage, 0, 0, wheelImage.getWidth(), wheelImage.getHeight(), 5)));
            exhaustTextures[2] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(wheelImage, 0, 0, wheelImage.getWidth(), wheelImage.getHeight(), 3)));
            exhaustTextures[3] = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(wheelImage, 0, 0, wheelImage.getWidth(), wheelImage.getHeight(), 6)));

            CompositingMode wheelAlphaMode;

            wheelAlphaMode = new CompositingMode();
            wheelAlphaMode.setBlending(CompositingMode.ALPHA);

            Street.getInstance().loadProgress++;

            // Only track 0 to 2 assign world, each from its own model file.
            if (track == 1) {
                world = (World) Loader.load("/res/tr6/tr2.m3g")[0];
            }
            if (track == 0) {
                world = (World) Loader.load("/res/tr5/tr1.m3g")[0];
            }

            if (track == 2) {
                world = (World) Loader.load("/res/tr7/tr3.m3g")[0];
            }

            Street.getInstance().loadProgress++;


            // The camera, the player group and both opponent groups join the track world, and the
            // camera becomes its active camera.
            world.addChild(camera);
            world.setActiveCamera(camera);

            world.addChild(car);

            world.addChild(ghost);
            world.addChild(rival);

            backImages = new Image2D[4];


            Street.getInstance().loadProgress++;

            speedometer = Image.createImage("/res/speed.png");
            speedometerRgb = new int[speedometer.getWidth() * speedometer.getHeight()];
            speedometer.getRGB(speedometerRgb, 0, speedometer.getWidth(), 0, 0, speedometer.getWidth(), speedometer.getHeight());
            // Masking with 0xEEFFFFFF keeps RGB and clears alpha bits, e.g. alpha 0xFF becomes
            // 0xEE and alpha 0x00 stays 0x00.
            for (int pixel = 0; pixel < speedometer.getWidth() * speedometer.getHeight(); ++pixel) {
                speedometerRgb[pixel] = speedometerRgb[pixel] & 0xEEFFFFFF;
            }

            flareImage = Image.createImage("/res/blick1.png");
            sunRgb = new int[flareImage.getWidth() * flareImage.getHeight()];
            flareImage.getRGB(sunRgb, 0, flareImage.getWidth(), 0, 0, flareImage.getWidth(), flareImage.getHeight());
            for (int pixel = 0; pixel < flareImage.getWidth() * flareImage.getHeight(); ++pixel) {
                sunRgb[pixel] = sunRgb[pixel] & 0xEEFFFFFF;
            }
            // flareImage is reused for blick2 to blick4 and ends holding blick4.png. The 0xAA mask
            // turns alpha 0xFF into 0xAA, making these more translucent.
            flareImage = Image.createImage("/res/blick2.png");
            flareSmallRgb = new int[flareImage.getWidth() * flareImage.getHeight()];
            flareImage.getRGB(flareSmallRgb, 0, flareImage.getWidth(), 0, 0, flareImage.getWidth(), flareImage.getHeight());
            for (int pixel = 0; pixel < flareImage.getWidth() * flareImage.getHeight(); ++pixel) {
                flareSmallRgb[pixel] = flareSmallRgb[pixel] & 0xAAFFFFFF;
            }

            flareImage = Image.createImage("/res/blick3.png");
            flareMediumRgb = new int[flareImage.getWidth() * flareImage.getHeight()];
            flareImage.getRGB(flareMediumRgb, 0, flareImage.getWidth(), 0, 0, flareImage.getWidth(), flareImage.getHeight());
            for (int pixel = 0; pixel < flareImage.getWidth() * flareImage.getHeight(); ++pixel) {
                flareMediumRgb[pixel] = flareMediumRgb[pixel] & 0xAAFFFFFF;
            }
            flareImage = Image.createImage("/res/blick4.png");
            flareLargeRgb = new int[flareImage.getWidth() * flareImage.getHeight()];
            flareImage.getRGB(flareLargeRgb, 0, flareImage.getWidth(), 0, 0, flareImage.getWidth(), flareImage.getHeight());
            for (int pixel = 0; pixel < flareImage.getWidth() * flareImage.getHeight(); ++pixel) {
                flareLargeRgb[pixel] = flareLargeRgb[pixel] & 0xAAFFFFFF;
            }


            // The language file is chosen by languageCodes[languageIndex] and decoded as UTF-8.
            resourceStream = getClass().getResourceAsStream("/text" + Street.getInstance().languageCodes[Street.getInstance().languageIndex] + ".txt");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);

            StringBuffer text = new StringBuffer(new String(resourceBytes, "UTF-8"));


            int i = 1;
            int v = 0;
            int j = 1;
            char[] chars;
            // texts[0] first holds the character at index 1, and entries 1 to 74 are cleared;
            // the loop below then overwrites texts[0] with the first line.
            texts[0] = "" + text.charAt(1);

            for (int line = 1; line < 75; line++) {
                texts[line] = "";
            }
            // one string per line of the language file
            while (i != text.length() && v != 75) {
                while (text.charAt(i) != '\n' && i != text.length() - 1) {
                    i++;
                }

                // The copy stops at i - 1, dropping the character just before '\n'. Example: for
                // "Xab\r\ncd", index 0 is skipped and '\n' is at 4, so chars gets 4 - 1 - 1 = 2
                // chars, "ab", and j moves to 5. At most 75 lines are stored.
                chars = new char[i - j - 1];
                text.getChars(j, i - 1, chars, 0);
                texts[v] = new String(chars);
                v++;
                i++;
                j = i;
            }


            // Each track's arrays are sized to fit its file lists; a longer list throws
            // ArrayIndexOutOfBoundsException, which the outer catch takes.
            if (Street.getInstance().trackToLoad == 1) {
                borderRightX[0] = new int[102];
                borderRightY[0] = new int[102];
                borderLeftX[0] = new int[102];
                borderLeftY[0] = new int[102];
                ghostPathX[0] = new int[117];
                ghostPathY[0] = new int[117];
                ghostCurveSteps[0] = new int[117];
                signX[0] = new int[12];
                signY[0] = new int[12];
                signTurn[0] = new int[12];
            }
            if (Street.getInstance().trackToLoad == 2) {
                borderRightX[1] = new int[77];
                borderRightY[1] = new int[77];
                borderLeftX[1] = new int[77];
                borderLeftY[1] = new int[77];
                ghostPathX[1] = new int[87];
                ghostPathY[1] = new int[87];
                ghostCurveSteps[1] = new int[87];
                signX[1] = new int[12];
                signY[1] = new int[12];
                signTurn[1] = new int[12];
            }
            if (Street.getInstance().trackToLoad == 3) {
                borderRightX[2] = new int[81];
                borderRightY[2] = new int[81];
                borderLeftX[2] = new int[81];
                borderLeftY[2] = new int[81];
                ghostPathX[2] = new int[93];
                ghostPathY[2] = new int[93];
                ghostCurveSteps[2] = new int[93];
                signX[2] = new int[15];
                signY[2] = new int[15];
                signTurn[2] = new int[15];
            }


            // the track file holds comma separated lists, each ended by ';'
            resourceStream = getClass().getResourceAsStream("/tr" + Street.getInstance().trackToLoad + ".txt");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);

            text = new StringBuffer(new String(resourceBytes, "UTF-8"));
            // Parsing again starts at index 1. Each pass scans to the next ',' or ';', parses the
            // text from j to i with Long.parseLong and stores it as int. Example: "#5,-3;7,8;"
            // gives borderLeftX 5 and -3, and the next list starts at 7.
            i = 1;
            v = 0;
            j = 1;
            while (i != text.length()) {
                if (text.charAt(i) == ';') {
                    break;
                }

                while (text.charAt(i) != ',' && i != text.length() - 1 && text.charAt(i) != ';') {
                    ++i;
                }
                chars = new char[i - j];
                text.getChars(j, i, chars, 0);
                borderLeftX[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(chars)));
                // On ';' the loop ends; the ++i before the next loop steps over the ';' so j lands
                // on the first digit of the next list.
                if (text.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }

            // Lists follow in fixed file order: borderLeftY, borderRightX, borderRightY, ghostPathX,
            // ghostPathY, ghostCurveSteps, signX, signY, signTurn. Each is read by the same
            // scan, so a space or line break between values makes parseLong throw.
            v = 0;
            ++i;
            j = i;
            while (i != text.length()) {
                if (text.charAt(i) == ';') {
                    break;
                }
                while (text.charAt(i) != ',' && i != text.length() - 1 && text.charAt(i) != ';') {
                    ++i;
                }
                chars = new char[i - j];
                text.getChars(j, i, chars, 0);
                borderLeftY[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(chars)));
                if (text.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != text.length()) {
                if (text.charAt(i) == ';') {
                    break;
                }
                while (text.charAt(i) != ',' && i != text.length() - 1 && text.charAt(i) != ';') {
                    ++i;
                }
                chars = new char[i - j];
                text.getChars(j, i, chars, 0);
                borderRightX[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(chars)));
                if (text.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != text.length()) {
                if (text.charAt(i) == ';') {
                    break;
                }
                while (text.charAt(i) != ',' && i != text.length() - 1 && text.charAt(i) != ';') {
                    ++i;
                }
                chars = new char[i - j];
                text.getChars(j, i, chars, 0);
                borderRightY[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(chars)));
                if (text.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != text.length()) {
                if (text.charAt(i) == ';') {
                    break;
                }
                while (text.charAt(i) != ',' && i != text.length() - 1 && text.charAt(i) != ';') {
                    ++i;
                }
                chars = new char[i - j];
                text.getChars(j, i, chars, 0);
                ghostPathX[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(chars)));
                if (text.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != text.length()) {
                if (text.charAt(i) == ';') {
                    break;
                }
                while (text.charAt(i) != ',' && i != text.length() - 1 && text.charAt(i) != ';') {
                    ++i;
                }
                chars = new char[i - j];
                text.getChars(j, i, chars, 0);
                ghostPathY[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(chars)));
                if (text.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != text.length()) {
                if (text.charAt(i) == ';') {
                    break;
                }
                while (text.charAt(i) != ',' && i != text.length() - 1 && text.charAt(i) != ';') {
                    ++i;
                }
                chars = new char[i - j];
                text.getChars(j, i, chars, 0);
                ghostCurveSteps[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(chars)));
                if (text.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != text.length()) {
                if (text.charAt(i) == ';') {
                    break;
                }
                while (text.charAt(i) != ',' && i != text.length() - 1 && text.charAt(i) != ';') {
                    ++i;
                }
                chars = new char[i - j];
                text.getChars(j, i, chars, 0);
                signX[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(chars)));
                if (text.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != text.length()) {
                if (text.charAt(i) == ';') {
                    break;
                }
                while (text.charAt(i) != ',' && i != text.length() - 1 && text.charAt(i) != ';') {
                    ++i;
                }
                chars = new char[i - j];
                text.getChars(j, i, chars, 0);
                signY[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(chars)));
                if (text.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }
            v = 0;
            ++i;
            j = i;
            while (i != text.length()) {
                if (text.charAt(i) == ';') {
                    break;
                }
                while (text.charAt(i) != ',' && i != text.length() - 1 && text.charAt(i) != ';') {
                    ++i;
                }
                chars = new char[i - j];
                text.getChars(j, i, chars, 0);
                signTurn[Street.getInstance().trackToLoad - 1][v] = ((int) Long.parseLong(new String(chars)));
                if (text.charAt(i) == ';') {
                    break;
                }
                ++v;
                ++i;
                j = i;
            }

            rivalPathX = ghostPathX;
            rivalPathY = ghostPathY;
            rivalCurveSteps = ghostCurveSteps;

            // Left, right and X hint images use the same 100-byte offset as the car textures.
            resourceStream = getClass().getResourceAsStream("/res/left1.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            turnSignRight = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);

            resourceStream = getClass().getResourceAsStream("/res/right1.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            turnSignLeft = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);

            resourceStream = getClass().getResourceAsStream("/res/X.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            wrongWayImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);

            // backdropCanvas is a 128 by 96 canvas drawn through backdropGraphics; the track's
            // t1p.png is painted into it below.
            backdropCanvas = Image.createImage(128, 96);
            backdropGraphics = backdropCanvas.getGraphics();

            Image speedGlyphImage = Image.createImage("/res/speed_g.png");
            // speed_g.png is cut into seven 12-pixel frames at x = 0, 12, ..., 72.
            for (int k = 0; k < 7; k++) {
                smallGlyphs[k] = Image.createImage(speedGlyphImage, k * 12, 0, 12, speedGlyphImage.getHeight(), 0);
            }

            Image speedDigitImage = Image.createImage("/res/speed_c.png");
            int sliceX = 0;
            // Example: widths 10 and 12 give slices starting at x = 0 and x = 10, and the third
            // would start at 22.
            for (int k = 0; k < 10; k++) {
                digits[k] = Image.createImage(speedDigitImage, sliceX, 0, digitWidths[k], speedDigitImage.getHeight(), 0);
                sliceX += digitWidths[k];
            }

            Image fontImage = Image.createImage("/res/font_1.png");
            // font_1.png is cut into 15 frames, each 7 pixels wide.
            for (int k = 0; k < 15; k++) {
                hudGlyphs[k] = Image.createImage(fontImage, k * 7, 0, 7, fontImage.getHeight(), 0);
            }

            lightRed = Image.createImage("/res/s_red.png");
            lightGreen = Image.createImage("/res/s_green.png");
            backgroundImage = Image.createImage(128, 96);
            backGraphics = backgroundImage.getGraphics();
            backdropImage = Image.createImage("/res/tr" + Street.getInstance().trackToLoad + "/t1p.png");
            // The backdrop picture goes into backdropCanvas, backdropCanvas is copied into
            // backgroundImage, and backgroundImage becomes the Image2D shown as the 3D background.
            backdropGraphics.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            backGraphics.drawImage(backdropCanvas, 0, 0, Graphics.TOP | Graphics.LEFT);
            backImages[0] = new Image2D(Image2D.RGB, backgroundImage);

            sceneBackground.setImage(backImages[0]);

            sceneBackground.setCrop(0, 0, 128, 187);
            // The Background keeps its own reference to the Image2D, so clearing this slot and
            // calling System.gc only drops the array's hold.
            backImages[0] = null;

            System.gc();

            Street.getInstance().loadProgress++;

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
                currXpos = camVec[0] - 1520;
                currYpos = camVec[1] + 1571;
            } else {
                if (Street.getInstance().arcadeMode) {
                    currXpos = camVec[0] + 232;
                    currYpos = camVec[1] - 1843;
                } else {
                    currXpos = camVec[0] + 232;
                    currYpos = camVec[1] - 1736;
                }

            }
        }

        if (Street.getInstance().trackToLoad == 2) {
            if (Street.getInstance().levelMode) {
                currXpos = camVec[0] - 1139;
                currYpos = camVec[1] + 1513;
            } else {
                currXpos = camVec[0] + 846;
                currYpos = camVec[1] - 1406;
            }
        }

        if (Street.getInstance().trackToLoad == 3) {
            if (Street.getInstance().levelMode) {
                currXpos = camVec[0] - 768;
                currYpos = camVec[1] + 1962;
            } else {
                currXpos = camVec[0] + 948;
                currYpos = camVec[1] - 1416;
            }
        }

        // Net height is camVec[2] + 2.0 - cameraZoom: +2.1 and +0.2, then -0.3.
        currZpos = camVec[2] + 2.1f - cameraZoom + 0.2f;
        currZpos = (float) (currZpos - 0.3);
        hDir = 90;
        cosTh = currXpos;
        sinTh = currYpos;

        if (Street.getInstance().trackToLoad == 1) {
            sceneBackground.setColor(0x000000);
        }

        if (Street.getInstance().trackToLoad == 2) {
            sceneBackground.setColor(0x000000);
        }

        if (Street.getInstance().trackToLoad == 3) {
            sceneBackground.setColor(0x000000);
        }

        this.world.setBackground(sceneBackground);

        // create shadow
        shadowWorld = (World) Loader.load("/res/far.m3g")[0];
        // far.m3g is loaded twice to get two separate shadow meshes, both under carBody.
        // They share one Appearance object, so the ALPHA_ADD mode set on it applies to both.
        farShadowMesh0 = (Mesh) shadowWorld.find(12);
        shadowWorld.removeChild(farShadowMesh0);
        carBody.addChild(farShadowMesh0);

        shadowWorld = (World) Loader.load("/res/far.m3g")[0];
        farShadowMesh1 = (Mesh) shadowWorld.find(12);
        shadowWorld.removeChild(farShadowMesh1);
        carBody.addChild(farShadowMesh1);

        shadowAppearance = farShadowMesh0.getAppearance(0);

        CompositingMode shadowMode;

        shadowMode = new CompositingMode();
        shadowMode.setBlending(CompositingMode.ALPHA_ADD);

        shadowAppearance.setCompositingMode(shadowMode);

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


        dustMesh.translate(25, 0, 5);


        dustMesh.setRenderingEnable(false);


        // The player group is placed at the start, turned 90 degrees about -Z and scaled to 0.035.
        // Both opponent groups use the same height, currZpos - horzOffset.
        car.setTranslation(currXpos, currYpos, currZpos - horzOffset);
        car.setOrientation(90, 0, 0, -1);
        car.setScale(0.035f, 0.035f, 0.035f);



        dustMesh.setScale(1f, 0.3f, 1f);


        jumpMesh.translate(0, 0, 5);


        ghost.setScale(0.035f, 0.035f, 0.035f);
        ghost.setTranslation(-3, 0, currZpos - horzOffset);

        jumpMesh.setScale(0.65f, 0.3f, 1f);


        rival.setScale(0.043f, 0.043f, 0.043f);
        rival.setTranslation(-3, 0, currZpos - horzOffset);


        groundMesh.setTranslation(494, -108, 1f);
        groundMesh.setScale(0.04f, 0.04f, 0.04f);
        groundMesh.postRotate(45f, 0, 1, 0);


        // The camera sits cameraDistance behind the player along the heading and 0.3
        // further in X. Example: hDir 90 gives cos 0 and sin 1, so the camera is at
        // (currXpos + 0.3, currYpos - distance, currZpos).
        camera.setTranslation(currXpos + 0.3f - (float) (cameraDistance * Math.cos(Math.toRadians(hDir))),
                currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir))),
                currZpos);

        // In level mode the heading, camera and player group turn by the same angle so steering
        // math and picture agree. For example, track 2 ends at hDir -90.
        if (Street.getInstance().trackToLoad == 1 && Street.getInstance().levelMode) {
            hDir -= 90;
            camera.postRotate(-90, 0, 1, 0);
            car.postRotate(-90, 0, 0, 1);
        }

        if (Street.getInstance().trackToLoad == 2 && Street.getInstance().levelMode) {
            hDir -= 180;
            camera.postRotate(-180, 0, 1, 0);
            car.postRotate(-180, 0, 0, 1);
        }

        if (Street.getInstance().trackToLoad == 3 && Street.getInstance().levelMode) {
            hDir += 90;
            camera.postRotate(90, 0, 1, 0);
            car.postRotate(90, 0, 0, 1);
        }


        Runtime.getRuntime();
        int point;
        int distance;
        // The start values cap the squared distance: if no point is closer than 3000000, about
        // 1732 units, the index keeps its prior value. The >= makes ties pick the later point.
        nearestLeft = 3000000;
        nearestRight = 3000000;

        // nearest point on each border of the track
        for (point = 0; point < borderLeftX[track].length; ++point) {
            distance = (int) ((borderLeftX[track][point] - currXpos) * (borderLeftX[track][point] - currXpos) + (borderLeftY[track][point] - currYpos) * (borderLeftY[track][point] - currYpos));
            if (nearestLeft >= distance) {
                nearestLeft = distance;
                nearestLeftIndex = point;
            }
        }
        for (point = 0; point < borderRightX[track].length; ++point) {
            distance = (int) ((borderRightX[track][point] - currXpos) * (borderRightX[track][point] - currXpos) + (borderRightY[track][point] - currYpos) * (borderRightY[track][point] - currYpos));
            if (nearestRight >= distance) {
                nearestRight = distance;
                nearestRightIndex = point;
            }

        }
        // Takes the nearer of the two borders. On all three tracks the fixed assignments below
        // replace this result.
        if (nearestLeft < nearestRight) {
            segment = nearestLeftIndex;
        } else {
            segment = nearestRightIndex;
        }
        // Fixed start segment: 1 outside level mode, near the end of the list in level mode, e.g.
        // length 102 on track 1 gives 100.
        if (Street.getInstance().trackToLoad == 1) {
            if (Street.getInstance().levelMode) {
                segment = borderLeftX[track].length - 2;
            } else {
                segment = 1;
            }
        }
        if (Street.getInstance().trackToLoad == 2) {
            if (Street.getInstance().levelMode) {
                segment = borderLeftX[track].length - 3;
            } else {
                segment = 1;
            }
        }

        if (Street.getInstance().trackToLoad == 3) {
            if (Street.getInstance().levelMode) {
                segment = borderLeftX[track].length - 3;
            } else {
                segment = 1;
            }
        }
        nextSegment = segment + 1;
        prevSegment = segment - 1;

        // Each test projects a border point onto the heading (cos, sin of hDir); negative
        // means behind, positive ahead. Point segment behind and segment + 1 ahead puts
        // the player inside this segment facing forward. Example: at hDir 90 the projection
        // is just dy, so dy = -5 and dy = +7 select this case.
        if (
                (((borderLeftX[track][segment]) - currXpos) * (Math.cos(Math.toRadians(hDir)))
                        + ((borderLeftY[track][segment]) - currYpos) * (Math.sin(Math.toRadians(hDir))))
                        < 0 &&
                        (((borderLeftX[track][segment + 1]) - currXpos) * (Math.cos(Math.toRadians(hDir)))
                                + ((borderLeftY[track][segment + 1]) - currYpos) * (Math.sin(Math.toRadians(hDir)))) > 0) {
            forward = true;

            // Offsets from the player to both ends of the segment, corner border in row 1 and
            // inner border in row 0.
            edgeX[1][0] = (borderRightX[track][segment] - (int) currXpos);
            edgeX[1][1] = (borderRightX[track][segment + 1] - (int) currXpos);
            edgeY[1][0] = (borderRightY[track][segment] - (int) currYpos);
            edgeY[1][1] = (borderRightY[track][segment + 1] - (int) currYpos);

            edgeX[0][0] = (borderLeftX[track][segment] - (int) currXpos);
            edgeX[0][1] = (borderLeftX[track][segment + 1] - (int) currXpos);
            edgeY[0][0] = (borderLeftY[track][segment] - (int) currYpos);
            edgeY[0][1] = (borderLeftY[track][segment + 1] - (int) currYpos);
        } else if (
                        (((borderLeftX[track][segment]) - currXpos) * (Math.cos(Math.toRadians(hDir)))
                + ((borderLeftY[track][segment]) - currYpos) * (Math.sin(Math.toRadians(hDir)))) > 0 &&
                                (((borderLeftX[track][segment - 1]) - currXpos) * (Math.cos(Math.toRadians(hDir)))
                                        + ((borderLeftY[track][segment - 1]) - currYpos) * (Math.sin(Math.toRadians(hDir)))) < 0) {
            // Point segment is already ahead and the one before is behind, so the player is
            // in the previous segment. The index and its neighbours step back by one before the
            // offsets are taken; segment must be at least 1.
            forward = true;
            segment = segment - 1;
            prevSegment = segment - 1;
            nextSegment = segment + 1;

            edgeX[1][0] = (borderRightX[track][segment] - (int) currXpos);
            edgeX[1][1] = (borderRightX[track][nextSegment] - (int) currXpos);
            edgeY[1][0] = (borderRightY[track][segment] - (int) currYpos);
            edgeY[1][1] = (borderRightY[track][nextSegment] - (int) currYpos);

            edgeX[0][0] = (borderLeftX[track][segment] - (int) currXpos);
            edgeX[0][1] = (borderLeftX[track][nextSegment] - (int) currXpos);
            edgeY[0][0] = (borderLeftY[track][segment] - (int) currYpos);
            edgeY[0][1] = (borderLeftY[track][nextSegment] - (int) currYpos);
        } else if (
                        ((borderRightX[track][segment] - currXpos) * (Math.cos(Math.toRadians(hDir)))
        + (borderRightY[track][segment] - currYpos) * (Math.sin(Math.toRadians(hDir)))) > 0 &&
                                (((borderRightX[track][segment + 1]) - currXpos) * (Math.cos(Math.toRadians(hDir)))
                                        + ((borderRightY[track][segment + 1]) - currYpos) * (Math.sin(Math.toRadians(hDir)))) < 0) {
            // A corner point ahead with the next one behind means the heading runs back along the
            // track. The ends go from segment + 1 to segment, and the rows swap: inner
            // in row 1, corner in row 0.
            forward = false;

            edgeX[1][0] = (borderLeftX[track][segment + 1] - (int) currXpos);
            edgeX[1][1] = (borderLeftX[track][segment] - (int) currXpos);
            edgeY[1][0] = (borderLeftY[track][segment + 1] - (int) currYpos);
            edgeY[1][1] = (borderLeftY[track][segment] - (int) currYpos);

            edgeX[0][0] = (borderRightX[track][segment + 1] - (int) currXpos);
            edgeX[0][1] = (borderRightX[track][segment] - (int) currXpos);
            edgeY[0][0] = (borderRightY[track][segment + 1] - (int) currYpos);
            edgeY[0][1] = (borderRightY[track][segment] - (int) currYpos);
        } else {
            // Any other case counts as reversed on the previous segment, from segment to
            // segment - 1, with the same swapped rows; segment must be at least 1.
            forward = false;

            edgeX[1][0] = (borderLeftX[track][segment] - (int) currXpos);
            edgeX[1][1] = (borderLeftX[track][segment - 1] - (int) currXpos);
            edgeY[1][0] = (borderLeftY[track][segment] - (int) currYpos);
            edgeY[1][1] = (borderLeftY[track][segment - 1] - (int) currYpos);

            edgeX[0][0] = (borderRightX[track][segment] - (int) currXpos);
            edgeX[0][1] = (borderRightX[track][segment - 1] - (int) currXpos);
            edgeY[0][0] = (borderRightY[track][segment] - (int) currYpos);
            edgeY[0][1] = (borderRightY[track][segment - 1] - (int) currYpos);
        }

        clockwise = forward;

        // Cars 0 to 4 get maxSpeed from 4.0 to 6.0 in steps of 0.5. maxSpeedatMax and
        // acceleration are then set to 0.23 for every car.
        if (Street.getInstance().selectedCar == 0) {
            maxSpeed = 4.0f;
            maxSpeedatMax = 0.08f;
            acceleration = 0.15f;
        }
        if (Street.getInstance().selectedCar == 1) {
            maxSpeedatMax = 0.11f;
            acceleration = 0.20f;
            maxSpeed = 4.5f;
        }
        if (Street.getInstance().selectedCar == 2) {
            maxSpeed = 5.0f;
            maxSpeedatMax = 0.14f;
            acceleration = 0.08f;
        }
        if (Street.getInstance().selectedCar == 3) {
            maxSpeed = 5.5f;
            maxSpeedatMax = 0.14f;
            acceleration = 0.08f;
        }
        if (Street.getInstance().selectedCar == 4) {
            maxSpeed = 6.0f;
            maxSpeedatMax = 0.14f;
            acceleration = 0.08f;
        }

        maxSpeedatMax = 0.23f;
        acceleration = 0.23f;

        driftFactor = 1;
        // carTransform first receives the rival's transform, then the second opponent's, which it
        // keeps.
        ghost.getTransform(carTransform);
        rival.getTransform(carTransform);


        // In a race only one opponent stays visible. Level mode calls placeRival(1) and hides
        // ghost; other races call placeGhost(1) and hide rival. Outside a race both
        // are hidden.
        if (Street.getInstance().raceMode) {
            if (Street.getInstance().levelMode) {
                placeRival(1);
                ghost.setRenderingEnable(false);
            } else {
                placeGhost(1);
                rival.setRenderingEnable(false);
            }
        } else {
            ghost.setRenderingEnable(false);

            rival.setRenderingEnable(false);

        }

        // The cast keeps only the low 32 bits of the millisecond clock.
        lastHitTime = (int) System.currentTimeMillis();

    }


    /*
     * Places two car groups in an M3G scene and turns each about the Z axis to face a neighbouring
     * point on its path. Each placement resets the group's matrix to carTransform, sets a
     * translation and a fixed -90 degree Z orientation, then reads the translation back. It computes
     * the cosine and sine of the angle from a direction vector to the next point (or the previous one
     * when clockwise is false) and post-multiplies a Z rotation built from them. Both placements write
     * the scratch fields turnCos, turnSin and turnNorm, so those hold only the last placement's
     * values.
     */
    private void placeGhost(int i) {
      // setTransform replaces only the generic matrix component of the group, so the later
      // post-multiplied rotation lands inside carTransform while translation and orientation
      // stay separate components.
      this.ghost.setTransform(this.carTransform);
      this.ghostPrevDirX = 0.0F;
      this.ghostPrevDirY = 1.0F;
      this.ghostPoint = this.ghostPathX[this.track].length - 1 - 0 - 3 * i;
      this.ghostPoint = 0;
      // Race modes 1, 2 and 3 start at point 0 with next index 1 and previous index 0; other modes
      // keep the earlier next and previous indices.
      if (Street.getInstance().trackToLoad == 1)
      {
        this.ghostPoint = 0;
        this.ghostNext = (this.ghostPoint + 1);
        this.ghostPrev = this.ghostPoint;
      }
      if (Street.getInstance().trackToLoad == 2)
      {
        this.ghostPoint = 0;
        this.ghostNext = (this.ghostPoint + 1);
        this.ghostPrev = this.ghostPoint;
      }
      if (Street.getInstance().trackToLoad == 3)
      {
        this.ghostPoint = 0;
        this.ghostNext = (this.ghostPoint + 1);
        this.ghostPrev = this.ghostPoint;
      }
      // Offsets the car 3.5 units at right angles to hDir; with hDir 0 the angle is 90
      // degrees, so the car lands at (currXpos, currYpos + 3.5).
      this.ghost.setTranslation(this.currXpos + (float)(3.5D * Math.cos(Math.toRadians(this.hDir + 90.0F))), this.currYpos + (float)(3.5D * Math.sin(Math.toRadians(this.hDir + 90.0F))), this.currZpos - this.horzOffset);
      this.ghost.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
      if (true == this.clockwise)
      {
        // Reads back the offset position, because the angle is measured from where the car
        // actually sits.
        this.ghost.getTranslation(this.ghostPos);
        // The square root of the product equals |dir| times the distance to the target; with dir
        // (0, 1) it is just the distance. A target equal to the position gives 0 and makes the
        // cosine and sine NaN.
        this.turnNorm = ((float)Math.sqrt((this.ghostPrevDirX * this.ghostPrevDirX + this.ghostPrevDirY * this.ghostPrevDirY) * ((this.ghostPathX[this.track][(this.ghostPoint + 1)] - this.ghostPos[0]) * (this.ghostPathX[this.track][(this.ghostPoint + 1)] - this.ghostPos[0]) + (this.ghostPathY[this.track][(this.ghostPoint + 1)] - this.ghostPos[1]) * (this.ghostPathY[this.track][(this.ghostPoint + 1)] - this.ghostPos[1]))));
        // Cosine is the dot product over turnNorm; sine is the 2D cross product dir x d,
        // positive when the target lies counterclockwise. Example: dir (0, 1), d (2, 0) gives
        // length 2, cosine 0, sine (0*0 - 2*1)/2 = -1, a -90 degree turn toward +X.
        this.turnCos = (((this.ghostPathX[this.track][(this.ghostPoint + 1)] - this.ghostPos[0]) * this.ghostPrevDirX + (this.ghostPathY[this.track][(this.ghostPoint + 1)] - this.ghostPos[1]) * this.ghostPrevDirY) / this.turnNorm);
        this.turnSin = ((this.ghostPrevDirX * (this.ghostPathY[this.track][(this.ghostPoint + 1)] - this.ghostPos[1]) - (this.ghostPathX[this.track][(this.ghostPoint + 1)] - this.ghostPos[0]) * this.ghostPrevDirY) / this.turnNorm);
        this.ghostNext = (this.ghostPoint + 1);
        // Keeps the vector to the target as the new direction so a later turn is measured from it.
        this.ghostPrevDirX = (this.ghostPathX[this.track][this.ghostNext] - this.ghostPos[0]);
        this.ghostPrevDirY = (this.ghostPathY[this.track][this.ghostNext] - this.ghostPos[1]);
      }
      else {
        this.ghost.getTranslation(this.ghostPos);
        // Uses point ghostPoint - 1, so this branch needs ghostPoint of at least 1.
        this.turnNorm = ((float)Math.sqrt((this.ghostPrevDirX * this.ghostPrevDirX + this.ghostPrevDirY * this.ghostPrevDirY) * ((this.ghostPathX[this.track][(this.ghostPoint - 1)] - this.ghostPos[0]) * (this.ghostPathX[this.track][(this.ghostPoint - 1)] - this.ghostPos[0]) + (this.ghostPathY[this.track][(this.ghostPoint - 1)] - this.ghostPos[1]) * (this.ghostPathY[this.track][(this.ghostPoint - 1)] - this.ghostPos[1]))));
        this.turnCos = (((this.ghostPathX[this.track][(this.ghostPoint - 1)] - this.ghostPos[0]) * this.ghostPrevDirX + (this.ghostPathY[this.track][(this.ghostPoint - 1)] - this.ghostPos[1]) * this.ghostPrevDirY) / this.turnNorm);
        this.turnSin = ((this.ghostPrevDirX * (this.ghostPathY[this.track][(this.ghostPoint - 1)] - this.ghostPos[1]) - (this.ghostPathX[this.track][(this.ghostPoint - 1)] - this.ghostPos[0]) * this.ghostPrevDirY) / this.turnNorm);
        this.ghostPrev = (this.ghostPoint - 1);
        this.ghostPrevDirX = (this.ghostPathX[this.track][this.ghostPrev] - this.ghostPos[0]);
        this.ghostPrevDirY = (this.ghostPathY[this.track][this.ghostPrev] - this.ghostPos[1]);
      }
      // rotate the group about Z so it faces the neighbouring path point
      for (int k = 0; k < 16; ++k) this.ghostMatrix[k] = 0.0F;
      // Rows (cos, -sin) and (sin, cos) rotate counterclockwise about Z by the computed angle; Z
      // and W stay identity.
      this.ghostMatrix[0] = this.turnCos;
      this.ghostMatrix[1] = (-this.turnSin);
      this.ghostMatrix[4] = this.turnSin;
      this.ghostMatrix[5] = this.turnCos;
      this.ghostMatrix[10] = 1.0F;
      this.ghostMatrix[15] = 1.0F;
      // getTransform returns the matrix component still holding carTransform, and postMultiply
      // appends the rotation on its right.
      this.ghost.getTransform(this.ghostTransform);
      this.ghostTurn.set(this.ghostMatrix);
      this.ghostTransform.postMultiply(this.ghostTurn);
      this.ghost.setTransform(this.ghostTransform);
      // Orientation is a separate component, so this stores the -90 degree Z orientation, not the
      // rotation now held in the matrix.
      this.ghost.getOrientation(this.orientation);
      this.ghostTurning = false;
    }

    private void placeRival(int i) {
      this.rival.setTransform(this.carTransform);
      this.rivalPrevDirX = 0.0F;
      this.rivalPrevDirY = 1.0F;
      // Slots sit three points apart counting back from the second-to-last point: with 20 points,
      // i = 0, 1, 2 give 18, 15, 12. The backward branch needs at least 3i + 3 points.
      this.rivalPoint = this.rivalPathX[this.track].length - 1 - 1 - 3 * i;
      // Unlike the main car, this one sits exactly on the grid point with no sideways offset.
      this.rival.setTranslation(this.rivalPathX[this.track][this.rivalPoint], this.rivalPathY[this.track][this.rivalPoint], this.currZpos - this.horzOffset);
      // Both neighbours are set first; the branch below reassigns the one for the current
      // direction.
      this.rivalNext = (this.rivalPoint + 1);
      this.rivalPrev = (this.rivalPoint - 1);
      this.rival.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
      if (true == this.clockwise)
      {
        this.rival.getTranslation(this.rivalPos);
        // Because the group sits on the point, d is just the segment from this grid point to its
        // neighbour.
        this.turnNorm = ((float)Math.sqrt((this.rivalPrevDirX * this.rivalPrevDirX + this.rivalPrevDirY * this.rivalPrevDirY) * ((this.rivalPathX[this.track][(this.rivalPoint + 1)] - this.rivalPos[0]) * (this.rivalPathX[this.track][(this.rivalPoint + 1)] - this.rivalPos[0]) + (this.rivalPathY[this.track][(this.rivalPoint + 1)] - this.rivalPos[1]) * (this.rivalPathY[this.track][(this.rivalPoint + 1)] - this.rivalPos[1]))));
        this.turnCos = (((this.rivalPathX[this.track][(this.rivalPoint + 1)] - this.rivalPos[0]) * this.rivalPrevDirX + (this.rivalPathY[this.track][(this.rivalPoint + 1)] - this.rivalPos[1]) * this.rivalPrevDirY) / this.turnNorm);
        this.turnSin = ((this.rivalPrevDirX * (this.rivalPathY[this.track][(this.rivalPoint + 1)] - this.rivalPos[1]) - (this.rivalPathX[this.track][(this.rivalPoint + 1)] - this.rivalPos[0]) * this.rivalPrevDirY) / this.turnNorm);
        this.rivalNext = (this.rivalPoint + 1);
        this.rivalPrevDirX = (this.rivalPathX[this.track][this.rivalNext] - this.rivalPos[0]);
        this.rivalPrevDirY = (this.rivalPathY[this.track][this.rivalNext] - this.rivalPos[1]);
      }
      else {
        this.rival.getTranslation(this.rivalPos);
        this.turnNorm = ((float)Math.sqrt((this.rivalPrevDirX * this.rivalPrevDirX + this.rivalPrevDirY * this.rivalPrevDirY) * ((this.rivalPathX[this.track][(this.rivalPoint - 1)] - this.rivalPos[0]) * (this.rivalPathX[this.track][(this.rivalPoint - 1)] - this.rivalPos[0]) + (this.rivalPathY[this.track][(this.rivalPoint - 1)] - this.rivalPos[1]) * (this.rivalPathY[this.track][(this.rivalPoint - 1)] - this.rivalPos[1]))));
        this.turnCos = (((this.rivalPathX[this.track][(this.rivalPoint - 1)] - this.rivalPos[0]) * this.rivalPrevDirX + (this.rivalPathY[this.track][(this.rivalPoint - 1)] - this.rivalPos[1]) * this.rivalPrevDirY) / this.turnNorm);
        this.turnSin = ((this.rivalPrevDirX * (this.rivalPathY[this.track][(this.rivalPoint - 1)] - this.rivalPos[1]) - (this.rivalPathX[this.track][(this.rivalPoint - 1)] - this.rivalPos[0]) * this.rivalPrevDirY) / this.turnNorm);
        this.rivalPrev = (this.rivalPoint - 1);
        this.rivalPrevDirX = (this.rivalPathX[this.track][this.rivalPrev] - this.rivalPos[0]);
        this.rivalPrevDirY = (this.rivalPathY[this.track][this.rivalPrev] - this.rivalPos[1]);
      }
      // rotate the group about Z so it faces the neighbouring path point
      for (int k = 0; k < 16; ++k) this.rivalMatrix[k] = 0.0F;
      // Same counterclockwise Z rotation layout as the main car's matrix.
      this.rivalMatrix[0] = this.turnCos;
      this.rivalMatrix[1] = (-this.turnSin);
      this.rivalMatrix[4] = this.turnSin;
      this.rivalMatrix[5] = this.turnCos;
      this.rivalMatrix[10] = 1.0F;
      this.rivalMatrix[15] = 1.0F;
      this.rival.getTransform(this.rivalTransform);
      this.rivalTurn.set(this.rivalMatrix);
      this.rivalTransform.postMultiply(this.rivalTurn);
      this.rival.setTransform(this.rivalTransform);
      // Stores the fixed orientation component and clears this car's dirty flag.
      this.rival.getOrientation(this.altOrientation);
      this.rivalTurning = false;
    }


    /*
     * Runs one frame of a 3D racing game per paint call. It moves the player's car through a track
     * made of left and right border polylines, drives a ghost opponent or a lap-mode rival along
     * waypoint paths, and resolves car-to-car and car-to-wall contacts. It then updates speed,
     * steering, body lean and the chase camera, renders the M3G world, and draws the HUD, start
     * lights, menus and result box on top. All state sits in fields that persist between frames, so
     * each block reads what earlier blocks of this or the previous frame wrote, and block order
     * matters. Race mode comes from flags on the Street instance, and results go into SaveManager
     * settings.
     */
    /**
     * Called with the screen Graphics once per frame; it simulates one step, then draws. Movement
     * works by probing: the car is moved one step to test the walls, that step is always taken
     * back, and the real move is made later in the driving block. Reordering these blocks changes
     * where collisions are tested.
     */
    protected final void paint(Graphics graphics) {
        // The camera pulls back with speed. With cameraZoom 0 and speed 4 the distance is 5.5 * (1
        // + 0.2) = 6.6 units.
        if (!cameraLocked) {
            cameraDistance = (5.5F + cameraZoom) * (1.0F + speed / 20.0F);
        } else {
            cameraDistance = 0.0F;
        }
        // In career mode the camera is placed right away; other modes rely on the placements made
        // later in the frame.
        if (Street.getInstance().arcadeMode) {
            camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                    currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
        }
        // Finish-line checks for the ghost car and the player
        if (!raceFinished) {
            // Refresh the cached opponent positions from their scene nodes before any finish test
            // or path step reads them.
            ghost.getTranslation(ghostPos);
            rival.getTranslation(rivalPos);
            if (Street.getInstance().arcadeMode) {
                // The finish is a circle of radius 30 around a fixed point: the squared distance
                // must be under 900. The ghost needs two arrivals, and the first only raises
                // ghostFinishCount.
                if ((ghostPos[0] - 232.0F) * (ghostPos[0] - 232.0F) + (ghostPos[1] - -1252.0F) * (ghostPos[1] - -1252.0F) < 900.0F) {
                    if (ghostFinishCount < 1) {
                        ghostFinishCount++;
                    } else {
                        ghostSpeed = 0.0F;
                        ghostFinished = true;
                        // A ghost that finishes takes away a pending win, or failing that a
                        // pending second place.
                        if (playerWins) {
                            playerWins = false;
                        } else if (playerSecond) {
                            playerSecond = false;
                        }
                    }
                }
                // Same radius-30 test for the player. With lapsDone below 1 the crossing closes a
                // lap and opens the next; otherwise it closes the last lap and ends the race.
                if ((currXpos - 232.0F) * (currXpos - 232.0F) + (currYpos - -1252.0F) * (currYpos - -1252.0F) < 900.0F) {
                    if (lapsDone < 1) {
                        // Lap length is the race clock since the lap began. bestLap keeps the
                        // smaller value, except that it is overwritten when lapsDone is exactly 1.
                        // Example: raceTime 65000 and lapStart 0 give lastLap 65000.
                        lastLap = raceTime - lapStart;
                        if (lapsDone != 1) {
                            if (lastLap < bestLap) {
                                bestLap = lastLap;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        // The next lap is timed from the current race time.
                        lapStart = raceTime;
                        lapsDone++;
                    } else {
                        lastLap = raceTime - lapStart;
                        if (lapsDone != 1) {
                            if (lastLap < bestLap) {
                                bestLap = lastLap;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        // Ending the race. lapRecorded keeps the best-lap digits refreshed after
                        // the clock stops, and clearing racing halts the clock, the opponents and
                        // the boost decay.
                        lapRecorded = true;
                        racing = false;
                        raceFinished = true;
                    }
                }
            } else if (Street.getInstance().levelMode) {
                // Lap mode has one finish point per track and no ghost check; a track other than
                // 0, 1 or 2 has no finish point here.
                if (track == 0 && (currXpos - 232.0F) * (currXpos - 232.0F) + (currYpos - -1736.0F) * (currYpos - -1736.0F) < 900.0F) {
                    if (lapsDone < 1) {
                        lastLap = raceTime - lapStart;
                        if (lapsDone != 1) {
                            if (lastLap < bestLap) {
                                bestLap = lastLap;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        lapsDone++;
                    } else {
                        lastLap = raceTime - lapStart;
                        if (lapsDone != 1) {
                            if (lastLap < bestLap) {
                                bestLap = lastLap;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        lapRecorded = true;
                        racing = false;
                        raceFinished = true;
                    }
                }
                if (track == 1 && (currXpos - 846.0F) * (currXpos - 846.0F) + (currYpos - -1406.0F) * (currYpos - -1406.0F) < 900.0F) {
                    if (lapsDone < 1) {
                        lastLap = raceTime - lapStart;
                        if (lapsDone != 1) {
                            if (lastLap < bestLap) {
                                bestLap = lastLap;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        lapsDone++;
                    } else {
                        lastLap = raceTime - lapStart;
                        if (lapsDone != 1) {
                            if (lastLap < bestLap) {
                                bestLap = lastLap;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        lapRecorded = true;
                        racing = false;
                        raceFinished = true;
                    }
                }
                if (track == 2 && (currXpos - 948.0F) * (currXpos - 948.0F) + (currYpos - -1416.0F) * (currYpos - -1416.0F) < 900.0F) {
                    if (lapsDone < 1) {
                        lastLap = raceTime - lapStart;
                        if (lapsDone != 1) {
                            if (lastLap < bestLap) {
                                bestLap = lastLap;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        lapsDone++;
                    } else {
                        lastLap = raceTime - lapStart;
                        if (lapsDone != 1) {
                            if (lastLap < bestLap) {
                                bestLap = lastLap;
                            }
                        } else {
                            bestLap = raceTime - lapStart;
                        }
                        lapStart = raceTime;
                        lapRecorded = true;
                        racing = false;
                        raceFinished = true;
                    }
                }
            } else {
                // Default mode: each of tracks 0..2 has its own finish point, shared by the ghost
                // and player tests.
                if (track == 0) {
                    if ((ghostPos[0] - -1531.0F) * (ghostPos[0] - -1531.0F) + (ghostPos[1] - 1571.0F) * (ghostPos[1] - 1571.0F) < 900.0F) {
                        if (ghostFinishCount < 1) {
                            ghostFinishCount++;
                        } else {
                            ghostSpeed = 0.0F;
                            ghostFinished = true;
                            if (playerWins) {
                                playerWins = false;
                            } else if (playerSecond) {
                                playerSecond = false;
                            }
                        }
                    }
                    if ((currXpos - -1531.0F) * (currXpos - -1531.0F) + (currYpos - 1571.0F) * (currYpos - 1571.0F) < 900.0F) {
                        if (lapsDone < 1) {
                            lastLap = raceTime - lapStart;
                            if (lapsDone != 1) {
                                if (lastLap < bestLap) {
                                    bestLap = lastLap;
                                }
                            } else {
                                bestLap = raceTime - lapStart;
                            }
                            lapStart = raceTime;
                            lapsDone++;
                        } else {
                            lastLap = raceTime - lapStart;
                            if (lapsDone != 1) {
                                if (lastLap < bestLap) {
                                    bestLap = lastLap;
                                }
                            } else {
                                bestLap = raceTime - lapStart;
                            }
                            lapStart = raceTime;
                            lapRecorded = true;
                            racing = false;
                            raceFinished = true;
                        }
                    }
                }
                if (track == 1) {
                    if ((ghostPos[0] - -1139.0F) * (ghostPos[0] - -1139.0F) + (ghostPos[1] - 1513.0F) * (ghostPos[1] - 1513.0F) < 900.0F) {
                        if (ghostFinishCount < 1) {
                            ghostFinishCount++;
                        } else {
                            ghostSpeed = 0.0F;
                            ghostFinished = true;
                            if (playerWins) {
                                playerWins = false;
                            } else if (playerSecond) {
                                playerSecond = false;
                            }
                        }
                    }
                    if ((currXpos - -1139.0F) * (currXpos - -1139.0F) + (currYpos - 1513.0F) * (currYpos - 1513.0F) < 900.0F) {
                        if (lapsDone < 1) {
                            lastLap = raceTime - lapStart;
                            if (lapsDone != 1) {
                                if (lastLap < bestLap) {
                                    bestLap = lastLap;
                                }
                            } else {
                                bestLap = raceTime - lapStart;
                            }
                            lapStart = raceTime;
                            lapsDone++;
                        } else {
                            lastLap = raceTime - lapStart;
                            if (lapsDone != 1) {
                                if (lastLap < bestLap) {
                                    bestLap = lastLap;
                                }
                            } else {
                                bestLap = raceTime - lapStart;
                            }
                            lapStart = raceTime;
                            lapRecorded = true;
                            racing = false;
                            raceFinished = true;
                        }
                    }
                }
                if (track == 2) {
                    if ((ghostPos[0] - -768.0F) * (ghostPos[0] - -768.0F) + (ghostPos[1] - 1962.0F) * (ghostPos[1] - 1962.0F) < 900.0F) {
                        if (ghostFinishCount < 1) {
                            ghostFinishCount++;
                        } else {
                            ghostSpeed = 0.0F;
                            ghostFinished = true;
                            if (playerWins) {
                                playerWins = false;
                            } else if (playerSecond) {
                                playerSecond = false;
                            }
                        }
                    }
                    if ((currXpos - -768.0F) * (currXpos - -768.0F) + (currYpos - 1962.0F) * (currYpos - 1962.0F) < 900.0F) {
                        if (lapsDone < 1) {
                            lastLap = raceTime - lapStart;
                            if (lapsDone != 1) {
                                if (lastLap < bestLap) {
                                    bestLap = lastLap;
                                }
                            } else {
                                bestLap = raceTime - lapStart;
                            }
                            lapStart = raceTime;
                            lapsDone++;
                        } else {
                            lastLap = raceTime - lapStart;
                            if (lapsDone != 1) {
                                if (lastLap < bestLap) {
                                    bestLap = lastLap;
                                }
                            } else {
                                bestLap = raceTime - lapStart;
                            }
                            lapStart = raceTime;
                            lapRecorded = true;
                            racing = false;
                            raceFinished = true;
                        }
                    }
                }
            }
        }
        // Runs every frame after the finish. Only raceStage 0 shows the car mesh, frees the
        // camera and saves results.
        if (raceFinished) {
            if (raceStage == 0) {
                cameraLocked = false;
                cameraDistance = (5.0F + cameraZoom) * (1.0F + speed / 20.0F);
                playerCarMesh.setRenderingEnable(true);
                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                // Results are stored only while Street's raceMode flag is set. Outside career mode,
                // a lap-mode finish clears slot 8 and a win stores 1 in slot 14 and track + 1 in
                // slot 13. In career mode a win sets slot settings[13] + 3 to 1 for values 1..3,
                // copies slot 13 into slot 7 when below 3, and sets slot 8.
                if (Street.getInstance().raceMode) {
                    if (!Street.getInstance().arcadeMode) {
                        if (Street.getInstance().levelMode) {
                            SaveManager.getInstance().settings[8] = 0;
                        } else if (playerWins) {
                            SaveManager.getInstance().settings[14] = 1;
                            SaveManager.getInstance().settings[13] = (byte) (track + 1);
                        }
                    } else if (playerWins) {
                        SaveManager.getInstance().settings[14] = 0;
                        if (SaveManager.getInstance().settings[13] == 3) {
                            SaveManager.getInstance().settings[6] = 1;
                        }
                        if (SaveManager.getInstance().settings[13] == 2) {
                            SaveManager.getInstance().settings[5] = 1;
                        }
                        if (SaveManager.getInstance().settings[13] == 1) {
                            SaveManager.getInstance().settings[4] = 1;
                        }
                        if (SaveManager.getInstance().settings[13] < 3) {
                            SaveManager.getInstance().settings[7] = SaveManager.getInstance().settings[13];
                        }
                        SaveManager.getInstance().settings[8] = 1;
                    }
                    // Write the changed settings once, on the first finished frame.
                    SaveManager.getInstance().saveSettings();
                }
            }
            raceStage++;
            // Braking stays forced on every frame after the finish.
            braking = true;
        }
        // cosTh and sinTh, which include this frame's steering, drive the probe and the contact
        // back-offs. cosThH and sinThH, the heading alone, drive the wrong-way test, wall
        // alignment and contact pushes.
        cosTh = Math.cos(Math.toRadians(hDir + steerAngle));
        sinTh = Math.sin(Math.toRadians(hDir + steerAngle));
        cosThH = Math.cos(Math.toRadians(hDir));
        sinThH = Math.sin(Math.toRadians(hDir));
        nearestLeft = 1000;
        nearestRight = 1000;
        int count = 0;
        // Probe step: move one full step so the wall test sees where the car would end up. The
        // collision and no-collision paths both subtract this same step again; a knock-out takes
        // it back itself before it zeroes speed.
        currXpos += (float) (speed * cosTh);
        currYpos += (float) (speed * sinTh);
        // Driving direction relative to the track
        if (clockwise) {
            // Dot product of the left border's current segment direction with the heading.
            // Negative means driving toward lower segment indices. A clockwise race treats that as
            // wrong way; otherwise the meaning flips, so driving toward higher indices is wrong
            // way.
            if ((borderLeftX[track][nextSegment] - borderLeftX[track][segment]) * cosThH
                    + (borderLeftY[track][nextSegment] - borderLeftY[track][segment]) * sinThH < 0.0) {
                forward = false;
                wrongWay = true;
            } else {
                forward = true;
                wrongWay = false;
            }
        } else if ((borderLeftX[track][nextSegment] - borderLeftX[track][segment]) * cosThH
                + (borderLeftY[track][nextSegment] - borderLeftY[track][segment]) * sinThH < 0.0) {
            forward = false;
            wrongWay = false;
        } else {
            forward = true;
            wrongWay = true;
        }
        // Advance the current track segment when its boundary is crossed
        if (clockwise) {
            // Segments advance by the sign of the cross product of (car - right gate point) with
            // (left gate point - right gate point), which flips when the car crosses the gate
            // line. Clockwise forward tests the gate at nextSegment; the other cases test the gate
            // at segment. Indices wrap at both ends.
            if (forward) {
                int cross;
                // Example: right gate point (0,0), left gate point (0,10) and car (3,5) give 3 *
                // 10 - 5 * 0 = 30, which is at least 0, so the segment advances.
                if ((cross = (int) ((currXpos - borderRightX[track][nextSegment]) * (borderLeftY[track][nextSegment] - borderRightY[track][nextSegment])
                        - (currYpos - borderRightY[track][nextSegment]) * (borderLeftX[track][nextSegment] - borderRightX[track][nextSegment]))) >= 0) {
                    if (segment == borderRightX[track].length - 1) {
                        segment = 0;
                    } else {
                        segment++;
                    }
                }
            } else {
                int cross;
                if ((cross = (int) ((currXpos - borderRightX[track][segment]) * (borderLeftY[track][segment] - borderRightY[track][segment])
                        - (currYpos - borderRightY[track][segment]) * (borderLeftX[track][segment] - borderRightX[track][segment]))) <= 0) {
                    if (segment == 0) {
                        segment = borderRightX[track].length - 1;
                    } else {
                        segment--;
                    }
                }
            }
        } else if (!forward) {
            int cross;
            if ((cross = (int) ((currXpos - borderRightX[track][segment]) * (borderLeftY[track][segment] - borderRightY[track][segment])
                    - (currYpos - borderRightY[track][segment]) * (borderLeftX[track][segment] - borderRightX[track][segment]))) <= 0) {
                if (segment == 0) {
                    segment = borderRightX[track].length - 1;
                } else {
                    segment--;
                }
            }
        } else {
            int cross;
            if ((cross = (int) ((currXpos - borderRightX[track][segment]) * (borderLeftY[track][segment] - borderRightY[track][segment])
                    - (currYpos - borderRightY[track][segment]) * (borderLeftX[track][segment] - borderRightX[track][segment]))) >= 0) {
                if (segment == borderRightX[track].length - 1) {
                    segment = 0;
                } else {
                    segment++;
                }
            }
        }
        // Neighbours wrap. With 40 border points, segment 0 has prev 39 and next 1, and segment 39
        // has next 0 and prev 38. A track therefore needs at least 2 border points.
        if (segment == 0) {
            nextSegment = 1;
            prevSegment = borderRightX[track].length - 1;
        } else if (segment == borderRightX[track].length - 1) {
            nextSegment = 0;
            prevSegment = borderRightX[track].length - 2;
        } else {
            nextSegment = segment + 1;
            prevSegment = segment - 1;
        }
        // Track edges relative to the car
        if (clockwise) {
            // Endpoints are taken relative to the truncated car position. Which border pair is
            // used, and in which order, depends on race direction and forward, so the same sign
            // rule applies to rightSide and leftSide in every case.
            if (forward) {
                edgeX[1][0] = borderRightX[track][segment] - (int) currXpos;
                edgeX[1][1] = borderRightX[track][nextSegment] - (int) currXpos;
                edgeY[1][0] = borderRightY[track][segment] - (int) currYpos;
                edgeY[1][1] = borderRightY[track][nextSegment] - (int) currYpos;
                edgeX[0][0] = borderLeftX[track][segment] - (int) currXpos;
                edgeX[0][1] = borderLeftX[track][nextSegment] - (int) currXpos;
                edgeY[0][0] = borderLeftY[track][segment] - (int) currYpos;
                edgeY[0][1] = borderLeftY[track][nextSegment] - (int) currYpos;
            } else {
                edgeX[1][0] = borderLeftX[track][nextSegment] - (int) currXpos;
                edgeX[1][1] = borderLeftX[track][segment] - (int) currXpos;
                edgeY[1][0] = borderLeftY[track][nextSegment] - (int) currYpos;
                edgeY[1][1] = borderLeftY[track][segment] - (int) currYpos;
                edgeX[0][0] = borderRightX[track][nextSegment] - (int) currXpos;
                edgeX[0][1] = borderRightX[track][segment] - (int) currXpos;
                edgeY[0][0] = borderRightY[track][nextSegment] - (int) currYpos;
                edgeY[0][1] = borderRightY[track][segment] - (int) currYpos;
            }
        } else if (!forward) {
            edgeX[1][1] = borderLeftX[track][segment] - (int) currXpos;
            edgeX[1][0] = borderLeftX[track][nextSegment] - (int) currXpos;
            edgeY[1][1] = borderLeftY[track][segment] - (int) currYpos;
            edgeY[1][0] = borderLeftY[track][nextSegment] - (int) currYpos;
            edgeX[0][1] = borderRightX[track][segment] - (int) currXpos;
            edgeX[0][0] = borderRightX[track][nextSegment] - (int) currXpos;
            edgeY[0][1] = borderRightY[track][segment] - (int) currYpos;
            edgeY[0][0] = borderRightY[track][nextSegment] - (int) currYpos;
        } else {
            edgeX[1][0] = borderRightX[track][prevSegment] - (int) currXpos;
            edgeX[1][1] = borderRightX[track][segment] - (int) currXpos;
            edgeY[1][0] = borderRightY[track][prevSegment] - (int) currYpos;
            edgeY[1][1] = borderRightY[track][segment] - (int) currYpos;
            edgeX[0][0] = borderLeftX[track][prevSegment] - (int) currXpos;
            edgeX[0][1] = borderLeftX[track][segment] - (int) currXpos;
            edgeY[0][0] = borderLeftY[track][prevSegment] - (int) currYpos;
            edgeY[0][1] = borderLeftY[track][segment] - (int) currYpos;
        }
        // Opponent movement and car-to-car contact run only while Street's raceMode flag is set.
        if (Street.getInstance().raceMode) {
            // Ghost car follows its path
            if (racing && !ghostFinished && !Street.getInstance().levelMode) {
                // The ghost moves only while racing, not finished and outside lap mode. It gains
                // ghostAcceleration per frame up to ghostMaxSpeed, but is held at 2 inside a
                // curve.
                if (ghostSpeed < ghostMaxSpeed) {
                    ghostSpeed += ghostAcceleration;
                }
                if (ghostTurning) {
                    ghostSpeed = 2.0F;
                }
                ghostTravelled += ghostSpeed;
                // Straight travel toward the next waypoint. A nonzero curve entry for that
                // waypoint switches to curve mode instead.
                if (!ghostTurning) {
                    if (clockwise) {
                        if (ghostCurveSteps[track][ghostNext] == 0) {
                            ghostDistance = (int) Math.sqrt((ghostPathX[track][ghostNext] - ghostPos[0]) * (ghostPathX[track][ghostNext] - ghostPos[0])
                                    + (ghostPathY[track][ghostNext] - ghostPos[1]) * (ghostPathY[track][ghostNext] - ghostPos[1]));
                            // Step ghostSpeed units toward the waypoint; once it is closer than
                            // one step, snap onto it and advance the cursor. Example with 12
                            // waypoints: point 10 becomes 11 with next 0, and point 11 becomes 0
                            // while next goes from 0 to 1.
                            if (ghostDistance >= ghostSpeed) {
                                ghostPos[0] = ghostPos[0] + (ghostPathX[track][ghostNext] - ghostPos[0]) * ghostSpeed / ghostDistance;
                                ghostPos[1] = ghostPos[1] + (ghostPathY[track][ghostNext] - ghostPos[1]) * ghostSpeed / ghostDistance;
                                ghost.setTranslation(ghostPos[0], ghostPos[1], currZpos - horzOffset);
                            } else {
                                ghostPos[0] = ghostPathX[track][ghostNext];
                                ghostPos[1] = ghostPathY[track][ghostNext];
                                ghost.setTranslation(ghostPos[0], ghostPos[1], currZpos - horzOffset);
                                if (ghostPoint < ghostPathX[track].length - 2) {
                                    ghostPoint++;
                                    ghostNext++;
                                } else if (ghostPoint == ghostPathX[track].length - 2) {
                                    ghostPoint = ghostPathX[track].length - 1;
                                    ghostNext = 0;
                                } else {
                                    ghostPoint = 0;
                                    ghostNext++;
                                }
                            }
                        } else {
                            // Start a curve from the current waypoint to the one two ahead,
                            // wrapping, passing the corner waypoint. It takes distance / 2 frames
                            // at the fixed curve speed. Example: a 30-unit chord gives 15 steps,
                            // which is stored back into the curve entry.
                            ghostTurning = true;
                            ghostCurveStep = 1;
                            if (ghostPoint < ghostPathX[track].length - 2) {
                                ghostCurveEnd = ghostPoint + 2;
                            } else if (ghostPoint == ghostPathX[track].length - 2) {
                                ghostCurveEnd = 0;
                            } else {
                                ghostCurveEnd = 1;
                            }
                            if (ghostTurning) {
                                ghostSpeed = 2.0F;
                            }
                            ghostDistance = (int) Math.sqrt((ghostPathX[track][ghostCurveEnd] - ghostPathX[track][ghostPoint]) * (ghostPathX[track][ghostCurveEnd] - ghostPathX[track][ghostPoint])
                                    + (ghostPathY[track][ghostCurveEnd] - ghostPathY[track][ghostPoint]) * (ghostPathY[track][ghostCurveEnd] - ghostPathY[track][ghostPoint]));
                            if (ghostSpeed != 0.0F) {
                                ghostCurveSteps[track][ghostNext] = (int) (ghostDistance / ghostSpeed);
                            }
                        }
                    } else if (ghostCurveSteps[track][ghostPrev] == 0) {
                        // Straight travel in reverse order, heading for ghostPrev and wrapping the
                        // cursor downward. Example with 12 waypoints: point 1 becomes 0 with prev
                        // 11.
                        ghostDistance = (int) Math.sqrt((ghostPathX[track][ghostPrev] - ghostPos[0]) * (ghostPathX[track][ghostPrev] - ghostPos[0])
                                + (ghostPathY[track][ghostPrev] - ghostPos[1]) * (ghostPathY[track][ghostPrev] - ghostPos[1]));
                        if (ghostDistance >= ghostSpeed) {
                            ghostPos[0] = ghostPos[0] + (ghostPathX[track][ghostPrev] - ghostPos[0]) * ghostSpeed / ghostDistance;
                            ghostPos[1] = ghostPos[1] + (ghostPathY[track][ghostPrev] - ghostPos[1]) * ghostSpeed / ghostDistance;
                            ghost.setTranslation(ghostPos[0], ghostPos[1], currZpos - horzOffset);
                        } else {
                            ghostPos[0] = ghostPathX[track][ghostPrev];
                            ghostPos[1] = ghostPathY[track][ghostPrev];
                            ghost.setTranslation(ghostPos[0], ghostPos[1], currZpos - horzOffset);
                            if (ghostPoint > 1) {
                                ghostPoint--;
                                ghostPrev--;
                            } else if (ghostPoint == 1) {
                                ghostPoint = 0;
                                ghostPrev = ghostPathX[track].length - 1;
                            } else {
                                ghostPoint = ghostPathX[track].length - 1;
                                ghostPrev--;
                            }
                        }
                    } else {
                        // A reversed curve ends at the waypoint two behind: point 1 uses the last
                        // waypoint and point 0 the second-to-last.
                        ghostTurning = true;
                        ghostCurveStep = 1;
                        if (ghostPoint > 1) {
                            ghostCurveStart = ghostPoint - 2;
                        } else if (ghostPoint == 1) {
                            ghostCurveStart = ghostPathX[track].length - 1;
                        } else {
                            ghostCurveStart = ghostPathX[track].length - 2;
                        }
                        if (ghostTurning) {
                            ghostSpeed = 2.0F;
                        }
                        ghostDistance = (int) Math.sqrt((ghostPathX[track][ghostCurveStart] - ghostPathX[track][ghostPoint]) * (ghostPathX[track][ghostCurveStart] - ghostPathX[track][ghostPoint])
                                + (ghostPathY[track][ghostCurveStart] - ghostPathY[track][ghostPoint]) * (ghostPathY[track][ghostCurveStart] - ghostPathY[track][ghostPoint]));
                        if (ghostSpeed != 0.0F) {
                            ghostCurveSteps[track][ghostPrev] = (int) (ghostDistance / ghostSpeed);
                        }
                    }
                }
                // Curve step. Aim at the corner waypoint plus step / steps of the corner-to-end
                // vector, so the aim point slides from the corner toward the curve end and the
                // path bends smoothly. The model is turned by the angle between the old and new
                // direction and moved ghostSpeed along the normalised new direction.
                if (ghostTurning && clockwise) {
                    // From the second step on, the previous direction is last frame's aim. On the
                    // first step it is the direction set when the last curve or contact ended,
                    // which the model still faces.
                    if (ghostCurveStep != 1) {
                        ghostPrevDirX = ghostDirX;
                        ghostPrevDirY = ghostDirY;
                    }
                    ghostDirX = ghostPathX[track][ghostNext] - ghostPos[0] + (ghostPathX[track][ghostCurveEnd] - ghostPathX[track][ghostNext]) * ghostCurveStep / ghostCurveSteps[track][ghostNext];
                    ghostDirY = ghostPathY[track][ghostNext] - ghostPos[1] + (ghostPathY[track][ghostCurveEnd] - ghostPathY[track][ghostNext]) * ghostCurveStep / ghostCurveSteps[track][ghostNext];
                    // Build a rotation about Z in row-major order: cos and -sin in the first row,
                    // sin and cos in the second, and 1 on the rest of the diagonal. The other
                    // entries must be zeroed first because the buffer is shared across frames.
                    for (int index = 0; index < 16; index++) {
                        ghostMatrix[index] = 0.0F;
                    }
                    // The cosine and sine are the dot and cross products divided by the product of
                    // the lengths. Example: previous (1,0) and new (0,1) give cos 0 and sin 1, a
                    // 90-degree turn.
                    turnNorm = (float) Math.sqrt((ghostPrevDirX * ghostPrevDirX + ghostPrevDirY * ghostPrevDirY) * (ghostDirX * ghostDirX + ghostDirY * ghostDirY));
                    turnCos = (ghostDirX * ghostPrevDirX + ghostDirY * ghostPrevDirY) / turnNorm;
                    turnSin = (ghostPrevDirX * ghostDirY - ghostDirX * ghostPrevDirY) / turnNorm;
                    ghostMatrix[0] = turnCos;
                    ghostMatrix[1] = -turnSin;
                    ghostMatrix[4] = turnSin;
                    ghostMatrix[5] = turnCos;
                    ghostMatrix[10] = 1.0F;
                    ghostMatrix[15] = 1.0F;
                    // postMultiply adds the turn in the ghost's local frame on top of its current
                    // orientation, so only the change in direction is applied.
                    ghost.getTransform(ghostTransform);
                    ghostTurn.set(ghostMatrix);
                    ghostTransform.postMultiply(ghostTurn);
                    ghost.setTransform(ghostTransform);
                    ghostDirLength = (float) Math.sqrt(ghostDirX * ghostDirX + ghostDirY * ghostDirY);
                    ghostPos[0] += ghostDirX * ghostSpeed / ghostDirLength;
                    ghostPos[1] += ghostDirY * ghostSpeed / ghostDirLength;
                    ghost.setTranslation(ghostPos[0], ghostPos[1], currZpos - horzOffset);
                    // Curve done: jump the cursor two waypoints ahead with wrap. Example with 12
                    // waypoints: point 9 goes to 11 with next 0, point 10 to 0 with next 1, and
                    // point 11 to 1 with next 2.
                    if (ghostCurveStep < ghostCurveSteps[track][ghostNext]) {
                        ghostCurveStep++;
                    } else {
                        ghostTurning = false;
                        ghostPrevDirX = ghostDirX;
                        ghostPrevDirY = ghostDirY;
                        if (ghostPoint < ghostPathX[track].length - 3) {
                            ghostPoint += 2;
                            ghostNext += 2;
                        } else if (ghostPoint == ghostPathX[track].length - 3) {
                            ghostPoint = ghostPathX[track].length - 1;
                            ghostNext = 0;
                        } else if (ghostPoint == ghostPathX[track].length - 2) {
                            ghostPoint = 0;
                            ghostNext = 1;
                        } else {
                            ghostPoint = 1;
                            ghostNext = 2;
                        }
                        // Re-aim at the new next waypoint and turn the model to face it, leaving
                        // ghostPrevDir equal to the new facing.
                        ghostDirX = ghostPathX[track][ghostNext] - ghostPos[0];
                        ghostDirY = ghostPathY[track][ghostNext] - ghostPos[1];
                        for (int index = 0; index < 16; index++) {
                            ghostMatrix[index] = 0.0F;
                        }
                        turnNorm = (float) Math.sqrt((ghostPrevDirX * ghostPrevDirX + ghostPrevDirY * ghostPrevDirY) * (ghostDirX * ghostDirX + ghostDirY * ghostDirY));
                        turnCos = (ghostDirX * ghostPrevDirX + ghostDirY * ghostPrevDirY) / turnNorm;
                        turnSin = (ghostPrevDirX * ghostDirY - ghostDirX * ghostPrevDirY) / turnNorm;
                        ghostMatrix[0] = turnCos;
                        ghostMatrix[1] = -turnSin;
                        ghostMatrix[4] = turnSin;
                        ghostMatrix[5] = turnCos;
                        ghostMatrix[10] = 1.0F;
                        ghostMatrix[15] = 1.0F;
                        ghost.getTransform(ghostTransform);
                        ghostTurn.set(ghostMatrix);
                        ghostTransform.postMultiply(ghostTurn);
                        ghost.setTransform(ghostTransform);
                        ghostPrevDirX = ghostDirX;
                        ghostPrevDirY = ghostDirY;
                    }
                }
                // Reversed curve: the same scheme, aiming through ghostPrev toward
                // ghostCurveStart.
                if (ghostTurning && !clockwise) {
                    if (ghostCurveStep != 1) {
                        ghostPrevDirX = ghostDirX;
                        ghostPrevDirY = ghostDirY;
                    }
                    ghostDirX = ghostPathX[track][ghostPrev] - ghostPos[0] + (ghostPathX[track][ghostCurveStart] - ghostPathX[track][ghostPrev]) * ghostCurveStep / ghostCurveSteps[track][ghostPrev];
                    ghostDirY = ghostPathY[track][ghostPrev] - ghostPos[1] + (ghostPathY[track][ghostCurveStart] - ghostPathY[track][ghostPrev]) * ghostCurveStep / ghostCurveSteps[track][ghostPrev];
                    for (int index = 0; index < 16; index++) {
                        ghostMatrix[index] = 0.0F;
                    }
                    turnNorm = (float) Math.sqrt((ghostPrevDirX * ghostPrevDirX + ghostPrevDirY * ghostPrevDirY) * (ghostDirX * ghostDirX + ghostDirY * ghostDirY));
                    turnCos = (ghostDirX * ghostPrevDirX + ghostDirY * ghostPrevDirY) / turnNorm;
                    turnSin = (ghostPrevDirX * ghostDirY - ghostDirX * ghostPrevDirY) / turnNorm;
                    ghostMatrix[0] = turnCos;
                    ghostMatrix[1] = -turnSin;
                    ghostMatrix[4] = turnSin;
                    ghostMatrix[5] = turnCos;
                    ghostMatrix[10] = 1.0F;
                    ghostMatrix[15] = 1.0F;
                    ghost.getTransform(ghostTransform);
                    ghostTurn.set(ghostMatrix);
                    ghostTransform.postMultiply(ghostTurn);
                    ghost.setTransform(ghostTransform);
                    ghostDirLength = (float) Math.sqrt(ghostDirX * ghostDirX + ghostDirY * ghostDirY);
                    ghostPos[0] += ghostDirX * ghostSpeed / ghostDirLength;
                    ghostPos[1] += ghostDirY * ghostSpeed / ghostDirLength;
                    ghost.setTranslation(ghostPos[0], ghostPos[1], currZpos - horzOffset);
                    if (ghostCurveStep < ghostCurveSteps[track][ghostPrev]) {
                        ghostCurveStep++;
                    } else {
                        ghostTurning = false;
                        ghostPrevDirX = ghostDirX;
                        ghostPrevDirY = ghostDirY;
                        // Reversed curve done: move two waypoints back. Example with 12 waypoints:
                        // point 2 goes to 0 with prev 11, point 1 to 11 with prev 10, and point 0
                        // to 10 with prev 9.
                        if (ghostPoint > 2) {
                            ghostPoint -= 2;
                            ghostPrev -= 2;
                        } else if (ghostPoint == 2) {
                            ghostPoint = 0;
                            ghostPrev = ghostPathX[track].length - 1;
                        } else if (ghostPoint == 1) {
                            ghostPoint = ghostPathX[track].length - 1;
                            ghostPrev = ghostPathX[track].length - 2;
                        } else {
                            ghostPoint = ghostPathX[track].length - 2;
                            ghostPrev = ghostPathX[track].length - 3;
                        }
                        ghostDirX = ghostPathX[track][ghostPrev] - ghostPos[0];
                        ghostDirY = ghostPathY[track][ghostPrev] - ghostPos[1];
                        for (int index = 0; index < 16; index++) {
                            ghostMatrix[index] = 0.0F;
                        }
                        turnNorm = (float) Math.sqrt((ghostPrevDirX * ghostPrevDirX + ghostPrevDirY * ghostPrevDirY) * (ghostDirX * ghostDirX + ghostDirY * ghostDirY));
                        turnCos = (ghostDirX * ghostPrevDirX + ghostDirY * ghostPrevDirY) / turnNorm;
                        turnSin = (ghostPrevDirX * ghostDirY - ghostDirX * ghostPrevDirY) / turnNorm;
                        ghostMatrix[0] = turnCos;
                        ghostMatrix[1] = -turnSin;
                        ghostMatrix[4] = turnSin;
                        ghostMatrix[5] = turnCos;
                        ghostMatrix[10] = 1.0F;
                        ghostMatrix[15] = 1.0F;
                        ghost.getTransform(ghostTransform);
                        ghostTurn.set(ghostMatrix);
                        ghostTransform.postMultiply(ghostTurn);
                        ghost.setTransform(ghostTransform);
                        ghostPrevDirX = ghostDirX;
                        ghostPrevDirY = ghostDirY;
                    }
                }
            }
            // Lap-mode rival bookkeeping runs every frame, racing or not.
            if (Street.getInstance().levelMode) {
                // The rival is hidden while its cursor is below waypoint 3.
                if (rivalPoint < 3) {
                    rival.setRenderingEnable(false);
                }
                // Overtake test: project the player-to-rival offset on the rival's last facing;
                // negative means the rival has fallen behind. The pair must be over 20 units apart
                // (400 is 20 squared) and the rival past waypoint 3. placeRival gets (path
                // length - rivalPoint) / 3 + 1, so 60 waypoints at point 30 give 11; clockwise is
                // true during the call.
                if (rivalAhead) {
                    if ((rivalPos[0] - currXpos) * rivalPrevDirX + (rivalPos[1] - currYpos) * rivalPrevDirY < 0.0F
                            && (currXpos - rivalPos[0]) * (currXpos - rivalPos[0]) + (currYpos - rivalPos[1]) * (currYpos - rivalPos[1]) > 400.0F && rivalPoint >= 4) {
                        clockwise = true;
                        placeRival((rivalPathX[track].length - rivalPoint) / 3 + 1);
                        clockwise = false;
                        rivalAhead = false;
                        rivalTurning = false;
                    }
                } else if ((rivalPos[0] - currXpos) * rivalPrevDirX + (rivalPos[1] - currYpos) * rivalPrevDirY > 0.0F
                        && (currXpos - rivalPos[0]) * (currXpos - rivalPos[0]) + (currYpos - rivalPos[1]) * (currYpos - rivalPos[1]) > 400.0F && rivalPoint >= 4) {
                    // Opposite case: a rival that was behind is now in front along its facing, so
                    // it becomes ahead. placeRival is called with the same argument.
                    placeRival((rivalPathX[track].length - rivalPoint) / 3 + 1);
                    rivalAhead = true;
                    rivalTurning = false;
                }
                // Forced true only for the rival's step. The check after the rival block sets it
                // back to false.
                if (!rivalAhead) {
                    clockwise = true;
                }
            }
            // Rival car follows its path
            if (racing && !rivalStopped && Street.getInstance().levelMode) {
                // The rival follows the same straight-and-curve scheme as the ghost, but only in
                // lap mode, only while not stopped, and without the fixed curve speed.
                if (rivalSpeed < rivalMaxSpeed) {
                    rivalSpeed += rivalAcceleration;
                }
                rivalTravelled += rivalSpeed;
                if (!rivalTurning) {
                    if (clockwise) {
                        if (rivalCurveSteps[track][rivalNext] == 0) {
                            rivalDistance = (int) Math.sqrt((rivalPathX[track][rivalNext] - rivalPos[0]) * (rivalPathX[track][rivalNext] - rivalPos[0])
                                    + (rivalPathY[track][rivalNext] - rivalPos[1]) * (rivalPathY[track][rivalNext] - rivalPos[1]));
                            if (rivalDistance >= rivalSpeed) {
                                rivalPos[0] = rivalPos[0] + (rivalPathX[track][rivalNext] - rivalPos[0]) * rivalSpeed / rivalDistance;
                                rivalPos[1] = rivalPos[1] + (rivalPathY[track][rivalNext] - rivalPos[1]) * rivalSpeed / rivalDistance;
                                rival.setTranslation(rivalPos[0], rivalPos[1], currZpos - horzOffset);
                            } else {
                                rivalPos[0] = rivalPathX[track][rivalNext];
                                rivalPos[1] = rivalPathY[track][rivalNext];
                                rival.setTranslation(rivalPos[0], rivalPos[1], currZpos - horzOffset);
                                if (rivalPoint < rivalPathX[track].length - 2) {
                                    rivalPoint++;
                                    rivalNext++;
                                } else if (rivalPoint == rivalPathX[track].length - 2) {
                                    rivalPoint = rivalPathX[track].length - 1;
                                    rivalNext = 0;
                                } else {
                                    rivalPoint = 0;
                                    rivalNext++;
                                }
                            }
                        } else {
                            rivalTurning = true;
                            rivalCurveStep = 1;
                            if (rivalPoint < rivalPathX[track].length - 2) {
                                rivalCurveEnd = rivalPoint + 2;
                            } else if (rivalPoint == rivalPathX[track].length - 2) {
                                rivalCurveEnd = 0;
                            } else {
                                rivalCurveEnd = 1;
                            }
                            rivalDistance = (int) Math.sqrt((rivalPathX[track][rivalCurveEnd] - rivalPathX[track][rivalPoint]) * (rivalPathX[track][rivalCurveEnd] - rivalPathX[track][rivalPoint])
                                    + (rivalPathY[track][rivalCurveEnd] - rivalPathY[track][rivalPoint]) * (rivalPathY[track][rivalCurveEnd] - rivalPathY[track][rivalPoint]));
                            if (rivalSpeed != 0.0F) {
                                rivalCurveSteps[track][rivalNext] = (int) (rivalDistance / rivalSpeed);
                            }
                        }
                    } else if (rivalCurveSteps[track][rivalPrev] == 0) {
                        rivalDistance = (int) Math.sqrt((rivalPathX[track][rivalPrev] - rivalPos[0]) * (rivalPathX[track][rivalPrev] - rivalPos[0])
                                + (rivalPathY[track][rivalPrev] - rivalPos[1]) * (rivalPathY[track][rivalPrev] - rivalPos[1]));
                        if (rivalDistance >= rivalSpeed) {
                            rivalPos[0] = rivalPos[0] + (rivalPathX[track][rivalPrev] - rivalPos[0]) * rivalSpeed / rivalDistance;
                            rivalPos[1] = rivalPos[1] + (rivalPathY[track][rivalPrev] - rivalPos[1]) * rivalSpeed / rivalDistance;
                            rival.setTranslation(rivalPos[0], rivalPos[1], currZpos - horzOffset);
                        } else {
                            rivalPos[0] = rivalPathX[track][rivalPrev];
                            rivalPos[1] = rivalPathY[track][rivalPrev];
                            rival.setTranslation(rivalPos[0], rivalPos[1], currZpos - horzOffset);
                            if (rivalPoint > 1) {
                                rivalPoint--;
                                rivalPrev--;
                            } else if (rivalPoint == 1) {
                                rivalPoint = 0;
                                rivalPrev = rivalPathX[track].length - 1;
                            } else {
                                rivalPoint = rivalPathX[track].length - 1;
                                rivalPrev--;
                            }
                        }
                    } else {
                        rivalTurning = true;
                        rivalCurveStep = 1;
                        if (rivalPoint > 1) {
                            rivalCurveStart = rivalPoint - 2;
                        } else if (rivalPoint == 1) {
                            rivalCurveStart = rivalPathX[track].length - 1;
                        } else {
                            rivalCurveStart = rivalPathX[track].length - 2;
                        }
                        rivalDistance = (int) Math.sqrt((rivalPathX[track][rivalCurveStart] - rivalPathX[track][rivalPoint]) * (rivalPathX[track][rivalCurveStart] - rivalPathX[track][rivalPoint])
                                + (rivalPathY[track][rivalCurveStart] - rivalPathY[track][rivalPoint]) * (rivalPathY[track][rivalCurveStart] - rivalPathY[track][rivalPoint]));
                        if (rivalSpeed != 0.0F) {
                            rivalCurveSteps[track][rivalPrev] = (int) (rivalDistance / rivalSpeed);
                        }
                    }
                }
                if (rivalTurning && clockwise) {
                    if (rivalCurveStep != 1) {
                        rivalPrevDirX = rivalDirX;
                        rivalPrevDirY = rivalDirY;
                    }
                    rivalDirX = rivalPathX[track][rivalNext] - rivalPos[0] + (rivalPathX[track][rivalCurveEnd] - rivalPathX[track][rivalNext]) * rivalCurveStep / rivalCurveSteps[track][rivalNext];
                    rivalDirY = rivalPathY[track][rivalNext] - rivalPos[1] + (rivalPathY[track][rivalCurveEnd] - rivalPathY[track][rivalNext]) * rivalCurveStep / rivalCurveSteps[track][rivalNext];
                    for (int index = 0; index < 16; index++) {
                        rivalMatrix[index] = 0.0F;
                    }
                    turnNorm = (float) Math.sqrt((rivalPrevDirX * rivalPrevDirX + rivalPrevDirY * rivalPrevDirY) * (rivalDirX * rivalDirX + rivalDirY * rivalDirY));
                    turnCos = (rivalDirX * rivalPrevDirX + rivalDirY * rivalPrevDirY) / turnNorm;
                    turnSin = (rivalPrevDirX * rivalDirY - rivalDirX * rivalPrevDirY) / turnNorm;
                    rivalMatrix[0] = turnCos;
                    rivalMatrix[1] = -turnSin;
                    rivalMatrix[4] = turnSin;
                    rivalMatrix[5] = turnCos;
                    rivalMatrix[10] = 1.0F;
                    rivalMatrix[15] = 1.0F;
                    rival.getTransform(rivalTransform);
                    rivalTurn.set(rivalMatrix);
                    rivalTransform.postMultiply(rivalTurn);
                    rival.setTransform(rivalTransform);
                    rivalDirLength = (float) Math.sqrt(rivalDirX * rivalDirX + rivalDirY * rivalDirY);
                    rivalPos[0] += rivalDirX * rivalSpeed / rivalDirLength;
                    rivalPos[1] += rivalDirY * rivalSpeed / rivalDirLength;
                    rival.setTranslation(rivalPos[0], rivalPos[1], currZpos - horzOffset);
                    if (rivalCurveStep < rivalCurveSteps[track][rivalNext]) {
                        rivalCurveStep++;
                    } else {
                        rivalTurning = false;
                        rivalPrevDirX = rivalDirX;
                        rivalPrevDirY = rivalDirY;
                        if (rivalPoint < rivalPathX[track].length - 3) {
                            rivalPoint += 2;
                            rivalNext += 2;
                        } else if (rivalPoint == rivalPathX[track].length - 3) {
                            rivalPoint = rivalPathX[track].length - 1;
                            rivalNext = 0;
                        } else if (rivalPoint == rivalPathX[track].length - 2) {
                            rivalPoint = 0;
                            rivalNext = 1;
                        } else {
                            rivalPoint = 1;
                            rivalNext = 2;
                        }
                        rivalDirX = rivalPathX[track][rivalNext] - rivalPos[0];
                        rivalDirY = rivalPathY[track][rivalNext] - rivalPos[1];
                        for (int index = 0; index < 16; index++) {
                            rivalMatrix[index] = 0.0F;
                        }
                        turnNorm = (float) Math.sqrt((rivalPrevDirX * rivalPrevDirX + rivalPrevDirY * rivalPrevDirY) * (rivalDirX * rivalDirX + rivalDirY * rivalDirY));
                        turnCos = (rivalDirX * rivalPrevDirX + rivalDirY * rivalPrevDirY) / turnNorm;
                        turnSin = (rivalPrevDirX * rivalDirY - rivalDirX * rivalPrevDirY) / turnNorm;
                        rivalMatrix[0] = turnCos;
                        rivalMatrix[1] = -turnSin;
                        rivalMatrix[4] = turnSin;
                        rivalMatrix[5] = turnCos;
                        rivalMatrix[10] = 1.0F;
                        rivalMatrix[15] = 1.0F;
                        rival.getTransform(rivalTransform);
                        rivalTurn.set(rivalMatrix);
                        rivalTransform.postMultiply(rivalTurn);
                        rival.setTransform(rivalTransform);
                        rivalPrevDirX = rivalDirX;
                        rivalPrevDirY = rivalDirY;
                    }
                }
                if (rivalTurning && !clockwise) {
                    if (rivalCurveStep != 1) {
                        rivalPrevDirX = rivalDirX;
                        rivalPrevDirY = rivalDirY;
                    }
                    rivalDirX = rivalPathX[track][rivalPrev] - rivalPos[0] + (rivalPathX[track][rivalCurveStart] - rivalPathX[track][rivalPrev]) * rivalCurveStep / rivalCurveSteps[track][rivalPrev];
                    rivalDirY = rivalPathY[track][rivalPrev] - rivalPos[1] + (rivalPathY[track][rivalCurveStart] - rivalPathY[track][rivalPrev]) * rivalCurveStep / rivalCurveSteps[track][rivalPrev];
                    for (int index = 0; index < 16; index++) {
                        rivalMatrix[index] = 0.0F;
                    }
                    turnNorm = (float) Math.sqrt((rivalPrevDirX * rivalPrevDirX + rivalPrevDirY * rivalPrevDirY) * (rivalDirX * rivalDirX + rivalDirY * rivalDirY));
                    turnCos = (rivalDirX * rivalPrevDirX + rivalDirY * rivalPrevDirY) / turnNorm;
                    turnSin = (rivalPrevDirX * rivalDirY - rivalDirX * rivalPrevDirY) / turnNorm;
                    rivalMatrix[0] = turnCos;
                    rivalMatrix[1] = -turnSin;
                    rivalMatrix[4] = turnSin;
                    rivalMatrix[5] = turnCos;
                    rivalMatrix[10] = 1.0F;
                    rivalMatrix[15] = 1.0F;
                    rival.getTransform(rivalTransform);
                    rivalTurn.set(rivalMatrix);
                    rivalTransform.postMultiply(rivalTurn);
                    rival.setTransform(rivalTransform);
                    rivalDirLength = (float) Math.sqrt(rivalDirX * rivalDirX + rivalDirY * rivalDirY);
                    rivalPos[0] += rivalDirX * rivalSpeed / rivalDirLength;
                    rivalPos[1] += rivalDirY * rivalSpeed / rivalDirLength;
                    rival.setTranslation(rivalPos[0], rivalPos[1], currZpos - horzOffset);
                    if (rivalCurveStep < rivalCurveSteps[track][rivalPrev]) {
                        rivalCurveStep++;
                    } else {
                        rivalTurning = false;
                        rivalPrevDirX = rivalDirX;
                        rivalPrevDirY = rivalDirY;
                        if (rivalPoint > 2) {
                            rivalPoint -= 2;
                            rivalPrev -= 2;
                        } else if (rivalPoint == 2) {
                            rivalPoint = 0;
                            rivalPrev = rivalPathX[track].length - 1;
                        } else if (rivalPoint == 1) {
                            rivalPoint = rivalPathX[track].length - 1;
                            rivalPrev = rivalPathX[track].length - 2;
                        } else {
                            rivalPoint = rivalPathX[track].length - 2;
                            rivalPrev = rivalPathX[track].length - 3;
                        }
                        rivalDirX = rivalPathX[track][rivalPrev] - rivalPos[0];
                        rivalDirY = rivalPathY[track][rivalPrev] - rivalPos[1];
                        for (int index = 0; index < 16; index++) {
                            rivalMatrix[index] = 0.0F;
                        }
                        turnNorm = (float) Math.sqrt((rivalPrevDirX * rivalPrevDirX + rivalPrevDirY * rivalPrevDirY) * (rivalDirX * rivalDirX + rivalDirY * rivalDirY));
                        turnCos = (rivalDirX * rivalPrevDirX + rivalDirY * rivalPrevDirY) / turnNorm;
                        turnSin = (rivalPrevDirX * rivalDirY - rivalDirX * rivalPrevDirY) / turnNorm;
                        rivalMatrix[0] = turnCos;
                        rivalMatrix[1] = -turnSin;
                        rivalMatrix[4] = turnSin;
                        rivalMatrix[5] = turnCos;
                        rivalMatrix[10] = 1.0F;
                        rivalMatrix[15] = 1.0F;
                        rival.getTransform(rivalTransform);
                        rivalTurn.set(rivalMatrix);
                        rivalTransform.postMultiply(rivalTurn);
                        rival.setTransform(rivalTransform);
                        rivalPrevDirX = rivalDirX;
                        rivalPrevDirY = rivalDirY;
                    }
                }
            }
            // Restore the race direction that every later block reads.
            if (!rivalAhead) {
                clockwise = false;
            }
            // Collision with the ghost car
            ghostGap = (float) Math.sqrt((currXpos - ghostPos[0]) * (currXpos - ghostPos[0]) + (currYpos - ghostPos[1]) * (currYpos - ghostPos[1]));
            // Positive when the player is in front of the ghost along its facing, negative when
            // behind.
            ghostFacing = (float) (((currXpos - ghostPos[0]) * ghostPrevDirX + (currYpos - ghostPos[1]) * ghostPrevDirY) / (ghostGap * Math.sqrt(ghostPrevDirX * ghostPrevDirX + ghostPrevDirY * ghostPrevDirY)));
            // Contact distance grows with alignment: 1 unit to the side, up to 4 straight ahead or
            // behind. Example: facing 0.5 gives 1 + 3 * 0.125 = 1.375.
            if (ghostGap < 1.0F + 3.0F * Math.abs(ghostFacing * ghostFacing * ghostFacing)) {
                ghostHit = true;
            }
            if (ghostHit) {
                // Vibration fires only when Street's vibrationMode is 0.
                if (Street.getInstance().vibrationMode == 0) {
                    Display.getDisplay(Street.getInstance()).vibrate(500);
                }
                ghostHit = false;
                // Player behind the ghost: push the ghost one unit along the player's heading. On
                // a straight it is then re-aimed at its waypoint; in a curve the push is
                // subtracted from its current direction instead.
                if (ghostFacing < 0.0F) {
                    ghostPush[0] = (float) (cosThH * 1.0);
                    ghostPush[1] = (float) (sinThH * 1.0);
                    ghostTravelled += 1.0F;
                    if (!ghostTurning) {
                        ghostPos[0] += ghostPush[0];
                        ghostPos[1] += ghostPush[1];
                        if (clockwise) {
                            ghostDirX = ghostPathX[track][ghostNext] - ghostPos[0];
                            ghostDirY = ghostPathY[track][ghostNext] - ghostPos[1];
                        } else {
                            ghostDirX = ghostPathX[track][ghostPrev] - ghostPos[0];
                            ghostDirY = ghostPathY[track][ghostPrev] - ghostPos[1];
                        }
                    } else {
                        ghostPrevDirX = ghostDirX;
                        ghostPrevDirY = ghostDirY;
                        ghostDirX -= ghostPush[0];
                        ghostDirY -= ghostPush[1];
                        ghostPos[0] += ghostPush[0];
                        ghostPos[1] += ghostPush[1];
                    }
                    turnNorm = (float) Math.sqrt((ghostPrevDirX * ghostPrevDirX + ghostPrevDirY * ghostPrevDirY) * (ghostDirX * ghostDirX + ghostDirY * ghostDirY));
                    turnCos = (ghostDirX * ghostPrevDirX + ghostDirY * ghostPrevDirY) / turnNorm;
                    turnSin = (ghostPrevDirX * ghostDirY - ghostDirX * ghostPrevDirY) / turnNorm;
                    // The player's heading is bumped 20 degrees toward the side the ghost turned.
                    // On the positive side it is 50 degrees when the player is standing still.
                    if (turnSin > 0.0F) {
                        ghostBumpAngle = 20.0F;
                        if (speed == 0.0F) {
                            ghostBumpAngle += 30.0F;
                        }
                    } else {
                        ghostBumpAngle = -20.0F;
                    }
                    hDir += ghostBumpAngle;
                    ghostMatrix[0] = turnCos;
                    ghostMatrix[1] = -turnSin;
                    ghostMatrix[4] = turnSin;
                    ghostMatrix[5] = turnCos;
                    ghostMatrix[10] = 1.0F;
                    ghostMatrix[15] = 1.0F;
                    ghost.getTransform(ghostTransform);
                    ghostTurn.set(ghostMatrix);
                    ghostTransform.postMultiply(ghostTurn);
                    ghost.setTransform(ghostTransform);
                    ghostPrevDirX = ghostDirX;
                    ghostPrevDirY = ghostDirY;
                    // Speed is lost only when the push is nearly straight (|turnCos| above 0.9)
                    // and the ghost is more than 1.7 units ahead along the heading. Speed drops by
                    // half times |turnCos|, so 4 at 0.95 becomes 2.1, and heavyHit then leaves a
                    // tenth of that.
                    if (Math.abs(turnCos) > 0.9F && (ghostPos[0] - currXpos) * cosThH + (ghostPos[1] - currYpos) * sinThH > 1.7000000476837158) {
                        speed = Math.abs(speed - 0.5F * speed * Math.abs(turnCos));
                        if (heavyHit) {
                            speed = 0.1F * speed;
                        }
                    }
                    // Back the player off half a unit, then apply the bump to the car node, the
                    // camera and scrollBackground so all three stay in step with hDir.
                    currXpos -= (float) (0.5 * cosTh);
                    currYpos -= (float) (0.5 * sinTh);
                    car.setTranslation(currXpos, currYpos, currZpos - horzOffset);
                    car.postRotate(ghostBumpAngle, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                    camera.postRotate(ghostBumpAngle, 0.0F, 1.0F, 0.0F);
                    scrollBackground(ghostBumpAngle);
                } else {
                    // Player in front of the ghost: the ghost loses 30% of its speed and is moved
                    // one unit against the player's heading.
                    ghostPush[0] = (float) (cosThH * 1.0);
                    ghostPush[1] = (float) (sinThH * 1.0);
                    ghostSpeed -= ghostSpeed * 0.3F;
                    ghostPos[0] -= ghostPush[0];
                    ghostPos[1] -= ghostPush[1];
                    ghostTravelled -= 1.0F;
                }
            }
            // Collision with the rival car
            rivalGap = (float) Math.sqrt((currXpos - rivalPos[0]) * (currXpos - rivalPos[0]) + (currYpos - rivalPos[1]) * (currYpos - rivalPos[1]));
            // Same facing and contact-distance rules as for the ghost.
            rivalFacing = (float) (((currXpos - rivalPos[0]) * rivalPrevDirX + (currYpos - rivalPos[1]) * rivalPrevDirY) / (rivalGap * Math.sqrt(rivalPrevDirX * rivalPrevDirX + rivalPrevDirY * rivalPrevDirY)));
            if (rivalGap < 1.0F + 3.0F * Math.abs(rivalFacing * rivalFacing * rivalFacing)) {
                rivalHit = true;
            }
            if (rivalHit) {
                if (Street.getInstance().vibrationMode == 0) {
                    Display.getDisplay(Street.getInstance()).vibrate(500);
                }
                rivalHit = false;
                // Rival contacts count toward hitCount only after hitCooldown milliseconds since
                // the last counted hit. Reaching maxHits stops the race and opens the menu at row
                // 0.
                if ((int) System.currentTimeMillis() - lastHitTime > hitCooldown) {
                    hitCount++;
                    lastHitTime = (int) System.currentTimeMillis();
                    if (hitCount >= maxHits) {
                        knockedOut = true;
                        knockoutTime = (int) System.currentTimeMillis();
                        menuShown = true;
                        speedBeforeCrash = speed;
                        currXpos -= (float) (speed * cosTh);
                        currYpos -= (float) (speed * sinTh);
                        speed = 0.0F;
                        racing = false;
                        menuIndex = 0;
                    }
                }
                // Player behind the rival: the same push, re-aim, bump and slowdown as for the
                // ghost.
                if (rivalFacing < 0.0F) {
                    rivalPush[0] = (float) (cosThH * 1.0);
                    rivalPush[1] = (float) (sinThH * 1.0);
                    rivalTravelled += 1.0F;
                    if (!rivalTurning) {
                        rivalPos[0] += rivalPush[0];
                        rivalPos[1] += rivalPush[1];
                        if (clockwise) {
                            rivalDirX = rivalPathX[track][rivalNext] - rivalPos[0];
                            rivalDirY = rivalPathY[track][rivalNext] - rivalPos[1];
                        } else {
                            rivalDirX = rivalPathX[track][rivalPrev] - rivalPos[0];
                            rivalDirY = rivalPathY[track][rivalPrev] - rivalPos[1];
                        }
                    } else {
                        rivalPrevDirX = rivalDirX;
                        rivalPrevDirY = rivalDirY;
                        rivalDirX -= rivalPush[0];
                        rivalDirY -= rivalPush[1];
                        rivalPos[0] += rivalPush[0];
                        rivalPos[1] += rivalPush[1];
                    }
                    turnNorm = (float) Math.sqrt((rivalPrevDirX * rivalPrevDirX + rivalPrevDirY * rivalPrevDirY) * (rivalDirX * rivalDirX + rivalDirY * rivalDirY));
                    turnCos = (rivalDirX * rivalPrevDirX + rivalDirY * rivalPrevDirY) / turnNorm;
                    turnSin = (rivalPrevDirX * rivalDirY - rivalDirX * rivalPrevDirY) / turnNorm;
                    if (turnSin > 0.0F) {
                        rivalBumpAngle = 20.0F;
                        if (speed == 0.0F) {
                            rivalBumpAngle += 30.0F;
                        }
                    } else {
                        rivalBumpAngle = -20.0F;
                    }
                    hDir += rivalBumpAngle;
                    rivalMatrix[0] = turnCos;
                    rivalMatrix[1] = -turnSin;
                    rivalMatrix[4] = turnSin;
                    rivalMatrix[5] = turnCos;
                    rivalMatrix[10] = 1.0F;
                    rivalMatrix[15] = 1.0F;
                    rival.getTransform(rivalTransform);
                    rivalTurn.set(rivalMatrix);
                    rivalTransform.postMultiply(rivalTurn);
                    rival.setTransform(rivalTransform);
                    rivalPrevDirX = rivalDirX;
                    rivalPrevDirY = rivalDirY;
                    if (Math.abs(turnCos) > 0.9F && (rivalPos[0] - currXpos) * cosThH + (rivalPos[1] - currYpos) * sinThH > 1.7000000476837158) {
                        speed = Math.abs(speed - 0.5F * speed * Math.abs(turnCos));
                        if (heavyHit) {
                            speed = 0.1F * speed;
                        }
                    }
                    currXpos -= (float) (0.5 * cosTh);
                    currYpos -= (float) (0.5 * sinTh);
                    car.setTranslation(currXpos, currYpos, currZpos - horzOffset);
                    car.postRotate(rivalBumpAngle, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                    camera.postRotate(rivalBumpAngle, 0.0F, 1.0F, 0.0F);
                    scrollBackground(rivalBumpAngle);
                } else {
                    rivalPush[0] = (float) (cosThH * 1.0);
                    rivalPush[1] = (float) (sinThH * 1.0);
                    rivalSpeed -= rivalSpeed * 0.3F;
                    rivalPos[0] -= rivalPush[0];
                    rivalPos[1] -= rivalPush[1];
                    rivalTravelled -= 1.0F;
                }
            }
        }
        // Exhaust animation
        try {
            // Exhaust runs only while the car moves. selectedCar 2 never enables the exhaust mesh,
            // but the frame index still cycles.
            if (speed != 0.0F) {
                if (Street.getInstance().selectedCar != 2) {
                    exhaustMesh.setRenderingEnable(true);
                    // A new CompositingMode and the current exhaust texture are set on the
                    // appearance every moving frame. Any exception is printed, and the rest of the
                    // frame still runs.
                    Appearance appearance = exhaustMesh.getAppearance(0);
                    CompositingMode mode;
                    (mode = new CompositingMode()).setBlending(CompositingMode.ALPHA);
                    appearance.setCompositingMode(mode);
                    appearance.setTexture(0, exhaustTextures[exhaustFrame]);
                    exhaustMesh.setAppearance(0, appearance);
                    CompositingMode freshMode;
                    (freshMode = new CompositingMode()).setBlending(CompositingMode.ALPHA);
                    exhaustMesh.getAppearance(0).setCompositingMode(freshMode);
                }
                if (exhaustFrame < 3) {
                    exhaustFrame++;
                } else {
                    exhaustFrame = 0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Collision with the track edges
        rightSide = edgeX[1][0] * edgeY[1][1] - edgeY[1][0] * edgeX[1][1];
        // rightSide, computed above, and leftSide are cross products of the wall endpoint vectors.
        // Example: right-wall endpoints (5,-3) and (5,4) give 5 * 4 - (-3) * 5 = 35, inside. After
        // the car passes the wall, endpoints (-1,-3) and (-1,4) give -4 - 3 = -7, outside.
        leftSide = -(edgeX[0][0] * edgeY[0][1] - edgeY[0][0] * edgeX[0][1]);
        // Inside both walls, or the race is over: no contact, and the head-on push-back is
        // re-armed.
        if (rightSide >= 0 && leftSide >= 0 || raceFinished) {
            pushedBack = false;
            colliding = false;
        } else {
            colliding = true;
            wallHit = true;
            // Wall contacts count toward hitCount with the same cooldown and knockout as rival
            // contacts.
            if ((int) System.currentTimeMillis() - lastHitTime > hitCooldown) {
                hitCount++;
                lastHitTime = (int) System.currentTimeMillis();
                if (hitCount >= maxHits) {
                    knockedOut = true;
                    knockoutTime = (int) System.currentTimeMillis();
                    menuShown = true;
                    speedBeforeCrash = speed;
                    currXpos -= (float) (speed * cosTh);
                    currYpos -= (float) (speed * sinTh);
                    speed = 0.0F;
                    racing = false;
                    menuIndex = 0;
                }
            }
            if (Street.getInstance().vibrationMode == 0) {
                Display.getDisplay(Street.getInstance()).vibrate(500);
            }
            // Undo the probe step and place the car and camera back at the last position inside
            // the track.
            currXpos -= (float) (speed * cosTh);
            currYpos -= (float) (speed * sinTh);
            car.setTranslation(currXpos, currYpos, currZpos - horzOffset);
            camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                    currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
            scraping = false;
            if (rightSide < 0) {
                // Hitting the right wall above speed 3 starts one spin. Above speed 4 it is 720
                // degrees with drag 0.25; otherwise 360 degrees with drag 0.1. The first step is
                // 10 * speed degrees, so 35 at speed 3.5.
                if (!spinning && speed > 3.0F) {
                    if (speed > 4.0F) {
                        spinDrag = 0.25F;
                        spinRemaining = 720.0F;
                    } else {
                        spinDrag = 0.1F;
                        spinRemaining = 360.0F;
                    }
                    spinning = true;
                    spinStep = 10.0F * speed;
                    spinLeft = false;
                }
                wallLength = (float) Math.sqrt((edgeX[1][1] - edgeX[1][0]) * (edgeX[1][1] - edgeX[1][0])
                        + (edgeY[1][1] - edgeY[1][0]) * (edgeY[1][1] - edgeY[1][0]));
                // Alignment is the cosine between the wall segment and the heading. Above 0.7,
                // within about 45 degrees, the car scrapes: it loses 10% of any speed over 0.5 and
                // turns 10 degrees away, and the car, camera and background all turn together.
                wallAlignment = (float) (((edgeX[1][1] - edgeX[1][0]) * cosThH + (edgeY[1][1] - edgeY[1][0]) * sinThH) / wallLength);
                if (wallAlignment > 0.7F) {
                    scraping = true;
                    if (speed > 0.5F) {
                        speed *= 0.9F;
                    }
                    hDir += 10.0F;
                    car.postRotate(10.0F, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                    camera.postRotate(10.0F, 0.0F, 1.0F, 0.0F);
                    cameraYaw += 10.0F;
                    scrollBackground(10.0F);
                }
            } else if (leftSide < 0) {
                // Left-wall mirror: the spin turns the other way and the scrape turns the heading
                // by -10.
                if (!spinning && speed > 3.0F) {
                    if (speed > 4.0F) {
                        spinDrag = 0.25F;
                        spinRemaining = 720.0F;
                    } else {
                        spinDrag = 0.1F;
                        spinRemaining = 360.0F;
                    }
                    spinning = true;
                    spinStep = 10.0F * speed;
                    spinLeft = true;
                }
                wallLength = (float) Math.sqrt((edgeX[0][1] - edgeX[0][0]) * (edgeX[0][1] - edgeX[0][0])
                        + (edgeY[0][1] - edgeY[0][0]) * (edgeY[0][1] - edgeY[0][0]));
                wallAlignment = (float) (((edgeX[0][1] - edgeX[0][0]) * cosThH + (edgeY[0][1] - edgeY[0][0]) * sinThH) / wallLength);
                if (wallAlignment > 0.7F) {
                    scraping = true;
                    if (speed > 0.5F) {
                        speed *= 0.9F;
                    }
                    hDir -= 10.0F;
                    car.postRotate(-10.0F, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                    camera.postRotate(-10.0F, 0.0F, 1.0F, 0.0F);
                    cameraYaw += -10.0F;
                    scrollBackground(-10.0F);
                }
            }
            // Head-on contact: the car stops, direction and segment are re-checked at the restored
            // position, and the edges are rebuilt so the next frame's test starts consistent. In
            // this re-check the counter-clockwise case compares against the previous segment with
            // the sign flipped. The engine stops too, since career-mode speed comes from revs and rpm.
            if (!scraping) {
                speed = 0.0F;
                revs = 0.0F;
                rpm = 0;
                if (clockwise) {
                    if ((borderLeftX[track][nextSegment] - borderLeftX[track][segment]) * cosThH
                            + (borderLeftY[track][nextSegment] - borderLeftY[track][segment]) * sinThH < 0.0) {
                        forward = false;
                    } else {
                        forward = true;
                    }
                } else if ((borderLeftX[track][prevSegment] - borderLeftX[track][segment]) * cosThH
                        + (borderLeftY[track][prevSegment] - borderLeftY[track][segment]) * sinThH < 0.0) {
                    forward = true;
                } else {
                    forward = false;
                }
                if (clockwise) {
                    if (forward) {
                        int cross;
                        if ((cross = (int) ((currXpos - borderRightX[track][nextSegment]) * (borderLeftY[track][nextSegment] - borderRightY[track][nextSegment])
                                - (currYpos - borderRightY[track][nextSegment]) * (borderLeftX[track][nextSegment] - borderRightX[track][nextSegment]))) >= 0) {
                            if (segment == borderRightX[track].length - 1) {
                                segment = 0;
                            } else {
                                segment++;
                            }
                        }
                    } else {
                        int cross;
                        if ((cross = (int) ((currXpos - borderRightX[track][segment]) * (borderLeftY[track][segment] - borderRightY[track][segment])
                                - (currYpos - borderRightY[track][segment]) * (borderLeftX[track][segment] - borderRightX[track][segment]))) <= 0) {
                            if (segment == 0) {
                                segment = borderRightX[track].length - 1;
                            } else {
                                segment--;
                            }
                        }
                    }
                } else if (!forward) {
                    int cross;
                    if ((cross = (int) ((currXpos - borderRightX[track][prevSegment]) * (borderLeftY[track][prevSegment] - borderRightY[track][prevSegment])
                            - (currYpos - borderRightY[track][prevSegment]) * (borderLeftX[track][prevSegment] - borderRightX[track][prevSegment]))) <= 0) {
                        if (segment == 0) {
                            segment = borderRightX[track].length - 1;
                        } else {
                            segment--;
                        }
                    }
                } else {
                    int cross;
                    if ((cross = (int) ((currXpos - borderRightX[track][segment]) * (borderLeftY[track][segment] - borderRightY[track][segment])
                            - (currYpos - borderRightY[track][segment]) * (borderLeftX[track][segment] - borderRightX[track][segment]))) >= 0) {
                        if (segment == borderRightX[track].length - 1) {
                            segment = 0;
                        } else {
                            segment++;
                        }
                    }
                }
                if (segment == 0) {
                    nextSegment = 1;
                    prevSegment = borderRightX[track].length - 1;
                } else if (segment == borderRightX[track].length - 1) {
                    nextSegment = 0;
                    prevSegment = borderRightX[track].length - 2;
                } else {
                    nextSegment = segment + 1;
                    prevSegment = segment - 1;
                }
                if (clockwise) {
                    if (forward) {
                        edgeX[1][0] = borderRightX[track][segment] - (int) currXpos;
                        edgeX[1][1] = borderRightX[track][nextSegment] - (int) currXpos;
                        edgeY[1][0] = borderRightY[track][segment] - (int) currYpos;
                        edgeY[1][1] = borderRightY[track][nextSegment] - (int) currYpos;
                        edgeX[0][0] = borderLeftX[track][segment] - (int) currXpos;
                        edgeX[0][1] = borderLeftX[track][nextSegment] - (int) currXpos;
                        edgeY[0][0] = borderLeftY[track][segment] - (int) currYpos;
                        edgeY[0][1] = borderLeftY[track][nextSegment] - (int) currYpos;
                    } else {
                        edgeX[1][0] = borderLeftX[track][nextSegment] - (int) currXpos;
                        edgeX[1][1] = borderLeftX[track][segment] - (int) currXpos;
                        edgeY[1][0] = borderLeftY[track][nextSegment] - (int) currYpos;
                        edgeY[1][1] = borderLeftY[track][segment] - (int) currYpos;
                        edgeX[0][0] = borderRightX[track][nextSegment] - (int) currXpos;
                        edgeX[0][1] = borderRightX[track][segment] - (int) currXpos;
                        edgeY[0][0] = borderRightY[track][nextSegment] - (int) currYpos;
                        edgeY[0][1] = borderRightY[track][segment] - (int) currYpos;
                    }
                } else if (!forward) {
                    edgeX[1][1] = borderLeftX[track][segment] - (int) currXpos;
                    edgeX[1][0] = borderLeftX[track][nextSegment] - (int) currXpos;
                    edgeY[1][1] = borderLeftY[track][segment] - (int) currYpos;
                    edgeY[1][0] = borderLeftY[track][nextSegment] - (int) currYpos;
                    edgeX[0][1] = borderRightX[track][segment] - (int) currXpos;
                    edgeX[0][0] = borderRightX[track][nextSegment] - (int) currXpos;
                    edgeY[0][1] = borderRightY[track][segment] - (int) currYpos;
                    edgeY[0][0] = borderRightY[track][nextSegment] - (int) currYpos;
                } else {
                    edgeX[1][0] = borderRightX[track][prevSegment] - (int) currXpos;
                    edgeX[1][1] = borderRightX[track][segment] - (int) currXpos;
                    edgeY[1][0] = borderRightY[track][prevSegment] - (int) currYpos;
                    edgeY[1][1] = borderRightY[track][segment] - (int) currYpos;
                    edgeX[0][0] = borderLeftX[track][prevSegment] - (int) currXpos;
                    edgeX[0][1] = borderLeftX[track][segment] - (int) currXpos;
                    edgeY[0][0] = borderLeftY[track][prevSegment] - (int) currYpos;
                    edgeY[0][1] = borderLeftY[track][segment] - (int) currYpos;
                }
                // Push back against the step direction once per contact. Speed was just set to 0,
                // so the push is exactly one unit.
                if (!pushedBack) {
                    currXpos -= (float) ((0.2 * speed + 1.0) * cosTh);
                    currYpos -= (float) ((0.2 * speed + 1.0) * sinTh);
                    pushedBack = true;
                }
            }
        }
        // No wall contact: undo the probe step. The real move happens in the driving block.
        if (!colliding) {
            currXpos -= (float) (speed * cosTh);
            currYpos -= (float) (speed * sinTh);
        }
        // Road signs ahead
        if (clockwise) {
            // The sign cursor advances once the car is within about 49.5 units of the sign it
            // heads for (2450 squared distance), wrapping at the ends. Clockwise forward tests
            // signIndex itself.
            if (forward) {
                if ((signX[track][signIndex] - currXpos) * (signX[track][signIndex] - currXpos) + (signY[track][signIndex] - currYpos) * (signY[track][signIndex] - currYpos) <= 2450.0F) {
                    if (signIndex < signX[track].length - 1) {
                        signIndex++;
                    } else {
                        signIndex = 0;
                    }
                    if (signIndex < signX[track].length - 1) {
                        nextSign = signIndex + 1;
                    } else {
                        nextSign = 0;
                    }
                }
            } else {
                // Driving back in a clockwise race: step back once the previous sign is in range.
                if (signIndex == 0) {
                    prevSign = signX[track].length - 1;
                } else {
                    prevSign = signIndex - 1;
                }
                if ((signX[track][prevSign] - currXpos) * (signX[track][prevSign] - currXpos) + (signY[track][prevSign] - currYpos) * (signY[track][prevSign] - currYpos) <= 2450.0F) {
                    if (signIndex > 0) {
                        signIndex--;
                    }
                    if (signIndex > 0) {
                        prevSign = signIndex - 1;
                    }
                }
            }
        } else if (forward) {
            // Counter-clockwise forward tests the following sign and advances with wrap; the
            // reverse case below steps down with wrap at 0.
            if (signIndex == signX[track].length - 1) {
                nextSign = 0;
            } else {
                nextSign = signIndex + 1;
            }
            if ((signX[track][nextSign] - currXpos) * (signX[track][nextSign] - currXpos) + (signY[track][nextSign] - currYpos) * (signY[track][nextSign] - currYpos) <= 2450.0F) {
                if (signIndex < signX[track].length - 1) {
                    signIndex++;
                } else {
                    signIndex = 0;
                }
                if (signIndex < signX[track].length - 1) {
                    nextSign = signIndex + 1;
                } else {
                    nextSign = 0;
                }
            }
        } else if ((signX[track][signIndex] - currXpos) * (signX[track][signIndex] - currXpos) + (signY[track][signIndex] - currYpos) * (signY[track][signIndex] - currYpos) <= 2450.0F) {
            if (signIndex > 0) {
                signIndex--;
            } else {
                signIndex = signX[track].length - 1;
            }
            if (signIndex > 0) {
                prevSign = signIndex - 1;
            } else {
                prevSign = signX[track].length - 1;
            }
        }
        // The turn arrow shows within 100 units of the current sign (10000 squared distance), and
        // never while wrongWay is set. signTurn above 0 means left in clockwise races; signTurn
        // below 0 means left otherwise.
        if (!wrongWay) {
            if (clockwise) {
                if ((signX[track][signIndex] - currXpos) * (signX[track][signIndex] - currXpos) + (signY[track][signIndex] - currYpos) * (signY[track][signIndex] - currYpos) <= 10000.0F) {
                    if (signTurn[track][signIndex] > 0) {
                        signLeft = true;
                        signRight = false;
                    } else {
                        signLeft = false;
                        signRight = true;
                    }
                } else {
                    signLeft = false;
                    signRight = false;
                }
            } else if ((signX[track][signIndex] - currXpos) * (signX[track][signIndex] - currXpos) + (signY[track][signIndex] - currYpos) * (signY[track][signIndex] - currYpos) <= 10000.0F) {
                if (signTurn[track][signIndex] < 0) {
                    signLeft = true;
                    signRight = false;
                } else {
                    signLeft = false;
                    signRight = true;
                }
            } else {
                signLeft = false;
                signRight = false;
            }
        } else {
            signLeft = false;
            signRight = false;
        }
        // An open menu blocks driving; unless reversing, speed is then held at 0 below.
        if (menuShown) {
            canDrive = false;
        } else {
            canDrive = true;
        }
        // Driving physics and steering
        if (canDrive) {
            // Pull-away below speed 0.1. Outside career mode, speed starts at 0.1 and grows by
            // acceleration toward 1; braking takes 0.1 per frame and coasting 0.01, never below 0.
            // In career mode revs rise by one and speed comes from the gear formula.
            if (!Street.getInstance().arcadeMode) {
                if (speed < 0.1F) {
                    if (!braking && accelerating) {
                        if (speed == 0.0F) {
                            speed = 0.1F;
                        } else if (speed < 1.0F) {
                            speed += acceleration;
                        }
                    } else {
                        if (braking) {
                            if (speed > 0.0F) {
                                speed -= 0.1F;
                            }
                            if (speed < 0.0F) {
                                speed = 0.0F;
                            }
                        }
                        if (speed > 0.0F) {
                            speed -= 0.01F;
                        }
                        if (speed < 0.0F) {
                            speed = 0.0F;
                        }
                    }
                }
            } else if (speed < 0.1 && !braking && accelerating) {
                revs += 1.0F;
                speed = carPower[Street.getInstance().selectedCar] * (gearBase[gear - 1] + gearSlope[gear - 1] * (1500 - rpm)) * rpm / 40.0F;
            }
            wallHit = false;
            // acceleration is refreshed from the current speed before the throttle and boost code
            // use it.
            acceleration = computeDecay(speed);
            // Moving, spinning, steering, lean, throttle and camera easing all run only at speed
            // 0.1 or more; the pull-away above brings a standing car up to that speed.
            if (!wallHit && speed >= 0.1F) {
                if (Math.abs(steerAngle) >= 0.0F) {
                    driftCos = (float) Math.cos(cosTh * driftX + sinTh * driftY);
                    if (driftCos < 0.0F) {
                        driftCos = 0.0F;
                    }
                    // Above speed 22 the step gets a drift term along (driftX, driftY), weighted
                    // by driftFactor, driftCos squared and speed / 3, then scaled by speed over
                    // driftLength. At 22 or below the car moves straight along the step direction.
                    if (speed > 22.0F) {
                        driftLength = (float) Math.sqrt((speed * cosTh + driftFactor * Math.abs(driftCos) * Math.abs(driftCos) * driftX * speed / 3.0F)
                                * (speed * cosTh + driftFactor * Math.abs(driftCos) * Math.abs(driftCos) * driftX * speed / 3.0F) + driftFactor
                                * (speed * sinTh + Math.abs(driftCos) * Math.abs(driftCos) * driftY * speed / 3.0F)
                                * (speed * sinTh + driftFactor * Math.abs(driftCos) * Math.abs(driftCos) * driftY * speed / 3.0F));
                        currXpos += (float) (speed * cosTh + driftFactor * Math.abs(driftCos) * Math.abs(driftCos) * driftX * speed / 3.0F * speed / driftLength);
                        currYpos += (float) (speed * sinTh + driftFactor * Math.abs(driftCos) * Math.abs(driftCos) * driftY * speed / 3.0F * speed / driftLength);
                    } else {
                        currXpos += (float) (speed * cosTh);
                        currYpos += (float) (speed * sinTh);
                    }
                } else {
                    currXpos += (float) (speed * cosTh);
                    currYpos += (float) (speed * sinTh);
                }
                // Refresh the sign neighbours after the move, with wrap at both ends.
                if (signIndex > 0) {
                    prevSign = signIndex - 1;
                } else {
                    prevSign = signX[track].length - 1;
                }
                if (signIndex < signX[track].length - 1) {
                    nextSign = signIndex + 1;
                } else {
                    nextSign = 0;
                }
                // Heading, car node and camera advance together. The car node is turned by the
                // same steerAngle added to hDir, because its orientation only ever changes by
                // increments.
                hDir += steerAngle;
                car.setTranslation(currXpos, currYpos, currZpos - horzOffset);
                car.postRotate(steerAngle, 0.0F, 0.0F, 1.0F);
                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                // A spin turns only the car model, not hDir, so the car keeps travelling the same
                // way while it spins. Each frame, speed drops by spinDrag and the step shrinks by
                // 4 * spinDrag; when less than one step remains, the remainder is the last step.
                // Example: step 35 and drag 0.1 from 360 give a first step of 34.6, leaving 325.4.
                if (spinning) {
                    speed -= spinDrag;
                    if (spinRemaining >= spinStep) {
                        spinStep -= spinDrag * 4.0F;
                        spinRemaining -= spinStep;
                    } else {
                        spinStep = spinRemaining;
                        spinRemaining = 0.0F;
                        spinning = false;
                    }
                    if (spinLeft) {
                        car.postRotate(spinStep, 0.0F, 0.0F, 1.0F);
                    } else {
                        car.postRotate(-spinStep, 0.0F, 0.0F, 1.0F);
                    }
                }
                // The camera does not follow the turn at once. The turn is added to cameraLag and
                // recovered later by the easing code.
                cameraLag += steerAngle;
                // Body tilt moves 0.5 degrees per frame toward 1 when not accelerating and toward
                // -3 when accelerating.
                if (!accelerating && bodyTilt < 1.0F) {
                    carBody.postRotate(0.5F, 0.0F, -1.0F, 0.0F);
                    bodyTilt += 0.5F;
                }
                if (accelerating && bodyTilt > -3.0F) {
                    carBody.postRotate(-0.5F, 0.0F, -1.0F, 0.0F);
                    bodyTilt -= 0.5F;
                }
                // Steering held: speed loses |steerAngle| / 200 of itself, 2% at steerAngle 4. The
                // guard keeps speed from going below 0.
                if (!leftReleased || !rightReleased) {
                    if (speed >= 0.0F) {
                        if (speed >= speed * Math.abs(steerAngle / 200.0F)) {
                            speed -= speed * Math.abs(steerAngle / 200.0F);
                        } else {
                            speed = 0.0F;
                        }
                    }
                    float yawStep = 3.0F;
                    if (speed != 0.0F) {
                        // Body roll grows by speed / 2.5 per frame toward the steering side while
                        // |bodyRoll| is under 10.
                        if (steerInput > 0.0F) {
                            if (Math.abs(bodyRoll) < 10.0F) {
                                carBody.postRotate(speed / 2.5F, 0.0F, 0.0F, 1.0F);
                                bodyRoll += speed / 2.5F;
                                bodyRollTotal += 0.4F;
                            }
                            if (Math.abs(bodyRoll) > 15.0F && speed > 1.5F && Math.abs(bodyRoll) < -20.0F) {
                                carBody.postRotate(2.0F * speed, 0.0F, 0.0F, 1.0F);
                                bodyRoll += 2.0F * speed;
                                cameraLag -= yawStep;
                                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                camera.postRotate(yawStep, 0.0F, 1.0F, 0.0F);
                                cameraYaw += yawStep;
                                scrollBackground(yawStep);
                                bodyRollTotal += 0.4F;
                            }
                        } else {
                            if (Math.abs(bodyRoll) < 10.0F) {
                                carBody.postRotate(-speed / 2.5F, 0.0F, 0.0F, 1.0F);
                                bodyRoll -= speed / 2.5F;
                                bodyRollTotal += 0.4F;
                            }
                            if (Math.abs(bodyRoll) > 15.0F && speed > 1.5F && Math.abs(bodyRoll) < -20.0F) {
                                carBody.postRotate(-2.0F * speed, 0.0F, 0.0F, 1.0F);
                                bodyRoll -= 2.0F * speed;
                                cameraLag += yawStep;
                                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                camera.postRotate(-yawStep, 0.0F, 1.0F, 0.0F);
                                cameraYaw -= yawStep;
                                scrollBackground(-yawStep);
                                bodyRollTotal += 0.4F;
                            }
                        }
                    }
                    // Build steerAngle toward the input while it is below 4. Gain falls with
                    // speed: (4.5 + speed / 2) / (1 + 3.5 * speed) from speed 2 up, about 0.38 at
                    // speed 5, and (3 + speed / 2) / (1 + 1.5 * speed) below 2, which is 1.4 at
                    // speed 1. Below speed 0.4 it grows by 0.4 + 0.9 * |steerAngle| up to 2.
                    if (steerInput > 0.0F) {
                        if (steerAngle >= 0.0F) {
                            if (speed > 0.4F) {
                                if (speed >= 5.0F && Math.abs(steerAngle) < 4.0F) {
                                    steerAngle = (float) (steerAngle + (4.5F + speed / 2.0F) / (1.0 + 3.5 * speed));
                                }
                                if (speed < 5.0F && speed >= 2.0F && Math.abs(steerAngle) < 4.0F) {
                                    steerAngle += (4.5F + speed / 2.0F) / (1.0F + 3.5F * speed);
                                }
                                if (speed < 2.0F && Math.abs(steerAngle) < 4.0F) {
                                    steerAngle += (3.0F + speed / 2.0F) / (1.0F + 1.5F * speed);
                                }
                            } else if (Math.abs(steerAngle) < 2.0F) {
                                steerAngle += 0.4F + 0.9F * Math.abs(steerAngle);
                            }
                            if (cameraLag <= 5.0F && cameraLag >= -5.0F) {
                                cameraReturning = false;
                            }
                            steering = true;
                        } else {
                            // Input flipped while steerAngle still points the other way: steer
                            // back by 1 per frame. On the first such frame, start a camera return
                            // that moves cameraLag 5 degrees per frame, unless the lag is already
                            // within ±5.
                            if (steering) {
                                cameraReturning = true;
                                cameraReturnStep = -5.0F;
                                steering = false;
                            }
                            if (cameraLag <= 5.0F && cameraLag >= -5.0F) {
                                cameraReturning = false;
                            } else {
                                cameraReturning = true;
                            }
                            steerAngle += 1.0F;
                        }
                    } else if (steerAngle <= 0.0F) {
                        if (speed > 0.4F) {
                            if (speed >= 5.0F && Math.abs(steerAngle) < 4.0F) {
                                steerAngle -= (4.5F + speed / 2.0F) / (1.0F + 3.5F * speed);
                            }
                            if (speed < 5.0F && speed >= 2.0F && Math.abs(steerAngle) < 4.0F) {
                                steerAngle -= (4.5F + speed / 2.0F) / (1.0F + 3.5F * speed);
                            }
                            if (speed < 2.0F && Math.abs(steerAngle) < 4.0F) {
                                steerAngle -= (3.0F + speed / 2.0F) / (1.0F + 1.5F * speed);
                            }
                        } else if (Math.abs(steerAngle) < 2.0F) {
                            steerAngle -= 0.4F + 0.9F * Math.abs(steerAngle);
                        }
                        if (cameraLag <= 3.0F && cameraLag >= -5.0F) {
                            cameraReturning = false;
                        }
                        steering = true;
                    } else {
                        if (steering) {
                            cameraReturning = true;
                            cameraReturnStep = 5.0F;
                            steering = false;
                        }
                        if (cameraLag <= 5.0F && cameraLag >= -5.0F) {
                            cameraReturning = false;
                        } else {
                            cameraReturning = true;
                        }
                        steerAngle -= 1.0F;
                    }
                    // Keep cameraLag within -180..180, so 190 becomes -170. A wrapped value
                    // cancels any return in progress.
                    if (cameraLag > 180.0F) {
                        cameraLag = -(360.0F - cameraLag);
                        cameraReturning = false;
                    } else if (cameraLag < -180.0F) {
                        cameraLag = 360.0F + cameraLag;
                        cameraReturning = false;
                    }
                    // While returning, the camera rotates by cameraReturnStep. Otherwise, within
                    // ±15 it turns by 0.7 * steerAngle and the lag shrinks by the same amount;
                    // beyond ±15 the excess is rotated away and the lag is clamped.
                    if (cameraReturning) {
                        cameraLag -= cameraReturnStep;
                        camera.postRotate(cameraReturnStep, 0.0F, 1.0F, 0.0F);
                        cameraYaw += cameraReturnStep;
                        scrollBackground(cameraReturnStep);
                    } else if (speed >= 0.01F) {
                        if (cameraLag <= 15.0F && cameraLag >= -15.0F) {
                            cameraLag -= 0.7F * steerAngle;
                            camera.postRotate(0.7F * steerAngle, 0.0F, 1.0F, 0.0F);
                            cameraYaw += 0.7F * steerAngle;
                            scrollBackground(0.7F * steerAngle);
                        } else {
                            if (cameraLag > 15.0F) {
                                camera.postRotate(1.0F * (cameraLag - 15.0F), 0.0F, 1.0F, 0.0F);
                                cameraYaw += 1.0F * (cameraLag - 15.0F);
                                scrollBackground(0.5F * steerAngle);
                                cameraLag = 15.0F;
                            }
                            if (cameraLag < -15.0F) {
                                camera.postRotate(1.0F * (cameraLag + 15.0F), 0.0F, 1.0F, 0.0F);
                                cameraYaw += 1.0F * (cameraLag + 15.0F);
                                scrollBackground(0.5F * steerAngle);
                                cameraLag = -15.0F;
                            }
                        }
                    }
                    // Re-place the camera after the lag changes so its position matches the new
                    // angle.
                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                }
                // Both steering keys released: pitch returns 1 degree per frame, and roll returns
                // 4 degrees per frame with the last part in one go.
                if (leftReleased && rightReleased) {
                    if (bodyPitch >= 1.0) {
                        carBody.postRotate(-1.0F, 1.0F, 0.0F, 0.0F);
                        bodyPitch -= 1.0F;
                    }
                    if (bodyPitch <= -1.0) {
                        carBody.postRotate(1.0F, 1.0F, 0.0F, 0.0F);
                        bodyPitch += 1.0F;
                    }
                    if (bodyRoll > 0.0F) {
                        if (bodyRoll >= 4.0F) {
                            carBody.postRotate(-4.0F, 0.0F, 0.0F, 1.0F);
                            bodyRoll -= 4.0F;
                        } else {
                            carBody.postRotate(-bodyRoll, 0.0F, 0.0F, 1.0F);
                            bodyRoll = 0.0F;
                        }
                    } else if (bodyRoll <= -4.0F) {
                        carBody.postRotate(4.0F, 0.0F, 0.0F, 1.0F);
                        bodyRoll += 4.0F;
                    } else {
                        carBody.postRotate(-bodyRoll, 0.0F, 0.0F, 1.0F);
                        bodyRoll = 0.0F;
                    }
                    // On road outside career mode: accelerate up to maxSpeed, brake 0.1 and coast
                    // 0.01 per frame. Career mode works through revs: accelerating adds carPower
                    // revs while rpm is under 1000, and braking removes a rev and drops a gear
                    // when rpm is under 500, resetting rpm to 1000. Speed is then recomputed from
                    // the gear formula.
                    if (!offRoad) {
                        if (!Street.getInstance().arcadeMode) {
                            if (!braking && accelerating) {
                                if (speed == 0.0F) {
                                    speed = 0.1F;
                                } else if (speed < maxSpeed) {
                                    speed += acceleration;
                                }
                            } else {
                                if (braking) {
                                    if (speed > 0.0F) {
                                        speed -= 0.1F;
                                    }
                                    if (speed < 0.0F) {
                                        speed = 0.0F;
                                    }
                                }
                                if (speed > 0.0F) {
                                    speed -= 0.01F;
                                }
                                if (speed < 0.0F) {
                                    speed = 0.0F;
                                }
                            }
                        } else {
                            if (!braking && accelerating) {
                                if (rpm < 1000) {
                                    revs += 1.0F * carPower[Street.getInstance().selectedCar];
                                }
                            } else if (braking) {
                                if (revs >= 1.0F) {
                                    revs -= 1.0F;
                                } else {
                                    revs = 0.0F;
                                }
                                if (rpm < 500 && gear > 1) {
                                    gear--;
                                    rpm = 1000;
                                }
                            }
                            speed = carPower[Street.getInstance().selectedCar] * (gearBase[gear - 1] + gearSlope[gear - 1] * (1500 - rpm)) * rpm / 40.0F;
                        }
                    } else if (!braking && accelerating) {
                        // Off road the throttle only brings speed up to 0.5.
                        if (speed == 0.0F) {
                            speed = 0.1F;
                        } else if (speed < 0.5F) {
                            speed += acceleration;
                        }
                    } else {
                        if (braking) {
                            if (speed > 0.0F) {
                                speed -= 0.1F;
                            }
                            if (speed < 0.0F) {
                                speed = 0.0F;
                            }
                        }
                        if (speed > 0.0F) {
                            speed -= 0.01F;
                        }
                        if (speed < 0.0F) {
                            speed = 0.0F;
                        }
                    }
                    // Self-centring: steerAngle shrinks in tiers of 15 / (2 * speed), 15 / (4 *
                    // speed) and 15 / (8 * speed), snapping to 0 below the last. At speed 2 the
                    // tiers are 3.75, 1.875 and 0.9375, so 2.5 becomes 0.625 and then 0. If
                    // braking has just brought speed to 0, the tiers are infinite and the angle
                    // snaps to 0 at once.
                    if (Math.abs(cameraLag) > 0.0F) {
                        if (steerAngle > 0.0F) {
                            if (steerAngle >= 15.0F / (2.0F * speed)) {
                                steerAngle -= 15.0F / (2.0F * speed);
                            } else if (steerAngle >= 15.0F / (4.0F * speed)) {
                                steerAngle -= 15.0F / (4.0F * speed);
                            } else if (steerAngle >= 15.0F / (8.0F * speed)) {
                                steerAngle -= 15.0F / (8.0F * speed);
                            } else {
                                steerAngle = 0.0F;
                            }
                        } else if (steerAngle < 0.0F) {
                            if (steerAngle <= -15.0F / (2.0F * speed)) {
                                steerAngle += 15.0F / (2.0F * speed);
                            } else if (steerAngle <= -15.0F / (4.0F * speed)) {
                                steerAngle += 15.0F / (4.0F * speed);
                            } else if (steerAngle <= -15.0F / (8.0F * speed)) {
                                steerAngle += 15.0F / (8.0F * speed);
                            } else {
                                steerAngle = 0.0F;
                            }
                        }
                        // Positive lag eases back. At speed 0.1 or more it steps by 3, 1.5 or 0.75
                        // degrees, then clears the rest. Below that the steps scale with speed: 2
                        // * speed, speed and speed / 2. Each step moves the camera and adds the
                        // same angle to cameraYaw.
                        if (cameraLag > 0.0F) {
                            if (speed >= 0.1F) {
                                if (cameraLag >= 3.0F) {
                                    cameraLag -= 3.0F;
                                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                    camera.postRotate(3.0F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 3.0F;
                                    scrollBackground(3.0F);
                                } else if (cameraLag >= 1.5F) {
                                    cameraLag -= 1.5F;
                                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                    camera.postRotate(1.5F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 1.5F;
                                    scrollBackground(3.0F);
                                } else if (cameraLag >= 0.75F) {
                                    cameraLag -= 0.75F;
                                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                    camera.postRotate(0.75F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 0.75F;
                                    scrollBackground(3.0F);
                                } else {
                                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                    camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += cameraLag;
                                    scrollBackground(3.0F);
                                    cameraLag = 0.0F;
                                }
                            } else if (cameraLag >= 2.0F * speed) {
                                cameraLag -= 2.0F * speed;
                                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                camera.postRotate(2.0F * speed, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed;
                                scrollBackground(2.0F * speed);
                            } else if (cameraLag >= 2.0F * speed / 2.0F) {
                                cameraLag -= 2.0F * speed / 2.0F;
                                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                camera.postRotate(2.0F * speed / 2.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed / 2.0F;
                                scrollBackground(speed);
                            } else if (cameraLag >= 2.0F * speed / 4.0F) {
                                cameraLag -= 2.0F * speed / 4.0F;
                                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                camera.postRotate(2.0F * speed / 4.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed / 4.0F;
                                scrollBackground(speed);
                            } else {
                                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                                cameraYaw += cameraLag;
                                scrollBackground(speed);
                                cameraLag = 0.0F;
                            }
                        } else if (speed >= 1.0F) {
                            // Negative lag mirrors this; the fixed 3, 1.5 and 0.75 steps apply
                            // only from speed 1, and lower speeds use the speed-scaled steps.
                            if (cameraLag <= -3.0F) {
                                cameraLag += 3.0F;
                                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                camera.postRotate(-3.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -3.0F;
                                scrollBackground(-3.0F);
                            } else if (cameraLag <= -1.5F) {
                                cameraLag += 1.5F;
                                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                camera.postRotate(-1.5F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -1.5F;
                                scrollBackground(-3.0F);
                            } else if (cameraLag <= -0.75F) {
                                cameraLag += 0.75F;
                                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                camera.postRotate(-0.75F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -0.75F;
                                scrollBackground(-3.0F);
                            } else {
                                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                                camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                                cameraYaw += cameraLag;
                                scrollBackground(-3.0F);
                                cameraLag = 0.0F;
                            }
                        } else if (cameraLag <= -2.0F * speed) {
                            cameraLag += 2.0F * speed;
                            camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                    currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                            camera.postRotate(-2.0F * speed, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed;
                            scrollBackground(-speed);
                        } else if (cameraLag <= -2.0F * speed / 2.0F) {
                            cameraLag += 2.0F * speed / 2.0F;
                            camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                    currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                            camera.postRotate(-2.0F * speed / 2.0F, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed / 2.0F;
                            scrollBackground(-speed);
                        } else if (cameraLag <= -2.0F * speed / 4.0F) {
                            cameraLag += 2.0F * speed / 4.0F;
                            camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                    currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                            camera.postRotate(-2.0F * speed / 4.0F, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed / 4.0F;
                            scrollBackground(-speed);
                        } else {
                            camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                    currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                            camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                            cameraYaw += cameraLag;
                            scrollBackground(-speed);
                            cameraLag = 0.0F;
                        }
                    } else {
                        // Lag already at 0: only the steering recentres, and the camera is
                        // re-placed.
                        if (steerAngle > 0.0F) {
                            if (steerAngle >= 15.0F / (2.0F * speed)) {
                                steerAngle -= 15.0F / (2.0F * speed);
                            } else if (steerAngle >= 15.0F / (4.0F * speed)) {
                                steerAngle -= 15.0F / (4.0F * speed);
                            } else if (steerAngle >= 15.0F / (8.0F * speed)) {
                                steerAngle -= 15.0F / (8.0F * speed);
                            } else {
                                steerAngle = 0.0F;
                            }
                        } else if (steerAngle < 0.0F) {
                            if (steerAngle <= -15.0F / (2.0F * speed)) {
                                steerAngle += 15.0F / (2.0F * speed);
                            } else if (steerAngle <= -15.0F / (4.0F * speed)) {
                                steerAngle += 15.0F / (4.0F * speed);
                            } else if (steerAngle <= -15.0F / (8.0F * speed)) {
                                steerAngle += 15.0F / (8.0F * speed);
                            } else {
                                steerAngle = 0.0F;
                            }
                        }
                        camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                    }
                }
            }
        } else if (!reversing) {
            // Menu open and not reversing: the car is held still.
            speed = 0.0F;
        }
        // Reverse driving
        if (reversing) {
            // Reversing: the throttle adds 0.25 per frame up to 10 and the brake removes 0.5. The
            // car moves back along both the step direction and the heading, so each frame covers
            // close to twice speed.
            if (!braking && accelerating) {
                if (speed < 10.0F) {
                    speed += 0.25F;
                }
            } else if (braking) {
                if (speed > 0.0F) {
                    speed -= 0.5F;
                }
                if (speed < 0.0F) {
                    speed = 0.0F;
                }
            }
            currXpos -= (float) (speed * Math.cos(Math.toRadians(hDir + steerAngle))) + (float) (speed * Math.cos(Math.toRadians(hDir)));
            currYpos -= (float) (speed * Math.sin(Math.toRadians(hDir + steerAngle))) + (float) (speed * Math.sin(Math.toRadians(hDir)));
            hDir += steerAngle;
            cosTh = currXpos;
            sinTh = currYpos;
            reverseMesh.setTranslation(currXpos, currYpos, currZpos - 0.5F);
            reverseMesh.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
            // Steering in reverse builds camera lag up to ±20. Beyond that the camera itself
            // turns, and steerAngle is reset to 4 * steerInput while it is below 12.
            if (!leftReleased || !rightReleased) {
                if (Math.abs(cameraLag) < 20.0F) {
                    cameraLag += steerAngle;
                    // While reversing the camera sits 0.2 units further toward negative X.
                    camera.setTranslation(currXpos - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                } else {
                    camera.setTranslation(currXpos - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                    camera.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
                    if (Math.abs(steerAngle) < 12.0F) {
                        steerAngle = 4.0F * steerInput;
                    }
                }
            }
            // Keys released in reverse: the lag returns 1 degree per frame. Once no lag is left,
            // steering is cleared and the camera goes back to its usual place.
            if (leftReleased && rightReleased) {
                if (Math.abs(cameraLag) > 0.0F) {
                    if (cameraLag > 0.0F) {
                        if (cameraLag >= 1.0F) {
                            camera.setTranslation(currXpos - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                    currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                            camera.postRotate(1.0F, 0.0F, 1.0F, 0.0F);
                            cameraLag -= 1.0F;
                        } else {
                            camera.setTranslation(currXpos - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                    currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                            camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                            cameraLag = 0.0F;
                        }
                    } else if (cameraLag <= -1.0F) {
                        camera.setTranslation(currXpos - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                        camera.postRotate(-1.0F, 0.0F, 1.0F, 0.0F);
                        cameraLag += 1.0F;
                    } else {
                        camera.setTranslation(currXpos - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                                currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                        camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                        cameraLag = 0.0F;
                    }
                } else {
                    steerAngle = 0.0F;
                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))),
                            currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                }
            }
        }
        // Camera sweep after the finish
        if (raceFinished) {
            // Finish orbit: finishDrop grows by 0.05 per frame until it reaches 0.4, lowering the
            // camera and bringing it in to 5 minus the drop. The camera circles the car at 6
            // degrees per frame, a full turn every 60 frames.
            if (finishDrop < 0.4F) {
                finishDrop += 0.05F;
            }
            cameraDistance = 5.0F - finishDrop;
            finishSpin -= 6;
            camera.postRotate(6.0F, 0.0F, 1.0F, 0.0F);
            cameraYaw += 6.0F;
            scrollBackground(6.0F);
            camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - finishSpin))),
                    currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - finishSpin))), currZpos - finishDrop);
        }
        // Intro camera
        if (showIntro && introTicks == 0) {
            // Intro zoom. introAngle grows by 10% per frame, and cameraDistance = 1.5 /
            // sin(introAngle) keeps the camera's sideways offset at 1.5. At 10 degrees the
            // distance is 1.5 / 0.174, about 8.6 units.
            introAngle += introAngle / 10.0F;
            cameraDistance = (float) (1.5 / Math.sin(Math.toRadians(introAngle)));
            camera.setTranslation(currXpos - (float) (3.0 * Math.cos(Math.toRadians(hDir)))
                    - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle + introAngle))),
                    currYpos - (float) (3.0 * Math.sin(Math.toRadians(hDir)))
                    - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle + introAngle))), currZpos);
        }
        // Pre-race sweep outside career mode, after the intro. Positive introCountdown zooms like
        // the intro. At 0 the camera jumps 120 degrees round the car. From -1 it turns back 2
        // degrees per frame, and the orbit term 2 * introCountdown + 120 reaches 0 at -60, where
        // the sweep stops.
        if (!Street.getInstance().arcadeMode && !showIntro) {
            if (introCountdown > 0.0F) {
                introAngle += introAngle / 10.0F;
                cameraDistance = (float) (1.5 / Math.sin(Math.toRadians(introAngle)));
                introCountdown -= 1.0F;
                camera.setTranslation(currXpos - (float) (3.0 * Math.cos(Math.toRadians(hDir)))
                        - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle + introAngle))),
                        currYpos - (float) (3.0 * Math.sin(Math.toRadians(hDir)))
                        - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle + introAngle))), currZpos);
            }
            if (introCountdown == 0.0F) {
                cameraDistance = 5.0F + cameraZoom;
                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle + 120.0F))),
                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle + 120.0F))), currZpos);
                camera.postRotate(120.0F, 0.0F, 1.0F, 0.0F);
                introCountdown -= 1.0F;
            }
            if (introCountdown > -60.0F && introCountdown < 0.0F) {
                introCountdown -= 1.0F;
                camera.postRotate(-2.0F, 0.0F, 1.0F, 0.0F);
                cameraYaw -= 2.0F;
                scrollBackground(-2.0F);
                camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle + 2.0F * introCountdown + 120.0F))),
                        currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle + 2.0F * introCountdown + 120.0F))), currZpos);
            }
        }
        // First frame: remember the car's start orientation and clear the whole screen.
        if (firstFrame) {
            car.getOrientation(carOrientation);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            firstFrame = false;
        }
        // 3D rendering must sit between bindTarget and releaseTarget. Everything drawn with
        // graphics after releaseTarget lands on top of the rendered scene.
        g3d.bindTarget(graphics);
        g3d.setViewport(0, 0, 240, 320);
        g3d.render(world);
        g3d.releaseTarget();
        graphics.setColor(255, 0, 0);
        // Boost adds twice the acceleration while speed is below maxSpeed - 0.2 and the meter is
        // at most 42.
        if (boost <= 42 && boostPressed) {
            if (speed < maxSpeed - 0.2F) {
                speed += acceleration * 2.0F;
            }
            boost += 2;
        }
        if (!menuShown && !raceFinished) {
            if (boostTicks < 4) {
                boostTicks++;
            } else {
                boostTicks = 0;
                if (boost > 0) {
                    boost -= 2;
                }
            }
        }
        if (!Street.getInstance().arcadeMode) {
            // Outside career mode the gear comes from the displayed speed. Above 140 it is 2 +
            // (display - 60) / 30, so speed 4 shows 160 and gives gear 5; otherwise it is first
            // gear. rpm then follows that gear's force and threshold.
            if (speed * 40.0F > 140.0F) {
                gear = 2 + (int) ((speed * 40.0F - 60.0F) / 30.0F);
            } else {
                gear = 1;
            }
            rpm = (int) (100.0F + gearForce[gear - 1] * (speed * 40.0F - gearThresh[gear - 1]));
        } else {
            rpm = (int) (50.0F * revs);
        }
        // Not racing: fade toward 8000 if fadeIn is set or toward 0 otherwise, and the gear reads
        // 1.
        if (!racing) {
            if (fadeIn) {
                if (fadeLevel < 8000) {
                    fadeLevel += 700;
                }
            } else if (fadeLevel > 30) {
                fadeLevel -= 700;
            } else {
                fadeLevel = 0;
            }
            gear = 1;
        } else {
            fadeLevel = 0;
        }
        if (!Street.getInstance().arcadeMode) {
            // Needle angle in degrees: rpm / 7 - 40 outside career mode and rpm / 4 - 40 in career
            // mode, so career rpm 1000 gives 210. The drawn direction is that angle minus 40
            // degrees.
            needleAngle = rpm / 7 - 40;
        } else {
            needleAngle = rpm / 4 - 40;
        }
        needleCos = (float) Math.cos(Math.toRadians(needleAngle - 65.0F + 25.0F));
        needleSin = (float) Math.sin(Math.toRadians(needleAngle - 65.0F + 25.0F));
        graphics.setColor(0, 0, 0);
        // Sun lens flare
        if (track == 10) {
            // Lens flare on track 10 only, while cos(cameraYaw) is at least 0.7, about 45 degrees.
            // The sun sits sunDistance * tan(yaw) from the screen centre, because sqrt(1 - cos²) /
            // cos is the tangent, on the side given by the sign of sin(yaw).
            sunCos = (float) Math.cos(Math.toRadians(cameraYaw));
            if ((float) Math.sin(Math.toRadians(cameraYaw)) > 0.0F) {
                sunOnRight = true;
            } else {
                sunOnRight = false;
            }
            if (sunOnRight) {
                if (sunCos <= 1.0F && sunCos >= 0.7) {
                    sunOffset = (float) (sunDistance * Math.sqrt(1.0F - sunCos * sunCos) / sunCos);
                    sunX = (int) (getWidth() / 2 + sunOffset);
                    // The flare lengthens as the camera turns away: 1.6 * width * (1.5 - 1.3 *
                    // cos). With width 240 that is about 77 pixels at cos 1 and 226 at cos 0.7.
                    flareLength = 1.6F * getWidth() * (1.5F - 1.3F * sunCos);
                    // The flare line runs from the sun toward the screen's middle row, with its
                    // slope normalised into (flareDirX, flareDirY). Three 45x45 sprites sit at
                    // one, two and three thirds of flareLength, each centred by subtracting 22.
                    flareSlope = (getHeight() / 2 - sunY) / sunOffset;
                    flareDirX = (float) (1.0 / Math.sqrt(1.0F + flareSlope * flareSlope));
                    flareDirY = flareSlope * flareDirX;
                    graphics.drawRGB(sunRgb, 0, 45, sunX - 22, sunY - 22, 45, 45, true);
                    graphics.drawRGB(flareSmallRgb, 0, 45, (int) (sunX - flareLength * flareDirX / 3.0F) - 22, (int) (sunY + flareLength * flareDirY / 3.0F) - 22, 45,
                            45, true);
                    graphics.drawRGB(flareMediumRgb, 0, 45, (int) (sunX - 2.0F * flareLength * flareDirX / 3.0F) - 22,
                            (int) (sunY + 2.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
                    graphics.drawRGB(flareLargeRgb, 0, 45, (int) (sunX - 3.0F * flareLength * flareDirX / 3.0F) - 22,
                            (int) (sunY + 3.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
                }
            } else if (sunCos <= 1.0F && sunCos >= 0.7) {
                // Sun on the other side: the same layout mirrored in X.
                sunOffset = (float) (sunDistance * Math.sqrt(1.0F - sunCos * sunCos) / sunCos);
                sunX = (int) (getWidth() / 2 - sunOffset);
                flareLength = 1.6F * getWidth() * (1.5F - 1.3F * sunCos);
                flareSlope = (getHeight() / 2 - sunY) / sunOffset;
                flareDirX = (float) (1.0 / Math.sqrt(1.0F + flareSlope * flareSlope));
                flareDirY = flareSlope * flareDirX;
                graphics.drawRGB(sunRgb, 0, 45, sunX - 22, sunY - 22, 45, 45, true);
                graphics.drawRGB(flareSmallRgb, 0, 45, (int) (sunX + flareLength * flareDirX / 3.0F) - 22, (int) (sunY + flareLength * flareDirY / 3.0F) - 22, 45, 45,
                        true);
                graphics.drawRGB(flareMediumRgb, 0, 45, (int) (sunX + 2.0F * flareLength * flareDirX / 3.0F) - 22,
                        (int) (sunY + 2.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
                graphics.drawRGB(flareLargeRgb, 0, 45, (int) (sunX + 3.0F * flareLength * flareDirX / 3.0F) - 22,
                        (int) (sunY + 3.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
            }
        }
        graphics.setColor(0, 0, 0);
        graphics.setColor(255, 0, 0);
        // Speedometer
        digitBuffer[0] = (int) (1.25 * speed * 40.0) / 100;
        digitBuffer[1] = (int) (1.25 * speed * 40.0) % 100 / 10;
        digitBuffer[2] = (int) (1.25 * speed * 40.0) % 100 % 10;
        // The speedometer is anchored to the bottom right: x = 176 - w + 64 = 240 - w and y = 220
        // - h + 100 = 320 - h.
        graphics.drawRGB(speedometerRgb, 0, speedometer.getWidth(), 176 - speedometer.getWidth() + 64, 220 - speedometer.getHeight() + 100, speedometer.getWidth(),
                speedometer.getHeight(), true);
        graphics.setColor(255, 0, 0);
        // After this translate the needle pivot is at (154 + 64, 174 + 124) = (218, 298). The two
        // triangles form a needle 25 pixels long and 3 wide along (-needleCos, -needleSin).
        graphics.translate(64, 124);
        if (!firstFrame) {
            graphics.fillTriangle(154 - (int) (25.0F * needleCos) + (int) (3.0F * needleSin / 2.0F),
                    184 - (int) (25.0F * needleSin) - 22 - (int) (3.0F * needleCos / 2.0F) + 12, 154 - (int) (3.0F * needleSin / 2.0F),
                    184 + (int) (3.0F * needleCos / 2.0F) - 22 + 12, 154 + (int) (3.0F * needleSin / 2.0F),
                    184 - (int) (3.0F * needleCos / 2.0F) - 22 + 12);
            graphics.fillTriangle(154 - (int) (25.0F * needleCos) + (int) (3.0F * needleSin / 2.0F),
                    184 - (int) (25.0F * needleSin) - 22 - (int) (3.0F * needleCos / 2.0F) + 12, 154 - (int) (3.0F * needleSin / 2.0F),
                    184 + (int) (3.0F * needleCos / 2.0F) - 22 + 12, 154 - (int) (25.0F * needleCos) - (int) (3.0F * needleSin / 2.0F),
                    184 - (int) (25.0F * needleSin) - 22 + (int) (3.0F * needleCos / 2.0F) + 12);
        }
        graphics.translate(-64, -124);
        // The displayed speed is speed * 40 split into digits, so 3.1 gives 124 as 1, 2 and 4.
        // Leading zero digits are skipped, and a lone digit is placed at x 136.
        digitBuffer[0] = (int) (speed * 40.0F) / 100;
        digitBuffer[1] = (int) (speed * 40.0F) % 100 / 10;
        digitBuffer[2] = (int) (speed * 40.0F) % 100 % 10;
        graphics.translate(87, 96);
        if (digitBuffer[0] != 0) {
            if (digitBuffer[0] == 1) {
                graphics.drawImage(digits[digitBuffer[0]], 126, 207, 20);
            } else {
                graphics.drawImage(digits[digitBuffer[0]], 124, 207, 20);
            }
            graphics.drawImage(digits[digitBuffer[1]], 132, 207, 20);
            graphics.drawImage(digits[digitBuffer[2]], 141, 207, 20);
        } else if (digitBuffer[1] != 0) {
            graphics.drawImage(digits[digitBuffer[1]], 132, 207, 20);
            graphics.drawImage(digits[digitBuffer[2]], 141, 207, 20);
        } else {
            graphics.drawImage(digits[digitBuffer[2]], 136, 207, 20);
        }
        graphics.translate(-87, -96);
        graphics.translate(54, 108);
        if (Street.getInstance().arcadeMode) {
            // Career mode also shows the gear digit beside the speedometer.
            graphics.drawImage(digits[gear], 122, 189, 20);
        }
        graphics.translate(-54, -108);
        // Wrong-way and turn-sign images share the top-centre spot; turn arrows are drawn only on
        // track 0.
        if (wrongWay) {
            graphics.drawImage(wrongWayImage, getWidth() / 2, 30, 17);
        }
        if (track == 0) {
            if (clockwise) {
                if (signLeft) {
                    graphics.drawImage(turnSignLeft, getWidth() / 2, 30, 17);
                }
                if (signRight) {
                    graphics.drawImage(turnSignRight, getWidth() / 2, 30, 17);
                }
            } else {
                if (signRight) {
                    graphics.drawImage(turnSignRight, getWidth() / 2, 30, 17);
                }
                if (signLeft) {
                    graphics.drawImage(turnSignLeft, getWidth() / 2, 30, 17);
                }
            }
        }
        // Start lights
        if (!racing && !showIntro && countdownActive) {
            // Start lights count frames only while not racing, after the intro, with the countdown
            // active. Reaching tick 100 starts the race clock.
            countdownTicks++;
            if (countdownTicks <= 80 && countdownTicks > 20) {
                graphics.drawImage(lightRed, getWidth() / 2 - 21, 84, 20);
                graphics.drawImage(lightRed, getWidth() / 2 - 7, 84, 20);
                graphics.drawImage(lightRed, getWidth() / 2 + 7, 84, 20);
                graphics.drawImage(lightRed, getWidth() / 2 - 21, 98, 20);
                graphics.drawImage(lightRed, getWidth() / 2 - 7, 98, 20);
                graphics.drawImage(lightRed, getWidth() / 2 + 7, 98, 20);
                graphics.drawImage(lightRed, getWidth() / 2 - 21, 112, 20);
                graphics.drawImage(lightRed, getWidth() / 2 - 7, 112, 20);
                graphics.drawImage(lightRed, getWidth() / 2 + 7, 112, 20);
            }
            if (countdownTicks < 100 && countdownTicks > 80) {
                graphics.drawImage(lightGreen, getWidth() / 2 - 21, 84, 20);
                graphics.drawImage(lightGreen, getWidth() / 2 - 7, 84, 20);
                graphics.drawImage(lightGreen, getWidth() / 2 + 7, 84, 20);
                graphics.drawImage(lightGreen, getWidth() / 2 - 21, 98, 20);
                graphics.drawImage(lightGreen, getWidth() / 2 - 7, 98, 20);
                graphics.drawImage(lightGreen, getWidth() / 2 + 7, 98, 20);
                graphics.drawImage(lightGreen, getWidth() / 2 - 21, 112, 20);
                graphics.drawImage(lightGreen, getWidth() / 2 - 7, 112, 20);
                graphics.drawImage(lightGreen, getWidth() / 2 + 7, 112, 20);
            }
            if (countdownTicks == 100) {
                countdownActive = false;
                racing = true;
                startTime = (int) System.currentTimeMillis();
            }
        }
        if (Street.getInstance().debugMode) {
            // Frames per second from the time since the previous frame ended, so 50 ms gives 20;
            // a frame within the same millisecond counts as 1 ms. For a one-digit rate the tens
            // slot is 0.
            fps = 1000 / Math.max(1, (int) System.currentTimeMillis() - lastFrameTime);
            if (fps >= 10) {
                fpsDigits[0] = fps / 10 + 100;
                fpsDigits[1] = fps % 10 + 100;
            } else {
                fpsDigits[0] = 0;
                fpsDigits[1] = fps + 100;
            }
        }
        // Race timer
        if (racing) {
            // Race clock: raceTime in milliseconds is split into minutes, seconds, tenths and
            // hundredths, so 83456 gives 0 1, 2 3, 4 5. Lap digits use the same split of raceTime
            // - lapStart, and best-lap digits use bestLap.
            now = (int) System.currentTimeMillis();
            raceTime = now - startTime - pausedTime;
            timeDigits[0] = raceTime / 1000 / 60 / 10;
            timeDigits[1] = raceTime / 1000 / 60 % 10;
            timeDigits[2] = raceTime / 1000 % 60 / 10;
            timeDigits[3] = raceTime / 1000 % 60 % 10;
            timeDigits[4] = (now - startTime - pausedTime) % 1000 / 100;
            timeDigits[5] = (now - startTime - pausedTime) % 1000 % 100 / 10;
            timeDisplay[0] = timeDigits[0];
            timeDisplay[1] = timeDigits[1];
            timeDisplay[2] = 113;
            timeDisplay[3] = timeDigits[2];
            timeDisplay[4] = timeDigits[3];
            timeDisplay[5] = 113;
            timeDisplay[6] = timeDigits[4];
            timeDisplay[7] = timeDigits[5];
            lapDigits[0] = (raceTime - lapStart) / 1000 / 60 / 10;
            lapDigits[1] = (raceTime - lapStart) / 1000 / 60 % 10;
            lapDigits[2] = (raceTime - lapStart) / 1000 % 60 / 10;
            lapDigits[3] = (raceTime - lapStart) / 1000 % 60 % 10;
            lapDigits[4] = (now - startTime - pausedTime - lapStart) % 1000 / 100;
            lapDigits[5] = (now - startTime - pausedTime - lapStart) % 1000 % 100 / 10;
            bestLapDigits[0] = bestLap / 1000 / 60 / 10;
            bestLapDigits[1] = bestLap / 1000 / 60 % 10;
            bestLapDigits[2] = bestLap / 1000 % 60 / 10;
            bestLapDigits[3] = bestLap / 1000 % 60 % 10;
            bestLapDigits[4] = bestLap % 1000 / 100;
            bestLapDigits[5] = bestLap % 1000 % 100 / 10;
        }
        // After the finish the clock block no longer runs, so the best lap is refreshed here to
        // include the final lap.
        if (lapRecorded) {
            bestLapDigits[0] = bestLap / 1000 / 60 / 10;
            bestLapDigits[1] = bestLap / 1000 / 60 % 10;
            bestLapDigits[2] = bestLap / 1000 % 60 / 10;
            bestLapDigits[3] = bestLap / 1000 % 60 % 10;
            bestLapDigits[4] = bestLap % 1000 / 100;
            bestLapDigits[5] = bestLap % 1000 % 100 / 10;
        }
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Race clock at the top, 8 pixels per glyph starting at x 87 after the translate, with
        // hudGlyphs 11 and 10 between the pairs.
        graphics.translate(30, 0);
        graphics.drawImage(digits[timeDisplay[0]], 57, 12, 20);
        graphics.drawImage(digits[timeDisplay[1]], 65, 12, 20);
        graphics.drawImage(hudGlyphs[11], 73, 12, 20);
        graphics.drawImage(digits[timeDisplay[3]], 81, 12, 20);
        graphics.drawImage(digits[timeDisplay[4]], 89, 12, 20);
        graphics.drawImage(hudGlyphs[10], 97, 12, 20);
        graphics.drawImage(digits[timeDisplay[6]], 105, 12, 20);
        graphics.drawImage(digits[timeDisplay[7]], 113, 12, 20);
        graphics.translate(-30, 0);
        graphics.translate(0, 92);
        // Bottom-left counter, anchored bottom-left at y 297. Outside lap mode it draws hudGlyphs
        // 0 and lapsDone, glyph 14, then glyphs 0 and 3. In lap mode it shows hitCount and maxHits
        // as two digits each.
        if (!Street.getInstance().levelMode) {
            graphics.drawImage(hudGlyphs[0], 6, 205, 36);
            graphics.drawImage(hudGlyphs[lapsDone], 14, 205, 36);
            graphics.drawImage(hudGlyphs[14], 22, 205, 36);
            graphics.drawImage(hudGlyphs[0], 30, 205, 36);
            graphics.drawImage(hudGlyphs[3], 38, 205, 36);
        } else {
            graphics.drawImage(hudGlyphs[hitCount / 10], 6, 205, 36);
            graphics.drawImage(hudGlyphs[hitCount % 10], 14, 205, 36);
            graphics.drawImage(hudGlyphs[14], 22, 205, 36);
            graphics.drawImage(hudGlyphs[maxHits / 10], 30, 205, 36);
            graphics.drawImage(hudGlyphs[maxHits % 10], 38, 205, 36);
        }
        graphics.translate(0, -92);
        // Pause menu and intro texts
        if (menuShown || showIntro) {
            // Menu or intro panel: a 210x110 background at (16, 89 + menuOffsetY) with two rounded
            // frames. All text below is offset by (32, 30).
            graphics.drawRGB(menuBackgroundRgb, 0, 210, 16, 59 + menuOffsetY + 30, 210, 110, true);
            graphics.translate(32, 30);
            graphics.setColor(130, 130, 130);
            graphics.drawRoundRect(-19, 59 + menuOffsetY, 214, 110, 20, 20);
            graphics.setColor(230, 230, 230);
            graphics.drawRoundRect(-16, 61 + menuOffsetY, 208, 106, 20, 20);
            menuTicks++;
            if (!knockedOut) {
                if (!showIntro) {
                    // Pause menu rows at y 65, 85, 105 and 125. Each row is drawn in black one
                    // pixel right and down, then in white, giving a shadow.
                    graphics.setColor(0, 0, 0);
                    graphics.drawString(texts[12], 39, 66, 20);
                    graphics.drawString(texts[13], 39, 86, 20);
                    graphics.drawString(texts[14], 39, 106, 20);
                    graphics.drawString(new StringBuffer().append(texts[30]).append(": ").append(texts[6 + Street.getInstance().vibrationMode])
                            .toString(), 39, 126, 20);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(texts[12], 38, 65, 20);
                    graphics.drawString(texts[13], 38, 85, 20);
                    graphics.drawString(texts[14], 38, 105, 20);
                    graphics.drawString(new StringBuffer().append(texts[30]).append(": ").append(texts[6 + Street.getInstance().vibrationMode])
                            .toString(), 38, 125, 20);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(">", 28, 74 + 20 * menuIndex - 9, 20);
                    graphics.setColor(255, 255, 255);
                } else {
                    // The intro lasts about 30 frames: showIntro clears on the call where
                    // introTicks passes 30.
                    introTicks++;
                    if (introTicks > 30) {
                        showIntro = false;
                    }
                    if (Street.getInstance().raceMode) {
                        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        if (!Street.getInstance().arcadeMode) {
                            if (Street.getInstance().levelMode) {
                                graphics.drawString(texts[46], 30, 90, 20);
                                graphics.drawString(texts[47], 30, 102, 20);
                                graphics.drawString(texts[48], 30, 114, 20);
                            } else {
                                graphics.drawString(texts[26], 30, 90, 20);
                                graphics.drawString(texts[27], 30, 102, 20);
                            }
                        } else {
                            graphics.drawString(texts[17], 30, 90, 20);
                            graphics.drawString(texts[18], 30, 102, 20);
                            graphics.drawString(texts[19], 30, 114, 20);
                        }
                        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        // The title is texts[42 + trackToLoad], so trackToLoad must be at least 1.
                        graphics.drawString(texts[43 + (Street.getInstance().trackToLoad - 1)], 88, 70, 17);
                        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    } else {
                        graphics.drawString(texts[28], 30, 90, 20);
                        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        graphics.drawString(texts[1], 88, 70, 17);
                        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    }
                }
            } else if (Street.getInstance().levelMode) {
                // Knocked out in lap mode: four rows, with the cursor drawn 40 pixels lower so
                // index 0 points at the third row, y 105.
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[36], 89, 66, 17);
                graphics.drawString(texts[37], 89, 86, 17);
                graphics.drawString(texts[13], 88, 106, 17);
                graphics.drawString(texts[14], 88, 126, 17);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[36], 88, 65, 17);
                graphics.drawString(texts[37], 88, 85, 17);
                graphics.drawString(texts[13], 88, 105, 17);
                graphics.drawString(texts[14], 88, 125, 17);
                graphics.setColor(255, 0, 0);
                graphics.drawString(">", 28, 74 + 20 * menuIndex + 40 - 9, 20);
                graphics.setColor(255, 255, 255);
            } else {
                // Knocked out in other modes: two rows, and menuIndex is fixed at 2.
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[36], 89, 86, 17);
                graphics.drawString(texts[37], 89, 106, 17);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[36], 88, 85, 17);
                graphics.drawString(texts[37], 88, 106, 17);
                menuIndex = 2;
            }
            graphics.translate(-32, -30);
        }
        // Result box after the finish
        if (raceFinished) {
            // Result box over the same panel. The text depends on mode and playerWins; career mode
            // with settings slot 13 equal to 3 uses texts[25] for a win.
            graphics.setColor(0, 0, 0);
            graphics.drawRGB(menuBackgroundRgb, 0, 210, 16, 59 + menuOffsetY + 30, 210, 110, true);
            graphics.translate(32, 30);
            graphics.setColor(130, 130, 130);
            graphics.drawRoundRect(-19, 59 + menuOffsetY, 214, 110, 20, 20);
            graphics.setColor(230, 230, 230);
            graphics.drawRoundRect(-16, 61 + menuOffsetY, 208, 106, 20, 20);
            if (Street.getInstance().raceMode) {
                if (!Street.getInstance().arcadeMode) {
                    if (Street.getInstance().levelMode) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(texts[41], 88, 62, 17);
                        graphics.drawString(texts[42], 88, 82, 17);
                    } else if (playerWins) {
                        graphics.drawString(texts[32], 88, 97, 17);
                    } else {
                        graphics.drawString(texts[33], 88, 97, 17);
                    }
                } else if (SaveManager.getInstance().settings[13] != 3) {
                    if (playerWins) {
                        graphics.drawString(texts[32], 88, 97, 17);
                    } else {
                        graphics.drawString(texts[33], 88, 97, 17);
                    }
                } else if (playerWins) {
                    graphics.drawString(texts[25], 88, 97, 17);
                } else {
                    graphics.drawString(texts[33], 88, 97, 17);
                }
            } else {
                // Without raceMode, the result text depends on the seconds part of the race clock:
                // under 30, for example 1:25, picks texts[32].
                if (timeDisplay[3] * 10 + timeDisplay[4] < 30) {
                    graphics.drawString(texts[32], 88, 97, 17);
                } else {
                    graphics.drawString(texts[33], 88, 97, 17);
                }
                graphics.translate(-32, -30);
            }
            if (raceStage % 2 == 0) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(255, 0, 0);
            }
        }
        // Stamp the frame end for the next FPS measurement. The dust mesh is hidden whenever the
        // car stands still.
        lastFrameTime = (int) System.currentTimeMillis();
        if (speed == 0.0F) {
            dustMesh.setRenderingEnable(false);
        }
    }


    /*
     * A racing screen for an M3G scene that turns key presses and releases into driving state, menu
     * moves and camera changes, while other code reads these fields to move and draw the car.
     * keyReleased and keyPressed share a latch: a release zeroes driftX/driftY and sets leftReleased or
     * rightReleased, and the next press of a direction key only sets steerInput and a heading-based direction
     * when that latch is set. Key -6 suspends a race by storing speed, gear, rpm and a timestamp, and
     * resuming restores them. Menu choices go through the Street singleton and SaveManager.
     */
    public final void keyReleased(int keyCode) {
        // Each group of three codes is handled as one key. On release, manual mode rearms
        // leftReleased and automatic mode rearms rightReleased, so the same physical key feeds a
        // different latch in each mode.
        if (keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) {
            if (!offRoad) {
                if (!leftReleased) {
                    driftY = 0;
                    driftX = 0;
                    leftReleased = true;
                }
            } else {
                if (!rightReleased) {
                    driftY = 0;
                    driftX = 0;
                    rightReleased = true;
                }
            }
        }
        // The meshes shown while this key is held are hidden again, and a redraw is requested only
        // if the car is still moving.
        if (keyCode == -60 || keyCode == KEY_NUM8 || keyCode == -2) {
            braking = false;
            if (speed != 0) {
                accelerating = true;
            }
            dustMesh.setRenderingEnable(false);
            farShadowMesh0.setRenderingEnable(false);
            farShadowMesh1.setRenderingEnable(false);
        }
        // fadeIn is only cleared outside a running race, matching where keyPressed sets it.
        if ((keyCode == -59 || keyCode == KEY_NUM2 || keyCode == -1) && !racing) {
            fadeIn = false;
        }
        // Mirror of the first group with the modes swapped, so the two direction keys share one
        // pair of latches.
        if (keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) {
            if (offRoad) {
                if (!leftReleased) {
                    driftY = 0;
                    driftX = 0;
                    leftReleased = true;
                }
            } else {
                if (!rightReleased) {
                    driftY = 0;
                    driftX = 0;
                    rightReleased = true;
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) {
            // On the fourth entry of the suspend menu, left and right flip Street's vibrationMode
            // between 0 and 1; any other value becomes 1 only if it was 0.
            if (menuShown && menuIndex == 3) {
                if (Street.getInstance().vibrationMode == 0) {
                    Street.getInstance().vibrationMode = 1;
                }
                else {
                    Street.getInstance().vibrationMode = 0;
                }
            }
            // No driving input is taken before the race runs or after it has finished.
            if (!racing || rivalReady) {
            }
            else if (!offRoad) {
                // A direction is only set if the key was released since the last press; clearing
                // leftReleased lets keyReleased rearm it. For example, hDir 90 gives driftX of
                // about 0 and driftY of 1. When reversing, the latch is used up but the direction stays
                // unchanged.
                if (rightReleased) {
                    if (!reversing) {
                        steerInput = -1;
                        driftX = (float) Math.cos(Math.toRadians(hDir));
                        driftY = (float) Math.sin(Math.toRadians(hDir));
                    }
                    leftReleased = false;
                }
            }
            else if (leftReleased) {
                if (!reversing) {
                    steerInput = 1;
                    driftX = (float) Math.cos(Math.toRadians(hDir));
                    driftY = (float) Math.sin(Math.toRadians(hDir));
                }
                rightReleased = false;
            }
        }
        if (keyCode == -60 || keyCode == KEY_NUM8 || keyCode == -2) {
            if (!menuShown && !raceFinished) {
                if (!offRoad) {
                    if (!rivalReady) {
                        braking = true;
                        dustMesh.setRenderingEnable(true);
                        farShadowMesh0.setRenderingEnable(true);
                        farShadowMesh1.setRenderingEnable(true);
                        accelerating = false;
                    }
                    // At standstill in a running race, hDir turns 180 degrees while
                    // cameraOffsetAngle turns -180, so hDir + cameraOffsetAngle, the camera angle,
                    // does not change, and the mode switches to automatic.
                    if (speed == 0) {
                        if (racing) {
                            hDir += 180;
                            cameraOffsetAngle -= 180;
                            offRoad = true;
                            canDrive = true;
                            reversing = false;
                            accelerating = true;
                            braking = false;
                            heavyHit = false;
                        }
                    }
                }
                else {
                    canDrive = true;
                    reversing = false;
                    accelerating = true;
                    heavyHit = false;
                }
            }
            // The same key toggles cameraMode on the options screen.
            if (!menuShown) {
                if (raceFinished) {
                    if (cameraMode == 1) {
                        cameraMode = 0;
                    }
                    else {
                        cameraMode = 1;
                    }
                }
            }
            else if (!knockedOut) {
                // In the suspend menu, menuIndex wraps forward 3 to 0. In the other menu, it only
                // moves from 0 to 1, and only when levelMode is set.
                if (menuIndex < 3) {
                    menuIndex++;
                }
                else {
                    menuIndex = 0;
                }
            }
            else if (Street.getInstance().levelMode && menuIndex == 0) {
                menuIndex = 1;
            }
        }
        if (keyCode == -59 || keyCode == KEY_NUM2 || keyCode == -1) {
            if (raceFinished) {
                if (cameraMode == 1) {
                    cameraMode = 0;
                }
                else {
                    cameraMode = 1;
                }
            }
            // Mirror of the key above: in automatic mode at standstill it flips hDir and camera
            // offset by 180 and switches back to manual.
            if (!menuShown && !raceFinished) {
                if (!racing && !raceFinished) {
                    fadeIn = true;
                }
                if (!offRoad) {
                    if (speed == 0 || !heavyHit) {
                        if (racing && !rivalReady) {
                            canDrive = true;
                            reversing = false;
                            accelerating = true;
                            heavyHit = false;
                        }
                    }
                }
                else {
                    braking = true;
                    accelerating = false;
                    if (speed == 0) {
                        hDir += 180;
                        cameraOffsetAngle -= 180;
                        offRoad = false;
                        braking = false;
                        canDrive = true;
                        reversing = false;
                        accelerating = true;
                        heavyHit = false;
                    }
                }
            }
            else if (!knockedOut) {
                // Moves backward through the suspend menu, wrapping 0 to 3.
                if (menuIndex > 0) {
                    menuIndex--;
                }
                else {
                    menuIndex = 3;
                }
            }
            else if (Street.getInstance().levelMode && menuIndex == 1) {
                menuIndex = 0;
            }
        }
        if (keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) {
            if (menuShown && menuIndex == 3) {
                if (Street.getInstance().vibrationMode == 0) {
                    Street.getInstance().vibrationMode = 1;
                }
                else {
                    Street.getInstance().vibrationMode = 0;
                }
            }
            if (!racing || rivalReady) {
            }
            else if (offRoad) {
                if (rightReleased) {
                    if (!reversing) {
                        steerInput = -1;
                        driftX = (float) Math.cos(Math.toRadians(hDir));
                        driftY = (float) Math.sin(Math.toRadians(hDir));
                    }
                    leftReleased = false;
                }
            }
            else if (leftReleased) {
                if (!reversing) {
                    steerInput = 1;
                    driftX = (float) Math.cos(Math.toRadians(hDir));
                    driftY = (float) Math.sin(Math.toRadians(hDir));
                }
                rightReleased = false;
            }
        }
        if (keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5) {
            if (!menuShown) {
                if (raceFinished) {
                    if (Street.getInstance().raceMode) {
                        handleMenuAction();
                    }
                    else {
                        Street.getInstance().showSelectScreen();
                    }
                }
            }
            else if (!knockedOut) {
                // Resume mirrors the -6 path but does not restore gear and rpm from loadStep and
                // loadTotal.
                if (menuIndex == 0 || menuIndex == 3 || menuIndex == 4) {
                    currentTime = (int) System.currentTimeMillis();
                    pausedTime += currentTime - knockoutTime;
                    menuShown = false;
                    speed = speedBeforeCrash;
                    racing = true;
                }
                if (menuIndex == 1) {
                    Street.getInstance().showMenuScreen();
                }
                if (menuIndex == 2) {
                    if (Street.getInstance().musicEnabled) {
                        Street.getInstance().startMusic();
                    }
                    Street.getInstance().showSelectScreen();
                }
            }
            else {
                if (menuIndex == 0) {
                    Street.getInstance().showMenuScreen();
                }
                if (menuIndex == 1) {
                    Street.getInstance().showSelectScreen();
                }
            }
        }
        // Toggles between suspend and resume. Suspending copies gear and rpm into loadStep and
        // loadTotal, and resuming copies them back, so gear and rpm are back to their suspend-time
        // values after the toggle.
        if (keyCode == -6) {
            menuTicks = 0;
            if (!knockedOut && !raceFinished && countdownTicks > 40) {
                if (!menuShown) {
                    knockoutTime = (int) System.currentTimeMillis();
                    menuShown = true;
                    speedBeforeCrash = speed;
                    speed = 0;
                    racing = false;
                    menuTicks = 0;
                    loadStep = gear;
                    loadTotal = rpm;
                }
                else {
                    currentTime = (int) System.currentTimeMillis();
                    pausedTime += currentTime - knockoutTime;
                    menuShown = false;
                    speed = speedBeforeCrash;
                    racing = true;
                    gear = loadStep;
                    rpm = loadTotal;
                }
            }
        }
        if (keyCode == KEY_NUM3) {
            // Upshift needs rpm above 900 and a gear below 6.
            if (gear < 6 && rpm > 900) {
                gear++;
                // recompute rpm for the new gear at the current speed
                rpm = (int) ((gearBase[gear-1] + 1500 * gearSlope[gear-1]) * (1.0 - Math.sqrt(1 -       4 * gearSlope[gear-1] * speed * 40.0F / ((gearBase[gear-1] + 1500 * gearSlope[gear-1]) * (gearBase[gear-1] + 1500 * gearSlope[gear-1])))) / (2 * (gearSlope[gear-1])));
                // Integer division happens before the float conversion, so rpm 376 gives 7, not
                // 7.52.
                revs = rpm / 50;
            }
        }
        if (keyCode == -7) {
            if (racing) {
                // Freezing lowers the car and horzOffset by liftHeight, sets the camera distance
                // to 0 and hides the car mesh, so the camera sits at the car's position.
                // Unfreezing undoes the same liftHeight shift, so toggles must alternate to keep
                // the heights consistent.
                if (!cameraLocked) {
                    cameraLocked = true;
                    currZpos -= liftHeight;
                    horzOffset -= liftHeight;
                    cameraDistance = 0.0f;
                    playerCarMesh.setRenderingEnable(false);
                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                }
                else {
                    cameraLocked = false;
                    currZpos += liftHeight;
                    horzOffset += liftHeight;
                    // The distance grows with speed. For example, cameraZoom 0 at speed 20 gives
                    // (5 + 0)·(1 + 1) = 10 units behind the car, along hDir + cameraOffsetAngle −
                    // cameraLag.
                    cameraDistance = (5.0f + cameraZoom) * (1.0f + speed / 20.0f);
                    playerCarMesh.setRenderingEnable(true);
                    camera.setTranslation(currXpos - (float) (cameraDistance * Math.cos(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currYpos - (float) (cameraDistance * Math.sin(Math.toRadians(hDir + cameraOffsetAngle - cameraLag))), currZpos);
                }
            }
        }
    }

    /**
     * Runs only when Street's soundEnabled flag is set. A positive dirX moves the crop left by 2 and
     * wraps 2 to 122; otherwise it moves right and wraps 122 to 2. Starting from cropX 0, either
     * direction jumps straight into that range.
     */
    private void scrollBackground(float dirX) {
        if (Street.getInstance().soundEnabled) {
            if (dirX > 0) {
                if (cropX > 2) {
                    cropX -= 2;
                }
                else {
                    cropX = 122;
                }
            }
            else {
                if (cropX < 122) {
                    cropX += 2;
                }
                else {
                    cropX = 2;
                }
            }
            // Sets the background image modes, then a 128 by 187 crop starting at cropX.
            sceneBackground.setImageMode(Background.REPEAT, Background.BORDER);
            sceneBackground.setCrop(cropX, 0, 128, 187);
        }
    }

    /**
     * Starts music when musicEnabled is set and saves settings before any screen change, so the
     * saved state covers what the options screen just changed.
     */
    private void handleMenuAction() {
        if (Street.getInstance().musicEnabled) {
            Street.getInstance().startMusic();
        }
        SaveManager.getInstance().saveSettings();
        // Outside a level start, the select screen is shown only for an in-menu call without
        // levelMode, and showMenuScreen is then called on both branches.
        if (!Street.getInstance().startLevel) {
            if (!Street.getInstance().levelMode) {
                if (knockedOut) {
                    Street.getInstance().showSelectScreen();
                }
            }
            if (Street.getInstance().levelMode) {
                Street.getInstance().showMenuScreen();
            }
            else {
                Street.getInstance().showMenuScreen();
            }
        }
        else {
            // startLevel is consumed here, so the next call takes the other branch; playerWins
            // picks the car view over the menu.
            Street.getInstance().startLevel = false;
            if (playerWins) {
                Street.getInstance().showCarView();
            }
            else {
                Street.getInstance().showMenuScreen();
            }
        }
    }

    /**
     * Falls from maxSpeedatMax at distance 0 to zero at maxSpeed, and is negative beyond it. For
     * example, maxSpeed 100 and distance 25 give √0.25 = 0.5, so half of maxSpeedatMax. A
     * maxSpeed of 0 makes the division undefined.
     */
    private float computeDecay(float distance) {
        return maxSpeedatMax * (1.0F - (float) Math.sqrt(distance / maxSpeed));
    }

}
