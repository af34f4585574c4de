/*
 * Runtime entry point for a text command line. getInfo takes the command string and the caller
 * fields (_zuid, _role, _prd) from params and passes them to executeCommand. On first use,
 * initialize builds shared static maps keyed by command name: CLICommand definitions and usage
 * text, loaded from command.conf plus a fixed set of built-in names. executeCommand splits the
 * string into a command, options and leftover arguments, and answers "usage" and "man" itself. For
 * other commands it checks the dev role, renames the options through the command's mappings, adds
 * static and caller parameters, and calls RuntimeAdmin.execute with the command's runtime key.
 * Replies are Hashtables carrying "data" and "cmdStatus".
 */
package com.adventnet.wms.servercommon.runtime.cli;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CLIRuntime extends WmsRuntime {

    private static final Logger LOGGER = Logger.getLogger(CLIRuntime.class.getName());

    private static final String DATA = "data";
    private static final String FAILED = "failed";
    private static final String SUCCESS = "success";
    private static final String COMMAND_STATUS = "cmdStatus";

    private static final String INVALID_COMMAND = "Invalid command/command params";

    /**
     * Set to true by the first executeCommand call, so command definitions are loaded lazily on
     * first use.
     */
    private static boolean initialize = false;
    /**
     * Commands answered inside this class instead of through a runtime key.
     */
    private static final ArrayList<String> SYSTEM_COMMAND = new ArrayList<>();
    /**
     * Command name to its definition, loaded from that name's .cmd and .man files.
     */
    private static ConcurrentHashMap<String, CLICommand> commandMap = new ConcurrentHashMap<String, CLICommand>();
    /**
     * Usage text for every loaded command that has a "usage" header; this is what the admin role
     * sees.
     */
    private static ConcurrentHashMap<String, String> commandUsageMap = new ConcurrentHashMap<String, String>();
    /**
     * Subset of commandUsageMap whose "role" header contains "dev". It also decides which commands
     * the dev role may run and which usage and man pages it may read.
     */
    private static ConcurrentHashMap<String, String> devCommandUsageMap = new ConcurrentHashMap<String, String>();

    private static String cliConfDir = ServerUtil.serverHome + File.separator + "conf" + File.separator + "cli" + File.separator;

    static {
        SYSTEM_COMMAND.add("usage");
        SYSTEM_COMMAND.add("man");
    }

    @Override
    public Hashtable<String, Object> getInfo(Hashtable params) {
        Hashtable<String, Object> cmdOutput = new Hashtable<String, Object>();
        try {
            final String command = (String) params.get("command");
            final String zuid = (String) params.get("_zuid");
            final String role = (String) params.get("_role");
            final String prd = (String) params.get("_prd");

            // Any exception thrown before this returns leaves an "error" entry instead of the
            // data/cmdStatus pair.
            cmdOutput = CLIRuntime.executeCommand(command, zuid, role, prd);
        } catch (Exception e) {
            e.printStackTrace();
            cmdOutput.put("error", "Exception while executing. Exception: "+ e.getMessage());
        }
        return cmdOutput;
    }

    public static boolean initialize() {
        Properties commandConf =  ServerUtil.getProperties(cliConfDir + "command.conf");
        // A missing command.conf still lets the built-in commands load.
        if (commandConf == null) {
            commandConf = new Properties();
        }
        // Built-ins are added after the file is read, so they replace any same-named entries from
        // command.conf.
        putCommonCommandNames(commandConf);
        // Loop over entries
        for (String command : commandConf.stringPropertyNames()) {
            // The value is the runtime key later handed to RuntimeAdmin.execute.
            String runtimeKey = (String) commandConf.get(command);
            try {
                CLICommand cliCommand = new CLICommand(command, runtimeKey);
                String usage = cliCommand.getCmdHeaders("usage");
                if (usage != null) {
                    String role = cliCommand.getCmdHeaders("role");
                    // This is a substring test, so a role header such as "dev,admin" also
                    // qualifies.
                    if (role != null && role.contains("dev")) {
                        devCommandUsageMap.put(command, usage);
                    }
                    // Commands without a usage header are still stored in commandMap below, but
                    // usage never lists them and the dev role can't run them.
                    commandUsageMap.put(command, usage);
                }
                CLIRuntime.commandMap.put(command, cliCommand);
            } catch (Exception e) {
                // A failing command is skipped and the rest still load.
                LOGGER.log(Level.SEVERE, "NSERR--> Error while loading command `"+ command +"` for runtimeKey `"+ runtimeKey +"`", e);
            }
        }
        // Returns true even when some or all commands failed to load, so executeCommand does not
        // retry loading.
        return true;
    }

    /**
     * Each built-in command uses its own name as its runtime key.
     */
    private static void putCommonCommandNames(Properties commandConf) {
        commandConf.put("statsdb", "statsdb");
        commandConf.put("status", "status");
        commandConf.put("arstatus", "arstatus");
        commandConf.put("testhreadstats", "testhreadstats");
        commandConf.put("seqtes", "seqtes");
        commandConf.put("tesblock", "tesblock");
        commandConf.put("tesiso", "tesiso");
        commandConf.put("tesdebug", "tesdebug");
        commandConf.put("tesdrain", "tesdrain");
        commandConf.put("tpestats", "tpestats");
        commandConf.put("desconfig", "desconfig");
        commandConf.put("wcp", "wcp");
        commandConf.put("loglevel", "loglevel");
        commandConf.put("wmslogger", "wmslogger");
        commandConf.put("idbloadtest", "idbloadtest");
        commandConf.put("bq", "bq");
        commandConf.put("threadinfo", "threadinfo");
        commandConf.put("tpinfo", "tpinfo");
        commandConf.put("scn", "scn");
        addAWSCommandConf(commandConf);
    }

    /**
     * Several AWS commands share the runtime key "aws/updateconf", but each one still loads its
     * own .cmd and .man files under its own name.
     */
    private static void addAWSCommandConf(Properties commandConf) {
        commandConf.put("viewawsadapterconf", "aws/updateconf");
        commandConf.put("editawsadapterconf", "aws/updateconf");
        commandConf.put("removeawsadapterconf", "aws/updateconf");
        commandConf.put("viewawswebengineconf", "aws/updateconf");
        commandConf.put("viewawsdomainmap", "aws/updateconf");
        commandConf.put("viewawsportmap", "aws/updateconf");
        commandConf.put("awstpestats", "aws/tpe");
    }

    public static Hashtable<String, Object> executeCommand(String cmdStr, String zuid, String role, String prd) {
        Hashtable<String, Object> cmdOutput = new Hashtable<>();
        try {
            if(!initialize) {
                initialize = CLIRuntime.initialize();
            }
            // For example, "man status" parses to command "man", arguments "status" and no
            // options.
            Hashtable<String, Object> parsedCommand = parseCommand(cmdStr, false);
            if(parsedCommand == null) {
                cmdOutput.put(DATA, INVALID_COMMAND);
                cmdOutput.put(COMMAND_STATUS, FAILED);
                return cmdOutput;
            }
            String command = (String) parsedCommand.get("command");
            // Unknown names are rejected before any role check.
            if (!CLIRuntime.commandMap.containsKey(command) && !CLIRuntime.isSystemCommand(command)) {
                cmdOutput.put(DATA, INVALID_COMMAND);
                cmdOutput.put(COMMAND_STATUS, FAILED);
                return cmdOutput;
            }
            String arguements = (String) parsedCommand.get("arguments");
            Hashtable<String, String> options = (Hashtable<String, String>) parsedCommand.get("options");
            // Bare words and options can't be mixed. "status foo -n 1" parses to arguments "foo"
            // plus option n=1, so it is rejected.
            if (!arguements.isEmpty() && !options.isEmpty()) {
                cmdOutput.put(DATA, INVALID_COMMAND);
                cmdOutput.put(COMMAND_STATUS, FAILED);
                return cmdOutput;
            }

            // For system commands the arguments string names the target command, and options are
            // ignored.
            if (CLIRuntime.isSystemCommand(command)) {
                 return executeSystemCommand(command, options, arguements, role);
            }

            // The dev role may run only commands listed in devCommandUsageMap; other roles pass
            // this check.
            if (role.equals("dev") && !devCommandUsageMap.containsKey(command)) {
                cmdOutput.put(DATA, "You are not allowed to execute this command.");
                cmdOutput.put(COMMAND_STATUS, FAILED);
                return cmdOutput;
            }

            // A null result means at least one option had no mapping in the command's .cmd file.
            Hashtable<String, String> paramsMap = replaceParamName(command, options);

            if(paramsMap == null) {
                cmdOutput.put(DATA, INVALID_COMMAND);
                cmdOutput.put(COMMAND_STATUS, FAILED);
                return cmdOutput;
            }

            CLICommand cliCommand = CLIRuntime.commandMap.get(command);
            Hashtable staticParams = cliCommand.getStaticParams();
            if (!staticParams.isEmpty()) {
                // Static params are added after the user options, so a same-named static value
                // overrides what the user typed.
                paramsMap.putAll(staticParams);
            }
            if(zuid != null) {
                // Caller identity is added last, so it overrides any option or static param that
                // maps to _zuid, _role or _prd.
                paramsMap.put("_zuid",zuid);
            }
            if(role != null) {
                paramsMap.put("_role",role);
            }
            if(prd != null) {
                paramsMap.put("_prd",prd);
            }
            final Hashtable<?, ?> output = RuntimeAdmin.execute(cliCommand.getRuntimeKey(), paramsMap);
            // A runtime "error" entry is returned whole as data with a failed status.
            if (output.containsKey("error")) {
                cmdOutput.put(DATA, output);
                cmdOutput.put(COMMAND_STATUS, FAILED);
            } else if (output.containsKey("unauthorized")) {
                cmdOutput.put(DATA, "Access Denied. Contact Super Admin.");
                cmdOutput.put(COMMAND_STATUS, SUCCESS);
            } else {
                cmdOutput.put(DATA, output);
                cmdOutput.put(COMMAND_STATUS, SUCCESS);
            }

            Properties cmdHeaders = cliCommand.getCmdHeaders();
            // Every header except usage is copied into the reply; a header named "data" or
            // "cmdStatus" would overwrite those entries.
            for (String cmdHeaderName : cmdHeaders.stringPropertyNames()) {
                if (!cmdHeaderName.equals("usage")) {
                    String value = (String) cmdHeaders.get(cmdHeaderName);
                    cmdOutput.put(cmdHeaderName, value);
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while executing command = "+ cmdStr +" zuid = "+ zuid +" prd = "+ prd +" role = "+ role, e);
            // The exception message becomes the data, or "Unknown" when it is null.
            cmdOutput.put(DATA, e.getMessage() != null ? e.getMessage() : "Unknown");
            cmdOutput.put(COMMAND_STATUS, FAILED);
        }
        return cmdOutput;
    }

    /**
     * Splits the string into command, options and leftover arguments. Tracing loglevel -n com.x -l
     * "FINE ALL": the tokens are -n, com.x, -l, "FINE, ALL". This gives n=com.x, then the quoted
     * tokens join into l=FINE ALL, and the arguments end up empty after each matched piece is
     * removed.
     */
    private static Hashtable<String, Object> parseCommand(String cmdStr, boolean suggestions) {
        // The limit of 2 keeps everything after the first space as one remainder.
        final String[] cmdopts = cmdStr.split(" ", 2);
        final String command = cmdopts[0];
        Hashtable<String, String> options = new Hashtable<>();
        Hashtable<String, Object> parsedCommand = new Hashtable<>();

        String arguements = "";
        if (cmdopts.length > 1) {
            arguements = cmdopts[1].trim();
            final String[] optsstr = arguements.split(" ");
            for (int i = 0; i < optsstr.length; i++) {
                // Empty tokens from repeated spaces are skipped; only dash-led tokens start an
                // option.
                if (optsstr[i].length() > 0 && optsstr[i].charAt(0) == '-') {
                    String cmdopt = optsstr[i].substring(1);
                    if (i + 1 < optsstr.length) {
                        i = i + 1;
                        String value = optsstr[i];
                        // A quoted value collects tokens, joined by single spaces, until one ends
                        // in a quote or input runs out; the first and last characters are then
                        // stripped.
                        if (value.startsWith("\"")) {
                            StringBuilder opt_value = new StringBuilder(value);
                            while (!value.endsWith("\"") && i + 1 < optsstr.length) {
                                i = i + 1;
                                value = optsstr[i];
                                opt_value.append(" ").append(value);
                            }
                            // Pattern.quote makes the option text match literally, so removing it
                            // leaves only the bare words in arguments.
                            arguements = arguements.replaceFirst(Pattern.quote("-"+ cmdopt +" "+ opt_value), "");
                            options.put(cmdopt, opt_value.substring(1, (opt_value.length() - 1)));
                        } else {
                            // The next token is another option, so this option gets "" and
                            // stepping i back lets the loop read that token as an option.
                            if (value.startsWith("-")) {
                                i--;
                                value = "";
                            }
                            // In suggestion mode a value that is the last token is left unrecorded
                            // and stays in arguments.
                            if (!suggestions || (suggestions && i < optsstr.length-1)) {
                                arguements = arguements.replaceFirst(Pattern.quote("-"+ cmdopt +" "+ value), "");
                                options.put(cmdopt, value);
                            }
                        }
                    } else {
                        // An option given as the last token becomes a flag with an empty value.
                        options.put(cmdopt, "");
                        arguements = arguements.replaceFirst(Pattern.quote("-"+ cmdopt), "");
                    }
                }
            }
        }

        arguements = arguements.trim();
        parsedCommand.put("command", command);
        parsedCommand.put("options", options);
        parsedCommand.put("arguments", arguements);
        return parsedCommand;
    }

    /**
     * Renames each option to the runtime parameter named by the command's "-option" entry. With
     * "-n=name" in the .cmd file, {n: com.x} becomes {name: com.x}. Any unmapped option rejects
     * the whole command by returning null.
     */
    private static Hashtable<String, String> replaceParamName(String command, Hashtable<String, String> options) {
        // Non-null here because executeCommand already checked commandMap and returned early for
        // system commands.
        CLICommand cliCommand = CLIRuntime.commandMap.get(command);
        Hashtable<String, String> params = new Hashtable<>();
        Enumeration<?> e = options.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = options.get(key);
            String newKey = cliCommand.getCmdParams(key);
            if(newKey == null){
                return null;
            }
            if (newKey != null) {
                params.put(newKey, value);
            }
        }
        return params;
    }

    private static boolean isSystemCommand(String command) {
        if (CLIRuntime.SYSTEM_COMMAND.contains(command)) {
            return true;
        }
        return false;
    }

    /**
     * Only called for names in SYSTEM_COMMAND, and both of those names are handled here.
     */
    private static Hashtable<String, Object> executeSystemCommand(String command, Hashtable<String, String> params, String arguements, String role) {
        if (command.equals("usage")) {
            return CLIRuntime.executeUsageCommand(arguements, role);
        } else if (command.equals("man")) {
            return CLIRuntime.executeManCommand(arguements, role);
        }
        return null;
    }

    /**
     * The command argument is the text typed after "usage". With no target, dev gets the dev map,
     * admin gets the full map, and other roles get success with no data.
     */
    private static Hashtable<String, Object> executeUsageCommand(String command, String role) {
        Hashtable<String, Object> cmdOutput = new Hashtable<>();
        try {
            if (command == null || command.isEmpty()) {
                if (role.equals("dev")) {
                    cmdOutput.put(DATA, devCommandUsageMap);
                } else if (role.equals("admin")) {
                    cmdOutput.put(DATA, commandUsageMap);
                }
                cmdOutput.put(COMMAND_STATUS, SUCCESS);
                return cmdOutput;
            }

            // The target must be a loaded command that has a usage header; otherwise the reply
            // falls through to invalid.
            if (CLIRuntime.commandUsageMap.containsKey(command)) {
                if (role.equals("dev")) {
                    if (devCommandUsageMap.containsKey(command)) {
                        cmdOutput.put(DATA, devCommandUsageMap.get(command));
                    } else {
                        cmdOutput.put(DATA, "You are not allowed to view the Usage of this command : " + command);
                    }
                    cmdOutput.put(COMMAND_STATUS, SUCCESS);
                    return cmdOutput;
                } else if (role.equals("admin")) {
                    cmdOutput.put(DATA, commandUsageMap.get(command));
                    cmdOutput.put(COMMAND_STATUS, SUCCESS);
                    return cmdOutput;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting usage for command = "+ command +" role = "+ role, e);
        }
        cmdOutput.put(DATA, INVALID_COMMAND);
        cmdOutput.put(COMMAND_STATUS, FAILED);
        return cmdOutput;
    }

    private static Hashtable<String, Object> executeManCommand(String command, String role) {
        Hashtable<String, Object> cmdOutput = new Hashtable<>();
        try {
            if (command != null && CLIRuntime.commandMap.containsKey(command)) {
                // Admin can read any loaded command's man page; dev can read it only for commands
                // in devCommandUsageMap. The "render" entry marks the data as man text.
                if ((role.equals("dev") && devCommandUsageMap.containsKey(command)) || role.equals("admin")) {
                    CLICommand cliCommand = CLIRuntime.commandMap.get(command);
                    cmdOutput.put(DATA, cliCommand.getMan());
                    cmdOutput.put(COMMAND_STATUS, SUCCESS);
                    cmdOutput.put("render", "man");
                    return cmdOutput;
                }
            }
            // A dev asking for a command outside its map, including an unknown one, gets a denial
            // that still reports success; other roles get the invalid reply.
            if (role.equals("dev") && !devCommandUsageMap.containsKey(command)) {
                cmdOutput.put(DATA, "You are not allowed to view the Man Pages of this command : " + command);
                cmdOutput.put(COMMAND_STATUS, SUCCESS);
                return cmdOutput;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting man for command = "+ command +" role = "+ role, e);
        }
        cmdOutput.put(DATA, INVALID_COMMAND);
        cmdOutput.put(COMMAND_STATUS, FAILED);
        return cmdOutput;
    }
}
