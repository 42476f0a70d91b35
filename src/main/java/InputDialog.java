/*
 * Shows a text-entry form over the game canvas and writes the accepted text back into
 * RankingScreen's static name or phone field. show builds the form and switches the display to it.
 * commandAction reads the field on OK and ignores it on Back. In both cases it returns the display
 * to the canvas held by GameMidlet and drops its references to the form and commands.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputDialog implements CommandListener {

    public boolean nameMode;
    public TextField field;
    public Form form;
    public Command okCommand;
    public Command backCommand;

    public InputDialog() {
    }

    /**
     * Builds a new form on each call. Name mode uses a 10-char ANY field; otherwise a 15-char
     * PHONENUMBER field. Both start from the current RankingScreen value.
     */
    public final void show(boolean isNameMode) {

        // nameMode is kept so commandAction knows which RankingScreen field to update.
        nameMode = isNameMode;

        if (nameMode) {
            form = new Form("\u8BF7\u8F93\u5165\u59D3\u540D");
            field = new TextField("\u59D3\u540D", RankingScreen.nameInput, 10, TextField.ANY);
        } else {
            form = new Form("\u8BF7\u8F93\u5165\u624B\u673A\u53F7\u7801");
            field = new TextField("\u624B\u673A\u53F7", RankingScreen.phoneInput, 15, TextField.PHONENUMBER);
        }
        form.append(field);

        // Priorities 0 and 1 order the two commands.
        okCommand = new Command("\u786E\u5B9A", Command.OK, 0);
        backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);

        form.addCommand(okCommand);
        form.addCommand(backCommand);

        form.setCommandListener(this);
        // Relies on GameMidlet.instance having been set by the MIDlet constructor.
        Display.getDisplay(GameMidlet.instance).setCurrent(form);

    }

    public final void commandAction(Command c, Displayable d) {
        // Commands are matched against the ones created by the latest show call.
        if (c.equals(okCommand)) {
            if (nameMode) {
                RankingScreen.nameInput = field.getString();
            } else {
                RankingScreen.phoneInput = field.getString();
            }
            Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.game);
            // The references are cleared on both paths, so neither branch matches again until show
            // builds a new form.
            field = null;
            okCommand = null;
            backCommand = null;
            form = null;
        } else if (c.equals(backCommand)) {

            Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.game);
            field = null;
            okCommand = null;
            backCommand = null;
            form = null;
        }
    }
}
