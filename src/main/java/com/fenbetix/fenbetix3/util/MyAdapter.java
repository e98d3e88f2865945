/*
 * Empty class with no fields or methods.
 */
package com.fenbetix.fenbetix3.util;

public class MyAdapter {
}
