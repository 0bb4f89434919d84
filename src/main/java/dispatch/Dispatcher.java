package dispatch;

import events.ResourceSource;
import state.State;

/**
 * Holds the state and the listener that resources go to.
 */
public class Dispatcher {
    private final State state;
    private final ResourceSource.Listener listener;

    public Dispatcher(State state, ResourceSource.Listener listener) {
        this.state = state;
        this.listener = listener;
    }
}
