package nxm.sys.libg;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Midas;

/** A file chooser. OK sends a message named after the chooser with the file name in data:
    relative to the current directory, or its full path with flag PATH; with flag EXT the file
    must exist. Cancel closes it without a reply. */
public class GFiles extends GWidget {
  /** Flag names for Parser.mask (bit 0 = QUAL). QUAL, SINGLEAUX and HIDEOPTS change nothing
      in this chooser. */
  public static String flagsList = "QUAL,SINGLEAUX,HIDEOPTS,PATH,EXT";
  private static final int PATH = 8, EXT = 16;

  /** The chooser. */
  final JFileChooser chooser;

  /** @param filter  e.g. "*.tbl" or "*.tmp|prm|png" */
  public GFiles(MPlot parent, String name, String defaultFile, String filter, Object x, Midas M,
                 int a, int b, int flags, MessageHandler h) {
    super(parent, name, flags, h);
    chooser = new JFileChooser(System.getProperty("user.dir"));
    chooser.setDialogType(((flags & EXT) != 0)? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
    if (filter != null && filter.startsWith("*.")) {
      chooser.setFileFilter(new FileNameExtensionFilter(filter, filter.substring(2).split("\\|")));
    }
    if (defaultFile != null) chooser.setSelectedFile(new File(defaultFile).getAbsoluteFile());
    chooser.addActionListener(e -> {
      File f = chooser.getSelectedFile();
      if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
        if (f == null || ((flags & EXT) != 0 && !f.exists())) return;
        // a name saved without an extension gets the filter's only one (e.g. .tbl)
        if ((flags & EXT) == 0 && filter != null && filter.matches("\\*\\.\\w+") && !f.getName().contains("."))
          f = new File(f.getPath() + filter.substring(1));
        send(0, fileName(f));
      }
      close();
    });
    box.add(chooser);
    if (alone) showAlone(name);
  }

  private String fileName(File f) {
    Path p = f.toPath().toAbsolutePath().normalize();
    if ((flags & PATH) != 0) return p.toString();
    Path cwd = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
    return p.startsWith(cwd)? cwd.relativize(p).toString() : p.toString();
  }
}
