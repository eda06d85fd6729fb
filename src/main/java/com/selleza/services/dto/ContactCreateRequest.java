/*
 * Plain class with no fields of its own, so instances carry no state.
 */
package com.selleza.services.dto;

public class ContactCreateRequest {
}
