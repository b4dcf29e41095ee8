/*
 * Status window: text typed into its box is sent unchanged to the server as a raw line and echoed
 * locally, and in LITTLE_INFO mode only messages of type 3 are displayed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Class which represents the status window.
 *
 */ 
public class Console extends ScreenOutput {

    private static String CONSOLE_NAME = "Status";

    public Console(Display display, Database db, Irc irc) {
        super(display, db, irc, CONSOLE_NAME, 0xc477d2);
    }

	protected void addTextBox() {
        // Raw input box of up to 1000 characters, using the inherited send and cancel commands.
        textbox = new TextBox("Write raw text", "", 1000, TextField.ANY);
        textbox.setCommandListener(this);
        textbox.addCommand(sendCommand);
        textbox.addCommand(cancelCommand);
        display.setCurrent(textbox);
	}

	
	public void commandAction(Command c, Displayable dsp) {
		super.commandAction(c, dsp);
	}

	protected void sendData() throws IOException {
    		String tmp = textbox.getString();
    		irc.writeLine(tmp);
    		write(tmp, false);
            show();
            // Cleared after sending so the next compose builds a new box.
            textbox = null;
	}

	public void write(Message message) {
		// With debug at LITTLE_INFO only type 3 messages pass; any other debug value lets every
		// message through.
		if(db.debug != Database.LITTLE_INFO || message.getType() == 3)
			super.write(message);
	}
}
