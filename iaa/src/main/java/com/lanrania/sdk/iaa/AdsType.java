/*
 * Lists ad kinds, each carrying a lowercase string name.
 */
package com.lanrania.sdk.iaa;

public enum AdsType {
    OFFER_WALL("offerwall");

    String name;

    AdsType(String name) {
        this.name = name;
    }
}
