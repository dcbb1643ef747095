package nxm.sys.libg;

import java.awt.AWTPermission;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.ImageFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/**
 * 
 * <p>This does some things for special various graphics needs:</p>
 * 
 * <ul>
 *   <li>graphics beep methods useful for headless systems</li>
 *   <li>system clipboard methods, handles security if need be</li>
 *   <li>static methods that allow for Thread-safe AWT/Swing use</li>
 * </ul>
 * 
 *
 */
public final class GraphicsUtil {

  private GraphicsUtil() {}

  static Toolkit getDefaultToolkit() {
    try {
      return Toolkit.getDefaultToolkit();
    } catch (Throwable t) {
      return null;
    }
  }

  public static void beep() {
    Toolkit toolkit = getDefaultToolkit();
    if (toolkit == null || GraphicsEnvironment.isHeadless()) {
      //fall back to ASCII Bell character
      System.out.print("\u0007");
      System.out.flush();
    } else {
      toolkit.beep();
    }
  }

  private static final ClipboardManager CLIPBOARD_OWNER = new ClipboardManager();
  private static final AWTPermission ACCESS_CLIPBOARD_PERMISSION = new AWTPermission("accessClipboard");
  private static final boolean CAN_USE_CLIPBOARD = checkSystemClipboardAccess();

  private static String clipboard = null; //storage if system clipboard can not be used

  /**
   * Copies the given String to the system clipboard.
   * If the system clipboard is used, it will be visible
   * to the platform's operating system (and which means
   * it can be used outside of the NXM session).  <code>can
   * be</code> read using the cmd/aliases <code>cpast</code>
   * or <code>insert</code>.
   * @param str The string to copy to the clipboard.
   * @return If the String was added to the clipboard.
   * @see #fromSystemClipboard()
   */
  public static boolean toSystemClipboard(String str){
    if ( CAN_USE_CLIPBOARD ) {
      return toClipboard(str,getDefaultToolkit().getSystemClipboard());
    } else {
      clipboard = str;
    }
    return true;
  }

  /**
   * Copies the given String to the system selection clipboard.
   * (The mouse selection clipboard, so only on Linux or Unix-like systems.)
   * If the system clipboard is used, it will be visible
   * to the platform's operating system (and which means
   * it can be used outside of the NXM session).  <code>can
   * be</code> read using the cmd/aliases <code>cpast</code>
   * or <code>insert</code>.
   * @param str The string to copy to the system selection clipboard.
   * @return If the location in the system clipboard was available and the text was copied thereat.
   * @see #fromSystemSelection()
   */
  public static boolean toSystemSelection(String str){
    if ( CAN_USE_CLIPBOARD ) {
      return toClipboard(str,getDefaultToolkit().getSystemSelection());
    } else {
      return false;
    }
  }

  /**
   * Gets the current contents of the system clipboard
   * or the stored contents if the designated system clipboard can not be used.
   * @return The current contents copy string, null if there are none.
   * @see #toSystemClipboard(String)
   */
  public static String fromSystemClipboard(){
    if ( CAN_USE_CLIPBOARD ) {
      return fromClipboard(getDefaultToolkit().getSystemClipboard());
    }
    return clipboard;
  }

  /**
   * Gets the current contents of the system selection clipboard
   * (the mouse-selection clipboard, only available on Linux and Unix systems),
   * or a <code>null</code> if it can not be used, is not available, or is empty.
   * @return The contents in the system selection clipboard, if available.
   * @see #toSystemSelection(String)
   */
  public static String fromSystemSelection(){
    if ( CAN_USE_CLIPBOARD ) {
      return fromClipboard(getDefaultToolkit().getSystemSelection());
    }
    return null;
  }

  private static boolean toClipboard(String str, Clipboard clipboard){
    boolean status = false;
    try {
      if ( clipboard != null ) {
        clipboard.setContents(new StringSelection(str),CLIPBOARD_OWNER);
        status = true;
      }
    } catch ( IllegalStateException ex) {}

    return status;
  }

  private static String fromClipboard(Clipboard clipboard){
    String str = null;

    try {
      if ( clipboard != null ) {
        Transferable xfer = clipboard.getContents(null);
        if ( xfer != null && xfer.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          str = (String)xfer.getTransferData(DataFlavor.stringFlavor);
        }
      }
    } catch ( UnsupportedFlavorException | IOException | IllegalStateException ex ) {}

    return str;
  }

  private static boolean checkSystemClipboardAccess() { 
    try {
      //a headless system has no system clipboard, so the internal one is used
      if (GraphicsEnvironment.isHeadless()) { return false; }
      SecurityManager sm = System.getSecurityManager();
      if ( sm != null ) {
        //throws an Exception if not allowed by security.
        sm.checkPermission(ACCESS_CLIPBOARD_PERMISSION);
      }
      return true;
    } catch ( Exception ex ) {
      Shell.info("System clipboard can not be used due to security restrictions; all copy-paste will done with the internal clipboard.");
      return false;
    }
  }

  private static class ClipboardManager implements ClipboardOwner {
    public void lostOwnership(Clipboard clipboard, Transferable contents) { }
  }

/**
 * Creates a Thread-safe proxy instance that guarantees an object's
 * method will be called in the GUI thread when either the Thread
 * is not the GUI thread.
 * @param obj Originial instance whose method is to be called
 * @param api The Class for the API the Object's method will be called as a proxy
 * @return A proxy instance for the passed in object that will be Thread-safe
 * @throws IllegalArgumentException If the passed in Class is not an interface Class.
 */
 public static final Object getThreadSafeInstance(Object obj, Class<?> api) {
   Class<?>[] asArray = { api };
   return getThreadSafeInstance(obj, asArray);
 }

/**
 * Creates a Thread-safe proxy instance that guarantees an object's methods
 * will be called in the GUI thread when either Java implementation of the
 * Object uses or implements the Class API used as a proxy
 * @param obj Originial instance whose method is to be called
 * @param api The Class(es) that define the API the Object's method(s) will be
 * called as a proxy
 * @return A proxy instance for the passed in object that will be Thread-safe
 * @throws IllegalArgumentException If a passed in Class is not an interface Class.
 */
  public static final Object getThreadSafeInstance(Object obj, Class<?>[] api) {
    AwtInvocationProxy handler = new AwtInvocationProxy(obj);
    return Proxy.newProxyInstance(obj.getClass().getClassLoader(), api, handler);
  }

  /* runs a method call in the event dispatch thread */
  private static final class SwingTask implements Runnable {
    private final Object obj;
    private final Method method;
    private final Object[] args;
    private final boolean showError;

    private Object value = null;
    private Throwable throwable = null;
  
    public SwingTask(Object obj, Method method, Object[] args, boolean showError) {
      this.obj = obj;
      this.method = method;
      this.args = args;
      this.showError = showError;
    }

    @Override
    public void run() {
      try {
        value = method.invoke(obj, args);
      } catch (Throwable t) {
        if (showError) {
          Shell.getSharedMidasContext().
              printStackTrace("Error running " + this, t);
        }
        throwable = t;
      }
    }

    public Object getValue() throws Throwable {
      if (throwable != null) {
        throw throwable;
      }
      return value;
    }

    @Override
    public String toString() {
      String argStr = args == null ? "" : StringUtil.join(args);
      String toCall = obj.getClass().getName() + "." + method.getName() + "(" + argStr + ")";
      return "GraphicsUtil.SwingTask: calling " + toCall + " in Swing/AWT event dispatch thread";
    }
  }

  private static final class AwtInvocationProxy implements InvocationHandler {
    private final Object obj;

    public AwtInvocationProxy(Object obj) {
      this.obj = obj;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      return GraphicsUtil.invoke(obj, method, args);
    }
  }

  private static final Object invoke(Object obj, Method method, Object[] args) {
    Object value = null;

    try {
      if (EventQueue.isDispatchThread()) {
        value = method.invoke(obj, args);
      } else {
        boolean isVoid = method.getReturnType() == void.class;
        SwingTask task = new SwingTask(obj, method, args, isVoid);
  
        if (isVoid) {
          EventQueue.invokeLater(task);
        } else {
          EventQueue.invokeAndWait(task);
          value = task.getValue();
        }
      }
    } catch (Throwable t) {
      throw toRuntimeException(t);
    }

    return value;
  }

  private static final RuntimeException toRuntimeException(Throwable throwable) {
    if (throwable instanceof InvocationTargetException) {
      throwable = ((InvocationTargetException) throwable).getTargetException();
    }

    RuntimeException exception = null;
    if (throwable instanceof RuntimeException) {
      exception = (RuntimeException) throwable;
    } else {
      final String msg = throwable.getClass().getName() + ": " + throwable.getMessage();
      exception = new RuntimeException(msg, throwable);
      exception.setStackTrace(new StackTraceElement[0]);
    }
    
    return exception;
  }

  /**
   *  Generates an image from data residing within a macro/DataFile.
   *  This attempts to automatically adjust the image to the array being
   *  read, and uses the minimum and maximum values in that frame for 
   *  the color table range.
   *
   *  @param  df  Macro/DataFile to draw image from
   *  @param  colors  Color array to use for converting data values into colors
   *  @param  fmt Outputted format of image (a file extension, such as "jpg", "png", "gif", "bmp", etc)
   *  @param  imf Outputted image file
   *  @param  cthru Currently unused
   *  @see    nxm.sys.lib.DataFile
   *  @see    nxm.sys.libg.MColor
   */
  public static void createImageFile(DataFile df, Color[] colors, String fmt, ImageFile imf, boolean cthru) {
    createImageFile(df, colors, -Double.MAX_VALUE, Double.MAX_VALUE, fmt, imf, -1, -1, -1, false, "MAG", false);
  }

  /**
   *  Generates an image from data residing within a macro/DataFile.
   *  This attempts to automatically adjust the image to the array being
   *  read.  Its similar to <code>createImageFile()</code>, but
   *  takes a minimum and maximum
   *  range allowed for the data values processed in the data grid (anything
   *  outside of those limits are adjusted to be within the allowed amounts).
   *  
   *  @param  df  Macro/DataFile to draw image from
   *  @param  colors  Color array to use for converting data values into colors
   *  @param  minVal  Minimum data value allowable (lower values set to this amount)
   *  @param  maxVal  Maximum data value allowable (higher-than-this set to this amount)
   *  @param  fmt Outputted format of image (a file extension, such as "jpg", "png", "gif", "bmp", etc)
   *  @param  imf Outputted image file
   *  @param  cthru Currently unused
   *  @param  cnt Image apparent contrast ("cnt" value used in MColor adjustments)
   *  @param  brt Image apparent brightness ("brt" value used in MColor adjustments)
   *  @param  alpha Image apparent alpha (transparency) level (set as an alpha value for colors created) (0-255)
   *  @param  grayscale Make output image grayscaled
   *  @see    nxm.sys.lib.DataFile
   *  @see    nxm.sys.libg.MColor
   */
  public static void createImageFile(DataFile df, Color[] colors, double minVal, double maxVal, String fmt, ImageFile imf, boolean cthru, int cnt, int brt, int alpha, boolean grayscale) {
    createImageFile(df, colors, minVal, maxVal, fmt, imf, cnt, brt, alpha, grayscale, "MAG", false);
  }

  /**
   *  Generates an image from data residing within a macro/DataFile.
   *  This attempts to automatically adjust the image to the array being
   *  read.  It takes a minimum and maximum
   *  range allowed for the data values processed in the data grid (anything
   *  outside of those limits are adjusted to be within the allowed amounts).
   *  
   *  @param  df  Macro/DataFile to draw image from
   *  @param  colors  Color array to use for converting data values into colors
   *  @param  minVal  Minimum data value allowable (lower values set to this amount)
   *  @param  maxVal  Maximum data value allowable (higher-than-this set to this amount)
   *  @param  fmt Outputted format of image (a file extension, such as "jpg", "png", "gif", "bmp", etc)
   *  @param  imf Outputted image file
   *  @param  cnt Image apparent contrast ("cnt" value used in MColor adjustments)
   *  @param  brt Image apparent brightness ("brt" value used in MColor adjustments)
   *  @param  alpha Image apparent alpha (transparency) level (set as an alpha value for colors created) (0-255)
   *  @param  grayscale Make output image grayscaled
   *  @param  cxMode  Complex data convert mode (MAG, PHASE, REAL, IMAG, 10LOG, 20LOG; null defaults to MAG)
   *  @param  terrain Utilize "terrain" mapping of the data (makes 0-valued data areas the middle range of the color table employed)
   *  @see    nxm.sys.lib.DataFile
   *  @see    nxm.sys.libg.MColor
   */
  public static void createImageFile(DataFile df, Color[] colors, double minVal, double maxVal, String fmt, ImageFile imf, int cnt, int brt, int alpha, boolean grayscale, String cxMode, boolean terrain) {
    float min = Float.MAX_VALUE,
          max = -min;
    double scaled = 0; //temp var used for rounded values of scaled values 
    int ncolors = colors.length - 1;
    String defFormat = "png"; //if fmt string is weird ignore it and make a PNG image

    df.open();
    boolean positiveXDelta = df.getXDelta() > 0;
    boolean positiveYDelta = df.getYDelta() > 0;

    int width = df.getFrameSize(),
        height = (int)df.getNumberOfRows();
    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    int[] rgb = new int[height * width];
    float[] buff = new float[height * width];

    int index = 0; //order of data for use in scaling to image width/height unit values
    int h, w;
    int r, rowNum;

    float adjVal = 0f;
    float scaleFactor = 1f; //image color scaling factor
    Data data = null;
    float value;

    if (cnt == -1) { cnt = 50; }
    if (brt == -1) { brt = 50; }

    float fbuf[] = new float[width];

    //pass #1 : read data, min&max value detection, & array order adjustments
    rowNum = 1;
    for (h=0; h<height; h++) {
      data = df.getData(h);
      if (df.getFormatMode() == 'C') { convertComplexData(data, cxMode); }
      Convert.bb2ja(data.buf, 0, data.type,
                    fbuf, 0, (byte)'F', width);

      for (w=0; w<width; w++) {
        value = fbuf[w];
        if (value < minVal) { fbuf[w] = (float)minVal; }
        else if (value > maxVal) { fbuf[w] = (float)maxVal; }
        
        if (fbuf[w] < min) { min = fbuf[w]; }
        if (fbuf[w] > max) { max = fbuf[w]; }
      }

      if (positiveXDelta && !positiveYDelta) {
        index = ( rowNum - 1 ) * width;  //if so; top corner of image right most
      } else if (positiveXDelta && positiveYDelta) {
        index = ( width * height ) - ( width * rowNum );  //if so; bottom corner of image is the first corner
      } else if (!positiveXDelta && positiveYDelta) {
        index = ( width * height ) - ( ( rowNum - 1 ) * width );  //if so; bottom corner of image is left-most corner
      } else if (!positiveXDelta && !positiveYDelta) {
        index = ( rowNum - 1 ) * width + width;  //if so; top corner of image is left corner
      }

      for ( r = 0; r < fbuf.length; r++ ) {
        if ( positiveXDelta ) {
          buff[index++] = fbuf[r];
        } else {
          buff[--index] = fbuf[r];
        }
      }
      rowNum++;
    }

    scaled = 0;
    if (terrain) {
      //this assumes "terrain" style coloring correlates toward elevations,
      //and thus assumes 0 =  sea level and thus the middle of the range in the color table given
      adjVal = Math.min(min, -max);
      scaleFactor = ncolors / (-2f * adjVal);
    } else {
      //in otherwords simply normalizing the data values to fit into the color table range amount
      adjVal = min;
      scaleFactor = ncolors / (max - min);
    }

    //pass #2 : scaling to image color unit levels, picking out RGB integer color values, drawing image to screen
    for (int i=0; i<buff.length; i++) {
      //scale values
      scaled = (buff[i] - adjVal) * scaleFactor;

      //round-off adjustments
      //(for cases of values being just less than 0 or just greater than ncolors)
      if (scaled < 0) { scaled = 0; }
      scaled += 1;
      if (scaled > ncolors) { scaled = ncolors; }

      buff[i] = colors[(int)scaled].getRGB();

      //determine new color w/adjustment to image generation parameters
      rgb[i] = MColor.adjustColor((int)buff[i], cnt, brt, alpha, grayscale);
    }

    bi.setRGB(0, 0, width, height, rgb, 0, width);

    try {
      imf.open(2);
      OutputStream os = imf.io.getOutputStream();

      //creates the file
      boolean written = ImageIO.write(bi, fmt, os);
      if (written == false) {
        Shell.warning("GraphicsUtil: Unable to create appropriate image writer from format given, using " + defFormat + ".");
        ImageIO.write(bi, defFormat, os);
      }

      os.close();
    } catch (IOException e) {
      throw new MidasException("GraphicsUtil: Cannot write image " + imf.getName() + ": " + e.getMessage(), e);
    } finally {
      imf.close();
      df.close();
    }
  }

  /**
   *  Reduces the datatype of a Data object to float to prepare for processing
   *  (so as to change a complex datatype into a non-complex one)
   *
   *  @param  cxmode  Mode of complex conversion to apply to the data (PHASE, REAL, IMAG, 10LOG, 20LOG; anything else or null is MAG)
   */
  private static void convertComplexData(Data data, String cxmode) {
    if (cxmode == null) {
      //assumes MAG by default
      DataOp.mag(data, data, -1, 18);
    } else if (cxmode.equalsIgnoreCase("PHASE")) {
      DataOp.phase(data, data, -1, 18);
    } else if (cxmode.equalsIgnoreCase("REAL")) {
      DataOp.real(data, data, -1, 18);
    } else if (cxmode.equalsIgnoreCase("IMAG")) {
      DataOp.imag(data, data, -1, 18);
    } else if (cxmode.equalsIgnoreCase("10LOG")) {
      DataOp.dblogb(data, data, -1, 18);
    } else if (cxmode.equalsIgnoreCase("20LOG")) {
      DataOp.dblogb2(data, data, -1, 18);
    } else {
      DataOp.mag(data, data, -1, 18);
    }
  }

  /**
   * Take a BufferedImage and rotate it.  Note that there are two ways to think about 
   * "angle" rotation:  one is to think of rotating the image and the other
   * is to think of rotating the background irrespective of the image (so, rotating the frame of reference).
   * The latter type of thinking is what this method is based on the angle value defined, so rotation of 90
   * degrees under this system means that the image would appear to look rotated CW 90 degrees when viewed on-screen
   * (bottom-left corner becomes the top-left corner, and a square image would appear to be directly on its side).  
   * To guarantee better understanding of what the image should look like, consider that the pixels of the image are 
   * actual physical elements that all move (the top row moves to become the left row)
   *  
   * Note also that this is relative to the screen (getDefaultScreenDevice(), so if this is another compatible
   * environment body (a canvas, maybe), its rotation value may need to be adjusted accordingly.
   * @param image The BufferedImage to apply the rotation to
   * @param angle Rotation angle of the image in radians
   * @return The BufferedImage rotated at the given angle value
   */
  public static BufferedImage rotateImage(BufferedImage image, double angle) {
    double sin = Math.abs(Math.sin(angle));
    double cos = Math.abs(Math.cos(angle));
    int w = image.getWidth();
    int h = image.getHeight();
    int neww = (int)Math.floor(w * cos + h * sin);
    int newh = (int)Math.floor(h * cos + w * sin);
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice gd = ge.getDefaultScreenDevice();
    GraphicsConfiguration gc = gd.getDefaultConfiguration();
    BufferedImage result = gc.createCompatibleImage(neww, newh, Transparency.TRANSLUCENT);
    Graphics2D g = result.createGraphics();
    g.translate((neww-w)/2, (newh-h)/2);
    g.rotate(angle, w/2.0, h/2.0);
    g.drawRenderedImage(image, null);
    g.dispose();
    return result;
  }
}
