/*
 * Holds one strategy's connection entries as a serializable list, plus StrategyGroup records keyed
 * by item hash code in an LruMap built with 40. addOrUpdate matches the incoming IP and ConnInfo
 * through ItemMatcher. A matching item gets fresh timeouts, heartbeat and source, and its failure
 * state is reset; otherwise a new item is added, along with a group if none exists.
 */
package anet.channel.strategy;

import anet.channel.strategy.utils.LruMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class StrategyList implements Serializable {
    List<StrategyItem> items = new ArrayList<>();
    Map<Integer, StrategyGroup> groups = new LruMap<>(40);
    boolean sorted = false;
    /**
     * Transient, so it is null after deserialization and getComparator rebuilds it on first use.
     */
    transient Comparator<StrategyItem> comparator = null;

    interface Predicate<T> {
        boolean test(T t);
    }

    public StrategyList() {
    }

    @Override
    public final String toString() {
        return this.items.toString();
    }

    final void addOrUpdate(String ip, int source, StrategyResult.ConnInfo connInfo) {
        StrategyKey strategyKey = StrategyKey.create(connInfo);
        int indexOfFirst = indexOfFirst(this.items, new ItemMatcher(this, connInfo, ip, strategyKey));
        if (indexOfFirst != -1) {
            StrategyItem strategyItem = this.items.get(indexOfFirst);
            strategyItem.connectTimeout = connInfo.connectTimeout;
            strategyItem.readTimeout = connInfo.readTimeout;
            strategyItem.heartbeat = connInfo.heartbeat;
            strategyItem.source = source;
            strategyItem.failureCount = 0;
            strategyItem.failed = false;
            return;
        }
        StrategyItem newItem = StrategyItem.create(ip, connInfo);
        // StrategyItem.create may return null, in which case nothing is added.
        if (newItem != null) {
            newItem.source = source;
            newItem.failureCount = 0;
            // An existing group for the same hash is kept with its state.
            if (!this.groups.containsKey(newItem.hashCode())) {
                this.groups.put(newItem.hashCode(), new StrategyGroup());
            }
            this.items.add(newItem);
        }
    }

    final Comparator<StrategyItem> getComparator() {
        if (this.comparator == null) {
            this.comparator = new ItemComparator(this);
        }
        return this.comparator;
    }

    /**
     * Returns the index of the first element passing the test, or -1 for a null collection or no
     * match. With three items and a match at the third, it returns 2; with no match the counter
     * reaches 3, equal to the size, so it returns -1.
     */
    private static <T> int indexOfFirst(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null) {
            return -1;
        }
        int i = 0;
        Iterator<T> it = collection.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            } else if (predicate.test(it.next())) {
                break;
            } else {
                i++;
            }
        }
        return i == collection.size() ? -1 : i;
    }
}
