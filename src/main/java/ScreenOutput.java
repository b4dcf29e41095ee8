/*
 * Base output window: a DisplayCanvas that collects Message lines, plus the TextBox and List
 * dialogs opened from its commands. The constructor registers the window in WLIrc.allwindows and
 * attaches the canvas commands. Each dialog uses this object as its listener, so commandAction
 * receives both canvas and dialog commands and tells them apart by the command object, the
 * Displayable or the TextBox title. Text typed in dialogs becomes IRC lines through irc.writeLine,
 * while write and writeInfo add typed, optionally timestamped lines to the canvas. Favorites live
 * in db.messages and are saved with db.save(3).
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Class to implement an screen for output.
 *
 */
public class ScreenOutput implements CommandListener {

  protected Display display;
  protected Irc irc;
  protected Database db;
  private static final String CHANGE_NICK = "Change nick";
  private static final String JOIN_CHANNEL = "Join channel";
  private static final String QUERY = "Query";
  /**
   * The one dialog currently open; join, nick and query share it and are told apart on Ok by its
   * title.
   */
  protected TextBox textbox;

  protected Command msgCommand;
  protected Command actionCommand;
  protected Command sendActionCommand;
  protected Command saveCommand;
  protected Command autoCompleteCommand;
  protected Command deleteCommand;
  protected Command sendCommand;
  protected Command cancelCommand;
  protected Command okCommand;
  protected Command colorCommand;
  protected Command boldCommand;
  protected Command underlineCommand;
  private Command disconnectCommand;
  private Command windowsCommand;

  protected DisplayCanvas canvas;
  private String name;
  /**
   * Window picker, kept so that its SELECT can be recognized in commandAction.
   */
  private List dynlist;

  /**
   * Favorites picker opened from the message box, cleared after a pick.
   */
  private List favlist;
  /**
   * Delete picker; while it is non-null, Cancel returns to the message box instead of the canvas.
   */
  private List delfavlist;

  protected Command nickCommand;
  protected Command joinCommand;
  protected Command queryCommand;

  /**
   * Constructor to create an ScreenOutput object.
   * @param display
   * @param db
   * @param irc
   * @param name Title for the window.
   * @param headerColor Color of the window header.
   */
  public ScreenOutput(Display display,Database db,Irc irc,String name, int headerColor) {

    // A Console window is registered in allwindows only when db.debug is not LITTLE_INFO. Every
    // other window is always registered.
    if ((db.debug == Database.LITTLE_INFO) && (this instanceof Console)) {
    } else {
      WLIrc.allwindows.push(this);
    }
    this.display = display;
    this.name = name;
    this.db = db;
    this.irc = irc;

    // These commands are attached later to dialogs, not to the canvas.
    autoCompleteCommand = new Command("Favorites",Command.OK,2);
    saveCommand = new Command("Save Fav",Command.OK,3);
    deleteCommand = new Command("Delete Fav",Command.OK,4);

    sendCommand = new Command("Send",Command.OK,1);
    cancelCommand = new Command("Cancel",Command.CANCEL,2);
    okCommand = new Command("Ok",Command.OK,1);

    colorCommand = new Command("Insert color char",Command.ITEM,6);
    boldCommand = new Command("Insert bold char",Command.ITEM,6);
    underlineCommand = new Command("Insert Underline char",Command.ITEM,6);

    sendActionCommand = new Command("Send",Command.OK,1);

    msgCommand = new Command("Msg",Command.OK,10);
    windowsCommand = new Command("Windows",Command.SCREEN,20);
    joinCommand = new Command("Join",Command.SCREEN,30);
    queryCommand = new Command("Query",Command.SCREEN,40);
    nickCommand = new Command("Change nick",Command.SCREEN,50);
    disconnectCommand = new Command("Disconnect",Command.SCREEN,70);

    canvas = new DisplayCanvas(name,db);

    canvas.headerColor=headerColor;
    canvas.addCommand(msgCommand);
    canvas.addCommand(windowsCommand);
    canvas.addCommand(disconnectCommand);
    canvas.addCommand(joinCommand);
    canvas.addCommand(nickCommand);
    canvas.addCommand(queryCommand);

    canvas.setCommandListener(this);
  }

  /**
   * commandListener implementation
   */

  public void commandAction(Command c,Displayable d) {
    try {
      // Both if-chains are checked for every command: this one opens dialogs and handles the
      // window picker, and the one below handles dialog commands; their branches test different
      // commands or lists.
      if (c==joinCommand) {
        textbox = new TextBox(ScreenOutput.JOIN_CHANNEL,"",30,TextField.ANY);
        textbox.setCommandListener(this);
        textbox.addCommand(okCommand);
        textbox.addCommand(cancelCommand);
        display.setCurrent(textbox);
      } else if (c==nickCommand) {
        textbox = new TextBox(ScreenOutput.CHANGE_NICK,"",30,TextField.ANY);
        textbox.setCommandListener(this);
        textbox.addCommand(okCommand);
        textbox.addCommand(cancelCommand);
        display.setCurrent(textbox);
      } else if (c==queryCommand) {
        textbox = new TextBox(ScreenOutput.QUERY,"",30,TextField.ANY);
        textbox.setCommandListener(this);
        textbox.addCommand(okCommand);
        textbox.addCommand(cancelCommand);
        display.setCurrent(textbox);
      } else if (c==disconnectCommand) {
        irc.setConnected(false);
        display.setCurrent(WLIrc.mainForm);
        WLIrc.cleanup();
      } else if (c==msgCommand) {
        addTextBox();
      } else if (c==actionCommand) {
        textbox = new TextBox("Write Action","",1000,TextField.ANY);
        textbox.setCommandListener(this);
        textbox.addCommand(sendActionCommand);
        textbox.addCommand(cancelCommand);
        display.setCurrent(textbox);
      } else if (c==windowsCommand) {
        dynlist = new List("Windows",Choice.IMPLICIT);
        Enumeration sep = WLIrc.allwindows.elements();
        while (sep.hasMoreElements()) {
          ScreenOutput scro = (ScreenOutput)sep.nextElement();
          dynlist.append(scro.getName(),null);
        }
        dynlist.setCommandListener(this);
        display.setCurrent(dynlist);
      } else if ((dynlist!=null) && (d==dynlist) && (c==List.SELECT_COMMAND)) {
        // Every window whose name equals the picked entry is shown, so with duplicate names the
        // last match ends up on screen.
        int selected  = dynlist.getSelectedIndex();
        String name = dynlist.getString(selected);
        Enumeration sepp = WLIrc.allwindows.elements();
        while (sepp.hasMoreElements()) {
          ScreenOutput scro = (ScreenOutput)sepp.nextElement();
          if (name.equals(scro.getName())) scro.show();
        }
      }

      // A favorites pick replaces the message box text and returns to the box.
      if ((favlist!=null)&&(d==favlist)&&(c==List.SELECT_COMMAND)) {
        int selected  = favlist.getSelectedIndex();
        String select = favlist.getString(selected);
        textbox.setString(select);
        display.setCurrent(textbox);
        favlist = null;
      } else if (c==autoCompleteCommand) {
        System.err.println("OK "+db.messages.size());
        String where = textbox.getString();

        favlist = new List("Favorites",Choice.IMPLICIT);
        for (int t=0;t<db.messages.size();t++) {
          String value = db.messages.elementAt(t).toString();
          if (WLIrc.hasNoValue(where) || value.startsWith(where)) {
            favlist.append(value,null);
          }
        }
        if (favlist.size()==1) {
          textbox.setString(favlist.getString(0));
        } else if (favlist.size()>1) {
          favlist.setCommandListener(this);
          display.setCurrent(favlist);
        } else { // favlist.size()==0

          // offer everything
          for (int t=0;t<db.messages.size();t++) {
            String value = db.messages.elementAt(t).toString();
            favlist.append(value,null);
          }
          if (favlist.size()>0) {
            favlist.setCommandListener(this);
            display.setCurrent(favlist);
          } else {
            display.setCurrent(new Alert("No favorites exists"));
          }
        }
      } else if (c==saveCommand) {
        saveData();
      } else if (c==deleteCommand) {
        deleteData();
      } else if (c==sendCommand) {
        sendData();
      } else if (c==cancelCommand) {
        // Cancel from the delete picker returns to the message box; from any other dialog it
        // returns to this window's canvas and drops the dialog.
        if (delfavlist!=null) {
          display.setCurrent(textbox);
          delfavlist = null;
        } else {
          show();
          textbox = null;
        }
      } else if (c==sendActionCommand) {
        String s = textbox.getString();
        show();
        textbox = null;
        // The text is wrapped in char 1 on both sides as a CTCP ACTION and echoed locally as
        // highlighted.
        irc.writeLine("PRIVMSG "+getName()+" :"+(char)1+"ACTION "+s+(char)1);
        write("* "+db.nick+" "+s,true);

      } else if (c==okCommand) {
        if (textbox.getTitle().equals(ScreenOutput.JOIN_CHANNEL)) {
          String channel = textbox.getString();
          // A name without a leading # gets one, so 'java' becomes '#java'.
          if (!channel.startsWith("#")) channel = "#"+channel;
          show();
          irc.writeLine("JOIN "+channel);

          textbox = null;

        } else if (textbox.getTitle().equals(ScreenOutput.CHANGE_NICK)) {
          String nick = textbox.getString();
          irc.writeLine("NICK "+nick);
          // The requested nick is kept in changenick; the window switches back without a server
          // reply.
          changenick = nick;
          show();
          textbox = null;
        } else {
          // Any other title is the Query dialog, which asks WLIrc.getPrivate for a private window
          // with the typed name.
          WLIrc.getPrivate(textbox.getString(),this.display,this.db,this.irc);
          textbox = null;
        }
      } else if (c==colorCommand) {
        // These append IRC formatting control characters: 3 for color, 31 for underline and 2 for
        // bold.
        textbox.setString(textbox.getString()+WLIrc.toString((char)3));
      } else if (c==underlineCommand) {
        textbox.setString(textbox.getString()+WLIrc.toString((char)31));
      } else if (c==boldCommand) {
        textbox.setString(textbox.getString()+WLIrc.toString((char)2));
      } else if (delfavlist!=null && delfavlist.isShown()) {
        if (c==List.SELECT_COMMAND) {
          db.messages.removeElementAt(delfavlist.getSelectedIndex());
          db.save(3);
          display.setCurrent(new Alert("Deleted","Deleted",null,AlertType.INFO),textbox);
          delfavlist = null;
        }
      }
    } catch (IOException ioe) {
      WLIrc.writeError(ioe,this.display,WLIrc.mainForm);
    }
  }

  /**
   * Nick last requested through the Change nick dialog; null until one is requested.
   */
  protected String changenick = null;

  /**
   * Writes a line of text to the screen.
   * @param message message string to write
   * @param highlight if this is set true, it causes an highlighting of the text
   */
  public void write(String message, boolean highlight) {
    // Highlighted lines get message type 2 and plain lines type 1; writeInfo uses type 3.
    write(new Message(message,(highlight==true?2:1)));
  }

  /**
   * Writes a message to the screen
   * @param message
   */

  public void write(Message message) {
    // windowstatus is 0 for the visible window; hidden windows get 1 for type 1 or 2 messages and
    // 3 for any other type.
    if (this.getDisplayable().isShown()==true) { 
      canvas.windowstatus = 0;
    } else if (message.getType()==1 || message.getType()==2) {
      canvas.windowstatus = 1;
    } else {
      canvas.windowstatus = 3;
    }

    if (db.gui_timestamp) {
      // get timestamp
      Calendar calendar = Calendar.getInstance();
      String sztime = WLIrc.addPrezedingZero(calendar.get(Calendar.HOUR_OF_DAY))+":"
          +WLIrc.addPrezedingZero(calendar.get(Calendar.MINUTE))+":"
          +WLIrc.addPrezedingZero(calendar.get(Calendar.SECOND));
      // The timestamp is written into message.text itself, so the Message passed in is changed.
      message.text = "["+sztime+"] "+message.text;
    }

    canvas.addText(message);
    Displayable d = display.getCurrent();
    // The current screen is repainted only if it is a DisplayCanvas, which may belong to another
    // window.
    if (d instanceof DisplayCanvas)
      ((DisplayCanvas)d).repaint();
  }

  /**
   * Writes some information text to this window.
   * @param line
   */
  public void writeInfo(String line) {
    line = "*** "+line;
    write(new Message(line,3));
  }

  public Displayable getDisplayable() {
    return canvas;
  }

  public String getName() {
    return name;
  }

  public void show() {
    display.setCurrent(canvas);
  }

  public void close() {
    // After removal, the last window still registered takes the screen, or the console canvas does
    // when none remain.
    WLIrc.allwindows.removeElement(this);
    if (WLIrc.allwindows.size()>0) {
      ScreenOutput tp = (ScreenOutput)WLIrc.allwindows.lastElement();
      display.setCurrent(tp.canvas);
    } else {
      display.setCurrent(WLIrc.getConsole().canvas);
    }
  }

  /**
   * clears the window
   */
  public void clear() {
    // Only the canvas line buffer is emptied; no repaint is requested here.
    canvas.lines.removeAllElements();
  }

  /**
   * Opens a textbox to send a message to the server.
   * This textbox has an autocomplete favorites option.
   */

  protected void addTextBox() {
    // Send from this box goes to sendData, and the three formatting commands append control
    // characters to its text.
    textbox = new TextBox("Write text","",1000,TextField.ANY);
    textbox.setCommandListener(this);
    textbox.addCommand(autoCompleteCommand);
    textbox.addCommand(saveCommand);
    textbox.addCommand(deleteCommand);
    textbox.addCommand(sendCommand);
    textbox.addCommand(cancelCommand);

    textbox.addCommand(colorCommand);
    textbox.addCommand(boldCommand);
    textbox.addCommand(underlineCommand);
    display.setCurrent(textbox);
  }

  /**
   * Sends the data from the textbox
   * @throws IOException
   */
  protected void sendData() throws IOException {
    String s = textbox.getString();
    show();
    textbox = null;
    // Empty input sends nothing.
    if (s==null || s.length()==0) {
    } else if (s.charAt(0)=='/') {
      // Example: '/msg nickA hi there' splits into four words and sends 'PRIVMSG nickA :hi there '
      // with a trailing space, while '/msg' alone has one word and sends nothing.
      if (s.toUpperCase().startsWith("/MSG")) {
        String szarr[] = WLIrc.splitString(s," ");
        if (szarr.length>1) {
          String msg = "";
          for (int t=2;t<szarr.length;t++)
            msg+=szarr[t]+" ";
          irc.writeLine("PRIVMSG "+szarr[1]+" :"+msg);
          write(new Message("Message to "+szarr[1]+": "+msg,3));
        }
      } else if (s.toUpperCase().startsWith("/ME")) {
        // The three characters of '/me' are cut off, and the rest is trimmed to form the action
        // text.
        String action = s.substring(3).trim();
        irc.writeLine("PRIVMSG "+getName()+" :"+(char)1+"ACTION "+action+(char)1);
        write("* "+db.nick+" "+action,true);
      } else if (s.toUpperCase().startsWith("/CLEAR")) {
        clear();
        write(new Message("window cleared!",3));
      } else {
        // Any other slash command is sent with only the slash removed, so '/whois nickA' becomes
        // 'whois nickA'.
        irc.writeLine(s.substring(1));
        write(new Message("RAW MESSAGE: "+s,3));
      }
    } else {
      // Plain text goes to this window's name as the target and is echoed with the user's nick.
      irc.writeLine("PRIVMSG "+getName()+" :"+s);
      write(db.nick+"> "+s,false);
    }
  }

  /**
   * Stores the data from the textbox to the internal memory (to database)
   */

  protected void saveData() {
    String s = textbox.getString();
    // The text is stored as given, duplicates included, and the alert then returns to the message
    // box.
    db.messages.addElement(s);
    db.save(3);
    display.setCurrent(new Alert("Saved","Saved",null,AlertType.INFO));
  }

  protected void deleteData() {
    // Favorites are listed in stored order, so the selected index matches the db.messages index
    // removed in commandAction.
    delfavlist = new List("Delete favorites",Choice.IMPLICIT);
    for (int t=0;t<db.messages.size();t++) {
      String elem = db.messages.elementAt(t).toString();
      delfavlist.append(elem,null);
    }
    delfavlist.addCommand(cancelCommand);

    delfavlist.setCommandListener(this);
    display.setCurrent(delfavlist);
  }
}
