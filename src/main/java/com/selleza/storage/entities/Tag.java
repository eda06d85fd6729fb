/*
 * Plain class with no fields of its own, so instances carry no state.
 */
package com.selleza.storage.entities;

public class Tag {
}
