package dispatch;

import events.ResourceSource;
import resource.Resource;
import state.State;

/**
 * Passes each resource to the listener, which stores it in the state given here.
 */
public class Dispatcher {
    private final State state;
    private final ResourceSource.Listener listener;

    public Dispatcher(State state, ResourceSource.Listener listener) {
        this.state = state;
        this.listener = listener;
    }

    public State getState() {
        return state;
    }

    public void dispatch(Resource resource) {
        listener.onResource(resource);
    }
}
