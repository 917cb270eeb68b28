/*
 * Static helpers shared by the game. Images load lazily into a cache keyed by number, and frames
 * are drawn by clipping to one region of such an image using the GameData tables; every clip array
 * holds corners {x1, y1, x2, y2}, and anchors follow the Graphics constants. wrapText lays a
 * string out into a short array that drawWrapped later draws with a scrollbar, so the two share
 * that array's layout. The rest covers padding, hex conversion, splitting, an HTTP GET, record
 * store checks and integer math.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Utils
{
	/**
	 * seed is fixed at class load; seededRandom(count, n) reseeds from seed + count, so one count
	 * yields the same value for the whole run, and the mask drops the sign bit so the result lies
	 * in 0 to n - 1.
	 */
	private final static long seed = Utils.now();

	private final static Random seededRandom = new Random(seed);
	
	public final static Random random = new Random(now());
	
	public final static int seededRandom(int count, int n)
	{
		seededRandom.setSeed(seed + count);
		
		return (seededRandom.nextInt() & 0x7fffffff) % n;
	}
	
	/**
	 * One slot per image number, 0 to 22; a failed load leaves its slot null and is tried again on
	 * the next call.
	 */
	public final static Image images[] = new Image[23];
	
	public static boolean loadingNetwork = false;


	public final static Image getImage(int i)
	{
		if (images[i] == null)
		{
			try
			{
				String name = "/" + i + ".png";
				
				images[i] = Image.createImage(name);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return images[i];
	}


	public final static void drawSprite(Graphics g, int imgIndex, int x, int y, int anchor,
			int[] clip)
	{
		if (imgIndex == -1)
			return;
		
		Image img = getImage(imgIndex);
		
		Utils.setClipRect(g, clip);

		int width = img.getWidth();
		int height = img.getHeight();

		x += alignOffsetX(width, anchor);
		y += alignOffsetY(height, anchor);

		// Narrowing the caller's clip to the image box lets the draw be skipped when the two do
		// not overlap.
		g.clipRect(x, y, width, height);

		if ((g.getClipWidth() | g.getClipWidth()) > 0)
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	
	public final static short getFrameWidth(int frameIndex)
	{
		return GameData.frameData[(frameIndex << 2) + 2];
	}

	public final static short getFrameHeight(int frameIndex)
	{
		return GameData.frameData[(frameIndex << 2) + 3];
	}
	
	
	public final static void drawFrame(Graphics g, int frameIndex,
		int x, int y, int anchor, int[] clip)
	{
		if (frameIndex == -1)
			return;
		
		// e.g. frame 44 gives offset 176, the record 0, 0, 10, 7 in image 14.
		final int offs = frameIndex << 2;
		
		drawFrameAt(g, GameData.spriteIndex[frameIndex],
				GameData.frameData[offs + 0], GameData.frameData[offs + 1],
				GameData.frameData[offs + 2], GameData.frameData[offs + 3],
				x, y, anchor, clip);
	}
	
	
	public final static void drawFrameAt(Graphics g,
			int imgIndex, int ox, int oy, int width, int height,
			int x, int y, int anchor, int[] clip)
	{
		if (imgIndex == -1)
			return;
		
		Image img = Utils.getImage(imgIndex);
		
		Utils.setClipRect(g, clip);
		
		x += alignOffsetX(width, anchor);
		y += alignOffsetY(height, anchor);
		
		g.clipRect(x, y, width, height);
		
		if ((g.getClipWidth() | g.getClipWidth()) > 0)
			g.drawImage(img, x - ox, y - oy, 0);
	}
	
	
	public final static int alignOffsetX(int width, int anchor)
	{
		// e.g. width 25 with HCENTER gives -12, RIGHT alone gives -25, and LEFT or no horizontal
		// flag gives 0.
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			return -(width >>> 1);
		else if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) == Graphics.RIGHT)
			return -width;
		
		return 0;
	}
	
	
	public final static int alignOffsetY(int height, int anchor)
	{
		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			return -(height >>> 1);
		else if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER)) == Graphics.BOTTOM)
			return -height;
		
		return 0;
	}
	
	
	public final static void setClipRect(Graphics g, int[] clip)
	{
		// Turns corner form into the x, y, width and height that setClip expects.
		g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
	}
	
	
	public final static int[] makeRect(int x1, int y1, int x2, int y2)
	{
		return new int[] { x1, y1, x2, y2 };
	}
	
	
	public final static int[] makeRectSized(int x1, int y1, int w, int h)
	{
		return makeRect(x1, y1, x1 + w, y1 + h);
	}
	
	
	public final static int unsignedByte(byte val)
	{
		return (val >= 0) ? val : 256 + val; 
	}
	
	
	public final static int positiveMod(int a, int b)
	{
		if (a >= 0)
			return a % b;
		
		// Keeps the result in 0 to b - 1 for positive b; e.g. -7 and 3 give 3 - 1 = 2, while -6
		// and 3 give 3, which the next line turns into 0.
		a = b - (-a) % b;
		return (a == b) ? 0 : a;
	}
	
	
	public final static String getString(int index)
	{
		return GameData.strings[index];
	}
	
	
	public final static void drawStringById(Graphics g, int index,	int x, int y, int anchor, int[] clip,
			Font font, int color, int shadowColor)
	{
		if (index == -1)
			return;
		
		drawShadowedText(g, getString(index), x, y, anchor, clip, font, color, shadowColor);
	}
	
	
	public final static String formatNumber(int number, int digits)
	{
		return padLeft("" + number, digits);
	}
	
	
	public final static String padLeft(String str, int digits)
	{
		// e.g. formatNumber(7, 3) gives "007"; strings already long enough are returned as they
		// are.
		while (str.length() < digits)
			str = "0" + str;
		
		return str;
	}
	
	
	public final static void drawShadowedText(Graphics g, String text, int x, int y, int anchor, int clip[], 
			Font font, int fg, int bg)
	{
		setClipRect(g, clip);
		
		x += alignOffsetX(font.stringWidth(text), anchor);
		y += alignOffsetY(font.getHeight(), anchor);
		
		g.setFont(font);
		// The shadow goes first, 2 pixels right and down, so the main text is drawn over it.
		g.setColor(bg);
		g.drawString(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(fg);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	
	public final static long now()
	{
		return System.currentTimeMillis();
	}
	
	
	/**
	 * Newton iteration from n / 2 (from 1 when n is 1), stopping once two estimates differ by less
	 * than 2; e.g. 100 runs 50, 26, 14, 10, 10.
	 */
	public final static long sqrt(long n)
	{
		return sqrtIterate(n, (n == 1) ? 1 : n / 2);
	}
	
	
	public final static long sqrtIterate(long n, long xk)
	{
		// For n of 0 the start is 0, so the loop is skipped and 0 is returned without dividing by
		// zero.
		while (xk > 0)
	    {
			long xkp = (xk + (n / xk)) / 2;
			
			long diff = Math.abs(xkp - xk);
			
			xk = xkp;
			
			if (diff < 2)
				break;
	    }
		
		return xk;
	}
	
	
	public final static int lerp(int a, int b, long in, long out)
	{
		// in is clamped, and anything from out - 1 up returns b exactly; e.g. lerp(0, 100, 25,
		// 100) gives 25, and lerp(0, 100, 99, 100) gives 100.
		if (in <= 0)
			return a;
		else if (in >= out - 1)
			return b;

		return (int)((a * (out - in) + b * in) / out);
	}
	
	
	public final static int blendColor(int a, int b, int in, int out)
	{
		if (in <= 0)
			return a;
		else if (in >= out - 1)
			return b;
		
		int rest = out - in;
		
		// Each channel is mixed as in lerp; e.g. 0xff0000 to 0x0000ff at in 1 of out 4 gives red
		// 191 and blue 63, so 0xbf003f.
		int red = ((((a & 0xff0000) >>> 16) * rest) + (((b & 0xff0000) >>> 16) * in)) / out;
		int green = ((((a & 0x00ff00) >>> 8) * rest) + (((b & 0x00ff00) >>> 8) * in)) / out;
		int blue = (((a & 0x0000ff) * rest) + ((b & 0x0000ff) * in)) / out;
		
		return (red << 16) | (green << 8) | blue;
	}
	
	
	public final static void deleteRecordStore(String name)
	{
		try
		{
			if (recordStoreExists(name))
				RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	public final static boolean recordStoreExists(String name)
	{
		try
		{
			String[] list = RecordStore.listRecordStores();
			
			if (list != null)
			{
				for (int i = 0; i < list.length; i++)
					if (list[i].equals(name))
						return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}
	
	
	public final static String httpGet(String url) throws IOException, NumberFormatException
	{
		loadingNetwork = true;
		StreamConnection conn = null;
		InputStream is = null;
		
		StringBuffer str = new StringBuffer();
		int b;
		
		// A failed open or read still closes what was opened and clears loadingNetwork.
		try
		{
			conn = (StreamConnection) Connector.open(url, Connector.READ_WRITE);
			is = conn.openInputStream();
			
			// Each byte read becomes one char of 0 to 255, so multi-byte text is not decoded into
			// characters.
			while ((b = is.read()) != -1)
			{
				str.append((char)b);
			}
		}
		finally
		{
			if (is != null)
				is.close();
			if (conn != null)
				conn.close();
			loadingNetwork = false;
		}
		
		return str.toString();
	}
	
	
	public final static String toHex(String str)
	{
		String result = "";
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try
		{
			// writeUTF puts a two-byte length before the bytes, and each byte becomes two
			// lowercase hex digits; e.g. "A" gives "000141".
			dos.writeUTF(str);
		}
		catch (IOException ex) {}
		
		byte[] buff = baos.toByteArray();
		
		for (int i = 0; i < buff.length; i++)
			result += padLeft(Integer.toHexString(unsignedByte(buff[i])), 2);
		
		return result;
	}
	
	
	public final static String fromHex(String str)
	{
		String result = "";
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try
		{
			// Reads two digits per byte and drops an odd last digit; a pair that is not hex throws
			// NumberFormatException, which is not caught here, while a short or malformed UTF
			// block returns an empty string.
			byte[] buff = new byte[str.length() / 2];
			int offs = 0;
			
			for (int i = 0; i < buff.length; i++)
			{	
				String c = "" + str.charAt(offs++) + str.charAt(offs++);
				int b = Integer.parseInt(c, 16);
				dos.writeByte(b);
			}
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
			
			result = dis.readUTF();
		}
		catch (IOException ex) {}
		
		return result;
	}
	
	
	/**
	 * Keeps empty tokens between delimiters and before a leading one but adds none after a
	 * trailing one; e.g. "a,,b," gives "a", "", "b", and an empty string gives no tokens.
	 */
	public final static Vector split(String str, char delimiter)
	{
		Vector tokens = new Vector();
		int start = 0;
		int i = -1;

		while (++i < str.length())
		{
			if (str.charAt(i) == delimiter)
			{
				if (i - start > 0)
					tokens.addElement(str.substring(start, i));
				else
					tokens.addElement("");
				
				start = i + 1;
			}
		}

		if (start < i)
		{
			if (i - start > 0)
				tokens.addElement(str.substring(start, i));
			else
				tokens.addElement("");
		}
		
		return tokens;
	}
	
	
	public final static Font getFont(int id)
	{
		// The masks pick face, style and size out of the flags that fontFlags packs, since these
		// Font constants use separate bits.
		return Font.getFont(id & 0x60, id & 0x7, id & 0x18);
	}
	
	
	public final static byte fontFlags(Font f)
	{
		return (byte) (f.getFace() | f.getStyle() | f.getSize());
	}
	
	
	public final static short[] wrapText(String s, Font f, int[] rect)
	{
		final int width = rect[2] - rect[0];
		final int height = rect[3] - rect[1];
		
		// Layout: [0] font flags, [1] line count, [2] widest line, [3] to [6] the rectangle, [7]
		// scroll offset for drawWrapped, [8] largest scroll, then from [9] one start, end and
		// width triple per line.
		short[] data = new short[84];
		
		data[0] = fontFlags(f);
		data[1] = 0;
		data[2] = 0;
		data[3] = (short) rect[0];
		data[4] = (short) rect[1];
		data[5] = (short) rect[2];
		data[6] = (short) rect[3];
		data[7] = 0;
		
		int di = 9;
		int istart = 0;
		// iword marks the last break point: a space's index, or the index just past punctuation.
		int iword = 0;
		int lineWidth = 0;
		
		// the index is advanced inside the loop body
		for (int i = 0; i < s.length(); )
		{
			// Grows once fewer than three slots remain, doubling the part after the header; e.g.
			// 84 becomes 9 + 150 = 159.
			if (di >= data.length - 2)
			{
				final short[] temp = data;
				
				data = new short[9 + ((data.length - 9) * 2)];
				
				System.arraycopy(temp, 0, data, 0, temp.length);
			}
			
			char chr = s.charAt(i);
			
			switch (chr)
			{
				case '\n':
				{
					data[di++] = (short) istart;
					data[di++] = (short) i;
					data[di++] = (short) lineWidth;
					
					data[1]++;
					data[2] = (short) Math.max(data[2], lineWidth);
					
					lineWidth = 0;
					istart = ++i;
					iword = i;
				}
				continue;
				
				case ' ':
				{
					iword = i;
				}
				break;
			}
			
			int charw = f.charWidth(chr);
			
			if (lineWidth + charw > width)
			{
				data[di++] = (short) istart;
				
				// No break point since the line began, so the line is cut before the character
				// that overflowed, which then starts the next line.
				if (iword == istart)
				{
					data[di++] = (short) i;
				}
				else
				{
					data[di++] = (short) iword;
					// The line's width stops at iword. When iword marks a space, the next line
					// starts just past it, so the space is not drawn; after punctuation it starts
					// at iword.
					lineWidth = f.substringWidth(s, istart, iword - istart);
					i = (s.charAt(iword) == ' ') ? iword + 1 : iword;
				}
				
				data[di++] = (short) lineWidth;
				
				data[1]++;
				data[2] = (short) Math.max(data[2], lineWidth);
				
				lineWidth = 0;
				istart = i;
				iword = i;
			}
			else
			{
				i++;
				lineWidth += charw;
				
				// The final line is written here once the last character fits; a text ending in a
				// newline adds no empty line after it.
				if (i == s.length())
				{
					data[di++] = (short) istart;
					data[di++] = (short) i;
					data[di++] = (short) lineWidth;
					
					data[1]++;
					data[2] = (short) Math.max(data[2], lineWidth);
					
					istart = i;
					iword = i;
					
					break;
				}
				
				switch (chr)
				{
					case '!':
					case ',':
					case '-':
					case '.':
					case ':':
					case ';':
					case '?':
					{
						iword = i;
					}
					break;
				}
			}
		}
		
		// e.g. 5 lines of a 12-pixel font in a 40-pixel rectangle give 60 - 40 = 20.
		data[8] = (short) Math.max(0, (data[1] * f.getHeight()) - height);

		return data;
	}
	
	
	public final static void drawWrapped(Graphics g, int x, int y, String str, short[] data, int color, int anchor)
	{
		Font font = Utils.getFont(data[0]);
		int fontHeight = font.getHeight();
		
		x += data[3];
		y -= data[7];
		y += data[4];
		
		int di = 9;
		
		int width = data[5] - data[3];
		int height = data[6] - data[4];
		
		// The clip keeps the rectangle's top edge from data[4] while lines move with the scroll
		// offset, so scrolled lines are cut at the box.
		g.setClip(x, data[4], width, height);
		g.setFont(font);
		g.setColor(color);
		
		for (int i = 0; i < data[1]; i++)
		{
			// The three di++ reads run left to right as start, end and width; the offset uses the
			// free width, so HCENTER moves a 60-wide line in a 100-wide box 20 pixels right.
			g.drawString(str.substring(data[di++], data[di++]), x - alignOffsetX(width - data[di++], anchor), y, Graphics.TOP | Graphics.LEFT);
			y += fontHeight;
		}
		
		if (data[8] > 0)
		{
			// Frames 44 and 45 are 10 by 7, giving a track 8 wide right of the box between the two
			// arrows.
			int scrollbarWidth = Utils.getFrameWidth(44) - 2;
			short scrollbarHeight = Utils.getFrameHeight(44);
			int [] area = new int [] { data[5] + 2, data[4] + scrollbarHeight + 2, data[5] + scrollbarWidth, data[6] - scrollbarHeight - 2 };
			Utils.setClipRect(g, area);
			
			//draw dark background
			g.setColor(0x202040);
			g.fillRect(0, 0, 176, 208);			
			
			//draw grip
			int gripHeight = height - (2 * scrollbarHeight) - 4;
			// Grip length is track squared over total text height; e.g. a 100-pixel box has track
			// 82, and 10 lines of 12 pixels give 82 * 82 / 120 = 56, moved by data[7] over data[8]
			// of the remaining 26.
			gripHeight = (gripHeight * gripHeight) / (fontHeight * data[1]);
			int scrollLen = height - (2 * scrollbarHeight) - 4;
			int gripY = ((scrollLen - gripHeight) * data[7]) / data[8];
			
			g.setColor(0x404080);
			g.fillRect(area[0], area[1] + gripY, scrollbarWidth, gripHeight);
			
			// pulseFrame toggles every 100 ms so the arrows bob one pixel; it holds still while
			// paused.
			if (!GameCanvas.instance.paused)
				GameCanvas.pulseFrame = ((int) (System.currentTimeMillis() / 100)) & 0x1;
			
			// The up arrow shows only when scrolled down, the down arrow only while more text lies
			// below.
			if (data[7] > 0)
				Utils.drawFrame(g, 44, data[5], data[4] + 1 - GameCanvas.pulseFrame, Graphics.TOP | Graphics.LEFT, GameCanvas.screenBounds);
			
			if (data[7] < data[8])
				Utils.drawFrame(g, 45, data[5], data[6] - 1 + GameCanvas.pulseFrame, Graphics.BOTTOM | Graphics.LEFT, GameCanvas.screenBounds);
		}
	}
	
	
	public final static String replaceAll(String str, String oldStr, String newStr)
	{
		String res = "";
		int offset = 0;
		int idx;
		
		while ((idx = str.indexOf(oldStr, offset)) >= 0)
		{
			// e.g. replacing "-" with "+" in "a-b-c" gives "a+b+c".
			res += str.substring(offset, idx) + newStr;
			offset = idx + oldStr.length();
		}
		
		res += str.substring(offset);
		
		return res;
	}
	
	
	public final static int sinScaled(int angle, int amplitude)
	{
		int stepsCount = GameData.sinTable.length - 1;
		int stepSize = 36000 / stepsCount;
		// Angles are in hundredths of a degree, 16 steps of 2250; e.g. angle 9000 with amplitude
		// 100 gives (9000 - 1125) / 2250 = 3, then 9238 * 100 / 10000 = 92.
		int step = (positiveMod(angle - (stepSize >> 1), 36000) / stepSize) % stepsCount;
		
		return (GameData.sinTable[step] * amplitude) / 10000;
	}
}
