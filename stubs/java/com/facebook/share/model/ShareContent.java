/*
 * Stand-in for the Facebook SDK's ShareContent (com.facebook.share.model.ShareContent).
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
