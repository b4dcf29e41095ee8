import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DisplayCanvas extends Canvas {

	private Database db;
	protected int windowstatus;
	private int viewWidth;
	private int viewHeight;
	private int left;
	private int top;
	protected Vector lines;
	protected int position;
	protected int headerColor;
	protected String header;
	private Font baseFont;

	private int OFFSETLEFT = 2;

	public DisplayCanvas(String header, Database db) {
		this.header = header;
		this.db = db;
		left = 0;
		top = 15;
		viewHeight = getHeight() - 3;
		viewWidth = getWidth() - 5;
		baseFont = db.getFont();
		lines = new Vector();
		position = 0;
		windowstatus = 0;
	}

	public void paint(Graphics g) {
		synchronized (this) {
			windowstatus = 0;
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(headerColor);
			g.fillRect(0, 0, getWidth(), 15);
			// Draw topbar
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.setColor(0);
			g.drawString(this.header, 0, 0, Graphics.TOP | Graphics.LEFT);
			draw(g);
			g.setFont(this.baseFont);
			g.setColor(0);
			int maxlines = getMaxlinesScreen();
			if (this.lines.size() > maxlines) {
				int top = 15;
				int width = 3;
				int height = 15;
				int scrollRange = viewHeight - top - height;
				int pos = this.position * scrollRange / (this.lines.size() - maxlines) + height;
				int vpos = getWidth() - width;
				g.setColor(200, 200, 200);
				g.fillRect(getWidth() - width, top, 2, viewHeight - top);
				g.setColor(0, 0, 0);
				g.fillRect(vpos, pos, 2, height);
			}
            Stack allwindows = WLIrc.allwindows;
			for (int i = allwindows.size() - 1; i >= 0; i--) {
				ScreenOutput cp = (ScreenOutput) allwindows
						.elementAt(i);
				if (db.debug == Database.LITTLE_INFO && cp instanceof Console) {
					continue;
				}
				if (cp.getDisplayable() != null && cp.getDisplayable().equals(this)) {
					g.setColor(255, 255, 255);
				} else if (cp.canvas.windowstatus == 1) {
					g.setColor(255, 0, 0);
				} else if (cp.canvas.windowstatus != 0) {
					g.setColor(0, 0, 255);
				} else {
					g.setColor(0, 0, 0);
				}

				g.fillRect(getWidth() - 10 - (i * 5), 2, 3, 3);
			}
		}
	}

	public void setFont(Font font) {
		this.baseFont = font;
	}

	public synchronized void addText(Message m) {
		if (m == null || m.getText() == null) {
			return;
		}

		int size = this.lines.size();
		addTextTextArea(m);

		if (this.position + getMaxlinesScreen() >= size) {
			this.position = this.lines.size() - getMaxlinesScreen();
		}

		if (this.position < 0) {
			this.position = 0;
		}
	}

	public void draw(Graphics g) {
		int maxLines = getMaxlinesScreen();
		int color = -1;
		for (int i = this.position; i < this.position + maxLines; i++) {
			int h = i - this.position;
			if (i >= this.lines.size()) {
				break;
			}

			String[] strb = (String[]) this.lines
					.elementAt(i);
			int leftpos = OFFSETLEFT;
			for (int j = 0; j < strb.length; j++) {
				char c = strb[j].charAt(0);
				if ((color >> 1) != (c >> 1)) {
					color = c;
					int stil = (c & 0xF) >> 1;

					g.setColor(getColor(c >> 8));
					g.setFont(Font.getFont(this.baseFont.getFace(), stil,this.baseFont.getSize()));
				}
				int fontcolor = (color & 0xFF) >> 4;
				if (fontcolor > 0) {
					int c2 = g.getColor();
					g.setColor(this.getColor(fontcolor));
					g.fillRect(leftpos, getHeightoffset() + h* this.baseFont.getHeight(),this.baseFont.stringWidth(strb[j].substring(1)),this.baseFont.getHeight());
					g.setColor(c2);
				}
				g.drawString(strb[j].substring(1), leftpos, getHeightoffset()+ h * this.baseFont.getHeight(), Graphics.TOP | Graphics.LEFT);
				leftpos = leftpos + g.getFont().stringWidth(strb[j].substring(1));
			}
		}
	}

	protected void keyPressed(int i) {
		int size = this.lines.size();
		if (i == this.getKeyCode(Canvas.UP) || i == -1) {
			if (this.position > 0) {
				this.position -= 1;
				repaint();
			}

		} else if (i == this.getKeyCode(Canvas.DOWN) || i == -2) {
			if (this.position + getMaxlinesScreen() < size) {
				this.position += 1;
				repaint();
			}
		} else if (i == '3') {
			if (this.position > 0) {
				int s = getMaxlinesScreen();
				if (this.position - s < 0) {
					this.position = 0;
				} else {
					this.position -= s;
				}
				repaint();
			}
		} else if (i == '9') {
			if (this.position + getMaxlinesScreen() < size) {
				int s = this.getMaxlinesScreen();
				if (this.position + s > size - s) {
					this.position = size - s;
				} else {
					this.position += s;
				}
				repaint();
			}
		} else if (i == '1') {
			this.position = 0;
			repaint();
		} else if (i == '7') {
			this.position = size - this.getMaxlinesScreen();
			if (this.position < 0) {
				this.position = 0;
			}
			repaint();
		} else if (i == this.getKeyCode(Canvas.LEFT) || i == -3) {
            Enumeration f = WLIrc.allwindows.elements();
			while (f.hasMoreElements()) {
				if (((ScreenOutput) f.nextElement()).getDisplayable().isShown()) {
					if (f.hasMoreElements()) {
						((ScreenOutput) f.nextElement()).show();
					} else {
						((ScreenOutput) WLIrc.allwindows
								.firstElement()).show();
					}
					continue;
				}
			}

		} else if (i == this.getKeyCode(Canvas.RIGHT) || i == -4) {
			for (int k = 0; k < WLIrc.allwindows.size(); k++) {
				if (((ScreenOutput) WLIrc.allwindows.elementAt(k))
						.getDisplayable().isShown()) {
					if (k == 0) {
						((ScreenOutput) WLIrc.allwindows.lastElement()).show();
					} else {
						((ScreenOutput) WLIrc.allwindows.elementAt(k - 1))
								.show();
					}

				}
			}
		} else if (i == '*') {
			for (int k = 0; k < WLIrc.allwindows.size(); k++) {
				ScreenOutput sc = ((ScreenOutput) WLIrc.allwindows.elementAt(k));
				if (sc.getDisplayable().isShown()) {
					sc.addTextBox();
				}
			}
		}
	}

	public int getMaxlinesScreen() {
		return this.viewHeight / (this.baseFont.getHeight()) - 1;
	}

	private int getWidthOffset() {
		return 3;
	}

	private int getHeightoffset() {
		return 15;
	}

	public void addTextTextArea(Message m) {
		int breakLength = 0;
		int width = 0;
		int height = 0;
		int padding = 0;
		int breakPoint = 0;
		boolean breaked = false;

		int st;
		int color;
		int maxWidth = viewWidth;
		char[] text = m.text.toCharArray();
		maxWidth = maxWidth - getWidthOffset() - OFFSETLEFT;

		String[] lastText = new String[1];
		st = baseFont.getStyle();

		int bold = 0;
		int reverse = 0;
		int savedColor = 0;
		int underline = 0;
		StringBuffer buf = new StringBuffer();
		if (m.type != 7) {
			color = getSolColor(m);
			savedColor = color;

			buf.append((char) ((color << 4) + (st << 1) + 1));
		} else {
			color = (text[0] >> 4);
			savedColor = color;

			buf.append(text[0]);
			text = m.text.substring(1).toCharArray();
		}

		Font f = Font.getFont(this.baseFont.getFace(), Font.STYLE_BOLD | baseFont.getStyle(), this.baseFont.getSize());

		for (int i = 0; i < text.length; i++) {
			boolean last = false;
			if (i == text.length - 1) {
				last = true;
			}
			// Control characters close the current segment so the next one gets its own style
			boolean newLine = true;
			char c = text[i];
			switch (c) {
			case '\u0002': // bold
				if (baseFont.isBold() == false) {
					if (bold != 0) {
						st -= Font.STYLE_BOLD;
					} else {
						st |= Font.STYLE_BOLD;
					}
					bold = bold == 0 ? 1 : 0;
				}
				padding++;
				break;
			case '\u0003':
			case '\u0004': // color codes
				int[] ret = getColorCodeString(new String(text, i, text.length - i));
				color = ret[0];
				padding += ret[1];
				// We dont want to process the color codes above...
				i = i + padding;
				// Digits that end the text end the line here too.
				last = i == text.length - 1;
				break;
			case '\n': // style and color packed in the next character
				char packed = text[i + 1];
				st = (packed & 0xF) >> 1;
				color = packed >> 4;
				padding += 2;
				break;
			case '\u0011': // reset to plain
				st = baseFont.getStyle();
				bold = underline = 0;
				color = 16;
				padding++;
				break;
			case '\u0016': // reverse
				if (reverse != 0) {
					color = savedColor;
				} else {
					savedColor = color;
					color = 1;
				}
				reverse = reverse == 0 ? 1 : 0;
				padding++;
				break;
			case '\u001f': // underline
				if (baseFont.isUnderlined() == false) {
					if (underline != 0) {
						st -= Font.STYLE_UNDERLINED;
					} else {
						st |= Font.STYLE_UNDERLINED;
					}
					underline = underline == 0 ? 1 : 0;
				}
				padding++;
				break;
			case ' ':
				breakPoint = i;
				breakLength = buf.length() + 1;
			default:
				if (st != f.getStyle()) {
					f = Font.getFont(this.baseFont.getFace(), st, this.baseFont
							.getSize());
				}
				width = width + f.charWidth(c);
				buf.append(c);
				newLine = false;
				if (!last && width + this.baseFont.charWidth(text[i + 1]) > maxWidth) {
					breaked = true;
					newLine = true;
				}
				break;
			}
			if (last) {
				breaked = true;
				newLine = true;
				breakPoint = 0;
			}
			if (newLine == true) {

				char styleChar = (char) ((color << 4) + (st << 1));
				if (breaked == true && breakPoint > 0) {
					styleChar = (char) ((buf.charAt(0) >> 1) << 1);
					i = breakPoint + padding;
					buf.delete(breakLength, buf.length());

				}
				if (lastText.length == height) {
					String[] temp = lastText;
					lastText = new String[lastText.length + 10];
					System.arraycopy(temp, 0, lastText, 0, height);
				}
				lastText[height] = buf.toString();

				buf = new StringBuffer();
				buf.append(styleChar);
				padding = 0;

				height++;
				breakPoint = 0;
			}
			if (breaked == true) {
				if (lastText.length > height) {
					String[] temp = lastText;
					lastText = new String[height];
					System.arraycopy(temp, 0, lastText, 0, height);
				}
				if (!last) {
					if (text[i + 1] == ' ') {
						lastText[lastText.length - 1] = lastText[lastText.length - 1]
								+ " ";
					}

				}
				this.addElement(lastText);

				if (!last) {
					if (text[i + 1] == ' ') {
						i++;
					}
					lastText = new String[1];
					height = 0;
					width = 0;
					breaked = false;
				}
			}
		}

	}

	private void addElement(String[] arr) {
		if (this.lines.size() >= this.db.maxLinesInWindow) {
			lines.removeElementAt(0);
		}
		lines.addElement(arr);
	}

	private int getSolColor(Message m) {

		int type = m.getType();
		int color = 1;
		switch (type) {

		case 2:
			color = 13;
			break;
		case 3:
			color = 3;
			break;
		case 4:
			color = 2;
			break;
		case 5:
			color = 5;
			break;
		case 6:
			color = 4;
			break;

		}
		return color << 4;
	}

	private int getColor(int which) {
		switch (which) {

		case 0:
			return 0xFFFFFF;
		case 1:
			return 0x000000;
		case 2:
			return 0x00007F;
		case 3:
			return 0x007300;
		case 4:
			return 0xFF0000;
		case 5:
			return 0x7F0000;
		case 6:
			return 0x9C009C;
		case 7:
			return 0xFC7F00;
		case 8:
			return 0xFFFF00;
		case 9:
			return 0x00FC00;
		case 10:
			return 0x009393;
		case 11:
			return 0x00FFFF;
		case 12:
			return 0x0000FC;
		case 13:
			return 0xFF00FF;
		case 14:
			return 0x7F7F7F;
		case 15:
			return 0xD2D2D2;

		}
		return which;
	}

	private int[] getColorCodeString(String s) {
		int[] ret = new int[2];
		int fg = 1;
		int bg = 0;
		boolean hasBackground = false;
		int count = 0;
		char c;
		StringBuffer buff;
		char[] arr;
		arr = s.toCharArray();
		buff = new StringBuffer();

		for (int i = 1; i < arr.length; i++) {
			c = arr[i];
			if (c == ',' && buff.length() > 0) {
				fg = Integer.parseInt(buff.toString());
				count = buff.length() + 1;
				buff = new StringBuffer();
				hasBackground = true;
			} else {
				if (Character.isDigit(c) && buff.length() < 2) {
					buff.append(c);
				} else {
					break;
				}
			}
		}
		if (buff.length() > 0) {
			int i = Integer.parseInt(buff.toString());
			if (hasBackground) {
				bg = i;
			} else {
				fg = i;
			}
		}
		ret[0] = (fg << 4) + bg;
		ret[1] = count + buff.length();
		return ret;

	}

}
