package com.solrafen.snappii.application;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The application's in-memory shopping cart (the one paid through PayPal): its items, their
 * total, and clear(), which empties it after a completed order.
 */
public class ShoppingCartOld {

    /** A cart line: name, unit price and quantity. */
    public static class Item {
        private final String name;
        private final BigDecimal price;
        private final int quantity;

        public Item(String name, BigDecimal price, int quantity) {
            this.name = name;
            this.price = price;
            this.quantity = quantity;
        }

        public String getName() {
            return name;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    private final List<Item> items = new ArrayList<>();

    public synchronized void addItem(Item item) {
        items.add(item);
    }

    public synchronized List<Item> getItems() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** The sum of price times quantity over the items. */
    public synchronized BigDecimal getTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (Item item : items) {
            total = total.add(item.getPrice().multiply(BigDecimal.valueOf(item.getQuantity())));
        }
        return total;
    }

    public synchronized void clear() {
        items.clear();
    }
}
