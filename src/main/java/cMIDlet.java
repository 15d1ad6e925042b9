import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public static  cMIDlet midlet;
    private Resources game;

    public void startApp() {
        midlet = this;
        // The game is created on the first start only; a later start after pauseApp goes on with it.
        if(game == null) {
            game = new Resources();
            Display.getDisplay(this).setCurrent(game);
            Display.getDisplay(this).callSerially(game);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Saved before notifyDestroyed, as the MIDlet may not run again once it is destroyed.
        game.saveOnExit();
        notifyDestroyed();
    }
}
