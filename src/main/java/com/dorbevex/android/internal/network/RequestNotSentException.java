/*
 * Checked exception type that adds no fields, constructors or methods.
 */
package com.dorbevex.android.internal.network;

public class RequestNotSentException extends Exception{
}
