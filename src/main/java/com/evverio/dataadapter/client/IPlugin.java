/*
 * A plug-in is set up by init, which hands back the plug-in to run; call then runs it until it
 * returns or throws.
 */
package com.evverio.dataadapter.client;

import com.evverio.dataadapter.config.dao.DataItem;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.simple.JSONObject;

public interface IPlugin extends Callable<Void> {

	IPlugin init(ValueQueue queue, List<DataItem> items, JSONObject properties);

	String getClientId();
}
