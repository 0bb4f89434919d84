/*
 * Passes a fixed application context and folder into MusicViewModel. That class has no no-argument
 * constructor, so ViewModelProvider's default factory could not build it.
 */
package viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Builds a MusicViewModel for one folder.
 */
public class MusicViewModelFactory implements ViewModelProvider.Factory {
    private final Context context;
    private final String folder;

    public MusicViewModelFactory(Context context, String folder) {
        this.context = context.getApplicationContext();
        this.folder = folder;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts supertypes such as ViewModel itself. Any unrelated class
        // throws with its name in the message.
        if (modelClass.isAssignableFrom(MusicViewModel.class)) {
            return (T) new MusicViewModel(context, folder);
        }
        throw new IllegalArgumentException("Unknown view model " + modelClass.getName());
    }
}
