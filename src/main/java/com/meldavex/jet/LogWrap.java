/*
 * Declares the class LogWrap, which has no members.
 */
package com.meldavex.jet;

public class LogWrap {
}
