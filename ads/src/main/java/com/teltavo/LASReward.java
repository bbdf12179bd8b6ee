/*
 * An immutable pair of values, set once in the constructor and only read back through the getters;
 * neither is checked for range or null.
 */
package com.teltavo;

/**
 * The reward of a shown creative: its coins and the URL schema of the promoted app.
 */
public class LASReward {
    private final int coins;
    private final String urlSchema;

    public LASReward(int coins, String urlSchema) {
        this.coins = coins;
        this.urlSchema = urlSchema;
    }

    public int getCoins() {
        return coins;
    }

    public String getUrlSchema() {
        return urlSchema;
    }
}
