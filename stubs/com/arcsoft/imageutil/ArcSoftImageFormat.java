// Stand-in for ArcSoft's imageutil (not served): image data formats.
package com.arcsoft.imageutil;

public enum ArcSoftImageFormat {
    BGR24
}
