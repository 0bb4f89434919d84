// Stand-in for com.google.android.ump.FormError (User Messaging Platform, not served by the registry).
// The stand-in never fails, so no instance is made; the type exists for the listeners' signatures.
package com.google.android.ump;

public class FormError {
}
