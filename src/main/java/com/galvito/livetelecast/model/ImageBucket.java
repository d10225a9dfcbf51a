/*
 * Groups images under a bucket name, with a count beside the list.
 */
package com.galvito.livetelecast.model;

import java.util.List;

public class ImageBucket {

    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;

}
