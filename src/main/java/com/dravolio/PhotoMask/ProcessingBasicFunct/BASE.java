/*
 * Declares an empty public class with no fields or methods.
 */
package com.dravolio.PhotoMask.ProcessingBasicFunct;

public class BASE {
}
