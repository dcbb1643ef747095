package nxm.sys.lib;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import nxm.sys.inc.MidasReference;

/**
 * A JNLP (Java Web Start) extension document: an in-memory template, or a file written on close
 * (opened with flag 2). It holds the codebase and href, the
 * information block, the all-permissions request, the Java VM asked for (j2se) and the resources
 * blocks (one per OS and architecture, each listing native-library JARs).
 */
public class JnlpFile {

  private final TextFile file;
  private boolean output;
  private String codebase, href;
  private boolean allPermissions;
  private final JnlpInformation info = new JnlpInformation();
  private AbstractJnlpJ2SE java;
  private final List<JnlpResources> resources = new ArrayList<>();

  /** An in-memory template. */
  public JnlpFile() { file = null; }

  /** A JNLP file. */
  public JnlpFile(MidasReference ref, String fileName) { file = new TextFile(ref, fileName); }

  /** Opens the file: 2 for output (written by close). */
  public boolean open(int flags) {
    output = (flags & 2) != 0;
    return file.open(flags);
  }

  /** Writes the document out if opened for output, and closes the file. */
  public void close() {
    if (output) file.write(toXML());
    file.close();
    output = false;
  }

  public String getCodebase() { return codebase; }
  public void setCodebase(String codebase) { this.codebase = codebase; }
  /** @param href the href of the document itself; null for none */
  public void setHref(String href) { this.href = href; }
  public JnlpInformation getInfo() { return info; }
  public void setAllPermissions(boolean all) { allPermissions = all; }
  /** @param java the Java VM asked for, written as a &lt;j2se&gt; in a resources block of its own */
  public void setJava(AbstractJnlpJ2SE java) { this.java = java; }
  public List<JnlpResources> getResources() { return resources; }

  /** @return the settings: CODEBASE, HREF, ALLPERMISSIONS, INFO={TITLE,VENDOR,HOMEPAGE}, J2SE={VERSION,INITHEAP,MAXHEAP}, RESOURCES={1={OS,ARCH,LOCALE,NATIVELIB={1=..}},..} */
  public Table toTable() {
    Table t = new Table();
    t.put("CODEBASE", codebase);
    t.put("HREF", href);
    t.put("ALLPERMISSIONS", allPermissions);
    Table ti = new Table();
    ti.put("TITLE", info.title);
    ti.put("VENDOR", info.vendor);
    ti.put("HOMEPAGE", info.homepage);
    t.put("INFO", ti);
    if (java != null) {
      Table tj = new Table();
      tj.put("VERSION", java.version);
      tj.put("INITHEAP", java.initialHeap);
      tj.put("MAXHEAP", java.maxHeap);
      t.put("J2SE", tj);
    }
    Table rs = new Table();
    for (JnlpResources r : resources) {
      Table tr = new Table(), libs = new Table();
      tr.put("OS", r.os);
      tr.put("ARCH", r.arch);
      tr.put("LOCALE", r.locale);
      for (JnlpNativeLib lib : r.jars) libs.put(Integer.toString(libs.size() + 1), lib.href);
      tr.put("NATIVELIB", libs);
      rs.put(Integer.toString(rs.size() + 1), tr);
    }
    t.put("RESOURCES", rs);
    return t;
  }

  /** Replaces the settings with those of a table made by toTable. */
  public void fromTable(Table t) {
    codebase = t.getS("CODEBASE");
    href = t.getS("HREF");
    allPermissions = t.getState("ALLPERMISSIONS");
    Table ti = t.getTable("INFO");
    info.title = (ti == null)? null : ti.getS("TITLE");
    info.vendor = (ti == null)? null : ti.getS("VENDOR");
    info.homepage = (ti == null)? null : ti.getS("HOMEPAGE");
    Table tj = t.getTable("J2SE");
    java = (tj == null)? null : new JnlpJ2SE(tj.getS("VERSION"), tj.getS("INITHEAP"), tj.getS("MAXHEAP"));
    resources.clear();
    Table rs = t.getTable("RESOURCES");
    for (String k : (rs == null)? new String[0] : rs.getKeys()) {
      Table tr = rs.getTable(k);
      JnlpResources r = new JnlpResources();
      r.os = tr.getS("OS");
      r.arch = tr.getS("ARCH");
      r.locale = tr.getS("LOCALE");
      Table libs = tr.getTable("NATIVELIB");
      for (String n : (libs == null)? new String[0] : libs.getKeys()) r.jars.add(new JnlpNativeLib(libs.getS(n)));
      resources.add(r);
    }
  }

  private String toXML() {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      doc.setXmlStandalone(true);
      Element jnlp = add(doc, doc, "jnlp");
      jnlp.setAttribute("spec", "1.0+");
      if (codebase != null) jnlp.setAttribute("codebase", codebase);
      if (href != null) jnlp.setAttribute("href", href);
      Element in = add(doc, jnlp, "information");
      if (info.title != null) add(doc, in, "title").setTextContent(info.title);
      if (info.vendor != null) add(doc, in, "vendor").setTextContent(info.vendor);
      if (info.homepage != null) add(doc, in, "homepage").setAttribute("href", info.homepage);
      if (allPermissions) add(doc, add(doc, jnlp, "security"), "all-permissions");
      if (java != null) {
        Element j = add(doc, add(doc, jnlp, "resources"), "j2se");
        if (java.version != null) j.setAttribute("version", java.version);
        if (java.initialHeap != null) j.setAttribute("initial-heap-size", java.initialHeap);
        if (java.maxHeap != null) j.setAttribute("max-heap-size", java.maxHeap);
      }
      for (JnlpResources r : resources) {
        Element re = add(doc, jnlp, "resources");
        if (r.os != null) re.setAttribute("os", r.os);
        if (r.arch != null) re.setAttribute("arch", r.arch);
        if (r.locale != null) re.setAttribute("locale", r.locale);
        for (JnlpNativeLib lib : r.jars) add(doc, re, "nativelib").setAttribute("href", lib.href);
      }
      add(doc, jnlp, "component-desc");
      Transformer tf = TransformerFactory.newInstance().newTransformer();
      tf.setOutputProperty(OutputKeys.INDENT, "yes");
      tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      StringWriter sw = new StringWriter();
      tf.transform(new DOMSource(doc), new StreamResult(sw));
      return sw.toString();
    } catch (Exception e) {
      throw new MidasException("Cannot make JNLP: " + e, e);
    }
  }

  private static Element add(Document doc, org.w3c.dom.Node parent, String name) {
    return (Element)parent.appendChild(doc.createElement(name));
  }

  /** The &lt;information&gt; block. */
  public static class JnlpInformation {
    private String title, vendor, homepage;
    public void setTitle(String title) { this.title = title; }
    public void setVendor(String vendor) { this.vendor = vendor; }
    public void setHomepage(String homepage) { this.homepage = homepage; }
  }

  /** The Java VM a JNLP asks for (a &lt;j2se&gt; element). */
  public abstract static class AbstractJnlpJ2SE {
    protected String version, initialHeap, maxHeap;
  }

  /** A &lt;j2se&gt; element: the Java version and the initial and maximum heap. */
  public static class JnlpJ2SE extends AbstractJnlpJ2SE {
    public JnlpJ2SE(String version, String initialHeap, String maxHeap) {
      this.version = version;
      this.initialHeap = initialHeap;
      this.maxHeap = maxHeap;
    }
  }

  /** A &lt;resources&gt; block for one OS, architecture and locale (each null for any). */
  public static class JnlpResources {
    private String os, arch, locale;
    private final List<JnlpNativeLib> jars = new ArrayList<>();
    public void setOS(String os) { this.os = os; }
    public void setArch(String arch) { this.arch = arch; }
    public void setLocale(String locale) { this.locale = locale; }
    public List<JnlpNativeLib> getJars() { return jars; }
  }

  /** A &lt;nativelib&gt; entry: a JAR of native libraries, relative to the codebase. */
  public static class JnlpNativeLib {
    private final String href;
    public JnlpNativeLib(String href) { this.href = href; }
  }
}
