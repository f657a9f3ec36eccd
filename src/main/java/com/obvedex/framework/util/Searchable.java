/*
 * Lets an object supply a long id, two arrays of field names, two string maps of extra values and
 * a float weight.
 */
package com.obvedex.framework.util;

import java.util.HashMap;

public interface Searchable {

	public long getId();

	public String[] storeFields();

	public String[] indexFields();

	public HashMap<String, String> extendValues();

	public HashMap<String, String> extendIndexValues();

	public float boost();

}
