package unnamed;

// Network traffic counters.
public final class Stats {
    public static int bytesTransferred;
}
