import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one Game canvas, shows it full screen and runs its thread.
 */
public final class SimpleMidlet extends MIDlet {
    /**
     * The application property "locale-tag", or null when the descriptor has none.
     */
    static String localeTag = null;
    static boolean soundsLoaded = false;
    static int soundCount = 15;
    // one resource in the sound folder per sound id; track 5 is the menu music
    static String[] soundNames = {"sound_0.wav", "sound_1.wav", "sound_2.wav", "sound_3.wav", "sound_4.wav",
            "music_menu.wav", "sound_6.wav", "sound_7.wav", "sound_8.wav", "sound_9.wav", "sound_10.wav",
            "sound_11.wav", "sound_12.wav", "sound_13.wav", "sound_14.wav"};
    private Thread thread = null;

    protected final void startApp() {
        if (thread == null) {
            localeTag = getAppProperty("locale-tag");
            Game.midlet = this;
            Game game = new Game();
            Display.getDisplay(this).setCurrent(game);
            thread = new Thread(game);
            thread.start();
        }
    }

    protected final void pauseApp() {
    }

    // saves and ends the MIDlet
    protected final void destroyApp(boolean unconditional) {
        Game.saveSettings();
        Game.saveProgress(true);
        Game.stopAudio();
        if (Game.canvas != null) {
            Game.canvas.stop();
        }
        notifyDestroyed();
    }
}
