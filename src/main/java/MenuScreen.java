/*
 * Runs the game's menu-side screens as one state machine keyed by screenState, from the language
 * and music prompts through the main menu, options, pause dialogs, round result, world map, level
 * view, star shop, achievements and final score. update advances each state's timers and 16.16
 * fixed-point animations, and paint draws the state and then its buttons from buttonLayout and
 * buttonTextIds. Key and pointer handlers move cursorIndex, step selector values or call
 * confirmSelection, which switches state and writes progress, settings and shop data on Game.
 * loadResources loads images, sounds and the level tables; releaseResources drops the images and
 * leaves state 27, which reloads them later.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Static, so it outlives resource reloads. When true, state 6 shows the leave-the-round texts
     * 25 and 68 instead of the quit texts, and its confirm either resets the round or goes back to
     * the pause screen. The second button of the pause screen (state 9) sets it, and the confirm
     * in state 6 clears it again whichever button was chosen.
     */
    private static boolean confirmQuit = false;
    private static boolean quitRequested = false;
    /**
     * Snapshot of language, music state and sound, taken each time the options screen (state 4) is
     * entered from the main menu or a pause menu. changeOption applies music and sound at once
     * while the player browses, so the cancel button (cursor 5) needs these values to put them
     * back.
     */
    private byte savedMusicState;
    private byte savedLanguage;
    private boolean savedSoundOn;
    /**
     * Guards Game.playTrack(5) so the menu track starts once rather than every frame; update sets
     * it when the track starts, and loadResources, releaseResources and the options cancel path
     * clear it so the track can start again.
     */
    boolean musicStarted = false;
    /**
     * Index of the focused entry in buttonLayout[screenState]. paint highlights the button whose
     * index equals it, and almost every state switch in confirmSelection sets it to the entry that
     * should be focused on arrival, because the new state's buttons may be fewer.
     */
    byte cursorIndex = 0;
    /**
     * softKeyPressed and autoConfirm together schedule a delayed confirm. A soft key moves the
     * cursor to the button it stands for and sets both, and paint then calls onKeyPressed(0, 8)
     * once idleTimer passes 500 ms, so the chosen button shows highlighted for half a second
     * before it fires. onKeyPressed clears both first, so one soft key press fires once.
     */
    private boolean softKeyPressed = false;
    private boolean autoConfirm = false;
    /**
     * Milliseconds since the last soft key press, summed in update and reset to 0 by the soft-key
     * branches of onKeyPressed; only the auto-confirm check in paint reads it.
     */
    private int idleTimer = 0;
    // per screen: {type, value, option count, x, y, width, height}
    short[][][] buttonLayout = {{{0, 0, 0, 0, 0, 240, 304}},
            {{1, 0, (short) Game.languageCodes.length, 10, 133, 220, 40}, {0, 0, 0, 10, 258, 110, 40}},
            {{0, 0, 0, 10, 258, 110, 40}, {0, 0, 0, 120, 258, 110, 40}}, {{1, 0, 7, 5, 265, 230, 40}},
            {{2, 0, (short) Game.musicOptions.length, 10, 54, 220, 40},
            {2, 0, (short) Game.languageCodes.length, 10, 111, 220, 40},
            {2, 0, 2, 10, 168, 220, 40}, {2, 0, 2, 10, 225, 220, 40}, {0, 0, 0, 10, 264, 110, 40},
            {0, 0, 0, 120, 264, 110, 40}}, {{3, 0, 7, 20, 217, 200, 40}, {0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 0, 10, 258, 110, 40}, {0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 2, 25, 91, 190, 40}, {0, 0, 2, 25, 135, 190, 40}, {0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 0, 10, 258, 110, 40}, {0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 0, 25, 45, 190, 40}, {0, 0, 0, 25, 91, 190, 40}, {0, 0, 0, 25, 135, 190, 40},
            {0, 0, 0, 25, 179, 190, 40}, {0, 0, 0, 25, 224, 190, 40}}, {{0, 0, 0, 60, 258, 120, 40}},
            {{0, 0, 0, 120, 258, 110, 40}}, {{0, 0, 0, 10, 258, 110, 40}, {0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 0, 25, 179, 190, 40}, {0, 0, 0, 25, 224, 190, 40}}, {{0, 0, 0, 60, 258, 120, 40}},
            {{0, 0, 2, 25, 91, 190, 40}, {0, 0, 2, 25, 135, 190, 40}, {0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 0, 0, 258, 120, 40}, {0, 0, 0, 120, 258, 120, 40}},
            {{0, 0, 0, 25, 179, 190, 40}, {0, 0, 0, 25, 224, 190, 40}, {0, 0, 0, 120, 262, 110, 40}},
            {{0, 0, 0, 0, 264, 80, 40}, {0, 0, 0, 160, 264, 80, 40}}, {{0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 0, 10, 76, 220, 40}, {0, 0, 0, 10, 133, 220, 40}, {0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 0, 25, 45, 190, 40}, {0, 0, 0, 25, 91, 190, 40}, {0, 0, 0, 25, 135, 190, 40},
            {0, 0, 0, 25, 179, 190, 40}, {0, 0, 0, 25, 225, 190, 40}},
            {{0, 0, 0, 10, 258, 110, 40}, {0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 0, 10, 258, 110, 40}, {0, 0, 0, 120, 258, 110, 40}},
            {{0, 0, 0, 10, 258, 110, 40}, {0, 0, 0, 120, 258, 110, 40}}};
    // text ids of each button, indexed by the button's current value
    private int[][][] buttonTextIds = {{new int[0]}, {{1, 2, 3, 4, 5, 6, 7, 8}, {22}}, {{19}, {20}},
            {{23, 84, 85, 26, 70, 234, 27}}, {{40, 39}, {1, 2, 3, 4, 5, 6, 7, 8}, {39, 40}, {82, 83}, {22}, {21}},
            {{72, 71, 71, 71, 71, 71, 71}, {21}}, {{19}, {20}}, {{29}, {28}, {21}}, {{22}, {21}},
            {{24}, {25}, {70}, {26}, {14}}, {{77}}, {{21}}, {{19}, {20}}, {{25}, {27}}, {{158}}, {{82}, {83}, {21}},
            {{24}, {14}}, {{141}, {85}, {21}}, {{141}, {14}}, {{21}}, {{21}}, {{142}, {11}, {21}},
            {{24}, {25}, {143}, {26}, {14}}, {{19}, {20}}, {{19}, {20}}, {{19}, {20}}};
    /**
     * paint returns at once while this is false. It is cleared while resources are loaded or
     * released and when control passes to the game field, and set again at the end of the loading
     * paths in update.
     */
    boolean active = false;
    /**
     * Current menu state. It also indexes the rows of buttonLayout and buttonTextIds, which run
     * from 0 to 25, so any new state needs a row in both. State 27 makes the next update wait for
     * the game screen to close and then reload the menu, and state -1, set only by the quit
     * dialog, ends the application.
     */
    byte screenState = 0;
    /**
     * The first update in state 0 opens screen 0 through Game.openScreen and sets this, returning
     * with active still false; the next update in state 0 then picks the language and loads
     * resources.
     */
    private boolean introShown = false;
    /**
     * Index 0 is the main-menu and world-map background, loaded only while this array is null;
     * index 1 is the level-view and shop background, reloaded on every loadResources call.
     */
    Image[] backgroundImages = null;
    private Image titleImage = null;
    private Image[] menuImages = null;
    private Image[] levelImages = null;
    private Image borderImage = null;
    private Image[] totemImages = null;
    private Image[] shadowImages = null;
    private Image[] backLightImages = null;
    private Image[] eyeImages = null;
    private Image arrowButtonImage = null;
    private Image scrollbarImage = null;
    /**
     * -1 hides the totem eyes and back light. Otherwise it selects a row: 0 and 1 pick the eye
     * sprite row and back light image, and 2 is drawn as row 0 and ends the blink that update
     * runs.
     */
    private byte eyeFrame = -1;
    private short eyeTimer = 0;
    private boolean eyeAnimating = false;
    private Image[] starAnimImages = null;
    /**
     * Star slot positions relative to the shop column's top-left corner. slotIndex maps shop
     * levels 0, 1, 2 and 3 to slots 0, 1, 3 and 5, and every slot up to a level's own is drawn
     * filled: level 2 shows slots 0 to 3, four stars. For items other than index 9 this matches
     * the one, one, two and two stars the four levels cost.
     */
    private short[][] starSlotOffsets = {{3, 21}, {33, 31}, {63, 31}, {68, 37}, {90, 19}, {95, 24}};
    /**
     * Hit boxes of the shop's left and right arrows, relative to the column origin
     * onPointerPressed computes; each box is one arrow image wide and high.
     */
    private short[][] shopArrowOffsets = {{5, 5}, {134, 5}};
    // [0] current shop levels, [1] their limits
    private byte[][] shopLevels = new byte[2][];
    /**
     * starFlying marks an animated star in flight in the shop. starToTotem picks its direction:
     * true from the bank up to a totem slot when a level is bought, false from a slot down to the
     * bank when one is sold.
     */
    private boolean starFlying = false;
    private short[] starVelocity = new short[2];
    private boolean starToTotem = false;
    // 16.16 fixed point
    private int[] starPos = new int[2];
    /**
     * Bank point the flying star starts from when a level is bought; a star sold back flies
     * towards it and stops once its y passes the second value.
     */
    private short[] starBankPos = {120, 270};
    private short[][] eyeOffsets = {{18, 16}, {9, 15}, {9, 25}, {19, 20}, {19, 31}};
    private short[] backLightPos = {44, 7};
    /**
     * totemFilling runs the shop's totem reveal. fillOffset is a 16.16 pixel offset that starts at
     * one quarter of the totem height and counts down to zero, and totemFillHeight is the revealed
     * height, (level + 1) quarters of the image: for an 80 px totem at level 1 that is 40 px.
     */
    private boolean totemFilling = false;
    private int fillOffset = 0;
    private short totemFillHeight = 0;
    private Image[] chestImages = null;
    private byte selectedItem = 0;
    private Image goldIcon = null;
    /**
     * One image per world for the five doors on the main menu and world map. releaseResources
     * empties these arrays but keeps them, so loadResources tests entry 0 to decide whether the
     * locked and lit sets need loading; the locked-and-lit set is reloaded every time.
     */
    Image[] lockedDoorImages = new Image[5];
    Image[] doorLightImages = new Image[5];
    private Image[] lockedLightDoorImages = new Image[5];
    private Image[] achievementImages = null;
    private Image[] achievementFrameImages = null;
    /**
     * Up and down hold flags for the achievements list: set by the up and down keys in state 19,
     * cleared when the key is released or the list closes, and read by update to scroll while
     * held.
     */
    private boolean[] scrollKeys = new boolean[2];
    /**
     * 16.16 scroll position of the achievements list, kept by update between (-scrollMax) << 16
     * and 0; paint adds its whole-pixel part to the first panel's y and derives the scrollbar
     * thumb from it.
     */
    private int scrollOffset = 0;
    /**
     * Per achievement: the wrapped title lines, a blank line and the wrapped description, plus the
     * panel height in pixels. Both are built when the list opens from state 21 and dropped when it
     * closes from state 19 or 20.
     */
    private Vector[] achievementTexts = null;
    private short[] achievementHeights = null;
    /**
     * Pixels the achievement list can scroll: the summed panel and frame heights minus 202, set
     * when the list is built in confirmSelection state 21.
     */
    private int scrollMax = 0;
    /**
     * Medal tier of each achievement as an index into achievementImages, from bronze (0) to
     * platinum (3); a locked achievement draws image 4 instead. Achievement 17 is granted once
     * every entry of tier 2 is unlocked.
     */
    private byte[] achievementTiers = {0, 1, 0, 2, 0, 0, 0, 1, 0, 0, 2, 1, 1, 0, 0, 0, 2, 3, 3, 3, 3};
    private byte pageIndex = 0;
    /**
     * Confirm presses on a locked world door since the world map was last entered from the
     * difficulty choice, level view or key flight; the fortieth sets achievement 11.
     */
    private byte lockedDoorClicks = 0;
    /**
     * Filled from levels_new.bin and indexed by flat level, world * 8 + level. levelThresholds
     * holds each level's medal scores in thousands and levelStarScores its star target, where 0
     * means the level has no star. Both are static, so they outlive releaseResources.
     */
    static Vector[] levelThresholds = new Vector[40];
    private static short[] levelStarScores = new short[40];
    /**
     * Right end, in thousands, of the result screen's score bar. It is set to the star target, or
     * the sum of the first two thresholds, when a round starts, and rebuilt from the last two
     * thresholds when the result screen places its marks.
     */
    private short scoreBarMax = 0;
    /**
     * World map caption built from text 148, the world number, text 149, the level number and text
     * 150; titleY is the y it is drawn at.
     */
    private static String levelTitle = null;
    private static byte titleY = 14;
    /**
     * Flat index of each world's last level, one per -1 marker in levels_new.bin, in file order;
     * the result confirm compares entry Game.bonusLevelIdx with the level just played to decide
     * whether a bonus run follows.
     */
    byte[] worldEndLevels = null;
    /**
     * The level shown in the level view, which the arrows can move away from Game's progress.
     * viewedStarState copies Game.chestStates for it: -1 for no star, 0 for a star not yet earned,
     * 1 for an earned one. viewedLevel -1 means not yet set, which loadResources tests once per
     * run.
     */
    static byte viewedLevel = -1;
    static byte viewedWorld = 0;
    static byte viewedChestCount = 2;
    static byte viewedStarState = -1;
    private short[] starBadgePos = {204, 54};
    /**
     * Level-view chest shine: update steps shineFrame about every 100 ms and wraps it from 6 to 0,
     * matching the six frames of each shine strip.
     */
    private byte shineFrame = 0;
    private short shineTimer = 0;
    private Image[] chestShineImages = null;
    /**
     * Width of one frame of the shine strips, a sixth of each image. The cover strips are cut with
     * the same width, at frame 0 for a closed lid or coverFrame for the lid being opened.
     */
    private short[] chestFrameWidths = null;
    private Image[] chestCoverImages;
    private Image medalImage = null;
    /**
     * Gold coin flight in the level view. goldFlying runs it and allChestsOpened, copied from
     * Game.levelChestsOpened, starts it; coverTimer and coverFrame open the chest lid; goldX and
     * goldY are 16.16 positions and goldVelX and goldVelY whole-pixel distances scaled by elapsed
     * time.
     */
    private boolean goldFlying = false;
    private boolean allChestsOpened = false;
    private short coverTimer = 0;
    private int goldX = 0;
    private int goldY = 0;
    private int goldVelX = 0;
    private int goldVelY = 0;
    private byte coverFrame = 0;
    /**
     * Chest slide between levels: slideOffset is a 16.16 distance growing to 120 plus half the new
     * chest's width, and slideForward is true when moving to the next level and false for the
     * previous one.
     */
    private boolean chestSliding = false;
    private boolean slideForward = false;
    private int slideOffset = 0;
    /**
     * State of the chest that slides out, saved before the view changes: its level, chest count,
     * star state and, when it was the current level, a copy of Game.chestOpened.
     */
    private byte previousLevel = 0;
    private byte previousChestCount = 0;
    private byte previousStarState = -1;
    private boolean[] previousChestsOpened = null;
    /**
     * Three-step chain and lock removal played after a level is won; unlockOffset is a 16.16
     * distance running from 0 to 152 px in each step.
     */
    private boolean unlockAnimating = false;
    private byte unlockStep = 0;
    private int unlockOffset = 0;
    /**
     * Key flight. keyFlying moves the HUD key down and left in the level view; worldAdvancePending
     * tells state 16 to open the next world when it ends; keyToDoor then flies the key towards the
     * new door using 16.16 keyPos, whole-pixel keyVelocity and one direction flag per axis.
     */
    private boolean worldAdvancePending = false;
    private boolean keyFlying = false;
    private boolean keyToDoor = false;
    private int keyFlightOffset = 0;
    private short[] keyVelocity = new short[2];
    private int[] keyPos = new int[2];
    private boolean[] keyMovingPositive = new boolean[2];
    /**
     * Top-left of the result screen's score icon; the round and crystal rows and their values are
     * laid out from it.
     */
    private short[] scoreIconPos = {13, 27};
    /**
     * Final screen bar: drawn at finalBarPos and filled to finalBarWidth pixels; input is blocked
     * while finalBarFilling is set.
     */
    private short[] finalBarPos = {32, 209};
    private boolean finalBarFilling = false;
    private short finalBarWidth = 0;
    /**
     * Gem animation on the final screen: frames advance about every 100 ms, cycle through 2 to 6
     * after the first pass and flip gemReverse on each wrap; gemPos is the gem's centre.
     */
    private byte gemFrame = 0;
    private short gemTimer = 0;
    private boolean gemReverse = false;
    private short[] gemPos = {122, 63};
    /**
     * Total shown on the final screen, recomputed every update from Game.totalScore and
     * Game.starCount.
     */
    private long finalScore = 0L;
    /**
     * When set, the level view HUD shows the little gem (levelImages[9]) where the key would be;
     * it is set on entering world index 4 and cleared by the new-game paths.
     */
    private boolean showGemIcon = false;
    /**
     * Medal positions on a chest relative to its top-left, indexed by [chest count - 2][medal], so
     * a level may hold two to five medals. Medal i is cut from the 25-pixel cell at i * 25 of the
     * medal sprite.
     */
    private short[][][] medalOffsets = {{{34, 6}, {73, 6}}, {{27, 6}, {67, 6}, {107, 6}},
            {{17, 6}, {50, 6}, {81, 6}, {112, 6}},
            {{21, 24}, {43, 7}, {67, 24}, {91, 7}, {113, 24}}};
    /**
     * Set while the result screen flashes or flies a newly won medal; onKeyPressed and
     * onPointerPressed ignore input while it is true.
     */
    boolean medalAnimating = false;
    /**
     * 16.16 width of the filled part of the result score bar, grown by update and set back to 0
     * when the result is confirmed.
     */
    private int scoreBarFill = 0;
    /**
     * flashFrame steps 0 to 8 at about 100 ms each over the new medal's mark, after which the
     * medal starts to fly; newMedalIndex is the medal won this round, or -1 for none.
     */
    private byte flashFrame = 0;
    private short flashTimer = 0;
    private byte newMedalIndex = -1;
    /**
     * Credits: the text is reloaded in paint. creditsScroll is a 16.16 y offset whose start value
     * is 120 px, and creditsHeight, -1 until measured, is the wrapped text height in pixels.
     */
    private String creditsText = "";
    private int creditsScroll = 7864320;
    private short creditsHeight = -1;
    /**
     * Flight of the new medal from its bar mark to its slot on the result chest: a 16.16 position
     * and a whole-pixel velocity.
     */
    private boolean medalFlying = false;
    private short[] scoreMarkX = null;
    private int medalVelX = 0;
    private int medalVelY = 0;
    private int medalX = 0;
    private int medalY = 0;
    /**
     * Top-left of the result chest, centred on the screen and one cover height below y 154.
     */
    private short resultChestX = 0;
    private short resultChestY = 0;
    /**
     * starEarned is set once the bar has filled and the round reached the star target, and
     * starBadgeFrame then steps 0 to 3. noMedalCounted keeps one result screen from counting twice
     * towards achievement 3.
     */
    private boolean starEarned = false;
    private byte starBadgeFrame = 0;
    private short starBadgeTimer = 0;
    private boolean noMedalCounted = false;
    /**
     * Static: set when the last round opened every medal of its level, so the return from the game
     * screen opens the shop before the level view.
     */
    static boolean openShopAfterLevel = false;
    /**
     * Static: true when the shop was opened from the main menu, so its back button returns there
     * instead of the level view.
     */
    private static boolean shopFromMainMenu = false;

    /**
     * Loads what the menu draws plus the level tables, calling Game.loadingStep between stages so
     * the loading bar moves. Shared text and the arrow and header images load only while null;
     * menu images always reload. A failure in any stage is printed and skips the rest of that try
     * block, including the level parse and progress setup. Fonts and sounds load once per run, and
     * the options rows for music, sound and hard mode are then synced from Game.
     */
    private void loadResources() {
        Game.loadingStep();
        try {
            System.out.println("load menu");
            Game.loadingStep();
            if (Game.textBundle == null) {
                // The bundle name is a fixed prefix plus the language code. It loads only while
                // null, so a language change has to clear or replace it, as confirmSelection does
                // in states 1 and 4.
                Game.textBundle = TextLoader.load("CoA_MTF_" + Game.languageCodes[Game.language], "UTF-8");
            }
            Game.loadingStep();
            if (Game.arrowsImage == null) {
                Game.arrowsImage = Image.createImage("/arrows.png");
                // The arrows sheet stacks two frames vertically: drawButton cuts the selected one
                // at y 0 and the unselected one at arrowHeight, so the height is halved here.
                Game.arrowWidth = (short) Game.arrowsImage.getWidth();
                Game.arrowHeight = (short) (Game.arrowsImage.getHeight() >> 1);
            }
            Game.loadingStep();
            if (Game.headerImage == null) {
                Game.headerImage = Image.createImage("/header.png");
                // Three header frames sit side by side, each a third of the image width.
                Game.headerFrameWidth = (short) (Game.headerImage.getWidth() / 3);
                Game.headerHeight = (short) Game.headerImage.getHeight();
            }
            Game.loadingStep();
            Game.loadingStep();
            Game.loadingStep();
            Game.loadingStep();
            if (backgroundImages == null) {
                backgroundImages = new Image[2];
                backgroundImages[0] = Image.createImage("/menu_background.png");
            }
            backgroundImages[1] = Image.createImage("/back_1.png");
            menuImages = new Image[3];
            menuImages[0] = Image.createImage("/main_menu_hud.png");
            menuImages[1] = Image.createImage("/store_plate_top.png");
            menuImages[2] = Image.createImage("/store_plate_down.png");
            // Slots hold the HUD, column, star badge (empty half left, full half right), shop
            // column, scrollbar (thumb in its bottom square), chain, lock, HUD coin, HUD key and
            // little gem, and paint refers to them by these indexes.
            levelImages = new Image[10];
            levelImages[0] = Image.createImage("/level_hud.png");
            levelImages[1] = Image.createImage("/level_column_1.png");
            levelImages[2] = Image.createImage("/chest_star.png");
            levelImages[3] = Image.createImage("/store_column.png");
            levelImages[4] = Image.createImage("/scrollbar.png");
            levelImages[5] = Image.createImage("/chain.png");
            levelImages[6] = Image.createImage("/chain_lock.png");
            levelImages[7] = Image.createImage("/level_hud_coins.png");
            levelImages[8] = Image.createImage("/level_hud_key.png");
            levelImages[9] = Image.createImage("/litlle_gem.png");
            borderImage = Image.createImage("/border.png");
            chestImages = new Image[4];
            for (int i = 0; i < chestImages.length; i++) {
                chestImages[i] = Image.createImage("/chests/" + i + ".png");
            }
            chestShineImages = new Image[2];
            chestShineImages[0] = Image.createImage("/chests/chest_small_shine.png");
            chestShineImages[1] = Image.createImage("/chests/chest_big_shine.png");
            chestFrameWidths = new short[2];
            // Six frames per shine strip, matching shineFrame's range of 0 to 5.
            chestFrameWidths[0] = (short) (chestShineImages[0].getWidth() / 6);
            chestFrameWidths[1] = (short) (chestShineImages[1].getWidth() / 6);
            chestCoverImages = new Image[2];
            chestCoverImages[0] = Image.createImage("/chests/chest_small_cover.png");
            chestCoverImages[1] = Image.createImage("/chests/chest_big_cover.png");
            medalImage = Image.createImage("/chests/medal.png");
            // Totems take indexes 0 to 4 in the order blue, orange, white, red, green, which
            // eyeImages and eyeOffsets follow; indexes 5 to 13 are the bonus items. shadowImages
            // uses the same indexes, and the shop's item count comes from this array's length.
            totemImages = new Image[14];
            totemImages[0] = Image.createImage("/shop/totem_blue.png");
            totemImages[4] = Image.createImage("/shop/totem_green.png");
            totemImages[1] = Image.createImage("/shop/totem_orange.png");
            totemImages[3] = Image.createImage("/shop/totem_red.png");
            totemImages[2] = Image.createImage("/shop/totem_white.png");
            totemImages[5] = Image.createImage("/shop/store_dynamit_bonus.png");
            totemImages[6] = Image.createImage("/shop/store_coin_bonus.png");
            totemImages[7] = Image.createImage("/shop/store_rainbow_bonus.png");
            totemImages[8] = Image.createImage("/shop/store_lightning_bonus.png");
            totemImages[9] = Image.createImage("/shop/store_spyglass_bonus.png");
            totemImages[10] = Image.createImage("/shop/store_time_bonus.png");
            totemImages[11] = Image.createImage("/shop/store_number_bonus.png");
            totemImages[12] = Image.createImage("/shop/store_supertime_bonus.png");
            totemImages[13] = Image.createImage("/shop/store_price_bonus.png");
            shadowImages = new Image[14];
            shadowImages[0] = Image.createImage("/shop/totem_blue_shadow.png");
            shadowImages[4] = Image.createImage("/shop/totem_green_shadow.png");
            shadowImages[1] = Image.createImage("/shop/totem_orange_shadow.png");
            shadowImages[3] = Image.createImage("/shop/totem_red_shadow.png");
            shadowImages[2] = Image.createImage("/shop/totem_white_shadow.png");
            shadowImages[5] = Image.createImage("/shop/store_dynamit_bonus_shadow.png");
            shadowImages[6] = Image.createImage("/shop/store_coin_bonus_shadow.png");
            shadowImages[7] = Image.createImage("/shop/store_rainbow_bonus_shadow.png");
            shadowImages[8] = Image.createImage("/shop/store_lightning_bonus_shadow.png");
            shadowImages[9] = Image.createImage("/shop/store_spyglass_bonus_shadow.png");
            shadowImages[10] = Image.createImage("/shop/store_time_bonus_shadow.png");
            shadowImages[11] = Image.createImage("/shop/store_number_bonus_shadow.png");
            shadowImages[12] = Image.createImage("/shop/store_supertime_bonus_shadow.png");
            shadowImages[13] = Image.createImage("/shop/store_price_bonus_shadow.png");
            eyeImages = new Image[5];
            eyeImages[0] = Image.createImage("/shop/eyes_anim/eyes_blue_totem.png");
            eyeImages[1] = Image.createImage("/shop/eyes_anim/eyes_orange_totem.png");
            eyeImages[2] = Image.createImage("/shop/eyes_anim/eyes_white_totem.png");
            eyeImages[3] = Image.createImage("/shop/eyes_anim/eyes_red_totem.png");
            eyeImages[4] = Image.createImage("/shop/eyes_anim/eyes_green_totem.png");
            backLightImages = new Image[2];
            backLightImages[0] = Image.createImage("/shop/back_light/1.png");
            backLightImages[1] = Image.createImage("/shop/back_light/2.png");
            starAnimImages = new Image[2];
            starAnimImages[0] = Image.createImage("/star_animation.png");
            starAnimImages[1] = Image.createImage("/star_light.png");
            arrowButtonImage = Image.createImage("/arrow_button.png");
            scrollbarImage = Image.createImage("/scrollbar_gorizontal_orientation.png");
            goldIcon = Image.createImage("/gold.png");
            achievementImages = new Image[5];
            achievementImages[0] = Image.createImage("/achievements/bronze_achievement.png");
            achievementImages[1] = Image.createImage("/achievements/silver_achievement.png");
            achievementImages[2] = Image.createImage("/achievements/gold_achievement.png");
            achievementImages[3] = Image.createImage("/achievements/platinum_achievement.png");
            achievementImages[4] = Image.createImage("/achievements/empty.png");
            achievementFrameImages = new Image[5];
            achievementFrameImages[0] = Image.createImage("/achievements/up.png");
            achievementFrameImages[1] = Image.createImage("/achievements/down.png");
            achievementFrameImages[2] = Image.createImage("/achievements/left.png");
            achievementFrameImages[3] = Image.createImage("/achievements/right.png");
            achievementFrameImages[4] = Image.createImage("/achievements/inside.png");
            selectedItem = 0;
            Game.loadingStep();
            titleImage = Image.createImage("/eng_up.png");
            // releaseResources only nulls the entries, so entry 0 tells whether these two door
            // sets are already loaded.
            if (lockedDoorImages[0] == null) {
                for (int i = 0; i < lockedDoorImages.length; i++) {
                    lockedDoorImages[i] = Image.createImage("/doors/locked_" + i + ".png");
                }
            }
            if (doorLightImages[0] == null) {
                for (int i = 0; i < doorLightImages.length; i++) {
                    doorLightImages[i] = Image.createImage("/doors/light_" + i + ".png");
                }
            }
            for (int i = 0; i < lockedLightDoorImages.length; i++) {
                lockedLightDoorImages[i] = Image.createImage("/doors/locked_light_" + i + ".png");
            }
            // The reads below expect this layout in levels_new.bin. Each level record is a leading
            // short other than -1, whose value is not used, then a short star score, a byte chest
            // count and that many short thresholds. A lone -1 short closes a world. Records fill
            // levelThresholds and levelStarScores in order, so the file holds at most 40 levels.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/levels_new.bin"));
            // Count of level records read so far, which is also the flat index of the next record,
            // so world w level l lands at w * 8 + l only while every world has exactly eight
            // records.
            byte flatLevel = 0;
            Vector worldEnds = new Vector();
            try {
                // a -1 marker ends a world; the file is read until EOF
                while (true) {
                    if (stream.readShort() != -1) {
                        short starScore = stream.readShort();
                        levelStarScores[flatLevel] = starScore;
                        byte chestCount = stream.readByte();
                        levelThresholds[flatLevel] = new Vector();
                        for (int i = 0; i < chestCount; i++) {
                            short threshold = stream.readShort();
                            levelThresholds[flatLevel].addElement(new Short(threshold));
                        }
                        flatLevel++;
                        continue;
                    }
                    // Records the flat index of the last level in the world just closed. For
                    // example, after eight records flatLevel is 8 and 7 is stored.
                    worldEnds.addElement(new Byte((byte) (flatLevel - 1)));
                }
            } catch (EOFException eof) {
                // All setup that needs the parsed tables sits in this handler, so it runs only
                // when parsing reached the end of the file.
                stream.close();
                worldEndLevels = new byte[worldEnds.size()];
                for (int i = 0; i < worldEnds.size(); i++) {
                    worldEndLevels[i] = ((Byte) worldEnds.elementAt(i)).byteValue();
                }
                // Seeded only when no saved progress exists: -1 for levels without a star target
                // and 0 for a star not yet earned; the result confirm later sets an entry to 1.
                if (Game.chestStates == null) {
                    Game.chestStates = new byte[levelStarScores.length];
                    for (int i = 0; i < levelStarScores.length; i++) {
                        if (levelStarScores[i] == 0) {
                            Game.chestStates[i] = -1;
                        } else {
                            Game.chestStates[i] = 0;
                        }
                    }
                }
                if (Game.chestOpened == null) {
                    // Sized from world 0 level 0's medal count; Game.chestTotal is assigned inside
                    // the same expression.
                    Game.chestOpened = new boolean[Game.chestTotal = (byte) levelThresholds[0].size()];
                    for (int i = 0; i < Game.chestTotal; i++) {
                        Game.chestOpened[i] = false;
                    }
                }
                if (viewedLevel == -1) {
                    viewedLevel = Game.levelIdx;
                    viewedWorld = Game.worldIdx;
                    viewedChestCount = Game.chestTotal;
                    // Flat index from world and level: world 2, level 3 gives (2 << 3) + 3 = 19.
                    viewedStarState = Game.chestStates[(viewedWorld << 3) + viewedLevel];
                }
                if (Game.achievements == null) {
                    Game.achievements = new boolean[21];
                    for (int i = 0; i < 21; i++) {
                        Game.achievements[i] = false;
                    }
                }
                pageIndex = 0;
                try {
                    // The level number shown is levelIdx while the game is unfinished and levelIdx
                    // + 1 after completion; the same caption is rebuilt wherever world or level
                    // changes.
                    levelTitle = TextLoader.load(148, Game.textBundle) + " " + (Game.worldIdx + 1) + ". "
                            + TextLoader.load(149, Game.textBundle) + " "
                            + (Game.gameCompleted ? Game.levelIdx + 1 : Game.levelIdx) + " "
                            + TextLoader.load(150, Game.textBundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Game.loadingStep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Options row 0 shows the music state, row 1 the language, row 2 sound (0 on, 1 off) and
        // row 3 hard mode (1 on).
        this.buttonLayout[4][0][1] = (short) Game.musicState;
        Game.loadingStep();
        try {
            // Fonts and sounds load once per run, guarded by a static flag on the MIDlet.
            if (!SimpleMidlet.soundsLoaded) {
                TextLoader.load("font");
                // Font 0 is left as it is; fonts from 1 upward each take an image and a data file
                // named by fontSpecs at 2i and 2i + 1.
                for (int i = 1; i < Game.fontCount; i++) {
                    TextRenderer.fontFor(Game.fontCount).setFont(i, TextLoader.loadImage(Game.fontSpecs[2 * i]),
                            TextLoader.load(Game.fontSpecs[2 * i + 1]), Game.fontLetterSpacing[1], Game.fontSpaceWidth[1]);
                }
                Game.loadingStep();
                TextLoader.load("sound");
                // Sounds are prefetched once per run, with a Game.loadingStep after every batchSize + 2
                // sounds. For example, 9 sounds give batchSize 4 and a sync after every sixth
                // sound.
                byte batchSize = (byte) (1 + SimpleMidlet.soundCount / 3);
                byte loaded = 0;
                for (int i = 0; i < SimpleMidlet.soundCount; i++) {
                    // Each sound name is loaded and handed to a player's prepare call once per
                    // run.
                    SoundPlayer.open(null, 0, 0).prepare(TextLoader.load(SimpleMidlet.soundNames[i]), 1);
                    if (loaded <= batchSize && i != SimpleMidlet.soundCount) {
                        loaded++;
                    } else {
                        loaded = 0;
                        Game.loadingStep();
                    }
                }
                SimpleMidlet.soundsLoaded = true;
                Game.loadingStep();
            } else {
                // Later loads skip fonts and sounds but still advance the loading bar by four
                // steps.
                Game.loadingStep();
                Game.loadingStep();
                Game.loadingStep();
                Game.loadingStep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.buttonLayout[4][2][1] = Game.soundOn ? (short) 0 : (short) 1;
        this.buttonLayout[4][3][1] = Game.hardMode ? (short) 1 : (short) 0;
        musicStarted = false;
    }

    /**
     * Draws the shared framed backdrop. Tile 0 repeats over the 240 by 304 screen; tile 1 is the
     * top edge, drawn again rotated 180 degrees below the side pieces; tile 2 is the left side,
     * mirrored at the right. With state 1 it adds header tile 3 twice, right-anchored at x 120 and
     * mirrored from x 120, so the header is centred.
     */
    static void drawBackground(Graphics g, byte state) {
        short y = 0;
        // x steps across in tile widths; y restarts at 0 for every column because the inner loop
        // leaves it past the bottom.
        for (short x = 0; x < 240; x += Game.backdropTiles[0].getWidth()) {
            for (; y < 304; y += Game.backdropTiles[0].getHeight()) {
                g.drawImage(Game.backdropTiles[0], x, y, 0);
            }
            y = 0;
        }
        g.drawImage(Game.backdropTiles[1], 0, 0, 0);
        g.drawImage(Game.backdropTiles[2], 0, Game.backdropTiles[1].getHeight(), 0);
        g.drawRegion(Game.backdropTiles[2], 0, 0, Game.backdropTiles[2].getWidth(), Game.backdropTiles[2].getHeight(), 2,
                240 - Game.backdropTiles[2].getWidth(), Game.backdropTiles[1].getHeight(), 0);
        g.drawRegion(Game.backdropTiles[1], 0, 0, Game.backdropTiles[1].getWidth(), Game.backdropTiles[1].getHeight(), 3,
                0, Game.backdropTiles[1].getHeight() + Game.backdropTiles[2].getHeight(), 0);
        if (state == 1) {
            g.drawImage(Game.backdropTiles[3], 120, 0, 24);
            g.drawRegion(Game.backdropTiles[3], 0, 0, Game.backdropTiles[3].getWidth(), Game.backdropTiles[3].getHeight(),
                    2, 120, 0, 0);
        }
    }

    /**
     * Drops the references to every image the menu loaded so memory can be reclaimed before the
     * game screen loads; the door arrays stay and are only emptied. It leaves state 27 with active
     * false, so update reloads everything once Game.currentScreen stops being 1, then requests
     * garbage collection and waits 500 ms.
     */
    private void releaseResources() {
        System.out.println("release menu");
        active = false;
        musicStarted = false;
        backgroundImages[0] = null;
        backgroundImages[1] = null;
        backgroundImages = null;
        titleImage = null;
        menuImages[0] = null;
        menuImages[1] = null;
        menuImages[2] = null;
        menuImages = null;
        levelImages[0] = null;
        levelImages[1] = null;
        levelImages[2] = null;
        levelImages[3] = null;
        levelImages[4] = null;
        levelImages[5] = null;
        levelImages[6] = null;
        levelImages[7] = null;
        levelImages[8] = null;
        levelImages[9] = null;
        levelImages = null;
        borderImage = null;
        for (int i = 0; i < totemImages.length; i++) {
            totemImages[i] = null;
        }
        totemImages = null;
        for (int i = 0; i < shadowImages.length; i++) {
            shadowImages[i] = null;
        }
        shadowImages = null;
        for (int i = 0; i < eyeImages.length; i++) {
            eyeImages[i] = null;
        }
        eyeImages = null;
        backLightImages[0] = null;
        backLightImages[1] = null;
        backLightImages = null;
        starAnimImages[0] = null;
        starAnimImages[1] = null;
        starAnimImages = null;
        arrowButtonImage = null;
        scrollbarImage = null;
        for (int i = 0; i < chestImages.length; i++) {
            chestImages[i] = null;
        }
        chestImages = null;
        chestShineImages[0] = null;
        chestShineImages[1] = null;
        chestShineImages = null;
        chestCoverImages[0] = null;
        chestCoverImages[1] = null;
        chestCoverImages = null;
        medalImage = null;
        for (int i = 0; i < lockedDoorImages.length; i++) {
            lockedDoorImages[i] = null;
        }
        for (int i = 0; i < doorLightImages.length; i++) {
            doorLightImages[i] = null;
        }
        for (int i = 0; i < lockedLightDoorImages.length; i++) {
            lockedLightDoorImages[i] = null;
        }
        goldIcon = null;
        for (int i = 0; i < achievementImages.length; i++) {
            achievementImages[i] = null;
        }
        achievementImages = null;
        for (int i = 0; i < achievementFrameImages.length; i++) {
            achievementFrameImages[i] = null;
        }
        achievementFrameImages = null;
        screenState = 27;
        try {
            System.gc();
            Thread.sleep(500L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Advances the current state by elapsedTime milliseconds. Most moving things are 16.16
     * fixed-point positions stepped by a whole-pixel velocity times elapsedTime times a speed
     * constant, and most states end with the same music rule: stop audio while music is off,
     * otherwise start track 5 once while no transition is pending.
     */
    final void update(long elapsedTime) {
        idleTimer = (int) (idleTimer + elapsedTime);
        switch (screenState) {
            case 0:
                // The first pass opens screen 0 and returns with active false; only the second
                // pass loads the menu.
                if (!introShown) {
                    active = false;
                    Game.openScreen((byte) 0, (byte) 0);
                    introShown = true;
                    return;
                }
                // The music prompt, state 2, is the default next state; the language screen, state
                // 1, replaces it only when no language is known and the locale gives no match.
                Game.showLoading((byte) 14);
                screenState = 2;
                // A locale tag of ru from the MIDlet sets language 1 and also updates the options
                // language row.
                if (SimpleMidlet.localeTag != null && SimpleMidlet.localeTag.equals("ru")) {
                    Game.language = 1;
                    buttonLayout[4][1][1] = (short) Game.language;
                }
                // Language -1 means none is stored; the first two letters of the device locale
                // then pick one of indexes 0 to 7.
                if (Game.language == -1) {
                    String locale = System.getProperty("microedition.locale");
                    if (locale != null) {
                        if (locale.substring(0, 2).equals("en")) {
                            Game.language = 0;
                            buttonLayout[4][1][1] = (short) Game.language;
                        } else if (locale.substring(0, 2).equals("ru")) {
                            Game.language = 1;
                            buttonLayout[4][1][1] = (short) Game.language;
                        } else if (locale.substring(0, 2).equals("es")) {
                            Game.language = 2;
                            buttonLayout[4][1][1] = (short) Game.language;
                        } else if (locale.substring(0, 2).equals("pt")) {
                            Game.language = 3;
                            buttonLayout[4][1][1] = (short) Game.language;
                        } else if (locale.substring(0, 2).equals("hi")) {
                            Game.language = 4;
                            buttonLayout[4][1][1] = (short) Game.language;
                        } else if (locale.substring(0, 2).equals("zh")) {
                            Game.language = 5;
                            buttonLayout[4][1][1] = (short) Game.language;
                        } else if (locale.substring(0, 2).equals("vi")) {
                            Game.language = 6;
                            buttonLayout[4][1][1] = (short) Game.language;
                        } else if (locale.substring(0, 2).equals("ar")) {
                            Game.language = 7;
                            buttonLayout[4][1][1] = (short) Game.language;
                        } else {
                            // An unknown locale starts with language 0 but sends the player to the
                            // language screen to choose; a missing locale property does the same.
                            Game.language = 0;
                            screenState = 1;
                        }
                    } else {
                        Game.language = 0;
                        screenState = 1;
                    }
                }
                loadResources();
                Game.loadingStep();
                active = true;
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 15:
            case 20:
            case 21:
            case 25:
                // States without their own animation only keep the music right: audio stops while
                // music is off, and track 5 starts once when music is on and no transition is
                // pending.
                if (Game.musicState == 0) {
                    Game.stopAudio();
                }
                if (!musicStarted && !Game.pendingTransition && Game.musicState == 1) {
                    Game.playTrack(5);
                    musicStarted = true;
                    return;
                }
                break;
            // The pause screens, states 9 and 22, keep audio stopped every frame.
            case 9:
            case 22:
                Game.stopAudio();
                return;
            // Result screen after a round. It places the bar's threshold marks once, fills the bar
            // towards the round's score, then, on the level just played, finds the best unopened
            // medal the score reached and flashes and flies it onto the chest.
            case 10: {
                // Each hint appears once and only while no other message is up, so the second
                // waits until the first has closed.
                if (!Game.messageVisible && !Game.hintsShown[8]) {
                    Game.showMessage((short) 49, 10000, (byte) 0);
                    Game.hintsShown[8] = true;
                }
                if (!Game.messageVisible && !Game.hintsShown[9]) {
                    Game.showMessage((short) 50, 10000, (byte) 0);
                    Game.hintsShown[9] = true;
                }
                // Marks, medal search and medal flight only apply when the viewed level is the one
                // just played; for any other level the screen just shows its medals.
                boolean currentLevel = viewedWorld == Game.worldIdx && viewedLevel == Game.levelIdx;
                byte flatLevel = (byte) ((viewedWorld << 3) + viewedLevel);
                // barStart is the bar's left end: the first threshold minus the gap to the second,
                // that is 2 * t0 - t1, doubled in hard mode. Thresholds 10 and 20 give 0;
                // thresholds 30 and 40 give 20.
                short barStart = (short) (((Short) levelThresholds[flatLevel].elementAt(0)).shortValue() * (Game.hardMode ? 2 : 1)
                        - (((Short) levelThresholds[flatLevel].elementAt(1)).shortValue() * (Game.hardMode ? 2 : 1)
                        - ((Short) levelThresholds[flatLevel].elementAt(0)).shortValue() * (Game.hardMode ? 2 : 1)));
                if (scoreMarkX == null && currentLevel) {
                    // The bar's right end is the last threshold plus the gap from the one before
                    // it: thresholds 10, 20 and 30 give 2 * 30 - 20 = 40.
                    scoreBarMax = (short) (2 * ((Short) levelThresholds[flatLevel].elementAt(viewedChestCount - 1)).shortValue()
                            * (Game.hardMode ? 2 : 1)
                            - ((Short) levelThresholds[flatLevel].elementAt(viewedChestCount - 2)).shortValue() * (Game.hardMode ? 2 : 1));
                    // A mark's x is the bar's left edge plus (threshold - barStart) * width / (max
                    // - barStart). For a 160 px bar with barStart 0 and max 40, threshold 20 gives
                    // 40 + 20 * 160 / 40 = 120, the screen centre.
                    scoreMarkX = new short[Game.chestOpened.length];
                    for (int i = 0; i < scoreMarkX.length; i++) {
                        short threshold = ((Short) levelThresholds[flatLevel].elementAt(i)).shortValue();
                        int factor = Game.hardMode ? 2 : 1;
                        scoreMarkX[i] = (short) (120 - (GameField.scoreBar.getWidth() >> 1)
                                + ((short) (threshold * factor) - barStart) * GameField.scoreBar.getWidth()
                                / (scoreBarMax - barStart));
                    }
                }
                resultChestX = (short) (120 - GameField.chestImage.getWidth() / 2);
                resultChestY = (short) (154 + GameField.chestCover.getHeight());
                // Scores are compared in thousands because thresholds and star targets are stored
                // and shown in thousands, with a K suffix.
                short score = (short) ((Game.roundScore + Game.crystalScore) / 1000);
                short fill;
                // The fill has three regimes. Below the first threshold it scales up to the first
                // mark. Above the last threshold it scales against the star score, where the level
                // has one. Otherwise it is linear over the bar's range.
                if (score < (short) (((Short) levelThresholds[flatLevel].elementAt(0)).shortValue() * (Game.hardMode ? 2 : 1))
                        && currentLevel) {
                    // Below the first mark the fill is score * (mark0 - left edge) / t0, so half
                    // the first threshold fills half the way to the first mark.
                    fill = (short) (score * (scoreMarkX[0] - (240 - GameField.scoreBar.getWidth() >> 1))
                            / (short) (((Short) levelThresholds[flatLevel].elementAt(0)).shortValue() * (Game.hardMode ? 2 : 1)));
                } else if (score > (short) (((Short) levelThresholds[flatLevel].lastElement()).shortValue() * (Game.hardMode ? 2 : 1))
                        && currentLevel && levelStarScores[flatLevel] != 0) {
                    // Past the last mark the fill continues from it, spreading the star target
                    // over the bar's remaining length less 11 px.
                    fill = (short) (score * (120 + (GameField.scoreBar.getWidth() >> 1) - 15
                            - scoreMarkX[scoreMarkX.length - 1] + 4)
                            / (levelStarScores[flatLevel] * (Game.hardMode ? 2 : 1)) + scoreMarkX[scoreMarkX.length - 1]
                            - (120 - (GameField.scoreBar.getWidth() >> 1)));
                } else {
                    fill = (short) ((score - barStart) * GameField.scoreBar.getWidth() / (scoreBarMax - barStart));
                }
                // The fill never exceeds the bar image width.
                if (fill > GameField.scoreBar.getWidth()) {
                    fill = (short) GameField.scoreBar.getWidth();
                }
                // The visible fill grows by 8000 units of 1/65536 px per ms, about 0.12 px per ms,
                // so a 120 px fill takes about one second; the star and medal logic below waits
                // until it reaches the target.
                if (scoreBarFill < fill << 16) {
                    scoreBarFill = (int) (scoreBarFill + 8000L * elapsedTime);
                } else {
                    if (viewedStarState == 0 && score >= levelStarScores[flatLevel] * (Game.hardMode ? 2 : 1)) {
                        starEarned = true;
                    }
                    if (currentLevel) {
                        if (newMedalIndex == -1) {
                            // Searches from the highest threshold down for the first one reached
                            // whose medal is not yet on the chest. With thresholds 10, 20 and 30,
                            // a score of 25000 and only medal 0 opened, index 2 fails and index 1
                            // is chosen.
                            for (int i = levelThresholds[flatLevel].size() - 1; i >= 0; i--) {
                                short threshold = ((Short) levelThresholds[flatLevel].elementAt(i)).shortValue();
                                int factor = Game.hardMode ? 2 : 1;
                                if (Game.roundScore + Game.crystalScore >= (short) (threshold * factor) * 1000 && !Game.chestOpened[i]) {
                                    System.out.println("turn on g_last_open_chest_medals " + i);
                                    newMedalIndex = (byte) i;
                                    break;
                                }
                            }
                        }
                        if (newMedalIndex == -1) {
                            medalAnimating = false;
                        }
                        if (newMedalIndex != -1 && !medalFlying) {
                            medalAnimating = true;
                            // The flash shows eight frames about 100 ms apart; after the last one
                            // the medal starts its flight.
                            if (flashFrame < 8) {
                                if (flashTimer > 100) {
                                    flashTimer = 0;
                                    flashFrame++;
                                } else {
                                    flashTimer = (short) (flashTimer + elapsedTime);
                                }
                            } else {
                                medalFlying = true;
                                // The flight starts at the medal's mark on the bar, at y 119 in
                                // 16.16, and its velocity is the whole-pixel distance to its slot
                                // on the chest.
                                medalX = (scoreMarkX[newMedalIndex] << 16) - GameField.medalImage.getHeight() / 2;
                                medalY = 7798784;
                                medalVelX = resultChestX + medalOffsets[Game.chestOpened.length - 2][newMedalIndex][0]
                                        - scoreMarkX[newMedalIndex];
                                medalVelY = resultChestY + medalOffsets[Game.chestOpened.length - 2][newMedalIndex][1] - 119;
                            }
                        }
                        if (medalFlying) {
                            if (medalY >> 16 < resultChestY + medalOffsets[Game.chestOpened.length - 2][newMedalIndex][1]) {
                                // Each millisecond adds velocity * 100 in 16.16, so the full
                                // distance takes about 65536 / 100 = 655 ms; once y reaches the
                                // slot the medal snaps to it and the animation flag clears.
                                medalX = (int) (medalX + medalVelX * elapsedTime * 100L);
                                medalY = (int) (medalY + medalVelY * elapsedTime * 100L);
                            } else {
                                medalX = resultChestX + medalOffsets[Game.chestOpened.length - 2][newMedalIndex][0] << 16;
                                medalY = resultChestY + medalOffsets[Game.chestOpened.length - 2][newMedalIndex][1] << 16;
                                medalAnimating = false;
                            }
                        }
                    }
                }
                // The star badge plays frames 0 to 3 about 100 ms apart once earned.
                if (starEarned && starBadgeFrame < 3) {
                    if (starBadgeTimer > 100) {
                        starBadgeFrame++;
                        starBadgeTimer = 0;
                    }
                    starBadgeTimer = (short) (starBadgeTimer + elapsedTime);
                }
                if (Game.musicState == 0) {
                    Game.stopAudio();
                }
                if (!musicStarted && !Game.pendingTransition && Game.musicState == 1) {
                    Game.playTrack(5);
                    musicStarted = true;
                    return;
                }
                break;
            }
            case 11:
                if (Game.musicState == 0) {
                    Game.stopAudio();
                }
                if (!musicStarted && !Game.pendingTransition && Game.musicState == 1) {
                    Game.playTrack(5);
                    musicStarted = true;
                }
                // When the text has scrolled fully above its start it jumps back to 202 px; it
                // moves up 2800 units of 1/65536 px per ms, about 43 px a second.
                if (creditsScroll >> 16 < -creditsHeight) {
                    creditsScroll = 13238272;
                }
                creditsScroll = (int) (creditsScroll - elapsedTime * 2800L);
                break;
            case 14: {
                // Final total: the play score, plus 500000 per star, plus a fixed 30000000. The
                // bar fills in proportion to 200 million at one pixel per elapsed millisecond, so
                // with a 180 px bar a total of 100 million stops at 90 px.
                finalScore = Game.totalScore + 500000 * Game.starCount + 30000000L;
                long target = finalScore * GameField.scoreBar.getWidth() / 200000000L;
                if (finalBarWidth < target) {
                    finalBarWidth = (short) (finalBarWidth + elapsedTime);
                    finalBarFilling = true;
                } else {
                    finalBarFilling = false;
                }
                // The gem counts frames 0 to 6, then loops 2 to 6 with gemReverse flipped each
                // time, so paint alternates forward and backward passes.
                if (gemTimer > 100) {
                    if (gemFrame == 6) {
                        gemFrame = 2;
                        gemReverse = !gemReverse;
                    } else {
                        gemFrame++;
                    }
                    gemTimer = 0;
                } else {
                    gemTimer = (short) (gemTimer + elapsedTime);
                }
                if (Game.musicState == 0) {
                    Game.stopAudio();
                }
                if (!musicStarted && !Game.pendingTransition && Game.musicState == 1) {
                    Game.playTrack(5);
                    musicStarted = true;
                    return;
                }
                break;
            }
            case 16:
                if (!Game.messageVisible && !Game.hintsShown[0]) {
                    Game.showMessage((short) 41, 10000, (byte) 0);
                    Game.hintsShown[0] = true;
                }
                // Set when the key flight on the level screen ends. After world index 4 the game
                // goes to the final score screen with the game completed. Otherwise it moves one world
                // on, resets the chest flags and saves, then flies the key to the new door.
                if (worldAdvancePending) {
                    // World index 4 is the last of the five; finishing it loads the final screen's
                    // images and marks the game completed.
                    if (Game.worldIdx == 4) {
                        Game.levelIdx = 7;
                        try {
                            GameField.backDecoration = Image.createImage("/back_decoration.png");
                            GameField.scoreMark = Image.createImage("/score_mark.png");
                            GameField.scoreBar = Image.createImage("/score_bar.png");
                            GameField.gemImage = Image.createImage("/gem.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        screenState = 14;
                        worldAdvancePending = false;
                        Game.gameCompleted = true;
                    } else {
                        // Otherwise the next world starts at its level 0 with fresh medal flags
                        // sized from that level's thresholds, progress is saved, and the key
                        // flight to the new door is set up.
                        viewedLevel = 0;
                        Game.levelIdx = 0;
                        viewedWorld++;
                        Game.worldIdx++;
                        Game.chestTotal = viewedChestCount = (byte) levelThresholds[(viewedWorld << 3) + viewedLevel].size();
                        Game.chestOpened = new boolean[viewedChestCount];
                        for (int i = 0; i < Game.chestOpened.length; i++) {
                            Game.chestOpened[i] = false;
                        }
                        viewedStarState = Game.chestStates[(viewedWorld << 3) + viewedLevel];
                        Game.saveProgress(true);
                        worldAdvancePending = false;
                        // The key starts where the HUD key ended its flight: x is 240 minus the
                        // offset and y is the offset, both in 16.16, since 15728640 is 240 << 16.
                        keyPos[0] = 15728640 - keyFlightOffset;
                        keyPos[1] = keyFlightOffset;
                        // Velocity per axis is the whole-pixel distance to the door's right edge
                        // and vertical middle.
                        keyVelocity[0] = (short) (Game.doorPositions[Game.worldIdx][0]
                                + lockedDoorImages[Game.worldIdx].getWidth() - (keyPos[0] >> 16));
                        keyVelocity[1] = (short) (Game.doorPositions[Game.worldIdx][1]
                                + (lockedDoorImages[Game.worldIdx].getHeight() >> 1) - (keyPos[1] >> 16));
                        // The direction flags decide, per axis, whether that axis stops when it
                        // passes its target going up or going down.
                        keyMovingPositive[0] = Game.doorPositions[Game.worldIdx][0] > keyPos[0] >> 16;
                        keyMovingPositive[1] = Game.doorPositions[Game.worldIdx][1] > keyPos[1] >> 16;
                        keyToDoor = true;
                        try {
                            levelTitle = TextLoader.load(148, Game.textBundle) + " " + (Game.worldIdx + 1) + ". "
                                    + TextLoader.load(149, Game.textBundle) + " "
                                    + (Game.gameCompleted ? Game.levelIdx + 1 : Game.levelIdx) + " "
                                    + TextLoader.load(150, Game.textBundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Each axis moves by velocity * elapsedTime * 80 in 16.16; the flight ends as soon
                // as either axis passes its target, leaving the other where it is.
                if (keyToDoor) {
                    if (keyMovingPositive[0]) {
                        if (keyPos[0] >> 16 < Game.doorPositions[Game.worldIdx][0] + lockedDoorImages[Game.worldIdx].getWidth()) {
                            keyPos[0] = (int) (keyPos[0] + keyVelocity[0] * elapsedTime * 80L);
                        } else {
                            keyToDoor = false;
                        }
                    } else if (keyPos[0] >> 16 > Game.doorPositions[Game.worldIdx][0] - lockedDoorImages[Game.worldIdx].getWidth()) {
                        keyPos[0] = (int) (keyPos[0] + keyVelocity[0] * elapsedTime * 80L);
                    } else {
                        keyToDoor = false;
                    }
                    if (keyMovingPositive[1]) {
                        if (keyPos[1] >> 16 < Game.doorPositions[Game.worldIdx][1]
                                + (lockedDoorImages[Game.worldIdx].getHeight() >> 1)) {
                            keyPos[1] = (int) (keyPos[1] + keyVelocity[1] * elapsedTime * 80L);
                        } else {
                            keyToDoor = false;
                        }
                    } else if (keyPos[1] >> 16 > Game.doorPositions[Game.worldIdx][1]
                            - (lockedDoorImages[Game.worldIdx].getHeight() >> 1)) {
                        keyPos[1] = (int) (keyPos[1] + keyVelocity[1] * elapsedTime * 80L);
                    } else {
                        keyToDoor = false;
                    }
                }
                if (Game.musicState == 0) {
                    Game.stopAudio();
                }
                if (!musicStarted && !Game.pendingTransition && Game.musicState == 1) {
                    Game.playTrack(5);
                    musicStarted = true;
                    return;
                }
                break;
            case 17:
                if (!Game.messageVisible && !Game.hintsShown[1]) {
                    Game.showMessage((short) 42, 10000, (byte) 0);
                    Game.hintsShown[1] = true;
                }
                if (!Game.messageVisible && !Game.hintsShown[2]) {
                    Game.showMessage((short) 43, 10000, (byte) 0);
                    Game.hintsShown[2] = true;
                }
                // Set from Game.levelChestsOpened when the level view opens. It launches a gold coin
                // from the chest towards the HUD coin slot at (viewedLevel + 1) coin widths.
                if (allChestsOpened) {
                    // The coin starts at x 120 (120 << 16) at the chest's upper middle; its x
                    // velocity aims at the HUD coin slot (viewedLevel + 1) coin widths in, and y
                    // climbs to the top of the screen.
                    goldX = 7864320;
                    goldY = 152 - chestImages[Game.chestOpened.length - 2].getHeight() / 2 << 16;
                    goldVelX = (viewedLevel + 1) * levelImages[7].getWidth() - 120;
                    goldVelY = 152 - chestImages[Game.chestOpened.length - 2].getHeight() / 2;
                    goldFlying = true;
                    allChestsOpened = false;
                    Game.levelChestsOpened = false;
                }
                if (goldFlying) {
                    // The coin moves until it leaves the top; after that either the world's last
                    // level hands over to the key flight, or the view slides on to the next level
                    // and saves.
                    if (goldY >> 16 > 0) {
                        goldX = (int) (goldX + goldVelX * elapsedTime * 100L);
                        goldY = (int) (goldY - goldVelY * elapsedTime * 100L);
                    } else {
                        // Level 7 is the last of a world's 8. levelIdx becomes 8 and the key
                        // flight starts instead of a move to the next level. Achievement 16 is set
                        // only if medalEveryRound was still true here.
                        if (Game.levelIdx == 7) {
                            Game.levelIdx++;
                            goldFlying = false;
                            keyFlying = true;
                            if (Game.medalEveryRound) {
                                Game.achievements[16] = true;
                            }
                            Game.medalEveryRound = true;
                            Game.achievements[13] = true;
                        } else {
                            System.out.println("next level");
                            previousLevel = viewedLevel;
                            viewedLevel++;
                            Game.levelIdx++;
                            chestSliding = true;
                            unlockAnimating = true;
                            slideForward = true;
                            previousChestCount = viewedChestCount;
                            previousStarState = viewedStarState;
                            goldFlying = false;
                            Game.chestTotal = viewedChestCount = (byte) levelThresholds[(viewedWorld << 3) + viewedLevel].size();
                            Game.chestOpened = new boolean[viewedChestCount];
                            for (int i = 0; i < Game.chestOpened.length; i++) {
                                Game.chestOpened[i] = false;
                            }
                            viewedStarState = Game.chestStates[(viewedWorld << 3) + viewedLevel];
                            Game.saveProgress(true);
                        }
                        coverFrame = 0;
                        try {
                            levelTitle = TextLoader.load(148, Game.textBundle) + " " + (Game.worldIdx + 1) + ". "
                                    + TextLoader.load(149, Game.textBundle) + " "
                                    + (Game.gameCompleted ? Game.levelIdx + 1 : Game.levelIdx) + " "
                                    + TextLoader.load(150, Game.textBundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The lid switches to its open frame after about 30 ms, but not during a slide
                    // or key flight.
                    if (coverTimer > 30 && !chestSliding && !keyFlying) {
                        coverFrame = 1;
                    } else {
                        coverTimer = (short) (coverTimer + elapsedTime);
                    }
                }
                if (chestSliding) {
                    // The slide runs until slideOffset passes 120 plus half the new chest's width,
                    // at 10000 units of 1/65536 px per ms, about 150 px a second.
                    if (slideOffset >> 16 < 120 + chestImages[viewedChestCount - 2].getWidth() / 2) {
                        slideOffset = (int) (slideOffset + elapsedTime * 10000L);
                    } else {
                        chestSliding = false;
                        slideOffset = 0;
                    }
                } else if (unlockAnimating) {
                    // Each of the three unlock steps runs unlockOffset from 0 to 152 px at 7000
                    // units of 1/65536 px per ms, then the next begins; after step 2 the animation
                    // ends.
                    if (unlockOffset >> 16 >= 152) {
                        if (unlockStep < 2) {
                            unlockStep++;
                        } else {
                            unlockStep = 0;
                            unlockAnimating = false;
                        }
                        unlockOffset = 0;
                    } else {
                        unlockOffset = (int) (unlockOffset + elapsedTime * 7000L);
                    }
                } else if (keyFlying) {
                    // The HUD key moves diagonally down and left, about 46 px a second, until it
                    // has travelled 120 minus half its width; then the world map opens with
                    // worldAdvancePending set.
                    if (keyFlightOffset >> 16 < 120 - levelImages[8].getWidth() / 2) {
                        keyFlightOffset = (int) (keyFlightOffset + elapsedTime * 3000L);
                    } else {
                        keyFlying = false;
                        worldAdvancePending = true;
                        screenState = 16;
                        lockedDoorClicks = 0;
                    }
                }
                // The shine runs on levels before the current one, on earlier worlds, and on every
                // level once the game is complete.
                if (viewedWorld == Game.worldIdx && viewedLevel < Game.levelIdx || viewedWorld < Game.worldIdx
                        || Game.gameCompleted) {
                    if (shineTimer > 100) {
                        shineTimer = 0;
                        shineFrame++;
                    } else {
                        shineTimer = (short) (shineTimer + elapsedTime);
                    }
                    if (shineFrame == 6) {
                        shineFrame = 0;
                    }
                }
                if (Game.musicState == 0) {
                    Game.stopAudio();
                }
                if (!musicStarted && !Game.pendingTransition && Game.musicState == 1) {
                    Game.playTrack(5);
                    musicStarted = true;
                    return;
                }
                break;
            case 18:
                if (!Game.messageVisible && !Game.hintsShown[6]) {
                    Game.showMessage((short) 47, 10000, (byte) 0);
                    Game.hintsShown[6] = true;
                }
                if (!Game.messageVisible && !Game.hintsShown[10]) {
                    Game.showMessage((short) 51, 10000, (byte) 0);
                    Game.hintsShown[10] = true;
                }
                // The star moves at velocity * elapsedTime * 500 in 16.16; a totem-bound star
                // stops when it rises past its slot, a bank-bound one when it drops below the
                // bank.
                if (starFlying) {
                    starPos[0] = (int) (starPos[0] + starVelocity[0] * elapsedTime * 500L);
                    starPos[1] = (int) (starPos[1] + starVelocity[1] * elapsedTime * 500L);
                    if (starToTotem) {
                        if (starPos[1] >> 16 < starSlotOffsets[slotIndex(shopLevels[0][selectedItem])][1] + 152
                                - levelImages[3].getHeight() / 2 - 25 - 20) {
                            starFlying = false;
                        }
                    } else if (starPos[1] >> 16 > starBankPos[1]) {
                        starFlying = false;
                    }
                }
                if (eyeAnimating) {
                    // The eyes step every 70 ms and stop at frame 2, which paint draws as row 0.
                    if (eyeTimer > 70) {
                        eyeTimer = 0;
                        eyeFrame++;
                    } else {
                        eyeTimer = (short) (eyeTimer + elapsedTime);
                    }
                    if (eyeFrame == 2) {
                        eyeTimer = 0;
                        eyeAnimating = false;
                    }
                }
                if (totemFilling) {
                    // The fill offset shrinks by 5000 units of 1/65536 px per ms; when it is
                    // spent, a totem (index below 5) that reached level 3 starts blinking, and any
                    // other item hides the eyes.
                    if (fillOffset >> 16 > 0) {
                        fillOffset = (int) (fillOffset - elapsedTime * 5000L);
                    } else {
                        if (selectedItem < 5 && shopLevels[0][selectedItem] == 3) {
                            eyeFrame = 0;
                            eyeAnimating = true;
                        } else {
                            eyeFrame = -1;
                        }
                        totemFilling = false;
                    }
                }
                if (Game.musicState == 0) {
                    Game.stopAudio();
                }
                if (!musicStarted && !Game.pendingTransition && Game.musicState == 1) {
                    Game.playTrack(5);
                    musicStarted = true;
                    return;
                }
                break;
            case 19:
                // While held, up scrolls towards 0 and down towards (-scrollMax) << 16, each at
                // Game.scrollSpeed per millisecond in 16.16.
                if (scrollKeys[0] && scrollOffset < 0) {
                    scrollOffset = (int) (scrollOffset + elapsedTime * Game.scrollSpeed);
                }
                if (scrollKeys[1] && scrollOffset > -scrollMax << 16) {
                    scrollOffset = (int) (scrollOffset - elapsedTime * Game.scrollSpeed);
                }
                if (!musicStarted && !Game.pendingTransition && Game.musicState == 1) {
                    Game.playTrack(5);
                    musicStarted = true;
                }
                if (Game.musicState == 0) {
                    Game.stopAudio();
                }
                if (!musicStarted && !Game.pendingTransition && Game.musicState == 1) {
                    Game.playTrack(5);
                    musicStarted = true;
                    return;
                }
                break;
            case 27:
                System.out.println("update menu state load menu");
                // Reload waits while the game screen is current, because releaseResources set this
                // state before control passed to it.
                if (Game.currentScreen == 1) {
                    return;
                }
                Game.showLoading((byte) 15);
                loadResources();
                Game.loadingStep();
                // Coming back from the game screen opens the shop after a fully medalled level and
                // the level view otherwise; a pending transition sends the player to the main menu
                // instead.
                if (Game.previousScreen == 1) {
                    if (openShopAfterLevel) {
                        loadShopLevels();
                        screenState = 18;
                        shopFromMainMenu = false;
                        // The shop's second button label depends on how the shop was entered: 232
                        // after a level, 14 from the main menu.
                        buttonTextIds[18][1][0] = 232;
                    } else {
                        screenState = 17;
                    }
                    GameField.bonusMode = false;
                    if (Game.pendingTransition) {
                        screenState = 3;
                        Game.pendingTransition = false;
                    }
                } else {
                    screenState = 3;
                }
                active = true;
                return;
            default:
                break;
        }
    }

    // raises the shop limits unlocked by the given number of earned stars
    static void applyStarUnlocks(short stars) {
        // Callers pass Game.starCount right after raising it by one, so each listed count applies
        // once as it is passed. Counts not listed unlock nothing. loadShopLevels reads totemCounts
        // and bonusCounts as the shop limits.
        switch (stars) {
            // A cap of 0 lets an item be bought to level 0; later counts raise the same caps step
            // by step up to 3, as bonus 6 goes 0, 1, 2, 3 at 1, 13, 25 and 51 stars.
            case 1:
                Game.bonusCounts[0] = 0;
                Game.bonusCounts[6] = 0;
                return;
            case 2:
                Game.totemCounts[3] = 0;
                Game.bonusCounts[2] = 0;
                return;
            case 3:
                Game.bonusCounts[5] = 0;
                Game.bonusCounts[3] = 0;
                Game.bonusCounts[7] = 0;
                return;
            case 4:
                Game.totemCounts[4] = 0;
                return;
            case 6:
                Game.bonusCounts[8] = 0;
                return;
            case 8:
                // One count can touch a cap set earlier: bonus 3 becomes 0 at three stars and 1
                // here at eight.
                Game.totemCounts[0] = 0;
                Game.bonusCounts[3] = 1;
                Game.bonusCounts[1] = 0;
                return;
            case 11:
                Game.totemCounts[2] = 0;
                return;
            case 12:
                Game.totemCounts[1] = 0;
                return;
            case 13:
                Game.bonusCounts[6] = 1;
                Game.bonusCounts[4] = 0;
                return;
            case 14:
                Game.bonusCounts[0] = 1;
                return;
            case 16:
                Game.totemCounts[3] = 1;
                Game.bonusCounts[7] = 1;
                return;
            case 18:
                Game.bonusCounts[5] = 1;
                return;
            case 20:
                Game.totemCounts[1] = 1;
                Game.bonusCounts[1] = 1;
                return;
            case 22:
                Game.bonusCounts[2] = 1;
                return;
            case 24:
                Game.totemCounts[4] = 1;
                return;
            case 25:
                Game.bonusCounts[6] = 2;
                return;
            case 26:
                Game.totemCounts[2] = 1;
                return;
            case 27:
                Game.bonusCounts[0] = 2;
                return;
            case 29:
                Game.bonusCounts[4] = 1;
                return;
            case 31:
                Game.bonusCounts[3] = 2;
                return;
            case 32:
                Game.totemCounts[3] = 2;
                return;
            case 34:
                Game.totemCounts[0] = 1;
                return;
            case 35:
                Game.bonusCounts[8] = 1;
                return;
            case 37:
                Game.totemCounts[1] = 2;
                return;
            case 39:
                Game.bonusCounts[2] = 2;
                return;
            case 41:
                Game.bonusCounts[5] = 2;
                return;
            case 43:
                Game.totemCounts[4] = 2;
                return;
            case 45:
                Game.bonusCounts[7] = 2;
                return;
            case 47:
                Game.totemCounts[2] = 2;
                return;
            case 49:
                Game.bonusCounts[8] = 2;
                return;
            case 51:
                Game.bonusCounts[6] = 3;
                return;
            case 53:
                Game.totemCounts[0] = 2;
                return;
            case 55:
                Game.bonusCounts[4] = 2;
                return;
            case 57:
                Game.totemCounts[4] = 3;
                return;
            case 59:
                Game.bonusCounts[2] = 3;
                return;
            case 60:
                Game.bonusCounts[7] = 3;
                return;
            case 62:
                Game.bonusCounts[8] = 3;
                Game.totemCounts[2] = 3;
                return;
            case 66:
                Game.bonusCounts[1] = 2;
                return;
            case 68:
                Game.bonusCounts[4] = 3;
                Game.totemCounts[1] = 3;
                return;
            case 72:
                Game.totemCounts[3] = 3;
                return;
            case 75:
                Game.bonusCounts[5] = 3;
                return;
            case 76:
                Game.bonusCounts[3] = 3;
                return;
            case 78:
                Game.bonusCounts[1] = 3;
                return;
            case 81:
                Game.bonusCounts[0] = 3;
                return;
            case 83:
                Game.totemCounts[0] = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Writes the levels back in the order loadShopLevels read them, totems first and then bonuses,
     * and saves.
     */
    private void copyToGame() {
        // Walks one index across both arrays, so shopLevels must have been built by loadShopLevels
        // for the same Game array lengths.
        byte index = 0;
        for (int i = 0; i < Game.ownedTotems.length; i++) {
            Game.ownedTotems[i] = shopLevels[0][index];
            index++;
        }
        for (int i = 0; i < Game.ownedBonuses.length; i++) {
            Game.ownedBonuses[i] = shopLevels[0][index];
            index++;
        }
        Game.saveProgress(true);
    }

    /**
     * Builds the shop's working copy: row 0 holds owned levels and row 1 the caps, totems first
     * then bonuses. It then sets the revealed totem height for the selected item and shows the
     * eyes when that item is at level 3. For a 100 px totem at level 1 the height is 2 * 25 = 50.
     */
    private void loadShopLevels() {
        shopLevels[0] = new byte[Game.ownedTotems.length + Game.ownedBonuses.length];
        shopLevels[1] = new byte[Game.ownedTotems.length + Game.ownedBonuses.length];
        byte index = 0;
        for (int i = 0; i < Game.ownedTotems.length; i++) {
            shopLevels[0][index] = Game.ownedTotems[i];
            shopLevels[1][index] = Game.totemCounts[i];
            index++;
        }
        for (int i = 0; i < Game.ownedBonuses.length; i++) {
            shopLevels[0][index] = Game.ownedBonuses[i];
            shopLevels[1][index] = Game.bonusCounts[i];
            index++;
        }
        totemFillHeight = (short) ((shopLevels[0][selectedItem] + 1) * (totemImages[selectedItem].getHeight() / 4));
        if (shopLevels[0][selectedItem] == 3) {
            eyeFrame = 0;
            return;
        }
        eyeFrame = -1;
    }

    /**
     * Points the view at the current progress level and prepares a new round. The bar's right end
     * is the star target, or the sum of the first two thresholds when the level has no star (10
     * and 20 give 30), doubled in hard mode; medal flags are created only if missing.
     */
    private void prepareLevel() {
        viewedLevel = Game.levelIdx;
        viewedWorld = Game.worldIdx;
        short flatLevel = (short) ((viewedWorld << 3) + viewedLevel);
        viewedChestCount = (byte) levelThresholds[flatLevel].size();
        viewedStarState = Game.chestStates[flatLevel];
        short barMax = (short) (levelStarScores[flatLevel] * (Game.hardMode ? 2 : 1));
        if (barMax == 0) {
            for (int i = 0; i < 2; i++) {
                barMax += ((Short) levelThresholds[flatLevel].elementAt(i)).shortValue() * (Game.hardMode ? 2 : 1);
            }
        }
        scoreBarMax = barMax;
        if (Game.chestOpened == null) {
            System.out.println("first update g_last_open_chest_medals");
            Game.chestOpened = new boolean[levelThresholds[flatLevel].size()];
            for (int i = 0; i < Game.chestOpened.length; i++) {
                Game.chestOpened[i] = false;
            }
        }
        Game.levelStarted = true;
        Game.roundScore = 0;
    }

    /**
     * Compares owned level with cap for every item and reports any difference; the shop's continue
     * button uses it to ask before leaving with unspent stars.
     */
    private boolean anyItemBelowLimit() {
        for (int i = 0; i < shopLevels[0].length; i++) {
            if (shopLevels[0][i] != shopLevels[1][i]) {
                return true;
            }
        }
        return false;
    }

    // maps a shop level to its star slot in starSlotOffsets
    private static byte slotIndex(byte level) {
        // Levels outside 0 to 3, such as -1 for an item not bought, give -1, so loops that start
        // after the returned slot begin at slot 0.
        int slot = -1;
        switch (level) {
            case 0:
                slot = 0;
                break;
            case 1:
                slot = 1;
                break;
            case 2:
                slot = 3;
                break;
            case 3:
                slot = 5;
                break;
            default:
                break;
        }
        return (byte) slot;
    }

    /**
     * Draws the current state into the 240 by 304 screen, then its buttons, then fires a scheduled
     * soft-key confirm. The labelled block lets each case skip the shared trailing text; only
     * state 25 and a failure on the final screen fall out to it.
     */
    final void paint(Graphics g) {
        if (!active) {
            return;
        }
        // Resets the clip and clears the whole screen in the current colour before any state
        // draws.
        g.setClip(0, 0, 240, 304);
        g.fillRect(0, 0, 240, 304);
        draw: {
            switch (screenState) {
                case 1:
                    drawBackground(g, (byte) 0);
                    // Arguments after the graphics: x, y, text id, font, anchor, whether to wrap,
                    // wrap width and extra line spacing.
                    drawWrappedText(g, 120, 80, 30, 1, 0, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                case 2:
                    drawBackground(g, (byte) 0);
                    drawWrappedText(g, 120, 80, 18, 0, 0, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                case 3:
                    g.drawImage(backgroundImages[0], 0, 0, 0);
                    g.drawImage(titleImage, 120, 0, 17);
                    g.drawImage(menuImages[0], 0, 304, 36);
                    // Doors of worlds after the current one are drawn locked; the current world's
                    // door is drawn lit.
                    for (int i = Game.worldIdx + 1; i < 5; i++) {
                        g.drawImage(lockedDoorImages[i], Game.doorPositions[i][0], Game.doorPositions[i][1], 0);
                    }
                    g.drawImage(doorLightImages[Game.worldIdx], Game.doorPositions[Game.worldIdx][0],
                            Game.doorPositions[Game.worldIdx][1], 0);
                    break draw;
                case 4:
                    drawBackground(g, (byte) 1);
                    drawWrappedText(g, 120, 25, 26, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    drawWrappedText(g, 48, 54, 36, 1, 1, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    drawWrappedText(g, 48, 111, 35, 1, 1, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    drawWrappedText(g, 48, 165, 34, 1, 1, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    drawWrappedText(g, 48, 225, 157, 1, 1, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                // The help page follows the value of the screen's selector, 0 to 6, each showing
                // one text and a page/7 counter.
                case 5: {
                    drawBackground(g, (byte) 1);
                    drawWrappedText(g, 120, 25, 70, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    int page = 1;
                    switch (buttonLayout[screenState][0][1]) {
                        case 0:
                            drawWrappedText(g, 120, 60, 55, 0, 0, true, 220, TextRenderer.defaultFont.lineHeight(0) / 3);
                            break;
                        case 1:
                            drawWrappedText(g, 120, 60, 57, 0, 0, true, 220, TextRenderer.defaultFont.lineHeight(0) / 3);
                            page = 2;
                            break;
                        case 2:
                            drawWrappedText(g, 120, 60, 58, 0, 0, true, 220, TextRenderer.defaultFont.lineHeight(0) / 3);
                            page = 3;
                            break;
                        case 3:
                            drawWrappedText(g, 120, 60, 59, 0, 0, true, 220, TextRenderer.defaultFont.lineHeight(0) / 3);
                            page = 4;
                            break;
                        case 4:
                            drawWrappedText(g, 120, 60, 60, 0, 0, true, 220, TextRenderer.defaultFont.lineHeight(0) / 3);
                            page = 5;
                            break;
                        case 5:
                            drawWrappedText(g, 120, 60, 61, 0, 0, true, 220, TextRenderer.defaultFont.lineHeight(0) / 3);
                            page = 6;
                            break;
                        case 6:
                            drawWrappedText(g, 120, 60, 62, 0, 0, true, 220, TextRenderer.defaultFont.lineHeight(0) / 3);
                            page = 7;
                            break;
                        default:
                            break;
                    }
                    try {
                        g.setClip(0, 0, 240, 304);
                        TextRenderer.defaultFont.drawText(g, 0, page + "/7", 120, 237, 0);
                        break draw;
                    } catch (Exception e) {
                        break draw;
                    }
                }
                case 6:
                    drawBackground(g, (byte) 1);
                    // With confirmQuit the dialog asks about leaving the round; otherwise it asks
                    // about leaving the game, using text 73 instead of 13 while a transition is
                    // pending.
                    if (confirmQuit) {
                        drawWrappedText(g, 120, 25, 25, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(1) >> 1);
                        drawWrappedText(g, 120, 80, 68, 0, 0, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                        break draw;
                    }
                    drawWrappedText(g, 120, 25, 27, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    drawWrappedText(g, 120, 80, Game.pendingTransition ? 73 : 13, 0, 0, true, 192,
                            TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                case 7:
                    drawBackground(g, (byte) 0);
                    drawWrappedText(g, 120, 50, 75, 0, 0, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                case 8:
                    drawBackground(g, (byte) 0);
                    drawWrappedText(g, 120, 50, 17, 0, 0, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                case 9:
                case 22:
                    drawBackground(g, (byte) 1);
                    drawWrappedText(g, 120, 25, 31, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                // Result screen: round and crystal scores with their total, the chest, and the bar
                // with threshold marks and medals.
                case 10: {
                    drawBackground(g, (byte) 0);
                    drawWrappedText(g, 120, 25, 86, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    g.drawImage(GameField.backDecoration, 120, 64, 17);
                    g.drawImage(GameField.resultElements, scoreIconPos[0], scoreIconPos[1], 0);
                    drawWrappedText(g, scoreIconPos[0] + GameField.resultElements.getWidth() + 5,
                            scoreIconPos[1] + 3 * TextRenderer.defaultFont.lineHeight(0) / 2, 87, 0, 1, false, 240,
                            TextRenderer.defaultFont.lineHeight(0) >> 1);
                    drawWrappedText(g, scoreIconPos[0] + GameField.resultElements.getWidth() + 5,
                            scoreIconPos[1] + GameField.resultElements.getHeight() / 2
                            + 3 * TextRenderer.defaultFont.lineHeight(0) / 2, 88, 0, 1, false, 240,
                            TextRenderer.defaultFont.lineHeight(0) >> 1);
                    drawWrappedText(g, 240 - scoreIconPos[0], scoreIconPos[1] + 3 * TextRenderer.defaultFont.lineHeight(0) / 2,
                            String.valueOf(Game.roundScore), 0, 2, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                    drawWrappedText(g, 240 - scoreIconPos[0], scoreIconPos[1] + GameField.resultElements.getHeight() / 2
                            + 3 * TextRenderer.defaultFont.lineHeight(0) / 2, String.valueOf(Game.crystalScore), 0, 2, false, 240,
                            TextRenderer.defaultFont.lineHeight(0) >> 1);
                    drawWrappedText(g, 120, 85, 90, 0, 0, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                    drawWrappedText(g, 120, 99, String.valueOf(Game.roundScore + Game.crystalScore), 0, 0, false, 240,
                            TextRenderer.defaultFont.lineHeight(0) >> 1);
                    g.drawRegion(GameField.chestCover, 0, 0, GameField.chestCover.getWidth() / 2,
                            GameField.chestCover.getHeight(), 0, 120 - (GameField.chestCover.getWidth() >> 2), 154, 0);
                    g.drawImage(GameField.chestImage, resultChestX, resultChestY, 20);
                    short barWidth = (short) GameField.scoreBar.getWidth();
                    short barHeight = (short) (GameField.scoreBar.getHeight() >> 1);
                    // The score bar image holds the empty bar in its top half and the full bar in
                    // its bottom half; the full half is drawn through a clip as wide as the fill.
                    g.drawRegion(GameField.scoreBar, 0, 0, barWidth, barHeight, 0, 115 - (barWidth >> 1), 119, 0);
                    g.setClip(120 - (barWidth >> 1), 119, scoreBarFill >> 16, barHeight);
                    g.drawRegion(GameField.scoreBar, 0, barHeight, barWidth, barHeight, 0, 115 - (barWidth >> 1), 119, 0);
                    g.setClip(0, 0, 240, 304);
                    byte chestCount = (byte) levelThresholds[(viewedWorld << 3) + viewedLevel].size();
                    if (viewedWorld == Game.worldIdx && viewedLevel == Game.levelIdx) {
                        // Labels alternate above and below the bar so neighbouring thresholds do
                        // not overlap.
                        boolean below = false;
                        for (int i = 0; i < chestCount; i++) {
                            // Medals already on the chest, and the one being won now, lose their
                            // label and mark.
                            if (!Game.chestOpened[i] && newMedalIndex != i) {
                                drawWrappedText(g, scoreMarkX[i], below ? 119 + GameField.scoreMark.getHeight() + 4
                                        : 119 - (TextRenderer.defaultFont.lineHeight(0) >> 1),
                                        ((Short) levelThresholds[(viewedWorld << 3) + viewedLevel].elementAt(i)).shortValue()
                                        * (Game.hardMode ? 2 : 1) + "K", 0, 0, false, 240,
                                        TextRenderer.defaultFont.lineHeight(0));
                                g.drawImage(GameField.scoreMark, scoreMarkX[i], 119 + (barHeight >> 1), 3);
                            }
                            below = !below;
                            if (newMedalIndex == i && medalFlying) {
                                g.drawRegion(GameField.medalImage, i * 25, 0, 25, 25, 0, medalX >> 16, medalY >> 16, 20);
                            } else if (Game.chestOpened[i]) {
                                g.drawRegion(GameField.medalImage, i * 25, 0, 25, 25, 0,
                                        resultChestX + medalOffsets[chestCount - 2][i][0],
                                        resultChestY + medalOffsets[chestCount - 2][i][1], 20);
                            }
                            if (newMedalIndex == i && flashFrame < 8) {
                                short frameWidth = (short) (GameField.medalAnimation.getWidth() / 8);
                                g.drawRegion(GameField.medalAnimation, flashFrame * frameWidth, 0, frameWidth,
                                        GameField.medalAnimation.getHeight(), 0, scoreMarkX[i] - (frameWidth >> 1),
                                        119 + (barHeight >> 1) - (GameField.medalAnimation.getHeight() >> 1), 0);
                            }
                        }
                    } else {
                        // For any other level every medal is shown on the chest.
                        for (int i = 0; i < chestCount; i++) {
                            g.drawRegion(GameField.medalImage, i * 25, 0, 25, 25, 0,
                                    resultChestX + medalOffsets[chestCount - 2][i][0],
                                    resultChestY + medalOffsets[chestCount - 2][i][1], 20);
                        }
                    }
                    // The star badge is drawn while the star is unearned or was earned this round;
                    // the star target label appears only while it is unearned.
                    if (viewedStarState != 0 && (viewedStarState != 1 || !starEarned)) {
                        break draw;
                    }
                    // Badge frames are quarters of the star image.
                    g.drawRegion(GameField.starAnimation, starBadgeFrame * (GameField.starAnimation.getWidth() / 4), 0,
                            GameField.starAnimation.getWidth() / 4, GameField.starAnimation.getHeight(), 0,
                            217 - (GameField.starAnimation.getWidth() >> 3), 114, 0);
                    if (viewedStarState == 0) {
                        drawWrappedText(g, 217, 119 + GameField.starAnimation.getHeight() + TextRenderer.defaultFont.lineHeight(0)
                                + (TextRenderer.defaultFont.lineHeight(0) >> 1) - 5,
                                levelStarScores[(viewedWorld << 3) + viewedLevel] * (Game.hardMode ? 2 : 1) + "K",
                                0, 0, false, 240, TextRenderer.defaultFont.lineHeight(0));
                    }
                    break draw;
                }
                case 11:
                    drawBackground(g, (byte) 1);
                    try {
                        creditsText = TextLoader.load(233, Game.textBundle);
                        // The credits height is measured once: wrapped line count times 1.5 line
                        // heights.
                        if (creditsHeight == -1) {
                            creditsHeight = (short) (TextRenderer.defaultFont.wrap(0, creditsText, 220).size()
                                    * (TextRenderer.defaultFont.lineHeight(0) + (TextRenderer.defaultFont.lineHeight(0) >> 1)));
                        }
                    } catch (Exception e) {
                        creditsText = " ";
                    }
                    drawWrappedText(g, 120, 25, 234, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    // The scroll area is clipped to y 50 through 252.
                    g.setClip(0, 50, 240, 202);
                    drawWrappedText(g, 120, 48 + (creditsScroll >> 16), creditsText, 0, 0, true, 220,
                            TextRenderer.defaultFont.lineHeight(0) / 3);
                    break draw;
                case 13:
                    drawBackground(g, (byte) 1);
                    drawWrappedText(g, 120, 50, 79, 1, 0, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                case 14:
                    try {
                        drawBackground(g, (byte) 0);
                        g.drawImage(GameField.backDecoration, 120, 100, 17);
                        short frameWidth = (short) (GameField.gemImage.getWidth() / 7);
                        // A reversed pass maps frame f to 8 - f, so gemFrame 3 shows frame 5.
                        g.drawRegion(GameField.gemImage, (gemReverse ? 6 - gemFrame + 2 : (int) gemFrame) * frameWidth, 0,
                                frameWidth, GameField.gemImage.getHeight(), 0, gemPos[0] - (frameWidth >> 1),
                                gemPos[1] - (GameField.gemImage.getHeight() >> 1), 0);
                        drawWrappedText(g, 120, 22, 159, 0, 0, false, 240, TextRenderer.defaultFont.lineHeight(0));
                        drawWrappedText(g, 10, 100 + 2 * TextRenderer.defaultFont.lineHeight(0), 90, 0, 1, false, 120,
                                TextRenderer.defaultFont.lineHeight(0) >> 1);
                        TextRenderer.defaultFont.drawText(g, 0, String.valueOf(Game.totalScore), 230,
                                100 + 2 * TextRenderer.defaultFont.lineHeight(0), 2);
                        drawWrappedText(g, 10, 100 + 5 * TextRenderer.defaultFont.lineHeight(0), 89, 0, 1, false, 80,
                                TextRenderer.defaultFont.lineHeight(0) >> 1);
                        TextRenderer.defaultFont.drawText(g, 0, String.valueOf(500000 * Game.starCount), 230,
                                100 + 5 * TextRenderer.defaultFont.lineHeight(0), 2);
                        drawWrappedText(g, 10, 100 + 8 * TextRenderer.defaultFont.lineHeight(0), 237, 0, 1, false, 120,
                                TextRenderer.defaultFont.lineHeight(0) >> 1);
                        TextRenderer.defaultFont.drawText(g, 0, "30000000", 230, 100 + 8 * TextRenderer.defaultFont.lineHeight(0), 2);
                        TextRenderer.defaultFont.drawText(g, 0, String.valueOf(finalScore), 120, 187, 0);
                        g.drawRegion(GameField.scoreBar, 0, 0, GameField.scoreBar.getWidth(), GameField.scoreBar.getHeight() / 2,
                                0, finalBarPos[0], finalBarPos[1], 0);
                        g.setClip(finalBarPos[0], finalBarPos[1], finalBarWidth, GameField.scoreBar.getHeight() / 2);
                        g.drawRegion(GameField.scoreBar, 0, GameField.scoreBar.getHeight() / 2, GameField.scoreBar.getWidth(),
                                GameField.scoreBar.getHeight() / 2, 0, finalBarPos[0], finalBarPos[1], 0);
                        g.setClip(0, 0, 240, 304);
                        short markX = (short) GameField.scoreBar.getWidth();
                        short markMillions = 160;
                        boolean below = false;
                        // Marks run leftwards from the bar's right end every width / 6 px while
                        // still right of width / 6, labelled from 160M down by 20M. With a 160 px
                        // bar the step is 26, giving six marks at 160, 134, 108, 82, 56 and 30
                        // labelled 160M to 60M.
                        while (markX > (short) GameField.scoreBar.getWidth() / 6) {
                            g.drawImage(GameField.scoreMark, finalBarPos[0] + markX - 10,
                                    finalBarPos[1] + GameField.scoreBar.getHeight() / 4, 10);
                            TextRenderer.defaultFont.drawText(g, 0, markMillions + "M", finalBarPos[0] + markX - 10,
                                    below ? finalBarPos[1] + GameField.scoreMark.getHeight() + 8 : finalBarPos[1] - 8, 0);
                            markX -= (short) GameField.scoreBar.getWidth() / 6;
                            markMillions -= 20;
                            below = !below;
                        }
                        break draw;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // falls through to the final result text below
                        break;
                    }
                case 15:
                    drawBackground(g, (byte) 0);
                    drawWrappedText(g, 120, 50, 81, 0, 0, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                // World map. During the key flight only the locked doors from the current world on
                // and the key are drawn; otherwise a bordered caption band, the locked later doors
                // and the viewed door, lit if reachable or locked and lit if not.
                case 16: {
                    g.drawImage(backgroundImages[0], 0, 0, 0);
                    if (keyToDoor) {
                        for (int world = Game.worldIdx; world < 5; world++) {
                            g.drawImage(lockedDoorImages[world], Game.doorPositions[world][0], Game.doorPositions[world][1], 0);
                        }
                        g.drawImage(levelImages[8], keyPos[0] >> 16, keyPos[1] >> 16, 24);
                        break draw;
                    }
                    short tileX = 0;
                    short tileY;
                    // tileY ends at the first tile multiple at or past 58, and that becomes the
                    // band's height for the border pieces below.
                    for (tileY = 0; tileY < 58; tileY += Game.backdropTiles[0].getHeight()) {
                        for (; tileX < 240; tileX += Game.backdropTiles[0].getWidth()) {
                            g.drawImage(Game.backdropTiles[0], tileX, tileY, 0);
                        }
                        tileX = 0;
                    }
                    short borderY = 0;
                    // The left half of borderImage is the edge piece, rotated or mirrored for the
                    // four sides, and its right half is the corner piece.
                    for (short borderX = 0; borderX < 240; borderX += (short) (borderImage.getWidth() >> 1)) {
                        g.drawRegion(borderImage, 0, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 3, borderX, 0, 0);
                        g.drawRegion(borderImage, 0, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 0, borderX,
                                tileY - borderImage.getHeight(), 0);
                    }
                    for (; borderY < tileY - borderImage.getHeight(); borderY += borderImage.getHeight()) {
                        g.drawRegion(borderImage, 0, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 5, 0, borderY, 0);
                        g.drawRegion(borderImage, 0, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 6,
                                240 - (borderImage.getWidth() >> 1), borderY, 0);
                    }
                    g.drawRegion(borderImage, borderImage.getWidth() >> 1, 0, borderImage.getWidth() >> 1,
                            borderImage.getHeight(), 3, 0, 0, 0);
                    g.drawRegion(borderImage, borderImage.getWidth() >> 1, 0, borderImage.getWidth() >> 1,
                            borderImage.getHeight(), 6, 240 - (borderImage.getWidth() >> 1), 0, 0);
                    g.drawRegion(borderImage, borderImage.getWidth() >> 1, 0, borderImage.getWidth() >> 1,
                            borderImage.getHeight(), 5, 0, tileY - borderImage.getHeight(), 0);
                    g.drawRegion(borderImage, borderImage.getWidth() >> 1, 0, borderImage.getWidth() >> 1,
                            borderImage.getHeight(), 0, 240 - (borderImage.getWidth() >> 1), tileY - borderImage.getHeight(), 0);
                    drawWrappedText(g, 120, titleY, levelTitle, 0, 0, true, 232, TextRenderer.defaultFont.lineHeight(0) >> 1);
                    for (int i = Game.worldIdx + 1; i < 5; i++) {
                        g.drawImage(lockedDoorImages[i], Game.doorPositions[i][0], Game.doorPositions[i][1], 0);
                    }
                    if (viewedWorld <= Game.worldIdx) {
                        g.drawImage(doorLightImages[viewedWorld], Game.doorPositions[viewedWorld][0],
                                Game.doorPositions[viewedWorld][1], 0);
                        break draw;
                    }
                    g.drawImage(lockedLightDoorImages[viewedWorld], Game.doorPositions[viewedWorld][0],
                            Game.doorPositions[viewedWorld][1], 0);
                    break draw;
                }
                case 17:
                    try {
                        g.drawImage(backgroundImages[1], 0, 0, 0);
                        g.drawImage(levelImages[0], 0, 0, 0);
                        g.drawImage(levelImages[1], 120, 304, 33);
                        // Two-medal levels use the small cover and shine, every other count the
                        // big ones.
                        byte coverIndex = (byte) (viewedChestCount == 2 ? 0 : 1);
                        short chestX = (short) (120 - chestImages[viewedChestCount - 2].getWidth() / 2);
                        short chestY = (short) (152 - chestImages[viewedChestCount - 2].getHeight() - 9);
                        // While the coin flies the lid is drawn at its current frame, and the coin
                        // is drawn while its y is still positive.
                        if (goldFlying) {
                            g.drawRegion(chestCoverImages[coverIndex], coverFrame * chestFrameWidths[coverIndex], 0,
                                    chestFrameWidths[coverIndex], chestCoverImages[coverIndex].getHeight(), 0,
                                    120 - (chestFrameWidths[coverIndex] >> 1), chestY - chestCoverImages[coverIndex].getHeight(), 0);
                            if (goldY > 0) {
                                g.drawImage(goldIcon, goldX >> 16, goldY >> 16, 3);
                            }
                        }
                        // During a slide the outgoing chest moves by slideOffset, and the incoming
                        // one starts 120 plus half its width away on the other side and closes in.
                        if (chestSliding) {
                            short prevX = (short) (120 - chestImages[previousChestCount - 2].getWidth() / 2);
                            short prevY = (short) (152 - chestImages[previousChestCount - 2].getHeight() - 9);
                            byte prevCover = (byte) (previousChestCount == 2 ? 0 : 1);
                            short prevDrawX;
                            if (slideForward) {
                                chestX += (short) (120 + chestImages[viewedChestCount - 2].getWidth() / 2 - (slideOffset >> 16));
                                prevDrawX = (short) (prevX - (slideOffset >> 16));
                            } else {
                                chestX -= (short) (120 + chestImages[viewedChestCount - 2].getWidth() / 2 - (slideOffset >> 16));
                                prevDrawX = (short) (prevX + (slideOffset >> 16));
                            }
                            // On the current world of an unfinished game the outgoing chest's look
                            // follows where its level stood: ahead of progress it is chained and
                            // locked, behind it shines with all medals, and at progress it shows
                            // the medals saved in previousChestsOpened.
                            if (viewedWorld == Game.worldIdx && !Game.gameCompleted) {
                                if (previousLevel > Game.levelIdx) {
                                    g.drawImage(chestImages[previousChestCount - 2], prevDrawX, prevY, 20);
                                    g.drawRegion(chestCoverImages[prevCover], 0, 0, chestFrameWidths[prevCover],
                                            chestCoverImages[prevCover].getHeight(), 0,
                                            prevDrawX + chestImages[previousChestCount - 2].getWidth() / 2
                                            - (chestFrameWidths[prevCover] >> 1), prevY - chestCoverImages[prevCover].getHeight(), 0);
                                    g.drawImage(levelImages[5], prevDrawX + chestImages[previousChestCount - 2].getWidth() / 2,
                                            prevY + chestImages[previousChestCount - 2].getHeight(), 33);
                                    g.drawRegion(levelImages[5], 0, 0, levelImages[5].getWidth(), levelImages[5].getHeight(), 2,
                                            prevDrawX + chestImages[previousChestCount - 2].getWidth() / 2
                                            - (levelImages[5].getWidth() >> 1),
                                            prevY + chestImages[previousChestCount - 2].getHeight() - levelImages[5].getHeight(), 0);
                                    g.drawImage(levelImages[6], prevDrawX + chestImages[previousChestCount - 2].getWidth() / 2,
                                            prevY + chestImages[previousChestCount - 2].getHeight() / 2, 3);
                                } else if (previousLevel < Game.levelIdx) {
                                    g.drawImage(chestImages[previousChestCount - 2], prevDrawX, prevY, 20);
                                    g.drawRegion(chestShineImages[prevCover], shineFrame * chestFrameWidths[prevCover], 0,
                                            chestFrameWidths[prevCover], chestShineImages[prevCover].getHeight(), 0,
                                            prevDrawX + chestImages[previousChestCount - 2].getWidth() / 2
                                            - (chestFrameWidths[prevCover] >> 1), prevY - chestShineImages[prevCover].getHeight(), 0);
                                    for (int i = 0; i < previousChestCount; i++) {
                                        g.drawRegion(medalImage, i * 25, 0, 25, 25, 0,
                                                prevDrawX + medalOffsets[previousChestCount - 2][i][0],
                                                prevY + medalOffsets[previousChestCount - 2][i][1], 20);
                                    }
                                } else {
                                    g.drawImage(chestImages[previousChestCount - 2], prevDrawX, prevY, 20);
                                    g.drawRegion(chestCoverImages[prevCover], 0, 0, chestFrameWidths[prevCover],
                                            chestCoverImages[prevCover].getHeight(), 0,
                                            prevDrawX + chestImages[previousChestCount - 2].getWidth() / 2
                                            - (chestFrameWidths[prevCover] >> 1), prevY - chestCoverImages[prevCover].getHeight(), 0);
                                    for (int i = 0; i < previousChestCount; i++) {
                                        if (previousChestsOpened[i]) {
                                            g.drawRegion(medalImage, i * 25, 0, 25, 25, 0,
                                                    prevDrawX + medalOffsets[previousChestCount - 2][i][0],
                                                    prevY + medalOffsets[previousChestCount - 2][i][1], 20);
                                        }
                                    }
                                }
                                // The badge uses the left half of the star image for any star
                                // level and overlays the right half once the star is earned.
                                if (previousStarState == 0) {
                                    g.drawRegion(levelImages[2], 0, 0, levelImages[2].getWidth() / 2, levelImages[2].getHeight(), 0,
                                            prevDrawX + chestImages[previousChestCount - 2].getWidth(),
                                            starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                                } else if (previousStarState == 1) {
                                    g.drawRegion(levelImages[2], 0, 0, levelImages[2].getWidth() / 2, levelImages[2].getHeight(), 0,
                                            prevDrawX + chestImages[previousChestCount - 2].getWidth(),
                                            starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                                    g.drawRegion(levelImages[2], levelImages[2].getWidth() / 2, 0, levelImages[2].getWidth() / 2,
                                            levelImages[2].getHeight(), 0, prevDrawX + chestImages[previousChestCount - 2].getWidth(),
                                            starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                                }
                            } else {
                                // On other worlds or after completion every outgoing chest shines
                                // with all its medals.
                                g.drawImage(chestImages[previousChestCount - 2], prevDrawX, prevY, 20);
                                g.drawRegion(chestShineImages[prevCover], shineFrame * chestFrameWidths[prevCover], 0,
                                        chestFrameWidths[prevCover], chestShineImages[prevCover].getHeight(), 0,
                                        prevDrawX + chestImages[previousChestCount - 2].getWidth() / 2
                                        - (chestFrameWidths[prevCover] >> 1), prevY - chestShineImages[prevCover].getHeight(), 0);
                                for (int i = 0; i < previousChestCount; i++) {
                                    g.drawRegion(medalImage, i * 25, 0, 25, 25, 0,
                                            prevDrawX + medalOffsets[previousChestCount - 2][i][0],
                                            prevY + medalOffsets[previousChestCount - 2][i][1], 20);
                                }
                                if (previousStarState == 0) {
                                    g.drawRegion(levelImages[2], 0, 0, levelImages[2].getWidth() / 2, levelImages[2].getHeight(), 0,
                                            prevDrawX + chestImages[previousChestCount - 2].getWidth(),
                                            starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                                } else if (previousStarState == 1) {
                                    g.drawRegion(levelImages[2], 0, 0, levelImages[2].getWidth() / 2, levelImages[2].getHeight(), 0,
                                            prevDrawX + chestImages[previousChestCount - 2].getWidth(),
                                            starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                                    g.drawRegion(levelImages[2], levelImages[2].getWidth() / 2, 0, levelImages[2].getWidth() / 2,
                                            levelImages[2].getHeight(), 0, prevDrawX + chestImages[previousChestCount - 2].getWidth(),
                                            starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                                }
                            }
                        }
                        g.drawImage(chestImages[viewedChestCount - 2], chestX, chestY, 20);
                        // The HUD shows one coin per cleared level of the current world; a completed game and
                        // other worlds show all 8.
                        if (viewedWorld == Game.worldIdx && !Game.gameCompleted) {
                            for (int i = 0; i < Game.levelIdx; i++) {
                                g.drawImage(levelImages[7], i * levelImages[7].getWidth(), 0, 20);
                            }
                            short keyHalfWidth = (short) (levelImages[8].getWidth() >> 1);
                            short keyHalfHeight = (short) (levelImages[8].getHeight() >> 1);
                            if (viewedStarState == 0) {
                                g.drawRegion(levelImages[2], 0, 0, levelImages[2].getWidth() / 2, levelImages[2].getHeight(), 0,
                                        chestX + chestImages[viewedChestCount - 2].getWidth(),
                                        starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                            } else if (viewedStarState == 1) {
                                g.drawRegion(levelImages[2], 0, 0, levelImages[2].getWidth() / 2, levelImages[2].getHeight(), 0,
                                        chestX + chestImages[viewedChestCount - 2].getWidth(),
                                        starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                                g.drawRegion(levelImages[2], levelImages[2].getWidth() / 2, 0, levelImages[2].getWidth() / 2,
                                        levelImages[2].getHeight(), 0, chestX + chestImages[viewedChestCount - 2].getWidth(),
                                        starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                            }
                            // A level ahead of progress shows a closed lid, two chain pieces and a
                            // lock over the chest.
                            if (viewedLevel > Game.levelIdx) {
                                g.drawRegion(chestCoverImages[coverIndex], 0, 0, chestFrameWidths[coverIndex],
                                        chestCoverImages[coverIndex].getHeight(), 0,
                                        chestX + chestImages[viewedChestCount - 2].getWidth() / 2 - (chestFrameWidths[coverIndex] >> 1),
                                        chestY - chestCoverImages[coverIndex].getHeight(), 0);
                                g.drawImage(levelImages[5], chestX + chestImages[viewedChestCount - 2].getWidth() / 2,
                                        chestY + chestImages[viewedChestCount - 2].getHeight(), 33);
                                g.drawRegion(levelImages[5], 0, 0, levelImages[5].getWidth(), levelImages[5].getHeight(), 2,
                                        chestX + chestImages[viewedChestCount - 2].getWidth() / 2 - (levelImages[5].getWidth() >> 1),
                                        chestY + chestImages[viewedChestCount - 2].getHeight() - levelImages[5].getHeight(), 0);
                                g.drawImage(levelImages[6], chestX + chestImages[viewedChestCount - 2].getWidth() / 2,
                                        chestY + chestImages[viewedChestCount - 2].getHeight() / 2, 3);
                                // The HUD key, or the gem in world index 4, sits in the top-right
                                // corner or is offset by the key flight.
                                if (!keyFlying) {
                                    g.drawImage(levelImages[showGemIcon ? 9 : 8], 240 - keyHalfWidth, keyHalfHeight, 3);
                                } else {
                                    g.drawImage(levelImages[showGemIcon ? 9 : 8], 240 - keyHalfWidth - (keyFlightOffset >> 16),
                                            keyHalfHeight + (keyFlightOffset >> 16), 3);
                                }
                            } else if (viewedLevel < Game.levelIdx) {
                                g.drawRegion(chestShineImages[coverIndex], shineFrame * chestFrameWidths[coverIndex], 0,
                                        chestFrameWidths[coverIndex], chestShineImages[coverIndex].getHeight(), 0,
                                        chestX + chestImages[viewedChestCount - 2].getWidth() / 2 - (chestFrameWidths[coverIndex] >> 1),
                                        chestY - chestShineImages[coverIndex].getHeight(), 0);
                                for (int i = 0; i < viewedChestCount; i++) {
                                    g.drawRegion(medalImage, i * 25, 0, 25, 25, 0, chestX + medalOffsets[viewedChestCount - 2][i][0],
                                            chestY + medalOffsets[viewedChestCount - 2][i][1], 20);
                                }
                                if (!keyFlying) {
                                    g.drawImage(levelImages[showGemIcon ? 9 : 8], 240 - keyHalfWidth, keyHalfHeight, 3);
                                } else {
                                    g.drawImage(levelImages[showGemIcon ? 9 : 8], 240 - keyHalfWidth - (keyFlightOffset >> 16),
                                            keyHalfHeight + (keyFlightOffset >> 16), 3);
                                }
                            } else {
                                // The current level: the lid uses coverFrame unless the coin
                                // flight is drawing it, and only medals already won appear.
                                if (!goldFlying) {
                                    g.drawRegion(chestCoverImages[coverIndex], coverFrame * chestFrameWidths[coverIndex], 0,
                                            chestFrameWidths[coverIndex], chestCoverImages[coverIndex].getHeight(), 0,
                                            chestX + chestImages[viewedChestCount - 2].getWidth() / 2
                                            - (chestFrameWidths[coverIndex] >> 1), chestY - chestCoverImages[coverIndex].getHeight(), 0);
                                }
                                for (int i = 0; i < viewedChestCount; i++) {
                                    if (Game.chestOpened[i]) {
                                        g.drawRegion(medalImage, i * 25, 0, 25, 25, 0, chestX + medalOffsets[viewedChestCount - 2][i][0],
                                                chestY + medalOffsets[viewedChestCount - 2][i][1], 20);
                                    }
                                }
                                if (!keyFlying) {
                                    g.drawImage(levelImages[showGemIcon ? 9 : 8], 240 - keyHalfWidth, keyHalfHeight, 3);
                                } else {
                                    g.drawImage(levelImages[showGemIcon ? 9 : 8], 240 - keyHalfWidth - (keyFlightOffset >> 16),
                                            keyHalfHeight + (keyFlightOffset >> 16), 3);
                                }
                                // The chain and lock stay whole while the chest is still sliding
                                // in; then step 0 raises the lock, step 1 slides the mirrored
                                // chain piece up and left, and step 2 slides the remaining piece
                                // up and right.
                                if (unlockAnimating) {
                                    if (chestSliding) {
                                        g.drawImage(levelImages[5], chestX + chestImages[viewedChestCount - 2].getWidth() / 2,
                                                chestY + chestImages[viewedChestCount - 2].getHeight(), 33);
                                        g.drawRegion(levelImages[5], 0, 0, levelImages[5].getWidth(), levelImages[5].getHeight(), 2,
                                                chestX + chestImages[viewedChestCount - 2].getWidth() / 2
                                                - (levelImages[5].getWidth() >> 1),
                                                chestY + chestImages[viewedChestCount - 2].getHeight() - levelImages[5].getHeight(), 0);
                                        g.drawImage(levelImages[6], chestX + chestImages[viewedChestCount - 2].getWidth() / 2,
                                                chestY + chestImages[viewedChestCount - 2].getHeight() / 2, 3);
                                    } else {
                                        switch (unlockStep) {
                                            case 0:
                                                g.drawImage(levelImages[5], chestX + chestImages[viewedChestCount - 2].getWidth() / 2,
                                                        chestY + chestImages[viewedChestCount - 2].getHeight(), 33);
                                                g.drawRegion(levelImages[5], 0, 0, levelImages[5].getWidth(),
                                                        levelImages[5].getHeight(), 2,
                                                        chestX + chestImages[viewedChestCount - 2].getWidth() / 2
                                                        - (levelImages[5].getWidth() >> 1),
                                                        chestY + chestImages[viewedChestCount - 2].getHeight()
                                                        - levelImages[5].getHeight(), 0);
                                                g.drawImage(levelImages[6], chestX + chestImages[viewedChestCount - 2].getWidth() / 2,
                                                        chestY + chestImages[viewedChestCount - 2].getHeight() / 2
                                                        - (unlockOffset >> 16), 3);
                                                break;
                                            case 1:
                                                g.drawImage(levelImages[5], chestX + chestImages[viewedChestCount - 2].getWidth() / 2,
                                                        chestY + chestImages[viewedChestCount - 2].getHeight(), 33);
                                                g.drawRegion(levelImages[5], 0, 0, levelImages[5].getWidth(),
                                                        levelImages[5].getHeight(), 2,
                                                        chestX + chestImages[viewedChestCount - 2].getWidth() / 2
                                                        - (unlockOffset >> 16) - (levelImages[5].getWidth() >> 1),
                                                        chestY + chestImages[viewedChestCount - 2].getHeight()
                                                        - (unlockOffset >> 16) - levelImages[5].getHeight(), 0);
                                                break;
                                            case 2:
                                                g.drawImage(levelImages[5], chestX + chestImages[viewedChestCount - 2].getWidth() / 2
                                                        + (unlockOffset >> 16),
                                                        chestY + chestImages[viewedChestCount - 2].getHeight()
                                                        - (unlockOffset >> 16), 33);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Other worlds and completed games show a shining chest with all
                            // medals and a full row of eight coins.
                            g.drawRegion(chestShineImages[coverIndex], shineFrame * chestFrameWidths[coverIndex], 0,
                                    chestFrameWidths[coverIndex], chestShineImages[coverIndex].getHeight(), 0,
                                    chestX + chestImages[viewedChestCount - 2].getWidth() / 2 - (chestFrameWidths[coverIndex] >> 1),
                                    chestY - chestShineImages[coverIndex].getHeight(), 0);
                            for (int i = 0; i < viewedChestCount; i++) {
                                g.drawRegion(medalImage, i * 25, 0, 25, 25, 0, chestX + medalOffsets[viewedChestCount - 2][i][0],
                                        chestY + medalOffsets[viewedChestCount - 2][i][1], 20);
                            }
                            for (int i = 0; i < 8; i++) {
                                g.drawImage(levelImages[7], i * levelImages[7].getWidth(), 0, 20);
                            }
                            if (viewedStarState == 0) {
                                g.drawRegion(levelImages[2], 0, 0, levelImages[2].getWidth() / 2, levelImages[2].getHeight(), 0,
                                        chestX + chestImages[viewedChestCount - 2].getWidth(),
                                        starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                            } else if (viewedStarState == 1) {
                                g.drawRegion(levelImages[2], 0, 0, levelImages[2].getWidth() / 2, levelImages[2].getHeight(), 0,
                                        chestX + chestImages[viewedChestCount - 2].getWidth(),
                                        starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                                g.drawRegion(levelImages[2], levelImages[2].getWidth() / 2, 0, levelImages[2].getWidth() / 2,
                                        levelImages[2].getHeight(), 0, chestX + chestImages[viewedChestCount - 2].getWidth(),
                                        starBadgePos[1] - (levelImages[2].getHeight() >> 1), 0);
                            }
                        }
                        // Level arrows at the left (mirrored) and right edges, centred on y 123,
                        // match the tap zones onPointerPressed checks between y 112 and 152.
                        g.drawRegion(Game.arrowsImage, 0, 0, Game.arrowWidth, Game.arrowHeight, 2, 0,
                                123 - (Game.arrowHeight >> 1), 0);
                        g.drawRegion(Game.arrowsImage, 0, 0, Game.arrowWidth, Game.arrowHeight, 0, 240 - Game.arrowWidth,
                                123 - (Game.arrowHeight >> 1), 0);
                        break draw;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break draw;
                    }
                // Shop: background, back light and eyes for a totem at level 3, the selected
                // item's column with its revealed totem and star slots, the item description, the
                // star bank and any flying star.
                case 18: {
                    g.drawImage(backgroundImages[1], 0, 0, 0);
                    // Eye frame 2 is drawn as row 0.
                    byte eyeRow = eyeFrame == 2 ? (byte) 0 : eyeFrame;
                    if (selectedItem >= 0 && selectedItem < 5 && eyeFrame >= 0) {
                        g.drawImage(backLightImages[eyeRow], backLightPos[0], backLightPos[1], 20);
                    }
                    g.drawImage(menuImages[1], 0, 304 - menuImages[2].getHeight() - 13, 36);
                    g.drawImage(menuImages[2], 0, 304, 36);
                    g.drawImage(scrollbarImage, 0, 0, 0);
                    // The scroll thumb moves selectedItem * (track - thumb) / 13 across the 14
                    // items.
                    g.drawRegion(levelImages[4], 0, levelImages[4].getHeight() - levelImages[4].getWidth(),
                            levelImages[4].getWidth(), levelImages[4].getWidth(), 0,
                            selectedItem * (scrollbarImage.getWidth() - levelImages[4].getWidth()) / (totemImages.length - 1),
                            (scrollbarImage.getHeight() >> 1) - (levelImages[4].getWidth() >> 1), 0);
                    short[] columnPos = new short[2];
                    columnPos[0] = (short) (120 - levelImages[3].getWidth() / 2);
                    // The column is centred and then lifted 45 px; the star flight targets in
                    // update and onKeyPressed use the same lift.
                    columnPos[1] = (short) (152 - levelImages[3].getHeight() / 2 - 25 - 20);
                    short[] totemSize = new short[2];
                    short starFrameWidth = (short) (starAnimImages[0].getWidth() / 4);
                    totemSize[0] = (short) totemImages[selectedItem].getWidth();
                    totemSize[1] = (short) totemImages[selectedItem].getHeight();
                    g.drawImage(levelImages[3], columnPos[0], columnPos[1], 20);
                    g.drawImage(shadowImages[selectedItem], 120, columnPos[1], 33);
                    if (!starToTotem) {
                        // The clip reveals only the bought part of the totem from its base. On a
                        // sale the height has already dropped and fillOffset adds the lost quarter
                        // back, shrinking away; on a purchase the height has already risen and
                        // fillOffset subtracts the gained quarter, growing in. For an 80 px totem
                        // bought from level 1 to 2 the reveal grows from 40 to 60 px.
                        g.setClip(120 - (totemSize[0] >> 1), columnPos[1] - totemFillHeight - (fillOffset >> 16), totemSize[0],
                                totemFillHeight + (fillOffset >> 16));
                    } else {
                        g.setClip(120 - (totemSize[0] >> 1), columnPos[1] - totemFillHeight + (fillOffset >> 16), totemSize[0],
                                totemFillHeight - (fillOffset >> 16));
                    }
                    g.drawImage(totemImages[selectedItem], 120, columnPos[1], 33);
                    g.setClip(0, 0, 240, 304);
                    if (selectedItem >= 0 && selectedItem < 5 && eyeFrame >= 0) {
                        g.drawRegion(eyeImages[selectedItem], 0, eyeRow * eyeImages[selectedItem].getHeight() / 2,
                                eyeImages[selectedItem].getWidth(), eyeImages[selectedItem].getHeight() / 2, 0,
                                120 - (totemSize[0] >> 1) + eyeOffsets[selectedItem][0],
                                columnPos[1] - totemSize[1] + eyeOffsets[selectedItem][1], 0);
                    }
                    // While a bought star is still flying the level has already risen, so the
                    // shown level is held one below to keep the new slot unfilled until the star
                    // lands.
                    byte shownLevel = (byte) (starFlying && starToTotem ? (int) shopLevels[0][selectedItem]
                            : shopLevels[0][selectedItem] + 1);
                    byte firstSlot = slotIndex((byte) (shownLevel - 1));
                    // Slots between the shown level's slot and the cap's slot get the light image:
                    // at level 1 with cap 3 that is slots 2 to 5.
                    for (int i = firstSlot + 1; i <= slotIndex(shopLevels[1][selectedItem]); i++) {
                        g.drawImage(starAnimImages[1], (starFrameWidth >> 1) + columnPos[0] + starSlotOffsets[i][0],
                                (starAnimImages[0].getHeight() >> 1) + columnPos[1] + starSlotOffsets[i][1], 3);
                    }
                    byte filledLevel = (byte) (starFlying && starToTotem ? shopLevels[0][selectedItem] - 1
                            : (int) shopLevels[0][selectedItem]);
                    // A marker arrow sits under each level's slot up to the filled level.
                    for (int i = 0; i <= filledLevel; i++) {
                        g.drawRegion(arrowButtonImage, 0, 0, arrowButtonImage.getWidth(), arrowButtonImage.getHeight(), 3,
                                columnPos[0] + starSlotOffsets[slotIndex((byte) i)][0] + (starFrameWidth >> 1)
                                - (arrowButtonImage.getWidth() >> 1),
                                columnPos[1] + starSlotOffsets[slotIndex((byte) i)][1] + starAnimImages[0].getHeight(), 0);
                    }
                    byte lastSlot = slotIndex(filledLevel);
                    // Every slot up to the filled level's slot is drawn full, so level 2 fills
                    // slots 0 to 3.
                    for (int i = 0; i <= lastSlot; i++) {
                        g.drawRegion(starAnimImages[0], 3 * starFrameWidth, 0, starFrameWidth, starAnimImages[0].getHeight(), 0,
                                columnPos[0] + starSlotOffsets[i][0], columnPos[1] + starSlotOffsets[i][1], 20);
                    }
                    // The description text is selectedItem + 167 once the item is at level 0 or
                    // above, and selectedItem + 218 before.
                    int textBase = 218;
                    if (lastSlot != -1) {
                        textBase = 167;
                    }
                    Vector lines = new Vector();
                    try {
                        lines = TextRenderer.defaultFont.wrap(0, TextLoader.load(selectedItem + textBase, Game.textBundle), 224);
                    } catch (Exception e) {
                    }
                    // The text is centred vertically in the upper plate: the free height, plate
                    // minus lines and half-line gaps, is halved.
                    short textY = (short) (menuImages[1].getHeight() - lines.size() * TextRenderer.defaultFont.lineHeight(0)
                            - (lines.size() - 1) * (TextRenderer.defaultFont.lineHeight(0) >> 1) >> 1);
                    for (int i = 0; i < lines.size(); i++) {
                        TextRenderer.defaultFont.drawText(g, 0, (String) lines.elementAt(i), 120,
                                304 - menuImages[2].getHeight() - menuImages[1].getHeight() - 13
                                + TextRenderer.defaultFont.lineHeight(0) + textY, 0);
                        textY += TextRenderer.defaultFont.lineHeight(0) + (TextRenderer.defaultFont.lineHeight(0) >> 1);
                    }
                    // The bank starts at y 254 (16646144 >> 16) and stacks stars three per row;
                    // the rows share 14 px (917504 >> 16) between them, so 7 stars make 3 rows
                    // about 4.7 px apart. An arrow marks the first row.
                    int rowY = 16646144;
                    int rowStep = 917504 / (Game.stars > 0 ? (Game.stars + 2) / 3 : 1);
                    // A star flying to the bank is already counted in Game.stars, so one fewer is
                    // drawn until it lands.
                    byte bankStars = (byte) (starFlying && !starToTotem ? Game.stars - 1 : (int) Game.stars);
                    boolean firstRow = true;
                    for (int i = 0; i < bankStars; i += 3) {
                        rowY += rowStep;
                        for (int j = 0; j < 3 && i + j < bankStars; j++) {
                            g.drawRegion(starAnimImages[0], 3 * starFrameWidth, 0, starFrameWidth, starAnimImages[0].getHeight(),
                                    0, 80 + j * starFrameWidth, rowY >> 16, 20);
                            if (firstRow) {
                                g.drawImage(arrowButtonImage, 80 + j * starFrameWidth + (starFrameWidth >> 1),
                                        (rowY >> 16) - starAnimImages[0].getHeight() - 4, 17);
                            }
                        }
                        firstRow = false;
                    }
                    if (starFlying) {
                        g.drawRegion(starAnimImages[0], 3 * starFrameWidth, 0, starFrameWidth, starAnimImages[0].getHeight(), 0,
                                starPos[0] >> 16, starPos[1] >> 16, 20);
                    }
                    g.drawRegion(Game.arrowsImage, 0, 0, Game.arrowWidth, Game.arrowHeight, 2, columnPos[0] + 10 - Game.arrowWidth,
                            columnPos[1] >> 1, 0);
                    g.drawRegion(Game.arrowsImage, 0, 0, Game.arrowWidth, Game.arrowHeight, 0,
                            columnPos[0] + levelImages[3].getWidth() - 10, columnPos[1] >> 1, 20);
                    break draw;
                }
                // Achievement list: a vertical scrollbar, then each panel built from frame pieces
                // with its text and medal icon, clipped below the header. Entry 19 is skipped
                // here, as it is in the scroll length.
                case 19: {
                    drawBackground(g, (byte) 1);
                    drawWrappedText(g, 120, 25, 142, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    g.drawRegion(levelImages[4], 0, 0, levelImages[4].getWidth(), levelImages[4].getHeight() - levelImages[4].getWidth(),
                            0, 240 - levelImages[4].getWidth(),
                            152 - (levelImages[4].getHeight() - levelImages[4].getWidth() >> 1), 0);
                    // The thumb moves over the track by the scroll fraction; scrollOffset is never
                    // positive, so subtracting this moves the thumb down as the list scrolls.
                    int thumbOffset = (levelImages[4].getHeight() - 2 * levelImages[4].getWidth()) * (scrollOffset >> 16) / scrollMax;
                    g.drawRegion(levelImages[4], 0, levelImages[4].getHeight() - levelImages[4].getWidth(),
                            levelImages[4].getWidth(), levelImages[4].getWidth(), 0, 240 - levelImages[4].getWidth(),
                            152 - (levelImages[4].getHeight() >> 1) + levelImages[4].getWidth() - thumbOffset
                            - (levelImages[4].getWidth() >> 1), 0);
                    short entryY = (short) (45 + (scrollOffset >> 16));
                    g.setClip(0, 45 - achievementFrameImages[0].getHeight(), 240, 259 - Game.backdropTiles[1].getHeight() - 40);
                    for (int i = 0; i < 21; i++) {
                        if (i != 19) {
                            short entryHeight = achievementHeights[i];
                            // Panels far outside the screen are not drawn but still advance
                            // entryY.
                            if (entryY > -101 && entryY < 304) {
                                Vector lines = this.achievementTexts[i];
                                short frameX = (short) (120 - (achievementFrameImages[0].getWidth() >> 1));
                                short frameY = entryY;
                                g.drawImage(achievementFrameImages[0], frameX, frameY, 36);
                                g.drawImage(achievementFrameImages[1], frameX, frameY + entryHeight, 36);
                                // Each panel row tiles a left edge, a right edge and inner cells
                                // across the frame width.
                                for (short rowY = frameY; rowY < entryY + entryHeight - achievementFrameImages[1].getHeight();
                                        rowY += achievementFrameImages[2].getHeight()) {
                                    g.drawImage(achievementFrameImages[2], frameX, rowY, 0);
                                    g.drawImage(achievementFrameImages[3], frameX + achievementFrameImages[0].getWidth(), rowY, 24);
                                    for (short cellX = (short) (frameX + achievementFrameImages[2].getWidth());
                                            cellX < frameX + achievementFrameImages[0].getWidth() - achievementFrameImages[2].getWidth();
                                            cellX += achievementFrameImages[4].getWidth()) {
                                        g.drawImage(achievementFrameImages[4], cellX, rowY, 0);
                                    }
                                }
                                short textY = (short) (entryY + TextRenderer.fontFor(0).lineHeight(0)
                                        + (TextRenderer.fontFor(0).lineHeight(0) >> 1));
                                for (int j = 0; j < lines.size(); j++) {
                                    TextRenderer.fontFor(0).drawText(g, 0, (String) lines.elementAt(j), 143, textY, 0);
                                    textY += TextRenderer.fontFor(0).lineHeight(0) + (TextRenderer.fontFor(0).lineHeight(0) >> 1);
                                }
                                // Unlocked entries show their tier medal; locked ones show the
                                // empty image.
                                g.drawImage(Game.achievements[i] ? achievementImages[achievementTiers[i + 0]] : achievementImages[4],
                                        41, entryY + (entryHeight >> 1), 3);
                            }
                            entryY += (short) (entryHeight + achievementFrameImages[0].getHeight() + achievementFrameImages[1].getHeight());
                        }
                    }
                    g.setClip(0, 0, 240, 304);
                    break draw;
                }
                // Statistics: each label on the left and its value right-aligned at the backdrop's
                // inner edge. When a label wraps to two or more lines its value moves down 1.5
                // line heights.
                case 20:
                    drawBackground(g, (byte) 1);
                    try {
                        drawWrappedText(g, 120, 25, 11, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(1) >> 1);
                        drawWrappedText(g, 15, 50, 90, 0, 1, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                        drawWrappedText(g, 240 - Game.backdropTiles[2].getWidth(), 50, String.valueOf(Game.totalScore), 0, 2,
                                false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                        Vector bestScoreLines = TextRenderer.defaultFont.wrap(0, TextLoader.load(133, Game.textBundle), 160);
                        drawWrappedText(g, 15, 50 + 2 * TextRenderer.defaultFont.lineHeight(0), 133, 0, 1, true, 160,
                                TextRenderer.defaultFont.lineHeight(0) >> 1);
                        drawWrappedText(g, 240 - Game.backdropTiles[2].getWidth(),
                                50 + 2 * TextRenderer.defaultFont.lineHeight(0)
                                + (bestScoreLines.size() > 1 ? 3 * TextRenderer.defaultFont.lineHeight(0) / 2 : 0),
                                String.valueOf(Game.bestScore), 0, 2, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                        Vector bestMoveLines = TextRenderer.defaultFont.wrap(0, TextLoader.load(134, Game.textBundle), 160);
                        drawWrappedText(g, 15, 50 + 5 * TextRenderer.defaultFont.lineHeight(0), 134, 0, 1, true, 160,
                                TextRenderer.defaultFont.lineHeight(0) >> 1);
                        drawWrappedText(g, 240 - Game.backdropTiles[2].getWidth(),
                                50 + 5 * TextRenderer.defaultFont.lineHeight(0)
                                + (bestMoveLines.size() > 1 ? 3 * TextRenderer.defaultFont.lineHeight(0) / 2 : 0),
                                String.valueOf(Game.bestMoveScore), 0, 2, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                        Vector crystalLines = TextRenderer.defaultFont.wrap(0, TextLoader.load(137, Game.textBundle), 120);
                        drawWrappedText(g, 15, 50 + 10 * TextRenderer.defaultFont.lineHeight(0), 137, 0, 1, true, 120,
                                TextRenderer.defaultFont.lineHeight(0) >> 1);
                        drawWrappedText(g, 240 - Game.backdropTiles[2].getWidth(),
                                50 + 10 * TextRenderer.defaultFont.lineHeight(0)
                                + (crystalLines.size() > 1 ? 3 * TextRenderer.defaultFont.lineHeight(0) / 2 : 0),
                                String.valueOf(Game.totalCrystals), 0, 2, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                        Vector matchLines = TextRenderer.defaultFont.wrap(0, TextLoader.load(138, Game.textBundle), 120);
                        drawWrappedText(g, 15, 50 + 14 * TextRenderer.defaultFont.lineHeight(0), 138, 0, 1, true, 120,
                                TextRenderer.defaultFont.lineHeight(0) >> 1);
                        drawWrappedText(g, 240 - Game.backdropTiles[2].getWidth(),
                                50 + 14 * TextRenderer.defaultFont.lineHeight(0)
                                + (matchLines.size() > 1 ? 3 * TextRenderer.defaultFont.lineHeight(0) / 2 : 0),
                                String.valueOf(Game.totalMatches), 0, 2, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                        Vector superModeLines = TextRenderer.defaultFont.wrap(0, TextLoader.load(139, Game.textBundle), 120);
                        drawWrappedText(g, 15, 50 + 18 * TextRenderer.defaultFont.lineHeight(0), 139, 0, 1, true, 120,
                                TextRenderer.defaultFont.lineHeight(0) >> 1);
                        drawWrappedText(g, 240 - Game.backdropTiles[2].getWidth(),
                                50 + 18 * TextRenderer.defaultFont.lineHeight(0)
                                + (superModeLines.size() > 1 ? 3 * TextRenderer.defaultFont.lineHeight(0) / 2 : 0),
                                String.valueOf(Game.superModeCount), 0, 2, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                        Vector totemLines = TextRenderer.defaultFont.wrap(0, TextLoader.load(140, Game.textBundle), 120);
                        drawWrappedText(g, 15, 50 + 22 * TextRenderer.defaultFont.lineHeight(0), 140, 0, 1, true, 120,
                                TextRenderer.defaultFont.lineHeight(0) >> 1);
                        drawWrappedText(g, 240 - Game.backdropTiles[2].getWidth(),
                                50 + 22 * TextRenderer.defaultFont.lineHeight(0)
                                + (totemLines.size() > 1 ? 3 * TextRenderer.defaultFont.lineHeight(0) / 2 : 0),
                                String.valueOf(Game.totemCharges), 0, 2, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                        break draw;
                    } catch (Exception e) {
                        break draw;
                    }
                case 21:
                    drawBackground(g, (byte) 1);
                    drawWrappedText(g, 120, 25, 84, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                case 23:
                    drawBackground(g, (byte) 0);
                    drawWrappedText(g, 120, 80, 155, 0, 0, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                case 24:
                    drawBackground(g, (byte) 0);
                    drawWrappedText(g, 120, 80, 151, 0, 0, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
                    break draw;
                // State 25 draws nothing here and leaves the switch to reach the shared text
                // below.
                case 25:
                    break;
                default:
                    break draw;
            }
            // Shared text for state 25, and for the final screen if its drawing failed: text 236
            // in hard mode, 235 otherwise.
            drawBackground(g, (byte) 0);
            drawWrappedText(g, 120, 50, Game.hardMode ? 236 : 235, 0, 0, true, 192, TextRenderer.defaultFont.lineHeight(1) >> 1);
        }
        // Buttons: type 0 is a framed push button, other types are selectors with arrows. Each
        // label is buttonTextIds[state][button][value], so a selector's label follows its current
        // value. A failed text load stops drawing the remaining buttons.
        int count = buttonLayout[screenState].length;
        try {
            for (int i = 0; i < count; i++) {
                if (buttonLayout[screenState][i][0] == 0) {
                    drawButtonFrame(g, buttonLayout[screenState][i][3], buttonLayout[screenState][i][4],
                            buttonLayout[screenState][i][5], buttonLayout[screenState][i][6], cursorIndex == i,
                            Game.buttonImage, Game.buttonPartWidth, Game.buttonPartHeight, true,
                            TextLoader.load(buttonTextIds[screenState][i][buttonLayout[screenState][i][1]], Game.textBundle), true);
                } else {
                    drawButton(g, buttonLayout[screenState][i][3], buttonLayout[screenState][i][4],
                            buttonLayout[screenState][i][5], buttonLayout[screenState][i][6], cursorIndex == i, true,
                            TextLoader.load(buttonTextIds[screenState][i][buttonLayout[screenState][i][1]], Game.textBundle),
                            buttonLayout[screenState][i][0]);
                }
            }
        } catch (Exception e) {
        }
        // Fires the soft key's chosen button once it has been highlighted for more than 500 ms.
        if (autoConfirm && softKeyPressed && idleTimer > 500) {
            onKeyPressed(0, 8);
        }
    }

    /**
     * Wraps the text with font 0 to maxWidth, or keeps it as one line, then draws each line
     * lineHeight plus lineSpacing below the last; a wrap failure leaves nothing to draw.
     */
    private static void drawWrappedText(Graphics g, int x, int y, String text, int font, int anchor, boolean wrap,
            int maxWidth, int lineSpacing) {
        Vector lines = new Vector();
        try {
            if (wrap) {
                lines = TextRenderer.defaultFont.wrap(0, text, maxWidth);
            } else {
                lines.addElement(text);
            }
        } catch (Exception e) {
        }
        int offset = 0;
        for (int i = 0; i < lines.size(); i++) {
            TextRenderer.defaultFont.drawText(g, 0, (String) lines.elementAt(i), x, y + offset, anchor);
            offset += TextRenderer.defaultFont.lineHeight(0) + lineSpacing;
        }
    }

    /**
     * Like the string form, but loads the text by id and wraps and draws it with the given font.
     */
    static void drawWrappedText(Graphics g, int x, int y, int textId, int font, int anchor, boolean wrap, int maxWidth,
            int lineSpacing) {
        Vector lines = new Vector();
        try {
            if (wrap) {
                lines = TextRenderer.defaultFont.wrap(font, TextLoader.load(textId, Game.textBundle), maxWidth);
            } else {
                lines.addElement(TextLoader.load(textId, Game.textBundle));
            }
        } catch (Exception e) {
        }
        int offset = 0;
        for (int i = 0; i < lines.size(); i++) {
            TextRenderer.defaultFont.drawText(g, font, (String) lines.elementAt(i), x, y + offset, anchor);
            offset += TextRenderer.defaultFont.lineHeight(font) + lineSpacing;
        }
    }

    /**
     * Draws a three-part button from one sprite row: left cap at x 0, middle tile at partW, right
     * cap at 2 * partW, with the selected look at row partH. Middle tiles are clipped to the space
     * between the caps: width 110 with 20 px parts tiles 1 + 70 / 20 = 4 pieces over 70 px. The
     * label is drawn with font 1 at the button's middle.
     */
    private static void drawButtonFrame(Graphics g, int x, int y, int width, int height, boolean selected, Image sprite,
            int partW, int partH, boolean highlight, String label, boolean flag) {
        int segments = 1 + (width - (partW << 1)) / partW;
        g.setClip(x + partW, y, width - (partW << 1), height);
        int srcY = selected && highlight ? partH : 0;
        for (int i = 0; i < segments; i++) {
            g.drawRegion(sprite, partW, srcY, partW, partH, 0, x + (i + 1) * partW, y + (height >> 1) - (partH >> 1), 0);
        }
        g.setClip(0, 0, 240, 304);
        g.drawRegion(sprite, 0, srcY, partW, partH, 0, x, y + (height >> 1) - (partH >> 1), 0);
        g.drawRegion(sprite, partW << 1, srcY, partW, partH, 0, x + width - partW, y + (height >> 1) - (partH >> 1), 0);
        TextRenderer.defaultFont.drawText(g, 1, label, x + width / 2 + 1, y + height / 2 + TextRenderer.defaultFont.lineHeight(0), 0);
    }

    /**
     * A selector is a frame narrowed by one arrow width on each side, plus the two arrows; types 3
     * and 4 skip the frame. The arrow frame at y 0 marks the selected selector.
     */
    private void drawButton(Graphics g, int x, int y, int width, int height, boolean selected, boolean clip, String text,
            short type) {
        if (type != 3 && type != 4) {
            drawButtonFrame(g, x + Game.arrowWidth, y, width - (Game.arrowWidth << 1), height, selected, Game.buttonImage,
                    Game.buttonPartWidth, Game.buttonPartHeight, true, text, true);
        }
        short srcY = selected ? (short) 0 : Game.arrowHeight;
        g.drawRegion(Game.arrowsImage, 0, srcY, Game.arrowWidth, Game.arrowHeight, 2, x,
                y + (height >> 1) - (Game.arrowHeight >> 1), 0);
        g.drawRegion(Game.arrowsImage, 0, srcY, Game.arrowWidth, Game.arrowHeight, 0, x + width - Game.arrowWidth,
                y + (height >> 1) - (Game.arrowHeight >> 1), 0);
    }

    /**
     * Cursor moves wrap, so after the last button comes the first and before the first comes the
     * last.
     */
    private void nextCursor() {
        int count = buttonLayout[screenState].length;
        cursorIndex = cursorIndex + 1 < count ? (byte) (cursorIndex + 1) : (byte) 0;
    }

    private void previousCursor() {
        int count = buttonLayout[screenState].length;
        cursorIndex = cursorIndex - 1 >= 0 ? (byte) (cursorIndex - 1) : (byte) (count - 1);
    }

    /**
     * Steps the focused selector's value within 0 to count - 1, wrapping: with 2 options,
     * decreasing 0 gives 1. Afterwards music and sound follow options rows 0 and 2 whatever screen
     * is shown, while language and hard mode wait for the OK button.
     */
    private void changeOption(boolean decrease) {
        if (decrease) {
            buttonLayout[screenState][cursorIndex][1] = buttonLayout[screenState][cursorIndex][1] - 1 >= 0
                    ? (short) (buttonLayout[screenState][cursorIndex][1] - 1)
                    : (short) (buttonLayout[screenState][cursorIndex][2] - 1);
        } else {
            buttonLayout[screenState][cursorIndex][1] = buttonLayout[screenState][cursorIndex][1] + 1
                    < buttonLayout[screenState][cursorIndex][2] ? (short) (buttonLayout[screenState][cursorIndex][1] + 1)
                    : (short) 0;
        }
        // A music change stops audio, records the new state, flags it as changed and starts track
        // 5 again if music is now on and no transition is pending.
        if (Game.musicState != buttonLayout[4][0][1]) {
            Game.stopAudio();
            Game.musicState = (byte) buttonLayout[4][0][1];
            Game.musicChanged = true;
            if (!Game.pendingTransition && Game.musicState == 1) {
                Game.playTrack(5);
            }
        }
        Game.soundOn = buttonLayout[4][2][1] != 1;
    }

    /**
     * Acts on the focused button of the current state, usually by switching state and setting the
     * cursor for the next one, and writes Game progress or settings where a choice changes them.
     */
    private void confirmSelection() {
        switch (screenState) {
            case 1:
                // Language screen: button 1 applies the chosen language, reloads the bundle, saves
                // settings and moves on to the music prompt.
                if (cursorIndex == 1) {
                    Game.language = (byte) this.buttonLayout[screenState][0][1];
                    this.buttonLayout[4][1][1] = (short) Game.language;
                    try {
                        Game.textBundle = null;
                        System.gc();
                        Game.textBundle = TextLoader.load("CoA_MTF_" + Game.languageCodes[Game.language], "UTF-8");
                        Game.saveSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    screenState = 2;
                    cursorIndex = 1;
                    return;
                }
                break;
            case 2:
                // Music prompt: button 0 turns music on, keeping a non-zero state, button 1 turns
                // it off; both go to the main menu.
                if (cursorIndex == 0) {
                    Game.musicChanged = true;
                    Game.musicState = Game.musicState > 0 ? Game.musicState : (byte) 1;
                }
                if (cursorIndex == 1) {
                    Game.musicChanged = false;
                    Game.musicState = 0;
                }
                this.buttonLayout[4][0][1] = (short) Game.musicState;
                screenState = 3;
                cursorIndex = 0;
                return;
            case 3:
                try {
                    levelTitle = TextLoader.load(148, Game.textBundle) + " " + (Game.worldIdx + 1) + ". "
                            + TextLoader.load(149, Game.textBundle) + " "
                            + (Game.gameCompleted ? Game.levelIdx + 1 : Game.levelIdx) + " "
                            + TextLoader.load(150, Game.textBundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The main menu's single selector picks the target by its value: 0 starts play
                // through state 7 or 15, 1 opens state 21, 2 the shop, 3 options, 4 help, 5
                // credits and 6 the quit dialog.
                switch (this.buttonLayout[screenState][cursorIndex][1]) {
                    case 0:
                        // levelStarted picks the path: false leads to state 7, true to the
                        // difficulty choice in state 15.
                        if (!Game.levelStarted) {
                            screenState = 7;
                            this.buttonLayout[screenState][0][1] = 0;
                            cursorIndex = 0;
                            break;
                        }
                        screenState = 15;
                        this.buttonLayout[screenState][0][1] = 0;
                        cursorIndex = 0;
                        break;
                    case 1:
                        screenState = 21;
                        cursorIndex = 0;
                        break;
                    case 2:
                        loadShopLevels();
                        shopFromMainMenu = true;
                        screenState = 18;
                        buttonTextIds[18][1][0] = 14;
                        System.out.println(Game.stars);
                        break;
                    case 3:
                        screenState = 4;
                        // Entering options snapshots the current settings so cancel can restore
                        // them.
                        savedLanguage = Game.language;
                        savedMusicState = Game.musicState;
                        savedSoundOn = Game.soundOn;
                        cursorIndex = 4;
                        break;
                    case 4:
                        screenState = 5;
                        cursorIndex = 1;
                        this.buttonLayout[screenState][0][1] = 0;
                        break;
                    case 5:
                        screenState = 11;
                        cursorIndex = 0;
                        creditsScroll = 7864320;
                        break;
                    case 6:
                        screenState = 6;
                        cursorIndex = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // OK returns to the pause screen of the running mode when a transition is pending,
                // else to the main menu. A changed language reloads text, title image and caption,
                // then music, sound and hard mode are committed and settings saved.
                if (cursorIndex == 4) {
                    if (Game.pendingTransition) {
                        screenState = GameField.bonusMode ? (byte) 22 : (byte) 9;
                        cursorIndex = 3;
                    } else {
                        screenState = 3;
                        cursorIndex = 0;
                    }
                    if (Game.language != (byte) this.buttonLayout[4][1][1]) {
                        Game.language = (byte) this.buttonLayout[4][1][1];
                        try {
                            Game.textBundle = TextLoader.load("CoA_MTF_" + Game.languageCodes[Game.language], "UTF-8");
                            titleImage = Image.createImage("/eng_up.png");
                            System.gc();
                            levelTitle = TextLoader.load(148, Game.textBundle) + " " + (Game.worldIdx + 1) + ". "
                                    + TextLoader.load(149, Game.textBundle) + " "
                                    + (Game.gameCompleted ? Game.levelIdx + 1 : Game.levelIdx) + " "
                                    + TextLoader.load(150, Game.textBundle);
                        } catch (Exception e) {
                        }
                    }
                    Game.musicState = (byte) this.buttonLayout[4][0][1];
                    Game.soundOn = this.buttonLayout[4][2][1] == 0;
                    Game.hardMode = (byte) this.buttonLayout[4][3][1] == 1;
                    Game.saveSettings();
                }
                if (cursorIndex == 5) {
                    // Cancel restores the snapshot, stops music only if its state changed, and
                    // resyncs all four option rows.
                    Game.language = savedLanguage;
                    Game.soundOn = savedSoundOn;
                    this.buttonLayout[4][1][1] = (short) Game.language;
                    if (Game.musicState != savedMusicState) {
                        Game.stopAudio();
                        musicStarted = false;
                        Game.musicState = savedMusicState;
                    }
                    this.buttonLayout[4][0][1] = (short) Game.musicState;
                    this.buttonLayout[4][2][1] = Game.soundOn ? (short) 0 : (short) 1;
                    this.buttonLayout[4][1][1] = (short) Game.language;
                    this.buttonLayout[4][3][1] = Game.hardMode ? (short) 1 : (short) 0;
                    if (Game.pendingTransition) {
                        screenState = GameField.bonusMode ? (byte) 22 : (byte) 9;
                        cursorIndex = 3;
                        return;
                    }
                    screenState = 3;
                    cursorIndex = 0;
                    return;
                }
                break;
            case 5:
                if (cursorIndex == 1) {
                    if (Game.pendingTransition) {
                        screenState = 9;
                        cursorIndex = 2;
                        return;
                    }
                    screenState = 3;
                    cursorIndex = 0;
                    return;
                }
                break;
            case 6:
                // With a round in progress: in leave-round mode, button 0 resets the round if
                // coming from the game and returns there through state 27, button 1 returns to the
                // pause screen. In plain quit mode, button 1 returns to the pause screen and
                // button 0 releases the game field and reloads the menu.
                if (Game.pendingTransition) {
                    if (confirmQuit) {
                        if (cursorIndex == 0) {
                            if (Game.previousScreen == 1) {
                                Game.canvas.gameField.resetGame();
                            }
                            Game.currentScreen = Game.previousScreen;
                            screenState = 27;
                            active = false;
                            Game.pendingTransition = false;
                            cursorIndex = 0;
                            quitRequested = false;
                        } else {
                            screenState = GameField.bonusMode ? (byte) 22 : (byte) 9;
                            cursorIndex = 1;
                        }
                        confirmQuit = false;
                    } else {
                        screenState = cursorIndex == 1 ? GameField.bonusMode ? (byte) 22 : (byte) 9 : (byte) 27;
                        if (27 == screenState) {
                            Game.canvas.gameField.releaseGameField();
                            cursorIndex = 0;
                        } else {
                            cursorIndex = 4;
                        }
                    }
                } else {
                    // Without a round, button 1 returns to the main menu and button 0 sets -1,
                    // which closes the application below.
                    screenState = cursorIndex == 1 ? (byte) 3 : (byte) -1;
                    cursorIndex = 0;
                }
                if (screenState == -1) {
                    active = false;
                    try {
                        Game.midlet.destroyApp(false);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 7:
                if (cursorIndex == 1) {
                    screenState = 8;
                    cursorIndex = 1;
                    return;
                }
                // Continue opens the level view for current progress, or goes straight to a
                // pending bonus run.
                if (cursorIndex == 0) {
                    // levelChestsOpened from the last level carries into the level view so its coin
                    // flight plays. World 4 shows the gem icon in place of the key.
                    allChestsOpened = Game.levelChestsOpened;
                    viewedWorld = Game.worldIdx;
                    if (viewedWorld == 4) {
                        showGemIcon = true;
                    }
                    screenState = 17;
                    this.buttonLayout[screenState][0][1] = 0;
                    cursorIndex = 0;
                    // A pending bonus run skips the level view: bonus mode is set, the game screen
                    // becomes current and the menu releases its images.
                    if (Game.bonusRunPending) {
                        GameField.bonusMode = true;
                        Game.previousScreen = Game.currentScreen;
                        Game.currentScreen = 1;
                        releaseResources();
                        return;
                    }
                    break;
                }
                if (cursorIndex == 2) {
                    screenState = 3;
                    cursorIndex = 0;
                    return;
                }
                break;
            case 8:
                // New game: reset progress, rebuild missing progress arrays as loadResources does,
                // point the view at the start and save, then ask for difficulty.
                if (cursorIndex == 0) {
                    Game.resetProgress();
                    allChestsOpened = false;
                    if (Game.chestStates == null) {
                        Game.chestStates = new byte[levelStarScores.length];
                        for (int i = 0; i < levelStarScores.length; i++) {
                            if (levelStarScores[i] == 0) {
                                Game.chestStates[i] = -1;
                            } else {
                                Game.chestStates[i] = 0;
                            }
                        }
                    }
                    if (Game.chestOpened == null) {
                        Game.chestOpened = new boolean[Game.chestTotal = (byte) levelThresholds[0].size()];
                        for (int i = 0; i < Game.chestTotal; i++) {
                            Game.chestOpened[i] = false;
                        }
                    }
                    viewedLevel = Game.levelIdx;
                    viewedWorld = Game.worldIdx;
                    viewedChestCount = Game.chestTotal;
                    viewedStarState = Game.chestStates[(viewedWorld << 3) + viewedLevel];
                    showGemIcon = false;
                    if (Game.achievements == null) {
                        Game.achievements = new boolean[21];
                        for (int i = 0; i < 21; i++) {
                            Game.achievements[i] = false;
                        }
                    }
                    pageIndex = 0;
                    try {
                        levelTitle = TextLoader.load(148, Game.textBundle) + " " + (Game.worldIdx + 1) + ". "
                                + TextLoader.load(149, Game.textBundle) + " "
                                + (Game.gameCompleted ? Game.levelIdx + 1 : Game.levelIdx) + " "
                                + TextLoader.load(150, Game.textBundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Game.saveProgress(true);
                    screenState = 15;
                    this.buttonLayout[screenState][0][1] = 0;
                    cursorIndex = 0;
                }
                if (cursorIndex == 1) {
                    screenState = 7;
                    cursorIndex = 0;
                    return;
                }
                break;
            // Pause menu: 0 resumes, 1 asks about leaving the round when the game screen is the
            // previous one, 2 opens help, 3 options and 4 the quit dialog.
            case 9:
                if (cursorIndex == 1) {
                    if (Game.previousScreen == 1) {
                        confirmQuit = true;
                        quitRequested = false;
                        screenState = 6;
                        return;
                    }
                    break;
                }
                if (cursorIndex == 3) {
                    screenState = 4;
                    savedLanguage = Game.language;
                    savedMusicState = Game.musicState;
                    savedSoundOn = Game.soundOn;
                    cursorIndex = 4;
                    return;
                }
                if (cursorIndex == 2) {
                    screenState = 5;
                    cursorIndex = 1;
                    this.buttonLayout[screenState][0][1] = 0;
                    return;
                }
                if (cursorIndex == 0) {
                    Game.currentScreen = Game.previousScreen;
                    screenState = 27;
                    active = false;
                    Game.pendingTransition = false;
                    cursorIndex = 0;
                    return;
                }
                if (cursorIndex == 4) {
                    screenState = 6;
                    cursorIndex = 1;
                    return;
                }
                break;
            // Leaving the result screen commits the round, awarding star, medal and achievements
            // and choosing the next screen, then resets the result animation fields.
            case 10: {
                cursorIndex = 0;
                screenState = 27;
                short score = (short) ((Game.roundScore + Game.crystalScore) / 1000);
                byte flatLevel = (byte) ((viewedWorld << 3) + viewedLevel);
                // The star is awarded once per level: its state becomes 1, both star counters
                // rise, shop caps unlock, and achievement 18 is set when no level still has an
                // unearned star.
                if (viewedStarState == 0 && score >= levelStarScores[flatLevel] * (Game.hardMode ? 2 : 1)) {
                    viewedStarState = 1;
                    Game.chestStates[flatLevel] = 1;
                    Game.starCount++;
                    Game.stars++;
                    applyStarUnlocks(Game.starCount);
                    boolean allStars = true;
                    for (int i = 0; i < Game.chestStates.length; i++) {
                        allStars = allStars && Game.chestStates[i] != 0;
                    }
                    if (allStars) {
                        Game.achievements[18] = true;
                    }
                }
                boolean currentLevel = viewedWorld == Game.worldIdx && viewedLevel == Game.levelIdx && !Game.gameCompleted;
                if (currentLevel) {
                    if (newMedalIndex == -1) {
                        for (int i = levelThresholds[flatLevel].size() - 1; i >= 0; i--) {
                            short threshold = ((Short) levelThresholds[flatLevel].elementAt(i)).shortValue();
                            int factor = Game.hardMode ? 2 : 1;
                            if (Game.roundScore + Game.crystalScore >= (short) (threshold * factor) * 1000 && !Game.chestOpened[i]) {
                                System.out.println("turn on g_last_open_chest_medals " + i);
                                newMedalIndex = (byte) i;
                                break;
                            }
                        }
                    }
                    // A round without a new medal counts once towards achievement 3, which is
                    // granted at the seventh.
                    if (newMedalIndex == -1 && !Game.achievements[3] && !noMedalCounted) {
                        GameField.noMedalCount++;
                        noMedalCounted = true;
                        if (GameField.noMedalCount == 7) {
                            Game.achievements[3] = true;
                        }
                    }
                    if (newMedalIndex == -1) {
                        Game.medalEveryRound = false;
                    } else {
                        // The new medal is stored and counted; the fiftieth sets achievement 12.
                        Game.chestOpened[newMedalIndex] = true;
                        if (!Game.achievements[12] && ++Game.medalsWon == 50) {
                            Game.achievements[12] = true;
                        }
                    }
                }
                if (viewedLevel == Game.levelIdx && viewedWorld == Game.worldIdx && !Game.gameCompleted) {
                    // Stops at the first unopened medal, so allChestsOpened ends true only if
                    // every flag is set.
                    for (int i = 0; i < Game.chestOpened.length; i++) {
                        allChestsOpened = Game.chestOpened[i];
                        if (!allChestsOpened) {
                            break;
                        }
                    }
                    Game.levelChestsOpened = allChestsOpened;
                    // A fully medalled level gives an extra star. If it is the next world-end
                    // level in worldEndLevels the bonus run starts on the game screen; otherwise
                    // the game field is released.
                    if (allChestsOpened) {
                        Game.starCount++;
                        Game.stars++;
                        applyStarUnlocks(Game.starCount);
                        // A level listed in worldEndLevels, in file order at position bonusLevelIdx,
                        // goes to the bonus run before the level view.
                        if (Game.bonusLevelIdx < worldEndLevels.length && (viewedWorld << 3) + viewedLevel == worldEndLevels[Game.bonusLevelIdx]) {
                            GameField.bonusMode = true;
                            Game.bonusRunPending = true;
                            Game.currentScreen = Game.previousScreen;
                            active = false;
                            Game.canvas.gameField.resourcesReady = false;
                        } else {
                            Game.canvas.gameField.releaseGameField();
                        }
                    } else {
                        // With medals still missing, control returns to the game screen.
                        Game.currentScreen = Game.previousScreen;
                        active = false;
                    }
                } else {
                    Game.canvas.gameField.releaseGameField();
                }
                // The shop opens next only after a fully medalled level; the rest clears the
                // result animation for the next round.
                openShopAfterLevel = allChestsOpened;
                scoreBarFill = 0;
                newMedalIndex = -1;
                flashFrame = 0;
                medalFlying = false;
                scoreMarkX = null;
                this.medalAnimating = false;
                starEarned = false;
                starBadgeFrame = 0;
                noMedalCounted = false;
                return;
            }
            case 11:
                if (cursorIndex == 0) {
                    screenState = 3;
                    cursorIndex = 0;
                    return;
                }
                break;
            case 13:
                if (cursorIndex == 0) {
                    // Swaps the current and previous screens and reloads the menu.
                    byte previous = Game.previousScreen;
                    Game.previousScreen = Game.currentScreen;
                    Game.currentScreen = previous;
                    screenState = 27;
                    active = false;
                    return;
                }
                screenState = 6;
                cursorIndex = 1;
                return;
            case 14:
                screenState = 25;
                cursorIndex = 0;
                active = true;
                return;
            case 15:
                // Difficulty: 0 normal and 1 hard, both going to the world map with
                // medalEveryRound reset; 2 goes back to the main menu.
                if (cursorIndex < 2) {
                    if (cursorIndex == 0) {
                        Game.hardMode = false;
                    } else {
                        Game.hardMode = true;
                    }
                    this.buttonLayout[4][3][1] = Game.hardMode ? (short) 1 : (short) 0;
                    lockedDoorClicks = 0;
                    screenState = 16;
                    cursorIndex = 0;
                    Game.medalEveryRound = true;
                    return;
                }
                cursorIndex = 0;
                screenState = 3;
                return;
            case 16:
                if (cursorIndex == 0) {
                    // A locked world only shows a message and counts the press.
                    if (viewedWorld > Game.worldIdx) {
                        lockedDoorClicks++;
                        if (lockedDoorClicks == 40) {
                            Game.achievements[11] = true;
                        }
                        Game.showMessage((short) 156, 10000, (byte) 0);
                        return;
                    }
                    // A reachable world opens its level 0 in the level view.
                    screenState = 17;
                    viewedLevel = 0;
                    viewedChestCount = (byte) levelThresholds[(viewedWorld << 3) + viewedLevel].size();
                    viewedStarState = Game.chestStates[(viewedWorld << 3) + viewedLevel];
                    if (viewedWorld == 4) {
                        showGemIcon = true;
                        return;
                    }
                    break;
                }
                screenState = 3;
                cursorIndex = 0;
                return;
            case 17:
                if (cursorIndex == 0) {
                    byte flatLevel = (byte) ((viewedWorld << 3) + viewedLevel);
                    // Play starts when the level is at or past current progress and is not the
                    // current level of a completed game, or when its star is still unearned (state 0). A level
                    // ahead of levelIdx in the current world does nothing. Every other level asks
                    // first through state 24.
                    if (viewedWorld >= Game.worldIdx && (viewedWorld != Game.worldIdx || viewedLevel >= Game.levelIdx)
                            && (viewedWorld != Game.worldIdx || viewedLevel != Game.levelIdx || !Game.gameCompleted)
                            || Game.chestStates[flatLevel] == 0) {
                        // The round start repeats prepareLevel's bar and medal setup but keeps the
                        // viewed level instead of resetting to progress, then releases the menu.
                        if (viewedWorld != Game.worldIdx || viewedLevel <= Game.levelIdx) {
                            Game.levelStarted = true;
                            Game.roundScore = 0;
                            Game.currentScreen = 1;
                            short barMax = (short) (levelStarScores[flatLevel] * (Game.hardMode ? 2 : 1));
                            if (barMax == 0) {
                                for (int i = 0; i < 2; i++) {
                                    barMax += ((Short) levelThresholds[flatLevel].elementAt(i)).shortValue() * (Game.hardMode ? 2 : 1);
                                }
                            }
                            scoreBarMax = barMax;
                            if (Game.chestOpened == null) {
                                System.out.println("first update g_last_open_chest_medals");
                                Game.chestOpened = new boolean[levelThresholds[flatLevel].size()];
                                for (int i = 0; i < Game.chestOpened.length; i++) {
                                    Game.chestOpened[i] = false;
                                }
                            }
                            releaseResources();
                        }
                        return;
                    }
                    screenState = 24;
                    break;
                }
                if (cursorIndex == 1) {
                    loadShopLevels();
                    screenState = 18;
                    buttonTextIds[18][1][0] = 232;
                    cursorIndex = 0;
                    return;
                }
                if (cursorIndex == 2) {
                    screenState = 16;
                    lockedDoorClicks = 0;
                    cursorIndex = 0;
                    return;
                }
                break;
            case 18:
                // Shop continue: with stars left and items below cap it asks in state 23; after a
                // level it returns to the level view; otherwise it starts the bonus run or the
                // next round. Back returns to where the shop was opened from. The levels are
                // written back to Game either way.
                if (cursorIndex == 0) {
                    if (Game.stars > 0 && anyItemBelowLimit()) {
                        screenState = 23;
                    } else if (!openShopAfterLevel) {
                        if (Game.bonusRunPending) {
                            GameField.bonusMode = true;
                            Game.previousScreen = Game.currentScreen;
                            Game.currentScreen = 1;
                        } else {
                            prepareLevel();
                            shopFromMainMenu = false;
                            Game.currentScreen = 1;
                        }
                        releaseResources();
                    } else {
                        openShopAfterLevel = false;
                        cursorIndex = 0;
                        screenState = 17;
                    }
                } else if (shopFromMainMenu) {
                    screenState = 3;
                    shopFromMainMenu = false;
                } else {
                    screenState = 17;
                }
                copyToGame();
                cursorIndex = 0;
                autoConfirm = true;
                return;
            case 19:
            case 20:
                achievementTexts = null;
                achievementHeights = null;
                screenState = 21;
                cursorIndex = 0;
                scrollKeys[0] = false;
                scrollKeys[1] = false;
                return;
            case 21:
                if (cursorIndex == 0) {
                    try {
                        // Each panel's text is the title lines, a blank line, then the
                        // description; locked achievements take descriptions from text 91 on and
                        // unlocked ones from 112 on. A panel's height is (lines + 1) * 1.5 line
                        // heights.
                        achievementTexts = new Vector[21];
                        achievementHeights = new short[21];
                        scrollMax = 0;
                        for (int i = 0; i < 21; i++) {
                            Vector title = TextRenderer.defaultFont.wrap(0, TextLoader.load(i + 181, Game.textBundle), 136);
                            title.addElement(new String(""));
                            achievementTexts[i] = TextRenderer.defaultFont.wrap(0,
                                    TextLoader.load(Game.achievements[i] ? i + 112 : i + 91, Game.textBundle), 136);
                            for (int j = 0; j < title.size(); j++) {
                                achievementTexts[i].insertElementAt(title.elementAt(j), j);
                            }
                            achievementHeights[i] = (short) ((achievementTexts[i].size() + 1)
                                    * (TextRenderer.fontFor(0).lineHeight(0) + (TextRenderer.fontFor(0).lineHeight(0) >> 1)));
                            if (i != 19) {
                                scrollMax += achievementHeights[i] + achievementFrameImages[0].getHeight()
                                        + achievementFrameImages[1].getHeight();
                            }
                        }
                        scrollMax -= 202;
                    } catch (Exception e) {
                    }
                    screenState = 19;
                    // Achievement 17 is checked on opening the list and granted when every tier-2
                    // achievement is unlocked.
                    if (!Game.achievements[17]) {
                        boolean allTierTwo = true;
                        // stops at the first tier-2 achievement that is not yet unlocked
                        for (int i = 0; i < 21 && (achievementTiers[i] != 2 || (allTierTwo = Game.achievements[i])); i++) {
                        }
                        if (allTierTwo) {
                            Game.achievements[17] = true;
                        }
                    }
                }
                if (cursorIndex == 1) {
                    screenState = 20;
                }
                if (cursorIndex == 2) {
                    screenState = 3;
                }
                cursorIndex = 0;
                return;
            case 22:
                // Bonus pause menu: 0 resumes, 1 restarts, 2 ends the bonus run and returns to the
                // game with the shop set to open, 3 opens options and 4 the quit dialog.
                if (cursorIndex == 0) {
                    Game.currentScreen = Game.previousScreen;
                    screenState = 27;
                    active = false;
                    Game.pendingTransition = false;
                    cursorIndex = 0;
                    return;
                }
                if (cursorIndex == 1) {
                    quitRequested = false;
                    Game.canvas.gameField.resetGame();
                    Game.currentScreen = Game.previousScreen;
                    screenState = 27;
                    active = false;
                    Game.pendingTransition = false;
                    cursorIndex = 0;
                    return;
                }
                if (cursorIndex == 2) {
                    screenState = 27;
                    // Ending the bonus run sets the game field to stage 3, not won, state 5, and
                    // clears the pending bonus and shop phase before handing back.
                    Game.canvas.gameField.stageIndex = 3;
                    Game.canvas.gameField.levelWon = false;
                    active = false;
                    Game.pendingTransition = false;
                    cursorIndex = 0;
                    Game.currentScreen = Game.previousScreen;
                    Game.canvas.gameField.state = 5;
                    Game.bonusRunPending = false;
                    Game.shopPhase = 0;
                    openShopAfterLevel = true;
                    return;
                }
                if (cursorIndex == 3) {
                    screenState = 4;
                    savedLanguage = Game.language;
                    savedMusicState = Game.musicState;
                    savedSoundOn = Game.soundOn;
                    cursorIndex = 4;
                    return;
                }
                if (cursorIndex == 4) {
                    openShopAfterLevel = false;
                    screenState = 6;
                    cursorIndex = 1;
                    return;
                }
                break;
            case 23:
                // Unspent-stars dialog: 1 returns to the shop; 0 goes on as the shop's continue
                // would.
                if (cursorIndex == 1) {
                    screenState = 18;
                    cursorIndex = 0;
                    return;
                }
                if (openShopAfterLevel) {
                    openShopAfterLevel = false;
                    cursorIndex = 0;
                    screenState = 17;
                    return;
                }
                if (Game.bonusRunPending) {
                    GameField.bonusMode = true;
                    Game.previousScreen = Game.currentScreen;
                    Game.currentScreen = 1;
                } else {
                    prepareLevel();
                    shopFromMainMenu = false;
                    Game.currentScreen = 1;
                }
                releaseResources();
                return;
            case 24:
                // Replay dialog: 0 starts the viewed level, 1 returns to the level view.
                if (cursorIndex == 0) {
                    Game.levelStarted = true;
                    Game.roundScore = 0;
                    Game.currentScreen = 1;
                    byte flatLevel = (byte) ((viewedWorld << 3) + viewedLevel);
                    short barMax = (short) (levelStarScores[flatLevel] * (Game.hardMode ? 2 : 1));
                    if (barMax == 0) {
                        for (int i = 0; i < 2; i++) {
                            barMax += ((Short) levelThresholds[flatLevel].elementAt(i)).shortValue() * (Game.hardMode ? 2 : 1);
                        }
                    }
                    scoreBarMax = barMax;
                    if (Game.chestOpened == null) {
                        System.out.println("first update g_last_open_chest_medals");
                        Game.chestOpened = new boolean[levelThresholds[flatLevel].size()];
                        for (int i = 0; i < Game.chestOpened.length; i++) {
                            Game.chestOpened[i] = false;
                        }
                    }
                    releaseResources();
                    return;
                }
                cursorIndex = 0;
                screenState = 17;
                return;
            case 25:
                // After the final screen: 0 starts again from the beginning in hard mode on the
                // world map, 1 goes to the main menu; either way progress is saved.
                if (cursorIndex == 0) {
                    Game.resetProgress();
                    if (Game.chestStates == null) {
                        Game.chestStates = new byte[levelStarScores.length];
                        for (int i = 0; i < levelStarScores.length; i++) {
                            if (levelStarScores[i] == 0) {
                                Game.chestStates[i] = -1;
                            } else {
                                Game.chestStates[i] = 0;
                            }
                        }
                    }
                    if (Game.chestOpened == null) {
                        Game.chestOpened = new boolean[Game.chestTotal = (byte) levelThresholds[0].size()];
                        for (int i = 0; i < Game.chestTotal; i++) {
                            Game.chestOpened[i] = false;
                        }
                    }
                    viewedLevel = Game.levelIdx;
                    viewedWorld = Game.worldIdx;
                    viewedChestCount = Game.chestTotal;
                    viewedStarState = Game.chestStates[(viewedWorld << 3) + viewedLevel];
                    showGemIcon = false;
                    if (Game.achievements == null) {
                        Game.achievements = new boolean[21];
                        for (int i = 0; i < 21; i++) {
                            Game.achievements[i] = false;
                        }
                    }
                    pageIndex = 0;
                    try {
                        levelTitle = TextLoader.load(148, Game.textBundle) + " " + (Game.worldIdx + 1) + ". "
                                + TextLoader.load(149, Game.textBundle) + " "
                                + (Game.gameCompleted ? Game.levelIdx + 1 : Game.levelIdx) + " "
                                + TextLoader.load(150, Game.textBundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Game.hardMode = true;
                    this.buttonLayout[4][3][1] = Game.hardMode ? (short) 1 : (short) 0;
                    screenState = 16;
                } else {
                    cursorIndex = 0;
                    screenState = 3;
                }
                Game.saveProgress(true);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the list scroll flags when up (key 2 or game action UP) or down (key 8 or game action
     * DOWN) is released.
     */
    final void onKeyReleased(int key, int action) {
        if (key == 50 || action == 1) {
            scrollKeys[0] = false;
        }
        if (key == 56 || action == 6) {
            scrollKeys[1] = false;
        }
    }

    /**
     * Handles a key by MIDP key code or game action: soft keys pick a button and schedule its
     * confirm, keys 2, 4, 6 and 8 or UP, LEFT, RIGHT and DOWN move or edit, and key 5 or FIRE
     * confirms. Nothing happens while any animation flag is set.
     */
    final void onKeyPressed(int key, int action) {
        softKeyPressed = false;
        autoConfirm = false;
        if (!chestSliding && !unlockAnimating && !keyFlying && !keyToDoor && !medalAnimating && !starFlying && !totemFilling
                && !eyeAnimating && !finalBarFilling && !goldFlying && !keyFlying && !unlockAnimating) {
            // Setting action to 0 stops the soft key from also counting as a direction or FIRE
            // below.
            if (key == Game.leftSoftKey) {
                action = 0;
                idleTimer = 0;
                softKeyPressed = true;
                switch (screenState) {
                    case 1:
                        cursorIndex = 1;
                        autoConfirm = true;
                        break;
                    case 2:
                        cursorIndex = 0;
                        autoConfirm = true;
                        break;
                    case 4:
                        cursorIndex = 4;
                        autoConfirm = true;
                        break;
                    case 6:
                        cursorIndex = 0;
                        autoConfirm = true;
                        break;
                    case 8:
                        cursorIndex = 0;
                        autoConfirm = true;
                        break;
                    case 10:
                        cursorIndex = 0;
                        autoConfirm = true;
                        break;
                    case 16:
                        cursorIndex = 0;
                        autoConfirm = true;
                        break;
                    case 18:
                        copyToGame();
                        cursorIndex = 0;
                        autoConfirm = true;
                        break;
                    case 23:
                    case 24:
                    case 25:
                        cursorIndex = 0;
                        autoConfirm = true;
                        break;
                    default:
                        break;
                }
            }
            if (key == Game.rightSoftKey) {
                action = 0;
                idleTimer = 0;
                softKeyPressed = true;
                switch (screenState) {
                    case 2:
                        cursorIndex = 1;
                        autoConfirm = true;
                        break;
                    case 4:
                        cursorIndex = 5;
                        autoConfirm = true;
                        break;
                    case 5:
                        cursorIndex = 1;
                        autoConfirm = true;
                        break;
                    case 6:
                        cursorIndex = 1;
                        autoConfirm = true;
                        break;
                    case 7:
                        cursorIndex = 2;
                        autoConfirm = true;
                        break;
                    case 8:
                        cursorIndex = 1;
                        autoConfirm = true;
                        break;
                    case 9:
                        cursorIndex = 0;
                        autoConfirm = true;
                        break;
                    case 11:
                        cursorIndex = 0;
                        autoConfirm = true;
                        break;
                    case 15:
                    case 17:
                    case 21:
                        cursorIndex = 2;
                        autoConfirm = true;
                        break;
                    case 16:
                        cursorIndex = 1;
                        autoConfirm = true;
                        break;
                    case 18:
                        cursorIndex = 1;
                        autoConfirm = true;
                        break;
                    case 19:
                    case 20:
                        cursorIndex = 0;
                        autoConfirm = true;
                        break;
                    case 23:
                    case 24:
                    case 25:
                        cursorIndex = 1;
                        autoConfirm = true;
                        break;
                    default:
                        break;
                }
            }
            // Debug only: key 9 in the shop adds a star and rebuilds the shop.
            if (screenState == 18 && Game.debugMode && 57 == key) {
                Game.stars++;
                applyStarUnlocks(++Game.starCount);
                loadShopLevels();
                return;
            }
            // In the shop, down sells one level of the selected item if it has one: the star flies
            // from the item's slot to the bank, and the refund is 2 above level 1 and 1 otherwise.
            if (6 == action || 56 == key) {
                if (screenState == 18) {
                    if (shopLevels[0][selectedItem] >= 0) {
                        short[] columnPos = new short[2];
                        columnPos[0] = (short) (120 - levelImages[3].getWidth() / 2);
                        columnPos[1] = (short) (152 - levelImages[3].getHeight() / 2 - 25 - 20);
                        starPos[0] = columnPos[0] + starSlotOffsets[slotIndex(shopLevels[0][selectedItem])][0];
                        starPos[1] = columnPos[1] + starSlotOffsets[slotIndex(shopLevels[0][selectedItem])][1];
                        starVelocity[0] = (short) (starBankPos[0] - starPos[0]);
                        starVelocity[1] = (short) (starBankPos[1] - starPos[1]);
                        starPos[0] = starPos[0] << 16;
                        starPos[1] = starPos[1] << 16;
                        starToTotem = false;
                        starFlying = true;
                        if (shopLevels[0][selectedItem] > 1 && selectedItem != 9) {
                            Game.stars += 2;
                        } else {
                            Game.stars++;
                        }
                        // The level drops first, so the fill height and reveal are computed for
                        // the new, lower level.
                        shopLevels[0][selectedItem]--;
                        totemFilling = true;
                        totemFillHeight = (short) ((shopLevels[0][selectedItem] + 1) * (totemImages[selectedItem].getHeight() / 4));
                        fillOffset = totemImages[selectedItem].getHeight() / 4 << 16;
                    }
                    return;
                }
                if (screenState == 19) {
                    scrollKeys[1] = true;
                    return;
                }
                nextCursor();
            }
            // Left moves to the previous shop item, the previous level with a backward slide, or
            // the previous world; elsewhere it steps a selector down or moves the cursor back.
            if (2 == action || 52 == key) {
                if (screenState == 18) {
                    if (selectedItem == 0) {
                        // Items wrap, so before item 0 comes the last of the 14.
                        selectedItem = (byte) totemImages.length;
                    }
                    selectedItem--;
                    totemFillHeight = (short) ((shopLevels[0][selectedItem] + 1) * (totemImages[selectedItem].getHeight() / 4));
                    if (shopLevels[0][selectedItem] == 3) {
                        eyeFrame = 0;
                        return;
                    }
                    eyeFrame = -1;
                    return;
                }
                if (screenState == 17) {
                    // Leaving the current level copies its medal flags so the outgoing chest can
                    // show them during the slide.
                    if (viewedWorld == Game.worldIdx && viewedLevel == Game.levelIdx) {
                        previousChestsOpened = new boolean[Game.chestTotal];
                        for (int i = 0; i < previousChestsOpened.length; i++) {
                            previousChestsOpened[i] = Game.chestOpened[i];
                        }
                    }
                    previousLevel = viewedLevel;
                    // Levels wrap within the world: before level 0 comes level 7.
                    if (viewedLevel == 0) {
                        viewedLevel = 8;
                    }
                    viewedLevel--;
                    previousChestCount = viewedChestCount;
                    previousStarState = viewedStarState;
                    viewedStarState = Game.chestStates[(viewedWorld << 3) + viewedLevel];
                    viewedChestCount = (byte) levelThresholds[(viewedWorld << 3) + viewedLevel].size();
                    chestSliding = true;
                    slideForward = false;
                    return;
                }
                if (screenState == 16) {
                    if (viewedWorld == 0) {
                        // Worlds wrap from index 0 to 4.
                        viewedWorld = 4;
                        return;
                    }
                    viewedWorld--;
                    return;
                }
                if (buttonLayout[screenState][cursorIndex][0] > 0) {
                    changeOption(true);
                } else {
                    previousCursor();
                }
            }
            // Right moves to the next item, the next level (7 wraps to 0) or the next world (4
            // wraps to 0); elsewhere it steps a selector up or moves the cursor on.
            if (5 == action || 54 == key) {
                if (screenState == 18) {
                    selectedItem++;
                    if (selectedItem == totemImages.length) {
                        selectedItem = 0;
                    }
                    totemFillHeight = (short) ((shopLevels[0][selectedItem] + 1) * (totemImages[selectedItem].getHeight() / 4));
                    if (shopLevels[0][selectedItem] == 3) {
                        eyeFrame = 0;
                        return;
                    }
                    eyeFrame = -1;
                    return;
                }
                if (screenState == 17) {
                    if (viewedWorld == Game.worldIdx && viewedLevel == Game.levelIdx) {
                        previousChestsOpened = new boolean[Game.chestTotal];
                        for (int i = 0; i < previousChestsOpened.length; i++) {
                            previousChestsOpened[i] = Game.chestOpened[i];
                        }
                    }
                    previousLevel = viewedLevel;
                    if (++viewedLevel == 8) {
                        viewedLevel = 0;
                    }
                    previousChestCount = viewedChestCount;
                    previousStarState = viewedStarState;
                    viewedStarState = Game.chestStates[(viewedWorld << 3) + viewedLevel];
                    viewedChestCount = (byte) levelThresholds[(viewedWorld << 3) + viewedLevel].size();
                    chestSliding = true;
                    slideForward = true;
                    return;
                }
                if (screenState == 16) {
                    if (viewedWorld == 4) {
                        viewedWorld = 0;
                        return;
                    }
                    viewedWorld++;
                    return;
                }
                if (buttonLayout[screenState][cursorIndex][0] > 0) {
                    changeOption(false);
                } else {
                    nextCursor();
                }
            }
            // Up buys in the shop and starts scrolling up in the achievement list; elsewhere it
            // moves the cursor back.
            if (1 == action || 50 == key) {
                if (screenState == 18) {
                    // Raising a level below its limit costs 1 star when the level is 0 or less,
                    // and 2 above that. Index 9 skips the two-star check and always costs 1. The
                    // star flies from the bank at starBankPos to the slot of the new level.
                    if (shopLevels[0][selectedItem] < shopLevels[1][selectedItem]) {
                        if (shopLevels[0][selectedItem] <= 0 && Game.stars == 0
                                || shopLevels[0][selectedItem] > 0 && Game.stars < 2 && selectedItem != 9) {
                            return;
                        }
                        short[] columnPos = new short[2];
                        columnPos[0] = (short) (120 - levelImages[3].getWidth() / 2);
                        columnPos[1] = (short) (152 - levelImages[3].getHeight() / 2 - 25 - 20);
                        starToTotem = true;
                        starFlying = true;
                        if (shopLevels[0][selectedItem] > 0 && selectedItem != 9) {
                            Game.stars -= 2;
                        } else {
                            Game.stars--;
                        }
                        shopLevels[0][selectedItem]++;
                        starPos[0] = starBankPos[0];
                        starPos[1] = starBankPos[1];
                        starVelocity[0] = (short) (columnPos[0] + starSlotOffsets[slotIndex(shopLevels[0][selectedItem])][0] - starPos[0]);
                        starVelocity[1] = (short) (columnPos[1] + starSlotOffsets[slotIndex(shopLevels[0][selectedItem])][1] - starPos[1]);
                        starPos[0] = starPos[0] << 16;
                        starPos[1] = starPos[1] << 16;
                        totemFilling = true;
                        totemFillHeight = (short) ((shopLevels[0][selectedItem] + 1) * (totemImages[selectedItem].getHeight() / 4));
                        fillOffset = totemImages[selectedItem].getHeight() / 4 << 16;
                    }
                    return;
                }
                if (screenState == 19) {
                    scrollKeys[0] = true;
                    return;
                }
                previousCursor();
            }
            // Confirm acts only on push buttons and type 1 selectors; options rows are type 2 and
            // respond only to left and right.
            if ((8 == action || 53 == key)
                    && (buttonLayout[screenState][cursorIndex][0] == 0 || buttonLayout[screenState][cursorIndex][0] == 1)) {
                confirmSelection();
            }
            return;
        }
    }

    /**
     * Maps taps onto the same actions as keys, ignored while animations run: level-view and shop
     * arrows, the debug star area, world doors, then buttons.
     */
    final void onPointerPressed(int pointerX, int pointerY) {
        if (!chestSliding && !unlockAnimating && !keyFlying && !keyToDoor && !medalAnimating && !starFlying && !totemFilling
                && !eyeAnimating && !finalBarFilling && !goldFlying && !keyFlying && !unlockAnimating) {
            if (screenState == 17) {
                // Arrow tap zones are one arrow width at each side, between y 112 and 152.
                if (pointerX < Game.arrowWidth && pointerY > 112 && pointerY < 152) {
                    onKeyPressed(52, 2);
                    return;
                }
                if (pointerX > 240 - Game.arrowWidth && pointerY > 112 && pointerY < 152) {
                    onKeyPressed(54, 5);
                    return;
                }
            }
            if (screenState == 18) {
                short[] columnPos = new short[2];
                columnPos[0] = (short) (120 - levelImages[3].getWidth() / 2);
                // The shop arrow boxes use the plainly centred column top, without the 45 px lift
                // that paint applies.
                columnPos[1] = (short) (152 - levelImages[3].getHeight() / 2);
                if (pointerX > columnPos[0] + shopArrowOffsets[0][0]
                        && pointerX < columnPos[0] + shopArrowOffsets[0][0] + Game.arrowWidth
                        && pointerY > shopArrowOffsets[0][1] + columnPos[1]
                        && pointerY < shopArrowOffsets[0][1] + Game.arrowHeight + columnPos[1]) {
                    onKeyPressed(52, 2);
                    return;
                }
                if (pointerX > shopArrowOffsets[1][0] + columnPos[0]
                        && pointerX < shopArrowOffsets[1][0] + Game.arrowWidth + columnPos[0]
                        && pointerY > shopArrowOffsets[1][1] + columnPos[1]
                        && pointerY < shopArrowOffsets[1][1] + Game.arrowHeight + columnPos[1]) {
                    onKeyPressed(54, 5);
                    return;
                }
                // Debug only: a tap in the lower middle of the shop adds a star.
                if (Game.debugMode && pointerX > 96 && pointerX < 192 && pointerY > 264) {
                    Game.stars++;
                    applyStarUnlocks(++Game.starCount);
                    loadShopLevels();
                    return;
                }
            }
            if (screenState == 16) {
                // Tapping a door selects that world and confirms it as button 0 of the world map
                // would.
                for (int i = 0; i < 5; i++) {
                    if (pointerX > Game.doorPositions[i][0] && pointerX < Game.doorPositions[i][0] + lockedDoorImages[i].getWidth()
                            && pointerY > Game.doorPositions[i][1]
                            && pointerY < Game.doorPositions[i][1] + lockedDoorImages[i].getHeight()) {
                        viewedWorld = (byte) i;
                        cursorIndex = 0;
                        confirmSelection();
                        return;
                    }
                }
            }
            int count = buttonLayout[screenState].length;
            for (int i = 0; i < count; i++) {
                // A tap inside a button's rectangle focuses it. Push buttons confirm; type 1
                // selectors step down in the left quarter, confirm in the middle half and step up
                // in the right quarter; other selectors only step. For a 220 px selector the
                // quarters end at 55 and 165.
                if (pointerX >= buttonLayout[screenState][i][3] && pointerY >= buttonLayout[screenState][i][4]
                        && pointerX <= buttonLayout[screenState][i][3] + buttonLayout[screenState][i][5]
                        && pointerY <= buttonLayout[screenState][i][4] + buttonLayout[screenState][i][6]) {
                    cursorIndex = (byte) i;
                    if (buttonLayout[screenState][cursorIndex][0] == 0) {
                        confirmSelection();
                        return;
                    }
                    if (buttonLayout[screenState][cursorIndex][0] == 1) {
                        int offset = pointerX - buttonLayout[screenState][i][3];
                        if (offset < buttonLayout[screenState][i][5] >> 2) {
                            changeOption(true);
                        } else {
                            if (offset <= 3 * (buttonLayout[screenState][i][5] >> 2)) {
                                confirmSelection();
                                return;
                            }
                            changeOption(false);
                        }
                    } else {
                        int offset = pointerX - buttonLayout[screenState][i][3];
                        if (offset < buttonLayout[screenState][i][5] >> 2) {
                            changeOption(true);
                            return;
                        }
                        if (offset > 3 * (buttonLayout[screenState][i][5] >> 2)) {
                            changeOption(false);
                        }
                    }
                    return;
                }
            }
            return;
        }
    }
}
