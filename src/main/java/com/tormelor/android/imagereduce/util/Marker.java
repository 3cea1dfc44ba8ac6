/*
 * Declares no methods, so implementing it adds a type but no behavior.
 */
package com.tormelor.android.imagereduce.util;

public interface Marker {}
