/*
 * Chat window for one private conversation, named after the other user. The constructor adds
 * Action, Whois, a notify-list toggle and Close to the inherited canvas. commandAction first lets
 * ScreenOutput handle the shared commands and then handles these. close removes the window from
 * the WLIrc private-window table before the generic window close.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * This is the window class for private chat messages.
 */
public class Private extends ScreenOutput {

  private Command closeCommand;
  private Command whoisCommand;
  private Command friendsCommand;
  private static String ADD_FRIEND = "Add to notifylist";
  private static String REMOVE_FRIEND = "Remove from notifylist";

  public Private(Display display,Database db,Irc irc,String target) {
    super(display,db,irc,target, 0xFFC8C8);

    Displayable localDisplayable = getDisplayable();

    actionCommand = new Command("Action",Command.OK,11);
    localDisplayable.addCommand(actionCommand);

    whoisCommand = new Command("Whois",Command.SCREEN,12);
    localDisplayable.addCommand(whoisCommand);

    // The label shows whether the name is already in the friends list when the window opens, and
    // the click handler picks add or remove by comparing this label.
    String fr = ADD_FRIEND;
    if (WLIrc.exists(db.getFriends(),getName())) fr = REMOVE_FRIEND;
    friendsCommand = new Command(fr,Command.SCREEN,15);
    localDisplayable.addCommand(friendsCommand);

    closeCommand = new Command("Close",Command.SCREEN,100);
    localDisplayable.addCommand(closeCommand);

  }

  public void write(String from, String line,boolean ignore) {
    // Each line is shown as the sender, then '> ', then the text.
    super.write(from+"> "+line,ignore);
  }

  public void commandAction(Command c,Displayable d) {

    try {
      // Runs first, so the shared commands, including Action, also work in this window.
      super.commandAction(c,d);
      if (c==closeCommand) {
        close();
      } else if (c==whoisCommand) {
        irc.writeLine("WHOIS "+WLIrc.trimName(getName()));
      } else if (c==friendsCommand) {
        if (c.getLabel().equals(ADD_FRIEND)) {
          // A comma separator is added only when a friends list already exists.
          if (db.getFriends()!=null) db.friends+=",";
          db.friends+=getName();
        } else {
          // Removal rebuilds the list without any entry that matches the name case-insensitively;
          // entries x,Y,z with the name y give x,z.
          String[] cc = db.getFriends();
          String sz="";
          for (int t=0;t<cc.length;t++) {
            if (!cc[t].toUpperCase().equals(getName().toUpperCase())) {
              if (sz.length()>0) sz+=",";
              sz+=cc[t];
            }
          }
          db.friends = sz;
        }
        db.save(2);
      }
    } catch (IOException ioe) {
      WLIrc.writeError(ioe,display,WLIrc.mainForm);
    }
  }

  public void close() {
    // The table is keyed by the upper-cased name, so the key is built the same way here.
    WLIrc.getPrivates().remove(getName().toUpperCase());
    super.close();
  }
}
