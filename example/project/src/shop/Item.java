/*
 * Immutable name and price pair; Cart adds up the prices into its total.
 */
package shop;

public record Item(String name, long price) {
}
