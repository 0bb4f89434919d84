/*
 * Appends resources to a private list. getResources returns a read-only view, so callers see later
 * additions but cannot modify the list. Nulls and duplicates are kept.
 */
package state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import resource.Resource;

/**
 * The resources received so far, in arrival order.
 */
public class State {
    private final List<Resource> resources = new ArrayList<>();

    public List<Resource> getResources() {
        return Collections.unmodifiableList(resources);
    }

    public void add(Resource resource) {
        resources.add(resource);
    }
}
