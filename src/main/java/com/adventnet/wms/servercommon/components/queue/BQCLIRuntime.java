/*
 * Answers a runtime info request about buffered queues. It reads category, subcategory and
 * operation from the parameters and returns statistics from BQInventory, narrowing the query as
 * more keys are given.
 */
package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BQCLIRuntime extends WmsRuntime
{
	public static final Logger LOGGER = Logger.getLogger(BQCLIRuntime.class.getName());
	
	@Override
	public Hashtable getInfo(Hashtable params)
	{
		Hashtable<String, Object> cmdResult = new Hashtable<String, Object>();
		
		String category = (String) params.get("category");
		String subcategory = (String) params.get("subcategory");
		String operation = (String) params.get("operation");

		try
		{
			// A summary operation takes priority over any category filters, and its map is
			// returned as is without going through cmdResult.
			if(!CommonUtil.isEmpty(operation) && "summary".equalsIgnoreCase(operation))
			{
				return BQInventory.getSummary();
			}
			else
			{
				if (CommonUtil.isEmpty(category))
				{
					LinkedHashMap<String, Object> result = BQInventory.getStats();
					if (result.isEmpty())
					{
						// An empty result is reported as a single entry whose key is the message
						// and whose value is the detail.
						cmdResult.put("No pending queues found.",
								"All BQs are currently empty.");
					}
					else
					{
						cmdResult.putAll(result);
					}
				}
				else
				{
					if (CommonUtil.isEmpty(subcategory))
					{
						// With only a category given, null is passed as the subcategory; when both
						// are given, the lookup below narrows to that pair.
						LinkedHashMap<String, Object> result = BQInventory.getStats(category,
								null);
						if (result.isEmpty())
						{
							cmdResult.put("No matching Category found",
									"Given Category : " + category);
						}
						else
						{
							cmdResult.putAll(result);
						}
					}
					else
					{
						LinkedHashMap<String, Object> result = BQInventory.getStats(category,
								subcategory);
						if (result.isEmpty())
						{
							cmdResult.put("No matching Category-Subcategory found", "Given Category : "
											+ category + " SubCategory : " + subcategory);
						}
						else
						{
							cmdResult.putAll(result);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure is only logged, and the caller still gets cmdResult. It is empty or
			// holds whatever putAll copied before failing, since a Hashtable rejects null keys and
			// values.
			LOGGER.log(Level.SEVERE, "HB_ERR--> Exception in BQ runtime. category="
					+ category + " subcategory =" + subcategory, ex);
		}
		return cmdResult;
	}
	
}
