/*
 * Holds an immutable name set at construction; equals is not overridden, so instances compare by
 * identity.
 */
package resource;

/**
 * Something a {@link events.ResourceSource} delivers, identified by its name.
 */
public class Resource {
    private final String name;

    public Resource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
