package comparators;

import java.io.File;
import java.util.Comparator;

/**
 * The one file order of the pickers: oldest first (lastModified ascending), then by name.
 * A file downloaded now sorts last, the place its cell takes in the lists.
 */
public final class FileNameComparator {

    public static final Comparator<File> ORDER =
            Comparator.comparingLong(File::lastModified).thenComparing(File::getName);

    private FileNameComparator() {
    }
}
