/*
 * Declares an empty Log class with no fields, constructors or methods.
 */
package com.telnobex.galaxkeyandroid.Utility;

public class Log {
}
