/*
 * Builds each screen of the game and ties them all to one record-store save file held in
 * saveStore. The constructor opens or creates the store and rebuilds it with initDatabase in three
 * cases: the store is absent, its version record does not match the expected string, or reading
 * that record throws. The create methods then read fixed record ids: 1 for the sound and vibrate
 * flags, 2 for the level, 4 to 8 for the score table and 35 for the saved game state. onPause
 * writes a running game's state to record 35 and onResume feeds it back, but both do so only after
 * createGameScene has set gameScreen.
 */
package renvetix;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Animation;
import unnamed.MenuScreen;
import unnamed.MusicPlayer;
import unnamed.PropertyFile;
import unnamed.RecordStoreHelper;
import unnamed.Screen;
import unnamed.TextScreen;
import unnamed.TextUtil;

public final
class GameController
extends unnamed.GameController
{
    /**
     * The same helper is handed to GameScreen and OptionScreen, which read and write records
     * through it, so replacing it in the constructor must happen before any screen is created.
     */
    private RecordStoreHelper saveStore;

    /**
     * Reset to 1 in the constructor and replaced by the value of record 2 each time a game screen
     * is built.
     */
    private static int currentLevel;
    private PropertyFile gameProperties;

    /**
     * Null until createGameScene runs; onPause, onResume and createOptionScene all allow it to
     * still be null.
     */
    private GameScreen gameScreen = null;

    private boolean startShown;
    private MenuScreen startScreen = null;

    private MusicPlayer audioPlayer;

    public GameController(MIDlet midlet)
    {
        super(midlet);
        gameProperties = new PropertyFile("/game.properties");
        //Check if this is the first time go into the game
        currentLevel = 1;
        // hasRecordStore counts only a not-found error as absence, so a store that fails to open
        // for another reason is kept here and handled by the version check below.
        if (hasRecordStore("ButhfightingNet"))
        {
            saveStore = new RecordStoreHelper("ButhfightingNet");
        }
        else
        {
            //No store yet: clear any leftovers and create a fresh one
            RecordStoreHelper.deleteStore("ButhfightingNet");
            saveStore = new RecordStoreHelper("ButhfightingNet");

            //Init the new database
            initDatabase();
        }
        String version = null;
        try
        {
            // Record 3 holds the version string, and initDatabase writes one whose fourth
            // bracketed field is exactly the literal compared below, so a store built by this code
            // passes and any other content triggers a rebuild.
            byte[] versionByte = saveStore.readRecord(3);
            String versionStr = new String(versionByte,0,versionByte.length);
            version = TextUtil.getBracketed(versionStr,4);
            if (!version.equals("A01.01.02.12"))
            {
                    // The helper is closed before the store is deleted, and a fresh helper is then
                    // opened so that initDatabase adds its records to an empty store, where they
                    // land on the ids the rest of the class reads.
                    saveStore.close();
                    RecordStoreHelper.deleteStore("ButhfightingNet");
                    saveStore = null;
                    saveStore = new RecordStoreHelper("ButhfightingNet");
                    initDatabase();
            }
        }
        catch(Exception e)
        {
                    // Any exception while reading the version, such as a missing record, goes
                    // through the same wipe-and-rebuild path as a mismatch.
                    saveStore.close();
                    RecordStoreHelper.deleteStore("ButhfightingNet");
                    saveStore = null;
                    saveStore = new RecordStoreHelper("ButhfightingNet");
                    initDatabase();
        }

        // Sets the inherited frame-rate field once the store is ready.
        fps = 18;

        audioPlayer = MusicPlayer.getInstance();
    }

    public final Screen createTitleScene()
    {
        return new Animation(new String[] {"/title.png"},false);
    }

    public final Screen createExitScene()
    {
        return new Animation(new String[] {"/title.png"},true);
    }

    public final MenuScreen createMenu()
    {
        // A new menu is built on every call, and it replaces the previous startScreen.
        startScreen = new MenuScreen("/start.png");

        // Record 35 starts as six zeros from initDatabase and is overwritten by onPause. Any other
        // value means a saved game exists, so the sub-menu is shown instead of the main menu.
        byte[] levelByte = saveStore.readRecord(35);
        String levelStr = new String(levelByte,0,levelByte.length);

        if (!levelStr.equals("000000"))
        {
            startScreen.showSubMenu();
        }
        else
        {
            startScreen.showMainMenu();
        }

        if (!startShown)
        {
            startShown = true;
        }


        //Start the menu music when sound is enabled
        byte[] musicAndSound = saveStore.readRecord(1);
        String musicAndSoundStr = new String(musicAndSound, 0, musicAndSound.length);
        // The first bracketed field of record 1 is 0 when sound is on, which matches what
        // initDatabase writes and what OptionScreen saves for the on text.
        if(TextUtil.getBracketed(musicAndSoundStr,1).equals("0"))
        {
            audioPlayer.playTrack(4);
        }

        return startScreen;
    }

    public final Screen createHelpScene()
    {
        String helptxt[] = new String[6];
        helptxt[0] = gameProperties.getProperty("MyGamelet.help1");
        helptxt[1] = gameProperties.getProperty("MyGamelet.help2");
        helptxt[2] = gameProperties.getProperty("MyGamelet.help3");
        helptxt[3] = gameProperties.getProperty("MyGamelet.help4");
        helptxt[4] = gameProperties.getProperty("MyGamelet.help5");
        helptxt[5] = gameProperties.getProperty("MyGamelet.help6");

        return new TextScreen(gameProperties.getProperty("MyGamelet.helpTitle"), helptxt) ;
    }


    public final Screen createAboutScene()
    {
        // The about keys are taken in the order 1, 2, 3, 6, 4, 5, so the text under the sixth key
        // appears fourth on screen.
        String aboutTxt[] = new String[6];
        aboutTxt[0] = gameProperties.getProperty("MyGamelet.about1");
        aboutTxt[1] = gameProperties.getProperty("MyGamelet.about2");
        aboutTxt[2] = gameProperties.getProperty("MyGamelet.about3");
        aboutTxt[3] = gameProperties.getProperty("MyGamelet.about6");
        aboutTxt[4] = gameProperties.getProperty("MyGamelet.about4");
        aboutTxt[5] = gameProperties.getProperty("MyGamelet.about5");

        return new TextScreen(gameProperties.getProperty("MyGamelet.aboutTitle"), aboutTxt) ;
    }

    public final Screen createOptionScene()
    {
        // The options screen receives the live gameScreen, which may still be null, so a toggle
        // made there reaches a running game at once.
        OptionScreen optionScreen = new OptionScreen();
        optionScreen.initOptions(saveStore,gameProperties,gameScreen);
        return optionScreen;
    }

    public final Screen createResultScene()
    {
        // Seven display lines: a header, a separator and one row for each of the five scores.
        String topScore[] = new String[7];

        //Score records are kept from index 2 on
        String[] allScores = new String[12];

        // Reads records 4 to 8, the first five of the score records, into slots 2 to 6, so each
        // slot index matches its output line in topScore.
        for(int i=0;i<5;i++)
        {
            byte[] score = saveStore.readRecord(i+4);
            allScores[i+2] = new String(score,0,score.length);
        }

        topScore[0] = "  " + gameProperties.getProperty("MyGamelet.score") + "        " + gameProperties.getProperty("MyGamelet.date");
        topScore[1] = "---------------------";
        for(int i=0;i<5;i++)
        {
            // Each row joins the first and second bracketed fields of a score record with five
            // spaces. For a fresh record the row begins with 000000.
            topScore[i+2] = (TextUtil.getBracketed(allScores[i+2],1) + "     " + TextUtil.getBracketed(allScores[i+2],2));
        }

        return new TextScreen(gameProperties.getProperty("MyGamelet.topScore"), topScore) ;
    }

    public final Screen createGameScene()
    {
        // Record 2 holds the level as digits, for example 01 from initDatabase, which parseInt
        // turns into 1. A non-numeric value makes parseInt throw out of this method.
        byte[] levelNo = saveStore.readRecord(2);
        String levelNoStr = new String(levelNo,0,levelNo.length);
        GameController.currentLevel = (Integer.parseInt(levelNoStr));

        gameScreen = new GameScreen(currentLevel,saveStore,gameProperties);

        //Set parameter for gameScreen from the database
        byte[] musicAndSound = saveStore.readRecord(1);
        String musicAndSoundStr = new String(musicAndSound, 0, musicAndSound.length);
        // A 0 in a field means enabled: [0][0] turns on both sound and vibration, and [1][0] gives
        // sound off with vibration on.
        if(TextUtil.getBracketed(musicAndSoundStr,1).equals("0"))
            gameScreen.soundOn = true;
        else gameScreen.soundOn = false;
        if(TextUtil.getBracketed(musicAndSoundStr,2).equals("0"))
            gameScreen.vibrateOn = true;
        else gameScreen.vibrateOn = false;

        return gameScreen;
    }


    public final void onPause()
    {
        if(gameScreen !=null)
        {
                //Save the game while not win or gameover,
            if (!gameScreen.winGame && !gameScreen.gameOver)
            {
                byte[] levelState = gameScreen.saveState();
                saveStore.writeRecord(35,levelState,0,levelState.length);
            }
                //Save Score!
            gameScreen.saveScore();
        }
    }

    public final void onResume()
    {
        if(gameScreen !=null)
        {
            // Reloads whatever onPause last stored. If no pause has happened since the store was
            // built, this is the six-zero initial value.
            byte[] levelByte = saveStore.readRecord(35);
            gameScreen.loadLevel(levelByte);
        }
    }

    //Check if the record store exists
    private static boolean hasRecordStore(String s)
    {
        // recordstore stays null if the open throws, so the close in finally then fails and that
        // failure is swallowed.
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(s, false);
            return true;
        }
        catch(RecordStoreNotFoundException e)
        {
            return false;
        }
        catch(Exception e)
        {
            // Any other failure, such as a general RecordStoreException, is counted as the store
            // existing.
            return true;
        }
        finally
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception e) { }
        }
    }

    //Init the database
    //Record 1: sound and vibrate flags, 2: level, 3: version,
    //4-34: scores with dates, 35: saved game state
    private void initDatabase()
    {
        // Every reader in this class uses literal ids, so the order of these additions fixes which
        // record holds what, and inserting or reordering an addition shifts every later id. The
        // first record, [0][0], means sound and vibration on.
        String uninputCode = "[0][0]";
        byte[] uninputCodeByte = uninputCode.getBytes();
        saveStore.addRecord(uninputCodeByte, 0, uninputCodeByte.length);
        String currentLevelStr = "01";
        byte[] currentLevelStrByte = currentLevelStr.getBytes();
        saveStore.addRecord(currentLevelStrByte, 0, currentLevelStrByte.length);
        String version = "[bf][][000000000][A01.01.02.12]";
        byte[] versionByte = version.getBytes();
        saveStore.addRecord(versionByte, 0, versionByte.length);
        // The 31 identical score records take the ids right after the version record.
        for(int i = 0; i < 31; i++)
        {
            String blankStr = "[000000][2006/01/02]";
            byte[] blankStrByte = blankStr.getBytes();
            saveStore.addRecord(blankStrByte, 0, blankStrByte.length);
        }
        // This is the thirty-fifth record added, the slot that createMenu and onResume read as
        // saved game state. Six zeros there mean that no game is saved.
        String CashStr = "000000";
        byte[] CashStrByte = CashStr.getBytes();
        saveStore.addRecord(CashStrByte, 0, CashStrByte.length);

        String pNumber = "00000";
        byte[] pNumberByte = pNumber.getBytes();
        saveStore.addRecord(pNumberByte, 0, pNumberByte.length);

        // Five pairs follow, each a five-digit record and a five-field bracketed record, which
        // brings the total to 46 records.
        for(int i = 0; i< 5; i ++)
        {
            pNumber = "00000";
            pNumberByte = pNumber.getBytes();
            saveStore.addRecord(pNumberByte, 0, pNumberByte.length);
            pNumber = "[0][0][0][0][0]";
            pNumberByte = pNumber.getBytes();
            saveStore.addRecord(pNumberByte, 0, pNumberByte.length);
        }
        System.out.println("The DataBase Inited!");
    }

}
