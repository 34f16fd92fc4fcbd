/*
 * An immutable key and value pair that the picker dialogs show and return.
 */
package com.obvador.tianyuan.dialog;

public class PickerOption
{
	public final String pickerKey;
	public final String pickerVal;

	public PickerOption(String k, String v)
	{
		pickerKey = k;
		pickerVal = v;
	}
}
