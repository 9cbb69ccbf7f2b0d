/*
 * Declares an empty final class that nothing can instantiate.
 */
package com.obvevia.idcardm.shop;

public final class ShopModule {
    private ShopModule() {}
}
