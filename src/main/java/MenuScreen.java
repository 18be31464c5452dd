/*
 * Runs the game's menus as a state machine keyed by screenId. update() first advances the slide
 * animation, then hands the frame to the current screen's handler. paint() redraws that screen's
 * body only while needsRedraw is set, then always draws the ticker band and, only when it changed,
 * the soft-key bar. Handlers read GameCanvas.keysPressed through keyPressed, change the shared
 * static state (selection, level and stage, game kind in lastKind, saved progress per kind) and
 * move between screens with setScreen, whose target positions the slot arrays slide toward. A race
 * is started by setting GameCanvas.gameState and loadStage; finishRace, called after a race,
 * stores its times, advances the stage and builds the rankings that the record screens show.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so progress, options and player labels outlive any one instance.
 * finishRace is static and reaches the instance methods through GameCanvas.instance.menuScreen, so
 * that field must point at the live menu when a race ends.
 */
public final class MenuScreen
{
    // key masks tested against GameCanvas.keysPressed
    private static final int KEY_SELECT = 557088;
    private static final int KEY_BACK = 3162112;
    private static final int KEY_DOWN = 2304;
    private static final int KEY_UP = 1028;
    private static final int KEY_RIGHT = 8256;
    private static final int KEY_LEFT = 4112;

    /** Set when the menu has to be redrawn. */
    public static boolean needsRedraw = true;
    /**
     * Text table loaded from /CStr.dat by the constructor. Screen ids double as title indexes, and
     * other ids pick labels, option values and ticker lines, so the order of the table is part of
     * how this code works.
     */
    public static String[] strings;
    /** Current screen id, also the index of its title string. */
    public static int screenId = 0;
    /**
     * Highlighted row of whichever screen is active. Every screen shares it, so transitions
     * usually reset it to 0 or restore savedSelection; a screen entered without either keeps the
     * previous screen's value.
     */
    public static int selection = 0;
    /** Main menu selection to return to. */
    public static int savedSelection = 0;
    /**
     * While true, update skips the screen handlers and routes keys to the text box, and paint
     * keeps repainting the body under it.
     */
    public boolean editingName = false;
    /** First visible line of a scrolled text. */
    public static int scrollOffset = 0;
    /**
     * Layout in pixels: headerHeight is the title bar, topY the first list row, rowHeight the row
     * pitch and margin the left inset. bottomY and footerHeight are derived from image heights in
     * loadImages.
     */
    public static int headerHeight = 20;
    public static int bottomY;
    public static int footerHeight;
    public static int margin = 10;
    public static int topY = 35;
    public static int rowHeight = 12;
    /** Kind of the running game, -1 before any. */
    public static int lastKind = -1;
    /**
     * Saved progress per game kind: the A group belongs to kind 0, B to kind 1 and C to kind 2,
     * matching the lastKind values that finishRace and handleCourse use. The has flags decide
     * whether the main menu opens the continue/new choice.
     */
    public static boolean hasSavedA = false;
    public static byte savedLevelA = 0;
    public static byte savedStageA = 0;
    /**
     * Five entries each, copied to and from RaceScreen.damage with System.arraycopy; savedDamageC
     * holds one such row per player, up to four.
     */
    public static int[] savedDamageA = new int[5];
    public static boolean hasSavedB = false;
    public static byte savedLevelB = 0;
    public static byte savedStageB = 0;
    public static int[] savedDamageB = new int[5];
    public static boolean hasSavedC = false;
    public static byte savedLevelC = 0;
    public static byte savedStageC = 0;
    public static int[][] savedDamageC = new int[4][5];
    /**
     * Passed on as the changeable argument: flagFirst lets the level be changed on screen 51,
     * flagSecond lets the stage be changed on screen 53. In handleSelection only menu item 1 sets
     * both to true.
     */
    public boolean flagFirst = false;
    public boolean flagSecond = false;
    /**
     * A value of 1 makes the continue choice in handleCourse start the race at once instead of
     * passing through the service screen. finishRace and the new-game choices set it back to 0.
     */
    public static byte completedA = 0;
    public static byte completedB = 0;
    public static byte completedC = 0;
    /**
     * String ids of the main-menu rows. handleSelection also switches on these ids, and each row's
     * ticker text is the id that follows.
     */
    public static int[] menuItems = {1, 5, 3, 7, 9, 11, 13, 15};
    /**
     * Rows of the player-count screen. Id 50 is the only row and shows playerCount as its value.
     */
    public static int[] countItems = {50};
    /**
     * Names for computer drivers, filled from strings 154 to 160 by the constructor and handed out
     * in order by buildRanking after the human slots.
     */
    public static String[] playerNames = new String[7];
    /**
     * Human names. Entry 0 is the one edited on the options screen; the others default to "PLAYER
     * n".
     */
    public static String[] playerLabels = new String[4];
    /**
     * Humans in a multiplayer game, kept between 2 and 4 by handlePlayerCount. It also sets how
     * many raceTimes slots hold human times.
     */
    public static int playerCount = 1;
    /**
     * levelIndex runs 0 to 3 and stageIndex 0 to 7. Together they index the per-level tables and
     * the 32-entry per-stage arrays as levelIndex * 8 + stageIndex.
     */
    public static byte levelIndex = 0;
    public static byte stageIndex = 0;
    /**
     * Which human is racing in a multiplayer game. It indexes playerLabels, raceTimes and
     * savedDamageC.
     */
    public static byte playerIndex = 0;
    /**
     * Title string id per level. The stage names follow directly, so stage s of a level is
     * levelLabelIds[level] + 1 + s.
     */
    public int[] levelLabelIds = {118, 127, 136, 145};
    /**
     * Best time per level and stage, shown on the stage screen through formatTime. The constructor
     * sets all 32 to zero.
     */
    public static long[][] records = null;
    /**
     * One flag per level and stage. It tells handleStageSelect that the conditions for that stage
     * are already rolled and held in stageRankA and stageRankB.
     */
    public static boolean[] conditionsRolled = new boolean[32];
    public byte[] stageRankA = new byte[32];
    public byte[] stageRankB = new byte[32];
    /**
     * Conditions of the stage shown on screen 53, drawn as strings[89 + rankA] and strings[94 +
     * rankB].
     */
    public static byte rankA = 0;
    public static byte rankB = 0;
    /**
     * Two entries per level. Index 2 * level is the stage count that handleStageSelect wraps
     * against; index 2 * level + 1 is the length printed on the rally screen.
     */
    public static final int[] levelMetrics = {8, 112, 8, 127, 8, 137, 8, 175};
    /**
     * Stage length per level and stage, printed in km or converted to miles. The row length (8)
     * also tells finishRace which stage is the last.
     */
    public static final int[][] distances = {{12, 13, 15, 13, 16, 15, 13, 15}, {16, 13, 14, 17, 16, 18, 16, 17},
            {18, 15, 18, 17, 16, 17, 19, 17}, {18, 21, 25, 23, 23, 19, 24, 22}};
    /**
     * Reference time in milliseconds per level and stage. finishRace builds every computer
     * driver's time from it.
     */
    public static final int[][] parTimes = {{85000, 74000, 78000, 83000, 66000, 73000, 77000, 79000},
            {73000, 79000, 82000, 78000, 94000, 112000, 110000, 86000},
            {103000, 98000, 102000, 96000, 101000, 107000, 111000, 104000},
            {140000, 118000, 116000, 99000, 109000, 116000, 108000, 107000}};
    /**
     * Starting value of rankB per level and stage, before the random adjustments in
     * handleStageSelect.
     */
    public static final byte[][] baseRankB = {{0, 2, 2, 2, 0, 0, 2, 0}, {4, 0, 4, 0, 4, 4, 0, 0}, {5, 5, 2, 2, 5, 2, 2, 5},
            {3, 0, 3, 3, 0, 0, 3, 3}};
    /**
     * String ids of the three setup rows. The values of a row are the strings that follow its id,
     * offset by optionB, optionC or optionD.
     */
    public int[] optionItems = {104, 111, 115};
    /**
     * Setup values: optionB wraps over 0 to 5, optionC over 0 to 2 and optionD over 0 and 1.
     * setScreen(17) resets all three to 0.
     */
    public static int optionB = 0;
    public static int optionD = 0;
    public static int optionC = 1;
    /**
     * String ids of the four service rows; row i is priced from RaceScreen.damage[i].
     */
    public int[] routeItems = {115, 102, 101, 103};
    /**
     * Sum of the costs of the chosen service rows. It is rebuilt from scratch on every toggle and
     * kept at or below budget.
     */
    public static long totalCost = 0L;
    /**
     * Amount the service costs scale: a row costs budget * damage / 65536.
     */
    public long budget = 1200000L;
    /**
     * Which service rows are chosen. The service screen uses the first four entries, and
     * finishRace clears those four after every race.
     */
    public static boolean[] routeChosen = {false, false, false, false, true};
    /**
     * Sorted copy of a ranking, filled by buildRanking and drawn by drawRecordList. Name i and
     * value i are swapped together, so they stay paired.
     */
    public String[] rankingNames = new String[8];
    public long[] rankingTimes = new long[8];
    /**
     * Stage times of the last race, one slot per entrant: human slots first, computer slots after.
     */
    public static long[] raceTimes = new long[8];
    /**
     * Running total time per kind (rows 0 to 2) and slot. championshipPoints row 0 holds points
     * for kind 1; row 1 is cleared when a kind 2 game starts.
     */
    public static long[][] totalTimes = new long[3][8];
    public static long[][] championshipPoints = new long[2][8];
    /**
     * Player's place for the podium screen, counted in handleRecords. Values below 3 show the
     * picture.
     */
    public int rank = 0;
    /**
     * String ids of the option rows. getSettingText turns each id into the text of its current
     * value.
     */
    public static int[] settings = {28, 24, 26, 39, 30};
    /**
     * Each option is a 0/1 toggle flipped by handleOptions. The value is added to a base string id
     * to pick its label.
     */
    public static int soundOption = 0;
    public static int vibrationOption = 0;
    public static int unitsOption = 0;
    public static int difficulty = 0;
    /**
     * Soft-key bar state. The label ids index strings, 0 draws nothing, and footerDirty makes
     * drawViewport repaint the bar once.
     */
    public static boolean footerDirty = true;
    public static int leftSoftLabel = 0;
    public static int rightSoftLabel = 72;
    /**
     * Line shown in the footer band. Most handlers set it every frame, some to the empty string.
     */
    public static String tickerText = "";
    public static Object[] anonymousHolders;
    /**
     * Text box used while editingName is true. Its text becomes playerLabels[0] when the edit is
     * confirmed on the options screen.
     */
    public NameEntry textBox = new NameEntry("");
    /**
     * Menu images. The header, splash and icon images are loaded by loadImages and dropped by
     * releaseImages.
     */
    public static Image headerImage = null;
    public static Image footerImage = null;
    public static Image cursorImage = null;
    public static Image[] iconImages = null;
    public static Image splashImage = null;
    /**
     * Pixels each slot coordinate moves per update in animateTransition.
     */
    public int frame = 7;
    /**
     * Counters for the route drawings: drawnPoints on the rally screen (with segmentIdx), tick on
     * the stage screen. Each grows by one per painted frame and wraps after the last point.
     */
    public int drawnPoints = 0;
    public int tick = 0;
    public int segmentIdx = 0;
    /**
     * Offset of the pulsing arrows, swinging between 0 and 5 by arrowStep each frame.
     */
    public int arrowShift = 5;
    public int arrowStep = -1;
    /**
     * Point lists per stage, indexed by levelIndex * 8 + stageIndex and filled by loadRoutes. Each
     * point is a signed byte offset from the map centre.
     */
    public byte[][] routeXs = null;
    public byte[][] routeYs = null;
    /**
     * Point lists for the level maps, eight per level, indexed by segment + 8 * levelIndex and
     * filled by loadLevelMaps.
     */
    public byte[][] segmentsX = null;
    public byte[][] segmentsY = null;
    /**
     * Wrapped text for the instruction, about, quit and ghost screens. drawTextPanel and
     * scrollText both read its length, so it must be set before those screens are shown.
     */
    public String[] helpLines = null;
    /**
     * Slot arrays shared by all screens. Entry i is the animated position of list row i, and some
     * screens keep value columns or a clip rectangle in the higher entries; slot arrays hold the
     * current position, target arrays where it slides to.
     */
    private int listSize = 20;
    private int[] slotX = new int[listSize];
    private int[] slotY = new int[listSize];
    private int[] targetX = new int[listSize];
    private int[] targetY = new int[listSize];
    /**
     * True while a slide is running. setScreen sets it; animateTransition clears it once every
     * slot has reached its target.
     */
    private boolean animating = true;

    /**
     * Loads the strings and fills names, labels and records before the first screen is set. An
     * exception anywhere in here leaves the rest undone and is only printed.
     */
    public MenuScreen() {
        try {
            strings = ResourceLoader.readStrings("/CStr.dat", null);

            // Computer names come from seven consecutive string ids starting at 154.
            for (int idx = 0; idx < 7; idx++) {
                playerNames[idx] = strings[154 + idx];
            }

            // Labels are static, so a label already set, such as a name entered on the options
            // screen, is kept; only empty entries get a default.
            for (int idx = 0; idx < 4; idx++) {
                if (playerLabels[idx] == null) {
                    playerLabels[idx] = "PLAYER " + (idx + 1);
                }
            }

            records = new long[4][8];
            for (int playerIdx = 0; playerIdx < 4; playerIdx++) {
                for (int stageIdx = 0; stageIdx < 8; stageIdx++) {
                    records[playerIdx][stageIdx] = 0L;
                }
            }

            anonymousHolders = new Object[4];
            for (int i = 0; i < 4; i++) {
                anonymousHolders[i] = new Object() {};
            }

            GameCanvas.tickerFont.letterSpacing = 1;
            GameCanvas.random.setSeed(254L);

            // setScreen(0) writes the main-menu targets and start offsets, so the menu slides in
            // on the first frames.
            for (int i = 0; i < 4; i++) {
                setScreen(0);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.err.println("error - menu constructor");
        }
    }

    /**
     * The header and body are redrawn together only while needsRedraw is set. The switch picks the
     * body by screenId, and an id with no case draws only the header.
     */
    public final void paint(Graphics g) {
        // needsRedraw gates only the screen body. The footer and soft keys are drawn every frame
        // regardless.
        if (needsRedraw) {
            drawHeader(g);
            switch (screenId) {
                case 0:
                    drawSelectionList(g);
                    break;
                case 3:
                    drawPairList(g, 22);
                    break;
                case 5:
                    drawPairList(g, 18);
                    break;
                case 7:
                    drawPairList(g, 20);
                    break;
                case 9:
                    drawOptions(g);
                    break;
                case 11:
                    drawInstructions(g);
                    break;
                case 13:
                    drawAbout(g);
                    break;
                case 15:
                    drawQuitText(g);
                    break;
                case 17:
                    drawCarSetup(g);
                    break;
                case 43:
                    drawPodium(g);
                    break;
                case 48:
                    drawPlayerCount(g);
                    break;
                case 51:
                    drawRallySelect(g, flagFirst);
                    break;
                case 53:
                    drawStageSelect(g, flagSecond);
                    break;
                case 55:
                    drawService(g);
                    break;
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                    drawRecordList(g, screenId);
                    break;
                case 65:
                    drawGhostPrompt(g);
                    break;
                default:
                    break;
            }
        }

        // The ticker band ends exactly at the top of the soft-key image (see loadImages).
        // Repainting the band every frame therefore leaves the bar intact, and drawViewport can
        // repaint the bar only when it changed.
        drawFooter(g);
        drawViewport(g);
        // While a name is being edited, needsRedraw stays true so the body is repainted under the text
        // box on every frame.
        if (editingName) {
            needsRedraw = true;
            drawNameInput(g);
            return;
        }
        // The body is drawn again only after keyPressed, animateTransition or a handler sets
        // needsRedraw.
        needsRedraw = false;
    }

    /**
     * Advances one frame. animateTransition runs first, so the next paint sees this frame's
     * positions; then either the name editor or the current screen's handler reads the keys.
     */
    public final void update() {
        animateTransition(frame);

        if (editingName) {
            handleNameInput();
        }

        // Tested again instead of using else, so in the frame where handleNameInput closes the
        // editor the screen handler also runs.
        if (!editingName) {
            switch (screenId) {
                case 0:
                    handleSelection();
                    break;
                case 3:
                    handleCourse(22);
                    break;
                case 5:
                    handleCourse(18);
                    break;
                case 7:
                    handleCourse(20);
                    break;
                case 9:
                    handleOptions();
                    break;
                case 11:
                    handleInstructions();
                    break;
                case 13:
                    handleAbout();
                    break;
                case 15:
                    handleQuit();
                    break;
                case 17:
                    handleCarSetup();
                    break;
                case 43:
                    handlePodium();
                    break;
                case 48:
                    handlePlayerCount();
                    break;
                case 51:
                    handleRallySelect(flagFirst);
                    break;
                case 53:
                    handleStageSelect(flagSecond);
                    break;
                case 55:
                    handleService();
                    break;
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                    handleRecords(screenId);
                    break;
                case 65:
                    handleGhostPrompt();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws every main-menu row at its animated slot. The cursor image is centred in the selected
     * row's height: rowHeight 12 and a cursor 8 high give an offset of 2.
     */
    private void drawSelectionList(Graphics g) {
        for (int i = 0; i < menuItems.length; i++) {
            if (selection == i) {
                drawCursor(g, topY + i * rowHeight + (rowHeight - cursorImage.getHeight()) / 2);
            }
            drawItem(g, strings[menuItems[i]], i);
        }
    }

    /**
     * One row per entry of countItems. The value text is built by the switch on the row's string
     * id and wrapped in angle brackets when selected. The row and cursor are placed at row 0
     * whatever i is.
     */
    private void drawPlayerCount(Graphics g) {
        String valueText = null;

        for (int i = 0; i < countItems.length; i++) {
            switch (countItems[i]) {
                case 50:
                    valueText = "" + playerCount;
                    break;
                default:
                    break;
            }

            if (selection == i) {
                valueText = "<" + valueText + ">";
                drawCursor(g, topY + 0 * rowHeight);
            }

            drawItem(g, strings[countItems[i]], 0);
            // The value is right-aligned at 240 - margin and centred in the row height: rowHeight
            // 12 and a 10-pixel line put it 1 pixel below the row top.
            GameCanvas.fontRenderer.drawText(g, valueText, 240 - margin, topY + 0 * rowHeight + (rowHeight - GameCanvas.fontRenderer.lineHeight >> 1), 2);
        }
    }

    /**
     * Setup screen: a picture of the selected row in a clipped panel, three label/value rows below
     * the panel, and the current player's label in the title bar.
     */
    private void drawCarSetup(Graphics g) {
        int panelLeft = margin;
        int panelTop = topY;
        int panelWidth = 240 - 2 * margin;
        // panelBottom leaves room for four rows below the panel; labelTop puts the first cursor
        // half a row lower.
        int panelBottom = panelTop + (bottomY - headerHeight - topY) - 4 * rowHeight;
        int labelTop = panelBottom + rowHeight / 2;

        // Slots 6 and 7 (2 * 3 and 2 * 3 + 1) hold the clip rectangle that setScreen(17) and
        // initSlots set up, so the visible part of the panel changes while the slide runs.
        g.setClip(slotX[2 * optionItems.length],
                  slotY[2 * optionItems.length],
                  slotX[2 * optionItems.length + 1],
                  slotY[2 * optionItems.length + 1]);
        drawPanel(g, panelLeft, panelTop, panelWidth, panelBottom - panelTop);
        // The icon follows the highlighted row. selection runs 0 to 2 here, and loadImages loads
        // three icons.
        g.drawImage(iconImages[selection], 120, (panelTop + panelBottom) / 2, 3);
        // Clip reset to the full 240 by 297 area, so the rows and the title are not cut by the
        // panel rectangle.
        g.setClip(0, 0, 240, 297);
        for (int row = 0; row < optionItems.length; row++) {
            if (row == selection) {
                drawCursor(g, labelTop + row * rowHeight);
            }

            GameCanvas.fontRenderer.drawText(g,
                                     strings[optionItems[row]],
                                     slotX[row],
                                     slotY[row] + (rowHeight - GameCanvas.fontRenderer.lineHeight) / 2,
                                     0);

            int optionValue;
            if (row == 0) {
                optionValue = optionB;
            } else if (row == 1) {
                optionValue = optionC;
            } else {
                optionValue = optionD;
            }

            String valueText;
            if (selection == row) {
                // Value text is the string right after the row id, offset by the value: row id 104
                // with optionB 3 gives strings[108].
                valueText = "<" + strings[optionItems[row] + 1 + optionValue] + ">";
            } else {
                valueText = strings[optionItems[row] + 1 + optionValue];
            }

            GameCanvas.fontRenderer.drawText(g,
                                     valueText,
                                     slotX[row + optionItems.length],
                                     slotY[row + optionItems.length] + (rowHeight - GameCanvas.fontRenderer.lineHeight) / 2,
                                     2);
        }

        // In a multiplayer game (kind 2) the label of the racing player is shown; otherwise the
        // first label.
        GameCanvas.fontRenderer.drawText(g, playerLabels[lastKind == 2 ? playerIndex : (byte) 0], 240, headerHeight - 2, 6);
    }

    /**
     * Draws the two rows of a continue/new choice, starting at startString. Screens 3, 5 and 7
     * pass 22, 18 and 20, which handleCourse turns back into ids 18 to 23 by adding the selection.
     */
    private void drawPairList(Graphics g, int startString) {
        for (int i = 0; i < 2; i++) {
            if (selection == i) {
                drawCursor(g, topY + i * rowHeight);
            }
            drawItem(g, strings[startString + i], i);
        }
    }

    /**
     * Rally screen: the level map drawn point by point with a red run that grows one point per
     * frame, the stage count, the length in the chosen unit, and the title bar. changeable adds
     * arrows that show the level can be switched.
     */
    private void drawRallySelect(Graphics g, boolean called) {
        // Clip from slots 0 and 1, which setScreen(51) slides to the full panel area, so the panel
        // is revealed as the slide runs.
        g.setClip(slotX[0], slotY[0], slotX[1], slotY[1]);

        int panelLeft = margin;
        int panelTop = topY;
        int panelWidth = 240 - 2 * margin;
        int panelHeight = bottomY - headerHeight - topY;
        int titleHeight = rowHeight + 4;
        // The bottom four rows of the panel are kept for labels; the map is centred in the space
        // above them.
        int mapBottom = panelTop + panelHeight - 4 * rowHeight;
        int labelTop = mapBottom + rowHeight;

        drawPanel(g, panelLeft, panelTop, panelWidth, panelHeight);
        g.setColor(0xff0000);
        if (called) {
            drawArrows(g, panelLeft + 20, panelTop + (mapBottom - titleHeight) / 2, panelLeft + panelWidth - 20, panelTop + (mapBottom - titleHeight) / 2);
        }

        // points already drawn in red grow by one per frame
        segmentIdx++;
        // Total points over the level's eight segments. Once segmentIdx passes it, the red run
        // restarts from zero.
        int totalPoints = 0;
        for (int i = 0; i < 8; i++) {
            totalPoints += segmentsX[i + 8 * levelIndex].length;
        }
        if (segmentIdx > totalPoints) {
            segmentIdx = 0;
        }

        drawnPoints = 0;
        for (int segment = 0; segment < 8; segment++) {
            // Levels above 1 walk each segment from its last point to its first, so the red run
            // grows the other way along each segment; drawnPoints still counts up in drawing
            // order.
            if (levelIndex > 1) {
                for (int i = segmentsX[segment + 8 * levelIndex].length - 1; i >= 0; i--) {
                    if (drawnPoints < segmentIdx) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    drawnPoints++;
                    // Each byte offset is doubled and added to the panel centre, so an offset of
                    // -20 lands 40 pixels left of centre.
                    g.drawRect(panelLeft + panelWidth / 2 + 2 * segmentsX[segment + 8 * levelIndex][i],
                            panelTop + 8 + (mapBottom - titleHeight) / 2 + 2 * segmentsY[segment + 8 * levelIndex][i], 1, 1);
                }
            } else {
                for (int i = 0; i < segmentsX[segment + 8 * levelIndex].length; i++) {
                    if (drawnPoints < segmentIdx) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    drawnPoints++;
                    g.drawRect(panelLeft + panelWidth / 2 + 2 * segmentsX[segment + 8 * levelIndex][i],
                            panelTop + 8 + (mapBottom - titleHeight) / 2 + 2 * segmentsY[segment + 8 * levelIndex][i], 1, 1);
                }
            }
        }

        GameCanvas.fontRenderer.drawText(g, strings[levelLabelIds[levelIndex]], 240 - margin, headerHeight, 4);
        GameCanvas.fontRenderer.drawText(g, strings[84], panelLeft + 2, labelTop, 0);
        GameCanvas.fontRenderer.drawText(g, strings[85], panelLeft + 2, labelTop + rowHeight, 0);
        GameCanvas.fontRenderer.drawText(g, "" + levelMetrics[levelIndex * 2], panelLeft + panelWidth - 2, labelTop, 2);
        // Length in km, or, when unitsOption is 1, reduced by 6/16 of itself in integer
        // arithmetic: 112 becomes 112 - 42 = 70 miles.
        GameCanvas.fontRenderer.drawText(g,
                "" + (levelMetrics[levelIndex * 2 + 1] - unitsOption * levelMetrics[levelIndex * 2 + 1] * 6 / 16)
                + (unitsOption == 0 ? "km" : " miles"),
                panelLeft + panelWidth - 2,
                labelTop + rowHeight,
                2);
        // The title bar is painted after the clip is reset, so the reveal never cuts it.
        g.setClip(0, 0, 240, 297);
        g.setColor(0x22273a);
        g.fillRect(panelLeft, panelTop, panelWidth, titleHeight);
        GameCanvas.fontRenderer.drawText(g, strings[levelLabelIds[levelIndex]], panelLeft + panelWidth / 2, panelTop + 3, 1);
    }

    /**
     * Stage screen: the stage route animated like the rally map, four info rows (length, the two
     * rolled conditions and the best time), and the stage name in the title bar.
     */
    private void drawStageSelect(Graphics g, boolean called) {
        int[] itemIds = {86, 88, 93, 87};
        int panelLeft = margin;
        int panelTop = topY;
        int panelWidth = 240 - 2 * margin;
        int panelHeight = bottomY - headerHeight - topY;
        int titleHeight = rowHeight + 4;
        int mapBottom = panelTop + panelHeight - 4 * rowHeight;
        g.setClip(slotX[0], slotY[0], slotX[1], slotY[1]);

        drawPanel(g, panelLeft, panelTop, panelWidth, panelHeight + 4);

        // tick grows by one per frame and wraps to 0 after the route length. Points with index up
        // to tick are red, so on a 30-point route the red part grows over 31 frames and starts
        // again.
        tick++;
        if (tick > routeXs[levelIndex * 8 + stageIndex].length) {
            tick = 0;
        }

        g.setColor(0xff0000);
        for (int i = 0; i < routeXs[levelIndex * 8 + stageIndex].length; i++) {
            if (tick < i) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0xff0000);
            }
            g.drawRect(panelLeft + panelWidth / 2 + 2 * routeXs[levelIndex * 8 + stageIndex][i],
                    panelTop + 4 + (mapBottom - titleHeight) / 2 + 2 * routeYs[levelIndex * 8 + stageIndex][i], 2, 2);
        }

        g.setColor(0xff0000);
        if (called) {
            drawArrows(g, panelLeft + 20, panelTop + (mapBottom - titleHeight) / 2, panelLeft + panelWidth - 20, panelTop + (mapBottom - titleHeight) / 2);
        }
        for (int i = 0; i < itemIds.length; i++) {
            GameCanvas.fontRenderer.drawText(g, strings[itemIds[i]], panelLeft + 2, mapBottom + 3 + rowHeight * i, 0);
        }

        // Same unit conversion as the rally screen: 13 km with unitsOption 1 gives 13 - 78 / 16 =
        // 13 - 4 = 9 miles.
        GameCanvas.fontRenderer.drawText(g,
                "" + (distances[levelIndex][stageIndex] - distances[levelIndex][stageIndex] * unitsOption * 6 / 16)
                + (unitsOption == 0 ? "km" : " miles"),
                panelLeft + panelWidth - 2,
                mapBottom + 3 + rowHeight * 0,
                2);
        GameCanvas.fontRenderer.drawText(g, strings[89 + rankA], panelLeft + panelWidth - 2, mapBottom + 3 + rowHeight * 1, 2);
        GameCanvas.fontRenderer.drawText(g, strings[94 + rankB], panelLeft + panelWidth - 2, mapBottom + 3 + rowHeight * 2, 2);
        // Best time for this stage from records, formatted as mm:ss:mmm.
        GameCanvas.fontRenderer.drawText(g, formatTime(records[levelIndex][stageIndex], false, true), panelLeft + panelWidth - 2, mapBottom + 3 + rowHeight * 3, 2);
        g.setClip(0, 0, 240, 297);
        g.setColor(0x22273a);
        g.fillRect(panelLeft, panelTop, panelWidth, titleHeight);
        // The stage name is the string after the level title, offset by the stage index.
        GameCanvas.fontRenderer.drawText(g, strings[levelLabelIds[levelIndex] + 1 + stageIndex], panelLeft + panelWidth / 2, panelTop + 2, 1);
    }

    /**
     * Service screen: one band two rows high per repair row, with its cost, a label when free or
     * chosen, or otherwise a damage bar. The title shows what is left of the budget.
     */
    private void drawService(Graphics g) {
        int panelLeft = margin;
        int panelTop = topY;
        int panelWidth = 240 - 2 * margin;
        int titleHeight = rowHeight + 4;
        int itemTop = panelTop + titleHeight + rowHeight / 2;
        g.setColor(0x22273a);
        g.fillRect(panelLeft, panelTop, panelWidth, titleHeight);
        GameCanvas.fontRenderer.drawText(g, playerLabels[lastKind == 2 ? playerIndex : (byte) 0], 240, headerHeight, 6);
        // Remaining money, budget - totalCost, formatted with formatTime like the times elsewhere.
        GameCanvas.fontRenderer.drawText(g, strings[100] + ":  " + formatTime(budget - totalCost, false, false), panelLeft + panelWidth / 2, panelTop + 2, 1);
        for (int row = 0; row < routeItems.length; row++) {
            // Cost treats the damage value as a 16.16 fraction of the budget. The product is a
            // long, so 1200000 * 65535 does not overflow int.
            long cost = budget * RaceScreen.damage[row] / 65536L;
            if (row == selection) {
                drawPanel(g, margin, itemTop + rowHeight * 2 * row - 1, 240 - 2 * margin, 2 * rowHeight);
            }
            GameCanvas.fontRenderer.drawText(g, strings[routeItems[row]], panelLeft + 2, itemTop + rowHeight * (2 * row), 0);
            // A zero cost shows strings[57] and a chosen row strings[56]. Only rows that are
            // neither show the price and the bar.
            if (cost == 0L) {
                GameCanvas.fontRenderer.drawText(g, strings[57], panelLeft + panelWidth - 2, itemTop + rowHeight * (2 * row), 2);
            } else if (routeChosen[row]) {
                GameCanvas.fontRenderer.drawText(g, strings[56], panelLeft + panelWidth - 2, itemTop + rowHeight * (2 * row), 2);
            } else {
                GameCanvas.fontRenderer.drawText(g, "" + formatTime(cost, false, false), panelLeft + panelWidth - 2, itemTop + rowHeight * (2 * row), 2);
                g.setColor(0xff0000);
                // The red bar is up to 60 pixels wide, in proportion to the damage: 32768 gives 30
                // pixels. The white frame is drawn afterwards so it stays on top.
                g.fillRect(margin + 4, itemTop + rowHeight * (2 * row + 1) + 1, 60 * RaceScreen.damage[row] / 65536, rowHeight - 4);
                g.setColor(0xffffff);
                g.drawRect(margin + 3, itemTop + rowHeight * (2 * row + 1), 60, rowHeight - 3);
            }
        }
    }

    /**
     * Prompt text from helpLines, centred (anchor 1); handleGhostPrompt scrolls it.
     */
    private void drawGhostPrompt(Graphics g) {
        drawTextPanel(g, margin, topY, 240 - 2 * margin, bottomY - topY - headerHeight, rowHeight, 1);
    }

    /**
     * Result tables. Screen 59 shows only the racing player's own time; the others show
     * rankingNames and rankingTimes in sorted order under the title strings[titleId].
     */
    private void drawRecordList(Graphics g, int titleId) {
        int panelLeft = margin;
        int panelTop = topY;
        int panelWidth = 240 - 2 * margin;
        int titleHeight = rowHeight + 4;
        int panelHeight = titleHeight + 8 * rowHeight;
        int listTop = panelTop + titleHeight;
        // Tests screenId rather than titleId; paint passes the same value for both.
        if (screenId == 59) {
            drawPanel(g, panelLeft, panelTop, panelWidth, panelHeight);
            GameCanvas.fontRenderer.drawText(g, playerLabels[playerIndex], 240, headerHeight - 2, 6);
            GameCanvas.fontRenderer.drawText(g, formatTime(raceTimes[playerIndex], false, true), 120, listTop + rowHeight * 2, 1);
            return;
        }
        drawPanel(g, panelLeft, panelTop, panelWidth, panelHeight);
        g.setColor(0x22273a);
        g.fillRect(panelLeft, panelTop, panelWidth, titleHeight);
        GameCanvas.fontRenderer.drawText(g, strings[titleId], panelLeft + panelWidth / 2, panelTop + 3, 1);
        for (int i = 0; i < 8; i++) {
            GameCanvas.fontRenderer.drawText(g, "" + (i + 1) + "." + rankingNames[i], panelLeft + 2, listTop + rowHeight * i, 0);
            // Screens 63 and 64 rank championship points, so their values are printed as plain
            // numbers; the other tables are times.
            if (screenId != 63 && screenId != 64) {
                GameCanvas.fontRenderer.drawText(g, formatTime(rankingTimes[i], false, true), panelLeft + panelWidth - 2, listTop + rowHeight * i, 2);
            } else {
                GameCanvas.fontRenderer.drawText(g, "" + rankingTimes[i], panelLeft + panelWidth - 2, listTop + rowHeight * i, 2);
            }
        }
    }

    /**
     * The first three places use strings 44 to 46 and the splash picture; any other place uses
     * strings[47]. splashImage's height sets the text position in every case, so it must be
     * loaded.
     */
    private void drawPodium(Graphics g) {
        String text = strings[47];
        if (rank < 3) {
            text = strings[44 + rank];
            g.drawImage(splashImage, 120, 148, 3);
        }
        GameCanvas.fontRenderer.drawText(g, text, 120, 148 + splashImage.getHeight() / 2 + 15, 1);
    }

    /**
     * Each option row has its label at slot i and its value right-aligned at slot i + 5, the value
     * column that setScreen(9) targets at x 230.
     */
    private void drawOptions(Graphics g) {
        for (int i = 0; i < settings.length; i++) {
            String valueText;
            if (selection == i) {
                valueText = getSettingText(settings[i], true);
                drawCursor(g, topY + i * rowHeight);
            } else {
                valueText = getSettingText(settings[i], false);
            }
            drawItem(g, strings[settings[i]], i);
            GameCanvas.fontRenderer.drawText(g, valueText, slotX[i + settings.length], slotY[i + settings.length] + (rowHeight - GameCanvas.fontRenderer.lineHeight) / 2, 2);
        }
    }

    /**
     * Drawn last in paint, on top of the body, footer and soft-key bar.
     */
    private void drawNameInput(Graphics g) {
        textBox.draw(g, GameCanvas.fontRenderer, 10);
    }

    /**
     * Text is clipped to the rectangle held in slots 0 and 1, then the clip is reset for the
     * footer.
     */
    private void drawInstructions(Graphics g) {
        g.setClip(slotX[0], slotY[0], slotX[1], slotY[1]);
        drawTextPanel(g, margin, topY, 240 - 2 * margin, bottomY - topY - headerHeight, rowHeight, 0);
        g.setClip(0, 0, 240, 297);
    }

    private void drawAbout(Graphics g) {
        g.setClip(slotX[0], slotY[0], slotX[1], slotY[1]);
        drawTextPanel(g, margin, topY, 240 - 2 * margin, bottomY - topY - headerHeight, rowHeight, 1);
        g.setClip(0, 0, 240, 297);
    }

    private void drawQuitText(Graphics g) {
        drawTextPanel(g, margin, topY, 240 - 2 * margin, bottomY - headerHeight - topY, rowHeight, 1);
    }

    /**
     * Text for one option value: the option's id picks a base string and the current toggle is
     * added to it, so difficulty 1 gives strings[33]. Id 30 shows the first player's label
     * instead.
     */
    public static String getSettingText(int settingId, boolean highlighted) {
        String text = null;
        switch (settingId) {
            case 24:
                text = strings[34 + soundOption];
                break;
            case 26:
                text = strings[36 + vibrationOption];
                break;
            case 28:
                text = strings[32 + difficulty];
                break;
            case 30:
                text = playerLabels[0];
                break;
            case 39:
                text = strings[41 + unitsOption];
                break;
            default:
                break;
        }
        if (highlighted) {
            text = "<" + text + ">";
        }
        return text;
    }

    /**
     * Main menu. Up and down wrap over the rows, and select runs the row's action by its string
     * id. Each action first saves the row in savedSelection, so later screens' back keys can
     * return to it.
     */
    private void handleSelection() {
        setSoftKeys(0, 72);
        if (keyPressed(KEY_DOWN)) {
            selection++;
        }
        if (keyPressed(KEY_UP)) {
            selection--;
        }
        if (selection < 0) {
            selection = menuItems.length - 1;
        }
        if (selection > menuItems.length - 1) {
            selection = 0;
        }
        // Ticker text is the string after the highlighted row's id.
        tickerText = strings[menuItems[selection] + 1];
        if (keyPressed(KEY_SELECT)) {
            if (SoundManager.isPlaying()) {
                SoundManager.stop();
            }
            // Any playing sound is stopped, and pendingLoop cleared, before the menu is left.
            SoundManager.pendingLoop = false;
            savedSelection = selection;
            switch (menuItems[selection]) {
                case 1:
                    // Kind 3: car damage is cleared, both level and stage may be chosen, and play
                    // starts at level 0, stage 0.
                    for (int i = 0; i < 5; i++) {
                        RaceScreen.damage[i] = 0;
                    }
                    setScreen(51);
                    flagSecond = true;
                    flagFirst = true;
                    levelIndex = 0;
                    stageIndex = 0;
                    lastKind = 3;
                    break;
                case 3:
                    for (int i = 0; i < 5; i++) {
                        RaceScreen.damage[i] = 0;
                    }
                    // With saved progress, the continue/new choice (screen 3) opens. screenId is
                    // assigned directly, so no slide starts and the two rows use whatever slots 0
                    // and 1 hold from the main menu.
                    if (hasSavedC) {
                        screenId = 3;
                        break;
                    }
                    for (int i = 0; i < 8; i++) {
                        totalTimes[2][i] = 0L;
                        championshipPoints[1][i] = 0L;
                    }
                    // New multiplayer game: the kind 2 totals and points row 1 are cleared, two
                    // players preset, and the player-count screen opens.
                    playerCount = 2;
                    hasSavedC = false;
                    flagSecond = false;
                    flagFirst = true;
                    levelIndex = 0;
                    stageIndex = 0;
                    playerIndex = 0;
                    lastKind = 2;
                    screenId = 48;
                    break;
                case 5:
                    for (int i = 0; i < 5; i++) {
                        RaceScreen.damage[i] = 0;
                    }
                    if (hasSavedA) {
                        screenId = 5;
                        break;
                    }
                    for (int i = 0; i < 8; i++) {
                        totalTimes[0][i] = 0L;
                    }
                    hasSavedA = false;
                    flagSecond = false;
                    flagFirst = true;
                    levelIndex = 0;
                    stageIndex = 0;
                    lastKind = 0;
                    setScreen(51);
                    break;
                case 7:
                    for (int i = 0; i < 5; i++) {
                        RaceScreen.damage[i] = 0;
                    }
                    if (hasSavedB) {
                        screenId = 7;
                        break;
                    }
                    for (int i = 0; i < 8; i++) {
                        totalTimes[1][i] = 0L;
                        championshipPoints[0][i] = 0L;
                    }
                    hasSavedB = false;
                    flagSecond = false;
                    // Kind 1 leaves flagFirst false, so the rally screen shows the level without
                    // letting it be changed.
                    flagFirst = false;
                    levelIndex = 0;
                    stageIndex = 0;
                    lastKind = 1;
                    setScreen(51);
                    break;
                case 9:
                    setScreen(9);
                    break;
                case 11:
                    scrollOffset = 0;
                    // The text is wrapped to the panel width, 240 - 2 * margin = 220 pixels.
                    helpLines = GameCanvas.fontRenderer.splitText(strings[82], 240 - 2 * margin, " ,.;", '#');
                    setScreen(11);
                    break;
                case 13:
                    scrollOffset = 0;
                    helpLines = null;
                    helpLines = GameCanvas.fontRenderer.splitText(strings[81], 240 - 2 * margin, " ,.;", '#');
                    // The MIDlet-Version application property is appended to the second wrapped
                    // line, so the about text has to wrap into at least two lines.
                    helpLines[1] = helpLines[1] + CMIDlet.instance.getAppProperty("MIDlet-Version");
                    setScreen(13);
                    break;
                case 15:
                    helpLines = GameCanvas.fontRenderer.splitText(strings[80], 240 - 2 * margin, " ,.;", '#');
                    // The quit prompt is entered by assigning screenId directly, without a slide.
                    screenId = menuItems[selection];
                    break;
                default:
                    break;
            }
            // Reached after every action, including those that opened a new screen, so each new
            // screen starts with its first row selected.
            selection = 0;
        }
    }

    /**
     * Left and right change the count only on row 0, and it wraps inside 2 to 4: 4 plus one
     * becomes 2 and 2 minus one becomes 4. Back returns to the saved main-menu row; select opens
     * the rally screen.
     */
    private void handlePlayerCount() {
        setSoftKeys(70, 77);
        if (keyPressed(KEY_RIGHT) && selection == 0) {
            playerCount++;
        }
        if (keyPressed(KEY_LEFT) && selection == 0) {
            playerCount--;
        }
        if (playerCount < 2) {
            playerCount = 4;
        }
        if (playerCount > 4) {
            playerCount = 2;
        }
        if (keyPressed(KEY_BACK)) {
            setScreen(0);
            selection = savedSelection;
            return;
        }
        if (keyPressed(KEY_SELECT)) {
            setScreen(51);
        }
        tickerText = strings[200];
    }

    /**
     * Select starts the race through GameCanvas without returning, so the navigation below still
     * runs in that frame. Back returns to the stage screen.
     */
    private void handleCarSetup() {
        setSoftKeys(73, 78);
        if (keyPressed(KEY_BACK)) {
            setScreen(53);
            selection = 0;
        }
        if (keyPressed(KEY_SELECT)) {
            GameCanvas.gameState = 4;
            GameCanvas.loadStage = 1;
        }
        if (keyPressed(KEY_UP)) {
            selection--;
        }
        if (keyPressed(KEY_DOWN)) {
            selection++;
        }
        if (selection < 0) {
            selection = optionItems.length - 1;
        }
        if (selection > optionItems.length - 1) {
            selection = 0;
        }
        // Ticker lines for the setup rows are strings 197 to 199.
        tickerText = strings[197 + selection];
        int step = 0;
        if (keyPressed(KEY_RIGHT)) {
            step = 1;
        } else if (keyPressed(KEY_LEFT)) {
            step = -1;
        }
        if (step != 0) {
            // Right and left step the highlighted row's value, each wrapping at its own range:
            // optionB at 5 goes to 0, and optionC at 0 minus one goes to 2.
            switch (optionItems[selection]) {
                case 104:
                    optionB += step;
                    if (optionB > 5) {
                        optionB = 0;
                    }
                    if (optionB < 0) {
                        optionB = 5;
                    }
                    break;
                case 111:
                    optionC += step;
                    if (optionC > 2) {
                        optionC = 0;
                    }
                    if (optionC < 0) {
                        optionC = 2;
                    }
                    break;
                case 115:
                    optionD += step;
                    if (optionD > 1) {
                        optionD = 0;
                    }
                    if (optionD < 0) {
                        optionD = 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Continue/new choice for kinds 0, 1 and 2. baseId plus selection gives the action: even ids
     * (18, 20, 22) start a new game and clear that kind's flags and totals; odd ids continue from
     * the saved level and stage.
     */
    private void handleCourse(int baseId) {
        setSoftKeys(70, 72);
        if (keyPressed(KEY_BACK)) {
            setScreen(0);
            selection = savedSelection;
            return;
        }
        if (keyPressed(KEY_SELECT)) {
            switch (baseId + selection) {
                case 18:
                    completedA = 0;
                    for (int i = 0; i < savedDamageA.length; i++) {
                        savedDamageA[i] = 0;
                    }
                    for (int i = 0; i < 8; i++) {
                        totalTimes[0][i] = 0L;
                    }
                    hasSavedA = false;
                    flagSecond = false;
                    flagFirst = true;
                    levelIndex = 0;
                    stageIndex = 0;
                    lastKind = 0;
                    setScreen(51);
                    break;
                case 19:
                    flagSecond = false;
                    flagFirst = true;
                    levelIndex = savedLevelA;
                    stageIndex = savedStageA;
                    lastKind = 0;
                    // A continued game whose completed flag is 1 goes straight to the race with
                    // its saved damage. Otherwise it opens the service screen with that damage
                    // loaded, so repairs can be bought.
                    if (completedA == 1) {
                        GameCanvas.gameState = 4;
                        GameCanvas.loadStage = 1;
                        System.arraycopy(savedDamageA, 0, RaceScreen.damage, 0, 5);
                        break;
                    }
                    setScreen(55);
                    selection = 0;
                    System.arraycopy(savedDamageA, 0, RaceScreen.damage, 0, 5);
                    break;
                case 20:
                    completedB = 0;
                    for (int i = 0; i < savedDamageB.length; i++) {
                        savedDamageB[i] = 0;
                    }
                    for (int i = 0; i < 8; i++) {
                        totalTimes[1][i] = 0L;
                        championshipPoints[0][i] = 0L;
                    }
                    hasSavedB = false;
                    flagSecond = false;
                    flagFirst = false;
                    levelIndex = 0;
                    stageIndex = 0;
                    lastKind = 1;
                    setScreen(51);
                    break;
                case 21:
                    flagSecond = false;
                    flagFirst = false;
                    levelIndex = savedLevelB;
                    stageIndex = savedStageB;
                    lastKind = 1;
                    if (completedB == 1) {
                        GameCanvas.gameState = 4;
                        GameCanvas.loadStage = 1;
                        System.arraycopy(savedDamageB, 0, RaceScreen.damage, 0, 5);
                        break;
                    }
                    selection = 0;
                    System.arraycopy(savedDamageB, 0, RaceScreen.damage, 0, 5);
                    setScreen(55);
                    break;
                case 22:
                    completedC = 0;
                    for (int i = 0; i < 8; i++) {
                        totalTimes[2][i] = 0L;
                        championshipPoints[1][i] = 0L;
                    }
                    hasSavedC = false;
                    flagSecond = false;
                    flagFirst = true;
                    levelIndex = 0;
                    stageIndex = 0;
                    playerIndex = 0;
                    lastKind = 2;
                    // Kind 2 goes to the player count before the rally screen; screenId is set
                    // without setScreen.
                    screenId = 48;
                    break;
                case 23:
                    flagSecond = false;
                    flagFirst = true;
                    levelIndex = savedLevelC;
                    stageIndex = savedStageC;
                    lastKind = 2;
                    if (completedC == 1) {
                        GameCanvas.gameState = 4;
                        GameCanvas.loadStage = 1;
                        for (int i = 0; i < playerCount; i++) {
                            System.arraycopy(savedDamageC[playerIndex], 0, RaceScreen.damage, 0, 5);
                        }
                        break;
                    }
                    setScreen(55);
                    selection = 0;
                    for (int i = 0; i < playerCount; i++) {
                        System.arraycopy(savedDamageC[playerIndex], 0, RaceScreen.damage, 0, 5);
                    }
                    break;
                default:
                    break;
            }
        }
        // Navigation runs after the select branch, so a select acts on the row highlighted before
        // this frame's up or down.
        if (keyPressed(KEY_DOWN)) {
            selection++;
        }
        if (keyPressed(KEY_UP)) {
            selection--;
        }
        if (selection < 0) {
            selection = 1;
        }
        if (selection > 1) {
            selection = 0;
        }
        tickerText = strings[202 + selection];
    }

    /**
     * needsRedraw is forced on every frame because the map animation changes with each paint. In
     * kind 2, back returns to the player count instead of the main menu.
     */
    private void handleRallySelect(boolean changeable) {
        needsRedraw = true;
        setSoftKeys(70, 77);
        if (keyPressed(KEY_BACK)) {
            if (lastKind == 2) {
                screenId = 48;
                return;
            }
            setScreen(0);
            selection = savedSelection;
            return;
        }
        if (keyPressed(KEY_SELECT)) {
            setScreen(53);
        }
        // Changing the level resets the stage and restarts the map animation; the level wraps over
        // 0 to 3.
        if (changeable) {
            if (keyPressed(KEY_RIGHT)) {
                levelIndex++;
                stageIndex = 0;
                drawnPoints = 0;
                segmentIdx = 0;
            }
            if (keyPressed(KEY_LEFT)) {
                levelIndex--;
                stageIndex = 0;
                drawnPoints = 0;
                segmentIdx = 0;
            }
            if (levelIndex < 0) {
                levelIndex = 3;
            }
            if (levelIndex > 3) {
                levelIndex = 0;
            }
        }
        // Ticker lines per level are strings 211 to 214.
        tickerText = strings[211 + levelIndex];
    }

    /**
     * Runs every frame: back, select to the setup screen, a stage change when changeable, then the
     * stage's conditions are rolled or reloaded.
     */
    private void handleStageSelect(boolean changeable) {
        needsRedraw = true;
        setSoftKeys(73, 77);
        if (keyPressed(KEY_BACK)) {
            // For kinds 0 to 2 past the first stage, back returns to the service screen. Any other
            // kind, or stage 0, returns to the rally screen.
            if (lastKind != 0 && lastKind != 1 && lastKind != 2 || stageIndex <= 0) {
                setScreen(51);
            } else {
                setScreen(55);
                drawnPoints = 0;
                segmentIdx = 0;
            }
        }
        if (keyPressed(KEY_SELECT)) {
            setScreen(17);
            selection = 0;
            segmentIdx = 0;
        }
        if (changeable) {
            if (keyPressed(KEY_RIGHT)) {
                stageIndex++;
                tick = 0;
            }
            if (keyPressed(KEY_LEFT)) {
                stageIndex--;
                tick = 0;
            }
            // The stage wraps over 0 to the level's stage count minus 1, from levelMetrics: with 8
            // stages, 0 minus one becomes 7.
            if (stageIndex < 0) {
                stageIndex = (byte) (levelMetrics[levelIndex * 2] - 1);
            }
            if (stageIndex > levelMetrics[levelIndex * 2] - 1) {
                stageIndex = 0;
            }
        }
        // stage conditions are rolled once and then kept per stage
        if (!conditionsRolled[levelIndex * 8 + stageIndex]) {
            // rankB starts from the table and rankA is drawn at random. The rules below then
            // adjust them in this order, and a later rule can overrule an earlier one.
            rankB = baseRankB[levelIndex][stageIndex];
            rankA = (byte) GameCanvas.randomInt(4);
            // A 1 or a 2 is drawn once more, and the second draw stands.
            if (rankA == 1 || rankA == 2) {
                rankA = (byte) GameCanvas.randomInt(4);
            }
            // rankA 3 survives only with rankB 3. With rankB 3 a 2 turns into 3; with any other
            // rankB a 3 is redrawn until it is not 3.
            if (rankB == 3 && rankA == 2) {
                rankA = 3;
            }
            if (rankB != 3 && rankA == 3) {
                do {
                    rankA = (byte) GameCanvas.randomInt(4);
                } while (rankA == 3);
            }
            // rankB 5 forces rankA to 0, and rankB 0 with rankA 2 raises rankB to 1. Example:
            // level 0, stage 1 has base rankB 2, so a rankA of 3 there is redrawn.
            if (rankB == 5) {
                rankA = 0;
            }
            if (rankB == 0 && rankA == 2) {
                rankB = 1;
            }
            // The first stage of the first level always gets 0 for both values.
            if (stageIndex == 0 && levelIndex == 0) {
                rankB = 0;
                stageRankB[levelIndex * 8 + stageIndex] = 0;
                rankA = 0;
                stageRankA[levelIndex * 8 + stageIndex] = 0;
            } else {
                stageRankB[levelIndex * 8 + stageIndex] = rankB;
                stageRankA[levelIndex * 8 + stageIndex] = rankA;
            }
            conditionsRolled[levelIndex * 8 + stageIndex] = true;
        } else {
            // Already rolled: the stored values are restored, so the conditions stay fixed while
            // the screen is shown. setScreen(53) clears the flag so the next visit rolls again.
            rankA = stageRankA[levelIndex * 8 + stageIndex];
            rankB = stageRankB[levelIndex * 8 + stageIndex];
        }
        // One ticker line per level and stage, from strings[165] onward.
        tickerText = strings[165 + levelIndex * 8 + stageIndex];
    }

    /**
     * Up and down wrap over the four rows, and a toggle key chooses or drops the repair on the
     * highlighted row.
     */
    private void handleService() {
        setSoftKeys(73, 77);
        if (keyPressed(KEY_BACK)) {
            setScreen(0);
        }
        if (keyPressed(0x88020 ^ 0x80020)) {
            setScreen(53);
        }
        if (keyPressed(KEY_UP)) {
            selection--;
        }
        if (keyPressed(KEY_DOWN)) {
            selection++;
        }
        if (selection < 0) {
            selection = routeItems.length - 1;
        }
        if (selection > routeItems.length - 1) {
            selection = 0;
        }
        if (keyPressed(524320)) {
            // A row whose cost rounds to zero cannot be toggled. RaceScreen.damage is a 16.16
            // fraction of the budget, so a value of 32768 costs half of 1200000, which is 600000.
            if (budget * RaceScreen.damage[selection] / 65536L == 0L) {
                return;
            }
            // The total is rebuilt from every chosen row after the flip, so it always matches the
            // flags. Example: damages 32768 and 40000 on rows 0 and 1 cost 600000 and 732421;
            // choosing both gives 1332421, above 1200000, so the second choice is undone and
            // 600000 remains.
            totalCost = 0L;
            routeChosen[selection] = !routeChosen[selection];
            for (int i = 0; i < routeItems.length; i++) {
                if (routeChosen[i]) {
                    totalCost += budget * RaceScreen.damage[i] / 65536L;
                }
            }
            // undo the choice if it exceeds the budget
            if (budget < totalCost) {
                routeChosen[selection] = !routeChosen[selection];
                totalCost -= budget * RaceScreen.damage[selection] / 65536L;
            }
        }
        tickerText = strings[201];
    }

    /**
     * Select starts a race, back returns to the saved main-menu row, and up and down scroll the
     * text.
     */
    private void handleGhostPrompt() {
        setSoftKeys(69, 68);
        if (keyPressed(KEY_BACK)) {
            setScreen(0);
            selection = savedSelection;
            return;
        }
        if (keyPressed(KEY_SELECT)) {
            GameCanvas.gameState = 4;
            GameCanvas.loadStage = 1;
        }
        scrollText(bottomY - topY - headerHeight, rowHeight);
    }

    /** Stores the result of the finished race and prepares the record screens. */
    public static void finishRace() {
        // lastStage compares with the length of the level's distances row, so stage index 7 is the
        // last. lastPlayer is true for the final human of a multiplayer round.
        boolean lastStage = distances[levelIndex].length - 1 == stageIndex;
        boolean lastPlayer = playerIndex == playerCount - 1;
        // For every kind but 2, slot 0 gets the player's time, slots 1 to 7 get computer times,
        // and the race result screen 60 follows.
        if (lastKind != 2) {
            raceTimes[0] = RaceScreen.elapsedTime;
            for (int i = 1; i < 8; i++) {
                // A computer time is the stage's par plus a random spread that widens with the
                // slot, minus 3000 ms per difficulty step: level 0, stage 0 (par 85000) in slot 3
                // with difficulty 1 gives 85000 + randomInt(15000) - 3000.
                raceTimes[i] = parTimes[levelIndex][stageIndex] + GameCanvas.randomInt(5000 * i) - 3000 * difficulty;
            }
            screenId = 60;
            selection = 0;
        }
        // Kinds 0 and 1 copy the damage, add the times to their totals, advance the stage and save
        // the position.
        switch (lastKind) {
            case 0:
                System.arraycopy(RaceScreen.damage, 0, savedDamageA, 0, 5);
                for (int i = 0; i < 8; i++) {
                    totalTimes[lastKind][i] += raceTimes[i];
                }
                if (lastStage) {
                    stageIndex = 0;
                } else {
                    stageIndex++;
                }
                savedLevelA = levelIndex;
                savedStageA = stageIndex;
                // After the last stage of kind 0 the stage wraps to 0 and the save is dropped;
                // handleRecords reads stage 0 as the end of the game.
                hasSavedA = !lastStage;
                completedA = 0;
                break;
            case 1:
                System.arraycopy(RaceScreen.damage, 0, savedDamageB, 0, 5);
                for (int i = 0; i < 8; i++) {
                    totalTimes[lastKind][i] += raceTimes[i];
                }
                if (lastStage) {
                    stageIndex = 0;
                    // Kind 1 moves to the next level after the last stage. The save stays valid
                    // while levelIndex is below 4, the number of rows in distances.
                    levelIndex++;
                } else {
                    stageIndex++;
                }
                savedLevelB = levelIndex;
                savedStageB = stageIndex;
                hasSavedB = levelIndex < distances.length;
                completedB = 0;
                break;
            case 2:
                // Kind 2 stores each player's time in that player's slot and shows screen 59.
                // Computer times, totals and the stage advance wait for the last player of the
                // round.
                System.arraycopy(RaceScreen.damage, 0, savedDamageC[playerIndex], 0, 5);
                screenId = 59;
                selection = 0;
                raceTimes[playerIndex] = RaceScreen.elapsedTime;
                if (lastPlayer) {
                    for (int slot = playerCount; slot < 8; slot++) {
                        raceTimes[slot] = parTimes[levelIndex][stageIndex] + GameCanvas.randomInt(5000 * slot) - 3000 * difficulty;
                    }
                    for (int i = 0; i < 8; i++) {
                        totalTimes[lastKind][i] += raceTimes[i];
                    }
                    if (lastStage) {
                        stageIndex = 0;
                    } else {
                        stageIndex++;
                    }
                    GameCanvas.instance.menuScreen.buildRanking(raceTimes, true);
                }
                savedLevelC = levelIndex;
                savedStageC = stageIndex;
                // The save is dropped only after the last player finishes the last stage.
                hasSavedC = !(lastStage && lastPlayer);
                completedC = 0;
                // routeChosen is cleared below for every player, so the next player's service
                // starts with no repairs chosen.
                break;
            case 3:
                for (int i = 0; i < 5; i++) {
                    RaceScreen.damage[i] = 0;
                }
                break;
            default:
                break;
        }
        // Clears the four service choices before the next visit to the service screen.
        for (int i = 0; i < 4; i++) {
            routeChosen[i] = false;
        }
        // The race ranking is rebuilt for every kind, so screen 60 shows this stage's result
        // sorted by time.
        GameCanvas.instance.menuScreen.buildRanking(raceTimes, true);
        // Control returns to GameCanvas, with loadStage 2 where starting a race uses 1.
        GameCanvas.gameState = 4;
        GameCanvas.loadStage = 2;
    }

    /**
     * Back and select lead to different screens per kind. finishRace has already advanced the
     * stage, so stageIndex 0 here means a set of stages has just ended.
     */
    private void handleRecords(int id) {
        setSoftKeys(73, 77);
        if (keyPressed(KEY_BACK)) {
            // Back from the race result saves the current position for the running kind and
            // returns to the saved main-menu row.
            if (id == 60) {
                setScreen(0);
                switch (lastKind) {
                    case 0:
                        savedLevelA = levelIndex;
                        savedStageA = stageIndex;
                        break;
                    case 1:
                        savedLevelB = levelIndex;
                        savedStageB = stageIndex;
                        break;
                    case 2:
                        savedLevelC = levelIndex;
                        savedStageC = stageIndex;
                        break;
                    default:
                        break;
                }
                selection = savedSelection;
                return;
            }
            // Back from the overall standings returns to the race result, rebuilt from raceTimes.
            if (id == 62) {
                buildRanking(raceTimes, true);
                screenId = 60;
                return;
            }
            if (id == 59) {
                setScreen(0);
                selection = savedSelection;
            }
            return;
        }
        if (keyPressed(KEY_SELECT)) {
            // firstStage is true right after the last stage of a level. allDone also needs
            // levelIndex equal to 4, which finishRace produces by advancing the level in kind 1:
            // finishing stage 7 of level 3 leaves stageIndex 0 and levelIndex 4.
            boolean firstStage = 0 == stageIndex;
            boolean allDone = firstStage && distances.length == levelIndex;
            boolean lastPlayer = playerIndex == playerCount - 1;
            scrollOffset = 0;
            switch (lastKind) {
                case 0:
                    // Kind 0: the result leads to the overall standings, final (61) after the last
                    // stage or interim (62) otherwise. Interim leads to the service screen; final
                    // leads back to the menu.
                    if (id == 60) {
                        buildRanking(totalTimes[0], true);
                        if (firstStage) {
                            screenId = 61;
                            hasSavedA = false;
                        } else {
                            screenId = 62;
                        }
                    }
                    if (id == 62) {
                        screenId = 55;
                        System.arraycopy(savedDamageA, 0, RaceScreen.damage, 0, 5);
                    }
                    if (id == 61) {
                        setScreen(0);
                        selection = savedSelection;
                        return;
                    }
                    break;
                case 1:
                    if (id == 60) {
                        buildRanking(totalTimes[1], true);
                        if (firstStage) {
                            screenId = 61;
                        } else {
                            screenId = 62;
                        }
                    }
                    // Kind 1: after a level ends, points are awarded from the level's totals and
                    // shown as final standings (63) after the last level, or as interim points
                    // (64) otherwise. Mid-level, the standings lead to the service screen.
                    if (id == 62 || id == 61) {
                        if (firstStage && allDone) {
                            awardPoints(totalTimes[1]);
                            buildRanking(championshipPoints[0], false);
                            screenId = 63;
                            hasSavedB = false;
                        } else if (firstStage) {
                            awardPoints(totalTimes[1]);
                            buildRanking(championshipPoints[0], false);
                            screenId = 64;
                        } else {
                            screenId = 55;
                            System.arraycopy(savedDamageB, 0, RaceScreen.damage, 0, 5);
                        }
                    }
                    // From interim points, the rally screen opens on the next level, which
                    // finishRace has already set.
                    if (id == 64) {
                        setScreen(51);
                    }
                    // Final points lead to the podium with the player's place.
                    if (id == 63) {
                        setScreen(43);
                        rank = 0;
                        for (int i = 1; i < 8; i++) {
                            // rank counts how many computer entries have more points than slot 0.
                            // This is read as the player's place, and drawPodium shows a picture
                            // only for the first three places.
                            if (championshipPoints[0][0] < championshipPoints[0][i]) {
                                rank++;
                            }
                        }
                    }
                    break;
                case 2:
                    // Kind 2: from a player's own result, the last player moves on to the race
                    // table; any other player hands over to the next.
                    if (id == 59) {
                        if (lastPlayer) {
                            screenId = 60;
                        } else {
                            // A player in the middle of a stage set moves on either to the setup
                            // screen at the first stage, with an undamaged car, or to the shop with
                            // their own damage. playerIndex is advanced first in both cases.
                            playerIndex++;
                            if (stageIndex == 0) {
                                setScreen(17);
                                selection = 0;
                                for (int i = 0; i < 5; i++) {
                                    RaceScreen.damage[i] = 0;
                                }
                            } else {
                                screenId = 55;
                                System.arraycopy(savedDamageC[playerIndex], 0, RaceScreen.damage, 0, 5);
                            }
                        }
                    }
                    if (id == 60) {
                        buildRanking(totalTimes[2], true);
                        System.out.println("lastStage " + firstStage);
                        // After the last stage the final table (61) follows and the save is
                        // dropped. Otherwise the interim table (62) follows, with playerIndex
                        // reset to 0 so the next service visit starts with the first player's
                        // damage.
                        if (firstStage) {
                            screenId = 61;
                            hasSavedC = false;
                        } else {
                            screenId = 62;
                            playerIndex = 0;
                            hasSavedC = true;
                        }
                    }
                    if (id == 62) {
                        screenId = 55;
                        System.arraycopy(savedDamageC[playerIndex], 0, RaceScreen.damage, 0, 5);
                    }
                    if (id == 61) {
                        setScreen(0);
                        selection = savedSelection;
                        return;
                    }
                    break;
                case 3:
                    // Kind 3: if the race recorded a ghost, the prompt text is wrapped and screen
                    // 65 opens; otherwise back to the main menu.
                    if (RaceScreen.ghostRecorded) {
                        helpLines = GameCanvas.fontRenderer.splitText(strings[66], 240 - 2 * margin, " ,.;", '\\');
                        System.out.println("ajung");
                        screenId = 65;
                        break;
                    }
                    setScreen(0);
                    selection = savedSelection;
                    break;
                default:
                    break;
            }
        }
        // Reached only when no branch above returned.
        tickerText = "";
    }

    /**
     * Only back is handled; it returns to the saved main-menu row.
     */
    private void handlePodium() {
        setSoftKeys(70, 0);
        if (keyPressed(KEY_BACK)) {
            setScreen(0);
            selection = savedSelection;
        }
    }

    /**
     * Rows wrap, the ticker shows the string after the row's id, and select flips the row's value
     * or opens the name editor.
     */
    private void handleOptions() {
        setSoftKeys(70, 71);
        if (keyPressed(KEY_BACK)) {
            setScreen(0);
            selection = savedSelection;
            return;
        }
        if (keyPressed(KEY_DOWN)) {
            selection++;
        }
        if (keyPressed(KEY_UP)) {
            selection--;
        }
        if (selection < 0) {
            selection = settings.length - 1;
        }
        if (selection > settings.length - 1) {
            selection = 0;
        }
        tickerText = strings[settings[selection] + 1];
        if (keyPressed(KEY_SELECT)) {
            switch (settings[selection]) {
                case 24:
                    // soundOption is flipped after this branch, so the branch reads the old value.
                    // A 1 means sound is being turned off; otherwise sound is enabled and
                    // playSound(0, true) is called.
                    if (soundOption == 1) {
                        SoundManager.stop();
                        SoundManager.setEnabled(false);
                    } else {
                        SoundManager.ready = true;
                        SoundManager.setEnabled(true);
                        SoundManager.playSound(0, true);
                    }
                    soundOption = soundOption == 0 ? 1 : 0;
                    break;
                case 26:
                    vibrationOption = vibrationOption == 0 ? 1 : 0;
                    break;
                case 28:
                    difficulty = difficulty == 0 ? 1 : 0;
                    break;
                case 30:
                    // Name editing starts with an empty text box. update and paint then route
                    // everything through it until the edit is confirmed.
                    editingName = true;
                    textBox.text = "";
                    textBox.activeGroup = -1;
                    break;
                case 39:
                    unitsOption = unitsOption == 0 ? 1 : 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A confirm key ends editing and, on the options screen, stores the text as the first player's
     * label. textBox.update runs every frame, including the confirming one.
     */
    private void handleNameInput() {
        setSoftKeys(75, 74);
        if (keyPressed(0x88020 ^ 0x20)) {
            editingName = false;
            if (screenId == 9) {
                playerLabels[0] = textBox.text;
            }
        }
        textBox.update(1500L, 1064960, 10);
        tickerText = strings[204];
        // Called last, after this frame's keys have been read by both the confirm test and the
        // text box.
        GameCanvas.clearKeyEdges();
    }

    /**
     * Back returns to the saved main-menu row; up and down scroll the about text.
     */
    private void handleAbout() {
        tickerText = "";
        setSoftKeys(70, 0);
        if (keyPressed(KEY_BACK)) {
            setScreen(0);
            selection = savedSelection;
            return;
        }
        scrollText(bottomY - topY - headerHeight, rowHeight);
    }

    /**
     * Back returns to the saved main-menu row; up and down scroll the instructions.
     */
    private void handleInstructions() {
        setSoftKeys(70, 0);
        if (keyPressed(KEY_BACK)) {
            setScreen(0);
            selection = savedSelection;
            return;
        }
        scrollText(bottomY - topY - headerHeight, rowHeight);
    }

    /**
     * Select sets gameState 0 and stops and disables sound; back returns to the saved main-menu
     * row.
     */
    private void handleQuit() {
        setSoftKeys(69, 68);
        if (keyPressed(KEY_SELECT)) {
            GameCanvas.gameState = 0;
            SoundManager.stop();
            SoundManager.setEnabled(false);
        }
        if (keyPressed(KEY_BACK)) {
            setScreen(0);
            selection = savedSelection;
            return;
        }
        tickerText = "";
    }

    /** Draws two pulsing arrow heads pointing outwards. */
    private void drawArrows(Graphics g, int leftX, int leftY, int rightX, int rightY) {
        // arrowShift steps from 5 down to 0 and back, reversing at each end: 5, 4, ..., 0, 1, ...,
        // 5.
        arrowShift += arrowStep;
        if (arrowShift == 0 || arrowShift == 5) {
            arrowStep *= -1;
        }
        // Six vertical lines of growing length form each head. The left head has its tip at leftX
        // - arrowShift and widens to the right; the right head is mirrored with its tip at rightX
        // + arrowShift, so both heads pulse outward.
        for (int i = 0; i < 6; i++) {
            g.drawLine(leftX + i - arrowShift, leftY - i, leftX + i - arrowShift, leftY + i);
            g.drawLine(rightX + (i - 5) + arrowShift, rightY - (i - 5), rightX + (i - 5) + arrowShift, rightY + (i - 5));
        }
    }

    /** Reads the route shapes: per route a little-endian point count, then all x, then all y. */
    public final void loadRoutes(InputStream stream) {
        // Room for 40 routes; the screens read indices up to 31.
        routeXs = new byte[40][];
        routeYs = new byte[40][];
        int index = 0;
        try {
            int first = stream.read();
            // The count is a 32-bit little-endian integer: bytes 16, 0, 0, 0 give 16 points. Each
            // route then has count x bytes followed by count y bytes.
            int count = first + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
            // The loop ends when the first byte of the next count is the end of the stream (-1).
            while (first != -1) {
                routeXs[index] = new byte[count];
                routeYs[index] = new byte[count];
                for (int i = 0; i < count; i++) {
                    routeXs[index][i] = (byte) stream.read();
                }
                for (int i = 0; i < count; i++) {
                    routeYs[index][i] = (byte) stream.read();
                }
                index++;
                first = stream.read();
                count = first + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
            }
            stream.close();
        } catch (Exception e) {
            // loading stops at the first read error
        }
    }

    /** Reads the level maps in the same layout as the routes. */
    public final void loadLevelMaps(InputStream stream) {
        // Same format and end condition as loadRoutes, stored into segmentsX and segmentsY.
        segmentsX = new byte[40][];
        segmentsY = new byte[40][];
        int index = 0;
        try {
            int first = stream.read();
            int count = first + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
            while (first != -1) {
                segmentsX[index] = new byte[count];
                segmentsY[index] = new byte[count];
                for (int i = 0; i < count; i++) {
                    segmentsX[index][i] = (byte) stream.read();
                }
                for (int i = 0; i < count; i++) {
                    segmentsY[index][i] = (byte) stream.read();
                }
                index++;
                first = stream.read();
                count = first + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
            }
            stream.close();
        } catch (Exception e) {
            // loading stops at the first read error
        }
    }

    /**
     * Tests a mask against this frame's pressed keys and, on a match, also asks for a redraw, so
     * handlers need not set needsRedraw themselves. Nothing is consumed: testing the same mask
     * twice in one frame gives the same answer.
     */
    private static boolean keyPressed(int mask) {
        if ((GameCanvas.keysPressed & mask) != 0) {
            needsRedraw = true;
            return true;
        }
        return false;
    }

    /**
     * Cursor image at a fixed x of 3. Anchor 20 is TOP | LEFT in MIDP Graphics.
     */
    private static void drawCursor(Graphics g, int y) {
        g.drawImage(cursorImage, 3, y, 20);
    }

    private static void drawHeader(Graphics g) {
        g.drawImage(headerImage, 0, headerHeight, 0);
        g.setColor(0x043573);
        g.fillRect(0, 0, 240, headerHeight);
        String title = strings[screenId];
        // The title is the string indexed by screenId, with two overrides: screen 53 in kinds 0
        // and 1 uses strings[54], and screen 51 in kind 1 uses strings[52].
        if (screenId == 53 && (lastKind == 0 || lastKind == 1)) {
            title = strings[54];
        }
        if (screenId == 51 && lastKind == 1) {
            title = strings[52];
        }
        GameCanvas.fontRenderer.drawText(g, title, margin, headerHeight - 2, 4);
    }

    /**
     * Ticker band between bottomY and the soft-key bar, refilled every frame, with its text
     * wrapped to 238 pixels.
     */
    private static void drawFooter(Graphics g) {
        g.setColor(0x8ea0b4);
        g.fillRect(0, bottomY, 240, footerHeight);
        String[] lines = GameCanvas.tickerFont.splitText(tickerText, 238, " ,.", '^');
        int offset = footerHeight / 3;
        GameCanvas.tickerFont.drawLines(g, lines, 1, bottomY + offset, 10, 238);
    }

    /**
     * Draws a row's text at its animated slot, centred vertically in the row.
     */
    private void drawItem(Graphics g, String text, int index) {
        GameCanvas.fontRenderer.drawText(g, text, slotX[index], slotY[index] + (rowHeight - GameCanvas.fontRenderer.lineHeight) / 2, 0);
    }

    /**
     * Filled panel with a one-pixel border drawn inside its width and height.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x043573);
        g.fillRect(x, y, width, height);
        g.setColor(0x177dff);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** Draws helpLines in a panel, with a scroll bar when they do not fit. */
    private void drawTextPanel(Graphics g, int x, int y, int width, int height, int lineHeight, int anchor) {
        // The panel is centred between the title bar and bottomY. Callers pass height = bottomY -
        // topY - headerHeight, so top comes out as headerHeight + topY / 2, i.e. 20 + 17 = 37.
        int lineCount = helpLines.length;
        int visibleLines = height / lineHeight;
        int top = headerHeight + (bottomY - headerHeight - height >> 1);
        // When the text is longer than the panel, x moves 3 pixels left and a scroll bar is drawn
        // at the right edge. thumbStep is the thumb step in 8.8 fixed point: height 240 with 25
        // lines and 20 visible gives (240 << 8) / 6 = 10240, a 40-pixel step, so at scrollOffset 2
        // the thumb starts 80 pixels down and is 39 high.
        if (visibleLines < lineCount) {
            x -= 3;
            int thumbStep = (height << 8) / (lineCount - visibleLines + 1);
            g.setColor(0);
            g.drawRect(x + width, top, 5, height - 1);
            g.setColor(0xffffff);
            g.fillRect(x + width + 1, top + (thumbStep * scrollOffset >> 8) + 1, 4, (thumbStep >> 8) - 1);
        }
        drawPanel(g, x, top, width, height);
        int textX;
        if (anchor == 1) {
            textX = x + width / 2;
        } else {
            textX = x;
        }
        // Text shorter than the panel is centred vertically. Text with exactly as many lines as
        // fit goes to the scrolling loop below, starting from scrollOffset.
        if (visibleLines > lineCount) {
            int padding = height - lineCount * lineHeight >> 1;
            for (int i = 0; i < lineCount; i++) {
                GameCanvas.fontRenderer.drawText(g, helpLines[i], textX, top + padding + i * rowHeight + 2, anchor);
            }
            return;
        }
        // Draws visibleLines lines from scrollOffset. scrollText keeps scrollOffset + visibleLines
        // within lineCount, so the index stays inside helpLines.
        for (int i = 0; i < visibleLines; i++) {
            GameCanvas.fontRenderer.drawText(g, helpLines[i + scrollOffset], textX + 2, top + (height - visibleLines * lineHeight >> 1) + i * rowHeight + 2, anchor > 10 ? anchor - 4 : anchor);
        }
    }

    /**
     * Steps are undone at the limits rather than clamped first. For text that fits, a down press
     * makes the offset 1 and the range test takes it back to 0; with no key, the range test can
     * bring it to -1 and the last test back to 0.
     */
    private void scrollText(int height, int lineHeight) {
        int lineCount = helpLines.length;
        int visibleLines = height / lineHeight;
        if (keyPressed(KEY_DOWN)) {
            scrollOffset++;
        }
        if (keyPressed(KEY_UP)) {
            scrollOffset--;
        }
        if (scrollOffset + visibleLines > lineCount) {
            scrollOffset--;
        }
        if (scrollOffset < 0) {
            scrollOffset++;
        }
        tickerText = "";
    }

    /**
     * Parameters are the right label first, then the left. The bar is marked dirty only when a
     * label changes, so handlers can call this every frame.
     */
    public static void setSoftKeys(int rightLabel, int leftLabel) {
        if (leftSoftLabel == leftLabel && rightSoftLabel == rightLabel) {
            return;
        }
        leftSoftLabel = leftLabel;
        rightSoftLabel = rightLabel;
        footerDirty = true;
    }

    /**
     * Draws the footer image at the bottom of the 297-pixel area, the left label at x 2 and the
     * right label aligned to x 238. A label id of 0 leaves that side blank.
     */
    public static void drawViewport(Graphics g) {
        if (footerDirty) {
            g.drawImage(footerImage, 0, 297 - footerImage.getHeight(), 0);
            if (leftSoftLabel != 0) {
                GameCanvas.fontRenderer.drawText(g, strings[leftSoftLabel], 2, 295, 4);
            }
            if (rightSoftLabel != 0) {
                GameCanvas.fontRenderer.drawText(g, strings[rightSoftLabel], 238, 295, 6);
            }
            footerDirty = false;
        }
    }

    /** Formats milliseconds as [h:]mm:ss[:mmm]. */
    public static String formatTime(long time, boolean withHours, boolean withMillis) {
        String text = "";
        // Minutes and seconds are zero-padded to two digits, milliseconds to three, and hours are
        // added only with withHours: 85000 with milliseconds gives "01:25:000".
        long hours = time / 60000L / 60L;
        if (withHours) {
            text = text + hours + ":";
        }
        // Minutes wrap at 60, so without withHours an hour or more drops out: 3725000 prints as
        // "02:05".
        long minutes = time / 60000L % 60L;
        if (minutes < 10L) {
            text = text + "0";
        }
        text = text + minutes + ":";
        long seconds = time / 1000L % 60L;
        if (seconds < 10L) {
            text = text + "0";
        }
        text = text + seconds;
        if (withMillis) {
            text = text + ":";
            long millis = time % 1000L;
            if (millis < 10L) {
                text = text + "00";
            } else if (millis < 100L) {
                text = text + "0";
            }
            text = text + millis;
        }
        return text;
    }

    /** Fills and sorts the ranking; human players first, then the computer drivers. */
    private void buildRanking(long[] times, boolean ascending) {
        // Only kind 2 ranks several humans; their names come from playerLabels.
        int humans = playerCount;
        if (lastKind != 2) {
            humans = 1;
        }
        // In single-player modes, one human is ranked. playerCount keeps the multiplayer game's
        // number of players.
        for (int i = 0; i < humans; i++) {
            rankingTimes[i] = times[i];
            rankingNames[i] = playerLabels[i];
        }
        for (int slot = humans; slot < 8; slot++) {
            rankingTimes[slot] = times[slot];
            // Computer names fill the remaining slots in order, so playerNames needs at least 8 -
            // humans entries. It holds 7.
            rankingNames[slot] = playerNames[slot - humans];
        }
        // Exchange sort over every pair of the copied values, so the caller's array stays in slot
        // order. With ascending, a pair is swapped when the earlier value is larger, so {90, 80}
        // becomes {80, 90}. Without it, a pair is swapped whenever the earlier value is not
        // larger, equal ones included, which gives descending order.
        for (int i = 0; i < 7; i++) {
            for (int j = i + 1; j < 8; j++) {
                if (!(rankingTimes[i] > rankingTimes[j] ^ ascending)) {
                    long time = rankingTimes[j];
                    rankingTimes[j] = rankingTimes[i];
                    rankingTimes[i] = time;
                    String name = rankingNames[j];
                    rankingNames[j] = rankingNames[i];
                    rankingNames[i] = name;
                }
            }
        }
    }

    /** Adds championship points by total time; the given times are overwritten. */
    private static void awardPoints(long[] times) {
        // Each round finds the largest remaining total (the slowest entrant), marks it -1 and
        // gives it points from the back of the table. After eight rounds the slowest has points[7]
        // = 0 and the fastest points[0] = 10. The totals must be non-negative for each slot to be
        // picked exactly once.
        int[] points = {10, 8, 6, 4, 2, 1, 0, 0};
        int slowest = 0;
        for (int place = 0; place < 8; place++) {
            long max = -1L;
            for (int j = 0; j < 8; j++) {
                if (max < times[j]) {
                    max = times[j];
                    slowest = j;
                }
            }
            times[slowest] = -1L;
            // Points go to row 0, the kind 1 row.
            championshipPoints[0][slowest] += points[points.length - place - 1];
        }
    }

    /** Moves every slot toward its target by at most step pixels. */
    private void animateTransition(int step) {
        // Moves each slot coordinate toward its target by step, landing exactly on the target when
        // closer than that. From 260 toward 10 with step 7 it takes 35 full steps to 15, then one
        // clamped step to 10.
        if (!animating) {
            return;
        }
        // needsRedraw is set on every animated frame, so the menu keeps repainting until the slide
        // finishes.
        needsRedraw = true;
        boolean done = true;
        for (int i = 0; i < listSize; i++) {
            if (slotX[i] != targetX[i]) {
                if (slotX[i] < targetX[i]) {
                    if (slotX[i] + step < targetX[i]) {
                        slotX[i] += step;
                    } else {
                        slotX[i] = targetX[i];
                    }
                    done = false;
                } else {
                    if (slotX[i] - step > targetX[i]) {
                        slotX[i] -= step;
                    } else {
                        slotX[i] = targetX[i];
                    }
                    done = false;
                }
            }
            if (slotY[i] != targetY[i]) {
                if (slotY[i] < targetY[i]) {
                    if (slotY[i] + step < targetY[i]) {
                        slotY[i] += step;
                    } else {
                        slotY[i] = targetY[i];
                    }
                    done = false;
                } else {
                    if (slotY[i] - step > targetY[i]) {
                        slotY[i] -= step;
                    } else {
                        slotY[i] = targetY[i];
                    }
                    done = false;
                }
            }
        }
        // done stays true only if no coordinate moved in this call, so one further update after
        // the last move ends the animation.
        if (done) {
            animating = false;
        }
    }

    /** Sets the start positions from which the slots slide in. */
    private void initSlots(int id) {
        // Start positions, computed from the targets that setScreen has just written. List rows
        // begin off to the right at targetX[i] * i + 240, so with targetX 10 row 0 starts at 240
        // and row 2 at 260, and later rows arrive later. Screens without a case here start from
        // wherever the slots were left.
        switch (id) {
            case 0:
                for (int i = 0; i < menuItems.length; i++) {
                    slotX[i] = targetX[i] * i + 240;
                    slotY[i] = targetY[i];
                }
                return;
            case 9:
                for (int i = 0; i < settings.length; i++) {
                    slotX[i] = targetX[i] * i + 240;
                    slotY[i] = targetY[i];
                    slotX[i + settings.length] = slotX[i] + 240;
                    slotY[i + settings.length] = targetY[i];
                }
                return;
            case 13:
            case 51:
            case 53:
                // The clip rectangle for screens 13, 51 and 53 starts at x margin, width 220 and
                // height topY, then slides to the target rectangle set by setScreen.
                slotX[0] = margin;
                slotX[1] = 240 - 2 * margin;
                slotY[0] = topY;
                slotY[1] = topY;
                return;
            case 17:
                for (int i = 0; i < optionItems.length; i++) {
                    slotX[i] = targetX[i] * i + 240;
                    slotY[i] = targetY[i];
                    slotX[i + optionItems.length] = slotX[i] + 240;
                    slotY[i + optionItems.length] = targetY[i];
                }
                // The two slots after the option rows hold a clip rectangle. drawCarSetup
                // passes it to setClip as x, y, width and height.
                slotX[2 * optionItems.length] = 120;
                slotY[2 * optionItems.length] = 148;
                slotX[2 * optionItems.length + 1] = 240;
                slotY[2 * optionItems.length + 1] = 297;
                break;
            default:
                break;
        }
    }

    /**
     * Sets screenId, writes the target positions, then lets initSlots compute the start positions
     * from those targets; that order has to be kept.
     */
    public final void setScreen(int id) {
        animating = true;
        screenId = id;
        // Top of the setup rows: four rows above the bottom of the text area, plus half a row. It
        // simplifies to bottomY - headerHeight - 4 * rowHeight + rowHeight / 2.
        int listTop = bottomY - headerHeight - topY + topY - 4 * rowHeight + rowHeight / 2;
        if (id == 53) {
            // Entering screen 53 clears the roll flag, so handleStageSelect draws new conditions for
            // the stage.
            conditionsRolled[levelIndex * 8 + stageIndex] = false;
        }
        // Screens 11, 13, 43, 51 and 53 share a clip rectangle in slots 0 and 1: x 0, y topY,
        // width 240 and height bottomY - headerHeight - topY + 10.
        switch (id) {
            case 0:
                RaceScreen.ghostRecorded = false;
                for (int i = 0; i < menuItems.length; i++) {
                    targetX[i] = margin;
                    targetY[i] = topY + i * rowHeight;
                }
                break;
            case 9:
                for (int i = 0; i < settings.length; i++) {
                    targetX[i] = margin;
                    targetY[i] = topY + i * rowHeight;
                    targetX[i + settings.length] = 230;
                    targetY[i + settings.length] = topY + i * rowHeight;
                }
                break;
            case 11:
            case 13:
            case 43:
            case 51:
            case 53:
                targetX[0] = 0;
                targetX[1] = 240;
                targetY[0] = topY;
                targetY[1] = bottomY - headerHeight - topY + 10;
                break;
            case 17:
                // Every visit to the setup screen starts all three values at 0.
                optionB = 0;
                optionD = 0;
                optionC = 0;
                for (int i = 0; i < optionItems.length; i++) {
                    targetX[i] = margin;
                    targetY[i] = listTop + i * rowHeight;
                    targetX[i + optionItems.length] = 240 - margin;
                    targetY[i + optionItems.length] = listTop + i * rowHeight;
                }
                targetX[2 * optionItems.length] = margin;
                targetX[2 * optionItems.length + 1] = 240 - 2 * margin;
                targetY[2 * optionItems.length] = topY;
                targetY[2 * optionItems.length + 1] = bottomY - headerHeight - topY;
                break;
            default:
                break;
        }
        initSlots(id);
    }

    /**
     * Drops the menu images, then runs the garbage collector six times with 100 ms pauses.
     * iconImages must be non-null when this is called.
     */
    public static void releaseImages() {
        headerImage = null;
        splashImage = null;
        for (int i = 0; i < 3; i++) {
            iconImages[i] = null;
        }
        iconImages = null;
        for (int i = 0; i < 6; i++) {
            try {
                System.gc();
                Thread.sleep(100L);
            } catch (Exception e) {
                System.err.println("error on thread.sleep");
            }
        }
    }

    public static void loadImages() {
        try {
            ResourceLoader.loadLib("/menu.lib");
            headerImage = ResourceLoader.loadImage(0);
            // bottomY is the lower edge of the header image. footerHeight is the space left above
            // the soft-key image: with footer image height F, bottomY + footerHeight = 297 - F,
            // exactly the top of the image that drawViewport draws. footerImage must already be
            // set here, since its height is read.
            bottomY = headerImage.getHeight() + headerHeight;
            footerHeight = 297 - (headerHeight + headerImage.getHeight() + footerImage.getHeight());
            splashImage = ResourceLoader.loadImage(1);
            iconImages = new Image[3];
            iconImages[0] = ResourceLoader.loadImage(2);
            iconImages[1] = ResourceLoader.loadImage(3);
            iconImages[2] = ResourceLoader.loadImage(4);
            ResourceLoader.release();
        } catch (Exception e) {
        }
        // An exception skips the remaining loads without a message; needsRedraw is set either way.
        needsRedraw = true;
    }
}
