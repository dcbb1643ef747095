package nxm.sys.libg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/** A snapshot of a plot that can be written to an image file through ImageIO. */
public class ExportImage
{
	private final BufferedImage image;

	public ExportImage(BufferedImage image)
	{
		this.image = image;
	}

	/** The image file types ImageIO can write; with common true only png, jpg, gif and bmp among them. */
	public static String[] getFileTypes(boolean common)
	{
		TreeSet<String> types = new TreeSet<String>();
		for (String s : ImageIO.getWriterFileSuffixes())
			if (!common || Arrays.asList("png", "jpg", "gif", "bmp").contains(s.toLowerCase())) types.add(s.toLowerCase());
		return types.toArray(new String[0]);
	}

	public static String getSuggestedType()
	{
		return "png";
	}

	public void writeToFile(String path, String type) throws IOException
	{
		if (!ImageIO.write(image, type.toLowerCase(), new File(path)))
			throw new IOException("No image writer for type " + type);
	}
}
