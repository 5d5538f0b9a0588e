package anet.channel.strategy;

import java.util.Comparator;

/**
 * Orders items that have not failed first, then by fewer failures.
 */
final class ItemComparator implements Comparator<StrategyItem> {

    ItemComparator(StrategyList list) {
    }

    @Override
    public int compare(StrategyItem a, StrategyItem b) {
        if (a.failed != b.failed) {
            return a.failed ? 1 : -1;
        }
        return Integer.compare(a.failureCount, b.failureCount);
    }
}
