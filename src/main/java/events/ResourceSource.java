package events;

import resource.Resource;

/**
 * Produces resources and hands each one to its listener.
 */
public interface ResourceSource {

    void setListener(Listener listener);

    interface Listener {
        void onResource(Resource resource);
    }
}
