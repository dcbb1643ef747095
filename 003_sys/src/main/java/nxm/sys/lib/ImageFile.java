package nxm.sys.lib;

/** An image file (PNG, JPEG, ...): open(2) it, then write through io.getOutputStream(). */
public class ImageFile extends BaseFile {

  public ImageFile(Midas M, String name) { super(M, name); }
}
