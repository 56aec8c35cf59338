/*
 * Runs the game's screen flow as a state machine over stateId: intro splashes, language choice,
 * loading, a sound prompt, the main menu and its subpages, battles and text pages. GameCanvas
 * calls onEnter when a state starts, onReset when it is left, onUpdate for each pressed action,
 * updateState each tick and drawState to paint. Most branches switch on stateId and then on
 * menuState or menuIndex. Text, level tables and sprites come from the shared DataStore gameData,
 * whose banks are requested or unloaded, then reloaded, then read. Progress lives in static fields
 * such as levelIndex, currentScore and scoreDigits, and nextLevel walks levelScript to pick a
 * battle (state 8 then 6), text pages (state 7) or the end of the game.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    private boolean showIntro;
    private int animFrame;
    private int menuIndex;
    /**
     * Main menu cursor kept across subpages: confirm on the main list stores menuIndex here, and
     * setMenu(0) restores it. State 2 borrows it as the language cursor and sets it back to 0 on
     * confirm.
     */
    private int savedMenuIndex;
    /**
     * Which page state 5 shows, as the drawing code uses it: 0 the main list, 1 the continue or
     * new game list, 5 options, 6 high scores, 7 instructions, 8 about, 9 help pages, and 10 the
     * notice whose confirm opens the portal URL.
     */
    private int menuState;
    private int titleY;
    private String[] menuItems;
    private String[] toggleLabels;
    private String[] headers;
    private String[] infoLabels;
    private String[] instructionLines;
    private String[] aboutLines;
    private String[] hintTexts;
    private String[] noticeLines;
    /**
     * Page of the instructions or about list shown by drawPagedList; page p starts at line p times
     * computeRowsPerPage().
     */
    private int scrollPage;
    private int currentLevel;
    /**
     * Rows read from level banks 0 and 4. levelScript has one row per level step, indexed by
     * levelIndex, and its column 3 picks a fighterTemplates row.
     */
    private short[][] fighterTemplates;
    private short[][] levelScript;
    public static int sessionScore;
    public static int levelIndex;
    public static short unlockThreshold;
    private static short helpPage;
    public static Image artifactsImage;
    public static Image menuBackground;
    private int bubbleStyle;
    private SpeechBubble textPanel;
    private String[] pageTexts;
    private int pageIndex;
    private static DataStore gameData;
    private BattleUnit heroUnit;
    private GameScreen2 battle;
    /**
     * While set, drawState paints only the exit prompt and updateState advances no state.
     */
    private boolean exitPromptOpen;
    private boolean newGamePromptOpen;
    private String[] newGamePromptLines;
    private String[] quitPromptLines;
    private boolean highScoresVisible;
    private String[] noRoomLines;
    /**
     * Music index passed to playMusic when the menu opens or sound is switched on; it is -1 in
     * states 0 and 7.
     */
    private int menuMusic;
    private boolean menuMusicPending;
    private int frameCounter;
    /**
     * Number of updates each intro and splash image stays before updateState moves on. It is 3000
     * divided by frameTime, so 30 while frameTime is 100.
     */
    private int frameDelay;
    private boolean inGameMenu;
    private boolean showingInstructions;
    private boolean showingQuitPrompt;
    private int[] buttonWidths;
    private int buttonHeight;
    /**
     * loadPending asks the next update in state 3 or 8 to do the deferred load. loadingScreen
     * makes drawState show the progress bar instead of the state until gameData.loadedCount
     * reaches totalCount.
     */
    private boolean loadPending;
    private boolean loadingScreen;
    /**
     * Column 5 of the current levelScript row; addBonusDigits turns it into an addition to one
     * scoreDigits entry.
     */
    private int bonusPoints;
    /**
     * Three values carried across levels and added to entries 1, 2 and 3 of the hero's fighter
     * template in state 6. They are cleared on a new game and at the end of the script.
     */
    public static short[] scoreDigits = new short[3];
    /**
     * Set to 1 once a game has begun and to 0 after the last level. It decides whether the main
     * list's first entry starts a game at once or opens the continue list.
     */
    public static int gameStarted;
    private Image splashImage;
    private Image splashSubImage;
    private Image buttonImage;
    private long pauseStartTime;
    private boolean initialized;
    public static int currentScore;
    public long totalPlayTime;
    /**
     * Play area size. The 14 pixels below screenHeight2 form the strip that drawHints fills.
     */
    public int screenWidth2;
    public int screenHeight2;
    /**
     * Result of loadScores in state 1; on that start, with more than one language, it makes the
     * language picker appear.
     */
    private static boolean firstStart;
    /**
     * Selected row on the options page: 0 is sound and 1 is language, which exists only when there
     * is more than one language.
     */
    private int optionsRow;
    private Image[] langImages;
    /**
     * Bank slot and page shown while GameCanvas.viewingBanks drives the slot-by-slot viewer begun
     * in startBankViewer.
     */
    private int viewerBank;
    private int viewerPage;

    /**
     * Sets up the state just entered; every branch first marks the screen for repaint.
     */
    protected final void onEnter()
    {
        needsRepaint = true;
        switch (stateId)
        {
            case 0:
                // State 0 is the first entry. It sizes the soft key strip, resets scores and level
                // progress, loads the first splash and the shared images, and initializes
                // gameData. initialized is set last, and only after that does state 3 defer its
                // load behind the progress bar.
                showIntro = true;
                buttonWidths = new int[3];
                buttonWidths[0] = 16;
                buttonWidths[1] = 11;
                buttonWidths[2] = 10;
                screenWidth2 = GameCanvas.screenWidth;
                screenHeight2 = GameCanvas.screenHeight - 14;
                buttonHeight = 12;
                currentScore = 0;
                inGameMenu = false;
                showingInstructions = false;
                animFrame = 0;
                frameTime = 100L;
                frameDelay = (int)(3000L / frameTime);
                frameCounter = frameDelay;
                sessionScore = 0;
                levelIndex = 0;
                titleY = 6;
                menuMusic = -1;
                GameCanvas.newScoreRank = -1;
                splashImage = ImageLoader.load("/h_128_128.png");
                buttonImage = ImageLoader.load("/button.png");
                artifactsImage = ImageLoader.load("/artifacts.png");
                menuBackground = ImageLoader.load("/menuBgd.png");
                highScoresVisible = true;
                gameData = DataStore.getInstance();
                gameData.init();
                noRoomLines = new String[3];
                noRoomLines[0] = "No available space";
                noRoomLines[1] = "to save, continue";
                noRoomLines[2] = "without saving?";
                initialized = true;
                return;

            case 1:
                // State 1 shows the main splash while the scores and the language list load.
                // loadLanguage must run before the sub image name is built, because the name uses
                // the chosen language code.
                splashImage = null;
                splashImage = ImageLoader.load("/splash.png");
                firstStart = loadScores();
                frameCounter = frameDelay;
                loadLanguage();
                splashSubImage = ImageLoader.load((new StringBuffer()).append("/sp__").append(Settings.langCodes[Settings.langIndex]).toString());
                menuMusicPending = true;
                return;

            case 2:
            default:
                return;

            case 3:
                if (initialized)
                {
                    // loadPending tells updateState to call loadMenuData. The progress bar stays
                    // up while gameData counts its loads.
                    loadingScreen = true;
                    loadPending = true;
                    gameData.commit();
                }
                return;

            case 4:
                return;

            case 5:
                // menuMusicPending makes playMusic run only once, on the first arrival at the menu
                // after it was set.
                setMenu(0);
                if (menuMusicPending && GameCanvas.isSoundOn())
                {
                    GameCanvas.playMusic(menuMusic);
                    menuMusicPending = false;
                }
                return;

            case 6:
            {
                exitPromptOpen = false;
                newGamePromptOpen = false;
                // Columns 0 to 5 of the levelScript row for levelIndex are read here. Column 3
                // selects the fighter template for the unit, and column 5 becomes bonusPoints.
                short kind = levelScript[levelIndex][0];
                short speed = levelScript[levelIndex][1];
                short lane = levelScript[levelIndex][2];
                short spriteIndex = levelScript[levelIndex][3];
                short extra = levelScript[levelIndex][4];
                bonusPoints = levelScript[levelIndex][5];
                int length;
                // fighterTemplates rows are shared, so the row is copied before the carried
                // scoreDigits are added to entries 1 to 3. Each new unit therefore starts from the
                // template. For example, a template entry 1 of 4 with scoreDigits[0] at 2 gives 6.
                short[] copy = new short[length = fighterTemplates[spriteIndex].length];
                System.arraycopy(fighterTemplates[spriteIndex], 0, copy, 0, length);
                copy[1] += scoreDigits[0];
                copy[2] += scoreDigits[1];
                copy[3] += scoreDigits[2];
                heroUnit = new BattleUnit(copy, (short)0);
                // Kind 0 uses fighterTemplates row 2 and passes false with the extra column. Any
                // other kind uses fighterTemplates row kind and passes true with -1.
                if (kind == 0)
                    battle = new GameScreen2(
                        this, heroUnit, lane, fighterTemplates[2],
                        speed, false, extra, levelIndex);
                else
                    battle = new GameScreen2(
                        this, heroUnit, lane, fighterTemplates[kind],
                        speed, true, -1, levelIndex);
                // After the battle is built, the text banks are requested and banks 0 and 4
                // prepared for loadStrings. fighterTemplates and levelScript are then read again
                // from gameData for later levels.
                initResources();
                gameData.prepare(0);
                gameData.prepare(4);
                battle.loadAssets();
                loadStrings();
                fighterTemplates = gameData.readLevel(0);
                levelScript = gameData.readLevel(4);
                // The battle starts from the running score, and totalPlayTime restarts at 0 for
                // each battle.
                battle.setScore(currentScore);
                menuMusic = 2;
                totalPlayTime = 0L;
                return;
            }

            case 7:
            {
                // Here column 2 of the row is the bubble style. Its bank is unloaded together with
                // banks 6 and 7 before the level's text bank currentLevel is requested.
                short style = levelScript[levelIndex][2];
                gameData.unload(6);
                gameData.unload(7);
                gameData.unload(style);
                gameData.request(currentLevel);
                gameData.prepare(0);
                gameData.prepare(4);
                initResources();
                // reload comes after every request and unload call and before the reads below.
                // loadMenuData, reloadLanguage and startBankViewer keep the same order.
                gameData.reload();
                loadStrings();
                pageTexts = gameData.readStrings(currentLevel);
                fighterTemplates = gameData.readLevel(0);
                levelScript = gameData.readLevel(4);
                // Pages start at 0. The first bubble is built with true, and onUpdate later
                // alternates that flag by page parity.
                pageIndex = 0;
                textPanel = new SpeechBubble(
                    0, pageTexts[pageIndex], screenWidth2,
                    screenHeight2, 1, true);
                textPanel.setStyle(style);
                menuMusic = -1;
                return;
            }

            case 8:
                // State 8 loads before a battle: the bank commit starts, sounds stop, and
                // updateState moves on to state 6 once it sees loadPending.
                loadingScreen = true;
                loadPending = true;
                gameData.commit();
                GameCanvas.stopSounds();
                return;
        }
    }

    /**
     * Tears down what the state being left owned, so that the next onEnter rebuilds it.
     */
    protected final void onReset()
    {
        switch (stateId)
        {
            case 0:
            default:
                return;

            case 5:
                // setMenu rebuilds menuItems when state 5 is entered again.
                menuItems = null;
                return;

            case 6:
                // Leaving a battle releases its background and saves gameData before the battle
                // and hero are dropped. When battle is already null, nothing is saved.
                if (battle != null)
                {
                    battle.releaseBackground();
                    gameData.save();
                }
                heroUnit = null;
                battle = null;
                return;

            case 7:
                textPanel = null;
                return;
        }
    }

    /**
     * Handles one pressed action per call; -1 means no key. In the menus, actions 1, 7 and 15 all
     * act as confirm, 2 as back, 3 or 12 as previous, and 4 or 18 as next.
     */
    protected final void onUpdate()
    {
        switch (stateId)
        {
            case 0:
            {
                // In state 0, menuIndex is the intro step rather than a menu cursor: 0 is the
                // first splash, 1 the second and 4 the no-room prompt. Any action moves on,
                // including the one updateState injects after frameDelay updates.
                if (pressedAction == -1)
                    return;
                int action = pressedAction;
                switch (menuIndex)
                {
                    case 0:
                        menuIndex = 1;
                        splashImage = ImageLoader.load("/e128_128.png");
                        needsRepaint = true;
                        return;

                    case 1:
                        setState(1);
                        needsRepaint = true;
                        return;

                    case 4:
                        // On the no-room prompt, confirm goes on to loading without saving, and
                        // back quits the game.
                        if (action == 1)
                        {
                            needsRepaint = true;
                            setState(3);
                        }
                        else
                        if (action == 2)
                            stopGame();
                        return;

                    default:
                        return;
                }
            }

            case 1:
                return;

            case 2:
                // State 2 is the language picker. Actions 3 and 4 move savedMenuIndex within 0 to
                // langCount - 1. Confirm applies the choice, reloads the text and goes on through
                // enterSetup.
                switch (pressedAction)
                {
                    case 1:
                    case 7:
                        langImages = null;
                        Settings.langIndex = savedMenuIndex;
                        savedMenuIndex = 0;
                        reloadLanguage();
                        needsRepaint = true;
                        enterSetup();
                        break;

                    case 3:
                        if (savedMenuIndex > 0)
                            savedMenuIndex--;
                        needsRepaint = true;
                        break;

                    case 4:
                        if (savedMenuIndex < Settings.langCount - 1)
                            savedMenuIndex++;
                        needsRepaint = true;
                        break;
                }
                return;

            case 4:
                // State 4 asks about sound. Confirm turns sound on, back leaves it as it is, and
                // both go to the menu.
                if (pressedAction != -1)
                {
                    switch (pressedAction)
                    {
                        default:
                            return;

                        case 1:
                        case 7:
                        case 15:
                            setSoundOn(true);
                            // fall through

                        case 2:
                            setState(5);
                            return;
                    }
                }
                return;

            case 5:
            {
                if (pressedAction == -1)
                    return;
                int action = pressedAction;
                // While the exit prompt is open, confirm saves the scores and stops the game. Back
                // closes the prompt and puts the cursor on the first entry.
                if (exitPromptOpen)
                {
                    switch (action)
                    {
                        case 1:
                        case 7:
                        case 15:
                            saveScores();
                            stopGame();
                            return;

                        case 2:
                            exitPromptOpen = false;
                            needsRepaint = true;
                            menuIndex = 0;
                            return;

                        default:
                            return;
                    }
                }
                if (menuState == 5)
                {
                    switch (action)
                    {
                        case 1:
                        case 7:
                        case 15:
                            // Confirm on the language row (optionsRow 1) cycles to the next
                            // language and reloads the text. Otherwise, or when there is only one
                            // language, it toggles sound.
                            if (optionsRow != 0 && Settings.langCount != 1)
                            {
                                if (++Settings.langIndex >= Settings.langCount)
                                    Settings.langIndex = 0;
                                reloadLanguage();
                                setMenu(5);
                                return;
                            }
                            setSoundOn(!GameCanvas.isSoundOn());
                            if (GameCanvas.isSoundOn())
                                GameCanvas.playMusic(menuMusic);
                            return;

                        case 2:
                            setMenu(0);
                            return;

                        case 3:
                        case 4:
                            if (Settings.langCount > 1)
                                optionsRow = optionsRow == 0 ? 1 : 0;
                            return;

                        default:
                            return;
                    }
                }
                switch (action)
                {
                    case 1:
                    case 7:
                    case 15:
                        switch (menuState)
                        {
                            case 0:
                                savedMenuIndex = menuIndex;
                                // Main list entries by index: 0 starts or continues a game, 1
                                // shows scores, 2 opens the help pages at page 0, 3 the notice, 4
                                // options, and 5 and 6 the instructions and about lists, both from
                                // page 0.
                                switch (menuIndex)
                                {
                                    case 0:
                                        if (gameStarted == 0)
                                        {
                                            gameStarted = 1;
                                            sessionScore = 0;
                                            // levelIndex is set to -1 because nextLevel increments
                                            // it first, so play begins at row 0.
                                            levelIndex = -1;
                                            GameCanvas.newScoreRank = -1;
                                            currentScore = 0;
                                            nextLevel(true);
                                        } else
                                            setMenu(1);
                                        break;

                                    case 1:
                                        menuState = 6;
                                        break;

                                    case 2:
                                        helpPage = 0;
                                        menuState = 9;
                                        break;

                                    case 3:
                                        noticeLines = ImageLoader.wrapText(gameData.readStrings(36)[15], GameCanvas.screenWidth - 20, 1);
                                        menuState = 10;
                                        break;

                                    case 4:
                                        menuState = 5;
                                        break;

                                    case 5:
                                        menuState = 7;
                                        scrollPage = 0;
                                        break;

                                    case 6:
                                        menuState = 8;
                                        scrollPage = 0;
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case 1:
                                // In the continue list, confirming the open new game prompt clears
                                // all progress, including scoreDigits, and starts again from row
                                // 0.
                                if (newGamePromptOpen)
                                {
                                    sessionScore = 0;
                                    levelIndex = -1;
                                    currentScore = 0;
                                    GameCanvas.newScoreRank = -1;
                                    scoreDigits[0] = 0;
                                    scoreDigits[1] = 0;
                                    scoreDigits[2] = 0;
                                    nextLevel(true);
                                    return;
                                }
                                if (menuIndex == 0)
                                {
                                    // Entry 0 replays the current row: levelIndex is lowered by
                                    // one here and nextLevel raises it back, so the same level is
                                    // entered again.
                                    levelIndex--;
                                    nextLevel(true);
                                    break;
                                }
                                // Any other entry opens the new game prompt, but only while a game
                                // is in progress.
                                if (gameStarted == 1)
                                    newGamePromptOpen = true;
                                break;

                            case 10:
                                openUrl(Settings.portalUrl);
                                break;

                            default:
                                break;
                        }
                        break;

                    case 2:
                        // On the main list, back opens the exit prompt. On a subpage it first
                        // closes an open new game prompt; otherwise it returns to the main list.
                        if (menuState == 0)
                            exitPromptOpen = true;
                        else
                        if (newGamePromptOpen)
                        {
                            newGamePromptOpen = false;
                            needsRepaint = true;
                        } else
                        {
                            setMenu(0);
                        }
                        break;

                    case 3:
                    case 12:
                        menuIndex--;
                        // The portal entry is skipped when no portal URL is configured
                        if (Settings.portalUrl == null && menuIndex == 3)
                            menuIndex = 2;
                        // Wrapping below 0 goes to the last index of the current list: setting the
                        // length and then lowering it by one gives length - 1.
                        if (menuIndex < 0)
                        {
                            switch (menuState)
                            {
                                case 0:
                                case 1:
                                    menuIndex = menuItems.length;
                                    break;
                                case 7:
                                    menuIndex = instructionLines.length;
                                    break;
                                case 8:
                                    menuIndex = aboutLines.length;
                                    break;
                                default:
                                    break;
                            }
                            menuIndex--;
                        }
                        // On the instructions and about pages, the same keys also move scrollPage,
                        // which stops at 0.
                        if (menuState == 7 || menuState == 8)
                        {
                            scrollPage--;
                            if (scrollPage < 0)
                                scrollPage = 0;
                        }
                        break;

                    case 4:
                    case 18:
                    {
                        // The wrap bound is the menu length, or the line count on the instructions
                        // and about pages.
                        int cnt = menuItems.length;
                        switch (menuState)
                        {
                            case 7:
                                cnt = instructionLines.length;
                                break;
                            case 8:
                                cnt = aboutLines.length;
                                break;
                            default:
                                break;
                        }
                        menuIndex++;
                        if (Settings.portalUrl == null && menuIndex == 3)
                            menuIndex = 4;
                        if (menuIndex == cnt)
                            menuIndex = 0;
                        // scrollPage stops at the last page that still has lines. With 11 rows per
                        // page and 25 lines it goes 0, 1, 2 and stays at 2. With 22 lines, 22 / 11
                        // is 2, but the remainder 0 means page 2 would be empty, so it stops at 1.
                        if (menuState == 7 || menuState == 8)
                        {
                            int rowsPerPage = computeRowsPerPage();
                            scrollPage++;
                            if (cnt <= rowsPerPage * (scrollPage + 1))
                            {
                                scrollPage = cnt / rowsPerPage;
                                if (scrollPage > 0 && cnt % rowsPerPage == 0)
                                    scrollPage--;
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Help pages run from 0 to 5 and are turned with actions 5 and 6, which the main
                // switch ignores.
                if (menuState == 9)
                {
                    switch (action)
                    {
                        case 5:
                            if (helpPage > 0)
                                helpPage--;
                            break;

                        case 6:
                            if (helpPage < 5)
                                helpPage++;
                            break;

                        default:
                            break;
                    }
                }
                // Every action handled in state 5 repaints.
                needsRepaint = true;
                return;
            }

            case 6:
                if (pressedAction != -1)
                {
                    if (inGameMenu)
                    {
                        handleInGameMenu();
                        return;
                    }
                    // Back opens the pause menu unless the battle's own state is 6 or 8; in those
                    // states the key is passed to the battle.
                    if (pressedAction == 2 && battle.state != 6 && battle.state != 8)
                    {
                        startPause();
                        return;
                    }
                    // Actions 12, 14, 16 and 18 are mapped onto 3, 5, 6 and 4, so battle
                    // receives one code for each pair.
                    switch (pressedAction)
                    {
                        case 12:
                            pressedAction = 3;
                            break;

                        case 14:
                            pressedAction = 5;
                            break;

                        case 16:
                            pressedAction = 6;
                            break;

                        case 18:
                            pressedAction = 4;
                            break;

                        default:
                            break;
                    }
                    battle.onKey(pressedAction);
                }
                return;

            case 7:
            {
                if (pressedAction == -1)
                    return;
                if (inGameMenu)
                {
                    handleInGameMenu();
                    return;
                }
                if (pressedAction == 2)
                {
                    startPause();
                    needsRepaint = true;
                    return;
                }
                int action = pressedAction;
                // Confirm or action 4 turns the bubble's page. Only when advancePage returns true
                // does the next text page, the final score or the next level follow.
                switch (action)
                {
                    case 1:
                    case 4:
                    case 7:
                    case 15:
                        if (textPanel.advancePage())
                        {
                            // While GameCanvas.viewingBanks is set, pages come from viewerPage
                            // and the slot chain started by startBankViewer. After the last page
                            // the next slot loads, and after the last slot viewingBanks is
                            // cleared.
                            if (GameCanvas.viewingBanks)
                            {
                                if (++viewerPage < pageTexts.length)
                                {
                                    textPanel = new SpeechBubble(0, pageTexts[viewerPage], screenWidth2, screenHeight2, 1, true);
                                } else
                                if (viewerBank < gameData.levelCache.length - 1)
                                    startBankViewer(viewerBank + 1);
                                else
                                    GameCanvas.viewingBanks = false;
                                needsRepaint = true;
                                return;
                            }
                            pageIndex++;
                            if (pageIndex < pageTexts.length)
                            {
                                // The current bubble's style is kept so each new page looks the
                                // same.
                                bubbleStyle = textPanel.getStyle();
                                textPanel = new SpeechBubble(
                                    0, pageTexts[pageIndex], screenWidth2,
                                    screenHeight2, 1, pageIndex % 2 == 0);
                                textPanel.setStyle(bubbleStyle);
                            } else
                            if (pageIndex == pageTexts.length && levelIndex + 1 >= levelScript.length)
                            {
                                gameData.request(35);
                                gameData.reload();
                                String s = (new StringBuffer()).append("").append(gameData.readStrings(35)[0]).append(": ").append(currentScore).toString();
                                textPanel = new SpeechBubble(0, s, screenWidth2, screenHeight2, 1, false);
                                textPanel.setStyle(bubbleStyle);
                            } else
                            {
                                textPanel = null;
                                nextLevel(true);
                            }
                        }
                        needsRepaint = true;
                        return;

                    case 3:
                        textPanel.retreatPage();
                        needsRepaint = true;
                        return;

                    default:
                        return;
                }
            }

            default:
                return;
        }
    }

    /**
     * Per-tick work after GameCanvas's own update. States that break out of the switch end with a
     * repaint request; those that return do not.
     */
    protected final void updateState()
    {
        super.updateState();
        if (exitPromptOpen)
            return;
        switch (stateId)
        {
            case 0:
                // The intro moves itself on: after frameDelay updates it injects action 0 at step
                // 0 and action 1 at step 1, which onUpdate treats as key presses.
                if (menuIndex == 0)
                {
                    frameCounter--;
                    if (frameCounter == 0)
                    {
                        pressedAction = 0;
                        frameCounter = frameDelay;
                    }
                } else if (menuIndex == 1)
                {
                    frameCounter--;
                    if (frameCounter == 0)
                    {
                        pressedAction = 1;
                        frameCounter = frameDelay;
                    }
                }
                return;

            case 1:
                // When the splash time ends, the splash images are dropped. On a first start with
                // several languages, each language's preview image is loaded and the picker opens;
                // otherwise the current language's text is loaded directly.
                frameCounter--;
                if (frameCounter == 0)
                {
                    splashImage = null;
                    splashSubImage = null;
                    if (firstStart && Settings.langCount > 1)
                    {
                        langImages = new Image[Settings.langCount];
                        for (int i = 0; i < Settings.langCount; i++)
                            try
                            {
                                // Each preview resource holds a short byte count followed by that
                                // many bytes of image data. A failing preview is skipped, and its
                                // slot stays null.
                                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/lp__").append(Settings.langCodes[i]).toString()));
                                short size = dis.readShort();
                                byte[] data = new byte[size];
                                dis.readFully(data);
                                dis.close();
                                langImages[i] = Image.createImage(data, 0, data.length);
                            }
                            catch (Exception exception) { }

                        setState(2);
                        return;
                    }
                    reloadLanguage();
                    enterSetup();
                }
                return;

            case 3:
                // Sounds are loaded only while SoundPlayer.sounds is null, from the snd resource;
                // errors there are ignored.
                if (SoundPlayer.sounds == null)
                {
                    DataInputStream dis = null;
                    try
                    {
                        dis = new DataInputStream(GameCanvas.getMidlet().getClass().getResourceAsStream("/snd"));
                        SoundPlayer.loadSounds(dis);
                        dis.close();
                    }
                    catch (Exception ex) { }
                    finally
                    {
                        try
                        {
                            if (dis != null)
                                dis.close();
                        }
                        catch (Exception ignored) { }
                    }
                }
                // With initialized set, onEnter has set loadPending, so loadMenuData runs once.
                // The first visit then goes to the sound prompt in state 4 and later visits go to
                // the menu. Without initialized, the same load and move happen at once.
                if (initialized)
                {
                    if (loadPending)
                    {
                        loadPending = false;
                        loadMenuData();
                        if (showIntro)
                        {
                            setState(4);
                            showIntro = false;
                        } else
                        {
                            setState(5);
                        }
                        System.gc();
                        // The progress bar is dropped once every counted load is done, or when
                        // only one load is counted.
                        if (gameData.loadedCount >= gameData.totalCount || gameData.totalCount == 1)
                            loadingScreen = false;
                    }
                    return;
                }
                loadMenuData();
                if (showIntro)
                {
                    setState(4);
                    showIntro = false;
                    return;
                }
                setState(5);
                return;

            case 5:
                break;

            case 6:
                // The battle advances only while the pause menu is closed.
                if (!inGameMenu)
                    battle.update();
                break;

            case 7:
                // Text pages repaint on each tick only while the pause menu covers them.
                if (inGameMenu)
                    break;
                return;

            case 8:
                // Battle loading finishes on the first tick: the state moves to 6, and music 1
                // starts if sound is on.
                if (loadPending)
                {
                    loadPending = false;
                    setState(6);
                    if (GameCanvas.isSoundOn())
                        GameCanvas.playMusic(1);
                    if (gameData.loadedCount >= gameData.totalCount || gameData.totalCount == 1)
                        loadingScreen = false;
                }
                return;

            default:
                return;
        }
        needsRepaint = true;
    }

    /**
     * Paints the current state over a black screen. The exit prompt and the loading bar take
     * precedence over every state.
     */
    protected final void drawState(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (exitPromptOpen)
        {
            // The prompt, string 3 of bank 1, is wrapped to the play width minus 10 and centred
            // vertically. With 3 lines of height 12 in a 194 pixel area, the first line starts at
            // 97 - 18 = 79.
            int wrapWidth = screenWidth2 - 10;
            String promptLines[] = ImageLoader.wrapText(gameData.readStrings(1)[3], wrapWidth, 1);
            int linesLen = promptLines.length;
            int lineHeight = Settings.fontHeight(1);
            int textStartY = (screenHeight2 >> 1) - linesLen * lineHeight / 2;
            for (int k = 0; k < linesLen; k++)
            {
                ImageLoader.drawText(g, promptLines[k], screenWidth2 >> 1, textStartY, 33, 1);
                textStartY += lineHeight;
            }

            drawHints(g, 2, 3);
            return;
        }
        if (loadingScreen)
        {
            // The bar is three quarters of the width and centred. On a 176 pixel screen it is 132
            // wide from x 22, and with 3 of 6 loads done, 66 pixels are filled. The fill is
            // skipped when totalCount is 0, to avoid dividing by zero.
            int barWidth = screenWidth2 - (screenWidth2 >> 2);
            int barX = (screenWidth2 - barWidth) >> 1;
            int barY = (screenHeight2 >> 1) + 30;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth2, screenHeight2);
            g.setColor(0xffff00);
            g.drawRect(barX - 1, barY - 1, barWidth + 1, 11);
            g.setColor(0xff00);

            if (gameData.totalCount != 0)
                g.fillRect(barX, barY, gameData.loadedCount * barWidth / gameData.totalCount, 10);

            if (gameData.loadedCount >= gameData.totalCount || gameData.totalCount == 1)
                loadingScreen = false;
            return;
        }
        switch (stateId)
        {
            case 0:
                switch (menuIndex)
                {
                    case 0:
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (splashImage != null)
                            g.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                        break;
                    case 1:
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (splashImage != null)
                            g.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                        break;
                    case 4:
                        g.setColor(0x380000);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.setColor(0xffff00);
                        g.drawString(noRoomLines[0], screenWidth2 >> 1, (screenHeight2 >> 1) - 15, 33);
                        g.drawString(noRoomLines[1], screenWidth2 >> 1, (screenHeight2 >> 1), 33);
                        g.drawString(noRoomLines[2], screenWidth2 >> 1, (screenHeight2 >> 1) + 15, 33);
                        g.setColor(0);
                        g.fillRect(0, screenHeight2, GameCanvas.screenWidth, 14);
                        drawSoftKey(g, true, 0);
                        drawSoftKey(g, false, 1);
                        break;
                    default:
                        break;
                }
                break;

            case 1:
                g.setColor(0x194320);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (splashImage != null)
                    g.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                if (splashSubImage != null)
                    g.drawImage(splashSubImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, 33);
                break;

            case 2:
            {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int startY = 20;
                // The list scrolls so the selected language stays visible. It starts at the
                // selected index minus the number of rows that fit, but not below 0. Each row is
                // the first preview's height plus 2, and the selected row gets a dark red band.
                int langItemHeight = langImages[0].getHeight();
                int langItemsVisible = (GameCanvas.screenHeight - 20) / langItemHeight - 1;
                int firstVisible = savedMenuIndex - langItemsVisible;
                if (firstVisible < 0)
                    firstVisible = 0;
                for (int vi = firstVisible; vi < Settings.langCount; vi++)
                {
                    if (vi == savedMenuIndex)
                    {
                        g.setColor(0x760000);
                        g.fillRect(0, startY, GameCanvas.screenWidth, langItemHeight);
                    }
                    g.drawImage(langImages[vi], GameCanvas.screenWidth / 2, startY, 17);
                    startY += langItemHeight + 2;
                }
                drawSoftKey(g, true, 0);
                break;
            }

            case 4:
                g.setColor(0x380000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                Settings.drawText(g, 1, gameData.readStrings(1)[7], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33);
                g.setColor(0);
                g.fillRect(0, screenHeight2, GameCanvas.screenWidth, 14);
                drawSoftKey(g, true, 0);
                drawSoftKey(g, false, 1);
                break;

            case 5:
                switch (menuState)
                {
                    case 5:
                    {
                        drawBackground(g);
                        // toggleLabels index 1 is used while sound is on and index 0 while it is
                        // off.
                        int toggle;
                        if (GameCanvas.isSoundOn())
                            toggle = 1;
                        else
                            toggle = 0;
                        int lineHeight = Settings.fontHeight(1);
                        int itemY = (screenHeight2 >> 1) - lineHeight;
                        String soundLine;
                        int textWidth = Settings.textWidth(1,
                            soundLine = (new StringBuffer()).append(infoLabels[1]).append(" ").append(toggleLabels[toggle]).toString());
                        ImageLoader.drawText(g, infoLabels[0], screenWidth2 >> 1, titleY, 17, 0);
                        ImageLoader.drawText(g, soundLine, screenWidth2 / 2, itemY, 17, 1);
                        if (Settings.langCount > 1)
                            Settings.drawText(g, 1, gameData.readStrings(1)[8], screenWidth2 / 2, itemY + lineHeight + 3, 17);
                        // On the language row, the cursor moves down one line and is placed by
                        // that line's width, and the left hint changes to entry 8.
                        if (optionsRow == 1)
                        {
                            itemY += lineHeight + 3;
                            textWidth = Settings.textWidth(1, gameData.readStrings(1)[8]);
                            drawHints(g, 8, 1);
                        } else
                        {
                            drawHints(g, 0, 1);
                        }
                        // The cursor frame from bank 26 alternates between frames 0 and 1 with
                        // animFrame and sits 12 pixels left of the centred text. animFrame wraps
                        // after 10000.
                        gameData.drawFrame(g, 26, 0, animFrame & 1, (screenWidth2 - textWidth) / 2 - 12, itemY + 3);
                        animFrame++;
                        if (animFrame > 10000)
                            animFrame = 0;
                        break;
                    }

                    case 6:
                    {
                        drawBackground(g);
                        int rowHeight = Settings.fontHeight(1) + 5;
                        int top = Settings.fontHeight(1) + 15;
                        ImageLoader.drawText(g, headers[0], screenWidth2 >> 1, titleY, 17, 0);
                        // Five rows are drawn. An empty name is shown as string 18 of bank 36, and
                        // scores are right-aligned 5 pixels from the right edge.
                        if (highScoresVisible)
                        {
                            for (int i = 0; i < 5; i++)
                            {
                                ImageLoader.drawText(g,
                                    (new StringBuffer()).append(i + 1).append(". ")
                                        .append(names[i].equals("") ? gameData.readStrings(36)[18] : names[i]).toString(), 5,
                                    top + i * rowHeight, 20, 1);
                                ImageLoader.drawText(g, (new StringBuffer()).append("").append(scores[i]).toString(),
                                    GameCanvas.screenWidth - 5, top + i * rowHeight, 24, 1);
                            }
                            drawHints(g, -1, 1);
                        }
                        break;
                    }

                    case 7:
                        drawPagedList(g, gameData.readStrings(4)[0], instructionLines);
                        break;

                    case 8:
                        drawPagedList(g, gameData.readStrings(5)[0], aboutLines);
                        break;

                    case 9:
                        drawHelpPage(g);
                        break;

                    case 10:
                        drawList(g, noticeLines);
                        break;

                    case 11:
                        drawList(g, noticeLines);
                        break;

                    default:
                        drawMainMenu(g);
                        break;
                }
                break;

            case 6:
                if (inGameMenu)
                    drawInGameMenu(g);
                else
                    battle.paint(g);
                break;

            case 7:
                if (inGameMenu)
                    drawInGameMenu(g);
                else
                if (textPanel != null)
                {
                    textPanel.paint(g, gameData);
                    drawHints(g, 4, 5);
                }
                break;

            default:
                break;
        }
        needsRepaint = false;
    }

    /**
     * Restores what the menus need at start or after a game. It saves gameData, reloads the shared
     * images and settings only if menuBackground was cleared, and frees banks 26 and 1. Then it
     * requests the text banks, reloads, reads both level tables and rebuilds the text arrays.
     */
    private void loadMenuData()
    {
        menuMusic = 0;
        exitPromptOpen = false;
        newGamePromptOpen = false;
        gameData.save();
        if (menuBackground == null)
        {
            artifactsImage = ImageLoader.load("/artifacts.png");
            menuBackground = ImageLoader.load("/menuBgd.png");
            Settings.load(getClass());
        }
        gameData.unload(26);
        gameData.prepare(0);
        gameData.prepare(4);
        gameData.unload(1);
        requestTextBanks();
        gameData.reload();
        fighterTemplates = gameData.readLevel(0);
        levelScript = gameData.readLevel(4);
        loadTextTables();
    }

    /**
     * While the new game prompt is open, it is drawn instead of the list. The list is centred on
     * its visible count, which leaves out the portal entry when no portal URL is set, so that
     * entry's slot leaves no gap.
     */
    private void drawMainMenu(Graphics graphics)
    {
        drawBackground(graphics);
        if (newGamePromptOpen)
        {
            int lineH = Settings.fontHeight(0);
            for (int item = 0; item < newGamePromptLines.length; item++)
                ImageLoader.drawText(graphics, newGamePromptLines[item], screenWidth2 >> 1, (screenHeight2 >> 1) + lineH * (item - 1), 33, 1);

            drawHints(graphics, 2, 3);
            return;
        }
        int lineH = Settings.fontHeight(0) + 2;
        int itemCount = menuItems.length;
        if (Settings.portalUrl == null)
            itemCount--;
        int x = screenWidth2 >> 1;
        int y = (screenHeight2 - itemCount * lineH) / 2 + 4;
        for (int item = 0; item < menuItems.length; item++)
        {
            if (item == 3 && Settings.portalUrl == null)
                continue;
            ImageLoader.drawText(graphics, menuItems[item], x, y, 1, 0);
            if (menuIndex == item)
            {
                // The cursor goes 10 pixels left of where the centred item text begins.
                int cursorX = (screenWidth2 >> 1) - (Settings.textWidth(0, menuItems[item]) >> 1);
                gameData.drawFrame(graphics, 26, 0, animFrame & 1, cursorX - 10, y);
            }
            y += lineH;
        }

        // In the continue list the right hint is entry 1; on the main list it is entry 7.
        if (menuState == 1)
            drawHints(graphics, 0, 1);
        else
            drawHints(graphics, 0, 7);
        animFrame++;
        if (animFrame > 10000)
            animFrame = 0;
    }

    /**
     * The help text is string 9 + helpPage of bank 36, split at its first '#' into a heading and a
     * body, so each such string needs a '#' for substring to succeed. Arrows show only when a page
     * exists on that side. The picture and body are drawn only for pages up to unlockThreshold.
     */
    private void drawHelpPage(Graphics graphics)
    {
        String line = gameData.readStrings(36)[9 + helpPage];
        int imgY = 3;
        int hashPos = line.indexOf("#");
        int imgHeight = artifactsImage.getHeight();
        // The artifacts image holds six tiles side by side; a sixth of its width is used to centre
        // the tile for helpPage.
        int tileWidth = artifactsImage.getWidth() / 6;
        int fontY = Settings.fontHeight(1);
        int lineH = Settings.fontHeight(0);
        String headingLines[] = ImageLoader.wrapText(line.substring(0, hashPos), GameCanvas.screenWidth - 10, 0);
        String bodyLines[] = ImageLoader.wrapText(line.substring(hashPos + 1), GameCanvas.screenWidth - 10, 1);
        drawBackground(graphics);
        for (int item = 0; item < headingLines.length; item++)
        {
            Settings.drawText(graphics, 0, headingLines[item], GameCanvas.screenWidth / 2, imgY, 17);
            imgY += lineH;
        }

        imgY += 5;
        if (helpPage < 5)
            ImageLoader.drawFrame(graphics, gameData.sprites[38], GameCanvas.screenWidth - 25, imgY + 15, 1, 2, 0, 0);
        if (helpPage > 0)
            ImageLoader.drawFrame(graphics, gameData.sprites[38], 15, imgY + 15, 1, 2, 0, 1);
        if (helpPage <= unlockThreshold)
        {
            ImageLoader.drawFrame(graphics, artifactsImage, (GameCanvas.screenWidth - tileWidth) / 2, imgY, 6, 1, helpPage, 0);
            int textY = imgY + imgHeight;
            for (int j = 0; j < bodyLines.length; j++)
            {
                Settings.drawText(graphics, 1, bodyLines[j], 5, textY, 20);
                textY += fontY;
            }

        }
        drawHints(graphics, -1, 1);
    }

    /**
     * Draws the lines left-aligned from y 10. The left hint, entry 6, appears only when a portal
     * URL exists to open.
     */
    private void drawList(Graphics graphics, String[] lines)
    {
        int textY = 10;
        int lineHeight = Settings.fontHeight(1);
        drawBackground(graphics);
        for (int idx = 0; idx < lines.length; idx++)
        {
            Settings.drawText(graphics, 1, lines[idx], 10, textY, 20);
            textY += lineHeight;
        }

        drawHints(graphics, Settings.portalUrl == null ? -1 : 6, 1);
    }

    /**
     * Counts the rows that fit below the title. With fontHeight(1) 12, fontHeight(0) 14, titleY 6
     * and screenHeight2 194, lineH is 14, the list starts at 25, and (194 - 25 - 3) / 14 gives 11.
     * drawPagedList and both scroll handlers rely on this same count.
     */
    private int computeRowsPerPage()
    {
        int lineH = Settings.fontHeight(1) + 2;
        int y = Settings.fontHeight(0) + titleY + 5;
        return (screenHeight2 - y - 3) / lineH;
    }

    /**
     * Draws page scrollPage of the lines under a title, stopping when the next line would pass 3
     * pixels above the hint strip. A down arrow shows while lines remain after this page, and an
     * up arrow when a page comes before it. Outside state 5 only drawState's black fill lies
     * behind it.
     */
    private void drawPagedList(Graphics graphics, String title, String lines[])
    {
        if (stateId == 5)
            drawBackground(graphics);
        int itemCount = lines.length;
        int lineH = Settings.fontHeight(1) + 2;
        int startY = Settings.fontHeight(0) + titleY + 5;
        int rowsPerPage = computeRowsPerPage();
        ImageLoader.drawText(graphics, title, screenWidth2 >> 1, titleY, 17, 1);
        for (int idx = scrollPage * rowsPerPage; idx < itemCount; idx++)
        {
            ImageLoader.drawText(graphics, lines[idx], screenWidth2 >> 1, startY, 17, 1);
            startY += lineH;
            if (startY + lineH > screenHeight2 - 3)
                break;
        }

        drawHints(graphics, -1, 1);
        if (itemCount > rowsPerPage * (scrollPage + 1))
            drawArrow(graphics, screenWidth2 >> 1, GameCanvas.screenHeight - 5, false);
        if (scrollPage > 0)
            drawArrow(graphics, screenWidth2 >> 1, GameCanvas.screenHeight - 12, true);
    }

    /**
     * Draws a yellow triangle 7 pixels wide and 4 rows tall, centred on x, with its tip or its
     * base at y. For x 50 pointing up, the rows span 50 to 50, then 49 to 51, down to 47 to 53.
     */
    public static void drawArrow(Graphics g, int x, int y, boolean up)
    {
        g.setColor(0xffff00);
        x -= 3;
        if (up)
        {
            for (int j = 0; j < 4; j++)
                g.drawLine(x + 3 - j, y + j, x + 3 + j, y + j);

        } else
        {
            for (int i = 0; i < 4; i++)
                g.drawLine(x + i, y + i, x + 6 - i, y + i);

        }
    }

    /**
     * Requests text banks 1, 4 and 36 and frees bank 26; both callers then prepare banks 0 and 4.
     */
    private static void initResources()
    {
        gameData.request(1);
        gameData.request(4);
        gameData.unload(26);
        gameData.request(36);
    }

    /**
     * Builds the pause menu texts from banks 1, 4 and 36.
     */
    private void loadStrings()
    {
        quitPromptLines = ImageLoader.wrapText(gameData.readStrings(1)[6], screenWidth2 - 10, 1);
        toggleLabels = splitLines(gameData.readStrings(1)[4]);
        instructionLines = ImageLoader.wrapText(gameData.readStrings(4)[1], GameCanvas.screenWidth - 10, 1);
        hintTexts = gameData.readStrings(36);
        // Menu 2 is set last, so menuItems holds the in-game menu entries that drawInGameMenu
        // uses.
        setMenu(2);
    }

    /**
     * pauseStartTime marks when the menu opened. Leaving the menu in handleInGameMenu adds the
     * time spent there to totalPlayTime.
     */
    private void startPause()
    {
        if (GameCanvas.isSoundOn())
            stopSoundPending = true;
        inGameMenu = true;
        showingQuitPrompt = false;
        showingInstructions = false;
        pauseStartTime = System.currentTimeMillis();
    }

    /**
     * Draws the pause menu. The last menu string is the title at the top, the rest are entries
     * starting about a third of the way down, and entry 1 has the sound label after it. While
     * open, the instructions or the quit prompt replace the list.
     */
    private void drawInGameMenu(Graphics graphics)
    {
        if (showingInstructions)
        {
            drawPagedList(graphics, gameData.readStrings(4)[0], instructionLines);
            return;
        }
        if (showingQuitPrompt)
        {
            int lineH = Settings.fontHeight(1) + 5;
            for (int item = 0; item < quitPromptLines.length; item++)
                ImageLoader.drawText(graphics, quitPromptLines[item], screenWidth2 >> 1, (screenHeight2 >> 1) + lineH * (item - 1), 33, 1);

            drawHints(graphics, 2, 3);
            return;
        }
        ImageLoader.drawText(graphics, menuItems[menuItems.length - 1], screenWidth2 >> 1, 2, 17, 1);
        int lineH = Settings.fontHeight(1) + 5;
        int x = screenWidth2 >> 2;
        int startY = (screenHeight2 - (menuItems.length - 2) * lineH) / 3;
        for (int item = 0; item < menuItems.length - 1; item++)
        {
            ImageLoader.drawText(graphics, menuItems[item], x, startY, 4, 1);
            if (menuIndex == item)
                gameData.drawFrame(graphics, 26, 0, animFrame & 1, x - 15, startY);
            if (item == 1)
            {
                int toggle = GameCanvas.isSoundOn() ? 1 : 0;
                ImageLoader.drawText(graphics, toggleLabels[toggle], x + Settings.textWidth(1, menuItems[item]) + 5, startY, 4, 1);
            }
            startY += lineH;
        }

        drawHints(graphics, 0, 1);
        animFrame++;
        if (animFrame > 10000)
            animFrame = 0;
    }

    /**
     * Handles keys while paused. Entry 0 resumes, adding the paused time to totalPlayTime and
     * restarting music 1. Entry 1 flips the sound flag, entry 2 opens the instructions at page 0,
     * and entry 3 opens the quit prompt. Confirming the quit prompt takes back the battle's score
     * bonus in state 6 and returns to loading in state 3.
     */
    private void handleInGameMenu()
    {
        switch (pressedAction)
        {
            default:
                return;

            case 1:
            case 7:
            case 15:
                if (showingQuitPrompt)
                {
                    if (stateId == 6)
                        battle.undoScoreBonus();
                    menuMusicPending = true;
                    setState(3);
                }
                switch (menuIndex)
                {
                    default:
                        break;

                    case 0:
                        inGameMenu = false;
                        totalPlayTime += System.currentTimeMillis() - pauseStartTime;
                        if (GameCanvas.isSoundOn())
                            GameCanvas.playMusic(1);
                        needsRepaint = true;
                        break;

                    case 1:
                        // The flag is flipped directly here, while the options page goes through
                        // setSoundOn.
                        GameCanvas.soundOn = !GameCanvas.soundOn;
                        break;

                    case 2:
                        showingInstructions = true;
                        scrollPage = 0;
                        break;

                    case 3:
                        showingQuitPrompt = true;
                        break;
                }
                return;

            case 2:
                // Back closes the instructions or the quit prompt first, and otherwise resumes
                // play.
                if (showingInstructions)
                {
                    showingInstructions = false;
                } else
                if (showingQuitPrompt)
                {
                    showingQuitPrompt = false;
                } else
                {
                    inGameMenu = false;
                    totalPlayTime += System.currentTimeMillis() - pauseStartTime;
                    if (GameCanvas.isSoundOn())
                        GameCanvas.playMusic(1);
                }
                needsRepaint = true;
                return;

            case 3:
            case 12:
                menuIndex--;
                // The last entry is the title and is not selectable
                if (menuIndex < 0)
                    menuIndex = menuItems.length - 1 - 1;
                if (showingInstructions)
                {
                    scrollPage--;
                    if (scrollPage < 0)
                    {
                        scrollPage = 0;
                        return;
                    }
                }
                break;

            case 4:
            case 18:
                menuIndex++;
                if (menuIndex == menuItems.length - 1)
                    menuIndex = 0;
                // Scrolling stops at the last page that has lines, as in the state 5 handler.
                if (showingInstructions)
                {
                    int rowsPerPage = computeRowsPerPage();
                    int levelCount = instructionLines.length;
                    scrollPage++;
                    if (levelCount <= rowsPerPage * (scrollPage + 1))
                    {
                        scrollPage = levelCount / rowsPerPage;
                        if (scrollPage > 0 && levelCount % rowsPerPage == 0)
                            scrollPage--;
                    }
                }
                break;
        }
    }

    /**
     * Switches state 5 to page menu and loads its entries from string menu of bank 1, split at
     * '|'. The main list gets its saved cursor back; every other page starts at 0.
     */
    private void setMenu(int menu)
    {
        menuState = menu;
        menuItems = splitLines(gameData.readStrings(1)[menu]);
        if (menu == 0)
            menuIndex = savedMenuIndex;
        else
            menuIndex = 0;
    }

    /**
     * Tiles frame 0 of sprite bank 1 in 16 pixel squares, rounding up so a partial column or row
     * is covered: a width of 176 gives 11 columns and 180 gives 12. menuBackground is then drawn
     * with anchor 36, BOTTOM | LEFT, so its bottom edge sits 12 pixels above the screen bottom.
     */
    private void drawBackground(Graphics graphics)
    {
        int cols = screenWidth2 % 16 == 0 ? screenWidth2 / 16 : screenWidth2 / 16 + 1;
        int rows = screenHeight2 % 16 == 0 ? screenHeight2 / 16 : screenHeight2 / 16 + 1;
        for (int col = 0; col < cols; col++)
        {
            for (int row = 0; row < rows; row++)
                gameData.drawFrame(graphics, 1, 0, 0, col << 4, row << 4);

        }

        graphics.drawImage(menuBackground, 0, GameCanvas.screenHeight - 12, 36);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Splits text at every '|'. Text without '|' gives one piece, and "a||b" gives a, an empty
     * string and b. The scratch array holds 20 pieces, so text with more than 19 separators throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] splitLines(String text)
    {
        int i = 0;
        String tmp[] = new String[20];
        int pipe;
        while ((pipe = text.indexOf('|')) >= 0)
        {
            String s = text.substring(0, pipe);
            tmp[i++] = s;
            text = text.substring(pipe + 1);
        }
        tmp[i++] = text;
        String result[] = new String[i];
        for (int j = 0; j < i; j++)
            result[j] = tmp[j];
        return result;
    }

    public final void pause()
    {
        super.pause();
        // A pause during states 6 or 7 also opens the in-game menu.
        if (isPlaying())
            startPause();
    }

    public final boolean isPlaying()
    {
        return stateId == 6 || stateId == 7;
    }

    /**
     * Moves play to the next levelScript row or ends the game; false returns to the menu through
     * loading. Otherwise every bank from 0 to 27 is unloaded and gameData saved first. A column 0
     * value of 0 or more goes to battle loading in state 8, and a negative one saves scores and
     * shows text pages in state 7; column 4 gives the bank each uses. Past the last row, the score
     * enters the table and all progress is cleared.
     */
    public final void nextLevel(boolean hasNext)
    {
        inGameMenu = false;
        showingInstructions = false;
        if (!hasNext)
        {
            menuMusicPending = true;
            setState(3);
            return;
        }
        levelIndex++;
        if (levelIndex <= levelScript.length - 1)
        {
            short fileId = levelScript[levelIndex][0];
            GameCanvas.stopSounds();
            for (int p = 0; p < 28; p++)
                gameData.unload(p);

            gameData.save();
            if (fileId >= 0)
            {
                currentLevel = levelScript[levelIndex][4];
                setState(8);
            } else
            {
                saveScores();
                currentLevel = levelScript[levelIndex][4];
                setState(7);
            }
            if (GameCanvas.isSoundOn())
                GameCanvas.playMusic(1);
        } else
        {
            insertScore(currentScore);
            gameStarted = 0;
            sessionScore = 0;
            levelIndex = -1;
            currentScore = 0;
            GameCanvas.newScoreRank = -1;
            scoreDigits[0] = 0;
            scoreDigits[1] = 0;
            scoreDigits[2] = 0;
            saveScores();
            menuMusicPending = true;
            setState(3);
        }
    }

    /**
     * Draws one soft key from the button image, which holds the slots side by side with widths 16,
     * 11 and 10. The clip is set to the slot's width and the image is shifted left by the widths
     * before it, 27 pixels for slot 2, so only that slot shows. Left keys sit 3 pixels from the
     * left edge and right keys 3 pixels from the right.
     */
    private void drawSoftKey(Graphics graphics, boolean left, int slot)
    {
        int x = !left ? (screenWidth2 - buttonWidths[slot]) - 3 : 3;
        int offset = 0;
        if (slot == 0)
            offset = 0;
        else
        if (slot == 1)
            offset = buttonWidths[0];
        else
        if (slot == 2)
            offset = buttonWidths[0] + buttonWidths[1];
        graphics.setClip(x, GameCanvas.screenHeight - buttonHeight, buttonWidths[slot], buttonHeight);
        graphics.drawImage(buttonImage, x - offset, GameCanvas.screenHeight, 36);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Clears the 14 pixel strip under the play area and writes hint texts from bank 36 in the
     * bottom corners. An index below 0 leaves that side empty.
     */
    public final void drawHints(Graphics g, int hintLeft, int hintRight)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, screenHeight2, GameCanvas.screenWidth, 14);
        if (hintLeft >= 0)
            Settings.drawText(g, 1, hintTexts[hintLeft], 1, GameCanvas.screenHeight - 1, 36);
        if (hintRight >= 0)
            Settings.drawText(g, 1, hintTexts[hintRight], GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, 40);
    }

    /**
     * The table holds five entries in descending order. The first slot with a lower score takes
     * the new score with an empty name, and each displaced entry moves down into the next slot it
     * beats; the lowest entry falls off. An equal score does not move ahead of an existing one.
     * GameCanvas.newScoreRank gets the index of the first slot taken. For example, 35 inserted
     * into 50, 40, 30, 20, 10 gives 50, 40, 35, 30, 20.
     */
    public static void insertScore(int score)
    {
        boolean inserted = true;
        String pendingName = "";
        for (int i = 0; i < 5; i++)
            if (score > scores[i])
            {
                if (inserted)
                {
                    inserted = false;
                    GameCanvas.newScoreRank = i;
                }
                int tmpScore = scores[i];
                String tmpName = names[i];
                scores[i] = score;
                names[i] = pendingName;
                score = tmpScore;
                pendingName = tmpName;
            }

    }

    /**
     * Adds bonusPoints to one scoreDigits entry chosen by its size: 250 adds 2 to entry 2, 35 adds
     * 3 to entry 1, 7 adds 7 to entry 0, and 0 or less adds nothing. Only the leading digit
     * counts, so 35 drops the 5.
     */
    public final void addBonusDigits()
    {
        if (bonusPoints >= 100)
        {
            scoreDigits[2] += bonusPoints / 100;
            return;
        }
        if (bonusPoints >= 10)
        {
            scoreDigits[1] += bonusPoints / 10;
            return;
        }
        if (bonusPoints >= 1)
            scoreDigits[0] += bonusPoints;
    }

    /**
     * Returns scoreDigits[0], the entry that addBonusDigits raises for bonus values from 1 to 9.
     */
    public static int getCoins()
    {
        return scoreDigits[0];
    }

    public final int getBonusCount()
    {
        return bonusPoints;
    }

    /**
     * Reloads all text for Settings.langIndex. Settings are read again and every cached level bank
     * is cleared so strings are read anew. Then the text banks are requested and reloaded, the
     * text tables rebuilt and the scores saved.
     */
    private void reloadLanguage()
    {
        Settings.init(getClass());
        if (gameData == null)
        {
            gameData = DataStore.getInstance();
            gameData.init();
        } else
        {
            for (int i = 0; i < gameData.levelCache.length; i++)
                gameData.levelCache[i] = null;

        }
        requestTextBanks();
        gameData.reload();
        loadTextTables();
        saveScores();
    }

    /**
     * Goes on to state 3 once the language is loaded. When saving failed, the no-room prompt of
     * state 0 asks first, and its yes goes on to state 3.
     */
    private void enterSetup()
    {
        if (saveFailed)
            menuIndex = 4;
        setState(saveFailed ? 0 : 3);
    }

    /**
     * Requests text banks 1 to 5 and 36, which loadTextTables reads.
     */
    private static void requestTextBanks()
    {
        gameData.request(1);
        gameData.request(2);
        gameData.request(3);
        gameData.request(4);
        gameData.request(5);
        gameData.request(36);
    }

    /**
     * Rebuilds every menu text array from the loaded banks. The about lines are wrapped from
     * string 1 of bank 5, then an empty line and the version value are appended through a Vector
     * so the array can grow.
     */
    private void loadTextTables()
    {
        newGamePromptLines = ImageLoader.wrapText(gameData.readStrings(1)[5], screenWidth2 - 10, 1);
        headers = gameData.readStrings(2);
        infoLabels = gameData.readStrings(3);
        instructionLines = null;
        instructionLines = ImageLoader.wrapText(gameData.readStrings(4)[1], GameCanvas.screenWidth - 10, 1);
        Vector v = new Vector();
        aboutLines = null;
        aboutLines = ImageLoader.wrapText(gameData.readStrings(5)[1], GameCanvas.screenWidth - 10, 1);
        for (int j = 0; j < aboutLines.length; j++)
            v.addElement(aboutLines[j]);

        v.addElement("");
        v.addElement((new StringBuffer()).append("").append(version).toString());
        aboutLines = new String[v.size()];
        v.copyInto(aboutLines);
        hintTexts = gameData.readStrings(36);
        toggleLabels = splitLines(gameData.readStrings(1)[4]);
    }

    /**
     * Reads the language list resource: a short count of codes, then key and value entries. Codes
     * whose text resource cannot be opened are dropped and the rest moved to the front, so codes 0
     * to langCount - 1 are all usable. A missing resource gives a null stream from
     * getResourceAsStream, and close then throws, which marks the code as missing.
     */
    private boolean loadLanguage()
    {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try
        {
            Settings.langCodes = readStringArray(dis);
            Settings.langCount = 0;
            for (int langSlot = 0; langSlot < Settings.langCodes.length; langSlot++)
            {
                try
                {
                    DataInputStream dis2 = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/text__").append(Settings.langCodes[langSlot]).append(".txt").toString()));
                    dis2.close();
                    System.gc();
                }
                catch (Exception exception)
                {
                    Settings.langCodes[langSlot] = null;
                    continue;
                }
                // With codes a, b and c and b missing, a stays at 0, c moves to 1 and langCount
                // becomes 2.
                Settings.langCodes[Settings.langCount++] = Settings.langCodes[langSlot];
            }
            // Reads entries until the end of the stream ends the loop
            while (true)
            {
                if ("portalURL".equals(dis.readUTF()))
                {
                    String url = dis.readUTF();
                    String portalUrl;
                    if (!url.startsWith("jad:"))
                    {
                        portalUrl = url;
                    } else
                    {
                        // "jad:" values name a JAD property, optionally followed by '|' and a URL prefix
                        String attrStr = url.substring(4);
                        int pos = attrStr.lastIndexOf('|');
                        // With a non-empty part after '|', the URL is that part plus "&url=" and
                        // the encoded property value. If that exceeds 128 characters, the plain
                        // property value is used instead. A missing property leaves no portal URL,
                        // which hides the portal entry.
                        if (pos != -1 && attrStr.substring(pos + 1).trim().length() != 0)
                        {
                            String key = attrStr.substring(0, pos);
                            String param = attrStr.substring(pos + 1);
                            String val = GameCanvas.midlet.getAppProperty(key);
                            if (val == null)
                            {
                                portalUrl = null;
                            } else
                            {
                                String full = (new StringBuffer()).append(param).append("&url=").append(urlEncode(val)).toString();
                                portalUrl = full.length() > 128 ? val : full;
                            }
                        } else
                        {
                            String key = pos == -1 ? attrStr : attrStr.substring(0, pos);
                            portalUrl = GameCanvas.midlet.getAppProperty(key);
                        }
                    }
                    Settings.portalUrl = portalUrl;
                }
            }
        }
        catch (Exception ex)
        {
            // The entry loop ends only through an exception, at the end of the stream or on bad
            // data, so each call ends here with langIndex reset to 0.
            Settings.langIndex = 0;
            return false;
        }
        finally
        {
            try
            {
                dis.close();
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Form-encodes a value: letters, digits, '-', '_' and '.' stay, a space becomes '+', and any
     * other char becomes '%' followed by its code in upper-case hex. So "a b/c" gives "a+b%2Fc".
     */
    private static String urlEncode(String param)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < param.length(); i++)
        {
            char c = param.charAt(i);
            if (c == ' ')
                buf.append("+");
            else
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
                buf.append(c);
            else
            if (c == '-' || c == '_' || c == '.')
            {
                buf.append(c);
            } else
            {
                buf.append("%");
                buf.append(Integer.toHexString(c).toUpperCase());
            }
        }

        return buf.toString();
    }

    /**
     * Reads a short count and then that many UTF strings.
     */
    private static String[] readStringArray(DataInputStream dis)
        throws IOException
    {
        short count = dis.readShort();
        String[] strArray = new String[count];
        for (int i = 0; i < count; i++)
            strArray[i] = dis.readUTF();

        return strArray;
    }

    /**
     * Shows the text of bank slot from its first page; onUpdate calls it again with slot + 1 after
     * the last page. For slots above 3, the previous slot's cache entry is cleared once the new
     * slot is loaded.
     */
    public final void startBankViewer(int slot)
    {
        viewerBank = slot;
        viewerPage = 0;
        gameData.request(slot);
        gameData.reload();
        if (slot > 3)
            gameData.levelCache[slot - 1] = null;
        pageTexts = gameData.readStrings(slot);
        textPanel = new SpeechBubble(0, pageTexts[0], screenWidth2, screenHeight2, 1, true);
        pageIndex = 0;
        needsRepaint = true;
    }

    /**
     * Hands the URL to the platform, then stops the game whether or not platformRequest succeeded.
     * A null URL does nothing.
     */
    private static void openUrl(String url)
    {
        if (url == null)
            return;
        SoundPlayer.stop();
        try
        {
            GameCanvas.midlet.platformRequest(url);
        }
        catch (Exception exception) { }
        GameCanvas.getInstance().stopGame();
    }
}
