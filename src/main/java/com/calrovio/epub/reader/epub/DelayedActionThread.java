/*
 * Background thread that polls the scroll reader every 200 ms until isPageReady returns true, then
 * performs the action given at construction. Action 1 calls ServiceProxy.initialize, action 2
 * sends message 1005 to the page handler, and any other value does nothing.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.init.ServiceProxy;

class DelayedActionThread extends Thread 
{
    private final int MODE_NONE = 0;
	private final int MODE_CLEANUP = 1;
	private final int MODE_NOTIFY = 2;

	private int action = MODE_NONE;
	
	final ReflowBookScrollPage page;
	
	public DelayedActionThread(ReflowBookScrollPage page_, int action_) 
	{
		page = page_;
		action = action_;
	}
	
	@Override
	public void run()
	{
		try
		{
			while(true) {
				if(page.isPageReady())
					break;
				else 
				{
					try
					{
						Thread.sleep(200);
					} catch(InterruptedException e) 
					{
						
					}
				}
			}
			
			if(action == MODE_CLEANUP)
			{
				ServiceProxy.initialize();
			}
			else if(action == MODE_NOTIFY)
			{
				page.handler.sendEmptyMessage(1005);
			}
		}
		catch(Exception e)
		{
			
		}
	}
}
