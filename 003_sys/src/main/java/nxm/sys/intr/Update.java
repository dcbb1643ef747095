package nxm.sys.intr;

import java.util.regex.Pattern;

import nxm.sys.lib.CommandLine;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

/**
 *      <b>UPDATE</b> - update NeXtMidas command line information
 * ****************************************************************
 *
 * <ul><b>UPDATE</b> is used to update/add/remove command line information in the
 * COMMANDS.CNF file of an option tree.
 *<p></ul>
 *
 *<p><i><b>Command name identifier</b></i><br>
 * The leading character must be a letter or underscore; subsequent characters may be
 * letters, digits, or underscores. A single '*' may mark the end of the abbreviated part
 * of the name. File extensions (.MM, .JAVA, .FOR) are not allowed.
 *<p><i><b>Support Categories</b></i><br>
 * Any of: IPMHDOU.
 *<p>&nbsp;<table width=100% align=center cellpadding=0 cellspacing=0>
 *<tr><td>&nbsp;<td align=left><p><b>Parameters/Options</b></table><p>
 *<pre><table cellpadding=0 cellspacing=0>
 *<td>/DELETE <td><td width=20>&nbsp;
 *<td width=420> Delete requested entry (implies /AUTO).
 *<tr><td>/AUTO   <td><td>Update without prompting.
 *<tr><td></td><td></td><td></table></pre>
*/
public class Update extends Intrinsic {
   /**
    * Only upper-case letters match, so a name must already be upper case when it reaches this
    * pattern. One optional '*' may split the abbreviated part from the rest, as in "PL*OT" or
    * "PLOT*".
    */
   private static final Pattern CMD_NAME_REGEX = Pattern.compile("[A-Z_][A-Z0-9_]*([*][A-Z0-9_]*)?");

   CommandLine OldCmdLine;
   CommandLine CurCmdLine;
   String path;
   boolean done = false;
    
   @Override
   public int process() {
      // /DELETE forces /AUTO, so a delete never prompts.
      boolean delete = MA.getState("/DELETE");
      boolean autoUpdate = MA.getState("/AUTO") || delete;

      String commandName = MA.getS("NAME");
      String support = MA.getS("SUPPORT");
      String sargs   = MA.getS("NARGS");      
      String opt = "";

      // Resolution runs before the ";" split, so an abbreviation found in the dictionary is
      // replaced by its full name without the dictionary's option suffix.
      commandName = getCommandName(commandName);

      // A name given as "NAME;OPT" carries its option tree: "FOO;USER" yields name FOO and option
      // USER.
      int iSemi = commandName.indexOf(";");
      if (iSemi >= 0) {
         opt = commandName.substring(iSemi + 1);
         commandName = commandName.substring(0, iSemi);
      }
      
      if (commandName.length() == 0) {
         commandName = promptUser("Command name", "", null);
         if (commandName == null || commandName.length() == 0)
            throw new MidasException("UPDATE: No command name specified.");
         
         commandName = commandName.toUpperCase();
      }

      // Check for file extension, which is not allowed.
      if (commandName.endsWith(".MM") ||
          commandName.endsWith(".JAVA") ||
          commandName.endsWith(".FOR")) {
         throw new MidasException("UPDATE: Illegal command name '" + commandName + "'. "
                                  + "Do not include file extension when calling UPDATE.");
      }
      
      if (!CMD_NAME_REGEX.matcher(commandName).matches()) {
         throw new MidasException("UPDATE: Illegal command name '" + commandName + "'. "
                 + "Command names must start with a letter and may only include letters (A-Z)"
                 + " numbers (0-9) and the underscore (_).");
      }

      String savedOpt = opt;

      // An explicit OPT argument wins over the option attached to the name. The warning fires only
      // when the two differ ignoring case.
      opt = MA.getS("OPT", opt);
      if (!savedOpt.equals("") && !savedOpt.equalsIgnoreCase(opt)) {
         M.warning("Option '" + savedOpt + "' on command name overridden by OPT=" + opt);
      }
      
      path = "" + M.results.get("OPT.PATH");

      // In interactive mode a given option narrows the search to that one tree. In /AUTO mode the
      // full path from OPT.PATH is kept.
      if (!autoUpdate && opt != null && !opt.equals(""))
         path = opt;

      OldCmdLine = new CommandLine(commandName, path);

      // An existing entry is edited in place, so fields not given here keep their stored values.
      if (OldCmdLine.isInCommandsFile(path))
         CurCmdLine = OldCmdLine;
      else
         CurCmdLine = new CommandLine(commandName, opt, support, sargs, null);

      if (opt != null && !opt.equals(""))
         CurCmdLine.setOption(opt);

      if (MA.isPresent("SUPPORT"))
         CurCmdLine.setSupport(support);

      if (MA.isPresent("NARGS"))
         CurCmdLine.setNargsString(sargs);

      // Override Nargs if dictionary has it set.
      int entry = M.dictionary.findMatch(commandName);
      // The dictionary NARGS is applied after the NARGS argument, so it takes precedence over it.
      if (entry != -1) {
      	Table tbl = M.dictionary.getEntry(entry);
         		
      	if (tbl != null && tbl.containsKey("NARGS"))
      		CurCmdLine.setNargsString(tbl.getS("NARGS"));
      }
      
      int nargs = CurCmdLine.getNargs();
      String defs = ",";

      boolean anyDefaultsPresent = false;

      // The list starts with a comma and ends each slot with one. With NARGS 2, DEF1=A and a
      // stored second default B it is ",A,B,". Slots without a DEFn keep their stored default.
      for (int i = 1; i <= nargs; i++) {
      	String defStr = MA.getS("DEF" + i);
      	if (defStr != null && !defStr.isEmpty()) {
      		anyDefaultsPresent = true;
      		defs = defs.concat(defStr + ",");
         }
      	else {
      		defs = defs.concat(CurCmdLine.getDefault(i) + ",");
         }
      }

      // Stored defaults are replaced only when at least one DEFn was given.
      if (anyDefaultsPresent)
    	  CurCmdLine.setDefaults(defs);

      // prompt() sets done when a required answer comes back empty, and that skips the rewrite and
      // the PATH,REDO below.
      if (!autoUpdate && !done) {
    	  prompt(commandName);
      }

      if (!done) {
	      updateCommand(delete);

         Shell.runCommand(M, "PATH,REDO");
      }

      return 9;
   }

   private String getCommandName(String cmdName) {
      // Reduce abbreviated name to actual command name, if possible
      Parser p = M.dictionary.findParser(cmdName);
      if (p != null) {
         String tmp = p.get(1);
         int i = tmp.indexOf(';');
         return tmp.substring(0, i);
      }

      return cmdName;
   }

   /**
    * Asks only for fields not given as arguments. An empty answer with an empty or missing default
    * sets done, so nothing is written.
    */
   public void prompt(String commandName) {
		if (!MA.isPresent("OPT")) {
		   String opt = CurCmdLine.getOption();
		   // With no stored option, the first entry of the comma-separated path is offered:
		   // "USER,SITE" offers USER.
		   if (opt.equals("") && path != null) {
		      int index = path.indexOf(",");
		      if (index != -1)
		         opt = path.substring(0, index);
		      else
		         opt = path;
		   }

		   opt = promptUser("Option tree (USER, SITE, UCL, etc):", opt, "Invalid option tree entered");
		   if (opt != null && !opt.isEmpty())
		      CurCmdLine.setOption(opt);
		   else
		      done = true;
		}

		// See if path and current option are mismatched.
		if (path.toUpperCase().indexOf(CurCmdLine.getOption().toUpperCase()) < 0) {
		   M.error(CurCmdLine.getOption() + " is not in path " + path);
		}

		String nameAbbrev = CurCmdLine.getAbbrevName();
      String nameFull = CurCmdLine.getName();

		// Query if a '*' not already supplied
		if (commandName.indexOf("*") <= 0) {
		   // The abbreviation is asked only when the given name has no '*' past its first
		   // character.
		   nameAbbrev =
                 promptUser(nameFull + " Abbreviation:", nameAbbrev, "Invalid name abbreviation entered");
		}
		CurCmdLine.setAbbrevName(nameAbbrev);
		if (!MA.isPresent("SUPPORT")) {
		   String support = CurCmdLine.getSupport();
		   if (support == null || support.isEmpty())
		      support = "M";

		   // The answer is trimmed and upper-cased before it is validated.
		   support= promptUser("Support (Any of: IPMHDOU)", support, "Invalid support entered");
		   if (support != null && !support.isEmpty()) {
		      support = support.trim().toUpperCase();

		      if (!CommandLine.isValidSupport(support)) {
		         M.error("Invalid support '" + support + "' entered. Valid supports are " + CommandLine.getValidSupports());
		      }

		      CurCmdLine.setSupport(support);
		   }
		   else
		      done = true;
		}

		if (!MA.isPresent("NARGS")) {
		   String sargs   = CurCmdLine.getNargsString();
		   sargs = promptUser("Number of arguments", sargs, "Invalid NARGS entered");
		   if (sargs != null && !sargs.isEmpty())
		      CurCmdLine.setNargsString(sargs);
		   else
		      done = true;
		}

		int nargs = CurCmdLine.getNargs();
		String defs = ",";

		for (int i = 1; i <= nargs; i++) {
		   String token = CurCmdLine.getDefault(i);

		   if (!MA.isPresent("DEF" + i)) {
		      if (token == null)
		         token = "";

		      String prompt1 = "Default (TAG=value or - to remove) " + i;
		      String msg= "Invalid default value entered";
		      token = promptUser(prompt1, token, msg);
		   }

	      // A "-" answer leaves that slot empty. Answers "A" and "-" for two arguments give
	      // ",A,,".
	      if (token.equals("-"))
	         defs = defs.concat(",");
	      else
	         defs = defs.concat(token + ",");
		}

		CurCmdLine.setDefaults(defs);
      
   }

   /**
    * Prompt the user for input with a default value.
    * @param prompt the prompt text shown to the user.
    * @param def the default value to use when no entry is made (empty string).
    * @param warnMsg the message to display when no entry is made and there is no default.
    * @return the given input result from the user or the default.
    */
   private String promptUser(String prompt, String def, String warnMsg) {
      // Without a default the prompt shows no bracketed value. An empty answer then returns null
      // after the warning.
      if (def != null)
         prompt = prompt + " [" + def + "] -> ";

      String strInput = M.terminal.getInput(prompt, "", 2);

      // Answers starting with '!', '[' or '^' are discarded and treated like an empty answer.
      if (strInput.startsWith("!") ||
          strInput.startsWith("[") ||
          strInput.startsWith("^")) {
         Shell.warning("Invalid input. Setting to default, if applicable");

         strInput = "";
      }

      if (strInput.length() == 0) {
         strInput = def;

         if (def == null)
            M.warning(warnMsg);
      }

      return strInput;
   }

   private String[] getTemplate() {
      // Get template with default, prefilled entries, if possible.
      String fname = M.io.name("CFG", "commands", "template", "SYS");
      TextFile infile = new TextFile(M, fname);
      String[] lines = null;
      // If the template cannot be opened, the array is empty and a new commands file holds only
      // the entry being written.
      if (infile.open(32))
         lines = infile.readAllLines();
      else
         lines = new String[0];
      
      infile.close();
      return lines;
   }

	/**
	 * Keeps the file sorted by command name. The entry goes before the first line whose name
	 * compares greater or equal, and a line with an equal name is dropped. That replaces it, or
	 * with delete set, removes it.
	 */
	private void updateCommand(boolean delete) {
      boolean updated = false;
      String fname = M.io.name("CFG", "commands", "cnf", CurCmdLine.getOption());
      TextFile infile = new TextFile(M, fname);
      TextFile outfile = new TextFile(M, fname);
      String cmdName = CurCmdLine.getName();
      String[] lines = null;
	  
      if (!infile.exists()) {
         lines = getTemplate();
      } else {
	     // The whole file is read and closed before the same name is opened for output.
	     infile.open(8193);
         lines = infile.readAllLines();
      }
      infile.close();

      outfile.open(8194);
      
      for (String line : lines) {
         CommandLine tempCL = new CommandLine(line);
         String curname = tempCL.getName();
         int comparison = curname.compareTo(cmdName);

         if (comparison >= 0 && !updated) {
            if (!delete)
               writeCommand(outfile);
          
            // Only a greater name is copied here. An equal one is the entry being replaced or
            // deleted.
            if (comparison > 0)
               outfile.writeln(line);
          
            updated = true;
         } else {
            outfile.writeln(line);
         }
      }
	  
      // Reached when the name sorts after every line or the file had no lines, so the entry is
      // appended at the end.
      if (!updated && !delete) { // If no update happened above
        writeCommand(outfile);
      }
      
      outfile.close();
   }

   private void writeCommand(TextFile outfile) {
      outfile.writeln(CurCmdLine.getCommandLine());
   }
}
