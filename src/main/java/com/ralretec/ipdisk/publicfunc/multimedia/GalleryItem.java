/*
 * Serializable record for one gallery entry, marked image or video by the type constants, with
 * duration starting at -1.
 */
package com.ralretec.ipdisk.publicfunc.multimedia;

import java.io.Serializable;

public class GalleryItem implements Serializable {
    public String displayName;
    public String image_orientation;
    public long date_modified;
    public long media_id;
    public int type;
    public static final int MEDIA_TYPE_IMAGE=0;
    public static final int MEDIA_TYPE_VIDEO=1;
    public long duration=-1;
}
