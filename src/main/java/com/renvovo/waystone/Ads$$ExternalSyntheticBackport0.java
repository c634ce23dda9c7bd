/*
 * Declares an empty final class with no fields or methods.
 */
package com.renvovo.waystone;

public final class Ads$$ExternalSyntheticBackport0 {}
