package anet.channel.statist;

/**
 * One read or write of stored strategies.
 */
public final class PersistStat {
    /**
     * 0 for a read, 1 for a write.
     */
    public final int type;
    public String readKey;
    public String writeKey;
    public int result;

    public PersistStat(int type) {
        this.type = type;
    }
}
