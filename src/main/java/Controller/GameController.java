/*
 * Runs the whole game as one full-screen canvas. A thread calls tick and then repaint about every
 * 83 ms. keyPressed hands each key to the handler that screenId selects, and paint hands drawing
 * to a view picked once by screen width. tick, paint and keyPressed are synchronized on this
 * object, so timed steps, drawing and input do not overlap on the shared public fields. A new game
 * plays the prologue, loads one image per tick on LOADING, and then enterWorld builds the party
 * and opens map 0; steps on the map can start dialogues, the shop, a sign, a door change or a
 * countdown to a battle. In battle, ticks fill every living unit's gauge by its power, enemies
 * strike on their own, and a full party gauge opens a command menu that keyBattle drives.
 */
package Controller;

import Model.GameText;
import View.BaseScreen;
import View.GameScreenView;
import View.GameView;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: all state as public fields under GameScreenView's names (GameView's names of the
 * same things are copied in at the start of each paint), the tick thread, the keys of every
 * screen, and the numbers the game runs on.
 */
public class GameController extends Canvas implements Runnable {
    /**
     * Values of screenId; paint and keyPressed each switch on them to pick one renderer and one
     * key handler, and no screen uses the value 7.
     */
    public static final int START = 1;
    public static final int SETTINGS = 2;
    public static final int VOLUME = 3;
    public static final int HELP = 4;
    public static final int LOADING = 5;
    public static final int MAP = 6;
    public static final int SHOP = 8;
    public static final int STATUS = 9;
    public static final int BATTLE = 10;
    public static final int ITEMS = 11;
    public static final int DEFEAT = 12;
    public static final int ABOUT = 13;
    /**
     * Raw key codes, compared with keyCode rather than with game actions; across the handlers the
     * left one mostly confirms or opens and the right one mostly cancels or goes back.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /** The current map has random battles. */
    public static boolean encounterEnabled;
    /** Random battles are on; # toggles it while encounterEnabled. */
    public static boolean encounterOn = true;

    /**
     * Owner of this canvas; keyStart calls its exit on the quit question, and its static loadImage
     * and debugMode are used directly.
     */
    public XConnection midlet;
    public BaseScreen view;
    public boolean running = true;
    /**
     * Seeded with 7, so the same key presses give each run the same sequence of encounter rolls,
     * enemy counts, enemy kinds and enemy targets.
     */
    public Random random = new Random(7);
    public int frame;
    public int screenId = START;
    /**
     * Screen that back() returns to; openSettings and openTabs record it, so settings, volume and
     * help work both from the title (START) and from the status menu (STATUS).
     */
    public int returnScreen = START;

    // start: splashes, title, menu, quit question
    public boolean showSplashA = true;
    /**
     * nextSplash clears and sets the splash flags one after another, so at most one of A, B and C
     * is true; after the last one, showMainMenu holds until a key moves on to showOptionsMenu.
     */
    public boolean showSplashB;
    public boolean showSplashC;
    public boolean showMainMenu;
    public boolean showOptionsMenu;
    public boolean showQuitConfirm;
    public boolean useSelected;
    public int selectedIndex;
    /**
     * Cursor over menuSprites on the title menu, moved with wrap-around by keyStart; its value
     * picks the action on FIRE.
     */
    public int currentIndex;
    /** new game, settings, help, about, quit */
    public int[] menuSprites = {69, 70, 71, 72, 73};
    public boolean introStarted;
    /**
     * Moment the current splash started; tick moves to the next splash 2000 ms later, but only
     * once introStarted is true.
     */
    public long introStartMillis;
    public int overlayX;
    public int overlayWidth;
    public Image splashImageA;
    public Image splashImageB;
    public Image splashImageC;
    public Image frameImage;
    public Image[] introImages = new Image[8];
    /**
     * Ticks since the last resetIntro; tick counts it only after the splashes, and fillEffect uses
     * it to shift its bands.
     */
    public int introTick;
    /**
     * Moves one pixel left per tick and wraps back to 0 after a full frameImage width.
     */
    public int scrollX;
    public int slideY;
    /**
     * Starts at the screen width on each resetIntro; tick restarts the title backdrop once it is
     * below -240 and at least 47 ticks have passed.
     */
    public int bannerX;

    // settings, volume, help, about
    public String[][] optionLabels = new String[3][2];
    public int[] optionValueFlags = {0, 1, 0};
    public int optionIndex;
    /**
     * 0 or 1, flipped with 1 - soundOn.
     */
    public int soundOn = 1;
    /**
     * 0 to 100 in steps of 5; the settings row shows it divided by 5, so 50 reads as 10.
     */
    public int volumeLevel = 50;
    /**
     * Index of the help page shown, kept within helpItems by the HELP keys.
     */
    public int selectedTab;
    public ListItem[] helpItems;
    public int[] helpIcons = {52, 53, 54};
    public ListItem[] aboutItems;
    public int[] aboutIcons = {55};

    // prologue, loading, map
    public Image background;
    public Image loadingBarImage;
    /**
     * Index of the next name in loadNames to load; loadTotal is 1 only until startLoading sets it
     * to the length of loadNames.
     */
    public int loadProgress;
    public int loadTotal = 1;
    /**
     * Order matters: enterWorld takes loaded[0] as the tileset, 1 to 5 as unit images, 6 and 7 as
     * portraits, 8 as the battle background and 9 as the skill sheet.
     */
    public String[] loadNames = {"tiles", "unit0", "unit1", "unit2", "unit3", "unit4", "portrait0", "portrait1", "battle", "skills"};
    public Image[] loaded = new Image[10];
    public Image tileset;
    /**
     * camera draws mapData and overlay draws the top grid that loadMap fills with -1; updateCamera
     * keeps their offsets equal.
     */
    public TileLayer camera;
    public TileLayer overlay;
    /**
     * Map objects: the leader always at index 0, then the NPCs placed for the current map; only
     * the first objectCount entries are used.
     */
    public Character[] objects;
    public int objectCount;
    /**
     * Indices into objects ordered by mapY, rebuilt by sortObjects after each step.
     */
    public int[] drawOrder;
    public Character[] characters;
    public Character companion;
    /**
     * Cells of the current map, indexed mapData[row][column]; 1 blocks walking, 0 is free, and
     * loadMap always blocks the outer ring.
     */
    public int[][] mapData;
    public int currentMap;
    public String runText = "";
    /**
     * 0 when idle; 2 and 1 run a door change over two ticks; 10 down to 3 count down to a battle;
     * keyMap ignores all keys while it is not 0.
     */
    public int loadState;
    /**
     * Index into doorData of the door just stepped on, or -1; tick clears it when it loads the
     * target map.
     */
    public int pendingDoor = -1;
    public boolean showPrologue;
    public ListItem listItem;
    /**
     * Screen y of the top of the prologue text; tick moves it up 2 pixels per tick.
     */
    public int prologueY;
    /**
     * Screen y of the top of the sign text; it starts at listTop and moves up one row per DOWN
     * press.
     */
    public int listY;
    public int prologueHeight;
    public int listTop = 20;
    public int rowHeight;
    public boolean showList;
    public boolean mapSmallerThanScreen;
    public int stageId;
    public boolean flagA;
    public boolean flagB;
    public int[][] textPositions;
    /**
     * True while the leader stands on event zone 23; FIRE there then raises that zone's state, up
     * to 7.
     */
    public boolean confirmPending;
    public boolean showHitboxes;
    public int hintWidth;
    public int hintY;
    /**
     * Zone under the leader after the last step or map load; an event starts only when a step
     * lands on a zone different from this one.
     */
    public int lastZone = -1;
    /** Per map: columns, rows, random battles. */
    public int[][] mapSizes = {{24, 24, 0}, {40, 48, 1}};
    /** Blocked rectangles inside the walled edge: map, cellX, cellY, columns, rows. */
    public int[][] mapBlocks = {{0, 3, 3, 6, 4}, {0, 15, 3, 6, 4}, {0, 5, 8, 1, 1}, {0, 17, 12, 1, 1}, {0, 11, 6, 1, 1}, {1, 25, 20, 4, 3}, {1, 8, 30, 6, 2}};
    /** NPCs: map, imageIndex, cellX, cellY (image 1, the companion, only until he joins). */
    public int[][] npcData = {{0, 2, 5, 8}, {0, 1, 17, 12}};
    /** Doors: map, cellX, cellY, length, target map, target cellX, target cellY, 0, 0, direction (0 up, 1 down, 2 left, 3 right). */
    public int[][] doorData = {{0, 11, 20, 2, 1, 19, 4, 0, 0, 1}, {1, 19, 1, 2, 0, 11, 18, 0, 0, 0}};
    /** Event zones: map, cellX, cellY, length, orientation (below 2 across, else down), state. Row 0 the shop, 1 the companion, 2 the sign, 23 the kowtow spot. */
    public int[][] eventZones = new int[24][];

    // dialogue
    public boolean dialogActive;
    /**
     * Zone that opened the dialogue: 0 ends in the buy, sell or leave choice, and 1 adds the
     * companion at its end.
     */
    public int dialogId;
    /**
     * Two characters per entry, taken from the first two characters of each dialogue string; the
     * text box shows the rest.
     */
    public char[][] headCodes;
    public ListItem[] scrollBoxes;
    public int headIndex;
    /**
     * Horizontal offset of the sliding dialogue box: slideIn sets it to minus the screen width,
     * and tick moves it back to 0 in quarter-width steps.
     */
    public int headOffset;
    /**
     * Set while the box slides in; keyDialogue ignores keys until tick clears it.
     */
    public boolean inputLocked;
    public String headKey = "";
    public Image headImage;
    public int lineHeight;
    /**
     * Height of the dialogue text area, visibleRows lines plus textOffsetY: with a 12-pixel font
     * rowHeight is 14, so this is 14 * 3 + 6 = 48.
     */
    public int headerHeight;
    public int visibleRows = 3;
    public int textOffsetY = 6;
    /**
     * 5 while the last page of the shop dialogue waits for the trade choice, 0 otherwise.
     */
    public int dialogueState;
    public String[] choiceLabels = GameText.choiceLabels;
    /**
     * Trade choice: 0 buys from shopGoods, 1 sells from the inventory, 2 closes without a shop.
     */
    public int tradeMode;

    // shop and items
    public int[][] shopItems;
    /**
     * Cursor on shopItems, whose row 0 holds item ids and row 1 counts; the battle item grid
     * reuses it as its cursor on shopGrid, and fillShop keeps it between 0 and the last entry.
     */
    public int shopCursor;
    public ListItem scrollBox;
    public int scrollY;
    public int descWidth;
    /**
     * Money; starts at 200 in enterWorld, falls on each purchase, and rises on each sale and each
     * battle won.
     */
    public int gold;
    /**
     * Owned items as parallel rows, ids in row 0 and counts in row 1; addItem and useUp keep every
     * count above 0 and each id in only one entry.
     */
    public int[][] inventory;
    public int shopId;
    /** Goods: item ids, and how many one purchase gives. */
    public int[][] shopGoods = {{0, 1, 2, 3}, {1, 1, 1, 1}};
    /** Per item: kind (0 heals hp, 1 mp, 2 weapon, 3 accessory), value (hp, mp, attack in tenths, defence), price. */
    public int[][] itemStats = {{0, 50, 20}, {1, 30, 30}, {2, 15, 100}, {3, 5, 80}};

    // status menu
    public int tabIndex;
    /**
     * Party member the status menu shows, 0 or 1; it can become 1 only once the companion has
     * joined.
     */
    public int selectedChar;
    /**
     * 0 while the leader is alone, 1 once the companion has joined; placeObjects then leaves the
     * companion off the map.
     */
    public int partyState;
    public Image[] portraits = new Image[2];
    /** Row 0 the weapon of each member (-1 none), row 1 its attack in tenths. */
    public int[][] attackBuffs = new int[2][2];
    public int[] equippedAccessory = new int[2];
    public int maxLevel = 30;
    /**
     * Equipment tab row: 0 weapon, 1 accessory.
     */
    public int selectedRow;
    public int skillCursor;
    /**
     * First visible row of a scrolled list, shared by the skills tab and the items tab; resetTab
     * sets it back to 0 on each tab change.
     */
    public int skillScroll;
    public int[] skillCounts = {2, 2};
    public int[][] skillIds = {{0, 1}, {2, 3}};
    /** Per skill: kind (0 attack, 1 heal), power (attack in tenths, or hp healed), mp cost. */
    public int[][] skillStats = {{0, 15, 8}, {1, 40, 10}, {0, 20, 12}, {1, 60, 15}};
    public SpriteSheet skillFont;
    public int itemCursor;
    public int visibleItemRows = 3;
    /**
     * True while the items tab asks which of the two members gets the item.
     */
    public boolean choosingMember;
    public int memberCursor;
    public ListItem infoList;
    /** settings, help, back to the title menu */
    public int[] optionSprites = {56, 57, 58};
    public int optionCursor;

    // battle
    public Character[] units;
    /**
     * units holds the party at 0 to rightCount - 1 in characters order, with the enemies after
     * them; unitOrder lists those indices sorted by y and is built once in startBattle.
     */
    public int[] unitOrder;
    /**
     * Party size in a battle (the party stands on the right); leftCount is the number of enemies,
     * 1 to 3.
     */
    public int rightCount;
    public int leftCount;
    /**
     * 0 while gauges fill; 1 the command menu, 2 the skill list, 3 choosing a party member to
     * heal, 4 choosing an enemy to strike.
     */
    public int menuState;
    public boolean menuHidden;
    /**
     * Command rows: 0 attack, 1 skills, 2 items, 3 leave the battle.
     */
    public int menuItemCount = 4;
    public int cursorRow;
    public int skillRow;
    /**
     * Index in units of the party member whose turn it is.
     */
    public int activeUnit;
    /**
     * Party index picked for a heal, and also the index of the unit last hit.
     */
    public int activeIndex;
    public int targetIndex;
    /**
     * Skill id chosen for the current action, or -1 for a plain attack.
     */
    public int pendingSkill = -1;
    public int damageValue;
    public int damageX;
    public int damageY;
    /**
     * Ticks left of the hit display; while it is above 0, the battle neither fills gauges nor
     * takes keys.
     */
    public int damageTimer;
    /**
     * Screen shake: (3, -2) on odd values of damageTimer and (0, 0) on even ones.
     */
    public int offsetX;
    public int offsetY;
    public Image backgroundImage;
    /**
     * Usable items (kinds 0 and 1) copied from the inventory for the battle item grid, ids in row
     * 0 and counts in row 1.
     */
    public int[][] shopGrid;
    public Image[] unitImages;
    public int[][] unitOffsets = new int[5][7];
    /** Party: imageIndex, maxExp, maxHp, maxMp, power, attack, defense. */
    public int[][] partyStats = {{0, 50, 100, 30, 40, 20, 5}, {1, 50, 90, 40, 30, 18, 6}};
    /** Enemies: imageIndex, maxHp, attack, defense, power, exp, gold. */
    public int[][] enemyStats = {{3, 30, 14, 2, 20, 20, 15}, {4, 45, 18, 4, 15, 35, 25}};
    /**
     * Row of enemyStats for each enemy in the battle, read again at victory for exp and gold.
     */
    public int[] enemyKinds;

    /**
     * Sheets cut in the constructor into 16 by 16 and 15 by 12 cells.
     */
    public SpriteSheet sprites;
    public SpriteSheet cursor;

    // GameView's names of the same things, copied in by copyNames
    public SpriteSheet spriteFont;
    /**
     * copyNames overwrites each of these at the start of every paint, so game logic must change
     * the matching GameScreenView field instead.
     */
    public int shopMode;
    public SpriteSheet cursorFont;
    public int[][] shopGrid2;
    public int cursorCell;
    public ListItem descriptionList;
    public int keyIndex;
    public int keyTextOffset;
    public int battleX;
    public int battleY;
    public int[] turnOrder;
    public int popupType;
    public int actorIndex;
    public int enemyCount;
    public int partyCount;
    public int itemSize;
    public ListItem scrollList;
    public String keyString;
    public int[][] tileMap;
    public int menuType;
    public int currentLocation;
    public int[][] collisionMap;
    public int[][] doorMap;
    public int partyMode;
    public int partyIndex;
    public int scrollTop;
    public int[] menuLabels;
    public Image sceneImage;
    public Image[] titleImages;
    public int titleStep;
    public String[][] rowLabels;
    public boolean blackScreen;
    public int descScroll;

    public GameController(XConnection midlet) {
        this.midlet = midlet;
        // Full-screen mode is set before getWidth and getHeight are read below.
        setFullScreenMode(true);
        splashImageA = XConnection.loadImage("splashA");
        splashImageB = XConnection.loadImage("splashB");
        splashImageC = XConnection.loadImage("splashC");
        frameImage = XConnection.loadImage("frame");
        // Loads intro0 to intro7 into introImages.
        for (int i = 0; i < 8; i++) {
            introImages[i] = XConnection.loadImage(new StringBuffer().append("intro").append(i).toString());
        }
        background = XConnection.loadImage("loading");
        loadingBarImage = XConnection.loadImage("loadbar");
        sprites = new SpriteSheet(XConnection.loadImage("sprites"), 16, 16);
        cursor = new SpriteSheet(XConnection.loadImage("cursor"), 15, 12);
        // Screens narrower than 240 pixels get GameScreenView and wider ones GameView; the same
        // width test picks descWidth and the shop and grid column counts.
        if (getWidth() < 240) {
            view = new GameScreenView(this);
        } else {
            view = new GameView(this);
        }
        hintWidth = getWidth();
        hintY = getHeight() - 10;
        // Rows are two pixels taller than the view's font, and dialogue lines use the same height.
        rowHeight = view.fontHeight + 2;
        lineHeight = rowHeight;
        headerHeight = lineHeight * visibleRows + textOffsetY;
        descWidth = getWidth() < 240 ? 100 : 150;
        // Each help page is wrapped in black to the screen width less 50 pixels.
        helpItems = new ListItem[GameText.helpPages.length];
        for (int i = 0; i < helpItems.length; i++) {
            helpItems[i] = new ListItem(GameText.helpPages[i], view.font, getWidth() - 50, 0x000000);
        }
        aboutItems = new ListItem[] {new ListItem(GameText.about, view.font, getWidth() - 50, 0x000000)};
        // Every zone starts on map -1, which zoneAt never matches, until enterWorld fills rows 0,
        // 1, 2 and 23.
        for (int i = 0; i < 24; i++) {
            eventZones[i] = new int[] {-1, 0, 0, 0, 0, 0};
        }
        updateOptionLabels();
    }

    public void run() {
        // Ends only when running turns false; each pass is one tick and one repaint request.
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            // Aims for one pass every 83 ms, about 12 per second: a pass that took 30 ms sleeps
            // 53, and one that took 83 ms or more still sleeps 1.
            long wait = 83 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Advances frame and the timed state of the current screen. */
    public synchronized void tick() {
        frame++;
        if (screenId == START) {
            // Here splashes change only on time; keyStart also skips them on any key.
            if (showSplashA || showSplashB || showSplashC) {
                if (introStarted && System.currentTimeMillis() - introStartMillis >= 2000) {
                    nextSplash();
                }
            } else {
                introTick++;
                scrollX--;
                // With a 100-pixel frame image, scrollX runs 0, -1, ... -99 and returns to 0 on
                // reaching -100.
                if (scrollX <= -frameImage.getWidth()) {
                    scrollX = 0;
                }
                if (introTick > 46 && bannerX < -8 * 30) {
                    resetIntro();
                }
            }
        } else if (screenId == LOADING) {
            // One image loads per tick, so the ten names take ten ticks and the eleventh tick
            // calls enterWorld.
            if (loadProgress == loadTotal) {
                enterWorld();
            } else {
                loaded[loadProgress] = XConnection.loadImage(loadNames[loadProgress]);
                loadProgress++;
            }
        } else if (screenId == MAP) {
            if (showPrologue) {
                prologueY -= 2;
                // The prologue ends once the bottom of its text has risen above the top two rows.
                if (prologueY + listItem.lineCount * rowHeight < rowHeight * 2) {
                    startLoading();
                }
            } else if (loadState > 2) {
                loadState--;
                if (loadState == 2) {
                    loadState = 0;
                    startBattle();
                }
            } else if (loadState > 0) {
                // Door change: the first tick loads the target map at the door's target cell, and
                // the second returns loadState to 0 so input resumes.
                if (pendingDoor >= 0) {
                    int[] door = doorData[pendingDoor];
                    pendingDoor = -1;
                    loadMap(door[4], door[5], door[6]);
                }
                loadState--;
            }
            // The dialogue box slides in over four ticks; on a 176-pixel screen headOffset goes
            // -176, -132, -88, -44, 0.
            if (dialogActive && headOffset < 0) {
                headOffset += getWidth() / 4;
                if (headOffset >= 0) {
                    headOffset = 0;
                    inputLocked = false;
                }
            }
        } else if (screenId == BATTLE) {
            tickBattle();
        }
    }

    /** Copies each GameScreenView value into its GameView name. */
    public void copyNames() {
        // Runs under the paint lock, so both names hold the same value during every render call.
        spriteFont = sprites;
        shopMode = tradeMode;
        cursorFont = cursor;
        shopGrid2 = shopItems;
        cursorCell = shopCursor;
        descriptionList = scrollBox;
        keyIndex = headIndex;
        keyTextOffset = textOffsetY;
        battleX = offsetX;
        battleY = offsetY;
        turnOrder = unitOrder;
        popupType = menuState;
        actorIndex = activeUnit;
        enemyCount = leftCount;
        partyCount = rightCount;
        itemSize = rowHeight;
        scrollList = listItem;
        keyString = runText;
        tileMap = eventZones;
        menuType = screenId;
        currentLocation = currentMap;
        collisionMap = mapData;
        doorMap = doorData;
        partyMode = partyState;
        partyIndex = selectedChar;
        scrollTop = skillScroll;
        menuLabels = optionSprites;
        sceneImage = frameImage;
        titleImages = introImages;
        titleStep = introTick;
        rowLabels = optionLabels;
        // blackScreen is true while any splash shows.
        blackScreen = showSplashA || showSplashB || showSplashC;
    }

    public synchronized void paint(Graphics g) {
        // Names are refreshed before drawing, so GameView sees this tick's state.
        copyNames();
        // Each screen starts with the full clip.
        g.setClip(0, 0, getWidth(), getHeight());
        switch (screenId) {
            case START:
                view.renderOverlay(g);
                break;
            case SETTINGS:
                view.renderOptions(g);
                break;
            case VOLUME:
                view.renderVolume(g);
                break;
            case HELP:
                view.renderTabs(g, helpItems, helpIcons);
                break;
            case ABOUT:
                view.renderTabs(g, aboutItems, aboutIcons);
                break;
            case LOADING:
                view.renderLoading(g);
                break;
            case MAP:
                view.renderScene(g);
                if (dialogActive) {
                    // The clip is reset again so that whatever clip renderScene left does not cut
                    // the dialogue box.
                    g.setClip(0, 0, getWidth(), getHeight());
                    view.renderDialogue(g);
                }
                break;
            case SHOP:
                view.renderShop(g);
                break;
            case STATUS:
                view.renderStatusMenu(g);
                break;
            case BATTLE:
                view.renderBattle(g);
                break;
            case ITEMS:
                view.renderItemGrid(g);
                break;
            case DEFEAT:
                view.renderDefeat(g);
                break;
        }
    }

    /** Draws a region of img with its bottom-left corner at (x, y). */
    public void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        // The BOTTOM | LEFT anchor puts the region's bottom-left corner at (x, y); transform goes
        // straight to drawRegion.
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** The title's moving scene: bands step pixels apart, shifted by introTick. */
    public void fillEffect(Graphics g, int x, int y, int w, int h, int step) {
        // Fills the area dark, then draws bands a third of step tall every step pixels, starting
        // at introTick % step; with step 12 the bands drift down one pixel per tick and repeat
        // every 12 ticks.
        g.setColor(0x102040);
        g.fillRect(x, y, w, h);
        g.setColor(0x3060A0);
        for (int by = y + introTick % step; by < y + h; by += step) {
            g.fillRect(x, by, w, step / 3);
        }
    }

    protected void keyRepeated(int keyCode) {
        // Held keys repeat only on the map, so holding a direction keeps walking; other screens
        // act once per press.
        if (screenId == MAP) {
            keyPressed(keyCode);
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        // getGameAction maps the key to UP, DOWN, LEFT, RIGHT or FIRE; the handlers test both this
        // action and the raw keyCode.
        int action = getGameAction(keyCode);
        switch (screenId) {
            case START:
                keyStart(keyCode, action);
                break;
            case SETTINGS:
                keySettings(keyCode, action);
                break;
            case VOLUME:
                // Volume moves by 5 within 0 to 100; FIRE or the right soft key relabels the
                // options and returns to settings.
                if (action == LEFT && volumeLevel > 0) {
                    volumeLevel -= 5;
                } else if (action == RIGHT && volumeLevel < 100) {
                    volumeLevel += 5;
                } else if (action == FIRE || keyCode == SOFT_RIGHT) {
                    updateOptionLabels();
                    screenId = SETTINGS;
                }
                break;
            case HELP:
            case ABOUT:
                // Only the help screen has tabs; on about, only the right soft key does anything.
                if (screenId == HELP && action == LEFT && selectedTab > 0) {
                    selectedTab--;
                } else if (screenId == HELP && action == RIGHT && selectedTab < helpItems.length - 1) {
                    selectedTab++;
                } else if (keyCode == SOFT_RIGHT) {
                    back();
                }
                break;
            case MAP:
                keyMap(keyCode, action);
                break;
            case SHOP:
                keyShop(keyCode, action);
                break;
            case STATUS:
                keyStatus(keyCode, action);
                break;
            case BATTLE:
                keyBattle(keyCode, action);
                break;
            case ITEMS:
                keyItemGrid(keyCode, action);
                break;
            // Any key on the defeat screen returns to the title menu.
            case DEFEAT:
                openTitleMenu();
                break;
        }
    }

    // ---- start ----

    public void nextSplash() {
        // Steps from A to B, from B to C, and from C to the main menu; leaving C also restarts the
        // title backdrop.
        if (showSplashA) {
            showSplashA = false;
            showSplashB = true;
        } else if (showSplashB) {
            showSplashB = false;
            showSplashC = true;
        } else {
            showSplashC = false;
            showMainMenu = true;
            resetIntro();
        }
        // Each splash gets its own full 2000 ms from now.
        introStartMillis = System.currentTimeMillis();
    }

    public void resetIntro() {
        // Restarts the title backdrop's tick count, scroll and slide, and puts the banner at the
        // screen width.
        introTick = 0;
        scrollX = 0;
        slideY = 0;
        bannerX = getWidth();
    }

    public void openTitleMenu() {
        // Goes straight to the title's option menu with the cursor on the first item, skipping
        // splashes and the main menu prompt; defeat and the status options use it.
        screenId = START;
        showMainMenu = false;
        showOptionsMenu = true;
        showQuitConfirm = false;
        currentIndex = 0;
        resetIntro();
    }

    private void keyStart(int keyCode, int action) {
        // Any key skips the current splash.
        if (showSplashA || showSplashB || showSplashC) {
            nextSplash();
        } else if (showMainMenu) {
            showMainMenu = false;
            showOptionsMenu = true;
        } else if (showQuitConfirm) {
            // The left soft key quits and the right soft key closes the question; other keys do
            // nothing here.
            if (keyCode == SOFT_LEFT) {
                midlet.exit();
            } else if (keyCode == SOFT_RIGHT) {
                showQuitConfirm = false;
                resetIntro();
            }
        } else if (action == LEFT) {
            // Wraps: LEFT from 0 gives (0 + 5 - 1) % 5 = 4, and RIGHT from 4 gives 0.
            currentIndex = (currentIndex + menuSprites.length - 1) % menuSprites.length;
        } else if (action == RIGHT) {
            currentIndex = (currentIndex + 1) % menuSprites.length;
        } else if (action == FIRE || keyCode == SOFT_LEFT) {
            // Items by position: 0 new game, 1 settings, 2 help, 3 about, 4 the quit question,
            // matching the order of menuSprites.
            if (currentIndex == 0) {
                startNewGame();
            } else if (currentIndex == 1) {
                openSettings(START);
            } else if (currentIndex == 4) {
                showQuitConfirm = true;
            } else {
                openTabs(currentIndex == 2 ? HELP : ABOUT, START);
            }
        }
    }

    // ---- settings, volume, help, about ----

    public void updateOptionLabels() {
        // Column 0 holds each option's name and column 1 its shown value: sound on or off, volume
        // divided by 5, random battles on or off.
        for (int i = 0; i < 3; i++) {
            optionLabels[i][0] = GameText.optionNames[i];
        }
        optionLabels[0][1] = soundOn != 0 ? GameText.on : GameText.off;
        optionLabels[1][1] = new StringBuffer().append(volumeLevel / 5).toString();
        optionLabels[2][1] = encounterOn ? GameText.on : GameText.off;
    }

    public void openSettings(int from) {
        // Remembers where to go back to and starts on the first option.
        returnScreen = from;
        optionIndex = 0;
        updateOptionLabels();
        screenId = SETTINGS;
    }

    public void openTabs(int screen, int from) {
        returnScreen = from;
        selectedTab = 0;
        screenId = screen;
    }

    /** Back to the screen settings or help was opened from; the title backdrop starts again. */
    private void back() {
        // Returning to the title restarts its backdrop.
        if (returnScreen == START) {
            resetIntro();
        }
        screenId = returnScreen;
    }

    private void keySettings(int keyCode, int action) {
        // UP moves back one with wrap-around: (0 + 2) % 3 = 2.
        if (action == UP) {
            optionIndex = (optionIndex + 2) % 3;
        } else if (action == DOWN) {
            optionIndex = (optionIndex + 1) % 3;
        } else if (keyCode == SOFT_LEFT || (action == FIRE && optionIndex == 0)) {
            soundOn = 1 - soundOn;
        } else if (action == FIRE && optionIndex == 1) {
            screenId = VOLUME;
        } else if (action == FIRE) {
            encounterOn = !encounterOn;
        } else if (keyCode == SOFT_RIGHT) {
            back();
        }
        // Labels are rebuilt after every key, so the shown values match the settings.
        updateOptionLabels();
    }

    // ---- new game: prologue and loading ----

    public void startNewGame() {
        // The prologue plays on the MAP screen before anything is loaded; keyMap skips it on any
        // key.
        screenId = MAP;
        showPrologue = true;
        showList = false;
        dialogActive = false;
        loadState = 0;
        listItem = new ListItem(GameText.prologue, view.font, getWidth() - 20, 0xFFFFFF);
        // The text box leaves two rows above and below, and the text starts at its bottom edge: on
        // a 320-pixel screen with 14-pixel rows, prologueHeight is 264 and prologueY 292.
        prologueHeight = getHeight() - rowHeight * 4;
        prologueY = rowHeight * 2 + prologueHeight;
    }

    public void startLoading() {
        // Resets progress and aims at all ten names; tick then loads one per tick.
        showPrologue = false;
        currentMap = 0;
        loadProgress = 0;
        loadTotal = loadNames.length;
        screenId = LOADING;
    }

    /** The loaded resources go in place, the party and the goods are made, and map 0 opens. */
    public void enterWorld() {
        tileset = loaded[0];
        // Unit images 1 to 5 of the loaded list become unitImages 0 to 4, so unit image i is
        // loaded[1 + i].
        unitImages = new Image[5];
        for (int i = 0; i < 5; i++) {
            unitImages[i] = loaded[1 + i];
        }
        portraits[0] = loaded[6];
        portraits[1] = loaded[7];
        backgroundImage = loaded[8];
        // Skill sheet cells are 60 by 12.
        skillFont = new SpriteSheet(loaded[9], 60, 12);
        // Only member 0 is in the party; the companion is built now but joins through his
        // dialogue.
        characters = new Character[] {newMember(0)};
        companion = newMember(1);
        partyState = 0;
        selectedChar = 0;
        gold = 200;
        // Row 0 holds ids and row 1 counts: three of item 0 and one of item 1.
        inventory = new int[][] {{0, 1}, {3, 1}};
        // No member has a weapon (attack tenths 10, so attack is multiplied by 1) or an accessory.
        for (int i = 0; i < 2; i++) {
            attackBuffs[0][i] = -1;
            attackBuffs[1][i] = 10;
            equippedAccessory[i] = -1;
        }
        // Event zones: the shop at (5, 9) and the companion at (17, 13), one cell below their NPCs
        // at (5, 8) and (17, 12); the sign at (11, 7); zone 23 at (10, 10) on map 1, two cells
        // across.
        eventZones[0] = new int[] {0, 5, 9, 1, 0, 0};
        eventZones[1] = new int[] {0, 17, 13, 1, 0, 0};
        eventZones[2] = new int[] {0, 11, 7, 1, 0, 0};
        eventZones[23] = new int[] {1, 10, 10, 2, 0, 0};
        screenId = MAP;
        // The leader starts at cell (11, 12) of map 0.
        loadMap(0, 11, 12);
    }

    private Character newMember(int i) {
        // Stats come from partyStats row i; hp and mp start full, and level 1 and exp 0 come from
        // the field defaults.
        int[] s = partyStats[i];
        Character c = new Character(this, s[0]);
        c.maxExp = s[1];
        c.maxHp = s[2];
        c.hp = s[2];
        c.maxMp = s[3];
        c.mp = s[3];
        c.power = s[4];
        c.attack = s[5];
        c.defense = s[6];
        return c;
    }

    // ---- map ----

    /** Builds map's blocks, layers and objects, with the leader at cell (cx, cy). */
    public void loadMap(int map, int cx, int cy) {
        // Everything below rebuilds from map, so a reload of the same map also resets its NPCs and
        // camera.
        currentMap = map;
        int cols = mapSizes[map][0];
        int rows = mapSizes[map][1];
        // Blocking grid and top grid, both rows by columns; every top cell is set to -1.
        mapData = new int[rows][cols];
        int[][] top = new int[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                top[r][c] = -1;
                // The outer ring is blocked, so a step from any inner cell stays inside the array.
                if (r == 0 || c == 0 || r == rows - 1 || c == cols - 1) {
                    mapData[r][c] = 1;
                }
            }
        }
        for (int i = 0; i < mapBlocks.length; i++) {
            int[] b = mapBlocks[i];
            // The b[0] == map test in the row loop skips blocks of other maps; block {0, 3, 3, 6,
            // 4} fills columns 3 to 8 of rows 3 to 6 on map 0.
            for (int r = b[2]; b[0] == map && r < b[2] + b[4]; r++) {
                for (int c = b[1]; c < b[1] + b[3]; c++) {
                    mapData[r][c] = 1;
                }
            }
        }
        // Tiles are 8 pixels square, here and in every conversion between cells and pixels.
        camera = new TileLayer(tileset, 8, mapData);
        overlay = new TileLayer(tileset, 8, top);
        // Random battles follow the map's third column: map 1 has them and map 0 does not.
        encounterEnabled = mapSizes[map][2] == 1;
        runText = GameText.locationNames[map];
        // True when either side is smaller than the screen: the 24 by 24 map is 192 pixels,
        // narrower than a 240-pixel screen.
        mapSmallerThanScreen = cols * 8 < getWidth() || rows * 8 < getHeight();
        Character leader = characters[0];
        // Cell (cx, cy) becomes the pixel at its bottom centre: cell (11, 12) gives mapX 92 and
        // mapY 103.
        leader.mapX = cx * 8 + 4;
        leader.mapY = cy * 8 + 7;
        // Records the zone the leader arrives on, so a zone arrived on through a door does not
        // start its event at once.
        lastZone = zoneAt(cx, cy);
        confirmPending = lastZone == 23;
        // Objects and the camera depend on the new map and the leader's position, so they come
        // last.
        placeObjects();
        updateCamera();
    }

    public void placeObjects() {
        // Sized for every NPC; only the first objectCount slots get filled.
        objects = new Character[1 + npcData.length];
        objects[0] = characters[0];
        objectCount = 1;
        for (int i = 0; i < npcData.length; i++) {
            int[] n = npcData[i];
            // NPCs of other maps are skipped, and so is the companion's NPC once he has joined.
            if (n[0] != currentMap || (n[1] == 1 && partyState == 1)) {
                continue;
            }
            // The companion appears as the shared companion object; every other NPC is a new
            // Character on each call.
            Character npc = n[1] == 1 ? companion : new Character(this, n[1]);
            npc.mapX = n[2] * 8 + 4;
            npc.mapY = n[3] * 8 + 7;
            objects[objectCount++] = npc;
        }
        drawOrder = new int[objectCount];
        sortObjects();
    }

    /** Orders the objects by mapY, so lower ones are drawn over higher ones. */
    public void sortObjects() {
        // Insertion sort of indices: each object i moves left past those with a larger mapY, and
        // ties keep index order. Example: mapY 103, 71, 103 gives the order 1, 0, 2.
        for (int i = 0; i < objectCount; i++) {
            int j = i;
            for (; j > 0 && objects[drawOrder[j - 1]].mapY > objects[i].mapY; j--) {
                drawOrder[j] = drawOrder[j - 1];
            }
            drawOrder[j] = i;
        }
    }

    public void updateCamera() {
        // Both axes use the leader's pixel position and the map size in pixels, columns * 8 and
        // rows * 8.
        camera.offsetX = cameraOffset(getWidth(), mapData[0].length * 8, characters[0].mapX);
        camera.offsetY = cameraOffset(getHeight(), mapData.length * 8, characters[0].mapY);
        overlay.offsetX = camera.offsetX;
        overlay.offsetY = camera.offsetY;
    }

    /** Centres pos on the screen, kept inside the map; a map smaller than the screen is centred. */
    public static int cameraOffset(int screen, int map, int pos) {
        // On a 176-pixel screen over a 320-pixel map: pos 100 gives 88 - 100 = -12; pos 20 gives
        // 68, clamped to 0; pos 300 gives -212, clamped to 176 - 320 = -144. A 192-pixel map on a
        // 240-pixel screen gives (240 - 192) / 2 = 24.
        if (map <= screen) {
            return (screen - map) / 2;
        }
        int offset = screen / 2 - pos;
        if (offset > 0) {
            return 0;
        }
        return offset < screen - map ? screen - map : offset;
    }

    /** The event zone on cell (cx, cy) of the current map, or -1. */
    public int zoneAt(int cx, int cy) {
        // Orientation below 2 is a run along row z[2] from column z[1]; otherwise it is a run down
        // column z[1] from row z[2]. The first matching row wins, and rows on map -1 never match.
        for (int i = 0; i < eventZones.length; i++) {
            int[] z = eventZones[i];
            if (z[0] == currentMap && (z[4] < 2 ? cy == z[2] && cx >= z[1] && cx < z[1] + z[3] : cx == z[1] && cy >= z[2] && cy < z[2] + z[3])) {
                return i;
            }
        }
        return -1;
    }

    /** The door whose 16-pixel-deep rectangle holds cell (cx, cy), or -1. */
    public int doorAt(int cx, int cy) {
        // Directions 0 and 1 make the door length columns wide and 2 rows deep; 2 and 3 make it 2
        // columns wide and length rows tall. Door 0 thus covers columns 11 and 12 of rows 20 and
        // 21 on map 0.
        for (int i = 0; i < doorData.length; i++) {
            int[] d = doorData[i];
            int w = d[9] < 2 ? d[3] : 2;
            int h = d[9] < 2 ? 2 : d[3];
            if (d[0] == currentMap && cx >= d[1] && cx < d[1] + w && cy >= d[2] && cy < d[2] + h) {
                return i;
            }
        }
        return -1;
    }

    /** One step of the leader; a blocked cell stops it. */
    public void walk(int dx, int dy) {
        Character leader = characters[0];
        // mapX >> 3 is the cell column because mapX = column * 8 + 4; mapY >> 3 is the row in the
        // same way, as mapY = row * 8 + 7.
        int cx = (leader.mapX >> 3) + dx;
        int cy = (leader.mapY >> 3) + dy;
        // A blocked cell changes nothing: no event, no door and no battle roll.
        if (mapData[cy][cx] == 1) {
            return;
        }
        leader.mapX += dx * 8;
        leader.mapY += dy * 8;
        // The leader's mapY may have changed, so the draw order and the camera follow.
        sortObjects();
        updateCamera();
        // A door comes first: loadState 2 makes tick load the target map, and no zone or battle
        // check runs on this step.
        pendingDoor = doorAt(cx, cy);
        if (pendingDoor >= 0) {
            loadState = 2;
            return;
        }
        int zone = zoneAt(cx, cy);
        // confirmPending follows every step, but startEvent runs only on a change of zone,
        // including stepping off a zone onto -1.
        confirmPending = zone == 23;
        if (zone != lastZone) {
            lastZone = zone;
            startEvent(zone);
        }
        // On a map with random battles switched on, about one step in eight starts the battle
        // countdown, but not when this step has just opened a dialogue or the sign.
        if (!dialogActive && !showList && encounterEnabled && encounterOn && random.nextInt(8) == 0) {
            loadState = 10;
        }
    }

    public void startEvent(int zone) {
        // Zone 0 always opens the shop dialogue; zone 1 opens its dialogue only until the
        // companion has joined (state 1); zone 2 shows the sign as a scrolling list. Other zones
        // do nothing here.
        if (zone == 0) {
            startDialogue(GameText.shopDialogue, zone);
        } else if (zone == 1 && eventZones[1][5] == 0) {
            startDialogue(GameText.companionDialogue, zone);
        } else if (zone == 2) {
            listItem = new ListItem(GameText.signText, view.font, getWidth() - 30, 0x000000);
            listY = listTop;
            showList = true;
        }
    }

    private void keyMap(int keyCode, int action) {
        // Any key skips the prologue.
        if (showPrologue) {
            startLoading();
        } else if (loadState != 0) {
            return;
        } else if (dialogActive) {
            keyDialogue(action);
        } else if (showList) {
            // The sign box runs from listTop to 28 pixels above the bottom; DOWN scrolls one row
            // only while the bottom of the text is below the box.
            int boxH = getHeight() - listTop - 28;
            if (action == DOWN && listY + listItem.lineCount * rowHeight > listTop + boxH) {
                listY -= rowHeight;
            } else if (action == FIRE) {
                showList = false;
            }
        } else if (action == UP) {
            walk(0, -1);
        } else if (action == DOWN) {
            walk(0, 1);
        } else if (action == LEFT) {
            walk(-1, 0);
        } else if (action == RIGHT) {
            walk(1, 0);
        } else if (action == FIRE) {
            // FIRE on zone 23 counts its state up to 7.
            if (confirmPending && eventZones[23][5] < 7) {
                eventZones[23][5]++;
            }
        } else if (keyCode == KEY_STAR) {
            // * shows hitboxes only in debug mode.
            if (XConnection.debugMode) {
                showHitboxes = !showHitboxes;
            }
        } else if (keyCode == KEY_POUND) {
            // # switches random battles only on maps that have them.
            if (encounterEnabled) {
                encounterOn = !encounterOn;
            }
        } else if (keyCode == SOFT_LEFT) {
            openStatus(0);
        } else if (keyCode == SOFT_RIGHT) {
            openStatus(5);
        }
    }

    // ---- dialogue ----

    public void startDialogue(String[] entries, int id) {
        // Every entry must be at least two characters long: the first two are its head code, and
        // the rest is the text, wrapped to the screen width less 30.
        int n = entries.length;
        headCodes = new char[2][n];
        scrollBoxes = new ListItem[n];
        for (int i = 0; i < n; i++) {
            headCodes[0][i] = entries[i].charAt(0);
            headCodes[1][i] = entries[i].charAt(1);
            scrollBoxes[i] = new ListItem(entries[i].substring(2), view.font, getWidth() - 30, 0x000000);
        }
        dialogId = id;
        headIndex = 0;
        // Restarts at the first entry with no trade choice pending, then slides the box in.
        dialogueState = 0;
        tradeMode = 0;
        dialogActive = true;
        slideIn();
    }

    private void slideIn() {
        headOffset = -getWidth();
        inputLocked = true;
    }

    private void keyDialogue(int action) {
        // Keys are dropped while the box slides in.
        if (inputLocked) {
            return;
        }
        // Trade choice: LEFT and RIGHT wrap over three options, so LEFT from 0 gives 2; FIRE
        // closes the dialogue and opens the shop unless option 2 was chosen.
        if (dialogueState == 5) {
            if (action == LEFT) {
                tradeMode = (tradeMode + 2) % 3;
            } else if (action == RIGHT) {
                tradeMode = (tradeMode + 1) % 3;
            } else if (action == FIRE) {
                dialogActive = false;
                dialogueState = 0;
                if (tradeMode < 2) {
                    openShop(tradeMode);
                }
            }
        } else if (action == FIRE) {
            // FIRE moves to the next entry and slides the box in again; on the shop dialogue,
            // reaching the last entry switches to the trade choice.
            if (headIndex + 1 < scrollBoxes.length) {
                headIndex++;
                slideIn();
                if (dialogId == 0 && headIndex == scrollBoxes.length - 1) {
                    dialogueState = 5;
                }
            } else {
                // After the last entry the dialogue closes; the companion's dialogue also makes
                // him party member 1, marks zone 1 done and removes his NPC from the map.
                dialogActive = false;
                if (dialogId == 1) {
                    characters = new Character[] {characters[0], companion};
                    partyState = 1;
                    eventZones[1][5] = 1;
                    placeObjects();
                }
            }
        }
    }

    // ---- shop ----

    public void openShop(int mode) {
        // The cursor starts on the first entry, and fillShop picks the list and describes it.
        tradeMode = mode;
        shopCursor = 0;
        fillShop();
        screenId = SHOP;
    }

    /** The goods when buying, the inventory when selling; the cursor stays on an item. */
    public void fillShop() {
        // Both lists have the same two-row shape, so the shop draws and moves its cursor the same
        // way for both.
        shopItems = tradeMode == 0 ? shopGoods : inventory;
        // Clamps the cursor after an entry disappears; on an empty list it ends at 0 with an empty
        // description.
        if (shopCursor >= shopItems[0].length) {
            shopCursor = shopItems[0].length - 1;
        }
        if (shopCursor < 0) {
            shopCursor = 0;
        }
        if (shopItems[0].length == 0) {
            describe("");
        } else {
            int item = shopItems[0][shopCursor];
            // Selling pays half the price rounded down: price 100 gives 50, and price 30 gives 15.
            int price = tradeMode == 0 ? itemStats[item][2] : itemStats[item][2] / 2;
            describe(new StringBuffer().append(itemText(item)).append("\n").append(GameText.price).append(price).toString());
        }
    }

    public void describe(String text) {
        // Wraps text to descWidth, which is 100 or 150 pixels depending on screen width.
        scrollBox = new ListItem(text, view.font, descWidth, 0x000000);
    }

    /** An item's name and description. */
    public static String itemText(int item) {
        // Name and description come from parallel GameText arrays indexed by item id and are
        // joined by a colon.
        return new StringBuffer().append(GameText.itemNames[item]).append("：").append(GameText.itemDescriptions[item]).toString();
    }

    /** Moves a grid cursor of count cells, columns to a row; returns the new cell. */
    public static int moveCursor(int cell, int count, int columns, int action) {
        // A move that would leave 0 to count - 1 keeps the old cell; LEFT and RIGHT cross row
        // ends, so with 6 columns RIGHT from 5 gives 6. With 4 items, DOWN from 1 would give 7, so
        // the cursor stays on 1.
        int next = cell;
        if (action == LEFT) {
            next = cell - 1;
        } else if (action == RIGHT) {
            next = cell + 1;
        } else if (action == UP) {
            next = cell - columns;
        } else if (action == DOWN) {
            next = cell + columns;
        }
        return next >= 0 && next < count ? next : cell;
    }

    private void keyShop(int keyCode, int action) {
        // The right soft key leaves the shop straight to the map.
        if (keyCode == SOFT_RIGHT) {
            screenId = MAP;
            return;
        }
        int count = shopItems[0].length;
        if (action == FIRE && count > 0) {
            int item = shopItems[0][shopCursor];
            // Buying needs gold for the full price and adds the goods' count, 1 for each item; too
            // little gold does nothing.
            if (tradeMode == 0 && gold >= itemStats[item][2]) {
                gold -= itemStats[item][2];
                addItem(item, shopItems[1][shopCursor]);
            } else if (tradeMode == 1) {
                gold += itemStats[item][2] / 2;
                useUp(shopCursor);
            }
        } else {
            // Grids have 6 columns on narrow screens and 10 on wide ones.
            shopCursor = moveCursor(shopCursor, count, getWidth() < 240 ? 6 : 10, action);
        }
        // Refreshes after every key: the list may have shrunk, and the description follows the
        // cursor.
        fillShop();
    }

    public void addItem(int item, int count) {
        // An id already owned only raises its count.
        int n = inventory[0].length;
        for (int i = 0; i < n; i++) {
            if (inventory[0][i] == item) {
                inventory[1][i] += count;
                return;
            }
        }
        // A new id appends one column to both rows, so items stay in order of first purchase.
        int[][] grown = new int[2][n + 1];
        for (int r = 0; r < 2; r++) {
            System.arraycopy(inventory[r], 0, grown[r], 0, n);
        }
        grown[0][n] = item;
        grown[1][n] = count;
        inventory = grown;
    }

    /** One of inventory entry index is gone; an emptied entry leaves the inventory. */
    public void useUp(int index) {
        // index must be a valid inventory entry.
        inventory[1][index]--;
        if (inventory[1][index] > 0) {
            return;
        }
        int n = inventory[0].length - 1;
        // Entries after index shift left by one: ids {0, 1, 3} losing index 1 become {0, 3}.
        int[][] shrunk = new int[2][n];
        for (int r = 0; r < 2; r++) {
            System.arraycopy(inventory[r], 0, shrunk[r], 0, index);
            System.arraycopy(inventory[r], index + 1, shrunk[r], index, n - index);
        }
        inventory = shrunk;
    }

    /** Uses the potion or ether of inventory entry index on party member who. */
    public void useItem(int index, int who) {
        // Kind 0 restores hp and any other kind mp, both capped at the maximum; callers pass only
        // kinds 0 and 1. Using the item removes one of it, which may remove the entry and shift
        // later ones.
        int item = inventory[0][index];
        Character c = characters[who];
        if (itemStats[item][0] == 0) {
            c.hp = Math.min(c.maxHp, c.hp + itemStats[item][1]);
        } else {
            c.mp = Math.min(c.maxMp, c.mp + itemStats[item][1]);
        }
        useUp(index);
    }

    // ---- status menu ----

    public void openStatus(int tab) {
        // Opens on the given tab with the leader selected.
        tabIndex = tab;
        selectedChar = 0;
        resetTab();
        screenId = STATUS;
    }

    private void resetTab() {
        // Every tab change starts its cursors and scroll at 0 and refreshes the description.
        selectedRow = 0;
        skillCursor = 0;
        itemCursor = 0;
        skillScroll = 0;
        optionCursor = 0;
        choosingMember = false;
        describeTab();
    }

    /** Fills scrollBox (or infoList) for the current tab. */
    public void describeTab() {
        // Tab 1 describes the item in the equipment row, tab 2 the selected skill, tab 3 the
        // selected item (empty when there is none), and tab 4 the current location; other tabs
        // build nothing.
        if (tabIndex == 1) {
            int item = selectedRow == 0 ? attackBuffs[0][selectedChar] : equippedAccessory[selectedChar];
            describe(item == -1 ? GameText.unequipped : itemText(item));
        } else if (tabIndex == 2) {
            int skill = skillIds[selectedChar][skillCursor];
            describe(new StringBuffer().append(GameText.skillNames[skill]).append("：").append(GameText.skillDescriptions[skill]).toString());
        } else if (tabIndex == 3) {
            describe(inventory[0].length == 0 ? "" : itemText(inventory[0][itemCursor]));
        } else if (tabIndex == 4) {
            infoList = new ListItem(GameText.locationInfo[currentMap], view.font, getWidth() - 60, 0x000000);
        }
    }

    /** Moves a list cursor by the action's step and keeps it inside a window of rows from skillScroll. */
    private int moveInWindow(int pos, int count, int rows, int action) {
        // With 3 rows and skillScroll 0, DOWN from 2 gives 3, past the window, so skillScroll
        // becomes 1; UP back to 0 with skillScroll 1 sets it to 0.
        if (action == UP && pos > 0) {
            pos--;
        } else if (action == DOWN && pos < count - 1) {
            pos++;
        }
        if (pos < skillScroll) {
            skillScroll = pos;
        } else if (pos >= skillScroll + rows) {
            skillScroll = pos - rows + 1;
        }
        return pos;
    }

    private void keyStatus(int keyCode, int action) {
        // While a member is being chosen, UP or DOWN swaps between the two, FIRE uses the item on
        // that member, and the right soft key cancels.
        if (choosingMember) {
            if (action == UP || action == DOWN) {
                memberCursor = 1 - memberCursor;
            } else if (action == FIRE) {
                useItem(itemCursor, memberCursor);
                choosingMember = false;
                keepItemCursor();
                describeTab();
            } else if (keyCode == SOFT_RIGHT) {
                choosingMember = false;
            }
        } else if (keyCode == SOFT_RIGHT) {
            screenId = MAP;
        } else if (action == LEFT || action == RIGHT) {
            // The six tabs wrap: LEFT adds 5, which is one back modulo 6.
            tabIndex = (tabIndex + (action == LEFT ? 5 : 1)) % 6;
            resetTab();
        } else if (keyCode == KEY_NUM5) {
            if (partyState == 1) {
                selectedChar = 1 - selectedChar;
                resetTab();
            }
        } else if (tabIndex == 1) {
            // The equipment tab has two rows; FIRE cycles the item of the current row.
            if (action == UP || action == DOWN) {
                selectedRow = 1 - selectedRow;
            } else if (action == FIRE) {
                equipNext(selectedRow);
            }
            describeTab();
        } else if (tabIndex == 2) {
            // The skills window is three rows tall.
            skillCursor = moveInWindow(skillCursor, skillCounts[selectedChar], 3, action);
            describeTab();
        } else if (tabIndex == 3 && inventory[0].length > 0) {
            itemCursor = moveInWindow(itemCursor, inventory[0].length, visibleItemRows, action);
            // Only kinds 0 and 1 can be used here; with two members the member choice opens first,
            // otherwise the leader gets the item at once.
            if (action == FIRE && itemStats[inventory[0][itemCursor]][0] < 2) {
                if (partyState == 1) {
                    choosingMember = true;
                    memberCursor = 0;
                } else {
                    useItem(itemCursor, 0);
                    keepItemCursor();
                }
            }
            describeTab();
        } else if (tabIndex == 5) {
            // Options: 0 settings and 1 help come back here through returnScreen STATUS; 2 goes to
            // the title menu.
            if (action == UP && optionCursor > 0) {
                optionCursor--;
            } else if (action == DOWN && optionCursor < optionSprites.length - 1) {
                optionCursor++;
            } else if (action == FIRE) {
                if (optionCursor == 0) {
                    openSettings(STATUS);
                } else if (optionCursor == 1) {
                    openTabs(HELP, STATUS);
                } else {
                    openTitleMenu();
                }
            }
        }
    }

    /** Keeps itemCursor on an item after one has left the inventory. */
    private void keepItemCursor() {
        // Clamps the cursor to the shrunk list and keeps the window from starting below it.
        if (itemCursor >= inventory[0].length) {
            itemCursor = inventory[0].length - 1;
        }
        if (itemCursor < 0) {
            itemCursor = 0;
        }
        if (skillScroll > itemCursor) {
            skillScroll = itemCursor;
        }
    }

    /** Equips the next owned item of the row's kind (weapon, accessory) after the current one, or none. */
    public void equipNext(int row) {
        // Cycles through owned items of kind row + 2 in inventory order: none gives the first, the
        // current item gives the one after it, and the last gives none. With weapons A then B:
        // none, A, B, none. An equipped item that is no longer owned leads to none.
        int c = selectedChar;
        int current = row == 0 ? attackBuffs[0][c] : equippedAccessory[c];
        int next = -1;
        boolean passed = current == -1;
        for (int i = 0; i < inventory[0].length; i++) {
            int item = inventory[0][i];
            if (itemStats[item][0] != row + 2) {
                continue;
            }
            if (passed) {
                next = item;
                break;
            }
            passed = item == current;
        }
        // A weapon also sets the attack tenths that damage uses, where 10 leaves attack unchanged;
        // item 2 gives 15, so attack is multiplied by 1.5.
        if (row == 0) {
            attackBuffs[0][c] = next;
            attackBuffs[1][c] = next == -1 ? 10 : itemStats[next][1];
        } else {
            equippedAccessory[c] = next;
        }
    }

    // ---- battle ----

    public void startBattle() {
        // Party members enter with their current hp and mp; each battle draws 1 to 3 enemies of
        // random kinds.
        rightCount = characters.length;
        leftCount = 1 + random.nextInt(3);
        units = new Character[rightCount + leftCount];
        // Units spread evenly down a field 100 pixels shorter than the screen, starting 50 pixels
        // down; y is the image bottom, so adding half the height centres each unit on its slot. On
        // a 320-pixel screen with two members the slots are at 50 + 73 and 50 + 146.
        int fieldH = getHeight() - 100;
        for (int i = 0; i < rightCount; i++) {
            units[i] = characters[i];
            units[i].actionGauge = 0;
            // The party stands at three quarters of the width and the enemies at one quarter.
            units[i].x = getWidth() * 3 / 4;
            units[i].y = 50 + fieldH * (i + 1) / (rightCount + 1) + units[i].height / 2;
        }
        enemyKinds = new int[leftCount];
        for (int j = 0; j < leftCount; j++) {
            enemyKinds[j] = random.nextInt(enemyStats.length);
            int[] s = enemyStats[enemyKinds[j]];
            Character e = new Character(this, s[0]);
            e.maxHp = s[1];
            e.hp = s[1];
            e.attack = s[2];
            e.defense = s[3];
            e.power = s[4];
            e.x = getWidth() / 4;
            e.y = 50 + fieldH * (j + 1) / (leftCount + 1) + e.height / 2;
            units[rightCount + j] = e;
        }
        // Insertion sort of unit indices by y, as in sortObjects, for the draw order.
        unitOrder = new int[units.length];
        for (int i = 0; i < units.length; i++) {
            int j = i;
            for (; j > 0 && units[unitOrder[j - 1]].y > units[i].y; j--) {
                unitOrder[j] = unitOrder[j - 1];
            }
            unitOrder[j] = i;
        }
        // A battle starts with no menu, no damage shown and no shake.
        menuState = 0;
        damageValue = 0;
        damageTimer = 0;
        offsetX = 0;
        offsetY = 0;
        screenId = BATTLE;
    }

    /** Gauges rise by power while no menu is open; a full gauge acts. */
    public void tickBattle() {
        // While the hit display runs, only the shake moves; when it ends, the battle may finish.
        if (damageTimer > 0) {
            damageTimer--;
            offsetX = damageTimer % 2 == 0 ? 0 : 3;
            offsetY = damageTimer % 2 == 0 ? 0 : -2;
            if (damageTimer == 0) {
                damageValue = 0;
                endBattleIfDone();
            }
            return;
        }
        if (menuState != 0) {
            return;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].hp <= 0) {
                continue;
            }
            // Gauges cap at 500; power 40 fills one in 13 ticks, since 12 * 40 = 480.
            units[i].actionGauge = Math.min(500, units[i].actionGauge + units[i].power);
            if (units[i].actionGauge < 500) {
                continue;
            }
            // The first full unit in index order acts, and the tick ends there; a party member
            // opens the command menu and keeps its full gauge until endTurn.
            if (i < rightCount) {
                activeUnit = i;
                cursorRow = 0;
                menuState = 1;
            } else {
                // An enemy hits a random living party member at 10 tenths: pick counts down over
                // the living members, so with both alive, pick 1 strikes member 1. This needs at
                // least one living member.
                int living = 0;
                for (int p = 0; p < rightCount; p++) {
                    living += units[p].hp > 0 ? 1 : 0;
                }
                int pick = random.nextInt(living);
                for (int p = 0; p < rightCount; p++) {
                    if (units[p].hp > 0 && pick-- == 0) {
                        hit(p, damage(i, p, 10));
                    }
                }
                units[i].actionGauge = 0;
            }
            return;
        }
    }

    /** max(1, attack (times the weapon's tenths) times tenths / 10 - defence (plus accessory)). */
    public int damage(int from, int to, int tenths) {
        // Example: attack 20 with a 15-tenths weapon is 30, and a 15-tenths skill makes 45;
        // against defence 2 that deals 43. An enemy with attack 14 against defence 5 plus a
        // 5-point accessory deals 4, and any result below 1 becomes 1.
        int attack = units[from].attack;
        if (from < rightCount && attackBuffs[0][from] != -1) {
            attack = attack * attackBuffs[1][from] / 10;
        }
        int defense = units[to].defense;
        if (to < rightCount && equippedAccessory[to] != -1) {
            defense += itemStats[equippedAccessory[to]][1];
        }
        int d = attack * tenths / 10 - defense;
        return d < 1 ? 1 : d;
    }

    /** The target loses amount hp; the number shows at it while the screen shakes. */
    public void hit(int target, int amount) {
        Character t = units[target];
        // hp stops at 0, and the number shows 10 pixels above the image top for six ticks.
        t.hp = Math.max(0, t.hp - amount);
        damageValue = amount;
        damageX = t.x;
        damageY = t.y - t.height - 10;
        activeIndex = target;
        damageTimer = 6;
    }

    /** All enemies down: gold and exp, back to the map. All party down: defeat. */
    public void endBattleIfDone() {
        // Counts living units on each side by index.
        int enemiesUp = 0;
        int partyUp = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].hp > 0 && i < rightCount) {
                partyUp++;
            } else if (units[i].hp > 0) {
                enemiesUp++;
            }
        }
        // A wiped-out party is checked first and goes to the defeat screen.
        if (partyUp == 0) {
            screenId = DEFEAT;
        } else if (enemiesUp == 0) {
            // Victory sums exp and gold over all enemies, and each living member gets the whole
            // exp sum; two enemies of kind 0 give 40 exp and 30 gold.
            int exp = 0;
            for (int j = 0; j < leftCount; j++) {
                exp += enemyStats[enemyKinds[j]][5];
                gold += enemyStats[enemyKinds[j]][6];
            }
            for (int i = 0; i < rightCount; i++) {
                if (units[i].hp > 0) {
                    gainExp(units[i], exp);
                }
            }
            screenId = MAP;
        }
    }

    /** Exp reaching maxExp raises the level and the stats. */
    public void gainExp(Character c, int exp) {
        // Several levels can come at once, and the threshold grows by half each level, rounded
        // down. Example: 130 exp at maxExp 50 leaves 80 at level 2 with maxExp 75, then 5 at level
        // 3 with maxExp 112. Current hp and mp are not raised.
        c.exp += exp;
        while (c.exp >= c.maxExp) {
            c.exp -= c.maxExp;
            c.maxExp += c.maxExp / 2;
            c.level++;
            c.maxHp += 10;
            c.maxMp += 5;
            c.attack += 2;
            c.defense += 1;
            c.power += 2;
        }
    }

    private void endTurn() {
        // Empties the acting unit's gauge and lets all gauges fill again.
        units[activeUnit].actionGauge = 0;
        menuState = 0;
    }

    /** The next living unit from index from, in steps of step, within first..first+count-1. */
    private int nextLiving(int from, int step, int first, int count) {
        // Steps with wrap-around through the block first to first + count - 1, skipping fallen
        // units; if it comes round to from, it returns from even if that unit has fallen. With
        // enemies at 2 to 4, from 4 with step 1 gives 2, or 3 if 2 has fallen.
        int i = from;
        do {
            i = first + (i - first + step + count) % count;
        } while (units[i].hp <= 0 && i != from);
        return i;
    }

    private void keyBattle(int keyCode, int action) {
        // Keys are ignored while a hit is shown.
        if (damageTimer > 0) {
            return;
        }
        // UP and LEFT step back and every other key steps forward; move is true only for the four
        // directions.
        int step = action == UP || action == LEFT ? -1 : 1;
        boolean move = action == UP || action == DOWN || action == LEFT || action == RIGHT;
        if (menuState == 1) {
            if (action == UP || action == DOWN) {
                // Command rows wrap in both directions.
                cursorRow = (cursorRow + step + menuItemCount) % menuItemCount;
            } else if (action == FIRE && cursorRow == 0) {
                pendingSkill = -1;
                // Starting from the last unit with step 1 lands on the first living enemy.
                targetIndex = nextLiving(units.length - 1, 1, rightCount, leftCount);
                menuState = 4;
            } else if (action == FIRE && cursorRow == 1) {
                skillRow = 0;
                menuState = 2;
            } else if (action == FIRE && cursorRow == 2) {
                openItemGrid();
            } else if (action == FIRE) {
                // Leaving clears every party gauge and returns to the map without a result check.
                for (int i = 0; i < rightCount; i++) {
                    units[i].actionGauge = 0;
                }
                menuState = 0;
                screenId = MAP;
            }
        } else if (menuState == 2) {
            // FIRE needs enough mp for the skill's cost, otherwise it does nothing; healing skills
            // then choose a party member and attack skills an enemy. Mp is paid only when the
            // target is confirmed.
            int skill = skillIds[activeUnit][skillRow];
            if (action == UP || action == DOWN) {
                skillRow = (skillRow + step + skillCounts[activeUnit]) % skillCounts[activeUnit];
            } else if (keyCode == SOFT_RIGHT) {
                menuState = 1;
            } else if (action == FIRE && units[activeUnit].mp >= skillStats[skill][2]) {
                pendingSkill = skill;
                if (skillStats[skill][0] == 1) {
                    activeIndex = activeUnit;
                    menuState = 3;
                } else {
                    targetIndex = nextLiving(units.length - 1, 1, rightCount, leftCount);
                    menuState = 4;
                }
            }
        } else if (menuState == 3) {
            // Heal target: directions step through living party members; FIRE pays the mp and
            // heals by the skill's power, capped at maxHp, without the hit display.
            if (move) {
                activeIndex = nextLiving(activeIndex, step, 0, rightCount);
            } else if (keyCode == SOFT_RIGHT) {
                menuState = 2;
            } else if (action == FIRE) {
                Character t = units[activeIndex];
                units[activeUnit].mp -= skillStats[pendingSkill][2];
                t.hp = Math.min(t.maxHp, t.hp + skillStats[pendingSkill][1]);
                endTurn();
            }
        } else if (menuState == 4) {
            // Enemy target: the right soft key goes back to the list the action came from; FIRE
            // strikes with the skill's tenths, or with 10 for a plain attack.
            if (move) {
                targetIndex = nextLiving(targetIndex, step, rightCount, leftCount);
            } else if (keyCode == SOFT_RIGHT) {
                menuState = pendingSkill >= 0 ? 2 : 1;
            } else if (action == FIRE) {
                int tenths = 10;
                if (pendingSkill >= 0) {
                    units[activeUnit].mp -= skillStats[pendingSkill][2];
                    tenths = skillStats[pendingSkill][1];
                }
                hit(targetIndex, damage(activeUnit, targetIndex, tenths));
                endTurn();
            }
        }
    }

    // ---- battle item grid ----

    public void openItemGrid() {
        // Two passes: the first counts usable items (kinds 0 and 1), the second copies their ids
        // and counts in inventory order.
        int n = 0;
        for (int i = 0; i < inventory[0].length; i++) {
            n += itemStats[inventory[0][i]][0] < 2 ? 1 : 0;
        }
        shopGrid = new int[2][n];
        n = 0;
        for (int i = 0; i < inventory[0].length; i++) {
            if (itemStats[inventory[0][i]][0] < 2) {
                shopGrid[0][n] = inventory[0][i];
                shopGrid[1][n++] = inventory[1][i];
            }
        }
        // shopCursor is shared with the shop screen and starts at 0 here.
        shopCursor = 0;
        describeGridItem();
        screenId = ITEMS;
    }

    private void describeGridItem() {
        // An empty grid gets an empty description.
        describe(shopGrid[0].length == 0 ? "" : itemText(shopGrid[0][shopCursor]));
    }

    private void keyItemGrid(int keyCode, int action) {
        // The right soft key returns to the command menu without using the turn.
        if (keyCode == SOFT_RIGHT) {
            screenId = BATTLE;
            menuState = 1;
        } else if (action == FIRE && shopGrid[0].length > 0) {
            // Finds the chosen item by id in the inventory and uses it on the acting member
            // itself, then ends the turn.
            for (int i = 0; i < inventory[0].length; i++) {
                if (inventory[0][i] == shopGrid[0][shopCursor]) {
                    useItem(i, activeUnit);
                    break;
                }
            }
            screenId = BATTLE;
            endTurn();
        } else {
            // The grid has 7 columns on narrow screens and 10 on wide ones.
            shopCursor = moveCursor(shopCursor, shopGrid[0].length, getWidth() < 240 ? 7 : 10, action);
            describeGridItem();
        }
    }
}
