/*
 * Four public int constants with no behaviour; as compile-time constants, they are copied into any
 * class that reads them.
 */
package app.resourceids;

/**
 * String resource ids.
 */
public final class StringIds {
    public static final int firstStringId = 2131886085;

    public static final int secondStringId = 2131886548;

    public static final int thirdStringId = 2131886560;

    public static final int fourthStringId = 2131886561;

}
