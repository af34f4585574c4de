/*
 * Loads one CLI command's definition from the cli config directory: a ".cmd" properties file plus
 * an optional ".man" text file. Keys in the .cmd file are sorted by their first character into
 * three groups: option-name mappings, static parameters and headers. The man text is read in
 * whole. Both loads run in the constructor, so the getters only show what the files held at
 * construction time. Read errors are logged and leave the maps empty or the man text as "".
 */
package com.adventnet.wms.servercommon.runtime.cli;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CLICommand {

    private static final Logger LOGGER = Logger.getLogger(CLICommand.class.getName());

    /**
     * Resolved once at class load from ServerUtil.serverHome; a command named X is read from X.cmd
     * and X.man in this directory.
     */
    private static String cliConfDir = ServerUtil.serverHome + File.separator + "conf" + File.separator + "cli" + File.separator;
    private String cmd;
    /**
     * Stays "" when no man file exists or reading it fails.
     */
    private String man = "";
    private String runtimeKey;
    private Properties cmdHeaders = new Properties();
    /**
     * Keys keep their leading '-'; each value is the parameter name the runtime receives in place
     * of that option.
     */
    private Properties cmdParams = new Properties();
    /**
     * Names are stored without the '$' prefix and get merged into every execution's parameters for
     * this command.
     */
    private Hashtable staticParams = new Hashtable();

    public CLICommand(String cmd, String runtimeKey) {
        this.runtimeKey = runtimeKey;
        this.cmd = cmd;
        this.loadCommandFile();
        this.loadManFile();
    }

    private void loadCommandFile() {
        try {
            Properties cmdProp = ServerUtil.getProperties(cliConfDir + this.cmd + ".cmd");
            // Loop over entries
            for (String key : cmdProp.stringPropertyNames()) {
                String value = (String) cmdProp.get(key);
                // Command option starts with '-'
                if (key.charAt(0) == '-') {
                    cmdParams.put(key, value);
                    // Static param starts with '$'
                } else if (key.charAt(0) == '$') {
                    key = key.substring(1);
                    // A bare "$" key yields an empty name and is dropped.
                    if (!key.isEmpty()) {
                        staticParams.put(key, value);
                    }
                } else {
                    cmdHeaders.put(key, value);
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file is only logged, so the command still exists with
            // whatever entries were stored before the error.
            LOGGER.log(Level.SEVERE, "NS--> Error while reading command file for cmd : "+ this.cmd, e);
        }
    }

    private void loadManFile() {
        FileReader reader = null;
        try {
            final File file = new File(cliConfDir + this.cmd +".man");
            if (file.isFile()) {
                reader = new FileReader(file);
                // The buffer is sized from the file's length and filled by a single read call.
                char[] chars = new char[(int) file.length()];
                reader.read(chars);
                man = new String(chars);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting file as string. ", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "NS--> Error while closing reader. ", e);
            }
        }
    }

    public String getRuntimeKey() {
        return this.runtimeKey;
    }

    public String getCmd() {
        return this.cmd;
    }

    public String getCmdHeaders(String key) {
        return this.cmdHeaders.getProperty(key);
    }

    /**
     * Callers pass the option without its dash: getCmdParams("n") looks up "-n".
     */
    public String getCmdParams(String key) {
        return this.cmdParams.getProperty("-"+ key);
    }

    public Properties getCmdHeaders() {
        return this.cmdHeaders;
    }

    public Properties getCmdParams() {
        return this.cmdParams;
    }

    public Hashtable getStaticParams() {
        return this.staticParams;
    }

    public String getMan() {
        return this.man;
    }
}
