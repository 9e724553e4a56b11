/*
 * Stand-in for Adobe Primetime video heartbeats (com.adobe.primetime.core.ICallback): a callback with one argument.
 */
package com.adobe.primetime.core;

public interface ICallback {
    Object call(Object data);
}
