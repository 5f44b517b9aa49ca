package emr.hbase.options;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the options a program accepts and reads them from its arguments, given as
 * "--name value" or "--name". Several options may be registered under one name; all of them are
 * defined when the name is given.
 */
public class Options {

    private List<SimpleOption> options = new ArrayList<SimpleOption>();

    public OptionWithArg withArg(String name, String description) {
        OptionWithArg option = new OptionWithArg(name, description);
        options.add(option);
        return option;
    }

    public SimpleOption noArg(String name, String description) {
        SimpleOption option = new SimpleOption(name, description);
        options.add(option);
        return option;
    }

    /**
     * An argument that names no registered option, or an option whose value is missing, throws.
     */
    public void parseArguments(String[] args) {
        // Names match exactly and case-sensitively. A name given twice keeps its last value.
        for (int i = 0; i < args.length; i++) {
            String name = args[i];
            String value = null;
            boolean found = false;
            // The loop does not stop at the first match, so every option registered under the name
            // is defined.
            for (SimpleOption option : options) {
                if (!option.name.equals(name)) {
                    continue;
                }
                found = true;
                option.defined = true;
                if (option instanceof OptionWithArg) {
                    // The value is taken once per name and shared by all options of that name.
                    if (value == null) {
                        // A next argument starting with -- counts as an option, so a value can
                        // never begin with --, and "--start-time --x" throws.
                        if (i + 1 >= args.length || args[i + 1].startsWith("--")) {
                            throw new RuntimeException("Option " + name + " requires a value");
                        }
                        value = args[++i];
                    }
                    ((OptionWithArg) option).value = value;
                }
            }
            if (!found) {
                throw new RuntimeException("Unknown option " + name);
            }
        }
    }

    public String helpText() {
        StringBuilder text = new StringBuilder("Options:\n");
        for (SimpleOption option : options) {
            text.append("  ").append(option.name);
            if (option instanceof OptionWithArg) {
                text.append(" <value>");
            }
            // Continuation lines of a description are indented to line up under its first line.
            text.append("\n      ").append(option.description.replace("\n", "\n      ")).append("\n");
        }
        return text.toString();
    }
}
