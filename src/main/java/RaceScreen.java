/*
 * Runs one pseudo-3D road race: it loads a stage, steps the car physics each frame, and draws the
 * road, scenery, car and HUD. runLoadStep and runUnloadStep each do one sub-step per call, chosen
 * by GameCanvas.loadSubStep, so the sub-steps must run in their numbered order. Each frame, update
 * moves the car through the world. It then shifts a 20-slot ring of road segments whenever the
 * camera passes the nearest one. Last, it projects every slot into screenX, screenY and
 * screenScale. paint reads only those projected arrays and the ring slots, so update must run
 * before paint in each frame. raceState selects the logic and the overlay used in both passes.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All race state lives in fields shared by the loader, the simulation and the painter. Most
 * quantities are fixed point with 8 fractional bits, which is why products are shifted right by 8.
 * Angles passed to cosFixed and sinFixed are whole degrees, so heading fields hold degrees times
 * 256. The screen is 240 pixels wide and the play area is 297 pixels tall, minus the bottom status
 * bar.
 */
public final class RaceScreen {
    /**
     * Row width of segmentDecor. A copied decor definition (its count plus entries of 5 to 11 ints
     * each) must fit in these 100 ints.
     */
    private static int segmentDataLength = 100;
    /**
     * Projection origin on screen. 120 is half of the 240-pixel width, so a point straight ahead
     * of the camera lands at the horizontal center.
     */
    private static int centerX = 120;
    private static int centerY = 148;
    /**
     * Length of one intro animation step in flashTimer units. The intro hands over to driving once
     * flashTimer passes 7 * 400 = 2800.
     */
    public int stepDivisor = 400;
    /**
     * Camera-space X and Y are multiplied by these values, shifted right by 8, then divided by
     * depth. For X that is 76800 >> 8 = 300 pixels per unit of X/Z.
     */
    private static int projectionScaleX = 76800;
    private static int projectionScaleY = 43520;
    /**
     * Changed per car class in load step 2 (300 for class 2, otherwise 400). It scales the
     * projected road half-width stored in screenScale.
     */
    private static int viewScale = 400;
    /**
     * Added to every camera-relative Y together with extraCameraHeight, and also used (divided by 4) to
     * place the car sprites vertically.
     */
    private static int cameraHeight = 600;
    /**
     * Size of the segment ring. Index segmentCount-1 starts at world Z 0 next to the camera and
     * index 0 is the farthest. updatePhysics moves every slot one index nearer and writes the new
     * far segment at index 0.
     */
    private static int segmentCount = 20;
    /**
     * Road scan lines are drawn only for ring indices from nearSegment up to below farSegment. The
     * paint loop also stops at segmentCount-2, so in practice that is indices 4 to 18.
     */
    private static int nearSegment = 4;
    private static int farSegment = 20;
    /**
     * World length of one segment. segmentFraction runs within one segment length, and height
     * steps are scaled by unitScale / 512.
     */
    private static int unitScale = 512;
    /**
     * Base screen Y for the car actors. Per-frame offsets for road height and camera height are
     * added to it in paint.
     */
    private static int spriteBaseY = 117;
    /**
     * Per-class values, indexed by classIndex. They set curveStrength in load step 2 and give the
     * heading kick applied on roadside collisions.
     */
    private static final int[] turnStrengthByClass = {450, 400, 350, 350, 350, 350, 400};
    /**
     * Per-class values used only to derive maxLateral, the cap on slideSpeed when not boosting.
     */
    private static final int[] steerLimitByClass = {200, 190, 180, 170, 150, 160, 190};
    /**
     * Power per class. The chosen class's value minus the value at MenuScreen.optionB becomes
     * speedDelta, which raises or lowers maxSpeed.
     */
    private static final int[] carPowerByClass = {1280, 2560, 3840, 5120, 7680, 3840, 2560};
    /**
     * Base value of maxSpeed per class, before speedDelta is added.
     */
    private static final int[] carTopSpeedByClass = {25600, 38400, 30720, 38400, 48640, 30720, 38400};
    /**
     * Read as pairs per gear: entry 2g is the lower speed bound and entry 2g+1 the upper bound of
     * gear g. Gear 0 spans 0..15360 and gear 1 spans 10240..17920, so the bands overlap. The last
     * entry, 28160, is the speed that displays as 150.
     */
    private static final int[] gearSpeedBands = {0, 15360, 10240, 17920, 12800, 20480, 15360, 23040, 17920, 25600, 20480, 28160};
    /**
     * Per-gear size of the forward push added each frame in updateDriving. Higher gears push less,
     * from 225 down to 150.
     */
    private static final int[] gearPush = {225, 210, 195, 180, 165, 150};
    /**
     * Maps a ring index to one of the five depth frames of a decor sprite set. Indices 0 to 11 use
     * frame 0 and the two nearest indices, 18 and 19, use frame 4. loadDecorSprites stores frames in
     * reverse file order, so frame 4 is the first image loaded.
     */
    private static final int[] depthFrameByIndex = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    /**
     * Four rows of eight stages, read at unlockedCount * 8 + unlockedPos. The value picks
     * roadIndex, which selects the road textures and the road colors.
     */
    private static final byte[] roadByStage = {
        0, 2, 2, 2, 0, 0, 2, 0,
        4, 5, 4, 5, 4, 4, 5, 5,
        3, 3, 2, 2, 3, 2, 2, 3,
        1, 5, 1, 1, 5, 5, 1, 1
    };
    /**
     * Same layout as roadByStage. The value picks backgroundIndex, and gradientIndex is then copied
     * from it.
     */
    private static final byte[] backgroundByStage = {
        5, 2, 2, 2, 5, 5, 2, 5,
        0, 5, 0, 5, 0, 0, 5, 5,
        4, 4, 3, 3, 4, 3, 3, 4,
        1, 0, 1, 1, 0, 0, 1, 1
    };
    /**
     * String indices of the pause menu rows, top to bottom. handleMenuInput switches on these
     * values, so a changed entry changes what a row does: 206 resumes, 207 ends the race, 0 quits,
     * and the rest toggle options.
     */
    public static int[] menuActions = {206, 24, 26, 39, 207, 0};
    public int menuSelection = 0;
    /**
     * Load step 13 temporarily sets it to 100, so the state switch in update runs nothing while
     * the ring is being filled.
     */
    public int raceState = 0; // 0:intro 1:driving 2:finished 3:crashed 4:pause menu 5:blinking
    /**
     * Signed value. During driving its sign and size pick the 23x23 icon cell that paintRace
     * draws; in the intro, 1 means the start sequence is counting.
     */
    public int penaltyMode = 0;
    /**
     * Number of painted frames left to show an icon. It is set to 90 when the height step between
     * ring indices 5 and 6 is exactly 1, and paintRace counts it down.
     */
    public int stepIconTimer = 0;
    /**
     * Counts up by GameCanvas.frameDelay in the intro, and down from 1000 during driving once a
     * curve icon is triggered.
     */
    public int flashTimer = 0;
    /**
     * Extra camera height. Load step 13 sets it to 400, and updateIntro lowers it by 20 per frame
     * to 0, so the view drops down over 20 frames.
     */
    public int extraCameraHeight = 0;
    /**
     * Offset of the road center from the screen center, in 1/256 of the full road width, computed
     * at the end of update. applyRoadsideRules compares it against ±130, ±150, ±200 and the marker
     * edges.
     */
    public int steeringAngle = 0;
    /**
     * Track heading at the camera (degrees times 256), interpolated between two ring slots.
     * cameraAngle is kept within 30 degrees of it.
     */
    public int trackHeading = 0;
    /**
     * Steering rate. Steer keys raise or lower it within ±steerLimit, it decays when no steer key
     * is held, and it also selects the car body frame.
     */
    public int slideSpeed = 0;
    /**
     * slideOffset follows the road height in roadHeightAhead, but after a height step of 1 it catches
     * up with growing speed: slideAccel grows by 3 per frame.
     */
    public int slideOffset = 0;
    public int slideAccel = 0;
    /**
     * Car heading in degrees times 256, which update copies into heading. Steering changes it, and
     * it is clamped to trackHeading ± 7680, which is 30 degrees.
     */
    public int cameraAngle = 0;
    /**
     * Heading basis vectors. (cosCamera, sinCamera) point along cameraAngle, and (cosTrack,
     * sinTrack) point along cameraAngle minus 90 degrees.
     */
    public int cosCamera;
    public int sinCamera;
    public int cosTrack;
    public int sinTrack;
    /**
     * The road height interpolated one segment ahead of drawOffsetY. It is the level that
     * slideOffset settles to.
     */
    public int roadHeightAhead = 0;
    /**
     * Gear 0 to 5. It selects the speed band in gearSpeedBands and the push in gearPush,
     * and the dashboard shows it as 1 to 6.
     */
    public short gearIndex = 0;
    public SpriteManager carModel = null;
    public Actor playerSprite = new Actor();
    public Actor wheelSprite = new Actor();
    public Actor dustSprite = new Actor();
    public Actor rearSprite = new Actor();
    public SpriteManager ghostModel = null;
    public Actor ghostSprite = new Actor();
    public Actor rivalSprite = new Actor();
    /**
     * Read position in segmentHeightStep for the next generated segment. It wraps to 0 at trackLength.
     */
    public int segmentWriteIndex = 0;
    /**
     * Per track segment: a row of objectDefs to copy into the ring as decor, or -1 for none (the
     * file stores 255 for none).
     */
    public int[] decorIndices = null;
    /**
     * Per track segment: a pair in areaDefs giving the area type and color of a ring slot, or
     * -1 for none.
     */
    public int[] areaIndices = null;
    /**
     * Per ring slot: [area type, color]. A type below 0 means nothing is drawn for that slot.
     */
    public int[][] segmentArea = new int[segmentCount][2];
    /**
     * Per ring slot: element 0 is the entry count, followed by the packed decor entries copied
     * from objectDefs.
     */
    public int[][] segmentDecor = new int[segmentCount][segmentDataLength];
    /**
     * Ring slot that receives the next generated segment. It moves down by one with wrap-around,
     * so the slot for screen index s is (s + writeSegment + 1) % segmentCount.
     */
    public int writeSegment;
    public int trackLength = 0;
    /**
     * Per track segment. The value >> 8 is the heading change in whole degrees added to the next
     * segment. The low 8 bits travel through segmentPackedAngle into screenScale, where paint uses
     * them as the road edge inset.
     */
    public int[] segmentCurvature = null;
    /**
     * Incremented on every updatePhysics call and cleared by resetState.
     */
    public long frameCounter = 0L;
    /**
     * Number of segments generated since loading, including the 20 from the ring fill. update ends
     * the race once it passes trackLength and its remainder modulo trackLength equals
     * segmentCount.
     */
    public int distanceSegments = 0;
    /**
     * Per track segment: height change added to segmentWorldY when that segment is generated.
     */
    public int[] segmentHeightStep = null;
    /**
     * Per track segment, one byte each from high to low: left edge type, left edge distance, right
     * edge type, right edge distance. applyRoadsideRules reads them.
     */
    public int[] segmentMarkers = null;
    public Image backgroundImage = null;
    public Image[] flashImages = null;
    public Image dashboardImage = null;
    public Image iconImage = null;
    public Image healthImage = null;
    /**
     * Width of healthImage. paintGauges uses it to place the right-hand gauge blocks.
     */
    public int healthWidth = 0;
    /**
     * One row per definition: [entry count, then entries]. Each entry is a type, a packed int and
     * 3, 5, 9 or 6 values for types 3, 1, 0 and 2. That gives entries of 5, 7, 11 and 8 ints, the
     * lengths updatePhysics copies.
     */
    public int[][] objectDefs = null;
    /**
     * Flat pairs [area type, packed color], indexed by areaIndices value * 2.
     */
    public int[] areaDefs = null;
    public int backgroundIndex;
    /**
     * Set equal to backgroundIndex in load step 0. It selects the two colors of the ground
     * gradient.
     */
    public int gradientIndex;
    public int roadIndex;
    public int classIndex;
    /**
     * 12 sets of 5 depth frames. Sets 4 and 5 are always loaded; other sets are loaded when a
     * type-3 object definition names them.
     */
    public Image[][] decorSprites = null;
    /**
     * Per frame: half width << 8 | height. Sprites are drawn centered horizontally with their
     * bottom edge on the target point.
     */
    public int[][] decorSpriteSizes = null;
    /**
     * Two road textures, each scaled to 64 preset line widths from 20 to 344 pixels. paint
     * alternates between them by segment to make stripes.
     */
    public Image[][] roadStripImages = null;
    /**
     * Half of each strip's width. paint subtracts it to center a strip on the road line.
     */
    private short[] roadStripWidths = null;
    /**
     * Horizontal scroll of the background image. It is kept between -backgroundWidth and
     * backgroundWidth.
     */
    public int backgroundScrollX = 0;
    /**
     * Height of the horizon band drawn just above the horizon line. Fast driving sets it from the
     * camera pitch.
     */
    public int horizonOffset = 0;
    public int backgroundWidth = 0;
    public int backgroundHeight = 0;
    /**
     * Road height under the camera. It is subtracted from every segment height before projection.
     */
    public int drawOffsetY = 0;
    public int worldX = 0;
    public int worldZ = 0;
    public int sinHeading = 0;
    public int cosHeading = 0;
    /**
     * Copied from cameraAngle every frame. The projection rotates the world by heading.
     */
    public int heading = 0;
    /**
     * The camera pitch angle in degrees times 256. update nudges it toward the road slope, and
     * the projection rotates Y/Z by it.
     */
    public int cameraPitch = 0;
    /**
     * Distance from the camera to ring index segmentCount-1, measured along the heading. A
     * negative value triggers a ring shift, which adds unitScale back.
     */
    public int segmentFraction = 0;
    public int[] segmentWorldX = new int[segmentCount];
    public int[] segmentWorldY = new int[segmentCount];
    public int[] segmentWorldZ = new int[segmentCount];
    /**
     * Per ring slot: heading in whole degrees << 8, with the low byte of the segment's curvature
     * below it.
     */
    public int[] segmentPackedAngle = new int[segmentCount];
    public int[] screenX = new int[segmentCount];
    public int[] screenY = new int[segmentCount];
    /**
     * Per ring index: projected road half-width << 8, with the road edge inset byte in the low 8
     * bits.
     */
    public int[] screenScale = new int[segmentCount];
    /**
     * Number of segments generated. It indexes track data modulo trackLength, limits decor and
     * collision checks to the first pass, and alternates the road strip textures.
     */
    public int generatedSegments = 0;
    private static Random random = new Random(System.currentTimeMillis());
    public int cameraRelX;
    public int cameraRelY;
    public int cameraRelZ;
    /**
     * All velocities are world or heading-relative components with 8 fractional bits.
     * velocityX and velocityZ are the world X and Z velocity; update splits them into a
     * component along the heading and a component across it each frame.
     */
    public long forwardZ = 0L;
    public long forwardX = 0L;
    public long forwardSpeed = 0L;
    public long sideSpeedZ = 0L;
    public long sideSpeedX = 0L;
    public long sideSpeed = 0L;
    public long velocityZ = 0L;
    public long velocityX = 0L;
    public long speedValue = 0L;
    /**
     * Set while the accelerate keys are held (and by finishRace). paint shows the wheel animation
     * only while it is non-zero.
     */
    public static int accelFlag = 0;
    /**
     * Set while a boost key is held. It raises the steer cap to 256 and adds 256 to the turn
     * strength.
     */
    public int boostFlag = 0;
    /**
     * Set by boosting. While set, the steering decay ignores the optionC term, and it clears once
     * |slideSpeed| drops below 20.
     */
    public int steerLock = 0;
    /**
     * -1 when none. Otherwise 0 or 1 picks rival animation 41 + ghostMarker, shown when the car is
     * near a type-3 road edge.
     */
    public int ghostMarker = -1;
    /**
     * Share of the across-heading velocity kept each frame, out of 65536, before throttleAmount is
     * subtracted.
     */
    public int maxSpeed = 51200;
    /**
     * Share of the along-heading velocity kept each frame, out of 65536. finishRace and
     * updateCrash lower it to bring the car to a stop.
     */
    public int dragFactor = 65536;
    /**
     * Turn strength: the slideSpeed ratio is multiplied by it (plus 256 when boosting) to get the
     * heading change per frame.
     */
    public int curveStrength = 0;
    public int maxLateral = 0;
    public static int speedDelta = 0;
    /**
     * Set to 3500 each frame the car is past the off-road threshold. It is subtracted from
     * dragFactor and blocks both boost and the speed readout.
     */
    public int collisionPenalty = 0;
    /**
     * Grows toward 65536 while accelerating and resets to 0 when no key is held. It reduces both
     * velocity-retention factors.
     */
    public static long throttleAmount = 0L;
    /**
     * Countdown state. blinkVisible flips each time blinkTimer drops below 0, and after 4 flips
     * driving resumes.
     */
    public int blinkTimer = 10;
    public boolean blinkVisible = true;
    public int blinkCount = 0;
    /**
     * Set when the nearest height step is exactly 1. While set, steering input and forward push
     * are skipped and slideOffset is falling.
     */
    public boolean falling = false;
    public int savedState = 0;  // state to return to when the pause menu closes
    /**
     * When true, update holds cameraAngle on the track heading and returns right after switching
     * to the finished state.
     */
    public boolean pausedFlag = false;
    /**
     * Ensures MenuScreen.finishRace is called only once after the car stops at the finish.
     */
    public boolean finishedFlag = false;
    /**
     * Ring index where the recorded run currently is, or -1. paint draws the ghost only for 0 to
     * 17.
     */
    public int nearestSegment = -1;
    public int firstVisibleSegment = 0;
    public boolean nearFinish = false;
    /**
     * Static, so any screen can ask for the status bar to be redrawn on the next paint.
     */
    public static boolean repaintAll = true;
    /**
     * Height of the bottom status bar. The race is drawn and clipped above 297 - hudHeight.
     */
    public int hudHeight = 10;
    /**
     * Static, so it survives reloads. It becomes true when a time-trial run ends; the next load of
     * the same level and stage then keeps the recorded times and replays them as a ghost.
     */
    public static boolean ghostRecorded = false;
    public int checkpointIndex = 0;
    public int recordedLevel = 0;
    public int recordedStage = 0;
    /**
     * Per track position (plus segmentCount spare entries): the doubled steeringAngle and the
     * elapsedTime recorded when the car reached it.
     */
    public int[] recordedOffsets = null;
    public long[] segmentTimeValues = null;
    /**
     * Wear of five car parts, each used as a fraction of 65536. damage[3] reduces throttle gain,
     * damage[1] and damage[4] reduce the forward push, and paintGauges shows each as green to red.
     */
    public static int[] damage = new int[5];
    /**
     * Race time in milliseconds. Each driving, crash or countdown frame adds a fixed 33.
     */
    public static long elapsedTime;
    private static long lastDisplayTime = 0L;
    private int[] particleSpeed;
    private int[] particleDrift;
    private int[] particleSize;
    private int[] particleX;
    private int[] particleY;
    /**
     * hasAlternateBg is chosen at load. showAltBg and altFrame then briefly cycle the three
     * flashImages and flashSkyTints instead of the normal background.
     */
    private boolean hasAlternateBg = false;
    private boolean showAltBg = false;
    private int altFrame = 0;
    /**
     * Shown speed. It is refreshed at most every 100 ms of race time, and collision checks compare
     * it to the crash thresholds.
     */
    public int displaySpeed = 0;

    /**
     * Colors indexed by roadIndex or backgroundIndex (0 to 5). They are used for solid road lines,
     * road strip shading, the ground gradient, the horizon band and the sky.
     */
    private static final int[] roadColorsFar = {6513244, 14346744, 12300961, 4343853, 12300961, 4144955};
    private static final int[] roadColorsNear = {7175822, 10398654, 11242377, 3026736, 1453072, 4807767};
    private static final int[] grassColors = {10863068, 7380446, 6580598, 7977983, 12432571, 7250837};
    private static final int[] groundColors = {5537345, 14346744, 2319378, 3036707, 12166784, 1987393};
    private static final int[] horizonColors = {4418864, 9810136, 4343116, 1453072, 11498332, 4029029};
    private static final int[] skyColors = {9754111, 4293326, 4873831, 8043519, 7843534, 3494296};
    private static int skyTint;
    private static int[] flashSkyTints = new int[3];
    private static int gradientGroundRed;
    private static int gradientGroundGreen;
    private static int gradientGroundBlue;
    private static int gradientHorizonRed;
    private static int gradientHorizonGreen;
    private static int gradientHorizonBlue;

    /**
     * Loads the five depth frames of a decor sprite set, unless already loaded.
     */
    private void loadDecorSprites(int index) {
        // Any load failure is ignored and leaves the remaining frames null for this set.
        try {
            // Slot 0 is written last by the loop below, so a non-null slot 0 means all five frames
            // of the set were loaded before.
            if(decorSprites[index][0] != null)
                return;
            for (int i = 0; i < 5; i++)
            {
                // Resources index*5 to index*5+4 fill slots 4 down to 0. For set 4 that is
                // resources 20 to 24, with resource 24 in slot 0.
                decorSprites[index][5 - i - 1] = ResourceLoader.loadImage(index * 5 + i);
                // half width in the high byte, height in the low byte
                decorSpriteSizes[index][5 - i - 1] = (decorSprites[index][5 - i - 1].getWidth() / 2) << 8 | decorSprites[index][5 - i - 1].getHeight();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Resamples a pixel row to screenWidth pixels and blends it toward color by num/256.
     */
    private static Image scaleImage(int[] pixels, int width, int screenWidth, int color, int num)
    {
        // offset and prevOffset are source positions with 8 fractional bits. step is source pixels
        // per output pixel; scaling 128 pixels to 20 gives (128 << 8) / 20 = 1638, about 6.4
        // pixels.
        int offset = 0;
        int step = (width << 8) / screenWidth;
        int[] roadImageData = new int[screenWidth];
        int prevOffset = 0;
        for (int i = 0; i < screenWidth; i++)
        {
            offset += step;
            // Keeps the read position on the last source pixel, so the source row is never read
            // past its end.
            if (offset >> 8 >= width - 1)
                offset = width - 1 << 8;
            int blue = 0;
            int green = 0;
            int red = 0;
            // sum the source pixels covered by this output pixel
            for (int j = 0; j <= (offset >> 8) - (prevOffset >> 8); j++)
            {
                red += (pixels[(prevOffset >> 8) + j] & 0xff0000) >> 16;
                green += (pixels[(prevOffset >> 8) + j] & 0xff00) >> 8;
                blue += pixels[(prevOffset >> 8) + j] & 0xff;
            }
            // average, then blend toward the shade color
            red = red / ((offset >> 8) - (prevOffset >> 8) + 1);
            // Linear blend with num out of 256: num 0 keeps about the averaged color, and num 128
            // mixes it half and half with the shade color.
            red = ((255 - num) * red >> 8) + (((color & 0xff0000) >> 16) * num >> 8);
            green = green / ((offset >> 8) - (prevOffset >> 8) + 1);
            green = ((255 - num) * green >> 8) + (((color & 0xff00) >> 8) * num >> 8);
            blue = blue / ((offset >> 8) - (prevOffset >> 8) + 1);
            blue = ((255 - num) * blue >> 8) + ((color & 0xff) * num >> 8);
            // Always opaque, and the row becomes a 1-pixel-high image. If image creation fails,
            // the caller receives null.
            roadImageData[i] = 0xff000000 | red << 16 | green << 8 | blue;
            prevOffset = offset;
        }

        Image image = null;
        try {
            image = Image.createRGBImage(roadImageData, screenWidth, 1, false);
        } catch (Exception e) {
            GameCanvas.log("could not scale image(createRGBImage failed):\n" + e.toString());
        }

        return image;
    }

    /**
     * Shifts the segment ring by one segment once the camera passes the nearest one,
     * and updates the interpolated road height.
     */
    private void updatePhysics() {
        // Runs once per update, after the car has moved. It generates new segments as needed and
        // keeps the camera height and the car sprite offset in step with the road.
        frameCounter++;
        int dist = segmentWorldX[segmentCount - 1] - worldX;
        int distZ = segmentWorldZ[segmentCount - 1] - worldZ;
        // Projects the camera-to-nearest-segment vector onto the heading. The result goes negative
        // once the camera has passed ring index segmentCount-1.
        segmentFraction = (dist * cosHeading >> 8) + (distZ * sinHeading >> 8);

        if (segmentFraction < 0)
        {
            // Looks at the track segment ten behind the newest one. When the curvature changes
            // from 0 to a turn of 1 to 3 degrees in either direction, that signed value becomes
            // the icon shown for one second of flashTimer.
            if (raceState == 1 && distanceSegments > 10) {
                int curve = segmentCurvature[(distanceSegments - 10) % trackLength] >> 8;
                int previousCurve = segmentCurvature[(distanceSegments - 11) % trackLength] >> 8;
                if(previousCurve == 0){
                    int absCurv = Math.abs(curve);
                    if (absCurv >= 1 && absCurv <= 3) {
                         penaltyMode = curve;
                         flashTimer = 1000;
                    }
                }
            }
            // Heading of the farthest slot, which is the newest. Masking off the low byte and
            // shifting arithmetically keeps negative headings negative.
            int farHeading = (segmentPackedAngle[0] & 0xFFFFFF00) >> 8;
            int nextHeading = farHeading + (segmentCurvature[distanceSegments % trackLength] >> 8);
            // Every slot moves one index nearer and the old nearest slot is dropped. This is why
            // segmentFraction must grow by unitScale below.
            System.arraycopy(segmentWorldX, 0, segmentWorldX, 1, segmentCount - 1);
            System.arraycopy(segmentWorldY, 0, segmentWorldY, 1, segmentCount - 1);
            System.arraycopy(segmentWorldZ, 0, segmentWorldZ, 1, segmentCount - 1);
            System.arraycopy(segmentPackedAngle, 0, segmentPackedAngle, 1, segmentCount - 1);
            // The new far segment sits one unitScale length from the previous far one, in the
            // direction of the updated heading.
            segmentWorldX[0] = segmentWorldX[1] + (cosFixed(nextHeading) * unitScale >> 8);
            segmentWorldZ[0] = segmentWorldZ[1] + (sinFixed(nextHeading) * unitScale >> 8);
            segmentWorldY[0] = segmentWorldY[1] + segmentHeightStep[segmentWriteIndex++];
            segmentPackedAngle[0] = nextHeading << 8 | segmentCurvature[distanceSegments % trackLength] & 0xff;
            // segmentWriteIndex wraps independently, so height steps repeat from the start of the
            // track, while distanceSegments keeps counting.
            if (segmentWriteIndex == trackLength) {
                segmentWriteIndex = 0;
            }
            distanceSegments++;

            // Track entry generatedSegments modulo trackLength supplies the area fill and decor for the
            // ring slot at writeSegment.
            int curvedSegmentNum = generatedSegments % trackLength;
            if (areaIndices[curvedSegmentNum] >= 0) {
                int areaIndex = areaIndices[curvedSegmentNum];
                segmentArea[writeSegment][0] = areaDefs[areaIndex * 2];
                segmentArea[writeSegment][1] = areaDefs[areaIndex * 2 + 1];
            } else {
                segmentArea[writeSegment][0] = -1;
            }
            // attach decor to segment
            int segmentNum = generatedSegments % trackLength;
            // Decor is attached only while generatedSegments is at most trackLength; later passes leave
            // the slot empty.
            if (decorIndices[segmentNum] >= 0 && generatedSegments < trackLength + 1) {
                int objIndex = decorIndices[segmentNum];
                int spriteCount = 0;
                // Source and destination share the same positions, so each whole entry is copied
                // in place: 7 ints for type 1, 11 for type 0, 8 for type 2 and 5 for type 3.
                segmentDecor[writeSegment][spriteCount++] = objectDefs[objIndex][0];
                int objectIndex = 1;

                for (int i = 0; i < objectDefs[objIndex][0]; i++)
                {
                    if (objectDefs[objIndex][objectIndex] == 1) {
                        System.arraycopy(objectDefs[objIndex], spriteCount, segmentDecor[writeSegment], spriteCount, 7);
                        spriteCount += 7;
                        objectIndex += 7;
                    } else if (objectDefs[objIndex][objectIndex] == 0) {
                        System.arraycopy(objectDefs[objIndex], spriteCount, segmentDecor[writeSegment], spriteCount, 11);
                        spriteCount += 11;
                        objectIndex += 11;
                    } else if (objectDefs[objIndex][objectIndex] == 2) {
                        System.arraycopy(objectDefs[objIndex], spriteCount, segmentDecor[writeSegment], spriteCount, 8);
                        spriteCount += 8;
                        objectIndex += 8;
                    } else if (objectDefs[objIndex][objectIndex] == 3) {
                        System.arraycopy(objectDefs[objIndex], spriteCount, segmentDecor[writeSegment], spriteCount, 5);
                        spriteCount += 5;
                        objectIndex += 5;
                    }
                }
            } else {
                segmentDecor[writeSegment][0] = 0;  // no decor on this segment
            }
            // The slot just written now shows at screen index 0: (0 + writeSegment + 1) %
            // segmentCount points back to it after this decrement.
            writeSegment--;
            if (writeSegment < 0) {
                writeSegment = segmentCount - 1;
            }
            generatedSegments++;
            // The old index segmentCount-2 is now the nearest slot, one segment length farther
            // ahead, so the distance grows by unitScale.
            segmentFraction += unitScale;
        }

        // Linear interpolation between ring indices 18 and 19 by segmentFraction / 512. With
        // heights 100 and 200 and a fraction of 256, the result is 150.
        drawOffsetY = segmentWorldY[segmentCount - 2] + ((segmentWorldY[segmentCount - 1] - segmentWorldY[segmentCount - 2]) * segmentFraction) / unitScale;
        roadHeightAhead = segmentWorldY[segmentCount - 3] + ((segmentWorldY[segmentCount - 2] - segmentWorldY[segmentCount - 3]) * segmentFraction) / unitScale;

        // A height step of exactly 1 between indices 5 and 6 starts the 90-frame icon in
        // paintRace.
        int aheadStep = segmentWorldY[5] - segmentWorldY[6];
        if (aheadStep == 1) {
            stepIconTimer = 90;
        }
        // A height step of exactly 1 at the nearest pair starts the car's fall. The fall stops
        // steering input until slideOffset reaches roadHeightAhead.
        int nearStep = segmentWorldY[segmentCount - 2] - segmentWorldY[segmentCount - 1];
        if (nearStep == 1) {
            falling = true;
        }
        if (falling)
        {
            // Speed grows by 3 per frame, so the offset moves 3, 9, 18, 30 and so on. Reaching
            // roadHeightAhead clamps the offset and ends the fall.
            slideAccel += 3;
            slideOffset += slideAccel;
            if (slideOffset > roadHeightAhead) {
                slideAccel = 0;
                slideOffset = roadHeightAhead;
                 falling = false;
                 return;
            }
        } else {
            slideOffset = roadHeightAhead;
        }
    }

    private static int randomInt(int bound) {
        // Returns 0 to bound-1, since a Java remainder is smaller in magnitude than the divisor.
        return Math.abs(random.nextInt() % bound);
    }

    private static int sinFixed(int angle) {
        // Equals cosFixed(angle + 90): the same whole-degree table lookup, negated when the
        // shifted angle is negative.
        int angleIndex = Math.abs(angle + 90) % 360;
        if (angle + 90 < 0) {
            return -ResourceLoader.sineTable[angleIndex];
        }
        return ResourceLoader.sineTable[angleIndex];
    }

    private static int cosFixed(int angle) {
        // Looks up the table at |angle| mod 360 and negates the value for a negative angle.
        // Callers shift their products right by 8 or 16 afterwards.
        int angleIndex = Math.abs(angle) % 360;
        if (angle < 0) {
            return -ResourceLoader.sineTable[angleIndex];
        }
        return ResourceLoader.sineTable[angleIndex];
    }

    private void loadTrackPair(String objectPath, String coordinatePath)
    {
        // Returns without any change if the object file is missing, and before touching
        // areaDefs if the coordinate file is missing.
        InputStream objectStream = null;
        try {
            objectStream = getClass().getResourceAsStream(objectPath);
            if (objectStream == null)
                throw new Exception("File Does Not Exist");
        } catch (Exception e) {
            return;
        }
        int spriteSheetCount = ResourceLoader.readShort(objectStream);
        // The file gives the number of definitions, then each one's total array length, which must
        // cover its count plus all entries.
        objectDefs = new int[spriteSheetCount][];
        for (int i = 0; i < spriteSheetCount; i++)
        {
            int objectDefsPos = 0;
            int spriteSheetSize = ResourceLoader.readShort(objectStream);
            objectDefs[i] = new int[spriteSheetSize];
            objectDefs[i][objectDefsPos++] = ResourceLoader.readShort(objectStream);    // sprite count
            for (int j = 0; j < objectDefs[i][0]; j++)
            {
                short jthSpriteType = ResourceLoader.readShort(objectStream);
                objectDefs[i][objectDefsPos++] = jthSpriteType;
                int temp1 = ResourceLoader.readShort(objectStream);
                int temp2 = ResourceLoader.readShort(objectStream);
                int temp3 = ResourceLoader.readShort(objectStream);
                int temp4 = ResourceLoader.readShort(objectStream);
                // Four reads each supply one byte lane of a 32-bit value. For a type 3 entry this
                // value is the decor sprite set to load.
                objectDefs[i][objectDefsPos++] = temp1 | temp2 << 8 | temp3 << 16 | temp4 << 24;
                // Every value after the type and the packed int is a short ORed with a byte
                // shifted left by 8. The counts 3, 5, 9 and 6 must match the entry lengths that
                // updatePhysics copies and that paint reads.
                switch (jthSpriteType) {
                    case 3:
                        // Loads the named sprite set at once, so paint never finds a needed set
                        // unloaded.
                        loadDecorSprites(objectDefs[i][objectDefsPos - 1]);
                        for (int k = 0; k < 3; k++)
                            objectDefs[i][objectDefsPos++] = ResourceLoader.readShort(objectStream) | ResourceLoader.readByte(objectStream) << 8;
                        break;

                    case 1:
                        for (int k = 0; k < 5; k++)
                            objectDefs[i][objectDefsPos++] = ResourceLoader.readShort(objectStream) | ResourceLoader.readByte(objectStream) << 8;
                        break;
                    case 0:
                        for (int k = 0; k < 9; k++)
                            objectDefs[i][objectDefsPos++] = ResourceLoader.readShort(objectStream) | ResourceLoader.readByte(objectStream) << 8;
                        break;
                    case 2:
                        for (int k = 0; k < 6; k++)
                            objectDefs[i][objectDefsPos++] = ResourceLoader.readShort(objectStream) | ResourceLoader.readByte(objectStream) << 8;
                        break;
                }
            }
        }
        try {
            objectStream.close();
        } catch (Exception e) {
            GameCanvas.log("could not close objects InputStream");
        }

        InputStream coordinateStream = null;
        try {
            coordinateStream = getClass().getResourceAsStream(coordinatePath);
            if (coordinateStream == null)
                throw new Exception("File Does Not Exist");
        } catch (Exception e) {
            return;
        }
        // Each record is a short (the area type) followed by four shorts packed into one 32-bit
        // color, as for object definitions.
        int totalCoords = ResourceLoader.readShort(coordinateStream);
        areaDefs = new int[totalCoords * 2];
        int offset = 0;
        for (int i = 0; i < totalCoords; i++) {
            areaDefs[offset++] = ResourceLoader.readShort(coordinateStream);
            int tempValue1 = ResourceLoader.readShort(coordinateStream);
            int tempValue2 = ResourceLoader.readShort(coordinateStream);
            int tempValue3 = ResourceLoader.readShort(coordinateStream);
            int tempValue4 = ResourceLoader.readShort(coordinateStream);
            areaDefs[offset++] = tempValue1 | tempValue2 << 8 | tempValue3 << 16 | tempValue4 << 24;
        }
        try {
            coordinateStream.close();
        } catch (Exception e) {
            GameCanvas.log("could not close objects InputStream");
        }
    }

    private void resetState()
    {
        // Called at the start of loadCircuit. It clears motion, camera and ring counters, but
        // leaves damage, throttleAmount, raceState and the recorded times alone.
        forwardZ = 0L;
        forwardX = 0L;
        forwardSpeed = 0L;
        sideSpeedZ = 0L;
        sideSpeedX = 0L;
        sideSpeed = 0L;
        velocityZ = 0L;
        velocityX = 0L;
        ghostMarker = -1;
        distanceSegments = 0;
        gearIndex = 0;
        backgroundScrollX = 0;
        horizonOffset = 0;
        backgroundHeight = 0;
        segmentFraction = 0;
        generatedSegments = 0;
        extraCameraHeight = 0;
        segmentWriteIndex = 0;
        writeSegment = 0;
        steeringAngle = 0;
        cameraPitch = 0;
        drawOffsetY = 0;
        worldX = 0;
        heading = 0;
        worldZ = 0;
        cosHeading = 0;
        sinHeading = 0;
        cameraAngle = 0;
        trackHeading = 0;
        roadHeightAhead = 0;
        slideSpeed = 0;
        slideAccel = 0;
        slideOffset = 0;
        cosCamera = 0;
        sinCamera = 0;
        cosTrack = 0;
        sinTrack = 0;
        frameCounter = 0L;
        flashTimer = 0;
        penaltyMode = 0;
        elapsedTime = 0L;
        lastDisplayTime = 0L;
    }

    /**
     * Reads the track for the current stage. If the stream is null, only resetState has taken
     * effect.
     */
    private void loadCircuit(InputStream stream)
    {
        resetState();
        InputStream circuitStream = null;
        try {
            circuitStream = stream;
            if (stream == null)
                throw new Exception("File Does Not Exist");
        }
        catch(Exception e) {
            return;
        }
        // Number of track segments. It sizes all per-segment arrays and is the modulus for every
        // track index.
        trackLength = ResourceLoader.readCount(circuitStream);

        if (MenuScreen.lastKind == 3)
        {
            // In time trial (lastKind 3) the recording arrays are rebuilt unless a finished run of
            // the same level and stage is kept for ghost replay.
            if (!ghostRecorded ||
                (ghostRecorded &&
                (recordedLevel != MenuScreen.levelIndex ||
                 recordedStage != MenuScreen.stageIndex)))
            {
                ghostRecorded = false;
                recordedLevel = MenuScreen.levelIndex;
                recordedStage = MenuScreen.stageIndex;
                recordedOffsets = null;
                segmentTimeValues = null;
                System.gc();
                // The extra segmentCount entries cover recording at distanceSegments + 3 up to
                // trackLength + segmentCount - 4.
                recordedOffsets = new int[trackLength + segmentCount];
                segmentTimeValues = new long[trackLength + segmentCount];
            }
        }
        segmentCurvature = new int[trackLength];
        segmentHeightStep = new int[trackLength];
        segmentMarkers = new int[trackLength];
        decorIndices = new int[trackLength];
        areaIndices = new int[trackLength];
        for (int i = 0; i < trackLength; i++)
        {
            byte byteCurv = ResourceLoader.readByte(circuitStream);
            // Each record: a signed curvature byte plus a short, a height step as short | byte <<
            // 8, a decor index, an area index and four marker shorts. The fields must be read in
            // exactly this order.
            int heightStep = ResourceLoader.readShort(circuitStream) | ResourceLoader.readByte(circuitStream) << 8;
            short byteCurv2 = ResourceLoader.readShort(circuitStream);
            segmentCurvature[i] = byteCurv << 8 | byteCurv2;
            // With unitScale at 512 this keeps the file value as it is. A changed unitScale scales
            // height steps in proportion.
            segmentHeightStep[i] = heightStep * unitScale / 512;
            decorIndices[i] = ResourceLoader.readShort(circuitStream);
            if (decorIndices[i] == 255)
                decorIndices[i] = -1;
            areaIndices[i] = ResourceLoader.readShort(circuitStream);
            if (areaIndices[i] == 255)
                areaIndices[i] = -1;
            short byteMarker1 = ResourceLoader.readShort(circuitStream);
            short byteMarker2 = ResourceLoader.readShort(circuitStream);
            short byteMarker3 = ResourceLoader.readShort(circuitStream);
            short byteMarker4 = ResourceLoader.readShort(circuitStream);
            // Packs the four marker values high to low as left type, left edge, right type, right
            // edge, the layout applyRoadsideRules unpacks.
            segmentMarkers[i] = byteMarker1 << 24 |
                                byteMarker2 << 16 |
                                byteMarker3 << 8  |
                                byteMarker4;
        }

        try {
            circuitStream.close();
        }
        catch(Exception e) {
            GameCanvas.log("could not close circuit InputStream");
        }
    }

    public final void runLoadStep(int unlockedCount, int unlockedPos)
    {
        // Runs one loading sub-step per call, selected by GameCanvas.loadSubStep, which is
        // incremented at the end. Step 5 has no case and only advances. Step 14 resets the counter
        // and switches gameState instead.
        finishedFlag = false;
        switch (GameCanvas.loadSubStep)
        {
            case 0: int i=0;
                // Row unlockedCount, column unlockedPos of the 4x8 stage tables.
                backgroundIndex = backgroundByStage[unlockedCount * 8 + unlockedPos];
                if (unlockedCount == 0 && backgroundIndex == 2 && MenuScreen.rankA == 0) {
                    backgroundIndex = 5;
                }
                roadIndex = roadByStage[unlockedCount * 8 + unlockedPos];
                classIndex = MenuScreen.rankB;
                throttleAmount = 0L;
                accelFlag = 0;
                SoundManager.stop();
                blinkVisible = true;
                // Ties the ground gradient colors chosen in step 6 to the background.
                gradientIndex = backgroundIndex;
                break;

            case 1:
                MenuScreen.releaseImages();
                break;

            case 2:
                dragFactor = 65536;
                collisionPenalty = 0;
                // Example: class 2 (3840) with MenuScreen.optionB 0 (1280) gives speedDelta 2560, so maxSpeed
                // becomes 30720 + 2560 = 33280.
                speedDelta = carPowerByClass[classIndex] - carPowerByClass[MenuScreen.optionB];
                // Moves away from the class's own value by twice the gap to the MenuScreen.optionB class.
                // Class 0 with MenuScreen.optionB 1 gives 450 - 2 * 50 = 350.
                curveStrength = turnStrengthByClass[classIndex] - (2 * Math.abs(turnStrengthByClass[classIndex] - turnStrengthByClass[MenuScreen.optionB]));
                maxLateral = steerLimitByClass[classIndex] - (2 * Math.abs(steerLimitByClass[classIndex] - steerLimitByClass[MenuScreen.optionB]));
                maxSpeed = carTopSpeedByClass[classIndex] + speedDelta;
                // Race kinds 0 to 2 clear damage and stage points only for the chosen routes, and
                // always clear damage[4]. Time trial (3) clears all five damage values and no
                // points.
                switch (MenuScreen.lastKind) {
                    case 0:
                        for(i = 0; i < 5; i++)
                        {
                            if (MenuScreen.routeChosen[i])
                            {
                                damage[i] = 0;
                                MenuScreen.savedDamageA[i] = 0;
                            }
                        }
                        damage[4] = 0;
                        break;
                    case 1:
                        for(i = 0; i < 5; i++)
                        {
                            if (MenuScreen.routeChosen[i])
                            {
                                damage[i] = 0;
                                MenuScreen.savedDamageB[i] = 0;
                            }
                        }
                        damage[4] = 0;
                        break;
                    case 2:
                        for(i = 0; i < 5; i++)
                        {
                            if (MenuScreen.routeChosen[i])
                            {
                                damage[i] = 0;
                                MenuScreen.savedDamageC[MenuScreen.playerIndex][i] = 0;
                            }
                        }
                        damage[4] = 0;
                        break;
                    case 3:
                        for(i = 0; i < 5; i++)
                        {
                            damage[i] = 0;
                        }
                        break;
                }
                MenuScreen.totalCost = 0L;
                if (classIndex == 2)
                    viewScale = 300;
                else
                    viewScale = 400;
                break;

            case 3:
                generatedSegments = 0;
                // Fresh, empty sprite tables must exist before steps 11 and later call
                // loadDecorSprites.
                decorSprites = new Image[12][5];
                decorSpriteSizes = new int[12][5];
                break;

            case 4:
                // Opens library entry unlockedCount * 8 + unlockedPos, the same stage index used
                // for the look tables.
                loadCircuit(ResourceLoader.openLib("/tracks.lib", unlockedCount * 8 + unlockedPos));
                break;

            case 6:
                // Copies the base sky color and splits the two gradient colors into channels for
                // the per-frame blend in paint.
                skyTint = skyColors[backgroundIndex];
                gradientGroundRed = (groundColors[gradientIndex] & 0xff0000) >> 16;
                gradientGroundGreen = (groundColors[gradientIndex] & 0xff00) >> 8;
                gradientGroundBlue = groundColors[gradientIndex] & 0xff;
                gradientHorizonRed = (horizonColors[gradientIndex] & 0xff0000) >> 16;
                gradientHorizonGreen = (horizonColors[gradientIndex] & 0xff00) >> 8;
                gradientHorizonBlue = horizonColors[gradientIndex] & 0xff;
                // Starts the ring as a straight, level line along Z with no decor or area fill.
                // Index segmentCount-1 sits at Z 0 under the camera.
                for(i=0; i < segmentCount; i++)
                {
                    segmentWorldX[i] = 0;
                    segmentWorldY[i] = 0;
                    segmentWorldZ[i] = (segmentCount - i - 1) * unitScale;
                    segmentPackedAngle[i] = 0;
                    segmentDecor[i][0] = 0;
                    segmentArea[i][0] = -1;
                }
                writeSegment = segmentCount - 1;
                break;

            case 7:
                try {
                    carModel = new SpriteManager();
                    // Each library is loaded, read and released before the next one is opened.
                    ResourceLoader.loadLib("/subaru.lib");
                    carModel.load(ResourceLoader.openEntry(0), true);
                    // Body, wheel and dust start at animations 6, 19 and 34. These are the
                    // straight-ahead frame and its +13 and +28 offsets that updateDriving keeps in
                    // step.
                    playerSprite.reset(6, 120, spriteBaseY);
                    wheelSprite.reset(19, 120, spriteBaseY);
                    dustSprite.reset(34, 120, spriteBaseY);
                    rivalSprite.reset(41, 120, spriteBaseY);
                    rearSprite.reset(27, 120, spriteBaseY);
                    ResourceLoader.release();
                    ResourceLoader.loadLib("/ghostcar.lib");
                    ghostModel = new SpriteManager();
                    ghostModel.load(ResourceLoader.openEntry(0), true);
                    ghostSprite.reset(0, 140, spriteBaseY);
                    ResourceLoader.release();
                } catch (Exception e) {
                }
                break;

            case 8:
                System.out.println("bg      " + backgroundIndex);
                ResourceLoader.loadLib("/other.lib");
                try {
                    backgroundImage = ResourceLoader.loadImage(backgroundIndex);
                    backgroundWidth = backgroundImage.getWidth();
                    backgroundHeight = backgroundImage.getHeight();
                    hasAlternateBg = false;
                    showAltBg = false;
                    // These backgrounds, under rankA 1 or 2, are darkened to half brightness,
                    // along with the sky color.
                    if ((backgroundIndex == 5 || backgroundIndex == 0 || backgroundIndex == 3 || backgroundIndex == 2) && (MenuScreen.rankA == 1 || MenuScreen.rankA == 2))
                    {
                        backgroundImage = tintImage(backgroundImage, backgroundWidth, backgroundHeight, 1, 2);
                        skyTint = blendColor(skyTint, 1, 2);
                        // On a 1-in-2 roll, three brighter copies (4/3, 5/3 and 6/3 of the
                        // darkened image) are prepared; updateParticles flashes through them.
                        int roll = randomInt(2);
                        if (roll == 0)
                        {
                            hasAlternateBg = true;
                            flashImages = new Image[3];
                            flashImages[0] = tintImage(backgroundImage, backgroundWidth, backgroundHeight, 4, 3);
                            flashImages[1] = tintImage(backgroundImage, backgroundWidth, backgroundHeight, 5, 3);
                            flashImages[2] = tintImage(backgroundImage, backgroundWidth, backgroundHeight, 6, 3);
                            flashSkyTints[0] = blendColor(skyTint, 4, 3);
                            flashSkyTints[1] = blendColor(skyTint, 5, 3);
                            flashSkyTints[2] = blendColor(skyTint, 6, 3);
                        }
                    }
                    dashboardImage = ResourceLoader.loadImage(20);
                    iconImage = ResourceLoader.loadImage(19);
                    healthImage = ResourceLoader.loadImage(6);
                    healthWidth = healthImage.getWidth();
                } catch (Exception e) {
                }
                break;

            case 9:
                int j = 0;
                System.out.println("road_index :" + roadIndex);
                System.out.println("bg_index: " + backgroundIndex);
                roadStripWidths = new short[64];
                roadStripImages = new Image[2][64];
                try
                {
                    for (; j < 2; j++)
                    {
                        // Two textures per road style, resources 7 + roadIndex * 2 and the next
                        // one.
                        Image roadImage = ResourceLoader.loadImage(7 + roadIndex * 2 + j);
                        int imageWidth = roadImage.getWidth();
                        int imageHeight = roadImage.getHeight();
                        int[] rowPixels = new int[imageWidth];
                        for (i = 0; i < 64; i++) {
                            // Output index i runs from narrow to wide while roadY counts down. The
                            // source row is roadY + roadY / 4 wrapped to the image height, so
                            // roadY 40 reads row 50.
                            int roadY = 64 - i - 1;
                            roadImage.getRGB(rowPixels, 0, imageWidth, 0, (roadY + (roadY * 64 >> 8)) % imageHeight, imageWidth, 1);
                            int shadeColor = 16777215;
                            int shadeAmount = 0;
                            // Rows below 16 blend toward the far road color, fully at roadY 0 and
                            // halfway at roadY 8. Rows above 48 blend toward the near color in the
                            // same way.
                            if (roadY < 16)
                            {
                                shadeColor = roadColorsFar[roadIndex];
                                shadeAmount = (16 - roadY << 8) / 16;
                            } else if (roadY > 48) {
                                shadeColor = roadColorsNear[roadIndex];
                                shadeAmount = (roadY - 48 << 8) / 16;
                            }

                            // Line widths are 20 + i * 1320 / 256: 20 pixels at i 0 and 344 at i
                            // 63. paint maps a width back to its index with the inverse formula.
                            roadStripWidths[i] = (short) ((20 + (1320 * i >> 8)) / 2);
                            roadStripImages[j][i] = scaleImage(rowPixels, imageWidth, 20 + (1320 * i >> 8), shadeColor, shadeAmount);
                        }
                    }
                }
                catch (Exception e)
                {
                    GameCanvas.log(("error on initRoadImages \n" + e.toString()));
                }
                ResourceLoader.release();
                break;

            case 10:
                ResourceLoader.loadLib("/sprites.lib");
                break;

            case 11:
                // Sets 4 and 5 are the sprites that type-0 decor uses on the left and right side
                // of the road.
                loadDecorSprites(4);
                loadDecorSprites(5);
                loadTrackPair("/obj0.out", "/back0.out");
                break;

            case 12:
                ResourceLoader.release();
                initParticles();
                GameCanvas.clearKeyEdges();
                break;

            case 13:
                // run the simulation once per segment to fill the segment ring
                velocityZ = -unitScale << 8;
                raceState = 100;
                i = 0;
                while (i < segmentCount) {
                    update(false);
                    i++;
                }
                // Stops the car again after the fill and raises the camera by 400 for the intro
                // descent. It also clears any curve icon triggered while filling.
                raceState = 0;
                velocityZ = 0L;
                extraCameraHeight = 400;
                penaltyMode = 0;
                flashTimer = 0;
                break;

            case 14:
                // The library is opened and released right away, before the race state is entered.
                ResourceLoader.loadLib("/first.lib");
                ResourceLoader.release();

                GameCanvas.loadSubStep = 0;
                // Hands control to the race state and asks for the status bar to be redrawn.
                GameCanvas.gameState = 3;
                repaintAll = true;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
        }
        GameCanvas.loadSubStep++;
    }

    public final void runUnloadStep()
    {
        // Frees the race resources over four calls, driven by GameCanvas.loadSubStep like
        // runLoadStep.
        switch (GameCanvas.loadSubStep) {

            case 0:
                int i;
                backgroundImage = null;
                if (flashImages != null) {
                    for (i = 0; i < 3; i++) {
                        flashImages[i] = null;
                    }
                }
                flashImages = null;
                dashboardImage = null;
                healthImage = null;
                iconImage = null;
                carModel = null;
                ghostModel = null;
                particleSize = null;
                particleX = null;
                particleY = null;
                particleDrift = null;
                particleSpeed = null;
                decorIndices = null;
                areaIndices = null;
                segmentCurvature = null;
                segmentHeightStep = null;
                segmentMarkers = null;
                objectDefs = null;
                areaDefs = null;
                decorSprites = null;
                decorSpriteSizes = null;
                roadStripWidths = null;
                break;

            case 1:
                roadStripImages = null;
                // Six collection passes with 100 ms pauses, before the menu images are loaded
                // again in the next step.
                for (i = 0; i < 6; i++) {
                    System.gc();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {              }
                }
                break;

            case 2:
                MenuScreen.loadImages();
                // Restarts sound 0 in looping mode, but only if sound is enabled.
                if (SoundManager.isEnabled()) {
                    SoundManager.playSound(0, true);
                }
                break;

            case 3:
                GameCanvas.loadSubStep = 0;
                // Hands control back to the menu state, with the menu scrolled to the top.
                GameCanvas.gameState = 2;
                MenuScreen.scrollOffset = 0;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
        }
        GameCanvas.loadSubStep++;
    }

    private static long mixFixed(long a, long b, long c, long d) {
        // Dot product of (a, b) with the unit vector (c, d), which has 8 fractional bits. For
        // example a 512 with c 128 and b 0 gives 256.
        return (a * c >> 8) + (b * d >> 8);
    }

    private void finishRace()
    {
        // Runs every frame after the finish. Lowering the kept share by 64 per frame makes the car
        // coast to a stop, and the heading follows the track.
        dragFactor -= 64;
        cameraAngle = trackHeading;
        playerSprite.setAnimation(6);
        wheelSprite.setAnimation(19);
        dustSprite.setAnimation(34);
        accelFlag = 1;
        ghostMarker = -1;
        // A stored record of 0 means none yet, so the first finish always stores its time.
        if (elapsedTime < MenuScreen.records[MenuScreen.levelIndex][MenuScreen.stageIndex]
                || MenuScreen.records[MenuScreen.levelIndex][MenuScreen.stageIndex] == 0L) {
            MenuScreen.records[MenuScreen.levelIndex][MenuScreen.stageIndex] = elapsedTime;
        }
        // Waits until the car has fully stopped, then leaves the race once.
        if (speedValue == 0L && finishedFlag != true)
        {
            MenuScreen.finishRace();
            finishedFlag = true;
        }
    }

    private void updateIntro()
    {
        // While extraCameraHeight is above 0 the camera keeps dropping by 20 per frame. After that,
        // flashTimer counts up until it exceeds 7 * stepDivisor and driving starts.
        if (extraCameraHeight <= 0 || penaltyMode != 0)
        {
            penaltyMode = 1;
        }
        else
        {
            extraCameraHeight -= 20;
        }
        if (penaltyMode == 1)
        {
            flashTimer += GameCanvas.frameDelay;
            if (flashTimer > 7 * stepDivisor)
            {
                flashTimer = 0;
                penaltyMode = 0;
                raceState = 1;
            }
        }
    }

    private void updateCrash()
    {
        // Crash state: time keeps running and a recorded run keeps replaying while the car is
        // stopped.
        if (MenuScreen.lastKind == 3)
        {
            updateGhost();
        }
        elapsedTime += 33L;
        // Lowers the kept forward share by 128 per frame until the speed reaches 0. Then the car
        // is straightened, the countdown starts and full retention comes back.
        dragFactor -= 128;
        cameraAngle = trackHeading;
        if (speedValue == 0L)
        {
            playerSprite.setAnimation(6);
            wheelSprite.setAnimation(19);
            dustSprite.setAnimation(34);
            raceState = 5;
            dragFactor = 65536;
        }
    }

    private void updateCountdown()
    {
        if (MenuScreen.lastKind == 3)
        {
            updateGhost();
        }
        elapsedTime += 33L;
        playerSprite.setAnimation(6);
        wheelSprite.setAnimation(19);
        dustSprite.setAnimation(34);
        // blinkTimer runs from 10 down past 0, so visibility flips every 11 frames. After 4 flips,
        // about 44 frames, the car is shown again and driving resumes.
        blinkTimer--;
        if (blinkTimer < 0)
        {
            blinkTimer = 10;
            blinkVisible = !blinkVisible;
            blinkCount++;
        }
        if (blinkCount == 4)
        {
            blinkVisible = true;
            raceState = 1;
            blinkCount = 0;
        }
    }

    private void handleMenuInput()
    {
        // Navigation uses press edges and wraps around at both ends. Selection uses release edges,
        // so one key press cannot both move and select.
        if ((GameCanvas.keysPressed & 0x900) != 0)
        {
            menuSelection++;
        }
        if ((GameCanvas.keysPressed & 0x404) != 0)
        {
            menuSelection--;
        }
        if (menuSelection < 0)
        {
            menuSelection = menuActions.length - 1;
        }
        if (menuSelection > menuActions.length - 1)
        {
            menuSelection = 0;
        }
        if ((GameCanvas.keysReleased & 0x88020) != 0)
        {
            switch (menuActions[menuSelection])
            {
                case 0:
                    // Quits the race to game state 4 and marks the current race kind as completed.
                    GameCanvas.gameState = 4;
                    GameCanvas.loadStage = 2;
                    GameCanvas.instance.menuScreen.setScreen(0);
                    MenuScreen.selection = MenuScreen.savedSelection;
                    switch (MenuScreen.lastKind)
                    {
                        case 0:
                            MenuScreen.completedA = 1;
                            break;
                        case 1:
                            MenuScreen.completedB = 1;
                            break;
                        case 2:
                            MenuScreen.completedC = 1;
                    }
                    break;

                case 24:
                    // Toggles sound and applies the change to SoundManager at once.
                    MenuScreen.soundOption = MenuScreen.soundOption == 0 ? 1 : 0;
                    if (MenuScreen.soundOption == 1) {
                        SoundManager.setEnabled(true);
                    } else {
                        SoundManager.setEnabled(false);
                    }
                    break;

                case 26:
                    MenuScreen.vibrationOption = MenuScreen.vibrationOption == 0 ? 1 : 0;
                    break;

                case 39:
                    MenuScreen.unitsOption = MenuScreen.unitsOption == 0 ? 1 : 0;
                    break;

                case 207:
                    // Ends the race through the finish path: finishRace stores 300000 ms as the
                    // time if no record exists, and leaves once speed is 0.
                    raceState=2;
                    elapsedTime = 300000L;
                    speedValue = 0L;
                    break;

                case 206:
                    repaintAll = true;
                    // Resumes the state saved when the menu opened, and drops the key edges so the
                    // resume key is not read again as a game input.
                    raceState = savedState;
                    GameCanvas.clearKeyEdges();
                    break;
            }
        }
    }

    private void updateDriving(boolean demoMode)   {
        int coef = 256;
        int steerLimit;

        if (MenuScreen.lastKind == 3)
        {
            updateGhost();
        }
        elapsedTime += 33L;
        boostFlag = 0;
        accelFlag = 0;
        if(MenuScreen.optionD == 0){    // automatic gear change
            // Position within the current gear's speed band, in 1/256. Gear 0 at speed 13000 gives
            // (13000 << 8) / 15360 = 216, which is above 210, so the gear goes up. Below 40 it
            // goes down.
            long gearPosition = ((speedValue - gearSpeedBands[gearIndex * 2]) << 8) / (gearSpeedBands[gearIndex * 2 + 1] - gearSpeedBands[gearIndex * 2]);
            if (gearPosition > 210L && gearIndex < 5)
            {
                gearIndex++;
            }
            else if (gearPosition < 40L && gearIndex > 0)
            {
                gearIndex--;
            }
        }
        else if(!demoMode){   // manual gear change
            // Manual gears: key bit 8 shifts down and bit 2 shifts up, clamped to 0 to 5. Demo
            // mode takes no manual shifts.
            if ((GameCanvas.keysPressed & 8) != 0){
                gearIndex--;
                if (gearIndex < 0)
                    gearIndex = 0;
            }
            if ((GameCanvas.keysPressed & 2) != 0){
                gearIndex++;
                if (gearIndex > 5)
                    gearIndex = 5;
            }
        }
        // A boost key also sets the matching steer key bits in prevKeyState, so boosting steers
        // the same way. Boost needs a speed over 30 and no off-road penalty.
        if (((GameCanvas.prevKeyState & 0x80) != 0 || (GameCanvas.prevKeyState & 0x200) != 0) &&
                        speedValue > 30L && collisionPenalty == 0)
        {
            if ((GameCanvas.prevKeyState & 0x80) != 0)
            {
                GameCanvas.prevKeyState |= 0x1010;
            }
            if ((GameCanvas.prevKeyState & 0x200) != 0)
            {
                GameCanvas.prevKeyState |= 0x2040;
            }
            boostFlag = 1;
            steerLock = 1;
            throttleAmount += 128L;
            if (throttleAmount > 65536L)
                throttleAmount = 65536L;
        }
        else if ((GameCanvas.prevKeyState & 0x900) != 0)
        {
            accelFlag = 1;
            // Throttle gain falls with damage[3]: at damage 32768 it grows by 128 per frame
            // instead of 256.
            throttleAmount += (long) (256 * (65536 - damage[3]) >> 16);
            if (throttleAmount > 65536L)
                throttleAmount = 65536L;
        }
        else
        {
            throttleAmount = 0L;
        }

        steerLimit = (boostFlag == 1) ? coef : maxLateral;

        // Each frame a steer key adds (25 + optionC * 10) * 100 / 256, which is 9 at optionC 0 and
        // 17 at optionC 2. Without a key, slideSpeed decays by (245 - optionC * 5) / 256, or 245 /
        // 256 while steerLock is set.
        if (!falling) {
            if ((GameCanvas.prevKeyState & 0x1010) != 0)
            {
                slideSpeed += (25 + (MenuScreen.optionC * 10)) * 100 >> 8;
                if (slideSpeed > steerLimit)
                    slideSpeed = steerLimit;
            }
            else if ((GameCanvas.prevKeyState & 0x2040) != 0)
            {
                slideSpeed -= (25 + (MenuScreen.optionC * 10)) * 100 >> 8;
                if (slideSpeed < -steerLimit)
                    slideSpeed = -steerLimit;
            }
            else
            {
                slideSpeed = (slideSpeed * (245 - (MenuScreen.optionC * (1 - steerLock) * 5))) >> 8;
                if (Math.abs(slideSpeed) < 20)
                    steerLock = 0;
            }
        }
        if (speedValue > 0L)
        {
            // Turn per frame = (slideSpeed / steerLimit in 1/256) * (curveStrength + 256 *
            // boostFlag) / 256. slideSpeed 100, limit 200 and curveStrength 350 give 128 * 350 >>
            // 8 = 175, about 0.7 degrees.
            cameraAngle += ((((slideSpeed << 8) / steerLimit * (curveStrength + (256 * boostFlag))) >> 8));
        }
        if (cameraAngle > trackHeading + 7680)
        {
            cameraAngle = trackHeading + 7680;
        }
        else if (cameraAngle < trackHeading - 7680)
        {
            cameraAngle = trackHeading - 7680;
        }

        // Forward push is added only below the gear's upper speed bound and not while falling. It
        // points along cameraAngle and shrinks as |slideSpeed| approaches 256.
        if (speedValue < gearSpeedBands[(2 * gearIndex) + 1] && !falling)
        {
            int pushX = (cosFixed(cameraAngle >> 8) * gearPush[gearIndex] * (256 - Math.abs(slideSpeed))) >> 16;
            int pushZ = ((-sinFixed(cameraAngle >> 8)) * gearPush[gearIndex] * (256 - Math.abs(slideSpeed))) >> 16;
            // Above the first gear's top speed, the push is scaled by (1 - damage[1]) and by (1 -
            // damage[4]), each as a fraction of 65536.
            if (speedValue > gearSpeedBands[1])
            {
                pushX = ((pushX * (65536 - damage[1]) >> 16) * (65536 - damage[4])) >> 16;
                pushZ = ((pushZ * (65536 - damage[1]) >> 16) * (65536 - damage[4])) >> 16;
            }
            velocityX += pushX;
            velocityZ += pushZ;

        }
        int frame;
        // Frame 6 is straight ahead. slideSpeed 128 gives 6 - 3 = 3, and -256 gives 12; the
        // division truncates toward zero.
        frame = 6 - (((slideSpeed * 6) / 256));

        if (speedValue == 0L)
        {
            frame = 6;
        }

        // The body, wheel and dust animations are reset only when the frame changes, with the
        // wheel and dust kept at offsets 13 and 28 from the body.
        if (playerSprite.animIndex != frame)
        {
            Actor tire = wheelSprite;
            Actor dust = dustSprite;
            dust.offsetX = 120;
            tire.offsetX = 120;
            playerSprite.offsetX = 120;
            playerSprite.setAnimation(frame);
            tire.setAnimation(frame + 13);
            dust.setAnimation(frame + 28);
        }
        if (speedValue > 50L && collisionPenalty == 0)
        {
            // Speed 28160 displays as 150. Above a displayed 80, hard steering scrolls the
            // background, and the scroll wraps to stay within one image width.
            int shownSpeed = (int) ((speedValue * 150L) / gearSpeedBands[gearSpeedBands.length - 1]);
            if (shownSpeed > 80)
            {
                if (Math.abs(slideSpeed) > 35)
                {
                    backgroundScrollX += (5 * slideSpeed) / 250;
                }
                if (backgroundScrollX <= -backgroundWidth)
                {
                    backgroundScrollX += backgroundWidth;
                }
                if (backgroundScrollX > backgroundWidth)
                {
                    backgroundScrollX -= backgroundWidth;
                }
                horizonOffset = cosFixed(cameraPitch >> 8) >> 2;
            }
        }
    }

    /**
     * Advances the car physics, input handling, and per-frame state updates for the current race state.
     */
    public final void update(boolean demoMode)
    {
        // The pause key acts on release and is ignored in the menu and finished states. The
        // interrupted state is kept for resuming.
        if ((GameCanvas.keysReleased & 0x8000) != 0 && raceState != 4 && raceState != 2)
        {
            savedState = raceState;
            raceState = 4;
            SoundManager.stop();
            menuSelection = 0;
            GameCanvas.clearKeyEdges();
        }
        // finish once the end of the track has been reached
        if (distanceSegments > trackLength && distanceSegments % trackLength == segmentCount && raceState != 2)
        {
            raceState = 2;
            if (pausedFlag)
                return;
            // Keeps this run's recorded times for ghost replay on the next load of the same stage.
            if (MenuScreen.lastKind == 3)
               ghostRecorded = true;
        }
        switch (raceState)
        {
            case 0:
                updateIntro();
                break;
            case 1:
                updateDriving(demoMode);
                break;
            case 2:
                finishRace();
                break;
            case 3:
                updateCrash();
                break;
            case 4:
                if (!demoMode)
                    handleMenuInput();
                // The menu skips physics, projection and particles, so the scene stays frozen
                // behind it.
                return;
            case 5:
                updateCountdown();
                break;
        }
        if (pausedFlag)
        {
            cameraAngle = trackHeading;
        }
        // Velocity is split into the part across the heading (cosTrack, sinTrack) and the part
        // along it (cosCamera, sinCamera). Each part is scaled by its own retention and then the
        // two are added back together.
        cosCamera = -cosFixed(cameraAngle >> 8);
        sinCamera = sinFixed(cameraAngle >> 8);
        cosTrack = -cosFixed((cameraAngle >> 8) - 90);
        sinTrack = sinFixed((cameraAngle >> 8) - 90);
        sideSpeed = mixFixed(velocityX, velocityZ, cosTrack, sinTrack);
        // The part across the heading keeps (maxSpeed - throttleAmount) / 65536. maxSpeed 25600
        // with no throttle keeps about 39% of it per frame, which gives the car grip.
        sideSpeed = (sideSpeed * (maxSpeed - throttleAmount)) >> 16;
        // Small components are zeroed so the car comes fully to rest instead of creeping forever.
        if (Math.abs(sideSpeed) < 100L)
        {
            sideSpeed = 0L;
        }
        sideSpeedX = (sideSpeed * cosTrack) >> 8;
        sideSpeedZ = (sideSpeed * sinTrack) >> 8;
        forwardSpeed = mixFixed(velocityX, velocityZ, cosCamera, sinCamera);
        // The part along the heading keeps (dragFactor - collisionPenalty - throttleAmount / 2) /
        // 65536, so the off-road penalty brakes the car.
        forwardSpeed = (forwardSpeed * (dragFactor - collisionPenalty - (throttleAmount >> 1))) >> 16;
        if (Math.abs(forwardSpeed) < 100L)
        {
            forwardSpeed = 0L;
        }
        forwardX = (forwardSpeed * cosCamera) >> 8;
        forwardZ = (forwardSpeed * sinCamera) >> 8;
        velocityX = sideSpeedX + forwardX;
        velocityZ = sideSpeedZ + forwardZ;
        // Position moves opposite to the velocity sign, with the 8 fractional bits dropped.
        worldZ = (int)(worldZ - (velocityZ >> 8));
        worldX = (int)(worldX - (velocityX >> 8));
        speedValue = ResourceLoader.speedOf(velocityX, velocityZ);
        int nextSegmentAngle = -(segmentPackedAngle[segmentCount - 1] & 0xFFFFFF00);
        // Heading of index 18 weighted by (unitScale - segmentFraction) / unitScale against index
        // 19. A fraction of 0 gives index 18's heading and 512 gives index 19's.
        trackHeading = nextSegmentAngle + ((-(segmentPackedAngle[segmentCount - 2] & 0xFFFFFF00) - nextSegmentAngle) * (unitScale - segmentFraction)) / unitScale;
        heading = cameraAngle;
        cosHeading = -cosFixed(heading >> 8);
        sinHeading = sinFixed(heading >> 8);
        cosFixed((heading >> 8) + 90); // result unused
        sinFixed((heading >> 8) + 90); // result unused
        // Computed from the ring before it is shifted. updatePhysics recomputes it after a
        // possible shift.
        drawOffsetY = segmentWorldY[segmentCount - 2]
                            + ((segmentWorldY[segmentCount - 1] - segmentWorldY[segmentCount - 2]) * segmentFraction) / unitScale;
        int slope = segmentWorldY[segmentCount - 2] - segmentWorldY[segmentCount - 1];
        int pitch = cosFixed(cameraPitch >> 8);
        // The camera pitch moves by 255 (just under one degree) per frame until cos(pitch) is
        // within 2 of slope * 256 / unitScale.
        int targetPitch = (slope << 8) / unitScale;
        // tilt the camera toward the road slope
        if (Math.abs(pitch - targetPitch) > 2)
        {
            if (pitch < targetPitch)
                cameraPitch += 255;
            else if (pitch > targetPitch)
                cameraPitch -= 255;
        }
        // Must run after the position update, so the ring shift sees the new camera position, and
        // before projection, which reads the shifted ring.
        updatePhysics();
        firstVisibleSegment = 0;

        // project the segments to the screen, far to near
        for(int i = segmentCount - 1 ; i >= 0; i--)
        {
            // Translates each slot into camera space, rotates by heading in the X/Z plane, then
            // rotates Y and depth by the camera pitch.
            int dX = segmentWorldX[i] - worldX;
            int dY = segmentWorldY[i] - drawOffsetY;
            int dZ = segmentWorldZ[i] - worldZ;
            int rotX = (dZ * cosFixed(heading >> 8) >> 8) + (dX * sinFixed(heading >> 8) >> 8);
            int rotZ = (dZ * sinFixed(heading >> 8) >> 8) - (dX * cosFixed(heading >> 8) >> 8);

            cameraRelY = (dY * sinFixed(cameraPitch >> 8) >> 8)
                    - (rotZ * cosFixed(cameraPitch >> 8) >> 8);

            cameraRelZ = (dY * cosFixed(cameraPitch >> 8) >> 8)
                      + (rotZ * sinFixed(cameraPitch >> 8) >> 8);

            cameraRelY = cameraRelY + cameraHeight + extraCameraHeight;
            cameraRelX = rotX;
            if (cameraRelZ == 0)
            {
                cameraRelZ = 1;	// avoid division by zero
            }
            // Half-width = ((76800 * viewScale) >> 8) / depth. With viewScale 400 and depth 512
            // that is 120000 / 512 = 234, kept above the slot's inset byte.
            screenScale[i] = (((projectionScaleX * viewScale) >> 8) / cameraRelZ << 8) | segmentPackedAngle[i] & 0xff;
            // X 100 at depth 512 gives (100 * 76800 >> 8) / 512 = 58, so the point projects to
            // 178.
            screenX[i] = centerX + ((cameraRelX * projectionScaleX >> 8) / cameraRelZ);
            screenY[i] = centerY + ((cameraRelY * projectionScaleY >> 8) / cameraRelZ);

            // stop at segments that leave the screen behind a nearer one
            if (i < segmentCount - 3 && (screenX[i] < 0
                || screenX[i] + 2 * screenScale[i] > 240) && screenY[i]
                > screenY[i + 1])
            {
                screenY[0] = screenY[i + 1];
                firstVisibleSegment = i + 1;
                break;
            }
        }
        // Road width and center at the car are interpolated between indices 17 and 18. The
        // half-width is doubled to the full width.
        int roadWidth = (screenScale[segmentCount - 3] >> 8)
                + ((((screenScale[segmentCount - 2] >> 8) - (screenScale[segmentCount - 3] >> 8)) * segmentFraction) / unitScale);
        roadWidth *= 2;
        int roadCenterX = screenX[segmentCount - 3] + ((screenX[segmentCount - 2] - screenX[segmentCount - 3]) * segmentFraction) / unitScale;
        // Road center 80 with a full width of 320 gives (40 << 8) / 320 = 32, meaning the car sits
        // right of the road center.
        steeringAngle = ((centerX - roadCenterX) << 8) / roadWidth;

        if (raceState == 1)
        {
           // Roadside rules apply only while driving, so the intro, countdown and crash states
           // cannot trigger further hits.
           applyRoadsideRules();
        }
        updateParticles(MenuScreen.rankA);
    }

    private void paintIntro(Graphics g) {
        // Animation 26 at the top center. Its frame advances by one every stepDivisor of
        // flashTimer, up to frame 7.
        Actor car = new Actor(26, 120, 0);
        int frameTime = flashTimer;
        if (frameTime > stepDivisor) {
            car.frameIndex = 1;
        }
        if (frameTime > 2 * stepDivisor) {
            car.frameIndex = 2;
        }
        if (frameTime > 3 * stepDivisor) {
            car.frameIndex = 3;
        }
        if (frameTime > 4 * stepDivisor) {
            car.frameIndex = 4;
        }
        if (frameTime > 5 * stepDivisor) {
            car.frameIndex = 5;
        }
        if (frameTime > 6 * stepDivisor) {
            car.frameIndex = 6;
        }
        if (frameTime > 7 * stepDivisor) {
            car.frameIndex = 7;
        }
        car.draw(g, carModel);
    }

    private void paintHud(Graphics g) {
        paintTimer(g);
        // Gauges sit 92 pixels above the status bar; with hudHeight 10 that is y 195.
        paintGauges(g, 3, 297 - hudHeight - 92);
        paintSpeedometer(g);
    }

    private static void paintResults(Graphics g) {
        // Fixed panel across the middle of the screen: labels 208 and 87 over this run's time and
        // the best time.
        g.setColor(275827);
        g.fillRect(5, 99, 230, 50);
        g.setColor(9347252);
        g.drawRect(4, 98, 231, 51);
        GameCanvas.fontRenderer.drawText(g, MenuScreen.strings[208], 120, 104, 1);
        GameCanvas.fontRenderer.drawText(g, MenuScreen.formatTime(elapsedTime, false, true), 120, 114, 1);
        GameCanvas.fontRenderer.drawText(g, MenuScreen.strings[87], 120, 124, 1);
        // Show the stored record, or this run's time if no record is stored.
        if (MenuScreen.records[MenuScreen.levelIndex][MenuScreen.stageIndex] != 0L) {
            GameCanvas.fontRenderer.drawText(g, MenuScreen.formatTime(MenuScreen.records[MenuScreen.levelIndex][MenuScreen.stageIndex], false, true),
                    120, 134, 1);
        } else {
            GameCanvas.fontRenderer.drawText(g, MenuScreen.formatTime(elapsedTime, false, true),
                    120, 134, 1);
        }
    }

    private void paintRace(Graphics g) {
        // Counted down per painted frame, not per update.
        if (stepIconTimer > 0)
        {
            g.setColor(0xff0000);
            g.drawRegion(iconImage, 69, 0, 23, 23, 0, 120, 99, 3);
            stepIconTimer--;
        }
        if (flashTimer > 0)
        {
            // Counts down by the frame delay, and clears penaltyMode on reaching 0 so the icon
            // disappears.
            flashTimer -= GameCanvas.frameDelay;
            if (flashTimer <= 0)
            {
                flashTimer = 0;
                penaltyMode = 0;
            }
            if (penaltyMode > 0)
            {
                // A positive value p picks column p - 1 of the icon row at y 0; a negative p picks
                // column -(p + 1) of the row at y 23. Anchor 3 centers the icon on (120, 99).
                g.drawRegion(iconImage, (penaltyMode - 1) * 23, 0, 23, 23, 0, 120, 99, 3);
            }
            if (penaltyMode < 0)
            {
                g.drawRegion(iconImage, -(penaltyMode + 1) * 23, 23, 23, 23, 0, 120, 99, 3);
            }
        }
        paintTimer(g);
        paintGauges(g, 3, (297 - hudHeight) - 92);
        paintSpeedometer(g);
    }

    private void paintMenu(Graphics g) {
        g.setClip(0, 0, 240, 297);
        String strValue = null;
        g.setColor(275827);
        // Panel height follows the number of menu rows.
        g.fillRect(2, MenuScreen.topY - 4, 236, menuActions.length * MenuScreen.rowHeight + 5);
        g.setColor(9347252);
        g.drawRect(1, MenuScreen.topY - 5, 237, menuActions.length * MenuScreen.rowHeight + 5);
        for (int i = 0; i < menuActions.length; i++)
        {
            if (menuSelection == i)
            {
                // The selected row gets a highlighted value string; rows that show no value keep
                // the previous string.
                if (i != 0 && i != menuActions.length - 1)
                    strValue = MenuScreen.getSettingText(menuActions[i], true);

                g.drawImage(MenuScreen.cursorImage, 3, MenuScreen.topY + (i * MenuScreen.rowHeight) - (MenuScreen.rowHeight - GameCanvas.fontRenderer.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                strValue = MenuScreen.getSettingText(menuActions[i], false);
            }
            GameCanvas.fontRenderer.drawText(g, MenuScreen.strings[menuActions[i]], MenuScreen.margin,
                                    MenuScreen.topY + (i * MenuScreen.rowHeight), 0);
            // Option values are drawn only for rows 1 to length - 3, the three toggle rows.
            if (i != 0 && i != menuActions.length - 1 && i != menuActions.length - 2)
            {
                GameCanvas.fontRenderer.drawText(g, strValue, 240 - MenuScreen.margin, MenuScreen.topY + (i * MenuScreen.rowHeight), 2);
            }
        }
        g.setColor(1061202);
        g.fillRect(0, 297 - GameCanvas.fontRenderer.lineHeight - 1, 240, GameCanvas.fontRenderer.lineHeight + 1);
        GameCanvas.fontRenderer.drawText(g, MenuScreen.strings[72], 1, 296, 4);
        // Leaves the clip at 287 after drawing the menu's bottom bar.
        g.setClip(0, 0, 240, 287);
    }

    public final void paint(Graphics g)
    {
        // The status bar is redrawn only on request; the clip below then keeps race drawing out of
        // it.
        if (repaintAll)
        {
            g.setColor(1061202);
            g.fillRect(0,
                    297 - hudHeight,
                    240, hudHeight);
            GameCanvas.fontRenderer.drawText(g, MenuScreen.strings[79], 1, 296, 4);
            repaintAll = false;
        }
        g.setClip(0, 0, 240, 297 - hudHeight);
        if (showAltBg)
        {
            g.setColor(flashSkyTints[altFrame]);
            // Sky fills down to the top of the background image, which sits on the horizon band
            // above screenY[0].
            g.fillRect(0, 0, 240, screenY[0] - horizonOffset - backgroundHeight);
        }
        else
        {
            g.setColor(skyTint);
            g.fillRect(0, 0, 240, screenY[0] - horizonOffset - backgroundHeight);
        }
        g.setColor(horizonColors[backgroundIndex]);
        g.fillRect(0, screenY[0] - horizonOffset, 240, horizonOffset);
        Image backgroundImage2;
        if (showAltBg)
            backgroundImage2 = flashImages[altFrame];
        else
            backgroundImage2 = backgroundImage;
        // With a negative offset, the image's right part (from -backgroundScrollX) goes at x 0 and its
        // left part follows. Width 300 and offset -50 give source 50..300 at 0 and source 0..50 at
        // 250. A positive offset shifts the image right and wraps its tail to x 0.
        if (backgroundScrollX == 0)
        {
            g.drawImage(backgroundImage2, backgroundScrollX, screenY[0] -
                                                            horizonOffset -
                                                            backgroundHeight, 0);
        }
        if (backgroundScrollX < 0)    // background wraps around horizontally
        {
            g.drawRegion(backgroundImage2, -backgroundScrollX, 0, backgroundWidth + backgroundScrollX, backgroundHeight, 0, 0, screenY[0] - horizonOffset - backgroundHeight, 0);
            g.drawRegion(backgroundImage2, 0, 0, -backgroundScrollX, backgroundHeight, 0, backgroundWidth + backgroundScrollX, screenY[0] - horizonOffset - backgroundHeight, 0);
        }
        else
        {
            g.drawRegion(backgroundImage2, 0, 0, backgroundWidth - backgroundScrollX, backgroundHeight, 0, backgroundScrollX, screenY[0] - horizonOffset - backgroundHeight, 0);
            g.drawRegion(backgroundImage2, backgroundWidth - backgroundScrollX, 0, backgroundScrollX, backgroundHeight, 0, 0, screenY[0] - horizonOffset - backgroundHeight, 0);
        }
        int gradientBandY = 0;
        int gradientBandHeight = 0;
        // Five bands below the horizon grow in height as 1, 3, 5, 7 and 9 pixels, from i * i to (i
        // + 1)^2. The blend weight c = i * 256 / 5 runs 0, 51, 102, 153, 204, moving from the
        // horizon color toward the ground color.
        for (int i = 0; i < 5; i++) // ground gradient below the horizon
        {
            int c = (i << 8) / 5;
            g.setColor(((gradientGroundRed * c >> 8) + (gradientHorizonRed * (255 - c) >> 8)) << 16
                            | ((gradientGroundGreen * c >> 8) + (gradientHorizonGreen * (255 - c) >> 8)) << 8
                            | ((gradientGroundBlue * c >> 8) + (gradientHorizonBlue * (255 - c) >> 8)));
            gradientBandY = screenY[0] + (i * i);
            gradientBandHeight = screenY[0] + ((i + 1) * (i + 1));
            if (gradientBandHeight > 297)
            {
                gradientBandHeight = 297;
            }
            g.fillRect(0, gradientBandY, 240, gradientBandHeight - gradientBandY);
        }
        g.setColor(groundColors[backgroundIndex]);
        g.fillRect(0, gradientBandHeight, 240, 297 - gradientBandHeight);
        // Draws from the farthest visible index toward the camera, so nearer road and objects
        // cover farther ones. Each index is drawn together with the next nearer one, so the loop
        // stops at segmentCount - 2.
        for (int segmentIndex = firstVisibleSegment; segmentIndex < segmentCount - 1; segmentIndex++)
        {
            int spriteSlot = (segmentIndex + writeSegment + 1) % segmentCount;

            nearFinish = false;
            if (segmentArea[spriteSlot][0] >= 0)
            {
                int segmentLeftX = screenX[segmentIndex];
                int segmentTopY = screenY[segmentIndex];
                int segmentNextX = screenX[segmentIndex + 1];
                int segmentNextY = screenY[segmentIndex + 1];
                int areaType = segmentArea[spriteSlot][0];
                int curbColor = segmentArea[spriteSlot][1];
                g.setColor(curbColor);

                // Area types: 0 fills the full width between this index's Y and the next; 1 fills
                // right of the center line; 2 fills left of it; 4 fills from the top of the screen
                // down, right of the road edge. Type 0 at index 18 sets nearFinish, which
                // applyRoadsideRules reads on the next update.
                switch (areaType)
                {
                    case 0:
                        g.fillRect(0, segmentTopY, 240, segmentNextY - segmentTopY);
                        if (segmentIndex == segmentCount - 2)
                        {
                            nearFinish = true;
                        }
                        break;
                    case 1:
                        g.fillRect(segmentLeftX, segmentTopY, 240 - segmentLeftX, segmentNextY - segmentTopY);
                        break;
                    case 2:
                        g.fillRect(0, segmentTopY, segmentLeftX, segmentNextY - segmentTopY);
                        break;
                    case 4:
                        g.setColor(curbColor);
                        int halfWidth = screenScale[segmentIndex] >> 8;
                        int nextHalfWidth = screenScale[segmentIndex + 1] >> 8;
                        if (segmentIndex < segmentCount - 2)
                        {
                            g.fillRect(segmentLeftX + halfWidth, 0,
                                       (segmentNextX + nextHalfWidth) - segmentLeftX - halfWidth, segmentNextY + 1);
                        }
                        else
                        {
                            g.fillRect(segmentLeftX + halfWidth, 0, 120, segmentNextY + 1);
                        }
                        break;
                }
            }
            // road surface, one scan line at a time
            if (segmentIndex >= nearSegment && segmentIndex < farSegment)
            {
                int roadX = screenX[segmentIndex];
                int roadHalfWidth = screenScale[segmentIndex] >> 8;
                int roadY = screenY[segmentIndex];

                // Each scan line interpolates center and half-width linearly between the two
                // projected indices, using 8 fractional bits.
                int rows = screenY[segmentIndex + 1] - screenY[segmentIndex];
                if (rows > 0)
                {
                    int stepX = ((screenX[segmentIndex + 1] - roadX) << 8) / rows;
                    int stepWidth = ((screenScale[segmentIndex + 1] >> 8) - roadHalfWidth << 8) / rows;

                    // Stops at the bottom of the play area even if the segment extends below it.
                    for (int i = 0; i < rows && roadY + i <= 297; i++)
                    {
                        int halfWidth = roadHalfWidth + ((i * stepWidth) >> 8);
                        int lineX = roadX + ((i * stepX) >> 8);
                        // The slot's inset byte narrows the solid-colored lines by halfWidth *
                        // inset / 256.
                        int inset = (halfWidth * (screenScale[segmentIndex] & 0xff)) >> 8;
                        if (halfWidth << 1 <= 20)
                        {
                            g.setColor(roadColorsNear[roadIndex]);
                            g.drawLine(lineX - (halfWidth - inset), roadY + i, lineX + (halfWidth - inset), roadY + i);
                        }
                        else if (halfWidth << 1 >= 350)
                        {
                            g.setColor(roadColorsFar[roadIndex]);
                            g.drawLine(lineX - (halfWidth - inset), roadY + i, lineX + (halfWidth - inset), roadY + i);
                        }
                        else
                        {
                            // Maps a full line width of 20 to 350 onto strip index 0 to 63;
                            // half-width 100 gives (200 - 20) * 64 / 330 = 34. The texture
                            // alternates with (generatedSegments + segmentIndex) % 2, so stripes move as
                            // segments are generated.
                            int stripIndex = ((halfWidth << 1) - 20) * 64 / 330;
                            g.drawImage(roadStripImages[(generatedSegments + segmentIndex) % 2][stripIndex],
                                    lineX - roadStripWidths[stripIndex], roadY + i, 0);
                        }
                    }
                }
            }
            // decor attached to the segment
            int segmentNum = (segmentIndex + writeSegment + 1) % segmentCount;
            // Draws only when the slot holds decor entries.
            if (segmentDecor[segmentNum][0] > 0 && raceState != 3
                    || segmentDecor[segmentNum][0] > 0 && raceState == 3 && segmentIndex < segmentCount - 1) {
                int nearX = screenX[segmentIndex];
                int nearY = screenY[segmentIndex];
                int nearScale = screenScale[segmentIndex] >> 8;
                int farX = screenX[segmentIndex + 1];
                int farY = screenY[segmentIndex + 1];
                int farScale = screenScale[segmentIndex + 1] >> 8;

                // A jump of more than 120 pixels between the two indices ends the whole segment
                // loop, so nothing nearer is drawn this frame.
                if (Math.abs(farX - nearX) > 120)
                {
                    break;
                }
                // Entry depths are fractions out of 256 of the way from this index to the next.
                // The +1 keeps a zero span from collapsing.
                int spanY = farY - nearY + 1;
                int spanScale = farScale - nearScale + 1;
                int spanX = farX - nearX + 1;
                int pos = 1;

                for (int i = 0; i < segmentDecor[segmentNum][0]; i++)
                {
                    switch (segmentDecor[segmentNum][pos])
                    {
                        case 0:
                        {
                            pos++;
                            pos++;
                            int offsetX = segmentDecor[segmentNum][pos++];
                            int offsetY = segmentDecor[segmentNum][pos++];
                            pos += 7;   // remaining fields of this entry are not drawn
                            // Type 0 entry (11 ints): type, packed value, X and Y offsets, then 7
                            // fields that are skipped. A negative X picks set 4 and any other X
                            // picks set 5. The depth frame comes from depthFrameByIndex, and the
                            // sprite is centered with its bottom on the point.
                            int decorSet = offsetX < 0 ? 4 : 5;
                            g.drawImage(decorSprites[decorSet][depthFrameByIndex[segmentIndex]],
                                    nearX + (offsetX * nearScale >> 8) - (decorSpriteSizes[decorSet][depthFrameByIndex[segmentIndex]] >> 8),
                                    nearY + (offsetY * nearScale >> 8) - (decorSpriteSizes[decorSet][depthFrameByIndex[segmentIndex]] & 0xff), 0);
                            break;
                        }
                        case 1:
                        {
                            pos++;
                            g.setColor(segmentDecor[segmentNum][pos++]);
                            int boxX = segmentDecor[segmentNum][pos++];
                            int boxY = segmentDecor[segmentNum][pos++];
                            int depth = segmentDecor[segmentNum][pos++];
                            int boxWidth = segmentDecor[segmentNum][pos++];
                            int boxHeight = segmentDecor[segmentNum][pos++];
                            // Type 1 entry (7 ints): color, box origin, depth, width and height,
                            // all scaled at the interpolated depth. With near scale 100, far scale
                            // 80 and depth 128 the scale is 100 + (-19 * 128 >> 8) = 90.
                            int scale = nearScale + (spanScale * depth >> 8);
                            int baseX = nearX + (spanX * depth >> 8);
                            int baseY = nearY + (spanY * depth >> 8);
                            int left = baseX + (boxX * scale >> 8);
                            int top = baseY + (boxY * scale >> 8);
                            int width = boxWidth * scale >> 8;
                            int height = boxHeight * scale >> 8;
                            // Only the left and top edges are clipped, by cutting the overhang
                            // from the width or height.
                            if (left < 0)
                            {
                                if ((width += left) > 240)
                                {
                                    width = 240;
                                }
                                left = 0;
                            }
                            if (top < 0)
                            {
                                if ((height += top) > 297)
                                {
                                    height = 297;
                                }
                                top = 0;
                            }
                            g.fillRect(left, top, width, height);
                            break;
                        }
                        case 2:
                        {
                            pos++;
                            g.setColor(segmentDecor[segmentNum][pos++]);
                            int startOffsetX = segmentDecor[segmentNum][pos++];
                            int startOffsetY = segmentDecor[segmentNum][pos++];
                            int startDepth = segmentDecor[segmentNum][pos++];
                            int endOffsetX = segmentDecor[segmentNum][pos++];
                            int endOffsetY = segmentDecor[segmentNum][pos++];
                            int endDepth = segmentDecor[segmentNum][pos++];
                            // Type 2 entry (8 ints): a color and two points, each with its own
                            // depth, joined by one line.
                            int startScale = nearScale + (spanScale * startDepth >> 8);
                            int startX = nearX + (spanX * startDepth >> 8);
                            int startY = nearY + (spanY * startDepth >> 8);
                            int endScale = nearScale + (spanScale * endDepth >> 8);
                            g.drawLine(startX + (startOffsetX * startScale >> 8), startY + (startOffsetY * startScale >> 8),
                                       nearX + (spanX * endDepth >> 8) + (endOffsetX * endScale >> 8),
                                       nearY + (spanY * endDepth >> 8) + (endOffsetY * endScale >> 8));
                            break;
                        }
                        case 3:
                        {
                            pos++;
                            int spriteSet = segmentDecor[segmentNum][pos++];
                            int offsetX = segmentDecor[segmentNum][pos++];
                            int offsetY = segmentDecor[segmentNum][pos++];
                            int depth = segmentDecor[segmentNum][pos++];
                            // Type 3 entry (5 ints): sprite set, X and Y offsets and depth, with
                            // the frame chosen by depthFrameByIndex as for type 0.
                            int scale = nearScale + (spanScale * depth >> 8);
                            g.drawImage(decorSprites[spriteSet][depthFrameByIndex[segmentIndex]],
                                    nearX + (spanX * depth >> 8) + (offsetX * scale >> 8) - (decorSpriteSizes[spriteSet][depthFrameByIndex[segmentIndex]] >> 8),
                                    nearY + (spanY * depth >> 8) + (offsetY * scale >> 8) - (decorSpriteSizes[spriteSet][depthFrameByIndex[segmentIndex]] & 0xff), 0);
                            break;
                        }
                    }
                }
            }
        }
        // The ghost is drawn only while replaying and when it falls on a ring index below 18.
        if (ghostRecorded && nearestSegment >= 0 && nearestSegment < 18){
            ghostSprite.draw(g, ghostModel);
        }
        if(blinkVisible){
            // Sprite Y = 117 minus the road height above slideOffset / 16 plus camera height / 4.
            // With no height difference and no boost that is 117 + 150 = 267. The rear sprite uses
            // roadHeightAhead instead, so it does not lag during a fall.
            rivalSprite.offsetY = dustSprite.offsetY = wheelSprite.offsetY = playerSprite.offsetY = spriteBaseY - (drawOffsetY - slideOffset >> 4) + (cameraHeight + extraCameraHeight >> 2);
            if (raceState != 4){
                rearSprite.offsetY = spriteBaseY - (drawOffsetY - roadHeightAhead >> 4) + (cameraHeight + extraCameraHeight >> 2);
            }
            rearSprite.draw(g, carModel);
            // Dust appears only while boosting, and only with body frames outside 4 to 9, the
            // hard-turn frames.
            if ((playerSprite.animIndex < 4 || playerSprite.animIndex > 9) && boostFlag != 0){
                if (raceState != 4){
                    dustSprite.update(carModel, false);
                }
                dustSprite.draw(g, carModel);
            }
            if (ghostMarker != -1 && raceState != 5){
                rivalSprite.animIndex = 41 + ghostMarker;
                if (raceState != 4){
                    rivalSprite.update(carModel, false);
                }
                rivalSprite.draw(g, carModel);
            }
            // Animations are not advanced in the menu state, so the paused car stays still.
            if (raceState != 4){
                playerSprite.update(carModel, false);
            }
            playerSprite.draw(g, carModel);
            if (accelFlag != 0 && raceState != 3){
                wheelSprite.update(carModel, false);
                wheelSprite.draw(g, carModel);
            }
        }
        // rankA 3 draws the particles as small round dots; rankA 2 draws them as vertical lines
        // particleSize pixels long.
        if (MenuScreen.rankA == 3){
            g.setColor(16777147);
            for (int i = 0; i < 25; i++){
                g.fillRoundRect(particleX[i], particleY[i], particleSize[i], particleSize[i], particleSize[i], particleSize[i]);
            }
        }
        if (MenuScreen.rankA == 2){
            g.setColor(11184810);
            for (int i = 0; i < 25; i++){
                g.drawLine(particleX[i], particleY[i], particleX[i], particleY[i] + particleSize[i]);
            }
        }
        // Driving adds its overlay and falls through. Every other state draws its own overlay and
        // returns.
        switch (raceState)
        {
            case 0:
                paintIntro(g);
                return;
            case 1:
                paintRace(g);
                break;
            case 2:
                paintResults(g);
                return;
            case 5:
            case 3:
                paintHud(g);
                return;
            case 4:
                paintMenu(g);
                return;
        }
    }

    /**
     * Binary search for the recorded segment whose time brackets the current elapsed time.
     */
    private int findSegment(int lo, int hi)
    {
        // Returns -1 once the current time is past the last recorded time. Otherwise it halves
        // [lo, hi) until one step remains, giving the last index before the first recorded time at
        // or after elapsedTime. The recorded times must be in ascending order.
        if (elapsedTime > segmentTimeValues[trackLength + segmentCount - 1])
        {
            return -1;
        }
        if (hi - lo < 2)
        {
            return lo;
        }
        int mid = (lo + hi) / 2;
        if (segmentTimeValues[mid] >= elapsedTime)
        {
            return findSegment(lo, mid);
        }
        return findSegment(mid, hi);
    }

    /**
     * Records segment times on a fresh run, otherwise places the ghost car from the recorded times.
     */
    private void updateGhost()
    {
        nearestSegment = -1;
        // A fresh run records, for each track position three ahead of distanceSegments, the
        // doubled steeringAngle and the current time.
        if (!ghostRecorded && distanceSegments < trackLength + segmentCount - 3)
        {
            recordedOffsets[distanceSegments + 3] = steeringAngle << 1;
            segmentTimeValues[distanceSegments + 3] = elapsedTime;
            return;
        }
        long segmentStart = 0L;
        long segmentEnd = 0L;
        checkpointIndex = findSegment(0, trackLength + segmentCount - 1);
        // Converts a recorded track position into a ring index. At distanceSegments 100, position
        // 110 maps to 20 - 110 + 100 - 1 = 9, ahead of the car; position 95 maps to 24, outside
        // the ring.
        nearestSegment = segmentCount - checkpointIndex + distanceSegments - 1;
        ghostSprite.offsetY = playerSprite.offsetY;
        if (nearestSegment >= firstVisibleSegment && nearestSegment < segmentCount)
        {
            segmentStart = segmentTimeValues[checkpointIndex];
            segmentEnd = segmentTimeValues[checkpointIndex + 1];
            // Fraction out of 256 of the way between the two recorded times. The ghost moves by
            // that share from the farther index back toward the nearer one.
            long progress = ((elapsedTime - segmentStart) << 8) / (segmentEnd - segmentStart);
            int nearX = screenX[nearestSegment];
            int nearY = screenY[nearestSegment];

            int farX = 0;
            // For the nearest index there is no further slot, so the end point defaults to x 0 at
            // the bottom edge.
            int farY = 297;
            if (nearestSegment < segmentCount - 1)
            {
                farX = screenX[nearestSegment + 1];
                farY = screenY[nearestSegment + 1];
            }
            int spanY = (farY - nearY + 1);
            int ghostX = (int) (farX - (((farX - nearX + 1) * progress) >> 8));
            int ghostY = (int) (farY - ((spanY * progress) >> 8));
            ghostSprite.offsetX = ghostX;

            if (nearestSegment == 19)
            {
                ghostSprite.offsetX = 120;
                ghostSprite.offsetY = spriteBaseY - (drawOffsetY - slideOffset >> 4) + (cameraHeight + extraCameraHeight >> 2);
            }
            else
            {
                ghostSprite.offsetY = ghostY;
            }

            // Picks a depth frame in bands of two indices: indices 18 to 20 give frame 0, 16 to 17
            // give frame 1, and so on, down to frame 5 at index 9 and below.
            if (segmentCount >= nearestSegment && nearestSegment >= segmentCount - 2)
            {
                ghostSprite.frameIndex = 0;
            }
            else if (nearestSegment <= segmentCount - 3 && nearestSegment >= segmentCount - 4)
            {
                ghostSprite.frameIndex = 1;
            }
            else if (nearestSegment <= segmentCount - 5 && nearestSegment >= segmentCount - 6)
            {
                ghostSprite.frameIndex = 2;
            }
            else if (nearestSegment <= segmentCount - 7 && nearestSegment >= segmentCount - 8)
            {
                ghostSprite.frameIndex = 3;
            }
            else if (nearestSegment <= segmentCount - 9 && nearestSegment >= segmentCount - 10)
            {
                ghostSprite.frameIndex = 4;
            }
            else if (nearestSegment <= segmentCount - 11)
            {
                ghostSprite.frameIndex = 5;
            }
            ghostSprite.update(ghostModel, false);
        }
    }

    private void syncCameraToTrack()
    {
        // Puts the camera back on the track, between ring indices 15 and 18 by segmentFraction /
        // 512; a fraction of 256 gives the midpoint. Heading is set between indices 18 and 17 and
        // the steering heading snaps to it.
        worldX = segmentWorldX[segmentCount - 5] +
                    ((((segmentWorldX[segmentCount - 2]
                     - segmentWorldX[segmentCount - 5]) * segmentFraction) / unitScale));
        worldZ = (segmentWorldZ[segmentCount - 5] +
                    ((((segmentWorldZ[segmentCount - 2]
                     - segmentWorldZ[segmentCount - 5]) * segmentFraction) / unitScale)));
        int nearAngle = -(segmentPackedAngle[segmentCount - 2]
                      & 0xFFFFFF00);
        int farAngle = -(segmentPackedAngle[segmentCount - 3]
                      & 0xFFFFFF00);
        trackHeading = nearAngle + (((farAngle - nearAngle)
                   * (unitScale - segmentFraction)) / unitScale);
        cameraAngle = trackHeading;
    }

    /**
     * Applies roadside collision rules from the segment markers: slowdown, damage and crashes.
     */
    private void applyRoadsideRules()
    {
        // Roadside rules apply only during the first pass over the track.
        if (generatedSegments > trackLength)
        {
            return;
        }
       // Selects the track entry generated 19 segments ago, which is now at ring index 18 near the
       // camera. The absolute value keeps the index in range while generatedSegments is still low.
       int markerIndex = ((generatedSegments - segmentCount + 1) % trackLength);
       int marker = segmentMarkers[Math.abs(markerIndex)];
       int leftType = (marker & 0xff000000) >> 24;
       // The left edge distance is negated because the left side has negative steeringAngle
       // values.
       int leftEdge = -1 * ((marker & 0xff0000) >> 16);
       int rightType = (marker & 0xff00) >> 8;
       int rightEdge = marker & 0xff;

        // Both are cleared every frame and set again only while a rule still applies.
        ghostMarker = -1;
        collisionPenalty = 0;
        if (steeringAngle < 0) {
            // Far past the edge on a type-0 area at index 18, the car stops dead, goes back on the
            // track and enters the countdown.
            if (nearFinish && steeringAngle < -150)
            {
                raceState = 5;
                syncCameraToTrack();
                velocityX = 0L;
                velocityZ = 0L;
            }
            switch (leftType)
            {
                // Edge type 0: past 130 the car gets the off-road brake and 100 wear per frame on
                // part 4. Past 200 it is also pushed back, with the steering rate set and the
                // heading kicked by the class's turnStrengthByClass value.
                case 0:
                    if (steeringAngle < -130)
                    {
                        collisionPenalty = 3500;
                        damage[4] += 100;
                    }
                    if (steeringAngle < -200)
                    {
                        slideSpeed = 25;
                        cameraAngle -= turnStrengthByClass[classIndex];
                    }
                    break;
                // Edge type 1: within 16 of the edge, velocity drops to a quarter and parts 1, 3
                // and 0 take 2000 plus a random amount of wear.
                case 1:
                    if (steeringAngle < leftEdge + 16 && steeringAngle > leftEdge - 16)
                    {
                        slideSpeed = -25;
                        cameraAngle -= turnStrengthByClass[classIndex];
                        velocityX /= 4L;
                        velocityZ /= 4L;
                        damage[1] += (2000 + GameCanvas.randomInt(2000));
                        damage[3] += (2000 + GameCanvas.randomInt(2000));
                        damage[0] += (2000 + GameCanvas.randomInt(2000));
                        SoundManager.playMusic(0, false);
                        vibrate();
                    }
                    break;
                case 2:
                    if (steeringAngle < leftEdge + 16 && steeringAngle > leftEdge - 16)
                    {
                        // Edge type 2: above the crash speed (88 when unitsOption is 0, else 55,
                        // matching the speed units) the car crashes into state 3 with heavy wear
                        // on all parts. Below it, this is a lighter hit like type 1.
                        int crashSpeed = MenuScreen.unitsOption == 0 ? 88 : 55;
                        if (displaySpeed > crashSpeed)
                        {
                            raceState = 3;
                            playerSprite.setAnimation(43);
                            slideSpeed = -50;
                            cameraAngle = trackHeading;
                            damage[1] += (5000 + GameCanvas.randomInt(2000));
                            damage[3] += (5000 + GameCanvas.randomInt(2000));
                            damage[4] += (5000 + GameCanvas.randomInt(2000));
                            damage[0] += (5000 + GameCanvas.randomInt(2000));
                            damage[2] += (5000 + GameCanvas.randomInt(2000));
                            SoundManager.playMusic(0, false);
                            syncCameraToTrack();
                            vibrate();
                        }
                        else
                        {
                            slideSpeed = -25;
                            cameraAngle -= turnStrengthByClass[classIndex];
                            velocityX /= 4L;
                            velocityZ /= 4L;
                            damage[1] += (2000 + GameCanvas.randomInt(2000));
                            damage[3] += (2000 + GameCanvas.randomInt(2000));
                            damage[4] += (2000 + GameCanvas.randomInt(2000));
                            damage[0] += (2000 + GameCanvas.randomInt(2000));
                            damage[2] += (2000 + GameCanvas.randomInt(2000));
                            SoundManager.playMusic(0, false);
                            vibrate();
                        }
                    }
                    break;
                case 3:
                    // Edge type 3: within 8 of the edge it only shows the rival animation. Past
                    // the edge it halves velocity with random wear, which is larger (limit 2000,
                    // five parts) beyond 16 past the edge.
                    if (steeringAngle < leftEdge + 8)
                    {
                        ghostMarker = 1;
                    }
                    if (steeringAngle < leftEdge - 16)
                    {
                        ghostMarker = 1;
                        slideSpeed = -25;
                        cameraAngle -= turnStrengthByClass[classIndex];
                        velocityZ /= 2L;
                        velocityX /= 2L;
                        damage[1] += GameCanvas.randomInt(2000);
                        damage[3] += GameCanvas.randomInt(2000);
                        damage[4] += GameCanvas.randomInt(2000);
                        damage[0] += GameCanvas.randomInt(2000);
                        damage[2] += GameCanvas.randomInt(2000);
                        SoundManager.playMusic(0, false);
                        vibrate();
                    }
                    else if (steeringAngle < leftEdge)
                    {
                        ghostMarker = 1;
                        slideSpeed = -25;
                        cameraAngle -= turnStrengthByClass[classIndex];
                        velocityZ /= 2L;
                        velocityX /= 2L;
                        damage[1] += GameCanvas.randomInt(1000);
                        damage[3] += GameCanvas.randomInt(1000);
                        damage[4] += GameCanvas.randomInt(1000);
                        damage[0] += GameCanvas.randomInt(1000);
                        SoundManager.playMusic(0, false);
                        vibrate();
                    }
                    break;
            }
        }
        else
        {
            if (nearFinish && steeringAngle > 150)
            {
                raceState = 5;
                syncCameraToTrack();
                velocityX = 0L;
                velocityZ = 0L;
            }
            switch (rightType)
            {
                case 0:
                    if (steeringAngle > 130)
                    {
                        collisionPenalty = 3500;
                        damage[4] += 100;
                    }
                    if (steeringAngle > 200)
                    {
                        slideSpeed = -25;
                        cameraAngle += turnStrengthByClass[classIndex];
                    }
                    break;
                case 1:
                    if (steeringAngle < rightEdge + 16 && steeringAngle > rightEdge - 16)
                    {
                        slideSpeed = 25;
                        cameraAngle += turnStrengthByClass[classIndex];
                        velocityX /= 4L;
                        velocityZ /= 4L;
                        damage[1] += (2000 + GameCanvas.randomInt(2000));
                        damage[3] += (2000 + GameCanvas.randomInt(2000));
                        damage[0] += (2000 + GameCanvas.randomInt(2000));
                        SoundManager.playMusic(0, false);
                        vibrate();
                    }
                    break;
                case 2:
                    if (steeringAngle < rightEdge + 16 && steeringAngle > rightEdge - 16)
                    {
                        int crashSpeed = 55;
                        if (MenuScreen.unitsOption == 0)
                        {
                            crashSpeed = 88;
                        }
                        if (displaySpeed > crashSpeed)
                        {
                            raceState = 3;
                            playerSprite.setAnimation(44);
                            slideSpeed = 50;
                            cameraAngle = trackHeading;
                            damage[1] += (5000 + GameCanvas.randomInt(2000));
                            damage[3] += (5000 + GameCanvas.randomInt(2000));
                            damage[4] += (5000 + GameCanvas.randomInt(2000));
                            damage[0] += (5000 + GameCanvas.randomInt(2000));
                            damage[2] += (5000 + GameCanvas.randomInt(2000));
                            SoundManager.playMusic(0, false);
                            syncCameraToTrack();
                            vibrate();
                        }
                        else
                        {
                            slideSpeed = 25;
                            cameraAngle += turnStrengthByClass[classIndex];
                            velocityX /= 4L;
                            velocityZ /= 4L;
                            damage[1] += (2000 + GameCanvas.randomInt(2000));
                            damage[3] += (2000 + GameCanvas.randomInt(2000));
                            damage[0] += (2000 + GameCanvas.randomInt(2000));
                            SoundManager.playMusic(0, false);
                            vibrate();
                        }
                    }
                    break;
                case 3:
                    if (steeringAngle > rightEdge - 8)
                    {
                        ghostMarker = 0;
                    }
                    if (steeringAngle > rightEdge + 16)
                    {
                        ghostMarker = 0;
                        slideSpeed = 25;
                        cameraAngle += turnStrengthByClass[classIndex];
                        velocityZ /= 2L;
                        velocityX /= 2L;
                        damage[1] += GameCanvas.randomInt(2000);
                        damage[3] += GameCanvas.randomInt(2000);
                        damage[4] += GameCanvas.randomInt(2000);
                        damage[0] += GameCanvas.randomInt(2000);
                        damage[2] += GameCanvas.randomInt(2000);
                        SoundManager.playMusic(0, false);
                        vibrate();
                    }
                    else if (steeringAngle > rightEdge)
                    {
                        ghostMarker = 0;
                        slideSpeed = 25;
                        cameraAngle += turnStrengthByClass[classIndex];
                        velocityZ /= 2L;
                        velocityX /= 2L;
                        damage[1] += GameCanvas.randomInt(1000);
                        damage[3] += GameCanvas.randomInt(1000);
                        damage[4] += GameCanvas.randomInt(1000);
                        damage[0] += GameCanvas.randomInt(1000);
                        SoundManager.playMusic(0, false);
                        vibrate();
                    }
                    break;
            }
        }
        // Caps keep each value below 65536, so the (65536 - damage) factors stay positive and
        // gauge colors stay within 0 to 255. Part 1 is capped at half that.
        if (damage[1] > 32768)
        {
            damage[1] = 32767;
        }
        if (damage[4] > 65535)
        {
            damage[4] = 65535;
        }
        if (damage[0] > 65535)
        {
            damage[0] = 65535;
        }
        if (damage[2] > 65535)
        {
            damage[2] = 65535;
        }
        if (damage[3] > 65535)
        {
            damage[3] = 65535;
        }
    }

    /**
     * Scales each channel of a packed color by num/den, clamped to 255, with full alpha.
     */
    private static int blendColor(int color, int num, int den)
    {
        // Drops the input alpha and scales each channel. 0x808080 with 4/3 gives 0xAAAAAA, since
        // 128 * 4 / 3 = 170.
        int blue = color & 0xff;
        int green = color >> 8 & 0xff;
        int red = color >> 16 & 0xff;
        blue = blue * num / den;
        green = green * num / den;
        red = red * num / den;

        if (blue > 255)
            blue = 255;

        if (green > 255)
            green = 255;

        if (red > 255)
            red = 255;

        color = 255 << 24 | red << 16 | green << 8 | blue;

        return color;
    }

    /**
     * Creates a copy of an image with every pixel scaled by num/den.
     */
    private Image tintImage(Image image, int imgWidth, int imgHeight, int num, int den)
    {
        // Needs an int buffer of width * height. The new image is opaque, and the buffer is
        // released to the collector right after.
        int[] pixels = new int[imgHeight * imgWidth];
        image.getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] = blendColor(pixels[i], num, den);
        }
        image = Image.createRGBImage(pixels, imgWidth, imgHeight, false);
        System.gc();
        return image;
    }

    /**
     * Places the weather particles at random screen positions.
     */
    private void initParticles()
    {
        // 25 particles spread over the screen, each 1 to 2 in size, falling 10 to 19 pixels per
        // frame with no sideways drift.
        particleSpeed = new int[25];
        particleDrift = new int[25];
        particleSize = new int[25];
        particleX = new int[25];
        particleY = new int[25];
        for (int i = 0; i < 25; i++)
        {
            particleY[i] = randomInt(297);
            particleX[i] = randomInt(240);
            particleSize[i] = randomInt(2) + 1;
            particleSpeed[i] = randomInt(10) + 10;
            particleDrift[i] = 0;
        }
    }

    /**
     * Steps the alternate background flicker and moves the weather particles,
     * respawning those that leave the screen.
     */
    private void updateParticles(int rain_Snow)
    {
        // When the flash is active it shows the three brighter variants on consecutive updates and
        // then stops. Otherwise there is a 1-in-80 chance per update to start it.
        if (hasAlternateBg)
        {
            if (showAltBg)
            {
                altFrame++;
                if (altFrame == 3)
                {
                    showAltBg = false;
                    altFrame = 0;
                }
            }
            else if (randomInt(80) == 10)
            {
                showAltBg = true;
            }
        }
        for (int i = 0; i < 25; i++)
        {
            if (particleX[i] < 0 || particleX[i] > 240 || particleY[i] > 297)
            {
                particleY[i] = 0;
                particleX[i] = randomInt(240);

                if (rain_Snow == 3)
                {
                    particleSize[i] = randomInt(2) + 1;
                    particleSpeed[i] = randomInt(10) + 1;
                    particleDrift[i] = randomInt(8) - 4;
                }
                if (rain_Snow == 2)
                {
                    particleSize[i] = randomInt(10) + 1;
                     particleSpeed[i] = randomInt(10) + 5;
                }
            }
            particleY[i] += particleSpeed[i];
            particleX[i] += particleDrift[i];
        }
    }

    /**
     * Paints the car damage gauge, each part colored from green to red.
     */
    private void paintGauges(Graphics g, int x, int y)
    {
        g.drawImage(healthImage, x, y, Graphics.TOP | Graphics.LEFT);
        // Each part's color is (damage >> 8) red and its complement green: damage 32768 gives
        // (128, 127, 0). Part 4 colors the four corner blocks and part 3 the four small blocks.
        g.setColor(damage[4] >> 8, 255 - (damage[4] >> 8), 0);
        g.fillRect(x, y + 17, 9, 21);
        g.fillRect(x + healthWidth - 10, y + 17, 10, 21);
        g.fillRect(x, y + 57, 9, 21);
        g.fillRect(x + healthWidth - 10, y + 57, 10, 21);
        g.setColor((damage[1] >> 8), 255 - (damage[1] >> 8), 0);
        g.fillRect(x + 17, y + 7, 16, 14);
        g.setColor((damage[0] >> 8), 255 - (damage[0] >> 8), 0);
        g.fillRect(x + 19, y + 33, 12, 7);
        g.setColor((damage[3] >> 8), 255 - (damage[3] >> 8), 0);
        g.fillRect(x + 12, y + 24, 5, 7);
        g.fillRect((x + healthWidth - 12) - 5, y + 24, 5, 7);
        g.fillRect(x + 12, y + 64, 5, 7);
        g.fillRect((x + healthWidth - 12) - 5, y + 64, 5, 7);
    }

    /**
     * Paints the track progress bar and the elapsed time.
     */
    private void paintTimer(Graphics g)
    {
        // The progress bar spans from right of the dashboard to x 235, with ticks at each quarter.
        int x2 = dashboardImage.getWidth() + 5;
        int width = 235 - x2;
        g.setColor(0);
        g.fillRect(x2 + 1, 6, width - 1, 6);

        g.setColor(14540253);
        g.drawRect(x2, 5, width, 7);
        for (int i = 1; i <= 3; i++)
        {
            g.drawRect(x2 + ((i * width) / 4), 5, 0, 7);
        }
        g.setColor(0xff0000);   // player position
        // Position is (distanceSegments - 20) modulo trackLength out of trackLength: 170 on a
        // 300-segment track gives 150 / 300, the middle of the bar.
        g.drawRect(x2 + (((distanceSegments - segmentCount) % trackLength)
                              * width) / trackLength, 4, 0, 9);

        // The ghost marker uses the recorded index shifted by the ring size plus the 3-segment
        // recording lead.
        if (ghostRecorded && 0 < checkpointIndex
                      && checkpointIndex < trackLength)
        {
            g.setColor(0xff00);   // ghost position
             g.drawRect(x2 + (((checkpointIndex - segmentCount - 3) % trackLength)
                                   * width) / trackLength, 4, 0, 9);
        }
        GameCanvas.fontRenderer.drawText(g, MenuScreen.formatTime(elapsedTime, false, true), x2 + (width / 2), 15, 1);
    }

    /**
     * Paints the dashboard with gear, needle and speed.
     */
    private void paintSpeedometer(Graphics g)
    {
        g.drawImage(dashboardImage, 0, 0, 0);
        // Needle angle in degrees is the position within the current gear band, clamped to 0 to
        // 255, drawn as a 17-pixel line from (28, 26).
        long needle = ((speedValue - gearSpeedBands[gearIndex * 2]) << 8)
                        / (gearSpeedBands[gearIndex * 2 + 1] - gearSpeedBands[gearIndex * 2]);
        if (needle < 0L)
        {
            needle = 0L;
        }
        else
        {
            if (needle > 255L)
            {
                needle = 255L;
            }
        }
        int pivotX = 28;
        int pivotY = 26;
        GameCanvas.dashboardFont.drawText(g, String.valueOf(gearIndex + 1), 63, 34, 1);
        g.setColor(16716049);
        g.drawLine(pivotX, pivotY, pivotX - (17 * cosFixed((int) needle) >> 8), pivotY
                                                     + (17 * sinFixed((int) needle) >> 8));
        if (elapsedTime - lastDisplayTime > 100L)   // refresh the shown speed every 100 ms
        {
            displaySpeed = (int) ((speedValue * 150L) / gearSpeedBands[gearSpeedBands.length - 1]);
            // When unitsOption is 0 the value is scaled by 16/10, and the unit label is string 41 +
            // unitsOption.
            if (MenuScreen.unitsOption == 0)
            {
                displaySpeed = displaySpeed * 16 / 10;
            }
            lastDisplayTime = elapsedTime;
        }
        GameCanvas.dashboardFont.drawText(g, displaySpeed + MenuScreen.strings[41 + MenuScreen.unitsOption], 95, 10, 2);
    }

    /**
     * Vibrates the device if vibration is switched on.
     */
    private static void vibrate() {
        // Vibrates for 400 ms through the MIDP display, only when the vibration option is on.
        if (MenuScreen.vibrationOption == 1) {
            Display.getDisplay(CMIDlet.instance).vibrate(400);
        }
    }

}
