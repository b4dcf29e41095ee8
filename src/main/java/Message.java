/**
 * One line of text for a window. The type picks how DisplayCanvas draws it: 1 plain, 2
 * highlighted, 3 information, 4 to 6 further colours, 7 pre-formatted (its first character packs
 * colour and style).
 */
public class Message {

	protected String text;
	protected int type;

	public Message(String text, int type) {
		this.text = text;
		// The type is kept as given, with no check against 1 to 7.
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public int getType() {
		return type;
	}
}
