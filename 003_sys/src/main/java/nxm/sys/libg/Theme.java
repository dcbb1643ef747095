package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.lib.Parser;

/**
 * The GUI theme: the colours of a plot, and the global GUI options (bit 8 real-time drawing, bit
 * 64 Swing widgets), read from the system property nxm.theme.options.
 */
public class Theme
{
	public static final String themeList = "DeskTop,Default,WoB,GoB,BoW,MnM,Browser,Gear1,Gear2,Gear3,Gear4,Nak";
	private static final int options = Integer.getInteger("nxm.theme.options", 0);

	public final String name;
	/** Background, foreground (axes and text) and grid colours. */
	public Color cbg, cfg, cgrid;

	public Theme(String name)
	{
		int i = Math.max(1, Parser.find(themeList, name, 2));
		this.name = Parser.get(themeList, i);
		cbg = Color.BLACK; cfg = Color.WHITE;
		switch (i)
		{
			case 1: case 7: cbg = new Color(236, 236, 236); cfg = Color.BLACK; break;
			case 4: cfg = Color.GREEN; break;
			case 5: cbg = Color.WHITE; cfg = Color.BLACK; break;
			case 6: cbg = new Color(0, 0, 96); cfg = Color.YELLOW; break;
			case 8: case 9: case 10: case 11: cbg = new Color(40 * (i - 7), 40 * (i - 7), 48 * (i - 7)); cfg = Color.WHITE; break;
			case 12: cbg = new Color(40, 30, 20); cfg = new Color(230, 200, 150); break;
			default: break;
		}
		cgrid = new Color((cbg.getRed() + cfg.getRed()) / 2, (cbg.getGreen() + cfg.getGreen()) / 2, (cbg.getBlue() + cfg.getBlue()) / 2);
	}

	public static boolean getOption(int bit)
	{
		return (options & bit) != 0;
	}
}
