package anet.channel.strategy;

import java.io.Serializable;

/**
 * The group of a StrategyList item, keyed there by the item's hash. Holds nothing yet.
 */
final class StrategyGroup implements Serializable {
}
