// Stand-in for com.radaee.util.RadaeePDFManager of the Radaee PDF SDK (not served by any registry).
// ActivitySecureSign only declares a field of this type and never uses it.
package com.radaee.util;

/**
 * No members here, unlike Radaee's class.
 */
public class RadaeePDFManager {
}
