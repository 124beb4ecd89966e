/*
 * A FileProvider subclass with no overrides, so it behaves exactly like the support library
 * FileProvider.
 */
package com.telnobex.galaxkeyandroid;

public class GenericFileProvider extends android.support.v4.content.FileProvider{
}
