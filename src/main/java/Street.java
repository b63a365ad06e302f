/*
 * A MIDlet that holds the state shared by the canvases (car and language lists, selected car,
 * settings flags) and switches between screens. Most show methods cancel the static timer, create
 * a new Timer and schedule repaints of the new canvas every 40 ms. resumeGame uses 10 ms and
 * showGameScreen touches no timer. startApp hands off to VSERV_BCI_CLASS_000. getInstance returns
 * null until VSERV_BCI_orgApp_Start_000 has run.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Street extends MIDlet {


    static Street instance;
    static SplashCanvas splashScreen;
    static MenuCanvas2 menuScreen;
    static RaceCanvas gameScreen;
    static MenuCanvas selectScreen;
    static CarViewCanvas carViewScreen;
    public VolumeControl volumeControl;
    public Player player;
    boolean none;
    public boolean soundEnabled;


public static Street getInstance() {
        return instance;
    }

    /**
     * The end screen is shown whether or not the platform request succeeds.
     */
    public final void openUrl(String str) {
        try {
            platformRequest(str);
        } catch (ConnectionNotFoundException e) {
            System.out.println("ZHOPA");
        }
        
        showEndScreen();
    }

    public final void showCarView() {
        // A cancelled Timer cannot schedule again, so a new one is created after stopping the old
        // screen's repaint task.
        timer.cancel();
        timer = new Timer();
        gameScreen = null;
        selectScreen = null;
        carViewScreen = new CarViewCanvas();
        Display.getDisplay(this).setCurrent(carViewScreen);
        timer.schedule(new TimerTask() {
            public final void run() {
                carViewScreen.repaint();
            }
        }, 0, 40);
    }

    static Timer timer = new Timer();

    public final void showSelectScreen() {
        timer.cancel();
        timer = new Timer();
        gameScreen = null;
        carViewScreen = null;
        selectScreen = new MenuCanvas();
        Display.getDisplay(this).setCurrent(selectScreen);
        timer.schedule(new TimerTask() {
            public final void run() {
                selectScreen.repaint();
            }
        }, 0, 40);
        loadProgress = 0;
    }

    public final void showMenuScreen() {
        timer.cancel();
        carViewScreen = null;
        selectScreen = null;
        menuScreen = new MenuCanvas2();
        Display.getDisplay(this).setCurrent(menuScreen);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public final void run() {
                menuScreen.repaint();
            }
        }, 0, 40);
    }

    /**
     * Only replaces the race canvas and sets gameRunning. The display and the timer are left
     * unchanged.
     */
    public final void showGameScreen() {
        selectScreen = null;
        carViewScreen = null;

        gameScreen = null;
        gameScreen = new RaceCanvas();
        gameRunning = true;
    }

    public final void stopMusic() {
        try {
            player.stop();
            player.deallocate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs player to have been created by loadMenuMusic. A loop count of -1 repeats indefinitely,
     * and the level comes from volume, which defaults to 60.
     */
    public final void startMusic() {
        try {
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void loadMenuMusic() {
        try {
            InputStream is = getClass().getResourceAsStream("/res/menu.mid");
            player = Manager.createPlayer(is, "audio/midi");
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    final void loadIngameMusic() {
        try {
            InputStream is = getClass().getResourceAsStream("/res/ingame.mid");
            Manager.createPlayer(is, "audio/midi");
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    public final void showSplashScreen() {
        splashScreen = new SplashCanvas();
        Display.getDisplay(this).setCurrent(splashScreen);
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public final void run() {
                splashScreen.repaint();
            }
        }, 0, 40);
    }

    /**
     * The game canvas is repainted every 10 ms, four times as often as the other screens.
     */
    public final void resumeGame() {
        timer.cancel();
        timer = new Timer();
        gameRunning = false;
        menuScreen = null;
        Display.getDisplay(this).setCurrent(gameScreen);
        timer.schedule(new TimerTask() {
            public final void run() {
                gameScreen.repaint();
            }
        }, 0, 10);
        loadProgress = 0;
        if (musicEnabled) {
            getInstance().stopMusic();
        }
    }

    public final void pauseApp() {
        
    }
    String[] carNames;
    String[] languageCodes;
    int languageIndex;
    String[] carImageNames;
    int selectedCar;
    int loadProgress;
    int trackToLoad;
    int volume;
    int vibrationMode;
    boolean debugMode;
    boolean gameRunning;
    boolean menuActive;
    boolean vibrationEnabled;
    boolean showHelp;
    boolean pendingUpdate;
    boolean musicEnabled;
    boolean checkedUpdate;
    boolean wasPaused;
    boolean languagePrompt;
    boolean raceMode;
    boolean levelMode;
    boolean arcadeMode;
    boolean firstRunFlag;
    boolean returnFlag;
    boolean soundTest;
    boolean startInLanguage;
    boolean startLevel;

    /**
     * Sets defaults, then takes languageIndex and trackToLoad from saved settings 0 and 8,
     * replacing the defaults set above.
     */
    public void VSERV_BCI_orgApp_Start_000() {
        none = false;
        soundEnabled = true;
        carNames = new String[]{"mits", "sub", "nissan350", "nissan", "lamb"};
        languageCodes = new String[]{"eng", "rus", "cz", "grm", "esp", "pl"};
        languageIndex = 1;
        carImageNames = new String[]{"Evolution", "subaru", "350Z", "Nissan", "Gallardo"};
        trackToLoad = 1;
        volume = 60;
        vibrationMode = 0;
        debugMode = false;
        vibrationEnabled = true;
        instance = this;
        languagePrompt = true;
        languageIndex = SaveManager.getInstance().settings[0];
        trackToLoad = SaveManager.getInstance().settings[8];
    }

    /**
     * Shows the splash first, then creates the music players.
     */
    public final void VSERV_BCI_orgApp_Start_001() {

        showSplashScreen();
        loadMenuMusic();
        loadIngameMusic();

    }



    protected void startApp() 
    {

        new VSERV_BCI_CLASS_000(this).showAtStart();
    }

    /**
     * The player is closed only if loadMenuMusic created one.
     */
    public final void destroyApp(boolean unconditional) {
        timer.cancel();
        if (player != null) {
            player.close();
        }
    }




    // Creates the shared save manager instance
    static
{
    // Runs once when the class loads, before VSERV_BCI_orgApp_Start_000 reads the settings.
    new SaveManager();
}

    /**
     * Drops the game canvas and requests garbage collection before the end screen is shown.
     */
    public static void showEndScreen() {
        gameScreen = null;
        System.gc();
  
    new VSERV_BCI_CLASS_000(instance).showAtEnd();

    }

}
