// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the kind of view a preview is shown in.
package com.brivivo.wutasdk.view;

/**
 * A view the SDK shows the processed preview in.
 */
public interface WTDisplayView {
}
