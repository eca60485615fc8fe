/*
 * Stand-in for the Facebook SDK's ShareMedia (com.facebook.share.model.ShareMedia): a photo or a
 * video of a share.
 */
package com.facebook.share.model;

public abstract class ShareMedia {
}
