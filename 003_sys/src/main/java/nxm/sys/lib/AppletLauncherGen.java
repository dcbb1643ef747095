package nxm.sys.lib;

import java.applet.Applet;
import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.MidasReference;
import nxm.sys.libg.MApplet;
import nxm.sys.libg.MColor;

/**
 * A bean to generate the files for running NeXtMidas in a browser. The class
 * supports customizing various aspects of the template applet said files. By
 * default NeXtMidas will be launched in a Java applet, however if
 * {@link #setCommand(java.lang.String)} is called one can instead have the
 * applet directly run just one command.
 *
 * When initially constructing the AppletLauncherGen object one should provide a
 * default codebase. It isn't necessary to call writeFiles; one can use
 * {@link #toHTML()} instead.
 *
 * The {@link JnlpFile} template can be found via
 * {@link #getJnlpTemplate()} and the various JNLP<code>/jnlp/information/*</code>
 * values set therein.
 */
public final class AppletLauncherGen {
    private static final String ALT_TEXT = "Your browser understands the &lt;APPLET&gt; tag "
            + "but is not running the Java applet (is Java enabled in your preferences?)";

    private static final boolean ONE_LINE_ARCHIVE = true;

    private String appletID = "APPLET";
    private String appletName = "NeXtMidas Applet";
    private boolean appletDebug = false;
    private String pageTitle = null; // defaults to appletName

    private Class<? extends Applet> mainClass = MApplet.class;
    private String nmStartup = null;
    private String command = null;

    private String image = null;
    private int width = 640;
    private int height = 480;
    private Color boxBgColor = MColor.getColor("#333333");
    private Color boxFgColor = MColor.getColor("#FFFFFF");

    private final List<String> optionTrees = new ArrayList<>();
    private String writeAux = null;
    private final List<String> readAux = new ArrayList<>();

    private final Map<String, String> params = new LinkedHashMap<>();

    private final JnlpFile jnlp = new JnlpFile();
    private final JnlpFile.AbstractJnlpJ2SE java;

    /**
     * Creates a new AppletLauncherGen.
     *
     * @param appletID HTML applet id; may not be null.
     * @param appletName The applet name (and default title); may contain
     * spaces.
     * @param vendor The JNLP vendor.
     * @param homepage The JNLP homepage.
     * @param codebase The default directory (full URL) where the target
     * resources are found. This should end with a "/" to indicate a directory.
     * @param javaVersion The Java VM version to require.
     * @param javaInitHeap The initial Java VM heap size.
     * @param javaMaxHeap The maximum Java VM heap size.
     */
    public AppletLauncherGen(String appletID, String appletName, String vendor, String homepage, String codebase, String javaVersion, String javaInitHeap, String javaMaxHeap) {
        // The J2SE settings are built from the three Java arguments and go with the JNLP
        // template, so each generated file asks for that Java VM.
        java = new JnlpFile.JnlpJ2SE(javaVersion, javaInitHeap, javaMaxHeap);
        jnlp.setJava(java);

        // Save applet id and name
        setAppletID(appletID);
        setAppletName(appletName);

        // Set the codebase and a placeholder href
        setCodebase(codebase);
        // The href and title are placeholders. writeFiles clears the href and sets a per-tree
        // title on each generated file.
        jnlp.setHref("##TBD##");

        // Setup the JNLP's /jnlp/information/* settings
        jnlp.getInfo().setTitle("##TBD##");
        jnlp.getInfo().setVendor(vendor);
        jnlp.getInfo().setHomepage(homepage);

        // Request all permissions
        jnlp.setAllPermissions(true);
    }


//
// Core Options
//

    /**
     * @return the title of the web page.
     */
    public String getPageTitle() {
        // Falls back through the applet name to the applet id, which setAppletID keeps non-null,
        // so this never returns null.
        return pageTitle == null ? getAppletName() : pageTitle;
    }

    /**
     * Sets the title of the web page. By default this is the same as the
     * applet name.
     *
     * @param title the new page title.
     */
    public void setPageTitle(String title) {
        pageTitle = title;
    }

    /**
     * @return the applet name (or the applet id if no name is set).
     */
    public String getAppletName() {
        return appletName == null ? getAppletID() : appletName;
    }

    /**
     * Sets a user friendly display name for the applet.
     *
     * @param name the new applet name.
     */
    public void setAppletName(String name) {
        appletName = name;
    }

    /**
     * @return the applet id.
     */
    public String getAppletID() {
        return appletID;
    }

    /**
     * Sets the applet id. The default id is "APPLET".
     *
     * @param id the new applet id.
     */
    public void setAppletID(String id) {
        // The id is the last fallback for the name and title and is written as the WIN parameter,
        // so null is rejected.
        if (id == null)
            throw new NullPointerException("Applet ID can not be null.");

        appletID = id;
    }

    /**
     * @return whether to start the applet in debug mode.
     */
    public boolean getAppletDebug() {
        return appletDebug;
    }

    /**
     * Whether or not to start the applet in debug mode.
     *
     * @param debug new debug mode setting.
     */
    public void setAppletDebug(boolean debug) {
        appletDebug = debug;
    }

    /**
     * @return the <code>Applet</code> to launch with.
     */
    public Class<? extends Applet> getMainClass() {
        return mainClass;
    }

    /**
     * Sets the <code>Applet</code> class to instantiate when running the
     * application from a browser. The default is {@link MApplet}.
     *
     * @param mainClass the new main class for the applet
     */
    public void setMainClass(Class<? extends Applet> mainClass) {
        if (mainClass == null)
            throw new NullPointerException("Main class can not be null.");

        this.mainClass = mainClass;
    }

    /**
     * @return the codebase (download location) for the HTML and JNLP files.
     */
    public String getCodebase() {
        return jnlp.getCodebase();
    }

    /**
     * Updates the web codebase used for both the HTML applet and the JNLP files.
     *
     * @param codebase new codebase for all resources, ending with a "/".
     */
    public void setCodebase(String codebase) {
        jnlp.setCodebase(codebase);
    }


//
// Applet Settings
//

    /**
     * @return the width of the NeXtMidas application.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Changes the width of the NeXtMidas application. The default width is 640.
     *
     * @param width the new width of the NeXtMidas applet.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the height of the NeXtMidas application.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Changes the height of the NeXtMidas application. The default height is
     * 480.
     *
     * @param height the new height of the NeXtMidas applet.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the splashscreen background color.
     */
    public Color getBoxBgColor() {
        return boxBgColor;
    }

    /**
     * Changes the background color for the splashscreen that shows while
     * loading. The default background is "#333333".
     *
     * @param color the new background
     */
    public void setBoxBgColor(Color color) {
        if (color == null)
            throw new NullPointerException("Color can not be null.");

        boxBgColor = color;
    }

    /**
     * @return the splashscreen foreground color.
     */
    public Color getBoxFgColor() {
        return boxFgColor;
    }

    /**
     * Changes the foreground color for the splashscreen that shows while
     * loading. The default foreground is white.
     *
     * @param color the new foreground
     */
    public void setBoxFgColor(Color color) {
        if (color == null)
            throw new NullPointerException("Color can not be null.");

        boxFgColor = color;
    }

    /**
     * @return the URL of the image to display
     */
    public String getImage() {
        return image;
    }

    /**
     * Changes the image shown by the applet while loading.
     *
     * @param image the new image URL, or null for none
     */
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * @return the list of option trees used by this applet.
     */
    public List<String> getOptionTrees() {
        // This is the live list, so changes made through it show up in the generated HTML and JNLP
        // files.
        return optionTrees;
    }

    /**
     * Sets the list of option trees to include.
     *
     * @param opts the set of option trees.
     * @see #setOptionTrees(java.lang.String...)
     */
    public void setOptionTrees(List<? extends String> opts) {
        // The list is cleared before copying. Passing the list returned by getOptionTrees
        // therefore leaves no trees.
        optionTrees.clear();
        optionTrees.addAll(opts);
    }

    /**
     * Sets the list of option trees to include. This method is equivalent to
     * calling {@link #setOptionTrees(java.util.List)}.
     *
     * @param opts the set of option trees.
     * @see #setOptionTrees(java.util.List)
     */
    public final void setOptionTrees(String... opts) {
        setOptionTrees(Arrays.asList(opts));
    }

    /**
     * @return a list of all the option trees, in a big string, CSV style.
     */
    private String _getOpts() {
        // Joins upper-cased names with commas and no spaces: ["user","ucl"] gives "USER,UCL", and
        // no trees gives "".
        StringBuilder str = new StringBuilder();
        boolean first = true;

        for (String opt : getOptionTrees()) {
            if (!first)
                str.append(',');

            str.append(opt.toUpperCase());
            first = false;
        }

        return str.toString();
    }

    /**
     * @return the command to run via NeXtMidas's command line.
     */
    public String getCommand() {
        return command;
    }

    /**
     * Sets the command to directly execute by the new NeXtMidas runtime. This
     * also resets the main class to {@link MApplet}.
     *
     * @param cmd the new command to execute, null argument to clear.
     */
    public void setCommand(String cmd) {
        // This undoes an earlier setMainClass, so a custom main class must be set after the
        // command.
        mainClass = MApplet.class;
        this.command = cmd;
    }

    /**
     * @return an unmodifiable view of the list of auxiliary paths being read.
     */
    public List<String> getReadAux() {
        // The view cannot be modified but reflects later calls to setReadAux.
        if (readAux != null)
            return Collections.unmodifiableList(readAux);

        return Arrays.asList(new String[] { writeAux });
    }

    /**
     * Sets the auxiliary paths which are loaded at run time.
     *
     * @param readAux the AUX paths to load; never null, but may be an empty
     * array.
     */
    public final void setReadAux(String... readAux) {
        setReadAux(Arrays.asList(readAux));
    }

    /**
     * Sets the auxiliary paths being read when the new NeXtMidas starts.
     *
     * Duplicate entries are not removed from the list and the order of the
     * entries is preserved.
     *
     * @param readAux the list of auxiliary paths.
     * @see #setReadAux(java.lang.String...)
     * @see #setAux(java.lang.String, java.lang.String...)
     */
    public void setReadAux(List<String> readAux) {
        this.readAux.clear();
        this.readAux.addAll(readAux);
    }

    /**
     * @return the AUX path to write to. If none is set, the first read AUX path
     * is returned (if any).
     */
    public String getWriteAux() {
        // With no write path set, the first read path doubles as the write path.
        if (writeAux == null && !readAux.isEmpty()) {
            return readAux.get(0);
        }

        return writeAux;
    }

    /**
     * Sets the new aux path to write to.
     *
     * @param writeAux the new write target.
     *
     * @see #setReadAux(java.lang.String...)
     * @see #setAux(java.lang.String, java.lang.String...)
     */
    public void setWriteAux(String writeAux) {
        this.writeAux = writeAux;
    }

    /**
     * Sets the write AUX and read AUX paths for the new application.
     *
     * @param writeAux the new write target.
     * @param readAux the list of auxiliary paths.
     *
     * @see #setWriteAux(java.lang.String)
     * @see #setReadAux(java.lang.String...)
     */
    public final void setAux(String writeAux, String... readAux) {
        setWriteAux(writeAux);
        setReadAux(readAux);
    }

    /**
     * @return AUX setting for the new application, or null if there is none.
     */
    private String getAux() {
        // The result is the write path, a space, then the read paths joined by '|'. Write W with
        // reads A and B gives "W A|B". With no write path set, the first read path appears twice,
        // as in "A A|B".
        String          write   = getWriteAux();
        List<String>    read    = getReadAux();

        boolean first = true;

        StringBuilder str = new StringBuilder();

        // getWriteAux returns null only when the read list is empty, so past this check write is
        // non-null.
        if (write == null && read.isEmpty())
            return null;

        str.append(write);

        for (String aux : read) {
            if (first)
                str.append(' ').append(aux);
            else
                str.append('|').append(aux);

            first = false;
        }

        return str.toString();

    }


//
// NMSTARTUP
//

    /**
     * @return the NMSTARTUP value.
     */
    public String getNmStartup() {
        return nmStartup;
    }

    /**
     * Sets the new value for the NMSTARTUP.USER applet parameter.
     *
     * @param mcr the new NMSTARTUP value.
     */
    public void setNmStartup(String mcr) {
        this.nmStartup = mcr;
    }


//
// Archives
//

    /**
     * @return the comma-separated list of archives for the applet tag.
     */
    private CharSequence getArchive() {
        StringBuilder str = new StringBuilder();

        // applet-launcher.jar must be the first archive, as the notes in the generated HTML state.
        // A tree JAR of the same name is skipped rather than listed twice.
        str.append("applet-launcher.jar");

        for (String jar : getOptionTreeJars(true)) {
            if (jar.trim().equals("applet-launcher.jar"))
                continue;

            // Trimming removes the indent added by getOptionTreeJars(true). Tree "ucl" with one
            // JAR foo.jar gives "applet-launcher.jar,nxm-ucl.jar,foo.jar".
            str.append(",")
               .append(jar.trim());
        }

        return str;
    }

    public List<String> getOptionTreeJars() {
        return getOptionTreeJars(false);
    }

    /**
     * Each tree contributes its own nxm-<tree>.jar followed by that tree's JAR files. The indent
     * prefixes two spaces only to the latter.
     */
    private List<String> getOptionTreeJars(boolean indent) {
        List<String> jars = new LinkedList<>();

        for (String opt : getOptionTrees()) {
            jars.add("nxm-" + opt.toLowerCase() + ".jar");

            if (indent) {
                for (File f : OptionTree.getJarFiles(opt))
                    jars.add("  " + f.getName());
            } else {
                for (File f : OptionTree.getJarFiles(opt))
                    jars.add(f.getName());
            }
        }

        return jars;
    }


//
// JNLP settings
//

    /**
     * @return the JNLP template settings.
     */
    public JnlpFile getJnlpTemplate() {
        return jnlp;
    }

    /**
     * @return the <jnlp><j2se> settings.
     */
    public JnlpFile.AbstractJnlpJ2SE getJava() {
        return java;
    }


//
// Raw Params
//

    /**
     * @return a map of <i>extra</i> param:value entries to include in the HTML
     * <APPLET> tag.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * @return a map of the internal param:value entries for the HTML <APPLET> tag.
     */
    public Map<String, String> getInternalParams() {
        // Insertion order is kept, so these params appear in the HTML in this order, ahead of the
        // extra ones from getParams.
        Map<String, String> map = new LinkedHashMap<>();

        map.put("codebase_lookup", "false");
        map.put("boxbgcolor", MColor.toString(getBoxBgColor()));
        map.put("boxfgcolor", MColor.toString(getBoxFgColor()));

        if (getImage() != null)
            map.put("image", getImage());

        map.put("subapplet.classname", getMainClass().getName());
        map.put("subapplet.displayname", getAppletName());
        map.put("noddraw.check", "true");
        map.put("progressbar", "true");

        // List all JNLP URLs
        map.put("jnlpNumExtensions", Integer.toString(getOptionTrees().size()));

        // Extension keys are numbered from 1 to match the count above. Tree "user" gives
        // jnlpExtension1 with the codebase followed by "nxm-user-native.jnlp". That is the same
        // name writeFiles writes, so the codebase needs its trailing "/".
        int i = 0;

        for (String opt : getOptionTrees()) {
            String key      = "jnlpExtension" + (++i);
            String value    = getCodebase() + "nxm-" + opt.toLowerCase() + "-native.jnlp";

            map.put(key, value);
        }

        // NeXtMidas uses these
        map.put("DEBUG", Boolean.toString(getAppletDebug()));
        map.put("WIN", getAppletID());
        // OPTS and PATH both receive the same upper-cased, comma-joined tree list.
        map.put("OPTS", _getOpts());
        map.put("PATH", _getOpts());

        if (getNmStartup() != null)
            map.put("NMSTARTUP.USER", getNmStartup());

        if (getCommand() != null)
            map.put("CMD", getCommand());

        // Specify specific AUX paths
        if (getAux() != null)
            map.put("AUX", getAux());

        return map;
    }


//
// Creation of the files
//

    /**
     * Writes all HTML and JNLP files which can be used to run NeXtMidas in a
     * browser.
     *
     * @param ref context reference for determining where files should be written
     * to.
     * @param dir the directory to write into (e.g., "/path/to/nxm-web/").
     * @param webPageName the name of the webpage itself (e.g.,
     * "index.html").
     * @return a list of the files that were just created.
     * @deprecated use {@link #writeFiles(nxm.sys.inc.MidasReference,
     *  java.lang.String, java.lang.String)}
     */
    @Deprecated
    public List<String> writeFiles(Object ref, String dir, String webPageName) {
        if (ref instanceof MidasReference)
            return writeFiles((MidasReference) ref, dir, webPageName);

        return writeFiles(Convert.ref2Midas(ref), dir, webPageName);
    }

    /**
     * Writes all HTML and JNLP files which can be used to run NeXtMidas in a
     * browser.
     *
     * One JNLP file is created for each of the desired option trees.
     *
     * @param ref context reference for determining where files should be written
     * to.
     * @param dir the directory to write into (e.g., "/path/to/nxm-web/").
     * @param webPageName the name of the webpage itself (e.g.,
     * "index.html").
     * @return a list of the files that were just created.
     */
    public List<String> writeFiles(MidasReference ref, String dir, String webPageName) {
        List<String> fileNames = new LinkedList<>();
        Midas midas = Convert.ref2Midas(ref);


        // When the reference yields no context, the shared context is used for the native JAR
        // lookup.
        if (midas == null)
            midas = Shell.getSharedMidasContext();

        // Save the HTML applet file.
        dir = FileUtil.terminatePath(dir);
        // The directory is terminated first, so the page name and the JNLP names land inside it.
        String htmlName = dir + webPageName;
        TextFile htmlFile = new TextFile(ref, htmlName);
        htmlFile.open(2);
        htmlFile.write(toHTML().toString());
        htmlFile.close();

        fileNames.add(htmlName);

        for (String opt : getOptionTrees()) {
            String jnlpName = dir + "nxm-" + opt.toLowerCase() + "-native.jnlp";
            JnlpFile jnlpFile = new JnlpFile(ref, jnlpName);

            jnlpFile.open(2);
            // Each file starts from the template's settings, then gets its own null href and
            // per-tree title.
            jnlpFile.fromTable(getJnlpTemplate().toTable());
            jnlpFile.setHref(null);
            jnlpFile.getInfo().setTitle("NeXtMidas " + opt.toUpperCase() + " Option Tree");

            // Find JARs matching the given option.
            for (Map.Entry<String, List<String>> e : findNativeJars(midas, opt).entrySet()) {
                String                               osArch = e.getKey();
                // The key is split at its last '-', so "linux-amd64" gives OS part "linux" and
                // arch part "amd64". A key must contain a '-'.
                int                                  i      = osArch.lastIndexOf('-');
                List<String>                         osList = Util.getOSList(osArch.substring(0, i));
                List<String>                         archList = Util.getArchList(osArch.substring(i + 1));
                List<String> jars = e.getValue();

                // One resources block is added per OS and arch pair, each holding every JAR for
                // the key. Two OS names and two arches give four blocks.
                for (String os : osList) {
                    for (String arch : archList) {
                        JnlpFile.JnlpResources r = new JnlpFile.JnlpResources();

                        r.setOS(os);
                        r.setArch(arch);
                        r.setLocale(null);

                        for (String jar : jars) {
                            r.getJars().add(new JnlpFile.JnlpNativeLib(jar));
                        }

                        jnlpFile.getResources().add(r);
                    }
                }
            }

            jnlpFile.close();
            fileNames.add(jnlpName);
        }

        return fileNames;
    }

    /**
     * Finds all the JAR files associated with native libraries so they
     * may be added to the JNLP.
     *
     * @param midas Midas context.
     * @param opt option tree being sought.
     * @return a map of OS-arch to JAR list.
     */
    private Map<String, List<String>> findNativeJars(Midas midas, final String opt) {
        // Matches JARs named nxm-<tree>-native-<os>-<arch>.jar in the jars directory under the
        // NeXtMidas root.
        final String    prefix  = "nxm-" + opt.toLowerCase() + "-native-";
        final String    suffix  = ".jar";
        final String nmroot = FileUtil.terminatePath(Shell.getNmRoot());
        final String    dir     = FileUtil.terminatePath(nmroot + "jars");

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(suffix);
            }
        };

        Map<String, List<String>> jars = new LinkedHashMap<>();
        String[] files = midas.io.listFiles(dir, filter);

        // A null listing yields an empty map, and the JNLP then gets no native resources.
        if (files == null)
            return jars;

        for (String fname : files) {
            // The key is the name with prefix and ".jar" removed: "nxm-ucl-native-linux-amd64.jar"
            // gives "linux-amd64". JARs sharing a key are grouped in listing order.
            String osArch = fname.substring(prefix.length(), fname.length() - suffix.length());

            if (!jars.containsKey(osArch))
                jars.put(osArch, new LinkedList<String>());

            jars.get(osArch).add(fname);
        }

        return jars;
    }

    /**
     * Generates the full HTML web page containing the applet.
     *
     * @return the web page's content.
     */
    public CharSequence toHTML() {
        StringBuilder html = new StringBuilder();

        html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
        html.append("<html>\n");
        html.append("  <head>\n");
        html.append("    <meta http-equiv='Content-Type' content='text/html'>\n");
        html.append("    <title>").append(getPageTitle()).append("</title>\n");
        html.append("  </head>\n");
        html.append("  <body style='margin: 0px;'>\n");

        toAppletHTML(html);

        html.append("  </body>\n");
        html.append("</html>\n");

        return html;
    }

    /**
     * Creates just the <applet> element of the HTML web page.
     *
     * @return the HTML for the applet element.
     */
    public CharSequence toAppletHTML() {
        return toAppletHTML(new StringBuilder());
    }

    /**
     * Appends the <applet> element of the HTML web page to the given builder.
     *
     * @param html the builder to append to.
     * @return the given builder.
     */
    private StringBuilder toAppletHTML(StringBuilder html) {
        // The browser loads this launcher class. The applet class itself reaches it through the
        // subapplet.classname parameter.
        String          classname   = "org.jdesktop.applet.util.JNLPAppletLauncher";

        html.append("    <!-- Notes:                                                              -->\n");
        html.append("    <!--   1. When listing the archives used, applet-launcher.jar must be    -->\n");
        html.append("    <!--      the FIRST entry in the list.                                   -->\n");
        html.append("    <!--                                                                     -->\n");
        html.append("    <!--   2. The way applet-launcher.jar is signed and the  presence (or    -->\n");
        html.append("    <!--      absence) of the 'Trusted-Library: true' entry in the JAR       -->\n");
        html.append("    <!--      manifest is extremely important.                               -->\n");
        html.append("    <!--                                                                     -->\n");
        html.append("    <!--        [If you get this step wrong, you will be pulling your hair   -->\n");
        html.append("    <!--         out for hours trying to figure out what is wrong. The       -->\n");
        html.append("    <!--         errors the Java plug-in provides in this situation are      -->\n");
        html.append("    <!--         cryptic (at best) and you can even get into a situation     -->\n");
        html.append("    <!--         with a blank applet box and no indication as to what the    -->\n");
        html.append("    <!--         cause is.]                                                  -->\n");
        html.append("    <!--                                                                     -->\n");
        html.append("    <!--   3. In theory it is possible to do something like:                 -->\n");
        html.append("    <!--        <applet height='600' width='400'>                            -->\n");
        html.append("    <!--           <param name='jnlp_href' value='myfile.jnlp'>              -->\n");
        html.append("    <!--        </applet>                                                    -->\n");
        html.append("    <!--      But even among modern browsers with the Oracle Java 7 and/or   -->\n");
        html.append("    <!--      OpenJDK (IcedTea-Web) plug-in, support for that appears        -->\n");
        html.append("    <!--      extremely limited on Linux, hence why that is not used here.   -->\n");
        html.append("    <!--                                                                     -->\n");
        html.append("    <applet id='").append(getAppletID()).append("'\n");
        html.append("            code='").append(classname).append("'\n");
        html.append("            codebase='").append(getCodebase()).append("'\n");
        html.append("            archive='").append(getArchive()).append("'\n");
        html.append("            width='").append(getWidth()).append("'\n");
        html.append("            height='").append(getHeight()).append("'\n");
        html.append("            name='").append(getAppletName()).append("'\n");
        html.append("            alt='").append(ALT_TEXT).append("'\n");
        html.append("            mayscript>\n");

        // Internal params come first and extra params follow. A key present in both maps produces
        // two param tags.
        for (Map.Entry<String, String> e : getInternalParams().entrySet())
            html.append("      <param name='").append(e.getKey()).append("' value='").append(e.getValue()).append("'>\n");

        for (Map.Entry<String, String> e : getParams().entrySet())
            html.append("      <param name='").append(e.getKey()).append("' value='").append(e.getValue()).append("'>\n");

        html.append("      Your browser is completely ignoring the &lt;APPLET&gt; tag or\n");
        html.append("      you don't have the Java Plug-in installed/setup for your browser.\n");
        html.append("    </applet>\n");

        return html;
    }
}
