/*
 * Callback that takes a data string and an error text from an asynchronous operation.
 */
package com.pritario.android;

public interface ResultListener
{
	void OnResult(String data, String error);
}
