package nxm.sys.libg;

import java.awt.Color;
import java.awt.image.BufferedImage;

import nxm.sys.lib.Parser;

/** Static colour helpers: colour names, indexed colours, colour maps and image adjustment. */
public class MColor
{
	public static final String nameList = "Black,White,Red,Green,Blue,Yellow,Cyan,Magenta,Orange,Pink,Gray,Grey,LightGray,DarkGray";
	private static final Color[] named = { Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE,
		Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.ORANGE, Color.PINK, Color.GRAY, Color.GRAY,
		Color.LIGHT_GRAY, Color.DARK_GRAY };
	/** Line colours by index, cycled. */
	private static final Color[] palette = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GREEN,
		Color.ORANGE, Color.PINK, Color.RED, new Color(80, 140, 255), Color.LIGHT_GRAY };
	/** Colour maps by 1-based index. */
	public static final String mapList = "Gray,Ramp,Hot,Cold,Wheel,Rainbow,Palette";

	/** A colour from a Color, a name, "#RRGGBB" text, or an index (number); null if unknown. */
	public static Color getColor(Object spec)
	{
		if (spec instanceof Color) return (Color) spec;
		if (spec instanceof Number) return getColorByIndex(((Number) spec).intValue());
		if (spec == null) return null;
		String s = spec.toString().trim();
		if (s.startsWith("#")) return Color.decode(s);
		int i = Parser.find(nameList, s, 0);
		if (i > 0) return named[i - 1];
		try { return getColorByIndex(Integer.parseInt(s)); }
		catch (NumberFormatException e) { return null; }
	}

	/** The colour's name when it has one, otherwise "#RRGGBB". */
	public static String toString(Color c)
	{
		for (int i = 0; i < named.length; i++)
			if (named[i].equals(c)) return Parser.get(nameList, i + 1).toUpperCase();
		return String.format("#%06X", c.getRGB() & 0xFFFFFF);
	}

	public static Color getColorByIndex(int i)
	{
		return palette[Math.floorMod(i, palette.length)];
	}

	/** n colours of map (1-based in mapList); n &lt; 0 gives the map's default count. */
	public static Color[] getColorMap(int map, int n)
	{
		if (n < 0) n = (map == 7) ? palette.length : 16;
		Color[] c = new Color[n];
		for (int i = 0; i < n; i++)
		{
			float t = (n > 1) ? i / (float) (n - 1) : 0;
			switch (map)
			{
				case 2: c[i] = new Color(t, 0.2f + 0.6f * (1 - Math.abs(2 * t - 1)), 1 - t); break;
				case 3: c[i] = new Color(Math.min(1, 3 * t), Math.max(0, Math.min(1, 3 * t - 1)), Math.max(0, 3 * t - 2)); break;
				case 4: c[i] = new Color(Math.max(0, 3 * t - 2), Math.max(0, Math.min(1, 3 * t - 1)), Math.min(1, 3 * t)); break;
				case 5: c[i] = Color.getHSBColor(t, 1, 1); break;
				case 6: c[i] = Color.getHSBColor(0.8f * (1 - t), 1, 1); break;
				case 7: c[i] = getColorByIndex(i); break;
				default: c[i] = new Color(t, t, t);
			}
		}
		return c;
	}

	/**
	 * Contrast and brightness run 0..100 with 50 leaving the colour unchanged; alpha 0..255 replaces
	 * the alpha channel unless -1; grayscale turns the colour into its luminance.
	 */
	public static int adjustColor(int argb, int contrast, int brightness, int alpha, boolean grayscale)
	{
		double f = contrast / 50.0, b = (brightness - 50) * 5.1;
		int[] ch = { (argb >> 16) & 255, (argb >> 8) & 255, argb & 255 };
		if (grayscale)
		{
			int l = (int) (0.299 * ch[0] + 0.587 * ch[1] + 0.114 * ch[2]);
			ch[0] = ch[1] = ch[2] = l;
		}
		for (int i = 0; i < 3; i++)
			ch[i] = (int) Math.max(0, Math.min(255, (ch[i] - 128) * f + 128 + b));
		int a = (alpha < 0) ? (argb >>> 24) : Math.min(255, alpha);
		return (a << 24) | (ch[0] << 16) | (ch[1] << 8) | ch[2];
	}

	/** The region [xMin,xMax) x [yMin,yMax) of img with every pixel adjusted as by adjustColor. */
	public static BufferedImage adjustImage(BufferedImage img, int xMin, int yMin, int xMax, int yMax,
			int contrast, int brightness, int alpha, boolean grayscale)
	{
		int w = xMax - xMin, h = yMax - yMin;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				out.setRGB(i, j, adjustColor(img.getRGB(xMin + i, yMin + j), contrast, brightness, alpha, grayscale));
		return out;
	}
}
