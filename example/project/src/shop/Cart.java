/*
 * Keeps added items in insertion order and sums their prices as a long.
 */
package shop;

import java.util.ArrayList;
import java.util.List;

public class Cart {
    private final List<Item> items = new ArrayList<>();

    public void add(Item item) {
        items.add(item);
    }

    public long total() {
        // An empty cart totals 0.
        return items.stream().mapToLong(Item::price).sum();
    }
}
