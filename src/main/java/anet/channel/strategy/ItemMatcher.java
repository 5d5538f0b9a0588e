package anet.channel.strategy;

/**
 * Matches the item with the given ip and key, the one addOrUpdate should update.
 */
final class ItemMatcher implements StrategyList.Predicate<StrategyItem> {
    final String ip;
    final StrategyKey key;

    ItemMatcher(StrategyList list, StrategyResult.ConnInfo connInfo, String ip, StrategyKey key) {
        this.ip = ip;
        this.key = key;
    }

    @Override
    public boolean test(StrategyItem item) {
        return item.ip.equals(this.ip) && item.key.equals(this.key);
    }
}
