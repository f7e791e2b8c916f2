package com.aldelia.plugin;

/**
 * A plain holder for one store item: a display name, its product id and an int type.
 */
public class IapItem {
    public String name;
    public String productId;
    public int type;
}
