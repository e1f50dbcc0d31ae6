/*
 * A serializable record of a stream's name, level, sequence, URL and last played index, which
 * starts at -1.
 */
package unnamed;

import java.io.Serializable;

public final class StreamInfo implements Serializable
{

    public String name;

    public int level;

    public int sequence;

    public int lastPlayedIndex = -1;

    public StreamUrl stream;
}
