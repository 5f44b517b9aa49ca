package emr.hbase.options;

/**
 * A command-line flag that takes no value; it is defined once its name appears in the arguments.
 */
public class SimpleOption {

    final String name;
    final String description;
    /**
     * Set only by Options.parseArguments, and never cleared.
     */
    boolean defined = false;

    SimpleOption(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public boolean defined() {
        return defined;
    }
}
