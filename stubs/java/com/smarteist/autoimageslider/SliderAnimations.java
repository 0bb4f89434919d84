// Stand-in for com.smarteist.autoimageslider.SliderAnimations
// (library com.github.smarteist:autoimageslider, not served by the registry).
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
