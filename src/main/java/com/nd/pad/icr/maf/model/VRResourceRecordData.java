/*
 * Keeps play records keyed by resource package name in a list that is created on the first add.
 * updateItem stamps the current time on the first record whose package name matches, or appends a
 * new record when none matches. deleteItem removes the first matching record.
 */
package com.nd.pad.icr.maf.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 播放记录
 */
public class VRResourceRecordData
{
	private List<VRResourceRecordItem> recordItems;

	public List<VRResourceRecordItem> getRecordItems()
	{
		return recordItems;
	}

	public void setRecordItems(List<VRResourceRecordItem> recordItems)
	{
		this.recordItems = recordItems;
	}

	public void addItem(VRResourceRecordItem resourceRecordItem)
	{
		if (recordItems == null)
		{
			recordItems = new LinkedList<VRResourceRecordItem>();
		}
		recordItems.add(resourceRecordItem);
	}

	public void deleteItem(String resourcePackageName)
	{
		if (recordItems != null)
		{
			Iterator<VRResourceRecordItem> iterator = recordItems.iterator();
			VRResourceRecordItem recordItem;
			// Walks the records until one's package name equals the argument, and returns with no
			// change once the end is reached.
			do
			{
				if (!iterator.hasNext())
				{
					return;
				}
				recordItem = iterator.next();
			} while (!resourcePackageName.equals(recordItem.getPackageName()));
			// The removal runs after the loop has ended, so the iterator is not used after the
			// list changes.
			recordItems.remove(recordItem);
		}
	}

	/**
	 * 更新资源播放信息
	 * 
	 * @param resourcePackageName
	 */
	public void updateItem(String resourcePackageName)
	{
		if (recordItems != null)
		{
			// Set when a match is found, so the append below runs only for a package name not yet
			// recorded.
			boolean hasUpdate = false;
			for (VRResourceRecordItem recordItem : recordItems)
			{
				if (resourcePackageName.equals(recordItem.getPackageName()))
				{
					recordItem.setLastTime(System.currentTimeMillis());
					hasUpdate = true;
					break;
				}
			}
			if (!hasUpdate)
			{
				addItem(new VRResourceRecordItem(resourcePackageName, System.currentTimeMillis()));
			}
		}
		else
		{
			addItem(new VRResourceRecordItem(resourcePackageName, System.currentTimeMillis()));
		}
		
	}
}
