/*
 * Immutable form field whose name and value are set once in the constructor and stored unchecked,
 * so either may be null.
 */
package unnamed;

/**
 * A key-value pair
 */
public final class NameValuePair implements FormField {
    private final String name;
    private final String value;

    public NameValuePair(String n, String v) {
        this.name = n;
        this.value = v;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }
}
