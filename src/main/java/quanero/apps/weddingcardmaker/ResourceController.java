/*
 * Owns a Repository and a Dispatcher built on that repository's state, and serves as the
 * ResourceSource listener. Each resource that arrives through onResource is added to the
 * repository, and then the optional callback is told.
 */
package quanero.apps.weddingcardmaker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dispatch.Dispatcher;
import events.ResourceSource;
import repository.Repository;
import resource.Resource;
import state.State;

public class ResourceController implements ResourceSource.Listener {
    @NonNull
    private final Dispatcher dispatcher;
    @NonNull
    private final Repository repository;
    @Nullable
    private final Callback listener;

    ResourceController(@Nullable Callback listener) {
        this.listener = listener;
        repository = new Repository();
        // This controller is passed to the dispatcher as its ResourceSource.Listener.
        dispatcher = new Dispatcher(repository.getState(), this);
    }

    @NonNull
    Dispatcher getDispatcher() {
        return dispatcher;
    }

    @NonNull
    public Repository getRepository() {
        return repository;
    }

    @NonNull
    public State getState() {
        return repository.getState();
    }

    @Override
    public void onResource(@NonNull Resource resource) {
        repository.add(resource);
        if (listener != null) {
            listener.onFinished();
        }
    }


    interface Callback {
        void onFinished();
    }
}
