package com.fenbetix.fenbetix3.util;

import android.graphics.Bitmap;

/**
 * One tile of the video list: nSelectType 0 is normal, 1 is edit mode and unselected, 2 is
 * selected; bitmap is the thumbnail (null for none) and sPath the video's Uri string.
 */
public class MyNode {
    public int nSelectType;
    public Bitmap bitmap;
    public String sPath;

    public MyNode(int nSelectType) {
        this.nSelectType = nSelectType;
    }
}
