package emr.hbase.options;

/**
 * A command-line option followed by one value, which is left in the public field value.
 */
public class OptionWithArg extends SimpleOption {

    public String value;

    OptionWithArg(String name, String description) {
        super(name, description);
    }

    /**
     * Throws if the name was absent from the parsed arguments.
     */
    public void require() {
        if (!defined) {
            throw new RuntimeException("Option " + name + " is required");
        }
    }

    public String getValue(String defaultValue) {
        // An option that was not given returns the default, even if value was set directly.
        return defined ? value : defaultValue;
    }
}
