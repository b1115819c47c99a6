package de.norvatro.mips.evbevo.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the command-line options of the clients: "-x VALUE", "--name=VALUE" or "--name VALUE",
 * and switches without a value. An option's value can be read any number of times; arguments
 * that are not options, and all after "--", are kept as remaining arguments.
 */
public class CmdLineParser
{
    private static final int STRING = 0;
    private static final int INTEGER = 1;
    private static final int BOOLEAN = 2;

    /**
     * An option that the parser knows, by its short and its long form.
     */
    public static class Option
    {
        private final char shortForm;
        private final String longForm;
        private final int type;

        private Option(char shortForm, String longForm, int type)
        {
            this.shortForm = shortForm;
            this.longForm = longForm;
            this.type = type;
        }
    }

    /**
     * Thrown by parse for an unknown option, a missing value or a value that is not an integer.
     */
    public static class OptionException extends Exception
    {
        public OptionException(String message)
        {
            super(message);
        }
    }

    private final List<Option> options = new ArrayList<Option>();
    private final Map<Option, Object> values = new HashMap<Option, Object>();
    private String[] remainingArgs = new String[0];

    public Option addStringOption(char shortForm, String longForm)
    {
        return addOption(shortForm, longForm, STRING);
    }

    public Option addIntegerOption(char shortForm, String longForm)
    {
        return addOption(shortForm, longForm, INTEGER);
    }

    public Option addBooleanOption(char shortForm, String longForm)
    {
        return addOption(shortForm, longForm, BOOLEAN);
    }

    private Option addOption(char shortForm, String longForm, int type)
    {
        Option option = new Option(shortForm, longForm, type);
        options.add(option);
        return option;
    }

    public void parse(String[] args) throws OptionException
    {
        // Values from an earlier parse never carry over. The remaining arguments are only replaced
        // at the end, so after an OptionException they still hold the previous call's.
        values.clear();
        List<String> remaining = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // After "--" every argument is kept as it is, even one that starts with "-".
            if (arg.equals("--")) {
                for (i++; i < args.length; i++) {
                    remaining.add(args[i]);
                }
                break;
            }
            // A lone "-" is kept as an argument rather than looked up as an option.
            if (!arg.startsWith("-") || arg.length() < 2) {
                remaining.add(arg);
                continue;
            }
            String name = arg;
            String value = null;
            int equals = arg.indexOf('=');
            // Only long options are split at '=', so "-x=5" is looked up whole and fails as
            // unknown. "--name=" gives an empty value.
            if (arg.startsWith("--") && equals > 0) {
                name = arg.substring(0, equals);
                value = arg.substring(equals + 1);
            }
            Option option = findOption(name);
            if (option == null) {
                throw new OptionException("Unknown option '" + name + "'");
            }
            // A switch given twice stays TRUE, and "--flag=..." is rejected.
            if (option.type == BOOLEAN) {
                if (value != null) {
                    throw new OptionException("Option '" + name + "' takes no value");
                }
                values.put(option, Boolean.TRUE);
                continue;
            }
            if (value == null) {
                if (i + 1 >= args.length) {
                    throw new OptionException("Option '" + name + "' needs a value");
                }
                // The next argument is taken even if it starts with "-", so "-n -5" reads -5. A
                // repeated option overwrites the earlier value.
                value = args[++i];
            }
            if (option.type == INTEGER) {
                try {
                    // An empty or non-numeric value, e.g. "--n=", becomes an OptionException
                    // instead of a NumberFormatException.
                    values.put(option, Integer.valueOf(value));
                } catch (NumberFormatException e) {
                    throw new OptionException("Illegal value '" + value + "' for option '" + name + "'");
                }
            } else {
                values.put(option, value);
            }
        }
        remainingArgs = remaining.toArray(new String[0]);
    }

    private Option findOption(String name)
    {
        for (Option option : options) {
            // The first registered option that matches wins, so a later option with the same short
            // or long form is never found.
            if (name.equals("-" + option.shortForm) || name.equals("--" + option.longForm)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Returns the option's value (String, Integer or Boolean), or null when it was not given.
     */
    public Object getOptionValue(Option option)
    {
        return values.get(option);
    }

    public String[] getRemainingArgs()
    {
        return remainingArgs;
    }
}
