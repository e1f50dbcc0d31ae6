package unnamed;

import java.io.Serializable;

/**
 * The level constants (0 to 2) and the type constants (0 to 2) overlap, so a value alone does not
 * show which set it belongs to.
 */
public final class StreamUrl implements Serializable
{

    /**
     * the url of standard definition
     */
    public static final int URL_LEVEL_STANDARD_DEFINITION = 0;

    /**
     * the url of high definition
     */
    public static final int URL_LEVEL_HIGH_DEFINITION = 1;

    /**
     * the url of super definition
     */
    public static final int URL_LEVEL_SUPER_DEFINITION = 2;

    /**
     * the url which is used for testing
     */
    public static final int URL_TYPE_TEST = 1;

    /**
     * the normal url
     */
    public static final int URL_TYPE_NORMAL = 2;

    public static final int URL_TYPE_UNKNOWN = 0;

    /**
     * the real url
     */
    public String url;
}
