/*
 * Wraps a single State created with it; add appends to that State, and getState returns the same
 * instance.
 */
package repository;

import resource.Resource;
import state.State;

/**
 * Keeps every added resource in its {@link State}.
 */
public class Repository {
    private final State state = new State();

    public State getState() {
        return state;
    }

    public void add(Resource resource) {
        state.add(resource);
    }
}
