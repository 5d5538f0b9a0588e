package anet.channel.strategy;

/**
 * Statistics of the strategy center. Nothing is counted yet.
 */
public final class StrategyStats {
}
